/*
 * Statistics callback: one method takes per-stream figures keyed by video SSRC, and the other
 * takes three integers.
 */
package com.zalrebex.zangj.core.wrapper;

public interface StatisticsListener {
    void updateStatistic(int videoSsrc, int event, double someValue, double streamSize, double ratePerFrame, int timeScale, int lastCheck);
    void updateBCStatistic(int l, int r, int code);
}
