/*
 * Main screen with a three-page ViewPager for collections, notes and the user page. A bottom radio
 * group is tied to the pager, and the top toolbar swaps with the selected page. The toolbar icons
 * play a short tilt and then open device search, messages or note search; the pen icon first
 * requires a logged-in user and otherwise offers login. As a BleBaseActivity it reacts to BLE
 * broadcasts: a key verification success opens WriteActivity and stores or updates the pen record
 * with the new key. Notebook types are pushed into the BLE service's point processor once the
 * service is bound, and the avatar is reloaded on each resume.
 */
package com.garsalin.upen.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.ble.core.BleService;
import com.garsalin.upen.ble.response.KeyVerifySuccessResponse;
import com.garsalin.upen.fragment.CollectionFragment;
import com.garsalin.upen.fragment.UnoteFragment;
import com.garsalin.upen.fragment.UserFragment;
import com.garsalin.upen.listener.CustomPointResponseProcess;
import com.garsalin.upen.model.db.Pen;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.DateUtil;
import com.garsalin.upen.utils.FileUtil;
import com.garsalin.upen.utils.MyLog;
import com.garsalin.upen.utils.NetworkUtil;
import com.garsalin.upen.view.CircleImageView;
import com.garsalin.upen.view.IconText;
import com.garsalin.upen.view.MyViewPager;
import com.garsalin.upen.view.WechatRadioButton;
import com.garsalin.upen.view.WechatRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class UpenActivity extends BleBaseActivity {

    private static final String TAG = UpenActivity.class.getSimpleName();
    private Toolbar toolbar;
    private LinearLayout home_tool, message_tool, user_tool;
    private DatabaseUtil databaseUtil;
    private NetworkUtil networkUtil;
    private CircleImageView userIcon;
    private User currentUser;
    private Handler mHandler;
    private UnoteFragment fragment;
    /**
     * Page indices; they match the order in which the loop below adds fragments to the pager list.
     */
    private int COLLECTION_POSITION = 0;
    private int NOTE_POSITION = 1;
    private int USER_POSITION = 2;
    private MyViewPager mViewPager;

    private IconText penIcon;//笔
    private IconText msgIcon;//消息
    private IconText searchIcon; //Search

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upen);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        toolbar = findViewById(R.id.content_bar);
        toolbar.setTitle("");
        // The empty title keeps the action bar from showing its default title.
        setSupportActionBar(toolbar);

        databaseUtil = UpenApplication.getDatabaseUtil();
        networkUtil = UpenApplication.getNetworkUtil();

        currentUser = databaseUtil.getCurrentUser();
        // May run before the BLE service is bound, when the null check inside makes it do nothing;
        // afterBleServiceBind repeats the call.
        setNotebookTypeForCustomPointResponseProcess();

        home_tool = findViewById(R.id.id_home_toolbar);
        message_tool = findViewById(R.id.id_message_toolbar);
        user_tool = findViewById(R.id.id_user_toolbar);
        userIcon = findViewById(R.id.user_icon);
        // Needs both userIcon and currentUser, so it runs after both are set.
        initData();

        penIcon = findViewById(R.id.iconT_pen);
        penIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The user is read again at click time, so a login made after onCreate counts.
                final User currentUser = databaseUtil.getCurrentUser();
                if (currentUser != null) {
                    final IconText icon = (IconText) view;

                    // Waits 500 ms, then plays a 300 ms tilt to -30 degrees and back. It waits
                    // another 300 ms so the animation ends before DeviceSearchActivity opens.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final IconText icon = (IconText) view;
                            ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(
                                    icon, "rotation",0f,-30.0f,0f);
                            animatorRotation.setDuration(300);
                            animatorRotation.start();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.setClass(UpenActivity.this, DeviceSearchActivity.class);
                                    startActivity(intent);

                                    // Build.VERSION.SDK is the API level as a string, and ECLAIR
                                    // is API 5. overridePendingTransition must follow
                                    // startActivity to apply to that transition.
                                    if (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) {
                                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                                    }
                                }
                            }, 300);
                        }
                    }, 500);

                } else {
                    // Not logged in: a dialog offers login through the negative button, or staying
                    // through the positive button, which does nothing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(UpenActivity.this);
                    View bodyView = LayoutInflater.from(UpenActivity.this).inflate(R.layout.has_history_dialog, null);
                    //设置对话框布局
                    builder.setView(bodyView);
                    CircleImageView userIconView = bodyView.findViewById(R.id.user_icon_iv);
                    TextView titleDialog = bodyView.findViewById(R.id.title_name_dialog);
                    titleDialog.setText(getResources().getString(R.string.dont_login));
                    builder.setNegativeButton(getResources().getString(R.string.just_login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(UpenActivity.this, LoginActivity.class);
                            startActivity(intent);

                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.look_again),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    builder.show();
                }
            }
        });

        msgIcon  = findViewById(R.id.iconT_msg);
        msgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IconText icon = (IconText) view;
                // The same tilt as the pen icon, but with a 200 ms initial delay and no login
                // check.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(
                                icon, "rotation",0f,-30.0f,0f);
                        animatorRotation.setDuration(300);
                        animatorRotation.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(UpenActivity.this, MessageListActivity.class);
                                startActivity(intent);

                                if (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) {
                                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                }
                            }
                        }, 300);

                    }
                }, 200);

            }
        });

        searchIcon  = findViewById(R.id.iconT_search);
        // Opens NoteSearchActivity with the same timing and transition as the message icon.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IconText icon = (IconText) view;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(
                                icon, "rotation",0f,-30.0f,0f);
                        animatorRotation.setDuration(300);
                        animatorRotation.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(UpenActivity.this, NoteSearchActivity.class);
                                startActivity(intent);

                                if (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) {
                                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                }
                            }
                        }, 300);

                    }
                }, 200);

            }
        });

        // Builds the pages in index order: 0 is a CollectionFragment with argument type 1, 1 is
        // the UnoteFragment also kept in the field fragment, and 2 is a UserFragment.
        List<Fragment> list = new ArrayList<>();
        for (int i =0 ; i < 3;i++){
            if (i==0){
                CollectionFragment collectionFragment = new CollectionFragment();
                Bundle data = new Bundle();
                data.putInt("type",1);
                collectionFragment.setArguments(data);
                list.add(collectionFragment);
            }else if (i ==1){
                fragment = new UnoteFragment();
                list.add(fragment);
            }else{
                list.add(new UserFragment());
            }
        }

        // Asks for both storage permissions when lackPermission reports a missing grant; the
        // answer comes back to onRequestPermissionsResult under request code 546.
        if (lackPermission()) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE }, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        }
        mViewPager = findViewById(R.id.mViewPager);
        // The listener is set before the adapter and setCurrentItem. Because of that, the initial
        // move to the notes page already goes through onPageSelected and shows home_tool.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            /**
             * 切换页面时显示对应的顶部工具栏
             */
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            // After each selection exactly one of the three toolbars is visible: message_tool for
            // page 0, home_tool for page 1 and user_tool for page 2. The visible one is then
            // pulsed by setToolAnimation.
            public void onPageSelected(int position) {
                if(position == COLLECTION_POSITION){
                    user_tool.setVisibility(View.GONE);
                    home_tool.setVisibility(View.GONE);
                    message_tool.setVisibility(View.VISIBLE);
                    setToolAnimation(message_tool);
                }else if(position == NOTE_POSITION){

                    message_tool.setVisibility(View.GONE);
                    user_tool.setVisibility(View.GONE);
                    home_tool.setVisibility(View.VISIBLE);
                    setToolAnimation(home_tool);

                }else if(position == USER_POSITION){

                    home_tool.setVisibility(View.GONE);
                    message_tool.setVisibility(View.GONE);
                    user_tool.setVisibility(View.VISIBLE);
                    setToolAnimation(user_tool);
                }
            }
            public void onPageScrollStateChanged(int state) {
            }

        });
        if (mViewPager != null) {
            mViewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager(), list));
        }
        // Keeps one page on each side of the current one; from the middle notes page that covers
        // all three.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setCurrentItem(NOTE_POSITION);
        WechatRadioGroup fragment_group = findViewById(R.id.bottom_tooltip);
        WechatRadioButton homebutton  = findViewById(R.id.home_Icon);
        WechatRadioButton buycar_Button  = findViewById(R.id.buycar_Button);
        // The bottom radio group drives and follows the pager.
        fragment_group.setViewPager(mViewPager);
    }

    /**
     * Picks the avatar: the logged-in user's cached image file if it exists, the default user
     * image if it does not, and the app logo when no one is logged in. decodeFile reads the image
     * at full size.
     */
    private void initData(){
        if (currentUser != null){
            String path = networkUtil.getUserImgPath(currentUser.getId());
            boolean has = FileUtil.exists(path);
            if (has == true){
                Bitmap bm = BitmapFactory.decodeFile(path);
                userIcon.setImageBitmap(bm);
            }else{
                userIcon.setImageDrawable(getResources().getDrawable(R.mipmap.user_default));
            }
        }else{
            userIcon.setImageDrawable(getResources().getDrawable(R.drawable.user_logo));
        }
    }

    /**
     * Serves the fragments from the given list by position, and its count equals the list size.
     * FragmentPagerAdapter keeps fragments it has created in the FragmentManager and asks getItem
     * only for ones not yet there.
     */
    class HomePagerAdapter extends FragmentPagerAdapter {
        List<Fragment> mData;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public HomePagerAdapter(FragmentManager fm, List<Fragment> data){
            super(fm);
            mData = data;
        }
        @Override
        public Fragment getItem(int position) {
            return mData.get(position);
        }

        @Override
        public int getCount() {
            return mData.size();
        }
    }
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 546;
    /**
     * True when the write-storage or the phone-state permission is not granted; either one missing
     * triggers the request in onCreate.
     */
    private boolean lackPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
        }
    }

    public void changeIcon(int id) {

    }

    /**
     * Starts three 200 ms animators together: alpha rises from 0.3 to 1, and the view bulges to
     * 1.3 horizontally and 1.1 vertically before returning to 1.
     */
    private void setToolAnimation(View view){
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(
                view, "alpha", 0.3f, 0.6f, 1.0f);
        animatorAlpha.setDuration(200);
        animatorAlpha.start();
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(
                view, "scaleX", 1.0f,1.3f,1.0f);
        animatorScaleX.setDuration(200);
        animatorScaleX.start();
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(
                view, "scaleY", 1.0f,1.1f,1.0f);
        animatorScaleY.setDuration(200);
        animatorScaleY.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;
        // back识别
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background instead of finishing this activity.
            // result stays true, so the default back handling does not run.
            moveTaskToBack(true);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * 获取正在运行的Activity Name。
     */
    private String getRunningActivityName() {
        // For example "com.garsalin.upen.application.UpenApplication@41d2" gives
        // "UpenApplication". If the string has no "@", substring throws.
        String contextString = UpenApplication.getContext().toString();
        return contextString.substring(contextString.lastIndexOf(".") + 1, contextString.indexOf("@"));
    }

    @Override
    protected void afterBleServiceBind() {
        MyLog.i(TAG, "==蓝牙service 绑定好后回调==");
    	// mBleService is set by now, so the notebook types reach the point processor even if the
    	// call in onCreate was skipped.
    	setNotebookTypeForCustomPointResponseProcess();
    }
    
    @Override
    protected void beforeBleServiceUnBind() {
    	MyLog.i(TAG, "==蓝牙解绑前回调==");
    }

    @Override
    protected void onBleBroadcast(Intent intent) {
        String action = intent.getAction();
        // Only broadcasts with BleService's action and a type extra naming
        // KeyVerifySuccessResponse are handled; any other type is ignored. The extras carry uuid,
        // useKey and name as strings.
        if (BleService.UPEN_BLE_BROADCAST_ACTION.equals(action)) {
            Bundle extras = intent.getExtras();
            String type = (String)extras.get("type");
            if (KeyVerifySuccessResponse.class.getSimpleName().equals(type)) {
                // startActivity returns at once, so the pen record is saved during this same call
                // while the new screen launches.
                this.startActivity(new Intent(this, WriteActivity.class));
                String uuid = (String)extras.get("uuid");
                String useKey = (String)extras.get("useKey");
                String name = (String)extras.get("name");
                MyLog.i(TAG, "开始保存笔数据,UUID:" + uuid);

                DatabaseUtil dbUtil = UpenApplication.getDatabaseUtil();
                Pen pen = dbUtil.getPenWithUUID(uuid);
                MyLog.i(TAG, "判断笔是否存在:" + pen);
                if (pen != null) { // 更新原先的KEY
                    MyLog.i(TAG, "更新KEY");
                    // A known pen keeps its id and owner; only the key, name and modified date
                    // change, and the upload flag is reset to false.
                    pen.setBindKey(useKey);
                    pen.setName(name);
                    pen.setUpload(false);
                    pen.setLastModifiedDate(DateUtil.getCurrentDate());
                    dbUtil.updatePen(pen);
                } else { // 新增笔
                    MyLog.i(TAG, "新增笔数据");
                    // Assumes a logged-in user; with none, owner is null and getId throws.
                    User owner = dbUtil.getCurrentUser();
                    Pen newPen = new Pen();
                    // The BLE uuid is used as the new pen's id.
                    newPen.setId(uuid);
                    newPen.setName(name);
                    newPen.setOwnerId(owner.getId());
                    newPen.setUpload(false);
                    newPen.setCreatedDate(DateUtil.getCurrentDate());
                    newPen.setLastModifiedDate(DateUtil.getCurrentDate());
                    newPen.setBindKey(useKey);
                    dbUtil.insertPen(newPen);
                }

                // Sets the slide animation for the WriteActivity start above, since it comes after
                // that startActivity call.
                if (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) {
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the user and the avatar on every return to this screen, so a login or logout
        // made elsewhere shows up.
        currentUser = databaseUtil.getCurrentUser();
        initData();
    }

    private void setNotebookTypeForCustomPointResponseProcess() {
    	// Skipped while the service is not yet bound. The cast requires the service's point
    	// processor to be a CustomPointResponseProcess; any other type throws ClassCastException.
    	if (mBleService != null) {
    		DatabaseUtil dbUtil = UpenApplication.getDatabaseUtil();
    		CustomPointResponseProcess pointResponseProcess = (CustomPointResponseProcess)mBleService.getmPointResponseProcess();
        	pointResponseProcess.setNotebookTypes(dbUtil.getAllNotebookTypes()); 
    	}
    }
}
