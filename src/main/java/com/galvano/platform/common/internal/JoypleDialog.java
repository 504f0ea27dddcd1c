/*
 * Shows a modal message dialog with a title, main text, sub text and one or two buttons,
 * configured through the nested Builder. Builder collects the settings, and create() copies them
 * into the dialog through its private setters. When the window is created, onCreate inflates the
 * layout by resource name, finds the views, sets localized default button labels and the cancel
 * background, then calls init() to apply the stored values. A single shared click handler
 * dismisses the dialog when it is cancelable and routes the cancel button to the negative listener
 * and either confirm button to the positive listener.
 */
package com.galvano.platform.common.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;

public class JoypleDialog extends Dialog {

    private CharSequence    mTitle;
    private int             mTitleColor;
    private TextView        mTxtTitle;

    private CharSequence    mMainContent;
    private int             mMainContentColor;
    private TextView        mTxtMainContent;

    private CharSequence    mSubContent;
    private int             mSubContentColor;
    private TextView        mTxtSubContent;

    /**
     * Confirm1 sits in the single-button layout (mLayoutBtn1); Confirm2 and Cancel2 sit in the
     * two-button layout (mLayoutBtn2).
     */
    private OnClickListener mPositiveListener;
    private CharSequence    mTxtPositive;
    private RelativeLayout  mBtnConfirm1;
    private RelativeLayout  mBtnConfirm2;
    private TextView        mTxtConfirm1;
    private TextView        mTxtConfirm2;
    private RelativeLayout  mLayoutBtn1;
    private RelativeLayout  mLayoutBtn2;
    private OnClickListener mNegativeListener;
    private CharSequence    mTxtNegative;
    private RelativeLayout  mBtnCancel2;
    private TextView        mTxtCancel2;
    private View            mViewCancel2;
    private FrameLayout     mContentFrameLayout;
    /**
     * Drawable resource id applied to mViewCancel2 in onCreate, so it must be set before the
     * dialog is first created; create() takes care of this.
     */
    private int             mViewCancel2BackgroundResource;
    private Context         mContext;

    /**
     * Mirrors the flag given to setCancelable so the click handler can decide whether a button
     * press dismisses the dialog.
     */
    private boolean         mCancelable;

    /**
     * Private, so instances come only from Builder.create(). The context must be an Activity,
     * because show() casts it.
     */
    private JoypleDialog( Context context ) {
        super(context);
        this.mContext = context;
    }

    /**
     * Dismissal happens before the listener runs. The cancel button reports which = 0, and any
     * other button reports which = 1.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if( mCancelable ) {
                dismiss();
            }

            if( view.getId() == mBtnCancel2.getId() ) {
                if( mNegativeListener != null ) {
                    mNegativeListener.onClick(JoypleDialog.this, 0 );
                }
            } else {
                if( mPositiveListener != null ) {
                    mPositiveListener.onClick(JoypleDialog.this, 1 );
                }
            }
        }
    };

    /**
     * Must run after onCreate has looked up the views, since it dereferences every view field.
     */
    private void init() {

        mBtnConfirm1.setOnClickListener( mOnClickListener );
        mBtnConfirm2.setOnClickListener( mOnClickListener );
        mBtnCancel2.setOnClickListener( mOnClickListener );

        // A missing title is made INVISIBLE, so it still takes up space, while empty main or sub
        // text is removed with GONE.
        if( TextUtils.isEmpty( mTitle ) ) {
            mTxtTitle.setVisibility( View.INVISIBLE );
        } else {
            mTxtTitle.setText( mTitle );
            // -1 means keep the text color from the layout; the one-argument Builder setters pass
            // -1.
            if( mTitleColor != -1 ) {
                mTxtTitle.setTextColor(mTitleColor);
            }
        }

        if( TextUtils.isEmpty( mMainContent )  ) {
            mTxtMainContent.setVisibility( View.GONE );
        } else {
            mTxtMainContent.setText( mMainContent );
            if( mMainContentColor != -1 ) {
                mTxtMainContent.setTextColor(mMainContentColor);
            }
        }

        if( TextUtils.isEmpty( mSubContent ) ) {
            mTxtSubContent.setVisibility( View.GONE );

            // Without sub text, the content frame's bottom margin is halved. For example, 40 px
            // becomes 20 px.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mContentFrameLayout.getLayoutParams();

            int marginBottom = params.bottomMargin / 2;
            params.bottomMargin = marginBottom;
            mContentFrameLayout.setLayoutParams(params);
        } else {
            mTxtSubContent.setText( mSubContent );
            if( mSubContentColor != -1 ) {
                mTxtSubContent.setTextColor(mSubContentColor);
            }
        }

        // With no listeners, the dialog is forced cancelable, so the lone confirm button still
        // closes it.
        if( mPositiveListener == null && mNegativeListener == null ) {
            mCancelable = true;
            mLayoutBtn1.setVisibility(View.VISIBLE);
            mLayoutBtn2.setVisibility(View.GONE);
        } else {
            // Labels are replaced only when non-empty; otherwise the localized defaults set in
            // onCreate stay.
            if( !TextUtils.isEmpty( mTxtPositive ) ) {
                mTxtConfirm1.setText(mTxtPositive);
                mTxtConfirm2.setText(mTxtPositive);
            }

            if( !TextUtils.isEmpty( mTxtNegative ) ) {
                mTxtCancel2.setText(mTxtNegative);
            }

            // Two buttons appear only when both listeners are set. A single listener of either
            // kind gets the one-confirm layout.
            if( mPositiveListener != null && mNegativeListener != null ) {
                mLayoutBtn1.setVisibility(View.GONE);
                mLayoutBtn2.setVisibility(View.VISIBLE);
            } else {
                mLayoutBtn1.setVisibility(View.VISIBLE);
                mLayoutBtn2.setVisibility(View.GONE);
            }
        }
    }

    private void setMainContent( @ColorInt int textColor, CharSequence text ) {
        mMainContentColor = textColor;
        mMainContent = text;
    }

    private void setNegativeButtonBackGround( int resId ) {
        mViewCancel2BackgroundResource = resId;
    }

    private void setNegativeListener(CharSequence text, OnClickListener listener ) {
        mTxtNegative = text;
        mNegativeListener = listener;
    }

    private void setPositiveListener(CharSequence text, OnClickListener listener ) {
        mTxtPositive = text;
        mPositiveListener = listener;
    }

    private void setSubContent( @ColorInt int textColor, CharSequence text ) {
        mSubContentColor = textColor;
        mSubContent = text;
    }

    private void setTitle( @ColorInt int textColor, CharSequence text ) {
        mTitleColor = textColor;
        mTitle = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView, which is why it comes first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // The window starts not focusable; show() clears this flag after copying the activity's
        // system UI visibility.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        setContentView( JR.layout("joyple_dialog"));

        mContentFrameLayout = (FrameLayout)findViewById( JR.id("joylpe_dialog_content_frame"));
        mLayoutBtn1 = (RelativeLayout)findViewById( JR.id("joyple_dialog_confirm_1_layout"));
        mLayoutBtn2 = (RelativeLayout)findViewById( JR.id("joyple_dialog_confirm_2_layout"));
        mBtnConfirm1 = (RelativeLayout) findViewById( JR.id("joyple_dialog_confirm_1_btn") );
        mBtnConfirm2 = (RelativeLayout)findViewById( JR.id("joyple_dialog_confirm_2_btn") );
        mBtnCancel2 = (RelativeLayout) findViewById( JR.id("joyple_dialog_cancel_2_btn") );

        mTxtConfirm1 = (TextView) findViewById( JR.id("joyple_dialog_confirm_1_text") );
        // Default labels come from the localized strings. init() runs afterwards, so custom texts
        // override these.
        mTxtConfirm1.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_confirm_btn_title"));

        mTxtConfirm2 = (TextView) findViewById( JR.id("joyple_dialog_confirm_2_text") );
        mTxtConfirm2.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_confirm_btn_title"));

        mTxtCancel2 = (TextView) findViewById( JR.id("joyple_dialog_cancel_2_text") );
        mTxtCancel2.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_cancel_btn_title"));

        mViewCancel2 = findViewById( JR.id("joyple_dialog_cancel_2_bg") );
        // The background comes from the Builder: the cancel drawable by default, or the confirm
        // drawable after setNegativeButtonBackGroundToLight().
        mViewCancel2.setBackgroundResource(mViewCancel2BackgroundResource);

        mTxtTitle = (TextView) findViewById( JR.id("joyple_dialog_title_txt") );
        mTxtMainContent = (TextView) findViewById( JR.id("joyple_dialog_main_content_txt") );
        mTxtSubContent = (TextView) findViewById( JR.id("joyple_dialog_sub_content_txt") );


        init();
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        mCancelable = flag;
    }

    @Override
    public void show() {
        // The dialog is shown while not focusable and is given the activity's system UI visibility
        // flags. Focus is allowed only after that, so the dialog window starts with the same
        // system bar state as the activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        super.show();

        // Throws ClassCastException if the dialog was built with a context that is not an
        // Activity.
        getWindow().getDecorView().setSystemUiVisibility(
                ((Activity)mContext).getWindow().getDecorView().getSystemUiVisibility());

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Collects the dialog settings in chainable setters. Each call to create() builds a new dialog
     * from the current values.
     */
    public static class Builder {
        private Context         mContext;

        private CharSequence    mTitle;
        private int             mTitleColor;

        private CharSequence    mMainContent;
        private int             mMainContentColor;

        private CharSequence    mSubContent;
        private int             mSubContentColor;

        /**
         * Defaults to true, so buttons dismiss the dialog unless setCancelable(false) is called.
         */
        private boolean         mCancelable = true;

        private OnClickListener mPositiveListener;
        private CharSequence    mTxtPositiveBtn;
        private int             mPositiveButtonColor;

        private OnClickListener mNegativeListener;
        private CharSequence    mTxtNegativeBtn;
        private int             mNegativeButtonColor;
        /**
         * Resolved by resource name when the Builder is constructed.
         */
        private int             mNegativeButtonBackGround = JR.drawable("joyple_dialog_cancel_btn");

        public Builder( Context context ) {
            this.mContext = context;
        }

        public JoypleDialog create() {
            JoypleDialog joypleDialog = new JoypleDialog( this.mContext );
            // Touching outside never closes the dialog, whatever the cancelable flag is.
            joypleDialog.setCanceledOnTouchOutside(false);

            joypleDialog.setTitle(mTitleColor, mTitle);

            joypleDialog.setMainContent(mMainContentColor, mMainContent);

            joypleDialog.setSubContent(mSubContentColor, mSubContent);

            // This goes through JoypleDialog's override, so the back-key behavior and the button
            // dismissal flag stay in step.
            joypleDialog.setCancelable(mCancelable);

            joypleDialog.setPositiveListener(mTxtPositiveBtn, mPositiveListener );

            joypleDialog.setNegativeListener(mTxtNegativeBtn, mNegativeListener );

            joypleDialog.setNegativeButtonBackGround(mNegativeButtonBackGround);

            return joypleDialog;
        }

        public Builder setCancelable( boolean flag ) {
            mCancelable = flag;
            return this;
        }

        public Builder setMainContent( CharSequence text ) {
            return setMainContent(-1, text );
        }

        public Builder setNegativeButton( DialogInterface.OnClickListener listener ) {
            // A null label leaves the localized cancel text in place.
            return setNegativeButton(null, listener);
        }

        public Builder setNegativeButtonBackGroundToLight() {
            mNegativeButtonBackGround = JR.drawable("joyple_dialog_confirm_btn");
            return this;
        }

        public Builder setPositiveButton( DialogInterface.OnClickListener listener ) {
            // A null label leaves the localized confirm text in place.
            return setPositiveButton(null, listener);
        }

        public Builder setSubContent( CharSequence text ) {
            return setSubContent(-1, text );
        }

        public Builder setTitle( String text ) {
            // -1 tells init() to keep the layout's title color.
            return setTitle(-1, text );
        }

        public Builder setMainContent( @ColorInt int textColor, CharSequence text ) {
            mMainContentColor = textColor;
            mMainContent = text;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener ) {
            mTxtNegativeBtn = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener ) {
            mTxtPositiveBtn = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setSubContent( @ColorInt int textColor, CharSequence text ) {
            mSubContentColor = textColor;
            mSubContent = text;
            return this;
        }

        public Builder setTitle( @ColorInt int textColor, CharSequence text ) {
            mTitleColor = textColor;
            mTitle = text;
            return this;
        }
    }
}
