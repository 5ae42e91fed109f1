/*
 * An EntityException that carries only a message, with no cause.
 */
package com.fennetor.db.entity.controller.exceptions;

public class NonexistentEntityException extends EntityException {

	public NonexistentEntityException(String message) {
		super(message);
	}
}
