package com.belraria.novacom;

/**
 * An error reported by novacom or by this library, with its error code.
 * 
 */
public class NovacomException extends Exception {
	private static final long serialVersionUID = 1L;

	// The error code, e.g. -1 for no device, -2 for a connection that ended
	// before its reply, -99 for an error reply from novacom.
	private final int errorCode;

	/**
	 * Create a NovacomException
	 * 
	 * @param errorCode
	 *            The error code.
	 * @param message
	 *            The error message.
	 */
	public NovacomException(int errorCode, String message) {
		// The message goes to Exception, so getMessage returns it; the code is kept apart so
		// callers can tell the cases apart.
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code of this exception.
	 * 
	 * @return The error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
