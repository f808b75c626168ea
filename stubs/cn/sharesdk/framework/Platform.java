// Stand-in for the ShareSDK sign-in and share service (not the real SDK): the account comes from system properties, sharing sends nothing.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * showUser reads the account of this platform from the system properties
 * sharesdk.&lt;name&gt;.userId, .userName, .userIcon, .gender, .token, .tokenSecret, .province and
 * .city; without a userId it answers onError. share answers onComplete with what would be sent.
 */
public class Platform {
    public static final int ACTION_SHARE = 9;
    public static final int ACTION_USER_INFOR = 8;

    private static final String[] ACCOUNT_KEYS = {"userId", "userName", "userIcon", "gender",
            "token", "tokenSecret", "province", "city"};

    private final String name;
    private final PlatformDb db;
    private PlatformActionListener listener;

    public Platform(String name) {
        this.name = name;
        this.db = new PlatformDb(name);
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * There is no platform client to sign in with, so the choice between client and web sign-in
     * changes nothing here.
     */
    public void SSOSetting(boolean disable) {
    }

    public boolean isAuthValid() {
        return db.getToken() != null;
    }

    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    public void showUser(String account) {
        String userId = System.getProperty("sharesdk." + name + ".userId");
        if (userId == null || userId.isEmpty()) {
            if (listener != null) {
                listener.onError(this, ACTION_USER_INFOR,
                        new IllegalStateException("No " + name + " account is set (sharesdk." + name + ".userId)"));
            }
            return;
        }
        for (String key : ACCOUNT_KEYS) {
            db.put(key, System.getProperty("sharesdk." + name + "." + key));
        }
        if (listener != null) {
            listener.onComplete(this, ACTION_USER_INFOR, db.toMap());
        }
    }

    public void share(ShareParams params) {
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, params.values);
        }
    }

    public static class ShareParams {
        private final HashMap<String, Object> values = new HashMap<>();

        public void setImagePath(String imagePath) {
            values.put("imagePath", imagePath);
        }

        public void setImageData(Bitmap imageData) {
            values.put("imageData", imageData);
        }
    }
}
