package de.fenlenex.itraceheitelcommlib.viewer;

/**
 * Names the log tag of the live view classes
 */
public final class HTView {
}
