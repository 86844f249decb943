package com.galtetia.premium.content;

import com.galtetia.premium.framework.connection.ETKeyValuePairList;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's greeting (broadcast chat) setting: the message it sends, either a custom text or a
 * template picked from mTemplatesSelection, its approval, and where it is used (Yes/No likes,
 * broadcast). The text "null" in mTemplateKey and mApprovalStatus means none, as the server
 * sends a JSON null.
 */
public class UserBCChat {
    public String mCustomMessage = "";
    public String mTemplateKey = "null";
    /**
     * "true" approved, "false" rejected, "null" waiting for approval.
     */
    public String mApprovalStatus = "null";
    public boolean mAutoSelectFirstMsg = false;
    public boolean mUsedByYesNo = false;
    public boolean mUsedByUserBCChat = false;
    public boolean mNotShowSelectMessage = false;

    /**
     * The greeting templates, key to text in server order. The same for every member, so one list
     * is kept; GetTemplates replaces it.
     */
    public static ETKeyValuePairList mTemplatesSelection = new ETKeyValuePairList();

    public UserBCChat() {
    }

    public UserBCChat(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        // A JSON null custom message is kept as "", so it never reads as a text.
        mCustomMessage = jsonObject.isNull("customMessage") ? "" : jsonObject.optString("customMessage", "");
        mTemplateKey = jsonObject.optString("templateKey", "null");
        mApprovalStatus = jsonObject.optString("approvalStatus", "null");
        mAutoSelectFirstMsg = jsonObject.optBoolean("autoSelectFirstMsg", false);
        mUsedByYesNo = jsonObject.optBoolean("usedByYesNo", false);
        mUsedByUserBCChat = jsonObject.optBoolean("usedByUserBCChat", false);
        mNotShowSelectMessage = jsonObject.optBoolean("notShowSelectMessage", false);
    }

    /**
     * Reads a {"key": "text", ...} object into mTemplatesSelection, keeping its order.
     */
    public static void setTemplates(JSONObject templates) throws JSONException {
        ETKeyValuePairList list = new ETKeyValuePairList();
        if (templates != null) {
            for (Iterator<String> keys = templates.keys(); keys.hasNext(); ) {
                String key = keys.next();
                list.add(key, templates.getString(key));
            }
        }
        mTemplatesSelection = list;
    }
}
