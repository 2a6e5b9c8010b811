/*
 * Maps integer codec identifiers to enum constants that describe a camera's manufacturer, whether
 * it carries video or video and audio, and its audio format parameters. Codec builds a static map
 * from each constant's intValue once, when the class loads. fromInt and the static audio getters
 * look identifiers up in that map. AudioCodec and CodecManufacturer supply display strings, which
 * Codec.toString joins into a label. The audio getters report values only for codecs whose audio
 * is neither NONE nor UNSUPPORTED; for other codecs, and for identifiers not in the map, they
 * return false, "" or 0.
 */
package com.ralretix.itrace.globals;

import java.util.HashMap;
import java.util.Map;

public class FT2Properties {

    /**
     * Audio formats a codec can carry, each with a display label returned by toString. Codec's
     * static getters treat NONE and UNSUPPORTED alike, as having no usable audio.
     */
    public static enum AudioCodec {
        NONE ("no audio", 0),
        PCM ("PCM", 1),
        G711_ALAW("G.711 alaw", 2),
        G711_ULAW("G.711 ulaw", 3),
        AAC_LC("AAC LC", 4),
        UNSUPPORTED("unsupported audio", 5);

        private String stringValue;
        private int intValue;

        AudioCodec(String toString, int value) {
            this.stringValue = toString;
            this.intValue = value;
        }

        @Override
        public String toString() {
            return this.stringValue;
        }

    }

    /**
     * Manufacturer display labels used as the first word of Codec.toString; UNKOWN is the
     * manufacturer of Codec.UNKNOWN.
     */
    public static enum CodecManufacturer {
        HIKVISION ("HikVision", 0),
        AXIS ("Axis", 1),
        GENERAL_IP ("General IP", 2),
        ACTI ("Acti", 3),
        ARECONT ("Arecont", 4),
        SANYO ("Sanyo", 5),
        SAMSUNG ("Samsung", 6),
        UNKOWN ("Unknown", 255);

        private String stringValue;
        private int intValue;

        CodecManufacturer(String toString, int value) {
            this.stringValue = toString;
            this.intValue = value;
        }

        @Override
        public String toString() {
            return this.stringValue;
        }

    }

    /**
     * Constructor arguments in order are the content label, the identifier, the manufacturer, the
     * audio codec, the audio parameter text, then channels, sample rate in Hz and bits per sample.
     * Rows without usable audio pass zeros for the last three.
     */
    public static enum Codec {
        HIKVISION_VID_ONLY ("video", 0, CodecManufacturer.HIKVISION, AudioCodec.NONE, "", 0,0,0),
        HIKVISION_VID_AND_AUD("video and audio", 1, CodecManufacturer.HIKVISION, AudioCodec.NONE, "",0,0,0),
        AXIS_VID_ONLY ("video",2, CodecManufacturer.AXIS, AudioCodec.NONE, "", 0,0,0),
        AXIS_VID_AND_AUD ("video and audio", 3, CodecManufacturer.AXIS, AudioCodec.AAC_LC, "32kbitps/16kHz",1,16000,16),
        GENERAL_IP_VID_ONLY ("video",4, CodecManufacturer.GENERAL_IP, AudioCodec.NONE,  "", 0,0,0),
        GENERAL_IP_VID_AND_G726_16KBPS("video and audio", 5, CodecManufacturer.GENERAL_IP, AudioCodec.UNSUPPORTED, "16kbps",0,0,0),
        GENERAL_IP_VID_AND_G726_24KBPS("video and audio", 6, CodecManufacturer.GENERAL_IP, AudioCodec.UNSUPPORTED, "24kbps",0,0,0),
        SONY_IP_VID_AND_G726_24KBPS("video and audio", 7, CodecManufacturer.GENERAL_IP, AudioCodec.UNSUPPORTED, "32kbps",0,0,0),
        GENERAL_IP_VID_AND_G726_40KBPS("video and audio", 8, CodecManufacturer.GENERAL_IP, AudioCodec.UNSUPPORTED, "40kbps",0,0,0),
        GENERAL_IP_VID_AND_G726_64KBPS("video and audio", 9, CodecManufacturer.GENERAL_IP, AudioCodec.UNSUPPORTED, "64kbps",0,0,0),
        SAMSUNG_IP_VID_AND_G711_64KBPS("video and audio", 10, CodecManufacturer.SAMSUNG, AudioCodec.G711_ULAW, "64kbps",1,8000,16),
        /**
         * Identifiers are not contiguous: 11 to 14, 17 to 19 and 24 to 254 have no constant, so
         * fromInt resolves them to UNKNOWN.
         */
        ACTI_VID_ONLY ("video",15, CodecManufacturer.ACTI, AudioCodec.NONE, "", 0,0,0),
        ACTI_VID_AND_AUD ("video and audio", 16, CodecManufacturer.AXIS, AudioCodec.PCM, "?",0,0,0),
        HIKVISION_HBOX_VID_ONLY ("video",20, CodecManufacturer.HIKVISION, AudioCodec.NONE, "", 0,0,0),
        HIKVISION_HBOX_VID_AND_AUD("video and audio",21, CodecManufacturer.HIKVISION, AudioCodec.UNSUPPORTED, "G.722.1",0,0,0),
        HIKVISION_PURE_VID_ONLY("video", 22, CodecManufacturer.HIKVISION, AudioCodec.NONE, "",0,0,0),
        HIKVISION_PURE_VID_AND_AUD("video and audio", 23, CodecManufacturer.HIKVISION, AudioCodec.G711_ALAW, "?",1,8000,16),
        UNKNOWN ("unknown", 255, CodecManufacturer.UNKOWN, AudioCodec.NONE, "", 0, 0,0);

        /**
         * Keyed by intValue; all identifiers below are distinct, so no constant is overwritten in
         * the map.
         */
        private static final Map<Integer, Codec> intToCodecMap = new HashMap<Integer, Codec>();
        static {
            // Enum constants are constructed before this static block runs, so values() already
            // holds every constant here.
            for (Codec codec : Codec.values()) {
                intToCodecMap.put(codec.intValue, codec);
            }
        }

        private String stringValue;
        private int intValue;
        private CodecManufacturer codecManufacturer;
        private AudioCodec audioCodec;
        private String audioCodecParams;
        private int audioChannels;
        private int audioSampleRate;
        private int audioBitsPerSample;

        Codec(String toString, int value, CodecManufacturer toManufacturer, AudioCodec toAudioCodec, String toAudioCodecParams, int toAudioChannels, int toAudioSampleRate, int toAudioBitsPerSample) {
            this.stringValue = toString;
            this.intValue = value;
            this.codecManufacturer = toManufacturer;
            this.audioCodec = toAudioCodec;
            this.audioCodecParams = toAudioCodecParams;
            this.audioChannels = toAudioChannels;
            this.audioSampleRate = toAudioSampleRate;
            this.audioBitsPerSample = toAudioBitsPerSample;
        }

        /**
         * Never returns null. An identifier with no constant, for example 12, yields UNKNOWN.
         */
        public static Codec fromInt(int i) {
            Codec codec = intToCodecMap.get(Integer.valueOf(i));
            if (codec == null) {
                codec = UNKNOWN;
            }
            return codec;
        }

        @Override
        public String toString() {
            // For example, AXIS_VID_AND_AUD gives "Axis video and audio AAC LC 32kbitps/16kHz" and
            // HIKVISION_VID_ONLY gives "HikVision video". A constant whose audio is NONE gets no
            // audio suffix even when its label says "video and audio".
            String result =  this.codecManufacturer.toString() + " " + this.stringValue;
            if (this.audioCodec != AudioCodec.NONE) {
                result = result + " " + this.audioCodec.toString();
                // compareTo returns nonzero only for a non-empty parameter string, so an empty one
                // adds neither a space nor text.
                result = result + (this.audioCodecParams.compareTo("") != 0? " " + this.audioCodecParams: "");
            }
            return result;
        }

        /**
         * Looks the identifier up directly, so unmapped identifiers give false rather than going
         * through UNKNOWN. For example, 5 (UNSUPPORTED) gives false and 10 (G.711 ulaw) gives
         * true.
         */
        public static boolean hasAudio(int codecId) {
            boolean result = false;

            Codec codec = intToCodecMap.get(Integer.valueOf(codecId));
            if (codec != null) {
                if ((codec.audioCodec != AudioCodec.NONE) && (codec.audioCodec != AudioCodec.UNSUPPORTED)) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * For example, 3 returns "AAC LC"; codecs without usable audio return the empty string.
         */
        public static String getAudioCodecString(int codecId) {
            String result = "";

            Codec codec = intToCodecMap.get(Integer.valueOf(codecId));
            if (codec != null) {
                if ((codec.audioCodec != AudioCodec.NONE) && (codec.audioCodec != AudioCodec.UNSUPPORTED)) {
                    result = codec.audioCodec.toString();
                }
            }
            return result;
        }

        /**
         * For example, 10 returns 1.
         */
        public static int getAudioCodecChannels(int codecId) {
            int result = 0;

            Codec codec = intToCodecMap.get(Integer.valueOf(codecId));
            if (codec != null) {
                if ((codec.audioCodec != AudioCodec.NONE) && (codec.audioCodec != AudioCodec.UNSUPPORTED)) {
                    result = codec.audioChannels;
                }
            }
            return result;
        }

        /**
         * For example, 10 returns 8000.
         */
        public static int getAudioCodecSampleRate(int codecId) {
            int result = 0;

            Codec codec = intToCodecMap.get(Integer.valueOf(codecId));
            if (codec != null) {
                if ((codec.audioCodec != AudioCodec.NONE) && (codec.audioCodec != AudioCodec.UNSUPPORTED)) {
                    result = codec.audioSampleRate;
                }
            }
            return result;
        }

        /**
         * For example, 23 returns 16.
         */
        public static int getAudioCodecBitsPerSample(int codecId) {
            int result = 0;

            Codec codec = intToCodecMap.get(Integer.valueOf(codecId));
            if (codec != null) {
                if ((codec.audioCodec != AudioCodec.NONE) && (codec.audioCodec != AudioCodec.UNSUPPORTED)) {
                    result = codec.audioBitsPerSample;
                }
            }
            return result;
        }

    }
}
