package com.zalrebex.zangj.core.transfer;

/**
 * The core settings module; the engine only starts and stops it.
 */
public interface SettingsService extends ServiceModule {
}
