/*
 * Signs the user in through a social platform and then opens the home screen. Each login button's
 * ripple callback fetches its ShareSDK platform, sets this activity as the listener and calls
 * authorize. authorize shows a progress dialog, removes any still-valid stored authorization and
 * requests the user profile. The three listener callbacks put their outcome in arg1 (1 success, 2
 * error, 3 cancel) and pass the message to handleMessage through UIHandler. On success a
 * RegisterInfor is built from the platform data, and a worker thread checks registration,
 * registers if needed and logs in; toHomePage then stores notebook types, syncs data and starts
 * UpenActivity.
 */
package com.garsalin.upen.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.baidu.location.BDAbstractLocationListener;
import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.NotebookType;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.model.json.RegisterInfor;
import com.garsalin.upen.service.LocationService;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.HistoryDataUtil;
import com.garsalin.upen.utils.NetworkUtil;
import com.garsalin.upen.utils.SyncUtil;
import com.garsalin.upen.view.IconText;
import com.garsalin.upen.view.RippleView;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LoginActivity extends AppCompatActivity implements PlatformActionListener, Handler.Callback{

    private static final String TAG = LoginActivity.class.getSimpleName();

    private RippleView wechatLoginBtn;
    private IconText wechatIcon;
    private TextView wechatLoginTv;

    private RippleView qqLoginBtn;
    private IconText qqIcon;
    private TextView qqLoginTv;

    private RippleView twitterLoginBtn;
    private IconText twitterIcon;

    private RippleView facebookLoginBtn;
    private IconText facebookIcon;

    /**
     * Holds only the most recently created dialog, because showProgressDialog makes a new one on
     * each call; hideProgressDialog dismisses that one.
     */
    private ProgressDialog progressDialog;

    /** Closes the progress dialog and tells the user the login failed; run on the main thread. */
    private final Runnable loginFailed = new Runnable() {
        @Override
        public void run() {
            hideProgressDialog();
            Toast.makeText(LoginActivity.this,getResources().getString(R.string.login_fail),Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Sent as the what field of every callback message; the outcome itself travels in arg1.
     */
    private static final int MSG_ACTION_CALLBACK = 0;

    /**
     * These login type codes only choose which progress message authorize shows.
     */
    private static final int WECHAT_LOGIN_TYPE = 1;
    private static final int QQ_LOGIN_TYPE = 2;
    private static final int FACEBOOK_LOGIN_TYPE = 3;
    private static final int TWITTER_LOGIN_TYPE = 4;

    private LocationService locationService;
    private BDAbstractLocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);// FLAG_TRANSLUCENT_STATUS状态栏透明
        }

        //获取Locale对象
        Locale locale = getResources().getConfiguration().locale;
        //获取系统语言
        String language = locale.getLanguage();
        String lValue = locale.toString();

        wechatLoginTv = findViewById(R.id.wechat_login_tv);
        qqLoginTv = findViewById(R.id.qq_login_tv);

        // wechat登录方式初始化
        wechatLoginBtn = findViewById(R.id.wachat_login_btn);
        wechatIcon = findViewById(R.id.wechat_icon);
        wechatLoginTv.setText(getResources().getString(R.string.wechat_login));
        wechatIcon.setText(getResources().getString(R.string.fa_wechat));
        // Each click fetches the platform again and registers this activity as its listener before
        // calling authorize.
        wechatLoginBtn.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                wechat.setPlatformActionListener(LoginActivity.this); // 设置事件回调
                wechat.SSOSetting(false);
                authorize(wechat, WECHAT_LOGIN_TYPE);
            }
        });
        // qq登录方式初始化
        qqLoginBtn = findViewById(R.id.qq_login_btn);
        qqIcon = findViewById(R.id.qq_icon);
        qqLoginTv.setText(getResources().getString(R.string.qq_login));
        qqIcon.setText(getResources().getString(R.string.fa_qq));
        qqLoginBtn.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(LoginActivity.this);
                qq.SSOSetting(false);
                authorize(qq, QQ_LOGIN_TYPE);
            }
        });
        // twitter登录方式初始化
        twitterLoginBtn = findViewById(R.id.twitter_login_btn);
        twitterIcon = findViewById(R.id.twitter_icon);
        twitterIcon.setText(getResources().getString(R.string.fa_twitter));
        twitterLoginBtn.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Platform twitter = ShareSDK.getPlatform(Twitter.NAME);
                twitter.setPlatformActionListener(LoginActivity.this); // 设置事件回调
                twitter.SSOSetting(false);
                authorize(twitter, TWITTER_LOGIN_TYPE);
            }
        });

        locationService = UpenApplication.locationService;
    }

    private void authorize(Platform plat, int loginType) {
        // 显示登录进度
        switch (loginType) {
            case WECHAT_LOGIN_TYPE:
                showProgressDialog(getString(R.string.wechat_login));
                break;
            case QQ_LOGIN_TYPE:
                showProgressDialog(getString(R.string.qq_login));
                break;
            case FACEBOOK_LOGIN_TYPE:
                showProgressDialog(getString(R.string.facebook_login));
                break;
            case TWITTER_LOGIN_TYPE:
                showProgressDialog(getString(R.string.twitter_login));
                break;
            default:
                break;
        }
        // 判断指定平台是否已经完成授权
        if (plat.isAuthValid()) {
            plat.removeAccount(false);
        }
        plat.showUser(null);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        // obj carries the Platform here and in onCancel, and the Throwable in onError; only case 1
        // of handleMessage reads it.
        Message msg = new Message();
        msg.what = MSG_ACTION_CALLBACK;
        msg.arg1 = 1;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        Message msg = new Message();
        msg.what = MSG_ACTION_CALLBACK;
        msg.arg1 = 2;
        msg.obj = throwable;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        Message msg = new Message();
        msg.what = MSG_ACTION_CALLBACK;
        msg.arg1 = 3;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Every outcome ends the wait for authorization, so the dialog from authorize is closed
        // first. On success a new dialog is then shown while the server calls run.
        hideProgressDialog();
        switch(message.arg1){
            case 1:
                Toast.makeText(this, getResources().getString(R.string.authorization_succ), Toast.LENGTH_SHORT).show();
                showProgressDialog(getResources().getString(R.string.authorization_succ));
                Platform platformAuth = (Platform)message.obj;
                PlatformDb platformDB = platformAuth.getDb();
                platformDB.exportData();
                System.out.print(platformDB);
                if (platformDB != null) {
                    String userId = platformDB.getUserId(); // $NON-NLS-1$
                    String userName = platformDB.getUserName();
                    String userIcon = platformDB.getUserIcon();
                    String userGender = platformDB.getUserGender();
                    // The platform name is lower-cased and "wechat" is renamed "weixin", so WeChat
                    // logins are sent as weixin while QQ and Twitter keep their lower-case names.
                    String identityType = platformDB.getPlatformNname().toLowerCase();
                    if (identityType.equals("wechat")) {
                        identityType = "weixin";
                    }
                    final RegisterInfor infor = new RegisterInfor();
                    infor.setIdentityType(identityType);
                    infor.setIdentifier(userId);
                    // The platform token is sent as the credential and the token secret as the
                    // openid.
                    infor.setCredential(platformDB.getToken());
                    infor.setOpenid(platformDB.getTokenSecret());
                    infor.setNickName(userName);
                    infor.setHeadImg(userIcon);
                    // Gender code: "m" gives 1, "f" gives 2, and anything else, including null,
                    // gives 0, because the literal sits on the left of equals.
                    if ("m".equals(userGender)) {
                        infor.setGender(1);
                    }else if("f".equals(userGender)) {
                        infor.setGender(2);
                    }else{
                        infor.setGender(0);
                    }
                    infor.setMobilePlatform("Android");
                    infor.setMobilePlatformVersion(Build.VERSION.RELEASE);
                    infor.setMobileBrand(Build.BRAND);
                    infor.setMobileModel(Build.MODEL);
                    infor.setCountry("中国");
                    infor.setProvince(platformDB.get("province"));
                    infor.setCity(platformDB.get("city"));

                    // 注册判断是否注册,
                    // 如果注册,登录;
                    // 如果没有注册,注册并登录;
                    // 注册失败或者登录失败,提示用户
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            NetworkUtil netUtils = UpenApplication.getNetworkUtil();
                            try {
                                // The server reply picks the path: "不存在" (not registered)
                                // registers and then logs in, and "已经存在" (already registered) logs
                                // in directly. Any other reply takes neither branch. Register and
                                // login failures, and any exception from these calls, close the
                                // dialog and show a toast through runOnUiThread.
                                String checkRegister = netUtils.checkUserHasRegister(infor);
                                if (checkRegister.equals("不存在")) {
                                    boolean hasRegister = netUtils.userRegister(infor);
                                    if (hasRegister) {
                                        boolean hasLogin = netUtils.userLogin(infor);
                                        if (hasLogin) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toHomePage();
                                                }
                                            });
                                        }else {
                                            runOnUiThread(loginFailed);
                                        }
                                    }else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                Toast.makeText(LoginActivity.this,getResources().getString(R.string.register_fail),Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }else if(checkRegister.equals("已经存在")){
                                    boolean hasLogin = netUtils.userLogin(infor);
                                    if (hasLogin) {
                                        toHomePage();
                                    }else {
                                        runOnUiThread(loginFailed);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(loginFailed);
                            }
                        }
                    }).start();
                }
                break;
            case 2:
                Toast.makeText(this, getResources().getString(R.string.authorization_fail), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, getResources().getString(R.string.authorization_cancel), Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    /**
     * Processes the current user's history data on the calling thread, if a user exists. Then, on
     * a worker thread, it stores notebook types (skipped when null), syncs, and opens
     * UpenActivity. The home screen opens only after both steps finish. Any exception stops
     * navigation, closes the progress dialog and tells the user the login failed.
     */
    private void toHomePage() {

        // 处理历史数据
        final HistoryDataUtil historyDataUtil = HistoryDataUtil.instance();
        final DatabaseUtil dbUtil = UpenApplication.getDatabaseUtil();
        User currentUser = dbUtil.getCurrentUser();
        if (currentUser != null) {
            historyDataUtil.processHistoryData(currentUser);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkUtil networkUtil = UpenApplication.getNetworkUtil();

                    // 获取笔记本类型
                    List<NotebookType> notebookType = networkUtil.getNotebookType();
                    if (notebookType != null) {
                        dbUtil.storeNotebookTypes(notebookType);
                    }

                    // 同步数据
                    SyncUtil syncUtil = UpenApplication.getSyncUtil();
                    // UpenActivity is started only if syncUpenData returns without throwing.
                    syncUtil.syncUpenData();

                    startActivity(new Intent(LoginActivity.this, UpenActivity.class));
                    hideProgressDialog();
                    finish();

                    // Set the transition animation between the views.
                    if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(loginFailed);
                }
            }
        }).start();
    }

    /**
     * The dialog is cancelable, so the user can dismiss it with Back. The field is overwritten
     * without dismissing a dialog already showing, so callers close the old one first, as
     * handleMessage does.
     */
    public void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // The null check covers calls made before any dialog has been shown.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }
}
