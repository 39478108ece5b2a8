/*
 * Runs FanfictionNetSearch against the local site that SiteTest starts and checks the listings it
 * parses: keyword search with paging and filters, author search, an author's stories page by page,
 * the updated list, and browse paths through gotolink. Filter labels and values come from getters
 * that the last page read fills, so a request for that page must come before them. The ids helper
 * turns results into one string of page ids, so each comparison fits on one line.
 */
package com.apps.webreader.fanfictionnet;

import static org.junit.Assert.*;

import com.apps.webreader.datastructs.AuthorSearchResults;
import com.apps.webreader.datastructs.FanfictionLink;
import com.apps.webreader.datastructs.StorySummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class FanfictionNetSearchTest extends SiteTest {
    /**
     * JUnit builds a new test instance for every test, so option lists read in one test never
     * carry into another.
     */
    private final FanfictionNetSearch search = new FanfictionNetSearch();

    /**
     * Builds the one-entry options table that search and authorsearch take; tests pass null where
     * no option applies.
     */
    private static Hashtable<String, String> opts(String key, String value) {
        Hashtable<String, String> o = new Hashtable<String, String>();
        o.put(key, value);
        return o;
    }

    /**
     * Joins page ids in result order with one space between them: stories 5013 then 5002 give
     * "5013 5002", and an empty vector gives an empty string.
     */
    private static String ids(Vector<StorySummary> stories) {
        StringBuilder sb = new StringBuilder();
        for (StorySummary s : stories) {
            sb.append(s.page_id).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void searchParsesTheMatchingStory() {
        Vector<StorySummary> found = search.search("quince", null);
        assertEquals(1, found.size());
        StorySummary s = found.get(0);
        assertEquals("5017", s.page_id);
        assertEquals("Under the Quince", s.title);
        assertEquals("Tobias Fenn", s.author.name);
        assertEquals("The Glass Orchard", s.category);
        assertEquals("T", s.rating);
        assertEquals("English", s.language);
        assertEquals("Romance", s.classification);
        assertEquals("2", s.chapters);
        assertEquals("18k", s.wordCount);
        assertEquals("u09/09/2019", s.updatedDate);
        assertEquals(" A summer of letters left under the quince tree at the edge of the orchard.", s.description);
    }

    @Test
    public void searchPagesAndFilters() {
        // Six stories match the keyword, five on page 1 and the sixth on page 2.
        assertEquals("5013 5002 5004 5014 5017", ids(search.search("orchard", opts("page", "1"))));
        assertEquals("5003", ids(search.search("orchard", opts("page", "2"))));
        // the filter values come from the selects of the page just read
        assertEquals("Romance", search.getGenreOptions().get(2));
        // An empty keyword with only a genre option lists that genre's stories; the value is read
        // at index 2, the same index as the label checked above.
        assertEquals("5004 5014 5017 5011", ids(search.search("", opts("genre", search.getGenreValue(2)))));
        assertEquals("TV Shows", search.getSectionOptions().get(9));
        assertEquals("5008 5015 5009", ids(search.search("", opts("section", search.getSectionValue(9)))));
    }

    @Test
    public void keywordWithAmpersandFindsItsStory() {
        assertEquals("5001", ids(search.search("Salt & Iron", null)));
    }

    @Test
    public void emptyResultPageGivesEmptyVector() {
        assertTrue(search.search("no such story", null).isEmpty());
        // A category page with no stories also gives an empty vector, not null.
        assertTrue(search.gotolink("/book/Winter-Ledger/", "").isEmpty());
    }

    @Test
    public void authorSearchGivesNamesAndPageIds() {
        Vector<AuthorSearchResults> found = search.authorsearch("ink", null);
        assertEquals(1, found.size());
        assertEquals("Ink & Ember", found.get(0).author.name);
        assertEquals("1003", found.get(0).author.page_id);
        assertEquals(3, search.authorsearch("", opts("section", "209")).size());
    }

    @Test
    public void authorStoriesComeInPages() {
        // Pages are numbered from 1: page 1 holds five of the author's stories, page 2 the last
        // one.
        Vector<StorySummary> first = search.getAuthorStories("1001", 1);
        assertEquals("5013 5005 5002 5004 5003", ids(first));
        assertEquals("Lanterns over the Harbor", first.get(1).title);
        assertEquals("5009", ids(search.getAuthorStories("1001", 2)));
    }

    @Test
    public void updatedComesNewestFirst() {
        Vector<StorySummary> updated = search.updated();
        assertEquals("5010 5013 5007 5016 5005", ids(updated));
        assertEquals("u09/09/2023", updated.get(0).updatedDate);
        assertEquals("quietharbor", updated.get(0).author.name);
    }

    @Test
    public void browseRootGivesCategoryLinks() {
        Vector<FanfictionLink> links = search.gotolink("/book/", "");
        assertEquals(3, links.size());
        assertEquals("Salt Road Chronicles", links.get(0).name);
        assertEquals("/book/Salt-Road-Chronicles/", links.get(0).path);
        assertEquals("With Stories", search.getLSelectOptions().get(1));
        // The value at the index of "With Stories" goes in as the l= query and leaves two of the
        // three categories.
        assertEquals(2, search.gotolink("/book/", "l=" + search.getLSelectValue(1)).size());
    }

    @Test
    public void browseCategoryGivesStoriesAndFilters() {
        // Inside a category the links carry story summaries, and the page fills the character and
        // sort options read below.
        Vector<FanfictionLink> links = search.gotolink("/book/The-Glass-Orchard/", "");
        assertEquals(5, links.size());
        assertEquals("Grafting Season", links.get(0).summary.title);
        assertEquals("Wren Ashby", search.getChar1Options().get(1));
        assertEquals("Publish Date", search.getSortOptions().get(1));
        assertEquals(1, search.gotolink("/book/The-Glass-Orchard/", "p=2").size());

        // genOptions turns an options table into the query text gotolink takes; the rating value
        // at index 3 leaves two stories.
        links = search.gotolink("/book/The-Glass-Orchard/", search.genOptions(opts("rating", search.getRatingValue(3))));
        assertEquals(2, links.size());
        assertEquals("Second Harvest", links.get(0).summary.title);
        assertEquals("T", links.get(1).summary.rating);
    }

    @Test
    public void crossoversLeadToCrossoverStories() {
        // Crossovers go three levels deep: the crossover root, a category's crossover list
        // narrowed with l=1, then that crossover's stories, whose category joins both names with "
        // + ".
        Vector<FanfictionLink> links = search.gotolink("/crossovers/book/", "");
        assertEquals("/crossovers/The-Glass-Orchard/1101/", links.get(1).path);
        links = search.gotolink(links.get(1).path, "l=1");
        assertEquals(1, links.size());
        links = search.gotolink(links.get(0).path, "");
        assertEquals(2, links.size());
        assertEquals("The Glass Orchard + Star Harbor", links.get(0).summary.category);
    }
}
