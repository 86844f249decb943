package com.galtetia.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The stub server's members, their bearer tokens and their stored photo files. POST /api/Login
 * issues tokens OAuth-style: grant_type "password" (username, password) or "refresh_token".
 */
public class Accounts {
    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Account> mAccessTokens = new HashMap<>();
    private final Map<String, Account> mRefreshTokens = new HashMap<>();
    private final Map<String, byte[]> mPhotoFiles = new HashMap<>();
    /** Lifetime of an issued access token, in seconds. */
    public int tokenLifetimeSeconds = 86400;

    Accounts(StubServer server) {
        server.open("Login", this::login);
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public List<Account> all() {
        List<Account> list = new ArrayList<>();
        for (Account account : mAccounts) {
            if (!account.deleted) {
                list.add(account);
            }
        }
        return list;
    }

    public Account byEmail(String email) {
        for (Account account : all()) {
            if (account.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return account;
            }
        }
        return null;
    }

    /** By pkey or randomKey, as the app posts either. */
    public Account byKey(String key) {
        for (Account account : all()) {
            if (account.pkey.equals(key) || account.randomKey.equals(key)) {
                return account;
            }
        }
        return null;
    }

    /** A new member; null when the e-mail is taken. */
    public Account create(String email, String password, String name, String gender, String birthday) throws JSONException {
        if (byEmail(email) != null) {
            return null;
        }
        Account account = new Account(mAccounts.size() + 1, email.trim(), password);
        account.fields.put("name", name);
        account.fields.put("gender", gender);
        account.fields.put("birthday", birthday == null ? "" : birthday);
        account.fields.put("age", age(birthday));
        account.fields.put("photo", "");
        account.fields.put("accActive", true);
        account.fields.put("emailConfirmed", false);
        account.fields.put("photoShowToPublic", true);
        mAccounts.add(account);
        return account;
    }

    static String age(String birthday) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday.trim().split(" ")[0]);
            return String.valueOf((int) ((System.currentTimeMillis() - date.getTime()) / (365.2425 * 24 * 3600 * 1000)));
        } catch (Exception e) {
            return "";
        }
    }

    /** The account of an "Authorization: bearer ..." header, or null. */
    public Account byAuthorization(String header) {
        if (header == null || !header.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
            return null;
        }
        Account account = mAccessTokens.get(header.substring(7).trim());
        return account == null || account.deleted ? null : account;
    }

    /** OAuth-style token fields for the account (also used by replies that hand out a token). */
    public JSONObject issueToken(Account account) throws JSONException {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        mAccessTokens.put(access, account);
        mRefreshTokens.put(refresh, account);
        return new JSONObject()
                .put("access_token", access)
                .put("token_type", "bearer")
                .put("expires_in", String.valueOf(tokenLifetimeSeconds))
                .put("refresh_token", refresh);
    }

    /** Every access token of the account stops working (its refresh tokens still do). */
    public void expireAccessTokens(Account account) {
        mAccessTokens.values().removeIf(a -> a == account);
    }

    /** Logging off drops the refresh token and the account's access tokens. */
    public void logOff(Account account, String refreshToken) {
        if (refreshToken != null) {
            mRefreshTokens.remove(refreshToken);
        }
        expireAccessTokens(account);
    }

    private Object login(StubServer.Call call) throws JSONException {
        String grant = call.get("grant_type", "");
        Account account = null;
        if (grant.equals("password")) {
            account = byEmail(call.get("username"));
            if (account == null || !account.password.equals(call.get("password"))) {
                return invalidGrant("The e-mail or password is incorrect.");
            }
        } else if (grant.equals("refresh_token")) {
            account = mRefreshTokens.remove(call.get("refresh_token", ""));
            if (account == null || account.deleted) {
                return invalidGrant("The refresh token is invalid.");
            }
        } else {
            return new StubServer.Status(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
        return issueToken(account);
    }

    private static StubServer.Status invalidGrant(String description) throws JSONException {
        return new StubServer.Status(400, new JSONObject().put("error", "invalid_grant").put("error_description", description));
    }

    // ===== photo files, served under /photos/ =====

    /** Keeps the bytes and gives the relative path the app loads them from (under Server_App). */
    public String storePhoto(byte[] data) {
        String name = (mPhotoFiles.size() + 1) + ".jpg";
        mPhotoFiles.put(name, data);
        return "photos/" + name;
    }

    /** New bytes behind a path that storePhoto gave. */
    public void replacePhoto(String path, byte[] data) {
        mPhotoFiles.put(path.substring("photos/".length()), data);
    }

    byte[] photoBytes(String name) {
        return mPhotoFiles.get(name);
    }
}
