/*
 * Routes requests to open a screen to activities, always launching them from the application
 * context. HomeActivity and ConversationFragment each get their own activity and launch flags.
 * Every other class is hosted in BaseFragmentActivity, with the class passed under the
 * "FragmentName" extra. After each launch, startScreenWithFlag and startScreen record the class's
 * canonical name in a four-slot screen history through showMessage; getStringById reads that
 * history and finishScreen pops it. The gallery methods request permission code 1007 first, then
 * either launch at once or launch from the permission callback once it is granted.
 */
package com.zalrebex.zangj.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TimingLogger;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.manager.impl.ManagerBase;
import com.zalrebex.zangj.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.ConversationActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.zalrebex.zangj.screens.SharedMediaFragmentActivity;
import com.zalrebex.zangj.screens.sms.ConversationFragment;
import com.zalrebex.zangj.screens.sms.TakePhotoActivity;
import com.zalrebex.zangj.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangj.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangj.screens.sms.gallery.model.GalleryDestination;
import com.zalrebex.zangj.ui.ScreenNavigator;

public class AppNavigator extends ManagerBase implements ScreenNavigator {

    private static final String LOG_TAG = AppNavigator.class.getCanonicalName();

    /**
     * -1 means the history is empty; otherwise it is the slot of the newest entry in screenStack.
     */
    private int screenIndex = -1;
    /**
     * Fixed four slots reused as a ring, so the fifth pushed name overwrites the oldest one.
     */
    private String[] screenStack = new String[]{null, null, null, null};

    @Override
    public boolean start() {
        Logger.info(LOG_TAG, "starting...");
        // Resets the history so a restarted manager begins empty, as if nothing had been shown.
        screenIndex = -1;
        screenStack = new String[]{null, null, null, null};
        return true;
    }

    @Override
    public boolean stop() {
        Logger.info(LOG_TAG, "stopping...");
        return true;
    }

    @Override
    public boolean isActive() {
        // Delegates to handleBundle with no extras, so calling this launches the calling screen,
        // and the result reports whether that launch threw.
        return handleBundle(null);
    }

    @Override
    public boolean handleBundle(Bundle bundle) {
        boolean result = true;
        // Built against the application context rather than an activity, so FLAG_ACTIVITY_NEW_TASK
        // below is required for startActivity to accept it.
        Intent contactIntent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
        try {
            contactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no live HomeActivity, the calling screen is started without a home screen
            // behind it, and this keeps it out of the recent-apps list.
            if(HomeActivity.getInstance() == null) {
                contactIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            // CLEAR_TOP reuses a CallingFragmentActivity already in the task and removes the
            // activities above it, instead of stacking a second call screen.
            contactIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (bundle != null) {
                contactIntent.putExtras(bundle);
            }
            Logger.debug(LOG_TAG, "!!!!!showCallScreen ");
            ZangiApplication.getContext().startActivity(contactIntent);
        } catch (Exception e) {
            result = false;
            Logger.info(LOG_TAG, e.getMessage(), e);
        }

        return result;
    }

    @Override
    public boolean isScreenOpen(Class<?> screenName) {
        // Launches the given class through startScreenWithFlag with an intent that carries no
        // extras; the true result only means no exception escaped.
        return startScreenWithFlag(screenName, new Intent(ZangiApplication.getContext(), BaseFragmentActivity.class), null, false);
    }

    @Override
    public boolean hasPermission(String screenName) {
        try {
            // The name must be a fully qualified class name; one that cannot be resolved is logged
            // and yields false instead of launching.
            Class<?> screen = Class.forName(screenName);
            return startScreenWithFlag(screen, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), null, false);
        } catch (ClassNotFoundException e) {
            Logger.warn(LOG_TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean startScreenWithExtras(Class<?> fragment, Bundle bundle) {
        Intent intent = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
        intent.putExtras(bundle);
        // The bundle rides on a throwaway intent; startScreenWithFlag copies its extras and flags
        // onto the intent it really starts.
        return startScreenWithFlag(fragment, intent, null, false);
    }

    @Override
    public boolean startScreenWithFlag(Class<?> fragment, Intent data, Activity activity, Boolean isLeftAction) {
        boolean result = true;
        // TimingLogger writes its splits only when its tag is loggable at VERBOSE, so these
        // timings normally cost little and print nothing.
        TimingLogger timingLogger = new TimingLogger("AAA", "pf -> showFragment");
        timingLogger.addSplit("A");
        Logger.debug(LOG_TAG, "!!!!! Showing " + fragment);
        Logger.debug(LOG_TAG, "Current Screen!!!!!" + getStringById(0));
        Context context = ZangiApplication.getContext();
        Intent fragmentIntent;
        // The requested class picks the target activity: HomeActivity and ConversationFragment map
        // to dedicated activities, and anything else is hosted by BaseFragmentActivity.
        if (fragment.equals(HomeActivity.class)) {
            fragmentIntent = new Intent(context, HomeActivity.class);
            fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With no HomeActivity alive, it is started in a new task with the task cleared above
            // it. Otherwise the existing instance is brought forward rather than recreated.
            if (HomeActivity.getInstance() == null) {
                fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }

            if (BaseFragmentActivity.sInstance != null && HomeActivity.getInstance() != null) {
                Logger.debug(LOG_TAG, "BaseActivity finished!!!!!");
            }
        } else if (fragment.equals(ConversationFragment.class)) {
            timingLogger.addSplit("B");
            fragmentIntent = new Intent(context, ConversationActivity.class);
            fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // While a call screen exists, PREVIOUS_IS_TOP makes the conversation launch treat the
            // calling activity as the one on top.
            if (CallingFragmentActivity.getInstance() != null) {
                fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            }
        } else {
            fragmentIntent = new Intent(context, BaseFragmentActivity.class);
        }
        // Caller flags are merged only when the caller's intent has extras. ZANGI_ACTION is re-put
        // as an int, which Bundle.getInt reads as 0 when the key is absent.
        if (data.getExtras() != null) {
            fragmentIntent.putExtras(data.getExtras());
            fragmentIntent.addFlags(data.getFlags());
            fragmentIntent.putExtra(FeatureFlags.ZANGI_ACTION, data.getExtras().getInt(FeatureFlags.ZANGI_ACTION));
        }
        // The Class object travels as a Serializable extra, added after the caller's extras so it
        // wins over any same-named key.
        fragmentIntent.putExtra("com.zalrebex.zangj.FragmentName", fragment);

        Logger.debug(LOG_TAG, "Show fragment!!!!!" + fragment.getCanonicalName());
        // Needed on every path because the launch uses the application context; NO_ANIMATION
        // suppresses the transition.
        fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ZangiApplication.getContext().startActivity(fragmentIntent);
        // Records the screen only after startActivity returns, so a launch that throws leaves the
        // history unchanged.
        showMessage(fragment.getCanonicalName());

        timingLogger.dumpToLog();

        return result;
    }

    @Override
    public boolean startScreen(Class<?> fragment, Intent data, Activity activity) {
        boolean result = true;
        Context context = ZangiApplication.getContext();
        Intent fragmentIntent;
        if (fragment.equals(HomeActivity.class)) {
            fragmentIntent = new Intent(context, HomeActivity.class);
        } else if (fragment.equals(ConversationFragment.class)) {
            fragmentIntent = new Intent(context, ConversationActivity.class);

            // Opening a conversation first finishes the current chat activity. Only when one
            // exists does it also finish the photo and file-gallery screens layered over it.
            if (ScreenHolder.ChatNavigator.getActivity() != null) {
                ScreenHolder.ChatNavigator.getActivity().finish();

                if (TakePhotoActivity.getInstance() != null) {
                    TakePhotoActivity.getInstance().finish();
                }

                ZangiFileGalleryActivity.finishInstance();
            }

            // The gallery browser and shared-media screens are finished whether or not a chat
            // activity was open.
            if (ApplicationGalleryBrowser.sInstance != null) {
                ApplicationGalleryBrowser.sInstance.finish();
            }

            if (SharedMediaFragmentActivity.sInstance != null) {
                SharedMediaFragmentActivity.sInstance.finish();
            }

            fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        } else {
            fragmentIntent = new Intent(context, BaseFragmentActivity.class);
        }
        // Unlike startScreenWithFlag, this path neither re-puts ZANGI_ACTION nor adds
        // NO_ANIMATION.
        if (data.getExtras() != null) {
            fragmentIntent.putExtras(data.getExtras());
            fragmentIntent.addFlags(data.getFlags());
        }

        fragmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragmentIntent.putExtra("com.zalrebex.zangj.FragmentName", fragment);
        Logger.debug(LOG_TAG, "Show fragment!!!!!" + fragment.getCanonicalName());
        ZangiApplication.getContext().startActivity(fragmentIntent);
        showMessage(fragment.getCanonicalName());
        return result;
    }

    @Override
    public void postToUiThread(Runnable runnable) {
        // Runs the task on the engine's current activity; with none, the task is dropped after a
        // warning and never runs.
        if (ZangiEngine.getInstance().getCurrentActivity() != null) {
            ZangiEngine.getInstance().getCurrentActivity().runOnUiThread(runnable);
        } else {
            Logger.warn(this.getClass().getCanonicalName(), "No Main activity");
        }
    }

    @Override
    public void finishScreen() {
        // Pops the newest entry. Wrapping is not undone, so a pop at slot 0 empties the history
        // even when slots 1 to 3 still hold older names.
        if (screenIndex >= 0) {
            screenStack[screenIndex] = null;
            --screenIndex;
        }
    }

    // Pushes the screen name onto a small ring buffer unless it is already on top.
    @Override
    public void showMessage(String msg) {
        // Compares against the newest entry; an empty history yields "".
        String current = getStringById(0);
        if (current.equals(msg)) {
            return;
        }
        // Example: at slot 3, the index becomes 4 % 4 = 0, and the new name replaces whatever slot
        // 0 held.
        ++screenIndex;
        screenIndex %= screenStack.length;
        screenStack[screenIndex] = msg;
    }

    @Override
    public String getStringById(int id) {
        // For id > 0 this returns the entry id steps below the newest, e.g. slot 1 when
        // screenIndex is 2 and id is 1. Callers must keep id at most screenIndex.
        if (id > 0) {
            if (screenIndex >= 1) {
                return screenStack[screenIndex - id];
            }
            return "";
        }
        // With id 0 this is the newest entry, or "" when nothing has been recorded.
        if (screenIndex < 0) {
            return "";
        }
        return screenStack[screenIndex - id];
    }

    @Override
    public void openGallery(Activity activity, GalleryDestination destination, Bundle arguments) {
        // If the permission is already granted, the gallery launches at once. Otherwise the
        // callback launches it only when the user grants, and never on denial.
        if (PermissionManager.requestPermissionWithFlag(ZangiEngine.getInstance().getCurrentActivity(), 1007, true, (permission, resultCode) -> {
            if (resultCode) {
                activity.startActivity(buildGalleryIntent(activity, destination, arguments));
            }
        })) {
            // buildGalleryIntent checks permission 1007 again without a callback, so it sees the
            // same result that let this branch run.
            activity.startActivity(buildGalleryIntent(activity, destination, arguments));
        }
    }

    @Override
    public void openGallery(Activity activity, Bundle arguments) {
        // Same permission gate as above, but this opens the image editor instead of the file
        // gallery.
        if (PermissionManager.requestPermissionWithFlag(ZangiEngine.getInstance().getCurrentActivity(), 1007, true, (permission, resultCode) -> {
            if (resultCode) {
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (arguments != null) {
                    intent.putExtras(arguments);
                }
                activity.startActivity(intent);
            }
        })) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (arguments != null) {
                intent.putExtras(arguments);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public void openGallery(Activity activity, int requestCode, Bundle arguments) {
        // Image editor variant that reports back through onActivityResult with the caller's
        // requestCode, from both the immediate path and the callback path.
        if (PermissionManager.requestPermissionWithFlag(ZangiEngine.getInstance().getCurrentActivity(), 1007, true, (permission, resultCode) -> {
            if (resultCode) {
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (arguments != null) {
                    intent.putExtras(arguments);
                }
                activity.startActivityForResult(intent, requestCode);
            }
        })) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (arguments != null) {
                intent.putExtras(arguments);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void openGallery(Activity activity, GalleryDestination destination, int requestCode, Bundle arguments) {
        // No permission callback here: if permission 1007 is not granted yet, the intent is null
        // and nothing starts.
        Intent intent = buildGalleryIntent(activity, destination, arguments);
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void openGalleryFromFragment(Fragment fragment, GalleryDestination destination, int requestCode, Bundle arguments) {
        // Started through the fragment, so the result is delivered to that fragment's
        // onActivityResult rather than only to the host activity.
        Intent intent = buildGalleryIntent(fragment.getActivity(), destination, arguments);
        if (intent != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    private Intent buildGalleryIntent(Activity activity, GalleryDestination destination, Bundle arguments) {
        Intent intent = null;
        // The permission is checked against the engine's current activity, not against the
        // activity passed in; this returns null when not granted.
        if (PermissionManager.requestPermissionWithFlag(ZangiEngine.getInstance().getCurrentActivity(), 1007, true, null)) {
            intent = new Intent(activity, ZangiFileGalleryActivity.class);
            // The arguments are merged after the destination, so an argument under
            // "DESTINATION_ENUM_KEY" replaces it.
            intent.putExtra("DESTINATION_ENUM_KEY", destination);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (arguments != null) {
                intent.putExtras(arguments);
            }
        }

        return intent;
    }

}
