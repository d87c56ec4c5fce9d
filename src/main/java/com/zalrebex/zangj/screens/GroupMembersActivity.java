/*
 * Hosts a GroupChatContactsInfoFragment under an info toolbar and routes back presses to it. An
 * open search is closed first; only after that is the fragment back stack popped. The home button
 * closes the activity once the stack is empty.
 */
package com.zalrebex.zangj.screens;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangj.screens.sms.group.GroupChatContactsInfoFragment;

public class GroupMembersActivity extends AppModeNotifierActivity {
	GroupChatContactsInfoFragment groupChatContactsInfoScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_fragment_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.info_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		String fragmentTag = GroupChatContactsInfoFragment.class.getName();
		// Looking the fragment up by its class-name tag reuses the instance restored after
		// recreation, instead of adding a second one.
		GroupChatContactsInfoFragment fragment = (GroupChatContactsInfoFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (fragment == null) {
			fragment = new GroupChatContactsInfoFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, fragment, fragmentTag).commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}
		// Kept so that back handling can reach the fragment's search state.
		groupChatContactsInfoScreen = fragment;
	}

	public GroupChatContactsInfoFragment getGroupChatContactsInfoScreen() {
		return groupChatContactsInfoScreen;
	}

	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		// For the back key, closing a search keeps the result true, and popping returns false only
		// when back() reports an empty stack. Other keys return false.
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
		  if (getGroupChatContactsInfoScreen().isSearchOpen()) {
			getGroupChatContactsInfoScreen().closeSearch();
		} else {
			  if (back()) {
				  b = false;
			  }
		  }
		} else {
		  b = false;
		}
		return b;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (getGroupChatContactsInfoScreen().isSearchOpen()) {
				getGroupChatContactsInfoScreen().closeSearch();
			} else {
				if (back()) {
					finish();
				}
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true when the back-stack count, read after the pop request, is zero, the same rule
	 * the camera screen uses.
	 */
	public boolean back() {
		int num = getSupportFragmentManager().getBackStackEntryCount();
		if (num >= 1) {
			getSupportFragmentManager().popBackStack();
		}
		if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			return false;
		}

		return true;
	}
}
