/*
 * Stand-in for the two servers the app talks to, which can't be had here: the analytics server
 * (POST /stats) and the game's purchase-verify server (POST /verify), on 127.0.0.1.
 * /stats recomputes each payload's sign over every field but "sign" (keys sorted, nested objects
 * and arrays of objects flattened, joined by "#", then "#" and the sign key, MD5 in hex); when it
 * matches it prints each event of "data" and answers {"response":"ok"}, else an error answer.
 * /verify answers unpaid ({"errorCode":1}) unless a test's own call to markPaid() named the order.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private final HttpServer _server;
    private final String _signKey;
    private final List<String> _events = new CopyOnWriteArrayList<String>();
    private final List<JSONObject> _payloads = new CopyOnWriteArrayList<JSONObject>();
    private final Set<String> _paidOrders = ConcurrentHashMap.newKeySet();

    public StandInServer(int port, String signKey) throws IOException {
        _signKey = signKey;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/stats", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, onStats(read(exchange)));
            }
        });
        _server.createContext("/verify", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, onVerify(read(exchange)));
            }
        });
    }

    /** Runs the stand-in on its own: java standin.StandInServer PORT SIGN_KEY */
    public static void main(String[] args) throws IOException {
        new StandInServer(Integer.parseInt(args[0]), args[1]).start();
        System.out.println("stand-in server on http://127.0.0.1:" + args[0] + "/stats and /verify");
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /** The events of every accepted payload, in the order they arrived. */
    public List<String> events() {
        return _events;
    }

    /** Every accepted payload without its sign, in the order they arrived. */
    public List<JSONObject> payloads() {
        return _payloads;
    }

    public void markPaid(String orderId) {
        _paidOrders.add(orderId);
    }

    private String onStats(String body) {
        try {
            JSONObject payload = new JSONObject(body);
            String sign = payload.getString("sign");
            payload.remove("sign");
            if (!sign.equals(md5(signStr(payload) + "#" + _signKey))) {
                return "{\"response\":\"error\",\"error_msg\":\"sign mismatch\"}";
            }
            _payloads.add(payload);
            JSONArray data = payload.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                String event = data.getJSONObject(i).toString();
                System.out.println("stats event: " + event);
                _events.add(event);
            }
            return "{\"response\":\"ok\"}";
        } catch (JSONException e) {
            return "{\"response\":\"error\",\"error_msg\":\"bad payload\"}";
        }
    }

    private String onVerify(String body) {
        try {
            String orderId = new JSONObject(new JSONObject(body).getString("signedData")).getString("orderId");
            System.out.println("verify order: " + orderId);
            return _paidOrders.contains(orderId) ? "{\"errorCode\":0}"
                    : "{\"errorCode\":1,\"errorMsg\":\"order " + orderId + " is not paid\"}";
        } catch (JSONException e) {
            return "{\"errorCode\":2,\"errorMsg\":\"bad request\"}";
        }
    }

    private static String signStr(JSONObject object) throws JSONException {
        Set<String> keys = new TreeSet<String>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        StringBuilder result = new StringBuilder();
        String sep = "";
        for (String key : keys) {
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                result.append(sep).append(signStr((JSONObject) value));
            } else if (value instanceof JSONArray) {
                // Every element takes the separator that stands before the array.
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    result.append(sep).append(signStr(array.getJSONObject(i)));
                }
            } else {
                result.append(sep).append(value);
            }
            sep = "#";
        }
        return result.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
