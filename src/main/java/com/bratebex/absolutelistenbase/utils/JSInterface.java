package com.bratebex.absolutelistenbase.utils;

import android.webkit.JavascriptInterface;

public class JSInterface {
	
	private OnCloseFullScreenListener listener;
	
	// Since SDK 17 a page reaches only methods marked @JavascriptInterface
	@JavascriptInterface
	public void closePanel() {
		listener.onClosePanel();
	}
	
	public void setOnCloseFullScreenListener(OnCloseFullScreenListener listener) {
		this.listener = listener;
	}
	
}
