/*
 * Runs a two-step password change for an email account, with the step chosen by the
 * REQUEST_CHANGE_PWD argument that init reads into mbIsRequestChangePwd. In the first step the top
 * field shows the account email read-only and the lower field takes the current password, which
 * requestCheckPassword verifies. On success it switches to a new instance of this fragment with
 * the flag set and the email carried forward. In that second step both fields take the new
 * password and its confirmation, requestEditPassword saves it, and the user is logged out and
 * logged back in with mEmail and the new password before going back. The Next button and the
 * keyboard action call the same validators, so both paths apply the same checks.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleChangePasswordFragment extends BaseFragment {
	/**
	 * Bundle keys shared between the step that starts the change and the instance it creates; the
	 * boolean selects the mode and the string carries the email into the second step.
	 */
	public static String REQUEST_CHANGE_PWD = "request_change_pwd";
	public static String EMAIL_ACCOUNT = "email_account";

	private TextView mTxtEmailNPwd;
	private TextView mTxtPassword;
	private TextView mTxtEmailNPwdErr;
	private TextView mTxtPasswordErr;
	private BackPressEditText mEditEmailNPwd;
	private BackPressEditText mEditPassword;
	private View mLineEmailNPwd;
	private View mLinePassword;
	private RelativeLayout mBtnNext;
	private RelativeLayout mBtnDisableNext;
	private TextView mTxtBtnNext;
	private LockableScrollView mScrollView;

	/**
	 * Mode flag and account email; both are reset and then reloaded from the arguments each time
	 * init runs.
	 */
	private boolean mbIsRequestChangePwd = false;
	private String mEmail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// When the base class produced no root view, the fragment finishes and returns null
		// instead of looking up views.
		if (rootView == null) {
			this.finish();
		} else {
			mScrollView = (LockableScrollView) rootView.findViewById(JR.id("joyple_change_email_scroll"));

			mTxtEmailNPwd = (TextView) rootView.findViewById(JR.id("joyple_change_email_n_pwd_text"));
			// These labels and hints suit the first step; init replaces them when the fragment is
			// in the second step.
			mTxtEmailNPwd.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_email_account"));

			mTxtPassword = (TextView) rootView.findViewById(JR.id("joyple_change_password_password_text"));
			mTxtPassword.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_password"));

			mTxtEmailNPwdErr = (TextView) rootView.findViewById(JR.id("joyple_change_email_n_pwd_error_text"));
			mTxtPasswordErr = (TextView) rootView.findViewById(JR.id("joyple_change_password_error_text"));

			mEditEmailNPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit"));
			mEditEmailNPwd.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_email_address"));
			mEditPassword = (BackPressEditText) rootView.findViewById(JR.id("joyple_change_password_edit"));
			mEditPassword.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_enter_your_password"));
			mLineEmailNPwd = rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit_focus_line"));
			mLinePassword = rootView.findViewById(JR.id("joyple_change_password_edit_focus_line"));

			mBtnNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_change_password_next_try_btn"));
			mBtnDisableNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_change_password_next_try_disable_btn"));
			mTxtBtnNext = (TextView) rootView.findViewById(JR.id("joyple_change_password_try_btn_text"));
			mTxtBtnNext.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_button_title_next"));

			init();
		}

		return rootView;
	}

	/**
	 * The constructor sets the first-step type; the second-step instance overrides it through
	 * setFragmentType after construction.
	 */
	public JoypleChangePasswordFragment() {
		this.fragmentType = FragmentType.JOYPLE_CHANGE_PASSWORD;
		this.layoutId = JR.layout("fragment_joyple_change_password");
	}

	private void init() {
		mTxtEmailNPwdErr.setText("");
		mTxtPasswordErr.setText("");
		// Error rows use INVISIBLE so they keep their space and the layout does not jump when a
		// message appears, while focus lines use GONE.
		mTxtEmailNPwdErr.setVisibility(View.INVISIBLE);
		mTxtPasswordErr.setVisibility(View.INVISIBLE);

		mLineEmailNPwd.setVisibility(View.GONE);
		mLinePassword.setVisibility(View.GONE);

		mEditEmailNPwd.setOnEditorActionListener(onEditorActionListener);
		mEditPassword.setOnEditorActionListener(onEditorActionListener);

		mEditEmailNPwd.setOnFocusChangeListener(onFocusChangeListener);
		mEditPassword.setOnFocusChangeListener(onFocusChangeListener);

		mEmail = "";

		mbIsRequestChangePwd = false;

		// Without arguments the fragment stays in the first step with an empty email.
		if (this.getArguments() != null) {
			mbIsRequestChangePwd = this.getArguments().getBoolean(REQUEST_CHANGE_PWD);
			mEmail = this.getArguments().getString(EMAIL_ACCOUNT);
		}

		if (mbIsRequestChangePwd) {
			mTxtEmailNPwd.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_new_password"));
			mTxtPassword.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_comfirm_password"));

			// In the second step the top field holds the new password, so its input is masked.
			mEditEmailNPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mEditEmailNPwd.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_enter_your_new_password"));
			mEditPassword.setHint(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_confirm_your_new_password"));
		} else {
			// In the first step the email is shown but cannot be focused or edited, so only the
			// password field takes input.
			mEditEmailNPwd.setFocusable(false);
			mEditEmailNPwd.setText(mEmail);
			mEditEmailNPwd.setTextColor(JR.colorData("JoypleGrayText"));
		}

		// The button is enabled while either field has text: an empty top field with "abc" in the
		// password field still enables Next.
		mEditEmailNPwd.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(s.toString())) {
					String password = mEditPassword.getText().toString();
					if (password.length() == 0) {
						mBtnNext.setEnabled(false);
						mBtnDisableNext.setVisibility(View.VISIBLE);
					} else {
						mBtnNext.setEnabled(true);
						mBtnDisableNext.setVisibility(View.GONE);
					}
				} else {
					mBtnNext.setEnabled(true);
					mBtnDisableNext.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		mEditPassword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (TextUtils.isEmpty(s.toString())) {
					// In the second step either field's text keeps Next enabled; in the first step
					// an empty password always disables it, whatever the read-only email field
					// holds.
					if (mbIsRequestChangePwd) {
						String newPassword = mEditEmailNPwd.getText().toString();
						if (newPassword.length() == 0) {
							mBtnNext.setEnabled(false);
							mBtnDisableNext.setVisibility(View.VISIBLE);
						} else {
							mBtnNext.setEnabled(true);
							mBtnDisableNext.setVisibility(View.GONE);
						}
					} else {
						mBtnNext.setEnabled(false);
						mBtnDisableNext.setVisibility(View.VISIBLE);
					}
				} else {
					mBtnNext.setEnabled(true);
					mBtnDisableNext.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		mBtnNext.setOnClickListener(onClickListener);
		// Next starts disabled until one of the watchers sees text.
		mBtnNext.setEnabled(false);
	}

	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			int id = v.getId();
			// The top field's NEXT action validates that field's text and reports to the error row
			// chosen for the mode; returning true when validation fails consumes the action so
			// focus does not move on.
			if (id == mEditEmailNPwd.getId()) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					String strEmailNPwd = mEditEmailNPwd.getText().toString();

					if (mbIsRequestChangePwd) {
						return !isValidatePassword(mTxtEmailNPwdErr, mEditEmailNPwd, strEmailNPwd);
					} else {
						return !isValidatePassword(mTxtPasswordErr, mEditPassword, strEmailNPwd);
					}
				}
			} else if (id == mEditPassword.getId()) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String strEmailNPwd = mEditEmailNPwd.getText().toString();
					String strPassword = mEditPassword.getText().toString();

					if (mbIsRequestChangePwd) {
						// Checks short-circuit in order: new password, confirmation format, then
						// match, so a later check runs only when the earlier ones pass and one
						// failure is reported at a time.
						if (!isValidatePassword(mTxtEmailNPwdErr, mEditEmailNPwd, strEmailNPwd)
								|| !isValidatePassword(mTxtPasswordErr, mEditPassword, strPassword)
								|| !isValidatePwdConfirm(strEmailNPwd, strPassword)) {
							return true;
						}

						requestEditPassword(strPassword);
					} else {
						if (!isValidatePassword(mTxtPasswordErr, mEditPassword, strPassword)) {
							return true;
						}

						requestCheckPassword(strPassword);
					}
				}
			}

			// Returning false hands the action to the default editor handling, both after a
			// request starts and for other action ids.
			return false;
		}
	};

	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			// Each focus change on either field turns scrolling back on.
			mScrollView.setScrollingEnabled(true);

			// The underline under a field is shown only while that field has focus.
			int visibility = View.VISIBLE;
			if (hasFocus == false)
				visibility = View.GONE;

			int id = v.getId();
			if (id == mEditEmailNPwd.getId())
				mLineEmailNPwd.setVisibility(visibility);
			else if (id == mEditPassword.getId())
				mLinePassword.setVisibility(visibility);
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		// Mirrors the DONE path of the editor listener so the button and the keyboard run the same
		// validation and request.
		public void onClick(View v) {
			int id = v.getId();
			if (id == mBtnNext.getId()) {
				String strEmailNPwd = mEditEmailNPwd.getText().toString();
				String strPassword = mEditPassword.getText().toString();

				if (mbIsRequestChangePwd) {
					if (!isValidatePassword(mTxtEmailNPwdErr, mEditEmailNPwd, strEmailNPwd) || !isValidatePassword(mTxtPasswordErr, mEditPassword, strPassword)
							|| !isValidatePwdConfirm(strEmailNPwd, strPassword)) {
						return;
					}

					requestEditPassword(strPassword);
				} else {
					if (!isValidatePassword(mTxtPasswordErr, mEditPassword, strPassword)) {
						return;
					}

					requestCheckPassword(strPassword);
				}
			}
		}
	};

	/**
	 * Returns false after showing a message in textView, moving focus to editText and hiding the
	 * keyboard. An empty value keeps the field's text, while a value rejected by
	 * JoypleUtil.isValidatePassword also clears the field. On success the error row is emptied and
	 * hidden.
	 */
	private boolean isValidatePassword(TextView textView, EditText editText, String password) {
		if (TextUtils.isEmpty(password)) {
			textView.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			textView.setVisibility(View.VISIBLE);
			editText.requestFocus();
			hideSoftKeyboard(editText);
			return false;
		}

		if (!JoypleUtil.isValidatePassword(password)) {
			textView.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
			textView.setVisibility(View.VISIBLE);
			editText.setText("");
			editText.requestFocus();
			hideSoftKeyboard(editText);
			return false;
		}

		textView.setText("");
		textView.setVisibility(View.INVISIBLE);

		return true;
	}

	/**
	 * Checks only that the confirmation is present and equals the new password, since both formats
	 * were validated before. For example "abc123" against "abc124" shows the mismatch message and
	 * clears the confirmation field.
	 */
	private boolean isValidatePwdConfirm(String strPassword, String strConfirmPwd) {
		if (TextUtils.isEmpty(strConfirmPwd)) {
			mTxtPasswordErr.setVisibility(View.VISIBLE);
			mTxtPasswordErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			mEditPassword.requestFocus();
			hideSoftKeyboard(mEditPassword);
			return false;
		} else if (!strPassword.equals(strConfirmPwd)) {
			mTxtPasswordErr.setVisibility(View.VISIBLE);
			mTxtPasswordErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_login_differpw_label_title"));
			mEditPassword.setText("");
			mEditPassword.requestFocus();
			hideSoftKeyboard(mEditPassword);
			return false;
		}

		mTxtPasswordErr.setText("");
		mTxtPasswordErr.setVisibility(View.INVISIBLE);

		return true;
	}

	private void requestCheckPassword(final String strPassword) {
		// The progress indicator shown here is hidden first thing in the callback, whatever the
		// result.
		JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);

		Profile.requestCheckPassword(getActivity(), strPassword, new IJoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result) {
				JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);

				// On failure the typed password is cleared and focused; error code -114 shows the
				// mismatch message inline, and any other code shows the default error.
				if (!result.isSuccess()) {
					mEditPassword.setText("");
					mEditPassword.requestFocus();
					if (result.getErrorCode() == -114) {
						mTxtPasswordErr.setVisibility(View.VISIBLE);
						mTxtPasswordErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_login_differpw_label_title"));
					} else {
						mTxtPasswordErr.setVisibility(View.VISIBLE);
						mTxtPasswordErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error"));
					}
				} else {
					// Success builds the second-step fragment with the flag set and the current
					// mEmail, since the final re-login needs the email and this new instance reads
					// it only from its arguments.
					JoypleChangePasswordFragment joypleChangePwdFm = new JoypleChangePasswordFragment();
					Bundle bundleData = new Bundle();
					bundleData.putBoolean(REQUEST_CHANGE_PWD, true);
					bundleData.putString(EMAIL_ACCOUNT, mEmail);
					joypleChangePwdFm.setArguments(bundleData);
					joypleChangePwdFm.setFragmentType(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM);
					fragmentAware.fragmentSwitch(joypleChangePwdFm);
				}
			}
		});

	}

	private void requestEditPassword(final String strPassword) {
		JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);

		Profile.requestEditPassword(getActivity(), strPassword, new IJoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result) {
				JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);

				// On failure both fields are cleared and focus returns to the new-password field;
				// error code -124 shows the invalid-password message inline, and other codes open
				// a dialog.
				if (!result.isSuccess()) {
					mEditEmailNPwd.setText("");
					mEditPassword.setText("");
					mEditEmailNPwd.requestFocus();

					if (result.getErrorCode() == -124) {
						mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
						mTxtEmailNPwdErr.setText(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
					} else {
						AsyncErrorDialog errorDlg = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error"));
						errorDlg.show();
					}
				} else {
					// Re-login with the new password after logging out
					Joyple.getInstance().logout(getActivity(), new IJoypleResultCallback<Void>() {

						// The logout result is not checked, so login with the new password is
						// tried whatever logout returned.
						@Override
						public void onResult(JoypleResult<Void> result) {
							// The email comes from the arguments and strPassword is the confirmed
							// new password captured by the enclosing method.
							Joyple.getInstance().loginWithEmail(getActivity(), mEmail, strPassword, new IJoypleResultCallback<Void>() {

								@Override
								public void onResult(JoypleResult<Void> result) {
									JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
									// A failed re-login only shows a dialog and leaves the user on
									// this screen, while success calls back() to leave it.
									if (!result.isSuccess()) {
										AsyncErrorDialog errorDlg = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error"));
										errorDlg.show();
									} else {
										back();
									}
								}
							});
						}
					});
				}
			}
		});
	}
}
