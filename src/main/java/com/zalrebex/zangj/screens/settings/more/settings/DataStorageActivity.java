/*
 * Shows the data and storage screen built by DataStorageActivityUi and keeps its keep-media and
 * cache-size rows current. The keep-media period is stored as a long under one key of the
 * connection service; picking a new one stores it, updates the row's text and makes showCacheSize
 * run the live-duration check before summing the sizes again. The cache-usage screen is the single
 * cacheFragment instance, and back removes it, makes the container views visible and recomputes
 * the total, so deletions made there show in the row.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.LiveDuration;
import com.zalrebex.zangj.core.model.sms.info.ConversationSize;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.StorageOptionsDialog;

import org.jetbrains.anko.AnkoContextKt;

import java.util.Arrays;
import java.util.List;

/**
 * Data and storage: the rows of DataStorageActivityUi (autosave, keep media, cache usage); the
 * cache usage row shows CacheFragment in their place until back is pressed.
 */
public class DataStorageActivity extends AppModeNotifierActivity implements StorageOptionsDialog.ItemClickDelegate {
    private static final String TAG = DataStorageActivity.class.getSimpleName();
    /**
     * Key of the stored keep-media period; keepMediaDialog reads it and onItemClick writes it.
     */
    private static final String KEEP_MEDIA_KEY = "LIVE_DURATION_SETTINGS";

    private DataStorageActivityUi ui;
    /**
     * One instance for the activity's life, so onBackPressed can check whether it is added.
     */
    private final CacheFragment cacheFragment = new CacheFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new DataStorageActivityUi(this);
        AnkoContextKt.setContentView(ui, this);
        // First read without the keep-media check, only to fill the cache usage row.
        showCacheSize(false);
    }

    public CacheFragment getCacheFragment() {
        return cacheFragment;
    }

    public void replaceFragment(int containerId, Fragment fragment) {
        // commit schedules the transaction, so the fragment is not yet added at the moment this
        // returns.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    public void keepMediaDialog() {
        try {
            // With nothing stored yet, FOREVER's value is the setting the dialog starts from.
            long current = ZangiEngine2.getInstance().getConnectionService().getLong(KEEP_MEDIA_KEY, LiveDuration.KeepMediaEnums.FOREVER.getValue());
            DialogHelper.showCacheSettingsDialog(this, current, StorageOptionsDialog.DialogType.DATA_STORAGE_TIME, this);
        } catch (Throwable e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * A period picked by its title, in KeepMediaEnums' order: stored, shown, and the media older
     * than it removed.
     */
    @Override
    public void onItemClick(String item) {
        List<String> titles = Arrays.asList(getString(R.string.three_days), getString(R.string.one_week), getString(R.string.one_month), getString(R.string.forever));
        // The title's index selects the enum constant, so the titles list must stay in the enum's
        // order; the one-week title gives index 1, the second constant.
        ZangiEngine2.getInstance().getConnectionService().putLong(KEEP_MEDIA_KEY, LiveDuration.KeepMediaEnums.values()[titles.indexOf(item)].getValue());
        ui.getKeepMediaMode().setText(item);
        // true makes showCacheSize run the live-duration check before it recomputes the total.
        showCacheSize(true);
    }

    @Override
    public void onSelectionsChanged(List<String> selections) {
    }

    /**
     * In the background (after the keep-media check when asked): the total of the chats' media
     * sizes into the cache usage row.
     */
    private void showCacheSize(final boolean checkLiveDurations) {
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                if (checkLiveDurations) {
                    // Runs before summing, so the total counts only what is left after the check.
                    LiveDuration.checkLiveDurationTimes();
                }
                final long total = ConversationSize.getTotalSize(ConversationSize.getList());
                ZangiApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted back to the main thread, where the size takes the progress view's
                        // place.
                        ui.getCacheSize().setText(ContactUtils.formatSize(total));
                        ui.getCacheSize().setVisibility(View.VISIBLE);
                        ui.getCacheProgress().setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While the cache screen is shown, back closes it instead of the activity.
        if (cacheFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(cacheFragment).commit();
            ui.getContainerViews().setVisibility(View.VISIBLE);
            // Read again because media may have been deleted in the cache screen.
            showCacheSize(false);
        } else {
            super.onBackPressed();
        }
    }
}
