/*
 * Downloads story pages from the host that NetworkUtil names and turns them into Story, Chapter
 * and StorySummary objects. Each fetch builds a /s/<page id>/<chapter>/ URI, gets the HTML with
 * NetworkUtil.doHttpGet, cleans it with HtmlCleaner and selects divs by XPath. The storycontent
 * div gives the chapter text, and the first content div gives the header that parseStoryAttributes
 * walks recursively. parseUpdateStoryAttributes wraps that walk for refreshes: it skips rating and
 * language and rereads counts and dates. updateStory calls fetchChapter in a loop, so every new
 * chapter it fetches also refreshes the summary.
 */
package com.apps.webreader.fanfictionnet;

import android.annotation.SuppressLint;
import android.text.Html;

import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.interfaces.StoryFetchInterface;
import com.apps.webreader.util.NetworkUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * Fetches stories from the mobile site and parses pages with HtmlCleaner. Parsing keeps state in
 * the _acount and updatedSeen fields, so one instance should parse one page at a time.
 */
public class FanfictionNetStoryFetch implements StoryFetchInterface {

    private static final String AUTHOR_XPATH = "center/a";
    private static final String TITLE_XPATH = "center/b";
    /**
     * STORY_XPATH matches the chapter text divs, and CONTENT_XPATH matches the divs whose first
     * match holds the header with the title, the links and the Rated line.
     */
    private static final String STORY_XPATH = "//div[@id='storycontent']";
    private static final String CONTENT_XPATH = "//div[@id='content']";

    // Number of <a> links seen so far: author, then category, then type
    @SuppressWarnings("FieldCanBeLocal")
    private int _acount;

    /**
     * Only parseUpdateStoryAttributes sets this, when it sees text starting with "Updated". Only
     * then does a data-xutime span write updatedDate. On the fetchStory path nothing sets it, so
     * spans there leave updatedDate alone.
     */
    private boolean updatedSeen = false;

    @Override
    public Chapter fetchChapter(StorySummary s, int chapter) {
        URI uri;

        try {
            uri = new URI(NetworkUtil.SCHEME, NetworkUtil.AUTHORITY, "/s/" + s.page_id + "/" + chapter + "/", null, null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }

        String pageData = NetworkUtil.doHttpGet(uri.toString());

        Chapter c = parseRes(pageData, s);
        if (c == null)
            return null;

        // The chapter number comes from the request, not from the page, and story_id ties the
        // chapter to the stored summary.
        c.number = chapter;
        c.story_id = s.id;

        return c;
    }

    @Override
    public void fixSummary(StorySummary s) {

        URI uri;

        try {
            uri = new URI(NetworkUtil.SCHEME, NetworkUtil.AUTHORITY, "/s/" + s.page_id + "/" + 1 + "/", null, null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        String pageData = NetworkUtil.doHttpGet(uri.toString());

        StorySummary ss = parseResForSummary(pageData);

        if (ss == null)
            return;

        s.copy(ss);
    }

    /**
     * Fills a new empty summary from the first content div only. Because it goes through
     * parseUpdateStoryAttributes, rating, language and classification from the Rated line are
     * never set here.
     */
    private StorySummary parseResForSummary(String pageData) {
        StorySummary result = new StorySummary();

        HtmlCleaner htmlCleaner = new HtmlCleaner();

        CleanerProperties props = htmlCleaner.getProperties();
        props.setAllowHtmlInsideAttributes(true);
        props.setAllowMultiWordAttributes(true);
        props.setRecognizeUnicodeChars(true);
        props.setOmitComments(true);

        TagNode node = htmlCleaner.clean(pageData);

        Object[] items;

        try {
            items = node.evaluateXPath(CONTENT_XPATH);
        } catch (XPatherException e) {
            e.printStackTrace();
            items = null;
        }

        // Cleared as in parseRes, so a date flag from an earlier page cannot carry over.
        updatedSeen = false;

        for (int i = 0; i < items.length; i++) {
            TagNode item = (TagNode) items[i];
            if (i == 0) {
                parseUpdateStoryAttributes(item, result);
            }
        }

        return result;
    }

    /**
     * The id is trimmed before it goes into the URI and is stored as page_id only after parsing,
     * because the parser has no way to know it.
     */
    public Story fetchStory(String pageID) {

        pageID = pageID.trim();

        URI uri;

        try {
            uri = new URI(NetworkUtil.SCHEME, NetworkUtil.AUTHORITY, "/s/" + pageID + "/" + 1 + "/", null, null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }

        String pageData = NetworkUtil.doHttpGet(uri.toString());

        Story s = parseStoryRes(pageData);
        if (s == null)
            return null;

        s.summary.page_id = pageID;

        return s;
    }

    /**
     * Builds a story from the page for chapter 1. Returns null if no content div yields a summary
     * or no storycontent div yields a chapter. Only when both exist is ispreview set to 1.
     */
    private Story parseStoryRes(String pageData) {

        Story result = new Story();

        HtmlCleaner htmlCleaner = new HtmlCleaner();

        CleanerProperties props = htmlCleaner.getProperties();
        props.setAllowHtmlInsideAttributes(true);
        props.setAllowMultiWordAttributes(true);
        props.setRecognizeUnicodeChars(true);
        props.setOmitComments(true);

        TagNode node = htmlCleaner.clean(pageData);
        Object[] items;

        try {
            items = node.evaluateXPath(STORY_XPATH);
        } catch (XPatherException e) {
            e.printStackTrace();
            items = null;
        }

        Object[] contentItems;

        try {
            contentItems = node.evaluateXPath(CONTENT_XPATH);
        } catch (XPatherException e) {
            e.printStackTrace();
            contentItems = null;
        }

        for (int i = 0; i < contentItems.length; i++) {
            TagNode item = (TagNode) contentItems[i];
            if (i == 0) {
                // Only the first content div feeds the summary, with links counted and the date
                // flag cleared afresh, as an earlier page on this instance may have left them.
                _acount = 0;
                updatedSeen = false;
                result.summary = parseStoryAttributes(item);
            }
        }

        if (result.summary == null)
            return null;

        // Each storycontent match becomes its own Chapter, and all of them are numbered 1 because
        // the fetched page is chapter 1.
        for (int i = 0; i < items.length; i++) {
            TagNode item = (TagNode) items[i];

            String data = htmlCleaner.getInnerHtml(item);

            Chapter temp = new Chapter();
            temp.content = data;
            temp.number = 1;

            result.chapters.add(temp);
        }

        if (result.chapters.size() == 0)
            return null;

        result.summary.ispreview = 1;

        return result;

    }

    /**
     * Starts the walk with a fresh summary, so a new StorySummary is always returned.
     */
    private StorySummary parseStoryAttributes(TagNode node) {

        return parseStoryAttributes(node, null);
    }

    /**
     * Walks the node's children depth first and fills result in place. Nested calls pass the same
     * result, and the _acount and updatedSeen fields carry across all of them.
     */
    private StorySummary parseStoryAttributes(TagNode node, StorySummary summary) {
        StorySummary result;

        if (summary == null)
            result = new StorySummary();
        else
            result = summary;

        List children = node.getChildren();
        int size = children.size();

        // A span's data-xutime value is read as seconds, so it is multiplied by 1000 for Date and
        // formatted as MM/dd/yyyy. If parsing throws, the exception is swallowed and the span's
        // children are walked like those of any other tag.
        if (node.getName().equals("span")) {

            String value = node.getAttributeByName("data-xutime");
            if (value != null && value.length() > 0) {
                try {
                    Long v = Long.parseLong(value);
                    Date d = new Date(v * 1000);
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                    if (updatedSeen) {
                        result.updatedDate = "u" + df.format(d);
                    }
                    // Returns even when updatedSeen is false, so the span's children are never
                    // walked.
                    return result;
                } catch (Exception ignored) {

                }
            }
        }

        for (int i = 0; i < size; i++) {
            Object o = children.get(i);
            if (o instanceof TagNode) {
                TagNode t = (TagNode) o;
                // Only the first <b> fills the title, taken from its first child. Later <b> tags
                // see a non-empty title and fall through to the recursive branch.
                if (t.getName().equals("b") && result.title.length() == 0) {
                    result.title = t.getChildren().iterator().next().toString().trim();
                } else if (t.getName().equals("a")) {
                    if (_acount == 0) {
                        result.author.name = t.getChildren().iterator().next().toString().trim();
                        result.author.name = Html.fromHtml(result.author.name).toString();
                        result.author.story_site = "fanfiction.net";
                    } else if (_acount == 1) {
                        result.category = t.getChildren().iterator().next().toString().trim();
                    } else if (_acount == 2) {
                        result.type = t.getChildren().iterator().next().toString().trim();
                    }

                    _acount++;
                } else {
                    // Any other tag is searched with the same result, so links and text nested
                    // deeper still land in the right slots.
                    parseStoryAttributes(t, result);
                }
            } else if (o instanceof ContentNode) {

                String s = o.toString().trim();

                // This branch runs when an <a> tag is itself the node. That happens because
                // parseUpdateStoryAttributes passes each child tag straight in. A lone text child
                // is counted against the same slots, but slot 0 writes no author.
                if (node.getName().equals("a") && size == 1) {
                    if (_acount == 0) {
                        // Author
                    } else if (_acount == 1) {
                        result.category = s;
                    } else if (_acount == 2) {
                        result.type = s;
                    }

                    _acount++;
                } else if (s.startsWith("Rated:")) {

                    String[] values = s.substring(6).split(",");

                    boolean moddate = false;
                    boolean wordsSeen = false;

                    for (int n = 0; n < values.length; n++) {

                        String field = values[n].trim();

                        switch (n) {

                        case 0:
                            result.rating = field;
                            break;

                        case 1:
                            result.language = field;
                            break;

                        case 2:
                            if (field.startsWith("Words: ")) {
                                result.wordCount = field.substring(7);
                                wordsSeen = true;
                            } else if (field.startsWith("Chapters: ")) {
                                result.chapters = field.substring(10);
                            } else if (field.startsWith("Published:")) {
                                // For "Published: A Updated: B", index+8 skips "Updated:" and
                                // substring(10, index) skips "Published:". That gives updatedDate
                                // "u" + getDate(B) + " p" + getDate(A).
                                int index = field.indexOf("Updated:");
                                if (index >= 0) {
                                    result.updatedDate = "u" + getDate(field.substring(index + 8).trim()) + " p" + getDate(field.substring(10, index).trim());
                                    moddate = true;
                                }
                            } else {
                                result.classification = field;
                            }
                            break;

                        default:
                            // Once both dates have been read, every later field on the line is
                            // ignored.
                            if (moddate)
                                break;

                            if (field.startsWith("Words: ")) {
                                result.wordCount = field.substring(7);
                                wordsSeen = true;
                            } else if (field.startsWith("Chapters: ")) {
                                result.chapters = field.substring(10);
                            } else if (field.startsWith("Published:")) {
                                int index = field.indexOf("Updated:");
                                if (index >= 0) {
                                    result.updatedDate = "u" + getDate(field.substring(index + 8).trim()) + " p" + getDate(field.substring(10, index).trim());
                                    // This branch also swaps dashes for slashes; the position-2
                                    // branch above does not.
                                    result.updatedDate = result.updatedDate.replace('-', '/');
                                    moddate = true;
                                    wordsSeen = false;
                                }
                            } else {
                                if (!wordsSeen)
                                    result.classification = field;
                            }
                            break;
                        }
                    }

                    // Leaves the child loop, so nothing after the Rated text inside this node is
                    // read.
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Turns a string holding data-xutime='seconds' into an MM/dd/yyyy date. Any other input, or a
     * value that fails to parse, is returned unchanged.
     */
    private String getDate(String s) {
        String result = s;

        int index = s.indexOf("data-xutime=");

        if (index > -1) {
            // Skips 13 characters: the 12 of "data-xutime=" and the opening quote. The value then
            // runs up to the next single quote, or to the next double quote if there is none.
            index = index + 13;
            if (index < s.length()) {
                int endIndex = s.indexOf("'", index);
                if (endIndex == -1) endIndex = s.indexOf("\"", index);
                if (endIndex > -1) {
                    String v = s.substring(index, endIndex);
                    if (v.length() > 0) {
                        try {
                            Long lv = Long.parseLong(v);
                            Date d = new Date(lv * 1000);
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                            result = df.format(d);
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first storycontent div's inner HTML as an unnumbered Chapter, or null if there
     * is none. When a summary is given, it also refreshes that summary from the first content div,
     * even if no chapter text was found.
     */
    private Chapter parseRes(String pageData, StorySummary summary) {

        Chapter result = null;

        HtmlCleaner htmlCleaner = new HtmlCleaner();

        CleanerProperties props = htmlCleaner.getProperties();
        props.setAllowHtmlInsideAttributes(true);
        props.setAllowMultiWordAttributes(true);
        props.setRecognizeUnicodeChars(true);
        props.setOmitComments(true);

        TagNode node = htmlCleaner.clean(pageData);

        Object[] items;

        try {
            items = node.evaluateXPath(STORY_XPATH);
        } catch (XPatherException e) {
            e.printStackTrace();
            items = null;
        }

        Object[] contentItems = null;

        if (items.length > 0) {

            TagNode item = (TagNode) items[0];
            String data = htmlCleaner.getInnerHtml(item);
            result = new Chapter();
            result.content = data;
        }

        if (summary != null) {
            try {
                contentItems = node.evaluateXPath(CONTENT_XPATH);
            } catch (XPatherException e) {
                e.printStackTrace();
            }
            // Cleared before the walk so that only an "Updated" label on this page can enable the
            // update date.
            updatedSeen = false;

            for (int i = 0; i < contentItems.length; i++) {
                TagNode item = (TagNode) contentItems[i];
                if (i == 0) {
                    parseUpdateStoryAttributes(item, summary);
                }
            }
        }

        return result;
    }

    /**
     * Entry point for refreshing an existing summary. Each child tag goes through
     * parseStoryAttributes with the shared result, while top-level text is checked here for the
     * "Updated" label and the Rated line.
     */
    private StorySummary parseUpdateStoryAttributes(TagNode node, StorySummary summary) {
        StorySummary result;

        if (summary == null)
            result = new StorySummary();
        else
            result = summary;

        List children = node.getChildren();
        int size = children.size();
        // _acount is reset here and before a fetchStory parse. parseStoryAttributes keeps counting
        // across its recursive calls, so the nth <a> link seen after this point lands in the
        // author, category or type slot.
        _acount = 0;

        for (int i = 0; i < size; i++) {
            Object o = children.get(i);
            if (o instanceof TagNode) {
                TagNode t = (TagNode) o;

                parseStoryAttributes(t, result);

            } else if (o instanceof ContentNode) {

                String s = o.toString().trim();

                // The label must come before the date span in the child order, because the span is
                // handled by a later parseStoryAttributes call that reads this flag.
                if (s.startsWith("Updated")) {
                    updatedSeen = true;
                } else if (s.startsWith("Rated:")) {

                    String[] values = s.substring(6).split(",");

                    boolean moddate = false;

                    for (int n = 0; n < values.length; n++) {

                        String field = values[n].trim();

                        switch (n) {

                        // Rating and language are skipped and classification is never set, so a
                        // refresh keeps the stored values. Unlike parseStoryAttributes, the child
                        // loop goes on after the Rated line.
                        case 0:
                            break;

                        case 1:
                            break;

                        case 2:
                            if (field.startsWith("Words: ")) {
                                result.wordCount = field.substring(7);
                            } else if (field.startsWith("Chapters: ")) {
                                result.chapters = field.substring(10);
                            } else if (field.startsWith("Published:")) {
                                int index = field.indexOf("Updated:");
                                if (index >= 0) {
                                    result.updatedDate = "u" + getDate(field.substring(index + 8).trim()) + " p" + getDate(field.substring(10, index).trim());
                                    moddate = true;
                                }
                            }
                            break;

                        default:
                            if (moddate)
                                break;

                            if (field.startsWith("Words: ")) {
                                result.wordCount = field.substring(7);
                            } else if (field.startsWith("Chapters: ")) {
                                result.chapters = field.substring(10);
                            } else if (field.startsWith("Published:")) {
                                int index = field.indexOf("Updated:");
                                if (index >= 0) {
                                    result.updatedDate = "u" + getDate(field.substring(index + 8).trim()) + " p" + getDate(field.substring(10, index).trim());
                                    result.updatedDate = result.updatedDate.replace('-', '/');
                                    moddate = true;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Story updateStory(Story story) {
        int c = story.chapters.size() + 1;
        boolean newChapters = false;
        while (true) {
            Chapter result = fetchChapter(story.summary, c);
            if (result == null) {
                // The chapter count becomes the last number that loaded. With 3 stored chapters,
                // where 4 and 5 load and 6 fails, it becomes "5". isread is reset to 0 only when
                // at least one chapter was added.
                story.summary.chapters = "" + (c - 1);
                if (newChapters) {
                    story.summary.isread = 0;
                }
                break;
            } else {
                story.chapters.add(result);
                c++;
                newChapters = true;
            }
        }

        return story;
    }
}
