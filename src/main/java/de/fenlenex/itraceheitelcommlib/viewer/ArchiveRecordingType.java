/*
 * Maps archive recording types to lowercase names through toString, and maps names back through
 * get.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

public enum ArchiveRecordingType {
	NONE ("none"),  //$NON-NLS-1$
	CONTINUOUS ("continuous"),  //$NON-NLS-1$
	EVENT ("event"),  //$NON-NLS-1$
	UNKNOWN ("unknown");  //$NON-NLS-1$

	private String name;

	private ArchiveRecordingType(String name) {
		this.name=name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Only exact, case-sensitive matches are recognised, so any other name, such as "Event",
	 * yields UNKNOWN. A null name throws NullPointerException, and "unknown" gives UNKNOWN only
	 * through the default.
	 */
	public static ArchiveRecordingType get(String name) {
		ArchiveRecordingType result = UNKNOWN;

		if (name.compareTo("none") == 0) { //$NON-NLS-1$
			result = NONE;
		}
		if (name.compareTo("continuous") == 0) { //$NON-NLS-1$
			result = CONTINUOUS;
		}
		if (name.compareTo("event") == 0) { //$NON-NLS-1$
			result = EVENT;
		}

		return result;
	}

}
