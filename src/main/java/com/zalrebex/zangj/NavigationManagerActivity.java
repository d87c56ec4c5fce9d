/*
 * Invisible trampoline activity that turns a notification tap into in-app navigation. If no home,
 * call or conversation screen exists, it sends its extras to NavigationManagerSplashActivity in a
 * fresh, cleared task. Otherwise handleAction reads the ZANGI_ACTION code and opens the contacts
 * tab, a chat or the recents tab, depending on which screens are alive. It finishes itself in
 * onPostResume either way, so it never stays in the back stack.
 */
package com.zalrebex.zangj;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.ZangiConstants;
import com.zalrebex.zangj.core.model.sms.MsgNotification;
import com.zalrebex.zangj.navigation.NavigationType;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.ConversationActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.zalrebex.zangj.screens.phone.VideoCallScreen;
import com.zalrebex.zangj.screens.sms.ConversationFragment;

public class NavigationManagerActivity extends Activity {
	private final static String TAG = NavigationManagerActivity.class.getCanonicalName();
	
	/**
	 * Codes read from the ZANGI_ACTION extra; handleAction acts only on 3, 4 and 7, and any other
	 * value falls through the switch and does nothing.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	public static final int ACTION_SHOW_AVSCREEN = 2;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "!!!!!onCreate");
	    super.onCreate(savedInstanceState);
		
		// The splash route is taken only when all three static screen instances are null, meaning
		// no app UI exists yet.
		if ((HomeActivity.getInstance() == null) &&
				(CallingFragmentActivity.getInstance() == null) &&
				(ScreenHolder.ChatNavigator.getConversationScreen() == null) ) {
			// No UI is running yet, so route through the splash activity
			new Handler().post(new Runnable() {
	            @Override
	            public void run() {
	            	Bundle extras = getIntent().getExtras();
	            	Intent intent = new Intent(ZangiApplication.getContext(), NavigationManagerSplashActivity.class);
	            	// NEW_TASK together with CLEAR_TASK makes the splash activity the root of a
	            	// fresh task and drops whatever was left in it.
	            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            	// The original extras, including the ZANGI_ACTION code, travel along so the
	            	// splash activity can run the same action.
	            	intent.putExtras(extras);
	            	startActivity(intent);
	            }
			});
		} else {
			handleAction(getIntent());
		}
    }
	
	private void handleAction(Intent intent) {
		Bundle extras = intent.getExtras();
		// Intents without extras, or without an action code, cause no navigation.
		if (extras == null || extras.get(ZangiConstants.ZANGI_ACTION) == null) {
			return;
		}
		Logger.d(TAG, "Action=" + extras.getInt(ZangiConstants.ZANGI_ACTION));
		
        switch (extras.getInt(ZangiConstants.ZANGI_ACTION)) {
			case ACTION_SHOW_CONTSHARE_SCREEN:
				// No navigation happens while a call screen exists, so the call stays in front.
				if (CallingFragmentActivity.getInstance() == null) {
					Intent launch;
					Class classToFind = HomeActivity.class;
					// The launching intent's own extras are changed and reused as the launch
					// extras; tab 2 is written both there and into MainZangiActivity's shared
					// arguments.
					Bundle args = getIntent().getExtras();
					
					args.putSerializable("com.zalrebex.zangj.NAVIGATION_TYPE", NavigationType.SHOW_CONTACT);
					args.putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 2);
					MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 2);
					launch = new Intent(ZangiConstants.CURRENT_TAB_ACTION);
					launch.putExtras(args);
					((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showActivity(classToFind, launch, null, false);
					
					
			    	((ZangiEngine) ZangiEngine.getInstance()).cancelContactNotification();
				} else {
					Logger.d(TAG, "has calling activity");
				}
				break;
				
			case ACTION_SHOW_SMS:
				// Jid of the notified conversation; it stays empty when the intent carries no
				// MsgNotification.
				MsgNotification unreadMsg = extras.getParcelable(ZangiConstants.UNREAD_MSG_ACTION);
				String jid = "";
				if (unreadMsg != null) {
					jid = unreadMsg.getJid();
				}
				
				boolean hideCallNotification = getIntent().getBooleanExtra(ZangiConstants.HIDE_CALL_NOTIFICATION_ACTION, false);  
				if (hideCallNotification) {
					((ZangiEngine) ZangiEngine.getInstance()).cancelNotifications();
				}
				
				// The chat target is chosen in this order: an open conversation screen in the
				// foreground reloads its data from this intent; a video call on screen gets a
				// broadcast to show the chat inside the call; a live home screen opens or switches
				// the conversation fragment; otherwise HomeActivity is launched on tab 0 with
				// SHOW_CHAT.
				if ((ScreenHolder.ChatNavigator.getConversationScreen() != null) && !ZangiEngine.getInstance().isInBackground() &&
						(ZangiEngine.getInstance().getCurrentActivity() instanceof ConversationActivity)) {
					ScreenHolder.ChatNavigator.prepareForChat();
					ScreenHolder.ChatNavigator.getConversationScreen().initChatDataFromIntent(intent);
					Logger.d(TAG, "!!!!!Start from calling chat");
				} else if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isActive) {
					ScreenHolder.ChatNavigator.prepareForChat();
					Logger.d(TAG, "!!!!!Start for video");
					sendBroadcast(new Intent(ZangiConstants.SHOW_CHAT_IN_VIDEO_CALL_ACTION).putExtra("com.zalrebex.zangj.c_jid", jid).putExtra("show", true));
				} else if (HomeActivity.getInstance() != null) {
					Bundle args = getIntent().getExtras();
					if (ScreenHolder.ChatNavigator.getConversationScreen() == null) {
						((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showFragment(ConversationFragment.class, args);
						Logger.d(TAG, "!!!!!Start home 1");
					} else if (!ScreenHolder.ChatNavigator.getCurrentConversation().getJid().equals(jid)) {
						if (!ScreenHolder.ChatNavigator.switchToConversation(jid)) {
							ScreenHolder.ChatNavigator.selectPosition(-1);
							((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showFragment(ConversationFragment.class, args);
						}
						Logger.d(TAG, "!!!!!Start home 2");
					} else {
						// The open conversation already has this jid: the selection is cleared and
						// the fragment is shown again.
						ScreenHolder.ChatNavigator.selectPosition(-1);
						((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showFragment(ConversationFragment.class, args);
					}
					Logger.d(TAG, "!!!!!Start home");
				} else {
					Intent launch;
					Class classToFind = HomeActivity.class;
					Bundle args = getIntent().getExtras();
					args.putSerializable("com.zalrebex.zangj.NAVIGATION_TYPE", NavigationType.SHOW_CHAT);
					Logger.d(TAG, "!!!!!Start direct");
					MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 0);
					launch = new Intent(ZangiConstants.CURRENT_TAB_ACTION);
					args.putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 0);
					launch.putExtras(args);
					((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showActivity(classToFind, launch, null, false);
				}
				break;
			case ACTION_SHOW_MISSED_CALL:
				// With no call screen, the home screen opens on tab 2 and a badge broadcast is
				// sent for the recents screen.
				if (CallingFragmentActivity.getInstance() == null) {
					showHomeScreen(2);
					ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.ScreenRecent.badge"));
				} else {
					Logger.d(TAG, "has calling activity");
				}
				break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d(TAG, "!!!!!onNewIntent");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "!!!!!onResume");
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// SDK_INT above 20 means API 21 or later, where finishAfterTransition is available; older
		// versions call plain finish.
		if (Build.VERSION.SDK_INT > 20) {
			finishAfterTransition();
        } else {
        	finish();
        }
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "!!!!!onDestroy");
	}
	
	/**
	 * The tab position is written both to the shared arguments and to the launch intent, and the
	 * current action code is forwarded so HomeActivity receives it; getIntent's extras are
	 * non-null here because handleAction already checked them.
	 */
	private void showHomeScreen(int position) {
		MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", position);
		Intent launch = new Intent(ZangiConstants.CURRENT_TAB_ACTION);
        launch.putExtra("com.zalrebex.zangj.CURRENT_TAB_POSITION", position);
    	launch.putExtra(ZangiConstants.ZANGI_ACTION, getIntent().getExtras().getInt(ZangiConstants.ZANGI_ACTION));
		((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showActivity(HomeActivity.class, launch, null, false);
	}
}
