/*
 * Declares three story operations: a Chapter for a summary and chapter number, a void call on a
 * summary, and an updated Story.
 */
package com.apps.webreader.interfaces;

import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;

public interface StoryFetchInterface
{
	
	abstract public Chapter fetchChapter(StorySummary summary, int chapter);
	abstract public void fixSummary(StorySummary summary);
	abstract public Story updateStory(Story story);
	
}
