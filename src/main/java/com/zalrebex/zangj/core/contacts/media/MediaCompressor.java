/*
 * The caller fills one CompressionParams: prepare sets both bit rates, and createSource supplies
 * the extractor that is stored in params.source. convert then copies every track's samples
 * unchanged into an MPEG-4 file and releases that extractor. The chosen bit rate reaches the
 * output only as the KEY_BIT_RATE of track formats that already carry one.
 */
package com.zalrebex.zangj.core.contacts.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.zalrebex.zangj.core.contacts.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Prepares a video for sending: prepare() reads its bit rate and chooses the one to send, at most
 * MAX_BITRATE; convert() writes the video's tracks to the output file with the device's media
 * muxer. One conversion runs at a time.
 */
public class MediaCompressor {
    private static final String TAG = MediaCompressor.class.getCanonicalName();
    private static final int MAX_BITRATE = 1500000;
    private static final MediaCompressor INSTANCE = new MediaCompressor();
    /**
     * Set only while convert runs and cleared in its finally on every exit; volatile so that
     * isBusy sees it from other threads.
     */
    private volatile boolean busy;

    public static MediaCompressor getInstance() {
        return INSTANCE;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * A file whose bit rate can't be read keeps it: nothing is converted.
     */
    public void prepare(CompressionParams params, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // Non-numeric metadata makes parseInt throw NumberFormatException, which is caught
            // below and gives 0.
            params.originalBitrate = bitrate == null ? 0 : Integer.parseInt(bitrate);
        } catch (RuntimeException e) {
            Logger.error(TAG, "can not read " + path, e);
            params.originalBitrate = 0;
        } finally {
            try {
                // Runs even when setDataSource fails; a failed release is only logged, so
                // resultBitrate is still set.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
        // Example: 4000000 becomes 1500000, 800000 stays 800000, and 0 stays 0.
        params.resultBitrate = params.originalBitrate > 0 ? Math.min(params.originalBitrate, MAX_BITRATE) : params.originalBitrate;
    }

    /**
     * Null when the input can't be opened; convert() then fails.
     */
    public MediaExtractor createSource(CompressionParams params) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(params.inputPath);
            return extractor;
        } catch (IOException e) {
            Logger.error(TAG, "can not open " + params.inputPath, e);
            // Released here because the caller gets null and can't release it.
            extractor.release();
            return null;
        }
    }

    public boolean convert(CompressionParams params) {
        // Returns before busy is set, so busy is untouched.
        if (params.source == null) {
            return false;
        }
        busy = true;
        MediaExtractor source = params.source;
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(params.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // tracks[i] is the muxer's index for extractor track i; every track is selected, so
            // readSampleData returns samples of all of them.
            int[] tracks = new int[source.getTrackCount()];
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = source.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    format.setInteger(MediaFormat.KEY_BIT_RATE, params.resultBitrate);
                }
                source.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
            }
            // start must come after every addTrack, because the muxer takes no tracks once
            // started.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A negative size marks the end of the samples and ends the loop.
            while ((info.size = source.readSampleData(buffer, 0)) >= 0) {
                info.offset = 0;
                info.presentationTimeUs = source.getSampleTime();
                info.flags = source.getSampleFlags();
                muxer.writeSampleData(tracks[source.getSampleTrackIndex()], buffer, info);
                source.advance();
            }
            // stop finishes the file; only then is true returned.
            muxer.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "conversion of " + params.inputPath + " failed", e);
            return false;
        } finally {
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
            // The extractor is released on every path, so params.source can't be converted again.
            source.release();
            busy = false;
        }
    }
}
