package com.zalrebex.zangj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.screens.settings.more.settings.FullScreenImageFragment;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

/**
 * The profile picture full screen (its intent carries the picture's keys to
 * FullScreenImageFragment); its menu deletes the picture, which the caller does on the result.
 */
public class ProfileImageActivity extends AppModeNotifierActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FullScreenImageFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.string.delete_photo, Menu.NONE, R.string.delete_photo);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.delete_photo) {
            setResult(RESULT_OK, new Intent().putExtra("delete", "delete"));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
