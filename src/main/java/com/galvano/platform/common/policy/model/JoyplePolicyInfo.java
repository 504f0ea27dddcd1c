/*
 * Holds one policy (terms) entry: its type, required flag, detail URL, comment text, display
 * ordering, agreement state and company. An entry is built either from a type and a checked flag
 * or from a JSON object. It is Serializable, so a list of entries can pass through an Intent extra
 * and come back with agreement flags changed. compareTo sorts entries by ordering. getJsonData
 * writes the full record back under the keys the JSON constructor reads, while
 * getUpdatePolicyJsonData sends only type and agreement.
 */
package com.galvano.platform.common.policy.model;

import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 약관 정보.
 *
 */
public class JoyplePolicyInfo implements Serializable, Comparable<JoyplePolicyInfo> {

    private static final long serialVersionUID = 1L;

    private PolicyType mType;
    private boolean mRequired;
    private String mUrl;
    private String mComment;
    private int mOrder;
    /**
     * Holds the JSON text the entry was built from; only the JSON constructor sets it.
     */
    private String mRawData;
    private boolean mAgreePolicy;

    private String mCompany;


    /**
     * 생성자.
     *
     * @param type        약관 타입
     * @param checkedFlag 체크 여부
     */
    public JoyplePolicyInfo(PolicyType type, boolean checkedFlag) {
        // Only type and agreement are set here; url, comment, company and raw data stay null, and
        // their getters map that to "".
        mType = type;
        mAgreePolicy = checkedFlag;
        mRequired = false;

        // Only PRIVACY, SERVICE and SERVICE_AD are treated as required; every other type starts
        // optional.
        if (mType == PolicyType.PRIVACY
                || mType == PolicyType.SERVICE
                || mType == PolicyType.SERVICE_AD) {

            mRequired = true;
        }
    }

    /**
     * 생성자.
     *
     * @param info 약관에 대한 데이터
     */
    public JoyplePolicyInfo(JSONObject info) {
        mRawData = info.toString();
        // A missing "ordering" key yields 0, so such entries sort ahead of any positive ordering.
        mOrder = info.optInt("ordering");
        // A type string that matches no PolicyType constant, including the empty string from a
        // missing key, makes valueOf throw IllegalArgumentException.
        mType = PolicyType.valueOf(info.optString("type"));
        // Only "y" or "Y" marks the entry required; any other value, or a missing key, leaves it
        // optional.
        mRequired = info.optString("required").toUpperCase().equals("Y") ? true : false;
        mUrl = info.optString("url");
        mComment = info.optString("comment");
        mCompany = info.optString("company");
        mAgreePolicy = info.optBoolean("agreed");
    }

    public int getOrder() {
        return mOrder;
    }

    public PolicyType getType() {
        return mType;
    }


    public boolean isRequired() {
        return mRequired;
    }

    public String getUrl() {
        return TextUtils.isEmpty(mUrl) ? "" : mUrl;
    }

    public String getComment() {
        return TextUtils.isEmpty(mComment) ? "" : mComment;
    }

    public String getCompany() {
        return TextUtils.isEmpty(mCompany) ? "": mCompany;
    }

    public String getRawData() {
        return TextUtils.isEmpty(mRawData) ? "" : mRawData;
    }

    public boolean isAgreePolicy() {
        return mAgreePolicy;
    }

    public void setIsAgreePolicy(boolean clickwrap) {
        mAgreePolicy = clickwrap;
    }

    /**
     * For a required entry whose comment starts with a parenthesized prefix, the prefix is wrapped
     * in an orange font tag, e.g. "(Required) Terms" gives start 0, end 9 and renders "(Required)"
     * in #ff9600 followed by " Terms"; optional entries return the plain text.
     */
    public CharSequence getHtmlComment() {

        if (!isRequired()) {
            return mComment;
        }

        int start = mComment.indexOf("(");
        int end = mComment.indexOf(")");

        // A "(" that is absent (-1) or not at index 0 means there is no leading prefix to colour.
        if (start != 0) {
            return mComment;
        } else if(end < 2) {
            return mComment;
        }

        return Html.fromHtml("<font color=\"#ff9600\">" + mComment.substring(start, end + 1) + "</font>" + mComment.substring(end + 1));
    }

    /**
     * Uses the same keys and "Y"/"N" required encoding the JSON constructor reads, so the output
     * can rebuild an equal entry; on JSONException an empty object is returned rather than a
     * partial one.
     */
    public JSONObject getJsonData() {

        JSONObject json;

        try {

            json = new JSONObject();
            json.put("ordering", mOrder);
            json.put("type", mType.toString());
            json.put("required", (mRequired ? "Y" : "N"));
            json.put("url", mUrl);
            json.put("comment", mComment);
            json.put("company", mCompany);
            json.put("agreed", mAgreePolicy);

        } catch (JSONException e) {
            json = new JSONObject();
        }

        return json;
    }


    /**
     * Unlike getJsonData, "agreed" is sent as the string "Y"/"N" and the type as the enum value
     * itself; on failure the fields already put are kept.
     */
    public JSONObject getUpdatePolicyJsonData() {
        JSONObject json = new JSONObject();

        try {
            json.put("type", mType);
            json.put("agreed", (mAgreePolicy ? "Y" : "N"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }

    @Override
    public String toString() {
        return "JoyplePolicyInfo\n{\n"
                + "mOrder=" + mOrder + "\n"
                + "mType=" + mType + "\n" + "mRequired=" + mRequired + "\n" + "mUrl=" + mUrl + "\n" + "mComment=" + mComment + "\n"
                + "mRaw=" + mRawData + "\n"
                + "mAgreePolicy=" + mAgreePolicy + "}\n";
    }

    /**
     * Orders ascending by ordering; equal orderings compare as 0, so the stable Collections.sort
     * keeps their incoming order.
     */
    @Override
    public int compareTo(@NonNull JoyplePolicyInfo info) {

        if (mOrder < info.getOrder()) {
            return -1;
        } else if (getOrder() > info.getOrder()) {
            return 1;
        } else {
            return 0;
        }
    }
}
