package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stub server: member profiles (Member/GetProfile, Member/Get), Manage/Edit and the BookMark endpoints.
 *
 * Choice fields (displayLocation, height, occupation, ...) are posted by key. Manage/Edit keeps the
 * key under "<field>Key" and the display text under the field itself, because the app's view parser
 * Member(JSONObject) reads display text and its edit parser Member(JSONObject, true) reads keys under
 * the same field names. A multi-choice value is posted as "k1|k2" and shown as "label1, label2" (the
 * forms TypeSelectionActivity returns as typeKey and typeVal).
 */
public class ProfileApi {
    private final StubServer mServer;

    /** Choice lists: type name → (key → label), in the order they are offered. */
    private final Map<String, Map<String, String>> mSelections = new LinkedHashMap<>();
    /** Choice fields of a member → the type name of their list. */
    private final Map<String, String> mFieldTypes = new HashMap<>();
    /** While a member's profile lacks one of these, a sign-up or locked profile stays locked. */
    private static final String[] REQUIRED_FIELDS = {"displayLocation", "height", "occupation"};

    /** Bookmarks of each member (by pkey), oldest first, with the time each was added. */
    private final Map<String, List<Bookmark>> mBookmarks = new HashMap<>();
    private static final int BOOKMARK_PAGE_SIZE = 20;

    private static class Bookmark {
        final Account member;
        final String addedTime;

        Bookmark(Account member, String addedTime) {
            this.member = member;
            this.addedTime = addedTime;
        }
    }

    ProfileApi(StubServer server) {
        mServer = server;

        selection("displayLocation", "1", "City Centre", "2", "North District", "3", "South District", "4", "East District", "5", "West District");
        Map<String, String> heights = new LinkedHashMap<>();
        for (int cm = 140; cm <= 200; cm += 5) {
            heights.put(String.valueOf(cm), cm + " cm");
        }
        mSelections.put("height", heights);
        selection("occupation", "1", "Student", "2", "Engineering", "3", "Finance", "4", "Education", "5", "Healthcare", "6", "Arts and Media", "7", "Other");
        selection("salary", "1", "Below 10,000", "2", "10,000 - 20,000", "3", "20,000 - 40,000", "4", "Above 40,000");
        selection("educationLevel", "1", "Secondary", "2", "Diploma", "3", "Bachelor", "4", "Master", "5", "Doctorate");
        selection("religion", "1", "None", "2", "Buddhism", "3", "Christianity", "4", "Catholicism", "5", "Islam", "6", "Other");
        selection("smoke", "1", "Never", "2", "Sometimes", "3", "Often");
        selection("personality", "1", "Cheerful", "2", "Gentle", "3", "Humorous", "4", "Calm", "5", "Adventurous");
        selection("interest", "1", "Music", "2", "Films", "3", "Travel", "4", "Sports", "5", "Reading", "6", "Cooking");
        selection("language", "1", "Cantonese", "2", "Mandarin", "3", "English", "4", "Japanese", "5", "Korean");
        selection("lovercriteria", "1", "Kind", "2", "Honest", "3", "Humorous", "4", "Ambitious", "5", "Family-minded");
        Map<String, String> ages = new LinkedHashMap<>();
        for (int age = 18; age <= 70; age++) {
            ages.put(String.valueOf(age), String.valueOf(age));
        }
        mSelections.put("age", ages);

        for (String field : new String[]{"displayLocation", "height", "occupation", "salary", "educationLevel", "religion", "smoke", "personality", "interest", "language"}) {
            mFieldTypes.put(field, field);
        }
        mFieldTypes.put("loverCriteria", "lovercriteria");
        mFieldTypes.put("ageFrom", "age");
        mFieldTypes.put("ageTo", "age");
        mFieldTypes.put("heightFrom", "height");
        mFieldTypes.put("heightTo", "height");

        server.auth("Member/GetProfile", this::getProfile);
        server.auth("Member/Get", this::get);
        server.auth("Manage/Edit", this::edit);
        server.auth("BookMark/Add", this::addBookmark);
        server.auth("BookMark/Remove", this::removeBookmark);
        server.auth("BookMark/Listing", this::bookmarkListing);
    }

    private void selection(String type, String... keysAndLabels) {
        Map<String, String> list = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndLabels.length; i += 2) {
            list.put(keysAndLabels[i], keysAndLabels[i + 1]);
        }
        mSelections.put(type, list);
    }

    // ===== for the other areas =====

    /**
     * The profile choice lists in the flat form the app's after-login appTypeList.localizedSelection
     * carries: [{"type", "id", "description"}, ...].
     */
    public JSONArray localizedSelection() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Map<String, String>> type : mSelections.entrySet()) {
            for (Map.Entry<String, String> item : type.getValue().entrySet()) {
                array.put(new JSONObject().put("type", type.getKey()).put("id", item.getKey()).put("description", item.getValue()));
            }
        }
        return array;
    }

    /**
     * Stores one posted profile field on the account as Manage/Edit does ("[EMPTY]" clears it; a
     * choice field keeps its key(s) and its display text).
     */
    public void storeField(Account account, String name, String value) throws JSONException {
        if (value == null || value.equals("[EMPTY]")) {
            value = "";
        }
        String type = mFieldTypes.get(name);
        if (type != null) {
            account.fields.put(name + "Key", value);
            account.fields.put(name, label(type, value));
        } else {
            account.fields.put(name, value);
        }
    }

    /** Display text of "k1|k2" in the given list: "label1, label2" (unknown keys are skipped). */
    public String label(String type, String keys) {
        Map<String, String> list = mSelections.get(type);
        StringBuilder text = new StringBuilder();
        if (list == null || keys == null) {
            return "";
        }
        for (String key : keys.split("\\|")) {
            String label = list.get(key.trim());
            if (label != null) {
                text.append(text.length() == 0 ? "" : ", ").append(label);
            }
        }
        return text.toString();
    }

    /** Whether the member has all the fields a sign-up profile must have. */
    public boolean isProfileComplete(Account account) {
        for (String field : REQUIRED_FIELDS) {
            if (account.fields.optString(field, "").trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean isBookmarked(Account owner, Account member) {
        return find(owner, member) != null;
    }

    // ===== member data as the app parses it =====

    /** The member as `viewer` sees it (Member(JSONObject)): display text and the viewer's flags. */
    JSONObject viewJson(Account viewer, Account member) throws JSONException {
        JSONObject json = member.memberJson();
        json.put("islikedRecord", viewer != member && mServer.api(YesNoApi.class).likes(viewer, member));
        json.put("islikedMe", viewer != member && mServer.api(YesNoApi.class).likes(member, viewer));
        json.put("isBookmarkedRecord", isBookmarked(viewer, member));
        json.put("lockInEditProfile", member.fields.optBoolean("lockInEditProfile", false));
        return json;
    }

    /** One's own profile for the edit form (Member(JSONObject, true)): choice fields as keys. */
    JSONObject editJson(Account member) throws JSONException {
        JSONObject json = member.memberJson();
        for (String field : mFieldTypes.keySet()) {
            json.put(field, member.fields.optString(field + "Key", ""));
        }
        return json;
    }

    // ===== Member =====

    /**
     * Member/GetProfile (randomKey, isSignUp): memberProfileView.memberData, for oneself also
     * memberProfileEdit.memberData (the keys of the choice fields), latestBlog.blogData when the
     * member has a post, photoListing.photoDatas. Viewing another member leaves a browse record.
     * Opening one's own profile in the sign-up step locks the member into it until the required
     * fields are filled (Manage/Edit releases the lock).
     */
    private Object getProfile(StubServer.Call call) throws JSONException {
        Account member = mServer.accounts.byKey(call.get("randomKey", ""));
        if (member == null) {
            return StubServer.fail("This member could not be found.");
        }
        Account viewer = call.account;
        boolean self = member == viewer;
        if (self && call.getBool("isSignUp")) {
            member.fields.put("lockInEditProfile", !isProfileComplete(member));
        }

        List<Object> fields = new ArrayList<>();
        fields.add("memberProfileView");
        fields.add(new JSONObject().put("memberData", viewJson(viewer, member)));
        if (self) {
            fields.add("memberProfileEdit");
            fields.add(new JSONObject().put("memberData", editJson(member)));
        }
        JSONObject blog = mServer.api(BlogApi.class).latestBlog(member);
        if (blog != null) {
            fields.add("latestBlog");
            fields.add(new JSONObject().put("blogData", blog));
        }
        fields.add("photoListing");
        fields.add(new JSONObject().put("photoDatas", mServer.api(PhotoApi.class).photoDatas(member, self)));

        if (!self) {
            mServer.api(MemberApi.class).recordBrowse(viewer, member);
        }
        return StubServer.ok(fields.toArray());
    }

    /** Member/Get (randomKey, viewmode): memberData as shown (viewmode true) or, for oneself, the edit form. */
    private Object get(StubServer.Call call) throws JSONException {
        Account member = mServer.accounts.byKey(call.get("randomKey", ""));
        if (member == null) {
            return StubServer.fail("This member could not be found.");
        }
        boolean viewmode = call.get("viewmode") == null || call.getBool("viewmode");
        if (!viewmode && member != call.account) {
            return StubServer.fail("Only your own profile can be edited.");
        }
        return StubServer.ok("memberData", viewmode ? viewJson(call.account, member) : editJson(member));
    }

    // ===== Manage =====

    /** Manage/Edit: every posted field name → value is stored on the caller's account. */
    private Object edit(StubServer.Call call) throws JSONException {
        Account account = call.account;
        for (Map.Entry<String, String> param : call.params.entrySet()) {
            storeField(account, param.getKey(), param.getValue());
        }
        if (account.fields.optBoolean("lockInEditProfile", false) && isProfileComplete(account)) {
            account.fields.put("lockInEditProfile", false);
        }
        return StubServer.ok();
    }

    // ===== BookMark =====

    private Bookmark find(Account owner, Account member) {
        List<Bookmark> list = mBookmarks.get(owner.pkey);
        if (list != null) {
            for (Bookmark bookmark : list) {
                if (bookmark.member == member) {
                    return bookmark;
                }
            }
        }
        return null;
    }

    /** BookMark/Add (randomKey). */
    private Object addBookmark(StubServer.Call call) throws JSONException {
        Account member = mServer.accounts.byKey(call.get("randomKey", ""));
        if (member == null) {
            return StubServer.fail("This member could not be found.");
        }
        if (member == call.account) {
            return StubServer.fail("You cannot bookmark yourself.");
        }
        if (find(call.account, member) == null) {
            List<Bookmark> list = mBookmarks.get(call.account.pkey);
            if (list == null) {
                list = new ArrayList<>();
                mBookmarks.put(call.account.pkey, list);
            }
            list.add(new Bookmark(member, now()));
        }
        return StubServer.envelope("1", "Added to your bookmarks.");
    }

    /** BookMark/Remove (randomKey). */
    private Object removeBookmark(StubServer.Call call) throws JSONException {
        Account member = mServer.accounts.byKey(call.get("randomKey", ""));
        if (member == null) {
            return StubServer.fail("This member could not be found.");
        }
        Bookmark bookmark = find(call.account, member);
        if (bookmark != null) {
            mBookmarks.get(call.account.pkey).remove(bookmark);
        }
        return StubServer.envelope("1", "Removed from your bookmarks.");
    }

    /**
     * BookMark/Listing (firstShowTime, page): the newest bookmarks first, BOOKMARK_PAGE_SIZE a
     * page. The first page (page "") answers the time the listing was started as firstShowTime; later
     * pages post it back and list only bookmarks added up to then, so the pages do not shift.
     */
    private Object bookmarkListing(StubServer.Call call) throws JSONException {
        Account viewer = call.account;
        String firstShowTime = call.get("firstShowTime", "");
        if (firstShowTime.isEmpty()) {
            firstShowTime = now();
        }
        int page = Math.max(1, call.getInt("page", 1));

        List<Account> members = new ArrayList<>();
        List<Bookmark> list = mBookmarks.get(viewer.pkey);
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                Bookmark bookmark = list.get(i);
                if (bookmark.member.deleted || bookmark.addedTime.compareTo(firstShowTime) > 0
                        || mServer.api(ChatApi.class).isBlocked(viewer, bookmark.member)) {
                    continue;
                }
                members.add(bookmark.member);
            }
        }

        JSONArray memberDatas = new JSONArray();
        int from = (page - 1) * BOOKMARK_PAGE_SIZE;
        for (int i = from; i < members.size() && i < from + BOOKMARK_PAGE_SIZE; i++) {
            memberDatas.put(viewJson(viewer, members.get(i)));
        }
        return StubServer.ok("memberDatas", memberDatas,
                "firstShowTime", firstShowTime,
                "lastPage", from + BOOKMARK_PAGE_SIZE >= members.size(),
                "listingViewType", mServer.api(MemberApi.class).listingViewType(viewer));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
