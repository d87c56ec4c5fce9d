/*
 * Drives phone-number sign-up against the shared ZangiHttpClient: asking for a verification code
 * (audio or not), checking it, and registering or logging in with a number and password. Each
 * public request goes through run(), which calls onPreExecute, runs the HTTP call on the app's
 * executor and posts the result back to onPostExecute through the main handler.
 * registerWithVerifyCode chains the pin check and the register in one background task. A
 * successful register stores the number, password and country details in the engine's
 * ConfigurationService.
 */
package com.zalrebex.zangj.core.manager.impl;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.callbacks.RegistrationCallback;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.transfer.ConfigurationService;
import com.zalrebex.zangj.core.transfer.RegistrationService;
import com.zalrebex.zangj.smiley.CountryCodes;

import java.util.concurrent.Callable;

/**
 * Registration with the app's server, through its HTTP client.
 */
public class RegistrationManager implements RegistrationService {
    /**
     * Created eagerly when the class loads, so every caller shares one instance.
     */
    private static final RegistrationManager INSTANCE = new RegistrationManager();

    public static RegistrationManager getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isEnabled() {
        return ZangiHttpClient.getInstance().start();
    }

    @Override
    public boolean isRetained() {
        return ZangiHttpClient.getInstance().stop();
    }

    @Override
    public void getVerify(final String number, final String language, final boolean audio, RegistrationCallback callback) {
        run(callback, () -> audio ? ZangiHttpClient.getInstance().getVerifyCodeWithAudio(number, language, "1", false)
                : ZangiHttpClient.getInstance().getVerifyCode(number, language, false));
    }

    @Override
    public void checkVerifyCode(final String number, final String pin, final boolean audio, RegistrationCallback callback) {
        // Only checks the pin: unlike registerWithVerifyCode, it neither registers nor stores
        // credentials.
        run(callback, () -> setVerify(number, "", pin, audio));
    }

    @Override
    public void registerWithVerifyCode(final String number, final String password, final String pin, final boolean audio, RegistrationCallback callback) {
        run(callback, () -> {
            ServiceResult<?> result = setVerify(number, password, pin, audio);
            // Register is tried only after an ok verification; a null or failed verification
            // result goes to the callback as it is.
            return result == null || !result.isOk() ? result : register(number, password);
        });
    }

    @Override
    public void login(final String number, final String password, RegistrationCallback callback) {
        run(callback, () -> register(number, password));
    }

    private ServiceResult<String> setVerify(String number, String password, String pin, boolean audio) {
        return audio ? ZangiHttpClient.getInstance().setVerifyCallCode(number, password, pin, false)
                : ZangiHttpClient.getInstance().setVerifyCode(number, password, pin, false);
    }

    private ServiceResult<?> register(String number, String password) {
        // A null or failed result skips the block below, so the stored identity stays as it was.
        ServiceResult<?> result = ZangiHttpClient.getInstance().register(number, password, "4.3.6");
        if (result != null && result.isOk()) {
            ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", number, true);
            ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", password, true);
            storeCountry(ContactUtils.getCountryCode());
        }
        return result;
    }

    /**
     * The country of the registered number (its region): its calling code, and its name as
     * CountryCodes names it, preselect the user's own country in the sticker store and a new contact.
     */
    private static void storeCountry(String iso) {
        ConfigurationService config = ZangiEngine2.getInstance().getConfigurationService();
        config.putString("IDENTITY_COUNTRY_ISO.com.beint.zangj.core.c.b", iso, true);
        // The calling code comes from libphonenumber; for example "AM" stores "374", and an
        // unknown region stores "0".
        config.putString("IDENTITY_ZIP_CODE.com.beint.zangj.core.c.b", String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso)), true);
        // The loop has no break, so with several matching entries the last name wins; with none,
        // the stored name is left unchanged.
        for (CountryCodes.CountryEntry entry : CountryCodes.getInstance().getCountries()) {
            if (entry.iso.equals(iso)) {
                config.putString("IDENTITY_COUNTRY_NAME.com.beint.zangj.core.c.b", entry.countryName, true);
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, the request on the app's executor.
     */
    private void run(final RegistrationCallback callback, final Callable<ServiceResult<?>> request) {
        // Runs on the calling thread before the request is queued.
        callback.onPreExecute();
        ZangiApplication.getMainExecutorService().execute(() -> {
            // Starts as null, so a thrown exception still leads to onPostExecute, with null.
            ServiceResult<?> result = null;
            try {
                result = request.call();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // Copied to a final local so the posted lambda can capture it.
            final ServiceResult<?> answer = result;
            ZangiApplication.getMainHandler().post(() -> callback.onPostExecute(answer));
        });
    }
}
