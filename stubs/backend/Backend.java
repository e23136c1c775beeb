/*
 * Stands in for the app's REST backend (the server behind StringCollection.Urls), which cannot be had
 * here. A small working replacement built from the requests the app sends: it listens on 127.0.0.1
 * (port from the system property "backend.port", default 8089), answers the paths under /v1, keeps
 * users, tokens, addresses, the current order, order history and favourites in memory, seeded from
 * the JSON files in the data folder (system property "backend.data", default "stubs/data"), and
 * computes every answer from that state and the request. Images under /img/ are small generated
 * PNGs (or a photo the user uploaded). Temporary password codes are written to stdout.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public final class Backend implements HttpHandler {

    /** JVM-wide marks (system properties), so that every class loader sees the same values. */
    private static final String STARTED = "backend.started";
    private static final String TEMP_CODE = "backend.tempcode.";
    private static final String TWO_FOR_ONE = "backend.2x1";
    private static final String HOURS = "backend.hours";

    private static final String EXPIRED = "La sesión ha expirado, ingresa nuevamente.";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final String host;

    private JsonObject menu;
    private JsonObject parameters;
    private JsonObject promotions;
    private JsonObject restaurants;
    private JsonObject rewards;
    private JsonArray coupons;
    private JsonObject phoneAddresses;

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private int nextUserId = 1;
    private int nextAddressId = 1000;
    private int nextOrder = 100001;
    private int nextLine = 1;

    private static final class User {
        int id;
        String name, email, phone, password, gender, birthdate, fbId, photoUrl;
        final List<JsonObject> addresses = new ArrayList<>();
        final List<JsonObject> cart = new ArrayList<>();
        String coupon = "";
        final List<Order> orders = new ArrayList<>();
    }

    private static final class Order {
        int internalOrder;
        String createdAt;
        boolean favorite;
        String name = "";
        JsonObject order;
    }

    private static final class ApiError extends RuntimeException {
        final int code;
        final int status;

        ApiError(int code, String message) {
            this(code, message, 400);
        }

        ApiError(int code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        while (System.getProperty(STARTED) != null) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    /**
     * Starts the server once per JVM and returns its base URL (for api.base.url). A second call,
     * from any class loader, only returns the URL; a port already taken is reported and left alone.
     */
    public static synchronized String start() {
        int port = Integer.parseInt(System.getProperty("backend.port", "8089"));
        String base = "http://127.0.0.1:" + port + "/v1";
        if (System.getProperty(STARTED) != null) {
            return base;
        }
        File data = new File(System.getProperty("backend.data", "stubs/data"));
        try {
            Backend backend = new Backend(data, port);
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", backend);
            server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "backend");
                    thread.setDaemon(true);
                    return thread;
                }
            }));
            // started from a daemon thread, so its dispatcher thread is a daemon too and a test
            // JVM can end; main() keeps a run alone alive
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(STARTED, base);
            System.out.println("[backend] listening on " + base + " (data: " + data.getAbsolutePath() + ")");
        } catch (BindException e) {
            System.setProperty(STARTED, base);
            System.out.println("[backend] port " + port + " is already in use; using whatever answers there");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend could not start: " + e, e);
        }
        return base;
    }

    /** The temporary password code last issued for this e-mail, or null. */
    public static String tempCode(String email) {
        return System.getProperty(TEMP_CODE + email.trim().toLowerCase(Locale.ROOT));
    }

    /** Sets the 2x1 flags that /app/parameters answers (today2x1 is on when any of them is). */
    public static void setTwoForOne(boolean personal, boolean mediana, boolean grande, boolean dominator) {
        System.setProperty(TWO_FOR_ONE, personal + "," + mediana + "," + grande + "," + dominator);
    }

    /** Sets the opening hours ("HH:mm") that /app/parameters answers; null restores the data file's. */
    public static void setHours(String open, String close) {
        if (open == null) {
            System.clearProperty(HOURS);
        } else {
            System.setProperty(HOURS, open + "," + close);
        }
    }

    private Backend(File data, int port) throws IOException {
        host = "http://127.0.0.1:" + port;
        menu = load(data, "menu.json");
        parameters = load(data, "parameters.json");
        promotions = load(data, "promotions.json");
        restaurants = load(data, "restaurants.json");
        rewards = load(data, "rewards.json");
        coupons = load(data, "coupons.json").getAsJsonArray("coupons");
        phoneAddresses = load(data, "addresses.json").getAsJsonObject("addresses");
        for (JsonElement element : load(data, "users.json").getAsJsonArray("users")) {
            seedUser(element.getAsJsonObject());
        }
    }

    private JsonObject load(File dir, String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        return new JsonParser().parse(text.replace("{{host}}", host)).getAsJsonObject();
    }

    private void seedUser(JsonObject seed) {
        User user = new User();
        user.id = nextUserId++;
        user.name = text(seed, "name");
        user.email = text(seed, "email");
        user.password = text(seed, "password");
        user.phone = text(seed, "phone");
        user.gender = text(seed, "gender");
        user.birthdate = text(seed, "birthdate").isEmpty() ? "0000-00-00" : text(seed, "birthdate");
        user.fbId = text(seed, "fbId");
        user.photoUrl = text(seed, "photoUrl");
        if (seed.has("addresses")) {
            for (JsonElement id : seed.getAsJsonArray("addresses")) {
                user.addresses.add(onRecord(user, id.getAsInt()));
            }
        }
        if (seed.has("orders")) {
            for (JsonElement element : seed.getAsJsonArray("orders")) {
                JsonObject seedOrder = element.getAsJsonObject();
                for (JsonElement line : seedOrder.getAsJsonArray("items")) {
                    user.cart.add(item(line.getAsJsonObject()));
                }
                Order order = new Order();
                order.internalOrder = seedOrder.get("internalOrder").getAsInt();
                order.createdAt = text(seedOrder, "createdAt");
                order.favorite = seedOrder.has("favorite") && seedOrder.get("favorite").getAsBoolean();
                order.name = text(seedOrder, "name");
                order.order = totals(user);
                order.order.addProperty("type", seedOrder.get("type").getAsInt());
                order.order.add("address", findAddress(user, seedOrder.get("addressId").getAsLong()));
                user.orders.add(order);
                user.cart.clear();
                nextOrder = Math.max(nextOrder, order.internalOrder + 1);
            }
        }
        users.add(user);
    }

    // ---------------------------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                if (path.startsWith("/img/")) {
                    out = image(path);
                    type = out.length > 0 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
                } else {
                    out = gson.toJson(route(exchange, path, body)).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            out = gson.toJson(error(e.code, e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = gson.toJson(error(500, "Algo salió mal, inténtalo de nuevo.")).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    private JsonObject route(HttpExchange exchange, String path, byte[] raw) {
        if (!path.startsWith("/v1/")) {
            throw new ApiError(404, "Ruta no encontrada.", 404);
        }
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String p = path.substring(3);
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        String token = exchange.getRequestHeaders().getFirst("token");
        JsonObject body = parse(raw);

        if (p.equals("/users/login") && method.equals("POST")) return login(body);
        if (p.equals("/users/signin") && method.equals("POST")) return signIn(body);
        if (p.equals("/users/logout") && method.equals("DELETE")) return logout(token);
        if (p.equals("/users/me") && method.equals("GET")) return session(auth(token), token);
        if (p.equals("/users/me") && method.equals("PUT")) return updateUser(auth(token), token, body);
        if (p.equals("/users/me/fbid") && method.equals("PUT")) return linkFacebook(auth(token), token, body);
        if (p.equals("/users/me/phone/address") && method.equals("GET")) return phoneAddresses(auth(token), token);
        if (p.equals("/users/me/address") && method.equals("POST")) return addAddress(auth(token), token, body);
        if (p.startsWith("/users/me/address/") && (method.equals("PUT") || method.equals("DELETE"))) {
            return changeAddress(auth(token), token, p.substring("/users/me/address/".length()), method, body);
        }
        if (p.equals("/users/me/rewards") && method.equals("GET")) return rewards(auth(token), token);
        if (p.equals("/users/me/share") && method.equals("GET")) return share(auth(token), token);
        if (p.equals("/users/password/forgot") && method.equals("POST")) return forgot(body);
        if (p.equals("/users/password/restore") && method.equals("POST")) return restore(body);
        if (p.equals("/users/password/change") && method.equals("PUT")) return changePassword(auth(token), token, body);
        if (p.equals("/users/password/set") && method.equals("POST")) return setPassword(auth(token), token, body);
        if (p.equals("/app/parameters") && method.equals("GET")) return parameters();
        if (p.equals("/menu") && method.equals("GET")) return menu;
        if (p.equals("/promotions") && method.equals("GET")) return promotions;
        if (p.equals("/orders/me/current")) return currentOrder(auth(token), token, method, body);
        if (p.equals("/orders/me/current/coupon") && method.equals("POST")) return coupon(auth(token), token, body);
        if (p.equals("/orders/me/current/process") && method.equals("POST")) return process(auth(token), token, body);
        if (p.equals("/orders/me") && method.equals("GET")) return history(auth(token), token);
        if (p.equals("/orders/me/favorites") && method.equals("GET")) return favorites(auth(token), token, true);
        if (p.startsWith("/orders/me/favorites/") && method.equals("PUT")) {
            return markFavorite(auth(token), token, p.substring("/orders/me/favorites/".length()), body);
        }
        if (p.equals("/restaurants") && method.equals("GET")) return restaurants(exchange.getRequestURI().getRawQuery());
        if (p.equals("/restaurants/states") && method.equals("GET")) return states();
        throw new ApiError(404, "Ruta no encontrada.", 404);
    }

    private User auth(String token) {
        User user = token == null ? null : tokens.get(token);
        if (user == null) {
            throw new ApiError(27, EXPIRED, 403);
        }
        return user;
    }

    // ---------------------------------------------------------------------------------- users

    private JsonObject login(JsonObject body) {
        String email = text(body, "email").trim();
        String password = text(body, "password");
        User user = userByEmail(email);
        if (user == null || user.password.isEmpty() || !user.password.equals(password)) {
            throw new ApiError(10, "El correo o la contraseña no son correctos.");
        }
        return session(user, newToken(user));
    }

    private JsonObject signIn(JsonObject body) {
        int type = number(body, "type");
        String name = text(body, "name").trim();
        String email = text(body, "email").trim();
        String phone = text(body, "phone").trim();
        if (type == 1) {
            String password = text(body, "password");
            if (name.isEmpty() || email.isEmpty() || password.isEmpty() || phone.isEmpty()) {
                throw new ApiError(12, "Recuerda ingresar todos tus datos.");
            }
            checkEmail(email);
            checkPhone(phone);
            if (userByEmail(email) != null) {
                throw new ApiError(11, "Ya existe una cuenta registrada con este correo.");
            }
            User user = newUser(name, email, phone);
            user.password = password;
            return session(user, newToken(user));
        }
        if (type != 2) {
            throw new ApiError(13, "Tipo de registro no válido.");
        }
        String fbId = text(body, "fbid");
        if (fbId.isEmpty() || fbId.equals("0")) {
            throw new ApiError(14, "No se puede conectar con facebook.");
        }
        for (User user : users) {
            if (fbId.equals(user.fbId)) {
                return session(user, newToken(user));
            }
        }
        if (phone.isEmpty()) {
            throw new ApiError(95, "Completa tu registro con tu número de teléfono.");
        }
        checkPhone(phone);
        if (email.isEmpty()) {
            throw new ApiError(15, "El campo email no esta presente");
        }
        User user = userByEmail(email);
        if (user != null && !user.fbId.isEmpty()) {
            throw new ApiError(16, "Este correo ya está vinculado a otra cuenta de facebook.");
        }
        if (user == null) {
            user = newUser(name.isEmpty() ? email : name, email, phone);
            user.gender = text(body, "gender");
            user.photoUrl = text(body, "photoUrl");
        }
        user.fbId = fbId;
        return session(user, newToken(user));
    }

    private User newUser(String name, String email, String phone) {
        User user = new User();
        user.id = nextUserId++;
        user.name = name;
        user.email = email;
        user.phone = phone;
        user.password = "";
        user.gender = "";
        user.birthdate = "0000-00-00";
        user.fbId = "";
        user.photoUrl = "";
        users.add(user);
        return user;
    }

    private JsonObject logout(String token) {
        auth(token);
        tokens.remove(token);
        JsonObject out = new JsonObject();
        out.addProperty("message", "Sesión cerrada.");
        return out;
    }

    private JsonObject session(User user, String token) {
        JsonObject data = new JsonObject();
        data.add("level", level(user));
        data.add("address", addresses(user));
        data.addProperty("name", user.name);
        data.addProperty("birthdate", user.birthdate);
        data.addProperty("fbId", user.fbId);
        data.addProperty("phone", user.phone);
        data.addProperty("email", user.email);
        data.addProperty("gender", user.gender);
        data.addProperty("photoUrl", user.photoUrl);
        data.addProperty("passwordEmpty", user.password.isEmpty());
        JsonObject out = withToken(token);
        out.add("user", data);
        return out;
    }

    private JsonObject updateUser(User user, String token, JsonObject body) {
        if (body.has("phone")) {
            checkPhone(text(body, "phone").trim());
        }
        String birthdate = text(body, "birthdate");
        if (!birthdate.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            format.setLenient(false);
            try {
                format.parse(birthdate);
            } catch (ParseException e) {
                throw new ApiError(20, "El formato de fecha no es válido.");
            }
        }
        String gender = text(body, "gender");
        if (!gender.isEmpty() && !gender.equals("F") && !gender.equals("M")) {
            throw new ApiError(21, "Género no válido.");
        }
        if (body.has("phone")) user.phone = text(body, "phone").trim();
        if (!text(body, "name").trim().isEmpty()) user.name = text(body, "name").trim();
        if (!gender.isEmpty()) user.gender = gender;
        if (!birthdate.isEmpty()) user.birthdate = birthdate;
        if (!text(body, "photoUrl").isEmpty()) user.photoUrl = text(body, "photoUrl");
        String photo = text(body, "photo");
        if (!photo.isEmpty()) {
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(photo.substring(photo.indexOf(',') + 1));
            } catch (IllegalArgumentException e) {
                throw new ApiError(22, "La imagen no es válida.");
            }
            String path = "/img/users/" + user.id + "-" + (photos.size() + 1) + ".jpg";
            photos.put(path, bytes);
            user.photoUrl = host + path;
        }
        return session(user, token);
    }

    private JsonObject linkFacebook(User user, String token, JsonObject body) {
        String fbId = text(body, "fbId").trim();
        for (User other : users) {
            if (!fbId.isEmpty() && other != user && fbId.equals(other.fbId)) {
                throw new ApiError(90, "Esta cuenta de facebook ya está vinculada a otro usuario.");
            }
        }
        user.fbId = fbId;
        JsonObject out = withToken(token);
        out.addProperty("fbId", fbId);
        return out;
    }

    // ---------------------------------------------------------------------------------- addresses

    private JsonObject phoneAddresses(User user, String token) {
        JsonArray list = new JsonArray();
        if (phoneAddresses.has(user.phone)) {
            for (JsonElement element : phoneAddresses.getAsJsonArray(user.phone)) {
                long id = element.getAsJsonObject().get("id").getAsLong();
                if (userAddress(user, id) == null) {
                    list.add(onRecord(user, id));
                }
            }
        }
        JsonObject out = withToken(token);
        out.add("address", list);
        return out;
    }

    private JsonObject onRecord(User user, long id) {
        if (phoneAddresses.has(user.phone)) {
            for (JsonElement element : phoneAddresses.getAsJsonArray(user.phone)) {
                JsonObject record = element.getAsJsonObject();
                if (record.get("id").getAsLong() == id) {
                    JsonObject address = record.deepCopy();
                    address.addProperty("status", "ok");
                    return address;
                }
            }
        }
        throw new ApiError(60, "La dirección no está registrada con tu número telefónico.");
    }

    private JsonObject addAddress(User user, String token, JsonObject body) {
        if (number(body, "type") == 1) {
            JsonArray ids = body.has("addressId") && body.get("addressId").isJsonArray()
                    ? body.getAsJsonArray("addressId") : new JsonArray();
            if (ids.size() == 0) {
                throw new ApiError(63, "Selecciona al menos una dirección.");
            }
            List<JsonObject> added = new ArrayList<>();
            for (JsonElement id : ids) {
                if (userAddress(user, id.getAsLong()) == null) {
                    added.add(onRecord(user, id.getAsLong()));
                }
            }
            user.addresses.addAll(added);
        } else {
            String name = text(body, "name").trim();
            String address = text(body, "address").trim();
            if (name.isEmpty() || address.isEmpty()) {
                throw new ApiError(64, "Ingresa el nombre y la dirección.");
            }
            JsonObject created = new JsonObject();
            created.addProperty("id", nextAddressId++);
            created.addProperty("name", name);
            created.addProperty("address", address);
            created.addProperty("notes", text(body, "notes"));
            created.addProperty("status", "pending");
            user.addresses.add(created);
        }
        JsonObject out = withToken(token);
        out.add("address", addresses(user));
        return out;
    }

    private JsonObject changeAddress(User user, String token, String id, String method, JsonObject body) {
        JsonObject address;
        try {
            address = findAddress(user, Long.parseLong(id));
        } catch (NumberFormatException e) {
            throw new ApiError(61, "La dirección no existe.");
        }
        if (!"ok".equalsIgnoreCase(text(address, "status"))) {
            throw new ApiError(62, "Tu dirección está siendo validada, podrás editar o eliminar los datos una vez que el proceso finalice.");
        }
        if (method.equals("DELETE")) {
            user.addresses.remove(address);
        } else {
            String name = text(body, "name").trim();
            if (name.isEmpty()) {
                throw new ApiError(65, "Ingresa un nombre para tu dirección.");
            }
            address.addProperty("name", name);
        }
        JsonObject out = withToken(token);
        out.add("address", addresses(user));
        return out;
    }

    private JsonObject findAddress(User user, long id) {
        JsonObject address = userAddress(user, id);
        if (address == null) {
            throw new ApiError(61, "La dirección no existe.");
        }
        return address;
    }

    private JsonObject userAddress(User user, long id) {
        for (JsonObject address : user.addresses) {
            if (address.get("id").getAsLong() == id) {
                return address;
            }
        }
        return null;
    }

    private JsonArray addresses(User user) {
        JsonArray list = new JsonArray();
        for (JsonObject address : user.addresses) {
            list.add(address.deepCopy());
        }
        return list;
    }

    // ---------------------------------------------------------------------------------- level, rewards

    private int favoriteCount(User user) {
        int count = 0;
        for (Order order : user.orders) {
            if (order.favorite) count++;
        }
        return count;
    }

    private JsonObject level(User user) {
        JsonObject reached = null;
        for (JsonElement element : rewards.getAsJsonArray("levels")) {
            JsonObject level = element.getAsJsonObject();
            if (user.orders.size() >= level.get("orders").getAsInt()) {
                reached = level;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("name", text(reached, "name"));
        out.addProperty("level", text(reached, "level"));
        out.addProperty("image", text(reached, "image"));
        out.addProperty("share", text(reached, "share"));
        return out;
    }

    private JsonObject rewards(User user, String token) {
        JsonArray list = new JsonArray();
        for (JsonElement element : rewards.getAsJsonArray("rewards")) {
            JsonObject reward = element.getAsJsonObject();
            JsonObject out = new JsonObject();
            for (String key : new String[] {"id", "description", "points", "image", "share"}) {
                out.addProperty(key, text(reward, key));
            }
            out.addProperty("hasWon", user.orders.size() >= reward.get("orders").getAsInt()
                    && favoriteCount(user) >= reward.get("favorites").getAsInt());
            list.add(out);
        }
        JsonObject out = withToken(token);
        out.add("rewards", list);
        return out;
    }

    private JsonObject share(User user, String token) {
        JsonObject out = withToken(token);
        out.addProperty("share", level(user).get("share").getAsString());
        return out;
    }

    // ---------------------------------------------------------------------------------- passwords

    private JsonObject forgot(JsonObject body) {
        String email = text(body, "email").trim();
        User user = userByEmail(email);
        if (user == null) {
            throw new ApiError(80, "No existe una cuenta registrada con este correo.");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        System.setProperty(TEMP_CODE + user.email.toLowerCase(Locale.ROOT), code);
        System.out.println("[backend] temporary password code for " + user.email + ": " + code);
        JsonObject out = new JsonObject();
        out.addProperty("message", "Te enviamos un código temporal a tu correo.");
        return out;
    }

    private JsonObject restore(JsonObject body) {
        User user = userByEmail(text(body, "email").trim());
        String code = text(body, "code").trim();
        String newPassword = text(body, "newPassword");
        if (user == null || code.isEmpty() || !code.equals(tempCode(user.email))) {
            throw new ApiError(81, "El código temporal no es válido.");
        }
        if (newPassword.isEmpty()) {
            throw new ApiError(82, "Ingresa tu nueva contraseña.");
        }
        user.password = newPassword;
        System.clearProperty(TEMP_CODE + user.email.toLowerCase(Locale.ROOT));
        JsonObject out = new JsonObject();
        out.addProperty("message", "Tu contraseña ha sido cambiada.");
        return out;
    }

    private JsonObject changePassword(User user, String token, JsonObject body) {
        if (user.password.isEmpty() || !user.password.equals(text(body, "password"))) {
            throw new ApiError(83, "La contraseña actual no es correcta.");
        }
        if (text(body, "newPassword").isEmpty()) {
            throw new ApiError(82, "Ingresa tu nueva contraseña.");
        }
        user.password = text(body, "newPassword");
        return withToken(token);
    }

    private JsonObject setPassword(User user, String token, JsonObject body) {
        if (!user.password.isEmpty()) {
            throw new ApiError(84, "Tu cuenta ya tiene una contraseña.");
        }
        if (text(body, "newPassword").isEmpty()) {
            throw new ApiError(82, "Ingresa tu nueva contraseña.");
        }
        user.password = text(body, "newPassword");
        JsonObject out = withToken(token);
        out.addProperty("passwordEmpty", false);
        return out;
    }

    // ---------------------------------------------------------------------------------- catalog

    private JsonObject parameters() {
        JsonObject out = parameters.deepCopy();
        String flags = System.getProperty(TWO_FOR_ONE);
        if (flags != null) {
            String[] keys = {"today2x1Personal", "today2x1Mediana", "today2x1Grande", "today2x1Dominator"};
            String[] values = flags.split(",");
            boolean any = false;
            for (int i = 0; i < keys.length; i++) {
                boolean on = Boolean.parseBoolean(values[i]);
                out.addProperty(keys[i], on);
                any |= on;
            }
            out.addProperty("today2x1", any);
        }
        String hours = System.getProperty(HOURS);
        if (hours != null) {
            out.addProperty("scheduleOpen", hours.split(",")[0]);
            out.addProperty("scheduleClose", hours.split(",")[1]);
        }
        return out;
    }

    private JsonObject restaurants(String query) {
        String department = null;
        String town = null;
        if (query != null) {
            // raw non-ASCII bytes reach us as ISO-8859-1 characters; read them back as UTF-8
            query = new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1)).trim();
                if (key.equals("department")) department = value;
                if (key.equals("town")) town = value;
            }
        }
        JsonArray list = new JsonArray();
        for (JsonElement element : restaurants.getAsJsonArray("restaurants")) {
            JsonObject restaurant = element.getAsJsonObject();
            if ((department == null || department.equalsIgnoreCase(text(restaurant, "department")))
                    && (town == null || town.equalsIgnoreCase(text(restaurant, "town")))) {
                list.add(restaurant);
            }
        }
        JsonObject out = new JsonObject();
        out.add("restaurants", list);
        return out;
    }

    private JsonObject states() {
        JsonObject state = new JsonObject();
        state.add("departments", restaurants.getAsJsonArray("departments"));
        JsonArray states = new JsonArray();
        states.add(state);
        JsonObject out = new JsonObject();
        out.add("states", states);
        return out;
    }

    // ---------------------------------------------------------------------------------- order

    private JsonObject currentOrder(User user, String token, String method, JsonObject body) {
        if (method.equals("POST")) {
            if (number(body, "amount") <= 0) {
                throw new ApiError(41, "La cantidad debe ser mayor a cero.");
            }
            user.cart.add(item(body));
        } else if (method.equals("PUT")) {
            if (!body.has("items") || !body.get("items").isJsonArray()) {
                throw new ApiError(42, "El pedido no es válido.");
            }
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement line : body.getAsJsonArray("items")) {
                if (!line.isJsonObject()) {
                    throw new ApiError(42, "El pedido no es válido.");
                }
                if (number(line.getAsJsonObject(), "amount") > 0) {
                    items.add(item(line.getAsJsonObject()));
                }
            }
            user.cart.clear();
            user.cart.addAll(items);
        } else if (method.equals("DELETE")) {
            user.cart.clear();
        } else if (!method.equals("GET")) {
            throw new ApiError(404, "Ruta no encontrada.", 404);
        }
        if (user.cart.isEmpty()) {
            user.coupon = "";
        }
        JsonObject out = withToken(token);
        out.add("order", totals(user));
        return out;
    }

    private JsonObject coupon(User user, String token, JsonObject body) {
        String code = text(body, "coupon").trim();
        if (user.cart.isEmpty()) {
            throw new ApiError(51, "Agrega productos a tu orden antes de aplicar un cupón.");
        }
        if (findCoupon(code) == null) {
            throw new ApiError(50, "El cupón ingresado no es válido.");
        }
        user.coupon = code;
        JsonObject out = withToken(token);
        out.add("order", totals(user));
        return out;
    }

    private JsonObject findCoupon(String code) {
        for (JsonElement element : coupons) {
            if (text(element.getAsJsonObject(), "coupon").equals(code)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject process(User user, String token, JsonObject body) {
        if (user.cart.isEmpty()) {
            throw new ApiError(43, "Tu orden está vacía.");
        }
        JsonObject address = userAddress(user, number(body, "addressId"));
        if (address == null || !"ok".equalsIgnoreCase(text(address, "status"))) {
            throw new ApiError(44, "Por favor asocia a tu cuenta alguna dirección para confirmar tu orden.");
        }
        int type = number(body, "type");
        if (type == 2) {
            checkCard(body.has("creditCard") && body.get("creditCard").isJsonObject()
                    ? body.getAsJsonObject("creditCard") : new JsonObject());
        } else if (type != 1) {
            throw new ApiError(45, "Forma de pago no válida.");
        }
        JsonObject totals = totals(user);
        double total = totals.get("total").getAsDouble();
        if (total < parameters.get("orderAmountMinimum").getAsDouble()) {
            throw new ApiError(46, "El monto mínimo de compra es de Q." + parameters.get("orderAmountMinimum").getAsString());
        }
        if (total > parameters.get("orderAmountMaximum").getAsDouble()) {
            throw new ApiError(47, "El monto máximo de compra es de Q." + parameters.get("orderAmountMaximum").getAsString());
        }
        Order order = new Order();
        order.internalOrder = nextOrder++;
        order.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        order.order = totals;
        totals.addProperty("type", type);
        totals.add("address", address.deepCopy());
        user.orders.add(order);
        user.cart.clear();
        user.coupon = "";
        JsonObject out = withToken(token);
        out.addProperty("internalOrder", order.internalOrder);
        out.addProperty("createdAt", order.createdAt);
        out.add("order", totals.deepCopy());
        return out;
    }

    private void checkCard(JsonObject card) {
        String number = text(card, "number").replace(" ", "");
        String[] expire = text(card, "expire").split("/");
        boolean valid = number.matches("\\d{13,19}") && luhn(number) && !text(card, "name").trim().isEmpty()
                && text(card, "verify").matches("\\d{3,4}")
                && expire.length == 2 && expire[0].matches("\\d{1,2}") && expire[1].matches("\\d{4}");
        if (valid) {
            int month = Integer.parseInt(expire[0]);
            Calendar now = Calendar.getInstance();
            // a card that expired before the current month is refused
            valid = month >= 1 && month <= 12 && Integer.parseInt(expire[1]) * 12 + month
                    >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        }
        if (!valid) {
            throw new ApiError(48, "Los datos de tu tarjeta no son válidos.");
        }
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The user's cart as the app reads it: items, subtotal, coupon discount and total. */
    private JsonObject totals(User user) {
        JsonArray items = new JsonArray();
        double subtotal = 0;
        for (JsonObject item : user.cart) {
            items.add(item.deepCopy());
            subtotal += item.get("total").getAsDouble();
        }
        JsonObject coupon = user.coupon.isEmpty() ? null : findCoupon(user.coupon);
        double discount = coupon == null ? 0 : round(subtotal * coupon.get("percent").getAsDouble() / 100);
        JsonObject order = new JsonObject();
        order.addProperty("subtotal", round(subtotal));
        order.addProperty("discount", discount);
        order.addProperty("total", round(subtotal - discount));
        order.addProperty("coupon", user.coupon);
        order.add("items", items);
        return order;
    }

    /** Prices one order line (ProductModel) against the menu and the promotions. */
    private JsonObject item(JsonObject line) {
        String type = text(line, "type");
        String code = text(line, "code");
        int amount = number(line, "amount");
        JsonObject settings = line.has("settings") && line.get("settings").isJsonObject()
                ? line.getAsJsonObject("settings") : new JsonObject();
        List<String> removes = strings(settings, "removes");
        List<String> extras = strings(settings, "extras");
        List<String> products = strings(settings, "products");

        JsonObject item = new JsonObject();
        JsonArray removed = new JsonArray();
        JsonArray extraList = new JsonArray();
        JsonArray productList = new JsonArray();
        double unit;
        JsonObject cheese = menu.getAsJsonObject("extraCheese");

        if (type.equals("specialities") || type.equals("premium") || type.equals("oneFlavor")) {
            JsonObject[] found = findMass(type, code);
            JsonObject pizza = found[0], size = found[1], mass = found[2];
            unit = mass.get("price").getAsDouble();
            item.addProperty("name", text(pizza, "name") + " " + text(size, "name").toLowerCase(Locale.ROOT)
                    + " " + text(mass, "name").toLowerCase(Locale.ROOT));
            item.addProperty("size", text(size, "name"));
            for (String extra : extras) {
                if (extra.isEmpty()) continue;
                if (extra.equals(text(cheese, "code"))) {
                    unit += cheese.get("price").getAsDouble();
                    extraList.add(named(extra, text(cheese, "name")));
                } else if (extra.equals(text(mass, "topping"))) {
                    extraList.add(named(extra, text(pizza, "name")));
                } else {
                    throw new ApiError(40, "El ingrediente extra no es válido.");
                }
            }
            for (String half : products) {
                JsonObject other = byCode(mass.getAsJsonArray("halfs"), half);
                if (other == null) {
                    throw new ApiError(40, "La otra mitad de la pizza no es válida.");
                }
                productList.add(named(half, text(other, "name")));
            }
            for (String remove : removes) {
                JsonObject topping = null;
                if (mass.has("toppings")) {
                    for (JsonElement element : mass.getAsJsonArray("toppings")) {
                        JsonObject candidate = element.getAsJsonObject();
                        if (remove.equals(text(candidate, "code")) || remove.equalsIgnoreCase(text(candidate, "name"))) {
                            topping = candidate;
                        }
                    }
                }
                if (topping == null) {
                    throw new ApiError(40, "El ingrediente que quieres quitar no es válido.");
                }
                removed.add(text(topping, "code"));
            }
        } else if (type.equals("promotions")) {
            JsonObject promo = byCode(promotions.getAsJsonArray("promotions"), code);
            if (promo == null) {
                throw new ApiError(40, "La promoción no existe.");
            }
            unit = promo.get("price").getAsDouble();
            item.addProperty("name", text(promo, "name"));
            List<String> left = new ArrayList<>(products);
            for (JsonElement row : promo.getAsJsonArray("products")) {
                JsonArray alternatives = row.getAsJsonObject().getAsJsonArray("alternatives");
                JsonObject chosen = null;
                for (Iterator<String> it = left.iterator(); it.hasNext() && chosen == null; ) {
                    chosen = byCode(alternatives, it.next());
                    if (chosen != null) it.remove();
                }
                if (chosen == null) {
                    throw new ApiError(40, "Elige una opción para cada producto de la promoción.");
                }
                productList.add(named(text(chosen, "code"), text(chosen, "name")));
            }
            if (!left.isEmpty()) {
                throw new ApiError(40, "Elige una opción para cada producto de la promoción.");
            }
            if (extras.contains(text(cheese, "code"))) {
                unit += cheese.get("price").getAsDouble();
                extraList.add(named(text(cheese, "code"), text(cheese, "name")));
            }
        } else {
            JsonArray candidates = new JsonArray();
            if (type.equals("drinks")) {
                for (JsonElement group : menu.getAsJsonArray("drinks")) {
                    candidates.addAll(group.getAsJsonObject().getAsJsonArray("flavors"));
                }
            } else if (type.equals("additionals") || type.equals("desserts")) {
                candidates = menu.getAsJsonArray(type);
            }
            JsonObject product = byCode(candidates, code);
            if (product == null) {
                throw new ApiError(40, "El producto no existe.");
            }
            unit = product.get("price").getAsDouble();
            item.addProperty("name", text(product, "name"));
        }
        item.addProperty("id", nextLine++);
        item.addProperty("type", type);
        item.addProperty("code", code);
        item.addProperty("amount", amount);
        item.addProperty("price", round(unit));
        item.addProperty("total", round(unit * amount));
        item.add("removes", removed);
        item.add("extras", extraList);
        item.add("products", productList);
        return item;
    }

    private JsonObject[] findMass(String type, String code) {
        for (JsonElement p : menu.getAsJsonArray(type)) {
            for (JsonElement s : p.getAsJsonObject().getAsJsonArray("sizes")) {
                JsonObject mass = byCode(s.getAsJsonObject().getAsJsonArray("masses"), code);
                if (mass != null) {
                    return new JsonObject[] {p.getAsJsonObject(), s.getAsJsonObject(), mass};
                }
            }
        }
        throw new ApiError(40, "El producto no existe.");
    }

    // ---------------------------------------------------------------------------------- history, favourites

    private JsonObject history(User user, String token) {
        if (user.orders.isEmpty()) {
            throw new ApiError(30, "Aún no tienes pedidos.");
        }
        JsonArray list = new JsonArray();
        for (int i = user.orders.size() - 1; i >= 0; i--) {
            Order order = user.orders.get(i);
            JsonObject entry = new JsonObject();
            entry.addProperty("internalOrder", order.internalOrder);
            entry.addProperty("createdAt", order.createdAt);
            entry.addProperty("isFavorite", order.favorite);
            entry.addProperty("name", order.name);
            entry.addProperty("total", order.order.get("total").getAsDouble());
            entry.add("items", order.order.getAsJsonArray("items").deepCopy());
            list.add(entry);
        }
        JsonObject out = withToken(token);
        out.add("ordersHistory", list);
        return out;
    }

    private JsonObject favorites(User user, String token, boolean emptyIsError) {
        JsonArray list = new JsonArray();
        for (int i = user.orders.size() - 1; i >= 0; i--) {
            Order order = user.orders.get(i);
            if (!order.favorite) continue;
            JsonArray items = new JsonArray();
            for (JsonElement element : order.order.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                JsonArray removes = new JsonArray();
                for (JsonElement remove : item.getAsJsonArray("removes")) {
                    removes.add(named(remove.getAsString(), null));
                }
                item.add("removes", removes);
                items.add(item);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("internalOrder", order.internalOrder);
            entry.addProperty("name", order.name);
            entry.addProperty("share", text(rewards, "shareBase") + "/pedido/" + order.internalOrder);
            entry.addProperty("total", order.order.get("total").getAsDouble());
            entry.add("items", items);
            list.add(entry);
        }
        if (emptyIsError && list.size() == 0) {
            throw new ApiError(30, "Aún no tienes pedidos favoritos.");
        }
        JsonObject out = withToken(token);
        out.add("favorites", list);
        return out;
    }

    private JsonObject markFavorite(User user, String token, String id, JsonObject body) {
        Order order = null;
        for (Order candidate : user.orders) {
            if (String.valueOf(candidate.internalOrder).equals(id)) order = candidate;
        }
        if (order == null) {
            throw new ApiError(70, "El pedido no existe.");
        }
        boolean favorite = body.has("favorite") && body.get("favorite").getAsBoolean();
        String name = text(body, "name").trim();
        if (favorite && name.isEmpty() && order.name.isEmpty()) {
            throw new ApiError(71, "Ingresa un nombre para tu pedido favorito.");
        }
        if (!name.isEmpty()) order.name = name;
        order.favorite = favorite;
        return favorites(user, token, false);
    }

    // ---------------------------------------------------------------------------------- images

    private byte[] image(String path) {
        if (photos.containsKey(path)) {
            return photos.get(path);
        }
        BufferedImage picture = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.55f, 0.85f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                picture.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------- helpers

    private String newToken(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), user);
        return token.toString();
    }

    private User userByEmail(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static void checkEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(17, "Email inválido.");
        }
    }

    private static void checkPhone(String phone) {
        if (!phone.matches("\\d{8}")) {
            throw new ApiError(18, "El número telefónico debe contener 8 caracteres.");
        }
    }

    private static JsonObject withToken(String token) {
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        return out;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject out = new JsonObject();
        out.add("errors", errors);
        return out;
    }

    private static JsonObject named(String code, String name) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        if (name != null) out.addProperty("name", name);
        return out;
    }

    private static JsonObject byCode(JsonArray array, String code) {
        if (array == null || code == null) return null;
        for (JsonElement element : array) {
            if (code.equals(text(element.getAsJsonObject(), "code"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** A field as text: "" when missing or null (numbers and booleans give their text). */
    private static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static int number(JsonObject object, String key) {
        try {
            return text(object, key).isEmpty() ? 0 : (int) Double.parseDouble(text(object, key));
        } catch (NumberFormatException e) {
            throw new ApiError(1, "La solicitud no es válida.");
        }
    }

    /** The non-empty strings of an array field; JSON nulls (e.g. "products":[null]) are skipped. */
    private static List<String> strings(JsonObject object, String key) {
        List<String> out = new ArrayList<>();
        if (object.has(key) && object.get(key).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                if (element.isJsonPrimitive() && !element.getAsString().isEmpty()) {
                    out.add(element.getAsString());
                }
            }
        }
        return out;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Request bodies come as UTF-8. */
    private static JsonObject parse(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = new JsonParser().parse(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // falls through to the error below
        }
        throw new ApiError(1, "La solicitud no es válida.");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
