package com.garsalin.upen.activity;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garsalin.upen.view.IconText;

/**
 * Common parent of the app's plain screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * A click on the "come back" icon closes the activity.
     */
    public void bindBack(final Activity activity, IconText comeBack) {
        comeBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
