/*
 * Maps each archive image navigation choice to the function string that toString returns; NOOP
 * maps to an empty string.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

public enum ArchiveImageFunction {
	TIMESTAMP("getimgtotimestamp"),  //$NON-NLS-1$
	NEXT("getnextimg"),  //$NON-NLS-1$
	PREVIOUS("getpreviousimg"),  //$NON-NLS-1$
	FIRST("getfirstimg"),  //$NON-NLS-1$
	LAST("getlastimg"),  //$NON-NLS-1$
	NOOP("");  //$NON-NLS-1$

	private String function;

	private ArchiveImageFunction(String function) {
		this.function=function;
	}

	public String toString() {
		return function;
	}

}
