package com.zalrebex.zangj.core.transfer;

import java.util.List;

/**
 * Blocked numbers. findBlocked and findBlockedNumber return the stored number, null when it is
 * not blocked. The list forms take numbers in the country's format and block or unblock them
 * here, then on the server.
 */
public interface BlockService extends ServiceModule {
    String findBlocked(String number);

    List<String> getBlockedNumbers();

    String findBlockedNumber(String number);

    void blockContacts(List<String> numbers, String countryCode);

    void unblockContacts(List<String> numbers, String countryCode);

    void unblock(List<String> numbers, String countryCode);

    void putBoolean(String key, boolean value);
}
