package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stub server: Account endpoints: sign-up, external (Facebook/Apple) login, after-login, login
 * record, log off, password reset, e-mail confirmation.
 *
 * Facebook and Apple can't be asked here whether a sign-in token is real, or for the e-mail
 * behind it, so an external identity is the provider and the posted token: a new one has to name
 * its e-mail (and, for an e-mail that has a member, that member's password) before it is linked.
 * E-mails are not sent; the codes they would carry are kept here (confirmationCode, resetCode).
 */
public class AccountApi {
    private final StubServer mServer;
    /** "Provider:token" of each linked external sign-in and its member. */
    private final Map<String, Account> mExternalLogins = new HashMap<>();
    /** The e-mail an external sign-in named when it was asked for that member's password. */
    private final Map<String, String> mPendingEmails = new HashMap<>();
    private final Map<Account, String> mConfirmationCodes = new HashMap<>();
    private final Map<Account, String> mResetCodes = new HashMap<>();
    private final Map<Account, String> mDeviceTokens = new HashMap<>();

    AccountApi(StubServer server) {
        mServer = server;
        server.open("Account/SignUp", this::signUp);
        server.open("Account/ExternalLogin", this::externalLogin);
        server.auth("Account/AfterLogin", call -> new JSONObject().put("resultDict", afterLogin(call)));
        server.auth("Account/Login", call -> new JSONObject().put("resultDict", loginRecord(call.account)));
        server.auth("Account/LogOff", this::logOff);
        server.open("Account/ForgotPassword", this::forgotPassword);
        server.open("Account/ResetPassword", this::resetPassword);
        server.auth("Account/ResendEmailConfirmationCode", this::resendConfirmationCode);
        server.open("Account/ConfirmEmail", this::confirmEmail);
    }

    /** The code of the confirmation e-mail last sent to the member, or null. */
    public String confirmationCode(Account account) {
        return mConfirmationCodes.get(account);
    }

    /** The code of the password-reset e-mail last sent to the member, or null. */
    public String resetCode(Account account) {
        return mResetCodes.get(account);
    }

    /** Links a provider's sign-in token to the member, as an earlier sign-in with it did. */
    public void linkExternalLogin(String provider, String token, Account account) {
        mExternalLogins.put(provider + ":" + token, account);
    }

    /** The push token the member's device last posted (after-login), or null. */
    public String deviceToken(Account account) {
        return mDeviceTokens.get(account);
    }

    // ===== sign-up and logins =====

    private Object signUp(StubServer.Call call) throws JSONException {
        String email = call.get("email", "").trim();
        String password = call.get("password", "");
        if (!isEmail(email) || password.isEmpty()) {
            return StubServer.fail("Please enter an e-mail address and a password.");
        }
        Account account = mServer.accounts.create(email, password, call.get("displayName", ""), call.get("gender", ""), call.get("birthday", ""));
        if (account == null) {
            return StubServer.fail("This e-mail address is already registered.");
        }
        welcome(account);
        // No message: the app logs in with the same e-mail and password only then.
        return StubServer.ok();
    }

    /** A new member's culture and the code of the confirmation e-mail sent at sign-up. */
    private void welcome(Account account) throws JSONException {
        account.fields.put("displayCulture", mServer.culture);
        mConfirmationCodes.put(account, newCode());
    }

    /**
     * The replies' message and error texts are those the app's WebViewRequests turn into its login
     * statuses: "Invalid email address" (2, asks for an e-mail), error "Email is already
     * registered" (3, asks for that member's password), "Invalid password" (4) and "Invalid
     * Provider or External Access Token" (0); a reply with result "1" and the token is 1.
     */
    private Object externalLogin(StubServer.Call call) throws JSONException {
        String provider = call.get("Provider", "");
        String token = call.get("ExternalAccessToken", "");
        if (token.isEmpty() || !(provider.equals("Facebook") || provider.equals("Apple"))) {
            return StubServer.fail("Invalid Provider or External Access Token");
        }
        String identity = provider + ":" + token;
        Account account = mExternalLogins.get(identity);
        boolean created = false;
        if (account == null || account.deleted) {
            String email = call.get("email", mPendingEmails.get(identity));
            if (email == null || !isEmail(email.trim())) {
                return StubServer.fail("Invalid email address");
            }
            email = email.trim();
            account = mServer.accounts.byEmail(email);
            if (account != null) {
                // The app asks for the password and posts it without the e-mail.
                mPendingEmails.put(identity, email);
                String password = call.get("password");
                if (password == null) {
                    return StubServer.fail("", "error", "Email is already registered");
                }
                if (!account.password.equals(password)) {
                    return StubServer.fail("Invalid password");
                }
            } else {
                // A new member: the provider would tell the name; here it is the e-mail's name part.
                account = mServer.accounts.create(email, UUID.randomUUID().toString(), email.substring(0, email.indexOf('@')), "", "");
                welcome(account);
                created = true;
            }
            mPendingEmails.remove(identity);
            mExternalLogins.put(identity, account);
        }
        JSONObject reply = StubServer.ok("pkey", account.pkey, "reg", created);
        return withToken(reply, account);
    }

    /**
     * The resultDict of Account/AfterLogin for call.account: one section for each thing the app
     * sets up after a login ("action" names the web prompt's occasion: 3 login, 2 back to the app).
     */
    public JSONObject afterLogin(StubServer.Call call) throws JSONException {
        Account account = call.account;
        MemberApi members = mServer.api(MemberApi.class);
        JSONObject dailyPromote = members.dailyPromote(account);
        return new JSONObject()
                .put("result", "1")
                .put("message", "")
                .put("appStatus", appStatus())
                .put("getCulture", section().put("culture", culture(account)))
                .put("appLabelList", section())
                .put("appTypeList", appTypeList())
                .put("loginResult", loginRecord(account, dailyPromote))
                .put("showWebview", members.webPrompt(account))
                .put("showDailyPromote", dailyPromote)
                // Only its result is read (AccountHelper.updateOther); the badges load their
                // counts from each area's GetUnreadCount.
                .put("getUnreadCount", section())
                .put("updateUserDeviceToken", updateDeviceToken(account, call.get("deviceToken")));
    }

    /** Account/Login: the member's record as the app refreshes it. */
    private JSONObject loginRecord(Account account) throws JSONException {
        return loginRecord(account, mServer.api(MemberApi.class).dailyPromote(account));
    }

    private JSONObject loginRecord(Account account, JSONObject dailyPromote) throws JSONException {
        return section()
                .put("memberData", account.memberJson())
                .put("showDailyPromote", "1".equals(dailyPromote.optString("result")));
    }

    private Object logOff(StubServer.Call call) throws JSONException {
        mServer.accounts.logOff(call.account, call.get("refreshToken"));
        mDeviceTokens.remove(call.account);
        return StubServer.ok();
    }

    // ===== after-login sections =====

    private static JSONObject section() throws JSONException {
        return new JSONObject().put("result", "1").put("message", "");
    }

    /**
     * The server's status settings, as General/AppStatus answers them (with the block setting,
     * maintenance read as the text "true" / "false" the app compares, and the announcement image
     * as a full URL).
     */
    private JSONObject appStatus() throws JSONException {
        return mServer.api(GeneralApi.class).appStatusDict();
    }

    /** The member's own display culture, else the server's. */
    private String culture(Account account) {
        String culture = account.fields.optString("displayCulture", "");
        return culture.isEmpty() ? mServer.culture : culture;
    }

    private JSONObject updateDeviceToken(Account account, String deviceToken) throws JSONException {
        if (deviceToken == null || deviceToken.isEmpty() || deviceToken.equals("Null")) {
            return new JSONObject().put("result", "0").put("message", "No device token");
        }
        mDeviceTokens.put(account, deviceToken);
        return section();
    }

    /**
     * The option lists (flat entries {type, id, description}: the profile choices from ProfileApi,
     * which stores and labels profile fields by the same type names, then this class's own) and
     * the app's settings: timers in
     * seconds, retries, yes/no sending, notification prompts, the e-mail confirmation FAQ entry and
     * the contact addresses.
     */
    private JSONObject appTypeList() throws JSONException {
        JSONArray selection = mServer.api(ProfileApi.class).localizedSelection();
        for (Map.Entry<String, String[][]> type : SELECTIONS.entrySet()) {
            for (String[] option : type.getValue()) {
                selection.put(new JSONObject().put("type", type.getKey()).put("id", option[0]).put("description", option[1]));
            }
        }
        return section()
                .put("localizedSelection", selection)
                .put("timerInterval", new JSONObject()
                        .put("chatPage", "15")
                        .put("listingPage", "60")
                        .put("otherPage", "120")
                        .put("refreshListingData", "300")
                        .put("refreshListingDataManually", "10")
                        .put("updateLoginDetails", "1200"))
                .put("sendYesNoCondition", new JSONObject()
                        .put("yesNoSendInterval", "5")
                        .put("yesNoMaxInQueue", "5"))
                .put("retryData", new JSONObject()
                        .put("maxRetryCount", "2")
                        .put("getDataFailRetryInterval", "1")
                        .put("retryGetDataFailRetryInterval", "2"))
                .put("notificationAlert", new JSONObject()
                        .put("promptInterval", "86400")
                        .put("maxPromptNum", "3"))
                .put("emailConfirmFAQ", new JSONObject()
                        .put("question", "How do I confirm my e-mail address?")
                        .put("questionKey", "7"))
                .put("contactEmails", new JSONObject()
                        .put("support", "support@mail.service.example")
                        .put("admin", "admin@mail.service.example")
                        .put("marketing", "marketing@mail.service.example"))
                .put("appPreLoadPage", "");
    }

    /**
     * The selection lists the app's screens take from the after-login lists besides the profile
     * choices (ProfileApi's): the report reasons (id "0" is blocking, which the report list leaves
     * out), the notification intervals in minutes and the display languages (settings), and the
     * genders (the type sign-up passes to TypeSelectionActivity, which labels it itself).
     */
    private static final Map<String, String[][]> SELECTIONS = new LinkedHashMap<>();

    static {
        SELECTIONS.put("gender", new String[][]{{"male", "Male"}, {"female", "Female"}});
        SELECTIONS.put("reportuserreason", new String[][]{{"0", "Block this member"}, {"1", "Fake profile"}, {"2", "Harassment"}, {"3", "Inappropriate photos"}, {"4", "Spam or advertising"}, {"5", "Other"}});
        SELECTIONS.put("appnotifymsginterval", new String[][]{{"-1", "Never"}, {"0", "Immediately"}, {"60", "At most once an hour"}, {"1440", "At most once a day"}});
        SELECTIONS.put("displayCulture", new String[][]{{"en-US", "English"}, {"zh-TW", "Traditional Chinese"}});
    }

    // ===== password and e-mail confirmation =====

    private Object forgotPassword(StubServer.Call call) throws JSONException {
        Account account = mServer.accounts.byEmail(call.get("email", ""));
        if (account == null) {
            return StubServer.fail("No member has this e-mail address.");
        }
        mResetCodes.put(account, newCode());
        return StubServer.envelope("1", "We have sent an e-mail to " + account.email + " with a link to set a new password.");
    }

    /** "Email" is the member's e-mail or key (the e-mail links carry the key); "code" the e-mailed one. */
    private Object resetPassword(StubServer.Call call) throws JSONException {
        Account account = byEmailOrKey(call.get("Email", ""));
        String password = call.get("Password", "");
        if (account == null || call.get("code") == null || !call.get("code").equals(mResetCodes.get(account))) {
            return StubServer.fail("The link to set a new password is not valid any more.");
        }
        if (password.isEmpty()) {
            return StubServer.fail("Please enter a new password.");
        }
        account.password = password;
        mResetCodes.remove(account);
        return withToken(StubServer.envelope("1", "Your new password is set."), account);
    }

    /** A new confirmation code, to a new e-mail address when one is posted. */
    private Object resendConfirmationCode(StubServer.Call call) throws JSONException {
        Account account = call.account;
        String email = call.get("Email", "").trim();
        if (!email.isEmpty() && !email.equalsIgnoreCase(account.email)) {
            if (!isEmail(email)) {
                return StubServer.fail("Please enter a valid e-mail address.");
            }
            if (mServer.accounts.byEmail(email) != null) {
                return StubServer.fail("This e-mail address is already registered.");
            }
            account.email = email;
            account.fields.put("emailConfirmed", false);
        }
        mConfirmationCodes.put(account, newCode());
        return withToken(StubServer.envelope("1", "We have sent a confirmation e-mail to " + account.email + "."), account);
    }

    private Object confirmEmail(StubServer.Call call) throws JSONException {
        Account account = byEmailOrKey(call.get("Email", ""));
        if (account == null || call.get("code") == null || !call.get("code").equals(mConfirmationCodes.get(account))) {
            return StubServer.fail("The confirmation link is not valid any more.");
        }
        account.fields.put("emailConfirmed", true);
        mConfirmationCodes.remove(account);
        return withToken(StubServer.envelope("1", "Your e-mail address is confirmed."), account);
    }

    // ===== helpers =====

    private Account byEmailOrKey(String value) {
        Account account = mServer.accounts.byEmail(value);
        return account != null ? account : mServer.accounts.byKey(value);
    }

    /** The reply with a new token's fields added to its resultDict. */
    private JSONObject withToken(JSONObject reply, Account account) throws JSONException {
        JSONObject resultDict = reply.getJSONObject("resultDict");
        JSONObject token = mServer.accounts.issueToken(account);
        for (Iterator<String> keys = token.keys(); keys.hasNext(); ) {
            String key = keys.next();
            resultDict.put(key, token.get(key));
        }
        return reply;
    }

    private static boolean isEmail(String text) {
        return text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String newCode() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
