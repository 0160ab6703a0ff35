// Stand-in for the mobile ad server SDK's AdServerViewCore (not the real library): holds the download callback type.
package com.adserver.adview;

public class AdServerViewCore {
	/**
	 * Told when an ad view starts and ends loading an ad, or fails to.
	 */
	public interface OnAdDownload {
		public void begin(AdServerView sender);

		public void end(AdServerView sender);

		public void error(AdServerView sender, String error);
	}
}
