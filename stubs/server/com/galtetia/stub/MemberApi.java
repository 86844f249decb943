package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stub server: the member listing, browse records, listing settings, daily promote, language and web prompt endpoints.
 * Stands in for the API server's Member/Listing, Member/ShowDailyPromote, BrowseRecord/*,
 * General/UpdateListingViewType, General/ShowWebview and Manage/EditLanguage. A profile view by
 * one member is a browse record for the other (recordBrowse, called by Member/GetProfile).
 */
public class MemberApi {
    /** Browse records a page of BrowseRecord/Listing holds. */
    static final int PAGE_SIZE = 20;
    /** How many browse records a member who is not VIP sees; the rest is teased. */
    static final int NON_VIP_BROWSE_RECORDS = 3;

    /** The latest profile view of one member by another. */
    static class BrowseRecord {
        final Account viewer;
        final Account viewed;
        long time;
        boolean read;

        BrowseRecord(Account viewer, Account viewed) {
            this.viewer = viewer;
            this.viewed = viewed;
        }
    }

    private final StubServer mServer;
    private final List<BrowseRecord> mBrowseRecords = new ArrayList<>();
    /** "0" list, "1" grid, as each member last chose. */
    private final Map<Account, String> mListingViewTypes = new HashMap<>();
    /** The unread browse records a member's last web prompt told of. */
    private final Map<Account, Integer> mPromptedUnread = new HashMap<>();
    private long mLastTime;

    /** A promotion image (a path under this server or a URL) with its links; shown by the daily promote (type 9) when set. */
    public String promoteImage = "";
    public final List<String> promoteLinks = new ArrayList<>();

    MemberApi(StubServer server) {
        mServer = server;
        server.auth("Member/Listing", this::listing);
        server.auth("General/UpdateListingViewType", this::updateListingViewType);
        server.auth("BrowseRecord/Listing", this::browseRecordListing);
        server.auth("BrowseRecord/UpdateReadFlag", this::updateReadFlag);
        server.auth("BrowseRecord/GetUnreadCount", this::getUnreadCount);
        server.auth("Member/ShowDailyPromote", this::showDailyPromote);
        server.auth("Manage/EditLanguage", this::editLanguage);
        // Posted with the token when the app holds one, else without.
        server.open("General/ShowWebview", this::showWebview);
    }

    // ===== for the other areas =====

    /** A profile view: the viewed member gets (or renews) an unread browse record of the viewer. */
    public void recordBrowse(Account viewer, Account viewed) {
        if (viewer == null || viewed == null || viewer == viewed) {
            return;
        }
        BrowseRecord record = find(viewer, viewed);
        if (record == null) {
            record = new BrowseRecord(viewer, viewed);
            mBrowseRecords.add(record);
        }
        record.time = now();
        record.read = false;
    }

    /** Members whose view of the account is unread. */
    public int unreadCount(Account account) {
        int count = 0;
        for (BrowseRecord record : recordsOf(account)) {
            if (!record.read) {
                count++;
            }
        }
        return count;
    }

    /** The list ("0") or grid ("1") layout the member chose, as listings reply it in listingViewType. */
    public String listingViewType(Account account) {
        String type = mListingViewTypes.get(account);
        return type == null ? "0" : type;
    }

    /**
     * The resultDict of Member/ShowDailyPromote: the first reminder that applies to the account, in
     * the showPopUpType numbers of the app's BuildInType: 5 e-mail not confirmed, 3 no photo, 4
     * no self-introduction, 8 no languages (memberDatas[0] is the member), 2 not VIP with unread
     * chat messages (memberDatas are their senders), 9 the promotion image when one is set; 0 when
     * nothing applies. Before all of these, 6 the greeting reminder when UserBCApi has it on.
     */
    public JSONObject dailyPromote(Account account) throws JSONException {
        JSONObject fields = account.fields;
        JSONArray memberDatas = new JSONArray();
        int type = 0;
        if (mServer.api(UserBCApi.class).remindOnPromote(account)) {
            type = 6;
        } else if (!fields.optBoolean("emailConfirmed", false)) {
            type = 5;
        } else if (fields.optString("photo", "").isEmpty()) {
            type = 3;
        } else if (!hasProfile(account)) {
            type = 4;
        } else if (fields.optString("language", "").isEmpty()) {
            type = 8;
            memberDatas.put(account.memberJson());
        } else if (!account.isVip() && !unreadSenders(account).isEmpty()) {
            type = 2;
            for (Account sender : unreadSenders(account)) {
                memberDatas.put(sender.memberJson());
            }
        } else if (!promoteImage.isEmpty()) {
            type = 9;
        }
        JSONObject resultDict = StubServer.ok("showPopUpType", type, "memberDatas", memberDatas).getJSONObject("resultDict");
        if (type == 9) {
            resultDict.put("image", promoteImage);
            resultDict.put("linkUrls", new JSONArray(promoteLinks));
            resultDict.put("forceUpdate", "");
        }
        return resultDict;
    }

    /**
     * The resultDict of General/ShowWebview for the account: when members viewed its profile since
     * it was last told, a page saying so with a link to its browse records (and, when not VIP, to
     * the VIP plans; while it has no contact info saved, to the contact info screen); result "0"
     * when there is nothing new to show.
     */
    public JSONObject webPrompt(Account account) throws JSONException {
        int unread = unreadCount(account);
        if (unread == 0) {
            mPromptedUnread.remove(account);
        }
        Integer prompted = mPromptedUnread.get(account);
        if (unread == 0 || (prompted != null && unread <= prompted)) {
            return StubServer.fail("").getJSONObject("resultDict");
        }
        mPromptedUnread.put(account, unread);

        String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1'></head><body>"
                + "<p>" + unread + (unread == 1 ? " member has" : " members have") + " viewed your profile.</p>"
                + "<p><a href='action://type=redirect&page=browserecordlisting'>See who</a></p>"
                + (account.isVip() ? "" : "<p><a href='action://type=redirect&page=becomevip'>Become a VIP</a></p>")
                + (mServer.api(SettingsApi.class).hasContactInfo(account) ? "" : "<p><a href='action://type=redirect&page=editcontact'>Add your contact details</a></p>")
                + "</body></html>";
        String url = "data:text/html;charset=utf-8;base64," + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
        return StubServer.ok("webViewTitle", "Who viewed you", "webViewURL", url).getJSONObject("resultDict");
    }

    // ===== endpoints =====

    /**
     * Type "ActiveMember": the other members, newest first; "HotMember": the most viewed first.
     * Deactivated members and members blocked either way are left out. One page.
     */
    private Object listing(StubServer.Call call) throws JSONException {
        Account caller = call.account;
        List<Account> members = new ArrayList<>();
        for (Account account : mServer.accounts.all()) {
            if (account == caller || !isListedFor(caller, account)) {
                continue;
            }
            members.add(account);
        }
        Comparator<Account> newestFirst = Comparator.comparingInt((Account a) -> Integer.parseInt(a.pkey)).reversed();
        if (call.get("Type", "").equalsIgnoreCase("HotMember")) {
            members.sort(Comparator.comparingInt((Account a) -> recordsOf(a).size()).reversed().thenComparing(newestFirst));
        } else {
            members.sort(newestFirst);
        }

        JSONArray memberDatas = new JSONArray();
        for (Account account : members) {
            memberDatas.put(listedMember(caller, account, false));
        }
        return StubServer.ok("memberDatas", memberDatas, "total", String.valueOf(members.size()),
                "firstShowTime", String.valueOf(now()), "lastPage", true,
                "listingViewType", listingViewType(caller));
    }

    private Object updateListingViewType(StubServer.Call call) throws JSONException {
        String viewType = call.get("viewType", "").trim();
        if (!viewType.equals("0") && !viewType.equals("1")) {
            return StubServer.fail("Unknown listing type.");
        }
        mListingViewTypes.put(call.account, viewType);
        return StubServer.ok();
    }

    /**
     * Who viewed the caller, latest first, in pages of PAGE_SIZE up to firstShowTime. The result
     * code tells the app what it may show: "1" all; for a member who is not VIP, "2" (no photo) and
     * "3" (no self-introduction) show none, and "4" shows the first three and the total.
     */
    private Object browseRecordListing(StubServer.Call call) throws JSONException {
        Account caller = call.account;
        long firstShowTime = parseLong(call.get("firstShowTime", ""), now());
        int page = Math.max(1, call.getInt("page", 1));

        List<BrowseRecord> records = new ArrayList<>();
        for (BrowseRecord record : recordsOf(caller)) {
            if (record.time <= firstShowTime && record.viewer.fields.optBoolean("accActive", true)) {
                records.add(record);
            }
        }
        records.sort(Comparator.comparingLong((BrowseRecord r) -> r.time).reversed());
        int total = records.size();

        String result = "1";
        String message = "";
        List<BrowseRecord> shown;
        boolean lastPage;
        if (!caller.isVip() && caller.fields.optString("photo", "").isEmpty()) {
            result = "2";
            message = "Upload a photo to see who viewed your profile.";
            shown = new ArrayList<>();
            lastPage = true;
        } else if (!caller.isVip() && !hasProfile(caller)) {
            result = "3";
            message = "Complete your profile to see who viewed it.";
            shown = new ArrayList<>();
            lastPage = true;
        } else if (!caller.isVip() && total > NON_VIP_BROWSE_RECORDS) {
            result = "4";
            shown = records.subList(0, NON_VIP_BROWSE_RECORDS);
            lastPage = true;
        } else {
            int from = Math.min((page - 1) * PAGE_SIZE, total);
            int to = Math.min(from + PAGE_SIZE, total);
            shown = records.subList(from, to);
            lastPage = to >= total;
        }

        JSONArray memberDatas = new JSONArray();
        for (BrowseRecord record : shown) {
            memberDatas.put(listedMember(caller, record.viewer, !record.read));
        }
        return StubServer.envelope(result, message, "memberDatas", memberDatas, "total", String.valueOf(total),
                "firstShowTime", String.valueOf(firstShowTime), "lastPage", lastPage,
                "listingViewType", listingViewType(caller));
    }

    /** pkey: the viewers read, as the app writes them: "[{'pkey':'a'},{'pkey':'b'}]". */
    private Object updateReadFlag(StubServer.Call call) throws JSONException {
        Matcher matcher = Pattern.compile("['\"]pkey['\"]\\s*:\\s*['\"]([^'\"]*)['\"]").matcher(call.get("pkey", ""));
        while (matcher.find()) {
            for (BrowseRecord record : recordsOf(call.account)) {
                if (record.viewer.pkey.equals(matcher.group(1))) {
                    record.read = true;
                }
            }
        }
        return StubServer.ok();
    }

    private Object getUnreadCount(StubServer.Call call) throws JSONException {
        return StubServer.ok("totalUnreadCount", unreadCount(call.account));
    }

    private Object showDailyPromote(StubServer.Call call) throws JSONException {
        return new JSONObject().put("resultDict", dailyPromote(call.account));
    }

    /** language: the chosen keys joined with "|", or "[EMPTY]". */
    private Object editLanguage(StubServer.Call call) throws JSONException {
        mServer.api(ProfileApi.class).storeField(call.account, "language", call.get("language", "").trim());
        return StubServer.ok();
    }

    private Object showWebview(StubServer.Call call) throws JSONException {
        if (call.account == null) {
            return StubServer.fail("");
        }
        return new JSONObject().put("resultDict", webPrompt(call.account));
    }

    // ===== helpers =====

    /** Whether the member may be shown to the caller: active, and not blocked either way. */
    public boolean isListedFor(Account caller, Account member) {
        return member.fields.optBoolean("accActive", true) && !mServer.api(ChatApi.class).isBlocked(caller, member);
    }

    /** A member as a listing shows it to the caller. */
    private JSONObject listedMember(Account caller, Account member, boolean unread) throws JSONException {
        JSONObject json = member.memberJson();
        json.remove("email");
        json.put("islikedRecord", mServer.api(YesNoApi.class).likes(caller, member));
        json.put("isUnreadRecord", unread);
        return json;
    }

    private List<Account> unreadSenders(Account account) {
        return mServer.api(ChatApi.class).unreadSenders(account);
    }

    private static boolean hasProfile(Account account) {
        return !account.fields.optString("profile", "").trim().isEmpty();
    }

    private List<BrowseRecord> recordsOf(Account viewed) {
        List<BrowseRecord> records = new ArrayList<>();
        for (BrowseRecord record : mBrowseRecords) {
            if (record.viewed == viewed && !record.viewer.deleted) {
                records.add(record);
            }
        }
        return records;
    }

    private BrowseRecord find(Account viewer, Account viewed) {
        for (BrowseRecord record : mBrowseRecords) {
            if (record.viewer == viewer && record.viewed == viewed) {
                return record;
            }
        }
        return null;
    }

    /** Milliseconds, each call later than the one before, so views keep their order. */
    private long now() {
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        return mLastTime;
    }

    private static long parseLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
