// Stand-in for the skin-support library (not served by any registry): the night skin is the app's values-night resources, switched through AppCompatDelegate.
package skin.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import skin.support.app.SkinCardViewInflater;

/**
 * Keeps the chosen skin's name in SharedPreferences. The skin "night.skin" shows the night
 * resources, no skin the default ones; like the library's asynchronous skin load, the resumed
 * activity is redrawn once the main looper runs on, the others when they next start.
 */
public class SkinCompatManager {

    public static final int SKIN_LOADER_STRATEGY_ASSETS = 0;

    private static final String NIGHT_SKIN = "night.skin";
    private static final String PREFS_NAME = "skin-support";
    private static final String KEY_SKIN_NAME = "skin-name";

    private static SkinCompatManager instance;

    private final SharedPreferences prefs;
    private Activity resumedActivity;

    private SkinCompatManager(Application app) {
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static SkinCompatManager withoutActivity(Application app) {
        instance = new SkinCompatManager(app);
        return instance;
    }

    public static SkinCompatManager getInstance() {
        return instance;
    }

    /** Nothing to add: CardView takes its night colours from the night resources. */
    public SkinCompatManager addInflater(SkinCardViewInflater inflater) {
        return this;
    }

    /** The status bar keeps the theme's colour of the current day/night resources. */
    public SkinCompatManager setSkinStatusBarColorEnable(boolean enable) {
        return this;
    }

    /** The window background keeps the theme's value of the current day/night resources. */
    public SkinCompatManager setSkinWindowBackgroundEnable(boolean enable) {
        return this;
    }

    /** Shows the skin chosen last, or the default resources. */
    public void loadSkin() {
        apply(getCurSkinName());
    }

    public void loadSkin(String skinName, int strategy) {
        prefs.edit().putString(KEY_SKIN_NAME, skinName).apply();
        apply(skinName);
    }

    public void restoreDefaultTheme() {
        prefs.edit().remove(KEY_SKIN_NAME).apply();
        apply("");
    }

    /** The chosen skin's name, "" for the default resources. */
    public String getCurSkinName() {
        return prefs.getString(KEY_SKIN_NAME, "");
    }

    private void apply(String skinName) {
        AppCompatDelegate.setDefaultNightMode(NIGHT_SKIN.equals(skinName)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resumedActivity instanceof AppCompatActivity) {
                    ((AppCompatActivity) resumedActivity).getDelegate().applyDayNight();
                }
            }
        });
    }
}
