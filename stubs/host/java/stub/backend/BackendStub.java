// Stand-in for the app's backend (AppConfig.API_BASE_URL): the API of ApiService served on
// 127.0.0.1 with real in-memory state. Every license/* call is refused.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendStub {

    private static final String PREFIX = "/api/";

    private final HttpServer server;
    private final JsonArray models;
    private final SecureRandom random = new SecureRandom();

    // Estado en memoria; todo acceso bajo el monitor de esta instancia.
    private final Map<String, Account> usersByEmail = new LinkedHashMap<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final List<JsonObject> printJobs = new ArrayList<>();
    private final List<JsonObject> errorLogs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private long nextId;

    private static final class Account {
        String id;
        String email;
        String username;
        String salt;
        String passwordHash;
        String token;
        String subscription = "free";
        boolean superAdmin;
    }

    private record Reply(int status, JsonElement body) {}

    private BackendStub(int port) throws IOException {
        try (Reader reader = new InputStreamReader(
                BackendStub.class.getResourceAsStream("models.json"), StandardCharsets.UTF_8)) {
            models = JsonParser.parseReader(reader).getAsJsonArray();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStub start() {
        try {
            return new BackendStub(0);
        } catch (IOException e) {
            throw new IllegalStateException("Backend stand-in could not start", e);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStub backend = new BackendStub(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in: " + backend.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String email, String password, boolean superAdmin) {
        Account account = newAccount(email, email.split("@")[0], password);
        account.superAdmin = superAdmin;
    }

    public synchronized void reset() {
        usersByEmail.clear();
        devices.clear();
        printJobs.clear();
        errorLogs.clear();
        requests.clear();
        nextId = 0;
    }

    public synchronized List<JsonObject> errorLogs() {
        return new ArrayList<>(errorLogs);
    }

    public synchronized List<JsonObject> printJobs() {
        return new ArrayList<>(printJobs);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        Reply reply;
        String errorCode = null;
        synchronized (this) {
            try {
                JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                if (path.equals(PREFIX + "logs/android-error")) {
                    errorCode = str(json, "error_code");
                }
                reply = path.startsWith(PREFIX)
                        ? route(method, path.substring(PREFIX.length()), authorization, json)
                        : failure(404, "Ruta no encontrada");
            } catch (RuntimeException e) {
                reply = failure(400, "Petición inválida: " + e.getMessage());
            }
            String line = method + " " + path + " " + reply.status();
            requests.add(line);
            System.out.println("[backend] " + line + (errorCode != null ? " error_code=" + errorCode : ""));
        }

        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String route, String authorization, JsonObject json) {
        String[] parts = route.split("/");
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        if (parts[0].equals("license")) {
            // La licencia nunca se concede aquí.
            JsonObject refused = new JsonObject();
            refused.addProperty("success", false);
            refused.addProperty("error_code", "LICENSE_REFUSED");
            refused.addProperty("message", "Licencia rechazada: serial no válido");
            return new Reply(403, refused);
        }
        if (post && route.equals("auth/register")) return register(json);
        if (post && route.equals("auth/login")) return login(json);
        if (post && route.equals("logs/android-error")) {
            errorLogs.add(json);
            return ok("Registro recibido");
        }
        if (get && route.equals("models")) {
            JsonObject reply = success();
            reply.add("data", models.deepCopy());
            return new Reply(200, reply);
        }
        if (get && route.equals("config-options")) {
            JsonObject data = new JsonObject();
            data.add("connection_types", array("USB", "Ethernet", "Bluetooth", "WiFi"));
            data.add("printer_sizes", array("80mm", "57mm"));
            JsonObject reply = success();
            reply.add("data", data);
            return new Reply(200, reply);
        }

        boolean deviceRoute = parts[0].equals("devices") && parts.length <= 2;
        boolean printRoute = parts[0].equals("print") && parts.length <= 2;
        if (!deviceRoute && !printRoute) {
            return failure(404, "Ruta no encontrada");
        }
        Account user = userForToken(authorization);
        if (user == null) {
            return failure(401, "No autorizado");
        }

        if (deviceRoute && get && parts.length == 1) {
            JsonArray list = new JsonArray();
            for (JsonObject device : devices) {
                if (user.id.equals(str(device, "user_id"))) list.add(device.deepCopy());
            }
            JsonObject reply = success();
            reply.add("data", list);
            return new Reply(200, reply);
        }
        if (deviceRoute && get) {
            for (JsonObject device : devices) {
                if (user.id.equals(str(device, "user_id")) && parts[1].equals(str(device, "id"))) {
                    return new Reply(200, device.deepCopy());
                }
            }
            return failure(404, "Dispositivo no encontrado");
        }
        if (deviceRoute && post && parts.length == 1) return createDevice(user, json);

        if (printRoute && post && parts.length == 1) {
            JsonObject job = json.deepCopy();
            return queue(user, job);
        }
        if (printRoute && post && parts[1].equals("test")) {
            JsonObject job = new JsonObject();
            job.addProperty("device_id", str(json, "deviceId"));
            job.addProperty("print_content", str(json, "content"));
            return queue(user, job);
        }
        if (printRoute && get && parts.length == 2) {
            for (JsonObject job : printJobs) {
                if (user.id.equals(str(job, "user_id")) && parts[1].equals(str(job, "id"))) {
                    return new Reply(200, job.deepCopy());
                }
            }
            return failure(404, "Trabajo de impresión no encontrado");
        }
        return failure(404, "Ruta no encontrada");
    }

    private Reply register(JsonObject json) {
        String email = str(json, "email");
        String password = str(json, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return failure(400, "Email y contraseña son obligatorios");
        }
        if (usersByEmail.containsKey(email)) {
            return failure(409, "El email ya está registrado");
        }
        Account account = newAccount(email, str(json, "username"), password);
        JsonObject reply = success();
        reply.add("data", userJson(account));
        reply.addProperty("message", "Usuario registrado");
        return new Reply(201, reply);
    }

    private Reply login(JsonObject json) {
        Account account = usersByEmail.get(str(json, "email"));
        String password = str(json, "password");
        if (account == null || password == null || !hash(account.salt, password).equals(account.passwordHash)) {
            return failure(401, "Email o contraseña incorrectos");
        }
        account.token = UUID.randomUUID().toString();
        JsonObject reply = success();
        reply.add("data", userJson(account));
        reply.addProperty("message", "Sesión iniciada");
        return new Reply(200, reply);
    }

    private Reply createDevice(Account user, JsonObject json) {
        String name = str(json, "name");
        String model = str(json, "model");
        if (name == null || name.isEmpty() || model == null || model.isEmpty()) {
            return failure(400, "Nombre y modelo son obligatorios");
        }
        JsonObject device = new JsonObject();
        device.addProperty("id", String.valueOf(++nextId));
        device.addProperty("user_id", user.id);
        device.addProperty("name", name);
        device.addProperty("model", model);
        device.addProperty("printer_size", str(json, "printer_size"));
        device.addProperty("connection_type", str(json, "connection_type"));
        device.addProperty("status", "active");
        devices.add(device);
        JsonObject reply = success();
        reply.add("data", device.deepCopy());
        reply.addProperty("message", "Dispositivo creado");
        return new Reply(201, reply);
    }

    private Reply queue(Account user, JsonObject job) {
        String jobId = String.valueOf(++nextId);
        job.addProperty("id", jobId);
        job.addProperty("user_id", user.id);
        job.addProperty("status", "queued");
        printJobs.add(job);
        JsonObject reply = success();
        reply.addProperty("jobId", jobId);
        reply.addProperty("status", "queued");
        reply.addProperty("message", "Trabajo en cola");
        return new Reply(200, reply);
    }

    private Account newAccount(String email, String username, String password) {
        Account account = new Account();
        account.id = String.valueOf(++nextId);
        account.email = email;
        account.username = username;
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        account.salt = HexFormat.of().formatHex(salt);
        account.passwordHash = hash(account.salt, password);
        account.token = UUID.randomUUID().toString();
        usersByEmail.put(email, account);
        return account;
    }

    private Account userForToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String token = authorization.substring("Bearer ".length());
        for (Account account : usersByEmail.values()) {
            if (token.equals(account.token)) return account;
        }
        return null;
    }

    private static JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("email", account.email);
        user.addProperty("username", account.username);
        user.addProperty("token", account.token);
        user.addProperty("subscription", account.subscription);
        user.addProperty("is_super_admin", account.superAdmin);
        return user;
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        return reply;
    }

    private static Reply ok(String message) {
        JsonObject reply = success();
        reply.addProperty("message", message);
        return new Reply(200, reply);
    }

    private static Reply failure(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("message", message);
        return new Reply(status, reply);
    }
}
