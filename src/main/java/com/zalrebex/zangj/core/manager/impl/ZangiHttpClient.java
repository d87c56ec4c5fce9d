/*
 * Sends account, contact, sticker, rate, roaming, payment and verification calls to a remote HTTPS
 * service. Each public call builds a parameter map and hands it to one of two transports.
 * sendRequest either form-posts the map directly through postFormData or, when isRtmp is set,
 * serializes it to JSON and passes it to the native wrapper under a fresh key. It then blocks
 * until ResponseCallback delivers the matching answer or 20 seconds pass. getResponse instead
 * posts a raw JSON body through postBody, and both sendRequest and getResponse log any exception
 * and return null instead of throwing.
 */
package com.zalrebex.zangj.core.manager.impl;

import android.util.Base64;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.manager.HttpService;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangj.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangj.core.model.http.CountryPriceItem;
import com.zalrebex.zangj.core.model.http.ListItem;
import com.zalrebex.zangj.core.model.http.LoginResultItem;
import com.zalrebex.zangj.core.model.http.RateRequestItem;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.StickerListItem;
import com.zalrebex.zangj.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangj.core.model.http.UserProfileObject;
import com.zalrebex.zangj.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangj.core.model.http.ZangiUserBalance;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.Strings;
import com.zalrebex.zangj.core.wrapper.PairCallback;
import com.zalrebex.zangj.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

/**
 * Instances are reached through getInstance; the constructor is what wires ResponseCallback into
 * the native wrapper.
 */
public class ZangiHttpClient implements HttpService {

    private static final String TAG = ZangiHttpClient.class.getCanonicalName();
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully built
     * client.
     */
    private static volatile ZangiHttpClient instance = null;
    /**
     * Keys are request ids from nextRequestKey. A waiting sendRequest adds its entry and removes
     * it in finally, while ResponseCallback removes it on delivery, so an entry lives only while a
     * caller waits. It is synchronized because those two steps may run on different threads.
     */
    static Map<String, PendingResponse> pendingRequests = Collections.synchronizedMap(new HashMap<String, PendingResponse>());
    /**
     * Seeded with the clock in milliseconds and incremented before each use, so ids are distinct
     * within one process run; a seed of 1000 yields keys "1001", "1002" and so on.
     */
    private static final AtomicLong nextRequestKey = new AtomicLong(System.currentTimeMillis());

    /**
     * Double-checked locking: the unlocked read handles the common case. The second read inside
     * the lock stops two threads that both saw null from each building a client, and so from each
     * registering a callback.
     */
    public static ZangiHttpClient getInstance() {
        ZangiHttpClient localInstance = instance;
        if (localInstance == null) {
            synchronized (ZangiHttpClient.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ZangiHttpClient();
                }
            }
        }
        return localInstance;
    }

    /**
     * Does no work, since requests need no startup; the result is always false.
     */
    @Override
    public boolean start() {
        return false;
    }

    /**
     * Only logs; nothing is torn down and the result is always false.
     */
    @Override
    public boolean stop() {
        Logger.d(TAG, "stop");
        return false;
    }

    /**
     * Every construction hands the native wrapper a new ResponseCallback, which is how answers to
     * isRtmp requests reach pendingRequests.
     */
    protected ZangiHttpClient() {
        ZangiWrapper.setRequestCallBack(new ResponseCallback());
    }

    /**
     * Forgets the signed-in account's credentials (after its last request, on sign-out); later
     * requests go without authentication.
     */
    public void clearSession() {
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null, true);
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", null, true);
    }

    /**
     * Reads the stored username and password on every request, so clearSession or a new login
     * takes effect on the next call without rebuilding the client.
     */
    private static void addAuthorizationHeader(HttpsURLConnection connection) {
        String username = ZangiEngine2.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null);
        String password = ZangiEngine2.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", null);

        // With either value missing or empty, no Authorization header is set and the request still
        // goes out without it.
        if (Strings.isEmpty(username) || Strings.isEmpty(password)) {
            return;
        }

        try {
            // Basic scheme: "user:pass" as UTF-8 bytes, Base64 encoded with NO_WRAP so no line
            // break ends up inside the header value.
            String auth = username + ":" + password;
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Synchronized on the client, the same monitor as postBody, so at most one direct HTTP
     * exchange runs at a time and a slow one holds back the rest. Failures such as an unreachable
     * host, a timeout or an error status raised by getInputStream surface as IOException to the
     * caller.
     */
    protected synchronized byte[] postFormData(String targetURL, Map<String, String> params) throws IOException {
        StringBuffer postData = new StringBuffer();
        // Builds key=value& pairs with only the values URL-encoded, leaving a trailing &; {to="1
        // 2"} gives "to=1+2&". Pair order follows HashMap iteration, not insertion order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            postData.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue())).append("&");
        }
        // Content-Length must be the byte count of the UTF-8 body, not the character count, so it
        // is taken from the encoded array.
        byte[] postDataBytes = postData.toString().getBytes("UTF-8");

        final int postDataLength = postDataBytes.length;
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(targetURL).openConnection();
        // 20 seconds to connect and 20 seconds per read bound each call; a timeout throws, which
        // sendRequest turns into null.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so a 3xx reply is read as the response itself.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        connection.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        addAuthorizationHeader(connection);

        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        try {
            //Send request
            final DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // Closing the output stream ends the request body before the response is read.
            wr.write(postDataBytes);
            wr.close();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // Collects the whole response in memory, 1 KB at a time, until read returns -1.
            while ((length = connection.getInputStream().read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, length);
            }

            os.flush();

            return os.toByteArray();
        } finally {
            // Runs on success and on any exception, releasing the connection either way.
            connection.disconnect();
        }
    }

    /**
     * Same flow as postFormData but sends the string exactly as given, with no Content-Type header
     * and a 16 KB read buffer. getResponse uses it for JSON bodies, and it shares the instance
     * monitor with postFormData.
     */
    protected synchronized byte[] postBody(String targetURL, String body) throws IOException {

        byte[] postDataBytes = body.getBytes("UTF-8");
        final int postDataLength = postDataBytes.length;
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(targetURL).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        connection.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        addAuthorizationHeader(connection);

        connection.setUseCaches(false);

        try {
            //Send request
            final DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(postDataBytes);
            wr.close();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int length;
            while ((length = connection.getInputStream().read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, length);
            }

            os.flush();

            return os.toByteArray();
        } finally {
            connection.disconnect();
        }
    }


    /**
     * Posts a JSON body and maps the reply onto valueTypeRef. Unknown JSON properties are ignored,
     * so extra server fields do not break parsing. Any exception, whether I/O, timeout or
     * malformed JSON, is logged and gives null.
     */
    protected <T> T getResponse(String url, String body, TypeReference valueTypeRef) {
        String error_message;
        T result = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Logger.d(TAG, "!!!!!getResponse HTTP start URL=" + url);

            byte[] response = postBody(url, body);
            Logger.d(TAG, "!!!!!getResponse HTTP end =" + response.length + " bytes");
            result = objectMapper.readValue(response, valueTypeRef);
        } catch (Exception e) {
            // getMessage can be null, for example for a NullPointerException, so the logger gets a
            // fixed text instead.
            error_message = e.getMessage();
            if (error_message == null)
                error_message = "NullPointerException";
            Logger.e(TAG, error_message);
            Logger.e(TAG, error_message, e);

        }

        return result;
    }

    /**
     * Picks the transport by isRtmp. The direct path form-posts params and parses the reply. The
     * other path goes through the native wrapper and waits for ResponseCallback. Both parse with
     * valueTypeRef and return null on any failure.
     */
    protected <T> T sendRequest(String url, Map<String, String> params, TypeReference valueTypeRef, boolean isRtmp) {
        String error_message;

        if (!isRtmp) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                Logger.d(TAG, "!!!!!getResponse HTTP start URL=" + url);
                byte[] response = postFormData(url, params);
                String responseText = new String(response);
                Logger.d(TAG, "!!!!!getResponse HTTP end =" + response.length + " bytes");
                // A reply carrying this text triggers a fresh register with the stored credentials
                // and a fixed version string. The current request is not repeated: the reply that
                // triggered the renewal is still parsed and returned below.
                if (responseText.contains("User is not logged in")) {
                    register(ZangiEngine2.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null), ZangiEngine2.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", null), "4.3.6");
                }
                return objectMapper.readValue(response, valueTypeRef);
            } catch (Exception e) {
                error_message = e.getMessage();
                if (error_message == null)
                    error_message = "NullPointerException";
                Logger.e(TAG, error_message);
                Logger.e(TAG, error_message, e);
            }
        } else {
            // Sent through the native wrapper; the answer arrives in ResponseCallback
            final String key = String.valueOf(nextRequestKey.incrementAndGet());
            // The key is taken before this try so the finally block can always remove it.
            try {
                // When the engine is offline, nothing is sent and null returns at once; the
                // finally block still runs, and removing the never-added key is harmless.
                if (!ZangiEngine2.getInstance().getConnectionService().isConnected()) {
                    Logger.d(TAG, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                    return null;
                }
                PendingResponse pr = new PendingResponse();
                // The wrapper gets the params as one JSON object of string fields, such as
                // {"number":"123"}, instead of a form body.
                String body = new ObjectMapper().writeValueAsString(params);
                // Registered before httpRequest is issued, so an answer that comes back
                // immediately still finds its entry.
                pendingRequests.put(key, pr);

                Logger.d(TAG, "!!!!!getResponse RTMP start URL=" + url);
                ZangiWrapper.httpRequest(key, url, body);
                synchronized (pr) {
                    // Waits at most 20 seconds. On timeout the response stays null and the method
                    // returns null; a wake-up before the answer is set goes back to waiting for
                    // the time that is left.
                    long deadline = System.currentTimeMillis() + 20000;
                    long remaining = 20000;
                    // answered is checked under pr's lock, and onPair sets it under the same lock,
                    // so an answer that lands before wait begins ends the loop instead of leaving
                    // it waiting for a notify already sent. With a reply after 5 seconds, wait
                    // returns, answered is true and the loop ends with 15 seconds unused.
                    while (!pr.answered && remaining > 0) {
                        pr.wait(remaining);
                        remaining = deadline - System.currentTimeMillis();
                    }
                }
                Logger.d(TAG, "!!!!!getResponse RTMP end");

                // Unlike the direct path, this mapper keeps Jackson's default of failing on
                // unknown properties, so a reply with extra fields throws and ends in null.
                ObjectMapper objectMapper = new ObjectMapper();
                // Null here means no answer in time, or an answer that was itself null.
                if (pr.response == null) {
                    return null;
                }

                return objectMapper.readValue(pr.response, valueTypeRef);
            } catch (Exception e) {
                error_message = e.getMessage();
                if (error_message == null)
                    error_message = "NullPointerException";
                Logger.e(TAG, error_message);
                Logger.e(TAG, error_message, e);
            } finally {
                // Runs on every exit, so an answer arriving after the timeout finds no entry in
                // onPair and is dropped.
                pendingRequests.remove(key);
            }
        }

        return null;
    }

    /**
     * Always sent directly, never through the wrapper. FEATURE_FLAG_11 picks the endpoint, and
     * only that branch adds an empty reseller field. sendRequest also calls this to renew a
     * session, passing the stored credentials.
     */
    public ServiceResult<LoginResultItem> register(String username, String password, String ver) {
        ServiceResult<LoginResultItem> retval = null;
        Map<String, String> params = new HashMap<>();
        params.put("password", password);
        params.put("version", ver);
        params.put("username", username);
        params.put("android", "1");

        if (FeatureFlags.FEATURE_FLAG_11) {
            String url = "https://services.voip.example/voipServices/v2/register3";

            params.put("reseller", "");

            retval = sendRequest(url, params, new TypeReference<ServiceResult<LoginResultItem>>() {}, false);

        } else {
            String url = "https://services.voip.example/voipServices/prefix/register/z";

            retval = sendRequest(url, params, new TypeReference<ServiceResult<LoginResultItem>>() {}, false);
        }

        return retval;
    }

    /**
     * Uses the same endpoint as blockContactsList but reads the body as an integer and turns it
     * into a flag. It returns null when sendRequest does; a non-null result keeps the server's
     * message and status.
     */
    public ServiceResult<Boolean> checkNumber2(List<String> cantacts, String action, boolean isRtmp) throws IOException {
        ServiceResult<Integer> tempServ;
        ServiceResult<Boolean> retval = null;
        Map<String, String> params = new HashMap<>();
        String url = "https://services.voip.example/voipServices/v2/blockcontacts";

        // The list goes as one JSON array string under a single form field, for example ["a","b"].
        params.put("contacts", new ObjectMapper().writeValueAsString(cantacts));
        params.put("action", action);
        tempServ = sendRequest(url, params, new TypeReference<ServiceResult<Integer>>() {}, isRtmp);

        if (tempServ != null) {
            retval = new ServiceResult<>();
            retval.setMessage(tempServ.getMessage());
            retval.setStatus(tempServ.getStatus());
            if (tempServ.getBody() != null) {
                // Only exactly 1 maps to true; 0 or any other number maps to false, and a missing
                // body leaves the flag unset.
                retval.setBody (tempServ.getBody() == 1);
            }
        }

        return retval;
    }


    public ServiceResult<String> addReseller(String reseller, boolean isRtmp) throws IOException {
        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        String url = "https://services.voip.example/voipServices/v2/addReseller";

        params.put("reseller", reseller);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }

    public ServiceResult<Boolean> chargeCard(String cardNumber, boolean isRtmp) throws IOException {
        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        String url = "https://services.voip.example/voipServices/v2/chargingCard";

        params.put("card", cardNumber);
        return sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, isRtmp);
    }
    public ServiceResult<List<String>> blockContactsList(List<String> cantacts, String action, boolean isRtmp) throws IOException {
        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        String url = "https://services.voip.example/voipServices/v2/blockcontacts";

        params.put("contacts", mapper.writeValueAsString(cantacts));
        params.put("action", action);
        return sendRequest(url, params, new TypeReference<ServiceResult<List<String>>>() {}, isRtmp);
    }

    /**
     * The number is appended to the path as given, and the form body is empty.
     */
    public ServiceResult<RateRequestItem> getPhoneRates(String number, boolean isRtmp) throws IOException {
        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        String url = "https://voip.example/rates/getPrices_Phone/" + number;

        return sendRequest(url, params, new TypeReference<ServiceResult<RateRequestItem>>() {}, isRtmp);
    }

    public ServiceResult<CallBackCallOutPriceName> getCallOutPrice(String number, boolean isRtmp) throws IOException {
        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        String url = "https://services.voip.example/voipServices/v2/getCallPrice";

        params.put("number", number);
        return sendRequest(url, params, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {}, isRtmp);
    }

    /**
     * The language goes into the path, and the country travels in the form body.
     */
    public ServiceResult<CountryPriceItem> getCountryRates(String country, String language,  boolean isRtmp) throws IOException {
        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        String url = "https://voip.example/rates/getPrices_PhoneCountry/" + language;

        params.put("country", country);
        return sendRequest(url, params, new TypeReference<ServiceResult<CountryPriceItem>>() {}, isRtmp);
    }

    public ServiceResult<Boolean> shareStickerToFacebook(String username, String action, String stId, String fbId,  boolean isRtmp) throws IOException {
        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        String url = "https://services.voip.example/voipServices/fb/stshare";

        params.put("username", username);
        params.put("action", action);
        params.put("stId", stId);
        params.put("fbId", fbId);
        return sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, isRtmp);
    }
    public ServiceResult<Boolean> shareToFacebook(List<ListItem> friends, ListItem user, String promotionId, boolean isRtmp) throws IOException {
        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        String url = "https://share.voip.example/voipServices/fb/share";

        params.put("friends", mapper.writeValueAsString(friends));
        params.put("user", mapper.writeValueAsString(user));
        params.put("promotionId", promotionId);
        return sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, isRtmp);
    }

    public ServiceResult<Boolean> isUserRegistered (String number, boolean isRtmp) {
        Map<String, String> params = new HashMap<>();
        String url = "https://services.voip.example/voipServices/v2/isuserregistered";

        params.put("number", number);
        return sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, isRtmp);
    }

    /**
     * Both branches send the same fields; FEATURE_FLAG_11 only changes the endpoint.
     */
    public ServiceResult<String> checkNumber(String username, String countryCodeKey, boolean isRtmp) {
        Map<String, String> params = new HashMap<>();
        ServiceResult<String> retval;
        params.put("countryCode", countryCodeKey);
        if (FeatureFlags.FEATURE_FLAG_11) {
            String url = "https://services.voip.example/voipServices/v2/checknumber/z";

            params.put("username", username);
            retval = sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
        } else {
            String url = "https://services.voip.example/voipServices/prefix/checknumber/z";

            params.put("username", username);
            retval = sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
        }
        return retval;
    }
    /**
     * The list field is the JSON form of 1, the text "1". If serialization fails, the error is
     * only printed and the request still goes out with whatever fields were already set.
     */
    public ServiceResult<List<String>> checkNumbers(List<String> contacts, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/checkNumbers/z";

        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        try {
            params.put("contacts", mapper.writeValueAsString(contacts));
            params.put("list", mapper.writeValueAsString(1));
        } catch (JsonProcessingException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return sendRequest(url, params, new TypeReference<ServiceResult<List<String>>>() {}, isRtmp);
    }
    /**
     * phoneNumberKey must not be null, since its length is read. When it is empty, the password
     * field is left out rather than sent blank.
     */
    public ServiceResult<String> setVerifyCode(String countryCodeKey, String phoneNumberKey, String textfield, boolean isRtmp) {
        Map<String, String> params = new HashMap<>();
        params.put("username", countryCodeKey);
        if (phoneNumberKey.length() != 0) {
            params.put("password", phoneNumberKey);
        }

        params.put("verifycode", textfield);

        if (FeatureFlags.FEATURE_FLAG_11) {
            String url = "https://services.voip.example/voipServices/v2/setverify/z";

            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
        } else {
            String url = "https://services.voip.example/voipServices/prefix/setverify/z";

            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
        }
    }

    /**
     * Same field rules as setVerifyCode, sent to the call-verification endpoints.
     */
    public ServiceResult<String> setVerifyCallCode(String countryCodeKey, String phoneNumberKey, String textfield, boolean isRtmp) {
        Map<String, String> params = new HashMap<>();
        params.put("username", countryCodeKey);
        if (phoneNumberKey.length() != 0) {
            params.put("password", phoneNumberKey);
        }

        params.put("verifycode", textfield);

        if (FeatureFlags.FEATURE_FLAG_11) {
            String url = "https://services.voip.example/voipServices/v2/setverifycall";

            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
        } else {
            String url = "https://services.voip.example/voipServices/prefix/setverifycall";

            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);

        }

    }

    public ServiceResult<List<Integer>> getMyStickers(boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/getmystickers";

        Map<String, String> params = new HashMap<>();
        return sendRequest(url, params, new TypeReference<ServiceResult<List<Integer>>>() {}, isRtmp);
    }

    /**
     * Same endpoint as getStickerPackageForLanguage, plus a tab field.
     */
    public ServiceResult<StickersServiceResultItem> getStickerPackageByCountry(String tab, String osVirsion, String language, String country, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/packagebycountryvirus";

        Map<String, String> params = new HashMap<>();
        params.put("language", language);
        params.put("country", country);
        params.put("tab", tab);
        params.put("os", osVirsion);

        return sendRequest(url, params, new TypeReference<ServiceResult<StickersServiceResultItem>>() {}, isRtmp);
    }

    public ServiceResult<StickersServiceResultItem> getStickerPackageForLanguage(String language, String country, String os, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/packagebycountryvirus";

        Map<String, String> params = new HashMap<>();
        params.put("language", language);
        params.put("country", country);
        params.put("os", os);
        return sendRequest(url, params, new TypeReference<ServiceResult<StickersServiceResultItem>>() {}, isRtmp);
    }

    public ServiceResult<List<String>> getStickersCountries(boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/getStickersCountry";

        Map<String, String> params = new HashMap<>();
        return sendRequest(url, params, new TypeReference<ServiceResult<List<String>>>() {}, isRtmp);
    }

    public ServiceResult<StickerListItem> getStickerList(String localId, String language, boolean isRtmp, String os) {
        String url = "https://services.voip.example/voipServices/v2/getpackage";

        Map<String, String> params = new HashMap<>();
        params.put("stickerPackageId", localId);
        params.put("language", language);
        params.put("os", os);
        return sendRequest(url, params, new TypeReference<ServiceResult<StickerListItem>>() {}, isRtmp);
    }

    public ServiceResult<Boolean> getPaymentsByBucket(String bucketId, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/androidpayments";

        Map<String, String> params = new HashMap<>();
        params.put("bucketId", bucketId);
        return sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, isRtmp);
    }

    public ServiceResult<String> sendSms(String to, String msg, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/sendsms";

        Map<String, String> params = new HashMap<>();
        params.put("to", to);
        params.put("message", msg);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }

    public ServiceResult<Boolean> editProfile(String fName, String lName, String img, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/profileEdit";

        Map<String, String> params = new HashMap<>();
        params.put("fName", fName);
        params.put("lName", lName);
        params.put("img", img);
        return sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, isRtmp);
    }

    public ServiceResult<UserProfileObject> getProfile(String name, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/profileGet";

        Map<String, String> params = new HashMap<>();
        params.put("username", name);
        return sendRequest(url, params, new TypeReference<ServiceResult<UserProfileObject>>() {}, isRtmp);
    }

    public ServiceResult<Boolean> rateUser(boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/rateuser";

        Map<String, String> params = new HashMap<>();
        return sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, isRtmp);
    }

    public ServiceResult<String> getUserMining(boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/getUserMining";

        Map<String, String> params = new HashMap<>();
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }

    public ServiceResult<String> deleteRoamingNumber(String countryCode, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/deleteroamingnumberiso";

        Map<String, String> params = new HashMap<>();
        params.put("country", countryCode);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }

    /**
     * The whole roaming entry goes as one JSON string under roamingNumber.
     */
    public ServiceResult<String> editRoamingNumber(ZangiRoamingNumber model, boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/editroamingnumberiso";

        Map<String, String> params = new HashMap<>();
        final ObjectMapper mapper = new ObjectMapper();
        params.put("roamingNumber", mapper.writeValueAsString(model));
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }

    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingList(boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/getroaminglistiso";

        Map<String, String> params = new HashMap<>();
        return sendRequest(url, params, new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {}, isRtmp);
    }

    public ServiceResult<String> setRoamingActive(String countryCode, boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/setroamingactiveiso";

        Map<String, String> params = new HashMap<>();
        params.put("country", countryCode);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }

    /**
     * Sends the collection as a raw JSON array body through getResponse rather than as form
     * fields, so there is no wrapper option. Only serializing the contacts can throw; request
     * failures come back as null.
     */
    public ServiceResult<ZangiContactsSet> importContacts(Collection<ZangiContact> contacts) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/importcontacts";

        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(contacts);
        return getResponse(url, json, new TypeReference<ServiceResult<ZangiContactsSet>>() {});
    }

    /**
     * Same JSON-body route as importContacts, with a reply parsed as a list of contacts.
     */
    public ServiceResult<List<ZangiContact>> addContacts(Collection<ZangiContact> contacts) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/addcontacts";

        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(contacts);
        return getResponse(url, json, new TypeReference<ServiceResult<List<ZangiContact>>>() {});
    }

    /**
     * The ids go as a JSON array string in the contacts field.
     */
    public ServiceResult<Boolean> deleteContacts(Collection<Long> contactsZangiId, boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/deletecontacts";

        Map<String, String> params = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(contactsZangiId);
        params.put("contacts", json);
        return sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, isRtmp);
    }

    /**
     * Same JSON-body route as addContacts, against the update endpoint.
     */
    public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> contacts) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/updatecontacts";

        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(contacts);
        return getResponse(url, json, new TypeReference<ServiceResult<List<ZangiContact>>>() {});
    }

    public ServiceResult<ZangiContactsSet> getContactsDiff(long lastSync, boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/diffcontacts2";

        Map<String, String> params = new HashMap<>();
        // The key comes from FeatureFlags.LAST_SYNC_TIME; the value is lastSync written in
        // decimal.
        params.put(FeatureFlags.LAST_SYNC_TIME, String.valueOf(lastSync));
        return sendRequest(url, params, new TypeReference<ServiceResult<ZangiContactsSet>>() {}, isRtmp);
    }

    public ServiceResult<String> addToFavorite(ZangiContact contact, boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/addtofavorite2";

        Map<String, String> params = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(contact);
        params.put("contact", json);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }

    public ServiceResult<ZangiUserBalance> getUserBalance(boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/getuserbalance";

        Map<String, String> params = new HashMap<>();
        return sendRequest(url, params, new TypeReference<ServiceResult<ZangiUserBalance>>() {}, false);
    }
    /**
     * The fields are the same for both flag branches; only the endpoint changes.
     */
    public ServiceResult<String> getVerifyCode(String countryCode, String phoneNumber, boolean isRtmp) {
        Map<String, String> params = new HashMap<>();
        params.put("username", countryCode);
        params.put("language", phoneNumber);
        params.put("android", "1");

        if (FeatureFlags.FEATURE_FLAG_11) {
            String url = "https://services.voip.example/voipServices/v2/getverify2";

            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
        } else {
            String url = "https://services.voip.example/voipServices/prefix/getverify/z";

            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
        }
    }

    /**
     * Adds audio to getVerifyCode's fields and uses the same endpoints.
     */
    public ServiceResult<String> getVerifyCodeWithAudio(String countryCode, String phoneNumber, String audio, boolean isRtmp) {
        Map<String, String> params = new HashMap<>();
        params.put("username", countryCode);
        params.put("language", phoneNumber);
        params.put("audio", audio);
        params.put("android", "1");
        if (FeatureFlags.FEATURE_FLAG_11) {
            String url = "https://services.voip.example/voipServices/v2/getverify2";

            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
        } else {
            String url = "https://services.voip.example/voipServices/prefix/getverify/z";

            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
        }
    }

    public ServiceResult<String> requestCallback(String calleeNumber, boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/callback";

        Map<String, String> params = new HashMap<>();
        params.put("callee", calleeNumber);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }


    public ServiceResult<Map<String, String>> getSettings(String app, boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/settings";

        Map<String, String> params = new HashMap<>();
        params.put("version", app);
        return sendRequest(url, params, new TypeReference<ServiceResult<Map<String, String>>>() {}, isRtmp);
    }


    public ServiceResult<Map<String, String>> getLocation(boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/location2";

        Map<String, String> params = new HashMap<>();
        return sendRequest(url, params, new TypeReference<ServiceResult<Map<String, String>>>() {}, isRtmp);
    }

    public ServiceResult<Map<String, String>> getText(String textId, String language, boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/text";

        Map<String, String> params = new HashMap<>();

        params.put("textId", textId);
        params.put("language", language);
        return sendRequest(url, params, new TypeReference<ServiceResult<Map<String, String>>>() {}, isRtmp);
    }

    /**
     * The credentials travel in the form body along with the scanned code.
     */
    public ServiceResult<String> loginWithQrCode(String qrCode, String phoneNumber, String password, boolean isRtmp) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/qr";

        Map<String, String> params = new HashMap<>();

        params.put("qrcode", qrCode);
        params.put("username", phoneNumber);
        params.put("password", password);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }

    /**
     * Always sent directly; android is sent as the text "true".
     */
    public ServiceResult<String> registerPushNotification(String deviceId, String ver, String osVersion) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/registerpushnotification";

        Map<String, String> params = new HashMap<>();
        Logger.d(TAG, "registerPushNotification");
        params.put("deviceID", deviceId);
        params.put("android", "true");
        params.put("version", ver);
        params.put("osVersion", osVersion);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, false);
    }

    public ServiceResult<String> unRegisterPushNotification(String deviceId, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/unregistrpushnotification";

        Map<String, String> params = new HashMap<>();
        Logger.d(TAG, "unRegisterPushNotification");
        params.put("deviceID", deviceId);
        params.put("android", "true");
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {}, isRtmp);
    }

    /**
     * On signing out: the account no longer counts as joined.
     */
    public ServiceResult<Boolean> setUserJoin() throws IOException {
        return setUserJoin(false);
    }

    /**
     * Always goes through the native wrapper, so it returns null when the engine is not connected
     * or no answer arrives within 20 seconds.
     */
    public ServiceResult<Boolean> setUserJoin(boolean isTrue) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/setusersettings";

        Map<String, String> params = new HashMap<>();
        // The flag is sent as "1" or "0".
        params.put("join", isTrue ? "1" : "0");
        ServiceResult<Boolean> r = sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, true);
        return r;
    }

    /**
     * Also wrapper-only. amount and currency are sent together or not at all: if either is null,
     * both are left out.
     */
    public ServiceResult<Boolean> verifyAndroidPurchase(String packageName, String productId, String token, String amount, String currency) throws IOException {
        String url = "https://services.voip.example/voipServices/v2/androidPurchases";

        Map<String, String> params = new HashMap<>();
        params.put("packageName", packageName);
        params.put("productId", productId);
        params.put("token", token);
        if (amount != null && currency != null) {
            params.put("amount", amount);
            params.put("currency", currency);

        }
        ServiceResult<Boolean> r = sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, true);
        return r;
    }
    /**
     * A direct form POST with no fields; the account is identified only by the Authorization
     * header.
     */
    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        String url = "https://services.voip.example/voipServices/v2/checkPurchasesLimit";

        Map<String, String> params = new HashMap<>();
        ServiceResult<Boolean> r = sendRequest(url, params, new TypeReference<ServiceResult<Boolean>>() {}, false);
        return r;
    }

    public ServiceResult<String> getStripeKey() {
        String url = "https://services.voip.example/voipServices/v2/stripeKey";

        Logger.d(TAG, "getStripeKey");
        Map<String, String> params = new HashMap<>();
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * amount is sent as its decimal text, so 500 becomes "500".
     */
    public ServiceResult<String> makeStripePayment(String stripeToken, long amount) {
        String url = "https://services.voip.example/voipServices/v2/stripePayment";

        Logger.d(TAG, "makeStripePayment");
        Map<String, String> params = new HashMap<>();
        params.put("token", stripeToken);
        params.put("amount", String.valueOf(amount));
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    public ServiceResult<String> deleteAccount(String userName) {
        String url = "https://services.voip.example/voipServices/v2/deleteUser";

        Logger.d(TAG, "deleteAccount");
        Map<String, String> params = new HashMap<>();
        params.put("user", userName);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    public ServiceResult<String> addCreditAfterInvite(String credit, String currency, String code, String lang, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/addCredit";

        Logger.d(TAG, "addCreditAfterInvite");
        Map<String, String> params = new HashMap<>();
        params.put("amount", credit);
        params.put("currency", currency);
        params.put("code", code);
        params.put("description", lang);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {
        }, isRtmp);
    }

    /**
     * bucketName, method and fileName go out as bucket, method and path.
     */
    public ServiceResult<String> getSignedUrl(String bucketName, String method, String fileName, boolean isRtmp) {
        String url = "https://services.voip.example/voipServices/v2/getSignedUrl";

        Map<String, String> params = new HashMap<>();

        params.put("bucket", bucketName);
        params.put("method", method);
        params.put("path", fileName);
        return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {
        }, isRtmp);
    }



    /**
     * A per-request mailbox shared by the waiting sendRequest thread and ResponseCallback. Its
     * fields are written, and the wait happens, under its own monitor.
     */
    static class PendingResponse {
        public String response = null;
        /**
         * Set together with response, so a null answer can be told apart from no answer. It also
         * lets the waiter stop even if notifyAll ran before it started waiting.
         */
        public boolean answered = false;
    }

    /**
     * Registered with the native wrapper by the constructor; receives each answer as an id and
     * body pair.
     */
    static class ResponseCallback implements PairCallback {

        @Override
        public void onPair(String id, String response) {
            // Removing rather than reading means each id is answered at most once. A second
            // answer, or one for a request that already timed out, finds nothing and is ignored.
            PendingResponse pr = pendingRequests.remove(id);
            if (pr != null) {
                synchronized (pr) {
                    pr.response = response;
                    // The flag and the response are both set under the lock before notifyAll, so
                    // the woken waiter sees both.
                    pr.answered = true;
                    pr.notifyAll();
                }
            }
        }

    }


}
