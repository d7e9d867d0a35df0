package com.cylalor.userportal.utility;

/**
 * A failure that a page shows to the user by its message.
 */
public class SwivelExceptionResolver extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message the page shows
	 */
	public SwivelExceptionResolver(final String message) {
		super(message);
	}
}
