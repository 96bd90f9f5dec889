package com.renvozo.webview.core;

/**
 * Called at most once per executeWithCallback call, and never after clearCallbacks.
 */
public interface JsValueCallback {
	/**
	 * Invoked with the value returned by the executed script.
	 *
	 * @param value the returned value
	 */
	void onReceiveValue(String value);
}
