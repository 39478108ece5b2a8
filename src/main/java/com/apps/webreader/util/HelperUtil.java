package com.apps.webreader.util;

import android.graphics.Paint;
import android.text.Spanned;

import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.MyInteger;
import com.apps.webreader.datastructs.Story;

import java.io.InputStream;
import java.util.Scanner;
import java.util.Vector;

//contains convenience string formatting/manipulating functions
public class HelperUtil {

    /**
     * Break a string of text into a series of pages.
     *
     * @param text           Content to break into pages.
     * @param textSize       Size of the text to display, in pixels.
     * @param width          width of the device screen in pixels.
     * @param height         Height of the device screen in pixels, not including
     *                       space reserved by navigation bars, the system clock, etc.
     * @param lineHeight     The height of a line in pixels, including leading.
     * @param bookmarkOffset Character offset of the bookmark; ignored when bookMarkPage is null.
     * @param bookMarkPage   Receives the index of the page containing the bookmark offset.
     * @param pageStarts     If not null, receives the start offset of every page.
     * @return the pages, or null if width or height is 0
     */
    public static Vector<CharSequence> breakTextToPages(Spanned text, float textSize, int width, int height, int lineHeight, long bookmarkOffset, MyInteger bookMarkPage, Vector<Integer> pageStarts) 
    {		
            // Zero sizes return null rather than an empty list, so callers must check for null.
            if (height == 0 || width == 0)
                    return null;

            Paint paint = new Paint();
            paint.setTextSize(textSize);

            // Only whole lines count. For example, height 1000 and lineHeight 48 give 20 lines per
            // page, and the 40 leftover pixels stay unused. A page always holds at least one line.
            int linespp = Math.max(1, height / lineHeight);
            int textLen = text.length();

            // Any ISO control character counts as a line-break marker here, not only '\n'. A value
            // of -1 means none remain.
            int newlineIndex = nextNewLine(text, 0);
            // Without a receiver, -1 makes the bookmark test below never match, because end is
            // never negative.
            if (bookMarkPage == null)
                    bookmarkOffset = -1;

            int end = 0;
            Vector<CharSequence> pages = new Vector<CharSequence>();
            while (end < textLen) 
            {

                    int startOffset = end;
                    for (int i = 0; i < linespp; i++)
                    {
                            int numCharFitOnLine = 0;
                            boolean brokeNewLine = false;
                            // A line that starts on a marker holds only that character.
                            if (end == newlineIndex && end != -1)
                            {
                                    //handling \n case: the control character takes a line of its own
                                    numCharFitOnLine = 1;
                                    brokeNewLine = true;
                            }
                            else
                            {
                                    numCharFitOnLine = paint.breakText(text, end,
                                            textLen, true, width, null);
                            }
							
                            //make sure we never break over the newline marker 
                            if (end < newlineIndex && end + numCharFitOnLine > newlineIndex)
                            {
                                    // Stop just before the marker so that no line runs across it.
                                    numCharFitOnLine = newlineIndex - end;
                                    brokeNewLine = true;
                            }
								
                            //dont want to break words if we can help it, so on the last line back up to the nearest whitespace
                            if (i == linespp - 1)
                            {
                                    // The backup only happens when text remains after this line,
                                    // so a page that reaches the end of the text keeps its last
                                    // word whole.
                                    if (end + numCharFitOnLine < textLen)
                                    {
                                            int numCharFit = numCharFitOnLine;
                                            char nextChar 	= text.charAt(end + numCharFitOnLine);
                                            // Walk back until the character after the line is
                                            // whitespace, so the next page starts on that
                                            // whitespace. A line without whitespace ends the
                                            // page before it, unless it is the page's only line
                                            // (a word wider than the screen): then it keeps its
                                            // whole break, so the page is never empty.
                                            while (!Character.isWhitespace(nextChar) && numCharFitOnLine > 0)
                                            {
                                                    numCharFitOnLine--;
                                                    nextChar 	= text.charAt(end + numCharFitOnLine);
                                            }
                                            if (numCharFitOnLine == 0 && end == startOffset)
                                                    numCharFitOnLine = numCharFit;
                                    }
                            }

                                    
                                    // The bookmark page index is the number of finished pages,
                                    // i.e. the page being built now.
                                    if (end <= bookmarkOffset && bookmarkOffset < end + numCharFitOnLine)
                                    {

                                            bookMarkPage.value = pages.size();
                                    }
                                    
							
                            end += numCharFitOnLine;

                            CharSequence s = text.subSequence(startOffset, end);
                            int subLen = s.length();
                            if (brokeNewLine)
                            {
                                    //moved over the newline marker

                                    //get the nextone
                                    newlineIndex = nextNewLine(text, newlineIndex + 1);
                            }
                    }

                    {
                            //append to the pages list;
                            CharSequence page;
                            {
                                    // The page spans every line of this pass. pageStarts gets the
                                    // same start, so index i of both vectors refers to the same
                                    // page.
                                    page = text.subSequence(startOffset,
                                                    end);
                            }
                            pages.add(page);
                            if (pageStarts != null)
                            {
                                    pageStarts.add(startOffset);
                            }
                    }
            }

            return pages;
    }

    /**
     * Returns the index of the first ISO control character at or after startIndex, or -1 when
     * there is none.
     */
    private static int nextNewLine(Spanned text, int startIndex)
    {
            int textLen = text.length();
            for (int i = startIndex; i < textLen; i++)
            {
                    char c = text.charAt(i);
                    if (Character.isISOControl(c))
                            return i;

            }

            return -1;
    }

    public static String convertStreamToString(InputStream is) {
        // "\\A" matches only at the start of input, so the single token is the whole stream.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        // An empty stream has no token and yields "".
        return s.hasNext() ? s.next() : "";
    }
    
    //Utility method for useful for populating chapters
    public static void loadContent(DBHelper db, Story s)
    {
    	// Resumes at the bookmarked chapter when there is one.
    	loadContent(db, s, false);
    }

    /**
     * Rebuilds s.chapters from the database. Only the bookmarked chapter (or chapter 1) carries
     * loaded content. The other numbers get empty placeholders, and for previews (ispreview != 0)
     * the placeholders are left out.
     */
    public static void loadContent(DBHelper db, Story s, boolean openFirstChapter)
    {
	//Get the right chapter from the bookmark obj
    	Chapter bookmarkChapter = null;
    	Bookmark b = db.getBookmarkForStory(s.summary.id);
    	if (!openFirstChapter && b != null)
    	{
    		// A bookmark whose chapter cannot be fetched falls through to chapter 1 below.
    		bookmarkChapter = db.getChapter(b.chapter_id);
    	}
    	
    	if (b == null || bookmarkChapter == null)
    	{
    		bookmarkChapter= db.getChapter(1, s.summary.id);
    	}
    	
    	// Without even chapter 1, s.chapters is left untouched.
    	if (bookmarkChapter == null)
    		return;
    	
	//in case there are new chapters, just update the number
	//chapters should exist starting with 1
    	int maxChapter = 1;
    	try
    	{
    		maxChapter = Integer.parseInt(s.summary.chapters);
    	}
    	catch(NumberFormatException e)
    	{
	    	//fall back to a single chapter
	    	s.summary.chapters = "1";
    	}
	
    	// The database count wins over the stored text. For example, stored "5" with 7 chapters in
    	// the database rewrites it to "7" and saves the story.
    	int realChaptersLen = db.getNumChapters(s.summary.id);
    	if (realChaptersLen != maxChapter)
    	{
    		s.summary.chapters = "" + realChaptersLen;
    		db.updateStory(s.summary);
    		
    		maxChapter = realChaptersLen;
    	}
    	//clear out whatever content was there before and just replace it with the right bookmark
    	s.chapters.clear();
    	// Chapter numbers are 1-based. A bookmarked chapter numbered above maxChapter is never
    	// added.
    	for (int i = 1; i <= maxChapter; i++)
    	{
    		Chapter inserter = null;
    		if (i == bookmarkChapter.number)
    			inserter = bookmarkChapter;
    		else if (s.summary.ispreview == 0)
    		{
    			//prepopulate with an empty chapter holding only its number
    			inserter = new Chapter();
    			inserter.number = i;
    		}
    		if (inserter != null)
    		{
    			s.chapters.add(inserter);
    		}
    		
    	}
    }
}
