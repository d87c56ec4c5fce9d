package com.zalrebex.zangj.core.wrapper;

/**
 * Handed to VideoConsumer.setConsumerCallback for the engine's decoded video frames.
 */
public interface ProxyVideoConsumerCallback {
}
