package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stub server: Chat and ReportUser endpoints. Stands in for the service's messaging: messages
 * between two members, each reader's unread counts, deleting a conversation for one side,
 * blocking and reporting members (a blocked pair's messages are refused), and the member's
 * answer to "receive Chinese messages?" (when no, the other side's messages in Chinese script
 * are left out).
 */
public class ChatApi {
    private static final int PAGE_SIZE = 20;

    private final StubServer mServer;

    /** When on, a member whose e-mail is not confirmed can't send (Chat/Add answers showPopUpType 5). */
    public boolean confirmedEmailToChat = false;

    static class Message {
        final long pkey;
        final Account from;
        final Account to;
        final String text;
        final String date;
        boolean read;
        boolean byUserBC;
        String actionURL = "";
        String actionText = "";

        Message(long pkey, Account from, Account to, String text, String date) {
            this.pkey = pkey;
            this.from = from;
            this.to = to;
            this.text = text;
            this.date = date;
        }
    }

    private final List<Message> mMessages = new ArrayList<>();
    private long mLastPkey = 0;
    private long mLastTime = 0;
    /** "a>b": messages up to this pkey are deleted for a in the conversation with b. */
    private final Map<String, Long> mDeletedUpTo = new HashMap<>();
    /** "a>b": a blocked b. */
    private final Set<String> mBlocks = new HashSet<>();
    /** "a>b": a reported b (reason key kept in mReportReasons). */
    private final Map<String, String> mReportReasons = new HashMap<>();
    /** "a>b": a has opened the conversation with b. */
    private final Set<String> mOpened = new HashSet<>();
    /** "a>b": a asked b to upload a photo. */
    private final Set<String> mAskedUploadPic = new HashSet<>();
    /** Answer to "receive Chinese messages?"; absent until the member answers. */
    private final Map<Account, Boolean> mReceiveChinese = new HashMap<>();

    ChatApi(StubServer server) {
        mServer = server;
        // Paths follow ChatRequest; ReportUser/* is inferred from the request class name, as the
        // other /api/<Controller>/<Action> requests are named.
        server.auth("Chat/MemberListing", this::memberListing);
        server.auth("Chat/Listing", this::listing);
        server.auth("Chat/LoadPreviousMsg", this::loadPreviousMsg);
        server.auth("Chat/Add", this::add);
        server.auth("Chat/RemoveMember", this::removeMember);
        server.auth("Chat/GetUnreadCount", this::getUnreadCount);
        server.auth("Chat/SaveReceiveChineseMessage", this::saveReceiveChineseMessage);
        server.auth("ReportUser/Add", this::reportUserAdd);
        server.auth("ReportUser/Remove", this::reportUserRemove);
    }

    // ===== for other areas =====

    /** A message as if sent through Chat/Add. */
    public void addMessage(Account from, Account to, String text) {
        store(from, to, text);
    }

    /** A greeting sent on from's behalf (shown to from as their greeting). */
    void addGreeting(Account from, Account to, String text) {
        store(from, to, text).byUserBC = true;
    }

    /** Messages to the member that they have not read. */
    public int unreadCount(Account account) {
        int count = 0;
        for (Message message : mMessages) {
            if (message.to == account && !message.read && visible(account, message)) {
                count++;
            }
        }
        return count;
    }

    /** The members whose messages to the account are unread, each once. */
    public List<Account> unreadSenders(Account account) {
        List<Account> senders = new ArrayList<>();
        for (Message message : mMessages) {
            if (message.to == account && !message.read && visible(account, message) && !senders.contains(message.from)) {
                senders.add(message.from);
            }
        }
        return senders;
    }

    /** Either blocked the other. */
    public boolean isBlocked(Account a, Account b) {
        return mBlocks.contains(pair(a, b)) || mBlocks.contains(pair(b, a));
    }

    // ===== state =====

    private static String pair(Account a, Account b) {
        return a.pkey + ">" + b.pkey;
    }

    private Message store(Account from, Account to, String text) {
        // Each message gets its own millisecond, so the dates the app pages by are distinct.
        long time = Math.max(System.currentTimeMillis(), mLastTime + 1);
        mLastTime = time;
        Message message = new Message(++mLastPkey, from, to, text,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time)));
        mMessages.add(message);
        return message;
    }

    private boolean visible(Account reader, Message message) {
        Account other = message.from == reader ? message.to : message.from;
        Long deletedUpTo = mDeletedUpTo.get(pair(reader, other));
        if (deletedUpTo != null && message.pkey <= deletedUpTo) {
            return false;
        }
        // Messages in Chinese script from the other side are left out once the reader said no.
        return message.from == reader || !Boolean.FALSE.equals(mReceiveChinese.get(reader)) || !isChinese(message.text);
    }

    private static boolean isChinese(String text) {
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /** The conversation of reader with other that reader sees, oldest first. */
    private List<Message> conversation(Account reader, Account other) {
        List<Message> list = new ArrayList<>();
        for (Message message : mMessages) {
            if (((message.from == reader && message.to == other) || (message.from == other && message.to == reader)) && visible(reader, message)) {
                list.add(message);
            }
        }
        return list;
    }

    /** Asked while the reader has not answered and the other side wrote in Chinese script. */
    private boolean askReceiveChinese(Account reader, Account other) {
        if (mReceiveChinese.containsKey(reader)) {
            return false;
        }
        for (Message message : mMessages) {
            if (message.to == reader && (other == null || message.from == other) && isChinese(message.text)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject chatJson(Account reader, Message message) throws JSONException {
        return new JSONObject()
                .put("pkey", String.valueOf(message.pkey))
                .put("message", message.text)
                .put("sender", message.from == reader ? 1 : 0)
                .put("date", message.date)
                .put("displayDate", message.date)
                .put("type", "text")
                .put("canSent", true)
                .put("isHide", false)
                .put("byUserBC", message.byUserBC)
                .put("actionURL", message.from == reader ? "" : message.actionURL)
                .put("actionText", message.from == reader ? "" : message.actionText);
    }

    private JSONArray chatArray(Account reader, List<Message> messages) throws JSONException {
        JSONArray array = new JSONArray();
        for (Message message : messages) {
            array.put(chatJson(reader, message));
            if (message.to == reader) {
                message.read = true;
            }
        }
        return array;
    }

    private Account partner(StubServer.Call call) {
        Account other = mServer.accounts.byKey(call.get("randomKey", ""));
        return other == call.account ? null : other;
    }

    private boolean likes(Account from, Account to) {
        YesNoApi yesNo = mServer.api(YesNoApi.class);
        return yesNo != null && yesNo.likes(from, to);
    }

    /** A member row of the chat lists: the member with the latest message of the conversation. */
    private JSONObject memberRow(Account reader, Account other) throws JSONException {
        List<Message> messages = conversation(reader, other);
        Message last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        int unread = 0;
        for (Message message : messages) {
            if (message.to == reader && !message.read) {
                unread++;
            }
        }
        JSONObject row = other.memberJson();
        row.put("message", last == null ? "" : last.text);
        row.put("type", "text");
        row.put("date", last == null ? "" : last.date);
        row.put("unReadEmail", unread);
        row.put("isTopMsg", "0");
        row.put("islikedRecord", likes(reader, other));
        row.put("islikedMe", likes(other, reader));
        // A match whose conversation the reader has not opened yet is new.
        row.put("isbothLikeUnread", likes(reader, other) && likes(other, reader) && !mOpened.contains(pair(reader, other)));
        row.put("isAskedUploadPic", mAskedUploadPic.contains(pair(reader, other)));
        row.put("isBlocked", mBlocks.contains(pair(reader, other)));
        return row;
    }

    // ===== endpoints =====

    /**
     * showType "4": matched members (both liked), with or without messages; otherwise the members
     * one has a conversation with, latest first. With randomKey: that member's row only. Members
     * one reported are left out. page 1, 2, ... of 20 ("" is 1).
     */
    private Object memberListing(StubServer.Call call) throws JSONException {
        Account me = call.account;
        List<Account> members = new ArrayList<>();
        Account only = call.get("randomKey") == null ? null : partner(call);
        for (Account other : mServer.accounts.all()) {
            if (other == me || mReportReasons.containsKey(pair(me, other))) {
                continue;
            }
            if (only != null) {
                if (other == only) {
                    members.add(other);
                }
            } else if (call.get("showType", "3").equals("4")) {
                if (likes(me, other) && likes(other, me)) {
                    members.add(other);
                }
            } else if (!conversation(me, other).isEmpty()) {
                members.add(other);
            }
        }
        final Map<Account, String> lastDate = new HashMap<>();
        for (Account other : members) {
            List<Message> messages = conversation(me, other);
            lastDate.put(other, messages.isEmpty() ? "" : messages.get(messages.size() - 1).date);
        }
        members.sort((a, b) -> lastDate.get(b).compareTo(lastDate.get(a)));

        int page = Math.max(1, call.getInt("page", 1));
        int from = Math.min(members.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(members.size(), from + PAGE_SIZE);
        JSONArray rows = new JSONArray();
        for (Account other : members.subList(from, to)) {
            rows.put(memberRow(me, other));
        }
        String firstShowTime = call.get("firstShowTime", "");
        if (firstShowTime.isEmpty()) {
            firstShowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        }
        return StubServer.ok("memberDatas", rows,
                "firstShowTime", firstShowTime,
                "lastPage", to >= members.size(),
                "showReceiveChineseMessageBox", askReceiveChinese(me, only));
    }

    /**
     * isGetLatest "false": the newest 20 messages; "true": those after date. Reading marks the
     * other side's messages read and the conversation opened.
     */
    private Object listing(StubServer.Call call) throws JSONException {
        Account me = call.account;
        Account other = partner(call);
        if (other == null) {
            return StubServer.fail("This member can't be found.");
        }
        mOpened.add(pair(me, other));
        List<Message> messages = conversation(me, other);
        List<Message> page;
        boolean lastPage;
        if (call.getBool("isGetLatest")) {
            String after = call.get("date", "");
            page = new ArrayList<>();
            for (Message message : messages) {
                if (message.date.compareTo(after) > 0) {
                    page.add(message);
                }
            }
            lastPage = true;
        } else {
            int from = Math.max(0, messages.size() - PAGE_SIZE);
            page = messages.subList(from, messages.size());
            lastPage = from == 0;
        }
        boolean blockedByMe = mBlocks.contains(pair(me, other));
        String tips = "";
        if (blockedByMe) {
            tips = "You blocked this member. Unblock them to chat again.";
        } else if (isBlocked(me, other)) {
            tips = "Messages can't be sent in this conversation.";
        }
        return StubServer.ok("chatDatas", chatArray(me, page),
                "lastPage", lastPage,
                "tips", tips,
                "canUseBlock", true,
                "isBlocked", blockedByMe,
                "showReceiveChineseMessageBox", askReceiveChinese(me, other),
                "showVIPAlert", false);
    }

    /** Up to 20 messages before lastMsgTime, oldest first. */
    private Object loadPreviousMsg(StubServer.Call call) throws JSONException {
        Account me = call.account;
        Account other = partner(call);
        if (other == null) {
            return StubServer.fail("This member can't be found.");
        }
        String before = call.get("lastMsgTime", "");
        List<Message> older = new ArrayList<>();
        for (Message message : conversation(me, other)) {
            if (message.date.compareTo(before) < 0) {
                older.add(message);
            }
        }
        int from = Math.max(0, older.size() - PAGE_SIZE);
        return StubServer.ok("chatDatas", chatArray(me, older.subList(from, older.size())),
                "lastPage", from == 0);
    }

    /** message, or SystemMsg "AskUploadPic": an invitation to upload a photo. */
    private Object add(StubServer.Call call) throws JSONException {
        Account me = call.account;
        Account other = partner(call);
        if (other == null) {
            return StubServer.fail("This member can't be found.");
        }
        if (isBlocked(me, other)) {
            return StubServer.fail("Messages can't be sent to this member.");
        }
        if (confirmedEmailToChat && !me.fields.optBoolean("emailConfirmed", false)) {
            return StubServer.fail("Please confirm your e-mail address to send messages.", "showPopUpType", 5);
        }
        String text = call.get("message", "").trim();
        if (text.isEmpty() && "AskUploadPic".equals(call.get("SystemMsg"))) {
            mAskedUploadPic.add(pair(me, other));
            Message message = store(me, other, me.name() + " would like to see your photo.");
            message.actionURL = "/photo";
            message.actionText = "Upload a photo";
        } else if (text.isEmpty()) {
            return StubServer.fail("Please enter a message.");
        } else {
            store(me, other, text);
        }
        return StubServer.ok("showVIPAlert", false, "cannotSentExcessMax", false);
    }

    /** userKey: the other member's pkey; their conversation is deleted for the caller only. */
    private Object removeMember(StubServer.Call call) throws JSONException {
        Account other = mServer.accounts.byKey(call.get("userKey", ""));
        if (other == null) {
            return StubServer.fail("This member can't be found.");
        }
        mDeletedUpTo.put(pair(call.account, other), mLastPkey);
        return StubServer.ok();
    }

    private Object getUnreadCount(StubServer.Call call) throws JSONException {
        return StubServer.ok("totalUnreadCount", unreadCount(call.account));
    }

    private Object saveReceiveChineseMessage(StubServer.Call call) throws JSONException {
        mReceiveChinese.put(call.account, call.getInt("option", 1) == 1);
        return StubServer.ok();
    }

    /** userKey: pkey; reasonKey "0" blocks, any other reason is a report (which blocks too). */
    private Object reportUserAdd(StubServer.Call call) throws JSONException {
        Account other = mServer.accounts.byKey(call.get("userKey", ""));
        if (other == null || other == call.account) {
            return StubServer.fail("This member can't be found.");
        }
        String reason = call.get("reasonKey", "0");
        mBlocks.add(pair(call.account, other));
        if (!reason.equals("0")) {
            mReportReasons.put(pair(call.account, other), reason);
        }
        return StubServer.ok();
    }

    private Object reportUserRemove(StubServer.Call call) throws JSONException {
        Account other = mServer.accounts.byKey(call.get("userKey", ""));
        if (other == null) {
            return StubServer.fail("This member can't be found.");
        }
        mBlocks.remove(pair(call.account, other));
        return StubServer.ok();
    }
}
