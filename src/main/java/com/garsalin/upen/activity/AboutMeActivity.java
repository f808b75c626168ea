/*
 * Shows the about screen. It puts the version string from AppConstants into a text view and wires
 * the back icon through bindBack from BaseActivity. When the rating ripple finishes, it opens the
 * app's store page.
 */
package com.garsalin.upen.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.R;
import com.garsalin.upen.view.IconText;
import com.garsalin.upen.view.RippleView;

public class AboutMeActivity extends BaseActivity {

    private IconText comeBack;
    private RippleView rateAppButton;
    private TextView upenVersionTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);
        //返回按钮
        comeBack = findViewById(R.id.aboutme_come_back_btn);
        //好评五星
        rateAppButton=findViewById(R.id.give_me_five);
        // The ripple listener fires once the click animation has completed, so the store page
        // opens only after the ripple is done.
        rateAppButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener()
        {

            @Override
            public void onComplete(RippleView rippleView) {
                goToMarket(AboutMeActivity.this, getPackageName());
            }
        });
        upenVersionTxt=findViewById(R.id.upen_version);
        upenVersionTxt.setText(AppConstants.CURRENT_APP_VERSION_CODE);
        bindBack(this,comeBack);
    }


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
