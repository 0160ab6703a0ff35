package com.renvolia.twitter;

/**
 * A failure reported by Twitter or by the OAuth steps; the message says what failed.
 */
public class TwitterError extends Throwable
{
	private static final long serialVersionUID = 1L;

	public TwitterError(String message)
	{
		super(message);
	}
}
