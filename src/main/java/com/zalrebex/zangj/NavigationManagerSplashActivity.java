/*
 * Runs the same ZANGI_ACTION dispatch as NavigationManagerActivity on the extras that activity
 * forwards: contact sharing opens home on tab 2, a chat code opens the matching conversation, and
 * a missed call opens the recents tab. The dispatch runs from onResume, so it happens once the
 * main layout is set and the activity is in front. Screens are launched through the three-argument
 * showActivity form.
 */
package com.zalrebex.zangj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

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

/**
 * Fallback target used when no app screen was running. It shows the main layout, runs the
 * navigation action from onResume and finishes.
 */
public class NavigationManagerSplashActivity extends Activity {
	private final static String TAG = NavigationManagerSplashActivity.class.getCanonicalName();
	
	/**
	 * The values must match NavigationManagerActivity's codes, since its forwarded extras carry
	 * them.
	 */
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	
	private static final long delayTime = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "!!!!!onCreate");
	    super.onCreate(savedInstanceState);
		// This layout is visible only until onResume runs the action and finishes.
		setContentView(R.layout.main);
	}
	
	private void handleAction(Intent intent) {
		Bundle extras = intent.getExtras();
		// Nothing happens without extras or without an action code; onResume still finishes the
		// activity.
		if (extras == null || extras.get(ZangiConstants.ZANGI_ACTION) == null) {
			return;
		}
		Logger.d(TAG, "Action=" + extras.getInt(ZangiConstants.ZANGI_ACTION));
		
        switch (extras.getInt(ZangiConstants.ZANGI_ACTION)) {
			case ACTION_SHOW_CONTSHARE_SCREEN:
				// Navigation is skipped while a call screen exists.
				if (CallingFragmentActivity.getInstance() == null) {
					Intent launch;
					Class classToFind = HomeActivity.class;
					// The intent's own extras are changed in place and reused for the launch; tab
					// 2 is also stored in MainZangiActivity's shared arguments.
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
				MsgNotification unreadMsg = extras.getParcelable(ZangiConstants.UNREAD_MSG_ACTION);
				// Empty when no MsgNotification is attached; the branches below then work with an
				// empty jid.
				String jid = "";
				if (unreadMsg != null) {
					jid = unreadMsg.getJid();
				}
				
				boolean hideCallNotification = getIntent().getBooleanExtra(ZangiConstants.HIDE_CALL_NOTIFICATION_ACTION, false);  
				if (hideCallNotification) {
					((ZangiEngine) ZangiEngine.getInstance()).cancelNotifications();
				}
				
				// The branches are tried in order: foreground conversation screen, then video
				// call, then live home screen, then a direct launch of HomeActivity on tab 0.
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
					// With no conversation screen the fragment is shown; with a different jid a
					// switch is tried first; when the open conversation already has this jid, no
					// fragment call is made.
					if (ScreenHolder.ChatNavigator.getConversationScreen() == null) {
						((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showFragment(ConversationFragment.class, args);
						Logger.d(TAG, "!!!!!Start home 1");
					} else if (!ScreenHolder.ChatNavigator.getCurrentConversation().getJid().equals(jid)) {
						if (!ScreenHolder.ChatNavigator.switchToConversation(jid)) {
							ScreenHolder.ChatNavigator.selectPosition(-1);
							((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showFragment(ConversationFragment.class, args);
						}
						Logger.d(TAG, "!!!!!Start home 2");
					}
					Logger.d(TAG, "!!!!!Start home");
				} else {
					Intent launch;
					Class classToFind = HomeActivity.class;
					Bundle args = getIntent().getExtras();
					// SHOW_CHAT plus tab 0 tell HomeActivity to open the chat from these extras.
					args.putSerializable("com.zalrebex.zangj.NAVIGATION_TYPE", NavigationType.SHOW_CHAT);
					Logger.d(TAG, "!!!!!Start direct");
					MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 0);
					launch = new Intent(ZangiConstants.CURRENT_TAB_ACTION);
					args.putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 0);
					launch.putExtras(args);
					((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showActivity(classToFind, launch, null);
				}
				break;
			case ACTION_SHOW_MISSED_CALL:
				// Without a call screen, home opens on tab 2 and the recents badge is refreshed by
				// broadcast.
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
		// The action runs only after the activity is resumed, and finish follows right away, so
		// the activity never stays in the back stack.
		handleAction(getIntent());
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "!!!!!onDestroy");
	}
	
	/**
	 * The tab goes into both the shared arguments and the intent, and the action code is copied
	 * from this activity's extras, which handleAction has already checked.
	 */
	private void showHomeScreen(int position) {
		MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", position);
		Intent launch = new Intent(ZangiConstants.CURRENT_TAB_ACTION);
        launch.putExtra("com.zalrebex.zangj.CURRENT_TAB_POSITION", position);
    	launch.putExtra(ZangiConstants.ZANGI_ACTION, getIntent().getExtras().getInt(ZangiConstants.ZANGI_ACTION));
		((ZangiEngine) ZangiEngine.getInstance()).getScreenService().showActivity(HomeActivity.class, launch, null);
	}
}
