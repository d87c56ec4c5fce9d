package com.zalrebex.zangj;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

/**
 * A sticker package's page: the package whose id the caller stored under
 * FeatureFlags.STICKER_BUCKET_ID, shown by the picture the store list downloaded for it.
 */
public class StickerMarketActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int packageId = ZangiEngine.getInstance2().getConnectionService().getInt(FeatureFlags.STICKER_BUCKET_ID, 0);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(BitmapFactory.decodeFile(getZangiStickerService().getLocalPath(packageId + FileUtils.getScreenDensityName(this))));
        setContentView(image);
        setTitle(R.string.stickers_store_text);
    }
}
