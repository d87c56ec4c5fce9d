/*
 * Shows the shared link messages for the jids passed in the hosting activity's intent, in a
 * vertical RecyclerView, and shows an empty-state layout when nothing is found. onCreateView
 * builds the list, reads the jids and starts a SharedLinksLoadTask with no query. Each change to
 * the search text starts another task with that text. Each task queries every jid off the UI
 * thread, joins and reverses the results, then hands them to the adapter on the UI thread.
 * loadTask holds only the latest task, which onDestroy cancels.
 */
package com.zalrebex.zangj.screens.sharedmedia;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.SearchAutoComplete;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.enums.MediaFilterType;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.chat.sharedmedia.adapters.SharedLinksAdapter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedLinksFragment extends BaseScreenFragment {

    /**
     * Used both as the screen number passed to setNumber and as the log tag in onDestroy.
     */
    private final String tag3 = SharedLinksFragment.class.getCanonicalName();
    /**
     * Navigates back when a dialog this listener is attached to is cancelled.
     */
    private OnCancelListener cancelListener = new OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            navigateBack();
        }
    };
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    private SharedLinksAdapter adapter;
    /**
     * Fixed at LINK, so every load asks for link messages, and updateOptionsMenu turns the options
     * menu off.
     */
    private MediaFilterType mediaType = MediaFilterType.LINK;
    /**
     * Must be non-null when a load runs, because doInBackground iterates over it directly.
     */
    private String[] jids;
    /**
     * Only the most recently started task; earlier ones are not tracked.
     */
    private SharedLinksLoadTask loadTask;
    private LinearLayout noLinksLayout;

    public SharedLinksFragment() {
        super();
        setNumber(tag3);
        setCurrentScreen(ScreenId.SHARED_MEDIA_FRAGMENT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_link_fragment, container, false);
        noLinksLayout = (LinearLayout) view.findViewById(R.id.no_links_layout);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        adapter = new SharedLinksAdapter(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        Intent intentData = getActivity().getIntent();
        // The jids come from the activity's intent, not from fragment arguments, so every fragment
        // in that activity sees the same list.
        jids = intentData.getStringArrayExtra(FeatureFlags.USER_PHONE_NUMBER_FOR_MEDIA);
        updateOptionsMenu(mediaType);
        // The first load runs with a null query.
        startLoad(mediaType, jids, null);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        SearchAutoComplete mSearchAutoComplete = (SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        LinearLayout linearLayout1 = (LinearLayout) searchView.findViewById(android.support.v7.appcompat.R.id.search_edit_frame);
        // Only the edit frame is null-checked; the frame's params, with their left and right
        // margins zeroed, are applied to the text field.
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
                // Every keystroke starts a new task without cancelling the previous one, so
                // results can arrive out of order.
                startLoad(mediaType, jids, newText);
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Sits inside a try block because loadTask is null if onCreateView never ran; the
            // exception is only printed. Passing true interrupts a running doInBackground.
            loadTask.cancel(true);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        Logger.log(tag3, "onDestroy");
    }

    /**
     * Queries shared LINK messages per jid, concatenates them, reverses the list and sets it on
     * the adapter from the UI thread.
     */
    public class SharedLinksLoadTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        /**
         * These are copied per task, so a later search cannot change the inputs of a task that is
         * already running.
         */
        private final MediaFilterType mediaType;
        private final String[] jids;
        private final String query;

        SharedLinksLoadTask(MediaFilterType mediaType, String[] jids, String query) {
            this.mediaType = mediaType;
            this.jids = jids;
            this.query = query;
        }


        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            List<ZangiMessage> list = new ArrayList<ZangiMessage>();
            // Cancellation is checked once, before any query. A cancel that arrives during the
            // loop does not stop the queries.
            if (isCancelled()) {
                return null;
            } else {
                for (String jid : jids) {
                    if (jid.toLowerCase().startsWith("gid")) {
                    }
                    // Results are appended in jid order.
                    list.addAll(ZangiEngine.getInstance2().getAccountService().getSharedMessages(jid, query, mediaType));

                }
                // Reverses the whole joined list. For example, jid A giving [a1,a2] and jid B
                // giving [b1] becomes [b1,a2,a1].
                Collections.reverse(list);
            }
            return list;
        }

        /**
         * Runs on the UI thread after doInBackground finishes.
         */
        protected void onPostExecute(List<ZangiMessage> result) {
            showResult(result);
        }


        protected void showResult(List<ZangiMessage> result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                Logger.log("dana", "stopped");
            } else {
                // The item count is read after setItems, so the check reflects the new result. For
                // an empty result, only the empty layout is shown and notifyDataSetChanged is not
                // called here.
                adapter.setItems(result);
                if (adapter.getItemCount() > 0) {
                    noLinksLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } else {
                    noLinksLayout.setVisibility(View.VISIBLE);
                }
                Logger.log("dana", "dismis");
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
        loadTask = new SharedLinksLoadTask(mediaType, jids, queryText);
        // The thread-pool executor lets several load tasks run at the same time.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
