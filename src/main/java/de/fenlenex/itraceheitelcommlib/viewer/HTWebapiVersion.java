/*
 * Parses a version text into integer major and minor parts and keeps the trimmed text for
 * toString. Ordering, equality and hashing use only the numbers, so 1.10 ranks above 1.9 and
 * "1.06" equals "1.6". getBestVersion picks the highest version of a set, and satisfiesVersion
 * checks one version against a minimum.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

import java.util.Set;

/**
 * A web API version as the device names it ("major.minor"), ordered numerically
 */
public final class HTWebapiVersion implements Comparable<HTWebapiVersion> {

	public static final HTWebapiVersion API_1_0 = get("1.0");
	public static final HTWebapiVersion API_1_6 = get("1.6");

	private final String text;
	private final int major;
	private final int minor;

	private HTWebapiVersion(String text) {
		this.text = text;
		String[] parts = text.split("\\.");
		major = Integer.parseInt(parts[0]);
		// A text without a dot, such as "2", becomes 2.0, and parts after the second are ignored.
		// Non-numeric parts make Integer.parseInt throw NumberFormatException.
		minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
	}

	public static HTWebapiVersion get(String s) {
		return new HTWebapiVersion(s.trim());
	}

	/**
	 * @return the highest version of the set, 1.0 if it is empty
	 */
	public static HTWebapiVersion getBestVersion(Set<HTWebapiVersion> versions) {
		HTWebapiVersion best = null;
		if (versions != null) {
			for (HTWebapiVersion v : versions) {
				if (best == null || v.compareTo(best) > 0)
					best = v;
			}
		}
		// On a tie the version seen first stays, because only a strictly greater one replaces it.
		return best == null ? API_1_0 : best;
	}

	public static boolean satisfiesVersion(HTWebapiVersion have, HTWebapiVersion min) {
		return have.compareTo(min) >= 0;
	}

	@Override
	public int compareTo(HTWebapiVersion o) {
		return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HTWebapiVersion && compareTo((HTWebapiVersion) o) == 0;
	}

	@Override
	public int hashCode() {
		// Agrees with equals because both use only major and minor.
		return major * 1000 + minor;
	}

	@Override
	public String toString() {
		return text;
	}
}
