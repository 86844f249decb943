package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub server: the Yes/No card game endpoints (the app's content.YesNoRequest). Every answer a
 * member gives is kept; two yes answers between two members make a match. A non-VIP member may
 * give dailyLimit yes answers a day.
 *
 * The request class was missing too, so its paths are inferred from the naming of the existing
 * /api/<Controller>/<Action> requests (Member/Listing, Chat/Add, Chat/GetUnreadCount, ...): the
 * real server's paths are unknown.
 */
public class YesNoApi {
    private final StubServer mServer;

    /** Yes answers a non-VIP member may give a day. */
    public int dailyLimit = 20;
    /** Cards in one deck reply. */
    public int deckSize = 20;

    /** The app's BuildInType popup codes the answer replies carry in showPopUpType. */
    private static final int POPUP_USERBCCHAT = 6;
    private static final int POPUP_CHAT_RECOMMEND_BOX = 7;

    private static class Answer {
        final boolean yes;
        final String date;

        Answer(boolean yes, String date) {
            this.yes = yes;
            this.date = date;
        }
    }

    /** Answers by the answering member's pkey, then by the answered member's pkey. */
    private final Map<String, Map<String, Answer>> mAnswers = new HashMap<>();

    YesNoApi(StubServer server) {
        mServer = server;
        server.auth("YesNo/Listing", this::listing);
        server.auth("YesNo/Add", this::add);
        server.auth("YesNo/AddList", this::addList);
        server.auth("YesNo/CheckRight", this::checkRight);
        server.auth("YesNo/GetUnreadCount", this::unreadCountReply);
    }

    /** Whether from's latest answer to to is yes. */
    public boolean likes(Account from, Account to) {
        Answer answer = answer(from, to);
        return answer != null && answer.yes;
    }

    /** An answer as if from had sent it through YesNo/Add; true when it makes a match. */
    public boolean answer(Account from, Account to, boolean isYes) {
        return record(from, to, isYes);
    }

    /** Members who answered yes to the account and whom it has not answered yet. */
    public int unreadCount(Account account) {
        int count = 0;
        for (Account other : mServer.accounts.all()) {
            if (other != account && likes(other, account) && answer(account, other) == null) {
                count++;
            }
        }
        return count;
    }

    private Answer answer(Account from, Account to) {
        Map<String, Answer> answers = mAnswers.get(from.pkey);
        return answers == null ? null : answers.get(to.pkey);
    }

    /** Yes answers the account has given today. */
    private int yesToday(Account account) {
        int count = 0;
        Map<String, Answer> answers = mAnswers.get(account.pkey);
        if (answers != null) {
            String today = Accounts.today();
            for (Answer answer : answers.values()) {
                if (answer.yes && answer.date.equals(today)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Matches of the account made today: both answered yes, the later of the two today. */
    private int matchesToday(Account account) {
        int count = 0;
        String today = Accounts.today();
        for (Account other : mServer.accounts.all()) {
            Answer mine = answer(account, other);
            Answer theirs = answer(other, account);
            if (other != account && mine != null && mine.yes && theirs != null && theirs.yes
                    && (mine.date.compareTo(theirs.date) >= 0 ? mine.date : theirs.date).equals(today)) {
                count++;
            }
        }
        return count;
    }

    private boolean overLimit(Account account, int moreYes) {
        return !account.isVip() && yesToday(account) + moreYes > dailyLimit;
    }

    private String limitMessage() {
        return "You can answer yes to " + dailyLimit + " members a day. Upgrade to VIP to answer yes without a limit.";
    }

    /** Stores the answer; true when it makes a match. */
    private boolean record(Account from, Account to, boolean isYes) {
        Map<String, Answer> answers = mAnswers.get(from.pkey);
        if (answers == null) {
            answers = new HashMap<>();
            mAnswers.put(from.pkey, answers);
        }
        answers.put(to.pkey, new Answer(isYes, Accounts.today()));
        if (!isYes) {
            return false;
        }
        mServer.api(UserBCApi.class).onYes(from, to);
        return likes(to, from);
    }

    /** A match asks for the chat recommend popup, another yes for the greeting popup. */
    private static int popUpType(boolean anyMatch, boolean anyYes) {
        return anyMatch ? POPUP_CHAT_RECOMMEND_BOX : anyYes ? POPUP_USERBCCHAT : 0;
    }

    /**
     * The deck: members the caller has not answered, those who answered yes to the caller first.
     * Deactivated members and members blocked either way are left out, as in the member listing.
     */
    private Object listing(StubServer.Call call) throws JSONException {
        List<Account> replyCases = new ArrayList<>();
        List<Account> others = new ArrayList<>();
        for (Account other : mServer.accounts.all()) {
            if (other == call.account || answer(call.account, other) != null
                    || !mServer.api(MemberApi.class).isListedFor(call.account, other)) {
                continue;
            }
            (likes(other, call.account) ? replyCases : others).add(other);
        }
        replyCases.addAll(others);

        JSONArray memberDatas = new JSONArray();
        for (Account other : replyCases.subList(0, Math.min(deckSize, replyCases.size()))) {
            JSONObject member = other.memberJson();
            member.remove("email");
            member.put("isReplyCase", likes(other, call.account));
            member.put("islikedMe", likes(other, call.account));
            memberDatas.put(member);
        }
        return StubServer.ok("memberDatas", memberDatas);
    }

    /** One answer: pkey, isYes ("true"/"false"), fromYesNo. */
    private Object add(StubServer.Call call) throws JSONException {
        Account other = mServer.accounts.byKey(call.get("pkey", ""));
        if (other == null || other == call.account) {
            return StubServer.fail("This member is no longer available.");
        }
        boolean isYes = call.getBool("isYes");
        if (isYes && overLimit(call.account, 1)) {
            return StubServer.fail(limitMessage());
        }
        boolean matched = record(call.account, other, isYes);
        return StubServer.ok("isMatched", matched, "showPopUpType", popUpType(matched, isYes));
    }

    /**
     * A batch: comma lists pkey and isYes in the same order. It is taken or refused whole; members
     * who no longer exist are passed over.
     */
    private Object addList(StubServer.Call call) throws JSONException {
        String[] pkeys = call.get("pkey", "").split(",");
        String[] isYes = call.get("isYes", "").split(",");
        if (pkeys.length != isYes.length) {
            return StubServer.fail("The answers do not match the members.");
        }
        int yesCount = 0;
        for (String value : isYes) {
            if (value.trim().equalsIgnoreCase("true")) {
                yesCount++;
            }
        }
        if (yesCount > 0 && overLimit(call.account, yesCount)) {
            return StubServer.fail(limitMessage());
        }
        boolean anyMatch = false;
        boolean anyYes = false;
        for (int i = 0; i < pkeys.length; i++) {
            Account other = mServer.accounts.byKey(pkeys[i].trim());
            if (other == null || other == call.account) {
                continue;
            }
            boolean yes = isYes[i].trim().equalsIgnoreCase("true");
            anyYes |= yes;
            anyMatch |= record(call.account, other, yes);
        }
        return StubServer.ok("isMatched", anyMatch, "showPopUpType", popUpType(anyMatch, anyYes));
    }

    /** The daily right: today's yes count and the limit (-1: none, for VIP members). */
    private Object checkRight(StubServer.Call call) throws JSONException {
        boolean vip = call.account.isVip();
        return StubServer.ok(
                "numAlreadyClickToday", yesToday(call.account),
                "maxDailyLimitClickForNonVIP", vip ? -1 : dailyLimit,
                "becomeVIPToUseUnlimitedYesNo", vip ? "" : limitMessage());
    }

    /**
     * chatCount: today's new matches; unreadReplyCount: members who answered yes to the caller
     * and wait for an answer (the Yes/No badge); chatRecommendationFeatureCount: the stub has no
     * chat recommendation feature, so none; isShow: whether there is anything to show.
     */
    private Object unreadCountReply(StubServer.Call call) throws JSONException {
        int chatCount = matchesToday(call.account);
        int chatRecommendationFeatureCount = 0;
        return StubServer.ok(
                "chatCount", chatCount,
                "unreadReplyCount", unreadCount(call.account),
                "chatRecommendationFeatureCount", chatRecommendationFeatureCount,
                "isShow", chatCount + chatRecommendationFeatureCount > 0 ? 1 : 0);
    }
}
