package com.renvolia.twitter;

/**
 * The authorize page could not be loaded in TwDialog; the message gives the WebView's error.
 */
public class DialogError extends Throwable
{
	private static final long serialVersionUID = 1L;

	public DialogError(String message)
	{
		super(message);
	}
}
