package com.zalrebex.zangj.core.model.recent;

/** A group of recent calls (looked up by name: FeatureFlags.RECENT_GROUP_CLASS_NAME). */
public class ZangiRecentGroup {
}
