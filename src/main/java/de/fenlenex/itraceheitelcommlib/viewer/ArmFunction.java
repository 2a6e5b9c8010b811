/*
 * Gives the arm and disarm commands, each rendered by toString as its lowercase command word.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

public enum ArmFunction {
	ARM("arm"),  //$NON-NLS-1$
	DISARM("disarm");  //$NON-NLS-1$

	private String function;

	private ArmFunction(String function) {
		this.function=function;
	}

	public String toString() {
		return function;
	}
}
