/*
 * Handles Chinese real-name registration through three account-server endpoints under
 * /china/realname: a POST to /add, a GET of the current state, and a GET to /duplicate for an ID
 * number. showChineseRealNameAuthUI chains these calls. It checks the current state first and
 * shows a dialog only when no name is registered. It can then run the duplicate check, registers
 * the name and reads the state again. Each server failure goes through getFailResult, so callers
 * get the server's own error code and type, or the BAD_REQUEST template (-400) when none came
 * back.
 */
package com.galvano.platform.account.core.china;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

/**
 * Chinese real-name registration of the logged-in user, kept by the account server. All calls
 * are API requests, so they need an open session.
 */
public class JoypleChinaManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleChinaManager.class);

    /**
     * This path is appended to the account server URL to make the endpoints .../china/realname,
     * .../china/realname/add and .../china/realname/duplicate.
     */
    private static final String REAL_NAME_PATH = "/china/realname";

    /**
     * The holder class is loaded only on the first GetInstance call, so the single instance is
     * created then, and the JVM's class initialisation makes that creation happen once.
     */
    public static JoypleChinaManager GetInstance() {
        return JoypleChinaManagerHolder.INSTANCE;
    }

    private static final class JoypleChinaManagerHolder {
        static final JoypleChinaManager INSTANCE = new JoypleChinaManager();
    }

    private JoypleChinaManager() {
    }

    /**
     * Registers the name and ID number. The server's answer is passed on as JSON text.
     */
    public void AddChineseRealName(Activity activity, String name, String idNo, final IJoypleResultCallback<String> callback) {
        // The base URL is read from JoypleServer on each call, so these requests use whatever URL
        // has been stored when they run.
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getAccountServerUrl() + REAL_NAME_PATH + "/add");
        request.addParameter("name", name);
        request.addParameter("id_no", idNo);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject response, Response r) {
                // The whole answer is passed on as JSON text, not as a model; addAndCheck uses
                // only its success and then reads the state again.
                callback.onResult(JoypleResult.GetSuccessResult(response.toString()));
            }

            @Override
            public void onError(Response r) {
                // The error code and type come from the server's API error when there is one,
                // otherwise from the BAD_REQUEST template.
                callback.onResult(getFailResult(r));
            }
        });
    }

    public void CheckExistChineseRealName(Activity activity, final IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getAccountServerUrl() + REAL_NAME_PATH);
        // The shared response class turns the answer into a JoypleChineseRealNameInfo, and the
        // caller checks isExist on it.
        request.get(new RealNameInfoResponse(callback));
    }

    /**
     * The answer's exist is 1 when another account already uses this ID number.
     */
    public void CheckDuplicateExistChineseIDNumber(Activity activity, String idNo, final IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getAccountServerUrl() + REAL_NAME_PATH + "/duplicate");
        request.addParameter("id_no", idNo);
        request.get(new RealNameInfoResponse(callback));
    }

    /**
     * Answers at once when a real name is registered. Otherwise a dialog asks for name and ID
     * number, registers them and answers the new state; cancelling gives -501.
     */
    public void showChineseRealNameAuthUI(final Activity activity, final IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        CheckExistChineseRealName(activity, new IJoypleResultCallback<JoypleChineseRealNameInfo>() {
            @Override
            public void onResult(JoypleResult<JoypleChineseRealNameInfo> result) {
                // A failed check, or a name that is already registered, is handed back unchanged
                // and no dialog appears; only a successful check whose exist is not 1 goes on to
                // ask the user.
                if (!result.isSuccess() || result.getContent().isExist()) {
                    callback.onResult(result);
                    return;
                }

                final LanguageDataAdapter language = LanguageDataAdapter.GetInstance();
                final EditText nameText = new EditText(activity);
                nameText.setHint(language.getLocalizeString("ui_realname_name_hint"));
                final EditText idNoText = new EditText(activity);
                idNoText.setHint(language.getLocalizeString("ui_realname_idno_hint"));
                idNoText.setInputType(InputType.TYPE_CLASS_TEXT);

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(nameText);
                layout.addView(idNoText);

                // The dialog is not cancelable, so it closes only through a button, and each
                // button answers the callback. The positive button answers after its requests
                // finish, and the negative one answers at once.
                new AlertDialog.Builder(activity)
                        .setTitle(language.getLocalizeString("ui_realname_title"))
                        .setView(layout)
                        .setCancelable(false)
                        .setPositiveButton(language.getLocalizeString("ui_realname_confirm_btn_title"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is read when the button is clicked; empty fields are
                                // sent as empty strings, because nothing is checked locally.
                                registerRealName(activity, nameText.getText().toString(), idNoText.getText().toString(), callback);
                            }
                        })
                        .setNegativeButton(language.getLocalizeString("ui_realname_cancel_btn_title"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // -501 marks a cancel by the user, so it differs from -500
                                // (duplicate ID number) and from the server's own codes.
                                callback.onResult(JoypleResult.GetFailResult(-501, "User canceled real name auth."));
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * With the duplicate check on (the default), an ID number already in use is refused before
     * anything is registered.
     */
    private void registerRealName(final Activity activity, final String name, final String idNo, final IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        // With the duplicate check switched off, the name goes straight to registration without
        // asking the server about the ID number.
        if (!JoypleGameInfoManager.GetInstance().isEnableChineseRelaNameDuplicate()) {
            addAndCheck(activity, name, idNo, callback);
            return;
        }

        CheckDuplicateExistChineseIDNumber(activity, idNo, new IJoypleResultCallback<JoypleChineseRealNameInfo>() {
            @Override
            public void onResult(JoypleResult<JoypleChineseRealNameInfo> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);
                    return;
                }

                // Here exist == 1 means the ID number is already in use, so the caller gets -500
                // and nothing is registered.
                if (result.getContent().isExist()) {
                    callback.onResult(JoypleResult.GetFailResult(-500, "DUPLICATED_ID_NUMBER"));
                    return;
                }

                addAndCheck(activity, name, idNo, callback);
            }
        });
    }

    private void addAndCheck(final Activity activity, String name, String idNo, final IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        AddChineseRealName(activity, name, idNo, new IJoypleResultCallback<String>() {
            @Override
            public void onResult(JoypleResult<String> result) {
                if (!result.isSuccess()) {
                    // The result is built again because its content type is String here, while the
                    // caller expects JoypleChineseRealNameInfo; the code and the message are kept.
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                // A successful add is followed by a fresh state check, so the caller gets the same
                // info type as on the already-registered path.
                CheckExistChineseRealName(activity, callback);
            }
        });
    }

    /**
     * The message passed on is the API error's type, not a descriptive text; with no API error it
     * is "BAD_REQUEST" with code -400.
     */
    private static <T> JoypleResult<T> getFailResult(Response r) {
        JoypleAPIError apiError = r.getAPIError();
        if (apiError == null) {
            apiError = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
        }

        JoypleLogger.d(TAG + "real name request failed, errorCode:%d", apiError.getErrorCode());
        return JoypleResult.GetFailResult(apiError.getErrorCode(), apiError.getErrorType());
    }

    /**
     * Used by both the state check and the duplicate check, and it wraps the raw JSON answer
     * without reading it.
     */
    private static final class RealNameInfoResponse extends JoypleAppResponse {
        private final IJoypleResultCallback<JoypleChineseRealNameInfo> mCallback;

        RealNameInfoResponse(IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
            mCallback = callback;
        }

        @Override
        public void onComplete(JSONObject response, Response r) {
            mCallback.onResult(JoypleResult.GetSuccessResult(new JoypleChineseRealNameInfo(response)));
        }

        @Override
        public void onError(Response r) {
            // The explicit type argument binds the generic static getFailResult to the callback's
            // JoypleChineseRealNameInfo type.
            mCallback.onResult(JoypleChinaManager.<JoypleChineseRealNameInfo>getFailResult(r));
        }
    }
}
