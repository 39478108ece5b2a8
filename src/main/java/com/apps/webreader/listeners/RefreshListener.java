/*
 * One-method callback; UpdateStoryTask calls onRefresh from its onPostExecute once a run ends.
 */
package com.apps.webreader.listeners;

public interface RefreshListener
{
	void onRefresh();
}
