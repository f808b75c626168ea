// Stand-in for the ShareSDK sign-in and share service (not the real SDK): the signed-in account of one platform.
package cn.sharesdk.framework;

import org.json.JSONObject;

import java.util.HashMap;

public class PlatformDb {
    private final String platformName;
    /**
     * Held only in memory here, so a sign-in ends with the process; ShareSDK's PlatformDb stores
     * it in shared preferences.
     */
    private final HashMap<String, Object> data = new HashMap<>();

    PlatformDb(String platformName) {
        this.platformName = platformName;
    }

    void put(String key, String value) {
        data.put(key, value);
    }

    void clear() {
        data.clear();
    }

    HashMap<String, Object> toMap() {
        return new HashMap<>(data);
    }

    public String get(String key) {
        return (String) data.get(key);
    }

    public String exportData() {
        return new JSONObject(data).toString();
    }

    public String getPlatformNname() {
        return platformName;
    }

    public String getUserId() {
        return get("userId");
    }

    public String getUserName() {
        return get("userName");
    }

    public String getUserIcon() {
        return get("userIcon");
    }

    public String getUserGender() {
        return get("gender");
    }

    public String getToken() {
        return get("token");
    }

    public String getTokenSecret() {
        return get("tokenSecret");
    }
}
