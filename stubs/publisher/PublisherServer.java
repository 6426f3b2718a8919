// Stand-in for the publisher's server: serves the sample catalogue (feeds, pages, images, issue packages) and the purchase-registration API under /rvs on this machine's loopback address.
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the files of a catalogue folder by path and answers the purchase API under /rvs.
 *
 * - In served .json and .html files (also inside zips made on the fly) the text {base} becomes
 *   this server's base URL, so the catalogue holds no fixed address.
 * - A request for X.zip with no such file but a folder X/ gets that folder zipped: entries are
 *   the folder's contents (not the folder itself), directories before their files, with explicit
 *   directory entries, stored uncompressed, in name order, with one fixed time.
 * - Users, purchases and subscriptions are kept in memory; so is every request body received,
 *   per path (see received).
 */
public class PublisherServer {

    public static final String API_REGISTER_USER = "/rvs/api/Authentication/RegisterAnonymousUser";
    public static final String API_REQUEST_USER = "/rvs/api/Authentication/GetUserIdForGoogleOrAmazonReceipts";
    public static final String API_REQUEST_PURCHASES = "/rvs/api/ContentAccess/MergedFromAllSellers/";
    public static final String API_SEND_RECEIPT = "/rvs/api/Purchase/StoreGooglePurchase";
    public static final String API_DATA_CAPTURE = "/rvs/api/DataCapture";

    private static final Map<Integer, PublisherServer> running = new HashMap<Integer, PublisherServer>();

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final int port;
    private final File catalogue;
    private final String base;

    private final Map<String, List<String>> receivedBodies = new LinkedHashMap<String, List<String>>();
    private final Map<String, List<RegisteredPurchase>> userPurchases = new LinkedHashMap<String, List<RegisteredPurchase>>();
    private int userCount = 0;

    /** One purchase registered for a user: a store receipt of an issue or a subscription. */
    private static class RegisteredPurchase {
        String productId;
        String token;
        String magazineId;
        long purchaseDate;
        Long subscriptionEndDate;
    }

    private PublisherServer(int port, File catalogue) throws IOException {
        this.port = port;
        this.catalogue = catalogue.getAbsoluteFile();
        this.base = "http://127.0.0.1:" + port;
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "publisher-server");
                t.setDaemon(true);
                return t;
            }
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleExchange(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain; charset=utf-8", "server error".getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /**
     * Binds 127.0.0.1:port and serves catalogue. If a server of this JVM already runs on that port,
     * that server is returned.
     */
    public static PublisherServer start(int port, File catalogue) {
        synchronized (running) {
            PublisherServer server = running.get(port);
            if (server != null) {
                return server;
            }
            try {
                server = new PublisherServer(port, catalogue);
            } catch (IOException e) {
                throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
            }
            server.httpServer.start();
            running.put(port, server);
            return server;
        }
    }

    public void stop() {
        synchronized (running) {
            if (running.get(port) == this) {
                running.remove(port);
            }
        }
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return base;
    }

    /** Every request body received on this path (query left out), oldest first. GETs give "". */
    public List<String> received(String path) {
        synchronized (receivedBodies) {
            List<String> bodies = receivedBodies.get(path);
            return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/publisher/catalogue");
        PublisherServer server = start(port, catalogue);
        System.out.println("Publisher server on " + server.baseUrl() + " serving " + server.catalogue);
        while (true) {
            Thread.sleep(60000L);
        }
    }

    // ---------------------------------------------------------------- requests

    private void handleExchange(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ENGLISH);
        String path = exchange.getRequestURI().getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (receivedBodies) {
            List<String> bodies = receivedBodies.get(path);
            if (bodies == null) {
                bodies = new ArrayList<String>();
                receivedBodies.put(path, bodies);
            }
            bodies.add(body);
        }

        if (path.startsWith("/rvs/")) {
            handleApi(exchange, method, path, body);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            serveFile(exchange, path);
        } else {
            sendText(exchange, 405, "method not allowed");
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = resolve(path);
        if (file == null) {
            sendText(exchange, 404, "not found");
            return;
        }
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        byte[] body;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            if (name.endsWith(".json") || name.endsWith(".html") || name.endsWith(".htm")) {
                body = withBase(body);
            }
        } else if (name.endsWith(".zip") && !file.exists()) {
            File folder = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - 4));
            if (!folder.isDirectory()) {
                sendText(exchange, 404, "not found");
                return;
            }
            body = zipFolder(folder);
        } else {
            sendText(exchange, 404, "not found");
            return;
        }
        send(exchange, 200, contentType(name), body);
    }

    /** The catalogue file named by a URL path, or null when the path leaves the catalogue. */
    private File resolve(String path) throws IOException {
        File file = new File(catalogue, path.startsWith("/") ? path.substring(1) : path);
        String root = catalogue.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!target.equals(root) && !target.startsWith(root + File.separator)) {
            return null;
        }
        return file;
    }

    private byte[] withBase(byte[] content) {
        return new String(content, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] zipFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "");
        zip.close();
        return bytes.toByteArray();
    }

    private void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String entryName = prefix + child.getName();
            if (child.isDirectory()) {
                ZipEntry entry = storedEntry(entryName + "/", new byte[0]);
                zip.putNextEntry(entry);
                zip.closeEntry();
                addToZip(zip, child, entryName + "/");
            } else {
                byte[] content = Files.readAllBytes(child.toPath());
                String lower = child.getName().toLowerCase(Locale.ENGLISH);
                if (lower.endsWith(".json") || lower.endsWith(".html") || lower.endsWith(".htm")) {
                    content = withBase(content);
                }
                zip.putNextEntry(storedEntry(entryName, content));
                zip.write(content);
                zip.closeEntry();
            }
        }
    }

    private static ZipEntry storedEntry(String name, byte[] content) {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(content);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCompressedSize(content.length);
        entry.setCrc(crc.getValue());
        entry.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0, 0));
        return entry;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- purchase API

    private void handleApi(HttpExchange exchange, String method, String path, String body) throws IOException {
        if (path.equals(API_REGISTER_USER)) {
            if (!method.equals("POST")) {
                sendText(exchange, 405, "method not allowed");
                return;
            }
            sendJson(exchange, 200, quote(newUser()));
        } else if (path.equals(API_REQUEST_USER)) {
            if (!method.equals("POST")) {
                sendText(exchange, 405, "method not allowed");
                return;
            }
            userForReceipts(exchange, body);
        } else if (path.startsWith(API_REQUEST_PURCHASES)) {
            if (!method.equals("GET")) {
                sendText(exchange, 405, "method not allowed");
                return;
            }
            contentAccess(exchange, path.substring(API_REQUEST_PURCHASES.length()));
        } else if (path.equals(API_SEND_RECEIPT)) {
            if (!method.equals("POST")) {
                sendText(exchange, 405, "method not allowed");
                return;
            }
            storePurchase(exchange, body);
        } else if (path.equals(API_DATA_CAPTURE)) {
            if (!method.equals("POST")) {
                sendText(exchange, 405, "method not allowed");
                return;
            }
            // The form's data is kept with the other bodies (received(API_DATA_CAPTURE)).
            sendJson(exchange, 200, "true");
        } else {
            sendText(exchange, 404, "not found");
        }
    }

    private String newUser() {
        synchronized (userPurchases) {
            userCount++;
            String userId = "user-" + userCount;
            userPurchases.put(userId, new ArrayList<RegisteredPurchase>());
            return userId;
        }
    }

    /**
     * Gives the user that the receipts were already registered to, or a new user; the receipts
     * not yet known are registered to that user.
     */
    private void userForReceipts(HttpExchange exchange, String body) throws IOException {
        Object parsed = parseJsonOrNull(body);
        if (!(parsed instanceof Map)) {
            sendJson(exchange, 400, "{\"Message\":\"invalid request\"}");
            return;
        }
        Map<?, ?> request = (Map<?, ?>) parsed;
        List<?> receipts = request.get("ReceiptsData") instanceof List ? (List<?>) request.get("ReceiptsData") : new ArrayList<Object>();
        Catalogue products = loadCatalogue();

        synchronized (userPurchases) {
            String userId = null;
            for (Object receipt : receipts) {
                if (receipt instanceof Map) {
                    userId = userWithToken(stringValue(((Map<?, ?>) receipt).get("Receipt")));
                    if (userId != null) {
                        break;
                    }
                }
            }
            if (userId == null) {
                userId = newUser();
            }
            for (Object receipt : receipts) {
                if (!(receipt instanceof Map)) {
                    continue;
                }
                Map<?, ?> data = (Map<?, ?>) receipt;
                String productId = stringValue(data.get("ProductId"));
                String token = stringValue(data.get("Receipt"));
                if (productId == null || !products.knows(productId) || (token != null && userWithToken(token) != null)) {
                    continue;
                }
                register(userId, products, productId, token, stringValue(data.get("MagazineId")), stringValue(data.get("PurchaseDate")));
            }
            sendJson(exchange, 200, quote(userId));
        }
    }

    private void storePurchase(HttpExchange exchange, String body) throws IOException {
        Object parsed = parseJsonOrNull(body);
        if (!(parsed instanceof Map)) {
            sendJson(exchange, 400, "{\"Message\":\"invalid request\"}");
            return;
        }
        Map<?, ?> request = (Map<?, ?>) parsed;
        String userId = stringValue(request.get("UserId"));
        String productId = stringValue(request.get("ProductId"));
        String token = stringValue(request.get("PurchaseToken"));
        Catalogue products = loadCatalogue();

        synchronized (userPurchases) {
            if (userId == null || !userPurchases.containsKey(userId)) {
                sendJson(exchange, 404, "{\"Message\":\"unknown user\"}");
                return;
            }
            if (productId == null || !products.knows(productId)) {
                sendJson(exchange, 400, "{\"Message\":\"unknown product\"}");
                return;
            }
            RegisteredPurchase purchase = null;
            for (RegisteredPurchase known : userPurchases.get(userId)) {
                if (token != null && token.equals(known.token) && productId.equals(known.productId)) {
                    purchase = known;
                }
            }
            if (purchase == null) {
                purchase = register(userId, products, productId, token, stringValue(request.get("MagazineId")), stringValue(request.get("PurchaseDate")));
            }
            sendJson(exchange, 200, "{\"SubscriptionEndDate\":" + (purchase.subscriptionEndDate == null ? "null" : String.valueOf(purchase.subscriptionEndDate)) + "}");
        }
    }

    /** {userId}/{nodeId}: the issues this user may read and the dates of its last subscription. */
    private void contentAccess(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.split("/");
        if (parts.length != 2) {
            sendText(exchange, 404, "not found");
            return;
        }
        String userId = parts[0];
        String nodeId = parts[1];
        Catalogue products = loadCatalogue();

        synchronized (userPurchases) {
            List<RegisteredPurchase> purchases = userPurchases.get(userId);
            if (purchases == null) {
                sendJson(exchange, 404, "{\"Message\":\"unknown user\"}");
                return;
            }
            Set<Long> allowed = new LinkedHashSet<Long>();
            RegisteredPurchase lastSubscription = null;
            for (RegisteredPurchase purchase : purchases) {
                if (purchase.magazineId != null && !purchase.magazineId.equals(nodeId)) {
                    continue;
                }
                Long issueId = products.issueForProduct.get(purchase.productId);
                if (issueId != null) {
                    allowed.add(issueId);
                }
                if (purchase.subscriptionEndDate != null) {
                    allowed.addAll(products.issuesInSubscription(purchase.productId, purchase.purchaseDate, purchase.subscriptionEndDate));
                    if (lastSubscription == null || purchase.subscriptionEndDate > lastSubscription.subscriptionEndDate) {
                        lastSubscription = purchase;
                    }
                }
            }
            List<Long> ids = new ArrayList<Long>(allowed);
            Collections.sort(ids);
            StringBuilder json = new StringBuilder("{\"AllowedIssuesIds\":[");
            for (int i = 0; i < ids.size(); i++) {
                json.append(i == 0 ? "" : ",").append(ids.get(i));
            }
            json.append("]");
            if (lastSubscription != null) {
                json.append(",\"LastSubscriptionStartDate\":").append(quote(utcDate(lastSubscription.purchaseDate)));
                json.append(",\"LastSubscriptionEndDate\":").append(quote(utcDate(lastSubscription.subscriptionEndDate)));
            }
            json.append("}");
            sendJson(exchange, 200, json.toString());
        }
    }

    private RegisteredPurchase register(String userId, Catalogue products, String productId, String token, String magazineId, String purchaseDate) {
        RegisteredPurchase purchase = new RegisteredPurchase();
        purchase.productId = productId;
        purchase.token = token;
        purchase.magazineId = magazineId;
        purchase.purchaseDate = parsePurchaseDate(purchaseDate);
        Integer months = products.monthsForSubscription.get(productId);
        if (months != null) {
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(purchase.purchaseDate);
            end.add(Calendar.MONTH, months);
            purchase.subscriptionEndDate = end.getTimeInMillis();
        }
        userPurchases.get(userId).add(purchase);
        return purchase;
    }

    private String userWithToken(String token) {
        if (token == null) {
            return null;
        }
        for (Map.Entry<String, List<RegisteredPurchase>> user : userPurchases.entrySet()) {
            for (RegisteredPurchase purchase : user.getValue()) {
                if (token.equals(purchase.token)) {
                    return user.getKey();
                }
            }
        }
        return null;
    }

    /** The app sends "yyyy/MM/dd'T'HH:mm:ss" in its local time; an unreadable date means now. */
    private static long parsePurchaseDate(String date) {
        if (date != null) {
            try {
                return new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss", Locale.ENGLISH).parse(date).getTime();
            } catch (ParseException e) {
                // falls through to now
            }
        }
        return System.currentTimeMillis();
    }

    private static String utcDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ---------------------------------------------------------------- products from the feeds

    /** What the catalogue's feeds sell: issue product ids and subscription product ids. */
    private static class Catalogue {
        final Map<String, Long> issueForProduct = new HashMap<String, Long>();
        final Map<String, Integer> monthsForSubscription = new HashMap<String, Integer>();
        /** For each subscription: the paid issues of its own feed, issue id to sale date in seconds. */
        final Map<String, Map<Long, Long>> paidIssuesForSubscription = new HashMap<String, Map<Long, Long>>();

        boolean knows(String productId) {
            return issueForProduct.containsKey(productId) || monthsForSubscription.containsKey(productId);
        }

        /**
         * The paid issues of the subscription's publication on sale inside the subscription, and
         * the last one on sale before it started.
         */
        List<Long> issuesInSubscription(String productId, long startMillis, long endMillis) {
            List<Long> ids = new ArrayList<Long>();
            Map<Long, Long> paidIssues = paidIssuesForSubscription.get(productId);
            if (paidIssues == null) {
                return ids;
            }
            Long lastBefore = null;
            long lastBeforeDate = Long.MIN_VALUE;
            for (Map.Entry<Long, Long> issue : paidIssues.entrySet()) {
                long saleMillis = issue.getValue() * 1000L;
                if (saleMillis >= startMillis && saleMillis <= endMillis) {
                    ids.add(issue.getKey());
                } else if (saleMillis < startMillis && saleMillis > lastBeforeDate) {
                    lastBefore = issue.getKey();
                    lastBeforeDate = saleMillis;
                }
            }
            if (lastBefore != null) {
                ids.add(lastBefore);
            }
            return ids;
        }
    }

    /** Reads every feed (a .json file at the catalogue's top with an "issues" array). */
    private Catalogue loadCatalogue() {
        Catalogue products = new Catalogue();
        File[] files = catalogue.listFiles();
        if (files == null) {
            return products;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".json")) {
                continue;
            }
            Object feed;
            try {
                feed = parseJsonOrNull(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                continue;
            }
            if (!(feed instanceof Map) || !(((Map<?, ?>) feed).get("issues") instanceof List)) {
                continue;
            }
            Map<Long, Long> paidIssues = new HashMap<Long, Long>();
            for (Object item : (List<?>) ((Map<?, ?>) feed).get("issues")) {
                if (!(item instanceof Map)) {
                    continue;
                }
                Map<?, ?> issue = (Map<?, ?>) item;
                long issueId = longValue(issue.get("issueid"), 0L);
                if (issueId <= 0) {
                    continue;
                }
                String productId = stringValue(issue.get("productid"));
                if (productId != null && !productId.isEmpty()) {
                    products.issueForProduct.put(productId, issueId);
                }
                if (!"1".equals(stringValue(issue.get("freeissue")))) {
                    paidIssues.put(issueId, longValue(issue.get("saledate"), 0L));
                }
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) feed).entrySet()) {
                if (String.valueOf(entry.getKey()).endsWith("subslist") && entry.getValue() instanceof List) {
                    for (Object sub : (List<?>) entry.getValue()) {
                        String productId = sub instanceof Map ? stringValue(((Map<?, ?>) sub).get("productid")) : null;
                        if (productId != null) {
                            products.monthsForSubscription.put(productId, intValue(((Map<?, ?>) sub).get("months"), 1));
                            products.paidIssuesForSubscription.put(productId, paidIssues);
                        }
                    }
                }
            }
        }
        return products;
    }

    // ---------------------------------------------------------------- responses

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // A length of -1 tells the server the body is empty (0 would mean chunked).
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- a small JSON reader

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String stringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return String.valueOf((long) d);
            }
        }
        return String.valueOf(value);
    }

    private static int intValue(Object value, int fallback) {
        if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    private static long longValue(Object value, long fallback) {
        if (value instanceof Double) {
            return ((Double) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /** Objects become LinkedHashMaps, arrays Lists, numbers Doubles; null when the text is not JSON. */
    static Object parseJsonOrNull(String text) {
        try {
            JsonReader reader = new JsonReader(text);
            Object value = reader.readValue();
            reader.skipSpace();
            return reader.pos == text.length() ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static class JsonReader {
        final String text;
        int pos = 0;

        JsonReader(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        Object readValue() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> object = new LinkedHashMap<String, Object>();
                skipSpace();
                if (text.charAt(pos) == '}') {
                    pos++;
                    return object;
                }
                while (true) {
                    skipSpace();
                    String key = readString();
                    skipSpace();
                    expect(':');
                    object.put(key, readValue());
                    skipSpace();
                    if (text.charAt(pos) == ',') {
                        pos++;
                    } else {
                        expect('}');
                        return object;
                    }
                }
            }
            if (c == '[') {
                pos++;
                List<Object> array = new ArrayList<Object>();
                skipSpace();
                if (text.charAt(pos) == ']') {
                    pos++;
                    return array;
                }
                while (true) {
                    array.add(readValue());
                    skipSpace();
                    if (text.charAt(pos) == ',') {
                        pos++;
                    } else {
                        expect(']');
                        return array;
                    }
                }
            }
            if (c == '"') {
                return readString();
            }
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            return Double.valueOf(text.substring(start, pos));
        }

        String readString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        void expect(char c) {
            if (text.charAt(pos) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
            pos++;
        }
    }
}
