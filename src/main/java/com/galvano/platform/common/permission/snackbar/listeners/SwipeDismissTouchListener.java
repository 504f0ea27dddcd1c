package com.galvano.platform.common.permission.snackbar.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags the view sideways while it follows the finger. Releasing past half the width, or flinging
 * in the drag direction, animates it off and reports onDismiss.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    // Fixed properties
    private View mView;
    private DismissCallbacks mCallbacks;
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

    // Transient properties
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private float mTranslationX;
    private Object mToken;

    /**
     * The callback interface used by {@link SwipeDismissTouchListener} to
     * inform its client about a successful dismissal of the view for which it
     * was created.
     */
    public interface DismissCallbacks {
        /**
         * Called to determine whether the given token can be dismissed.
         */
        boolean canDismiss(Object token);

        /**
         * Called when the user has indicated that she would like to dismiss the view.
         *
         * @param view  The originating {@link android.view.View} to be dismissed.
         * @param token The optional token passed to this object's constructor.
         */
        void onDismiss(View view, Object token);

        void pauseTimer(boolean shouldBePause);
    }

    /**
     * @param view      The view to make dismissable.
     * @param token     An optional token/cookie object to be passed through to the callback.
     * @param callbacks The callback to trigger when the user has indicated that she would like to
     *                  dismiss this view.
     */
    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(view.getContext());
        mSlop = viewConfiguration.getScaledTouchSlop();
        // The platform minimum fling speed is raised 16 times, so only deliberate flicks count. A
        // minimum of 50 px/s becomes 800 px/s.
        mMinFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
    }

    private void performDismiss() {
        mCallbacks.onDismiss(mView, mToken);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Shifts the event's x by the last drag distance. This measures the view-relative position
        // against the untranslated view.
        motionEvent.offsetLocation(mTranslationX, 0);

        // The width is read lazily on touch because the view may not be laid out at construction.
        // It is re-read while it stays below 2.
        if (mViewWidth < 2) {
            mViewWidth = mView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();
                // A gesture is tracked only when canDismiss allows it. With no tracker, the MOVE,
                // UP and CANCEL cases do nothing. The timer stays paused until UP or CANCEL.
                if (mCallbacks.canDismiss(mToken)) {
                    mCallbacks.pauseTimer(true);
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // Returns false so the view's own click handling still receives the press.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }

                mCallbacks.pauseTimer(false);
                float currentX = motionEvent.getRawX();
                float deltaX = currentX - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // 1000 gives pixels per second, the same unit as the ViewConfiguration fling
                // limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelX = Math.abs(velocityX);
                float absVelY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag past half the width dismisses at any speed. With a width of 600 this
                // needs |deltaX| > 300. Both branches require that a MOVE already crossed the
                // slop.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelX && absVelX <= mMaxFlingVelocity
                        && absVelY < absVelX && absVelY < absVelX && mSwiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = mVelocityTracker.getXVelocity() > 0;
                }
                // onDismiss runs only after the slide-off animation ends. Without a dismiss, a
                // started swipe springs back to 0 and full alpha.
                if (dismiss) {
                    // dismiss
                    mView.animate().translationX(dismissRight ? mViewWidth : -mViewWidth).alpha(0).setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            performDismiss();
                        }
                    });
                } else if (mSwiping) {
                    // cancel
                    mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);

                }
                // Clears per-gesture state so the next ACTION_DOWN starts fresh.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = null;
                mTranslationX = 0;
                mDownX = 0;
                mDownY = 0;
                mSwiping = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }

                mCallbacks.pauseTimer(false);
                mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);

                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mTranslationX = 0;
                mDownX = 0;
                mDownY = 0;
                mSwiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // A swipe starts once horizontal travel passes the slop and vertical travel is
                // under half of it. With slop 16 and deltaX 40, |deltaY| must stay below 20.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // The slop is subtracted from the translation below, so the view does not jump
                    // by the slop distance when dragging begins.
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    if (mView.getParent() != null) {
                        // Stops the parent from intercepting the rest of this gesture.
                        mView.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    // Cancel the view's own touch handling
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // A synthetic cancel ends the view's pressed state, so no click fires after
                    // the swipe. The pointer index bits are carried over.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    mTranslationX = deltaX;
                    mView.setTranslationX(deltaX - mSwipingSlop);
                    // Alpha falls linearly and reaches 0 at half the width. With a width of 600
                    // and deltaX 150, alpha is 0.5.
                    mView.setAlpha(Math.max(0.0f, Math.min(1.0f,
                            1.0f - 2.0f * Math.abs(deltaX) / mViewWidth)));
                    // Consumes move events for as long as swiping continues.
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
