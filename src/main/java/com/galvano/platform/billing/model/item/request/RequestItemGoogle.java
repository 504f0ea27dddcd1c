/*
 * Google request that keeps the given item type, or derives subs or inapp from the flag, and
 * prices in USD. Validation needs market item info to be set. Its market payload is either a
 * preset value or a "#"-joined string of payment key, user key and product id. For Kakao logins,
 * read from shared preferences, that string is extended with the login type and player id.
 */
package com.galvano.platform.billing.model.item.request;

import android.text.TextUtils;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.log.JoypleLogger;

import org.json.JSONObject;

public class RequestItemGoogle extends ARequestItem {

    public RequestItemGoogle(String userKey, String itemType, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, itemType, productID, itemName, productPrice, developerPayload);
    }

    @Override
    public InAppItemResult getCreateResult() {
        if (mPGItemInfo == null) {
            return new InAppItemResult(-3500,"in-app product information is empty.");
        }
        return new InAppItemResult(0, "");
    }

    @Override
    public Market getMarket() {
        return Market.GOOGLE;
    }

    @Override
    public eMoneyType getMoneyType() {
        return eMoneyType.USD;
    }

    public RequestItemGoogle(String userKey, boolean isSubs, String productID, String itemName, int productPrice, String developerPayload) {
        super(userKey, isSubs, productID, itemName, productPrice, developerPayload);
    }

    @Override
    public String getPGDeveloperPayload() {
        // A non-empty preset wins, and none of the values below are read.
        if (!TextUtils.isEmpty(mPgDeveloperPayload)) {
            return mPgDeveloperPayload;
        } else {
            // The payment key must be set first, since a null string makes the StringBuilder
            // constructor throw.
            StringBuilder pgDevSb = new StringBuilder(getPaymentKey());
            pgDevSb.append("#").append(getUserKey());
            pgDevSb.append("#").append(getProductId());

            String loginTypeStr = JoypleSharedPreferenceManager.getLoginType(JoypleGameInfoManager.GetInstance().getMainContext());

            if(!TextUtils.isEmpty(loginTypeStr)) {
                // The stored login type must be the name of an AuthType constant, or valueOf
                // throws IllegalArgumentException.
                AuthType authType = AuthType.valueOf(loginTypeStr);
                JoypleLogger.d("user_purchase_data authType : " + authType);
                // Other login types add nothing, so "P1#U1#gem_100" stays as it is; Kakao adds two
                // more parts.
                if(authType == AuthType.KAKAO) {
                    pgDevSb.append("#").append(authType.getLoginType());
                    pgDevSb.append("#").append(JoypleGameInfoManager.GetInstance().getKakaoPlayerId());
                }
            }

            return pgDevSb.toString();
        }
    }

    @Override
    public JSONObject toExtraJSON() {
        return null;
    }
}
