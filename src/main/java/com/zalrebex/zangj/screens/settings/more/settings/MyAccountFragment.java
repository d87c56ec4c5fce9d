/*
 * Shows and edits the signed-in user's own profile (first and last name, avatar, password entry
 * and sign-out) in one of two layouts, chosen by the is_from_registration argument. onCreateView
 * inflates either the registration layout, with name fields and a continue button, or the account
 * layout, with read-only names, an options-menu edit toggle, password, Facebook import and
 * sign-out rows. It then registers broadcast receivers that refresh the avatar and names when the
 * profile service reports back. A new avatar travels from camera or gallery through
 * onActivityResult to cropImage, the Crop screen, handleCropResult and the profile manager, whose
 * picture broadcast then sets avatarHash and avatarChanged. Edits are committed by toggleEditMode
 * or saveProfile, which compare the fields with the cached profile and choose an upload, a removal
 * or a plain update.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.contacts.PrefKeys;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.identity.Identity;
import com.zalrebex.zangj.navigation.NavigationType;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.ProfileImageActivity;
import com.zalrebex.zangj.screens.register.RegistrationActivity;
import com.zalrebex.zangj.screens.register.RegistrationHost;
import com.zalrebex.zangj.screens.sms.gallery.model.GalleryDestination;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * View fields are set in onCreateView, and many belong to only one layout: firstNameText,
 * lastNameText, facebookLoginButton, passCodeTitle and passCodeDesc stay null in the registration
 * layout, and continueButton stays null in the account layout, so code that touches them checks
 * fromRegistration first.
 */
public class MyAccountFragment extends BaseScreenFragment {
    private static final String TAG = MyAccountFragment.class.getCanonicalName();
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private TextView firstNameText;
    private TextView lastNameText;
    private ImageView avatarImage;
    private TextView editPhotoText;
    /**
     * These request codes are final with constant initializers, which makes them compile-time
     * constants and lets onActivityResult use them as case labels; the password screen uses the
     * inline code 4854 instead.
     */
    private final int requestPickImage = 1945;
    private final int requestTakePhoto = 1954;
    private final int requestProfileImage = 2017;
    /**
     * Set when a photo flow starts from an avatar tap or the profile-image screen, so that the
     * picture broadcast calls saveProfile at once instead of waiting for the edit toggle; the edit
     * menu item and cancelling the photo dialog clear it.
     */
    boolean hasPendingPhoto = false;
    private String identityPhoneNumber;
    private String countryCode;
    /**
     * Filled by openPhotoCapture and used only there, to choose between set-password and
     * change-password labels.
     */
    boolean passwordSet;
    /**
     * Overlay shown while a picked or captured photo is processed; it is hidden on camera cancel,
     * crop failure, an unsupported file type or when a picture broadcast arrives.
     */
    private RelativeLayout progressBar;
    private BroadcastReceiver profilePictureReceiver;
    /**
     * Read from the fragment arguments in onCreateView; it decides the layout and therefore which
     * view fields exist.
     */
    boolean fromRegistration = false;
    private View accountContainer;
    private View editInfoContainer;
    /**
     * Null until onCreateOptionsMenu runs; the first-name text click passes it to toggleEditMode,
     * which skips the icon change when it is null.
     */
    private MenuItem editProfileMenuItem;
    /**
     * Points at the cached avatar file when a profile exists, and is replaced by the URI from each
     * new-picture broadcast.
     */
    private Uri imageUri;
    private LoginButton facebookLoginButton;
    private TextView passCodeTitle;
    private TextView passCodeDesc;
    private Button continueButton;
    /**
     * Absolute path of the file the camera is told to write, set by startCameraCapture before
     * launch and read back when the camera result arrives.
     */
    private String currentPhotoPath;
    /**
     * Image identifier of the current avatar: seeded from the profile in the constructor, replaced
     * by the hash extra of picture broadcasts and set to null on delete. A null or empty value
     * makes the label read Add and hides the delete option, and every commit copies it into the
     * profile.
     */
    private String avatarHash;
    /**
     * Session callback attached to the Facebook login button. On OPENED it requests the user's
     * Graph profile asynchronously, copies the split name into both the read-only and editable
     * fields and stores it with saveFacebookProfile; on CLOSED_LOGIN_FAILED it shows an error, and
     * any exception from showing that message is only logged.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, final SessionState state,
                         final Exception exception) {
            if (session == null) {
                return;
            }
            switch (state) {
                case OPENED:
                    Request.newMeRequest(session,
                            new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user,
                                                        Response response) {
                                    if (user != null) {
                                        String id = user.getId();
                                        String name = user.getName();
                                        String middlename = user
                                                .getMiddleName();
                                        String firstname = "";
                                        String lastname = "";
                                        // Only the first two space-separated tokens are used, so
                                        // "Ann Marie Lee" gives first "Ann" and last "Marie", and
                                        // a one-word name leaves the last name empty.
                                        String[] n = name.split(" ");
                                        if (n.length > 0) {
                                            firstname = n[0];
                                            if (n.length > 1)
                                                lastname = n[1];
                                        }
                                        firstNameText.setText(firstname);
                                        lastNameText.setText(lastname);
                                        firstNameEdit.setText(firstname);
                                        lastNameEdit.setText(lastname);

                                        Logger.info(TAG, "PROF_ILE userId = " + id + " firstname = "
                                                + firstname
                                                + " lastname = "
                                                + lastname + " name = "
                                                + name + " middlename = "
                                                + middlename);
                                        // The Facebook id is stored together with the names so the
                                        // profile manager keeps the link to the imported account.
                                        getProfileManager().saveFacebookProfile(id,
                                                firstname, lastname);
                                    }
                                    // Runs after every Graph response, including when user is
                                    // null, so the session serves only this single name import.
                                    ZangiMainApplication.callFacebookLogout(getActivity());
                                }
                            }).executeAsync();
                    break;
                case CLOSED_LOGIN_FAILED:
                    try {
                        showMessageRes(R.string.my_account_fb_error);
                    } catch (Exception e) {
                        Logger.error(TAG, "CLOSED_LOGIN_FAILED " + e.toString());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * True while the editable container is shown; only setEditMode writes it, and toggleEditMode
     * reads it after flipping to decide between entering edit mode and committing.
     */
    private boolean editMode = false;
    private BroadcastReceiver profileLoadReceiver = null;
    /**
     * Set when a new picture arrives or the photo is deleted, so the next commit uploads or
     * removes the avatar even when the names are unchanged; cleared after that commit and whenever
     * edit mode is entered.
     */
    private boolean avatarChanged = false;

    /**
     * Constant false, so the referral row is hidden and saveBalanceVisibility writes nothing.
     */
    private final boolean referralEnabled = false;

    /**
     * Cached copy of the user's own profile. It may be null until a commit creates one for
     * userNumber, and it is reloaded on continue and on type-marked picture broadcasts.
     */
    private Profile profile;
    /**
     * Username read with an empty default; it keys the profile folder, broadcast matching, avatar
     * download and upload.
     */
    private String userNumber;

    /**
     * Reads the profile and username at construction, before any view exists, so onCreateView can
     * show them right away; avatarHash stays null when there is no profile.
     */
    public MyAccountFragment() {
        profile = getProfileManager().getMyProfile();
        if (profile != null) {
            avatarHash = profile.getImg();
        }
        userNumber = ContactUtils.getUsername("");
        setNumber(TAG);
        setCurrentScreen(ScreenId.BALANCE_FRAGMENT);
    }

    /** Signs out, clears the stored preferences and restarts the app from MainZangiActivity. */
    private static void signOut(final Activity activity) {
        // getActivity returns null once the fragment is detached; sign-out then does nothing.
        if (activity == null) {
            return;
        }

        // Network and preference work runs on the shared AsyncTask pool so the dialog click
        // returns at once; the UI teardown is posted back to the main thread at the end.
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        executor.execute(() -> {
            try {
                // The registration id is read before anything is cleared so the push unregister
                // still receives it.
                String id = getPreferences().getString(PrefKeys.REGISTRATION_ID, "");
                ZangiHttpClient.getInstance().unRegisterPushNotification(id, false);
                ZangiHttpClient.getInstance().setUserJoin();

                getPreferences().putBoolean(FeatureFlags.FIRST_LOGIN_SUCCESS, false);

                // The username, language, registration id and missed-call count are captured
                // before clear() erases them; all but the registration id are written back
                // afterwards.
                String username = ContactUtils.getUsername("");
                String lang = getPreferences().getString(FeatureFlags.LANGUAGE_CODE, "default");
                String registrationId = getPreferences().getString(PrefKeys.REGISTRATION_ID, null);

                int calls = getPreferences().getInt(FeatureFlags.MISSED_CALLS_TITLE, 0);

                // Resets static state on MainZangiActivity so the restarted task starts as a first
                // login without a pending action.
                MainZangiActivity.getArguments().clear();
                MainZangiActivity.getArguments().putBoolean("com.zalrebex.zangj.fromLogin", false);
                MainZangiActivity.firstLogin = true;
                MainZangiActivity.actionHandled = false;

                getPreferences().clear();

                // restore the values that must survive the reset
                getPreferences().putString("LAST_IDENTITY_USERNAME.com.beint.zangj.core.c.b", username, true);

                getPreferences().putInt(FeatureFlags.MISSED_CALLS_TITLE, calls);
                getPreferences().putString(FeatureFlags.LANGUAGE_CODE, lang);
                getPreferences().putBoolean("isRegistred", false, true);
                getPreferences().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
                getPreferences().putBoolean("continue", false, true);

                // English is set as the localization language only when a registration id existed
                // before the reset.
                if (registrationId != null) {
                    getPreferences().putString("LOCALIZATION_LANGUAGE", "en");
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error" + e.getMessage());
            }
            // Finishing activities and starting one must happen on the main thread, hence the post
            // to the main handler.
            ZangiApplication.getMainHandler().post(() -> {
                ZangiMainApplication.callFacebookLogout(activity);
                if (HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().finish();
                }
                // When a top activity is tracked it is finished and its reference cleared;
                // otherwise the activity passed in is finished.
                if (ZangiEngine.getInstance2().getTopActivity() != null) {
                    ZangiEngine.getInstance2().getTopActivity().finish();
                    ZangiEngine.getInstance2().setTopActivity(null);
                } else {
                    activity.finish();
                }
                ((ZangiEngine) ZangiEngine.getInstance2()).cancelAllNotifications();
                ZangiEngine.getInstance2().stopEngine();

                // FLAG_ACTIVITY_CLEAR_TASK with FLAG_ACTIVITY_NEW_TASK makes MainZangiActivity the
                // root of a fresh task and removes what was left in the old one; NEW_TASK is also
                // needed because the application context, not an activity, starts it.
                Intent intent = new Intent(ZangiApplication.getContext(), MainZangiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ZangiMainApplication.getContext().startActivity(intent);
            });
        });
    }

    /**
     * Casts the host activity, so it may only be called when the fragment sits in
     * RegistrationActivity, which is the fromRegistration case; any other host makes the cast
     * throw ClassCastException.
     */
    public RegistrationHost getRegistrationHost() {
        return (RegistrationActivity) getActivity();
    }

    /**
     * Builds the chosen layout, wires its listeners, shows the cached names and avatar, and
     * registers the receivers. The avatar comes from disk when a local copy exists; otherwise a
     * download is requested, or the default image is shown when the profile has no image.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;

        // Without arguments the fragment opens the account layout.
        if (getArguments() != null) {
            fromRegistration = getArguments().getBoolean("is_from_registration", false);
        }

        // The registration layout turns the toolbar on and hides its back icon; only the account
        // layout adds the options menu.
        if (fromRegistration) {
            rootView = inflater.inflate(R.layout.add_profile, container, false);
            getRegistrationHost().setToolbarVisibility(true);
            getRegistrationHost().setBackIconVisibility(false);
        } else {
            rootView = inflater.inflate(R.layout.screen_my_account, container,
                    false);
            setHasOptionsMenu(true);
        }
        LinearLayout facebookProfilePicker = (LinearLayout) rootView
                .findViewById(R.id.facebook_profile_picker);
        editPhotoText = (TextView) rootView.findViewById(R.id.edit_photo);
        editInfoContainer = rootView.findViewById(R.id.edit_info_container);
        firstNameEdit = (EditText) rootView.findViewById(R.id.edit_first_name);
        lastNameEdit = (EditText) rootView.findViewById(R.id.edit_last_name);
        progressBar = (RelativeLayout) rootView
                .findViewById(R.id.progress_bar_rel);
        avatarImage = (ImageView) rootView.findViewById(R.id.account_icon_id);
        editPhotoText.setOnClickListener(editPhotoClickListener);
        // Everything in this branch touches views that exist only in the account layout.
        if (!fromRegistration) {
            if (FeatureFlags.FACEBOOK_LOGIN_ENABLED) {
                facebookProfilePicker.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // callOnClick exists only from API 15 (ICE_CREAM_SANDWICH_MR1), so older
                        // devices use performClick. facebookLoginButton is found further down, but
                        // this listener reads it only at click time, after onCreateView has
                        // returned.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            facebookLoginButton.callOnClick();
                        } else {
                            facebookLoginButton.performClick();
                        }
                    }
                });
            } else {
                facebookProfilePicker.setVisibility(View.GONE);
            }
            passCodeTitle = (TextView) rootView.findViewById(R.id.pass_code_title);
            passCodeDesc = (TextView) rootView.findViewById(R.id.pass_code_text_desc);
            // openPhotoCapture fills the password row's labels from the stored identity, so
            // passCodeTitle and passCodeDesc must already be found.
            openPhotoCapture();
            // Opens RegistrationActivity in manual reset-password mode; the result comes back
            // under code 4854, where SHOW_HOME_SCREEN refreshes the password labels.
            rootView.findViewById(R.id.pass_code_container).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), RegistrationActivity.class);
                    intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.RegistrationScreen.RESET_PASSWORD);
                    intent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true);
                    startActivityForResult(intent, 4854);
                }
            });
            accountContainer = rootView.findViewById(R.id.account_container);
            // Starts in view mode; setEditMode needs accountContainer, editInfoContainer and
            // editPhotoText already found, so it must follow those lookups.
            setEditMode(false);
            // Splitting "public_profile" on commas gives a one-element list, so only the public
            // profile permission is requested.
            List<String> read_permissions = new ArrayList<String>(Arrays.asList("public_profile".split(",")));

            facebookLoginButton = (LoginButton) rootView.findViewById(R.id.login_with_facebook_original_button);
            facebookLoginButton.setApplicationId(getResources().getString(R.string.app_id));
            // setFragment makes the login flow report back through this fragment's
            // onActivityResult, which passes every result on to the button.
            facebookLoginButton.setFragment(this);
            facebookLoginButton.setReadPermissions(read_permissions);
            facebookLoginButton.setSessionStatusCallback(statusCallback);
            facebookLoginButton.setOnErrorListener(new LoginButton.OnErrorListener() {

                @Override
                public void onError(FacebookException exception) {
                    showMessageRes(R.string.my_account_fb_error);
                    Logger.info(TAG, "PROF_ILE onError Exeption = " + exception.toString());
                }
            });

            RelativeLayout sign_out_btn = (RelativeLayout) rootView.findViewById(R.id.sign_out_btn);

            TextView number = (TextView) rootView.findViewById(R.id.account);
            firstNameText = (TextView) rootView.findViewById(R.id.account_id);
            firstNameText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEditMode(editProfileMenuItem, false);
                }
            });
            lastNameText = (TextView) rootView.findViewById(R.id.last_name_visible);

            View myRecentCallsLayout = (View) rootView.findViewById(R.id.my_recent_calls);
            RelativeLayout referralCodeLayout = (RelativeLayout) rootView.findViewById(R.id.referral_code_layout);
            View myRecentCallsText = (View) rootView.findViewById(R.id.my_recent_calls_text);
            // The stored username is formatted and given a leading plus sign for display.
            String userNum = "+" + DimensionUtils.formatNumber(userNumber);

            number.setText(userNum);
            number.setText(userNum);

            // Sign-out first asks for confirmation through processKeyDown2.
            sign_out_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    processKeyDown2();
                }
            });
            if (referralEnabled) {
                referralCodeLayout.setVisibility(View.VISIBLE);
                referralCodeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getNavigator().showFragment(ReferralFragment.class);
                    }
                });
            } else {
                referralCodeLayout.setVisibility(View.GONE);
            }

            // The recents row, its label and the divider are shown or hidden together; both
            // clickable views open the web login.
            if (FeatureFlags.RECENTS_ENABLED) {
                myRecentCallsLayout.setVisibility(View.VISIBLE);
                myRecentCallsText.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.divider_line_0).setVisibility(View.VISIBLE);
                myRecentCallsLayout.setOnClickListener(recentsClickListener);
                myRecentCallsText.setOnClickListener(recentsClickListener);
            } else {
                myRecentCallsLayout.setVisibility(View.GONE);
                myRecentCallsText.setVisibility(View.GONE);
                rootView.findViewById(R.id.divider_line_0).setVisibility(View.GONE);
            }
        } else {
            // In the registration layout, typing into either name field relabels the continue
            // button, and the keyboard Done action presses it.
            continueButton = (Button) rootView.findViewById(R.id.continue_btn);
            continueButton.setOnClickListener(continueClickListener);
            firstNameEdit.addTextChangedListener(nameTextWatcher);
            lastNameEdit.addTextChangedListener(nameTextWatcher);

            firstNameEdit.setOnEditorActionListener(editorActionListener);
            lastNameEdit.setOnEditorActionListener(editorActionListener);
        }

        // Runs after both branches because it writes the read-only text views in the account
        // layout and the edit fields in both.
        updateProfileViews(profile);

        if (profile != null) {
            // For userNumber "123" the cached file is PROFILE_DIR + "123/avatar.png".
            String path = StoragePaths.PROFILE_DIR + userNumber + "/avatar.png";
            imageUri = Uri.parse(path);
            if (profile.getImg() != null && !profile.getImg().isEmpty()) {

                // Without a local copy, a download is requested only when the profile state is 1,
                // 2 or 5; other states leave the image as the layout has it.
                if (!getProfileManager().hasAvatar(userNumber, true)) {
                    if (profile.getState() == 1 || profile.getState() == 5 || profile.getState() == 2) {
                        getProfileManager().downloadAvatar(profile, userNumber, "avatar");
                    }
                } else {
                    // Decodes the cached avatar, rounds it and shows it with the Edit label; a
                    // failed decode leaves the image and the label unchanged.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inTargetDensity = 160;
                    o.outHeight = avatarImage.getLayoutParams().height;
                    o.outWidth = avatarImage.getLayoutParams().width;
                    Bitmap bitmap = BitmapFactory.decodeFile(path, o);
                    if (bitmap != null) {
                        bitmap = FileUtils.getRoundedBitmap(bitmap, 0);
                        avatarImage.setImageBitmap(bitmap);
                        editPhotoText.setText(R.string.my_account_photo_edit);
                    }
                }
            } else {
                avatarImage.setImageResource(R.drawable.default_contact_avatar_big);
                editPhotoText.setText(R.string.string_add);
            }
        } else {
            avatarImage.setImageResource(R.drawable.default_contact_avatar_big);
            editPhotoText.setText(R.string.string_add);
        }

        // onCreateView can run again for the same fragment instance, so receivers from an earlier
        // view are unregistered before new ones are made; profileLoadReceiver is registered only
        // in registration mode, hence the extra check.
        if (profilePictureReceiver != null) {
            getActivity().unregisterReceiver(profilePictureReceiver);
        }
        if (fromRegistration && profileLoadReceiver != null) {
            getActivity().unregisterReceiver(profileLoadReceiver);
        }
        // Acts only on broadcasts for userNumber. Without a type extra it carries a new local
        // picture: the URI and hash are stored, avatarChanged is set, the rounded image is shown
        // and, with hasPendingPhoto set, the profile is saved at once. With a type extra it
        // reloads the profile and, when the deleted flag is true, restores the default avatar.
        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String profilePictureUserNumber = intent.getStringExtra("com.zalrebex.zangj.PROFILE_PICTURE_USER_NUMBER");
                if (profilePictureUserNumber != null && profilePictureUserNumber.equals(userNumber)) {
                    if(!intent.hasExtra("com.zalrebex.zangj.PROFILE_PICTURE_TYPE")) {
                        progressBar.setVisibility(View.GONE);
                        String path = intent.getStringExtra("com.zalrebex.zangj.PROFILE_PICTURE_URI");
                        if (intent.hasExtra("com.zalrebex.zangj.PROFILE_PICTURE_HASH")) {
                            avatarHash = intent.getStringExtra("com.zalrebex.zangj.PROFILE_PICTURE_HASH");
                        }
                        imageUri = Uri.parse(path);
                        avatarChanged = true;
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inTargetDensity = 160;
                        o.outHeight = avatarImage.getLayoutParams().height;
                        o.outWidth = avatarImage.getLayoutParams().width;
                        Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath(), o);

                        avatarImage.setImageBitmap(FileUtils.getRoundedBitmap(bitmap, 0));
                        if (fromRegistration) {
                            continueButton.setText(getResources().getString(R.string.continue_txt));
                        }
                        // The label follows the hash, not the image, so a picture broadcast
                        // without a hash shows Add.
                        if (avatarHash != null && !avatarHash.isEmpty()) {
                            editPhotoText.setText(R.string.my_account_photo_edit);
                        } else {
                            editPhotoText.setText(R.string.string_add);
                        }

                        // Avatar taps and the profile-image screen set hasPendingPhoto, so those
                        // flows commit here; after the menu edit path, which clears the flag, the
                        // commit waits for Done.
                        if (hasPendingPhoto) {
                            saveProfile();
                        }
                    } else {
                        // Type-marked broadcasts refresh the cached profile from the profile
                        // service rather than loading an image file.
                        profile = ZangiEngine.getInstance2().getProfileService().getMyProfile();
                        if(intent.hasExtra("com.zalrebex.zangj.PROFILE_PICTURE_IS_DELETEED")) {
                            boolean isDeleted = intent.getBooleanExtra("com.zalrebex.zangj.PROFILE_PICTURE_IS_DELETEED", false);
                            progressBar.setVisibility(View.GONE);
                            if(isDeleted) {
                                avatarImage.setImageResource(R.drawable.default_contact_avatar_big);
                                editPhotoText.setText(R.string.string_add);
                            }
                        }
                    }
                }
            }
        };

        // Fills the avatar and both name fields from the broadcast extras of the profile load
        // requested in registration mode.
        profileLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String profilePictureUserNumber = intent.getStringExtra("com.zalrebex.zangj.PROFILE_PICTURE_USER_NUMBER");
                if (profilePictureUserNumber != null && profilePictureUserNumber.equals(userNumber)) {
                    progressBar.setVisibility(View.GONE);
                    String path = intent.getStringExtra("com.zalrebex.zangj.PROFILE_PICTURE_URI");
                    if (intent.hasExtra("com.zalrebex.zangj.PROFILE_PICTURE_HASH")) {
                        avatarHash = intent.getStringExtra("com.zalrebex.zangj.PROFILE_PICTURE_HASH");
                    }

                    Bitmap bitmap = DimensionUtils.decodeBitmap(path);
                    bitmap = FileUtils.getRoundedBitmap(bitmap, 0);

                    avatarImage.setImageBitmap(bitmap);
                    firstNameEdit.setText(intent.getStringExtra("com.zalrebex.zangj.LOAD_PROFILE_AT_FIRST_NAME "));
                    lastNameEdit.setText(intent.getStringExtra("com.zalrebex.zangj.LOAD_PROFILE_AT_FIRST_LAST_NAME"));
                    if (fromRegistration) {
                        continueButton.setText(getResources().getString(R.string.continue_txt));
                    }
                }
            }
        };
        // The receiver is registered before requestProfile so no reply can arrive while nothing is
        // listening.
        if (fromRegistration) {
            getActivity().registerReceiver(profileLoadReceiver, new IntentFilter("com.zalrebex.zangj.LOAD_PROFILE_AT_FIRST"));
            String phoneKey = ContactUtils.getUsername("");
            ZangiEngine.getInstance2().getProfileService().requestProfile(phoneKey);
        }
        getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.zangj.PROFILE_PICTURE_INTENT"));
        // hasContactPhoto gets a null contact and userNumber. With a photo, the full image screen
        // opens for a result; otherwise the options dialog opens and hasPendingPhoto is set, so
        // the chosen picture saves when it arrives.
        avatarImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = null;
                if (hasContactPhoto((ZangiContact) obj, userNumber)) {
                    Intent intent = new Intent(getActivity(), ProfileImageActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("profile_image", "profile_image");
                    intent.putExtras(bundle);
                    intent.putExtra("com.zalrebex.zangj.PROFILE_IMAGE_KEY", userNumber);
                    startActivityForResult(intent, requestProfileImage);
                } else {
                    showProfilePhotoOptions();
                    hasPendingPhoto = true;
                }
            }
        });

        return rootView;
    }

    /**
     * Each resume of the registration screen puts the keyboard on the first-name field; the
     * referral write is skipped because its flag is false.
     */
    @Override
    public void onResume() {
        super.onResume();
        saveBalanceVisibility(referralEnabled);
        if (fromRegistration) {
            showKeyboard(firstNameEdit);
        }
    }

    /**
     * Attached only in registration mode, where continueButton exists; Done presses continue and
     * reports the action handled, and other actions are left to the default IME behaviour.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    continueButton.callOnClick();
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }
    };

    /**
     * Only afterTextChanged does work; it reads both fields, so either one can enable the label.
     */
    private TextWatcher nameTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String first = firstNameEdit.getText().toString();
            String last = lastNameEdit.getText().toString();
            int firstLen = first.length();
            int lastLen = last.length();
            // Once either field has text the button reads continue_txt; clearing both fields does
            // not change it back.
            if (firstLen > 0 || lastLen > 0) {
                continueButton.setText(getResources().getString(R.string.continue_txt));
            }
        }
    };

    /**
     * The edit item is kept so tapping the first-name text can flip the same icon and title that
     * the menu toggle does.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_account, menu);
        editProfileMenuItem = menu.findItem(R.id.edit_profile);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Clearing hasPendingPhoto means photos picked during menu-driven editing wait for the Done
     * commit.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_profile:
                hasPendingPhoto = false;
                toggleEditMode(item, false);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In the account layout every result goes to the Facebook button first and is then matched by
     * request code. All branches share one try, so an exception such as a null extra or null path
     * shows the camera error toast instead of ending the app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!fromRegistration) {
            facebookLoginButton.onActivityResult(requestCode, resultCode, data);
        }

        Logger.info(TAG, "onActivityResult");
        try {
            switch (requestCode) {
                // The gallery returns a file path in the PHOTO_URI extra; the spinner shown here
                // is hidden later by the crop failure path or a picture broadcast.
                case requestPickImage:
                    if (resultCode == Activity.RESULT_OK) {
                        progressBar.setVisibility(View.VISIBLE);
                        String photoUri = data.getStringExtra("com.zalrebex.zangj.PHOTO_URI");
                        File image = new File(photoUri);
                        if (image.exists()) {
                            cropImage(Uri.fromFile(image));
                        }
                    }
                    break;

                // The camera wrote to currentPhotoPath: on success that file is cropped, and
                // otherwise the partial file is deleted and the spinner hidden.
                case requestTakePhoto: {
                    progressBar.setVisibility(View.VISIBLE);
                    File mediaStorageDir = new File(currentPhotoPath);
                    Uri contentUri = Uri.fromFile(mediaStorageDir);
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.debug(TAG, "!!!!!mCurrentPhotoPath=" + currentPhotoPath);
                        Logger.debug(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath());
                        cropImage(contentUri);
                    } else {
                        if (mediaStorageDir.exists()) {
                            mediaStorageDir.delete();
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
                }
                // The profile-image screen can return a chosen path, a delete request or a camera
                // path, and each extra is checked on its own; the chosen and camera paths set
                // hasPendingPhoto so the cropped result saves on arrival.
                case requestProfileImage:
                    if (resultCode == Activity.RESULT_OK) {
                        String photoUri = data.getStringExtra("com.zalrebex.zangj.PHOTO_URI");
                        String photoTake = data.getStringExtra("take_photo");

                        if (photoUri != null) {
                            Logger.info(TAG, "onActivityResult URI = " + photoUri);
                            File image = new File(photoUri);
                            if (image.exists()) {
                                cropImage(Uri.fromFile(image));
                            }
                            hasPendingPhoto = true;
                        }
                        // Delete clears the hash and image and saves immediately, which with a
                        // null image takes the removal path.
                        if (data.getStringExtra("delete") != null && data.getStringExtra("delete").equals("delete")) {
                            avatarChanged = true;
                            avatarHash = null;
                            avatarImage.setImageResource(R.drawable.default_contact_avatar_big);
                            saveProfile();
                        }

                        if (photoTake != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            File mediaStorageDir = new File(photoTake);
                            Uri contentUri2 = Uri.fromFile(mediaStorageDir);
                            Logger.debug(TAG, "!!!!!mCurrentPhotoPath=" + currentPhotoPath);
                            Logger.debug(TAG, "!!!!!contentUri.getPath() = " + contentUri2.getPath());
                            cropImage(contentUri2);
                            hasPendingPhoto = true;
                        }
                    }
                    break;
                // After the password screen finishes with SHOW_HOME_SCREEN, the labels are
                // refreshed so they switch to change-password.
                case 4854:
                    if (resultCode == Activity.RESULT_OK && data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        NavigationType navigationType = (NavigationType) data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
                        Logger.debug(TAG, "onActivityResult() ActivityNavigation = " + navigationType.name());
                        switch (navigationType) {
                            case SHOW_HOME_SCREEN:
                                openPhotoCapture();
                                break;
                        }

                    }
                    break;
                // result of the crop screen
                case 6709:
                    handleCropResult(resultCode, data);
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error during capture from camera e = " + e.getMessage());
            Toast.makeText(ZangiApplication.getContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reloads the profile for userNumber and commits with the registration flag, which skips the
     * edit-mode flip; since editMode is still false, the commit branch runs. Then it finishes
     * registration and records that all registration pages were passed.
     */
    private OnClickListener continueClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            profile = getProfileManager().getProfile(userNumber);
            toggleEditMode(null, true);
            getRegistrationHost().show(RegistrationActivity.RegistrationScreen.FINISH_ACTIVITY_WITH_RESULT);

            getPreferences().putBoolean("isPassedAllRegistrationPages", true, true);
        }
    };
    /**
     * Both recents views open the web login in a browser.
     */
    private OnClickListener recentsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openWebLogin();
        }
    };

    private OnClickListener editPhotoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showProfilePhotoOptions();
        }
    };

    /**
     * The receivers are unregistered with the fragment rather than with its view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (profileLoadReceiver != null) {
            getActivity().unregisterReceiver(profileLoadReceiver);
        }
        getActivity().unregisterReceiver(profilePictureReceiver);
    }

    /**
     * Shows a confirmation dialog in which only the positive button calls signOut, with the
     * current activity; the negative button just dismisses it.
     */
    private void processKeyDown2() {

        AlertDialog.Builder builder = DialogHelper.createBuilder(getContext());
        builder.setMessage(R.string.are_you_sure_from_sign_out);
        builder.setNegativeButton(getActivity().getString(R.string.cancel)
                        .toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getActivity().getString(R.string.sign_out)
                        .toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signOut(getActivity());
            }
        });
        AlertDialog privateRoomDialog = builder.create();

        privateRoomDialog.show();
        // setLayout is called after show(), once the dialog window exists, so the 330 dp width is
        // applied.
        privateRoomDialog.getWindow().setLayout(DimensionUtils.dpToPx(330),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogHelper.styleDialog(privateRoomDialog);
    }

    /**
     * Looks up the stored identity by country code plus phone number; for example, code "99" and
     * number "123" give the key "99123".
     */
    private void openPhotoCapture() {
        countryCode = ContactUtils.getCountryCode();
        identityPhoneNumber = getPreferences().getString("IDENTITY_PHONE_NUMBER.com.beint.zangj.core.c.b", "");

        Identity identity = ZangiApplication.getInstance().getZangiCommonStorageService().getTransferState(countryCode + identityPhoneNumber);
        passwordSet = false;
        if (identity != null) {
            // A status of 1 or a missing identity chooses the set-password labels; any other
            // status chooses change-password.
            passwordSet = identity.getPasswordStatus() == 1 ? false : true;
        }
        if (passwordSet) {
            passCodeTitle.setText(R.string.my_account_change_password_title);
            passCodeDesc.setText(R.string.my_account_change_password_desc);
        } else {
            passCodeTitle.setText(R.string.my_account_set_password_title);
            passCodeDesc.setText(R.string.my_account_set_password_desc);
        }
    }

    /**
     * With a true flag it writes an empty referral value to the contact store; otherwise it does
     * nothing.
     */
    private void saveBalanceVisibility(boolean referralEnabled2) {
        if(referralEnabled2){
            getContactStore().putString(FeatureFlags.REFERRAL_KEY, "");
        }
    }

    /**
     * Chooses by display name: when there is one, the profile's names are copied with nulls as
     * empty strings; otherwise the read-only field shows the your_name placeholder and the edits
     * are cleared. Read-only views are written only in the account layout, where they exist.
     */
    private void updateProfileViews(Profile profile) {
        String displayName = ProfileNameUtils.getDisplayName(profile, "");
        if (displayName != null && !displayName.isEmpty()) {
            String firstName = "";
            String lastName = "";
            if (profile != null) {
                if (profile.getFirstName() != null) {
                    firstName = profile.getFirstName();
                }
                if (profile.getLastName() != null) {
                    lastName = profile.getLastName();
                }
                if (!fromRegistration) {
                    firstNameText.setText(firstName);
                    lastNameText.setText(lastName);
                }
                firstNameEdit.setText(firstName);
                lastNameEdit.setText(lastName);
            }
        } else {
            if (!fromRegistration) {
                firstNameText.setText(getResources().getString(R.string.your_name));
                lastNameText.setText("");
            }
            firstNameEdit.setText("");
            lastNameEdit.setText("");
        }
    }

    /**
     * On the account screen it flips editMode: entering shows the keyboard and resets
     * avatarChanged, while leaving commits. From registration it does not flip, so it always
     * commits, first creating an empty profile when none is cached.
     */
    private void toggleEditMode(MenuItem editItem, boolean isfromRegistration) {
        if (!isfromRegistration) {
            setEditMode(!editMode);
        } else if (profile == null) {
            profile = new Profile(userNumber);
        }
        boolean changed = false;
        if (!editMode) {
            if (editItem != null) {
                editItem.setIcon(R.drawable.edit_profile);
                editItem.setTitle(R.string.edit);
            }
            hideKeyboard(firstNameEdit);

            String firstname = "";
            if (firstNameEdit.getText() != null) {
                firstname = firstNameEdit.getText().toString();
            }
            String lastname = "";
            if (lastNameEdit.getText() != null) {
                lastname = lastNameEdit.getText().toString();
            }

            // Typed names are compared with the cached ones, and any difference marks a change and
            // writes both; avatarHash is copied in every time, so a deleted photo leaves img null.
            if (profile != null) {
                if (firstname.equals(profile.getFirstName()) && lastname.equals(profile.getLastName())) {
                    changed = false;
                } else {
                    changed = true;
                    profile.setFirstName(firstname);
                    profile.setLastName(lastname);
                }
                profile.setImg(avatarHash);
            } else {
                // With no cached profile, a fresh one for userNumber is created and its names
                // decide whether the typed text counts as a change.
                profile = new Profile(userNumber);
                if (firstname.equals(profile.getFirstName()) && lastname.equals(profile.getLastName())) {
                    changed = false;
                } else {
                    changed = true;
                    profile.setFirstName(firstname);
                    profile.setLastName(lastname);
                }
                profile.setImg(avatarHash);
            }
            updateProfileViews(profile);
            // There are three outcomes: a new avatar with img set gives state 3, clears the cached
            // avatar and uploads temp/image.png; a deleted avatar gives state 6 and a removal;
            // names alone give state 4, a local update and a sent profile update. A name change
            // made together with an avatar change travels only through updateProfile.
            if (avatarChanged || changed) {
                if (avatarChanged) {
                    if (profile.getImg() != null) {
                        profile.setState(3);
                        getProfileManager().clearAvatar(profile.getNumber());
                        ZangiEngine.getInstance2().getProfileService().uploadAvatar(profile, StoragePaths.PROFILE_DIR + "temp/image.png", userNumber, "image");
                    } else {
                        profile.setState(6);
                        getProfileManager().clearAvatar(profile.getNumber());
                        getProfileManager().removeAvatar(profile, profile.getNumber(), "avatar");
                    }

                    getProfileManager().updateProfile(profile);
                    avatarChanged = false;
                } else {
                    profile.setState(4);
                    getProfileManager().updateProfile(profile);
                    getProfileManager().sendProfileUpdate(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                }
            }

        } else {
            // Entering edit mode shows the Done icon and resets avatarChanged, so only pictures
            // chosen during this edit count.
            if (editItem != null) {
                editItem.setIcon(R.drawable.confirm);
                editItem.setTitle(R.string.done_btn);
            }
            showKeyboard(firstNameEdit);
            avatarChanged = false;
        }

    }

    /**
     * Performs the same commit as leaving edit mode but leaves editMode and the menu icon alone.
     * It runs when a picture arrives with hasPendingPhoto set and after a delete from the
     * profile-image screen.
     */
    private void saveProfile() {
        boolean changed = false;
        hideKeyboard(firstNameEdit);
        String firstname = firstNameEdit.getText().toString();
        String lastname = lastNameEdit.getText().toString();
        // Null names in the cached profile become empty strings first so equals can be called on
        // them below.
        if (profile != null && profile.getFirstName() == null) {
            profile.setFirstName("");
        }
        if (profile != null && profile.getLastName() == null) {
            profile.setLastName("");
        }
        if (profile != null) {
            if (profile.getFirstName().equals(firstname) && profile.getLastName().equals(lastname)) {
                changed = false;
            } else {
                changed = true;
                profile.setFirstName(firstname);
                profile.setLastName(lastname);
            }
            profile.setImg(avatarHash);
        } else {
            profile = new Profile(userNumber);
            if (firstname.equals(profile.getFirstName()) && lastname.equals(profile.getLastName())) {
                changed = false;
            } else {
                changed = true;
                profile.setFirstName(firstname);
                profile.setLastName(lastname);
            }
            profile.setImg(avatarHash);

        }
        updateProfileViews(profile);
        if (avatarChanged || changed) {
            if (avatarChanged) {
                if (profile.getImg() != null) {
                    profile.setState(3);
                    getProfileManager().clearAvatar(profile.getNumber());
                    ZangiEngine.getInstance2().getProfileService().uploadAvatar(profile, StoragePaths.PROFILE_DIR + "temp/image.png", userNumber, "image");
                } else {
                    profile.setState(6);
                    getProfileManager().clearAvatar(profile.getNumber());
                    getProfileManager().removeAvatar(profile, profile.getNumber(), "avatar");
                }

                getProfileManager().updateProfile(profile);
                avatarChanged = false;
            } else {
                profile.setState(4);
                getProfileManager().updateProfile(profile);
                getProfileManager().sendProfileUpdate(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
            }
        }
    }

    /**
     * Swaps the read-only container for the editable one; the photo label is visible only in edit
     * mode and reads Edit when avatarHash is non-empty, Add otherwise.
     */
    private void setEditMode(boolean isEdit) {
        if (isEdit) {
            editMode = true;
            if (avatarHash != null && !avatarHash.isEmpty()) {
                editPhotoText.setText(R.string.my_account_photo_edit);
            } else {
                editPhotoText.setText(R.string.string_add);
            }

            editPhotoText.setVisibility(View.VISIBLE);
            this.editInfoContainer.setVisibility(View.VISIBLE);
            accountContainer.setVisibility(View.GONE);
        } else {
            editMode = false;

            editPhotoText.setVisibility(View.GONE);
            this.editInfoContainer.setVisibility(View.GONE);
            accountContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the call reports the permission as already granted, the gallery opens right away;
     * otherwise the callback opens it if the user grants the permission.
     */
    private void checkGalleryPermission() {
        boolean granted = PermissionManager.requestPermissionWithFlag(getActivity(), 1007, true, (permissions, granted1) -> {
            if (granted1) {
                openGallery();
            }
        });
        if (granted) {
            openGallery();
        }
    }

    private void openGallery() {
        BaseScreenFragment.getNavigator().startGalleryForResult(this, GalleryDestination.SELECT_IMAGE_FOR_PROFILE, requestPickImage, null);
    }

    /**
     * Same pattern as the gallery check, with request code 1011, opening the camera.
     */
    private void checkCameraPermission() {
        boolean granted = PermissionManager.requestPermissionWithFlag(getActivity(), 1011, true, (permissions, granted1) -> {
            if (granted1) {
                openCamera();
            }
        });
        if (granted) {
            openCamera();
        }
    }

    private void openCamera() {
        startCameraCapture(requestTakePhoto);
    }

    /**
     * Offers take and choose as items 0 and 1, plus delete as item 2 only when there is an avatar.
     * Delete changes only the view and sets avatarChanged, and the removal is sent at the next
     * commit.
     */
    private void showProfilePhotoOptions() {
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.profile_photo_alert_titile);
        String[] items;

        // Example: a null or empty avatarHash gives a two-item list, so index 2 can never be
        // chosen.
        if (avatarHash != null && !avatarHash.isEmpty()) {
            items = new String[]{getString(R.string.take_photo),
                    getString(R.string.choose_photo),
                    getString(R.string.delete_photo)};
        } else {
            items = new String[]{getString(R.string.take_photo),
                    getString(R.string.choose_photo)};
        }
        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    checkCameraPermission();
                    break;
                case 1:
                    checkGalleryPermission();
                    break;
                case 2:
                    avatarChanged = true;
                    avatarHash = null;

                    avatarImage.setImageResource(R.drawable.default_contact_avatar_big);
                    editPhotoText.setText(R.string.string_add);
                    break;
            }
        });
        AlertDialog alrt = builder.create();
        alrt.setCanceledOnTouchOutside(true);
        alrt.show();
        alrt.getWindow().setLayout(DimensionUtils.dpToPx(330), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogHelper.styleDialog(alrt);
        // Cancelling clears hasPendingPhoto so a later picture does not save without a choice from
        // this dialog.
        alrt.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hasPendingPhoto = false;
            }
        });
    }

    private void openWebLogin() {
        String userNumber = ContactUtils.getUsername("");
        String password = getPreferences().getString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", "");
        String countryCode = getPreferences().getString("IDENTITY_ZIP_CODE.com.beint.zangj.core.c.b", "");
        // Removes the stored country-code prefix from the username, for example "99123" with code
        // "99" gives "123"; the code must not be longer than the username or substring throws.
        String mainUserNumber = userNumber.substring(countryCode.length(), userNumber.length());
        Uri uri = Uri.parse(getActivity().getString(R.string.application_link) + "/en/home/login?username=" + mainUserNumber + "&password=" + Uri.encode(password) + "&country=" + countryCode + "&uri_string=recents");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Does nothing when storage is unavailable. Otherwise the camera writes to
     * PROFILE_DIR/temp/avatar.png, the folder is created first, and the path is kept in
     * currentPhotoPath for the result.
     */
    private void startCameraCapture(int code) {
        if (FileUtils.isStorageAvailable()) {
            Intent image = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File mediaStorageDir = new File(StoragePaths.PROFILE_DIR + "temp");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }

            File file = new File(mediaStorageDir.getPath() + "/avatar.png");
            currentPhotoPath = file.getAbsolutePath();
            Uri fileUri;
            // Up to API 23 a file URI is passed; from API 24 on, handing a file URI to another app
            // throws FileUriExposedException, so a FileProvider content URI is used instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                fileUri = Uri.fromFile(file);
            } else {
                fileUri = FileProvider.getUriForFile(getActivity(), "com.zalrebex.zangj.provider", file);
            }
            image.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            image.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
            image.putExtra("return-data", true);
            startActivityForResult(image, code);
        }
    }

    /**
     * Rejects unsupported types with a toast and hides the spinner; otherwise it starts a square
     * crop into getCroppedFile, and the result returns to this fragment's onActivityResult.
     */
    private void cropImage(Uri uri) {
        String path = uri.getPath();

        if (!FileUtils.isSupportedImageType(path)) {
            showToastText("Not supported image type");
            progressBar.setVisibility(View.GONE);
        } else {
            Crop.of(uri, Uri.fromFile(getCroppedFile())).asSquare().start(getActivity(), MyAccountFragment.this);
        }
    }

    /**
     * On success the cropped path goes to setAvatarFromPath, and profilePictureReceiver is what
     * hides the spinner. On cancel or error the cropped file is removed and the spinner hidden,
     * with a toast only for Crop.RESULT_ERROR.
     */
    private void handleCropResult(final int resultCode, final Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            Uri resultUri = Crop.getOutput(result);
            String path = resultUri.getPath();
            getProfileManager().setAvatarFromPath(path);
        } else {
            if (resultCode == Crop.RESULT_ERROR) {
                Toast.makeText(ZangiApplication.getContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
            }
            deleteCroppedFile();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Creates CROP_DIR when needed and returns the fixed file "cropped" inside it, so each crop
     * overwrites the last; deleteCroppedFile targets the same path.
     */
    private File getCroppedFile() {
        File file = new File(StoragePaths.CROP_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file.getPath() + "/" + "cropped");
    }

    /**
     * Returns early when the folder is missing, so no folder is created just to delete from it.
     */
    private void deleteCroppedFile() {
        File file = new File(StoragePaths.CROP_DIR);
        if (!file.exists()) {
            return;
        }
        File cropped = new File(file.getPath() + "/" + "cropped");
        if (cropped.exists()) {
            cropped.delete();
        }
    }

}
