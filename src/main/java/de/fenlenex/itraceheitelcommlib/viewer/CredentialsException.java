/*
 * A checked exception that declares no constructors, so only the default constructor with no
 * message exists.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

public class CredentialsException extends java.lang.Exception {

}
