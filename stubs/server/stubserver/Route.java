// Stands in for the merchant's back-end server (not part of the app): one endpoint of it.
package stubserver;

/** One endpoint: does its work on the store and answers, or throws {@link Req.Refused}. */
@FunctionalInterface
interface Route {
    /** Path prefix of the app's interface endpoints. */
    String API = "/app_interface/";

    Reply handle(Req req);
}
