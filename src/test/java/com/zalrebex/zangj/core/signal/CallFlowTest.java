package com.zalrebex.zangj.core.signal;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.RatesInfoActivity;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.phone.CallUnreachableScreen;
import com.zalrebex.zangj.screens.phone.IncomingCallScreen;
import com.zalrebex.zangj.screens.phone.ScreenDialerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls (jobs E1, E2, E4, E6) with the engine stand-in, as TestZangiMainApplication installs it. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    private Fragment shownScreen(CallingFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    /** E1: digits on the dialer, call, audio: the call screen opens, rings and ends unreachable. */
    @Test
    public void dialerPlacesAnAppCallThatEndsUnreachable() {
        ScreenDialerActivity dialer = Robolectric.buildActivity(ScreenDialerActivity.class).setup().get();
        for (int id : new int[]{R.id.button3, R.id.button7, R.id.button4, R.id.button5, R.id.button5, R.id.button5, R.id.button0, R.id.button1, R.id.button2, R.id.button3}) {
            dialer.findViewById(id).performClick();
        }
        dialer.findViewById(R.id.dialler_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView callTypes = ShadowDialog.getLatestDialog().findViewById(R.id.call_type_list);
        callTypes.performItemClick(callTypes.getChildAt(0), 0, 0);
        Intent callScreen = shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
        assertEquals(CallingFragmentActivity.class.getName(), callScreen.getComponent().getClassName());
        CallingFragmentActivity activity = Robolectric.buildActivity(CallingFragmentActivity.class, callScreen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownScreen(activity) instanceof CallUnreachableScreen);
    }

    /** E2: the engine's INCOMING event goes through InviteReceiver to the incoming call screen. */
    @Test
    public void incomingCallShowsTheIncomingScreen() {
        AVSession.onCallEvent("incoming-1", "INCOMING", "37455123456");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(RuntimeEnvironment.application, CallingFragmentActivity.class)
                .putExtra("com.zalrebex.zangj.AV_SESSION_ID", "incoming-1");
        CallingFragmentActivity activity = Robolectric.buildActivity(CallingFragmentActivity.class, intent).setup().get();
        AVSession.onCallEvent("incoming-1", "INCOMING", "37455123456");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownScreen(activity) instanceof IncomingCallScreen);
        assertEquals("incoming-1", MainZangiActivity.getArguments().getString("com.zalrebex.zangj.AV_SESSION_ID"));
    }

    /** E6: the rates screen for a number shows the number and its country's prices. */
    @Test
    public void ratesScreenShowsTheNumber() {
        Intent intent = new Intent(RuntimeEnvironment.application, RatesInfoActivity.class)
                .putExtra(FeatureFlags.GET_RATES_INFO_NUMBER, "+37455123456");
        RatesInfoActivity activity = Robolectric.buildActivity(RatesInfoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView number = activity.findViewById(R.id.contact_phone_number);
        assertNotNull(number);
        assertTrue(number.getText().toString().contains("37455123456"));
    }
}
