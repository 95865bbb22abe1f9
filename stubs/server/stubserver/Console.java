/*
 * The console start (not part of the app): starts the back-end replacement, launches WelcomeAct under Robolectric
 * (the host stands in for the phone) and reads commands from standard input until its end:
 *   show | start | tap ID | type ID TEXT | pick ID N | button N | scroll ID | pull ID | date Y-M-D | dates Y-M-D Y-M-D | back | wait [SECONDS] | shot FILE.png | picture FILE | log | quit
 *   swipe ID [N] left|right|up|down (across row N of a list, or the whole view) | taprow ID N K (the K-th tappable
 *   view in row N, e.g. the buttons a swipe revealed: edit 0, delete 1)
 */
package stubserver;

import com.dalritec.hookwinmerchant.activity.WelcomeAct;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Console.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        AppDriver app = new AppDriver(server);
        app.launch(WelcomeAct.class);
        System.out.print(app.show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int logShown = 0;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 3);
            System.out.println("> " + line);
            try {
                switch (w[0]) {
                    case "show": break;
                    case "start": app.launch(WelcomeAct.class); break;
                    case "tap": app.tap(w[1]); break;
                    case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "pick": app.pick(w[1], Integer.parseInt(w[2])); break;
                    case "button": app.button(Integer.parseInt(w[1])); break;
                    case "scroll": app.scroll(w[1]); break;
                    case "pull": app.pull(w[1]); break;
                    case "date": String[] ymd = w[1].split("-"); app.date(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2])); break;
                    case "dates": {
                        String[] a = w[1].split("-"), b = w[2].split("-");
                        app.dates(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                                Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]));
                        break;
                    }
                    case "picture": app.picture(w[1]); break;
                    case "back": app.back(); break;
                    case "swipe": {
                        String[] a = w[2].split("\\s+");
                        app.swipe(w[1], a.length > 1 ? Integer.parseInt(a[0]) : -1, a[a.length - 1]);
                        break;
                    }
                    case "taprow": {
                        String[] a = w[2].split("\\s+");
                        app.tapRow(w[1], Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                        break;
                    }
                    case "wait": app.waitFor(w.length > 1 ? Double.parseDouble(w[1]) : 2); break;
                    case "shot": app.shot(w[1]); System.out.println("saved " + w[1]); continue;
                    case "log": break;
                    case "quit": return;
                    default: System.out.println("unknown command: " + w[0]); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            List<String> log = server.log();
            for (; logShown < log.size(); logShown++) System.out.println("server: " + log.get(logShown));
            if (!w[0].equals("log")) System.out.print(app.show());
            for (String s : app.startedOutside()) System.out.println("outside the app: " + s);
            app.startedOutside().clear();
        }
        server.stop();
    }
}
