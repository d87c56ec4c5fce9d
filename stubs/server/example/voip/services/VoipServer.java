/*
 * Stand-in for the app's server (https://services.voip.example/voipServices/..., also named
 * voip.example and share.voip.example), which can't be had here. It serves the endpoints that
 * ZangiHttpClient calls on the app's jobs, with the state it keeps while it runs: accounts,
 * verification codes, profiles, block lists, push devices, roaming numbers, Web Desk codes and the
 * file store behind the signed URLs. Where the real server would send an SMS or place a call with a code, it writes the code to
 * its log. Purchases are never verified: the store stand-in sells nothing.
 * The file store starts with the files of the folder zangi.server.files (stubs/server/files: the
 * sticker store's catalog and sticker packages, plain placeholder images).
 *
 * Settings (system properties): it listens on the address that services.voip.example resolves to
 * (-Djdk.net.hosts.file) at port zangi.server.port (443); its key and certificate are those in
 * javax.net.ssl.trustStore (password javax.net.ssl.trustStorePassword), the store that the app's
 * JVM trusts; requests that the engine relays (ZangiWrapper.httpRequest) come as plain HTTP to
 * zangi.engine.relay (host:port) and act for the account that logged in last.
 */
package example.voip.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VoipServer {

    public static final String HOST = "services.voip.example";
    static final Logger LOG = Logger.getLogger(VoipServer.class.getName());
    /** Verification codes one number may ask for in a run. */
    static final int CODES_PER_DAY = 5;
    /** Signed URLs stay valid this long. */
    static final long URL_LIFETIME_MS = 15 * 60 * 1000;
    /** The tariff: a calling code, a minute's price of a call out and of a callback there, in CURRENCY; the first row for the rest. */
    static final double[][] TARIFF = {{0, 0.10, 0.15}, {1, 0.01, 0.02}, {7, 0.05, 0.08}, {44, 0.02, 0.04}, {49, 0.03, 0.05}, {374, 0.08, 0.12}};
    static final String CURRENCY = "USD";

    static class Account {
        final String number;
        String password, firstName, lastName, img;
        double balance;
        boolean join = true;
        final Set<String> blocked = new TreeSet<>();
        final Set<String> pushDevices = new LinkedHashSet<>();
        /** Roaming numbers by the country's ISO code: {country, number, active}. */
        final Map<String, ObjectNode> roaming = new ConcurrentHashMap<>();

        Account(String number) {
            this.number = number;
        }
    }

    interface Endpoint {
        Object answer(Map<String, String> params, Account caller, byte[] body) throws Exception;
    }

    /** An answer with status FAILED. */
    static class Failure extends Exception {
        final Object body;

        Failure(String message, Object body) {
            super(message);
            this.body = body;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final byte[] urlKey = new byte[32];
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Integer> codesAsked = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Web Desk codes and the account that each signs in. */
    private final Map<String, String> webDesks = new ConcurrentHashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private volatile Account lastLogin;
    private final int port;
    private final HttpsServer https;
    private HttpServer relay;

    /** Starts the server with the settings of the system properties (see the top of this file). */
    public static VoipServer start() throws Exception {
        VoipServer server = new VoipServer(Integer.parseInt(System.getProperty("zangi.server.port", "443")));
        server.https.start();
        String relayAddress = System.getProperty("zangi.engine.relay");
        if (relayAddress != null) {
            int colon = relayAddress.lastIndexOf(':');
            server.relay = HttpServer.create(new InetSocketAddress(relayAddress.substring(0, colon),
                    Integer.parseInt(relayAddress.substring(colon + 1))), 0);
            server.relay.createContext("/", exchange -> server.handle(exchange, true));
            server.relay.setExecutor(Executors.newCachedThreadPool());
            server.relay.start();
        }
        LOG.info("serving https://" + HOST + ":" + server.port + (relayAddress != null ? ", relay " + relayAddress : ""));
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    public void stop() {
        https.stop(0);
        if (relay != null) {
            relay.stop(0);
        }
    }

    private VoipServer(int port) throws Exception {
        this.port = port;
        random.nextBytes(urlKey);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> handle(exchange, false));
        https.setExecutor(Executors.newCachedThreadPool());
        addEndpoints();
        // the data that the file store holds from the start, each file under its path in the folder
        Path data = Paths.get(System.getProperty("zangi.server.files", "stubs/server/files"));
        if (Files.isDirectory(data)) {
            try (Stream<Path> paths = Files.walk(data)) {
                for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                    files.put(data.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                }
            }
        }
    }

    private void addEndpoints() {
        // registration
        Endpoint getVerify = (p, caller, body) -> {
            String number = p.get("username");
            int asked = codesAsked.merge(number, 1, Integer::sum);
            if (asked > CODES_PER_DAY) {
                throw new Failure("daily limit reached", null);
            }
            String code = String.valueOf(1000 + random.nextInt(9000));
            LOG.info((p.containsKey("audio") ? "call to " : "SMS to ") + number + ": your code is " + code);
            codes.put(number, code);
            return null;
        };
        Endpoint setVerify = (p, caller, body) -> {
            String number = p.get("username");
            if (!p.get("verifycode").equals(codes.get(number))) {
                throw new Failure("Pin code is not valid", null);
            }
            if (p.get("password") != null) {
                // sets the password of a new account, or a new password of an existing one
                codes.remove(number);
                codesAsked.remove(number);
                accounts.computeIfAbsent(number, Account::new).password = p.get("password");
            }
            return number;
        };
        Endpoint register = (p, caller, body) -> {
            Account account = accounts.get(p.get("username"));
            if (account == null || !account.password.equals(p.get("password"))) {
                throw new Failure("Wrong username or password", null);
            }
            lastLogin = account;
            return Collections.emptyMap();
        };
        for (String prefix : new String[]{"v2/", "prefix/"}) {
            endpoints.put(prefix + (prefix.equals("v2/") ? "getverify2" : "getverify/z"), getVerify);
            endpoints.put(prefix + "setverify/z", setVerify);
            endpoints.put(prefix + "setverifycall", setVerify);
            endpoints.put(prefix + (prefix.equals("v2/") ? "register3" : "register/z"), register);
        }
        endpoints.put("v2/deleteUser", (p, caller, body) -> {
            accounts.remove(user(caller));
            return null;
        });

        // profiles
        endpoints.put("v2/profileEdit", (p, caller, body) -> {
            user(caller);
            caller.firstName = p.get("fName");
            caller.lastName = p.get("lName");
            caller.img = p.get("img");
            return true;
        });
        endpoints.put("v2/profileGet", (p, caller, body) -> {
            user(caller);
            Account account = accounts.get(p.get("username"));
            if (account == null) {
                throw new Failure("User not found", null);
            }
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("username", p.get("username"));
            profile.put("fName", account.firstName);
            profile.put("lName", account.lastName);
            profile.put("img", account.img);
            return profile;
        });

        // contacts: which numbers use the app, block list
        endpoints.put("v2/importcontacts", (p, caller, body) -> {
            user(caller);
            JsonNode contacts = mapper.readTree(body);
            for (JsonNode contact : contacts) {
                for (JsonNode number : contact.path("numbers")) {
                    String full = number.path("fullNumber").asText(number.path("number").asText());
                    ((ObjectNode) number).put("zangi", accounts.containsKey(full));
                }
            }
            return Collections.singletonMap("contacts", contacts);
        });
        endpoints.put("v2/checkNumbers/z", (p, caller, body) -> {
            List<String> users = new ArrayList<>();
            for (JsonNode number : mapper.readTree(p.get("contacts"))) {
                if (accounts.containsKey(number.asText())) {
                    users.add(number.asText());
                }
            }
            return users;
        });
        endpoints.put("v2/isuserregistered", (p, caller, body) -> accounts.containsKey(p.get("number")));
        Endpoint checkNumber = (p, caller, body) -> {
            String number = p.get("username");
            if (!accounts.containsKey(number)) {
                throw new Failure("Number is not registered", null);
            }
            return number;
        };
        endpoints.put("v2/checknumber/z", checkNumber);
        endpoints.put("prefix/checknumber/z", checkNumber);
        endpoints.put("v2/blockcontacts", (p, caller, body) -> {
            user(caller);
            List<String> numbers = mapper.readValue(p.get("contacts"), mapper.getTypeFactory().constructCollectionType(List.class, String.class));
            String action = p.get("action");
            if ("block".equals(action) || "add".equals(action)) {
                caller.blocked.addAll(numbers);
            } else if ("unblock".equals(action) || "remove".equals(action)) {
                caller.blocked.removeAll(numbers);
            }
            return new ArrayList<>(caller.blocked);
        });

        // balance and calls
        endpoints.put("v2/getuserbalance", (p, caller, body) -> {
            user(caller);
            Map<String, Object> balance = new LinkedHashMap<>();
            balance.put("balance", caller.balance);
            balance.put("currencyCode", CURRENCY);
            return balance;
        });
        endpoints.put("v2/getCallPrice", (p, caller, body) -> {
            PhoneNumber number = parse(p.get("number"));
            Map<String, Object> price = new LinkedHashMap<>();
            price.put("countryName", new Locale("", PhoneNumberUtil.getInstance().getRegionCodeForNumber(number)).getDisplayCountry(Locale.ENGLISH));
            price.put("phoneCode", String.valueOf(number.getCountryCode()));
            price.put("currencyCode", CURRENCY);
            price.put("outCall", Collections.singletonMap("price", rate(number)[1]));
            price.put("callBack", Collections.singletonMap("price", rate(number)[2]));
            return price;
        });
        endpoints.put("v2/callback", (p, caller, body) -> {
            String user = user(caller);
            if (caller.balance < rate(parse(p.get("callee")))[2]) {
                throw new Failure("Not enough balance", null);
            }
            LOG.info("callback: calling " + user + ", then " + p.get("callee"));
            return p.get("callee");
        });

        // push registration, user settings
        endpoints.put("v2/registerpushnotification", (p, caller, body) -> {
            user(caller);
            caller.pushDevices.add(p.get("deviceID"));
            return p.get("deviceID");
        });
        endpoints.put("v2/unregistrpushnotification", (p, caller, body) -> {
            user(caller);
            caller.pushDevices.remove(p.get("deviceID"));
            return p.get("deviceID");
        });
        endpoints.put("v2/setusersettings", (p, caller, body) -> {
            user(caller);
            caller.join = "1".equals(p.get("join"));
            return caller.join;
        });

        // Web Desk: the code that a desk shows, typed on the phone, signs the desk in as the caller
        endpoints.put("v2/qr", (p, caller, body) -> {
            String user = user(caller);
            String code = p.get("qrcode");
            if (code == null || code.isEmpty()) {
                throw new Failure("Wrong QR code", null);
            }
            webDesks.put(code, user);
            LOG.info("web desk " + code + " signed in as " + user);
            return user;
        });

        // roaming numbers, one a country, one of them active
        endpoints.put("v2/getroaminglistiso", (p, caller, body) -> {
            user(caller);
            return new ArrayList<>(caller.roaming.values());
        });
        endpoints.put("v2/editroamingnumberiso", (p, caller, body) -> {
            user(caller);
            ObjectNode number = (ObjectNode) mapper.readTree(p.get("roamingNumber"));
            if (number.path("country").asText().isEmpty() || number.path("number").asText().isEmpty()) {
                throw new Failure("Wrong roaming number", null);
            }
            caller.roaming.put(number.path("country").asText(), number);
            return number.path("country").asText();
        });
        endpoints.put("v2/deleteroamingnumberiso", (p, caller, body) -> {
            user(caller);
            if (caller.roaming.remove(p.get("country")) == null) {
                throw new Failure("No roaming number for " + p.get("country"), null);
            }
            return p.get("country");
        });
        endpoints.put("v2/setroamingactiveiso", (p, caller, body) -> {
            user(caller);
            if (!caller.roaming.containsKey(p.get("country"))) {
                throw new Failure("No roaming number for " + p.get("country"), null);
            }
            caller.roaming.forEach((country, number) -> number.put("active", country.equals(p.get("country"))));
            return p.get("country");
        });

        // purchases: the store stand-in sells nothing, so no purchase is ever verified
        Endpoint unpaid = (p, caller, body) -> {
            throw new Failure("Purchase not verified", false);
        };
        endpoints.put("v2/androidPurchases", unpaid);
        endpoints.put("v2/androidpayments", unpaid);
        endpoints.put("v2/checkPurchasesLimit", unpaid);

        // stickers: the store's file "stickers/<country>/<tab>" lists the tab's package ids, one a
        // line; a package is "zangisticker/<id>/package.json" and the .png stickers beside it
        endpoints.put("v2/getStickersCountry", (p, caller, body) -> {
            Set<String> countries = new TreeSet<>();
            for (String key : files.keySet()) {
                if (key.startsWith("stickers/") && key.indexOf('/', 9) > 0) {
                    countries.add(key.substring(9, key.indexOf('/', 9)));
                }
            }
            return new ArrayList<>(countries);
        });
        endpoints.put("v2/packagebycountryvirus", (p, caller, body) -> {
            List<Map<String, String>> tabs = new ArrayList<>();
            Set<Integer> banners = new TreeSet<>();
            String country = "stickers/" + p.get("country") + "/";
            for (String key : new TreeSet<>(files.keySet())) {
                if (key.startsWith(country)) {
                    Map<String, String> tab = new LinkedHashMap<>();
                    tab.put("key", key.substring(9));
                    tab.put("value", key.substring(country.length()));
                    tabs.add(tab);
                    for (String id : packageIds(key)) {
                        if (files.keySet().stream().anyMatch(file -> file.startsWith("zangisticker/" + id + "/baners/"))) {
                            banners.add(Integer.valueOf(id));
                        }
                    }
                }
            }
            List<Object> packages = new ArrayList<>();
            for (String id : packageIds("stickers/" + p.get("tab"))) {
                packages.add(stickerPackage(id));
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("tabInfo", tabs);
            answer.put("banners", banners);
            answer.put("packages", packages);
            return answer;
        });
        endpoints.put("v2/getpackage", (p, caller, body) -> stickerPackage(p.get("stickerPackageId")));

        // the file store behind the signed URLs
        endpoints.put("v2/getSignedUrl", (p, caller, body) -> {
            user(caller);
            String file = p.get("bucket") + "/" + p.get("path");
            String method = p.get("method");
            long expires = System.currentTimeMillis() + URL_LIFETIME_MS;
            return "https://" + HOST + (port == 443 ? "" : ":" + port) + "/files/" + file + "?method=" + method
                    + "&expires=" + expires + "&signature=" + sign(method + " " + file + " " + expires);
        });
    }

    private List<String> packageIds(String tabFile) {
        byte[] ids = files.get(tabFile);
        return ids == null ? Collections.<String>emptyList() : Arrays.asList(new String(ids, StandardCharsets.UTF_8).trim().split("\\s+"));
    }

    /** A sticker package's details with its id and its stickers' file names; unpaid, as the store sells nothing. */
    private Map<String, Object> stickerPackage(String id) throws Exception {
        byte[] details = files.get("zangisticker/" + id + "/package.json");
        if (details == null) {
            throw new Failure("No such sticker package", null);
        }
        Map<String, Object> item = mapper.readValue(details, mapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Object.class));
        item.put("stickerPackageId", Integer.valueOf(id));
        item.put("purchased", false);
        List<String> stickers = new ArrayList<>();
        String folder = "zangisticker/" + id + "/";
        for (String file : new TreeSet<>(files.keySet())) {
            if (file.startsWith(folder) && file.endsWith(".png") && file.indexOf('/', folder.length()) < 0) {
                stickers.add(file.substring(folder.length()));
            }
        }
        item.put("stickers", stickers);
        return item;
    }

    /** The caller's user name, or the failure that makes the app log in again. */
    private String user(Account caller) throws Failure {
        if (caller == null || accounts.get(caller.number) != caller) {
            throw new Failure("User is not logged in", null);
        }
        return caller.number;
    }

    private static double[] rate(PhoneNumber number) {
        for (double[] row : TARIFF) {
            if (row[0] == number.getCountryCode()) {
                return row;
            }
        }
        return TARIFF[0];
    }

    private static PhoneNumber parse(String number) throws Failure {
        try {
            return PhoneNumberUtil.getInstance().parse("+" + number.replaceAll("[^0-9]", ""), null);
        } catch (NumberParseException e) {
            throw new Failure("Wrong number", null);
        }
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(urlKey, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void handle(HttpExchange exchange, boolean relayed) throws IOException {
        try {
            byte[] body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (!relayed && path.startsWith("/files/")) {
                serveFile(exchange, path.substring(7), body);
                return;
            }
            Endpoint endpoint = endpoints.get(path.substring(path.indexOf("/voipServices/") + 14));
            if (!path.contains("/voipServices/") || endpoint == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            Map<String, String> params = new HashMap<>();
            String text = new String(body, StandardCharsets.UTF_8);
            if (relayed) {
                // the engine sends the parameters as one JSON object
                mapper.readTree(body).fields().forEachRemaining(f -> params.put(f.getKey(), f.getValue().asText()));
            } else if (!text.startsWith("[")) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            Account caller = relayed ? lastLogin : authenticated(exchange.getRequestHeaders().getFirst("Authorization"));
            Map<String, Object> answer = new LinkedHashMap<>();
            try {
                Object result = endpoint.answer(params, caller, body);
                answer.put("status", "SUCCESS");
                answer.put("message", null);
                answer.put("body", result);
            } catch (Failure failure) {
                answer.put("status", "FAILED");
                answer.put("message", failure.getMessage());
                answer.put("body", failure.body);
            }
            send(exchange, 200, mapper.writeValueAsBytes(answer));
        } catch (Exception e) {
            LOG.warning(exchange.getRequestURI() + ": " + e);
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Account authenticated(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Account account = accounts.get(user[0]);
        return account != null && user.length == 2 && user[1].equals(account.password) ? account : null;
    }

    private void serveFile(HttpExchange exchange, String file, byte[] body) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String method = exchange.getRequestMethod();
        String expires = query.get("expires");
        if (!method.equals(query.get("method")) || expires == null || Long.parseLong(expires) < System.currentTimeMillis()
                || !sign(method + " " + file + " " + expires).equals(query.get("signature"))) {
            send(exchange, 403, new byte[0]);
            return;
        }
        if (method.equals("PUT")) {
            files.put(file, body);
            send(exchange, 200, new byte[0]);
        } else if (method.equals("DELETE")) {
            send(exchange, files.remove(file) != null ? 204 : 404, new byte[0]);
        } else {
            byte[] content = files.get(file);
            send(exchange, content != null ? 200 : 404, content != null ? content : new byte[0]);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 && answer.length > 0 && answer[0] == '{' ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
