package com.galvano.platform.common.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action a page sends through JoypleData.joypleResponse('{"action_type":"...","param":{...}}').
 */
public class JoypleWebActionData {

    public enum ActionType {
        webview_close,
        webview_loading_close,
        change_auth_type,
        pg_complete,
        pg_fail
    }

    private ActionType mActionType;
    private JSONObject mParam = new JSONObject();

    /**
     * Unreadable JSON or an unknown action leaves the action type null, which the web view ignores.
     */
    public JoypleWebActionData(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            mActionType = ActionType.valueOf(jsonObject.optString("action_type"));
            JSONObject param = jsonObject.optJSONObject("param");
            if (param != null) {
                mParam = param;
            }
        } catch (JSONException | IllegalArgumentException e) {
            mActionType = null;
        }
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public JSONObject getParam() {
        return mParam;
    }
}
