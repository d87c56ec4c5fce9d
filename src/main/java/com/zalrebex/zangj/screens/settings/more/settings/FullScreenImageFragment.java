/*
 * Shows a profile or file image full screen, zooming it out from the thumbnail rectangle passed in
 * the launching intent's extras and back into it. onCreateView reads the thumbnail bounds, picks
 * the image source and starts loading it. It then registers a broadcast receiver that reloads the
 * picture when a matching profile image update arrives. A one-shot pre-draw listener turns the
 * thumbnail bounds into the start offset and scale that startZoomInAnimation and animateOut both
 * use. The receiver registered in onCreateView is unregistered in onDestroy, so the two must stay
 * paired.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.screens.BaseScreenFragment;

import java.io.File;
import java.io.IOException;

public class FullScreenImageFragment extends BaseScreenFragment {

    private ImageView fullScreenImage;
    private int thumbnailTop;
    private int thumbnailLeft;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private int offsetX;
    private int offsetY;
    private float scaleStartX;
    private float scaleStartY;
    private BroadcastReceiver imageUpdateReceiver;
    private ColorDrawable background;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_full_screen_image_fragment, container, false);
        fullScreenImage = (ImageView) view.findViewById(R.id.full_screen_image);
        // The bounds are read with getInt, so a missing key gives 0 and the zoom then starts from
        // the screen origin with zero size.
        final Bundle extras = getActivity().getIntent().getExtras();
        thumbnailTop = extras.getInt("top");
        thumbnailLeft = extras.getInt("left");
        thumbnailWidth = extras.getInt("width");
        thumbnailHeight = extras.getInt("height");
        // The background is opaque black, and its own alpha is animated rather than the view's, so
        // the image stays fully opaque while the backdrop fades.
        background = new ColorDrawable(0xff000000);
        view.setBackgroundDrawable(background);
        String profileImageKey = getActivity().getIntent().getStringExtra("com.zalrebex.zangj.PROFILE_IMAGE_KEY");
        final String fileUid = getActivity().getIntent().getStringExtra("FiledUid");
        final Long contactExtId = getActivity().getIntent().getLongExtra("com.zalrebex.zangj.PROFILE_CONTACT_EXT_ID", 0);
        // A file UID takes priority. Otherwise the contact is found by profile image key, or by
        // external contact ID (0 when absent), and in that case the key comes from the contact's
        // suffix so the receiver below can match updates.
        if (fileUid == null) {
            ZangiContact contact;
            if (profileImageKey != null) {
                contact = getContactImporter().getContact(profileImageKey);
            } else {
                contact = getContactImporter().getContactByExtId(contactExtId);
                if (contact != null) {
                    profileImageKey = contact.getPpUriSuffix();
                } else {
                    getActivity().finish();
                }
            }

            loadFullPhoto(contact, fullScreenImage, profileImageKey, false);
        } else {
            loadFullPhoto(null, fullScreenImage, fileUid, true);
        }
        // This final copy of the possibly reassigned key is needed because the anonymous receiver
        // can only capture effectively final locals.
        final String imageKey = profileImageKey;
        imageUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String image = intent.getStringExtra("com.zalrebex.zangj.PROFILE_FULL_IMAGE_KEY");
                if (image.equals(imageKey)) {
                    // On a match the picture is reloaded from image.png in the key's folder under
                    // the profile images folder and decoded scaled to the view's measured width.
                    String file = StoragePaths.PROFILE_IMAGES_FOLDER + image + "/" + "image.png";
                    Uri imageUri = Uri.fromFile(new File(file));
                    try {
                        Bitmap bitmap = FileUtils.decodeScaledBitmap(imageUri.getPath(), fullScreenImage
                                .getMeasuredWidth());
                        fullScreenImage.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        };
        getActivity().registerReceiver(imageUpdateReceiver, new IntentFilter("com.zalrebex.zangj.UPDATE_PROFILE_FULL_IMAGE"));
        fullScreenImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed first so the bounds are measured only once, on the first
                // frame after layout, when the view has its real size and screen position.
                fullScreenImage.getViewTreeObserver().removeOnPreDrawListener(this);
                int[] screenLocation = new int[2];
                fullScreenImage.getLocationOnScreen(screenLocation);
                // Example: a 200 px wide thumbnail at left 40 and an image 1000 px wide placed at
                // x 0 give offsetX 40 and scaleStartX 0.2.
                offsetX = thumbnailLeft - screenLocation[0];
                offsetY = thumbnailTop - screenLocation[1];
                scaleStartX = (float) thumbnailWidth / fullScreenImage.getWidth();
                scaleStartY = (float) thumbnailHeight / fullScreenImage.getHeight();
                // This is called before returning true, so the first drawn frame already shows the
                // image at the thumbnail's size and place.
                startZoomInAnimation();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(imageUpdateReceiver);
    }

    @TargetApi(16)
    public void animateOut(final Runnable endAction) {
        // withEndAction needs API 16, so older devices skip the animation and only run endAction.
        if (Build.VERSION.SDK_INT < 16) {
            endAction.run();
        } else {
            AccelerateInterpolator cubicEasingInterpolator = new AccelerateInterpolator();
            // The zoom is reversed back to the thumbnail bounds over 600 ms and then endAction
            // runs, while the background fades out in half that time.
            fullScreenImage.animate().setDuration(600).scaleX
                    (scaleStartX)
                    .scaleY(scaleStartY).translationX(offsetX).translationY(offsetY).setInterpolator(cubicEasingInterpolator).withEndAction(endAction);
            ObjectAnimator alpha = ObjectAnimator.ofInt(background, "alpha", 0);
            alpha.setDuration(300);
            alpha.start();
        }
    }

    public void startZoomInAnimation() {
        // A top-left pivot makes scaling shrink towards the view's top-left corner, so translating
        // by the offset puts that corner exactly on the thumbnail's corner.
        fullScreenImage.setPivotX(0);
        fullScreenImage.setPivotY(0);
        fullScreenImage.setScaleX(scaleStartX);
        fullScreenImage.setScaleY(scaleStartY);
        fullScreenImage.setTranslationX(offsetX);
        fullScreenImage.setTranslationY(offsetY);

        TimeInterpolator cubicEasingInterpolator = new AccelerateInterpolator();
        // The image grows to full size with no offset over 600 ms while the background fades from
        // transparent to opaque over the same time.
        fullScreenImage.animate().setDuration(600).scaleX(1.f).scaleY(1.f).translationX(0.f).translationY(0.f).setInterpolator(cubicEasingInterpolator);
        ObjectAnimator alpha = ObjectAnimator.ofInt(background, "alpha", 0, 255);
        alpha.setDuration(600);
        alpha.start();
    }

}
