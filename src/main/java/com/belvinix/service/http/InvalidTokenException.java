/*
 * Checked exception with no message or fields of its own.
 */
package com.belvinix.service.http;

/**
 * 服务器应答 token 无效
 */
public class InvalidTokenException extends Exception {
	private static final long serialVersionUID = 1L;
}
