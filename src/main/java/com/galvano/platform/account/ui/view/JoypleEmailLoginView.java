/*
 * A collapsible email-and-password login form bound to views inside a layout. init looks up the
 * views under a root, sets localized hints and labels, hides the form and its error text, and
 * attaches one shared click listener to the login button and the two link texts. onClickEmail
 * toggles the form. submit checks the email first, then the password, and shows the first problem
 * through showError; only when both pass does it clear the error, hide the keyboard and hand the
 * pair to the listener's result. setResultInfo is then called with the server's answer and turns
 * its error code into a localized message. init must run before any other method, because every
 * view field is null until it does.
 */
package com.galvano.platform.account.ui.view;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * The email login form inside fragment_joyple_login. It opens and closes under the email button,
 * checks the typed address and password, and hands them to the listener; sign-up and find
 * password are passed on as click events. The instance outlives the fragment's views, so init
 * binds it to each new root.
 */
public class JoypleEmailLoginView {

    private static String TAG = JoypleUtil.GetClassTagName(JoypleEmailLoginView.class);

    /**
     * The two link clicks this form does not handle itself; both are passed to the listener's
     * onClick.
     */
    public enum JoypleEmailClickEvent {
        REGISTER_N_ENROLL, FIND_PASSWORD
    }

    /**
     * Receives the form's outcomes: onClick for the sign-up and find-password links, and result
     * once the typed email and password pass the checks in submit.
     */
    public interface JoypleEmailLisener {
        void onClick(JoypleEmailClickEvent event);

        void result(String id, String password);
    }

    /**
     * Used only to reach the input method service in hideKeyboard.
     */
    private Activity mActivity;
    private JoypleEmailLisener mListener;

    /**
     * These view fields are set by init and point into whichever root was bound last.
     */
    private View mLayoutForm;
    private BackPressEditText mEditEmail;
    private BackPressEditText mEditPassword;
    private TextView mTxtError;
    private RelativeLayout mBtnLogin;
    private TextView mTxtRegister;
    private TextView mTxtFindPassword;

    public JoypleEmailLoginView(Activity activity, JoypleEmailLisener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Binding again to a new root replaces every view reference and attaches the listeners again.
     * Views are cast without checks, so the layout must hold these ids with these widget types; a
     * missing id makes findViewById return null, and the setter calls that follow throw.
     */
    public void init(View root) {
        mLayoutForm = root.findViewById(JR.id("joyple_login_email_layout"));
        mEditEmail = (BackPressEditText) root.findViewById(JR.id("joyple_login_email_id_edit"));
        mEditEmail.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_email_address"));
        mEditPassword = (BackPressEditText) root.findViewById(JR.id("joyple_login_email_password_edit"));
        mEditPassword.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_password"));
        mTxtError = (TextView) root.findViewById(JR.id("joyple_login_email_error_text"));

        mBtnLogin = (RelativeLayout) root.findViewById(JR.id("joyple_login_email_login_btn"));
        TextView txtLogin = (TextView) root.findViewById(JR.id("joyple_login_email_login_text"));
        txtLogin.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_login_title"));

        mTxtRegister = (TextView) root.findViewById(JR.id("joyple_login_email_register_text"));
        // Both link texts are underlined over their whole length so they read as links.
        mTxtRegister.setText(underline(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_title")));
        mTxtFindPassword = (TextView) root.findViewById(JR.id("joyple_login_email_find_password_text"));
        mTxtFindPassword.setText(underline(LanguageDataAdapter.GetInstance().getLocalizeString("ui_finding_password")));

        // Whatever the layout declares, each binding starts with the form collapsed and no error
        // shown.
        mTxtError.setText("");
        mTxtError.setVisibility(View.GONE);
        mLayoutForm.setVisibility(View.GONE);

        mBtnLogin.setOnClickListener(mOnClickListener);
        mTxtRegister.setOnClickListener(mOnClickListener);
        mTxtFindPassword.setOnClickListener(mOnClickListener);

        // Done on the password field submits like the login button.
        mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A failed submit returns true, which consumes the action so the system's own
                    // Done handling does not close the keyboard while the error and focus are
                    // shown. A successful submit returns false; submit has already hidden the
                    // keyboard by then.
                    return !submit();
                }
                return false;
            }
        });
    }

    /**
     * The email button shows the form, or hides it when it is already shown.
     */
    public void onClickEmail() {
        // The form is hidden with GONE, so the space it took is given back to the layout. Hiding
        // also closes the keyboard, since the focused field vanishes with the form; showing only
        // moves focus to the email field and makes no call that opens the keyboard.
        if (mLayoutForm.getVisibility() == View.VISIBLE) {
            mLayoutForm.setVisibility(View.GONE);
            hideKeyboard();
        } else {
            mLayoutForm.setVisibility(View.VISIBLE);
            mEditEmail.requestFocus();
        }
    }

    /**
     * Shows why the server refused the login: -100 no such account, -101 wrong password (the
     * password field is cleared), -127 withdrawn account; any other code the default error.
     */
    public void setResultInfo(int errorCode) {
        JoypleLogger.d(TAG + "setResultInfo, errorCode:%d", errorCode);
        String key;
        if (errorCode == -100) {
            key = "errorui_findpw_notexist_label_title";
        } else if (errorCode == -101) {
            key = "errorui_login_differpw_label_title";
            // Only the wrong-password case clears a field. The other server codes leave both
            // fields as typed.
            mEditPassword.setText("");
            mEditPassword.requestFocus();
        } else if (errorCode == -127) {
            key = "errorui_findpw_withdraw_label_title";
        } else {
            key = "ui_main_default_error";
        }
        // Any code outside the three listed falls to the default key. For example, -5 gives
        // "ui_main_default_error".
        showError(key);
    }

    /**
     * One listener serves three views, which are told apart by id. The ids are read at click time,
     * so they match the views of the current binding.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == mBtnLogin.getId()) {
                submit();
            } else if (id == mTxtRegister.getId()) {
                mListener.onClick(JoypleEmailClickEvent.REGISTER_N_ENROLL);
            } else if (id == mTxtFindPassword.getId()) {
                mListener.onClick(JoypleEmailClickEvent.FIND_PASSWORD);
            }
        }
    };

    /**
     * Checks the address, then the password; the first bad field gets the error and the focus.
     * Returns true when both were handed to the listener.
     */
    private boolean submit() {
        // The text is taken exactly as typed, with no trimming, so a leading or trailing space
        // reaches the validators.
        String email = mEditEmail.getText().toString();
        String password = mEditPassword.getText().toString();

        // The password is checked only after the email passes. For example, an empty email
        // together with a bad password shows only the empty-email message, and focus goes to the
        // email field.
        if (TextUtils.isEmpty(email)) {
            showError("errorui_common_emptyemail_label_title");
            mEditEmail.requestFocus();
            return false;
        } else if (!JoypleUtil.isValidateEmailAddress(email)) {
            showError("errorui_common_invalidemail_label_title");
            mEditEmail.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            showError("errorui_common_emptypw_label_title");
            mEditPassword.requestFocus();
            return false;
        } else if (!JoypleUtil.isValidatePassword(password)) {
            showError("errorui_common_invalidpw_label_title");
            // A rejected password is cleared, but a rejected email is left in place for
            // correction.
            mEditPassword.setText("");
            mEditPassword.requestFocus();
            return false;
        }

        // The error is cleared before the listener runs, so a later setResultInfo shows only the
        // server's message.
        mTxtError.setText("");
        mTxtError.setVisibility(View.GONE);
        hideKeyboard();
        mListener.result(email, password);
        return true;
    }

    /**
     * key is a localization key rather than display text; LanguageDataAdapter resolves it to the
     * string that is shown.
     */
    private void showError(String key) {
        mTxtError.setText(LanguageDataAdapter.GetInstance().getLocalizeString(key));
        mTxtError.setVisibility(View.VISIBLE);
    }

    /**
     * The email field's window token is used for both fields, since they sit in the same window.
     * HIDE_NOT_ALWAYS leaves a keyboard that was forced open.
     */
    private void hideKeyboard() {
        ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(mEditEmail.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The span runs from 0 to the text's length with no flags, so an empty string yields an empty
     * span.
     */
    private static SpannableString underline(String text) {
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }
}
