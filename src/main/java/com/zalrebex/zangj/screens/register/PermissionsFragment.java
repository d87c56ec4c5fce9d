/*
 * Shows one registration step, chosen by a RegistrationScreen passed in the arguments. The step
 * explains the contacts or storage permission, or congratulates after an automatic PIN, and on
 * continue it sends the host to the next screen. The chain runs from the auto-PIN success screen
 * to contacts, then storage, then the add-profile screen. Each step makes its permission request
 * through PermissionManager.
 */
package com.zalrebex.zangj.screens.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.smiley.ViewUtils;

public class PermissionsFragment extends BaseScreenFragment {

    private Button continueButton;
    private TextView headerText;
    private TextView descriptionText;
    private ImageView imageView;
    /**
     * Set only from the arguments; the continue listener switches on it.
     */
    private RegistrationActivity.RegistrationScreen permissionScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registration_permissions, container, false);
        getRegistrationHost().setToolbarVisibility(true);
        getRegistrationHost().setBackIconVisibility(false);
        continueButton = (Button) rootView.findViewById(R.id.continue_btn);
        headerText = (TextView) rootView.findViewById(R.id.header_tv);
        descriptionText = (TextView) rootView.findViewById(R.id.permission_desc);
        imageView = (ImageView) rootView.findViewById(R.id.permission_image);

        continueButton.setOnClickListener(continueListener);
        ViewUtils.setButtonColors(continueButton, getActivity(), R.color.app_main_color, R.color.app_main_color_transparent_50);

        // Without arguments, the header, image and description keep the values from the layout.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Callers must store the screen as a Serializable under this exact key.
            permissionScreen = (RegistrationActivity.RegistrationScreen) bundle.getSerializable("reg_permisison_id");
            switch (permissionScreen) {
                case STORAGE_PERMISSION_SCREEN:
                    setPermissionContent(getResources().getString(R.string.permission_storage_title),
                            R.drawable.storage_permission, getResources().getString(R.string.permission_storage));
                    break;
                case CONTACTS_PERMISSION_SCREEN:
                    setPermissionContent(getResources().getString(R.string.permission_contact_title),
                            R.drawable.contacts_permission, getResources().getString(R.string.permission_contact));
                    break;
                case AUTO_PIN_SUCCESS_SCREEN:
                    setPermissionContent(getResources().getString(R.string.reg_congratulations_title),
                            R.drawable.congratulations, getResources().getString(R.string.reg_congratulations_text));
                    break;
            }
        }
        return rootView;
    }

    /**
     * Fills the three views bound in onCreateView, so it can only be called after that method has
     * run.
     */
    public void setPermissionContent(String headerText, int imageSrc, String descriotion) {
        this.headerText.setText(headerText);
        imageView.setImageResource(imageSrc);
        descriptionText.setText(descriotion);
    }

    /**
     * Created as a field initializer, so it exists before onCreateView attaches it to the button.
     */
    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (permissionScreen) {
                case STORAGE_PERMISSION_SCREEN:
                    // The storage step uses request code 1007. When requestPermission returns
                    // true, the add-profile screen is shown at once. The callback passed in shows
                    // the same screen regardless of its granted argument.
                    if (PermissionManager.requestPermission(getContext(), 1007,
                            (permissions, granted) -> ((RegistrationActivity) getActivity())
                                    .show(RegistrationActivity.RegistrationScreen.ADD_PROFILE_SCREEN))) {
                        getRegistrationHost().show(RegistrationActivity.RegistrationScreen.ADD_PROFILE_SCREEN);
                    }
                    break;
                case CONTACTS_PERMISSION_SCREEN:
                    // The contacts step uses request code 1006 and moves on to the storage screen
                    // the same way: through the return value or through the callback.
                    if (PermissionManager.requestPermission(getContext(), 1006,
                            (permissions, granted) -> ((RegistrationActivity) getActivity())
                                    .show(RegistrationActivity.RegistrationScreen.STORAGE_PERMISSION_SCREEN))) {
                        getRegistrationHost().show(RegistrationActivity.RegistrationScreen.STORAGE_PERMISSION_SCREEN);
                    }
                    break;
                case AUTO_PIN_SUCCESS_SCREEN:
                    // Asks PermissionManager with code 1006, flag false and no callback. True
                    // skips straight to the add-profile screen; false sends the user through the
                    // contacts screen first.
                    if(PermissionManager.requestPermissionWithFlag(getContext(), 1006, false, null)){
                        getRegistrationHost().show(RegistrationActivity.RegistrationScreen.ADD_PROFILE_SCREEN);
                    }else{
                        getRegistrationHost().show(RegistrationActivity.RegistrationScreen.CONTACTS_PERMISSION_SCREEN);
                    }
                    break;
            }
        }
    };

    /**
     * Same cast as in the other registration fragments: the host must be RegistrationActivity.
     */
    public RegistrationHost getRegistrationHost() {
        return (RegistrationActivity) getActivity();
    }
}
