package com.lanvebex.dojobservices;

/**
 * Exception for DO job services.
 * 
 */
public class ENODOJobException extends Exception {

	/**
	 * Constructs a new ENODOJobException with null as its detail message.
	 */
	public ENODOJobException() {

	}

	/**
	 * Constructs a new ENODOJobException with the specified detail message.
	 *   
	 * @param message the detail message. The detail message is saved for later retrieval by the getMessage() method.
	 */
	public ENODOJobException(String message) {
		// The message may be null, in which case getMessage returns null.
		super(message);
	}

	/**
	 * Constructs a new ENODOJobException with the specified cause and a detail message of (cause==null ? null : cause.toString()) 
	 * (which typically contains the class and detail message of cause).
	 * 
	 * @param cause the cause (which is saved for later retrieval by the getCause() method). 
	 * (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public ENODOJobException(Throwable cause) {
		// With a non-null cause, the detail message becomes cause.toString(); with a null cause it
		// stays null.
		super(cause);
	}

	/**
	 * Constructs a new ENODOJobException with the specified detail message and cause.
	 * 
	 * @param message the detail message (which is saved for later retrieval by the getMessage() method). 
	 * @param cause the cause (which is saved for later retrieval by the getCause() method). 
	 * (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public ENODOJobException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new ENODOJobException with the specified detail message, cause, suppression enabled or disabled, and writable stack trace enabled or disabled.
	 * 
	 * @param message the detail message.
	 * @param cause the cause.
	 * @param enableSuppression whether or not suppression is enabled or disabled 
	 * @param writableStackTrace whether or not the stack trace should be writable
	 * @see Throwable#Throwable(String, Throwable, boolean, boolean)
	 */
	public ENODOJobException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		// Passing false for writableStackTrace skips stack capture, so getStackTrace returns an
		// empty array for this exception.
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
