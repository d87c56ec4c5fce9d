package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.recent.RecentConversation;

import java.util.List;

/**
 * The recent calls list.
 */
public interface RecentService extends ServiceModule {
    List<RecentConversation> getRecents(boolean missedOnly);

    void deleteRecentsByNumber(String number);

    void clearRecents();
}
