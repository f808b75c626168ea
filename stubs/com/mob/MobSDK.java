// Stand-in for the MobSDK start-up call (not the real SDK): the ShareSDK stand-in needs no keys or set-up.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context) {
    }
}
