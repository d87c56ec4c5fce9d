/*
 * Checks that AesHelper's output can be read back with the JDK's own cipher. Once a key is set,
 * the encrypted text comes from getLastEncrypted and is Base64-decoded. Decrypting it with the
 * same key must give back the original text.
 */
package com.zalrebex.zangj.smiley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AesHelperTest {

    @Test
    public void encryptedTextDecryptsWithTheSameKey() throws Exception {
        AesHelper.setKey("0123456789abcdef");
        // encrypt returns null here, and the ciphertext is read afterwards through
        // getLastEncrypted, so these calls must stay in this order.
        assertNull(AesHelper.encrypt("+37499000000 hello"));

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES"));
        byte[] plain = cipher.doFinal(Base64.decode(AesHelper.getLastEncrypted(), Base64.NO_WRAP));
        assertEquals("+37499000000 hello", new String(plain, "UTF-8"));
    }
}
