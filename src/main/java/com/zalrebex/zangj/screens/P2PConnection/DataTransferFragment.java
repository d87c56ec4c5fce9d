/*
 * Builds a title and a list of peer names, and drives the P2PConnectionManager2 singleton: it
 * hands over the activity and every listener, calls start3, and stops the manager in onDestroy.
 * Each peer update refills the peers list and the adapter in the same order, so a tapped row's
 * position indexes the matching peer. A tap sends "2" to that peer. A peer asking for a transfer
 * is answered with "1".
 */
package com.zalrebex.zangj.screens.P2PConnection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangj.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the chat history to another device on the local network: lists the devices found; a tap
 * asks one for a transfer, and a device that asks is answered with the history.
 */
public class DataTransferFragment extends Fragment {

    private final List<P2PPeerEntry> peers = new ArrayList<P2PPeerEntry>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setId(R.id.data_transfer_container);
        LinearLayout transferLayout = new LinearLayout(getActivity());
        transferLayout.setId(R.id.linearLayoutTransfer);
        TextView title = new TextView(getActivity());
        title.setText(R.string.data_transfer_settings);
        transferLayout.addView(title);
        ListView peerList = new ListView(getActivity());
        peerList.setId(R.id.recyclerViewForSearch);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        peerList.setAdapter(adapter);
        // The position is looked up in peers, so peers must be refilled together with the adapter,
        // as onPeersUpdated does; otherwise a tap would address the wrong peer or go out of range.
        peerList.setOnItemClickListener((parent, view, position, id) ->
                P2PConnectionManager2.getInstance().sendData(peers.get(position).getKey(), "2", false));
        layout.addView(peerList);
        // A FrameLayout stacks its children, so the title layout, added last, draws on top of the
        // list.
        layout.addView(transferLayout);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        P2PConnectionManager2 manager = P2PConnectionManager2.getInstance();
        manager.setActivity(getActivity());
        manager.setPeerListener(new P2PConnectionManager2.PeerListener() {
            @Override
            public void onPeersUpdated(ArrayList<P2PPeerEntry> found) {
                // Both lists are cleared first so that peers no longer found disappear. An empty
                // update empties the screen.
                peers.clear();
                peers.addAll(found);
                adapter.clear();
                for (P2PPeerEntry peer : found) {
                    adapter.add(peer.getName());
                }
            }

            @Override
            public void onError() {
            }

            @Override
            public void onTransferRequest(b.a.a.a.a.c_2 peer, String name) {
                manager.sendData(peer, "1", false);
            }
        });
        // A finished, aborted or timed-out transfer closes the screen; a finished one also has the
        // chats list reload, with the history that came.
        manager.setFinishListener(() -> {
            getActivity().sendBroadcast(new Intent("P2P SERVICE LIST UPDATE"));
            getActivity().finish();
        });
        manager.setTimeoutListener(() -> getActivity().finish());
        manager.setStateListener(state -> {
            // Any other state is ignored here.
            if (state == P2PConnectionManager2.STATE_ABORTED) {
                getActivity().finish();
            }
        });
        manager.setSendListener(() -> {
        });
        // Started only after all listeners are set, so any event that comes once it runs finds
        // them in place.
        manager.start3();
    }

    @Override
    public void onDestroy() {
        // The manager is stopped before the fragment's own teardown.
        P2PConnectionManager2.getInstance().stop();
        super.onDestroy();
    }
}
