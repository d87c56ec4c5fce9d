package example.voip.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server stand-in through requests shaped as ZangiHttpClient sends them (a scaffold until the
 * app's own classes come into the build).
 */
public class VoipServerTest {

    private static VoipServer server;
    private static final StringBuilder log = new StringBuilder();

    @BeforeClass
    public static void start() throws Exception {
        Logger.getLogger(VoipServer.class.getName()).addHandler(new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                log.append(record.getMessage()).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server = VoipServer.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static JsonNode post(String path, String credentials, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://services.voip.example/voipServices/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (credentials != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new ObjectMapper().readTree(connection.getInputStream());
    }

    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static String codeSentTo(String number) {
        Matcher m = Pattern.compile("SMS to " + number + ": your code is (\\d+)").matcher(log);
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    @Test
    public void verifiedNumberRegistersEditsItsProfileAndStoresAFile() throws Exception {
        String number = "37455100200";
        assertEquals("SUCCESS", post("v2/getverify2", null, params("username", number, "language", "en", "android", "1")).get("status").asText());
        JsonNode wrong = post("v2/setverify/z", null, params("username", number, "verifycode", "0000x"));
        assertEquals("FAILED", wrong.get("status").asText());
        assertEquals("Pin code is not valid", wrong.get("message").asText());
        String code = codeSentTo(number);
        assertEquals("SUCCESS", post("v2/setverify/z", null, params("username", number, "verifycode", code)).get("status").asText());
        assertEquals("SUCCESS", post("v2/setverify/z", null, params("username", number, "password", "secret", "verifycode", code)).get("status").asText());
        assertEquals("SUCCESS", post("v2/register3", null, params("username", number, "password", "secret", "version", "4.3.6", "android", "1", "reseller", "")).get("status").asText());

        String user = number + ":secret";
        assertEquals("User is not logged in", post("v2/profileEdit", number + ":wrong", params("fName", "Ani", "lName", "B", "img", "")).get("message").asText());
        assertEquals(true, post("v2/profileEdit", user, params("fName", "Ani", "lName", "B", "img", "")).get("body").asBoolean());
        assertEquals("Ani", post("v2/profileGet", user, params("username", number)).get("body").get("fName").asText());

        byte[] content = "a message's file".getBytes(StandardCharsets.UTF_8);
        URL put = new URL(post("v2/getSignedUrl", user, params("bucket", "files", "method", "PUT", "path", number + "/f1")).get("body").asText());
        HttpURLConnection upload = (HttpURLConnection) put.openConnection();
        upload.setRequestMethod("PUT");
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(content);
        }
        assertEquals(200, upload.getResponseCode());
        URL get = new URL(post("v2/getSignedUrl", user, params("bucket", "files", "method", "GET", "path", number + "/f1")).get("body").asText());
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        try (InputStream in = get.openStream()) {
            in.transferTo(downloaded);
        }
        assertArrayEquals(content, downloaded.toByteArray());
        assertEquals(403, ((HttpURLConnection) new URL(put.toString().replace("method=PUT", "method=GET")).openConnection()).getResponseCode());
    }
}
