/*
 * Tests two HelperUtil methods on a fresh Robolectric app: loadContent, which fills a story's
 * chapter list from the database, and breakTextToPages, which splits text into pages. The
 * loadContent tests build their stories with DBHelperTest.storeStory, adding a bookmark where
 * needed. The paging test joins the pages back together and checks them against the page start
 * offsets it gets back.
 */
package com.apps.webreader.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Paint;

import com.apps.webreader.TestSupport;import android.text.SpannedString;
import android.text.TextUtils;

import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.MyInteger;
import com.apps.webreader.datastructs.Story;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperUtilTest {
    private DBHelper db;

    @Before
    public void setUp() {
        Application app = TestSupport.freshApp();
        db = DBHelper.instance(app);
    }

    @Test
    public void loadContentLoadsTheBookmarkedChapterAndBlanksTheRest() {
        Story s = DBHelperTest.storeStory(db, "5", "Five", 3);
        Bookmark b = new Bookmark();
        b.story_id = s.summary.id;
        // The bookmark points at chapter 2 by row id; loadContent must fill that chapter and leave
        // chapters 1 and 3 in the list with empty content.
        b.chapter_id = db.getChapter(2L, s.summary.id).id;
        db.insertBookmark(b);

        HelperUtil.loadContent(db, s);
        assertEquals(3, s.chapters.size());
        assertEquals("text of chapter 2", s.chapters.get(1).content);
        assertEquals("", s.chapters.get(0).content);
        assertEquals(3, s.chapters.get(2).number);

        // asked for the first chapter, a preview gets no placeholders
        s.summary.ispreview = 1;
        HelperUtil.loadContent(db, s, true);
        assertEquals(1, s.chapters.size());
        assertEquals("text of chapter 1", s.chapters.get(0).content);
    }

    @Test
    public void loadContentCorrectsAWrongChapterCount() {
        Story s = DBHelperTest.storeStory(db, "6", "Six", 2);
        // The summary claims 5 chapters but only 2 are stored; loadContent must follow the stored
        // chapters and write 2 back to both the summary and the database.
        s.summary.chapters = "5";
        HelperUtil.loadContent(db, s);
        assertEquals(2, s.chapters.size());
        assertEquals("2", s.summary.chapters);
        assertEquals("2", db.getStory(s.summary.id).summary.chapters);
    }

    @Test
    public void breakTextToPagesCoversTheTextAndFindsTheBookmark() {
        StringBuilder sb = new StringBuilder();
        // 40 words, with a newline after every seventh (i % 7 == 6, that is, words 6, 13, 20, 27
        // and 34), giving several short lines.
        for (int i = 0; i < 40; i++) sb.append("word").append(i).append(i % 7 == 6 ? "\n" : " ");
        String text = sb.toString();
        MyInteger bookmarkPage = new MyInteger();
        Vector<Integer> starts = new Vector<Integer>();
        // The bookmark is a character offset into the text, here the position where word30 starts.
        long bookmark = text.indexOf("word30");

        // bookmarkPage and starts are out-parameters: the index of the page holding the bookmark,
        // and each page's start offset.
        Vector<CharSequence> pages = HelperUtil.breakTextToPages(new SpannedString(text), 10, 60, 40,
                10, bookmark, bookmarkPage, starts);

        assertTrue(pages.size() > 1);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            // Each page must start exactly where the pages before it end, so together the pages
            // cover the text with no gap and no overlap.
            assertEquals(joined.length(), (int) starts.get(i));
            joined.append(pages.get(i));
        }
        assertEquals(text, joined.toString());
        int p = bookmarkPage.value;
        // The bookmark's page is the one that starts at or before the bookmark and whose next
        // page, if there is one, starts after it.
        assertTrue(starts.get(p) <= bookmark
                && (p + 1 == starts.size() || bookmark < starts.get(p + 1)));
        // a line ends at a newline although the width would fit the whole text
        assertEquals("[aa\nbb, \ncc]", HelperUtil.breakTextToPages(new SpannedString("aa\nbb\ncc"),
                10, 1000, 20, 10, 0, null, null).toString());
        // a page whose last line starts at a word too wide for it ends before that word, and the
        // next page starts with it
        Paint paint = new Paint();
        paint.setTextSize(10);
        String wide = "aa bbbbbbbb";
        pages = HelperUtil.breakTextToPages(new SpannedString(wide), 10,
                (int) Math.ceil(paint.measureText("aa ")), 20, 10, 0, null, null);
        assertEquals("aa ", pages.get(0).toString());
        assertEquals(wide, TextUtils.join("", pages));
        // A width of 0 gives null instead of a list of pages.
        assertNull(HelperUtil.breakTextToPages(new SpannedString(text), 10, 0, 40, 10, 0, null, null));
    }
}
