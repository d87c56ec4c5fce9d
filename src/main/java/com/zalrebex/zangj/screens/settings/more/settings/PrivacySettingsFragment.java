/*
 * Manages privacy toggles for online status, typing and seen indicators, opens the block list and
 * handles account deletion. Each toggle is backed by a contact store key. Tapping a row flips its
 * switch and stores the value, and the switch's own change listener also stores it and, for online
 * status, publishes presence again. Account deletion runs as a chain: a confirmation dialog, a
 * permission request and a background server call. On success a local logout wipes preferences,
 * notifications, session, engine, database and app folder, then restarts the main activity and
 * kills the process.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.HashUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.contacts.PrefKeys;
import com.zalrebex.zangj.core.database2.ZangiDatabase;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.smiley.ProgressHelper;

import java.io.File;

public class PrivacySettingsFragment extends BaseScreenFragment {

    private static final String logTag = PrivacySettingsFragment.class.getCanonicalName();

    private SwitchCompat onlineStatusSwitch;

    private SwitchCompat typingSwitch;

    private SwitchCompat seenSwitch;


    public PrivacySettingsFragment() {
        setNumber(logTag);
        setCurrentScreen(ScreenId.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privicy_settings_fragment, container, false);

        RelativeLayout onlineLayout = (RelativeLayout) view.findViewById(R.id.on_line_status);
        RelativeLayout typingLayout = (RelativeLayout) view.findViewById(R.id.typing_layout);
        RelativeLayout seenLayout = (RelativeLayout) view.findViewById(R.id.seen_layout);
        RelativeLayout blockedListLayout = (RelativeLayout) view.findViewById(R.id.block_list);
        RelativeLayout deleteAccountList = (RelativeLayout) view.findViewById(R.id.delete_account_list);

        onlineStatusSwitch = (SwitchCompat) view.findViewById(R.id.check_box_on_line_status);
        typingSwitch = (SwitchCompat) view.findViewById(R.id.check_box_typing);
        seenSwitch = (SwitchCompat) view.findViewById(R.id.check_box_seen);

        // Typing and online status fall back to the preferences value, and then to true, when the
        // contact store has no entry, while seen falls back straight to true.
        typingSwitch.setChecked( getContactStore().getBoolean("SHOW_TYPING", getPreferences().getBoolean("SHOW_TYPING", true)));
        onlineStatusSwitch.setChecked(getContactStore().getBoolean("SHOW_ONLINE_STATUS", getPreferences().getBoolean("SHOW_ONLINE_STATUS", true)));
        seenSwitch.setChecked(getContactStore().getBoolean("SHOW_SEEN", true));

        onlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires the switch's change listener below, so this handler and that
                // listener both write the key and publish presence.
                if (onlineStatusSwitch.isChecked()) {
                    onlineStatusSwitch.setChecked(false);
                    getContactStore().putString("SHOW_ONLINE_STATUS", String.valueOf(false));
                    ZangiEngine.getInstance2().getPresenceManager().publishStatus();
                } else {
                    onlineStatusSwitch.setChecked(true);
                    getContactStore().putString("SHOW_ONLINE_STATUS", String.valueOf(true));
                    ZangiEngine.getInstance2().getPresenceManager().publishStatus();
                }
            }
        });

        typingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with online status, setChecked triggers the typing listener, which stores the
                // same value again.
                if (typingSwitch.isChecked()) {
                    typingSwitch.setChecked(false);
                    getContactStore().putString("SHOW_TYPING", String.valueOf(false));
                } else {
                    typingSwitch.setChecked(true);
                    getContactStore().putString("SHOW_TYPING", String.valueOf(true));
                }
            }
        });

        seenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seenSwitch.isChecked()) {
                    seenSwitch.setChecked(false);
                    getContactStore().putString("SHOW_SEEN", String.valueOf(false));
                } else {
                    seenSwitch.setChecked(true);
                    getContactStore().putString("SHOW_SEEN", String.valueOf(true));
                }
            }
        });


        // It handles changes made on the switch itself as well as those coming from the row
        // handler, and it publishes presence after each one.
        onlineStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getContactStore().putString("SHOW_ONLINE_STATUS", String.valueOf(isChecked));
                ZangiEngine.getInstance2().getPresenceManager().publishStatus();
            }
        });


        typingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getContactStore().putString("SHOW_TYPING", String.valueOf(isChecked));
            }
        });

        seenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getContactStore().putString("SHOW_SEEN", String.valueOf(isChecked));
            }
        });

        blockedListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().openScreen(BlockListFragment.class);
            }
        });

        deleteAccountList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAccountDialog();
            }
        });
        return view;
    }

    private void showDeleteAccountDialog() {
        AlertDialog.Builder builder = DialogHelper.createBuilder(getContext());
        builder.setTitle(R.string.are_you_sure);
        // The dialog can't be cancelled, so it closes only through its buttons.
        builder.setMessage(R.string.delete_account_alert_msg)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.delete)
                        .toUpperCase(), (dialog, id) -> {
                            // Deletes right away when the permission is already granted, otherwise after the request succeeds
                            boolean alreadyGranted = PermissionManager.requestPermissionWithFlag(getActivity(),
                                    1007, true, (permissions, allGranted) -> {
                                        // This callback runs only after the request completes, and
                                        // a denial deletes nothing.
                                        if (allGranted) {
                                            deleteAccount();
                                        }
                                    });

                            if(alreadyGranted) {
                                deleteAccount();
                            }
                        })
                .setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), (dialog, id) -> dialog
                        .cancel());

        AlertDialog alert = builder.create();

        alert.show();

        // The dialog is sized after show() to 330 dp wide and to the height of its content.
        alert.getWindow().setLayout(DimensionUtils.dpToPx(330), WindowManager.LayoutParams.WRAP_CONTENT);

        DialogHelper.replaceCurrentDialog(alert);
    }

    private void deleteAccount() {

        // The progress is shown on the calling thread before the network call starts on the shared
        // thread pool.
        ProgressHelper.showProgress(getActivity(), getContext().getResources().getString(R.string.deleting_account),"",true);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // This runs off the main thread, and a null result is handled the same way as a failed
            // one.
            ServiceResult<String> result = ZangiHttpClient.getInstance().deleteAccount(getUsername());
            if (result != null && result.isOk()) {
                logoutAndRestart();
            }else {

                // The toast is posted to the main handler because this code runs on a pool thread.
                ZangiApplication.getMainHandler().post(() ->
                        showToastResource(getActivity(), R.string.not_connected_system_error));
            }
            // This runs after either branch on the pool thread. On success logoutAndRestart has
            // only started its task, so the progress may close while the cleanup is still running.
            ProgressHelper.dismissProgress();
        });

    }
    private void logoutAndRestart() {
        // Both values are taken here, before the task runs, because preferences are cleared in
        // doInBackground, and regId defaults to empty when none is stored.
        String regId = BaseScreenFragment.getPreferences().getString(PrefKeys.REGISTRATION_ID, "");
        String dbName = HashUtils.getHashDatabaseName("zangi") + ".db";

        // The task runs on the application's main task executor, and onPreExecute only calls
        // super.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // The order matters. Push unregistration uses the regId captured earlier, and the
                // engine is stopped before its database file and the app folder are deleted. A
                // failure in the remote logout steps does not skip the local cleanup, and since
                // exceptions are caught, onPostExecute still runs.
                try {
                    // If the social logout throws, the push unregistration after it in this block
                    // is skipped.
                    ZangiMainApplication.callFacebookLogout(getActivity());

                    ZangiHttpClient.getInstance().unRegisterPushNotification(regId, false);
                } catch (Exception e) {
                    Logger.error(logTag, "Error" + e.getMessage());
                }
                try {
                    // The local cleanup has its own try block, and a step that throws skips every
                    // step after it in this block.
                    MainZangiActivity.getArguments().clear();

                    BaseScreenFragment.getPreferences().clear();

                    ((ZangiEngine) ZangiEngine.getInstance2()).cancelAllNotifications();

                    ZangiHttpClient.getInstance().clearSession();

                    ZangiEngine.getInstance2().stopEngine();

                    ZangiDatabase.deleteDatabaseFile(getActivity(), dbName);

                    File isrFolder = new File(StoragePaths.APP_FOLDER);

                    FileUtils.deleteRecursive(isrFolder);
                } catch (Exception e) {
                    Logger.error(logTag, "Error" + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Static flags on MainZangiActivity are set to first-login and not-handled before
                // the restart.
                MainZangiActivity.firstLogin = true;
                MainZangiActivity.actionHandled = false;

                ZangiEngine.getInstance2().setActivity(null);

                Intent intent = new Intent(ZangiApplication.getContext(), MainZangiActivity.class);
                // CLEAR_TASK together with NEW_TASK starts the main activity in a fresh task with
                // the old activities removed, since CLEAR_TASK takes effect only with NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ZangiMainApplication.getContext().startActivity(intent);
                // Killing the process after requesting the start means in-memory state, such as
                // the engine singleton, does not carry over into the new launch.
                Process.killProcess(Process.myPid());
                return;
            }
        }.executeOnExecutor(ZangiApplication.getMainTaskExecutor());
    }
}
