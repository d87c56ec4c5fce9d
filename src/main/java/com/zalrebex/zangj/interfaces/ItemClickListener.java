package com.zalrebex.zangj.interfaces;

import android.view.View;

/**
 * A tap on a row of a list: the row's view and its position in the adapter.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position);
}
