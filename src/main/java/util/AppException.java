/*
 * A checked exception that carries another exception as its cause.
 */
package util;

public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppException(Exception e) {
		super(e);
	}
}
