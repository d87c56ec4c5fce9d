package com.zalrebex.zangj.core.model.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The engine's audio processing settings, handed to ZangiWrapper.start. A field left at 0 (false)
 * leaves the engine's own default in place, so the no-argument form means "all defaults". Stored as
 * JSON text.
 */
public class AudioProcessSettings {

    public boolean hardwareAec;
    public int aecMode;
    public int agcMode;
    public int nsMode;
    public int vadMode;
    public int echoDelay;
    public int agcTargetLevel;
    public int agcGain;
    public int highPassFilter;
    public int recordGain;
    public int playGain;

    public AudioProcessSettings() {
    }

    public AudioProcessSettings(boolean hardwareAec, int agcMode, int nsMode) {
        this.hardwareAec = hardwareAec;
        this.agcMode = agcMode;
        this.nsMode = nsMode;
    }

    public AudioProcessSettings(int aecMode, int agcMode, int nsMode, int vadMode) {
        this.aecMode = aecMode;
        this.agcMode = agcMode;
        this.nsMode = nsMode;
        this.vadMode = vadMode;
    }

    public AudioProcessSettings(int aecMode, int agcMode, int nsMode, int vadMode, int echoDelay, int agcTargetLevel,
                                int agcGain, int highPassFilter, int recordGain, int playGain) {
        this(aecMode, agcMode, nsMode, vadMode);
        this.echoDelay = echoDelay;
        this.agcTargetLevel = agcTargetLevel;
        this.agcGain = agcGain;
        this.highPassFilter = highPassFilter;
        this.recordGain = recordGain;
        this.playGain = playGain;
    }

    /** Returns null when the text is not such a JSON object. */
    public static AudioProcessSettings deserialize(String json) {
        try {
            return new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(json, AudioProcessSettings.class);
        } catch (IOException e) {
            return null;
        }
    }
}
