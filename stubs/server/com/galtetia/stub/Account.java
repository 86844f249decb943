package com.galtetia.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One member of the stub server. fields holds the member's data under the keys the app's
 * Member(JSONObject) reads (name, gender, birthday, displayLocation, photo, profile, ...).
 */
public class Account {
    public final String pkey;
    public final String randomKey;
    public String email;
    public String password;
    public boolean deleted;
    public final JSONObject fields = new JSONObject();

    Account(int number, String email, String password) {
        this.pkey = String.valueOf(number);
        this.randomKey = "r" + Integer.toHexString(number * 7919 + 4099);
        this.email = email;
        this.password = password;
    }

    public String name() {
        return fields.optString("name", "");
    }

    public String gender() {
        return fields.optString("gender", "");
    }

    public boolean isVip() {
        String expire = fields.optString("vipExpireDate", "");
        return !expire.isEmpty() && expire.compareTo(Accounts.today()) >= 0;
    }

    /** The member's text fields the app reads; each is sent, "" while unset. */
    private static final String[] TEXT_FIELDS = {"name", "gender", "displayLocation", "age", "height",
            "occupation", "profile", "photo", "vipExpireDate", "salary", "educationLevel", "personality",
            "language", "interest", "smoke", "religion", "loverCriteria", "ageFrom", "ageTo", "heightFrom",
            "heightTo", "birthday", "profileApproved", "nameApproved", "tempProfile", "tempName",
            "displayCulture", "country", "facebook", "whatsApp", "line", "weChat", "weibo", "instagram"};

    /** Star signs in the order of the year, from Capricorn, which a year begins in. */
    private static final String[] STAR_SIGNS = {"Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini",
            "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius"};
    /** For each month, the day the month's second sign begins on (January 20: Aquarius). */
    private static final int[] SECOND_SIGN_FROM = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

    /** The star sign of a "yyyy-MM-dd" birthday (a time after it is ignored); "" when there is none. */
    static String starSign(String birthday) {
        try {
            String[] date = birthday.trim().split(" ")[0].split("-");
            int month = Integer.parseInt(date[1]);
            int day = Integer.parseInt(date[2]);
            return STAR_SIGNS[(day >= SECOND_SIGN_FROM[month - 1] ? month : month - 1) % 12];
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The member as the app reads it: the text fields ("" while unset) and the other stored fields,
     * the star sign of the birthday as horoscope, and pkey, randomKey and email.
     */
    public JSONObject memberJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : TEXT_FIELDS) {
            json.put(key, "");
        }
        json.put("horoscope", starSign(fields.optString("birthday", "")));
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, fields.get(key));
        }
        json.put("pkey", pkey);
        json.put("randomKey", randomKey);
        json.put("email", email);
        return json;
    }
}
