package com.fennetor.html.parsers.exceptions;

/**
 * Thrown by the parsers. The cause is kept, so callers can tell a missing page
 * (FileNotFoundException) from other failures.
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParserException(String message) {
		super(message);
	}

	public ParserException(Throwable cause) {
		super(cause);
	}
}
