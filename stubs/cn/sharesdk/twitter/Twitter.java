// Stand-in for the ShareSDK Twitter platform (not the real SDK): its name, under which ShareSDK.getPlatform answers.
package cn.sharesdk.twitter;

public class Twitter {
    public static final String NAME = "Twitter";
}
