/*
 * Stand-in for the marketplace server that the app calls through ApiService (the real server is not
 * available). It keeps everything in memory, starts from the seed data in stubs/backend/seed.json
 * (read from the file system, relative to the working directory = the project root), and is meant for
 * runs and tests on this machine only.
 *
 *   MarketplaceServer server = MarketplaceServer.start();   // 127.0.0.1, free port
 *   server.baseUrl();                                        // http://127.0.0.1:<port>/app/Service/
 *   server.stop();
 *
 * Every endpoint is POST <baseUrl><name> with a form-urlencoded or multipart body and answers HTTP 200
 * with a JSON object. Uploaded files are served back by GET http://127.0.0.1:<port>/files/<n>.<ext>.
 * What the server would send elsewhere is kept in public lists: the password mails (outbox) and the
 * chat pushes (pushes).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketplaceServer {

    public static final String SEED_FILE = "stubs/backend/seed.json";

    // ---- state (the seed file uses these field names) ----
    public static class City { public String id, name; }
    public static class Category { public String id, title, image = "", parentId = ""; }
    public static class Cms { public String title, description; }
    public static class User {
        public String id, fname, lname, mobile, email, password, cityId,
                image = "", privacy = "1", general = "1", chat = "1", token = "";
    }
    public static class Image { public String id, file, flag; }
    public static class Product {
        public String id, userId, name, price, description, categoryId, cityId, date, video = "", thumb = "";
        public List<Image> images = new ArrayList<>();
    }
    public static class Advertise { public String id, userId, type, categoryId, url, image = "", startDate, endDate; }
    public static class Message { public String fromId, toId, productId, text, date, time; }
    public static class Mail {
        public final String to, text;
        Mail(String to, String text) { this.to = to; this.text = text; }
    }
    public static class Push {
        public final String token;
        public final Map<String, String> data;
        Push(String token, Map<String, String> data) { this.token = token; this.data = data; }
    }
    static class Seed { List<City> cities; List<Category> categories; List<Cms> cms; List<User> users; List<Product> products; }
    static class StoredFile { String contentType; byte[] bytes; }

    private final List<City> cities;
    private final List<Category> categories;
    private final List<Cms> cms;
    private final List<User> users = new ArrayList<>();
    private final List<Product> products = new ArrayList<>();
    private final List<Advertise> ads = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private int nextUser, nextProduct = 1, nextImage = 1, nextAd = 1, nextFile = 1;

    /** Mails the server "sent" (forgot_password), oldest first. */
    public final List<Mail> outbox = new CopyOnWriteArrayList<>();
    /** Pushes the server would have sent to devices (save_user_chat), oldest first. */
    public final List<Push> pushes = new CopyOnWriteArrayList<>();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter AD_DAY = DateTimeFormatter.ofPattern("d-M-yyyy");
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private MarketplaceServer(Seed seed, int port) throws IOException {
        cities = seed.cities;
        categories = seed.categories;
        cms = seed.cms;
        users.addAll(seed.users);
        products.addAll(seed.products);
        nextUser = 1;
        for (User u : users) nextUser = Math.max(nextUser, Integer.parseInt(u.id) + 1);
        for (Product p : products) nextProduct = Math.max(nextProduct, Integer.parseInt(p.id) + 1);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/app/Service/", this::handleApi);
        http.createContext("/files/", this::handleFile);
        http.start();
    }

    public static MarketplaceServer start() throws IOException {
        return start(0);
    }

    public static MarketplaceServer start(int port) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(SEED_FILE), StandardCharsets.UTF_8)) {
            return new MarketplaceServer(GSON.fromJson(r, Seed.class), port);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/app/Service/"; }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public synchronized User user(String id) { return find(users, id); }

    public synchronized Product product(String id) { return find(products, id); }

    public synchronized Advertise advertise(String id) { return find(ads, id); }

    /** Runs the server until killed: optional argument = port (default: a free one). */
    public static void main(String[] args) throws IOException {
        MarketplaceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Marketplace stand-in listening at " + s.baseUrl());
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/app/Service/".length()).trim();
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        Map<String, Object> answer;
        synchronized (this) {
            answer = call(name, new Req(ex.getRequestHeaders().getFirst("Content-Type"), body));
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        StoredFile f;
        synchronized (this) { f = files.get(name); }
        ex.getRequestBody().close();
        if (f == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, f.contentType, f.bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // ---- endpoints ----

    private Map<String, Object> call(String name, Req q) {
        switch (name) {
            case "user_sign_up": return signUp(q);
            case "user_sign_in": return signIn(q);
            case "edit_user_token": return setUserField(q, "token", q.f("token"));
            case "edit_user_profile": return editProfile(q);
            case "edit_privacy_flag": return setUserField(q, "privacy", q.f("flag"));
            case "edit_general_flag": return setUserField(q, "general", q.f("flag"));
            case "edit_chat_flag": return setUserField(q, "chat", q.f("flag"));
            case "remove_user_account": return removeUser(q);
            case "forgot_password": return forgotPassword(q);
            case "get_category_list": return categoryList("");
            case "get_sub_category_list":
                // Without a category_id (the home screen's category strip) the top-level categories come back.
                if (q.has("category_id") && find(categories, q.f("category_id")) == null) return fail("Category not found", "categoryArrayList");
                return categoryList(q.f("category_id"));
            case "get_city_list": return cityList();
            case "get_cms_list": return cmsList();
            case "save_user_product": return saveProduct(q);
            case "update_user_product_new": return updateProduct(q);
            case "remove_product_image": return removeImage(q);
            case "remove_product_video": return removeVideo(q);
            case "deleteproduct": return deleteProduct(q);
            case "get_product_list": return productList(q);
            case "get_latest_product_list": return latestProducts(q);
            case "get_search_product_list": return searchProducts(q);
            case "get_user_product_list": return userProducts(q);
            case "get_product_detail": return productDetail(q, false);
            case "get_edit_product": return productDetail(q, true);
            case "save_user_chat": return saveChat(q);
            case "get_chat_user_list": return chatUserList(q);
            case "get_user_chat": return chat(q);
            case "save_user_advertise": return saveAdvertise(q);
            case "get_user_advertise_list": return userAdvertises(q);
            case "get_advertise_list": return advertiseList(q);
            case "delete_user_advertise": return deleteAdvertise(q);
            default: return fail("Unknown method " + name);
        }
    }

    private Map<String, Object> signUp(Req q) {
        for (User u : users) {
            if (u.mobile.equals(q.f("mobile_no"))) return fail("Mobile number is already registered");
            if (u.email.equalsIgnoreCase(q.f("email"))) return fail("Email is already registered");
        }
        if (find(cities, q.f("city")) == null) return fail("City not found");
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.fname = q.f("fname");
        u.lname = q.f("lname");
        u.mobile = q.f("mobile_no");
        u.email = q.f("email");
        u.password = q.f("password");
        u.cityId = q.f("city");
        u.token = q.f("token");
        users.add(u);
        return userAnswer(u, "Registration successful");
    }

    private Map<String, Object> signIn(Req q) {
        String login = q.f("mobile_no");
        for (User u : users) {
            if ((u.mobile.equals(login) || u.email.equalsIgnoreCase(login)) && u.password.equals(q.f("password"))) {
                if (q.has("token")) u.token = q.f("token");
                return userAnswer(u, "Login successful");
            }
        }
        return fail("Invalid mobile/email or password");
    }

    private Map<String, Object> setUserField(Req q, String field, String value) {
        User u = find(users, q.f("user_id"));
        if (u == null) return fail("User not found");
        switch (field) {
            case "token": u.token = value; break;
            case "privacy": u.privacy = value; break;
            case "general": u.general = value; break;
            default: u.chat = value;
        }
        return ok("Updated successfully");
    }

    private Map<String, Object> editProfile(Req q) {
        User u = find(users, q.f("user_id"));
        if (u == null) return fail("User not found");
        for (User o : users)
            if (o != u && o.email.equalsIgnoreCase(q.f("email"))) return fail("Email is already registered");
        if (q.has("city") && find(cities, q.f("city")) == null) return fail("City not found");
        if (q.has("fname")) u.fname = q.f("fname");
        if (q.has("lname")) u.lname = q.f("lname");
        if (q.has("email")) u.email = q.f("email");
        if (q.has("city")) u.cityId = q.f("city");
        FilePart image = q.file("image");
        if (image != null) u.image = store(image);
        return userAnswer(u, "Profile updated successfully");
    }

    private Map<String, Object> removeUser(Req q) {
        User u = find(users, q.f("user_id"));
        if (u == null) return fail("User not found");
        users.remove(u);
        for (Product p : new ArrayList<>(products)) if (p.userId.equals(u.id)) deleteProduct(p);
        ads.removeIf(a -> a.userId.equals(u.id));
        messages.removeIf(m -> m.fromId.equals(u.id) || m.toId.equals(u.id));
        return ok("Account deleted successfully");
    }

    private Map<String, Object> forgotPassword(Req q) {
        String login = q.f("mobile_no");
        for (User u : users) {
            if (u.mobile.equals(login) || u.email.equalsIgnoreCase(login)) {
                String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
                StringBuilder pw = new StringBuilder();
                for (int i = 0; i < 8; i++) pw.append(chars.charAt(random.nextInt(chars.length())));
                u.password = pw.toString();
                Mail mail = new Mail(u.email, "Hello " + u.fname + ", your new password is: " + u.password);
                outbox.add(mail);
                System.out.println("[mail to " + mail.to + "] " + mail.text);
                return ok("A new password has been sent to your email");
            }
        }
        return fail("No account found for " + login);
    }

    private Map<String, Object> categoryList(String parentId) {
        List<Object> list = new ArrayList<>();
        for (Category c : categories) {
            if (!c.parentId.equals(parentId)) continue;
            if (parentId.isEmpty()) {
                boolean hasSub = categories.stream().anyMatch(s -> s.parentId.equals(c.id));
                list.add(obj("categoryId", c.id, "title", c.title, "image", url(c.image), "is_sub", hasSub ? "1" : "0"));
            } else {
                list.add(obj("categoryId", c.id, "title", c.title));
            }
        }
        return list("categoryArrayList", list);
    }

    private Map<String, Object> cityList() {
        List<Object> list = new ArrayList<>();
        for (City c : cities) list.add(obj("city_id", c.id, "city_name", c.name));
        return list("cityArrayList", list);
    }

    private Map<String, Object> cmsList() {
        List<Object> list = new ArrayList<>();
        for (Cms c : cms) list.add(obj("title", c.title, "description", c.description));
        return list("cmsArrayList", list);
    }

    private Map<String, Object> saveProduct(Req q) {
        if (find(users, q.f("user_id")) == null) return fail("User not found");
        if (find(categories, q.f("category")) == null) return fail("Category not found");
        if (find(cities, q.f("city")) == null) return fail("City not found");
        Product p = new Product();
        p.id = String.valueOf(nextProduct++);
        p.userId = q.f("user_id");
        setProductFields(p, q);
        p.date = LocalDate.now().format(DAY);
        List<FilePart> parts = q.files("image[]");
        List<String> status = q.all("image_status[]");
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).isEmpty()) continue;
            p.images.add(newImage(parts.get(i), i < status.size() ? status.get(i) : "0"));
        }
        setVideo(p, q);
        products.add(p);
        return ok("Product added successfully");
    }

    /** image[], image_status[] and image_id[] run in parallel: an entry with an id keeps that image
     *  (its file part is empty), id "0" adds the uploaded file; images not listed are dropped. */
    private Map<String, Object> updateProduct(Req q) {
        Product p = find(products, q.f("product_id"));
        if (p == null) return fail("Product not found");
        if (find(categories, q.f("category")) == null) return fail("Category not found");
        if (find(cities, q.f("city")) == null) return fail("City not found");
        setProductFields(p, q);
        List<FilePart> parts = q.files("image[]");
        List<String> status = q.all("image_status[]");
        List<String> ids = q.all("image_id[]");
        List<Image> kept = new ArrayList<>();
        for (int i = 0; i < Math.max(parts.size(), ids.size()); i++) {
            String flag = i < status.size() ? status.get(i) : "0";
            String id = i < ids.size() ? ids.get(i) : "0";
            Image old = id.equals("0") ? null : find(p.images, id);
            if (old != null) {
                old.flag = flag;
                kept.add(old);
            } else if (i < parts.size() && !parts.get(i).isEmpty()) {
                kept.add(newImage(parts.get(i), flag));
            }
        }
        p.images = kept;
        setVideo(p, q);
        return ok("Product updated successfully");
    }

    private void setProductFields(Product p, Req q) {
        p.name = q.f("pname");
        p.price = q.f("price");
        p.categoryId = q.f("category");
        p.description = q.f("description");
        p.cityId = q.f("city");
    }

    private Image newImage(FilePart part, String flag) {
        Image im = new Image();
        im.id = String.valueOf(nextImage++);
        im.file = store(part);
        im.flag = "1".equals(flag) ? "1" : "0";
        return im;
    }

    private void setVideo(Product p, Req q) {
        FilePart video = q.file("video"), thumb = q.file("thumb_file");
        if (video != null) p.video = store(video);
        if (thumb != null) p.thumb = store(thumb);
    }

    private Map<String, Object> removeImage(Req q) {
        for (Product p : products) {
            Image im = find(p.images, q.f("image_id"));
            if (im != null) {
                p.images.remove(im);
                return ok("Image removed successfully");
            }
        }
        return fail("Image not found");
    }

    private Map<String, Object> removeVideo(Req q) {
        Product p = find(products, q.f("product_id"));
        if (p == null) return fail("Product not found");
        p.video = "";
        p.thumb = "";
        return ok("Video removed successfully");
    }

    private Map<String, Object> deleteProduct(Req q) {
        Product p = find(products, q.f("product_id"));
        if (p == null) return fail("Product not found");
        deleteProduct(p);
        return ok("Product deleted successfully");
    }

    private void deleteProduct(Product p) {
        products.remove(p);
        messages.removeIf(m -> m.productId.equals(p.id));
    }

    private Map<String, Object> productList(Req q) {
        String cat = q.f("category_id");
        if (find(categories, cat) == null) return fail("Category not found", "productArrayList");
        List<Object> list = new ArrayList<>();
        for (Product p : newestFirst()) {
            Category c = find(categories, p.categoryId);
            boolean inCategory = p.categoryId.equals(cat) || (c != null && c.parentId.equals(cat));
            if (inCategory && p.cityId.equals(q.f("city_id"))) list.add(productJson(p, false));
        }
        return list("productArrayList", list);
    }

    private Map<String, Object> latestProducts(Req q) {
        List<Object> list = new ArrayList<>();
        for (Product p : newestFirst()) if (p.cityId.equals(q.f("city_id"))) list.add(productJson(p, false));
        return list("productArrayList", list);
    }

    private Map<String, Object> searchProducts(Req q) {
        String key = q.f("keyword").trim().toLowerCase();
        List<Object> list = new ArrayList<>();
        for (Product p : newestFirst()) {
            boolean match = p.name.toLowerCase().contains(key) || p.description.toLowerCase().contains(key);
            if (match && p.cityId.equals(q.f("city_id"))) list.add(productJson(p, false));
        }
        return list("productArrayList", list);
    }

    private Map<String, Object> userProducts(Req q) {
        if (find(users, q.f("user_id")) == null) return fail("User not found", "productArrayList");
        List<Object> list = new ArrayList<>();
        for (Product p : newestFirst()) if (p.userId.equals(q.f("user_id"))) list.add(productJson(p, false));
        return list("productArrayList", list);
    }

    private Map<String, Object> productDetail(Req q, boolean edit) {
        Product p = find(products, q.f("product_id"));
        if (p == null) return fail("Product not found", "productArrayList");
        List<Object> list = new ArrayList<>();
        list.add(productJson(p, edit));
        return list("productArrayList", list);
    }

    private List<Product> newestFirst() {
        List<Product> list = new ArrayList<>(products);
        list.sort((a, b) -> Integer.parseInt(b.id) - Integer.parseInt(a.id));
        return list;
    }

    private Map<String, Object> productJson(Product p, boolean edit) {
        City city = find(cities, p.cityId);
        User seller = find(users, p.userId);
        Map<String, Object> m = obj("product_id", p.id, "product_name", p.name, "price", p.price,
                "description", p.description, "product_date", p.date, "city_id", p.cityId,
                "city_name", city == null ? "" : city.name);
        if (edit) {
            Category own = find(categories, p.categoryId);
            Category parent = own == null || own.parentId.isEmpty() ? own : find(categories, own.parentId);
            m.put("cat_id", own == null ? "" : own.id);
            m.put("cat_name", own == null ? "" : own.title);
            m.put("cat_sub_id", parent == null ? "" : parent.id);
            m.put("cat_sub_name", parent == null ? "" : parent.title);
        }
        m.put("video", url(p.video));
        m.put("video_thumb", url(p.thumb));
        List<Object> images = new ArrayList<>();
        for (Image im : p.images) images.add(obj("image_id", im.id, "image", url(im.file), "flag", im.flag));
        m.put("imageArrayList", images);
        m.put("productSeller", obj("sellerId", seller.id, "fname", seller.fname, "lname", seller.lname,
                "mobile", seller.mobile, "privacy", seller.privacy));
        return m;
    }

    private Map<String, Object> saveChat(Req q) {
        User from = find(users, q.f("user_id")), to = find(users, q.f("to_user_id"));
        Product p = find(products, q.f("to_product_id"));
        if (from == null || to == null) return fail("User not found");
        if (p == null) return fail("Product not found");
        LocalDateTime now = LocalDateTime.now();
        Message m = new Message();
        m.fromId = from.id;
        m.toId = to.id;
        m.productId = p.id;
        m.text = q.f("message");
        m.date = now.format(DAY);
        m.time = now.format(TIME);
        messages.add(m);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "chat");
        data.put("id", from.id);
        data.put("title", p.name);
        data.put("message", m.text);
        data.put("product_id", p.id);
        data.put("username", from.fname + " " + from.lname);
        data.put("message_date", m.date);
        data.put("message_time", m.time);
        pushes.add(new Push(to.token, data));
        return ok("Message sent");
    }

    /** One row per (other user, product) thread, the most recently active first. */
    private Map<String, Object> chatUserList(Req q) {
        String me = q.f("user_id");
        if (find(users, me) == null) return fail("User not found", "userArrayList");
        Map<String, Object> rows = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (!m.fromId.equals(me) && !m.toId.equals(me)) continue;
            String other = m.fromId.equals(me) ? m.toId : m.fromId;
            String key = other + "/" + m.productId;
            if (rows.containsKey(key)) continue;
            User u = find(users, other);
            Product p = find(products, m.productId);
            String image = "";
            for (Image im : p.images) if (im.flag.equals("1")) image = url(im.file);
            rows.put(key, obj("id", u.id, "name", u.fname + " " + u.lname, "pname", p.name, "product", p.id,
                    "image", image, "flage", p.userId.equals(me) ? "seller" : "buyer"));
        }
        return list("userArrayList", new ArrayList<>(rows.values()));
    }

    private Map<String, Object> chat(Req q) {
        String me = q.f("user_id"), other = q.f("seller_id"), product = q.f("product_id");
        if (find(users, me) == null || find(users, other) == null) return fail("User not found", "chatArrayList");
        if (find(products, product) == null) return fail("Product not found", "chatArrayList");
        List<Object> list = new ArrayList<>();
        for (Message m : messages) {
            boolean inThread = m.productId.equals(product) && ((m.fromId.equals(me) && m.toId.equals(other))
                    || (m.fromId.equals(other) && m.toId.equals(me)));
            if (inThread) list.add(obj("message", m.text, "mode", m.fromId.equals(me) ? "right" : "left",
                    "message_date", m.date, "message_time", m.time));
        }
        return list("chatArrayList", list);
    }

    private Map<String, Object> saveAdvertise(Req q) {
        if (find(users, q.f("user_id")) == null) return fail("User not found");
        String cat = q.f("category");
        Category c = find(categories, cat);
        if (!cat.isEmpty() && c == null) return fail("Category not found");
        Advertise a;
        boolean isNew = q.f("advertise_id").equals("0") || q.f("advertise_id").isEmpty();
        if (isNew) {
            a = new Advertise();
            a.id = String.valueOf(nextAd++);
            a.userId = q.f("user_id");
            ads.add(a);
        } else {
            a = find(ads, q.f("advertise_id"));
            if (a == null) return fail("Advertisement not found");
        }
        a.type = q.f("type");
        a.categoryId = c == null ? "" : c.id;
        a.url = q.f("url");
        a.startDate = q.f("start_date");
        a.endDate = q.f("end_date");
        FilePart image = q.file("image");
        if (image != null) a.image = store(image);
        return ok(isNew ? "Advertisement added successfully" : "Advertisement updated successfully");
    }

    private Map<String, Object> userAdvertises(Req q) {
        if (find(users, q.f("user_id")) == null) return fail("User not found", "advertiseArrayList");
        List<Object> list = new ArrayList<>();
        for (Advertise a : ads) if (a.userId.equals(q.f("user_id"))) list.add(advertiseJson(a));
        return list("advertiseArrayList", list);
    }

    private Map<String, Object> advertiseList(Req q) {
        String cat = q.f("category_id");
        Category c = find(categories, cat);
        if (!cat.equals("0") && c == null) return fail("Category not found", "advertiseArrayList");
        List<Object> list = new ArrayList<>();
        for (Advertise a : ads) {
            boolean show = cat.equals("0") ? a.type.equals("1")
                    : a.type.equals("2") && (a.categoryId.equals(c.id) || a.categoryId.equals(c.parentId));
            if (show) list.add(advertiseJson(a));
        }
        return list("advertiseArrayList", list);
    }

    private Map<String, Object> deleteAdvertise(Req q) {
        Advertise a = find(ads, q.f("advertise_id"));
        if (a == null) return fail("Advertisement not found");
        ads.remove(a);
        return ok("Advertisement deleted successfully");
    }

    private Map<String, Object> advertiseJson(Advertise a) {
        Category c = find(categories, a.categoryId);
        String status = "";
        try {
            LocalDate today = LocalDate.now();
            if (today.isBefore(LocalDate.parse(a.startDate, AD_DAY))) status = "Upcoming";
            else if (today.isAfter(LocalDate.parse(a.endDate, AD_DAY))) status = "Expired";
            else status = "Active";
        } catch (RuntimeException badDate) {
            // status stays "" for a date the app would not send
        }
        return obj("advertise_id", a.id, "advertise_type", a.type, "cat_id", a.categoryId,
                "cat_name", c == null ? "" : c.title, "url", a.url, "image", url(a.image),
                "start_date", a.startDate, "end_date", a.endDate, "status", status);
    }

    // ---- helpers ----

    private Map<String, Object> userAnswer(User u, String message) {
        City c = find(cities, u.cityId);
        Map<String, Object> m = ok(message);
        m.putAll(obj("user_id", u.id, "fname", u.fname, "lname", u.lname, "mobile_no", u.mobile, "email", u.email,
                "city", c == null ? "" : c.name, "city_id", u.cityId, "image", url(u.image),
                "privacy", u.privacy, "general", u.general, "chat", u.chat));
        return m;
    }

    private static Map<String, Object> ok(String message) { return obj("success", true, "message", message); }

    private static Map<String, Object> fail(String message, String... emptyLists) {
        Map<String, Object> m = obj("success", false, "message", message);
        for (String l : emptyLists) m.put(l, new ArrayList<>());
        return m;
    }

    private static Map<String, Object> list(String key, List<Object> list) {
        Map<String, Object> m = obj("success", true);
        m.put(key, list);
        return m;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Finds by the public "id" field of any of the state classes. */
    private static <T> T find(List<T> list, String id) {
        for (T t : list) {
            try {
                if (t.getClass().getField("id").get(t).equals(id)) return t;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private String url(String file) {
        return file == null || file.isEmpty() ? "" : "http://127.0.0.1:" + port() + "/files/" + file;
    }

    private String store(FilePart part) {
        String fn = part.filename.toLowerCase();
        String ext = fn.matches(".*\\.[a-z0-9]{1,5}$") ? fn.substring(fn.lastIndexOf('.') + 1)
                : part.contentType.startsWith("video/") ? "mp4" : part.contentType.equals("image/png") ? "png" : "jpg";
        StoredFile f = new StoredFile();
        f.bytes = part.data;
        Map<String, String> types = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
                "gif", "image/gif", "webp", "image/webp", "mp4", "video/mp4", "3gp", "video/3gpp");
        f.contentType = types.getOrDefault(ext, part.contentType.contains("*") || part.contentType.isEmpty()
                ? "application/octet-stream" : part.contentType);
        String name = (nextFile++) + "." + ext;
        files.put(name, f);
        return name;
    }

    // ---- request bodies: form-urlencoded or multipart/form-data ----

    static class FilePart {
        String name, filename, contentType;
        byte[] data;
        boolean isEmpty() { return filename.isEmpty() || data.length == 0; }
    }

    static class Req {
        final Map<String, List<String>> fields = new HashMap<>();
        final List<FilePart> fileParts = new ArrayList<>();

        Req(String contentType, byte[] body) {
            String type = contentType == null ? "" : contentType;
            if (type.toLowerCase().startsWith("multipart/")) parseMultipart(type, body);
            else parseForm(new String(body, StandardCharsets.UTF_8));
        }

        boolean has(String name) { return fields.containsKey(name); }

        String f(String name) { return has(name) ? fields.get(name).get(0) : ""; }

        List<String> all(String name) { return fields.getOrDefault(name, new ArrayList<>()); }

        List<FilePart> files(String name) {
            List<FilePart> list = new ArrayList<>();
            for (FilePart p : fileParts) if (p.name.equals(name)) list.add(p);
            return list;
        }

        /** The first non-empty file part of that name, or null ("no file"). */
        FilePart file(String name) {
            for (FilePart p : files(name)) if (!p.isEmpty()) return p;
            return null;
        }

        private void add(String name, String value) { fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value); }

        private void parseForm(String body) {
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

        private void parseMultipart(String type, byte[] body) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!bm.find()) return;
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                pos += delim.length;
                if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
                pos += 2; // CRLF after the delimiter
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                int end = indexOf(body, next, headerEnd + 4);
                if (headerEnd < 0 || end < 0) break;
                String name = null, filename = null, ctype = "";
                for (String line : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    String h = line.substring(0, colon).trim().toLowerCase(), v = line.substring(colon + 1).trim();
                    if (h.equals("content-disposition")) {
                        Matcher m = NAME.matcher(v);
                        if (m.find()) name = m.group(1);
                        m = FILENAME.matcher(v);
                        if (m.find()) filename = m.group(1);
                    } else if (h.equals("content-type")) {
                        ctype = v;
                    }
                }
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
                if (name != null && filename == null) {
                    add(name, new String(data, StandardCharsets.UTF_8));
                } else if (name != null) {
                    FilePart p = new FilePart();
                    p.name = name;
                    p.filename = filename;
                    p.contentType = ctype;
                    p.data = data;
                    fileParts.add(p);
                }
                pos = end + 2; // at the next delimiter
            }
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
