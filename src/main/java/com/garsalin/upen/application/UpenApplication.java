/*
 * Sets up the process-wide services when the app starts: the sharing SDK, the skin framework, the
 * LiteOrm database, the OkGo HTTP client, and the database, network and sync helper singletons.
 * These objects are kept in static fields that the rest of the app reads through static getters.
 * The helper fields are assigned before any background work that reads them is started. That work
 * is a thread that records a newer server version in the "config" preferences, a thread that
 * fetches notebook types and then upgrades the database, and a five-minute timer that syncs while
 * a user id is set. A lifecycle callback reapplies the screen keep-on setting on every resume, and
 * the saved user id is restored as the last step.
 */
package com.garsalin.upen.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.CrashHandler;
import com.garsalin.upen.model.UpenInfo;
import com.garsalin.upen.model.base.UpenNoteSeg;
import com.garsalin.upen.model.base.UpenPoint;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.model.json.CheckVersion;
import com.garsalin.upen.service.LocationService;
import com.garsalin.upen.store.NoteFileStore;
import com.garsalin.upen.store.PointStore;
import com.garsalin.upen.upgrade.UpgradeUtils;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.LongLightUtils;
import com.garsalin.upen.utils.MyLog;
import com.garsalin.upen.utils.NetworkUtil;
import com.garsalin.upen.utils.SyncUtil;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.DBCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpParams;
import com.mob.MobSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

import skin.support.SkinCompatManager;
import skin.support.app.SkinCardViewInflater;

public class UpenApplication extends MultiDexApplication {

    private static final String TAG = UpenApplication.class.getSimpleName();
    /**
     * Assigned in onCreate from getApplicationContext and null before that, so static code such as
     * ConvertTool's initializer must not run before onCreate.
     */
    private static Context context;

    /**
     * Set by the init helpers in onCreate; it is read from the version, notebook-type and sync
     * background threads, so those threads are started only after it is assigned.
     */
    private static DatabaseUtil databaseUtil;
    private static SyncUtil syncUtil;
    private static LiteOrm liteOrm;
    private static UpenInfo upenInfo;

    /**
     * Assigned only inside the version-check thread, and only when the server reports a higher
     * version number.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor spEdit;

    private static NetworkUtil networkUtil;
    /**
     * Created near the end of onCreate, after the sync timer has already been scheduled.
     */
    public static PointStore pointStore;
    /**
     * Nothing in onCreate sets this, so it stays at the int default 0 until setOpenNumber is
     * called.
     */
    private static int openNumber;

    //定义位置服务
    public static LocationService locationService;

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化ShareSDK
        MobSDK.init(UpenApplication.this);

        //换肤框架
        SkinCompatManager.withoutActivity(this)                         // 基础控件换肤初始化
                .addInflater(new SkinCardViewInflater())    // CardView v7控件换肤
                .setSkinStatusBarColorEnable(false)                     // 关闭状态栏换肤
                .setSkinWindowBackgroundEnable(false)                   // 关闭windowBackground换肤
                .loadSkin();

        // Captured after the SDK and skin setup but before the init helpers, so every later step
        // can use getContext.
        context = getApplicationContext();

        // The database is opened before the helper singletons are created and before the
        // background threads and timer that use them are started.
        initDatabase();
        initDatabaseUtil();
        initNetworkFramework();
        initGlobalObj();
        initNetworkUtil();
        initSyncUtil();

        // The version check is done only if the network is reachable at startup, and it is not
        // retried later.
        if (NetworkUtil.getNetworkStatus(context)) {
            //检测版本
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // If the request throws or returns null, number stays 0, and the value is
                    // stored only if 0 is greater than the current version value.
                    CheckVersion serviceCheckVersion = null;
                    try {
                        serviceCheckVersion = networkUtil.getAppVersion();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int number = 0;
                    if (serviceCheckVersion != null) {
                        number = serviceCheckVersion.getNumber();
                    }
                    // For example, a server number of 12 against a current value of 10 stores 12
                    // under "serviceVersion"; an equal or lower number leaves the stored value
                    // unchanged, and commit writes synchronously on this thread.
                    if (number > AppConstants.CURRENT_APP_VERSION.getValue()) {
                        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
                        spEdit = sharedPreferences.edit();
                        spEdit.putInt("serviceVersion", number);
                        spEdit.commit();
                    }
                }
            }).start();
        }

        //加载笔记本类型
        loadBookTypeData();

        //初始化时，恢复屏幕常亮的设置
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Called on each resume, so every activity that comes to the foreground gets the
                // keep-on setting applied again.
                LongLightUtils.keepScreenLongLight(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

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

        // The Timer runs its tasks on its own single thread, so a sync never overlaps the next
        // run.
        Timer timer = new Timer();
        TimerTask syncTask = new TimerTask() {
            @Override
            public void run() {
                // A user id of 0 means no user is set; that holds before setCurrentUserId runs at
                // the end of onCreate, so an early run can skip the sync and try again a period
                // later.
                if (getCurrentUserId() != 0) {
                    MyLog.d(TAG, "开始同步...");
                    try {
                        // An exception here skips the broadcast and is caught below; because the
                        // TimerTask never throws, the Timer is not cancelled and later runs still
                        // happen.
                        syncUtil.syncUpenData();
                        MyLog.d(TAG, "同步完成.");

                        //发广播，同步成功
                        Intent intent = new Intent();
                        // Sent only after syncUpenData returns normally, so receivers see only
                        // successful syncs.
                        intent.setAction(AppConstants.BROAD_CASE_SYNC_SUCCESS);
                        UpenApplication.this.sendBroadcast(intent);

                    } catch (Exception e) {
                        MyLog.e(TAG, "同步发生错误", e);
                    }

                } else {
                    MyLog.d(TAG, "用户没有登录，不需要同步");
                }
            }
        };
        // The delay of 0 starts the first run at once, and the period is 5 * 60 * 1000 = 300000
        // ms, one run every five minutes.
        timer.schedule(syncTask, 0, 5 * 60 * 1000);

        locationService = new LocationService(this);
        CrashHandler.getInstance().init(getApplicationContext());

        pointStore = new PointStore();

        // Restores the logged-in user saved in the database, if there is one; otherwise the user
        // id stays 0 and the timer skips syncing.
        User user = databaseUtil.getCurrentUser();
        if (user != null) {
            setCurrentUserId(user.getId());
        }
    }

    /**
     * Shared between the main thread and the sync timer thread; 0 means no user.
     */
    private static int currentUserId;

    public static int getCurrentUserId() {
        return currentUserId;
    }

    public static void setCurrentUserId(int currentUserId) {
        UpenApplication.currentUserId = currentUserId;
    }

    private void initGlobalObj() {
        // Every session starts with the default line color and the device marked as not connected.
        upenInfo = new UpenInfo();
        upenInfo.setCurrentColor(AppConstants.DEFAULT_LINE_COLOR);
        upenInfo.setDeviceConnectStatus(false);
    }

    private void loadBookTypeData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread; a null list skips storing, but the database upgrade below
                // still runs.
                List<NotebookType> list = networkUtil.getNotebookType();
                if (list != null) {
                    databaseUtil.storeNotebookTypes(list);
                }
                // Runs after the notebook types are stored, on the same thread.
                UpgradeUtils.updateDatabase();
            }
        }).start();
    }

    private void test() {
        String notebookId = "book1";
        String noteId = "note1";
        UpenNoteSeg seg1 = new UpenNoteSeg();
        seg1.getSegBase().setType("0");
        seg1.getSegBase().setColor("7");
        seg1.getSegBase().setWidth("1");
        List<UpenPoint> list = new ArrayList<>();
        UpenPoint p1 = new UpenPoint();
        p1.setX(12.22f);
        p1.setY(100.3f);
        p1.setInitialPressure(10f);
        p1.setActualPressure(20f);
        UpenPoint p2 = new UpenPoint();
        p2.setX(50.23f);
        p2.setY(60.13f);
        p2.setInitialPressure(100f);
        p2.setActualPressure(80f);
        list.add(p1);
        list.add(p2);
        seg1.setPoints(list);

        UpenNoteSeg seg2 = new UpenNoteSeg();
        seg2.getSegBase().setType("0");
        seg2.getSegBase().setColor("7");
        seg2.getSegBase().setWidth("3");
        List<UpenPoint> list2 = new ArrayList<>();
        UpenPoint p21 = new UpenPoint();
        p21.setX(12.22f);
        p21.setY(100.3f);
        p21.setInitialPressure(10f);
        p21.setActualPressure(20f);
        UpenPoint p22 = new UpenPoint();
        p22.setX(50.23f);
        p22.setY(60.13f);
        p22.setInitialPressure(100f);
        p22.setActualPressure(80f);
        list2.add(p21);
        list2.add(p22);
        seg2.setPoints(list2);

        List<UpenNoteSeg> segList = new ArrayList<>();
        segList.add(seg1);
        segList.add(seg2);

        NoteFileStore.deleteNoteFile(notebookId, noteId);

        NoteFileStore.saveSegsToNoteFile(segList, notebookId, noteId);
        String s1 = NoteFileStore.readNoteFileAsString(notebookId, noteId);
        MyLog.i(TAG, s1);
        NoteFileStore.saveSegsToNoteFile(segList, notebookId, noteId);

        s1 = NoteFileStore.readNoteFileAsString(notebookId, noteId);
        MyLog.i(TAG, s1);

        List<UpenNoteSeg> segs = NoteFileStore.readNoteFile(notebookId, noteId);
        MyLog.i(TAG, "" + segs.size());
    }

    /**
     * Returns null until onCreate has assigned the context.
     */
    public static Context getContext() {
        return context;
    }

    public static int getOpenNumber() {
        return openNumber;
    }

    public static void setOpenNumber(int openNumber) {
        UpenApplication.openNumber = openNumber;
    }

    private void initDatabaseUtil() {
        databaseUtil = DatabaseUtil.instance();
    }

    private void initNetworkUtil() {
        networkUtil = NetworkUtil.instance();
    }

    private void initSyncUtil() {
        syncUtil = SyncUtil.instance();
    }

    public static DatabaseUtil getDatabaseUtil() {
        return databaseUtil;
    }

    public static UpenInfo getUpenInfo() {
        return upenInfo;
    }

    public static NetworkUtil getNetworkUtil() {
        return networkUtil;
    }

    public static SyncUtil getSyncUtil() {
        return syncUtil;
    }

    private void initDatabase() {
        // The single LiteOrm instance on "upen.db" is created only once; later calls reuse the
        // existing one.
        if (liteOrm == null) {
            liteOrm = LiteOrm.newSingleInstance(this, "upen.db");
        }
        DataBaseConfig config = liteOrm.getDataBaseConfig();
        // dbVersion is set on the config after the instance has been created.
        config.dbVersion = 1;
        if ("INFO".toUpperCase().equals("DEBUG")) {
            liteOrm.setDebugged(true);
        } else {
            liteOrm.setDebugged(false);
        }
    }

    private void initNetworkFramework() {
        // OkGo is initialized here and again at the end of this method, where the built client and
        // the global settings are applied.
        OkGo.getInstance().init(this);           //必须调用初始化
        //创建OkHttpClient对象
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");     //log打印级别，决定了log显示的详细程度
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);               //log颜色级别，决定了log在控制台显示的颜色
        loggingInterceptor.setColorLevel(Level.INFO);
        // Bodies hold credentials and tokens, so they are logged at the debug level only.
        if ("INFO".toUpperCase().equals("DEBUG")) {
            builder.addInterceptor(loggingInterceptor);                             //添加OkGo默认debug日志
        }

        //通用的超时时间
        int OKGO_DEFAULT_TIMEOUT = 60 * 1000;
        // The same value of 60 * 1000 = 60000 ms, that is 60 seconds, is used for the read, write
        // and connect timeouts.
        builder.readTimeout(OKGO_DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(OKGO_DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.connectTimeout(OKGO_DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);

        //使用数据库保持cookie，如果cookie不过期，则一直有效
        builder.cookieJar(new CookieJarImpl(new DBCookieStore(this)));

        // No parameters are put into this object, so addCommonParams adds no common parameters to
        // requests.
        HttpParams params = new HttpParams();

        //参数一：上下文，参数二：当前应用的OkHttpClient对象，参数三：当前应用的缓存模式，参数四：当前应用缓存有效期
        OkGo.getInstance().init(this)                       //必须调用初始化
                .setOkHttpClient(builder.build())               //建议设置OkHttpClient，不设置将使用默认的
                .setCacheMode(CacheMode.NO_CACHE)               //全局统一缓存模式，默认不使用缓存，可以不传
                .setCacheTime(-1)        //全局统一缓存时间，默认永不过期，可以不传
                .setRetryCount(3)//全局统一超时重连次数，默认为三次，那么最差的情况会请求4次(一次原始请求，三次重连请求)，不需要可以设置为0
                .addCommonParams(params);//全局公共参数
    }

    /**
     * Returns the instance created in initDatabase, or null before onCreate.
     */
    public static LiteOrm getLiteOrm() {
        return liteOrm;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in the secondary dex files can be
        // loaded by the time onCreate runs.
        MultiDex.install(this);
    }
}
