package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stub server: Blog and BlogLike endpoints. Stands in for the service's blog: text posts per
 * member, likes per post and member, and the author's notices of those likes with a read flag.
 *
 * Blog/NoticeListing, Blog/GetUnreadCount and BlogLike/UpdateReadFlag are the paths NoticeRequest
 * names. The app's BlogRequest and BlogLikeRequest were missing; their paths (Blog/Listing,
 * Blog/GetLatestBlog, Blog/Add, Blog/Remove, BlogLike/Listing, BlogLike/Add) and parameters are
 * inferred from the naming of the existing /api/Controller/Action requests.
 */
public class BlogApi {
    private final StubServer mServer;

    /** Rows per listing page. */
    public int pageSize = 20;
    /** When true, members whose "emailConfirmed" is false can't post or like (showPopUpType 5). */
    public boolean needConfirmedEmail = false;
    /** When above 0, a member who is not VIP can post this many posts a day (redirectActionType 1). */
    public int nonVipPostsPerDay = 0;

    private final List<Post> mPosts = new ArrayList<>();
    private int mSequence = 0;
    private int mNextKey = 1;

    static class Post {
        String key;
        Account author;
        String content;
        String createdDate;
        int sequence;
        final List<Like> likes = new ArrayList<>();
    }

    /** A like; for the post's author it is also a notice, keyed by the like's key. */
    static class Like {
        String key;
        Account member;
        Post post;
        String createdDate;
        int sequence;
        boolean read;
    }

    BlogApi(StubServer server) {
        mServer = server;
        server.auth("Blog/Listing", this::listing);
        server.auth("Blog/GetLatestBlog", this::getLatestBlog);
        server.auth("Blog/Add", this::add);
        server.auth("Blog/Remove", this::remove);
        server.auth("Blog/NoticeListing", this::noticeListing);
        server.auth("Blog/GetUnreadCount", this::getUnreadCount);
        server.auth("BlogLike/Listing", this::likeListing);
        server.auth("BlogLike/Add", this::likeAdd);
        server.auth("BlogLike/UpdateReadFlag", this::updateReadFlag);
    }

    // ===== for other areas =====

    /** Unread like notices on the account's posts. */
    public int unreadCount(Account account) {
        int count = 0;
        for (Like like : notices(account)) {
            if (!like.read) {
                count++;
            }
        }
        return count;
    }

    /** The account's posts. */
    public int postCount(Account account) {
        int count = 0;
        for (Post post : mPosts) {
            if (post.author == account) {
                count++;
            }
        }
        return count;
    }

    /** The blogData of the account's latest post, or null when it has none. */
    public JSONObject latestBlog(Account account) throws JSONException {
        for (int i = mPosts.size() - 1; i >= 0; i--) {
            if (mPosts.get(i).author == account) {
                return blogData(mPosts.get(i), account);
            }
        }
        return null;
    }

    /** A new post, as Blog/Add makes it; returns its key. */
    public String addPost(Account author, String content) {
        Post post = new Post();
        post.key = "b" + (mNextKey++);
        post.author = author;
        post.content = content;
        post.createdDate = now();
        post.sequence = ++mSequence;
        mPosts.add(post);
        return post.key;
    }

    /** The member's like of the post, as BlogLike/Add makes it; a second like changes nothing. */
    public void addLike(Account member, String postKey) {
        Post post = post(postKey);
        if (post != null && like(post, member) == null) {
            Like like = new Like();
            like.key = "n" + (mNextKey++);
            like.member = member;
            like.post = post;
            like.createdDate = now();
            like.sequence = ++mSequence;
            // Liking one's own post is no news to oneself.
            like.read = post.author == member;
            post.likes.add(like);
        }
    }

    // ===== Blog =====

    /**
     * randomKey (or pkey) picks one member's posts, none every member's; paged by page and
     * firstShowTime. Posts of a member the caller blocked (or who blocked the caller) are left out.
     */
    private Object listing(StubServer.Call call) throws JSONException {
        String memberKey = call.get("randomKey", "");
        Account member = memberKey.isEmpty() ? null : mServer.accounts.byKey(memberKey);
        if (!memberKey.isEmpty() && member == null) {
            return StubServer.fail("This member does not exist.");
        }
        // firstShowTime pins the list as it was at page 1, so new posts don't shift later pages.
        int page = Math.max(1, call.getInt("page", 1));
        int shownUpTo = page == 1 ? mSequence : call.getInt("firstShowTime", mSequence);
        List<Post> posts = new ArrayList<>();
        for (int i = mPosts.size() - 1; i >= 0; i--) {
            Post post = mPosts.get(i);
            if (post.sequence <= shownUpTo && !post.author.deleted && (member == null || post.author == member)
                    && !mServer.api(ChatApi.class).isBlocked(call.account, post.author)) {
                posts.add(post);
            }
        }
        JSONArray blogDatas = new JSONArray();
        int from = (page - 1) * pageSize;
        for (int i = from; i < Math.min(posts.size(), from + pageSize); i++) {
            blogDatas.put(blogData(posts.get(i), call.account));
        }
        return StubServer.ok("blogDatas", blogDatas, "firstShowTime", String.valueOf(shownUpTo),
                "lastPage", from + pageSize >= posts.size());
    }

    private Object getLatestBlog(StubServer.Call call) throws JSONException {
        Account member = mServer.accounts.byKey(call.get("randomKey", ""));
        if (member == null) {
            return StubServer.fail("This member does not exist.");
        }
        JSONObject blogData = latestBlog(member);
        return blogData == null ? StubServer.ok() : StubServer.ok("blogData", blogData);
    }

    private Object add(StubServer.Call call) throws JSONException {
        String content = call.get("content", "").trim();
        if (content.isEmpty()) {
            return StubServer.fail("Please write something first.");
        }
        if (needsEmailConfirmation(call.account)) {
            return StubServer.fail("Please confirm your e-mail address before posting.", "showPopUpType", 5);
        }
        if (nonVipPostsPerDay > 0 && !call.account.isVip() && postsToday(call.account) >= nonVipPostsPerDay) {
            return StubServer.fail("Become a VIP member to post more today.", "redirectActionType", 1);
        }
        addPost(call.account, content);
        return StubServer.envelope("1", "Your post has been published.");
    }

    private Object remove(StubServer.Call call) throws JSONException {
        Post post = post(call.get("blogPkey", ""));
        if (post == null || post.author != call.account) {
            return StubServer.fail("This post does not exist.");
        }
        mPosts.remove(post);
        return StubServer.envelope("1", "The post has been deleted.");
    }

    // ===== notices =====

    private Object noticeListing(StubServer.Call call) throws JSONException {
        int page = Math.max(1, call.getInt("page", 1));
        int shownUpTo = page == 1 ? mSequence : call.getInt("firstShowTime", mSequence);
        List<Like> notices = new ArrayList<>();
        for (Like like : notices(call.account)) {
            if (like.sequence <= shownUpTo) {
                notices.add(like);
            }
        }
        JSONArray blogNoticeDatas = new JSONArray();
        int from = (page - 1) * pageSize;
        for (int i = from; i < Math.min(notices.size(), from + pageSize); i++) {
            Like like = notices.get(i);
            JSONObject notice = author(like.member);
            notice.put("pkey", like.key);
            notice.put("readflag", like.read);
            notice.put("description", like.post.content);
            notice.put("createdDate", like.createdDate);
            blogNoticeDatas.put(notice);
        }
        return StubServer.ok("blogNoticeDatas", blogNoticeDatas, "firstShowTime", String.valueOf(shownUpTo),
                "lastPage", from + pageSize >= notices.size());
    }

    private Object getUnreadCount(StubServer.Call call) throws JSONException {
        return StubServer.ok("totalUnreadNoticeCount", unreadCount(call.account));
    }

    /** pkey: a list such as [{'pkey':'a'},{'pkey':'b'}] of the caller's notices now read. */
    private Object updateReadFlag(StubServer.Call call) throws JSONException {
        JSONArray keys = new JSONArray(call.get("pkey", "[]"));
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.getJSONObject(i).optString("pkey");
            for (Like like : notices(call.account)) {
                if (like.key.equals(key)) {
                    like.read = true;
                }
            }
        }
        return StubServer.ok();
    }

    // ===== BlogLike =====

    /** The members who liked a post, newest first, as the app's Member(JSONObject) reads them. */
    private Object likeListing(StubServer.Call call) throws JSONException {
        Post post = post(call.get("blogPkey", ""));
        if (post == null) {
            return StubServer.fail("This post does not exist.");
        }
        int page = Math.max(1, call.getInt("page", 1));
        List<Like> likes = new ArrayList<>();
        for (int i = post.likes.size() - 1; i >= 0; i--) {
            if (!post.likes.get(i).member.deleted) {
                likes.add(post.likes.get(i));
            }
        }
        JSONArray memberDatas = new JSONArray();
        int from = (page - 1) * pageSize;
        for (int i = from; i < Math.min(likes.size(), from + pageSize); i++) {
            Account member = likes.get(i).member;
            JSONObject json = member.memberJson();
            json.put("islikedRecord", mServer.api(YesNoApi.class).likes(call.account, member));
            memberDatas.put(json);
        }
        return StubServer.ok("memberDatas", memberDatas, "lastPage", from + pageSize >= likes.size());
    }

    /** likeType 1 likes the post blogPkey; a second like of the same post changes nothing. */
    private Object likeAdd(StubServer.Call call) throws JSONException {
        Post post = post(call.get("blogPkey", ""));
        if (post == null) {
            return StubServer.fail("This post does not exist.");
        }
        if (call.getInt("likeType", 0) != 1) {
            return StubServer.fail("Unknown like type.");
        }
        if (needsEmailConfirmation(call.account)) {
            return StubServer.fail("Please confirm your e-mail address before liking posts.", "showPopUpType", 5);
        }
        addLike(call.account, post.key);
        return StubServer.ok();
    }

    // ===== helpers =====

    private Post post(String key) {
        for (Post post : mPosts) {
            if (post.key.equals(key) && !post.author.deleted) {
                return post;
            }
        }
        return null;
    }

    private static Like like(Post post, Account member) {
        for (Like like : post.likes) {
            if (like.member == member) {
                return like;
            }
        }
        return null;
    }

    /** Likes by other members on the account's posts, newest first. */
    private List<Like> notices(Account account) {
        List<Like> notices = new ArrayList<>();
        for (Post post : mPosts) {
            if (post.author != account) {
                continue;
            }
            for (Like like : post.likes) {
                if (like.member != account && !like.member.deleted) {
                    notices.add(like);
                }
            }
        }
        notices.sort((a, b) -> b.sequence - a.sequence);
        return notices;
    }

    private boolean needsEmailConfirmation(Account account) {
        return needConfirmedEmail && !account.fields.optBoolean("emailConfirmed", false);
    }

    private int postsToday(Account account) {
        int count = 0;
        for (Post post : mPosts) {
            if (post.author == account && post.createdDate.startsWith(Accounts.today())) {
                count++;
            }
        }
        return count;
    }

    /** The author part of a post or notice, under the keys the app's Blog and Notice read. */
    private static JSONObject author(Account member) throws JSONException {
        return new JSONObject()
                .put("userPkey", member.pkey)
                .put("randomKey", member.randomKey)
                .put("name", member.name())
                .put("gender", member.gender())
                .put("age", member.fields.optString("age", ""))
                .put("photo", member.fields.optString("photo", ""));
    }

    private static JSONObject blogData(Post post, Account viewer) throws JSONException {
        return author(post.author)
                .put("pkey", post.key)
                .put("content", post.content)
                .put("createdDate", post.createdDate)
                .put("likeNum", String.valueOf(post.likes.size()))
                .put("userLiked", like(post, viewer) != null ? "1" : "0");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }
}
