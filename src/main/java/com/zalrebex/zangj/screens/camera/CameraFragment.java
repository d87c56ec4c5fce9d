/*
 * Builds a screen with a text field and a Done button. Done sends the typed code to the HTTP
 * client's QR login on the shared executor, together with the account username and password read
 * from the configuration service. Back on the UI thread, the activity finishes on success; on any
 * failure a toast appears and the screen stays.
 */
package com.zalrebex.zangj.screens.camera;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.transfer.ConfigurationService;

import java.io.IOException;

/**
 * Stand-in for the camera's QR code scanner (no camera or barcode decoder here): the code the Web
 * Desk shows is typed in, and signs the Web Desk in with the account's number and password. The
 * screen closes once the server takes it.
 */
public class CameraFragment extends Fragment {
    private static final String TAG = CameraFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built in code; no layout resource is inflated.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText code = new EditText(getActivity());
        layout.addView(code);
        Button done = new Button(getActivity());
        done.setText(R.string.done_btn);
        // The code is read when Done is tapped, not when the screen is built.
        done.setOnClickListener(v -> login(code.getText().toString()));
        layout.addView(done);
        return layout;
    }

    private void login(final String qrCode) {
        // The activity is captured on the UI thread before the background work starts, since
        // getActivity() returns null once the fragment is detached.
        final Activity activity = getActivity();
        final ConfigurationService settings = ZangiEngine.getInstance().getConfigurationService();
        ZangiApplication.getMainExecutorService().execute(() -> {
            ServiceResult<String> result = null;
            try {
                // The network request runs on the executor because Android refuses network calls
                // on the main thread.
                result = ZangiHttpClient.getInstance().loginWithQrCode(qrCode,
                        settings.getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null),
                        settings.getString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", null), false);
            } catch (IOException e) {
                // An IOException leaves result null, which counts as a failure below.
                Logger.warning(TAG, "web desk login failed", e);
            }
            final boolean ok = result != null && result.isOk();
            // Both finish() and the toast touch the UI, so they are posted back to the main
            // thread.
            activity.runOnUiThread(() -> {
                if (ok) {
                    activity.finish();
                } else {
                    Toast.makeText(activity, R.string.not_connected_system_error, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
