/*
 * Pages through a list of chat messages in a ViewPager, showing image messages as zoomable images
 * and video messages as a thumbnail with a play button. Images load through the ImageLoader passed
 * to setListener, which has to be set before any page is created. Tapping play records that page's
 * surface and container by position and builds one shared VideoPlayer and a VideoControllerView.
 * It also registers this adapter as the surface callback. surfaceCreated then prepares the player
 * asynchronously, and onPrepared sizes the surface, shows the controller and starts playback. The
 * controller drives playback back through this adapter's PlayerControl methods.
 */
package com.zalrebex.zangj.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.extended.VideoControllerView;
import com.zalrebex.zangj.extended.VideoPlayer;
import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.screens.sms.TouchImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class MediaPagerAdapter extends PagerAdapter implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback,
        VideoControllerView.PlayerControl {
    private static final String TAG = MediaPagerAdapter.class.getCanonicalName();
    String spacer = " ";
    /**
     * A single space means nothing is pending; getItemPosition compares message ids with this
     * value and resets it to a space after the first match.
     */
    String pendingMessageId = " ";
    private List<ZangiMessage> messages;
    /**
     * Both maps are keyed by page position, filled only by a play tap and read back through the
     * pager's current item.
     */
    private HashMap<Integer, FrameLayout> containers = new HashMap<Integer, FrameLayout>();
    private HashMap<Integer, SurfaceView> surfaces = new HashMap<Integer, SurfaceView>();
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * At most one player exists at a time; each play tap releases the previous one before creating
     * a new one.
     */
    private VideoPlayer videoPlayer;
    private ImageView thumbnail;
    private Button playButton;
    private ImageLoader listener;
    private final ViewPager pager;
    private VideoControllerView controller;

    public MediaPagerAdapter(Activity activity, List<ZangiMessage> messages, ViewPager pager) {
        super();
        this.messages = messages;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pager = pager;
    }

    public void setListener(ImageLoader listener) {
        this.listener = listener;
    }

    /**
     * Returns null when no video has been started on the pager's current page, or after release
     * has cleared the map.
     */
    private FrameLayout getCurrentContainer() {
        return containers.get(pager.getCurrentItem());
    }

    private SurfaceView getCurrentSurface() {
        return surfaces.get(pager.getCurrentItem());
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * Swaps the list reference, then runs this class's notifyDataSetChanged, which also resizes
     * the current video surface when one is playing.
     */
    public void updateMessages(List<ZangiMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Nulls the player and clears both maps before dropping activity, so a later
     * notifyDataSetChanged finds no current surface or player and skips the resize that needs
     * activity.
     */
    public void release() {
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        containers.clear();
        surfaces.clear();
        activity = null;
        pager.clearDisappearingChildren();
        pager.removeAllViews();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The page kind is chosen by getMsgTypeOrdinal: 1 builds an image page, 2 a video page,
        // and for any other value nothing is added and null is returned.
        final ZangiMessage message = messages.get(position);
        View itemView = null;
        if (message.getMsgTypeOrdinal() == 1) {
            itemView = inflater.inflate(R.layout.image_zoom_layout, null);
            TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.imageView);
            // An incoming message with a negative status shows only its thumbnail; every other
            // image message loads its full file.
            if (message.isIncoming() && message.getMsgStatus() < 0) {
                Logger.d(TAG, "OPENED THUMBNAIL");
                listener.loadImage(message.getThumbPath(), imageView, R.drawable.deletet_file);
            } else {
                Logger.d(TAG, "OPENED FULL IMAGE");
                listener.loadImage(message.getFilePath(), imageView, R.drawable.deletet_file);
            }

            // Building an image page resets any video currently playing.
            if (isPlaying()) {
                videoPlayer.reset();
            }
            ((ViewPager) container).addView(itemView, 0);

        } else if (message.getMsgTypeOrdinal() == 2) {
            // thumbnail and playButton are fields, so they hold the views of the most recently
            // instantiated video page until play is tapped. With neighbouring pages preloaded, that
            // may not be the page on screen.
            final View videoView = inflater.inflate(R.layout.activity_video_player, null);
            videoView.findViewById(R.id.video_container);
            thumbnail = (ImageView) videoView.findViewById(R.id.thumbnail_image);
            playButton = (Button) videoView.findViewById(R.id.play_button);
            // Both branches load the thumbnail path, so a video page always opens on its
            // thumbnail.
            if (message.isIncoming() && message.getMsgStatus() < 0) {
                listener.loadImage(message.getThumbPath(), thumbnail, R.drawable.deletet_file);
            } else {
                listener.loadImage(message.getThumbPath(), thumbnail, R.drawable.deletet_file);
            }

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback starts only for the same messages whose full image would be loaded:
                    // outgoing ones or those with a non-negative status; for the rest the tap does
                    // nothing.
                    if (!message.isIncoming() || message.getMsgStatus() >= 0) {
                        SurfaceView videoSurface = (SurfaceView) videoView.findViewById(R.id.videoSurface);
                        FrameLayout videoSurfaceContainer = (FrameLayout) videoView.findViewById(R.id.videoSurfaceContainer);
                        // The surface and container are stored under this page's position but read
                        // back through the pager's current item, so the lookups below return them
                        // only when this page is the current one.
                        surfaces.put(position, videoSurface);
                        containers.put(position, videoSurfaceContainer);
                        SurfaceHolder videoHolder = getCurrentSurface().getHolder();
                        controller = new VideoControllerView(activity);
                        controller.setAnchorView(getCurrentContainer());
                        getCurrentSurface().setVisibility(View.VISIBLE);
                        // thumbnail and playButton are re-pointed at this page's views, so the
                        // thumbnail hidden here and the button hidden in onPrepared belong to the
                        // page that was tapped.
                        thumbnail = (ImageView) videoView.findViewById(R.id.thumbnail_image);
                        playButton = (Button) v;
                        thumbnail.setVisibility(View.GONE);
                        // Through this callback surfaceCreated attaches the player to the surface
                        // and starts asynchronous preparation.
                        videoHolder.addCallback(MediaPagerAdapter.this);

                        if (videoPlayer != null) {
                            videoPlayer.release();
                        }
                        videoPlayer = new VideoPlayer();
                        try {
                            videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            videoPlayer.setDataSource(message.getFilePath());
                            videoPlayer.setOnPreparedListener(MediaPagerAdapter.this);
                            videoPlayer.setOnCompletionListener(MediaPagerAdapter.this);
                            videoPlayer.setOnErrorListener(MediaPagerAdapter.this);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        bindVideoTap(getCurrentSurface());
                    }
                }
            });
            ((ViewPager) container).addView(videoView);
            itemView = videoView;
        }
        return itemView;
    }

    /**
     * A tap on the surface shows whichever controller is held at that moment, which is the one
     * built by the latest play tap.
     */
    public void bindVideoTap(SurfaceView video) {
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.show();
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.d(TAG, "!!!!!destroyItem position=" + position);
        Logger.d(TAG, "Runtime.getRuntime().freeMemory()=" + Runtime.getRuntime().freeMemory());
        ImageView iv = (ImageView) ((ViewGroup) object).getChildAt(0);
        if (iv != null) {
            iv.getDrawable();
            iv.destroyDrawingCache();
            iv.getDrawable().setCallback(null);
        }
        pager.clearDisappearingChildren();
        ((View) object).destroyDrawingCache();
        if (iv != null) {
            ((ViewGroup) object).removeView(iv);
        }
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // Each object returned by instantiateItem is the page view itself, so identity comparison
        // is enough.
        return v == (View) obj;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (messages.get(position).getMsgTypeOrdinal() == 1 && isPlaying()) {
            videoPlayer.reset();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    @Override
    public void notifyDataSetChanged() {
        final SurfaceView current = getCurrentSurface();
        if (current != null && videoPlayer != null) {
            int vw = current.getWidth();
            int vh = current.getHeight();
            float videoWidth = videoPlayer.getVideoWidth();
            float videoHeight = videoPlayer.getVideoHeight();
            float wr = vw / videoWidth;
            float hr = vh / videoHeight;
            float videoProportion = videoWidth / videoHeight;
            ViewGroup.LayoutParams lp = current.getLayoutParams();
            int[] dimensions = getDisplaySize();
            int w = dimensions[0];
            int h = dimensions[1];
            // Fit the video inside the display while keeping its aspect ratio
            double scale;
            // The smaller of the two ratios wins. For a 1280x720 video in a 1080x1800 area,
            // w/videoWidth is 0.84375 and h/videoHeight is 2.5, so scale is 0.84375 and the
            // surface becomes 1080x607 after truncation.
            if ((w / videoWidth) >= (h / videoHeight)) {
                scale = h / videoHeight;
            } else {
                scale = w / videoWidth;
            }
            if (wr > hr) {
                lp.width = (int) (videoWidth * scale);
                lp.height = (int) (videoHeight * scale);
            } else {
                lp.width = (int) (videoWidth * scale);
                lp.height = (int) (videoHeight * scale);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(pendingMessageId)) {
                messages.get(i).setStatus(3);
                pendingMessageId = " ";
                return POSITION_NONE;
            }
        }
        return POSITION_UNCHANGED;
    }

    /**
     * Returns the display width and the height minus the status bar, and needs activity, so it
     * cannot run after release.
     */
    private int[] getDisplaySize() {
        Display displaymetrics = activity.getWindowManager().getDefaultDisplay();
        int[] size = new int[2];
        Point p = new Point();
        displaymetrics.getSize(p);
        size[0] = p.x;
        size[1] = p.y - getStatusBarHeight(activity);
        return size;
    }

    /**
     * Looks up the platform status_bar_height dimension by name through the application context;
     * getIdentifier returns 0 when the name is missing, leaving the height at 0.
     */
    private static int getStatusBarHeight(Activity activity) {
        int result = 0;

        Context context = ZangiMainApplication.getContext();
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        try {
            videoPlayer.setDisplay(surfaceholder);
            videoPlayer.prepareAsync();
        } catch (Throwable e) {
            Logger.error(TAG, "Can't play video!!!!!");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        controller.setMediaPlayer(this);
        playButton.setVisibility(View.GONE);
        controller.setAnchorView(getCurrentContainer());
        controller.show();
        notifyDataSetChanged();
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
        // completion listener.
        return false;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Unlike pause and isPlaying, this method and getDuration and seekTo forward with no null
        // check, so they expect a player to exist.
        return videoPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return videoPlayer.getDuration();

    }

    @Override
    public boolean isPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    public void seekTo(int i) {
        videoPlayer.seekTo(i);
    }

    @Override
    public void start() {
        // Needs both videoPlayer and controller, as they are when onPrepared calls it; the
        // controller then refreshes its play/pause state.
        videoPlayer.start();
        controller.updatePausePlay();
    }

    @Override
    public void toggleFullScreen() {
    }
}
