/*
 * Stand-in for the monitoring server that the modem setup tool talks to, on loopback only:
 * - TCP 7101: JSON requests ending in "\n\0" ("channels" with login and password_hash, "version"),
 *   each answered with one JSON object ending in "\n\0";
 * - HTTP 9900: GET /receivers with Basic authorization, answering the receivers list.
 *
 * Usage: java stubs/MonitoringServer.java LOGIN PASSWORD PHONE[,PHONE...] ACTIVE(true|false) PORTS
 * for example: java stubs/MonitoringServer.java admin admin 89000000001,89000000002 true 7101,7102
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MonitoringServer {
    static final int CHANNELS_PORT = 7101;
    static final int HTTP_PORT = 9900;
    static final String VERSION = "stub-1.0";
    static final String AUTH_ERROR = "{\"result\":\"error\",\"description\":\"Пользователь не авторизирован\"}";

    static String login;
    static String password;
    static String[] phones;
    static boolean active;
    static String ports;

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: java stubs/MonitoringServer.java LOGIN PASSWORD PHONES ACTIVE PORTS");
            System.exit(2);
        }
        login = args[0];
        password = args[1];
        phones = args[2].isEmpty() ? new String[0] : args[2].split(",");
        active = Boolean.parseBoolean(args[3]);
        ports = args[4];
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.createContext("/receivers", exchange -> {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
            String body = expected.equals(header) ? receivers() : AUTH_ERROR;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();

        ServerSocket serverSocket = new ServerSocket(CHANNELS_PORT, 50, loopback);
        System.out.println("ready: TCP " + CHANNELS_PORT + ", HTTP " + HTTP_PORT);
        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static String receivers() {
        return "{\"result\":[{\"name\":\"GsmModem\",\"active\":" + active + ",\"auto\":false,\"ports\":\"" + ports
                + "\",\"activePorts\":\"" + ports + "\",\"version\":\"" + VERSION
                + "\",\"description\":\"Приемник GSM модемов\"}]}";
    }

    static void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) > 0) {
                request.write(b);
            }
            String answer = answer(request.toString(StandardCharsets.UTF_8));
            System.out.println("TCP " + request.toString(StandardCharsets.UTF_8).trim() + " -> " + answer);
            OutputStream out = socket.getOutputStream();
            out.write((answer + "\n\0").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            System.out.println("TCP error: " + e);
        }
    }

    static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static String answer(String json) {
        String request = field(json, "request");
        if ("version".equals(request)) {
            return "{\"version\":\"" + VERSION + "\"}";
        }
        if ("channels".equals(request)) {
            if (!login.equals(field(json, "login")) || !md5(password).equals(field(json, "password_hash"))) {
                return AUTH_ERROR;
            }
            return Arrays.stream(phones)
                    .map(phone -> "{\"phoneNumber\":\"" + phone + "\"}")
                    .collect(Collectors.joining(",", "{\"channels\":[", "]}"));
        }
        return "{\"result\":\"error\",\"description\":\"unknown request\"}";
    }

    static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
