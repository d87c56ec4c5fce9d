/*
 * For every SMS_RECEIVED broadcast, decodes each PDU into a message. If the text contains the
 * checked keyword in any letter case, the first standalone 4-digit number is broadcast as a pin
 * code. Every non-null message body is also broadcast as generic SMS text. Both broadcasts are
 * limited to this app's package.
 */
package com.zalrebex.zangj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangj.core.contacts.ZangiConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {
  private SharedPreferences preferences;


  public void onReceive(Context context, Intent intent) {


    // Broadcasts with any other action are ignored.
    if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

      final Bundle bundle = intent.getExtras();
      

      // Any exception while decoding is swallowed, and the remaining PDUs in the broadcast are
      // skipped.
      try {

        if (bundle != null) {

          // "pdus" holds one raw PDU byte array for each message part.
          final Object[] pdusObj = (Object[]) bundle.get("pdus");

          for (int i = 0; i < pdusObj.length; i++) {

            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
            currentMessage.getOriginatingAddress();

            String message = currentMessage.getMessageBody();
            
            // Extract a 4-digit pin code from verification messages
            if(message != null && message.toLowerCase().contains("zangi")){
            	// \b\d{4}\b matches exactly four digits set off by word boundaries, so 12345 does
            	// not match. Example: in "Your code is 4821", m.start() is 13 and substring(13,
            	// 17) gives "4821".
            	Pattern p = Pattern.compile("\\b\\d{4}\\b");
            	Matcher m = p.matcher(message);
            	
            	if(m.find()) {
            		int start = m.start();
            		// Because the match is always four characters long, start + 4 equals m.end().
            		int end = start + 4;
            		String pincode = message.substring(start, end);
            		Intent ratesIntent = new Intent("com.zalrebex.zangj.pin_from_sms_receiver");
            		// setPackage delivers the pin only to receivers inside this app.
            		ratesIntent.setPackage(context.getPackageName());
            		ratesIntent.putExtra(ZangiConstants.PIN_CODE_FROM_SMS_ACTION, pincode);
            		context.sendBroadcast(ratesIntent);
            	}
            }
            
            // Sent for every message with a body, including those that also produced a pin.
            if(message != null) {
            	Intent genericSms = new Intent("com.zalrebex.zangj.generic_sms_receiver");
            	genericSms.setPackage(context.getPackageName());
        		genericSms.putExtra("com.zalrebex.zangj.generic_sms_text", message);
        		context.sendBroadcast(genericSms);
            }
            
          }
        }
      } catch (Exception e) {

      }
    }
  }
}
