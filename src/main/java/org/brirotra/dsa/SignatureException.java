package org.brirotra.dsa;

/**
 * 
 * The SignatureException class is the base class for exceptions that may be
 * thrown during the digital signature processes.
 * 
 */
public class SignatureException extends Exception {

	/**
	 * Checked exception, so callers must catch or declare it; this form carries neither a message
	 * nor a cause.
	 */
	public SignatureException() {
		super();
	}

	/**
	 * @param message
	 */
	public SignatureException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public SignatureException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public SignatureException(String message, Throwable cause) {
		super(message, cause);
	}

}
