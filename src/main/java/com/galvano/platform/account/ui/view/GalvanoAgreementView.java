/*
 * Builds the agreement panel from a layout inflated into itself: a localized title, an underlined
 * terms link and an agree button, with the link and the button sharing one click listener. The
 * terms link opens the policy page in a web view over the same activity. The agree button passes
 * SUCCESS_AGREEMENT to the listener set through setOnGalvanoViewEvent and does nothing more
 * itself, so removing the view is up to that listener.
 */
package com.galvano.platform.account.ui.view;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewManager;

/**
 * The click-wrap agreement laid over a game activity (JoyplePolicyManager.showClickWrap): a
 * title, a link to the terms page and an agree button. Agreeing sends SUCCESS_AGREEMENT; the owner
 * removes the view.
 */
public class GalvanoAgreementView extends RelativeLayout {

    private static String TAG = JoypleUtil.GetClassTagName(GalvanoAgreementView.class);

    private Activity mActivity;
    private GalvanoViewEventListener mListener;

    private TextView mTxtTerms;
    private RelativeLayout mBtnAgree;

    public GalvanoAgreementView(Activity activity) {
        super(activity);
        mActivity = activity;

        // Passing true attaches the layout's views inside this RelativeLayout, so the findViewById
        // calls below search them.
        LayoutInflater.from(activity).inflate(JR.layout("galvano_agreement_view"), this, true);

        TextView txtTitle = (TextView) findViewById(JR.id("galvano_agreement_title_text"));
        txtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_setting_clickwrap_label_title_"));

        mTxtTerms = (TextView) findViewById(JR.id("galvano_agreement_terms_text"));
        SpannableString terms = new SpannableString(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_term_of_use"));
        // The underline spans the whole localized string, from 0 to its length, marking it as a
        // link.
        terms.setSpan(new UnderlineSpan(), 0, terms.length(), 0);
        mTxtTerms.setText(terms);

        mBtnAgree = (RelativeLayout) findViewById(JR.id("galvano_agreement_agree_btn"));
        TextView txtAgree = (TextView) findViewById(JR.id("galvano_agreement_agree_text"));
        txtAgree.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_agree_button"));

        mTxtTerms.setOnClickListener(mOnClickListener);
        mBtnAgree.setOnClickListener(mOnClickListener);
        // The view is laid over the game's own views; touches outside the panel stay here.
        setClickable(true);
    }

    public void setOnGalvanoViewEvent(GalvanoViewEventListener listener) {
        // Without a listener, agreeing only logs, since notifyEvent skips the call on null.
        mListener = listener;
    }

    /**
     * This field initializer runs before the constructor body, so the listener exists when the
     * constructor attaches it, and mBtnAgree and mTxtTerms are set by the time any click arrives.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == mBtnAgree.getId()) {
                JoypleLogger.d(TAG + "agreement accepted");
                notifyEvent(GalvanoViewEventListener.GalvanoViewEvent.SUCCESS_AGREEMENT);
            } else if (id == mTxtTerms.getId()) {
                String title = LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_term_of_use");
                // Shows the terms page whose address comes from JoyplePolicyManager, titled with
                // the same localized text as the link.
                JoypleWebViewManager.GetInstance().showWebView(mActivity, true, JoyplePolicyManager.GetInstance().getClickBarGalvanoPolicy(), title, null);
            }
        }
    };

    private void notifyEvent(GalvanoViewEventListener.GalvanoViewEvent event) {
        if (mListener != null) {
            mListener.onReceiveEvent(event);
        }
    }
}
