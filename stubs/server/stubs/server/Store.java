/*
 * Stand-in for the store backend's data (accounts, pictures, categories, sales, payment tickets),
 * written for this project's tests and start command; not the real service. State lives in memory
 * and is loaded from seed.json on every StubServer.start().
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubs.server.StubServer.Failure;

/** The backend's state and calls. Every call is synchronized; answers are built from the state. */
final class Store {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PAGE_SIZE = 20;
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    // The seed file uses these field names; transient fields are runtime only.
    static final class Category { String id, name, description; }
    static final class Account { String id, username, email, password, firstName, lastName, address, phoneNumber, facebookId; }
    static final class Sale { String id, photographerId, pictureId, date, status; double amount; }
    static final class Ticket { String id, photographerId, status; double amount; }
    static final class Picture {
        String id, photographerId, imageId, title, content, status, createDate, modifiedDate, imageCategoryName,
                locationLatitude, locationLongitude, modelReleaseName, modelReleaseSignature, peopleInPhoto,
                peoplePermission, fileName;
        List<String> keyWords = new ArrayList<>();
        List<String> colors = new ArrayList<>(); // seeded pictures: colour bands of the rendered JPEG
        transient byte[] full, thumb;             // uploaded pictures: the file and its thumbnail
    }
    private static final class Seed {
        List<Category> categories = new ArrayList<>();
        List<Account> accounts = new ArrayList<>();
        List<Picture> pictures = new ArrayList<>();
        List<Sale> sales = new ArrayList<>();
        List<Ticket> paymentTickets = new ArrayList<>();
    }

    private final Seed state;
    private final String baseUrl;
    private int nextId;

    Store(Path seedFile, String baseUrl) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            this.state = new Gson().fromJson(reader, Seed.class);
        }
        this.baseUrl = baseUrl;
        List<String> ids = new ArrayList<>();
        state.accounts.forEach(a -> ids.add(a.id));
        state.pictures.forEach(p -> ids.add(p.id));
        state.sales.forEach(s -> ids.add(s.id));
        state.paymentTickets.forEach(t -> ids.add(t.id));
        nextId = ids.stream().mapToInt(Integer::parseInt).max().orElse(100) + 1;
    }

    // ---------------------------------------------------------------- accounts

    synchronized JsonObject login(String login, String password) {
        Account account = findByLogin(login);
        if (account == null || account.password == null || !account.password.equals(password))
            throw Failure.error(400, "Wrong username or password.");
        return object("id", account.id);
    }

    synchronized JsonObject forgotPassword(String login) {
        Account account = findByLogin(login);
        if (account == null) throw Failure.error(404, "There is no account for " + login + ".");
        if (account.email == null || account.email.isEmpty()) throw Failure.error(404, "This account has no e-mail address.");
        int at = account.email.indexOf('@');
        String masked = account.email.charAt(0) + "*".repeat(Math.max(at - 1, 0)) + account.email.substring(Math.max(at, 1));
        return object("message", "A password recovery e-mail was sent to " + masked + ".");
    }

    synchronized JsonObject saveUser(Map<String, String> f) {
        String username = required(f, "user_login", "Please enter a username.");
        String email = required(f, "user_email", "Please enter an e-mail address.");
        required(f, "user_pass", "Please enter a password.");
        if (!username.matches("[A-Za-z0-9]+")) throw Failure.error(400, "The username may contain only letters and digits.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Failure.error(400, "The e-mail address is not valid.");
        if (findByUsername(username) != null) throw Failure.error(409, "The username " + username + " is already taken.");
        if (findByEmail(email) != null) throw Failure.error(409, "An account with the e-mail " + email + " already exists.");
        Account account = newAccount(username, email);
        account.password = f.get("user_pass");
        account.firstName = f.getOrDefault("first_name", "").trim();
        account.lastName = f.getOrDefault("last_name", "").trim();
        JsonObject reply = object("id", account.id);
        reply.addProperty("message", "Your account was created.");
        return reply;
    }

    synchronized JsonObject userData(String photographerId) {
        Account a = account(photographerId);
        JsonObject reply = object("id", a.id);
        reply.addProperty("username", a.username);
        reply.addProperty("email", a.email);
        reply.addProperty("firstName", a.firstName);
        reply.addProperty("lastName", a.lastName);
        reply.addProperty("address", a.address);
        reply.addProperty("phoneNumber", a.phoneNumber);
        return reply;
    }

    synchronized JsonObject updateProfile(Map<String, String> f) {
        Account account = account(f.get("photographer_id"));
        String email = f.get("user_email");
        if (email != null && !email.trim().isEmpty()) {
            Account owner = findByEmail(email.trim());
            if (owner != null && owner != account) throw Failure.error(409, "An account with the e-mail " + email.trim() + " already exists.");
            account.email = email.trim();
        }
        if (f.containsKey("address")) account.address = f.get("address");
        if (f.containsKey("phone_number")) account.phoneNumber = f.get("phone_number");
        return object("message", "Your profile was updated.");
    }

    synchronized JsonObject changePassword(Map<String, String> f) {
        Account account = account(f.get("photographer_id"));
        required(f, "new_password", "Please enter a new password.");
        if (account.password == null || !account.password.equals(f.get("old_password")))
            throw Failure.error(400, "The old password is not correct.");
        account.password = f.get("new_password");
        return object("message", "Your password was changed.");
    }

    /** Finds the account by Facebook id, else by e-mail (and links the id), else creates one. */
    synchronized JsonObject facebookSignup(Map<String, String> f) {
        String fbId = required(f, "fb_user_id", "Missing Facebook user id.");
        String email = f.getOrDefault("user_email", "").trim();
        Account account = state.accounts.stream().filter(a -> fbId.equals(a.facebookId)).findFirst().orElse(null);
        if (account == null && !email.isEmpty()) account = findByEmail(email);
        if (account == null) {
            String base = email.isEmpty() ? "fb" + fbId : email.substring(0, Math.max(email.indexOf('@'), 0)).replaceAll("[^A-Za-z0-9]", "");
            String username = base.isEmpty() ? "fb" + fbId : base;
            for (int i = 2; findByUsername(username) != null; i++) username = base + i;
            account = newAccount(username, email);
            account.firstName = "";
            account.lastName = "";
        }
        account.facebookId = fbId;
        return object("id", account.id);
    }

    // ---------------------------------------------------------------- earnings

    synchronized JsonObject sales(String photographerId, String page) {
        account(photographerId);
        JsonArray sales = new JsonArray();
        for (Sale sale : page(salesOf(photographerId, null), page)) {
            JsonObject earning = earning(sale);
            earning.addProperty("status", sale.status);
            sales.add(earning);
        }
        JsonObject reply = new JsonObject();
        reply.add("sales", sales);
        return reply;
    }

    synchronized JsonObject earnings(String photographerId, String page) {
        account(photographerId);
        JsonObject reply = new JsonObject();
        JsonObject totals = new JsonObject();
        for (String status : new String[]{"paid", "unpaid", "revoked"}) {
            List<Sale> sales = salesOf(photographerId, status);
            reply.addProperty(status + "Count", sales.size());
            JsonArray list = new JsonArray();
            page(sales, page).forEach(sale -> list.add(earning(sale)));
            reply.add(status + "Earnings", list);
            if (!status.equals("revoked")) totals.addProperty(status, round(sales.stream().mapToDouble(s -> s.amount).sum()));
        }
        reply.add("totalsData", totals);
        return reply;
    }

    synchronized JsonObject paymentTickets(String photographerId) {
        account(photographerId);
        JsonArray tickets = new JsonArray();
        for (int i = state.paymentTickets.size() - 1; i >= 0; i--) { // newest first
            Ticket ticket = state.paymentTickets.get(i);
            if (!ticket.photographerId.equals(photographerId)) continue;
            JsonObject t = object("status", ticket.status);
            t.addProperty("amount", ticket.amount);
            tickets.add(t);
        }
        JsonObject reply = new JsonObject();
        reply.add("paymentTickets", tickets);
        return reply;
    }

    /** Allowed: 0 < amount <= unpaid sales minus the amounts of Pending tickets. */
    synchronized JsonObject requestPayment(String photographerId, String amountText) {
        account(photographerId);
        double amount;
        try {
            amount = round(Double.parseDouble(String.valueOf(amountText)));
        } catch (NumberFormatException e) {
            throw Failure.error(400, "The amount is not a number.");
        }
        double unpaid = salesOf(photographerId, "unpaid").stream().mapToDouble(s -> s.amount).sum();
        double pending = state.paymentTickets.stream()
                .filter(t -> t.photographerId.equals(photographerId) && t.status.equals("Pending"))
                .mapToDouble(t -> t.amount).sum();
        double available = round(unpaid - pending);
        if (amount <= 0) throw Failure.error(400, "The amount must be greater than zero.");
        if (amount > available)
            throw Failure.error(400, String.format(Locale.ROOT, "You can request at most €%.2f.", Math.max(available, 0)));
        Ticket ticket = new Ticket();
        ticket.id = String.valueOf(nextId++);
        ticket.photographerId = photographerId;
        ticket.status = "Pending";
        ticket.amount = amount;
        state.paymentTickets.add(ticket);
        return object("message", String.format(Locale.ROOT, "Your payment request of €%.2f was received and is pending.", amount));
    }

    // ---------------------------------------------------------------- pictures

    synchronized JsonObject categories() {
        JsonObject reply = new JsonObject();
        reply.add("categories", new Gson().toJsonTree(state.categories));
        return reply;
    }

    /** Newest first; offset/limit cut the list, "total" counts all of the photographer's pictures. */
    synchronized JsonObject images(String photographerId, String offsetText, String limitText) {
        account(photographerId);
        List<Picture> pictures = state.pictures.stream().filter(p -> p.photographerId.equals(photographerId))
                .sorted(Comparator.comparing((Picture p) -> p.createDate).thenComparing(p -> Integer.parseInt(p.id)).reversed())
                .collect(Collectors.toList());
        int offset = number(offsetText, 0, "offset");
        int limit = number(limitText, pictures.size(), "limit");
        JsonArray images = new JsonArray();
        pictures.stream().skip(offset).limit(limit).forEach(p -> images.add(json(p)));
        JsonObject reply = new JsonObject();
        reply.addProperty("total", pictures.size());
        reply.add("images", images);
        return reply;
    }

    synchronized JsonObject imageData(String photographerId, String imageId) {
        account(photographerId);
        JsonArray images = new JsonArray();
        images.add(json(pictureOf(photographerId, imageId)));
        JsonObject reply = new JsonObject();
        reply.addProperty("total", 1);
        reply.add("images", images);
        return reply;
    }

    synchronized JsonObject upload(Map<String, String> f, byte[] file) {
        if (file == null || file.length == 0) throw Failure.error(400, "The picture file is missing.");
        required(f, "description", "Please add a description to the picture.");
        Account account = account(f.get("photographer_id"));
        Picture picture = new Picture();
        picture.id = String.valueOf(nextId++);
        picture.photographerId = account.id;
        picture.status = "Pending";
        picture.createDate = LocalDateTime.now().format(DATE);
        picture.full = file;
        picture.thumb = Pixels.thumbnail(file);
        applyDetails(picture, f);
        state.pictures.add(picture);
        return object("pictureId", picture.id);
    }

    synchronized JsonObject updateImage(Map<String, String> f) {
        String pictureId = f.get("picture_id");
        Picture picture = state.pictures.stream().filter(p -> p.id.equals(pictureId)).findFirst()
                .orElseThrow(() -> Failure.error(404, "Picture " + pictureId + " was not found."));
        if (f.containsKey("description")) required(f, "description", "Please add a description to the picture.");
        applyDetails(picture, f);
        return object("pictureId", picture.id);
    }

    /** The picture's bytes: uploaded file (or its thumbnail), or a JPEG rendered from the seeded colours. */
    synchronized byte[] picture(String pictureId, boolean thumb) {
        Picture p = state.pictures.stream().filter(x -> x.id.equals(pictureId)).findFirst()
                .orElseThrow(() -> Failure.error(404, "Picture " + pictureId + " was not found."));
        if (p.full != null) return thumb ? p.thumb : p.full;
        return thumb ? Pixels.render(p.colors, 160, 120) : Pixels.render(p.colors, 640, 480);
    }

    /** Copies the form fields that were sent (upload and update share them); title = description. */
    private void applyDetails(Picture p, Map<String, String> f) {
        if (f.containsKey("description")) p.title = p.content = f.get("description").trim();
        if (f.containsKey("image_category")) p.imageCategoryName = f.get("image_category");
        if (f.containsKey("people_in_photo")) p.peopleInPhoto = f.get("people_in_photo");
        if (f.containsKey("people_permission")) p.peoplePermission = f.get("people_permission");
        if (f.containsKey("keywords")) p.keyWords = keywords(f.get("keywords"));
        if (f.containsKey("image_id")) p.imageId = f.get("image_id");
        if (f.containsKey("location_latitude")) p.locationLatitude = f.get("location_latitude");
        if (f.containsKey("location_longitude")) p.locationLongitude = f.get("location_longitude");
        if (f.containsKey("model_release_name")) p.modelReleaseName = f.get("model_release_name");
        if (f.containsKey("model_release_signature")) p.modelReleaseSignature = f.get("model_release_signature");
        if (f.containsKey("file_name")) p.fileName = f.get("file_name");
        p.modifiedDate = LocalDateTime.now().format(DATE);
    }

    /** `"a", "b", "c"` → [a, b, c]; without quotes the text is split on commas. */
    private static List<String> keywords(String text) {
        List<String> words = new ArrayList<>();
        Matcher quoted = QUOTED.matcher(text);
        while (quoted.find()) words.add(quoted.group(1).trim());
        if (words.isEmpty()) for (String word : text.split(",")) words.add(word.trim());
        words.removeIf(String::isEmpty);
        return words;
    }

    private JsonObject json(Picture p) {
        JsonObject o = object("id", p.imageId);
        o.addProperty("apiId", p.id);
        o.addProperty("title", p.title);
        o.addProperty("status", p.status);
        o.addProperty("content", p.content);
        o.addProperty("createDate", p.createDate);
        o.addProperty("modifiedDate", p.modifiedDate);
        o.add("keyWords", new Gson().toJsonTree(p.keyWords));
        o.addProperty("linkThumb", baseUrl + "/files/" + p.id + "/thumb.jpg");
        o.addProperty("linkFull", baseUrl + "/files/" + p.id + "/full.jpg");
        o.addProperty("imageCategoryName", p.imageCategoryName);
        o.addProperty("locationLatitude", p.locationLatitude);
        o.addProperty("locationLongitude", p.locationLongitude);
        o.addProperty("modelReleaseName", p.modelReleaseName);
        o.addProperty("modelReleaseSignature", p.modelReleaseSignature);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject earning(Sale sale) {
        JsonObject e = new JsonObject();
        e.addProperty("amount", sale.amount);
        e.addProperty("date", sale.date);
        e.addProperty("thumbnailUrl", baseUrl + "/files/" + sale.pictureId + "/thumb.jpg");
        Picture picture = state.pictures.stream().filter(p -> p.id.equals(sale.pictureId)).findFirst().orElse(null);
        e.addProperty("description", picture == null ? "" : picture.content);
        return e;
    }

    /** The photographer's sales with that status (all when null), newest first. */
    private List<Sale> salesOf(String photographerId, String status) {
        return state.sales.stream()
                .filter(s -> s.photographerId.equals(photographerId) && (status == null || s.status.equals(status)))
                .sorted(Comparator.comparing((Sale s) -> s.date).reversed())
                .collect(Collectors.toList());
    }

    /** No page → everything; page n (from 1) → the n-th block of PAGE_SIZE. */
    private static <T> List<T> page(List<T> items, String page) {
        if (page == null || page.isEmpty()) return items;
        int n = Math.max(number(page, 1, "page"), 1);
        return items.stream().skip((long) (n - 1) * PAGE_SIZE).limit(PAGE_SIZE).collect(Collectors.toList());
    }

    private static int number(String text, int fallback, String name) {
        if (text == null || text.isEmpty()) return fallback;
        try {
            int value = Integer.parseInt(text.trim());
            if (value < 0) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            throw Failure.error(400, "Invalid " + name + ": " + text);
        }
    }

    private Account account(String photographerId) {
        return state.accounts.stream().filter(a -> a.id.equals(photographerId)).findFirst()
                .orElseThrow(() -> Failure.error(404, "Unknown photographer."));
    }

    private Picture pictureOf(String photographerId, String pictureId) {
        return state.pictures.stream().filter(p -> p.id.equals(pictureId) && p.photographerId.equals(photographerId))
                .findFirst().orElseThrow(() -> Failure.error(404, "Picture " + pictureId + " was not found."));
    }

    private Account newAccount(String username, String email) {
        Account account = new Account();
        account.id = String.valueOf(nextId++);
        account.username = username;
        account.email = email;
        account.address = "";
        account.phoneNumber = "";
        state.accounts.add(account);
        return account;
    }

    /** The username exactly, or the e-mail in any case. */
    private Account findByLogin(String login) {
        String l = login == null ? "" : login.trim();
        if (l.isEmpty()) return null;
        return state.accounts.stream().filter(a -> l.equals(a.username) || l.equalsIgnoreCase(a.email)).findFirst().orElse(null);
    }

    private Account findByUsername(String username) {
        return state.accounts.stream().filter(a -> username.equalsIgnoreCase(a.username)).findFirst().orElse(null);
    }

    private Account findByEmail(String email) {
        return state.accounts.stream().filter(a -> email.equalsIgnoreCase(a.email)).findFirst().orElse(null);
    }

    private static String required(Map<String, String> f, String name, String message) {
        String value = f.get(name);
        if (value == null || value.trim().isEmpty()) throw Failure.error(400, message);
        return value.trim();
    }

    private static JsonObject object(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
