/*
 * Lists contacts, loading them off the main thread, and opens a chat for the contact tapped.
 * onCreate builds an avatar loader sized to the theme's list row height, then an adapter, and then
 * starts one of three AsyncTasks. Each task fetches contacts from the engine's ContactService on
 * the application's executor and pushes the result into the adapter. A tap stores the chosen
 * contact in the shared ContactsManager.Instance and swaps in a ChatFragment, while the scroll
 * listener and onPause switch the avatar loader's paused state around flings.
 */
package com.zalrebex.zangj.screens.contacts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ContactsManager;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.adapter.ContactsAdapter;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.transfer.ContactService;
import com.zalrebex.zangj.screens.avatar.AvatarLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContactListFragment extends ListFragment {

    private static final String TAG = ContactListFragment.class.getSimpleName();
    private AvatarLoader imageLoader;
    public ContactsAdapter adapter;
    private boolean pickMode;

    /**
     * Read only by initAdapter, so setFavoritesOnly takes effect only if called before onCreate
     * builds the adapter.
     */
    private boolean favoritesOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = AvatarLoader.create(getActivity(), getPreferredItemHeight(), R.drawable.chat_default_avatar);
        initAdapter();
    }

    /**
     * The body runs once: after the first call the adapter exists and later calls do nothing. With
     * favoritesOnly set it starts loadAllContacts (getAllContacts); otherwise it starts
     * loadContacts (getContacts).
     */
    public void initAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);
            if (favoritesOnly) {
                loadAllContacts();
            } else {
                loadContacts();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Image loading is paused while the list is flinging
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageLoader.setPauseWork(true);
                } else {
                    imageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the pause flag a fling may have set, so the loader is not left paused while the
        // fragment is away.
        imageLoader.setPauseWork(false);
    }

    /** The rows draw their contacts' pictures with it. */
    public AvatarLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Resolves the theme's listPreferredItemHeight and converts it to pixels with the display
     * metrics; for example, a 64dp value at density 2.0 gives 128, and the cast truncates any
     * fraction.
     */
    private int getPreferredItemHeight() {
        TypedValue value = new TypedValue();
        try {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        } catch (Exception e) {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) value.getDimension(metrics);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            ZangiContact item = (ZangiContact) getListAdapter().getItem(position);
            if (!pickMode) {
                // The new ChatFragment gets no arguments, so the selected contact is carried only
                // by these ContactsManager.Instance fields, set before the transaction is
                // committed. The item's ext id keys both the ContactService lookup and the stored
                // ext id.
                ContactsManager.Instance.setGroupMode(false);
                ContactsManager.Instance.setContact(ZangiEngine.getInstance2().getContactService().getContactByExtId(item.getExtId()));
                ContactsManager.Instance.setExtId(item.getExtId());

                // popBackStack only queues a pop of the top back stack entry; the replace
                // committed below is queued after it, so the pop runs first.
                getActivity().getSupportFragmentManager().popBackStack();
                ChatFragment fragment = new ChatFragment();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.to_top_short, 0);
                // getTag is still null here because the fragment is not yet added, so the back
                // stack entry has no name. The exit animation is 0, so only the entering chat is
                // animated.
                fragmentTransaction.replace(R.id.drawer_layout, fragment).addToBackStack(fragment.getTag()).commit();
            }
        }
    };

    /**
     * No-op until initAdapter has created the adapter. Each of the three load methods resets the
     * adapter's search key and then starts a task on ZangiApplication's executor. They differ only
     * in the task: this one uses getContacts, the other two use getAllContacts.
     */
    public void loadContacts() {
        if (adapter != null) {
            adapter.setSearchKey("");
            new DefaultContactsTask(getContactsManager(), adapter).executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
        }
    }

    public void reloadContacts() {
        if (adapter != null) {
            adapter.setSearchKey("");
            new ContactsLoadTask(getContactsManager(), adapter).executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
        }
    }

    public void loadAllContacts() {
        if (adapter != null) {
            adapter.setSearchKey("");
            new ContactsRefreshTask(getContactsManager(), adapter).executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
        }
    }

    private ContactService getContactsManager() {
        return ((ZangiEngine)ZangiEngine.getInstance2()).getContactService();
    }

    /**
     * Unlike the tasks, this passes a search key along. There is no null check, so it may only be
     * called once onCreate has created the adapter.
     */
    public void updateContacts(List<ZangiContact> contacts, String searchKey) {
        adapter.update(contacts, searchKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the service and the adapter only weakly, so a pending load keeps neither of them
     * alive. If the service is gone, the background step yields null; if the adapter is gone, the
     * result is dropped. ContactsRefreshTask repeats this logic line for line.
     */
    private static final class ContactsLoadTask extends AsyncTask {

        private final WeakReference<ContactService> serviceRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        /**
         * The cast to Void[] holds because every caller passes new Void[0] as the whole varargs
         * array.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadContacts((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so the adapter is updated there; a null result from a
            // collected service is still passed to update.
            showContacts((List<ZangiContact>) result);
        }

        public ContactsLoadTask(ContactService service, ContactsAdapter adapter) {
            serviceRef = new WeakReference<ContactService>(service);
            adapterRef = new WeakReference<ContactsAdapter>(adapter);
        }

        protected List<ZangiContact> loadContacts(Void... args) {
            ContactService service = serviceRef.get();
            return (service != null) ? service.getAllContacts() : null;
        }

        protected void showContacts(List<ZangiContact> contacts) {
            ContactsAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.update(contacts);
            }
        }

    }

    private static final class ContactsRefreshTask extends AsyncTask {

        private final WeakReference<ContactService> serviceRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadContacts((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showContacts((List<ZangiContact>) result);
        }

        public ContactsRefreshTask(ContactService service, ContactsAdapter adapter) {
            serviceRef = new WeakReference<ContactService>(service);
            adapterRef = new WeakReference<ContactsAdapter>(adapter);
        }

        protected List<ZangiContact> loadContacts(Void... args) {
            ContactService service = serviceRef.get();
            return (service != null) ? service.getAllContacts() : null;
        }

        protected void showContacts(List<ZangiContact> contacts) {
            ContactsAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.update(contacts);
            }
        }

    }

    /**
     * Same as the other two tasks, except that it fetches getContacts rather than getAllContacts.
     */
    private static final class DefaultContactsTask extends AsyncTask {

        private final WeakReference<ContactService> serviceRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadContacts((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showContacts((List<ZangiContact>) result);
        }

        public DefaultContactsTask(ContactService service, ContactsAdapter adapter) {
            serviceRef = new WeakReference<ContactService>(service);
            adapterRef = new WeakReference<ContactsAdapter>(adapter);
        }

        protected List<ZangiContact> loadContacts(Void... args) {
            ContactService service = serviceRef.get();
            return (service != null) ? service.getContacts() : null;
        }

        protected void showContacts(List<ZangiContact> contacts) {
            ContactsAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.update(contacts);
            }
        }

    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        this.favoritesOnly = favoritesOnly;
    }
}
