/*
 * Shows the local user's key on an account-deletion screen, lets the user copy that key to the
 * clipboard, and asks the server to withdraw the account. onCreateView looks up and labels the
 * views, then calls init to fill in the key and description and attach the listeners. init must
 * run after those lookups because it uses every view field. Both buttons share one click listener
 * that branches on the view id. A successful withdrawal finishes the host activity with a result
 * code; a failure leaves the screen open behind an error dialog.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.MessageUtils;
import com.galvano.platform.common.utils.ObjectUtils;

public class JoypleDeleteAccountFragment extends BaseFragment {

    /**
     * Copy button. Its id is matched in the shared click listener, and its touch listener recolors
     * mTxtUserKeyCopy rather than the button itself.
     */
    private RelativeLayout mBtnUserKeyCopy;
    private RelativeLayout mBtnDelete;
    private TextView mTxtUserKey;
    private TextView mTxtDesc;
    private TextView mTxtUserKeyCopy;
    private TextView mTxtUserKeyLab;
    private TextView mTxtDelete;

    /**
     * Sets the type and layout resource inherited from BaseFragment; the layout is resolved by
     * name through JR.
     */
    public JoypleDeleteAccountFragment() {
        fragmentType = FragmentType.JOYPLE_DELETE_ACCOUNT;
        layoutId = JR.layout("fragment_joyple_delete_account");
    }

    private void init() {
        // Falls back to an empty key when ObjectUtils reports no local user, so the key view is
        // overwritten with an empty string rather than keeping its layout text.
        String userKey ="";
        if(!ObjectUtils.isEmpty(Profile.getLocalUser())){
            userKey = Profile.getLocalUser().getUserKey();
        }
        mTxtUserKey.setText(userKey);
        // Underlines the full length of the copy label's current text, so it depends on
        // onCreateView having set the localized label first.
        SpannableString content = new SpannableString(mTxtUserKeyCopy.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mTxtUserKeyCopy.setText(content);

        String contactMsg = LanguageDataAdapter.GetInstance().getLocalizeString("ui_possible_contact_custmer_support");
        String waitMsg = LanguageDataAdapter.GetInstance().getLocalizeString("errorui_if_you_unregister_need_wait_seven_days");

        // Joins the two localized notes as bulleted paragraphs separated by a blank line.
        mTxtDesc.setText("* " + contactMsg + "\n\n* " + waitMsg);


        mBtnUserKeyCopy.setOnClickListener(onClickListener);
        mBtnDelete.setOnClickListener(onClickListener);
        // Tints the copy label orange while pressed and white again on release or cancel.
        // Returning false leaves the event unconsumed, so the click listener still fires.
        mBtnUserKeyCopy.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTxtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mTxtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
                        break;
                }
                return false;
            }
        });
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            int id = v.getId();

            // Reads the key again at tap time instead of from mTxtUserKey, and does nothing when
            // there is no local user.
            if (id == mBtnUserKeyCopy.getId()) {
                if (Profile.getLocalUser() != null) {
                    String userkey = Profile.getLocalUser().getUserKey();
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Joyple UserKey Copy", userkey);
                    clipboard.setPrimaryClip(clip);
                    MessageUtils.toast(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_copy"));
                }
            } else if (id == mBtnDelete.getId()) {
                // Progress is shown before the asynchronous withdraw call and hidden first thing
                // in its callback, whether the call succeeds or fails.
                JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);
                Joyple.getInstance().withdraw(getActivity(), new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
                        if (result.isSuccess()) {
                            // result code reported to the caller after a successful withdrawal
                            getActivity().setResult(15004);
                            getActivity().finish();
                        } else {
                            new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_server_status")).show();
                        }
                    }
                });
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // rootView is checked after the base call. If it is null, the fragment finishes and
        // returns no view, and neither the lookups nor init run.
        if (rootView == null) {
            finish();
            return null;
        } else {

            mBtnUserKeyCopy = (RelativeLayout) rootView.findViewById(JR.id("joyple_delete_account_userkey_btn"));
            mBtnDelete = (RelativeLayout) rootView.findViewById(JR.id("joyple_delete_account_delete_btn"));
            mTxtUserKey = (TextView) rootView.findViewById(JR.id("joyple_delete_account_userkey_text"));
            mTxtDesc = (TextView) rootView.findViewById(JR.id("joyple_delete_account_desc_text"));
            mTxtUserKeyCopy = (TextView) rootView.findViewById(JR.id("joyple_delete_account_userkey_copy_text"));
            mTxtUserKeyCopy.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_copy"));
            mTxtUserKeyLab = (TextView) rootView.findViewById(JR.id("joyple_delete_account_number_label"));
            mTxtUserKeyLab.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_userkey_label_title"));
            mTxtDelete = (TextView) rootView.findViewById(JR.id("joyple_txt_delete"));
            mTxtDelete.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_delete"));

            init();
        }
        return rootView;
    }


}
