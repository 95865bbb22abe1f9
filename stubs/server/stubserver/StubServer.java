// Stands in for the merchant's back-end server (not part of the app): the server itself, reached
// as the HTTP(S) proxy of the JVM that runs the app, and the SMS gateway's stand-in.
package stubserver;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Acts as an HTTP proxy on a loopback port. start loads data.json and the app file into the Store,
 * starts a daemon accept thread and points the JVM's http and https proxy properties at that port.
 * Each connection runs on its own thread, and after a CONNECT it is wrapped in server-side TLS
 * from a keystore, so requests inside the tunnel are read like plain ones. Paths under /files/
 * return stored bytes. Other requests are parsed, checked against an MD5 sign and handed, under
 * the store's lock, to the Route for their path. drop and garble break chosen paths, and stop
 * clears the proxy properties only if they still name this port.
 */
public final class StubServer {
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String FILES = "/files/";
    private static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private final ServerSocket serverSocket;
    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicLong requestCount = new AtomicLong();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Set<String> dropped = ConcurrentHashMap.newKeySet();
    private final Set<String> garbled = ConcurrentHashMap.newKeySet();
    private final List<String> cleartext = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private SSLSocketFactory tls;

    private StubServer(Store store) throws IOException {
        this.store = store;
        AccountRoutes.addTo(routes);
        ShopRoutes.addTo(routes);
        HomeRoutes.addTo(routes);
        PersonalRoutes.addTo(routes);
        FileRoutes.addTo(routes);
        ReportRoutes.addTo(routes);
        WithdrawRoutes.addTo(routes);
        OrderRoutes.addTo(routes);
        GoodsRoutes.addTo(routes);
        EmployeeRoutes.addTo(routes);
        SettingsRoutes.addTo(routes);
        MemberRoutes.addTo(routes);
        PayRoutes.addTo(routes);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Reads /stubserver/data.json and the app file, listens on 127.0.0.1 and makes itself the JVM's HTTP and HTTPS proxy. */
    public static StubServer start() throws IOException {
        Store store;
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) {
                throw new IOException("/stubserver/data.json is not on the class path");
            }
            store = new Store(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        // The app file the back office publishes at app_version.url, kept beside data.json under the URL's last part.
        String appFile = store.appVersion.url.substring(store.appVersion.url.lastIndexOf('/') + 1);
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + appFile)) {
            if (in == null) {
                throw new IOException("/stubserver/" + appFile + " is not on the class path");
            }
            store.files.put(appFile, in.readAllBytes());
        }
        StubServer server = new StubServer(store);
        Thread acceptor = new Thread(server::accept, "stubserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        String port = String.valueOf(server.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public Store store() {
        return store;
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The last code the SMS gateway "sent" to the mobile, or null. */
    public String lastSmsCode(String mobile) {
        synchronized (lastSms) {
            return lastSms.get(mobile);
        }
    }

    /** Requests being handled now, counted from a connection's opening or a request's first byte to the answer. */
    public int inFlight() {
        return inFlight.get();
    }

    /** Requests received so far (each CONNECT counts too). */
    public long requestCount() {
        return requestCount.get();
    }

    /** From now on requests to /app_interface/NAME get no answer: the connection closes, as when the network fails. */
    public void drop(String name) {
        dropped.add(Route.API + name);
    }

    /** From now on /app_interface/NAME answers with a page that is not JSON, as a failing gateway does. */
    public void garble(String name) {
        garbled.add(Route.API + name);
    }

    /** The /app_interface/ requests that came over plain http (not through a TLS tunnel), host and path. */
    public List<String> cleartext() {
        synchronized (log) {
            return new ArrayList<>(cleartext);
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            for (String p : PROXY_PROPERTIES) {
                System.clearProperty(p);
            }
        }
    }

    /** The SMS gateway: "sends" a new random 6-digit code to the mobile and keeps it in the store. */
    String sendSmsCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        store.smsCodes.put(mobile, code);
        synchronized (lastSms) {
            lastSms.put(mobile, code);
        }
        log("SMS to " + mobile + ": code " + code);
        return code;
    }

    /** A fresh unguessable token. */
    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return String.format("%032x", new BigInteger(1, bytes));
    }

    private void log(String line) {
        synchronized (log) {
            log.add(line);
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                // A client opens a connection only to send a request on it.
                inFlight.incrementAndGet();
                Thread t = new Thread(() -> serve(s), "stubserver-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers the requests of one connection, in turn, until it closes. */
    private void serve(Socket plain) {
        boolean pending = true;
        Socket socket = plain;
        sockets.add(plain);
        try {
            PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                if (!pending) {
                    int b = in.read();
                    if (b < 0) {
                        break;
                    }
                    in.unread(b);
                    inFlight.incrementAndGet();
                    pending = true;
                }
                String line = readLine(in);
                if (line == null) {
                    break;
                }
                if (line.isEmpty()) {
                    continue;
                }
                requestCount.incrementAndGet();
                String[] requestLine = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                    }
                }
                if (requestLine[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    String[] hostPort = requestLine[1].split(":");
                    SSLSocket ssl = (SSLSocket) tls().createSocket(socket, hostPort[0],
                            hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443, true);
                    ssl.setUseClientMode(false);
                    socket = ssl;
                    in = new PushbackInputStream(new BufferedInputStream(ssl.getInputStream()));
                    out = new BufferedOutputStream(ssl.getOutputStream());
                    continue; // the request inside the tunnel is still pending
                }
                byte[] body = readBody(in, headers);
                boolean close = "close".equalsIgnoreCase(headers.get("connection"))
                        || (requestLine.length > 2 && requestLine[2].equals("HTTP/1.0"));
                respond(out, requestLine[0], requestLine[1], headers, body, close);
                inFlight.decrementAndGet();
                pending = false;
                if (close) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away, or the TLS handshake failed.
            if (!serverSocket.isClosed()) {
                log("connection dropped: " + e);
            }
        } finally {
            if (pending) {
                inFlight.decrementAndGet();
            }
            sockets.remove(plain);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Routes by path (the host is ignored) and writes the answer. */
    private void respond(OutputStream out, String method, String target, Map<String, String> headers, byte[] body,
                         boolean close) throws IOException {
        String host = headers.getOrDefault("host", "");
        boolean plain = target.startsWith("http://");
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            host = target.substring(target.indexOf("//") + 2, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = parseForm(q < 0 ? "" : target.substring(q + 1));
        if (plain && path.startsWith(Route.API)) {
            synchronized (log) {
                cleartext.add(host + path);
            }
        }
        if (dropped.contains(path)) {
            log(method + " " + host + path + " -> dropped");
            throw new IOException("dropped");
        }

        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] answer;
        if (path.startsWith(FILES)) {
            byte[] file;
            synchronized (store) {
                file = store.files.get(path.substring(FILES.length()));
            }
            if (file == null) {
                code = 404;
                answer = new byte[0];
            } else {
                String guessed = URLConnection.guessContentTypeFromName(path);
                type = guessed != null ? guessed : "application/octet-stream";
                answer = file;
            }
            log(method + " " + host + path + " -> " + code);
        } else if (garbled.contains(path)) {
            type = "text/html";
            answer = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            log(method + " " + host + path + " -> garbled");
        } else {
            Reply reply = call(path, query.get("language"), headers.getOrDefault("content-type", ""), body);
            log(method + " " + host + path + "?language=" + query.get("language") + " -> " + reply.get("status") + " " + reply.get("info"));
            answer = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        }
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + answer.length + "\r\n"
                + (close ? "Connection: close\r\n" : "")
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
    }

    private Reply call(String path, String language, String contentType, byte[] body) {
        boolean en = "en".equals(language);
        Route route = routes.get(path);
        if (route == null) {
            return new Reply("n", en ? "This service is not served yet" : "该接口暂未开通");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        List<Req.Upload> uploads = new ArrayList<>();
        if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, fields, uploads);
        } else {
            fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        if (!sign(fields).equals(fields.get("sign"))) {
            return new Reply("n", en ? "Invalid signature" : "签名错误");
        }
        synchronized (store) {
            try {
                return route.handle(new Req(this, store, fields, uploads, en));
            } catch (Req.Refused r) {
                return new Reply("n", r.info);
            }
        }
    }

    /** The sign util/Sign.java makes: fields but sign sorted by key, "k=v" joined by "&", the key appended, upper-case MD5 of UTF-8. */
    static String sign(Map<String, String> fields) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (!e.getKey().equals("sign")) {
                data.append(data.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        data.append(SIGN_KEY);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, md5));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized SSLSocketFactory tls() throws IOException {
        if (tls == null) {
            char[] password = "changeit".toCharArray();
            try {
                KeyStore keys = KeyStore.getInstance(new File(System.getProperty("stubserver.keystore", "target/server.jks")), password);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), null, null);
                tls = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** A header line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            line.write(b);
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new IOException("body cut short");
                }
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                        // trailers are not used
                    }
                    return body.toByteArray();
                }
                body.write(readFully(in, n));
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        return readFully(in, length == null ? 0 : Integer.parseInt(length));
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] bytes = in.readNBytes(n);
        if (bytes.length < n) {
            throw new IOException("body cut short");
        }
        return bytes;
    }

    /** application/x-www-form-urlencoded (or a query string), UTF-8. */
    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** multipart/form-data: text parts go to fields, parts with a filename to uploads. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, List<Req.Upload> uploads) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CR LF before it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                return;
            }
            start += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next);
            String disposition = "";
            for (String h : partHeaders.split("\r\n")) {
                if (h.toLowerCase().startsWith("content-disposition:")) {
                    disposition = h.substring(h.indexOf(':') + 1);
                }
            }
            Matcher name = NAME.matcher(disposition);
            Matcher filename = FILENAME.matcher(disposition);
            if (name.find()) {
                if (filename.find()) {
                    uploads.add(new Req.Upload(name.group(1), filename.group(1), data));
                } else {
                    fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
