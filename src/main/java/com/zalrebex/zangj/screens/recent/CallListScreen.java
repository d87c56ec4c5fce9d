/*
 * Shows the recent conversations in a list, filters them through a search field in the options
 * menu, and lets the user open a conversation, delete one number's entries, or clear everything.
 * Every refresh goes through loadRecents: it reads the recents on a background executor, filters
 * them by the query if one is given, and then on the main thread swaps the adapter items, toggles
 * the empty-state and progress views, and enables the clear menu item. Three broadcast receivers
 * registered in onCreateView trigger reloads or redraws, and onDestroy unregisters them and
 * cancels pending tasks. Search keystrokes are debounced by a CountDownTimer before they reach
 * loadRecents.
 */
package com.zalrebex.zangj.screens.recent;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ContactsManager;
import com.zalrebex.zangj.adapter.RecentAdapter;
import com.zalrebex.zangj.interfaces.ItemClickListener;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.ListFilterUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.Scorer;
import com.zalrebex.zangj.core.contacts.Strings;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.recent.RecentConversation;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.contacts.ChatFragment;
import com.zalrebex.zangj.screens.avatar.AvatarInitialLoader;
import com.zalrebex.zangj.screens.avatar.AvatarLoader;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.util.List;

/**
 * Acts as the row click listener handed to RecentAdapter as this. A tap opens the conversation and
 * a long press asks to delete that number's entries.
 */
public class CallListScreen extends BaseScreenFragment implements ItemClickListener {
	private static final String TAG = CallListScreen.class.getCanonicalName();
    private RecentAdapter adapter;
    private AvatarLoader avatarLoader;
    private float textSize;
    private float headerTextSize;
    private BroadcastReceiver recentUpdateReceiver;
    private BroadcastReceiver contactChangeReceiver;
    private BroadcastReceiver imageCacheReceiver;
   
    private TextView noRecentTitle;
    private TextView noRecentText;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private LinearLayout noRecentsLayout;
    private LinearLayout progressLayout;
    private RecyclerView recyclerView;

    /**
     * Holds only the latest load. Each loadRecents call replaces it, and a previous load that is
     * still running is cancelled first.
     */
    private AsyncTask<Void, Void, List<RecentConversation>> loadTask;
    /**
     * Remembers the result of the last load so that a menu inflated later starts with the clear
     * item in the right state.
     */
    private boolean clearEnabled = true;
    private MenuItem clearMenuItem;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    
    /**
     * Holds the last non-empty query. The timer reads this field when it fires, so text typed
     * before it fires is what gets searched.
     */
    private String searchQuery = null;
    private AsyncTask<Void, Void, List<RecentConversation>> searchTask;
    private CountDownTimer searchTimer = null;

    public CallListScreen() {
        setNumber(TAG);
        setCurrentScreen(ScreenId.TAB_RECENT_T);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items left from an earlier inflation so the recent menu is not added twice.
        // Any exception from clearing is ignored.
        try {
            menu.clear();
        } catch (Exception e) {
        }
    	inflater.inflate(R.menu.tab_recent_menu, menu);
    	// Applies the stored flag, so if the last load found no rows the clear item starts
    	// disabled.
    	clearMenuItem = menu.findItem(R.id.clear_calls).setEnabled(clearEnabled);
    	searchMenuItem = menu.findItem(R.id.search_calls);
        SearchManager manager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View paramView, boolean paramBoolean) {
				// When the field loses focus while still expanded, the search closes and a null
				// query goes through onSearchTextChanged, which reloads the full list.
				if (!paramBoolean) {
		             if (isSearchExpanded()) {
		                 collapseSearch();
		                 onSearchTextChanged(null);
		             }
				}		
			}
		});
        SearchView.SearchAutoComplete searchEdt = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout container = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // Zero side margins from the edit frame are copied onto the text field, and its horizontal
        // padding is removed, so the text starts flush. The vertical values are kept.
        if (container != null) {
	        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
	        lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin);
	        searchEdt.setLayoutParams(lp);
        }
        searchEdt.setPadding(0, searchEdt.getPaddingTop(), 0, searchEdt.getPaddingBottom());
        searchEdt.setTextColor(getResources().getColor(R.color.color_white));
        searchEdt.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchEdt.setHint(R.string.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String paramString) {
				// Returning false leaves submit handling to SearchView. All filtering is driven by
				// onQueryTextChange instead.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String paramString) {
				onSearchTextChanged(paramString);
				return false;
			}
		});
        // Links the field to the searchable configuration of the host activity.
        searchView.setSearchableInfo(manager.getSearchableInfo(getActivity().getComponentName()));
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
	// Reloads immediately for an empty query, otherwise waits 300 ms before searching
	private void onSearchTextChanged(String s) {
		if (Strings.isEmpty(s)) {
			// The pending timer is cancelled so that a search started before the field was emptied
			// cannot fire later and replace the full list.
			if (searchTimer != null) {
				searchTimer.cancel();
			}
			loadRecents(false, null);
		} else if (searchQuery == null || searchQuery != s) {
			searchQuery = s;
			// Each change cancels the previous timer, so quick typing of "a" then "ab" runs only
			// one search, for "ab", 300 ms after the last key.
			if (searchTimer != null) {
				searchTimer.cancel();
			}
			// The tick interval equals the total time, so onTick does nothing useful and only
			// onFinish matters.
			searchTimer = new CountDownTimer(300, 300) {
				@Override
				public void onTick(long arg0) {
				}

				@Override
				public void onFinish() {
					loadRecents(true, searchQuery);
				}
			};
			searchTimer.start();
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case R.id.clear_calls:
			onClearAllClicked();
			break;

		default:
			break;
		}
    	
        // Only the clear item is handled here, but every selection is still passed to the
        // superclass and its result is returned.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The avatar loader is sized to the theme's preferred list item height, in pixels.
        avatarLoader = AvatarLoader.getInstance(getActivity(), getRecentItemHeight(), R.drawable.chat_default_avatar);
        adapter = new RecentAdapter(this, getActivity(), getActivity());
        // Converts a pixel dimension back to density-independent units. For example, 36 px at
        // density 2.0 gives 18.
        textSize = getResources().getDimension(R.dimen.text_size_18sp) / getResources().getDisplayMetrics().density;
        headerTextSize = getResources().getDimension(R.dimen.header_text_size_sp) / getResources().getDisplayMetrics().density;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Without this call onCreateOptionsMenu would never run and there would be no search or
    	// clear item.
    	setHasOptionsMenu(true);
        View currentView = inflater.inflate(R.layout.screen_tab_recent, container, false);
        noRecentTitle = (TextView) currentView.findViewById(R.id.no_recent_title);
        noRecentText = (TextView) currentView.findViewById(R.id.no_recent_text);
        recyclerView = (RecyclerView) currentView.findViewById(R.id.recycler_view_tab_recent);
        recyclerView.setHasFixedSize(true);
        progressLayout = (LinearLayout) currentView.findViewById(R.id.progress_layout);
        // Stays hidden until a load asks for it in onPreExecute.
        progressLayout.setVisibility(View.GONE);
        noRecentsLayout = (LinearLayout) currentView.findViewById(R.id.no_recents_layout);
        setItemClickListener(itemClickListener);
        setItemLongClickListener(itemLongClickListener);
        
        // Receivers from an earlier view are unregistered before new ones are registered. The
        // current receivers are unregistered in onDestroy, and the lists must stay in step.
        if (recentUpdateReceiver != null) {
            getActivity().unregisterReceiver(recentUpdateReceiver);
        }
        if (contactChangeReceiver != null) {
            getActivity().unregisterReceiver(contactChangeReceiver);
        }
        if (imageCacheReceiver != null) {
            getActivity().unregisterReceiver(imageCacheReceiver);
        }
        // Reloads the unfiltered list without a progress view whenever recent data changes.
        recentUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                    Logger.d(TAG, "recent update");
                    loadRecents(false, null);
            }
        };
        getActivity().registerReceiver(recentUpdateReceiver, new IntentFilter("com.zalrebex.zangj.UPDATE_RECENT_LIST_UI_KEY"));

        // Contact changes only redraw the current rows so that names refresh. No new data is read.
        contactChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                    Logger.d(TAG, "contct change recent update");
                    getAdapter().notifyDataSetChanged();
            }
        };
        getActivity().registerReceiver(contactChangeReceiver, new IntentFilter("com.zalrebex.zangj.updateContactListUI"));

        // Clears the initials avatar cache and then reloads, so rows are rebuilt with fresh
        // pictures.
        imageCacheReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                    Logger.d(TAG, "contct change recent update");
                    AvatarInitialLoader.getInstance().clearCache();
                    loadRecents(false, null);
            }
        };
        getActivity().registerReceiver(imageCacheReceiver, new IntentFilter("com.zalrebex.zangj.updateImageCache"));

        // Each new view starts its own load, because the receivers above only react to later
        // changes.
        loadRecents(false, null);
        
        return currentView;
    }
    
	/**
	 * The chat fragment is created with no arguments, so the selected contact and conversation
	 * travel only through ContactsManager, and these must be set before the fragment is shown. The
	 * top back-stack entry is popped and the drawer content is replaced with the chat.
	 */
	private void openRecentItem(int position) {
            RecentConversation selectedRecord = adapter.getItem(position);
            ContactsManager.Instance.setCurrentContact(ZangiEngine.getInstance().getContactService().getContactByNumber(selectedRecord.getNumber()));
            ContactsManager.Instance.setCurrentConversation(selectedRecord);
            ContactsManager.Instance.setFromRecent(true);
            getActivity().getSupportFragmentManager().popBackStack();
            ChatFragment chat = new ChatFragment();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.to_top_short, 0);
            ft.replace(R.id.drawer_layout, chat).addToBackStack(chat.getTag()).commit();
    }
    
    public void onClearAllClicked() {
        // With no rows there is nothing to clear, so no dialog is shown.
        if (getAdapter().getItemCount() > 0) {
            showClearAllDialog();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Nested scrolling on the RecyclerView is switched on only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            recyclerView.setNestedScrollingEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created in onCreate, so the same adapter and its items are reattached
        // whenever the view is recreated.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }
    
    public void showItems(List<RecentConversation> list, boolean isContext) {
        // Replaces all adapter rows with the given list. An empty list clears the rows.
        getAdapter().setItems(list);
    }
    /**
     * Resolves the theme's listPreferredItemHeight attribute and converts it to pixels with the
     * display metrics.
     */
    private int getRecentItemHeight() {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) typedValue.getDimension(metrics);
    }
    
    public RecentAdapter getAdapter() {
        return adapter;
    }

    /** The rows draw their pictures with it. */
    public AvatarLoader getAvatarLoader() {
        return avatarLoader;
    }

    /** The rows' text size, in sp. */
    public float getTextSize() {
        return textSize;
    }
    
    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    
    public void setItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Unregisters all three receivers. Tasks are cancelled without interruption, so a running
     * background step may finish, but AsyncTask then skips onPostExecute and no views are touched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(recentUpdateReceiver);
        getActivity().unregisterReceiver(contactChangeReceiver);
        getActivity().unregisterReceiver(imageCacheReceiver);
        Logger.d(TAG, "!!! onPause");
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        if (searchTask != null) {
        	searchTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    
    /**
     * Stores the flag even when the menu does not exist yet, so onCreateOptionsMenu can apply it
     * later.
     */
    private void setClearEnabled(MenuItem clean, boolean enabled) {
        this.clearEnabled = enabled;
        if (clean != null) {
            clean.setEnabled(enabled);
        }
    }

    /**
     * Reads all recents in the background. A non-empty query keeps only the entries that match,
     * and the result is shown on the main thread. The showProgress flag only matters in
     * onPreExecute.
     */
    public void loadRecents(final boolean showProgress, final String query) {
        Logger.log(TAG, "UPDATE_ALL_RECENTS");
        // A previous load that is still running is cancelled with interruption. A cancelled
        // AsyncTask never calls onPostExecute, so its list can no longer overwrite the new one.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        loadTask = new AsyncTask<Void, Void, List<RecentConversation>>() {

            @Override
            protected List<RecentConversation> doInBackground(Void... params) {
            	long start = System.currentTimeMillis();
                List<RecentConversation> list = getMessageManager().getRecents(false);
                // With no query the whole list is returned without filtering.
                if (!Strings.isEmpty(query)) {
					// If the screen is gone or the task was cancelled before filtering starts,
					// null is returned, and showResult only hides the progress view.
					if (!isDestroyed() && !isDetached() && !isCancelled()) {
						Logger.d(TAG, "search time db="
								+ (System.currentTimeMillis() - start));
						long st = System.currentTimeMillis();
						// The query is lowercased once and compared with lowercased fields, so
						// matching is a case-insensitive substring test.
						final String lowerQuery = query.toLowerCase();
		                // score: -1 aborts, 0 excludes, 1 keeps the item
		                list = ListFilterUtils.filter(list, new Scorer<RecentConversation>() {
							
							@Override
							public int score(RecentConversation t) {
								if (isDestroyed() || isDetached() || isCancelled()) {
									return -1;
								}
					            int score = 0;
					            // Checks the number first, then the stored contact name, then the
					            // profile's first or last name, and scores 1 on the first hit. For
					            // example, query "ann" with number 555 and contact "Anna" scores 1
					            // at the contact step. An entry with a null number always scores
					            // 0.
					            if (t.getNumber() != null) {
						            if (t.getNumber().toLowerCase().contains(lowerQuery)) {
						            	score = 1;
						            } else {
						        		ZangiContact c = getContactStore().findContact(t.getNumber());
						            	if (c != null && c.getName() != null && c.getName().toLowerCase().contains(lowerQuery)) {
						            		score = 1;
						            	} else {
						            		Profile profile = getProfileManager().getProfile(t.getNumber());
						            		if (profile != null) {
						            			String firstName = profile.getFirstName();
						            			String lastName = profile.getLastName();
						            			if ((firstName != null && firstName.toLowerCase().contains(lowerQuery)) || (lastName != null && lastName.toLowerCase().contains(lowerQuery))) {
						            				score = 1;
						            			}
						            		}
						            	}
						            }
					            }
				                return score;
							}
						});
		                Logger.d(TAG, "search time list=" + (System.currentTimeMillis() - st));
		            } else {
		            	list = null;
		            }
				}
                return list;
            }

            @Override
            protected void onPostExecute(List<RecentConversation> result) {
            	showResult(result);
            }

            private void showResult(List<RecentConversation> result) {
            	// A null result, a cancelled task or a gone screen leaves the current rows as they
            	// are.
            	if (!isDestroyed() && !isDetached() && !isCancelled() && result != null) {
					// With no query an empty list shows the "no recents" title and text. With a
					// query only the "no results" title is shown, in a different colour, and the
					// text is hidden.
					if (result.size() == 0) {
						noRecentsLayout.setVisibility(View.VISIBLE);
						if (Strings.isEmpty(query)) {
							noRecentText.setVisibility(View.VISIBLE);
							noRecentText.setText(R.string.no_recent_text);
							showNoRecentsText();
						} else {
							noRecentText.setVisibility(View.GONE);
							showNoResultsText();
						}
					} else {
						noRecentsLayout.setVisibility(View.GONE);
					}
					// The adapter is updated even when the result is empty, so stale rows
					// disappear.
					showItems(result, true);
					// Clear is enabled exactly when at least one row is shown.
					setClearEnabled(clearMenuItem, result.size() > 0);
					progressLayout.setVisibility(View.GONE);
				} else {
					if (progressLayout.getVisibility() == View.VISIBLE) {
						progressLayout.setVisibility(View.GONE);
					}
				}
			}

            @Override
            protected void onPreExecute() {
            	// Runs on the main thread before the background work starts. The progress view
            	// appears only while the search field is empty, so a typed search does not show it
            	// even when showProgress is true.
            	if (showProgress && searchView.getQuery().length() == 0) {
            		progressLayout.setVisibility(View.VISIBLE);
            	}
            }
        };
        // Runs on the application's shared executor rather than AsyncTask's default one.
        loadTask.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }
    
	private void showNoResultsText() {
        noRecentTitle.setText(R.string.no_found_results);
        noRecentTitle.setTextColor(getResources().getColor(R.color.bef_text_color_trans_6));
	}

    private void showNoRecentsText() {
        noRecentTitle.setText(R.string.no_recent_title);
        noRecentTitle.setTextColor(getResources().getColor(R.color.color_black_text_color));
    }

    /**
     * On confirm, all recents are cleared, the list is reloaded, a badge broadcast is sent, and
     * the clear item is disabled at once rather than waiting for the reload. The dialog width is
     * fixed in dp after it is shown.
     */
    private void showClearAllDialog() {
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.delete_all);
        builder.setMessage(R.string.clear_history);
        builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMessageManager().clearRecents();
                        loadRecents(false, null);
                        ZangiApplication.getContext().sendBroadcast((new Intent("com.zalrebex.zangj.ScreenRecent.badge")));
                        setClearEnabled(clearMenuItem, false);
                    }
                });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), WindowManager.LayoutParams.WRAP_CONTENT);
        DialogHelper.replaceCurrentDialog(dialog);
    }

    private void showDeleteDialog(final int position) {
        final RecentConversation conversation = getAdapter().getItem(position);
        // The title is the stored contact's name. Without a contact, the profile display name for
        // the number is used.
        ZangiContact contact = ZangiEngine.getInstance().getContactService().findContact(conversation.getNumber());
        String name = contact != null ? contact.getName() : 
        	ProfileNameUtils.getDisplayName(ZangiEngine.getInstance().getProfileService().getProfile(conversation.getNumber()), conversation.getNumber());
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(name);
        builder.setMessage(R.string.delete_all_numbers);
        builder.setPositiveButton(
                R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes by the number normalized with the current country code, then
                        // reloads with progress allowed.
                        getMessageManager().deleteRecentsByNumber(ContactUtils.normalizeNumber(conversation.getNumber(), ContactUtils.getCountryCode(), true));
                        loadRecents(true, null);
                    }
                });
        builder.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The width is set only after show, so it applies to the dialog's window once that window
        // exists.
        alertDialog.getWindow().setLayout(DimensionUtils.dpToPx(330), WindowManager.LayoutParams.WRAP_CONTENT);
        DialogHelper.replaceCurrentDialog(alertDialog);
    }
    
	/**
	 * False until the menu has been created, and otherwise true only while the search action view
	 * is expanded.
	 */
	public boolean isSearchExpanded() {
		return this.searchMenuItem != null 
				&& MenuItemCompat.isActionViewExpanded(searchMenuItem);
	}
	
	/**
	 * Returns false when there is no menu item yet, and in that case nothing is changed.
	 */
	public boolean collapseSearch() {
		boolean b = false;
		if (searchMenuItem != null) {
			MenuItemCompat.collapseActionView(searchMenuItem);
			MenuItemCompat.setShowAsAction(searchMenuItem, 9);
			b = true;
		}
		return b;
	}

	@Override
	public void onItemClick(View view, int position) {
		// Taps open the conversation at that adapter position.
		openRecentItem(position);
	}

	public void onItemLongClick(View view, int position) {
		// Long presses ask before deleting every entry for that number.
		showDeleteDialog(position);		
	}
}
