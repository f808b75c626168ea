// Stand-in for the ShareSDK QQ platform (not the real SDK): its name, under which ShareSDK.getPlatform answers.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
