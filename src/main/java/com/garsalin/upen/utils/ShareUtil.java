/*
 * Builds shareable images from views and sends an image to WeChat through ShareSDK, logging the
 * outcome of each share.
 */
package com.garsalin.upen.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * 分享工具类
 */
public class ShareUtil {
    private static final String TAG = ShareUtil.class.getSimpleName();

    /**
     * Draws the view on white into a new bitmap, scale times its size.
     */
    public static Bitmap saveView2Bitmap(View view, int scale) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw. A
        // 300×400 view at scale 2 gives a 600×800 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth() * scale, view.getHeight() * scale,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent; filling it white keeps see-through parts of
        // the view from showing up transparent or black in the shared image.
        canvas.drawColor(Color.WHITE);
        // Scaling the canvas before drawing lets the view paint in its own coordinates while
        // filling the larger bitmap.
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Shares the page image through WeChat: the bitmap when there is one, and the image file at
     * imagePath.
     */
    public static void shareUpenNote(Bitmap bitmap, Activity activity, String imagePath) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setImagePath(imagePath);
        if (bitmap != null) {
            // Set after the path, so both go out together when there is a bitmap.
            params.setImageData(bitmap);
        }
        Platform platform = ShareSDK.getPlatform(Wechat.NAME);
        // Replaces any listener set earlier on this platform object; every callback only logs.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                MyLog.i(TAG, "分享成功：" + platform.getName());
            }

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                MyLog.e(TAG, "分享失败：" + platform.getName(), t);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                MyLog.i(TAG, "分享取消：" + platform.getName());
            }
        });
        // The caller gets nothing back; success, failure or cancel is known only from the log
        // written by the listener.
        platform.share(params);
    }
}
