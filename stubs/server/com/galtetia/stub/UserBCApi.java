package com.galtetia.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stub server: the greeting (UserBC) chat endpoints. Stands in for the service's greetings: each
 * member's greeting (a template, or an own message that waits for approval), whether it goes out
 * with each like (Yes/No) and as a broadcast, and the greeting popups. A greeting that is on for
 * Yes/No is delivered to the chat of each member one likes. Greetings are for VIP and female
 * members.
 */
public class UserBCApi {
    private final StubServer mServer;

    /** The templates, key to text, in the order they are offered. */
    public final Map<String, String> templates = new LinkedHashMap<>();

    static class Setting {
        String customMessage = "";
        /** null: no template. */
        String templateKey;
        /** null: waiting for approval (an own message only). */
        Boolean approved;
        boolean usedByYesNo;
        boolean usedByUserBCChat;
        /** Members liked while the greeting was off, who get it if the like popup sends it. */
        final List<Account> waiting = new ArrayList<>();
    }

    private final Map<Account, Setting> mSettings = new HashMap<>();
    /** "a>b": a's greeting reached b already. */
    private final Set<String> mDelivered = new HashSet<>();

    UserBCApi(StubServer server) {
        mServer = server;
        templates.put("1", "Hi! I liked your profile. Would you like to chat?");
        templates.put("2", "Hello! You seem like someone I'd enjoy talking to.");
        templates.put("3", "Hey there, how is your week going?");
        // Paths are inferred from the request class name and its methods, as the other
        // /api/<Controller>/<Action> requests are named (UserBCChatRequest is not in the code).
        server.auth("UserBCChat/GetSetting", this::getSetting);
        server.auth("UserBCChat/GetTemplates", this::getTemplates);
        server.auth("UserBCChat/UpdateDetail", this::updateDetail);
        server.auth("UserBCChat/FillContentPopUp", this::fillContentPopUp);
        server.auth("UserBCChat/CheckHasRight", this::checkHasRight);
    }

    // ===== for other areas and tests =====

    /** YesNoApi calls this on each yes: from's greeting goes to to's chat when it is on for Yes/No. */
    public void onYes(Account from, Account to) {
        if (!hasRight(from)) {
            return;
        }
        Setting setting = setting(from);
        if (setting.usedByYesNo && greeting(setting) != null) {
            deliver(from, to, greeting(setting));
        } else if (!setting.waiting.contains(to)) {
            setting.waiting.add(to);
        }
    }

    /**
     * The approval of a member's own message (as the service's staff would give it). Once approved
     * it goes out to the members liked while it waited, when it is on for Yes/No.
     */
    public void review(Account account, boolean approved) {
        Setting setting = setting(account);
        if (setting.templateKey == null && !setting.customMessage.isEmpty()) {
            setting.approved = approved;
            if (approved && setting.usedByYesNo) {
                deliverToWaiting(account, setting.customMessage);
            }
        }
    }

    /** When on, the daily promote reminds members who may greet but don't broadcast yet (showPopUpType 6). */
    public boolean promoteReminder = false;

    /** Whether the daily promote should remind the member of the greeting (MemberApi asks). */
    public boolean remindOnPromote(Account account) {
        return promoteReminder && hasRight(account) && !setting(account).usedByUserBCChat;
    }

    public boolean hasRight(Account account) {
        return account.isVip() || account.gender().equalsIgnoreCase("female");
    }

    // ===== state =====

    Setting setting(Account account) {
        Setting setting = mSettings.get(account);
        if (setting == null) {
            setting = new Setting();
            mSettings.put(account, setting);
        }
        return setting;
    }

    /** The text that goes out: the template, or the own message once approved; else null. */
    private String greeting(Setting setting) {
        if (setting.templateKey != null) {
            return templates.get(setting.templateKey);
        }
        if (!setting.customMessage.isEmpty() && Boolean.TRUE.equals(setting.approved)) {
            return setting.customMessage;
        }
        return null;
    }

    /** An own message that waits for approval. */
    private static boolean isPending(Setting setting) {
        return setting.templateKey == null && !setting.customMessage.isEmpty() && setting.approved == null;
    }

    private void deliverToWaiting(Account from, String text) {
        for (Account to : setting(from).waiting) {
            deliver(from, to, text);
        }
        setting(from).waiting.clear();
    }

    private void deliver(Account from, Account to, String text) {
        ChatApi chat = mServer.api(ChatApi.class);
        if (mDelivered.contains(from.pkey + ">" + to.pkey) || chat.isBlocked(from, to)) {
            return;
        }
        mDelivered.add(from.pkey + ">" + to.pkey);
        chat.addGreeting(from, to, text);
    }

    private Object settingReply(Account account, Object... more) throws JSONException {
        Setting setting = setting(account);
        boolean hasGreeting = greeting(setting) != null;
        Object[] fields = new Object[]{
                "customMessage", setting.customMessage,
                "templateKey", setting.templateKey == null ? JSONObject.NULL : setting.templateKey,
                "approvalStatus", setting.templateKey != null ? Boolean.TRUE : (setting.approved == null ? JSONObject.NULL : setting.approved),
                "usedByYesNo", setting.usedByYesNo,
                "usedByUserBCChat", setting.usedByUserBCChat,
                // A member with a greeting ready, or an own message waiting for approval, is not
                // asked to choose one again.
                "notShowSelectMessage", hasGreeting || isPending(setting),
                // Nothing chosen yet: the first template is offered.
                "autoSelectFirstMsg", setting.templateKey == null && setting.customMessage.isEmpty()};
        Object[] all = new Object[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return StubServer.ok(all);
    }

    // ===== endpoints =====

    private Object getSetting(StubServer.Call call) throws JSONException {
        return settingReply(call.account);
    }

    private Object getTemplates(StubServer.Call call) throws JSONException {
        JSONObject list = new JSONObject();
        for (Map.Entry<String, String> template : templates.entrySet()) {
            list.put(template.getKey(), template.getValue());
        }
        return StubServer.ok("templates", list);
    }

    /**
     * comeFrom "-1" (settings) stores both flags and the message as posted; a popup ("0" after a
     * like, "1" after payment, "2" promote) only turns posted flags on, and stores the message
     * with showSelectMessage: a template, or an own text (a changed text waits for approval
     * again). Sending from the like popup delivers the greeting to the members liked meanwhile.
     */
    private Object updateDetail(StubServer.Call call) throws JSONException {
        Account me = call.account;
        if (!hasRight(me)) {
            return StubServer.fail("Greetings are for VIP members.");
        }
        Setting setting = setting(me);
        String comeFrom = call.get("comeFrom", "-1");
        String customMessage = call.get("customMessage", "").trim();
        String templateKey = call.get("templateKey", "null");
        boolean hasTemplate = !templateKey.isEmpty() && !templateKey.equals("null");

        if (comeFrom.equals("-1") || call.getBool("showSelectMessage")) {
            if (hasTemplate) {
                if (!templates.containsKey(templateKey)) {
                    return StubServer.fail("This greeting can't be found.");
                }
                setting.templateKey = templateKey;
                setting.customMessage = "";
                setting.approved = null;
            } else {
                if (!customMessage.equals(setting.customMessage) || setting.templateKey != null) {
                    setting.approved = null;
                }
                setting.templateKey = null;
                setting.customMessage = customMessage;
            }
        }

        boolean usedByYesNo = call.getBool("usedByYesNo");
        boolean usedByUserBCChat = call.getBool("usedByUserBCChat");
        if (comeFrom.equals("-1")) {
            setting.usedByYesNo = usedByYesNo;
            setting.usedByUserBCChat = usedByUserBCChat;
        } else {
            setting.usedByYesNo |= usedByYesNo;
            setting.usedByUserBCChat |= usedByUserBCChat;
        }

        if (comeFrom.equals("0")) {
            String text = greeting(setting);
            if (usedByYesNo && text != null) {
                deliverToWaiting(me, text);
            } else if (!(usedByYesNo && isPending(setting))) {
                // Dismissed, the popup has answered for these likes. Sent with an own message that
                // waits for approval, they get it once it is approved (review).
                setting.waiting.clear();
            }
        }
        return StubServer.ok();
    }

    /** showPopUp: "0" when the greeting is not going out with likes yet, else while not broadcast. */
    private Object fillContentPopUp(StubServer.Call call) throws JSONException {
        Account me = call.account;
        Setting setting = setting(me);
        boolean show;
        if (call.get("comeFrom", "0").equals("0")) {
            show = hasRight(me) && !(setting.usedByYesNo && greeting(setting) != null);
        } else {
            show = hasRight(me) && !setting.usedByUserBCChat;
        }
        return settingReply(me, "showPopUp", show);
    }

    private Object checkHasRight(StubServer.Call call) throws JSONException {
        return StubServer.ok("hasRight", hasRight(call.account));
    }
}
