/*
 * Lets a user request a password reset by email, then shows a confirmation. One fragment class
 * covers both states, chosen by fragmentType. In the entry state, the next button stays disabled
 * until the text watcher sees a valid address. Tapping next or pressing the keyboard's done action
 * validates the field and calls callPasswordFindAPI. On success, the callback builds a new
 * instance, switches its type to the finished state and hands it to fragmentAware; init then reads
 * that type to hide the send area and turn next into a back action. Server failures are mapped by
 * error code to an inline message or a dialog.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleFindPasswordFragment extends BaseFragment {

    /**
     * Holds the email entry. It is hidden in the finished state, where mLayoutFinish is shown
     * instead.
     */
    private RelativeLayout mLayoutSendArea;
    private RelativeLayout mBtnNext;
    /**
     * Overlay shown whenever mBtnNext is disabled. Every path that enables or disables mBtnNext
     * also sets this view's visibility to match.
     */
    private RelativeLayout mBtnDisaleNext;
    private RelativeLayout mLayoutFinish;
    private BackPressEditText mEditEmail;
    private View mLineEmail;
    private TextView mTxtEmail;
    private TextView mTxtEmailError;
    private TextView mTxtCustomer;

    /**
     * Defaults to the entry state. A caller switches an instance to the finished state with
     * setFragmentType before its view is created.
     */
    public JoypleFindPasswordFragment() {
        fragmentType = FragmentType.JOYPLE_FIND_PASSWORD;
        layoutId = JR.layout("fragment_joyple_find_password");
    }

    private void init() {
        // Starts with the error text hidden; isValidateEmail and faileRequestFindPassword make it
        // visible.
        mTxtEmailError.setVisibility(View.GONE);
        SpannableString content = new SpannableString(mTxtCustomer.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mTxtCustomer.setText(content);

        mBtnNext.setOnClickListener(onClickListener);
        mTxtCustomer.setOnClickListener(onClickListener);

        // In the finished state, only the confirmation is shown and next is enabled at once, since
        // there is no address to check. Otherwise next starts disabled until a valid address is
        // typed.
        if (fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) {
            mLayoutSendArea.setVisibility(View.GONE);
            mLayoutFinish.setVisibility(View.VISIBLE);
            mBtnNext.setEnabled(true);
            mBtnDisaleNext.setVisibility(View.GONE);
        } else {
            mLayoutSendArea.setVisibility(View.VISIBLE);
            mLayoutFinish.setVisibility(View.GONE);
            mBtnNext.setEnabled(false);
            mBtnDisaleNext.setVisibility(View.VISIBLE);
        }


        // Same press feedback as the copy link elsewhere: orange while held, white on release or
        // cancel. Returning false lets the click still reach onClickListener.
        mTxtCustomer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTxtCustomer.setTextColor(JR.colorData("JoypleOrangeText"));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mTxtCustomer.setTextColor(JR.colorData("JoypleWhiteText"));
                        break;
                }
                return false;
            }
        });

        mEditEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Enables next only for a non-empty string that JoypleUtil accepts as an email. It
                // runs on every edit, including the setText("") calls in isValidateEmail and
                // faileRequestFindPassword, so those clears also disable next.
                String strTxt = s.toString();
                if (!TextUtils.isEmpty(strTxt)
                        && JoypleUtil.isValidateEmailAddress(strTxt)) {
                    mBtnNext.setEnabled(true);
                    mBtnDisaleNext.setVisibility(View.GONE);
                } else {
                    mBtnNext.setEnabled(false);
                    mBtnDisaleNext.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // Only the done action is handled. An invalid address returns true, so the action
                // counts as handled and the default handling is skipped. A valid address starts
                // the request and returns false, leaving the default handling in place. Other
                // actions also return false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String stremail = mEditEmail.getText().toString();
                    if (!isValidateEmail(stremail)) {
                        return true;
                    }

                    callPasswordFindAPI(stremail);
                    ret = false;
                }

                return ret;
            }
        });

        mEditEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the underline and tints the label orange; losing it hides
                // the underline and tints the label gray.
                int line = hasFocus ? View.VISIBLE : View.GONE;
                String colorValue = hasFocus ? "JoypleOrangeText" : "JoypleGrayText";
                int colorData = JR.colorData(colorValue);
                mLineEmail.setVisibility(line);
                mTxtEmail.setTextColor(colorData);
            }
        });
    }

    /**
     * Returns true only for a non-empty address that JoypleUtil accepts, and hides the error text
     * in that case. An empty field shows the empty-email message and keeps the field as is. A
     * malformed address shows the invalid-email message and clears the field. Both failures
     * refocus the field and hide the keyboard.
     */
    private boolean isValidateEmail(String strEmail) {
        if (TextUtils.isEmpty(strEmail)) {
            mTxtEmailError.setText(LanguageDataAdapter.GetInstance()
                    .getLocalizeString("errorui_common_emptyemail_label_title"));
            mTxtEmailError.setVisibility(View.VISIBLE);
            mEditEmail.requestFocus();
            hideSoftKeyboard(mEditEmail);
            return false;
        } else if (!JoypleUtil.isValidateEmailAddress(strEmail)) {
            mTxtEmailError.setText(LanguageDataAdapter.GetInstance()
                    .getLocalizeString("errorui_common_invalidemail_label_title"));
            mTxtEmailError.setVisibility(View.VISIBLE);
            mEditEmail.setText("");
            mEditEmail.requestFocus();
            hideSoftKeyboard(mEditEmail);
            return false;
        }

        mTxtEmailError.setVisibility(View.GONE);
        return true;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == mBtnNext.getId()) {
                // In the finished state, next acts as a back button. In the entry state, it
                // revalidates the current text before sending the request.
                if (fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) {
                    back();
                } else {

                    String stremail = mEditEmail.getText().toString();
                    if (!isValidateEmail(stremail)) {
                        return;
                    }

                    callPasswordFindAPI(stremail);

                }
            } else if (id == mTxtCustomer.getId()) {
                // The result callback is empty, so the outcome of opening customer service is not
                // acted on here.
                Joyple.getInstance().showCustomerServiceByUI(getActivity(), new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {

                    }
                });
            }
        }
    };

    /**
     * Hides the keyboard and shows progress before the request; the callback hides progress before
     * it checks the result.
     */
    private void callPasswordFindAPI(String email) {
        hideSoftKeyboard(mEditEmail);

        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);
        Profile.requestFindPassword(activity,email, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
                if (result.isSuccess()) {
                    // A fresh instance shows the confirmation. setFragmentType has to come before
                    // fragmentSwitch so that the new instance's init sees the finished type.
                    JoypleFindPasswordFragment fragment = new JoypleFindPasswordFragment();
                    fragment.setFragmentType(FragmentType.JOYPLE_FIND_PASSWROD_FINISHED);
                    fragmentAware.fragmentSwitch(fragment);
                } else {
                    faileRequestFindPassword(result.getErrorCode());
                }
            }
        });
    }

    /**
     * Every failure clears and refocuses the email field, which disables next again through the
     * text watcher. Codes -100, -115 and -127 show their localized text inline under the field.
     * -141 and every other code show a dialog instead: for example, -141 uses
     * errorui_findpw_notcert_label_title, while -200 falls to the generic retry text.
     */
    private void faileRequestFindPassword(int errorCode) {
        mEditEmail.setText("");
        mEditEmail.requestFocus();
        if (errorCode == -100) {
            mTxtEmailError.setText(LanguageDataAdapter.GetInstance()
                    .getLocalizeString("errorui_findpw_notexist_label_title"));
            mTxtEmailError.setVisibility(View.VISIBLE);
        } else if (errorCode == -115) {
            mTxtEmailError.setText(LanguageDataAdapter.GetInstance()
                    .getLocalizeString("errorui_common_invalidemail_label_title"));
            mTxtEmailError.setVisibility(View.VISIBLE);
        } else if (errorCode == -127) {
            mTxtEmailError.setText(LanguageDataAdapter.GetInstance()
                    .getLocalizeString("errorui_findpw_withdraw_label_title"));
            mTxtEmailError.setVisibility(View.VISIBLE);
        } else if (errorCode == -141) {
            AsyncErrorDialog asyncErrorDialog = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance()
                    .getLocalizeString("errorui_findpw_notcert_label_title"));
            asyncErrorDialog.show();
        } else {
            AsyncErrorDialog asyncErrorDialog = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance()
                    .getLocalizeString("alert_common_errortry_label_title"));
            asyncErrorDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // If the base call left rootView null, the fragment finishes and returns null, skipping
        // every lookup and init.
        if (rootView == null) {
            finish();
            return null;
        } else {
            mLayoutSendArea = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_password_contents_send_area"));
            mLayoutFinish = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_send_finish"));

            mBtnNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_password_next_btn"));
            mBtnDisaleNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_password_next_disable_btn"));
            mEditEmail = (BackPressEditText) rootView.findViewById(JR.id("joyple_find_password_email_edit"));
            mEditEmail.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_email_address"));
            mLineEmail = rootView.findViewById(JR.id("joyple_find_password_email_edit_focus_line"));
            mTxtEmail = (TextView) rootView.findViewById(JR.id("joyple_find_password_email_text"));
            mTxtEmail.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_email_account"));
            mTxtEmailError = (TextView) rootView
                    .findViewById(JR.id("joyple_find_password_email_error_text"));
            mTxtCustomer = (TextView) rootView.findViewById(JR.id("joyple_find_password_customer_btn"));
            mTxtCustomer.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_game_customer_support"));

            // The guide, button and confirmation labels are only set here, so they are locals
            // rather than fields.
            TextView txtGuide = (TextView) rootView.findViewById(JR.id("joyple_find_password_guide_text"));
            txtGuide.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_forgot_passsword_temporary_password_send"));
            TextView txtBtn = (TextView) rootView.findViewById(JR.id("joyple_find_password_next_text"));
            txtBtn.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_button_title_next"));

            TextView txtFinish = (TextView) rootView.findViewById(JR.id("joyple_find_send_finish_text"));
            txtFinish.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_forgot_passsword_temporary_password_sent"));

            // init runs last because it reads the fields set above, including the localized
            // customer-support text that it underlines.
            init();
        }
        return rootView;
    }
}
