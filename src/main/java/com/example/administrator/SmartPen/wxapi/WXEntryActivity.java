/*
 * Handles the WeChat callback screen by inheriting ShareSDK's WechatHandlerActivity; onCreate lets
 * the base class run first, then sets the activity_wxentry layout.
 */
package com.example.administrator.SmartPen.wxapi;

import android.os.Bundle;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.example.administrator.SmartPen.R;

/**
 * 微信登陆回调页面
 */
public class WXEntryActivity extends WechatHandlerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
    }
}
