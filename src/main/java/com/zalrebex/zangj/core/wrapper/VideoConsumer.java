/*
 * Video consumer built on NativeObject, so it inherits that class's handle release.
 */
package com.zalrebex.zangj.core.wrapper;

public class VideoConsumer extends NativeObject {

    public void setConsumerCallback(ProxyVideoConsumerCallback cb) {
    }
}
