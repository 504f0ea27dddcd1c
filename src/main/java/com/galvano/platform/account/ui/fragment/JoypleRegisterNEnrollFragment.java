/*
 * Runs an e-mail sign-up screen with three inputs (e-mail, password, confirmation), a policy
 * checkbox shown only when the game info reports Korea, and a register button. Text watchers keep
 * the button enabled while any field has text. The button click and the confirm field's Done key
 * run the same chain: the three validators, then the policy check, then one of two network calls.
 * requestJoin logs in with a new account and finishes with a result code. requestAddEmailAccount
 * enrolls the e-mail on the current user, requests the profile, and then either goes back a
 * fragment or finishes, depending on mMainFragmentType.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * The views are looked up in onCreateView and wired in init. The listeners dereference these view
 * fields, so they only work once both have run.
 */
public class JoypleRegisterNEnrollFragment extends BaseFragment {

    /**
     * Logging prefix built from the class; it is used in the join-failure log message.
     */
    private static String TAG = JoypleUtil.GetClassTagName(JoypleRegisterNEnrollFragment.class);

    /**
     * Scroll container. Every focus change turns its scrolling back on, and the Done path scrolls
     * it to its end when the policy box is unchecked.
     */
    private LockableScrollView mScrollView;

    /**
     * The three inputs are read as strings at submit time; their text is the only user data passed
     * to the network calls.
     */
    private BackPressEditText mEditEmailNPwd;
    private BackPressEditText mEditPwd;
    private BackPressEditText mEditPwdConfirm;

    /**
     * Field labels whose color switches between orange and gray as their field gains or loses
     * focus.
     */
    private TextView mTxtEmailNPwd;
    private TextView mTxtEmailPwd;
    private TextView mTxtEmailConfirm;

    /**
     * Per-field error labels. They are INVISIBLE when clear, so they keep their layout space, and
     * VISIBLE with a localized message after a failed check.
     */
    private TextView mTxtEmailNPwdErr;
    private TextView mTxtEmailPwdErr;
    private TextView mTxtEmailConfirmErr;

    /**
     * Underlines that are visible only under the focused field and GONE otherwise.
     */
    private View mLineEmailNPwd;
    private View mLinePassword;
    private View mLineConfirm;

    /**
     * Policy row, hidden unless isKorea() is true; the checkbox is only enforced in that case.
     */
    private RelativeLayout mLayoutPolicy;
    private CheckBox mCheckPolicy;
    private TextView mTxtPolicy;
    private TextView mTxtPolicyErr;

    /**
     * mBtnRegister receives clicks. The text watchers make mBtnDisableRegister VISIBLE exactly
     * when they disable the real button.
     */
    private RelativeLayout mBtnRegister;
    private RelativeLayout mBtnDisableRegister;

    /**
     * Chooses where a successful enroll navigates: JOYPLE_ACCOUNT_SETTING, the default, pushes
     * back a fragment; any other value sets a result and finishes. The join path never reads it.
     */
    private FragmentType mMainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;

    /**
     * Registers as JOYPLE_REGISTER, which makes submits go to requestJoin; the layout name is
     * resolved through JR.
     */
    public JoypleRegisterNEnrollFragment() {
        this.fragmentType = FragmentType.JOYPLE_REGISTER;
        this.layoutId = JR.layout("fragment_joyple_register_n_enroll");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If rootView is still null after the base call, there is nothing to bind, so the fragment
        // closes itself and returns no view.
        if(rootView == null) {
            finish();
            return null;
        }

        mScrollView = (LockableScrollView) rootView.findViewById(JR.id("joyple_register_scroll"));

        mEditEmailNPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_email_edit"));
        // Hints and labels come from LanguageDataAdapter by key rather than from layout text, so
        // they follow the localized data.
        mEditEmailNPwd.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_email_address"));
        mEditPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_password_edit"));
        mEditPwd.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_password"));
        mEditPwdConfirm = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_confirm_password_edit"));
        mEditPwdConfirm.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_password_again"));

        mTxtEmailNPwd = (TextView) rootView.findViewById(JR.id("joyple_register_account_text"));
        mTxtEmailNPwd.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_email_account"));

        mTxtEmailPwd = (TextView) rootView.findViewById(JR.id("joyple_register_password_text"));
        mTxtEmailPwd.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_password"));

        mTxtEmailConfirm = (TextView) rootView.findViewById(JR.id("joyple_register_confirm_password_text"));
        mTxtEmailConfirm.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_comfirm_password"));

        // Error labels get no text here; init blanks them and the validators fill them.
        mTxtEmailNPwdErr = (TextView) rootView.findViewById(JR.id("joyple_register_email_error_text"));
        mTxtEmailPwdErr = (TextView) rootView.findViewById(JR.id("joyple_register_password_error_text"));
        mTxtEmailConfirmErr = (TextView) rootView.findViewById(JR.id("joyple_register_confirm_password_error_text"));

        mLineEmailNPwd = rootView.findViewById(JR.id("joyple_register_email_edit_focus_line"));
        mLinePassword = rootView.findViewById(JR.id("joyple_register_password_edit_focus_line"));
        mLineConfirm = rootView.findViewById(JR.id("joyple_register_confirm_password_edit_focus_line"));

        mLayoutPolicy = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_policy_layout"));
        mCheckPolicy = (CheckBox) rootView.findViewById(JR.id("joyple_register_policy_checkBox"));
        mTxtPolicy = (TextView) rootView.findViewById(JR.id("joyple_register_policy_text"));
        mTxtPolicyErr = (TextView) rootView.findViewById(JR.id("joyple_register_policy_error_text"));

        TextView txtBtn = (TextView) rootView.findViewById(JR.id("joyple_register_try_btn_text"));
        txtBtn.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_button_title_next"));
        mBtnRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_btn"));
        mBtnDisableRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_disable_btn"));

        // init must run after all the lookups above, because it attaches listeners to and changes
        // the visibility of these views.
        init();

        return rootView;
    }

    /**
     * Call this before an enroll request completes; the value is read only inside the profile
     * callback of requestAddEmailAccount.
     */
    public void setMainFragmentType(FragmentType fragmentType) {
        this.mMainFragmentType = fragmentType;
    }

    /**
     * Puts the screen in its starting state: policy row per region, underlines hidden, error
     * labels cleared, listeners attached, button disabled.
     */
    private void init() {
        mLayoutPolicy.setVisibility(View.GONE);
        mTxtPolicyErr.setVisibility(View.GONE);
        mTxtPolicy.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_policy_14"));
        mTxtPolicyErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_register_policy_14"));
        // The policy row and its error both start GONE; only the row is revealed for Korea.
        if(JoypleGameInfoManager.GetInstance().isKorea() == true) {
            mLayoutPolicy.setVisibility(View.VISIBLE);
        }
        // Checking the box hides the policy error; unchecking shows it at once, even before any
        // submit.
        mCheckPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mTxtPolicyErr.setVisibility(View.GONE);
                } else {
                    mTxtPolicyErr.setVisibility(View.VISIBLE);
                }
            }
        });

        mLineEmailNPwd.setVisibility(View.GONE);
        mLinePassword.setVisibility(View.GONE);
        mLineConfirm.setVisibility(View.GONE);

        mTxtEmailNPwdErr.setText("");
        mTxtEmailPwdErr.setText("");
        mTxtEmailConfirmErr.setText("");

        // INVISIBLE rather than GONE keeps the form from shifting when an error appears.
        mTxtEmailNPwdErr.setVisibility(View.INVISIBLE);
        mTxtEmailPwdErr.setVisibility(View.INVISIBLE);
        mTxtEmailConfirmErr.setVisibility(View.INVISIBLE);

        mEditEmailNPwd.setOnEditorActionListener(onEditorActionListener);
        mEditPwd.setOnEditorActionListener(onEditorActionListener);
        mEditPwdConfirm.setOnEditorActionListener(onEditorActionListener);

        mEditEmailNPwd.setOnFocusChangeListener(onFocusChangeListener);
        mEditPwd.setOnFocusChangeListener(onFocusChangeListener);
        mEditPwdConfirm.setOnFocusChangeListener(onFocusChangeListener);

        // The three watchers share one rule: the button is enabled whenever at least one field is
        // non-empty and disabled only when all three are empty. Each watcher tests its own new
        // text and reads the other two fields directly. Example: typing "a" into the e-mail field
        // enables it; deleting that "a" while both password fields are empty disables it again.
        mEditEmailNPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(TextUtils.isEmpty(s.toString()) == true) {
                    if(mEditPwd.getText().toString().length() == 0 && mEditPwdConfirm.getText().toString().length() == 0) {
                        mBtnRegister.setEnabled(false);
                        mBtnDisableRegister.setVisibility(View.VISIBLE);
                    } else {
                        mBtnRegister.setEnabled(true);
                        mBtnDisableRegister.setVisibility(View.GONE);
                    }
                } else {
                    mBtnRegister.setEnabled(true);
                    mBtnDisableRegister.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the e-mail watcher, with the e-mail and confirm fields as the other
                // two.
                if(TextUtils.isEmpty(s.toString()) == true) {
                    if(mEditEmailNPwd.getText().toString().length() == 0 && mEditPwdConfirm.getText().toString().length() == 0) {
                        mBtnRegister.setEnabled(false);
                        mBtnDisableRegister.setVisibility(View.VISIBLE);
                    } else {
                        mBtnRegister.setEnabled(true);
                        mBtnDisableRegister.setVisibility(View.GONE);
                    }
                } else {
                    mBtnRegister.setEnabled(true);
                    mBtnDisableRegister.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditPwdConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule again, checking the e-mail and password fields as the others.
                if(TextUtils.isEmpty(s.toString()) == true) {
                    if(mEditEmailNPwd.getText().toString().length() == 0 && mEditPwd.getText().toString().length() == 0) {
                        mBtnRegister.setEnabled(false);
                        mBtnDisableRegister.setVisibility(View.VISIBLE);
                    } else {
                        mBtnRegister.setEnabled(true);
                        mBtnDisableRegister.setVisibility(View.GONE);
                    }
                } else {
                    mBtnRegister.setEnabled(true);
                    mBtnDisableRegister.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The button starts disabled once wiring is done; only a watcher that sees text enables
        // it.
        mBtnRegister.setOnClickListener(onClickListener);
        mBtnRegister.setEnabled(false);
    }

    /**
     * Clears all three fields, which fires the watchers in order. Clearing the e-mail while the
     * passwords hold text keeps the button enabled. Clearing the password while the confirm holds
     * text keeps it enabled. Clearing the confirm with both others empty finally disables it.
     * Error labels are not touched, so a message set before or after this call stays visible.
     */
    private void initAccountsField() {
        mEditEmailNPwd.setText("");
        mEditPwd.setText("");
        mEditPwdConfirm.setText("");
        mEditEmailNPwd.requestFocus();

        // Focus returns to the e-mail field with the keyboard open for a fresh attempt.
        showSoftkeyboard(mEditEmailNPwd);
    }

    /**
     * Returns true only for a non-empty address that JoypleUtil.isValidateEmailAddress accepts. On
     * failure it shows the message, focuses the field and hides the keyboard. A malformed address
     * is also erased so the user retypes it; erasing fires the e-mail watcher.
     */
    private boolean isValidateEmail(String email) {
        if(TextUtils.isEmpty(email) == true) {
            mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
            mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
            mEditEmailNPwd.requestFocus();
            hideSoftKeyboard(mTxtEmailNPwdErr);
            return false;
        } else if(JoypleUtil.isValidateEmailAddress(email) == false) {
            mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
            mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
            mEditEmailNPwd.setText("");
            mEditEmailNPwd.requestFocus();
            hideSoftKeyboard(mTxtEmailNPwdErr);
            return false;
        } else {
            // Success clears any earlier e-mail error.
            mTxtEmailNPwdErr.setText("");
            mTxtEmailNPwdErr.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * Same shape as isValidateEmail, applied to the password. An empty value shows the
     * empty-password message. A value JoypleUtil.isValidatePassword rejects is erased and shows
     * the invalid message. A valid one clears the error.
     */
    private boolean isValidatePwd(String pwd) {
        if(TextUtils.isEmpty(pwd) == true) {
            mTxtEmailPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            mTxtEmailPwdErr.setVisibility(View.VISIBLE);
            mEditPwd.requestFocus();
            hideSoftKeyboard(mTxtEmailPwdErr);
            return false;
        } else if(JoypleUtil.isValidatePassword(pwd) == false) {
            mTxtEmailPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
            mTxtEmailPwdErr.setVisibility(View.VISIBLE);
            mEditPwd.setText("");
            mEditPwd.requestFocus();
            hideSoftKeyboard(mTxtEmailPwdErr);
            return false;
        } else {
            mTxtEmailPwdErr.setText("");
            mTxtEmailPwdErr.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * Compares the confirmation with pwd using String.equals, so any difference in case or spacing
     * fails. An empty confirm reuses the empty-password message, and a mismatch erases only the
     * confirm field, keeping the password.
     */
    private boolean isValidatePwdConfirm(String pwd, String confirm) {
        if(TextUtils.isEmpty(confirm) == true) {
            mTxtEmailConfirmErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            mTxtEmailConfirmErr.setVisibility(View.VISIBLE);
            mEditPwdConfirm.requestFocus();
            hideSoftKeyboard(mTxtEmailConfirmErr);
            return false;
        } else if(pwd.equals(confirm) == false) {
            mTxtEmailConfirmErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_login_differpw_label_title"));
            mTxtEmailConfirmErr.setVisibility(View.VISIBLE);
            mEditPwdConfirm.setText("");
            mEditPwdConfirm.requestFocus();
            hideSoftKeyboard(mTxtEmailConfirmErr);
            return false;
        } else {
            mTxtEmailConfirmErr.setText("");
            mTxtEmailConfirmErr.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * Enrolls the e-mail and password through Profile.requestEnrollAccount while a progress
     * indicator shows. On success it requests the user profile and navigates only if that request
     * also succeeds.
     */
    private void requestAddEmailAccount(String account, String pwd) {
        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);

        Profile.requestEnrollAccount(getActivity(), account, pwd, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                // Progress is hidden before the result is checked, so it goes away on every path;
                // the profile callback hides it again.
                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);

                if(joypleResult.isSuccess() == false) {
                    // -137: the e-mail account is already registered
                    if(joypleResult.getErrorCode() == -137) {
                        mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_duplemail_label_title"));
                        mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
                        // Unlike other failures, a duplicate keeps what the user typed and reopens
                        // the keyboard on the e-mail field, so only the address needs changing.
                        mEditEmailNPwd.requestFocus();
                        showSoftkeyboard(mEditEmailNPwd);
                    } else {
                        // Any other error clears all fields and shows a generic enroll-failure
                        // dialog.
                        initAccountsField();
                        AsyncErrorDialog errorDlg = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("alert_enroll_unknown_label_title"));
                        errorDlg.show();
                    }
                    return;
                }

                Joyple.User.RequestProfile(activity, new IJoypleResultCallback<JoypleProfile>() {
                    @Override
                    public void onResult(JoypleResult<JoypleProfile> joypleResult) {
                        JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);

                        // A failed profile request leaves the user on this screen with no message.
                        if(joypleResult.isSuccess() == false) {
                            return;
                        }

                        // The account-setting flow returns to the previous fragment; any other
                        // main type gives the activity result code 15010 and closes.
                        if(mMainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
                            fragmentAware.fragmentPushBack();
                        } else {
                            getActivity().setResult(15010);
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates and logs in with the new account through the account core Joyple's loginWithJoin. On
     * success it sets result code 15011 and calls finish().
     */
    private void requestJoin(String account, String pwd) {
        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);

        // Fully qualified to avoid the imported com.galvano.platform.Joyple, which is a different
        // class.
        com.galvano.platform.account.core.Joyple.getInstance().loginWithJoin(getActivity(), account, pwd, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> joypleResult) {
                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);

                if(joypleResult.isSuccess() == false) {
                    // On failure the main view is made visible and the fields are cleared before a
                    // message is chosen. Clearing does not touch error labels, so the duplicate
                    // message set afterwards stays shown above empty fields.
                    setMainVisibility(View.VISIBLE);

                    JoypleLogger.i(TAG + "callJoinAPI() - onException:%s",joypleResult.getErrorMessage());
                    initAccountsField();
                    // -113: the e-mail account is already registered
                    if(joypleResult.getErrorCode() == -113) {
                        mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_duplemail_label_title"));
                        mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
                    } else {
                        AsyncErrorDialog errorDlg = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("alert_enroll_unknown_label_title"));
                        errorDlg.show();
                    }
                    return;
                }

                getActivity().setResult(15011);
                finish();
            }
        });
    }

    /**
     * Only the register button uses this listener. The validators are joined with ||, so they run
     * in order and stop at the first failure: an empty e-mail shows only the e-mail error, and
     * password errors from an earlier attempt stay as they were.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == mBtnRegister.getId()) {
                String account = mEditEmailNPwd.getText().toString();
                String pwd = mEditPwd.getText().toString();
                String confirm = mEditPwdConfirm.getText().toString();

                if(isValidateEmail(account) == false || isValidatePwd(pwd) == false || isValidatePwdConfirm(pwd, confirm) == false) {
                    return;
                }

                // Outside Korea an unchecked box is ignored, since the row is hidden.
                if(JoypleGameInfoManager.GetInstance().isKorea() == true && mCheckPolicy.isChecked() == false) {
                    mTxtPolicyErr.setVisibility(View.VISIBLE);
                    return;
                }

                // confirm is sent as the password; once isValidatePwdConfirm passes, it equals
                // pwd.
                if(fragmentType == FragmentType.JOYPLE_REGISTER) {
                    requestJoin(account, confirm);
                } else {
                    requestAddEmailAccount(account, confirm);
                }
            }
        }
    };

    /**
     * Handles the keyboard action key for each field. Returning true consumes the action, so after
     * a failed check focus stays where the validator put it. Returning false lets the default
     * action run, such as moving to the next field.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            int id = v.getId();
            if(id == mEditEmailNPwd.getId()) {
                // Next on the e-mail field validates only the e-mail, so its error appears before
                // the user moves on.
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    String account = mEditEmailNPwd.getText().toString();
                    if(isValidateEmail(account) == false) {
                        return true;
                    }
                }

            } else if(id == mEditPwd.getId()) {
                if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    String pwd = mEditPwd.getText().toString();
                    if(isValidatePwd(pwd) == false) {
                        return true;
                    }
                }
            } else if(id == mEditPwdConfirm.getId()) {
                // Done on the confirm field repeats the full submit logic of onClickListener,
                // including the same choice of request.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    final String account = mEditEmailNPwd.getText().toString();
                    final String pwd = mEditPwd.getText().toString();
                    final String confirm = mEditPwdConfirm.getText().toString();

                    if(isValidateEmail(account) == false || isValidatePwd(pwd) == false || isValidatePwdConfirm(pwd, confirm) == false) {
                        return true;
                    }

                    // Unlike the click path, this one also hides the keyboard and scrolls the form
                    // to its end before stopping.
                    if(JoypleGameInfoManager.GetInstance().isKorea() == true && mCheckPolicy.isChecked() == false) {
                        mTxtPolicyErr.setVisibility(View.VISIBLE);
                        hideSoftKeyboard(mEditEmailNPwd);
                        mScrollView.fullScroll(View.FOCUS_DOWN);
                        return true;
                    }

                    if(fragmentType == FragmentType.JOYPLE_REGISTER) {
                        requestJoin(account, confirm);
                    } else {
                        requestAddEmailAccount(account, confirm);
                    }
                }
            }
            // Valid Next input, any other action, and a Done that started a request all return
            // false, so the default action still runs.
            return false;
        }
    };

    /**
     * One listener serves all three fields. It identifies the field by view id and updates that
     * field's underline and label together.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Scrolling is turned back on at every focus change, whatever state the
            // LockableScrollView was left in.
            mScrollView.setScrollingEnabled(true);
            int visibility = hasFocus == true ? View.VISIBLE : View.GONE;
            // Colors are looked up by name through JR on each change.
            int labelColor = JR.colorData(hasFocus == true ? "JoypleOrangeText" : "JoypleGrayText");
            int id = v.getId();
            if(id == mEditEmailNPwd.getId()) {
                mLineEmailNPwd.setVisibility(visibility);
                mTxtEmailNPwd.setTextColor(labelColor);
            } else if(id == mEditPwd.getId()) {
                mLinePassword.setVisibility(visibility);
                mTxtEmailPwd.setTextColor(labelColor);
            } else if(id == mEditPwdConfirm.getId()) {
                mLineConfirm.setVisibility(visibility);
                mTxtEmailConfirm.setTextColor(labelColor);
            }
        }
    };
}
