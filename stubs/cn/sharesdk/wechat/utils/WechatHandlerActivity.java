// Stand-in for the ShareSDK WeChat callback screen (not the real SDK): a plain Activity, as no WeChat client calls back.
package cn.sharesdk.wechat.utils;

import android.app.Activity;

public class WechatHandlerActivity extends Activity {
}
