/*
 * Stand-in for the operator's servers, which cannot be had here. One small program on this
 * machine: UDP provisioning (an opcode to its operator's settings), a UDP registrar and callee
 * (the native stack stand-in in stubs/native sends one line of text a request), and HTTP on 8082
 * for call records and the balance. Its data is operators.properties beside it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class OperatorServer {

    public static final int PROVISIONING_PORT = 5002;
    public static final int SIP_PORT = 5070;
    public static final int HTTP_PORT = 8082;

    private static OperatorServer running;

    private final Properties data = new Properties();
    /** Every SIP request line the registrar and callee received, in order. */
    public final List<String> sipRequests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the servers once for this process and returns them. */
    public static synchronized OperatorServer start() throws IOException {
        if (running == null) {
            OperatorServer server = new OperatorServer();
            try (InputStream in = OperatorServer.class.getResourceAsStream("/server/operators.properties")) {
                server.data.load(in);
            }
            InetAddress loopback = InetAddress.getLoopbackAddress();
            server.serveUdp(new DatagramSocket(PROVISIONING_PORT, loopback), true);
            server.serveUdp(new DatagramSocket(SIP_PORT, loopback), false);
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
            http.createContext("/", server::serveHttp);
            http.start();
            running = server;
        }
        return running;
    }

    private void serveUdp(final DatagramSocket socket, final boolean provisioning) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String[] request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\t", -1);
                    for (String answer : provisioning ? provision(request) : sip(request)) {
                        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, provisioning ? "provisioning" : "sip");
        thread.setDaemon(true);
        thread.start();
    }

    /** FETCH opcode -> 200 and the operator's fields, or 500 for an unknown opcode. */
    List<String> provision(String[] request) {
        String prefix = "operator." + (request.length > 1 ? request[1] : "") + ".";
        if (!"FETCH".equals(request[0]) || data.getProperty(prefix + "sip") == null) {
            return Arrays.asList("500");
        }
        StringBuilder answer = new StringBuilder("200");
        for (String field : new String[]{"outbound", "sip", "balance", "header", "footer", "dp", "ptime"}) {
            answer.append('\t').append(data.getProperty(prefix + field, ""));
        }
        return Arrays.asList(answer.toString());
    }

    /** REGISTER / INVITE check the subscriber; an INVITE rings a number in the directory. */
    List<String> sip(String[] request) {
        sipRequests.add(String.join(" ", request));
        switch (request[0]) {
            case "REGISTER":
                return Arrays.asList(knows(request[1], request[2]) ? "200 OK" : "403 Forbidden");
            case "INVITE":
                if (!knows(request[2], request[3])) {
                    return Arrays.asList("403 Forbidden");
                }
                return Arrays.asList(data.getProperty("directory", "").split(",")).contains(request[1])
                        ? Arrays.asList("180 Ringing", "200 OK") : Arrays.asList("404 Not Found");
            case "UNREGISTER":
            case "DTMF":
            case "BYE":
                return Arrays.asList("200 OK");
            default:
                return Arrays.asList("400 Bad Request");
        }
    }

    private boolean knows(String user, String password) {
        return password != null && password.equals(data.getProperty("subscriber." + user + ".password"));
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String user = form.get("subscriberId");
        boolean known = knows(user, form.get("password"));
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        if (path.equals("/softphoneRequestJson.jsp") && "retrieveLastCallsWithPassword".equals(form.get("actionId"))) {
            StringBuilder records = new StringBuilder();
            String calls = known ? data.getProperty("subscriber." + user + ".records", "") : "";
            for (String call : calls.split(";")) {
                String[] f = call.split(",");
                if (f.length == 3) {
                    records.append(records.length() > 0 ? "," : "").append("{\"originaldestinationalias\":\"").append(f[0])
                            .append("\",\"callduration\":\"").append(f[1]).append("\",\"callamount\":\"").append(f[2]).append("\"}");
                }
            }
            answer = "{\"records\":[" + records + "]}";
        } else if (path.equals("/balance") && known) {
            answer = data.getProperty("subscriber." + user + ".balance");
        } else {
            status = known ? 404 : 403;
            answer = "";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
