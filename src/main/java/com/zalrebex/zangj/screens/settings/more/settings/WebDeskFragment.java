/*
 * Shows a screen whose scan row opens the camera capture activity.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.CaptureCameraActivity;

public class WebDeskFragment extends BaseScreenFragment {

    /**
     * Both paths are built from StoragePaths.BASE_DIR once per instance, when the fragment is
     * constructed. The archive path is the plain path with a .gz suffix.
     */
    public String  userDataArchivePath = StoragePaths.BASE_DIR + "/zuserdata.txt.gz";
    public String  userDataPath = StoragePaths.BASE_DIR + "/zuserdata.txt";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.web_desk_layout,container,false);
        RelativeLayout scanCode = (RelativeLayout) view.findViewById(R.id.scan_code_container);
        // Each tap starts a new CaptureCameraActivity with no extras. It uses startActivity, so no
        // result comes back to this fragment.
        scanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureCameraActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
