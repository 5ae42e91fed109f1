/*
 * Checked exception for persistence failures; the two-argument form writes the cause's printed
 * stack trace into the message text and does not set it as the exception's cause.
 */
package com.fennetor.db.entity.controller.exceptions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class EntityException extends Exception {

	public EntityException(String message, Throwable cause) {

		this(getMsg(message, cause));

	}
	
	public EntityException(String message) {

		super(message);

	}

	private static String getMsg(String message, Throwable cause) {
		message+="\n";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		cause.printStackTrace(ps);
		message+= "\n" + baos.toString();
		return message;
	}


}
