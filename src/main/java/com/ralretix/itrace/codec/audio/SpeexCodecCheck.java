/*
 * Reports whether the native speex library loads, treating a link error as not available.
 */
package com.ralretix.itrace.codec.audio;

public class SpeexCodecCheck {
    public static boolean isSpeexAvaiable() {
        boolean isAvaiable = false;
        try {
            System.loadLibrary("speex");
            isAvaiable = true;
        } catch (UnsatisfiedLinkError e) {
        }
        return isAvaiable;
    }
}
