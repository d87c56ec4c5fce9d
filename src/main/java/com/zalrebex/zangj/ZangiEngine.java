/*
 * Runs the app's engine as a single shared object and manages its notifications. Building it loads
 * the native core library and sets up the native wrapper. login signs the stored account in to the
 * chat wrapper and broadcasts whether that worked, and stopEngine undoes it. Every notification is
 * built in buildNotification, which picks a branch by event type, and posted by postNotification.
 * Message notifications are posted under the hash of their conversation jid, and those ids are
 * kept in messageNotificationIds so they can be cancelled together. The missed-call and join
 * branches read messageStore, which startEngine sets, so the engine must be started before those
 * notifications are shown.
 */
package com.zalrebex.zangj;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.widget.Toast;

import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PreferenceUtils;
import com.zalrebex.zangj.core.contacts.Strings;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.recent.MissedCallNotification;
import com.zalrebex.zangj.core.model.sms.MsgNotification;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.events.RegistrationEventType;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.core.transfer.BlockService;
import com.zalrebex.zangj.core.wrapper.AppWrapper;
import com.zalrebex.zangj.core.wrapper.ZangiWrapper;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.ui.AudioRecorder;
import com.zalrebex.zangj.ui.ScreenNavigator;
import com.zalrebex.zangj.voice.AppNavigator;
import com.zalrebex.zangj.voice.VoiceMessageRecorder;
import com.zalrebex.zangj.screens.CallActivity;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.avatar.ContactAvatarFactory;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * There is a single instance, created lazily by the nested holder class the first time
 * getInstance2 runs. The JVM's class initialization makes that creation happen once even when
 * several threads call getInstance2.
 */
public class ZangiEngine extends ZangiEngine2 {

	private static final String LOG_TAG = ZangiEngine.class.getCanonicalName();

	/**
	 * Passed as both domain arguments to appWrapper.start. The missed-call branch also adds the
	 * same host after '@' when it builds a jid.
	 */
	private static final String CHAT_DOMAIN = "msg.chat-server.example";

	/**
	 * Set only after System.load succeeds, so it stays false when the load fails.
	 */
	private static boolean libraryLoaded = false;

	/**
	 * Parent of the app's files directory. The constructor loads the native library from its lib
	 * subfolder, and the same path goes to ZangiWrapper.init and copyPemFiles. Because this
	 * initializer reads ZangiApplication.getContext(), the application context must exist before
	 * getInstance2 is first called.
	 */
	private final String filesDir = ZangiApplication.getContext().getFilesDir().getParent();

	/**
	 * Volatile so the double-checked creation in getVoiceRecorder never hands a partly built
	 * recorder to another thread.
	 */
	private volatile AudioRecorder voiceRecorder;

	/**
	 * Created on first use by getScreenNavigator, with no locking.
	 */
	private ScreenNavigator screenNavigator;

	/**
	 * Static time in milliseconds of the last message notification that passed the throttle. The
	 * start value of -1 makes the first difference large, so the first message is never skipped.
	 */
	private static long lastSoundTime = -1;

	/**
	 * The engine's message store: the account service, from the engine's start on.
	 */
	private AccountManager messageStore;

	/**
	 * The chat connection: login starts it, resetAccount unregisters it and stopEngine stops it.
	 */
	private final AppWrapper appWrapper = new AppWrapper();

	/**
	 * Guarded by this object's monitor in login, stopEngine and resetAccount. It becomes true only
	 * when appWrapper.start returns true.
	 */
	private boolean loggedIn;

	/**
	 * Holds the jid hashes of posted message notifications. A synchronized set needs its own lock
	 * while being iterated, so cancelMessageNotification iterates inside synchronized
	 * (messageNotificationIds).
	 */
	private final Set<Integer> messageNotificationIds = Collections.synchronizedSet(new HashSet<Integer>());

	/**
	 * Also stores the singleton in the inherited instance field, so code that reads that field
	 * sees this engine.
	 */
	public static ZangiEngine2 getInstance2() {
		return instance = ZangiEngine.InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {

		private static final ZangiEngine INSTANCE = new ZangiEngine();
	}

	/**
	 * Builds the library path as filesDir + "/lib/libzangicore.so"; for example, filesDir "/x"
	 * gives "/x/lib/libzangicore.so". If the load fails, a long not_supported toast is shown and
	 * construction still goes on to ZangiWrapper.init.
	 */
	private ZangiEngine() {
		if (!libraryLoaded) {
			try {
				System.load(String.format("%s/%s", String.format("%s/lib", filesDir), "libzangicore.so"));
				libraryLoaded = true;
			} catch (Exception | UnsatisfiedLinkError e) {
				Toast.makeText(ZangiApplication.getContext(), R.string.not_supported, Toast.LENGTH_LONG).show();
			}
		}
		ZangiWrapper.init(this.filesDir, null);
	}

	/**
	 * Copies the PEM files from the assets into filesDir. startEngine(AssetManager) runs this
	 * before starting the engine.
	 */
	public void initAssets(AssetManager assetManager) {
		copyPemFiles(filesDir, assetManager);
	}

	/**
	 * Returns true at once if the engine has already started. Otherwise it starts the superclass
	 * first, then caches the account service as messageStore, then clears leftover call
	 * notifications unless a call is active. messageStore is set even when the superclass returns
	 * false.
	 */
	@Override
	public synchronized boolean startEngine() {
		if (started) {
			return true;
		}
		boolean flag = super.startEngine();
		messageStore = getAccountService();
		cancelCallNotifications();

		return flag;
	}

	/**
	 * initAssets runs on every call, even when the engine is already started.
	 */
	public boolean startEngine(AssetManager assetManager) {
		initAssets(assetManager);
		return startEngine();
	}

	/**
	 * Signs the stored account in to the engine, once until the engine stops. The engine's answer
	 * goes out as ACTION_REGISTRATION_CHANGED: REGISTRATION_OK when it took the account, else
	 * REGISTRATION_NOK. Without a stored account nothing happens.
	 */
	public synchronized void login() {
		// The check below runs loggedIn first, so a repeat call while signed in returns without
		// sending a broadcast. If start fails, loggedIn stays false and a later call tries again.
		String user = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null);
		String password = getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", null);
		if (loggedIn || Strings.isEmpty(user) || Strings.isEmpty(password)) {
			return;
		}
		// The chat domain fills both domain arguments, the user name is passed twice, and the
		// device model is passed as well. The last flag tells the wrapper whether the app is
		// currently in the background.
		loggedIn = appWrapper.start(CHAT_DOMAIN, 0, user, password, CHAT_DOMAIN, user, Build.MODEL, 0, 0, false, false, isInBackground());
		Intent answer = new Intent("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED");
		answer.putExtra(ZangiEventArgs.EVENT_ARGS, new ZangiRegistrationEventArgs(loggedIn ? RegistrationEventType.REGISTRATION_OK : RegistrationEventType.REGISTRATION_NOK));
		getContext().sendBroadcast(answer);
	}

	@Override
	public boolean stopEngine() {
		Logger.d(LOG_TAG, "!!!!!Engine stop");
		synchronized (this) {
			if (loggedIn) {
				appWrapper.stop();
				loggedIn = false;
			}
		}
		return super.stopEngine();
	}

	@Override
	public Class<? extends ZangiNativeService> getNativeServiceClass() {
		return NativeService.class;
	}

	@Override
	public synchronized void setBackgroundMode(boolean mode) {
		if (this.backgroundMode != mode) {
			getGroupService().onBackgroundModeChanged(mode);
			getGroupService().setBackgroundMode(mode);
			getRegistrationService().setBackgroundMode(mode);
		}
		super.setBackgroundMode(mode);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(21)
	private Notification buildNotification(int eventType, int icon, String message, Object object, String number) {
		Notification notification = new Notification(icon, "", System.currentTimeMillis());
		Context mainContext = ZangiApplication.getContext();
		PendingIntent contentIntent;
		// Only the 19833895 branch uses this intent.
		Intent notificationIntent = new Intent(mainContext, MainZangiActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		switch (eventType) {
			// Both call types share one ongoing notification that opens CallingFragmentActivity
			// with action 2. The event type is the request code, so the two PendingIntents stay
			// separate. The title adds a trailing space to message, so "Bob" becomes "Bob ".
			case 19833892:
			case 19833898:
				Context context = getContext();
				Intent intent = new Intent(context, CallingFragmentActivity.class);
				String title = String.format("%s ", message);
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				intent.putExtra("action", 2);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Without a HomeActivity instance, the call screen is kept out of the recents
				// list.
				if (HomeActivity.getInstance() == null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(context, eventType, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification = new NotificationCompat.Builder(context)
						.setContentIntent(pendingIntent)
						.setSmallIcon(icon)
						.setOngoing(true)
						.setColor(context.getResources().getColor(R.color.app_main_color))
						.setContentTitle("Eagle")
						.setTicker(title)
						.setContentText(title)
						.build();
				break;

			case 19833899:
				MissedCallNotification obj = (MissedCallNotification) object;
				String num;
				String name = "";
				Intent notificationIntent2 = new Intent(mainContext, NavigationManagerActivity.class);
				if (obj != null) {
					if (getConnectionService().getBoolean(FeatureFlags.CHAT_NOTIFICATION_SOUND, true)) {
						notification.defaults |= Notification.DEFAULT_SOUND;
					}
					ZangiContact contact;
					contact = getMessageService().getContactByNumber(obj.getNormalizedNumber());
					// A title of exactly "Missed call" is handled here. Any other title must
					// contain "(" and ")", because the next checks cut text out by those
					// positions. For example, "Missed calls (3)" has the prefix "Missed calls "
					// and gives "3 " followed by the missed_calls_title string.
					if (obj.getTitle().equals("Missed call")) {
						// The shown name comes from the matching contact when there is one.
						// Otherwise it is "+" plus the normalized number if a conversation or at
						// least one message exists for that number, and the notification's own
						// name if not.
						if (contact == null) {
							if (obj.getNormalizedNumber() != null) {
								if (messageStore.getConversation(obj.getNormalizedNumber()) != null || messageStore.getMessages(obj.getNormalizedNumber(), 1, 0).size() > 0) {
									name = "+" + obj.getNormalizedNumber();
								} else {
									name = obj.getName();
								}
							} else {
								name = obj.getName();
							}
						} else {
							name = contact.getName();
						}
						num = mainContext.getString(R.string.missed_call_title);
					} else if (obj.getTitle().substring(0, obj.getTitle().indexOf("(")).equals("Missed calls ")) {
						if (contact == null) {
							if (obj.getNormalizedNumber() != null) {
								if (messageStore.getConversation(obj.getNormalizedNumber()) != null || messageStore.getMessages(obj.getNormalizedNumber(), 1, 0).size() > 0) {
									name = "+" + obj.getNormalizedNumber();
								} else {
									name = obj.getName();
								}
							} else {
								name = obj.getName();
							}
						} else {
							name = contact.getName();
						}
						if (name != null) {
							num = obj.getTitle().substring(obj.getTitle().indexOf("(") + 1, obj.getTitle().indexOf(")")) + " " + mainContext.getString(R.string.missed_calls_title);
						} else {
							num = obj.getTitle().substring(obj.getTitle().indexOf("(") + 1, obj.getTitle().indexOf(")")) + " " + mainContext.getString(R.string.missed_calls_title);
						}
					} else {
						// For other titles the name is empty, so the plain layout without actions
						// is used below.
						name = "";
						num = obj.getTitle().substring(obj.getTitle().indexOf("(") + 1, obj.getTitle().indexOf(")")) + " " + mainContext.getString(R.string.missed_calls_title);
					}

					// Tapping the notification opens the navigation activity with action 7.
					notificationIntent2.putExtra(FeatureFlags.ZANGI_ACTION, 7);
					notificationIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					contentIntent = PendingIntent.getActivity(mainContext, eventType, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
					// A name longer than one character gets the full layout with call and message
					// buttons. Shorter names get the plain layout.
					if (name.length() > 1) {
						MsgNotification msgNotification = new MsgNotification();
						// An empty name falls back to the raw number as the display name. The
						// contact and history checks below may overwrite it.
						if (obj.getName().length() == 0) {
							msgNotification.setDisplayName(obj.getNumber());
						} else {
							msgNotification.setDisplayName(obj.getName());
						}
						msgNotification.setNumber(obj.getNumber());

						if (contact != null) {
							number = obj.getNormalizedNumber() + "@msg.chat-server.example";
							msgNotification.setDisplayName(contact.getName());
							msgNotification.setNumber("+" + obj.getNormalizedNumber());
						} else if (obj.getNormalizedNumber() != null) {
							if (messageStore.getConversation(obj.getNormalizedNumber()) != null || messageStore.getMessages(obj.getNormalizedNumber(), 1, 0).size() > 0) {
								number = obj.getNormalizedNumber() + "@msg.chat-server.example";
								msgNotification.setNumber("+" + obj.getNormalizedNumber());
								msgNotification.setDisplayName("+" + obj.getNormalizedNumber());
							} else if (obj.getName().length() == 0) {
								// With no name, a number such as "+15551234" loses its "+" before
								// the host is added.
								if (obj.getNumber().substring(0, 1).equals("+")) {
									number = obj.getNumber().substring(1, obj.getNumber().length()) + "@msg.chat-server.example";
								} else {
									number = obj.getNumber() + "@msg.chat-server.example";
								}
							} else {
								if (obj.getName().substring(0, 1).equals("+")) {
									number = obj.getNumber().substring(1, obj.getNumber().length()) + "@msg.chat-server.example";
								} else {
									number = obj.getNumber() + "@msg.chat-server.example";
								}
							}
						} else {
							if (obj.getName().length() == 0) {
								if (obj.getNumber().substring(0, 1).equals("+")) {
									number = obj.getNumber().substring(1, obj.getNumber().length()) + "@msg.chat-server.example";
								} else {
									number = obj.getNumber() + "@msg.chat-server.example";
								}
							} else if (obj.getName().substring(0, 1).equals("+")) {
								number = obj.getNumber().substring(1, obj.getNumber().length()) + "@msg.chat-server.example";
							} else {
								number = obj.getNumber() + "@msg.chat-server.example";
							}
						}
						msgNotification.setJid(number);

						Intent notIntent = new Intent(mainContext, NavigationManagerActivity.class);
						Intent someIntent = new Intent(mainContext, CallActivity.class);
						// The jid's hash is the request code of the "show" PendingIntent, so each
						// conversation keeps its own extras.
						int id = number.hashCode();
						notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						someIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						someIntent.putExtra(FeatureFlags.CALLING_ACTION, msgNotification.getNumber());
						// Action 4 with the MsgNotification opens that conversation, and the extra
						// asks the screen to hide the missed-call notification.
						notIntent.putExtra(FeatureFlags.ZANGI_ACTION, 4);
						notIntent.putExtra(FeatureFlags.UNREAD_MSG_ACTION, msgNotification);
						notIntent.putExtra(FeatureFlags.HIDE_CALL_NOTIFICATION_ACTION, true);
						someIntent.putExtra(FeatureFlags.HIDE_MSG_NOTIFICATION_FROM_MISSED_ACTION, true);

						PendingIntent show = PendingIntent.getActivity(mainContext, id, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						// The call PendingIntent uses the event type as its request code. With
						// FLAG_UPDATE_CURRENT, a new missed call replaces the extras of the
						// earlier call button.
						PendingIntent call = PendingIntent.getActivity(mainContext, eventType, someIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationCompat.Builder builder = new NotificationCompat.Builder(mainContext)
								.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
								.setTicker(num)
								.setSmallIcon(icon)
								.setAutoCancel(true)
								.setColor(mainContext.getResources().getColor(R.color.app_main_color))
								.setContentTitle(num)
								.setContentIntent(contentIntent)
								.setContentText(name)
								.setLights(Color.BLUE, 100, 3000)
								.addAction(R.drawable.notifications_call_button, mainContext.getString(R.string.titel_call), call)
								.addAction(R.drawable.notifications_message_button, mainContext.getString(R.string.text_message), show);

						// The custom sound is set only when no call is active or ringing. The same
						// rule is used throughout this method.
						if (!getCallService().isInCall() && !getCallService().isCallRinging()) {
							builder.setSound(getMessageSoundUri());
						}
						notification = builder.build();

					} else {
						NotificationCompat.Builder builder = new NotificationCompat.Builder(mainContext)
								.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
								.setTicker(num)
								.setSmallIcon(icon)
								.setAutoCancel(true)
								.setContentTitle(num)
								.setColor(mainContext.getResources().getColor(R.color.app_main_color))
								.setContentIntent(contentIntent)
								.setContentText("")
								.setLights(Color.BLUE, 100, 3000);

						if (!getCallService().isInCall() && !getCallService().isCallRinging()) {
							builder.setSound(getMessageSoundUri());
						}
						notification = builder.build();
					}
				}
				break;

			// Opens MainZangiActivity with action 3. setDefaults(DEFAULT_SOUND) replaces any
			// vibrate or lights defaults.
			case 19833895:
				notificationIntent.putExtra("action", 3);
				notification.defaults |= Notification.DEFAULT_SOUND;
				contentIntent = PendingIntent.getActivity(mainContext, eventType, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification = new NotificationCompat.Builder(mainContext)
						.setContentIntent(contentIntent)
						.setSmallIcon(icon)
						.setColor(mainContext.getResources().getColor(R.color.app_main_color))
						.setAutoCancel(true)
						.setContentTitle("Eagle")
						.setTicker(message)
						.setDefaults(Notification.DEFAULT_SOUND)
						.build();
				break;

			case 19833897:
				// Returning null here makes postNotification post nothing for this type.
				if (!messageStore.isFeatureEnabled(FeatureFlags.JOIN_PUSH, FeatureFlags.JOIN_PUSH_DEFAULT)) {
					notification = null;
					break;
				}
				Intent joinIntent = new Intent(mainContext, NavigationManagerActivity.class);
				ZangiContact contact = (ZangiContact) object;
				joinIntent.putExtra(FeatureFlags.ZANGI_ACTION, 3);
				// With a null contact there is no selected-contact extra, and notifyContactJoined
				// is skipped. Otherwise notifyContactJoined gets the number argument and the
				// contact's name.
				if (contact != null) {
					joinIntent.putExtra("com.zalrebex.zangj.selectedcontactextid", contact.getExtId());
				}

				contentIntent = PendingIntent.getActivity(mainContext, eventType, joinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(mainContext)
						.setTicker(message)
						.setColor(mainContext.getResources().getColor(R.color.app_main_color))
						.setContentTitle("Eagle")
						.setAutoCancel(true)
						.setSmallIcon(icon)
						.setContentIntent(contentIntent)
						.setContentText(message)
						.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
						.setLights(Color.BLUE, 100, 3000);

				if (!getCallService().isInCall() && !getCallService().isCallRinging()) {
					builder.setSound(getMessageSoundUri());
				}
				if (contact != null) {
					getRegistrationService().notifyContactJoined(number, contact.getName());
				}
				notification = builder.build();
				break;

			case 19833893:
				MsgNotification msgNotification = (MsgNotification) object;
				Intent notificationIntent1 = new Intent(mainContext, NavigationManagerActivity.class);
				Intent someIntent = new Intent(mainContext, CallActivity.class);
				Intent replyIntent = new Intent(mainContext, ReplyMessageBroadcastReceiver.class);
				Logger.d(LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + mainContext);
				// All three PendingIntents in this branch use the jid hash as request code. They
				// still do not overwrite each other because they target different components, and
				// a PendingIntent match compares the component as well as the request code.
				int requestID = msgNotification.getJid().hashCode();

				notificationIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				someIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				someIntent.putExtra(FeatureFlags.CALLING_ACTION, msgNotification.getNumber());
				someIntent.putExtra(FeatureFlags.HIDE_MSG_NOTIFICATION_ACTION, true);
				notificationIntent1.putExtra(FeatureFlags.ZANGI_ACTION, 4);
				notificationIntent1.putExtra(FeatureFlags.UNREAD_MSG_ACTION, msgNotification);

				replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				replyIntent.putExtra(FeatureFlags.HIDE_MSG_NOTIFICATION_ACTION, true);
				replyIntent.putExtra(FeatureFlags.ZANGI_ACTION, 4);
				replyIntent.putExtra(FeatureFlags.UNREAD_MSG_ACTION, msgNotification);

				String tickerName;
				if (msgNotification.getMessage().equals("location message")) {
					tickerName = mainContext.getString(R.string.send_location_message);
				} else if (msgNotification.getMessage().equals("photo message")) {
					tickerName = mainContext.getString(R.string.send_image_message);
				} else if (msgNotification.getMessage().equals("video message")) {
					tickerName = mainContext.getString(R.string.send_video_message);
				} else if (msgNotification.getMessage().equals("voice message")) {
					tickerName = mainContext.getString(R.string.send_video_message);
				} else {
					tickerName = null;
				}

				// This chain sets the final ticker text. "sticker" uses a fixed string, and
				// SHOW_PREVIEW off uses a generic text. Otherwise the message is shown with each
				// literal "#[freeminutes]*" replaced, so "Try #[freeminutes]* now" becomes "Try
				// get free minutes now".
				if (msgNotification.getMessage().equals("sticker")) {
					tickerName = mainContext.getString(R.string.send_sticker);
				} else if (PreferenceUtils.getBoolean("com.zalrebex.zangj.SHOW_PREVIEW", true) == false) {
					tickerName = mainContext.getString(R.string.send_you_message_text);
				} else {
					message = msgNotification.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
					tickerName = message;
				}
				List<String> list = null;
				int msgCount = 0;
				// Unread count and texts are read only when messageStore is set. Without it the
				// count is 0 and the inbox style is skipped.
				if (messageStore != null) {
					msgCount = messageStore.getUnreadCount(msgNotification.getJid());
					list = messageStore.getUnreadMessageTexts(msgNotification.getJid());
					// The list is reversed in place before its texts become inbox lines.
					Collections.reverse(list);
				}
				PendingIntent contentIntent1 = PendingIntent.getActivity(mainContext, requestID, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
				PendingIntent pendingCallIntent = PendingIntent.getActivity(mainContext, requestID, someIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				String replyLabel = mainContext.getString(R.string.reply);
				RemoteInput remoteInput = new RemoteInput.Builder("com.zalrebex.zangj.REPLY_MESSAGE_TEXT")
						.setLabel(replyLabel)
						.build();

				// Inline reply goes to the broadcast receiver only on API 24+
				PendingIntent replyPendingIntent = null;
				// Before API 24, the reply button opens the conversation screen instead, using the
				// same intent and request code as the content intent.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					replyPendingIntent = PendingIntent.getBroadcast(mainContext,
							requestID,
							replyIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					replyPendingIntent = PendingIntent.getActivity(mainContext,
							requestID,
							notificationIntent1,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}
				NotificationCompat.Action action;
				String name2;
				// The title falls back to the number when the display name is null or empty.
				if (Strings.isEmpty(msgNotification.getDisplayName())) {
					name2 = msgNotification.getNumber();
				} else {
					name2 = msgNotification.getDisplayName();
				}

				ZangiContact contact1;
				if (contactStore != null) {
					contact1 = getInstance2().getMessageService().getContactByNumber(msgNotification.getNumber());
				} else {
					contact1 = null;
				}
				Bitmap img;
				// Avatar order for a known contact: the device contact photo, then the profile
				// file PROFILE_DIR + suffix + "/avatar.png", then a generated avatar. Every path
				// ends as a 40 dp square.
				if (contact1 != null && contact1.getExtId() != null) {
					Bitmap bmp = loadContactPhoto(mainContext, contact1.getExtId());
					if (bmp == null && contact1.getPpUriSuffix() != null) {

						BitmapFactory.Options o = new BitmapFactory.Options();
						bmp = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + contact1.getPpUriSuffix() + "/avatar.png", o);
					}
					if (bmp != null) {
						img = makeCircleAvatar(bmp);
					} else {
						img = getContactAvatar(contact1.getFirstName(), contact1.getLastName(), contact1.getExtId());
						img = Bitmap.createScaledBitmap(img, DimensionUtils.dpToPx(40), DimensionUtils.dpToPx(40), true);
					}
				} else {
					// The sender number "zangi" (any case) uses the app icon.
					if (msgNotification.getNumber().equalsIgnoreCase("zangi")) {
						img = BitmapFactory.decodeResource(mainContext.getResources(), R.drawable.zangi_icon);
						img = Bitmap.createScaledBitmap(img, DimensionUtils.dpToPx(40), DimensionUtils.dpToPx(40), true);
					} else {
						// The number is normalized with the default country code and looked up as
						// a profile. A found profile can replace the title through
						// ProfileNameUtils and supplies avatar.png.
						String fullJid = ContactUtils.normalizeNumber(msgNotification.getNumber(), ContactUtils.getDefaultCountryCode(), true);
						Bitmap bmp = null;
						if (fullJid != null) {
							Profile p = getInstance2().getSyncService().getProfile(fullJid);
							if (p != null) {
								name2 = ProfileNameUtils.getDisplayName(p, name2);
								if (p.getImg() != null && !p.getImg().isEmpty()) {
									BitmapFactory.Options o = new BitmapFactory.Options();
									bmp = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + fullJid + "/avatar.png", o);
									// If the file fails to decode, makeCircleAvatar returns null
									// and the default avatar below is used.
									bmp = makeCircleAvatar(bmp);
								}
							}
						}
						if (bmp == null) {
							bmp = BitmapFactory.decodeResource(mainContext.getResources(), R.drawable.default_contact_avatar);
						}
						img = Bitmap.createScaledBitmap(bmp, DimensionUtils.dpToPx(40), DimensionUtils.dpToPx(40), true);
					}
				}
				// The typed reply comes back under the RemoteInput key
				// "com.zalrebex.zangj.REPLY_MESSAGE_TEXT". Generated replies are allowed.
				action =
						new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send,
								replyLabel, replyPendingIntent)
								.addRemoteInput(remoteInput)
								.setAllowGeneratedReplies(true)
								.build();
				NotificationCompat.Action callAction = new NotificationCompat.Action.Builder(R.drawable.notifications_call_button, mainContext.getString(R.string.titel_call), pendingCallIntent)
						.build();

				// Three layouts: the "zangi" sender has no buttons, a group gets reply only, and a
				// one-to-one chat gets reply and call and is marked as a group summary. Each shows
				// the unread texts as inbox lines when the list exists.
				if (msgNotification.getNumber().equalsIgnoreCase("zangi")) {
					builder = new NotificationCompat.Builder(mainContext).setSmallIcon(icon)
							.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
							.setColor(mainContext.getResources().getColor(R.color.app_main_color))
							.setTicker("Zangi: " + tickerName)
							.setAutoCancel(true)
							.setContentIntent(contentIntent1)
							.setContentTitle("Eagle")
							.setContentText(tickerName)
							.setPriority(Notification.PRIORITY_HIGH)
							.setLights(Color.BLUE, 100, 3000)
							.setNumber(msgCount)
							.setLargeIcon(img);

					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							inboxStyle.addLine(list.get(i));
						}
						builder.setStyle(inboxStyle);
					}
				} else {
					if (msgNotification.isGroup()) {
						builder = new NotificationCompat.Builder(mainContext).setSmallIcon(icon)
								.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
								.setTicker(name2 + ": " + tickerName)
								.setAutoCancel(true)
								.setColor(mainContext.getResources().getColor(R.color.app_main_color))
								.setContentIntent(contentIntent1)
								.setContentTitle(name2)
								.setContentText(tickerName)
								.setLights(Color.BLUE, 100, 3000)
								.addAction(action)
								.setNumber(msgCount)
								.setPriority(Notification.PRIORITY_HIGH)
								.setLargeIcon(img);
						NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
						if (list != null) {
							for (int i = 0; i < list.size(); i++) {
								inboxStyle.addLine(list.get(i));
							}
							builder.setStyle(inboxStyle);
						}

					} else {
						builder = new NotificationCompat.Builder(mainContext).setSmallIcon(icon)
								.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
								.setTicker(name2 + ": " + tickerName)
								.setAutoCancel(true)
								.setColor(mainContext.getResources().getColor(R.color.app_main_color))
								.setContentIntent(contentIntent1)
								.setContentTitle(name2)
								.setContentText(tickerName)
								.setLights(Color.BLUE, 100, 3000)
								.setNumber(msgCount)
								.addAction(action)
								.setGroupSummary(true)
								.setPriority(Notification.PRIORITY_HIGH)
								.addAction(callAction)
								.setLargeIcon(img);
						NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
						if (list != null) {
							for (int i = 0; i < list.size(); i++) {
								inboxStyle.addLine(list.get(i));
							}
							builder.setStyle(inboxStyle);
						}

					}
				}

				if (!getCallService().isInCall() && !getCallService().isCallRinging()) {
					builder.setSound(getSoundUri(msgNotification));
				}

				// Turning vibration off replaces the defaults with lights only, which drops the
				// vibrate default set above.
				if (msgNotification.isGroup()) {
					if (!PreferenceUtils.getBoolean("com.zalrebex.zangj.GROUP_VIBRATE", true)) {
						builder.setDefaults(Notification.DEFAULT_LIGHTS);
					}
				} else {
					if (!PreferenceUtils.getBoolean("com.zalrebex.zangj.MESSAGE_VIBRATE", true)) {
						builder.setDefaults(Notification.DEFAULT_LIGHTS);
					}
				}

				notification = builder.build();

				// These settings are applied to the built Notification, so they must come after
				// build. An empty Uri replaces the tone chosen through setSound.
				if (msgNotification.isGroup()) {
					if (!PreferenceUtils.getBoolean("com.zalrebex.zangj.GROUP_SOUND", true)) {
						notification.sound = Uri.parse("");
					}
				} else {
					if (!PreferenceUtils.getBoolean("com.zalrebex.zangj.MESSAGE_SOUND", true)) {
						notification.sound = Uri.parse("");
					}
				}

				if (!PreferenceUtils.getBoolean(FeatureFlags.QUICK_CHAT_ENABLE, true)) {
					notification.priority = Notification.PRIORITY_HIGH;
				}

				break;

			default:
				break;

		}

		return notification;
	}

	private Uri getMessageSoundUri() {
		// The system default notification tone is used only when MESSAGE_SOUND_TYPE is true and a
		// default exists. Otherwise the tone bundled in the app's resources is used.
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		boolean getPrivateTone = PreferenceUtils.getBoolean("com.zalrebex.zangj.MESSAGE_SOUND_TYPE", false);
		if (getPrivateTone && uri != null) {
			return uri;
		} else {
			return Uri.parse("android.resource://com.zalrebex.zangj/2131558414");
		}
	}

	/**
	 * Same choice as getMessageSoundUri, except that group messages check GROUP_SOUND_TYPE.
	 */
	private Uri getSoundUri(MsgNotification msgNotification) {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		boolean getPrivateTone = PreferenceUtils.getBoolean("com.zalrebex.zangj.MESSAGE_SOUND_TYPE", false);
		boolean getPrivateGroupTone = PreferenceUtils.getBoolean("com.zalrebex.zangj.GROUP_SOUND_TYPE", false);
		if (msgNotification.isGroup()) {
			if (getPrivateGroupTone && uri != null) {
				return uri;
			} else {
				return Uri.parse("android.resource://com.zalrebex.zangj/2131558414");
			}
		} else {
			if (getPrivateTone && uri != null) {
				return uri;
			} else {
				return Uri.parse("android.resource://com.zalrebex.zangj/2131558414");
			}
		}
	}

	/**
	 * A null input returns null. Otherwise the bitmap is scaled to a 40 dp square, stretching it
	 * if it is not square. An opaque circle is drawn, and SRC_IN keeps the image's pixels only
	 * inside it. For example, if dpToPx(40) gives 80, the circle is centred at (40,40) with radius
	 * 40.
	 */
	private Bitmap makeCircleAvatar(Bitmap img) {
		Bitmap result = null;
		if (img != null) {
			img = Bitmap.createScaledBitmap(img, DimensionUtils.dpToPx(40), DimensionUtils.dpToPx(40), true);
			result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, img.getWidth(), img.getHeight());
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawCircle(img.getWidth() / 2, img.getHeight() / 2, img.getWidth() / 2, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(img, rect, rect, paint);
		}
		return result;

	}

	/**
	 * The notification id is the event type, except for messages, where the id is the jid hash
	 * that hideNotification cancels. The overload below does the same with an empty number.
	 */
	private void postNotification(int eventType, int icon, String message, Object object, String number) {
		Notification notification = buildNotification(eventType, icon, message, object, number);
		if (notification != null) {
			// Message notifications are keyed by the conversation jid
			if (eventType == 19833893) {
				MsgNotification msg = (MsgNotification) object;
				eventType = msg.getJid().hashCode();
				messageNotificationIds.add(eventType);
			}
			// Notifying again with the same id replaces the earlier notification, so each type or
			// conversation shows at most one.
			notificationManager.notify(eventType, notification);
			ZangiApplication.acquirePartialWakeLock(100);
		}
	}

	private void postNotification(int eventType, int icon, String message, Object object) {
		Notification notification = buildNotification(eventType, icon, message, object, "");
		if (notification != null) {
			if (eventType == 19833893) {
				MsgNotification msg = (MsgNotification) object;
				eventType = msg.getJid().hashCode();
				messageNotificationIds.add(eventType);
			}
			notificationManager.notify(eventType, notification);
			ZangiApplication.acquirePartialWakeLock(100);
		}
	}

	/**
	 * Same as stopEngine, but the result is dropped.
	 */
	public void shutdown() {
		stopEngine();
	}

	/**
	 * Signs the account out of the engine (push included) before the engine stops.
	 */
	public synchronized void resetAccount() {
		// loggedIn is left true, so a later stopEngine still calls appWrapper.stop.
		if (loggedIn) {
			appWrapper.unRegister(true);
		}
	}

	/**
	 * Ends the media of the call (audio back to normal), as when the call can't go on.
	 */
	public void stopAVEngine() {
		getCallService().stopCall();
	}

	public ScreenNavigator getScreenService() {
		return getScreenNavigator();
	}

	public BlockService getBlockManager() {
		return getBlockService();
	}

	public AccountManager getConversationService() {
		return getAccountService();
	}

	/**
	 * The engine acts as its own notification manager, so it returns itself.
	 */
	public ZangiEngine getNotificationManager() {
		return this;
	}

	/**
	 * The message and missed-call notifications, as when a call comes in.
	 */
	public void clearNotifications() {
		cancelNotifications();
	}

	public Bitmap getContactAvatar(final String firstName, final String lastName, final long id) {
		ContactAvatarFactory bpm = new ContactAvatarFactory(getContext(), true);
		return DimensionUtils.toBitmap(bpm.createAvatar(firstName, lastName, id));
	}

	/**
	 * Cancels both call notifications even during an active call, unlike cancelCallNotifications.
	 */
	public void cancelCallingNotifications() {
		notificationManager.cancel(19833892);
		notificationManager.cancel(19833898);
	}

	/**
	 * Cancels the id that the four-argument showMissedCallNotification posts under.
	 */
	public void cancelMissedCallNotifications() {
		notificationManager.cancel(19833897);
	}

	public void cancelAllNotifications() {
		notificationManager.cancel(19833892);
		notificationManager.cancel(19833898);
		notificationManager.cancel(19833899);
		// cancelAll removes every notification this app has posted. The next call then empties
		// messageNotificationIds so the set does not keep growing.
		notificationManager.cancelAll();
		cancelMessageNotification();
	}

	public void cancelMessageNotification() {
		notificationManager.cancel(19833893);
		synchronized (messageNotificationIds) {
			for (Integer id : messageNotificationIds) {
				notificationManager.cancel(id);
			}
			// Cleared inside the lock, so an id added by postNotification either gets cancelled
			// here or stays in the set.
			messageNotificationIds.clear();
		}
	}

	/**
	 * The notification of this conversation, whose id is the jid's hash.
	 */
	public void cancelMessageNotification(String jid) {
		// The id is not removed from messageNotificationIds. A later cancelMessageNotification
		// cancels it again, and cancelling an id that is no longer shown does nothing.
		hideNotification(jid);
	}

	/**
	 * The message and missed-call notifications; the call's stay.
	 */
	public void cancelNotifications() {
		cancelMessageNotification();
		cancelMissedCallNotification();
	}

	public void cancelContactNotification() {
		notificationManager.cancel(19833895);
	}

	/**
	 * Reads the PHOTO blob from the contact's photo directory. It returns null when the query
	 * gives no cursor, the row is missing, the blob is null, or the bytes do not decode. The
	 * cursor is closed in finally, even when decoding throws.
	 */
	public Bitmap loadContactPhoto(Context context, long contactId) {
		Bitmap bitmap = null;
		final Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		final Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
		if (null == cursor) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
				}
			}
		} finally {
			cursor.close();
		}
		return bitmap;
	}

	public void hideNotification(String jid) {
		// A null or empty jid is ignored. Otherwise the id is jid.hashCode(), the same id
		// postNotification uses for that conversation.
		if (jid != null && !"".equals(jid)) {
			Logger.d(LOG_TAG, "!!!!!hide notification jid=" + jid);
			Logger.d(LOG_TAG, "!!!!!hide notification Id=" + jid.hashCode());
			notificationManager.cancel(jid.hashCode());
		}
	}

	public void cancelMissedCallNotification() {
		notificationManager.cancel(19833899);
	}

	/**
	 * This and the next three methods build the ongoing call notifications. The create methods are
	 * aliases, and message becomes the contact text in the title.
	 */
	public Notification buildCallNotification(int icon, String contact) {
		return buildNotification(19833892, icon, contact, null, "");
	}

	public Notification buildCallingNotification(int icon, String contact) {
		return buildNotification(19833898, icon, contact, null, "");
	}

	public Notification createCallNotification(int icon, String contact) {
		return buildCallNotification(icon, contact);
	}

	public Notification createInCallNotification(int icon, String contact) {
		return buildCallingNotification(icon, contact);
	}

	public void cancelCallNotifications() {
		// During an active call the call notifications stay. startEngine relies on this to remove
		// stale ones only.
		if (!AVSession.hasActiveCall()) {
			notificationManager.cancel(19833892);
			notificationManager.cancel(19833898);
		}
	}

	public void showMissedCallNotification(int icon, String contact, ZangiContact zangiContact, String extId) {
		// extId reaches buildNotification as the number argument, which notifyContactJoined
		// receives.
		postNotification(19833897, icon, contact, zangiContact, extId);
	}

	public void showMissedCallNotification(int icon, MissedCallNotification callNotification) {
		showMissedCall(icon, callNotification);
	}

	public void showMissedCall(int icon, Object callNotification) {
		// Cancels the notification with tag "1" and id 0, which is separate from untagged ids,
		// then posts the missed-call type.
		notificationManager.cancel("1", 0);
		postNotification(19833899, icon, null, callNotification);
	}

	/**
	 * A message arriving within 1000 ms of the last one shown is dropped, not delayed. For
	 * example, a post at 5000 blocks one at 5600, but one at 6100 is shown. lastSoundTime is
	 * static, so the limit holds across all conversations.
	 */
	public void showMessageNotification(int icon,
										Object conversationId) {
		// At most one message notification per second
		if (System.currentTimeMillis() - lastSoundTime < 1000) {
			return;
		}
		// Clears the notification with tag "0" and id 0 before posting.
		notificationManager.cancel("0", 0);
		lastSoundTime = System.currentTimeMillis();
		postNotification(19833893, icon, null, conversationId);
	}

	public ScreenNavigator getScreenNavigator() {
		if (screenNavigator == null) {
			screenNavigator = new AppNavigator();
		}
		return screenNavigator;
	}

	public AudioRecorder getVoiceRecorder() {
		// Reading the volatile field into a local once means the common path, where the recorder
		// already exists, needs one volatile read and no lock.
		AudioRecorder audioRecorder = this.voiceRecorder;
		if (audioRecorder == null) {
			// Locks on the class, not on this. A second check inside the lock stops two threads
			// that both saw null from each creating a recorder.
			synchronized (ZangiEngine.class) {
				audioRecorder = this.voiceRecorder;
				if (audioRecorder == null) {
					audioRecorder = new VoiceMessageRecorder(ZangiApplication.getContext());
					this.voiceRecorder = audioRecorder;
				}
			}
		}
		return audioRecorder;
	}

}
