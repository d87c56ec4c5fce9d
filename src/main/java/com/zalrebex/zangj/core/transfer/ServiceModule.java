package com.zalrebex.zangj.core.transfer;

/**
 * A service of the engine: isEnabled() starts it and reports success, isRetained() stops it and
 * reports success.
 */
public interface ServiceModule {
    boolean isEnabled();

    boolean isRetained();
}
