/*
 * Runs the personal-center screen: it shows the logged-in user's avatar, nickname and login type,
 * a night-skin switch, and rows that open other screens or an update prompt. onCreateView fetches
 * the network and database helpers from UpenApplication, reads the current user, binds views in
 * initView, fills them in initData and then attaches listeners. The avatar and the logout icon go
 * through onClick, while the rows go through onComplete. currentUser and the bound view fields are
 * shared by every method, and onResume re-reads the user and calls initData again so logins and
 * logouts made elsewhere show here.
 */
package com.garsalin.upen.fragment;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.R;
import com.garsalin.upen.activity.AboutMeActivity;
import com.garsalin.upen.activity.LoginActivity;
import com.garsalin.upen.activity.MessageListActivity;
import com.garsalin.upen.activity.MyUpenActivity;
import com.garsalin.upen.activity.OperationManualActivity;
import com.garsalin.upen.activity.PigeonholeActivity;
import com.garsalin.upen.activity.ShoppingMallActivity;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.User;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.FileUtil;
import com.garsalin.upen.utils.NetworkUtil;
import com.garsalin.upen.view.CircleImageView;
import com.garsalin.upen.view.IconText;
import com.garsalin.upen.view.RippleView;

import skin.support.SkinCompatManager;

/**
 * 功能描述：个人中心，主页面
 */
@SuppressWarnings("ConstantConditions")
public class UserFragment extends Fragment implements View.OnClickListener, RippleView.OnRippleCompleteListener {
    /**
     * Skin name compared with SkinCompatManager's current skin to set the switch, and passed to
     * loadSkin when the switch is turned on, so it must match the skin's name in assets.
     */
    public static final String NIGHT_SKIN = "night.skin";
    private DatabaseUtil databaseUtil;
    /**
     * User last read from databaseUtil, set in onCreateView and onResume; null means nobody is
     * logged in, which is what initData and the logout branch of onClick test.
     */
    private User currentUser;
    private TextView userName;
    private RippleView myMsgLinebar, aboutMeLinear, operationManualLinear, pigeonholeLinebar, myUpenLinebar, shoppingMallLinebar, uploadAppLinebar;
    private IconText identityIcon;
    private TextView identityTv;
    private IconText loginOutTv;
    private ImageView loginIcon;
    private LinearLayout loginTypeLine;
    private Switch nightSkinSwitch;
    private NetworkUtil networkUtil;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both helpers must be set before initData, which uses networkUtil to find the avatar file
        // and relies on currentUser read on the next line.
        networkUtil = UpenApplication.getNetworkUtil();
        databaseUtil = UpenApplication.getDatabaseUtil();
        currentUser = databaseUtil.getCurrentUser();
        View view = inflater.inflate(R.layout.user_info, container, false);
        // Must run before anything below, since the switch, initData and the listener wiring all
        // use fields that initView assigns.
        initView(view);
        if (TextUtils.equals(NIGHT_SKIN, SkinCompatManager.getInstance().getCurSkinName())) {
            nightSkinSwitch.setChecked(true);
        } else {
            nightSkinSwitch.setChecked(false);
        }
        initData();
        nightSkinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked loads the night skin with the assets loader strategy; unchecked goes
                // back to the default theme.
                if (isChecked) {
                    SkinCompatManager.getInstance().loadSkin(NIGHT_SKIN, SkinCompatManager.SKIN_LOADER_STRATEGY_ASSETS);
                } else {
                    SkinCompatManager.getInstance().restoreDefaultTheme();
                }
                // Broadcast on every toggle, either direction, through the application context so
                // it does not depend on this fragment's activity.
                UpenApplication.getContext().sendBroadcast(new Intent(AppConstants.STORE_NOTE_COVER_IMAGE));
            }
        });


        loginIcon.setOnClickListener(this);
        // The rows report through onComplete, not onClick; only loginIcon and loginOutTv use the
        // plain click listener.
        myMsgLinebar.setOnRippleCompleteListener(this);
        aboutMeLinear.setOnRippleCompleteListener(this);
        operationManualLinear.setOnRippleCompleteListener(this);
        pigeonholeLinebar.setOnRippleCompleteListener(this);
        myUpenLinebar.setOnRippleCompleteListener(this);
        shoppingMallLinebar.setOnRippleCompleteListener(this);
        loginOutTv.setOnClickListener(this);
        uploadAppLinebar.setOnRippleCompleteListener(this);
        return view;
    }

    /**
     * Fills the header from currentUser, branching on login state. It is called from onCreateView
     * and from onResume, so it has to set every view in both branches rather than relying on
     * earlier state.
     */
    private void initData() {
        if (currentUser != null) {
            loginTypeLine.setVisibility(View.VISIBLE);
            // The avatar is a local file whose path is derived from the user id; when no file
            // exists at that path the bundled default image is shown instead.
            String path = networkUtil.getUserImgPath(currentUser.getId());
            boolean exists = FileUtil.exists(path);
            if (exists) {
                Bitmap bm = BitmapFactory.decodeFile(path);
                loginIcon.setImageBitmap(bm);
            } else {
                loginIcon.setImageDrawable(getResources().getDrawable(R.mipmap.user_default));
            }
            userName.setText(currentUser.getNickName());
            // Only the literal values "qq", "weixin" and "twitter" are matched; any other value
            // leaves identityIcon and identityTv showing whatever they held before.
            String identityType = currentUser.getIdentityType();
            if (identityType.equals("qq")) {
                identityIcon.setText(R.string.fa_qq);
                identityTv.setText("QQ用户");
            } else if (identityType.equals("weixin")) {
                identityIcon.setText(R.string.fa_wechat);
                identityTv.setText("微信用户");
            } else if (identityType.equals("twitter")) {
                identityIcon.setText(R.string.fa_twitter);
                identityTv.setText("Twitter用户");
            }

        } else {
            // Logged out: the login-type row is hidden, and a logo plus the no-login text replace
            // avatar and nickname.
            loginTypeLine.setVisibility(View.GONE);
            loginIcon.setImageDrawable(getResources().getDrawable(R.drawable.user_logo));
            userName.setText(getResources().getString(R.string.no_login));
        }
    }

    /**
     * Looks up every view this fragment uses once per created view; it must run before initData
     * and before the listeners are set.
     */
    private void initView(View view) {
        userName = view.findViewById(R.id.userName);
        identityIcon = view.findViewById(R.id.identity_icon);
        identityTv = view.findViewById(R.id.identity_tv);
        loginOutTv = view.findViewById(R.id.login_out_icon);
        loginIcon = view.findViewById(R.id.loginImg);
        myMsgLinebar = view.findViewById(R.id.myMsg_linebar);
        aboutMeLinear = view.findViewById(R.id.about_me_linebar);
        operationManualLinear = view.findViewById(R.id.om_linebar);
        pigeonholeLinebar = view.findViewById(R.id.pigeonhole_linebar);
        myUpenLinebar = view.findViewById(R.id.myUpen_linebar);
        shoppingMallLinebar = view.findViewById(R.id.shopping_mall_linbar);
        loginTypeLine = view.findViewById(R.id.login_type_line);
        nightSkinSwitch = view.findViewById(R.id.model_check_switch);
        uploadAppLinebar = view.findViewById(R.id.upload_app_linebar);
    }

    @Override
    public void onClick(View v) {
        // Tapping the avatar shows the login dialog whatever the login state, since currentUser is
        // not checked in this branch.
        if (v.getId() == R.id.loginImg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View bodyView = LayoutInflater.from(getActivity()).inflate(R.layout.has_history_dialog, null);
            builder.setView(bodyView);
            CircleImageView user_icon_iv = bodyView.findViewById(R.id.user_icon_iv);
            TextView title_dialog = bodyView.findViewById(R.id.title_name_dialog_detail);
            title_dialog.setText(getActivity().getResources().getString(R.string.login));
            builder.setNegativeButton(getActivity().getResources().getString(R.string.login_hint), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(),
                            LoginActivity.class);
                    startActivity(intent);
                }
            });
            // The empty handler still closes the dialog, because AlertDialog dismisses on any
            // button press.
            builder.setPositiveButton(getActivity().getResources().getString(R.string.look_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();

        }
        // A separate if, not else-if; the two ids differ, so at most one branch runs per click.
        if (v.getId() == R.id.login_out_icon) {
            IconText view = (IconText) v;
            // Pulses the icon's alpha through 1, 0.5, 0.25, 0.5 and back to 1 over 500 ms, that is
            // four segments of about 125 ms each, before either dialog appears.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.5f, .25f, .5f, 1f);
            animator.setDuration(500);
            animator.start();
            // Uses the cached currentUser from the last onCreateView or onResume, not a fresh
            // database read.
            if (currentUser == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View bodyView = LayoutInflater.from(getActivity()).inflate(R.layout.has_history_dialog, null);
                builder.setView(bodyView);
                CircleImageView user_icon_iv = bodyView.findViewById(R.id.user_icon_iv);
                TextView title_dialog = bodyView.findViewById(R.id.title_name_dialog_detail);
                title_dialog.setText(getActivity().getResources().getString(R.string.dont_login));
                builder.setNegativeButton(getActivity().getResources().getString(R.string.just_login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                });
                builder.setPositiveButton(getActivity().getResources().getString(R.string.to_see_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else {
                // Logged in: a quit-account dialog that shows the same avatar file initData uses,
                // or the default image when the file is missing.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View bodyView = LayoutInflater.from(getActivity()).inflate(R.layout.has_history_dialog, null);
                builder.setView(bodyView);
                final CircleImageView user_ci = bodyView.findViewById(R.id.user_icon_iv);
                TextView title_dialog = bodyView.findViewById(R.id.title_name_dialog_detail);
                title_dialog.setText(getActivity().getResources().getString(R.string.quit_account));
                // This local networkUtil shadows the field of the same name for the rest of the
                // branch.
                NetworkUtil networkUtil = UpenApplication.getNetworkUtil();
                String path = networkUtil.getUserImgPath(currentUser.getId());
                boolean exists = FileUtil.exists(path);
                if (exists) {
                    Bitmap bm = BitmapFactory.decodeFile(path);
                    user_ci.setImageBitmap(bm);
                } else {
                    user_ci.setImageDrawable(getResources().getDrawable(R.mipmap.user_default));
                }
                // Quitting reads the user again from the database, sets status to 0, saves it and
                // opens LoginActivity. The fragment's own currentUser is left as it was until
                // onResume reads it again.
                builder.setNegativeButton(getActivity().getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseUtil databaseUtil = UpenApplication.getDatabaseUtil();
                        User currentUser = databaseUtil.getCurrentUser();
                        currentUser.setStatus(0);
                        databaseUtil.updateUser(currentUser);
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                });
                builder.setPositiveButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read here so that a login or logout done in LoginActivity or another screen is
        // reflected when this fragment is shown again.
        currentUser = databaseUtil.getCurrentUser();
        initData();
    }

    /**
     * Opens the activity that matches the ripple row's id; the upload row instead shows a dialog
     * whose text depends on a stored version number.
     */
    @Override
    public void onComplete(RippleView rippleView) {
        if (rippleView.getId() == R.id.myMsg_linebar) {
            Intent intent = new Intent(getActivity(), MessageListActivity.class);
            startActivity(intent);
        } else if (rippleView.getId() == R.id.about_me_linebar) {
            Intent intent = new Intent(getActivity(), AboutMeActivity.class);
            startActivity(intent);
        } else if (rippleView.getId() == R.id.om_linebar) {
            Intent intent = new Intent(getActivity(), OperationManualActivity.class);
            startActivity(intent);
        } else if (rippleView.getId() == R.id.pigeonhole_linebar) {
            Intent intent = new Intent(getActivity(), PigeonholeActivity.class);
            startActivity(intent);
        } else if (rippleView.getId() == R.id.myUpen_linebar) {
            Intent intent = new Intent(getActivity(), MyUpenActivity.class);
            startActivity(intent);
        } else if (rippleView.getId() == R.id.shopping_mall_linbar) {
            Intent intent = new Intent(getActivity(), ShoppingMallActivity.class);
            startActivity(intent);
        } else if (rippleView.getId() == R.id.upload_app_linebar) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View bodyView = LayoutInflater.from(getActivity()).inflate(R.layout.has_history_dialog, null);
            builder.setView(bodyView);
            CircleImageView user_ci = bodyView.findViewById(R.id.user_icon_iv);
            TextView title_dialog = bodyView.findViewById(R.id.title_name_dialog_detail);
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("config", getActivity().MODE_PRIVATE);
            // serviceVersion comes from the private "config" preferences and is 0 when the key is
            // missing. For example, a stored 5 against a current value of 4 gives the update
            // prompt, while a missing key gives 0 and the no-update message unless
            // CURRENT_APP_VERSION holds a negative value.
            int serviceVersion = sharedPreferences.getInt("serviceVersion", 0);
            if (serviceVersion > AppConstants.CURRENT_APP_VERSION.getValue()) {
                title_dialog.setText(getActivity().getResources().getString(R.string.confirm_update_upen_app));
                builder.setNegativeButton(getActivity().getResources().getString(R.string.just_to_other), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page for this app's own package name.
                        goToMarket(getActivity(), getActivity().getPackageName());
                    }
                });
                builder.setPositiveButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            } else {
                title_dialog.setText(getActivity().getResources().getString(R.string.no_need_update));
                // No-update case: only a single dismiss button is offered.
                builder.setPositiveButton(getActivity().getResources().getString(R.string.i_konw), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
            // The upload image is set for both the update and the no-update dialog before it is
            // shown.
            user_ci.setImageDrawable(getResources().getDrawable(R.drawable.upload));
            builder.show();
        }
    }

    /**
     * 跳转到应用市场
     *
     * @param context     上下文
     * @param packageName 包名
     */
    public static void goToMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
