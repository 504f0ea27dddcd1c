package com.galvano.platform.common.policy;

import org.json.JSONObject;

/**
 * 사용자 약관 동의 확인 결과. Wraps the result object of the user policy check.
 */
public class JoypleCheckUserPolicyResult {

    private static final String AGREED_REQUIRE_POLICY_KEY = "agreed_require_policy";

    private final JSONObject mRawData;

    public JoypleCheckUserPolicyResult(JSONObject response) {
        mRawData = response;
    }

    /**
     * True only when the server reports that every required policy is agreed.
     */
    public boolean isAgreedRequirePolicy() {
        return mRawData.optBoolean(AGREED_REQUIRE_POLICY_KEY, false);
    }

    public JSONObject getRawData() {
        return mRawData;
    }
}
