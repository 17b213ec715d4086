/*
 * Keeps one reader account as a Realm row and converts its stored forms. getInfo and setInfo move
 * between the JSON text in rawInfo and a map. encryptPassword and decryptPassword move between the
 * clear password and rawPassword through a Cryptography built from a Context.
 * getMainAuthenticatedMember picks the account flagged both main and authenticated. Conversion
 * failures are logged and become null rather than being thrown.
 */
package com.evdarix.lib.mlkc.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.Cryptography;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Map;

/**
 * Realm model of a reader account. The password is kept encrypted (Cryptography) in rawPassword,
 * and the account details the server sent as JSON in rawInfo.
 */
public class KCMember extends RealmObject {

    private static final String TAG = "KCMember";

    /**
     * As the primary key, objectId allows at most one member row per value in the Realm.
     */
    @PrimaryKey
    @NonNull
    public String objectId = "";

    @NonNull
    public String mid = "";

    public String login;

    public String rawPassword;

    public String rawInfo;

    /**
     * Both flags start false, and getMainAuthenticatedMember needs both true.
     */
    @NonNull
    public Boolean isMainMember = false;

    @NonNull
    public Boolean isAuthenticated = false;

    @Nullable
    public static KCMember getMainAuthenticatedMember() {
        // With several members carrying both flags, only the first match is returned; with none,
        // null.
        return Utils.getRealmInstance().where(KCMember.class)
                .equalTo("isMainMember", true)
                .equalTo("isAuthenticated", true)
                .findFirst();
    }

    /**
     * @return the parsed rawInfo, or null when there is none or it is not a JSON object.
     */
    @Nullable
    public static Map<String, Object> getInfo(@NonNull KCMember member) {
        // A missing rawInfo and an unparsable one both give null, so callers cannot tell them
        // apart.
        if (member.getRawInfo() == null) {
            return null;
        }
        try {
            return KCJSON.fromJSON(member.getRawInfo());
        } catch (Exception e) {
            Log.w(TAG, "Unreadable member info: " + e.getMessage());
            return null;
        }
    }

    public static void setInfo(@NonNull KCMember member, @Nullable Map<String, Object> info) {
        // A null map clears rawInfo instead of storing JSON text for null.
        member.setRawInfo(info != null ? KCJSON.toJSON(info) : null);
    }

    public void encryptPassword(@NonNull Context context, @Nullable String password) {
        // A null password clears the stored one.
        if (password == null) {
            rawPassword = null;
            return;
        }
        try {
            // A new Cryptography is made for each call. If encryption throws, rawPassword becomes
            // null, so the earlier password is lost rather than kept.
            rawPassword = new Cryptography(context).encryptData(password);
        } catch (Exception e) {
            Log.e(TAG, "Failed to encrypt the member password", e);
            rawPassword = null;
        }
    }

    /**
     * @return the clear password, or null when there is none or it cannot be decrypted.
     */
    @Nullable
    public String decryptPassword(@NonNull Context context) {
        if (rawPassword == null) {
            return null;
        }
        try {
            // A failure logs and returns null, the same result as no password, so callers treat
            // both as no saved password.
            return new Cryptography(context).decryptData(rawPassword);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt the member password", e);
            return null;
        }
    }

    public KCMember() {
        super();
    }

    @NonNull
    public String getObjectId() {
        return objectId;
    }

    @NonNull
    public String getMid() {
        return mid;
    }

    public void setMid(@NonNull String mid) {
        this.mid = mid;
    }

    @Nullable
    public String getLogin() {
        return login;
    }

    public void setLogin(@Nullable String login) {
        this.login = login;
    }

    @Nullable
    public String getRawPassword() {
        return rawPassword;
    }

    public void setRawPassword(@Nullable String rawPassword) {
        this.rawPassword = rawPassword;
    }

    @Nullable
    public String getRawInfo() {
        return rawInfo;
    }

    public void setRawInfo(@Nullable String rawInfo) {
        this.rawInfo = rawInfo;
    }

    @NonNull
    public Boolean getIsMainMember() {
        return isMainMember;
    }

    public void setIsMainMember(@NonNull Boolean isMainMember) {
        this.isMainMember = isMainMember;
    }

    @NonNull
    public Boolean getIsAuthenticated() {
        return isAuthenticated;
    }

    public void setIsAuthenticated(@NonNull Boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }
}
