/*
 * Callback that JSInterface.closePanel forwards a page's close-panel call to.
 */
package com.bratebex.absolutelistenbase.utils;

public interface OnCloseFullScreenListener {
	
	public void onClosePanel();
	
}
