package com.zalrebex.zangj.screens;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalrebex.zangj.R;

/**
 * Sends the gift invitation to the chosen numbers through the device's SMS app, then closes.
 */
public class SendSmsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String numbers = getIntent().getStringExtra("com.zalrebex.zangj.NUMBERS_LIST_INVITE");
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(numbers.replace(',', ';'))));
        sms.putExtra("sms_body", getText(R.string.invitation_email_text));
        startActivity(sms);
        finish();
    }
}
