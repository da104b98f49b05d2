package com.selbevan.util;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class ImageUtils {

    private static final long BLINK_MILLIS = 500;

    // fades the image out and in until its animation is cleared
    public static void startBlinking(Context context, ImageView imageView) {
        Animation blink = new AlphaAnimation(1.0f, 0.0f);
        blink.setDuration(BLINK_MILLIS);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(blink);
    }
}
