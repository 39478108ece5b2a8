/*
 * A process-wide singleton, created on first use by getInstance, holds the reader's in-memory
 * state. That state covers stories by summary id, paginated chapter text and page start offsets
 * per orientation, download tasks, the signed-in account, the current author and searchmarks. Each
 * static method forwards to that single instance. The current story's id is also written to
 * default shared preferences under "currentstoryid". When no current story is held,
 * getCurrentStory uses that id to restore one, reloading all stories from the database if the
 * story map is empty.
 */
package com.apps.webreader.datastore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.apps.webreader.WebReaderApplication;
import com.apps.webreader.datastructs.Author;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.tasks.DownloadStoryTask;
import com.apps.webreader.util.DBHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StoryCache {
	private static StoryCache 		_storyCache;
	private static Author			_author;
	private Vector<Searchmark>		_searchmarks;

	private Story   																_currentStory;
	private GoogleSignInAccount  	 												_currentAccount;
	private Hashtable<Long, Story>													_stories 					= new Hashtable<Long, Story>();
	/**
	 * Page text and page offsets are cached per chapter id, with separate tables for landscape and
	 * portrait.
	 */
	private Hashtable<Integer, Vector<CharSequence>>								_landscapePageCache 		= new Hashtable<Integer, Vector<CharSequence>>();
	private Hashtable<Integer, Vector<CharSequence>>								_portraitPageCache 			= new Hashtable<Integer, Vector<CharSequence>>();
	private Hashtable<Integer, Vector<Integer>>										_landscapePageOffsetCache 	= new Hashtable<Integer, Vector<Integer>>();
	private Hashtable<Integer, Vector<Integer>>										_portraitPageOffsetCache	= new Hashtable<Integer, Vector<Integer>>();
	private Context																	_currentContext;
	private Vector<DownloadStoryTask>												_downloadTasks				= new Vector<DownloadStoryTask>();
	
	public static  final String 			STORY_TYPE 		= "story";
	public static  final String 			AUTHOR_TYPE   	= "author";
	public static  final String 			SEARCH_TYPE   	= "searchtype";
	
	/**
	 * Private, so getInstance is the only way an instance is made.
	 */
	private StoryCache() {
		
	}
	
	public static void setContext(Context c) {
		getInstance()._currentContext = c;
	}
	
	public static Context getContext() {
		return getInstance()._currentContext;
	}
	
	public static void addTask(DownloadStoryTask task) {
		getInstance()._downloadTasks.add(task);
	}
	
	public static void removeTask(DownloadStoryTask task) {
		getInstance()._downloadTasks.remove(task);
	}
	
	public static Vector<DownloadStoryTask> tasks() {
		return getInstance()._downloadTasks;
	}
	
	/**
	 * Builds a fresh list of each task's toString, in task order.
	 */
	public static Vector<String> taskTitles() {
		Vector<String> titles = new Vector<String>();
		Vector<DownloadStoryTask> tasks = getInstance()._downloadTasks;
		int tasksize = tasks.size();
		for (int i = 0; i < tasksize;i++) {
			DownloadStoryTask t = tasks.get(i);
			titles.add(t.toString());
		}
		return titles;
	}
	
	/**
	 * Pages and offsets are stored together or not at all, so a chapter never has pages without
	 * offsets in the same orientation.
	 */
	public static void savePages(int chapterId, Vector<CharSequence> pages, Vector<Integer> pageStart, boolean isLandscape) {
		if (pages == null || pageStart == null) {
			return;
		}

		if (isLandscape) {
			getInstance()._landscapePageCache.put(chapterId, pages);
			getInstance()._landscapePageOffsetCache.put(chapterId, pageStart);
		} else {
			getInstance()._portraitPageCache.put(chapterId, pages);
			getInstance()._portraitPageOffsetCache.put(chapterId, pageStart);
		}
	}
	
	/**
	 * Returns null when the chapter has not been cached in that orientation.
	 */
	public static Vector<CharSequence> getPages(int chapterId, boolean isLandscape) {
		if (isLandscape) {
			return getInstance()._landscapePageCache.get(chapterId);
		} else {
			return getInstance()._portraitPageCache.get(chapterId);
		}
	}
	
	public static Vector<Integer> getPageOffsets(int chapterId, boolean isLandscape)  {
		if (isLandscape) {
			return getInstance()._landscapePageOffsetCache.get(chapterId);
		} else {
			return getInstance()._portraitPageOffsetCache.get(chapterId);
		}
	}
	
	/**
	 * Drops the chapter in both orientations, along with its offsets.
	 */
	public static void clearPages(int chapterId) {
		getInstance()._landscapePageCache.remove(chapterId);
		getInstance()._portraitPageCache.remove(chapterId);
		getInstance()._landscapePageOffsetCache.remove(chapterId);
		getInstance()._portraitPageOffsetCache.remove(chapterId);
	}
		
	public static void setCurrentUser(GoogleSignInAccount account) {
		getInstance()._currentAccount = account;
	}
	
	public static GoogleSignInAccount getCurrentUser() {
		return getInstance()._currentAccount;
	}
	
	/**
	 * Caches are cleared only when a different, non-null previous story with chapters is replaced,
	 * so reselecting the same story keeps its pages. Every page table is wiped because entries are
	 * keyed by chapter id alone, not by story. A null story is not written to preferences, so the
	 * stored id survives and a later getCurrentStory can restore it.
	 */
	public static void setCurrentStory(Story story, Context c) {
		Story last = getInstance()._currentStory;
		if (last != story && last != null && last.chapters != null) {
			last.chapters.clear();		
			getInstance()._landscapePageCache.clear();
			getInstance()._portraitPageCache.clear();
			getInstance()._landscapePageOffsetCache.clear();
			getInstance()._portraitPageOffsetCache.clear();
		}
		if(story != null) {
	        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
	        SharedPreferences.Editor editor = sharedPrefs.edit();
	        editor.putLong("currentstoryid", story.summary.id);
	        editor.commit();
		}
		getInstance()._currentStory = story;
	}
	
	/**
	 * Restores the current story when none is held. A missing preference reads as -1 and gives
	 * null. The database is reloaded only when no stories are cached at all, so if other stories
	 * are cached but this id is not, the result is null.
	 */
	public static Story getCurrentStory() {
		Story currentStory =  getInstance()._currentStory;
		if (currentStory == null) {
			Context context = WebReaderApplication.getAppContext();
			if (context == null) {
				return null;
			}
	        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			long current = sharedPrefs.getLong("currentstoryid", -1);
			if (current <= 0) {
				return null; // failure
			}
			int numstories = getNumStories();
			if (numstories == 0) {
				//load stories from DB back into memory cache
				DBHelper db = DBHelper.instance(context);
				Vector<Story> new_stories = db.selectAllStories();
				StoryCache.insertStories(new_stories);
			}
			currentStory = getStory(current);
			if (currentStory == null) {
				return null;
			}
			// The held story is null here, so this call clears nothing; it only stores the story
			// and rewrites its id.
			StoryCache.setCurrentStory(currentStory, context);
		}
		return currentStory;
	}
	
	static public StoryCache getInstance() {
		if (_storyCache  == null) {
			_storyCache 	= new StoryCache();
		}
		return 	_storyCache;	
	}
	
	static public Story getStory(long id) {
		if (getInstance()._stories.containsKey(id)) {
			return getInstance()._stories.get(id);
		}
		return null;
	}
	
	/**
	 * Keyed by summary id, so a story with the same id replaces the earlier one.
	 */
	static public void insertStory(Story story) {
		getInstance()._stories.put(story.summary.id, story);
	}
	
	static public void insertStories(Vector<Story> stories) {
		for(int i = 0; i < stories.size();i++) {
			insertStory(stories.elementAt(i));
		}
	}
	
	static public void removeStory(Story story) {
		getInstance()._stories.remove(story.summary.id);
	}
	
	static public int getNumStories() {
		return getInstance()._stories.size();
	}
	
	static public Enumeration<Long> getStoryIds() {
		return getInstance()._stories.keys();
	}
	
	static public Author getCurrentAuthor() {
		return getInstance()._author;
	}
	
	static public void setCurrentAuthor(Author author) {
		getInstance()._author = author;
	}
	
	static public Vector<Searchmark> getSearchMarks() {
		StoryCache cache = getInstance();
		return cache._searchmarks;
	}
	
	static public void setSearchMarks(Vector<Searchmark> sms) {
		getInstance()._searchmarks = sms;
	}
}
