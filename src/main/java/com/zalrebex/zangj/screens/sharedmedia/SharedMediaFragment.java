/*
 * Shows shared media or files for the jids passed in the activity's intent, in a grid. The type
 * comes from the fragment arguments and defaults to MEDIA; the search menu is enabled only for
 * FILE. A SharedMediaLoadTask queries each jid off the UI thread and reverses the joined list. It
 * then posts that list, with selectedIds, to the adapter on the UI thread, and its onPostExecute
 * picks the empty-state layout. startLoad cancels the previous task before starting a new one, so
 * each search text change supersedes the earlier load. A tap opens the item when nothing is
 * selected; otherwise it toggles that item in selectedMessages, which is copied into selectedIds
 * for the adapter.
 */
package com.zalrebex.zangj.screens.sharedmedia;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.SearchAutoComplete;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.adapter.SharedMediaGridAdapter;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.enums.MediaFilterType;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.ScreenHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SharedMediaFragment extends BaseScreenFragment {

    private final String tag2 = SharedMediaFragment.class.getCanonicalName();
    private GridView gridView;
    private LinearLayout noMediaLayout;
    private LinearLayout noFileLayout;
    private String[] jids;
    private MediaFilterType mediaType;
    private SharedMediaLoadTask loadTask;
    /**
     * Navigates back when a dialog this listener is attached to is cancelled.
     */
    private OnCancelListener cancelListener = new OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            navigateBack();
        }
    };
    private SharedMediaGridAdapter adapter;
    /**
     * Keyed by message id. While it is non-empty, taps toggle selection instead of opening items.
     */
    private HashMap<String, ZangiMessage> selectedMessages = new HashMap<String, ZangiMessage>();
    /**
     * Rebuilt from selectedMessages' keys after each toggle; the order follows HashMap iteration
     * and is not defined.
     */
    private List<String> selectedIds = new ArrayList<String>();

    public SharedMediaFragment() {
        super();
        setNumber(tag2);
        setCurrentScreen(ScreenId.SHARED_MEDIA_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_fragment, container, false);
        gridView = (GridView) view.findViewById(R.id.items_tumbnails_grid);
        // setNestedScrollingEnabled exists on View only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gridView.setNestedScrollingEnabled(true);
        }
        noMediaLayout = (LinearLayout) view.findViewById(R.id.no_media_layout);
        noFileLayout = (LinearLayout) view.findViewById(R.id.no_file_layout);
        Intent intentData = getActivity().getIntent();
        jids = intentData.getStringArrayExtra(FeatureFlags.USER_PHONE_NUMBER_FOR_MEDIA);
        Bundle arguments = getArguments();
        // When the arguments or the key are absent, the fragment falls back to MEDIA.
        if (arguments != null && arguments.containsKey("MEDIA_TYPE_BUNDLE_KEY")) {
            mediaType = (MediaFilterType) arguments.getSerializable("MEDIA_TYPE_BUNDLE_KEY");
        } else {
            mediaType = MediaFilterType.MEDIA;
        }
        updateOptionsMenu(mediaType);
        // The adapter gets the application context rather than the activity.
        adapter = new SharedMediaGridAdapter(ZangiMainApplication.getContext());
        gridView.setAdapter(adapter);
        startLoad(mediaType, jids, null);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedMessages.size() == 0) {
                    SharedMediaGridAdapter listadapter = (SharedMediaGridAdapter) gridView.getAdapter();
                    ZangiMessage message = listadapter.getItem(position);
                    // Only FILE, VOICE, IMAGE and VIDEO act on a tap; other message types do
                    // nothing.
                    switch (message.getMsgType()) {
                        case FILE:
                        case VOICE:
                            // Incoming files are opened together with their file info; outgoing
                            // ones are opened by path alone.
                            if (message.isIncoming()) {
                                FileUtils.openReceivedFile(message.getFilePath(), message.getZangiFileInfo(), getActivity());
                            } else {
                                FileUtils.openFile(message.getFilePath(), getActivity());
                            }
                            break;
                        case IMAGE:
                        case VIDEO:
                            String messageJid = message.getChat();
                            String msgId = message.getMsgId();
                            // The gallery receives the chat jid and message id so it can open at
                            // the tapped item.
                            Intent intent = new Intent(getActivity(), ApplicationGalleryBrowser.class);
                            intent.putExtra("message_jid", messageJid);
                            intent.putExtra("message_id", msgId);
                            intent.putExtra("reverse_order", true);
                            getActivity().startActivity(intent);
                            break;
                    }
                } else {
                    // Toggles the item. A first tap on id X adds it and a second removes it.
                    // Removing the last entry empties the map, so the next tap opens an item
                    // again.
                    if (selectedMessages.get(adapter.getItem(position).getMsgId()) == null) {
                        selectedMessages.put(adapter.getItem(position).getMsgId(), adapter.getItem(position));
                    } else {
                        selectedMessages.remove(adapter.getItem(position).getMsgId());
                    }
                    selectedIds.clear();
                    selectedIds.addAll(selectedMessages.keySet());
                    adapter.updateList(selectedIds);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // setActive(false) runs before the cancel, so it still happens when loadTask is null
            // and the cancel throws.
            ScreenHelper.instance.setActive(false);
            loadTask.cancel(true);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        Logger.log(tag2, "onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        SearchAutoComplete mSearchAutoComplete = (SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        LinearLayout linearLayout1 = (LinearLayout) searchView.findViewById(android.support.v7.appcompat.R.id.search_edit_frame);
        if (null != linearLayout1) {
            LayoutParams layoutParams = (LayoutParams) linearLayout1.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            mSearchAutoComplete.setLayoutParams(layoutParams);
        }
        mSearchAutoComplete.setPadding(0, mSearchAutoComplete.getPaddingTop(), 0, mSearchAutoComplete.getPaddingBottom());
        mSearchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        mSearchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        mSearchAutoComplete.setHint(R.string.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                startLoad(mediaType, jids, newText);

                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads the shared messages for each jid, posts the reversed list to the adapter from the
     * worker thread, and then updates the empty-state layouts in onPostExecute.
     */
    public class SharedMediaLoadTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        private final MediaFilterType mediaType;
        private final String[] jids;
        private final String query;

        SharedMediaLoadTask(MediaFilterType mediaType, String[] jids, String query) {
            this.mediaType = mediaType;
            this.jids = jids;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            final List<ZangiMessage> list = new ArrayList<ZangiMessage>();
            // A null jids array makes this loop throw.
            for (String jid : jids) {
                if (jid.toLowerCase().startsWith("gid")) {
                }
                List<ZangiMessage> item = ZangiEngine.getInstance2().getAccountService().getSharedMessages(jid, query, mediaType);
                list.addAll(item);
                // Logs the count for each jid and the running total.
                Log.i("ABCDER", item.size() + "                " + list.size());
            }
            for (ZangiMessage m : list) {
                // Runs on the worker thread; the returned values are not kept.
                m.getZangiFileInfo();
            }
            // Cancellation is checked only after all queries finish, so a cancelled task still
            // runs every query and then returns null.
            if (isCancelled()) {
                return null;
            } else {
                Log.i("ABCDER", "set Data " + list.size());
                // Reverses the joined list. For example, [a1,a2]+[b1] becomes [b1,a2,a1].
                Collections.reverse(list);
                if (adapter != null) {
                    // setData and the notify are both posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Checked again because the task may be cancelled between posting and
                            // running, for example by a newer search.
                            if (isCancelled()) {
                                return;
                            }
                            // The adapter receives the same list object that doInBackground
                            // returns.
                            adapter.setData(list, selectedIds);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> list) {
            // Runs on the UI thread after the data runnable above.
            showResult(list);
        }

        protected void showResult(List<ZangiMessage> list) {
            super.onPostExecute(list);
            if (isCancelled()) {
                return;
            } else {
                // Both empty layouts are hidden first, then at most one is shown.
                noMediaLayout.setVisibility(View.GONE);
                noFileLayout.setVisibility(View.GONE);
                // Only FILE and MEDIA are handled; any other type leaves both empty layouts
                // hidden.
                switch (mediaType) {
                    case FILE:
                        if (adapter.getCount() > 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            noFileLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MEDIA:
                        if (adapter.getCount() > 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            noMediaLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Enables the menu only for FILE; null and every other type turn it off.
     */
    private void updateOptionsMenu(MediaFilterType mediaType) {
        if (null != mediaType) {
            switch (mediaType) {
                case FILE:
                    setHasOptionsMenu(true);
                    break;
                default:
                    setHasOptionsMenu(false);
                    break;
            }

        } else {
            setHasOptionsMenu(false);
        }
    }

    private void startLoad(MediaFilterType mediaType, String[] jids, String queryText) {
        if (loadTask != null) {
            // Passing false does not interrupt, so a running task keeps querying, but it returns
            // null and its posted update and showResult skip the adapter.
            loadTask.cancel(false);
        }
        loadTask = new SharedMediaLoadTask(mediaType, jids, queryText);
        // The thread-pool executor lets a cancelled task and its replacement overlap.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
