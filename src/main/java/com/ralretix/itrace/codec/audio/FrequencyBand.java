/*
 * Three audio bandwidths, each with a fixed integer code.
 */
package com.ralretix.itrace.codec.audio;

public enum FrequencyBand {
    NARROW_BAND(0),
    WIDE_BAND(1),
    ULTRA_WIDE_BAND(2);
    
    public final int code;

    FrequencyBand(int code) {
        this.code = code;
    }
}
