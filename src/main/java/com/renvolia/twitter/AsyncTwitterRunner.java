package com.renvolia.twitter;

/**
 * Usage:
 * 
 * 		public void onClick(View v) {
 * 			final TwitterRequestListener listener = new TwitterRequestListener()
 *			{
 * 			 	@Override
 * 				public void onComplete(String response)
 *				{
 * 				}
 *
 * 				@Override
 * 				public void onTwitterError(TwitterError e)
 *				{
 *				}
 * 			};
 * 			
 * 			new AsyncTwitterRunner(m_twitter).tweet("test1", listener);
 *		}
*/
public class AsyncTwitterRunner
{
	public static interface TwitterRequestListener
	{
		public void onComplete(String response);
		public void onTwitterError(TwitterError e);
	}

	Twitter tw;

	public AsyncTwitterRunner(Twitter tw)
	{
		this.tw = tw;
	}

	public void tweet(final String tweet, final TwitterRequestListener listener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				boolean resp = tw.sendTweet(tweet);

				if (resp)
					listener.onComplete("Tweet sent");
				else
					listener.onTwitterError(new TwitterError("Failed to send '" + tweet + "' tweet"));
			}
		}.start();
	}
}
