/*
 * Stand-in for the document server the app's http/ classes talk to: a small HTTP
 * server on 127.0.0.1 that really checks users, keeps sessions, lists the organizations and file
 * cabinets (baskets) of the session's organization and stores uploaded files in a folder.
 * Users, organizations, file cabinets and tokens come from a data file (default users.txt beside
 * this file). Start: java stubs/server/DocumentServer.java PORT FOLDER [DATAFILE]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class DocumentServer {
    private static final String BASE = "/welnoren/platform";
    private static final String COOKIE = "DWPLATFORMAUTH";

    /** A user: name, password and organization. */
    record User(String name, String password, String organization) {}

    /** A file cabinet of an organization; baskets have isBasket set. */
    record Cabinet(String organization, String id, String name, String color, boolean isBasket, boolean isDefault) {}

    private final Path folder;
    private String version = "7.5.0";
    private final List<User> users = new ArrayList<>();
    private final List<Cabinet> cabinets = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Data file lines, fields separated by '|' ('#' starts a comment):
     * version|7.5.0 - user|NAME|PASSWORD|ORGANIZATION - token|ACCESS_TOKEN|USER NAME -
     * cabinet|ORGANIZATION|ID|NAME|COLOR|IS_BASKET|IS_DEFAULT
     */
    public DocumentServer(int port, Path folder, Path dataFile) throws IOException {
        this.folder = Files.createDirectories(folder);
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\|");
            switch (f[0]) {
                case "version" -> version = f[1];
                case "user" -> users.add(new User(f[1], f[2], f[3]));
                case "token" -> tokens.put(f[1], f[2]);
                case "cabinet" -> cabinets.add(new Cabinet(f[1], f[2], f[3], f[4],
                        Boolean.parseBoolean(f[5]), Boolean.parseBoolean(f[6])));
                default -> { }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public DocumentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT).replaceAll("/+$", "");
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!path.startsWith(BASE)) {
                send(ex, 404, "{}");
                return;
            }
            String call = path.substring(BASE.length());
            if (method.equals("GET") && call.isEmpty()) {
                send(ex, 200, "{\"Version\":\"" + version + "\"}");
            } else if (method.equals("POST") && call.equals("/account/logon")) {
                Map<String, String> form = form(body);
                User user = users.stream().filter(u -> u.name().equalsIgnoreCase(form.get("UserName"))
                        && u.password().equals(form.get("Password"))
                        && u.organization().equalsIgnoreCase(form.get("Organization"))).findFirst().orElse(null);
                logon(ex, user, "{\"Version\":\"" + version + "\",\"Links\":[{\"rel\":\"organizations\","
                        + "\"href\":\"/WelnoRen/Platform/Organizations\"}]}");
            } else if (method.equals("POST") && call.equals("/account/jwtlogon")) {
                String name = tokens.get(form(body).get("accessToken"));
                logon(ex, users.stream().filter(u -> u.name().equals(name)).findFirst().orElse(null), "{}");
            } else {
                User user = sessions.get(cookie(ex));
                if (user == null) {
                    send(ex, 401, "{\"Message\":\"Not logged in\"}");
                } else if (method.equals("GET") && call.equals("/organizations")) {
                    send(ex, 200, "{\"Organization\":[{\"Name\":\"" + user.organization() + "\",\"Links\":[{\"rel\":"
                            + "\"filecabinets\",\"href\":\"/WelnoRen/Platform/FileCabinets\"}]}]}");
                } else if (method.equals("GET") && call.equals("/filecabinets")) {
                    List<String> list = new ArrayList<>();
                    for (Cabinet c : cabinets) {
                        if (c.organization().equalsIgnoreCase(user.organization())) {
                            list.add("{\"Id\":\"" + c.id() + "\",\"Name\":\"" + c.name() + "\",\"Color\":\"" + c.color()
                                    + "\",\"Default\":" + c.isDefault() + ",\"IsBasket\":" + c.isBasket() + "}");
                        }
                    }
                    send(ex, 200, "{\"FileCabinet\":[" + String.join(",", list) + "]}");
                } else if (method.equals("POST") && call.matches("/filecabinets/[^/]+/documents")) {
                    String id = call.split("/")[2];
                    boolean own = cabinets.stream().anyMatch(c -> c.id().equalsIgnoreCase(id)
                            && c.organization().equalsIgnoreCase(user.organization()));
                    if (!own) {
                        send(ex, 404, "{\"Message\":\"No such file cabinet\"}");
                    } else if (store(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
                        send(ex, 200, "{\"FileCabinetId\":\"" + id + "\"}");
                    } else {
                        send(ex, 400, "{\"Message\":\"No file part\"}");
                    }
                } else {
                    send(ex, 404, "{}");
                }
            }
        }
    }

    private void logon(HttpExchange ex, User user, String answer) throws IOException {
        if (user == null) {
            send(ex, 401, "{\"Message\":\"Wrong user name, password or organization\"}");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
        send(ex, 200, answer);
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
            }
        }
        return "";
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Stores the multipart part named "file" under its file name (without directories) in the folder. */
    private boolean store(String contentType, byte[] body) throws IOException {
        if (contentType == null || !contentType.contains("boundary=")) return false;
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) return false;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            if (headers.contains("name=\"file\"") && !name.equals(headers)) {
                Path target = folder.resolve(Paths.get(name).getFileName().toString());
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                Files.write(target, content);
                return true;
            }
            start = next;
        }
        return false;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/DocumentServer.java PORT FOLDER [DATAFILE]");
            System.exit(2);
        }
        Path data = Paths.get(args.length > 2 ? args[2] : "stubs/server/users.txt");
        DocumentServer s = new DocumentServer(Integer.parseInt(args[0]), Paths.get(args[1]), data).start();
        System.out.println("DocumentServer on http://127.0.0.1:" + s.port() + "/WelnoRen/Platform, files in " + args[1]);
    }
}
