/*
 * Process-wide singleton that talks to the site's JSON interface. Public methods build a path and
 * parameters, connect sends the request, request reads the body as JSON, and private parse methods
 * turn listings into Post, Comment, Message and Subreddit models. login sets the session's cookie
 * and modhash and reset clears them; every later request carries them, and POST forms also carry
 * the modhash as uh. Failures are logged and become null or false, except that methods needing a
 * session throw NotLoggedInException first. fetchPostsSorted stores the sort order that later
 * fetchPosts calls page in, so call it before paging a new listing.
 */
package com.eltetor.redditswipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.eltetor.redditswipe.model.Account;
import com.eltetor.redditswipe.model.Captcha;
import com.eltetor.redditswipe.model.Comment;
import com.eltetor.redditswipe.model.Content;
import com.eltetor.redditswipe.model.Message;
import com.eltetor.redditswipe.model.MoreComments;
import com.eltetor.redditswipe.model.Post;
import com.eltetor.redditswipe.model.PostMetadata;
import com.eltetor.redditswipe.model.Subreddit;
import com.eltetor.redditswipe.utils.ClassNames;
import com.eltetor.redditswipe.utils.CredentialsStore;
import com.eltetor.redditswipe.utils.Logger;
import com.eltetor.redditswipe.utils.NotLoggedInException;
import com.eltetor.redditswipe.utils.SeenPostsTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's client of the site's web interface. The base address is read on every request from
 * the system property "reddit.url"; the session (cookie and modhash) is kept in memory only.
 */
public class DataFetcher {
    private static final String TAG = ClassNames.simpleNameOf(DataFetcher.class);
    /**
     * Created eagerly with the class, so getInstance needs no locking and never returns null.
     */
    private static final DataFetcher instance = new DataFetcher();

    /**
     * Null when logged out; isLoggedIn and checkLoggedIn test only this field. volatile so a login
     * on one thread is seen by requests on other threads.
     */
    private volatile String cookie;
    /**
     * Sent as X-Modhash and as the uh field of POSTs while a cookie is set; fetchNewCaptcha also
     * puts it into the Captcha.
     */
    private volatile String modhash;
    /** The order fetchPostsSorted was last asked for; fetchPosts pages on in it. */
    private volatile String lastSort = "hot";
    /**
     * Guarded by this object's lock; notification runs over a copy from copyListeners.
     */
    private final List<AuthListener> listeners = new ArrayList<>();

    /**
     * Supplies the prefix that prefixId puts in front of a bare id to form a fullname.
     */
    public enum ThingType {
        COMMENT("t1_"), LINK("t3_");

        private final String prefix;

        ThingType(String prefix) {
            this.prefix = prefix;
        }
    }

    private DataFetcher() {
    }

    public static DataFetcher getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return cookie != null;
    }

    public synchronized void addListener(AuthListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    /**
     * Snapshot taken under the lock, so a callback can add or remove listeners during notification
     * without a ConcurrentModificationException, and listener code runs without holding the lock.
     */
    private synchronized List<AuthListener> copyListeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * Logs in and keeps the session; stores the credentials only when remember is true. False on a
     * refused login or an error.
     */
    public boolean login(Context context, String user, String password, boolean remember) {
        try {
            JSONObject json = ((JSONObject) request("POST", "/api/login", "user", user, "passwd", password,
                    "rem", String.valueOf(remember), "api_type", "json")).getJSONObject("json");
            // A non-empty errors array returns false before the session is touched.
            if (json.getJSONArray("errors").length() > 0) {
                return false;
            }
            JSONObject data = json.getJSONObject("data");
            // Both fields are set before any listener runs, so onLogin callbacks already see
            // isLoggedIn as true.
            modhash = data.getString("modhash");
            cookie = data.getString("cookie");
        } catch (Exception e) {
            Logger.logError(TAG, "Login failed: " + e);
            return false;
        }
        // Credentials are saved and listeners told only after the try has succeeded; every failure
        // already returned false.
        if (remember) {
            CredentialsStore.saveCredentials(context, user, password);
        }
        for (AuthListener listener : copyListeners()) {
            listener.onLogin();
        }
        return true;
    }

    /**
     * Forgets the session and the stored credentials; makes no request.
     */
    public void reset(Context context) {
        // Clearing the cookie is what logs out: from here checkLoggedIn throws, and requests go
        // without session headers or uh.
        cookie = null;
        modhash = null;
        CredentialsStore.clearCredentials(context);
        for (AuthListener listener : copyListeners()) {
            listener.onLogout();
        }
    }

    /**
     * The first page of a subreddit ("front page" is the site's front page) in the given order;
     * a null or empty sort is hot. Null on failure.
     */
    public List fetchPostsSorted(Context context, String subreddit, String after, String sort) {
        // Example: "  New " becomes "new"; null or "   " becomes "hot". The stored value holds for
        // every later fetchPosts call.
        lastSort = sort == null || sort.trim().equals("") ? "hot" : sort.trim().toLowerCase();
        return fetchPosts(context, subreddit, after);
    }

    /**
     * The page after the token, in the order last asked for. Seen, visited and NSFW posts are
     * dropped as the settings say. Null on failure.
     */
    public List fetchPosts(Context context, String subreddit, String after) {
        // Examples with lastSort "top": subreddit "pics" gives /r/pics/top.json; null, blank or
        // "Front Page" in any case gives /top.json.
        String path = subreddit == null || subreddit.trim().equals("")
                || subreddit.equalsIgnoreCase("front page")
                ? "/" + lastSort + ".json" : "/r/" + subreddit.trim() + "/" + lastSort + ".json";
        try {
            // The first page sends no after parameter; later pages pass the token so the site
            // continues after it.
            JSONObject listing = (JSONObject) (after == null ? request("GET", path)
                    : request("GET", path, "after", after));
            ArrayList<Post> posts = new ArrayList<>();
            for (JSONObject link : children(listing, "t3")) {
                posts.add(parsePost(link));
            }
            // Filtering happens after parsing, so the returned list can hold fewer posts than the
            // page had, or none.
            SeenPostsTracker.getInstance(context).removeSeenPosts(context, posts);
            return posts;
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching posts of " + subreddit + ": " + e);
            return null;
        }
    }

    /**
     * The post with that id (bare or with its "t3_" prefix); null on failure.
     */
    public Post fetchPost(String postId) {
        try {
            // Example: "abc" and "t3_abc" both request /by_id/t3_abc.json; an empty listing
            // returns null.
            List<JSONObject> links = children(
                    (JSONObject) request("GET", "/by_id/" + prefixId(ThingType.LINK, postId) + ".json"), "t3");
            return links.isEmpty() ? null : parsePost(links.get(0));
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching post " + postId + ": " + e);
            return null;
        }
    }

    /**
     * A root Comment like the one a listing's Post holds, whose replies are the post's top-level
     * comments with their replies and "more" ids. Null on failure.
     */
    public Comment fetchComments(PostMetadata metadata) {
        try {
            // This endpoint answers with a JSON array of two listings: index 0 holds the post and
            // index 1 its comment tree.
            JSONArray both = (JSONArray) request("GET", "/comments/" + metadata.getId() + ".json");
            List<JSONObject> links = children(both.getJSONObject(0), "t3");
            // With no link in the first listing, an empty Comment serves as root so the comments
            // still have a parent.
            Comment root = links.isEmpty() ? new Comment() : parsePost(links.get(0)).getComment();
            // Every parsed comment gets the post id as its parentName; nested replies are added
            // recursively.
            addChildren(root, both.getJSONObject(1), metadata.getId());
            return root;
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching comments of " + metadata.getId() + ": " + e);
            return null;
        }
    }

    /**
     * The comments that a listing left out, as trees; the top ones are the replies of parent, and
     * are added to its replies so that a tree built again keeps them. Null on failure.
     */
    public List fetchMoreComments(String author, Comment parent, MoreComments more, String postId) {
        // Example: children ["a","b","c"] give "a,b,c"; an empty list sends an empty children
        // value.
        StringBuilder ids = new StringBuilder();
        for (String id : more.getChildren()) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(id);
        }
        try {
            JSONArray things = ((JSONObject) request("GET", "/api/morechildren.json", "api_type", "json",
                    "link_id", prefixId(ThingType.LINK, postId), "children", ids.toString()))
                    .getJSONObject("json").getJSONObject("data").getJSONArray("things");
            // First pass: every t1 is indexed by fullname (parseComment uses name as id), so the
            // second pass finds parents whatever their order in the answer.
            Map<String, Comment> byName = new HashMap<>();
            for (int i = 0; i < things.length(); i++) {
                JSONObject thing = things.getJSONObject(i);
                if ("t1".equals(thing.optString("kind"))) {
                    // bareId makes the parentName the bare post id even when postId came with t3_.
                    Comment comment = parseComment(thing.getJSONObject("data"), bareId(postId));
                    byName.put(comment.getId(), comment);
                }
            }
            // A thing whose parent is among the things goes under it; the others are the top ones.
            ArrayList<Comment> top = new ArrayList<>();
            for (int i = 0; i < things.length(); i++) {
                JSONObject thing = things.getJSONObject(i);
                JSONObject data = thing.getJSONObject("data");
                // Example: t1_a with parent t1_p and t1_b with parent t1_a: b is added under a,
                // and a, whose parent is not in the map, goes into top and under parent.
                Comment parentComment = byName.get(data.optString("parent_id"));
                if ("t1".equals(thing.optString("kind"))) {
                    Comment comment = byName.get(data.getString("name"));
                    if (parentComment != null) {
                        parentComment.addReply(comment);
                    } else {
                        top.add(comment);
                        parent.addReply(comment);
                    }
                } else if ("more".equals(thing.optString("kind")) && parentComment != null) {
                    setMore(parentComment, data);
                }
            }
            return top;
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching more comments: " + e);
            return null;
        }
    }

    /**
     * Logged in: the user's subscriptions; else the site's defaults. Null on failure.
     */
    public List fetchSubreddits() {
        try {
            // Both paths ask for up to 100 entries, and only this one page is read.
            JSONObject listing = (JSONObject) request("GET", isLoggedIn()
                    ? "/subreddits/mine/subscriber.json" : "/subreddits/default.json", "limit", "100");
            ArrayList<Subreddit> subreddits = new ArrayList<>();
            for (JSONObject data : children(listing, "t5")) {
                subreddits.add(parseSubreddit(data));
            }
            return subreddits;
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching subreddits: " + e);
            return null;
        }
    }

    /**
     * Null when there is no such subreddit, or on failure.
     */
    public Subreddit fetchSubredditInfo(String name) {
        try {
            // The name is trimmed, so " pics " asks for /r/pics/about.json; a null name throws
            // inside the try and returns null.
            JSONObject json = (JSONObject) request("GET", "/r/" + name.trim() + "/about.json");
            return parseSubreddit(json.getJSONObject("data"));
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching subreddit " + name + ": " + e);
            return null;
        }
    }

    public boolean setSubscribed(Subreddit subreddit, boolean subscribe) throws NotLoggedInException {
        // Throws before any request when logged out; only failures of the request itself become
        // false.
        checkLoggedIn();
        try {
            // Example: subscribe true sends action=sub with the subreddit's name as sr_name.
            request("POST", "/api/subscribe", "action", subscribe ? "sub" : "unsub",
                    "sr_name", subreddit.getName());
            return true;
        } catch (Exception e) {
            Logger.logError(TAG, "Error changing subscription: " + e);
            return false;
        }
    }

    public boolean vote(boolean up, String fullname) throws NotLoggedInException {
        checkLoggedIn();
        try {
            // dir is always 1 or -1.
            request("POST", "/api/vote", "id", fullname, "dir", up ? "1" : "-1");
            return true;
        } catch (Exception e) {
            Logger.logError(TAG, "Error voting: " + e);
            return false;
        }
    }

    /**
     * The fullname; an id that already has a prefix (such as a self post's text card, "t3_..."
     * shown as a comment) is returned as it is.
     */
    public String prefixId(ThingType type, String id) {
        // Any id shaped like t<digit>_ passes through unchanged. Examples: LINK and "abc" give
        // "t3_abc"; COMMENT and "t1_xyz" give "t1_xyz".
        return id.matches("t\\d_.*") ? id : type.prefix + id;
    }

    public boolean postComment(String parentFullname, String text) throws NotLoggedInException {
        checkLoggedIn();
        // Only a doubled comment prefix is cut: "t1_t1_x" becomes "t1_x", while "t3_x" and "t1_x"
        // pass unchanged.
        if (parentFullname.startsWith("t1_t1_")) {
            parentFullname = parentFullname.substring("t1_".length());
        }
        return postForm("/api/comment", "thing_id", parentFullname, "text", text, "api_type", "json");
    }

    /**
     * The user's page on the site.
     */
    public String getProfileUrl(String username) {
        // Uses the same base address as requests, so the reddit.url property also changes profile
        // links.
        return baseUrl() + "/user/" + username;
    }

    /**
     * Null when there is no such user, or on failure.
     */
    public Account fetchAccount(String username) {
        try {
            JSONObject data = ((JSONObject) request("GET", "/user/" + username + "/about.json"))
                    .getJSONObject("data");
            // Karma fields missing from the answer read as 0; a missing name throws and returns
            // null.
            return new Account(data.getString("name"), date(data), data.optLong("link_karma"),
                    data.optLong("comment_karma"));
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching account " + username + ": " + e);
            return null;
        }
    }

    public boolean hasUnreadMail() throws NotLoggedInException {
        checkLoggedIn();
        try {
            JSONObject data = ((JSONObject) request("GET", "/api/me.json")).optJSONObject("data");
            // A missing data object counts as no mail, as does a failed request.
            return data != null && data.optBoolean("has_mail");
        } catch (Exception e) {
            Logger.logError(TAG, "Error checking mail: " + e);
            return false;
        }
    }

    /**
     * The private messages of the inbox (Message); null on failure.
     */
    public List fetchMessages() throws NotLoggedInException {
        checkLoggedIn();
        try {
            ArrayList<Message> messages = new ArrayList<>();
            // Only t4 children are read, so other kinds in the inbox listing are skipped.
            for (JSONObject data : children((JSONObject) request("GET", "/message/messages.json"), "t4")) {
                messages.add(parseMessage(data));
            }
            return messages;
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching messages: " + e);
            return null;
        }
    }

    public boolean markMessageRead(String fullname) throws NotLoggedInException {
        checkLoggedIn();
        try {
            request("POST", "/api/read_message", "id", fullname);
            return true;
        } catch (Exception e) {
            Logger.logError(TAG, "Error marking message read: " + e);
            return false;
        }
    }

    /**
     * Replies to the user's posts and comments, each with parentName set to the id of the post it
     * is on (taken from its context, "/r/{sub}/comments/{linkid}/..."). Null on failure.
     */
    public List fetchCommentReplies() throws NotLoggedInException {
        checkLoggedIn();
        try {
            ArrayList<Comment> comments = new ArrayList<>();
            for (JSONObject data : children((JSONObject) request("GET", "/message/comments.json"), "t1")) {
                // Example: context "/r/pics/comments/abc/x/def" splits into ["", "r", "pics",
                // "comments", "abc", ...], so postId is "abc". Without a comments segment followed
                // by another segment, postId stays null.
                String[] parts = data.optString("context").split("/");
                String postId = null;
                for (int i = 0; i + 1 < parts.length; i++) {
                    if (parts[i].equals("comments")) {
                        postId = parts[i + 1];
                        break;
                    }
                }
                comments.add(parseComment(data, postId));
            }
            return comments;
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching comment replies: " + e);
            return null;
        }
    }

    /**
     * Sends with the session's modhash (the one the captcha was asked for with).
     */
    public boolean sendPrivateMessage(String to, String subject, String text, String captchaIden,
                                      String captchaAnswer, String modHash) throws NotLoggedInException {
        checkLoggedIn();
        // iden and captcha tie the answer to a captcha from fetchNewCaptcha; connect adds the
        // session modhash as uh, as for every logged-in POST.
        return postForm("/api/compose", "to", to, "subject", subject, "text", text, "iden", captchaIden,
                "captcha", captchaAnswer, "api_type", "json");
    }

    /**
     * A new captcha with the current modhash (null when logged out); null on failure.
     */
    public Captcha fetchNewCaptcha() {
        try {
            // Has no login check: logged out, connect adds no uh and the Captcha gets a null
            // modhash.
            JSONObject data = ((JSONObject) request("POST", "/api/new_captcha", "api_type", "json"))
                    .getJSONObject("json").getJSONObject("data");
            return new Captcha(data.getString("iden"), modhash);
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching captcha: " + e);
            return null;
        }
    }

    /**
     * The captcha's image; null on failure.
     */
    public Bitmap fetchCaptchaImage(String iden) {
        try {
            // Uses connect directly because the body is an image, not JSON; a status outside 2xx
            // throws and returns null.
            HttpURLConnection connection = connect("GET", "/captcha/" + iden + ".png");
            try {
                // decodeStream returns null for bytes it cannot decode, which also reaches the
                // caller as null; the connection is released only after decoding has read the
                // stream.
                return BitmapFactory.decodeStream(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.logError(TAG, "Error fetching captcha image: " + e);
            return null;
        }
    }

    /**
     * Submits a self post; true when the site reports no errors.
     */
    public boolean submitPost(String subreddit, String title, String text) throws NotLoggedInException {
        checkLoggedIn();
        return postForm("/api/submit", "sr", subreddit, "kind", "self", "title", title, "text", text,
                "api_type", "json");
    }

    // REQUESTS AND PARSING

    private static String baseUrl() {
        // Read on every call, so changing the property redirects the next request; the default
        // address applies when it is unset.
        return System.getProperty("reddit.url", "https://www.reddit.com");
    }

    private void checkLoggedIn() throws NotLoggedInException {
        if (!isLoggedIn()) {
            throw new NotLoggedInException();
        }
    }

    /**
     * Sends a request and returns the open connection once the answer is a success; params are
     * name, value pairs (the query of a GET, the form of a POST, which also gets uh when logged
     * in).
     */
    private HttpURLConnection connect(String method, String path, String... params) throws IOException {
        StringBuilder query = new StringBuilder();
        // Params are read in pairs: an odd trailing name is ignored and a null value is sent
        // empty. Example: ("after", "t3_x", "limit", "100") gives after=t3_x&limit=100.
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8"))
                 .append("=").append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
        }
        // Each volatile field is read once, so the form's uh and the headers of this request use
        // the values read here.
        String session = cookie;
        String hash = modhash;
        // uh is added only to POSTs with a session; GETs carry the session in headers only.
        if (method.equals("POST") && session != null) {
            query.append(query.length() > 0 ? "&" : "").append("uh=").append(URLEncoder.encode(hash, "UTF-8"));
        }
        boolean get = method.equals("GET");
        // A GET puts the query in the URL; any other method gets no query string and sends the
        // query as the body below.
        URL url = new URL(baseUrl() + path + (get && query.length() > 0 ? "?" + query : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // 30000 ms, that is 30 seconds, for connecting and for each read.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "android:com.eltetor.redditswipe:1.0");
        if (session != null) {
            connection.setRequestProperty("Cookie", "reddit_session=" + session);
            connection.setRequestProperty("X-Modhash", hash);
        }
        // The form body must be written before the status is read below.
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(query.toString().getBytes("UTF-8"));
            out.close();
        }
        // Any status outside 200..299 becomes an IOException, which the public methods catch, log
        // and turn into null or false.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException(method + " " + path + " answered " + code);
        }
        // The caller owns the open connection and must disconnect it, as request and
        // fetchCaptchaImage do in finally blocks.
        return connection;
    }

    /**
     * The answer's JSON: a JSONObject or a JSONArray.
     */
    private Object request(String method, String path, String... params) throws IOException, JSONException {
        HttpURLConnection connection = connect(method, path, params);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to end of stream in 8192-byte chunks so the whole body is in memory before
            // parsing.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // nextValue yields a JSONObject for a body starting with { and a JSONArray for [;
            // callers cast to the shape they expect, and a mismatch throws ClassCastException
            // inside their catch.
            return new JSONTokener(body.toString("UTF-8")).nextValue();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A POST answered with {"json":{"errors":[..]}}; true when there are no errors.
     */
    private boolean postForm(String path, String... params) {
        try {
            // A missing json or errors member throws, which also counts as failure.
            JSONObject json = ((JSONObject) request("POST", path, params)).getJSONObject("json");
            return json.getJSONArray("errors").length() == 0;
        } catch (Exception e) {
            Logger.logError(TAG, "Error posting to " + path + ": " + e);
            return false;
        }
    }

    /**
     * The data of a Listing's children of that kind.
     */
    private static List<JSONObject> children(JSONObject listing, String kind) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        // Listing shape: data.children is an array of {kind, data}; the kinds read here are t1,
        // t3, t4 and t5.
        JSONArray children = listing.getJSONObject("data").getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            // Children of other kinds, such as more, are skipped.
            if (kind.equals(child.optString("kind"))) {
                result.add(child.getJSONObject("data"));
            }
        }
        return result;
    }

    /**
     * A link as a Post: its metadata, its address as content, and a root Comment carrying the self
     * text (if any) and no replies.
     */
    private static Post parsePost(JSONObject data) throws JSONException {
        String id = data.getString("id");
        String selfText = string(data, "selftext");
        boolean selfPost = data.optBoolean("is_self");
        PostMetadata metadata = new PostMetadata(id, string(data, "title"), string(data, "subreddit"),
                string(data, "author"), data.optLong("ups"), data.optLong("downs"), date(data), selfText,
                selfPost, data.optBoolean("over_18"), data.optInt("num_comments"),
                string(data, "permalink"), data.optBoolean("archived"), data.optInt("gilded"),
                data.optBoolean("visited"));
        Comment root = new Comment();
        // Only self posts with non-empty text get a text card; link posts and empty self posts
        // keep the empty root.
        if (selfPost && selfText != null && !selfText.equals("")) {
            // The card's id is the post's fullname, which prefixId later keeps unchanged; its
            // parentName is the bare id.
            root = new Comment("t3_" + id, string(data, "author"), selfText, string(data, "subreddit"),
                    data.optLong("ups"), data.optLong("downs"), date(data),
                    Boolean.TRUE.equals(data.opt("likes")), data.optBoolean("saved"), id);
        }
        // The url becomes the content for self posts too.
        return new Post(metadata, new Content(string(data, "url")), root);
    }

    /**
     * A comment without its replies; its id is the fullname, its parentName the given post id.
     */
    private static Comment parseComment(JSONObject data, String postId) throws JSONException {
        // The fullname (such as t1_xyz) is the id, which is what fetchMoreComments keys parents
        // by.
        return new Comment(data.getString("name"), string(data, "author"), string(data, "body"),
                string(data, "subreddit"), data.optLong("ups"), data.optLong("downs"), date(data),
                Boolean.TRUE.equals(data.opt("likes")), data.optBoolean("saved"), postId);
    }

    /**
     * Adds a Listing's comments (with their replies) to parent, and its "more" ids if any.
     */
    private static void addChildren(Comment parent, JSONObject listing, String postId) throws JSONException {
        JSONArray children = listing.getJSONObject("data").getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            JSONObject data = child.getJSONObject("data");
            if ("t1".equals(child.optString("kind"))) {
                Comment comment = parseComment(data, postId);
                // Recursion happens only when replies is a JSON object; any other value leaves the
                // comment without replies.
                if (data.optJSONObject("replies") != null) {
                    addChildren(comment, data.getJSONObject("replies"), postId);
                }
                // Replies are attached before the comment joins its parent, so each subtree is
                // complete when added.
                parent.addReply(comment);
            } else if ("more".equals(child.optString("kind"))) {
                // The more ids are stored on this listing's parent, so fetchMoreComments can later
                // load the missing replies.
                setMore(parent, data);
            }
        }
    }

    private static void setMore(Comment parent, JSONObject data) throws JSONException {
        JSONArray ids = data.getJSONArray("children");
        ArrayList<String> children = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            children.add(ids.getString(i));
        }
        // An empty id list sets nothing, so the parent keeps whatever it had before.
        if (!children.isEmpty()) {
            parent.setMoreComments(new MoreComments(children));
        }
    }

    /**
     * A private message; its id is the fullname, its recipient the "dest" and unread the "new" flag.
     */
    private static Message parseMessage(JSONObject data) {
        // Missing text fields become null through string; unread is false when new is missing.
        return new Message(string(data, "author"), string(data, "subject"), date(data), string(data, "body"),
                string(data, "dest"), string(data, "name"), data.optBoolean("new"));
    }

    private static Subreddit parseSubreddit(JSONObject data) throws JSONException {
        return new Subreddit(data.getString("display_name"), data.getString("display_name"));
    }

    private static String bareId(String postId) {
        // Example: "t3_abc" gives "abc"; "abc" stays as it is.
        return postId.startsWith("t3_") ? postId.substring(3) : postId;
    }

    /**
     * A string value, or null when it is missing or JSON null.
     */
    private static String string(JSONObject data, String name) {
        // isNull is true both for an absent name and for JSON null, so neither becomes a string.
        return data.isNull(name) ? null : data.optString(name);
    }

    /**
     * created_utc (seconds) as a Date.
     */
    private static Date date(JSONObject data) {
        // Example: 1400000000.5 s gives 1400000000500 ms; a missing field gives 0, the epoch.
        return new Date((long) (data.optDouble("created_utc", 0) * 1000));
    }
}
