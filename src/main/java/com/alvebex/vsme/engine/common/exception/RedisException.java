/*
 * Checked exception for failed Redis operations; it carries a message and, optionally, the
 * underlying cause.
 */
package com.alvebex.vsme.engine.common.exception;

/**
 * Redis操作异常
 *
 */
public class RedisException extends Exception {

	private static final long serialVersionUID = 1L;

	public RedisException(String message) {
		super(message);
	}

	public RedisException(String message, Throwable cause) {
		super(message, cause);
	}
}
