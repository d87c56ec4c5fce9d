package com.zalrebex.zangj.core.manager;

/**
 * The HTTP client's lifecycle.
 */
public interface HttpService {
    boolean start();

    boolean stop();
}
