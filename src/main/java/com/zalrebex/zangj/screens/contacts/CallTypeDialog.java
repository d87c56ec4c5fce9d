/*
 * Shows a bottom sheet with an optional title and divider above a list whose rows come from a
 * caller-supplied adapter; tapping a row closes the sheet and reports that row's position to a
 * CallTypeListener. The setters only store values that onCreateView reads, so the adapter and
 * title must be set before the sheet is shown. Title visibility can also be changed after the view
 * exists.
 */
package com.zalrebex.zangj.screens.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.interfaces.CallTypeListener;

public class CallTypeDialog extends BottomSheetDialogFragment {
    private BaseAdapter adapter;
    private CallTypeListener listener;
    private DismissListener dismissListener;
    private String title;
    private boolean titleVisible;
    private TextView titleView;
    private View dividerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_layout, container, false);
        titleView = (TextView) v.findViewById(R.id.contact_name);
        dividerView = v.findViewById(R.id.divider_line);
        titleView.setText(title);
        updateTitleVisibility(titleVisible);

        ListView listView = (ListView)v.findViewById(R.id.call_type_list);
        listView.setAdapter(adapter);

        // Dismisses first, then passes the 0-based list position to the listener; with no listener
        // set, a tap only closes the sheet.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.onCallTypeSelected(position);
            }
        });

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        super.onDismiss(dialog);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the flag for onCreateView to apply and, if the view already exists, applies it at
     * once.
     */
    public void setTitleVisible(boolean titleVisible) {
        this.titleVisible = titleVisible;
        updateTitleVisibility(titleVisible);
    }

    /**
     * Does nothing until onCreateView has set titleView. GONE rather than INVISIBLE frees the
     * space of both the title and the divider.
     */
    private void updateTitleVisibility(boolean visible) {
        if (titleView != null) {
            if (visible) {
                this.titleView.setVisibility(View.VISIBLE);
                this.dividerView.setVisibility(View.VISIBLE);
            } else {
                this.titleView.setVisibility(View.GONE);
                this.dividerView.setVisibility(View.GONE);
            }
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setItemClickListener(CallTypeListener listener) {
        this.listener = listener;
    }

    public interface DismissListener {
        void onDismissed();
    }
}
