/*
 * Lets the user pick a host from a fixed list and switch the running engine to it. onCreateView
 * fills two parallel collections from one array: TextHolder objects in servers and plain strings
 * in the adapter, so a tapped position indexes both. A tap writes the chosen text to preferences,
 * stops and starts the engine singleton, then navigates back.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.adapter.SpinerListAdapter;
import com.zalrebex.zangj.model.TextHolder;
import com.zalrebex.zangj.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class ServerListFragment extends BaseScreenFragment {

    private ListView serverListView;
    private static final String TAG = MoreSettingsFragment.class.getCanonicalName();
    private SpinerListAdapter serverListAdapter;
    private ArrayList<TextHolder> servers;
    /**
     * This is only a scratch reference for the fill loop. After onCreateView it points at the last
     * entry, not at the user's choice.
     */
    private TextHolder selectedServer;


    /**
     * Registers the screen's tag and screen id at construction, before any view exists.
     */
    public ServerListFragment() {
        setNumber(TAG);
        setCurrentScreen(ScreenId.ABOUT_T);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.server_list_fragment, container, false);
        serverListView = (ListView) view.findViewById(R.id.server_list);

        serverListAdapter = new SpinerListAdapter(getActivity());
        serverListView.setAdapter(serverListAdapter);
        // Rebuilt on each onCreateView, so recreating the view does not duplicate entries.
        servers = new ArrayList<>();
        String[] serverNames = new String[] {"127.0.0.1", "192.168.0.135", "zms-us1.stream.example", "vzgo.stream.example", "smstest.stream.example", "relay.example", "zvc7.stream.example", "zvx1.voip.example",
                "203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4", "203.0.113.5", "203.0.113.6", "203.0.113.7" ,
                "aws0.stream.example","aws.stream.example","aws1.stream.example","aws2.stream.example","aws3.stream.example","aws4.stream.example","aws5.stream.example","aws6.stream.example","aws7.stream.example",
                "aws8.stream.example","aws9.stream.example","aws10.stream.example"};

        for(String name : serverNames){
            selectedServer = new TextHolder();
            selectedServer.setText(name);
            servers.add(selectedServer);
        }

        // The adapter shows the same array in the same order as servers, which is what lets the
        // click handler index servers directly by position. Reordering one without the other would
        // store the wrong host.
        serverListAdapter.update(Arrays.asList(serverNames));
        serverListAdapter.notifyDataSetChanged();
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Store the chosen host and restart the engine so it connects to it
                getPreferences().putString("RTMP_HOST_v330.com.beint.zangj.core.c.b", servers.get(position).getText(), true);
                // The preference write comes before the restart, so the new host is already stored
                // when startEngine runs.
                ZangiEngine.getInstance2().stopEngine();
                ZangiEngine.getInstance2().startEngine();
                navigateBack();
            }
        });

        return view;
    }
}
