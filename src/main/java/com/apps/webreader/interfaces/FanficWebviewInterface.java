/*
 * Callback type with one method, onLoadComplete, taking no arguments and returning nothing.
 */
package com.apps.webreader.interfaces;

public interface FanficWebviewInterface
{
	public void onLoadComplete();
}
