/*
 * Shows a countdown in a TextView: the platform timer calls onTick each interval with the
 * remaining time and onFinish once at the end, after which the subclass hook receives the owner
 * object given to the constructor.
 */
package com.zalrebex.zangj;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalrebex.zangj.core.contacts.Logger;

abstract public class ZangiCountDownTimer extends CountDownTimer {
    private String timerFormat;
    private TextView textView;
    private Object owner;

    public ZangiCountDownTimer(Object owner, long millisInFuture, long countDownInterval, TextView tv, String format) {
        super(millisInFuture, countDownInterval);
        this.textView = tv;
        this.timerFormat = format;
        this.owner = owner;
    }

    @Override
    public void onFinish() {
        // With a format such as "Resend in %s" the final text becomes "Resend in 00:00"; with no
        // format it is just 00:00.
        String text = timerFormat == null ? "00:00" : String.format(timerFormat, "00:00");
        textView.setText(text);
        Logger.debug("TIMER_TEXT = ", textView.getText().toString());
        onCountdownFinished(owner);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Whole seconds by integer division and without timerFormat: 4,999 ms left shows "4".
        textView.setText(String.valueOf(millisUntilFinished / 1000));
        Logger.debug("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = " + textView.getText().toString());
        Logger.debug("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = millisUntilFinished / 1000 = " + millisUntilFinished / 1000);
    }

    public abstract void onCountdownFinished(Object owner);

}
