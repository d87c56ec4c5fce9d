/*
 * Encrypts strings with AES and Base64-encodes the result, using a key and an output slot that are
 * both static and shared by every caller. setKey must run before encrypt, which writes its text,
 * or null on any failure, into the shared slot that callers read back through getLastEncrypted.
 */
package com.zalrebex.zangj.smiley;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class AesHelper {

    private static String lastEncrypted;
    private static byte[] keyBytes;
    private static SecretKeySpec key;

    public static void setKey(String myKey)
    {
        try {
            // The key is the raw UTF-8 bytes of the string, so AES needs it to come to 16, 24 or
            // 32 bytes; any other length makes cipher.init in encrypt throw, which leaves null in
            // the slot.
            keyBytes = myKey.getBytes("UTF-8");
            key = new SecretKeySpec(keyBytes, "AES");
        }
        catch (UnsupportedEncodingException e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static String getLastEncrypted() {
        return lastEncrypted;
    }

    public static void setLastEncrypted(String lastEncrypted) {
        AesHelper.lastEncrypted = lastEncrypted;
    }

    // The result is stored and read through getLastEncrypted(); this method always returns null.
    public static String encrypt(String data)
    {
        try {
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS5 padding rounds the ciphertext up to a multiple of 16 bytes, so a 5-byte input
            // gives 16 bytes, which is 24 Base64 characters; NO_WRAP keeps it on one line.
            setLastEncrypted(
                    new String(
                            Base64.encode(
                                    cipher.doFinal(data.getBytes("UTF-8")),
                                    Base64.NO_WRAP),
                            "UTF-8")
            );
        } catch (Exception e) {
            System.out.println("Error while encrypting: " + e.toString());
            // Clearing the slot on failure stops a caller from reading the previous call's result
            // as this one's.
            setLastEncrypted(null);
        }
        return null;
    }
}
