/*
 * A stand-in for the story website that the app reads; not the real site. It serves, on 127.0.0.1,
 * pages of the shape the app's parsers read (shared/site-contract.md), built from its own small data
 * set (stubs/site/data.txt) and the request: searches, author pages, the updated list, browse lists,
 * and story chapters. Anything else is a 404.
 *
 * Start it from the project's root: java stubs/site/StorySite.java <port> [data file]
 * Tests: StorySite site = StorySite.start(0); ... site.port() ... site.stop();
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorySite {

    /** Stories on one page of a story list */
    static final int PAGE = 5;
    /** The data set read when none is given, relative to the working directory */
    static final String DATA = "stubs/site/data.txt";

    private static final Pattern AUTHOR = Pattern.compile("/u/(\\d+)/");
    private static final Pattern CHAPTER = Pattern.compile("/s/(\\d+)/(\\d+)/");
    private static final Pattern ROOT = Pattern.compile("/(crossovers/)?([a-z]+)/");
    private static final Pattern CROSS_CATEGORY = Pattern.compile("/crossovers/[^/]+/(\\d+)/");
    private static final Pattern CROSS_PAIR = Pattern.compile("/[^/]+-Crossovers/(\\d+)/(\\d+)/");

    /** One story of the data set */
    static class Story {
        int id;
        String title;
        String[] author;
        List<String[]> categories = new ArrayList<>();
        String rating, language, status, world, summary;
        List<String> genres, characters;
        int words;
        LocalDate published, updated;
        List<String[]> chapters = new ArrayList<>();
    }

    /** Data rows by kind, each row the split line */
    private final Map<String, List<String[]>> rows = new HashMap<>();
    private final List<Story> stories = new ArrayList<>();
    private final HttpServer server;

    private StorySite(int port, Path data) throws IOException {
        Map<String, Story> byId = new HashMap<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            if (f[0].equals("story")) {
                Story s = new Story();
                s.id = Integer.parseInt(f[1]);
                s.title = f[2];
                s.author = row("author", f[3]);
                for (String c : f[4].split("\\+")) {
                    s.categories.add(row("category", c));
                }
                s.rating = f[5];
                s.language = f[6];
                s.genres = Arrays.asList(f[7].split("/"));
                s.status = f[8];
                s.world = f[9];
                s.words = Integer.parseInt(f[10]);
                s.characters = Arrays.asList(f[11].split("/"));
                s.published = LocalDate.parse(f[12]);
                s.updated = LocalDate.parse(f[13]);
                s.summary = f[14];
                stories.add(s);
                byId.put(f[1], s);
            }
            else if (f[0].equals("chapter")) {
                byId.get(f[1]).chapters.add(Arrays.copyOfRange(f, 2, f.length));
            }
            else {
                rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
            }
        }
        // Plain HTTP and reachable only on the loopback address, unlike the public story site,
        // which is served over HTTPS.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the site on the loopback address (port 0 takes a free port) with the default data */
    public static StorySite start(int port) throws IOException {
        return start(port, Paths.get(DATA));
    }

    public static StorySite start(int port, Path data) throws IOException {
        return new StorySite(port, data);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StorySite site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                Paths.get(args.length > 1 ? args[1] : DATA));
        System.out.println("Story site stand-in on http://127.0.0.1:" + site.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String html = serve(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
        byte[] body = (html != null ? html : "<html><body>Not found</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(html != null ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The page for a path and its query, or null for a 404 */
    private String serve(String path, Map<String, String> q) {
        Matcher m;
        if (path.equals("/search/") && "story".equals(q.get("type"))) {
            return storySearch(q);
        }
        if (path.equals("/search/") && "author".equals(q.get("type"))) {
            return authorSearch(q);
        }
        if (path.equals("/j/")) {
            // The recently updated list: the first page of all stories, newest update first
            return page(blocks(cut(select(new HashMap<>(), s -> true), 1)));
        }
        if ((m = AUTHOR.matcher(path)).matches()) {
            String[] author = row("author", m.group(1));
            return author == null ? null : page("<h1>" + esc(author[2]) + "</h1>\n"
                    + blocks(cut(select(new HashMap<>(), s -> s.author == author), num(q, "p"))));
        }
        if ((m = CHAPTER.matcher(path)).matches()) {
            return chapter(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        if ((m = ROOT.matcher(path)).matches()) {
            String name = m.group(2);
            String[] section = find("section", r -> r[3].equals(name));
            return section == null ? null : sectionLinks(section, m.group(1) != null, q);
        }
        if ((m = CROSS_CATEGORY.matcher(path)).matches()) {
            String[] category = row("category", m.group(1));
            return category == null || !path.equals(crossPath(category)) ? null : pairLinks(category, q);
        }
        if ((m = CROSS_PAIR.matcher(path)).matches()) {
            String[] a = row("category", m.group(1));
            String[] b = row("category", m.group(2));
            if (a == null || b == null || a == b || !path.equals(pairPath(a, b))) {
                return null;
            }
            return browseList(q, s -> s.categories.size() == 2 && s.categories.contains(a)
                    && s.categories.contains(b), new String[][] { a, b });
        }
        String[] category = find("category", r -> path.equals(categoryPath(r)));
        if (category != null) {
            return browseList(q, s -> s.categories.size() == 1 && s.categories.contains(category),
                    new String[][] { category });
        }
        return null;
    }

    /** /search/?type=story: keywords against title, summary and author, the search filters, paged */
    private String storySearch(Map<String, String> q) {
        String[] words = q.getOrDefault("keywords", "").toLowerCase().trim().split("\\s+");
        List<Story> found = select(q, s -> {
            String text = (s.title + " " + s.summary + " " + s.author[2]).toLowerCase();
            for (String w : words) {
                if (!text.contains(w)) {
                    return false;
                }
            }
            return true;
        });
        int section = num(q, "pcategoryid");
        StringBuilder sb = new StringBuilder();
        sb.append(options("name=\"pcategoryid\"", "All Sections", rows("section")));
        sb.append(options("name=\"categoryid\"", "All Categories",
                filter("category", r -> section == 0 || sectionOf(r)[1].equals("" + section))));
        sb.append(options("name=\"censorid\"", "All Ratings", rows("rating")));
        sb.append(options("name=\"languageid\"", "All Languages", rows("language")));
        sb.append(options("name=\"genreid\"", "All Genres", rows("genre")));
        sb.append(options("name=\"statusid\"", "All Status", rows("status")));
        sb.append(options("name=\"words\"", "Any Length", rows("length")));
        sb.append(options("name=\"characterid\"", "All Characters", rows("character")));
        return page(sb + blocks(cut(found, num(q, "p"))));
    }

    /** /search/?type=author: keywords against author names; an author shows if a story of theirs passes the filters */
    private String authorSearch(Map<String, String> q) {
        String kw = q.getOrDefault("keywords", "").toLowerCase().trim();
        StringBuilder sb = new StringBuilder();
        sb.append(options("name=\"pcategoryid\"", "All Sections", rows("section")));
        sb.append(options("name=\"languageid\"", "All Languages", rows("language")));
        sb.append(options("name=\"categoryid\"", "All Categories", rows("category")));
        // One page holds every author found: the app asks for no other
        if (num(q, "p") <= 1) {
            for (String[] a : rows("author")) {
                if (a[2].toLowerCase().contains(kw) && !select(q, s -> s.author == a).isEmpty()) {
                    sb.append("<div><a href=\"/u/").append(a[1]).append('/').append(url(a[2])).append("\">")
                            .append(esc(a[2])).append("</a></div>\n");
                }
            }
        }
        return page(sb.toString());
    }

    /** A section's category list, or with crossovers its categories that lead to crossover lists */
    private String sectionLinks(String[] section, boolean crossovers, Map<String, String> q) {
        Map<String, String> links = new TreeMap<>();
        for (String[] c : filter("category", r -> r[3].equals(section[3]))) {
            int n = crossovers ? count(s -> s.categories.size() == 2 && s.categories.contains(c))
                    : count(s -> s.categories.size() == 1 && s.categories.contains(c));
            if (n > 0 || num(q, "l") != 1) {
                links.put(c[2], link(crossovers ? crossPath(c) : categoryPath(c), esc(c[2]), n));
            }
        }
        return linkList(links, q);
    }

    /** The crossover list of one category: a link for each other category */
    private String pairLinks(String[] category, Map<String, String> q) {
        Map<String, String> links = new TreeMap<>();
        for (String[] c : filter("category", r -> r != category)) {
            int n = count(s -> s.categories.size() == 2 && s.categories.contains(category)
                    && s.categories.contains(c));
            if (n > 0 || num(q, "l") != 1) {
                links.put(c[2], link(pairPath(category, c), esc(category[2] + " and " + c[2]), n));
            }
        }
        return linkList(links, q);
    }

    /** A link list with its l_sel select: l=1 keeps only links with stories; one page long */
    private String linkList(Map<String, String> links, Map<String, String> q) {
        String listSelect = "<select id=\"l_sel\"><option value=\"0\">All</option>"
                + "<option value=\"1\">With Stories</option></select>\n";
        return page(num(q, "p") <= 1 ? listSelect + String.join("", links.values()) : listSelect);
    }

    private String link(String href, String name, int stories) {
        return "<div><a href=\"" + href + "\">" + name + "</a> <span>(" + stories + ")</span></div>\n";
    }

    /** A category's (or a crossover's) story list with its filter selects */
    private String browseList(Map<String, String> q, Predicate<Story> in, String[][] categories) {
        List<String[]> characters = filter("character", r -> {
            for (String[] c : categories) {
                if (r[3].equals(c[1])) {
                    return true;
                }
            }
            return false;
        });
        List<String[]> sorts = new ArrayList<>();
        sorts.add(new String[] { "sort", "1", "Update Date" });
        sorts.add(new String[] { "sort", "2", "Publish Date" });
        StringBuilder sb = new StringBuilder();
        sb.append(options("name=\"srt\"", null, sorts));
        sb.append(options("name=\"g1\"", "Genre: All", rows("genre")));
        sb.append(options("name=\"r\"", "Rating: All", rows("rating")));
        sb.append(options("name=\"lan\"", "Language: All", rows("language")));
        sb.append(options("name=\"len\"", "Length: All", rows("length")));
        sb.append(options("name=\"c1\"", "Character A", characters));
        sb.append(options("name=\"c2\"", "Character B", characters));
        sb.append(options("name=\"s\"", "Status: All", rows("status")));
        sb.append(options("name=\"v1\"", "World: All", rows("world")));
        return page(sb + blocks(cut(select(q, in), num(q, "p"))));
    }

    /** Stories that are in and pass the filters of the query (0 or absent is any), sorted newest first */
    private List<Story> select(Map<String, String> q, Predicate<Story> in) {
        int section = num(q, "pcategoryid");
        int category = num(q, "categoryid");
        String rating = name("rating", num(q, "censorid", "r"));
        String language = name("language", num(q, "languageid", "lan"));
        String genre = name("genre", num(q, "genreid", "g1"));
        String status = name("status", num(q, "statusid", "s"));
        String world = name("world", num(q, "v1"));
        String char1 = name("character", num(q, "characterid", "c1"));
        String char2 = name("character", num(q, "c2", "subcharacterid"));
        String[] words = row("length", "" + num(q, "words"));
        String[] len = row("length", "" + num(q, "len"));
        List<Story> list = new ArrayList<>();
        for (Story s : stories) {
            boolean inSection = section == 0;
            boolean inCategory = category == 0;
            for (String[] c : s.categories) {
                inSection |= sectionOf(c)[1].equals("" + section);
                inCategory |= c[1].equals("" + category);
            }
            if (in.test(s) && inSection && inCategory
                    && (rating == null || rating.equals(s.rating))
                    && (language == null || language.equals(s.language))
                    && (genre == null || s.genres.contains(genre))
                    && (status == null || status.equals(s.status))
                    && (world == null || world.equals(s.world))
                    && (char1 == null || s.characters.contains(char1))
                    && (char2 == null || s.characters.contains(char2))
                    && fits(words, s.words) && fits(len, s.words)) {
                list.add(s);
            }
        }
        Comparator<Story> order = num(q, "sort") == 2 ? Comparator.comparing(s -> s.published)
                : Comparator.comparing(s -> s.updated);
        list.sort(order.reversed());
        return list;
    }

    private static boolean fits(String[] length, int words) {
        return length == null
                || words >= Integer.parseInt(length[3]) && words <= Integer.parseInt(length[4]);
    }

    /** Page p (from 1) of a list */
    private static List<Story> cut(List<Story> list, int p) {
        int from = Math.min(list.size(), (Math.max(p, 1) - 1) * PAGE);
        return list.subList(from, Math.min(list.size(), from + PAGE));
    }

    /** Story blocks, strictly plain then alt, as the search, author, updated and browse parsers read them */
    private String blocks(List<Story> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            Story s = list.get(i);
            sb.append(i % 2 == 0 ? "<div class=\"bs brb\">" : "<div class=\"bs alto brb\">");
            sb.append("<a class=\"fr\" href=\"/s/").append(s.id).append('/').append(s.chapters.size())
                    .append("/\">&#187;</a>");
            sb.append("<a href=\"/s/").append(s.id).append("/1/").append(url(s.title)).append("\">")
                    .append(esc(s.title)).append("</a> by ").append(authorLink(s)).append(' ')
                    .append(esc(s.summary));
            // Gray: the two parts after words are skipped by the parser, the third is the update date
            sb.append("<div class=\"gray\">").append(esc(categoryName(s))).append(',').append(s.rating)
                    .append(',').append(s.language).append(',').append(String.join("/", s.genres))
                    .append(",chapters: ").append(s.chapters.size()).append(",words: ").append(words(s))
                    .append(',').append(esc(String.join("/", s.characters))).append(',').append(s.status)
                    .append(",updated: <span data-xutime=\"")
                    .append(s.updated.atTime(12, 0).toEpochSecond(ZoneOffset.UTC)).append("\">")
                    .append(date(s.updated, "/")).append("</span>,published: ")
                    .append(date(s.published, "/")).append("</div></div>\n");
        }
        return sb.toString();
    }

    /** /s/<id>/<n>/: the story's details in #content and chapter n in #storycontent */
    private String chapter(int id, int n) {
        Story s = null;
        for (Story t : stories) {
            if (t.id == id) {
                s = t;
            }
        }
        if (s == null || n < 1 || n > s.chapters.size()) {
            return null;
        }
        String[] section = sectionOf(s.categories.get(0));
        boolean crossover = s.categories.size() == 2;
        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"content\"><div><b>").append(esc(s.title)).append("</b> by ")
                .append(authorLink(s)).append("</div>");
        sb.append("<div><a href=\"").append(crossover ? pairPath(s.categories.get(0), s.categories.get(1))
                : categoryPath(s.categories.get(0))).append("\">").append(esc(categoryName(s))).append("</a> ");
        sb.append("<a href=\"/").append(crossover ? "crossovers/" : "").append(section[3]).append("/\">")
                .append(crossover ? "Crossover" : esc(section[2])).append("</a></div>");
        // No space after the language comma, so the genre comes out trimmed
        sb.append("<div>Rated: ").append(s.rating).append(", ").append(s.language).append(',')
                .append(String.join("/", s.genres)).append(", Chapters: ").append(s.chapters.size())
                .append(", Words: ").append(words(s)).append(", ").append(esc(String.join("/", s.characters)))
                .append(", ").append(s.status).append(", Published: ").append(date(s.published, "-"))
                .append(" Updated: ").append(date(s.updated, "-")).append("</div>");
        sb.append("<div>").append(esc(s.summary)).append("</div></div>\n");
        sb.append("<div id=\"storycontent\">");
        for (String p : s.chapters.get(n - 1)) {
            sb.append("<p>").append(esc(p)).append("</p>");
        }
        return page(sb.append("</div>\n").toString());
    }

    private String authorLink(Story s) {
        return "<a href=\"/u/" + s.author[1] + "/" + url(s.author[2]) + "\">" + esc(s.author[2]) + "</a>";
    }

    private static String categoryName(Story s) {
        return s.categories.size() == 1 ? s.categories.get(0)[2]
                : s.categories.get(0)[2] + " + " + s.categories.get(1)[2];
    }

    private static String categoryPath(String[] category) {
        return "/" + category[3] + "/" + url(category[2]) + "/";
    }

    private static String crossPath(String[] category) {
        return "/crossovers/" + url(category[2]) + "/" + category[1] + "/";
    }

    private static String pairPath(String[] a, String[] b) {
        return "/" + url(a[2]) + "-and-" + url(b[2]) + "-Crossovers/" + a[1] + "/" + b[1] + "/";
    }

    private String[] sectionOf(String[] category) {
        return find("section", r -> r[3].equals(category[3]));
    }

    private int count(Predicate<Story> in) {
        return select(new HashMap<>(), in).size();
    }

    /** A select: each option holds only its label text; the first option (value 0) means any */
    private static String options(String attr, String any, List<String[]> options) {
        StringBuilder sb = new StringBuilder("<select " + attr + ">");
        if (any != null) {
            sb.append("<option value=\"0\">").append(any).append("</option>");
        }
        for (String[] o : options) {
            sb.append("<option value=\"").append(o[1]).append("\">").append(esc(o[2])).append("</option>");
        }
        return sb.append("</select>\n").toString();
    }

    private static String page(String body) {
        return "<html><head><meta charset=\"utf-8\"></head><body>\n" + body + "</body></html>\n";
    }

    private List<String[]> rows(String kind) {
        return rows.getOrDefault(kind, new ArrayList<>());
    }

    private List<String[]> filter(String kind, Predicate<String[]> keep) {
        List<String[]> list = new ArrayList<>();
        for (String[] r : rows(kind)) {
            if (keep.test(r)) {
                list.add(r);
            }
        }
        return list;
    }

    private String[] find(String kind, Predicate<String[]> keep) {
        List<String[]> list = filter(kind, keep);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The row of a kind with an id, or null */
    private String[] row(String kind, String id) {
        return find(kind, r -> r[1].equals(id));
    }

    /** The name of an option id, or null for 0 (any) or an unknown id */
    private String name(String kind, int id) {
        String[] r = row(kind, "" + id);
        return id == 0 || r == null ? null : r[2];
    }

    /** The query's parameters, decoded; a trailing ? or a leading & gives no empty parameter */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** The first of the keys the query holds, as a number; absent or not a number is 0 */
    private static int num(Map<String, String> q, String... keys) {
        for (String k : keys) {
            if (q.containsKey(k)) {
                try {
                    return Integer.parseInt(q.get(k).trim());
                }
                catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static String words(Story s) {
        return s.words < 1000 ? "" + s.words : s.words / 1000 + "k";
    }

    private static String date(LocalDate d, String sep) {
        return String.format("%02d%s%02d%s%d", d.getMonthValue(), sep, d.getDayOfMonth(), sep, d.getYear());
    }

    private static String url(String name) {
        return name.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
