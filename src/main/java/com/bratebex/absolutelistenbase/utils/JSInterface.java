package com.bratebex.absolutelistenbase.utils;

public class JSInterface {
	
	private OnCloseFullScreenListener listener;
	
	public void closePanel() {
		listener.onClosePanel();
	}
	
	public void setOnCloseFullScreenListener(OnCloseFullScreenListener listener) {
		this.listener = listener;
	}
	
}
