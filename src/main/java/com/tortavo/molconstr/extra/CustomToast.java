/*
 * Shows toast-like messages inside an activity's content view. The platform's toast layout is
 * inflated once, placed bottom-centered at the platform toast offset, and kept gone until needed.
 * show makes it visible with a fade-in, and a handler then posts a hide that fades it out after a
 * delay. The fade-out's end hides the view and clears showing. Calls made while a message is up
 * replace the text and restart the delay instead of fading in again.
 */
package com.tortavo.molconstr.extra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CustomToast {

    private static final int ANIMATION_DURATION = 600;
    private static final int HIDE_DELAY = 2000;

    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;

    private Handler handler;

    private WeakReference<Context> context;
    private WeakReference<View> view;

    private boolean showing;

    public CustomToast(Activity activity) {
        // The cast below relies on the content root handing out FrameLayout params.
        ViewGroup root = activity.findViewById(android.R.id.content);
        Resources resources = activity.getResources();
        @SuppressLint("DiscouragedApi")
        int transientNotificationId = resources.getIdentifier("transient_notification", "layout", "android");
        final View view = activity.getLayoutInflater().inflate(transientNotificationId, root, false);
        @SuppressLint("DiscouragedApi")
        final int yOffsetId = resources.getIdentifier("toast_y_offset", "dimen", "android");

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = resources.getDimensionPixelSize(yOffsetId);
        root.addView(view, params);

        view.setVisibility(View.GONE);

        // Each fade takes 600 ms, so a message is gone about 2.6 s after the last show call.
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(ANIMATION_DURATION);

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(ANIMATION_DURATION);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                showing = false;
            }
        });

        // The handler binds to the constructing thread's looper, so hide runnables run on that
        // thread.
        handler = new Handler();

        // Later calls reach the activity and view through weak references and do nothing once
        // these are cleared.
        context = new WeakReference<>(activity);
        this.view = new WeakReference<>(view);
    }

    private final Runnable mHideRunnable = () -> {
        if (view.get() != null) {
            view.get().startAnimation(fadeOut);
        }
    };

    public void show(String message) {
        View view = this.view.get();
        if (view == null) return;

        // A running fade-out is cancelled first: its end hides the view and clears showing, so the
        // new message fades in afresh.
        if (view.getAnimation() == fadeOut) view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        final TextView textView = view.findViewById(android.R.id.message);
        textView.setText(message);

        // While a message is showing, only the pending hide is moved; the view is already visible,
        // so no new fade-in starts.
        if (showing) {
            handler.removeCallbacks(mHideRunnable);
        } else {
            view.startAnimation(fadeIn);
        }

        handler.postDelayed(mHideRunnable, HIDE_DELAY);
        showing = true;
    }

    public void show(int resourceId) {
        if (context.get() != null) {
            show(context.get().getString(resourceId));
        }
    }
}
