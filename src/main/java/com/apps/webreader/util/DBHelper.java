/*
 * Stores and loads the reader's stories, chapters, authors, bookmarks, saved searches and story
 * groups in one SQLite database. A single shared DBHelper is handed out by instance(). Its
 * constructor opens the database only once both external-storage permissions are granted;
 * otherwise it asks an Activity for them and leaves the database unopened. Inserts go through
 * statements compiled once in the constructor and rebound on every call, while updates, deletes
 * and queries use the SQLiteDatabase helpers. The update methods look up a row by id or natural
 * key, insert when nothing matches, then overwrite the row, and rows read back have some absent
 * text columns replaced by empty strings.
 */
package com.apps.webreader.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.apps.webreader.datastructs.Author;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;

import java.util.Vector;

public class DBHelper
{
	/**
	 * Request codes handed to requestPermissions; the Activity's permission callback receives them
	 * back, so the two values must differ to tell the write result from the read result.
	 */
	public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 9999;
	public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9998;
	/**
	 * Write is checked first and a missing write permission returns at once, so one call requests
	 * at most one of the two permissions; the read request can only happen on a later
	 * construction, once write is granted.
	 */
	private boolean hasPermission(Context context)
	{
		if (!hasWritePermission(context))
			return false;
		if (!hasReadPermission(context))
			return false;
		return true;
	}
	/**
	 * Returns true only if the permission is already granted. When it is not, the result is false
	 * even if a request was just issued, because the grant arrives later through the Activity
	 * callback; a Context that is not an Activity gets no request at all.
	 */
	private boolean hasWritePermission(Context context)
	{
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (context instanceof Activity)
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
						Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{

					// No rationale is shown and no request is made here.

				}
				else
				{

					// No explanation needed, we can request the permission.

					ActivityCompat.requestPermissions((Activity)context,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

					// MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
					// app-defined int constant. The callback method gets the
					// result of the request.
				}
			return false;
		}
		return true;
	}

	/**
	 * This follows the same flow as hasWritePermission for the read permission, and the request
	 * carries the read request code so the callback can tell the two results apart.
	 */
	private boolean hasReadPermission(Context context)
	{
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (context instanceof Activity)
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context,
						Manifest.permission.READ_EXTERNAL_STORAGE))
				{

					// No rationale is shown and no request is made here.

				}
				else
				{

					// No explanation needed, we can request the permission.

					ActivityCompat.requestPermissions((Activity)context,
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

					// MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE is an
					// app-defined int constant. The callback method gets the
					// result of the request.
				}
			return false;
		}
		return true;
	}
	/**
	 * _db and the statement fields below stay null when permission was missing at construction;
	 * instance() checks _db to decide whether to build a new helper.
	 */
	private SQLiteDatabase _db;
	private Context _context;
	/**
	 * Read and replaced only under the DBHelper class lock inside instance().
	 */
	private static DBHelper _instance;
	/**
	 * One DBHelper is shared while its database is open. A helper without an open database (built
	 * before the storage permission was granted, or closed) is replaced by a new one.
	 */
	public static DBHelper instance(Context context)
	{
		synchronized(DBHelper.class)
		{
			if (_instance == null || _instance._db == null || !_instance._db.isOpen())
				_instance = new DBHelper(context);
			return _instance;
		}
	}
	private static final String DATABASE_NAME = "stories.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers; onCreate
	 * builds the schema for this version directly, so each new column or table needs both a step
	 * in onUpgrade and a change in onCreate.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String STORY_TABLE_NAME = "stories";
	private static final String CHAPTER_TABLE_NAME = "chapters";
	private static final String AUTHOR_TABLE_NAME = "authors";
	private static final String BOOKMARKS_TABLE_NAME = "bookmarks";
	private static final String SEARCHMARKS_TABLE_NAME = "searchmarks";
	private static final String GROUPS_TABLE_NAME = "groups";
	private static final String STORY_GROUP_TABLE_NAME = "storygroup";
	private SQLiteStatement _insertStoryStmt;
	private SQLiteStatement _insertChapterStmt;
	private SQLiteStatement _insertAuthorStmt;
	private SQLiteStatement _insertBookmarkStmt;
	private SQLiteStatement _insertSearchmarkStmt;
	private SQLiteStatement _insertStoryGroupStmt;
	private SQLiteStatement _insertGroupStmt;

	/**
	 * The column order here fixes the bind indexes 1 to 16 used in insertStory; id is left out so
	 * SQLite assigns it as the INTEGER PRIMARY KEY.
	 */
	private static final String INSERT_STORY = "insert into " + STORY_TABLE_NAME
			+ "(title, wordCount, chapters, language, updatedDate, rating, category,isread, classification, misc, page_id, author_id, ispreview, summary, type, tag) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String INSERT_CHAPTER = "insert into " + CHAPTER_TABLE_NAME
			+ "(title, number, content, isread, story_id, path) values (?,?,?,?,?,?)";
	private static final String INSERT_AUTHOR = "insert into " + AUTHOR_TABLE_NAME
			+ "(page_id, name, story_site) values (?,?,?)";
	private static final String INSERT_BOOKMARK = "insert into " + BOOKMARKS_TABLE_NAME
			+ "(name, chapter_id, position, story_id) values (?,?,?,?)";
	private static final String INSERT_SEARCHMARK = "insert into " + SEARCHMARKS_TABLE_NAME
			+ "(name, path, query, desc) values (?,?,?,?)";
	private static final String INSERT_STORY_GROUP = "insert into " + STORY_GROUP_TABLE_NAME
			+ "(story_id, group_id) values (?, ?)";
	private static final String INSERT_GROUP = "insert into " + GROUPS_TABLE_NAME
			+ "(name) values (?)";
	/**
	 * Both permissions are checked before opening. Without them _db and every compiled statement
	 * stay null, so all other methods but selectAllStories need an instance created after
	 * permission was granted.
	 */
	private DBHelper(Context context)
	{
		_context = context;
		if (hasPermission(context)) {
			OpenHelper openHelper = new OpenHelper(_context);
			_db = openHelper.getWritableDatabase();
			// Compiled once and reused; each insert method rebinds every one of its parameters
			// before executing, so no value from the previous call carries over.
			_insertStoryStmt = _db.compileStatement(INSERT_STORY);
			_insertChapterStmt = _db.compileStatement(INSERT_CHAPTER);
			_insertAuthorStmt = _db.compileStatement(INSERT_AUTHOR);
			_insertBookmarkStmt = _db.compileStatement(INSERT_BOOKMARK);
			_insertSearchmarkStmt = _db.compileStatement(INSERT_SEARCHMARK);
			_insertStoryGroupStmt = _db.compileStatement(INSERT_STORY_GROUP);
			_insertGroupStmt = _db.compileStatement(INSERT_GROUP);
		}
	}

	/**
	 * Each addRef must be matched by close. When the reference count reaches zero the shared
	 * database is closed, and the next instance() call builds a new helper.
	 */
	public void addRef()
	{
		_db.acquireReference();
	}

	public void close()
	{
		_db.releaseReference();
	}

	/**
	 * All four fields must be non-null, as SQLiteStatement.bindString rejects null. The new row id
	 * is copied into searchmark.id only when positive; on failure executeInsert returns -1, which
	 * is passed back and leaves the id unchanged.
	 */
	public long insertSearchmark(Searchmark searchmark)
	{
		_insertSearchmarkStmt.bindString(1, searchmark.name);
		_insertSearchmarkStmt.bindString(2, searchmark.path);
		_insertSearchmarkStmt.bindString(3, searchmark.query);
		_insertSearchmarkStmt.bindString(4, searchmark.desc);
		long id = _insertSearchmarkStmt.executeInsert();
		if (id > 0)
			searchmark.id = id;
		return id;
	}

	public void deleteSearchmark(Searchmark searchmark)
	{
		// Removes the row whose id matches; an id of 0 or one not in the table deletes nothing.
		_db.delete(SEARCHMARKS_TABLE_NAME, "id=?", new String[]{"" + searchmark.id});
	}

	/**
	 * Returns the new group id, or -1 if the insert fails; name must be non-null.
	 */
	public long insertGroup(String name)
	{
		_insertGroupStmt.bindString(1, name);
		long id = _insertGroupStmt.executeInsert();
		return id;
	}

	public void deleteGroup(long group_id)
	{
		// Both the group's story links and the group row are removed; the stories themselves stay.
		_db.delete(STORY_GROUP_TABLE_NAME, "group_id=?", new String[]{"" + group_id});
		_db.delete(GROUPS_TABLE_NAME, "id=?", new String[]{"" + group_id});
	}

	/**
	 * The storygroup table has no unique constraint, so calling this twice for the same pair
	 * stores two rows; deleteStoryGroup removes all matching rows at once.
	 */
	public void insertStoryGroup(long story_id, long group_id)
	{
		_insertStoryGroupStmt.bindLong(1, story_id);
		_insertStoryGroupStmt.bindLong(2, group_id);
		_insertStoryGroupStmt.executeInsert();
	}

	public void deleteStoryGroup(long story_id, long group_id)
	{
		_db.delete(STORY_GROUP_TABLE_NAME, "story_id=? and group_id=?", new String[]{"" + story_id, ""+group_id});
	}

	/**
	 * Returns the group name, or null when no group has that id or its name is NULL.
	 */
	public String selectGroup(long group_id)
	{
		String name= null;
		Cursor cursor = _db.query(
				GROUPS_TABLE_NAME,
				new String[]{"id", "name"},
				"id=?",
				new String[]{"" + group_id}, null, null, null);
		boolean success = cursor.moveToFirst();
		if (success) {
			name = cursor.getString(1);
		}
		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return name;
	}

	/**
	 * An id of 0 or below, or one with no named row, inserts a new group, which gets a fresh id
	 * rather than the one passed in; otherwise only the name is rewritten. Example: updateGroup(0,
	 * "Fantasy") inserts a row, while updateGroup(3, "Fantasy") with group 3 present renames it.
	 */
	private void updateGroup(long id, String name)
	{
		String existingName = null;
		if (id > 0)
				existingName = selectGroup(id);
		if (existingName == null)
		{
			insertGroup(name);
			return;
		}

		ContentValues values = new ContentValues();
		values.put("name", name);
		_db.update(GROUPS_TABLE_NAME, values, "id=?", new String[]{"" + id});
	}

	/**
	 * Returns every saved search ordered by id; an empty table gives an empty Vector.
	 */
	public Vector<Searchmark> selectAllSearchmarks()
	{
		Searchmark searchmark;
		Vector<Searchmark>v = new Vector<Searchmark>();
		Cursor cursor = _db.query(
				SEARCHMARKS_TABLE_NAME,
				new String[]{"id", "name", "path", "query", "desc"},
				null,
				null, null, null, "id asc");
		boolean success = cursor.moveToFirst();
		while(success) {
			searchmark = new Searchmark();
			searchmark.id = cursor.getLong(0);
			searchmark.name = cursor.getString(1);
			searchmark.path = cursor.getString(2);
			searchmark.query = cursor.getString(3);
			searchmark.desc = cursor.getString(4);
			v.add(searchmark);
			success = cursor.moveToNext();
		}

		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return v;
	}

	/**
	 * name must be non-null for bindString. Returns the new id, also stored in bookmark.id, or -1
	 * on failure.
	 */
	public long insertBookmark(Bookmark bookmark)
	{
		_insertBookmarkStmt.bindString(1, bookmark.name);
		_insertBookmarkStmt.bindLong(2, bookmark.chapter_id);
		_insertBookmarkStmt.bindLong(3, bookmark.position);
		_insertBookmarkStmt.bindLong(4, bookmark.story_id);
		long id = _insertBookmarkStmt.executeInsert();
		if (id > 0)
			bookmark.id = id;
		return id;
	}

	/**
	 * Returns -1 for a bookmark never inserted (id 0 or below), otherwise the number of rows
	 * changed, which is 0 when the id no longer exists.
	 */
	public int updateBookmark(Bookmark bookmark)
	{
		if (bookmark.id <= 0)
			return -1;
		ContentValues values = new ContentValues();
		values.put("name", bookmark.name);
		values.put("chapter_id", bookmark.chapter_id);
		values.put("position", bookmark.position);
		values.put("story_id", bookmark.story_id);
		return _db.update(BOOKMARKS_TABLE_NAME, values, "id=?", new String [] { "" + bookmark.id });
	}

	/**
	 * Still requires a positive id, but the match is on story_id, so every bookmark of that story
	 * receives these four values; the return is the count of rows changed.
	 */
	public int updateBookmarkForStory(Bookmark bookmark)
	{
		if (bookmark.id <= 0)
			return -1;
		ContentValues values = new ContentValues();
		values.put("name", bookmark.name);
		values.put("chapter_id", bookmark.chapter_id);
		values.put("position", bookmark.position);
		values.put("story_id", bookmark.story_id);
		return _db.update(BOOKMARKS_TABLE_NAME, values, "story_id=?", new String [] { "" + bookmark.story_id });
	}

	/**
	 * Returns the first bookmark the query yields for the story, or null if it has none; no
	 * ordering is requested.
	 */
	public Bookmark getBookmarkForStory(long story_id)
	{
		Cursor cursor = _db.query(
				BOOKMARKS_TABLE_NAME,
				new String[]{"id","name","chapter_id","story_id", "position"},
				"story_id=?",	new String[]{"" + story_id}, null, null, null);
		boolean success = cursor.moveToFirst();
		Bookmark b = null;
		if (success)
		{
			b = new Bookmark();
			b.id = cursor.getLong(0);
			b.name = cursor.getString(1);
			b.chapter_id = cursor.getLong(2);
			b.story_id = cursor.getLong(3);
			b.position = cursor.getLong(4);
		}
		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return b;
	}

	/**
	 * An author with id 0 or below is inserted first so its new id can be written into author_id;
	 * if that insert fails its -1 is returned and no story row is written. An empty chapters
	 * string is stored as "1", and the summary object itself is changed to match. Every string
	 * field must be non-null for bindString.
	 */
	public long insertStory(StorySummary summary)
	{
		if (summary.author.id <= 0)
		{
			long aid = insertAuthor(summary.author);
			if (aid < 0)
				return aid;
		}
		if (summary.chapters.length() == 0)
			summary.chapters = "1";
		_insertStoryStmt.bindString(1, summary.title);
		_insertStoryStmt.bindString(2, summary.wordCount);
		_insertStoryStmt.bindString(3, summary.chapters);
		_insertStoryStmt.bindString(4, summary.language);
		_insertStoryStmt.bindString(5, summary.updatedDate);
		_insertStoryStmt.bindString(6, summary.rating);
		_insertStoryStmt.bindString(7, summary.category);
		_insertStoryStmt.bindLong(8, summary.isread);
		_insertStoryStmt.bindString(9, summary.classification);
		_insertStoryStmt.bindString(10, summary.misc);
		_insertStoryStmt.bindString(11, summary.page_id);
		_insertStoryStmt.bindLong(12, summary.author.id);
		_insertStoryStmt.bindLong(13, summary.ispreview);
		_insertStoryStmt.bindString(14, summary.description);
		_insertStoryStmt.bindString(15, summary.type);
		_insertStoryStmt.bindString(16, summary.tag);
		long id = _insertStoryStmt.executeInsert();
		if (id > 0)
			summary.id = id;
		return id;
	}

	/**
	 * Sets author.id on success so the caller's object, and insertStory right after it, carries
	 * the new key.
	 */
	private long insertAuthor(Author author)
	{
		_insertAuthorStmt.bindString(1, author.page_id);
		_insertAuthorStmt.bindString(2, author.name);
		_insertAuthorStmt.bindString(3, author.story_site);
		long id = _insertAuthorStmt.executeInsert();
		if (id > 0)
			author.id = id;
		return id;
	}

	/**
	 * Returns null when no author has that id; the story readers below swap that null for an empty
	 * Author.
	 */
	public Author selectAuthor(long author_id)
	{
		Author author = null;
		Cursor cursor = _db.query(
				AUTHOR_TABLE_NAME,
				new String[]{"id","name","page_id","story_site"},
				"id=?",
				new String[]{"" + author_id}, null, null, null);
		boolean success = cursor.moveToFirst();
		if (success) {
			author = new Author();
			author.id = cursor.getLong(0);
			author.name = cursor.getString(1);
			author.page_id = cursor.getString(2);
			author.story_site = cursor.getString(3);
		}
		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (author != null)
			author.loaded();
		return author;
	}

	/**
	 * The story is looked up by id when it has one, otherwise by page_id. If no row exists it is
	 * inserted, which sets summary.id, else the row found gives its id; the update below then
	 * targets that id. The author is upserted afterwards, and then every chapter is upserted
	 * through updateChapter.
	 */
	public void updateStory(Story story)
	{
		Story existing = null;
		if (story.summary.id > 0)
			existing = getStory(story.summary.id);
		else
			existing = getStory(story.summary.page_id);
		if (existing == null)
		{
			insertStory(story.summary);
		}
		else
			story.summary.id = existing.summary.id;

		ContentValues values = new ContentValues();
		values.put("title", story.summary.title);
		values.put("wordCount", story.summary.wordCount);
		values.put("chapters", story.summary.chapters);
		values.put("language", story.summary.language);
		values.put("updatedDate", story.summary.updatedDate);
		values.put("rating", story.summary.rating);
		values.put("category", story.summary.category);
		values.put("isread", story.summary.isread);
		values.put("classification", story.summary.classification);
		values.put("misc", story.summary.misc);
		// The id column is set to the value it is matched on, so the row keeps its key. author_id
		// is not among the values, so the story keeps the author link written at insert.
		values.put("id", story.summary.id);
		values.put("page_id", story.summary.page_id);
		values.put("ispreview", story.summary.ispreview);
		values.put("summary", story.summary.description);
		values.put("type", story.summary.type);
		values.put("tag", story.summary.tag);
		_db.update(STORY_TABLE_NAME, values, "id=?", new String[]{"" + story.summary.id});
		// Runs after the story row, so a new story whose author id was 0 or below has already
		// inserted its author and set author.id; updateAuthor then finds that row and rewrites it
		// with the same values.
		updateAuthor(story.summary.author);

		// updateChapter uses each chapter's own story_id, which this loop leaves unchanged;
		// chapters with neither content nor path are skipped inside it.
		for (int i = 0; i < story.chapters.size(); i++)
		{
			updateChapter(story.chapters.elementAt(i));
		}
	}

	/**
	 * Same lookup, insert and overwrite as updateStory(Story), for the summary and author alone;
	 * chapters are not touched.
	 */
	public void updateStory(StorySummary storysummary)
	{
		Story existing = null;
		if (storysummary.id > 0)
			existing = getStory(storysummary.id);
		else
			existing = getStory(storysummary.page_id);
		if (existing == null)
		{
			insertStory(storysummary);
		}
		else
			storysummary.id = existing.summary.id;

		ContentValues values = new ContentValues();
		values.put("title", storysummary.title);
		values.put("wordCount", storysummary.wordCount);
		values.put("chapters", storysummary.chapters);
		values.put("language", storysummary.language);
		values.put("updatedDate", storysummary.updatedDate);
		values.put("rating", storysummary.rating);
		values.put("category", storysummary.category);
		values.put("isread", storysummary.isread);
		values.put("classification", storysummary.classification);
		values.put("misc", storysummary.misc);
		values.put("id", storysummary.id);
		values.put("page_id", storysummary.page_id);
		values.put("ispreview", storysummary.ispreview);
		values.put("summary", storysummary.description);
		values.put("type", storysummary.type);
		values.put("tag", storysummary.tag);
		_db.update(STORY_TABLE_NAME, values, "id=?", new String[]{"" + storysummary.id});
		updateAuthor(storysummary.author);

	}

	public void updateChapter(Chapter chapter)
	{
		// Null path and content become empty strings, both for the length checks below and because
		// insertChapter binds them with bindString, which rejects null.
		if (chapter.path == null)
			chapter.path = "";
		if (chapter.content == null)
			chapter.content = "";
		// Content stored in a file is not kept in the database
		String content = chapter.content;
		// Example: content "text" with path "/a" stores an empty content column and keeps the
		// path; content "text" with an empty path stores the text.
		if (chapter.content.length() > 0 && chapter.path.length() > 0)
			content = "";
		// With neither content nor a path there is nothing to keep, so the chapter is not written
		// at all.
		if (chapter.content.length() == 0 && chapter.path.length() == 0)
			return;
		Chapter existing = null;
		// Without an id the chapter is matched by its number within story_id, e.g. chapter 3 of
		// story 12.
		if (chapter.id > 0)
			existing = getChapter(chapter.id);
		else
			existing = getChapter(chapter.number, chapter.story_id);
		if (existing == null)
		{
			// insertChapter writes the unblanked content and sets chapter.id; the update below
			// then rewrites that row with the local content value, so a chapter with a path still
			// ends with empty content.
			insertChapter(chapter);
			existing = chapter;
		}

		ContentValues values = new ContentValues();
		values.put("title", chapter.title);
		values.put("number", chapter.number);
		values.put("content", content);
		values.put("isread", chapter.isread);
		values.put("story_id", chapter.story_id);
		values.put("path", chapter.path);
		_db.update(CHAPTER_TABLE_NAME, values, "id=?", new String[]{"" + existing.id});
	}

	/**
	 * Keyed only on author.id: an id of 0 or below, or an id with no row, inserts a new author and
	 * sets author.id to it, and the update then rewrites that same row.
	 */
	private void updateAuthor(Author author)
	{
		Author existing = null;
		if (author.id > 0)
			existing = selectAuthor(author.id);
		if (existing == null)
		{
			insertAuthor(author);
		}

		ContentValues values = new ContentValues();
		values.put("name", author.name);
		values.put("page_id", author.page_id);
		values.put("story_site", author.story_site);
		_db.update(AUTHOR_TABLE_NAME, values, "id=?", new String[]{"" + author.id});
	}

	/**
	 * Looks up by page_id; because rows are ordered by id ascending, the lowest-id row wins when
	 * several stories share one page_id. Returns null when none matches.
	 */
	public Story getStory(String page_id)
	{
		Story story = null;
		Cursor cursor = _db.query(
				STORY_TABLE_NAME,
				new String[]{"title", "wordCount", "chapters", "language", "updatedDate", "rating", "category","isread", "classification", "misc", "id", "page_id", "author_id", "ispreview", "summary", "type", "tag"},
				"page_id=?",
				new String[]{page_id}, null, null, "id asc");
		boolean success = cursor.moveToFirst();
		if (success) {
			story = new Story();
			StorySummary summary = new StorySummary();
			summary.title = cursor.getString(0);
			summary.wordCount = cursor.getString(1);
			summary.chapters = cursor.getString(2);
			summary.language = cursor.getString(3);
			summary.updatedDate = cursor.getString(4);
			summary.rating = cursor.getString(5);
			summary.category = cursor.getString(6);
			summary.isread = cursor.getLong(7);
			summary.classification = cursor.getString(8);
			summary.misc = cursor.getString(9);
			summary.id = cursor.getLong(10);
			summary.page_id = cursor.getString(11);
			story.summary = summary;

			summary.type = cursor.getString(15);
			summary.tag = cursor.getString(16);
			// One extra query loads the author; an author_id with no author row gives an empty
			// Author, so summary.author is not null after this method.
			summary.author = selectAuthor(cursor.getLong(12));
			if (summary.author == null)
				summary.author = new Author();
			summary.ispreview = cursor.getLong(13);
			summary.description = cursor.getString(14);
			// The summary, type and tag columns are added by onUpgrade, so rows from older
			// databases hold NULL there; they become empty strings.
			if (summary.description == null)
				summary.description = "";
			if (summary.type == null)
				summary.type = "";
			if (summary.tag == null)
				summary.tag = "";

		}
		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (story != null)
		{
			story.loaded();
			story.summary.loaded();
		}
		return story;
	}

	/**
	 * Same mapping as getStory(String) but keyed on the row id, which matches at most one row.
	 */
	public Story getStory(long id)
	{
		Story story = null;
		Cursor cursor = _db.query(
				STORY_TABLE_NAME,
				new String[]{"title", "wordCount", "chapters", "language", "updatedDate", "rating", "category","isread", "classification", "misc", "id", "page_id", "author_id", "ispreview", "summary", "type", "tag"},
				"id=?",
				new String[]{ ""+ id }, null, null, "id asc");
		boolean success = cursor.moveToFirst();
		if (success) {
			story = new Story();
			StorySummary summary = new StorySummary();
			summary.title = cursor.getString(0);
			summary.wordCount = cursor.getString(1);
			summary.chapters = cursor.getString(2);
			summary.language = cursor.getString(3);
			summary.updatedDate = cursor.getString(4);
			summary.rating = cursor.getString(5);
			summary.category = cursor.getString(6);
			summary.isread = cursor.getLong(7);
			summary.classification = cursor.getString(8);
			summary.misc = cursor.getString(9);
			summary.id = cursor.getLong(10);
			summary.page_id = cursor.getString(11);
			story.summary = summary;

			summary.type = cursor.getString(15);
			summary.tag = cursor.getString(16);

			summary.author = selectAuthor(cursor.getLong(12));
			if (summary.author == null)
				summary.author = new Author();
			summary.ispreview = cursor.getLong(13);
			summary.description = cursor.getString(14);
			if (summary.description == null)
				summary.description = "";
			if (summary.type == null)
				summary.type = "";
			if (summary.tag == null)
				summary.tag = "";



		}
		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (story != null)
		{
			story.loaded();
			story.summary.loaded();
		}

		return story;
	}

	public Vector<Story> selectAllStories() {
		Story story;
		Vector<Story>v = new Vector<Story>();
		// Before the storage permission is granted there is no database, so no stories.
		if (_db == null) return v;
		Cursor cursor = _db.query(
				STORY_TABLE_NAME,
				new String[]{"title", "wordCount", "chapters", "language", "updatedDate", "rating", "category","isread", "classification", "misc", "id", "page_id", "author_id", "ispreview", "summary", "type", "tag"},
				null,
				null, null, null, "id asc");
		boolean success = cursor.moveToFirst();
		while(success) {
			story = new Story();
			StorySummary summary = new StorySummary();
			summary.title = cursor.getString(0);
			summary.wordCount = cursor.getString(1);
			summary.chapters = cursor.getString(2);
			summary.language = cursor.getString(3);
			summary.updatedDate = cursor.getString(4);
			summary.rating = cursor.getString(5);
			summary.category = cursor.getString(6);
			summary.isread = cursor.getLong(7);
			summary.classification = cursor.getString(8);
			summary.misc = cursor.getString(9);
			summary.id = cursor.getLong(10);
			summary.page_id = cursor.getString(11);
			story.summary = summary;

			summary.type = cursor.getString(15);
			summary.tag = cursor.getString(16);

			// selectAuthor runs its own query, so building this list costs one author lookup per
			// story.
			summary.author = selectAuthor(cursor.getLong(12));
			if (summary.author == null)
				summary.author = new Author();
			summary.ispreview = cursor.getLong(13);
			summary.description = cursor.getString(14);
			if (summary.description == null)
				summary.description = "";
			if (summary.type == null)
				summary.type = "";
			if (summary.tag == null)
				summary.tag = "";

			story.loaded();
			story.summary.loaded();
			v.add(story);
			success = cursor.moveToNext();
		}

		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return v;
	}
	private static final String CHAPTER_COUNT_STATEMENT = "SELECT COUNT(*) FROM " + CHAPTER_TABLE_NAME +
			" WHERE story_id=?";

	/**
	 * COUNT(*) always yields one row, so a story without chapters gives 0.
	 */
	public int getNumChapters(long story_id)
	{
		int count = 0;
		Cursor cursor = _db.rawQuery(
				CHAPTER_COUNT_STATEMENT,
				new String[]{"" + story_id});
		boolean success = cursor.moveToFirst();
		if (success)
		{
			count = cursor.getInt(0);
		}
		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return count;
	}

	/**
	 * Matches a chapter by its number inside one story; returns null when absent.
	 */
	public Chapter getChapter(long number, long story_id)
	{
		Chapter chapter = null;
		Cursor cursor = _db.query(
				CHAPTER_TABLE_NAME,
				new String[]{"title", "number", "content", "isread", "story_id", "id", "path"},
				"number=? and story_id=?",
				new String[]{"" + number, "" + story_id}, null, null, "number asc");
		boolean success = cursor.moveToFirst();
		if (success) {
			chapter = new Chapter();
			chapter.title = cursor.getString(0);
			chapter.number = cursor.getLong(1);
			chapter.content = cursor.getString(2);
			chapter.isread = cursor.getLong(3);
			chapter.story_id = cursor.getLong(4);
			chapter.id = cursor.getLong(5);
			// A NULL path, as in rows stored before the path column was added, leaves chapter.path
			// as the new Chapter object had it.
			if (!cursor.isNull(6))
				chapter.path = cursor.getString(6);
		}
		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (chapter != null)
			chapter.loaded();
		return chapter;
	}

	/**
	 * Lookup by row id; the number ordering has no effect since id matches at most one row.
	 */
	public Chapter getChapter(long id)
	{
		Chapter chapter = null;
		Cursor cursor = _db.query(
				CHAPTER_TABLE_NAME,
				new String[]{"title", "number", "content", "isread", "story_id", "id", "path"},
				"id=?",
				new String[]{"" + id}, null, null, "number asc");
		boolean success = cursor.moveToFirst();
		if (success) {
			chapter = new Chapter();
			chapter.title = cursor.getString(0);
			chapter.number = cursor.getLong(1);
			chapter.content = cursor.getString(2);
			chapter.isread = cursor.getLong(3);
			chapter.story_id = cursor.getLong(4);
			chapter.id = cursor.getLong(5);
			if (!cursor.isNull(6))
				chapter.path = cursor.getString(6);
		}
		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (chapter != null)
			chapter.loaded();
		return chapter;
	}

	/**
	 * Clears story.chapters and refills it in chapter-number order, returning that same Vector;
	 * the query uses story.summary.id.
	 */
	public Vector<Chapter> getChapters(Story story)
	{
		Cursor cursor = _db.query(
				CHAPTER_TABLE_NAME,
				new String[]{"title", "number", "content", "isread", "story_id", "id","path"},
				"story_id=?",
				new String[]{""+ story.summary.id}, null, null, "number asc");
		boolean success = cursor.moveToFirst();
		story.chapters.clear();
		while(success) {
			Chapter chapter = new Chapter();
			chapter.title = cursor.getString(0);
			chapter.number = cursor.getLong(1);
			chapter.content = cursor.getString(2);
			chapter.isread = cursor.getLong(3);
			chapter.story_id = cursor.getLong(4);
			chapter.id = cursor.getLong(5);
			if (!cursor.isNull(6))
				chapter.path = cursor.getString(6);
			chapter.loaded();
			story.chapters.add(chapter);
			success = cursor.moveToNext();
		}

		// Make sure to close the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return story.chapters;
	}

	/**
	 * Every string field must be non-null for bindString; updateChapter guarantees this for
	 * content and path. Returns the new id, also stored in chapter.id, or -1.
	 */
	public long insertChapter(Chapter chapter)
	{
		_insertChapterStmt.bindString(1, chapter.title);
		_insertChapterStmt.bindLong(2, chapter.number);
		_insertChapterStmt.bindString(3, chapter.content);
		_insertChapterStmt.bindLong(4, chapter.isread);
		_insertChapterStmt.bindLong(5, chapter.story_id);
		_insertChapterStmt.bindString(6, chapter.path);
		long id = _insertChapterStmt.executeInsert();
		if (id > 0)
			chapter.id = id;
		return id;
	}

	/**
	 * Removes the story row, the author row its summary points to, and all its chapters and
	 * bookmarks, each by a separate delete.
	 */
	public void deleteStory(Story story)
	{
		_db.delete(STORY_TABLE_NAME, "id=?", new String[]{"" + story.summary.id});
		_db.delete(AUTHOR_TABLE_NAME, "id=?", new String[]{"" + story.summary.author.id});
		_db.delete(CHAPTER_TABLE_NAME, "story_id=?", new String[]{"" + story.summary.id});
		_db.delete(BOOKMARKS_TABLE_NAME, "story_id=?", new String[]{"" + story.summary.id});
	}

	/**
	 * SQLiteOpenHelper calls onCreate for a fresh file and onUpgrade when the stored version is
	 * below DATABASE_VERSION, both during getWritableDatabase in the DBHelper constructor.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Builds the full current schema in one go, so a new install never runs onUpgrade. The
			// references clauses declare links between tables; SQLite enforces them only when
			// foreign keys are switched on, which this class does not do.
			db.execSQL("CREATE TABLE " + AUTHOR_TABLE_NAME + "(id INTEGER PRIMARY KEY, page_id INTEGER, name TEXT, story_site TEXT)");
			db.execSQL("CREATE TABLE " + STORY_TABLE_NAME + "(id INTEGER PRIMARY KEY, page_id INTEGER, title TEXT, " +
					"author_id INTEGER references " + AUTHOR_TABLE_NAME + "(id), wordCount TEXT, chapters TEXT, " +
					"language TEXT, updatedDate TEXT, rating TEXT, category TEXT, isread INTEGER, classification TEXT," +
					" misc TEXT, ispreview INTEGER, summary TEXT, type TEXT, tag TEXT)");

			db.execSQL("CREATE TABLE " + CHAPTER_TABLE_NAME + "(id INTEGER PRIMARY KEY, title TEXT, " +
					"number INTEGER, content TEXT, path TEXT, isread INTEGER, story_id INTEGER references " + STORY_TABLE_NAME + "(id))");
			db.execSQL("CREATE TABLE " + BOOKMARKS_TABLE_NAME + "(id INTEGER PRIMARY KEY, " +
					"name TEXT, chapter_id INTEGER references " + CHAPTER_TABLE_NAME + "(id), story_id INTEGER references " +
					STORY_TABLE_NAME + "(id), position INTEGER)");
			db.execSQL("CREATE TABLE " + SEARCHMARKS_TABLE_NAME + "(id INTEGER PRIMARY KEY, " +
					"name TEXT, path TEXT, query TEXT, desc TEXT)");

			db.execSQL("CREATE TABLE " + GROUPS_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT)");

			db.execSQL("CREATE TABLE " + STORY_GROUP_TABLE_NAME + "(story_id INTEGER references " + STORY_TABLE_NAME + "(id), " +
					"group_id INTEGER references " + GROUPS_TABLE_NAME +"(id))");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
							  int newVersion) {
			Log.w("Example",
					"Upgrading database, this will drop tables and recreate.");
			// Each step runs when the stored version is at or below the step's version and the
			// target is above it, in increasing order, so an older database climbs through every
			// later step. Example: from 8 to 10 only the type and tag columns are added; from 4 to
			// 10 every block but the version-5 one runs.
			if (newVersion > 4)
			{
				if (oldVersion <= 4)
				{
					db.execSQL("ALTER TABLE " + STORY_TABLE_NAME + " ADD COLUMN summary TEXT");
					db.execSQL("CREATE TABLE " + SEARCHMARKS_TABLE_NAME + "(id INTEGER PRIMARY KEY, " +
							"name TEXT, path TEXT, query TEXT, desc TEXT)");
				}
			}
			if (newVersion > 5)
			{
				if (oldVersion == 5) {
					// Only a database at exactly version 5 enters here; the empty catch lets the
					// upgrade continue if the summary column is already present.
					try {
						db.execSQL("ALTER TABLE " + STORY_TABLE_NAME + " ADD COLUMN summary TEXT");
					} catch (Exception e) { }
				}
			}

			if (newVersion > 6)
			{
				if (oldVersion <= 6) {
					// The empty catches in this and the later steps let the upgrade go on when a
					// column or table already exists, so one step failing does not stop the ones
					// after it.
					try {
						db.execSQL("ALTER TABLE " + CHAPTER_TABLE_NAME + " ADD COLUMN path TEXT");
					} catch (Exception e) { }
				}
			}
			if (newVersion > 7)
			{
				if (oldVersion <= 7)
				{
					try {
						db.execSQL("CREATE TABLE " + GROUPS_TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT)");
						db.execSQL("CREATE TABLE " + STORY_GROUP_TABLE_NAME + "(story_id INTEGER references " + STORY_TABLE_NAME + "(id), " +
								"group_id INTEGER references " + GROUPS_TABLE_NAME + "(id))");
					} catch (Exception e)
					{

					}
				}
			}

			if (newVersion > 8)
			{
				if (oldVersion <= 8)
				{
					try {
						db.execSQL("ALTER TABLE " + STORY_TABLE_NAME + " ADD COLUMN type TEXT");
					} catch (Exception e) { }
				}
			}

			if (newVersion > 9)
			{
				if (oldVersion <= 9)
				{
					try {
						db.execSQL("ALTER TABLE " + STORY_TABLE_NAME + " ADD COLUMN tag TEXT");
					} catch (Exception e) { }
				}
			}
		}
	}
}
