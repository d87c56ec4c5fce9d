package com.zalrebex.zangj.core.contacts.media;

import android.media.MediaExtractor;

import com.zalrebex.zangj.core.model.sms.ZangiMessage;

/**
 * One video to compress for a message: where it is read and written, and the bit rates that
 * MediaCompressor.prepare found and chose.
 */
public class CompressionParams {
    public String inputPath;
    public String outputPath;
    public ZangiMessage message;
    public int originalBitrate;
    public int resultBitrate;
    public MediaExtractor source;
}
