package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stub server: settings and help endpoints: account changes, language, FAQ, user comments, contact info.
 * (Manage/Edit, where the settings switches and notification intervals are saved, is ProfileApi's.)
 */
public class SettingsApi {
    private final StubServer mServer;

    /** Whether members may pick their display language (Manage/CheckCanChangeLanguage). */
    public boolean canChangeLanguage = true;
    /** Shortest new password Account/ChangePassword takes (as ChangePasswordActivity checks). */
    public static final int PASSWORD_MIN_LENGTH = 6;

    /** One comment sent through UserComment/Add. */
    public static class Comment {
        public final Account account;
        public final String text;

        Comment(Account account, String text) {
            this.account = account;
            this.text = text;
        }
    }

    public final List<Comment> comments = new ArrayList<>();

    /** The FAQ: categories, each {categoryID, category, questions: {pkey, question, answer}...}. */
    private static final String[][][] FAQ = {
            {{"1", "Account"},
                    {"1", "How do I change my email address?", "Open Settings and tap your email address. Enter the new address; we send a confirmation email to it, and you log in with the new address from then on."},
                    {"2", "I forgot my password. What can I do?", "Tap \"Forgot password\" on the login screen and enter your email address. We send you an email with a link to set a new password."},
                    {"7", "Why didn't I get the confirmation email?", "Check your spam or junk folder first. If the email is not there, make sure the address in Settings is right, then ask for a new confirmation email."}},
            {{"2", "VIP membership"},
                    {"3", "What do VIP members get?", "VIP members can read and send messages without limits, see everyone who visited their profile and see who said yes to them."},
                    {"4", "How do I cancel auto-renewal?", "Open Settings, then Payment records, and tap \"Cancel auto-renewal\". Your VIP access stays until the end of the period you paid for."}},
            {{"3", "Safety"},
                    {"5", "How do I block a member?", "Open the chat with the member, tap the menu and choose to block. Blocked members can no longer write to you."},
                    {"6", "What is the difference between closing and removing my account?", "A closed account is hidden from other members and can be opened again in Settings. A removed account is deleted for good."}},
    };

    /** Contact handles: the names ContactInfo/Edit posts, and the member fields they are kept in. */
    private static final String[][] CONTACT_FIELDS = {
            {"Facebook", "facebook"}, {"whatsApp", "whatsApp"}, {"weChat", "weChat"},
            {"line", "line"}, {"weibo", "weibo"}, {"instagram", "instagram"}};

    SettingsApi(StubServer server) {
        mServer = server;
        server.auth("Manage/CheckCanChangeLanguage", this::checkCanChangeLanguage);
        server.auth("Manage/ChangeDisplayCulture", this::changeDisplayCulture);
        server.auth("Account/ChangeEmail", this::changeEmail);
        server.auth("Account/ChangePassword", this::changePassword);
        server.auth("Account/Delete", this::delete);
        server.auth("FAQ/GetQuestion", this::getQuestion);
        server.auth("FAQ/GetAnswer", this::getAnswer);
        server.auth("UserComment/Add", this::addComment);
        server.auth("ContactInfo/Get", this::getContactInfo);
        server.auth("ContactInfo/Edit", this::editContactInfo);
    }

    private Object checkCanChangeLanguage(StubServer.Call call) throws JSONException {
        return StubServer.ok("hasRight", canChangeLanguage);
    }

    private Object changeDisplayCulture(StubServer.Call call) throws JSONException {
        String culture = call.get("displayCulture", "").trim();
        if (!canChangeLanguage) {
            return StubServer.fail("The display language cannot be changed.");
        }
        if (culture.isEmpty()) {
            return StubServer.fail("Please choose a language.");
        }
        call.account.fields.put("displayCulture", culture);
        return StubServer.ok();
    }

    /** A new e-mail: unconfirmed, and the reply hands out a new token (the old ones stop). */
    private Object changeEmail(StubServer.Call call) throws JSONException {
        String email = call.get("Email", "").trim();
        if (email.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return StubServer.fail("Please enter a valid email address.");
        }
        if (mServer.accounts.byEmail(email) != null) {
            return StubServer.fail("This email address is already registered.");
        }
        Account account = call.account;
        account.email = email;
        account.fields.put("emailConfirmed", false);
        mServer.accounts.expireAccessTokens(account);
        JSONObject reply = StubServer.ok();
        JSONObject resultDict = reply.getJSONObject("resultDict");
        JSONObject token = mServer.accounts.issueToken(account);
        for (String key : new String[]{"access_token", "token_type", "expires_in", "refresh_token"}) {
            resultDict.put(key, token.get(key));
        }
        resultDict.put("message", "Your email address is now " + email + ". We have sent a confirmation email to it.");
        return reply;
    }

    private Object changePassword(StubServer.Call call) throws JSONException {
        String oldPassword = call.get("oldPassword", "");
        String newPassword = call.get("newPassword", "");
        if (!call.account.password.equals(oldPassword)) {
            return StubServer.fail("The current password is not correct.");
        }
        if (newPassword.length() < PASSWORD_MIN_LENGTH) {
            return StubServer.fail("The new password needs at least " + PASSWORD_MIN_LENGTH + " characters.");
        }
        call.account.password = newPassword;
        return StubServer.envelope("1", "Your password has been changed.");
    }

    /** The account is gone: its tokens stop and it can no longer log in. */
    private Object delete(StubServer.Call call) throws JSONException {
        call.account.deleted = true;
        mServer.accounts.expireAccessTokens(call.account);
        return StubServer.envelope("1", "Your account has been removed.");
    }

    private Object getQuestion(StubServer.Call call) throws JSONException {
        JSONArray categories = new JSONArray();
        for (int c = 0; c < FAQ.length; c++) {
            JSONArray questions = new JSONArray();
            for (int q = 1; q < FAQ[c].length; q++) {
                questions.put(new JSONObject()
                        .put("pkey", FAQ[c][q][0])
                        .put("seq", String.valueOf(q))
                        .put("question", FAQ[c][q][1]));
            }
            categories.put(new JSONObject()
                    .put("categoryID", FAQ[c][0][0])
                    .put("category", FAQ[c][0][1])
                    .put("categorySeq", String.valueOf(c + 1))
                    .put("questions", questions));
        }
        return StubServer.ok("faqDatas", categories);
    }

    private Object getAnswer(StubServer.Call call) throws JSONException {
        String key = call.get("questionKey", "");
        for (String[][] category : FAQ) {
            for (int q = 1; q < category.length; q++) {
                if (category[q][0].equals(key)) {
                    return StubServer.ok("answer", category[q][2]);
                }
            }
        }
        return StubServer.fail("This question could not be found.");
    }

    private Object addComment(StubServer.Call call) throws JSONException {
        String text = call.get("Comment", "").trim();
        if (text.isEmpty()) {
            return StubServer.fail("Please write your comment.");
        }
        comments.add(new Comment(call.account, text));
        return StubServer.envelope("1", "Thank you for your feedback.");
    }

    /** Whether the member has saved any contact handle (MemberApi's web prompt asks). */
    public boolean hasContactInfo(Account account) {
        for (String[] field : CONTACT_FIELDS) {
            if (!account.fields.optString(field[1], "").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private Object getContactInfo(StubServer.Call call) throws JSONException {
        JSONObject contact = new JSONObject();
        for (String[] field : CONTACT_FIELDS) {
            contact.put(field[1], call.account.fields.optString(field[1], ""));
        }
        return StubServer.ok("contactData", contact);
    }

    /** Each handle posted is kept (an empty one clears it); one not posted stays as it was. */
    private Object editContactInfo(StubServer.Call call) throws JSONException {
        for (String[] field : CONTACT_FIELDS) {
            String value = call.get(field[0]);
            if (value != null) {
                call.account.fields.put(field[1], value.trim());
            }
        }
        return StubServer.envelope("1", "Your contact details have been saved.");
    }
}
