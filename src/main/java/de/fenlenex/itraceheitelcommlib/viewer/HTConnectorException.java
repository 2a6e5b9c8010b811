package de.fenlenex.itraceheitelcommlib.viewer;

/**
 * Der Exception Typ für den HT Connector
 * 
 */
public class HTConnectorException extends java.lang.Exception {

	/**
	 * Checked exception with no fields beyond those of Exception.
	 */
	private static final long serialVersionUID = -6406666884369656748L;

}
