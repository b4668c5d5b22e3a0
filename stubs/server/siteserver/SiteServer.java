/*
 * Stand-in for the link-sharing site's web interface (the subset of it that the app's DataFetcher calls):
 * a small HTTP server for tests and manual runs that answers from its own in-memory data, seeded from the
 * resource /siteserver/seed.json. It is not the real site and not a general implementation of it.
 */
package siteserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Replacement server for the site's web interface. Each {@link #start(int)} serves a fresh copy of the
 * seed data on 127.0.0.1; {@link #getBaseUrl()} is what the app's {@code reddit.url} property should hold.
 */
public class SiteServer {

    private static final List<String> SORTS = Arrays.asList("hot", "new", "rising", "top", "controversial");
    /** How many top-level comments and how many replies of a comment a listing shows before a "more". */
    private static final int SHOWN_TOP = 10, SHOWN_REPLIES = 3;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    static class Sub { String name, title; }

    static class User {
        String name, password;
        long created;
        List<String> subs = new ArrayList<>();
        Map<String, Integer> votes = new HashMap<>();
    }

    /** A post or a comment; for a post, replies are its top-level comments. */
    static class Thing {
        String id, author;
        int ups, downs, gilded, seq;
        long created;
        List<Cmt> replies = new ArrayList<>();
        int score() { return ups - downs; }
    }

    static class Post extends Thing { String sub, title, url, selftext; boolean self, over18; }

    static class Cmt extends Thing { String body; Post post; Cmt parent; }

    static class Msg { String id, author, dest, subject, body; long created; int seq; }

    static class Session { String user, modhash; }

    /** Ends a request with an HTTP status. */
    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code) { super("HTTP " + code); this.code = code; }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private final List<String> defaults = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Cmt> comments = new HashMap<>();
    private final Map<String, Msg> messages = new LinkedHashMap<>();
    /** Fullnames (t1_, t4_) still "new" for their recipient. */
    private final Set<String> unread = new HashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private int seq;
    private long nextId = 60466176L; // 36^5: new ids are six base-36 digits, seeded ones five

    private SiteServer(int port) throws IOException {
        seed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with fresh seed data on 127.0.0.1; port 0 picks a free port. */
    public static SiteServer start(int port) {
        try {
            return new SiteServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for the app's {@code reddit.url} system property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Standalone run: port from args[0], default 8181. */
    public static void main(String[] args) {
        SiteServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
        System.out.println("Site stand-in serving at " + s.getBaseUrl());
    }

    // ---- seed data ----

    private void seed() throws IOException {
        long now = now();
        JsonObject root;
        try (InputStream in = SiteServer.class.getResourceAsStream("/siteserver/seed.json")) {
            if (in == null) throw new IOException("resource /siteserver/seed.json not found");
            root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : root.getAsJsonArray("subreddits")) {
            JsonObject o = e.getAsJsonObject();
            Sub s = new Sub();
            s.name = o.get("name").getAsString();
            s.title = o.get("title").getAsString();
            subs.put(s.name.toLowerCase(), s);
        }
        for (JsonElement e : root.getAsJsonArray("defaults")) defaults.add(e.getAsString());
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.name = o.get("name").getAsString();
            u.password = o.get("password").getAsString();
            u.created = now - o.get("created_days_ago").getAsLong() * 86400;
            for (JsonElement s : o.getAsJsonArray("subscriptions")) u.subs.add(s.getAsString());
            for (Map.Entry<String, JsonElement> v : o.getAsJsonObject("votes").entrySet()) {
                u.votes.put(v.getKey(), v.getValue().getAsInt());
            }
            users.put(u.name.toLowerCase(), u);
        }
        for (JsonElement e : root.getAsJsonArray("posts")) {
            JsonObject o = e.getAsJsonObject();
            Post p = new Post();
            fill(p, o, now);
            p.sub = o.get("subreddit").getAsString();
            p.title = o.get("title").getAsString();
            p.self = !o.has("url");
            p.selftext = o.has("selftext") ? o.get("selftext").getAsString() : "";
            p.url = p.self ? null : o.get("url").getAsString();
            p.over18 = o.has("over_18") && o.get("over_18").getAsBoolean();
            posts.put(p.id, p);
            if (o.has("comments")) seedComments(p, null, o.getAsJsonArray("comments"), now);
        }
        for (JsonElement e : root.getAsJsonArray("messages")) {
            JsonObject o = e.getAsJsonObject();
            Msg m = new Msg();
            m.id = o.get("id").getAsString();
            m.author = o.get("author").getAsString();
            m.dest = o.get("dest").getAsString();
            m.subject = o.get("subject").getAsString();
            m.body = o.get("body").getAsString();
            m.created = now - Math.round(o.get("hours_ago").getAsDouble() * 3600);
            m.seq = ++seq;
            messages.put(m.id, m);
            if (o.has("new") && o.get("new").getAsBoolean()) unread.add("t4_" + m.id);
        }
    }

    private void fill(Thing t, JsonObject o, long now) {
        t.id = o.get("id").getAsString();
        t.author = o.get("author").getAsString();
        t.ups = o.get("ups").getAsInt();
        t.downs = o.has("downs") ? o.get("downs").getAsInt() : 0;
        t.gilded = o.has("gilded") ? o.get("gilded").getAsInt() : 0;
        t.created = now - Math.round(o.get("hours_ago").getAsDouble() * 3600);
        t.seq = ++seq;
    }

    private void seedComments(Post p, Cmt parent, JsonArray list, long now) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            Cmt c = new Cmt();
            fill(c, o, now);
            c.body = o.get("body").getAsString();
            c.post = p;
            c.parent = parent;
            (parent == null ? p : parent).replies.add(c);
            comments.put(c.id, c);
            if (o.has("new") && o.get("new").getAsBoolean()) unread.add("t1_" + c.id);
            if (o.has("replies")) seedComments(p, c, o.getAsJsonArray("replies"), now);
        }
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            synchronized (this) {
                Object r = route(ex);
                if (r instanceof byte[]) {
                    type = "image/png";
                    body = (byte[]) r;
                } else {
                    body = GSON.toJson((JsonElement) r).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (HttpError e) {
            code = e.code;
            body = ("{\"error\": " + e.code + "}").getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            body = ("{\"error\": 500, \"message\": " + GSON.toJson(String.valueOf(e)) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Object route(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int r; (r = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, r);
            q.putAll(form(new String(body.toByteArray(), StandardCharsets.UTF_8)));
        }
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/captcha/") && path.endsWith(".png")) {
            String answer = captchas.get(path.substring(9, path.length() - 4));
            if (answer == null) throw new HttpError(404);
            return captchaPng(answer);
        }
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String[] s = path.isEmpty() ? new String[0] : path.substring(1).split("/");
        User me = sessionUser(ex);
        int n = s.length;
        if (n == 0) return postListing(front(me), "hot", q, me);
        if (n == 1 && SORTS.contains(s[0])) return postListing(front(me), s[0], q, me);
        switch (s[0]) {
            case "r":
                if (n < 2) break;
                Sub sub = sub(s[1]);
                if (n == 2) return postListing(postsOf(sub.name), "hot", q, me);
                if (n == 3 && s[2].equals("about")) return thing("t5", subData(sub));
                if (n == 3 && SORTS.contains(s[2])) return postListing(postsOf(sub.name), s[2], q, me);
                if (n >= 4 && s[2].equals("comments")) return commentsPage(post(s[3]), me);
                break;
            case "comments":
                if (n >= 2) return commentsPage(post(s[1]), me);
                break;
            case "by_id":
                if (n == 2) {
                    List<JsonObject> found = new ArrayList<>();
                    for (String name : s[1].split(",")) {
                        Post p = name.startsWith("t3_") ? posts.get(name.substring(3)) : null;
                        if (p != null) found.add(thing("t3", linkData(p, me)));
                    }
                    if (found.isEmpty()) throw new HttpError(404);
                    return listing(found, q);
                }
                break;
            case "subreddits":
                if (path.equals("/subreddits/mine/subscriber") || path.equals("/subreddits/mine")) {
                    if (me == null) throw new HttpError(403);
                    return subListing(me.subs, q);
                }
                if (path.equals("/subreddits/default")) return subListing(defaults, q);
                break;
            case "user":
                if (n == 3 && s[2].equals("about")) return thing("t2", accountData(user(s[1])));
                break;
            case "message":
                if (n == 2) return inbox(s[1], q, me);
                break;
            case "api":
                if (n >= 2) return api(s[1], n > 2 ? s[2] : null, q, me, ex);
                break;
            default:
                break;
        }
        throw new HttpError(404);
    }

    private JsonElement api(String call, String extra, Map<String, String> q, User me, HttpExchange ex) {
        switch (call) {
            case "login": {
                String name = extra != null && !q.containsKey("user") ? extra : q.get("user");
                User u = name == null ? null : users.get(name.toLowerCase());
                if (u == null || !u.password.equals(q.get("passwd"))) {
                    return jsonErrors(error("WRONG_PASSWORD", "invalid password", "passwd"));
                }
                Session session = new Session();
                session.user = u.name;
                session.modhash = randomHex(16);
                String cookie = randomHex(20);
                sessions.put(cookie, session);
                ex.getResponseHeaders().add("Set-Cookie", "reddit_session=" + cookie + "; Path=/; HttpOnly");
                JsonObject data = new JsonObject();
                data.addProperty("modhash", session.modhash);
                data.addProperty("cookie", cookie);
                return jsonOk(data);
            }
            case "me": {
                if (me == null) return new JsonObject();
                JsonObject d = accountData(me);
                d.addProperty("has_mail", hasMail(me));
                d.addProperty("modhash", sessions.get(cookie(ex)).modhash);
                return thing("t2", d);
            }
            case "morechildren": {
                Post p = post(strip(q.getOrDefault("link_id", ""), "t3_"));
                JsonArray things = new JsonArray();
                Set<String> done = new HashSet<>();
                for (String id : q.getOrDefault("children", "").split(",")) {
                    Cmt c = comments.get(strip(id.trim(), "t1_"));
                    if (c != null && c.post == p) flat(c, things, done, me);
                }
                JsonObject data = new JsonObject();
                data.add("things", things);
                return jsonOk(data);
            }
            case "new_captcha": {
                String iden = randomHex(16);
                String alphabet = "ACDEFHKLMNPRTUVWXY34679";
                StringBuilder answer = new StringBuilder();
                for (int i = 0; i < 5; i++) answer.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
                captchas.put(iden, answer.toString());
                JsonObject data = new JsonObject();
                data.addProperty("iden", iden);
                return jsonOk(data);
            }
            default:
                break;
        }
        if (!Arrays.asList("vote", "comment", "submit", "subscribe", "read_message", "compose").contains(call)) {
            throw new HttpError(404);
        }
        User u = writer(ex, q);
        switch (call) {
            // Votes and replies are accepted on archived posts too, although linkData marks them
            // archived; the site refuses both once a post is archived.
            case "vote": {
                String id = q.getOrDefault("id", "");
                Thing t = id.startsWith("t3_") ? posts.get(id.substring(3))
                        : id.startsWith("t1_") ? comments.get(id.substring(3)) : null;
                if (t == null) throw new HttpError(404);
                int dir = Integer.signum(Integer.parseInt(q.getOrDefault("dir", "0")));
                vote(u, t, id, dir);
                return new JsonObject();
            }
            case "comment": {
                String parentId = q.getOrDefault("thing_id", "");
                Thing parent = parentId.startsWith("t3_") ? posts.get(parentId.substring(3))
                        : parentId.startsWith("t1_") ? comments.get(parentId.substring(3)) : null;
                if (parent == null) throw new HttpError(404);
                String text = q.getOrDefault("text", "");
                if (text.trim().isEmpty()) return jsonErrors(error("NO_TEXT", "we need something here", "text"));
                Cmt c = new Cmt();
                newThing(c, u);
                c.body = text;
                c.parent = parent instanceof Cmt ? (Cmt) parent : null;
                c.post = parent instanceof Cmt ? ((Cmt) parent).post : (Post) parent;
                parent.replies.add(c);
                comments.put(c.id, c);
                if (!recipient(c).equalsIgnoreCase(u.name)) unread.add("t1_" + c.id);
                JsonArray things = new JsonArray();
                things.add(thing("t1", commentData(c, u, false)));
                JsonObject data = new JsonObject();
                data.add("things", things);
                return jsonOk(data);
            }
            case "submit": {
                Sub sub = subs.get(q.getOrDefault("sr", "").toLowerCase());
                if (sub == null) return jsonErrors(error("SUBREDDIT_NOEXIST", "that subreddit doesn't exist", "sr"));
                String title = q.getOrDefault("title", "").trim();
                if (title.isEmpty()) return jsonErrors(error("NO_TEXT", "we need something here", "title"));
                Post p = new Post();
                newThing(p, u);
                p.sub = sub.name;
                p.title = title;
                p.self = !"link".equals(q.get("kind"));
                p.selftext = p.self ? q.getOrDefault("text", "") : "";
                p.url = p.self ? null : q.getOrDefault("url", "");
                posts.put(p.id, p);
                JsonObject data = new JsonObject();
                data.addProperty("id", p.id);
                data.addProperty("name", "t3_" + p.id);
                data.addProperty("url", url(p));
                return jsonOk(data);
            }
            case "subscribe": {
                String name = q.getOrDefault("sr_name", q.getOrDefault("sr", ""));
                Sub sub = null;
                for (Sub x : subs.values()) {
                    if (x.name.equalsIgnoreCase(name) || ("t5_" + x.name).equalsIgnoreCase(name)) sub = x;
                }
                if (sub == null) throw new HttpError(404);
                if ("sub".equals(q.get("action"))) {
                    if (!u.subs.contains(sub.name)) u.subs.add(sub.name);
                } else {
                    u.subs.remove(sub.name);
                }
                return new JsonObject();
            }
            case "read_message": {
                for (String name : q.getOrDefault("id", "").split(",")) {
                    String r = recipientOf(name.trim());
                    if (r != null && r.equalsIgnoreCase(u.name)) unread.remove(name.trim());
                }
                return new JsonObject();
            }
            default: { // compose
                List<JsonArray> errors = new ArrayList<>();
                String answer = captchas.get(q.getOrDefault("iden", ""));
                if (answer == null || !answer.equalsIgnoreCase(q.getOrDefault("captcha", "").trim())) {
                    errors.add(error("BAD_CAPTCHA", "care to try these again?", "captcha"));
                }
                User to = users.get(q.getOrDefault("to", "").toLowerCase());
                if (to == null) errors.add(error("USER_DOESNT_EXIST", "that user doesn't exist", "to"));
                if (!errors.isEmpty()) return jsonErrors(errors.toArray(new JsonArray[0]));
                captchas.remove(q.get("iden"));
                Msg m = new Msg();
                m.id = Long.toString(nextId++, 36);
                m.author = u.name;
                m.dest = to.name;
                m.subject = q.getOrDefault("subject", "");
                m.body = q.getOrDefault("text", "");
                m.created = now();
                m.seq = ++seq;
                messages.put(m.id, m);
                unread.add("t4_" + m.id);
                return jsonOk(new JsonObject());
            }
        }
    }

    // ---- actions ----

    /** Replaces the user's earlier vote on the thing by dir (1, -1 or 0). */
    private static void vote(User u, Thing t, String fullname, int dir) {
        int old = u.votes.getOrDefault(fullname, 0);
        if (old == 1) t.ups--;
        if (old == -1) t.downs--;
        if (dir == 1) t.ups++;
        if (dir == -1) t.downs++;
        if (dir == 0) u.votes.remove(fullname);
        else u.votes.put(fullname, dir);
    }

    /** A new post or comment by u, made now, with its author's own upvote. */
    private void newThing(Thing t, User u) {
        t.id = Long.toString(nextId++, 36);
        t.author = u.name;
        t.created = now();
        t.seq = ++seq;
        vote(u, t, (t instanceof Post ? "t3_" : "t1_") + t.id, 1);
    }

    // ---- listings ----

    private List<Post> front(User me) {
        List<String> names = me == null ? defaults : me.subs;
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) {
            for (String n : names) if (n.equalsIgnoreCase(p.sub)) out.add(p);
        }
        return out;
    }

    private List<Post> postsOf(String sub) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) if (p.sub.equalsIgnoreCase(sub)) out.add(p);
        return out;
    }

    private JsonObject postListing(List<Post> list, String sort, Map<String, String> q, User me) {
        list.sort(order(sort));
        List<JsonObject> children = new ArrayList<>();
        for (Post p : list) children.add(thing("t3", linkData(p, me)));
        return listing(children, q);
    }

    /**
     * new: newest first; top: highest score; hot: sign * log10(|score|) + age term (one step per 12.5
     * hours); rising: score / (hours + 2)^1.8; controversial: (ups + downs)^(smaller / larger of the two).
     * Ties keep the seed (creation) order, except new, where the later made comes first.
     */
    private Comparator<Post> order(String sort) {
        final long now = now();
        Comparator<Post> bySeq = Comparator.comparingInt(p -> p.seq);
        switch (sort) {
            case "new":
                return Comparator.<Post>comparingLong(p -> -p.created).thenComparing(bySeq.reversed());
            // No t (time window) parameter is read, so top ranks every post ever made. The site
            // limits top and controversial to the window that t names.
            case "top":
                return Comparator.<Post>comparingInt(p -> -p.score()).thenComparing(bySeq);
            case "rising":
                return Comparator.<Post>comparingDouble(p -> -p.score() / Math.pow((now - p.created) / 3600.0 + 2, 1.8))
                        .thenComparing(bySeq);
            case "controversial":
                return Comparator.<Post>comparingDouble(p -> -controversy(p)).thenComparing(bySeq);
            default:
                return Comparator.<Post>comparingDouble(p -> -hot(p)).thenComparing(bySeq);
        }
    }

    private static double hot(Post p) {
        int s = p.score();
        return Integer.signum(s) * Math.log10(Math.max(Math.abs(s), 1)) + (p.created - 1134028003L) / 45000.0;
    }

    private static double controversy(Post p) {
        if (p.ups <= 0 || p.downs <= 0) return 0;
        double balance = p.downs > p.ups ? (double) p.ups / p.downs : (double) p.downs / p.ups;
        return Math.pow(p.ups + p.downs, balance);
    }

    private JsonObject subListing(List<String> names, Map<String, String> q) {
        List<JsonObject> children = new ArrayList<>();
        for (String n : names) {
            Sub s = subs.get(n.toLowerCase());
            if (s != null) children.add(thing("t5", subData(s)));
        }
        return listing(children, q);
    }

    private JsonObject inbox(String box, Map<String, String> q, User me) {
        if (!Arrays.asList("inbox", "unread", "messages", "comments").contains(box)) throw new HttpError(404);
        if (me == null) throw new HttpError(403);
        List<Object[]> items = new ArrayList<>(); // {created, seq, thing}
        if (!box.equals("comments")) {
            for (Msg m : messages.values()) {
                if (!m.dest.equalsIgnoreCase(me.name)) continue;
                if (box.equals("unread") && !unread.contains("t4_" + m.id)) continue;
                items.add(new Object[] {m.created, m.seq, thing("t4", messageData(m))});
            }
        }
        if (!box.equals("messages")) {
            for (Cmt c : comments.values()) {
                if (!recipient(c).equalsIgnoreCase(me.name) || c.author.equalsIgnoreCase(me.name)) continue;
                if (box.equals("unread") && !unread.contains("t1_" + c.id)) continue;
                items.add(new Object[] {c.created, c.seq, thing("t1", replyData(c, me))});
            }
        }
        items.sort(Comparator.<Object[]>comparingLong(a -> -(Long) a[0]).thenComparingInt(a -> -(Integer) a[1]));
        List<JsonObject> children = new ArrayList<>();
        for (Object[] a : items) children.add((JsonObject) a[2]);
        return listing(children, q);
    }

    /** A Listing of the children after q's "after" fullname, at most q's "limit" (default 25) of them. */
    private static JsonObject listing(List<JsonObject> all, Map<String, String> q) {
        // Only after and limit are read. before and count are ignored and before is always null,
        // whereas the site can also page backwards from a before fullname.
        int from = 0;
        String after = q.get("after");
        if (after != null && !after.isEmpty()) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (after.equals(all.get(i).getAsJsonObject("data").get("name").getAsString())) from = i + 1;
            }
        }
        int limit = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("limit", "25"))));
        int to = Math.min(all.size(), from + limit);
        JsonArray children = new JsonArray();
        for (JsonObject o : all.subList(from, to)) children.add(o);
        JsonObject data = new JsonObject();
        data.add("after", to < all.size() ? GSON.toJsonTree(all.get(to - 1).getAsJsonObject("data")
                .get("name").getAsString()) : JsonNull.INSTANCE);
        data.add("before", JsonNull.INSTANCE);
        data.add("children", children);
        return thing("Listing", data);
    }

    private JsonArray commentsPage(Post p, User me) {
        JsonArray page = new JsonArray();
        page.add(listing(new ArrayList<>(Collections.singletonList(thing("t3", linkData(p, me)))), new HashMap<>()));
        JsonObject data = new JsonObject();
        data.add("after", JsonNull.INSTANCE);
        data.add("before", JsonNull.INSTANCE);
        data.add("children", replyThings(p.replies, "t3_" + p.id, SHOWN_TOP, me));
        page.add(thing("Listing", data));
        return page;
    }

    /** The first shown replies (highest score first) as t1, the rest behind one "more". */
    private JsonArray replyThings(List<Cmt> replies, String parentName, int shown, User me) {
        List<Cmt> sorted = new ArrayList<>(replies);
        // No sort parameter is read, so replies always come in score order; the site's comment
        // pages accept a sort parameter.
        sorted.sort(Comparator.<Cmt>comparingInt(c -> -c.score()).thenComparingInt(c -> c.seq));
        JsonArray out = new JsonArray();
        for (int i = 0; i < sorted.size() && i < shown; i++) out.add(thing("t1", commentData(sorted.get(i), me, true)));
        if (sorted.size() > shown) {
            JsonArray ids = new JsonArray();
            int count = 0;
            for (Cmt c : sorted.subList(shown, sorted.size())) {
                ids.add(c.id);
                count += 1 + descendants(c);
            }
            JsonObject d = new JsonObject();
            d.addProperty("count", count);
            d.addProperty("name", "t1_" + sorted.get(shown).id);
            d.addProperty("id", sorted.get(shown).id);
            d.addProperty("parent_id", parentName);
            d.add("children", ids);
            out.add(thing("more", d));
        }
        return out;
    }

    private static int descendants(Thing t) {
        int n = 0;
        for (Cmt c : t.replies) n += 1 + descendants(c);
        return n;
    }

    /** Adds c and all its replies, depth first, each without replies of its own. */
    private void flat(Cmt c, JsonArray out, Set<String> done, User me) {
        if (!done.add(c.id)) return;
        out.add(thing("t1", commentData(c, me, false)));
        List<Cmt> sorted = new ArrayList<>(c.replies);
        sorted.sort(Comparator.<Cmt>comparingInt(x -> -x.score()).thenComparingInt(x -> x.seq));
        for (Cmt r : sorted) flat(r, out, done, me);
    }

    // ---- JSON of things ----

    private static JsonObject thing(String kind, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.add("data", data);
        return o;
    }

    private JsonObject linkData(Post p, User me) {
        JsonObject d = new JsonObject();
        d.addProperty("id", p.id);
        d.addProperty("name", "t3_" + p.id);
        d.addProperty("title", p.title);
        d.addProperty("subreddit", sub(p.sub).name);
        d.addProperty("author", p.author);
        d.addProperty("ups", p.ups);
        d.addProperty("downs", p.downs);
        d.addProperty("score", p.score());
        d.addProperty("created_utc", p.created);
        d.addProperty("selftext", p.selftext);
        d.addProperty("is_self", p.self);
        d.addProperty("over_18", p.over18);
        d.addProperty("num_comments", descendants(p));
        d.addProperty("permalink", permalink(p));
        d.addProperty("url", url(p));
        d.addProperty("archived", now() - p.created > 180L * 86400);
        d.addProperty("gilded", p.gilded);
        d.addProperty("visited", false);
        d.add("likes", likes(me, "t3_" + p.id));
        return d;
    }

    private JsonObject commentData(Cmt c, User me, boolean withReplies) {
        JsonObject d = new JsonObject();
        d.addProperty("id", c.id);
        d.addProperty("name", "t1_" + c.id);
        d.addProperty("author", c.author);
        d.addProperty("body", c.body);
        d.addProperty("subreddit", sub(c.post.sub).name);
        d.addProperty("ups", c.ups);
        d.addProperty("downs", c.downs);
        d.addProperty("score", c.score());
        d.addProperty("created_utc", c.created);
        d.add("likes", likes(me, "t1_" + c.id));
        d.addProperty("saved", false);
        d.addProperty("gilded", c.gilded);
        d.addProperty("link_id", "t3_" + c.post.id);
        d.addProperty("parent_id", parentName(c));
        if (withReplies && !c.replies.isEmpty()) {
            JsonObject data = new JsonObject();
            data.add("after", JsonNull.INSTANCE);
            data.add("before", JsonNull.INSTANCE);
            data.add("children", replyThings(c.replies, "t1_" + c.id, SHOWN_REPLIES, me));
            d.add("replies", thing("Listing", data));
        } else {
            d.addProperty("replies", "");
        }
        return d;
    }

    /** A comment as an inbox item of the author of what it answers. */
    private JsonObject replyData(Cmt c, User me) {
        JsonObject d = commentData(c, me, false);
        d.addProperty("dest", recipient(c));
        d.addProperty("subject", c.parent == null ? "post reply" : "comment reply");
        d.addProperty("new", unread.contains("t1_" + c.id));
        d.addProperty("was_comment", true);
        d.addProperty("link_title", c.post.title);
        d.addProperty("context", permalink(c.post) + c.id + "/?context=3");
        return d;
    }

    private JsonObject messageData(Msg m) {
        JsonObject d = new JsonObject();
        d.addProperty("id", m.id);
        d.addProperty("name", "t4_" + m.id);
        d.addProperty("author", m.author);
        d.addProperty("dest", m.dest);
        d.addProperty("subject", m.subject);
        d.addProperty("body", m.body);
        d.addProperty("created_utc", m.created);
        d.addProperty("new", unread.contains("t4_" + m.id));
        d.addProperty("was_comment", false);
        return d;
    }

    private static JsonObject subData(Sub s) {
        JsonObject d = new JsonObject();
        d.addProperty("id", s.name);
        d.addProperty("display_name", s.name);
        d.addProperty("name", "t5_" + s.name);
        d.addProperty("title", s.title);
        d.addProperty("url", "/r/" + s.name + "/");
        return d;
    }

    /** Karma is the sum of the scores of the user's posts (link) and comments (comment). */
    private JsonObject accountData(User u) {
        long link = 0, comment = 0;
        for (Post p : posts.values()) if (p.author.equals(u.name)) link += p.score();
        for (Cmt c : comments.values()) if (c.author.equals(u.name)) comment += c.score();
        JsonObject d = new JsonObject();
        d.addProperty("id", u.name);
        d.addProperty("name", u.name);
        d.addProperty("created_utc", u.created);
        d.addProperty("link_karma", link);
        d.addProperty("comment_karma", comment);
        return d;
    }

    private static JsonElement likes(User me, String fullname) {
        Integer v = me == null ? null : me.votes.get(fullname);
        return v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v > 0);
    }

    private static String parentName(Cmt c) {
        return c.parent == null ? "t3_" + c.post.id : "t1_" + c.parent.id;
    }

    private static String recipient(Cmt c) {
        return c.parent == null ? c.post.author : c.parent.author;
    }

    /** Who a t1 or t4 fullname was sent to, or null. */
    private String recipientOf(String fullname) {
        if (fullname.startsWith("t1_") && comments.containsKey(fullname.substring(3))) {
            return recipient(comments.get(fullname.substring(3)));
        }
        if (fullname.startsWith("t4_") && messages.containsKey(fullname.substring(3))) {
            return messages.get(fullname.substring(3)).dest;
        }
        return null;
    }

    private boolean hasMail(User u) {
        for (String name : unread) {
            String r = recipientOf(name);
            if (r != null && r.equalsIgnoreCase(u.name)) return true;
        }
        return false;
    }

    private String permalink(Post p) {
        String slug = p.title.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (slug.length() > 50) slug = slug.substring(0, 50);
        return "/r/" + sub(p.sub).name + "/comments/" + p.id + "/" + slug + "/";
    }

    private String url(Post p) {
        return p.self ? getBaseUrl() + permalink(p) : p.url;
    }

    // ---- lookups and helpers ----

    private Sub sub(String name) {
        Sub s = subs.get(name.toLowerCase());
        if (s == null) throw new HttpError(404);
        return s;
    }

    private User user(String name) {
        User u = users.get(name.toLowerCase());
        if (u == null) throw new HttpError(404);
        return u;
    }

    private Post post(String id) {
        Post p = posts.get(strip(id, "t3_"));
        if (p == null) throw new HttpError(404);
        return p;
    }

    private static String strip(String s, String prefix) {
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith("reddit_session=")) return decode(p.substring(15));
            }
        }
        return null;
    }

    /** The user of the request's session cookie, or null. */
    private User sessionUser(HttpExchange ex) {
        String c = cookie(ex);
        Session s = c == null ? null : sessions.get(c);
        return s == null ? null : users.get(s.user.toLowerCase());
    }

    /** The user of a write: a known session cookie and its modhash (X-Modhash or uh), else 403. */
    private User writer(HttpExchange ex, Map<String, String> q) {
        String c = cookie(ex);
        Session s = c == null ? null : sessions.get(c);
        String modhash = ex.getRequestHeaders().getFirst("X-Modhash");
        if (modhash == null) modhash = q.get("uh");
        if (s == null || !s.modhash.equals(modhash)) throw new HttpError(403);
        return users.get(s.user.toLowerCase());
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray error(String code, String message, String field) {
        JsonArray e = new JsonArray();
        e.add(code);
        e.add(message);
        e.add(field);
        return e;
    }

    private static JsonObject jsonErrors(JsonArray... errors) {
        JsonArray list = new JsonArray();
        for (JsonArray e : errors) list.add(e);
        JsonObject json = new JsonObject();
        json.add("errors", list);
        JsonObject o = new JsonObject();
        o.add("json", json);
        return o;
    }

    private static JsonObject jsonOk(JsonObject data) {
        JsonObject o = jsonErrors();
        o.getAsJsonObject("json").add("data", data);
        return o;
    }

    private static String randomHex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) s.append(String.format("%02x", RANDOM.nextInt(256)));
        return s.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- captcha image ----

    /** 5x7 glyphs of the captcha alphabet, rows top to bottom, '#' filled. */
    private static final Map<Character, String> GLYPHS = new HashMap<>();

    static {
        String[] g = {
            "A .###. #...# #...# ##### #...# #...# #...#",
            "C .###. #...# #.... #.... #.... #...# .###.",
            "D ####. #...# #...# #...# #...# #...# ####.",
            "E ##### #.... #.... ####. #.... #.... #####",
            "F ##### #.... #.... ####. #.... #.... #....",
            "H #...# #...# #...# ##### #...# #...# #...#",
            "K #...# #..#. #.#.. ##... #.#.. #..#. #...#",
            "L #.... #.... #.... #.... #.... #.... #####",
            "M #...# ##.## #.#.# #.#.# #...# #...# #...#",
            "N #...# #...# ##..# #.#.# #..## #...# #...#",
            "P ####. #...# #...# ####. #.... #.... #....",
            "R ####. #...# #...# ####. #.#.. #..#. #...#",
            "T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
            "U #...# #...# #...# #...# #...# #...# .###.",
            "V #...# #...# #...# #...# #...# .#.#. ..#..",
            "W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
            "X #...# #...# .#.#. ..#.. .#.#. #...# #...#",
            "Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
            "3 ##### ...#. ..#.. ...#. ....# #...# .###.",
            "4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.",
            "6 ..##. .#... #.... ####. #...# #...# .###.",
            "7 ##### ....# ...#. ..#.. .#... .#... .#...",
            "9 .###. #...# #...# .#### ....# ...#. .##..",
        };
        for (String s : g) GLYPHS.put(s.charAt(0), s.substring(2).replace(" ", ""));
    }

    /** Draws the answer as filled squares (no fonts needed), each character a little up or down. */
    private static byte[] captchaPng(String answer) throws IOException {
        int scale = 6, cell = 7 * scale, margin = 12;
        BufferedImage img = new BufferedImage(answer.length() * cell + 2 * margin - 2 * scale, 7 * scale + 2 * margin + 8,
                BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, 0xF2F2F2);
        }
        for (int i = 0; i < answer.length(); i++) {
            String glyph = GLYPHS.get(answer.charAt(i));
            int left = margin + i * cell, top = margin + RANDOM.nextInt(9);
            for (int k = 0; k < 35; k++) {
                if (glyph.charAt(k) != '#') continue;
                for (int x = 0; x < scale; x++) {
                    for (int y = 0; y < scale; y++) img.setRGB(left + k % 5 * scale + x, top + k / 5 * scale + y, 0x202060);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
