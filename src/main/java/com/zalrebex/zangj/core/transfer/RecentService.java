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

    /** Keeps a call that has ended; a call that never connected has no time after its start. */
    void addRecent(String callId, String number, long startTime, long endTime, boolean incoming);
}
