package de.fenlenex.itraceheitelcommlib.viewer;

/**
 * Types of relays
 */
public enum RelayType
{
    /**
     * Unknown type
     */
    UNKNOWN,

    /**
     * Latch -- closes for given time or until opened again by command
     */
    LATCH,

    /**
     * Momentary -- closed while PTZRelay command is in progress
     */
    MOMENTARY,

    /**
     * Indicate connection -- flashes up as soon as connection is established
     */
    INDICATE_CONNECTION,

    /**
     * Indicate recording -- flashes up as soon as a recording starts
     */
    INDICATE_RECORDING,

    /**
     * Error -- flashes up as soon as an error occured
     */
    ERROR,

    /**
     * Alarm -- flashes up as soon as an alarm occured
     */
    ALARM,

    /**
     * Arming -- closes while arming via PTZRelay is in progress
     */
    ARMING;

    /**
     * Get a relay by given string
     *
     * @param s Textual representation of a relay
     * @return Relay constant from given string
     */
    public static RelayType get(String s)
    {
        // Any string that matches none of the texts, including different letter case, gives
        // UNKNOWN; a null argument throws NullPointerException.
        RelayType r = UNKNOWN;

        if (s.compareTo("latch") == 0)
            r = LATCH;

        if (s.compareTo("momentary") == 0)
            r = MOMENTARY;

        // The texts contain spaces and lower case, so they differ from the constant names and
        // valueOf() cannot be used.
        if (s.compareTo("indicate connection") == 0)
            r = INDICATE_CONNECTION;

        if (s.compareTo("indicate recording") == 0)
            r = INDICATE_RECORDING;

        if (s.compareTo("error") == 0)
            r = ERROR;

        if (s.compareTo("alarm") == 0)
            r = ALARM;

        if (s.compareTo("arming") == 0)
            r = ARMING;

        // The checks are independent, but since the texts are distinct at most one of them
        // matches.
        return r;
    }
}
