package com.apps.webreader.fanfictionnet;

import android.text.Html;

import com.apps.webreader.datastructs.AuthorSearchResults;
import com.apps.webreader.datastructs.FanfictionLink;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.interfaces.SearchInterface;
import com.apps.webreader.util.NetworkUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * Scrapes search, browse, update and author pages into summaries and links. The select labels and
 * values from the most recently parsed page are held as instance state, so each call can replace
 * what an earlier call left. The int type constants only serve as distinct keys for parseOptions.
 */
public class FanfictionNetSearch implements SearchInterface {

    /** Xpath query for searching for story divs in search pages */
    private final static String STORY_XPATH = "//div[@class='bs brb']";
    /** Xpath query for searching for the alternating story divs in search pages */
    private final static String ALT_STORY_XPATH = "//div[@class='bs alto brb']";
    /** Xpath query for the section <select> options */
    private final static String SECTION_OPTION_XPATH = "//select[@name='pcategoryid']";
    /** Xpath query for the word count <select> options */
    private final static String WORD_OPTION_XPATH = "//select[@name='words']";
    /** Xpath query for the status <select> options */
    private final static String STATUS_OPTION_XPATH = "//select[@name='statusid']";
    /** Xpath query for the status <select> options for alternative html */
    private final static String STATUS_OPTION_XPATH_ALT = "//select[@name='s']";
    /** Xpath query for the language <select> options */
    private final static String LANGUAGE_OPTION_XPATH = "//select[@name='languageid']";
    /** Xpath query for the language <select> options for alternative html */
    private final static String LANGUAGE_OPTION_XPATH_ALT = "//select[@name='lan']";
    /** Xpath query for the rating <select> options */
    private final static String RATING_OPTION_XPATH = "//select[@name='censorid']";
    /** Xpath query for the genre <select> options */
    private final static String GENRE_OPTION_XPATH = "//select[@name='genreid']";
    /** Xpath query for the genre <select> options for alternative html */
    private final static String GENRE_OPTION_XPATH_ALT = "//select[@name='g1']";
    /** Xpath query for the category <select> options */
    private final static String CATEGORY_OPTION_XPATH = 
		"(//select[@name='categoryid'])[last()]";
    /** Xpath query for the rating <select> options for alternative html */
    private final static String RATING_OPTION_XPATH_ALT = "//select[@name='r']";
    /** Xpath query for the l_select <select> options */
    private final static String L_SELECT_XPATH = "//select[@id='l_sel']";
    /** Xpath query for the sort <select> options */
    private final static String SORT_OPTION_XPATH = "//select[@name='sort']";
    /** Xpath query for the sort <select> options for alternative html */
    private final static String SORT_OPTION_XPATH_ALT = "//select[@name='srt']";
    /** Xpath query for the char1 <select> options */
    private final static String CHAR1_OPTION_XPATH = "//select[@name='characterid']";
    /** Xpath query for the char1 <select> options for alternative html */
    private final static String CHAR1_OPTION_XPATH_ALT = "//select[@name='c1']";
    /** Xpath query for the char2 <select> options */
    private final static String CHAR2_OPTION_XPATH = "//select[@name='c2']";
    /** Xpath query for the length <select> options */
    private final static String LENGTH_OPTION_XPATH = "//select[@name='len']";
    /** Xpath query for the verse <select> options */
    private final static String VERSE_OPTION_XPATH = "//select[@name='v1']";
    /** Xpath query for authors found on author search pages */
    private final static String AUTHOR_XPATH = "//a";
    /** The section select tag index */
    private final static int SECTION = 1;
    /** The status select tag index */
    private final static int STATUS = 0;
    /** The category select tag index */
    private final static int CATEGORY = 3;
    /** The language select tag index */
    private final static int LANGUAGE = 4;
    /** The rating select tag index */
    private final static int RATING = 5;
    /** The genre select tag index */
    private final static int GENRE = 6;
    /** The l_select select tag index */
    private final static int LSELECT = 7;
    /** The word count select tag index */
    private final static int WORD = 2;
    /** The character 1 select tag index */
    private final static int CHAR1 = 10;
    /** The character 2 select tag index*/
    private final static int CHAR2 = 11;
    /** The sort select tag index */
	private final static int SORT = 8;
    /** The length select tag index */
    private final static int LENGTH = 9;
    /** The verse select tag index */
    private final static int VERSE = 12;
    /** The current section select options */
    private Vector<String> _sectionOptions = new Vector<String>();
    /** The current status select options */
    private Vector<String> _statusOptions = new Vector<String>();
    /** The current word count select options */
    private Vector<String> _wordOptions = new Vector<String>();
    /** The current language select options */
    private Vector<String> _languageOptions = new Vector<String>();
    /** The current rating select options */
    private Vector<String> _ratingOptions = new Vector<String>();
    /** The current category select options */
    private Vector<String> _categoryOptions = new Vector<String>();
    /** The current genre select options */
    private Vector<String> _genreOptions = new Vector<String>();
    /** The current l_select select options */
    private Vector<String> _lselectOptions = new Vector<String>();
    /** The current sort select options */
    private Vector<String> _sortOptions = new Vector<String>();
    /** The current char1 select options */
    private Vector<String> _char1Options = new Vector<String>();
    /** The current char2 select options */
    private Vector<String> _char2Options = new Vector<String>();
    /** The current length select options */
    private Vector<String> _lengthOptions = new Vector<String>();
    /** The current verse select options */
    private Vector<String> _verseOptions = new Vector<String>();
    /** The current status select values */
    private String [] _statusValues = null;
    /** The current section select values */
    private String [] _sectionValues = null;
    /** The current word count select values */
    private String [] _wordValues = null;
    /** The current language select values */
    private String [] _languageValues = null;
    /** The current rating select values */
    private String [] _ratingValues = null;
    /** The current category select values */
    private String [] _categoryValues = null;
    /** The current genre select values */
    private String [] _genreValues = null;
    /** The current l_select select values */
    private String [] _lselectValues = null;
    /** The current sort select values */
    private String [] _sortValues = null;
    /** The current char1 select values */
    private String [] _char1Values = null;
    /** The current char2 select values */
    private String [] _char2Values = null;
    /** The current length select values */
    private String [] _lengthValues = null;
    /** The current verse select values */
    private String [] _verseValues = null;



    /**
     * Given a search string and a <select> value map generate a vector of story summaries for
     * the best match. 
     * 
     * @param searchstr the search string
     * @param options the option <select> values
     * @return return the story vector for the search string
     */
    public Vector<StorySummary> search(String searchstr, Dictionary<String, String> options) {
        // A null search string searches with an empty keyword rather than failing.
        if(searchstr == null) {
            searchstr = "";
        }
        // URLEncoder turns spaces into '+' and escapes '&' and '=', so the keywords stay a single
        // query parameter. The one-argument URI constructor keeps that encoding as it is.
        searchstr = URLEncoder.encode(searchstr);
        String opt = genOptions(options, true);
        URI uri = null;
        try {
            uri = new URI(NetworkUtil.SCHEME + "://" + NetworkUtil.AUTHORITY + "/search/?"
            				 + "type=story&keywords="+searchstr+opt);
        }
        catch(URISyntaxException e) {
            e.printStackTrace();
            // Returns null when the URI cannot be built, so callers have to handle null as well as
            // an empty vector.
            return null;
        }
        String html = NetworkUtil.doHttpGet(uri.toString());
        return parseSearchResults(html);
    }



    /**
     * Generate the <select> options string 
     * 
     * @param options the <select> tag values
     * @return return the options string
     */
    public String genOptions(Dictionary<String, String> options) {
        return genOptions(options, false);                
    }



    /**
     * Generate the <select> options string 
     * 
     * @param options the <select> tag values
     * @param search whether to add the ready flag used by searches
     * @return return the options string
     */
    public String genOptions(Dictionary<String, String> options, boolean search) {
        // A null map is treated as empty. Any absent or non-numeric entry below becomes 0.
        if(options == null) {
            options = new Hashtable<String, String>();
        }
        String option = options.get("section");
        int section = 0;
        if(option != null) {
            try {
                section = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("status");
        int status = 0;
        if(option != null) {
            try {
                status = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
		option = options.get("category");
        int category = 0;
        if(option != null) {
            try {
                category = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("rating");
        int rating = 0;
        if(option != null) {
            try {
                rating = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("language");
        int language = 0;
        if(option != null) {
            try {
                language = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("word");
        int word = 0;
        if(option != null) {
            try {
                word = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("genre");
        int genre = 0;
        if(option != null) {
            try {
                genre = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("sortid");
        int sort = 0;
        if(option != null) {
            try {
                sort = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("len");
        int length = 0;
        if(option != null) {
            try {
                length = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("charid1");
        int char1 = 0;
        if(option != null) {
            try {
                char1 = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("charid2");
        int char2 = 0;
        if(option != null) {
            try {
                char2 = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("verseid");
        int verse = 0;
        if(option != null) {
            try {
                verse = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        option = options.get("page");
        int page = 0;
        if(option != null) {
            try {
                page = Integer.parseInt(option);
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        // With an empty map and search false, the result is
        // "&sort=0&categoryid=0&genreid=0&subgenreid=0&censorid=0&languageid=0&len=0&statusid=0&characterid=0&subcharacterid=0&g1=0&r=0&lan=0&s=0&v1=0&c1=0&c2=0&pcategoryid=0".
        // The leading "&" lets it follow an existing query.
        StringBuilder optionstr = new StringBuilder();
        optionstr.append("&sort=");
        optionstr.append(sort);
        // words is sent only when positive, so 0 or a negative value leaves the parameter out.
        if(word > 0) {
            optionstr.append("&words=");
            optionstr.append(word);
        }
		// ready=1 is added only for searches; genOptions(options) never adds it.
		if(search) {
			optionstr.append("&ready=1");
		}
		optionstr.append("&categoryid=");
		optionstr.append(category);
		optionstr.append("&genreid=");
		optionstr.append(genre);
		optionstr.append("&subgenreid=");
		// subgenreid is always sent as 0, whatever the map holds.
		optionstr.append(0);
		optionstr.append("&censorid=");
		optionstr.append(rating);
		optionstr.append("&languageid=");
		optionstr.append(language);
		optionstr.append("&len=");
		optionstr.append(length);
		optionstr.append("&statusid=");
		optionstr.append(status);
		optionstr.append("&characterid=");
		optionstr.append(char1);
		optionstr.append("&subcharacterid=");
		optionstr.append(char2);
		// The same genre, rating, language, status and character values are repeated under the
		// short names g1, r, lan, s, c1 and c2. These match the alternate select names read by
		// parseOptions, so each filter is sent under both naming schemes.
		optionstr.append("&g1=");
		optionstr.append(genre);
		optionstr.append("&r=");
		optionstr.append(rating);
		optionstr.append("&lan=");
		optionstr.append(language);
		optionstr.append("&s=");
		optionstr.append(status);
		optionstr.append("&v1=");
		optionstr.append(verse);
		optionstr.append("&c1=");
		optionstr.append(char1);
		optionstr.append("&c2=");
		optionstr.append(char2);
		// The section, and the page only when one is set (browse adds its own p)
		optionstr.append("&pcategoryid=");
		optionstr.append(section);
		if(page > 0) {
			optionstr.append("&p=");
			optionstr.append(page);
		}
        return optionstr.toString();
    }



    /**
     * Given the the html for the results it parses to create the vector
     * of story summary objects
     * 
     * @param html the search result html page
     * @return the vector of story summary objects
     */
    private Vector<StorySummary> parseSearchResults(String html) {
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties properties = cleaner.getProperties();
        properties.setAllowHtmlInsideAttributes(true);
        properties.setAllowMultiWordAttributes(true);
        properties.setRecognizeUnicodeChars(true);
        properties.setOmitComments(true);
        TagNode node = cleaner.clean(html);
        //find all the tag nodes for stories (divs)
        Object objs [] = null;
        Object altObjs [] = null;
        try {
            objs = node.evaluateXPath(STORY_XPATH);
        }
        catch (XPatherException e) {
            e.printStackTrace();
        }
        try {
            altObjs = node.evaluateXPath(ALT_STORY_XPATH);
        }
        catch (XPatherException e) {
            e.printStackTrace();
        }
        Vector<TagNode> nodes = new Vector<TagNode>();
        int i = 0;
        // Plain and alternate story divs are taken in pairs so the results keep page order.
        // Example: 3 plain and 2 alternate divs give plain0, alt0, plain1, alt1, plain2.
        while(i < objs.length && i < altObjs.length) {
            nodes.add((TagNode)objs[i]);
            nodes.add((TagNode)altObjs[i]);
            i++;
        }
        if(objs.length > altObjs.length) {
            nodes.add((TagNode)objs[objs.length - 1]);
        }
        //parse them
        Vector<StorySummary> storyVector = parseTagNodes(nodes, cleaner);
        //search the tags for the select options
        parseOptions(node, STATUS);
        // Story search pages refresh the status, section, language, rating, genre, category, word
        // and char1 options, and no others.
        parseOptions(node, SECTION);
        parseOptions(node, LANGUAGE);
        parseOptions(node, RATING);
        parseOptions(node, GENRE);
		parseOptions(node, CATEGORY);
        parseOptions(node, WORD);
        parseOptions(node, CHAR1);
        return storyVector;
    }

    /**
     * Given the the html for the results it parses to create the vector
     * of story summary objects
     * 
     * @param html the search result html page
     * @return the vector of story summary objects
     */
    private Vector<StorySummary> parseUpdateResults(String html) {
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties properties = cleaner.getProperties();
        properties.setAllowHtmlInsideAttributes(true);
        properties.setAllowMultiWordAttributes(true);
        properties.setRecognizeUnicodeChars(true);
        properties.setOmitComments(true);
        TagNode node = cleaner.clean(html);
        //find all the tag nodes for stories (divs)
        Object objs [] = null;
        Object altObjs [] = null;
        try {
            objs = node.evaluateXPath(STORY_XPATH);
        }
        catch (XPatherException e) {
            e.printStackTrace();
        }
        try {
            altObjs = node.evaluateXPath(ALT_STORY_XPATH);
        }
        catch (XPatherException e) {
            e.printStackTrace();
        }
        Vector<TagNode> nodes = new Vector<TagNode>();
        int i = 0;
        while(i < objs.length && i < altObjs.length) {
            nodes.add((TagNode)objs[i]);
            nodes.add((TagNode)altObjs[i]);
            i++;
        }
        if(objs.length > altObjs.length) {
            nodes.add((TagNode)objs[objs.length - 1]);
        }
        //parse them
        return parseUpdateTagNodes(nodes, cleaner);
    }



    /**
     * Find the select tag options, if found correctly update the
     * associated vector 
     * 
     * @param node the top level tag node to apply xpath queries to
     * @param type the select tag type
     */
    private void parseOptions(TagNode node, int type) {
        // type picks both the query and the vector to fill. An unknown type returns before any
        // state is changed.
        Object objs [] = null;
        String xpath = null;
        String xpathalt = null;
        Vector<String> options = null;
        switch(type) {
        case SECTION:
            xpath = SECTION_OPTION_XPATH;
            options = _sectionOptions;
            break;
        case STATUS:
            xpath = STATUS_OPTION_XPATH;
            xpathalt = STATUS_OPTION_XPATH_ALT;
            options = _statusOptions;
            break;
        case WORD:
            xpath = WORD_OPTION_XPATH;
            options = _wordOptions;
            break;
        case LANGUAGE:
            xpath = LANGUAGE_OPTION_XPATH;
            xpathalt = LANGUAGE_OPTION_XPATH_ALT;
            options = _languageOptions;
            break;
        case RATING:
            xpath = RATING_OPTION_XPATH;
            xpathalt = RATING_OPTION_XPATH_ALT;
            options = _ratingOptions;
            break;
        case GENRE:
            xpath = GENRE_OPTION_XPATH;
            xpathalt = GENRE_OPTION_XPATH_ALT;
            options = _genreOptions;
            break;
        case LSELECT:
            xpath = L_SELECT_XPATH;
            options = _lselectOptions;
            break;
        case SORT:
            xpath = SORT_OPTION_XPATH;
            xpathalt = SORT_OPTION_XPATH_ALT;
            options = _sortOptions;
            break;
        case CHAR1:
            xpath = CHAR1_OPTION_XPATH;
            xpathalt = CHAR1_OPTION_XPATH_ALT;
            options = _char1Options;
            break;
        case CHAR2:
            xpath = CHAR2_OPTION_XPATH;
            options = _char2Options;
            break;
        case LENGTH:
            xpath = LENGTH_OPTION_XPATH;
            options = _lengthOptions;
            break;
        case VERSE:
            xpath = VERSE_OPTION_XPATH;
            options = _verseOptions;
            break;
        case CATEGORY:
            xpath = CATEGORY_OPTION_XPATH;
            options = _categoryOptions;
            break;
        default:
            return;
        }
        try {
            objs = node.evaluateXPath(xpath);

            //code for the alternative tag name
            if (objs.length == 0 && xpathalt != null) {
                objs = node.evaluateXPath(xpathalt);
            }
        }
        catch(XPatherException e) {
            e.printStackTrace();
        }
        // Labels are cleared before reading, so a page without this select leaves the label list
        // empty. The value array is replaced only when a select is found, so it keeps the previous
        // page's values.
        options.removeAllElements();
        String values[] = null;
        // Only the first matching select is read, even if the page has several.
        for(int i = 0, n = Math.min(objs.length, 1); i < n; ++i) {
            TagNode selectNode = (TagNode)objs[i];
            List<?> children = selectNode.getChildren();
            Iterator<?> it = children.iterator();
            // The array is sized to the select's child count, so values[v] lines up with the v-th
            // option. An option with no value attribute gives null.
            values = new String[children.size()];
            int v = 0;
            while(it.hasNext()) {
                TagNode child = (TagNode)it.next();
                values[v] = child.getAttributeByName("value");
                Iterator<?> labelIt = child.getChildren().iterator();
                while(labelIt.hasNext()) {
                    // Every text child of an option adds one label, with HTML entities decoded
                    // through Html.fromHtml.
                    options.add(Html.fromHtml(labelIt.next().toString().trim()).toString());
                }
                v++;
            }
        }
        if(values != null) {
            switch(type) {
            case SECTION:
                // Each field stores its own copy of the array rather than the local one.
                _sectionValues = values.clone();
                break;
            case CATEGORY:
                _categoryValues = values.clone();
                break;
            case STATUS:
                _statusValues = values.clone();
                break;
            case WORD:
                _wordValues = values.clone();
                break;
            case LANGUAGE:
                _languageValues = values.clone();
                break;
            case RATING:
                _ratingValues = values.clone();
                break;
            case GENRE:
                _genreValues = values.clone();
                break;
            case LSELECT:
                _lselectValues = values.clone();
                break;
            case SORT:
                _sortValues = values.clone();
                break;
            case CHAR1:
                _char1Values = values.clone();
                break;
            case CHAR2:
                _char2Values = values.clone();
                break;
            case LENGTH:
                _lengthValues = values.clone();
                break;
            case VERSE:
                _verseValues = values.clone();
                break;
            default:
                break;
            }
        }
    }



    /**
     * Given a tag node vector for each story found on search results page create
     * a series of story summary objects for each
     * 
     * @param nodes vector of tag nodes found on search results page
     * @param cleaner HTML cleaner to parse the html with
     * @return the vector of story summary objects
     */
    private Vector<StorySummary> parseTagNodes(Vector<TagNode> nodes, HtmlCleaner cleaner) {
        Vector<StorySummary> groups = new Vector<StorySummary>();
        for(int i = 0, n = nodes.size(); i < n; ++i) {
            TagNode node = nodes.elementAt(i);
            StorySummary group = new StorySummary();
            TagNode links [] = node.getElementsByName("a", false);
            for(int a = 0; a < links.length; ++a) {
                // The second anchor in a story div is taken as the title link. Its href
                // "/s/123/1/Title" becomes "123/1/Title" and then the id "123". An href with no
                // slash after the id is kept whole.
                if(a == 1) {
                    String page_id = links[a].getAttributeByName("href");
                    page_id = page_id.replace("/s/", "");
                    int dirp = page_id.indexOf("/");
                    if(dirp >= 1) {
                        page_id = page_id.substring(0, dirp);
                    }
                    group.page_id = page_id;
                    group.title = cleaner.getInnerHtml(links[a]);
                }
                else {
                    // Which anchor holds the author depends on how many there are: the third when
                    // there are exactly three, the fourth when there are four or more. Other
                    // anchors besides the title are ignored.
                    if(a == 2 && links.length == 3 || a == 3 && links.length >= 4) {
                        group.author.name = 
                            links[a].getChildren().iterator().next().toString().trim();
                        group.author.name = Html.fromHtml(group.author.name).toString();
                    }
                }
            }
            group.author.story_site = "fanfiction.net";
            Iterator<?> it = node.getChildren().iterator();
            boolean add = false;
            while(it.hasNext()) {
                Object obj = it.next();
                if(obj instanceof ContentNode) {
                    ContentNode child = (ContentNode)obj;
                    // A plain text node replaces the description, so the last one wins. The
                    // exception is text that directly follows a <b>, which is appended instead.
                    // Bold tags are appended with their markup, so the description can hold HTML.
                    if(add) {
                        group.description += child.getContent().toString();
                    }
                    else {
                        group.description = child.getContent().toString();
                    }
                    // only the text right after a bold tag is appended
                    add = false;
                }
                else if(obj instanceof TagNode) {
                    TagNode tnode = (TagNode)obj;
                    if(tnode.getName().equals("b")) {
                        group.description += "<b>" + cleaner.getInnerHtml(tnode) + "</b>";
                        add = true;
                    }
                }
            }
            // The gray element holds the comma-separated metadata list that parseStorySummaryTags
            // splits.
            parseStorySummaryTags(group, 
                cleaner.getInnerHtml(node.findElementByAttValue("class", "gray", false, true)));
            groups.add(group);
        }
        return groups;
    }



    /**
     * Given a tag node vector for each story found on search results page create
     * a series of story summary objects for each
     * 
     * @param nodes vector of tag nodes found on search results page
     * @param cleaner HTML cleaner to parse the html with
     * @return the vector of story summary objects
     */
    private Vector<StorySummary> parseAuthorStoryTagNodes(Vector<TagNode> nodes, HtmlCleaner cleaner) {
        Vector<StorySummary> groups = new Vector<StorySummary>();
        for(int i = 0, n = nodes.size(); i < n; ++i) {
            TagNode node = nodes.elementAt(i);
            StorySummary group = new StorySummary();
            TagNode links [] = node.getElementsByName("a", false);
            for(int a = 0; a < links.length; ++a) {
                if(a == 1) {
                    String page_id = links[a].getAttributeByName("href");
                    page_id = page_id.replace("/s/", "");
                    int dirp = page_id.indexOf("/");
                    if(dirp >= 1) {
                        page_id = page_id.substring(0, dirp);
                    }
                    group.page_id = page_id;
                    group.title = cleaner.getInnerHtml(links[a]);
                }
            }
            List<?> children = node.getChildren();
            Iterator<?> it = children.iterator();
            while(it.hasNext()) {
                Object obj = it.next();
                if(obj instanceof ContentNode) {
                    ContentNode child = (ContentNode)obj;
                    // Each direct text child overwrites the description, so the last one is kept.
                    // These divs set no author name.
                    group.description = child.getContent().toString();
                }
            }
            parseStorySummaryTags(group, cleaner.getInnerHtml(node.findElementByAttValue("class", "gray", false, true)));
            groups.add(group);
        }
        return groups;
    }

    /**
     * Parse the story summary single string of all the story meta tags in order
     * to get specific parts out.
     * 
     * @param group the story summary to update
     * @param summary the single string with all the meta data
     */
    private void parseStorySummaryTags(StorySummary group, String summary) {
        // An empty summary still splits into one empty part, so category is set to "" rather than
        // left unset.
        String parts [] = summary.split(",");
        group.misc = "";
        boolean foundmisc = false;
        boolean foundupdate = false;
        boolean beforeupdate = false;
        boolean afterwords = false;
        // Parts are read by position and by what has come before. Indexes 0 to 3 fill category,
        // rating, language and classification, unless the part is a "words: " or "chapters: "
        // entry. From index 4 on, once a word count has been seen, the next two parts are only
        // printed, the third becomes the updated date, and every later part goes into misc.
        // Example: [A, B, C, D, "words: 5k", E, F, G, H, I] gives category A, rating B, language
        // C, classification D, wordCount "5k", updatedDate built from G and misc "H/I".
        for(int i = 0; i < parts.length; ++i) {
            String property = parts[i].trim();
            switch(i) {
            case 0: {
                if(property.startsWith("words: ")) {
                    group.wordCount = property.substring(7);
                    // A word count at index 3 or earlier still leaves indexes up to 3 to the
                    // positional fields, so the three-part countdown to the date starts at index
                    // 4. With "words: " at index 1, index 4 is the first part that is only
                    // printed.
                    afterwords = true;
                    break;
                }
                else if(property.startsWith("chapters: ")) {
                    group.chapters = property.substring(10);
                    break;
                }
                group.category = property;
                break;
            }
            case 1: {
                if(property.startsWith("words: ")) {
                    group.wordCount = property.substring(7);
                    afterwords = true;
                    break;
                }
                else if(property.startsWith("chapters: ")) {
                    group.chapters = property.substring(10);
                    break;
                }
                group.rating = property;
                break;
            }
            case 2: {
                if(property.startsWith("words: ")) {
                    group.wordCount = property.substring(7);
                    afterwords = true;
                    break;
                }
                else if(property.startsWith("chapters: ")) {
                    group.chapters = property.substring(10);
                    break;
                }
                // language and classification take the untrimmed part, so they can start with a
                // space. The other fields use the trimmed value.
                group.language = parts[i];
                break;
            }
            case 3: {
                if(property.startsWith("words: ")) {
                    group.wordCount = property.substring(7);
                    afterwords = true;
                    break;
                }
                else if(property.startsWith("chapters: ")) {
                    group.chapters = property.substring(10);
                    break;
                }
                group.classification = parts[i];
                break;
            }
            default: {
                // Once the date has been taken, every remaining part is joined into misc in page
                // order with "/". The first part gets no leading slash.
                if(foundmisc) {
                    if(group.misc.length() == 0) {
                        group.misc = property;
                        break;
                    }
                    group.misc += "/" + property;
                    break;
                }
                if(foundupdate) {
                	// A part that already starts with "updated: " is kept as it is. Any other part
                	// gets a "u" prefix, so both forms begin with "u".
                	group.updatedDate = property;
                	if(!group.updatedDate.startsWith("updated: ")) {
                		group.updatedDate = "u" + group.updatedDate;
                	}
                    // check to see if there is an updated date seconds since epoch
                    // in format data-xutime='1615842904' or data-xutime="1615842834"
                    int dataxutimeIndex = group.updatedDate.indexOf("data-xutime=");
                    if (dataxutimeIndex > -1) {
                        // Skips the 12 characters of "data-xutime=" plus the opening quote, so the
                        // index lands on the first digit.
                        dataxutimeIndex+=13;
                        if (dataxutimeIndex < group.updatedDate.length()) {
                            // The closing quote is looked for as a single quote first. A double
                            // quote is tried only when no single quote follows, which covers both
                            // forms in the comment above.
                            int dataxutimeEndIndex = group.updatedDate.indexOf("'",dataxutimeIndex);
                            if (dataxutimeEndIndex == -1)
                                dataxutimeEndIndex = group.updatedDate.indexOf("\"",dataxutimeIndex);
                            if (dataxutimeEndIndex > -1) {
                                String dataxutimeString = group.updatedDate.substring(dataxutimeIndex,dataxutimeEndIndex);
                                if (dataxutimeString.length() >0) {
                                    try {
                                        Long updateEpochInSeconds = Long.parseLong(dataxutimeString);

                                        // data-xutime holds seconds while Date takes milliseconds,
                                        // so 1615842904 becomes 1615842904000.
                                        Date updatedDate=new Date(updateEpochInSeconds*1000);

                                        // The date is formatted in the device's default time zone.
                                        // The result replaces the whole raw part, giving "u" plus
                                        // month/day/year. Any failure in parsing or formatting
                                        // leaves the prefixed raw text untouched.
                                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                                        group.updatedDate = "u" + sdf.format(updatedDate);
                                    }
                                    catch (Exception e) {
                                        //just in case of error just leave as is
                                    }
                                }
                            }
                        }
                    }
					foundmisc = true;
					afterwords = false;
                    break;
                }
                // the second part after the word count precedes the updated date
                if(beforeupdate) {
                    System.out.print(property);
                    foundupdate = true;
                    break;
                }
                if(afterwords) {
                    System.out.print(property);
                    beforeupdate = true;
                    break;
                }
                if(property.startsWith("words: ")) {
                    group.wordCount = property.substring(7);
                    afterwords = true;
                    break;
                }
                else if(property.startsWith("chapters: ")) {
                    group.chapters = property.substring(10);
                    break;
                }
                if(!afterwords && !foundmisc) {
                    group.classification = property;
                }
                break;
            }
            }
        }
    }

    /**
     * Given a tag node vector for each story found on search results page create
     * a series of story summary objects for each
     * 
     * @param nodes vector of tag nodes found on search results page
     * @param cleaner HTML cleaner to parse the html with
     * @return the vector of story summary objects
     */
    private Vector<StorySummary> parseUpdateTagNodes(Vector<TagNode> nodes, HtmlCleaner cleaner) {
        Vector<StorySummary> groups = new Vector<StorySummary>();
        for(int i = 0, n = nodes.size(); i < n; ++i) {
            TagNode node = nodes.elementAt(i);
            StorySummary group = new StorySummary();
            TagNode links [] = node.getElementsByName("a", false);
            int offset = 0;
            for(int a = 0; a < links.length; ++a) {
                // Leading anchors with class "fr" or "pull-right" are skipped by moving offset
                // forward, so the first other anchor is the title. Example: [fr, title, author]
                // gives offset 1, the title at 1 and the author at 2.
                if(a == offset) {
                	String ndType = links[a].getAttributeByName("class");
                	if (ndType != null && (ndType.equals("fr") || ndType.equals("pull-right"))) {
                		offset++;
                		continue;
                	}
                    String page_id = links[a].getAttributeByName("href");
                    page_id = page_id.replace("/s/", "");
                    int dirp = page_id.indexOf("/");
                    if(dirp >= 1) {
                        page_id = page_id.substring(0, dirp);
                    }
                    group.page_id = page_id;
                    group.title = cleaner.getInnerHtml(links[a]);
                }
                else {
                    // The author is always the last anchor. When the title anchor is also the last
                    // one, the title branch takes it and no author name is set.
                    if(a == links.length - 1) { //last one
                        group.author.name = 
                            links[a].getChildren().iterator().next().toString().trim();
                        group.author.name = Html.fromHtml(group.author.name).toString();
                    }
                }
            }
            List<?> children = node.getChildren();
            Iterator<?> it = children.iterator();
            while(it.hasNext()) {
                Object obj = it.next();
                if(obj instanceof ContentNode) {
                    ContentNode child = (ContentNode)obj;
                    // Only the last direct text child of the div is kept as the description.
                    group.description = child.getContent().toString();
                }
            }
            group.author.story_site = "fanfiction.net";
            String tagNodeToParseTxt = "";
            TagNode tagNodeToParse = node.findElementByAttValue("class", "gray", false, true);
            // A missing or childless gray element passes "", so the summary fields still get
            // reset; category becomes "".
            if (tagNodeToParse != null && tagNodeToParse.getChildren() != null) {
                List<?> gchildren = tagNodeToParse.getChildren();
                if (!gchildren.isEmpty()) {
                    tagNodeToParseTxt = cleaner.getInnerHtml(tagNodeToParse);
                }
            }
            parseStorySummaryTags(group, tagNodeToParseTxt);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Get the category options for the search page 
     * 
     * @return the vector of category options
     */
    public Vector<String> getCategoryOptions() {
        // Returns the live vector, which later parses clear and refill, not a snapshot.
        return _categoryOptions;
    }

    /**
     * Get the genre options for the search page 
     * 
     * @return the vector of genre options
     */
    public Vector<String> getGenreOptions() {
        return _genreOptions;
    }

    /**
     * Get the language options for the search page 
     * 
     * @return the vector of language options
     */
    public Vector<String> getLanguageOptions() {
        return _languageOptions;
    }

    /**
     * Get the rating options for the search page 
     * 
     * @return the vector of rating options
     */
    public Vector<String> getRatingOptions() {
        return _ratingOptions;
    }

    /**
     * Get the section options for the search page 
     * 
     * @return the vector of section options
     */
    public Vector<String> getSectionOptions() {
        return _sectionOptions;
    }

    /**
     * Get the status options for the search page 
     * 
     * @return the vector of status options
     */
    public Vector<String> getStatusOptions() {
        return _statusOptions;
    }

    /**
     * Get the word count options for the search page 
     * 
     * @return the vector of word count options
     */
    public Vector<String> getWordOptions() {
        return _wordOptions;
    }

    /**
     * Get the l_select options for the search page 
     * 
     * @return the vector of l_select options
     */
    public Vector<String> getLSelectOptions() {
        return _lselectOptions;
    }

    /**
     * Get the sort options for the search page 
     * 
     * @return the vector of sort options
     */
    public Vector<String> getSortOptions() {
        return _sortOptions;
    }

    /**
     * Get the char1 options for the search page 
     * 
     * @return the vector of char1 options
     */
    public Vector<String> getChar1Options() {
        return _char1Options;
    }

    /**
     * Get the char2 options for the search page 
     * 
     * @return the vector of char2 options
     */
    public Vector<String> getChar2Options() {
        return _char2Options;
    }

    /**
     * Get the length options for the search page 
     * 
     * @return the vector of length options
     */
    public Vector<String> getLengthOptions() {
        return _lengthOptions;
    }

    /**
     * Get the verse options for the search page 
     * 
     * @return the vector of verse options
     */
    public Vector<String> getVerseOptions() {
        return _verseOptions;
    }

    /**
     * Get a status value for the search page 
     * 
     * @return the status value at the index or null
     */
    public String getStatusValue(int index) {
        // Returns null until a page containing this select has been parsed. index is the option's
        // position within the select, and matches the label order when each option has a single
        // text child.
        if(_statusValues == null || index >= _statusValues.length || index < 0) {
            return null;
        }
        return _statusValues[index];
    }

    /**
     * Get a section value for the search page 
     * 
     * @return the section value at the index or null
     */
    public String getSectionValue(int index) {
        if(_sectionValues == null || index >= _sectionValues.length || index < 0) {
            return null;
        }
        return _sectionValues[index];
    }

    /**
     * Get a rating value for the search page 
     * 
     * @return the rating value at the index or null
     */
    public String getRatingValue(int index) {
        if(_ratingValues == null || index >= _ratingValues.length || index < 0) {
            return null;
        }
        return _ratingValues[index];
    }

    /**
     * Get a language value for the search page 
     * 
     * @return the language value at the index or null
     */
    public String getLanguageValue(int index) {
        if(_languageValues == null || index >= _languageValues.length || index < 0) {
            return null;
        }
        return _languageValues[index];
    }

    /**
     * Get a word count value for the search page 
     * 
     * @return the word count value at the index or null
     */
    public String getWordValue(int index) {
        if(_wordValues == null || index >= _wordValues.length || index < 0) {
            return null;
        }
        return _wordValues[index];
    }

    /**
     * Get a category value for the search page 
     * 
     * @return the category value at the index or null
     */
    public String getCategoryValue(int index) {
        if(_categoryValues == null || index >= _categoryValues.length || index < 0) {
            return null;
        }
        return _categoryValues[index];
    }

    /**
     * Get a genre value for the search page 
     * 
     * @return the genre value at the index or null
     */
    public String getGenreValue(int index) {
        if(_genreValues == null || index >= _genreValues.length || index < 0) {
            return null;
        }
        return _genreValues[index];
    }

    /**
     * Get an l_select value for the search page 
     * 
     * @return the l_select value at the index or null
     */
    public String getLSelectValue(int index) {
        if(_lselectValues == null || index >= _lselectValues.length || index < 0) {
            return null;
        }
        return _lselectValues[index];
    }

    /**
     * Get a sort value for the search page 
     * 
     * @return the sort value at the index or null
     */
    public String getSortValue(int index) {
        if(_sortValues == null || index >= _sortValues.length || index < 0) {
            return null;
        }
        return _sortValues[index];
    }

    /**
     * Get a char1 value for the search page 
     * 
     * @return the char1 value at the index or null
     */
    public String getChar1Value(int index) {
        if(_char1Values == null || index >= _char1Values.length || index < 0) {
            return null;
        }
        return _char1Values[index];
    }

    /**
     * Get a char2 value for the search page 
     * 
     * @return the char2 value at the index or null
     */
    public String getChar2Value(int index) {
        if(_char2Values == null || index >= _char2Values.length || index < 0) {
            return null;
        }
        return _char2Values[index];
    }

    /**
     * Get a verse value for the search page 
     * 
     * @return the verse value at the index or null
     */
    public String getVerseValue(int index) {
        if(_verseValues == null || index >= _verseValues.length || index < 0) {
            return null;
        }
        return _verseValues[index];
    }

    /**
     * Get a length value for the search page 
     * 
     * @return the length value at the index or null
     */
    public String getLengthValue(int index) {
        if(_lengthValues == null || index >= _lengthValues.length || index < 0) {
            return null;
        }
        return _lengthValues[index];
    }

    /**
     * Browse for updated stories
     * 
     * @return the story summary vector of updated stories
     */
	public Vector<StorySummary> updated() {
        URI uri = null;
        try {
            // The updates page is fetched with an empty query string.
            uri = new URI (NetworkUtil.SCHEME, NetworkUtil.AUTHORITY, "/j/", "", null);
        }
        catch(URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        String html = NetworkUtil.doHttpGet(uri.toString());
        return parseUpdateResults(html);
	}



    /**
     * Do an author search return a vector of search results from a single search 
     * 
     * @param searchstr the search string
     * @param options map of all the select option values
     * @return return the author search result summary object vector for page
     */
    public Vector<AuthorSearchResults> authorsearch(String searchstr, Dictionary<String, String> options) {
        searchstr = URLEncoder.encode(searchstr);
        // search is true, so the author query also carries ready=1.
        String opt = genOptions(options, true);
        URI uri = null;
        try {
            uri = new URI(NetworkUtil.SCHEME + "://" + NetworkUtil.AUTHORITY + "/search/?type=author&keywords="+searchstr+opt);
        }
        catch(URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        String html = NetworkUtil.doHttpGet(uri.toString(), NetworkUtil.SCHEME + "://" + NetworkUtil.AUTHORITY + "/search.php?type=author&ready=1&keywords=" + searchstr);
        return parseAuthorSearchResults(html);
    }



    /**
     * Given the the html for the results it parses to create the vector
     * of author search result objects
     * 
     * @param html the search result html page
     * @return the vector of author search result objects
     */
    private Vector<AuthorSearchResults> parseAuthorSearchResults(String html) {
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties properties = cleaner.getProperties();
        properties.setAllowHtmlInsideAttributes(true);
        properties.setAllowMultiWordAttributes(true);
        properties.setRecognizeUnicodeChars(true);
        properties.setOmitComments(true);
        TagNode node = cleaner.clean(html);
        //find all the links to author pages
        Object objs [] = null;
        try {
            objs = node.evaluateXPath(AUTHOR_XPATH);
        }
        catch (XPatherException e) {
            e.printStackTrace();
        }
        Vector<TagNode> nodes = new Vector<TagNode>();
        for(int i = 0; i < objs.length; ++i) {
            TagNode objn = (TagNode)objs[i];
            // Only anchors whose href starts with "/u/" are treated as author results; every other
            // anchor on the page is dropped.
            if(objn.hasAttribute("href") && 
                objn.getAttributeByName("href").startsWith("/u/")) {
                nodes.add(objn);
            }
        }
        //parse them
        Vector<AuthorSearchResults> authors = parseAuthorTagNodes(nodes, cleaner);
        //search the tags for the select options
        parseOptions(node, SECTION);
        parseOptions(node, LANGUAGE);
		parseOptions(node, CATEGORY);
        return authors;
    }



    /**
     * Given a tag node vector for each author found on search results page create
     * a series of author search result objects for each
     * 
     * @param nodes vector of tag nodes found on search results page
     * @param cleaner HTML cleaner to parse the html with
     * @return the vector of author search result objects
     */
    private Vector<AuthorSearchResults> parseAuthorTagNodes(Vector<TagNode> nodes, HtmlCleaner cleaner) {
        Vector<AuthorSearchResults> favs = new Vector<AuthorSearchResults>();
        for(int i = 0, n = nodes.size(); i < n; ++i) {
            TagNode node = nodes.elementAt(i);
            AuthorSearchResults fav = new AuthorSearchResults();
            fav.storyCount = 0;
            fav.author.name = cleaner.getInnerHtml(node);
            fav.author.name = Html.fromHtml(fav.author.name).toString();
            fav.author.story_site = "fanfiction.net";
            //get the real href
            String href = node.getAttributeByName("href");
            if(href.startsWith("/u/")) {
                //ex. /u/1234567/someauthor
                int dirp = href.lastIndexOf("/");
                if(dirp >= 0) {
                    fav.author.page_id = href.substring(3, dirp);
                }
            }
            favs.add(fav);
        }
        return favs;
    }



    /**
     * Go the page of author story in search results 
     * 
     * @param landingPage author page id
     * @param pagenum story number page to jump to
     * @return return the story summary object for author story results page
     */
    public Vector<StorySummary> getAuthorStories(String landingPage, int pagenum) {
        URI uri = null;
        try {
            // The query is "&p=" plus the page number, e.g. "&p=2", on the path "/u/<id>/".
            uri = new URI (NetworkUtil.SCHEME, NetworkUtil.AUTHORITY, "/u/"+landingPage+"/", "&p="+pagenum, null);
        }
        catch(URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        String html = NetworkUtil.doHttpGet(uri.toString());
        return parseAuthorResults(html);
    }



    /**
     * Parse the author result page html build the vector of story summary for the results
     * 
     * @param html the html to parse
     * @return the story summary vector
     */
    private Vector<StorySummary> parseAuthorResults(String html) {
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties properties = cleaner.getProperties();
        properties.setAllowHtmlInsideAttributes(true);
        properties.setAllowMultiWordAttributes(true);
        properties.setRecognizeUnicodeChars(true);
        properties.setOmitComments(true);
        TagNode node = cleaner.clean(html);
        //find all the tag nodes for stories (divs)
        Object objs [] = null;
        Object altObjs [] = null;
        try {
            objs = node.evaluateXPath(STORY_XPATH);
        }
        catch (XPatherException e) {
            e.printStackTrace();
        }
        try {
            altObjs = node.evaluateXPath(ALT_STORY_XPATH);
        }
        catch (XPatherException e) {
            e.printStackTrace();
        }
        Vector<TagNode> nodes = new Vector<TagNode>();
        int i = 0;
        while(i < objs.length && i < altObjs.length) {
            nodes.add((TagNode)objs[i]);
            nodes.add((TagNode)altObjs[i]);
            i++;
        }
        if(objs.length > altObjs.length) {
            nodes.add((TagNode)objs[objs.length - 1]);
        }
        //parse them
        return parseAuthorStoryTagNodes(nodes, cleaner);
    }



    /**
     * Goto the specified page link with optional arguments
     * 
     * @param page the page link
     * @param args the arguments if the links
     * @return the link vector result
     */
    public Vector<FanfictionLink> gotolink(String page, String args) {
        URI uri = null;
        try {
            uri = new URI(NetworkUtil.SCHEME, NetworkUtil.AUTHORITY, page, args, null);
        }
        catch(URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        String html = NetworkUtil.doHttpGet(uri.toString());
        return parseBrowseResults(html, page);
    }



    /**
     * Extract the different browse links or the resulting stories depending on whats
     * been selected.
     * 
     * @param html the text to parse
     * @param path the link page
     * @return the resulting links
     */
    private Vector<FanfictionLink> parseBrowseResults(String html, String path) {
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties properties = cleaner.getProperties();
        properties.setAllowHtmlInsideAttributes(true);
        properties.setAllowMultiWordAttributes(true);
        properties.setRecognizeUnicodeChars(true);
        properties.setOmitComments(true);
        TagNode node = cleaner.clean(html);
        //find all the tag nodes for stories (divs)
        Object objs [] = null;
        Object altObjs [] = null;
        try {
            objs = node.evaluateXPath(STORY_XPATH);
        }
        catch (XPatherException e) {
            e.printStackTrace();
        }
        try {
            altObjs = node.evaluateXPath(ALT_STORY_XPATH);
        }
        catch (XPatherException e) {
            e.printStackTrace();
        }
        Vector<TagNode> nodes = new Vector<TagNode>();
        int i = 0;
        while(i < objs.length && i < altObjs.length) {
            TagNode objn = (TagNode)objs[i];
            // A story div with one child or fewer is not treated as a story.
            if(objn.hasChildren() && objn.getChildren().size() > 1) {
                nodes.add((TagNode)objs[i]);
            }
            objn = (TagNode)altObjs[i];
            if(objn.hasChildren() && objn.getChildren().size() > 1) {
                nodes.add((TagNode)altObjs[i]);
            }
            i++;
        }
        if(objs.length > altObjs.length) {   
            TagNode objn = (TagNode)objs[objs.length - 1];
            if(objn.hasChildren() && objn.getChildren().size() > 1) {
                nodes.add((TagNode)objs[objs.length - 1]);
            }
        }

        //parse them
        Vector<StorySummary> groups = null;
        // Filter selects are read only when story divs were found, so browse pages with only links
        // leave these options as they were.
        if (!nodes.isEmpty()) {
            groups = parseUpdateTagNodes(nodes, cleaner);
            parseOptions(node, SORT);
            parseOptions(node, GENRE);
            parseOptions(node, RATING);
            parseOptions(node, LANGUAGE);
            parseOptions(node, LENGTH);
            parseOptions(node, CHAR1);
            parseOptions(node, CHAR2);
            parseOptions(node, STATUS);
            parseOptions(node, VERSE);
        }
        Vector<FanfictionLink> links = new Vector<FanfictionLink>();
        // Links are collected only when no stories were found, so the returned vector holds either
        // navigation links or story entries, never both.
        if (groups == null || groups.isEmpty()) {
            Object anchorObjs [] = null;
            try {
                // in case page has a question mark outside of the href link test for path less after question mark
				int qposMark = path.indexOf("?");
				if (qposMark >= 0 && qposMark < path.length()) {
					path = path.substring(0, qposMark);
				}

                anchorObjs = node.evaluateXPath("//a");
                for(int n = 0; n < anchorObjs.length; ++n) {
                    if(anchorObjs[n] instanceof TagNode) {
                        TagNode anode = (TagNode)anchorObjs[n];
                        FanfictionLink link = new FanfictionLink();
                        link.name = cleaner.getInnerHtml(anode);
                        link.path = anode.getAttributeByName("href");
                        if (link.path != null)
                            link.path = link.path.replaceAll("\\%25","%");

// check to see if the end path is same as the link.path; with && || logic in 'if'
                         if(((link != null) && (link.path != null) && (link.path.startsWith(path)))
                         || ((link != null) && (link.path != null) && (link.path.startsWith("/crossovers/")) && (path.startsWith("/crossovers/")))
                         || ((link.path != null) && path.startsWith("/crossovers/"))
                        ) {
                            // A link is kept outright if it starts with the current path, or if
                            // both the link and the path are under "/crossovers/". The else branch
                            // runs only for crossover paths whose links match neither test.
                            if(((link != null) && (link.path != null) && (link.path.startsWith(path)))
                            || ((link != null) && (link.path != null) && (link.path.startsWith("/crossovers/")) && (path.startsWith("/crossovers/")))
                            ) {
                                links.add(link);
                            }
                            else {
                                // keep the link if it contains every path segment after "crossovers"
                                String pathData[] = path.split("/");
                                int slash_count = 1;
                                for (int j = 0; j < pathData.length; j++) {
                                    if (pathData[j].equals("crossovers")) {
                                        slash_count = j + 1;
                                        break;
                                    }
                                }
                                boolean same_path=true;
                                for (int j = 0; j < pathData.length; j++) {
                                    if (j >= slash_count) {
                                        if (!link.path.contains(pathData[j]))
                                            same_path = false;
                                    }
                                }
                                if (same_path) {
                                    links.add(link);
                                }
                            }
                        }
                    }
                }
            }
            catch(XPatherException ex) {
                ex.printStackTrace();
            }
        }
        // The l_sel options are read only when navigation links were found.
        if (!links.isEmpty()) {
            parseOptions(node, LSELECT);
        }
        int groupSize = (groups != null ? groups.size() : 0);
        // Stories are wrapped as links that carry only a summary, so callers can tell them apart
        // by the summary field.
        for(int n = 0; n < groupSize; ++n) {
            FanfictionLink link = new FanfictionLink();
            link.summary = groups.elementAt(n);
            links.add(link);
        }
        return links;
    }
}
