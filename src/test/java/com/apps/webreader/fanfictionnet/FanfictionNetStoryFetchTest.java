/*
 * Checks FanfictionNetStoryFetch against the local site that SiteTest starts. fetchStory builds a
 * summary with its first chapter, fetchChapter reads one chapter by number, updateStory appends
 * the chapters a story lacks, and fixSummary rewrites a summary in place. The chapter test also
 * times NetworkUtil's pause between requests.
 */
package com.apps.webreader.fanfictionnet;

import static org.junit.Assert.*;

import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.util.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FanfictionNetStoryFetchTest extends SiteTest {
    private final FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();

    @Test
    public void fetchStoryGivesSummaryAndFirstChapter() {
        // Unlike a search result, the summary fetched from a story's page holds both the updated
        // and the published date, plus the type.
        Story s = fetch.fetchStory("5017");
        assertEquals("5017", s.summary.page_id);
        assertEquals("Under the Quince", s.summary.title);
        assertEquals("Tobias Fenn", s.summary.author.name);
        assertEquals("The Glass Orchard", s.summary.category);
        assertEquals("Books", s.summary.type);
        assertEquals("T", s.summary.rating);
        assertEquals("English", s.summary.language);
        assertEquals("Romance", s.summary.classification);
        assertEquals("2", s.summary.chapters);
        assertEquals("18k", s.summary.wordCount);
        assertEquals("u09/09/2019 p05/05/2019", s.summary.updatedDate);
        assertEquals(1, s.chapters.size());
        assertEquals("<p>The first letter was unsigned.</p>", s.chapters.get(0).content);

        // the same fetcher gives the next story its own author, category and type
        Story next = fetch.fetchStory("5002");
        assertEquals("Mara Quill", next.summary.author.name);
        assertEquals("The Glass Orchard", next.summary.category);
        assertEquals("Books", next.summary.type);
    }

    @Test
    public void fetchChapterGivesChapterNAndNullPastTheLast() {
        StorySummary s = new StorySummary();
        s.page_id = "5017";
        // A one-second delay, up from the 50 ms that SiteTest sets, makes the pause measurable;
        // the first request goes at once because SiteTest zeroes lastReqTime.
        NetworkUtil.DELAY_DURATION = 1000;
        long start = System.currentTimeMillis();
        assertEquals("<p>The last letter was not.</p>", fetch.fetchChapter(s, 2).content);
        // The story has two chapters, so chapter 3 gives null instead of a chapter.
        assertNull(fetch.fetchChapter(s, 3));
        // the second request waits until the delay has passed since the first
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void updateStoryAddsMissingChapters() {
        Story s = fetch.fetchStory("5002");
        // fetchStory stored only chapter 1; updateStory fetches chapters 2 to 4 and raises the
        // summary's chapter count to match.
        fetch.updateStory(s);
        assertEquals(4, s.chapters.size());
        assertEquals("4", s.summary.chapters);
        assertEquals("<p>Someone had been down there before them.</p>", s.chapters.get(3).content);
    }

    @Test
    public void fixSummaryRefreshesTheSummary() {
        StorySummary s = new StorySummary();
        s.page_id = "5010";
        s.chapters = "1";
        s.wordCount = "1k";
        // Only the page id is needed; the stale chapter count and word count set above are
        // overwritten from the site.
        fetch.fixSummary(s);
        assertEquals("Ashes of Iron Vale", s.title);
        assertEquals("4", s.chapters);
        assertEquals("45k", s.wordCount);
        assertEquals("u09/09/2023 p08/08/2021", s.updatedDate);
    }
}
