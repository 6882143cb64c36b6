/*
 * Stand-in for the app's PHP backend, which can't be had. A small HTTP server (the JDK's
 * HttpServer and Gson) that serves each endpoint the app calls through Api_Service,
 * mandoober.Api_Service and the two multipart URLs, with real state kept in memory and started
 * from seed.json (accounts, regions, fees, payment methods, app texts). The SMS sender and the
 * card gateway are plain stand-ins inside it: verification codes are printed to System.out, and
 * a gateway session counts as paid only after markPaid(sessionId), a test's own call.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    /** One endpoint: takes the request, returns a JsonObject reply or an HTML page (String). */
    interface Endpoint {
        Object handle(Req r) throws IOException;
    }

    /** Query parameters, JSON body fields and multipart text parts in one map; uploaded files. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, File> files = new HashMap<>();
        JsonObject body = new JsonObject();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }


        boolean ar() {
            return "ar".equals(p("lang"));
        }
    }

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final File uploads;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    private final JsonObject seed;
    private final List<JsonObject> clients = new ArrayList<>();
    private final List<JsonObject> drivers = new ArrayList<>();
    private final List<JsonObject> addresses = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> chats = new ArrayList<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final List<JsonObject> complaints = new ArrayList<>();
    private final List<JsonObject> complaintMessages = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();

    private BackendServer(HttpServer http, JsonObject seed) throws IOException {
        this.http = http;
        this.seed = seed;
        this.uploads = Files.createTempDirectory("mandobak-uploads").toFile();
        for (JsonElement e : seed.getAsJsonArray("clients")) clients.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("drivers")) drivers.add(e.getAsJsonObject().deepCopy());
        register();
        http.createContext("/", this::serve);
    }

    /** Starts a server on the port (0 = any free port) with the seed file's data. */
    public static BackendServer start(int port) throws IOException {
        File seedFile = new File(System.getProperty("mandobak.seed", "stubs/backend/seed.json"));
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer server = new BackendServer(http, seed);
        http.start();
        return server;
    }

    /** The base URL, ending in "/". */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The test's own call that marks a gateway session paid; false when there is no such session. */
    public synchronized boolean markPaid(String sessionId) {
        JsonObject s = sessions.get(sessionId);
        if (s == null) return false;
        s.addProperty("paid", true);
        return true;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in serving at " + server.url());
    }

    // ---------------------------------------------------------------- endpoints

    private void register() {
        // Accounts
        endpoints.put("login.php", r -> login(r, clients));
        endpoints.put("login-mandoob.php", r -> login(r, drivers));
        endpoints.put("logout.php", r -> logout(user(clients, r.p("client_id")), r));
        endpoints.put("mandoob-logout.php", r -> {
            JsonObject d = user(drivers, r.p("mandoob_id"));
            if (d != null) d.addProperty("online", 0);
            return logout(d, r);
        });
        endpoints.put("update-token.php", r -> token(user(clients, r.p("client_id")), r));
        endpoints.put("update-token-mandoob.php", r -> token(user(drivers, r.p("mandoob_id")), r));
        endpoints.put("check-number-exist.php", this::checkExist);
        endpoints.put("phone-verification.php", this::verifyPhone);
        endpoints.put("update_pass.php", this::updatePassword);
        endpoints.put("change-status-mandoob.php", this::changeStatus);
        endpoints.put("update_mandoob_info.php", this::updateDriver);
        // Places and prices
        endpoints.put("get-regions.php", this::regions);
        endpoints.put("add-client-destination-pickUp.php", this::addAddress);
        endpoints.put("get-client-places.php", this::places);
        endpoints.put("get-delivery-fees.php", this::fees);
        endpoints.put("calculate-distance.php", this::distance);
        endpoints.put("get-setting.php", this::clientSettings);
        endpoints.put("get-driver-wallet-balance.php", this::driverBalance);
        endpoints.put("get-payment-methods.php", this::paymentMethods);
        // Orders
        endpoints.put("add-order.php", this::addOrder);
        endpoints.put("send-notification.php", this::notifyDrivers);
        endpoints.put("get-current-orders.php", r -> orderList(r, "client_id", r.p("client_id"), "0", "1", "2"));
        endpoints.put("get-previous-orders.php", r -> orderList(r, "client_id", r.p("client_id"), "3", "4"));
        endpoints.put("get-mandoob-current-orders.php", r -> orderList(r, "mandoob_id", r.p("mandoob_id"), "1", "2"));
        endpoints.put("get-mandoob-previous-orders.php", r -> orderList(r, "mandoob_id", r.p("mandoob_id"), "3", "4"));
        endpoints.put("get-order-detials.php", this::orderDetails);
        endpoints.put("get-order-by-mandoob-id.php", this::driverOrders);
        endpoints.put("accept-order.php", this::acceptOrder);
        endpoints.put("driver-cancel-order.php", this::declineOrder);
        endpoints.put("client-cancel-order.php", this::cancelOrder);
        endpoints.put("drive-pickup-location.php", r -> advance(r, "1", "2"));
        endpoints.put("drive-destination-location.php", r -> advance(r, "2", "3"));
        endpoints.put("add-rate.php", this::rate);
        endpoints.put("get-notify.php", r -> notificationList(r, "client", r.p("client_id")));
        endpoints.put("get-mandoob-notification.php", r -> notificationList(r, "driver", r.p("mandoob_id")));
        // Chat and complaints
        endpoints.put("add-chat.php", r -> addChat(r, "1", r.p("message")));
        endpoints.put("add-chat-audio.php", this::addAudio);
        endpoints.put("get-chat.php", this::chat);
        endpoints.put("add-complaint-message.php", this::addComplaintMessage);
        endpoints.put("get-complains.php", this::complaintList);
        endpoints.put("get-message-by-complain-id.php", this::complaintMessageList);
        // App texts
        endpoints.put("app_info.php", this::appInfo);
        endpoints.put("get_about.php", r -> text(r, "about"));
        endpoints.put("get-terms-conditions.php", r -> text(r, "terms"));
        endpoints.put("get-questions.php", this::questions);
        // Card gateway stand-in
        endpoints.put("checkout.php", this::checkout);
        endpoints.put("payment-return.php", r -> page("Payment", "<p>Payment session " + esc(r.p("session_id")) + " returned to the app.</p>"));
        endpoints.put("payment-result.php", this::paymentResult);
    }

    private JsonObject login(Req r, List<JsonObject> users) {
        JsonObject u = find(users, "phone", r.p("phone"));
        if (u == null || !str(u, "password").equals(r.p("password"))) {
            return fail(r, "Wrong phone number or password", "رقم الهاتف أو كلمة المرور غير صحيحة");
        }
        JsonObject reply = ok(r, "Logged in", "تم تسجيل الدخول");
        reply.add("user", u.deepCopy());
        return reply;
    }

    private JsonObject logout(JsonObject u, Req r) {
        if (u == null) return fail(r, "Unknown user", "مستخدم غير معروف");
        u.addProperty("device_token", "");
        return ok(r, "Logged out", "تم تسجيل الخروج");
    }

    private JsonObject token(JsonObject u, Req r) {
        if (u == null) return fail(r, "Unknown user", "مستخدم غير معروف");
        u.addProperty("device_token", r.p("device_token"));
        return ok(r, "Token saved", "تم حفظ الرمز");
    }

    private JsonObject checkExist(Req r) {
        JsonObject u = find(clients, "phone", r.p("phone"));
        if (u == null) return fail(r, "This phone number is not registered", "رقم الهاتف غير مسجل");
        JsonObject reply = ok(r, "Phone number found", "رقم الهاتف موجود");
        reply.addProperty("client_id", str(u, "id"));
        return reply;
    }

    private JsonObject verifyPhone(Req r) {
        if (r.p("phone").isEmpty()) return fail(r, "Enter a phone number", "أدخل رقم الهاتف");
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        System.out.println("[SMS stand-in] verification code for " + r.p("phone") + ": " + code);
        JsonObject reply = ok(r, "A verification code was sent", "تم إرسال رمز التحقق");
        reply.addProperty("code", code);
        return reply;
    }

    private JsonObject updatePassword(Req r) {
        JsonObject u = user(clients, r.p("client_id"));
        String password = r.p("password");
        if (u == null) return fail(r, "Unknown user", "مستخدم غير معروف");
        if (password.isEmpty()) return fail(r, "Enter the new password", "أدخل كلمة المرور الجديدة");
        u.addProperty("password", password);
        return ok(r, "Password changed", "تم تغيير كلمة المرور");
    }

    private JsonObject changeStatus(Req r) {
        JsonObject d = user(drivers, r.p("mandoob_id"));
        String online = r.p("status");
        if (d == null) return fail(r, "Unknown driver", "مندوب غير معروف");
        if (!online.equals("0") && !online.equals("1")) return fail(r, "Unknown status", "حالة غير معروفة");
        d.addProperty("online", Integer.parseInt(online));
        return ok(r, "Status changed", "تم تغيير الحالة");
    }

    private JsonObject updateDriver(Req r) throws IOException {
        JsonObject d = user(drivers, r.p("mandoob_id"));
        if (d == null) return fail(r, "Unknown driver", "مندوب غير معروف");
        for (String k : new String[]{"name", "email", "phone", "password", "device_token"}) {
            if (!r.p(k).isEmpty()) d.addProperty(k, r.p(k));
        }
        if (r.files.containsKey("image")) d.addProperty("image", fileUrl(r.files.get("image")));
        JsonObject reply = ok(r, "Profile updated", "تم تحديث الملف الشخصي");
        reply.add("mandoob", d.deepCopy());
        return reply;
    }

    private JsonObject regions(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("regions")) list.add(region(e.getAsJsonObject(), r));
        JsonObject reply = ok(r, "", "");
        reply.add("regions", list);
        return reply;
    }

    private JsonObject addAddress(Req r) {
        JsonObject client = user(clients, r.p("client_id"));
        if (client == null) return fail(r, "Unknown client", "عميل غير معروف");
        JsonObject region = find(seed.getAsJsonArray("regions"), "id", r.p("region"));
        if (region == null) return fail(r, "Choose a region", "اختر المنطقة");
        JsonObject a = new JsonObject();
        a.addProperty("id", newId("address"));
        a.addProperty("client_id", r.p("client_id"));
        a.addProperty("region", r.p("region"));
        for (String k : new String[]{"type", "block", "road", "building", "flat_number", "delivery_instructions", "client_phone"}) {
            a.addProperty(k, r.p(k));
        }
        // Without a point from the map the address takes its region's centre.
        a.addProperty("lat", r.p("lat").isEmpty() ? str(region, "lat") : r.p("lat"));
        a.addProperty("lang", r.p("longitude").isEmpty() ? str(region, "lang") : r.p("longitude"));
        a.addProperty("date_added", now());
        addresses.add(a);
        JsonObject reply = ok(r, "Address added", "تمت إضافة العنوان");
        JsonArray product = new JsonArray();
        product.add(address(a, r));
        reply.add("product", product);
        return reply;
    }

    private JsonObject places(Req r) {
        JsonArray list = new JsonArray();
        for (JsonObject a : addresses) {
            if (str(a, "client_id").equals(r.p("client_id"))) list.add(address(a, r));
        }
        JsonObject reply = ok(r, "", "");
        reply.add("places", list);
        return reply;
    }

    /** Kilometres between two saved addresses (haversine), or -1 when one is missing. */
    private double km(String pickupId, String destinationId) {
        JsonObject a = find(addresses, "id", pickupId), b = find(addresses, "id", destinationId);
        if (a == null || b == null) return -1;
        double lat1 = Math.toRadians(num(str(a, "lat"))), lat2 = Math.toRadians(num(str(b, "lat")));
        double dLat = lat2 - lat1, dLng = Math.toRadians(num(str(b, "lang")) - num(str(a, "lang")));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private double fee(double km) {
        JsonObject f = seed.getAsJsonObject("fees");
        return num(str(f, "base")) + num(str(f, "per_km")) * km;
    }

    private JsonObject fees(Req r) {
        double km = km(r.p("pickup_id"), r.p("destination_id"));
        if (km < 0) return fail(r, "Choose both addresses", "اختر العنوانين");
        double fee = fee(km);
        JsonObject reply = ok(r, "", "");
        reply.addProperty("fees", money(fee));
        reply.addProperty("total_money", money(fee + num(r.p("money"))));
        return reply;
    }

    private JsonObject distance(Req r) {
        double km = km(r.p("pickup_id"), r.p("destination_id"));
        if (km < 0) return fail(r, "Choose both addresses", "اختر العنوانين");
        JsonObject reply = ok(r, "", "");
        reply.addProperty("distance", String.format(Locale.ENGLISH, "%.2f", km));
        reply.addProperty("charge_cost", money(fee(km)));
        return reply;
    }

    private JsonObject clientSettings(Req r) {
        JsonObject c = user(clients, r.p("client_id"));
        if (c == null) return fail(r, "Unknown client", "عميل غير معروف");
        int count = 0;
        for (JsonObject o : orders) {
            if (str(o, "client_id").equals(r.p("client_id"))) count++;
        }
        JsonObject reply = ok(r, "", "");
        reply.addProperty("orders_count", String.valueOf(count));
        reply.addProperty("balance", money(num(str(c, "balance"))));
        return reply;
    }

    private JsonObject driverBalance(Req r) {
        JsonObject d = user(drivers, r.p("driver_id"));
        if (d == null) return fail(r, "Unknown driver", "مندوب غير معروف");
        JsonObject reply = ok(r, "", "");
        reply.addProperty("balance", money(num(str(d, "balance"))));
        return reply;
    }

    private JsonObject paymentMethods(Req r) {
        JsonArray ids = seed.getAsJsonObject("payment_lists").getAsJsonArray(r.p("type"));
        if (ids == null) return fail(r, "Unknown list type", "نوع غير معروف");
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject m = seed.getAsJsonObject("payment_methods").getAsJsonObject(id.getAsString());
            JsonObject out = new JsonObject();
            out.addProperty("name", str(m, r.ar() ? "name_ar" : "name_en"));
            out.addProperty("display", str(m, "display"));
            list.add(out);
        }
        JsonObject reply = ok(r, "", "");
        reply.add("product", list);
        return reply;
    }

    private JsonObject addOrder(Req r) throws IOException {
        JsonObject c = user(clients, r.p("client_id"));
        if (c == null) return fail(r, "Unknown client", "عميل غير معروف");
        String pickup = r.p("pickup_id"), destination = r.p("destination_id");
        double km = km(pickup, destination);
        if (km < 0) return fail(r, "Choose both addresses", "اختر العنوانين");
        String method = r.p("payment_method");
        if (!seed.getAsJsonObject("payment_methods").has(method)) return fail(r, "Choose a payment method", "اختر طريقة الدفع");
        // The total is the delivery fee that the server works out from the two addresses.
        double fee = fee(km), total = fee;
        boolean paid = false;
        if (method.equals("4")) {
            double balance = num(str(c, "balance"));
            if (balance < total) return fail(r, "Your wallet balance is not enough", "رصيد المحفظة غير كاف");
            c.addProperty("balance", money(balance - total));
            paid = true;
        }
        JsonObject o = new JsonObject();
        String id = newId("order");
        o.addProperty("id", id);
        o.addProperty("client_id", r.p("client_id"));
        o.addProperty("mandoob_id", "");
        o.addProperty("status", "0");
        o.addProperty("order_name", r.p("instructions"));
        o.addProperty("instructions", r.p("instructions"));
        o.addProperty("pickup_id", pickup);
        o.addProperty("destination_id", destination);
        o.addProperty("date_time_delivery", r.p("date_time_delivery"));
        o.addProperty("mandoob_type", r.p("mandoob_type"));
        o.addProperty("payment_method", method);
        o.addProperty("paid", paid ? "1" : "0");
        o.addProperty("delivery_fees", money(fee));
        o.addProperty("total", money(total));
        o.addProperty("pay_for_order", "1");
        o.addProperty("amout_pay_for_order", money(0));
        o.addProperty("rate", "");
        o.addProperty("date_added", now());
        o.add("order_images", images(r));
        o.add("declined", new JsonArray());
        orders.add(o);
        JsonObject reply = ok(r, "Your order was sent", "تم إرسال طلبك");
        reply.addProperty("order_id", id);
        JsonArray list = new JsonArray();
        list.add(orderView(o, r));
        reply.add("order", list);
        return reply;
    }

    /** Order images: the JSON list of base64 pictures, each stored in uploads and given by URL. */
    private JsonArray images(Req r) throws IOException {
        JsonArray out = new JsonArray();
        JsonElement given = r.body.get("images");
        if (given == null || !given.isJsonArray()) return out;
        for (JsonElement e : given.getAsJsonArray()) {
            File f = new File(uploads, "image_" + newId("upload") + ".jpg");
            Files.write(f.toPath(), java.util.Base64.getMimeDecoder().decode(e.getAsString()));
            out.add(fileUrl(f));
        }
        return out;
    }

    private JsonObject notifyDrivers(Req r) {
        JsonObject o = find(orders, "id", r.p("order_id"));
        if (o == null) return fail(r, "Order not found", "الطلب غير موجود");
        for (JsonObject d : drivers) {
            if ("1".equals(str(d, "verify"))) {
                notify("driver", str(d, "id"), "There is a new order #" + str(o, "id"), "يوجد طلب جديد رقم " + str(o, "id"));
            }
        }
        return ok(r, "Drivers notified", "تم إشعار المناديب");
    }

    private JsonObject orderList(Req r, String key, String id, String... states) {
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject o = orders.get(i);
            if (str(o, key).equals(id) && List.of(states).contains(str(o, "status"))) list.add(orderView(o, r));
        }
        JsonObject reply = ok(r, "", "");
        reply.add("order", list);
        return reply;
    }

    private JsonObject orderDetails(Req r) {
        JsonObject o = find(orders, "id", r.p("order_id"));
        if (o == null) return fail(r, "Order not found", "الطلب غير موجود");
        JsonObject reply = ok(r, "", "");
        JsonArray list = new JsonArray();
        list.add(orderView(o, r));
        reply.add("order", list);
        return reply;
    }

    /** New orders this driver has not declined, led by the driver's own orders in progress. */
    private List<JsonObject> openOrders(String driverId) {
        List<JsonObject> mine = new ArrayList<>(), open = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject o = orders.get(i);
            String s = str(o, "status");
            if (str(o, "mandoob_id").equals(driverId) && (s.equals("1") || s.equals("2"))) mine.add(o);
            if (s.equals("0") && !o.getAsJsonArray("declined").contains(new com.google.gson.JsonPrimitive(driverId))) open.add(o);
        }
        mine.addAll(open);
        return mine;
    }

    private JsonObject driverOrders(Req r) {
        JsonObject d = user(drivers, r.p("mandoob_id"));
        if (d == null) return fail(r, "Unknown driver", "مندوب غير معروف");
        JsonObject reply = "1".equals(str(d, "verify")) ? ok(r, "", "")
                : ok(r, "Your account is not verified yet, contact the administration", "لم يتم تفعيل حسابك بعد، تواصل مع الإدارة");
        JsonArray list = new JsonArray();
        for (JsonObject o : openOrders(str(d, "id"))) list.add(orderView(o, r));
        reply.add("order", list);
        reply.addProperty("verify", str(d, "verify"));
        return reply;
    }

    private JsonObject acceptOrder(Req r) {
        JsonObject d = user(drivers, r.p("mandoob_id"));
        JsonObject o = find(orders, "id", r.p("order_id"));
        if (d == null || o == null) return fail(r, "Order not found", "الطلب غير موجود");
        if (!str(o, "status").equals("0")) return fail(r, "This order has already been taken", "تم أخذ هذا الطلب بالفعل");
        o.addProperty("status", "1");
        o.addProperty("mandoob_id", str(d, "id"));
        d.addProperty("online", 2);
        notify("client", str(o, "client_id"),
                "Your order #" + str(o, "id") + " was accepted by " + str(d, "name"), "تم قبول طلبك رقم " + str(o, "id") + " من " + str(d, "name"));
        JsonObject reply = ok(r, "Order accepted", "تم قبول الطلب");
        JsonArray list = new JsonArray();
        list.add(orderView(o, r));
        reply.add("order", list);
        return reply;
    }

    private JsonObject declineOrder(Req r) {
        JsonObject o = find(orders, "id", r.p("order_id"));
        if (o == null || user(drivers, r.p("mandoob_id")) == null) return fail(r, "Order not found", "الطلب غير موجود");
        if (!str(o, "status").equals("0")) return fail(r, "This order can no longer be declined", "لا يمكن رفض هذا الطلب الآن");
        o.getAsJsonArray("declined").add(r.p("mandoob_id"));
        return ok(r, "Order declined", "تم رفض الطلب");
    }

    private JsonObject cancelOrder(Req r) {
        JsonObject o = find(orders, "id", r.p("order_id"));
        if (o == null || !str(o, "client_id").equals(r.p("client_id"))) return fail(r, "Order not found", "الطلب غير موجود");
        if (!str(o, "status").equals("0")) return fail(r, "Only a new order can be cancelled", "يمكن إلغاء الطلب الجديد فقط");
        o.addProperty("status", "4");
        if (str(o, "paid").equals("1")) {
            // A paid order's total goes back to the client's wallet.
            JsonObject c = user(clients, str(o, "client_id"));
            c.addProperty("balance", money(num(str(c, "balance")) + num(str(o, "total"))));
        }
        return ok(r, "Order cancelled", "تم إلغاء الطلب");
    }

    /** Picked up ("1" to "2") or delivered ("2" to "3") by the order's own driver. */
    private JsonObject advance(Req r, String from, String to) {
        JsonObject o = find(orders, "id", r.p("order_id"));
        if (o == null || !str(o, "mandoob_id").equals(r.p("mandoob_id"))) return fail(r, "Order not found", "الطلب غير موجود");
        if (!str(o, "status").equals(from)) return fail(r, "The order is not in that step", "الطلب ليس في هذه المرحلة");
        o.addProperty("status", to);
        String id = str(o, "id");
        if (to.equals("3")) {
            user(drivers, r.p("mandoob_id")).addProperty("online", 1);
            notify("client", str(o, "client_id"), "Your order #" + id + " was delivered", "تم توصيل طلبك رقم " + id);
        } else {
            notify("client", str(o, "client_id"), "Your order #" + id + " was picked up", "تم استلام طلبك رقم " + id);
        }
        JsonObject reply = ok(r, "Order updated", "تم تحديث الطلب");
        JsonArray list = new JsonArray();
        list.add(orderView(o, r));
        reply.add("order", list);
        return reply;
    }

    private JsonObject rate(Req r) {
        JsonObject o = find(orders, "id", r.p("order_id"));
        if (o == null) return fail(r, "Order not found", "الطلب غير موجود");
        if (!str(o, "status").equals("3")) return fail(r, "Only a delivered order can be rated", "يمكن تقييم الطلب بعد توصيله فقط");
        String rate = r.p("rate");
        if (rate.isEmpty()) return fail(r, "Choose a rating", "اختر التقييم");
        o.addProperty("rate", rate);
        o.addProperty("comment", r.p("comment"));
        notify("driver", str(o, "mandoob_id"),
                "Order #" + str(o, "id") + " was rated " + rate, "تم تقييم الطلب رقم " + str(o, "id") + " بـ " + rate);
        return ok(r, "Thank you for your rating", "شكرا لتقييمك");
    }

    private void notify(String role, String userId, String en, String ar) {
        JsonObject n = new JsonObject();
        n.addProperty("role", role);
        n.addProperty("user_id", userId);
        n.addProperty("message_en", en);
        n.addProperty("message_ar", ar);
        n.addProperty("date_added", now());
        notifications.add(n);
    }

    private JsonObject notificationList(Req r, String role, String userId) {
        JsonArray list = new JsonArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            JsonObject n = notifications.get(i);
            if (!str(n, "role").equals(role) || !str(n, "user_id").equals(userId)) continue;
            JsonObject out = new JsonObject();
            out.addProperty("date_added", str(n, "date_added"));
            out.addProperty("message", str(n, r.ar() ? "message_ar" : "message_en"));
            list.add(out);
        }
        JsonObject reply = ok(r, "", "");
        reply.add("notifications", list);
        return reply;
    }

    private JsonObject addChat(Req r, String type, String message) {
        JsonObject o = find(orders, "id", r.p("order_id"));
        if (o == null) return fail(r, "Order not found", "الطلب غير موجود");
        String from = r.p("from_type");
        if (!from.equals("1") && !from.equals("2")) return fail(r, "Unknown sender", "مرسل غير معروف");
        if (message.isEmpty()) return fail(r, "Write a message", "اكتب رسالة");
        JsonObject m = new JsonObject();
        m.addProperty("id", newId("chat"));
        m.addProperty("order_id", str(o, "id"));
        m.addProperty("from_type", from);
        m.addProperty("message_type", type);
        m.addProperty("message", message);
        m.addProperty("date_added", now());
        chats.add(m);
        return ok(r, "Message sent", "تم إرسال الرسالة");
    }

    private JsonObject addAudio(Req r) throws IOException {
        File audio = r.files.get("audio");
        if (audio == null) return fail(r, "No audio file", "لا يوجد ملف صوتي");
        return addChat(r, "2", fileUrl(audio));
    }

    private JsonObject chat(Req r) {
        JsonObject o = find(orders, "id", r.p("order_id"));
        if (o == null) return fail(r, "Order not found", "الطلب غير موجود");
        JsonObject c = user(clients, str(o, "client_id")), d = user(drivers, str(o, "mandoob_id"));
        JsonArray list = new JsonArray();
        for (JsonObject m : chats) {
            if (!str(m, "order_id").equals(str(o, "id"))) continue;
            JsonObject out = m.deepCopy();
            out.addProperty("client_name", c == null ? "" : str(c, "name"));
            out.addProperty("client_image", c == null ? "" : str(c, "image"));
            out.addProperty("mandoob_name", d == null ? "" : str(d, "name"));
            out.addProperty("mandoob_image", d == null ? "" : str(d, "image"));
            list.add(out);
        }
        JsonObject reply = ok(r, "", "");
        reply.add("chats", list);
        return reply;
    }

    private JsonObject addComplaintMessage(Req r) {
        String userType = r.p("user_type");
        if (r.p("message").isEmpty()) return fail(r, "Write your message", "اكتب رسالتك");
        JsonObject complaint;
        if (r.p("complaint_id").isEmpty()) {
            if (user(userType.equals("2") ? drivers : clients, r.p("client_id")) == null) return fail(r, "Unknown user", "مستخدم غير معروف");
            complaint = new JsonObject();
            complaint.addProperty("id", newId("complaint"));
            complaint.addProperty("complaint_id", str(complaint, "id"));
            complaint.addProperty("client_id", r.p("client_id"));
            complaint.addProperty("user_type", userType);
            complaint.addProperty("message", r.p("message"));
            complaint.addProperty("date", now());
            complaints.add(complaint);
        } else {
            complaint = find(complaints, "id", r.p("complaint_id"));
            if (complaint == null) return fail(r, "Complaint not found", "الشكوى غير موجودة");
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", newId("complaint_message"));
        m.addProperty("complaint_id", str(complaint, "id"));
        m.addProperty("client_id", str(complaint, "client_id"));
        m.addProperty("user_type", str(complaint, "user_type"));
        m.addProperty("message", r.p("message"));
        m.addProperty("date", now());
        complaintMessages.add(m);
        JsonObject reply = ok(r, "Your message was sent", "تم إرسال رسالتك");
        reply.addProperty("complaint_id", str(complaint, "id"));
        return reply;
    }

    private JsonObject complaintList(Req r) {
        String userType = r.p("user_type");
        JsonArray list = new JsonArray();
        for (int i = complaints.size() - 1; i >= 0; i--) {
            JsonObject c = complaints.get(i);
            if (str(c, "client_id").equals(r.p("client_id")) && str(c, "user_type").equals(userType)) list.add(c);
        }
        JsonObject reply = ok(r, "", "");
        reply.add("data", list);
        return reply;
    }

    private JsonObject complaintMessageList(Req r) {
        if (find(complaints, "id", r.p("complaint_id")) == null) return fail(r, "Complaint not found", "الشكوى غير موجودة");
        JsonArray list = new JsonArray();
        for (JsonObject m : complaintMessages) {
            if (str(m, "complaint_id").equals(r.p("complaint_id"))) list.add(m);
        }
        JsonObject reply = ok(r, "", "");
        reply.add("data", list);
        return reply;
    }

    private JsonObject appInfo(Req r) {
        JsonObject reply = ok(r, "", "");
        reply.add("data", seed.getAsJsonObject("app_info").deepCopy());
        return reply;
    }

    private JsonObject text(Req r, String key) {
        JsonObject reply = ok(r, "", "");
        reply.addProperty("data", str(seed.getAsJsonObject(key), r.ar() ? "ar" : "en"));
        return reply;
    }

    private JsonObject questions(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject(), out = new JsonObject();
            out.addProperty("question", str(q, r.ar() ? "question_ar" : "question_en"));
            out.addProperty("answer", str(q, r.ar() ? "answer_ar" : "answer_en"));
            list.add(out);
        }
        JsonObject reply = ok(r, "", "");
        reply.add("data", list);
        return reply;
    }

    private String checkout(Req r) {
        double amount = num(r.p("amount"));
        if (amount <= 0) return page("Payment", "<p>The amount is missing.</p>");
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject s = new JsonObject();
        for (String k : new String[]{"client_id", "type", "order_id"}) s.addProperty(k, r.p(k));
        s.addProperty("amount", money(amount));
        s.addProperty("paid", false);
        s.addProperty("applied", false);
        sessions.put(id, s);
        return page("Payment", "<p>Amount: " + money(amount) + " BHD</p><p><a id=\"pay\" href=\"payment-return.php?session_id=" + id + "\">Pay</a></p>");
    }

    private JsonObject paymentResult(Req r) {
        JsonObject s = sessions.get(r.p("session_id"));
        if (s == null || !s.get("paid").getAsBoolean()) return fail(r, "The payment was not completed", "لم تتم عملية الدفع");
        if (!s.get("applied").getAsBoolean()) {
            s.addProperty("applied", true);
            if (str(s, "type").equals("2")) {
                JsonObject c = user(clients, str(s, "client_id"));
                if (c != null) c.addProperty("balance", money(num(str(c, "balance")) + num(str(s, "amount"))));
            } else {
                JsonObject o = find(orders, "id", str(s, "order_id"));
                if (o != null) o.addProperty("paid", "1");
            }
        }
        return ok(r, "The payment was completed", "تمت عملية الدفع");
    }

    // ---------------------------------------------------------------- views of stored records

    private JsonObject region(JsonObject g, Req r) {
        JsonObject out = new JsonObject();
        out.addProperty("id", str(g, "id"));
        out.addProperty("name", str(g, r.ar() ? "name_ar" : "name_en"));
        return out;
    }

    private JsonObject address(JsonObject a, Req r) {
        JsonObject out = a.deepCopy();
        JsonObject g = find(seed.getAsJsonArray("regions"), "id", str(a, "region"));
        out.addProperty("region_name", g == null ? "" : str(g, r.ar() ? "name_ar" : "name_en"));
        return out;
    }

    private JsonObject orderView(JsonObject o, Req r) {
        JsonObject out = o.deepCopy();
        out.remove("declined");
        JsonObject c = user(clients, str(o, "client_id"));
        out.addProperty("client_name", c == null ? "" : str(c, "name"));
        out.addProperty("client_phone", c == null ? "" : str(c, "phone"));
        JsonArray pickup = new JsonArray(), destination = new JsonArray();
        JsonObject a = find(addresses, "id", str(o, "pickup_id")), b = find(addresses, "id", str(o, "destination_id"));
        if (a != null) pickup.add(address(a, r));
        if (b != null) destination.add(address(b, r));
        JsonObject driver = new JsonObject();
        driver.addProperty("id", str(o, "mandoob_id"));
        out.add("mandoob_info", driver);
        out.add("pickup_info", pickup);
        out.add("destinati_info", destination);
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject ok(Req r, String en, String ar) {
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        o.addProperty("message", r.ar() ? ar : en);
        return o;
    }

    private static JsonObject fail(Req r, String en, String ar) {
        JsonObject o = ok(r, en, ar);
        o.addProperty("success", 0);
        return o;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject find(Iterable<?> list, String key, String value) {
        for (Object e : list) {
            JsonObject o = e instanceof JsonElement ? ((JsonElement) e).getAsJsonObject() : null;
            if (o != null && !value.isEmpty() && str(o, key).equals(value)) return o;
        }
        return null;
    }

    private static JsonObject user(List<JsonObject> users, String id) {
        return find(users, "id", id);
    }

    private static double num(String s) {
        try {
            return s.isEmpty() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double v) {
        return String.format(Locale.ENGLISH, "%.3f", v);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private String newId(String kind) {
        return String.valueOf(counters.merge(kind, 1, Integer::sum));
    }

    private String fileUrl(File f) {
        return url() + "uploads/" + f.getName();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("uploads/")) {
                File f = new File(uploads, new File(path.substring(8)).getName());
                send(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0],
                        f.getName().endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
                return;
            }
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                send(ex, 404, "{\"success\":0,\"message\":\"Unknown endpoint\"}".getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                return;
            }
            Object reply;
            synchronized (this) {
                reply = endpoint.handle(parse(ex));
            }
            if (reply instanceof String) {
                send(ex, 200, ((String) reply).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            } else {
                send(ex, 200, GSON.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, ("{\"success\":0,\"message\":\"" + esc(String.valueOf(e)) + "\"}").getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        query(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), r);
        } else if (body.length > 0) {
            JsonElement json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                r.body = json.getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) r.params.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        return r;
    }

    private static void query(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body: text parts become params, file parts are stored in uploads. */
    private void multipart(byte[] body, String boundary, Req r) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name"), filename = attribute(headers, "filename");
            if (filename == null) {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                File f = new File(uploads, newId("upload") + "_" + new File(filename).getName().replaceAll("[^A-Za-z0-9._-]", "_"));
                Files.write(f.toPath(), content);
                r.files.put(name, f);
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
