/*
 * Tests the classic main menu: fetching a story by id, resuming the current story at its bookmark,
 * exiting, and settings that change how a story opens and which layout starts.
 */
package com.apps.webreader;

import static com.apps.webreader.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;

import org.junit.Test;

public class MainMenuTest extends ClassicTest {

    /**
     * Waits for a message starting with "Story" and the id, which both the success and the
     * not-found messages do.
     */
    private static void fetchById(MainMenu m, String id) {
        tap((ListView) m.findViewById(R.id.main_menu_list), "Fetch by Id");
        type(id);
        waitFor(() -> message().startsWith("Story " + id));
    }

    @Test
    public void fetchByIdStoresTheStoryWithItsFirstChapterOrSaysNotFound() {
        MainMenu m = start(MainMenu.class, new Intent());
        fetchById(m, "5002");
        assertEquals("Story 5002 has been successfully fetched", message());
        Story s = stored("5002");
        assertEquals("Roots Under Glass", s.summary.title);
        assertEquals("Mara Quill", s.summary.author.name);
        // Fetching by id stores a preview holding only the first chapter.
        assertEquals(1, s.summary.ispreview);
        assertEquals(1, s.chapters.size());
        assertTrue(s.chapters.get(0).content.contains("The door was warm"));

        fetchById(m, "9999");
        assertEquals("Story 9999 not found", message());
        // An unknown id stores nothing more.
        assertEquals(1, db().selectAllStories().size());
    }

    @Test
    public void resumeReadingOpensTheCurrentStoryAtItsBookmark() {
        MainMenu m = menu("Resume Reading");
        assertEquals("No current story", message());

        // A story that the reader left at chapter 2
        seed("5002");
        Story s = stored("5002");
        // The story is made full, with chapters 2 to 4 fetched and a bookmark on chapter 2, the
        // second in the list.
        s.summary.ispreview = 0;
        for (int n = 2; n <= 4; n++) {
            s.chapters.add(new FanfictionNetStoryFetch().fetchChapter(s.summary, n));
        }
        db().updateStory(s);
        Bookmark b = new Bookmark();
        b.story_id = s.summary.id;
        b.chapter_id = s.chapters.get(1).id;
        db().insertBookmark(b);
        // Marks the story as the current one for Resume Reading.
        pref.edit().putLong("currentstoryid", s.summary.id).commit();

        tap((ListView) m.findViewById(R.id.main_menu_list), "Resume Reading");
        settle();
        next(m, WebStoryView.class);
        Story current = StoryCache.getCurrentStory();
        assertEquals(s.summary.id, current.summary.id);
        assertEquals(4, current.chapters.size());
        // Resuming loads the bookmarked chapter's content only; the first chapter comes back
        // empty.
        assertEquals("", current.chapters.get(0).content);
        assertTrue(current.chapters.get(1).content.contains("Orla brought a lantern"));
    }

    @Test
    public void exitClosesTheMenu() {
        assertTrue(menu("Exit").isFinishing());
    }

    @Test
    public void settingsChosenAreWhatTheScreensRead() {
        LibraryPreference p = follow(menu("Settings"), LibraryPreference.class);
        tap(p.getListView(), "Reading method");
        pick("Paging");
        tap(p.getListView(), "Use custom colours");
        tap(p.getListView(), "Font colour");
        pick("Sepia");
        // the readers read the colours as ints
        assertEquals(-725800, pref.getInt("fontcolor", 0));

        seed("5017");
        Library l = follow(menu("Library"), Library.class);
        tap((ListView) l.findViewById(R.id.library_list), "Under the Quince");
        pick("Read");
        settle();
        // The Paging reading method opens the story in the paging reader.
        next(l, PagingWebStoryView.class);

        tap(p.getListView(), "Layout");
        pick("New");
        // With the New layout, a fresh classic menu hands over to the tabbed screen.
        next(start(MainMenu.class, new Intent()), Main2.class);
    }
}
