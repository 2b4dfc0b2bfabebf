// Stand-in for the telemetry server, which can't be reached from here: enrolment codes buy device
// tokens, uploaded fixes are kept in memory. Start: java stubs/TelemetryServer.java PORT CODE=LABEL...
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.regex.*;

public class TelemetryServer {
    static final Map<String, String> labels = new HashMap<>(), devices = new Hashtable<>();
    static final Map<String, List<String>> fixes = new Hashtable<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) labels.put(args[i].split("=")[0], args[i].replaceFirst("^[^=]*=", ""));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/enroll", ex -> {
            Matcher m = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"").matcher(body(ex));
            String label = m.find() ? labels.get(m.group(1)) : null, token = UUID.randomUUID().toString();
            if (label != null) devices.put(token, "d-" + token.substring(24));
            reply(ex, label == null ? 403 : 200, label == null ? "{\"error\":\"unknown code\"}"
                : "{\"token\":\"" + token + "\",\"device\":\"" + devices.get(token) + "\",\"label\":\"" + label + "\"}");
        });
        server.createContext("/b", ex -> {
            String text = body(ex), device = devices.get(("" + ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
            List<String> batch = new ArrayList<>(), times = new ArrayList<>();
            for (Matcher m = Pattern.compile("\\{[^{}]*\"t\":(\\d+)[^{}]*\\}").matcher(text); m.find(); times.add(m.group(1))) batch.add(m.group());
            if (device == null) {
                reply(ex, 401, "{\"error\":\"unknown token\"}");
                return;
            }
            fixes.computeIfAbsent(device, d -> new Vector<>()).addAll(batch);
            System.out.println(device + ": " + batch.size() + " fixes, t " + times.get(0) + ".." + times.get(times.size() - 1));
            reply(ex, 200, "{}");
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), "UTF-8");
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes("UTF-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
