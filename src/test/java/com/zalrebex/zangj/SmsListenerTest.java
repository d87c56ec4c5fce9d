/*
 * Builds a raw SMS-DELIVER PDU around a body, broadcasts it as a received SMS, and reads back what
 * the app rebroadcast. That is a pin broadcast when the body yields a code, and a generic SMS
 * broadcast carrying the text. handedOn flattens both into one ordered list and writes pins as
 * "pin <code>".
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zalrebex.zangj.core.contacts.ZangiConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** J3: each incoming SMS is handed on inside the app, and the code of a zangi verification SMS too. */
@RunWith(RobolectricTestRunner.class)
public class SmsListenerTest {

    /** A GSM SMS-DELIVER PDU from +37491000001 with the body in UCS-2. */
    private static byte[] pdu(String body) {
        // UCS-2 body with two bytes per character; for example, "Meet at 1830" (12 characters)
        // gives 24 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed 20-byte header ends with the user-data length, which is the body's byte count,
        // such as 24 for the example above. It fits in one byte only while the body is at most 127
        // characters.
        pdu.write(new byte[] {0x00, 0x04, 0x0B, (byte) 0x91, 0x73, (byte) 0x94, 0x01, 0x00, 0x00, (byte) 0xF1, 0x00, 0x08,
                0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) text.length}, 0, 20);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /** The texts handed on as generic SMS and the pins taken, in the order they were sent. */
    private static List<String> handedOn(String body) {
        // Cleared first so broadcasts from an earlier call are not counted again.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu(body)});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Delivers the SMS broadcast and anything the receiver posts in turn.
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.zalrebex.zangj.pin_from_sms_receiver".equals(sent.getAction())) {
                out.add("pin " + sent.getStringExtra(ZangiConstants.PIN_CODE_FROM_SMS_ACTION));
            } else if ("com.zalrebex.zangj.generic_sms_receiver".equals(sent.getAction())) {
                out.add(sent.getStringExtra("com.zalrebex.zangj.generic_sms_text"));
            }
        }
        return out;
    }

    @Test
    public void theCodeOfAZangiSmsIsTakenAndTheTextHandedOn() {
        // The pin broadcast comes before the generic one.
        assertEquals(List.of("pin 4821", "Your Zangi code: 4821."), handedOn("Your Zangi code: 4821."));
    }

    @Test
    public void otherMessagesAndLongerNumbersGiveNoPin() {
        // Neither a four-digit number without the word zangi nor a five-digit number after it
        // gives a pin; only the text is handed on.
        assertEquals(List.of("Meet at 1830"), handedOn("Meet at 1830"));
        assertEquals(List.of("zangi order 12345"), handedOn("zangi order 12345"));
    }
}
