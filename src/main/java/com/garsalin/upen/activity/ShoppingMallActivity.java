/*
 * Shows one fixed product page in an embedded WebView, with a back control.
 */
package com.garsalin.upen.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsalin.upen.R;
import com.garsalin.upen.view.IconText;

public class ShoppingMallActivity extends BaseActivity {

    private IconText comeBack;
    private WebView shoppingMallView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_mall);
        comeBack = findViewById(R.id.shopping_mall_come_back_btn);
        shoppingMallView = findViewById(R.id.shopping_mall_webview);
        // Returning true after loadUrl keeps every followed link inside this WebView instead of
        // handing it to another app.
        shoppingMallView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        shoppingMallView.loadUrl("https://detail.tmall.com/item.htm?id=563930680251");
        bindBack(this, comeBack);
    }
}
