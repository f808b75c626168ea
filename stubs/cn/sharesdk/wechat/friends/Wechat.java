// Stand-in for the ShareSDK WeChat platform (not the real SDK): its name, under which ShareSDK.getPlatform answers.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
