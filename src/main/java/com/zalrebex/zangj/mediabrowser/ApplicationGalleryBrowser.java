/*
 * Pages through the shared media of the chat named by the "message_jid" extra, and opens on the
 * message whose id equals "message_id". The static sInstance points at this screen from onCreate
 * until onDestroy, where the adapter is also released.
 */
package com.zalrebex.zangj.mediabrowser;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.adapter.MediaPagerAdapter;
import com.zalrebex.zangj.core.enums.MediaFilterType;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.loaders.StickerLoader;

import java.util.Collections;
import java.util.List;

/**
 * Pages through the photos and videos of one chat ("message_jid"), opened at "message_id"; with
 * "reverse_order" the newest comes first, as in the shared-media grid.
 */
public class ApplicationGalleryBrowser extends Activity {
    public static Activity sInstance;
    private MediaPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        List<ZangiMessage> messages = ZangiEngine2.getInstance().getAccountService()
                .getSharedMessages(getIntent().getStringExtra("message_jid"), "", MediaFilterType.MEDIA);
        // The order is reversed before the adapter is built and before the id search, so that
        // search positions match the pager's pages.
        if (getIntent().getBooleanExtra("reverse_order", false)) {
            Collections.reverse(messages);
        }
        ViewPager pager = new ViewPager(this);
        adapter = new MediaPagerAdapter(this, messages, pager);
        // Pictures are decoded from their files, as stickers are.
        adapter.setListener(new StickerLoader(this));
        pager.setAdapter(adapter);
        String messageId = getIntent().getStringExtra("message_id");
        // The loop has no break, so if several messages shared the id the last match wins. With no
        // match, the pager stays on the first page.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(messageId)) {
                pager.setCurrentItem(i, false);
            }
        }
        setContentView(pager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.release();
        // Only the instance that set the field clears it, so a newer screen opened before an older
        // one is destroyed stays referenced.
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
