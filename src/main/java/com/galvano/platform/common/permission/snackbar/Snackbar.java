/*
 * Shows a text bar, with an optional tappable action, at the bottom of an activity's content view.
 * The chained setters only store settings; showIn reads them when it builds the views, so they
 * must be set before it runs. showIn attaches the bar and starts a dismiss timer on a main-looper
 * handler. The timer, the action tap and a swipe all end in dismiss, which reports to the event
 * listener before and after removal. The swipe listener can pause the timer while the bar is
 * touched and restart it afterwards.
 */
package com.galvano.platform.common.permission.snackbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.platform.common.permission.snackbar.enums.SnackbarType;
import com.galvano.platform.common.permission.snackbar.layouts.SnackbarLayout;
import com.galvano.platform.common.permission.snackbar.listeners.ActionClickListener;
import com.galvano.platform.common.permission.snackbar.listeners.EventListener;
import com.galvano.platform.common.permission.snackbar.listeners.SwipeDismissTouchListener;

/**
 * A bar at the bottom of the activity with a text and an optional action label. It closes when its
 * time runs out, when the action is tapped, or when it is swiped away.
 */
public class Snackbar extends SnackbarLayout {

    /**
     * Preset times in milliseconds; LENGTH_INDEFINITE's -1 means startTimer posts no dismiss, so
     * the bar stays until tapped, swiped or dismissed.
     */
    public enum SnackbarDuration {
        LENGTH_SHORT(2000),
        LENGTH_LONG(3500),
        LENGTH_INDEFINITE(-1);

        private final long mDuration;

        SnackbarDuration(long duration) {
            mDuration = duration;
        }

        public long getDuration() {
            return mDuration;
        }
    }

    /**
     * Fully opaque ARGB colour painted behind the whole bar.
     */
    private static final int BACKGROUND_COLOR = 0xFF323232;

    private CharSequence mText = "";
    private CharSequence mActionLabel;
    private int mActionColor = Color.WHITE;
    private SnackbarType mType;
    private SnackbarDuration mDuration = SnackbarDuration.LENGTH_LONG;
    /**
     * -1 means unset; only a value above zero overrides mDuration.
     */
    private long mCustomDuration = -1;
    private EventListener mEventListener;
    private ActionClickListener mActionClickListener;

    /**
     * mIsShowing is true from attachment in showIn until removal in dismiss, and isShowing reports
     * it.
     */
    private boolean mIsShowing = false;
    private boolean mIsDismissing = false;

    /**
     * Bound to the main looper so the delayed dismiss runs on the UI thread, where the view is
     * removed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(Context context) {
        super(context);
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar text(CharSequence text) {
        mText = text;
        return this;
    }

    public Snackbar type(SnackbarType type) {
        mType = type;
        return this;
    }

    public Snackbar actionLabel(CharSequence actionLabel) {
        mActionLabel = actionLabel;
        return this;
    }

    public Snackbar actionColor(int actionColor) {
        mActionColor = actionColor;
        return this;
    }

    public Snackbar eventListener(EventListener eventListener) {
        mEventListener = eventListener;
        return this;
    }

    public Snackbar actionListener(ActionClickListener actionClickListener) {
        mActionClickListener = actionClickListener;
        return this;
    }

    public Snackbar duration(SnackbarDuration duration) {
        mDuration = duration;
        return this;
    }

    /**
     * A time in milliseconds; it takes precedence over the SnackbarDuration.
     */
    public Snackbar duration(long duration) {
        mCustomDuration = duration;
        return this;
    }

    boolean isShowing() {
        return mIsShowing;
    }

    /**
     * duration(5000) gives 5000 whatever the preset, while duration(0) falls back to the preset,
     * which is LENGTH_LONG's 3500 by default.
     */
    private long getDuration() {
        return mCustomDuration > 0 ? mCustomDuration : mDuration.getDuration();
    }

    /**
     * Converts density-independent pixels to pixels with the screen's metrics, truncating: 16 at
     * density 2.0 gives 32.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void buildViews() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(BACKGROUND_COLOR);
        setPadding(dp(16), dp(12), dp(16), dp(12));
        // A clickable bar consumes touches on it, so they do not reach the views under it.
        setClickable(true);

        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.WHITE);
        textView.setText(mText);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Without a type no line limit is set, and the text may take as many lines as it needs.
        if (mType != null) {
            textView.setMaxLines(mType.getMaxLines());
        }
        // Zero width with weight 1 lets the text take the room the action label leaves.
        addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (!TextUtils.isEmpty(mActionLabel)) {
            TextView actionView = new TextView(getContext());
            actionView.setText(mActionLabel);
            actionView.setTextColor(mActionColor);
            actionView.setPadding(dp(16), 0, 0, 0);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, while the bar is still attached and
                    // isShowing is true.
                    if (mActionClickListener != null) {
                        mActionClickListener.onActionClicked(Snackbar.this);
                    }
                    dismiss();
                }
            });
            addView(actionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Any swipe may dismiss, since canDismiss always allows it.
        setOnTouchListener(new SwipeDismissTouchListener(this, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                dismiss();
            }

            @Override
            public void pauseTimer(boolean shouldBePause) {
                // A pause drops the pending dismiss; resuming posts the full duration again rather
                // than the time that was left.
                if (shouldBePause) {
                    mHandler.removeCallbacks(mDismissRunnable);
                } else {
                    startTimer();
                }
            }
        }));
    }

    private void startTimer() {
        // Removing first keeps a single pending dismiss when the timer is restarted.
        mHandler.removeCallbacks(mDismissRunnable);
        if (getDuration() > 0) {
            mHandler.postDelayed(mDismissRunnable, getDuration());
        }
    }

    /**
     * Adds the bar at the bottom of the activity's content view and starts its timer.
     */
    void showIn(Activity activity) {
        buildViews();

        // onShow runs before the bar is attached and onShown after it, with mIsShowing already
        // true.
        if (mEventListener != null) {
            mEventListener.onShow(this);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // An activity's content root is a FrameLayout, so the bottom gravity in these params
        // places the bar at the bottom.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        root.addView(this, params);
        mIsShowing = true;

        if (mEventListener != null) {
            mEventListener.onShown(this);
        }

        startTimer();
    }

    /**
     * Removes the bar once; later calls do nothing.
     */
    void dismiss() {
        if (!mIsShowing || mIsDismissing) {
            return;
        }
        mIsDismissing = true;
        // Cancelled so no delayed dismiss stays queued on the handler after a tap or swipe has
        // closed the bar.
        mHandler.removeCallbacks(mDismissRunnable);

        if (mEventListener != null) {
            mEventListener.onDismiss(this);
        }

        // The parent may already be null, in which case only the flags and listeners run.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        mIsShowing = false;

        if (mEventListener != null) {
            mEventListener.onDismissed(this);
        }
    }
}
