/*
 * Exercises the database helper's story, chapter, bookmark and searchmark methods against a fresh
 * app's database under Robolectric. storeStory builds and inserts a story with numbered chapters,
 * and HelperUtilTest uses it too. The round-trip test reads, updates, upserts and deletes through
 * one DBHelper instance, and each step relies on the rows the step before it left.
 */
package com.apps.webreader.util;

import static org.junit.Assert.*;

import android.app.Application;

import com.apps.webreader.TestSupport;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private DBHelper db;

    @Before
    public void setUp() {
        Application app = TestSupport.freshApp();
        // The tests expect this database to start empty: after one insert, selectAllStories must
        // return exactly one story.
        db = DBHelper.instance(app);
    }

    /** A stored story with its author and the given number of chapters, as the download tasks store it. */
    static Story storeStory(DBHelper db, String pageId, String title, int chapters) {
        Story s = new Story();
        s.summary = new StorySummary();
        s.summary.page_id = pageId;
        s.summary.title = title;
        s.summary.chapters = "" + chapters;
        // author already exists on a new StorySummary, so only its fields are set here.
        s.summary.author.name = "Jane Doe";
        s.summary.author.page_id = "77";
        // insertStory must run before the loop, because every chapter takes s.summary.id as its
        // story_id.
        db.insertStory(s.summary);
        // Chapters are numbered from 1, so in a two-chapter story chapter 2 is the last one.
        for (int i = 1; i <= chapters; i++) {
            Chapter c = new Chapter();
            c.number = i;
            c.story_id = s.summary.id;
            c.content = "text of chapter " + i;
            db.insertChapter(c);
        }
        return s;
    }

    @Test
    public void storyRoundTripUpdateAndDelete() {
        Story s = storeStory(db, "123", "Story One", 2);

        Vector<Story> all = db.selectAllStories();
        assertEquals(1, all.size());
        Story read = all.get(0);
        assertEquals("Story One", read.summary.title);
        assertEquals("Jane Doe", read.summary.author.name);
        assertEquals(2, db.getNumChapters(s.summary.id));
        // The two-argument getChapter finds a chapter by its number within a story; the
        // one-argument form further down finds it by row id.
        assertEquals("text of chapter 2", db.getChapter(2L, s.summary.id).content);

        read.summary.title = "Renamed";
        read.summary.chapters = "3";
        db.updateStory(read.summary);
        // getStory is called once with the page_id string and once with the row id, and both
        // lookups must see the update.
        assertEquals("Renamed", db.getStory("123").summary.title);
        assertEquals("3", db.getStory(s.summary.id).summary.chapters);
        // a story without id, as a fetch gives it, updates the row stored under its page_id
        Story fetched = new Story();
        fetched.summary = new StorySummary(read.summary);
        fetched.summary.page_id = "123";
        fetched.summary.title = "Fetched";
        db.updateStory(fetched);
        assertEquals("Fetched", db.getStory(s.summary.id).summary.title);

        // updateChapter upserts by number; a chapter kept in a file leaves no text in the database
        Chapter third = new Chapter();
        third.number = 3;
        third.story_id = s.summary.id;
        third.content = "text of chapter 3";
        third.path = "/sdcard/x/3.html";
        db.updateChapter(third);
        Chapter second = db.getChapter(2L, s.summary.id);
        second.content = "new text";
        db.updateChapter(second);
        // 3 is the two chapters from storeStory plus the new chapter 3; rewriting chapter 2 added
        // no row.
        assertEquals(3, db.getNumChapters(s.summary.id));
        assertEquals("", db.getChapter(3L, s.summary.id).content);
        assertEquals("/sdcard/x/3.html", db.getChapter(3L, s.summary.id).path);
        assertEquals("new text", db.getChapter(second.id).content);

        Bookmark b = new Bookmark();
        b.story_id = s.summary.id;
        b.chapter_id = second.id;
        b.position = 40;
        db.insertBookmark(b);
        b.position = 80;
        // updateBookmark returns a count, and it must be 1: only the bookmark inserted above
        // changed.
        assertEquals(1, db.updateBookmark(b));
        assertEquals(80, db.getBookmarkForStory(s.summary.id).position);

        // Deleting the story must also remove its chapters and its bookmark, as the checks below
        // require.
        db.deleteStory(read);
        assertTrue(db.selectAllStories().isEmpty());
        assertEquals(0, db.getNumChapters(s.summary.id));
        assertNull(db.getBookmarkForStory(s.summary.id));
    }

    @Test
    public void searchmarkRoundTrip() {
        Searchmark m = new Searchmark();
        m.name = "Foo";
        m.path = "/book/Foo/";
        m.query = "&sort=1";
        m.desc = "Books";
        // path and query are stored as separate fields, and both must come back unchanged,
        // including the leading & of the query.
        db.insertSearchmark(m);
        Vector<Searchmark> all = db.selectAllSearchmarks();
        assertEquals(1, all.size());
        assertEquals("/book/Foo/", all.get(0).path);
        assertEquals("&sort=1", all.get(0).query);
        // Deletes using the object read back from the database.
        db.deleteSearchmark(all.get(0));
        assertTrue(db.selectAllSearchmarks().isEmpty());
    }
}
