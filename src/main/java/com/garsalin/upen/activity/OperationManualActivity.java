/*
 * Shows a bundled HTML operation guide in a WebView and chooses which asset page to load from the
 * device locale.
 */
package com.garsalin.upen.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garsalin.upen.R;
import com.garsalin.upen.view.IconText;

import java.util.Locale;

public class OperationManualActivity extends BaseActivity{

    //返回按钮
    private IconText comeBack;

    //操作指南
    private WebView operationManualView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_manual);
        //获取控件
        comeBack = findViewById(R.id.om_come_back_btn);
        operationManualView = findViewById(R.id.operation_manual_webview);

        //给返回按钮设置点击事件
        bindBack(this, comeBack);
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String localeName = locale.toString();

        // SINGLE_COLUMN fits the page to the screen width, and JavaScript is enabled for the asset
        // pages.
        WebSettings webSettings = operationManualView.getSettings();
        //自适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //支持js
        webSettings.setJavaScriptEnabled(true);

        // Language zh outside zh_TW gets the om_cz page, and any locale containing zh_TW gets
        // om_tw. All others get the English page. For example, zh_CN loads om_cz.html and en_US
        // loads om_en.html.
        if (language.endsWith("zh") && localeName.indexOf("zh_TW") == -1) {
            operationManualView.loadUrl("file:///android_asset/om_cz.html");
        }else if (localeName.indexOf("zh_TW") != -1) {
            operationManualView.loadUrl("file:///android_asset/om_tw.html");
        }else {
            operationManualView.loadUrl("file:///android_asset/om_en.html");
        }
    }
}
