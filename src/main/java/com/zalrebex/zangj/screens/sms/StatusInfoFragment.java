/*
 * Lists who has read and who has received one message, identified by the msg_id extra of the
 * hosting activity's intent. loadStatuses queries status storage on the app executor and builds a
 * flat list in which a header item precedes each group, then hands it to the adapter on the main
 * thread. A broadcast receiver registered in onCreateView and unregistered in onDestroyView
 * reloads the list whenever a status-change broadcast names the same message id.
 */
package com.zalrebex.zangj.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.model.sms.info.MessageStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class StatusInfoFragment extends Fragment {

    private com.zalrebex.zangj.adapter.MessageStatusAdapter adapter;
    /**
     * Created in onCreateView and unregistered in onDestroyView, so registration follows the view
     * lifecycle.
     */
    private BroadcastReceiver statusReceiver = null;
    /**
     * Marker item placed before each group in the adapter list; type holds the status code (4 or
     * 3) used to query that group.
     */
    public class StatusHeader {
        int type;

        public int getType() {
            return type;
        }

        StatusHeader(int type){
            this.type = type;
        }
    }
    /**
     * Id of the message shown; the receiver compares incoming ids against it.
     */
    private String msgId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_msg_status_info_layout, container, false);

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());

        adapter = new com.zalrebex.zangj.adapter.MessageStatusAdapter(this.getContext());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);

        Bundle extras = getActivity().getIntent().getExtras();
        msgId = extras.getString("com.zalrebex.zangj.msg_id");
        loadStatuses(msgId);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("com.zalrebex.zangj.msg_id");
                // Broadcasts for other messages, or with no id, are ignored; msgId sits on the
                // left, so a null id simply fails the match.
                if(msgId.equals(id)){
                    loadStatuses(id);
                }
            }
        };
        // Registered on the activity, so it is unregistered on the same activity in onDestroyView.
        getActivity().registerReceiver(statusReceiver, new IntentFilter("com.zalrebex.zangj.GROUP_MSG_STATUS_CHANGE"));

        return view;
    }

    /**
     * Queries storage on the app executor, then posts the new list to the adapter through the main
     * looper, because adapter updates belong on the UI thread.
     */
    private void loadStatuses(final String messageId) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                List<MessageStatusInfo> delivered = ZangiEngine.getInstance2().getMessageStatusStorage().getStatusInfos(messageId, 3);
                List<MessageStatusInfo> read = ZangiEngine.getInstance2().getMessageStatusStorage().getStatusInfos(messageId, 4);

                final List<Object> objects = new ArrayList<>();
                // The read group comes first, then the delivered group. A null or empty group adds
                // neither a header nor rows; for example, two read and none delivered give [header
                // 4, read1, read2].
                if(read != null && !read.isEmpty()) {
                    objects.add(new StatusHeader(4));
                    objects.addAll(read);
                }
                if(delivered != null && !delivered.isEmpty()) {
                    objects.add(new StatusHeader(3));
                    objects.addAll(delivered);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(objects);
                    }
                });
            }
        };
        ZangiApplication.getAppExecutor().execute(run);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView; each view creation registers a new receiver.
        getActivity().unregisterReceiver(statusReceiver);
    }
}
