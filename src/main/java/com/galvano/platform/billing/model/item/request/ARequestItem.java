/*
 * Models a purchase request for one payment market. It stores the user key, product id, name,
 * price, item type and the game's developer payload, and subclasses supply the market, money type,
 * validation result, market payload and extra JSON. createInAppItem reads the current market from
 * the game info manager and picks the matching subclass, falling back to the Google one. After
 * construction, callers set the payment key and, where needed, the market item info, because
 * validation and payload building read them. The result is then exported as JSON or as text.
 */
package com.galvano.platform.billing.model.item.request;

import android.text.TextUtils;

import com.galvano.platform.billing.model.eMoneyType;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.Market;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ARequestItem {
	/**
	 * Key names used by subclasses when building their extra JSON, and by toExtraJSONString for
	 * the game payload.
	 */
	protected static final String INAPP_DEVELOP_PAYLOAD = "developer_payload";
	protected static final String INAPP_ITEM_ID = "product_id";
	protected static final String INAPP_ITEM_NAME = "product_name";
	protected static final String INAPP_ITEM_PRICE = "product_price";
	protected static final String INAPP_ITEM_MONEY_TYPE = "money_type";

	public abstract Market getMarket();
	public abstract eMoneyType getMoneyType();

	/**
	 * Validation outcome of a request: response 0 means success, and any other code, such as the
	 * -3500 used by subclasses, carries a message.
	 */
	public class InAppItemResult {
		private int mResponse = -1;
		private String mMessage = null;
		public boolean isSuccess() {
			return mResponse == 0;
		}
		public int getResponse() {
			return mResponse;
		}
		public String getMessage() {
			return mMessage;
		}
		
		public InAppItemResult(int response, String message) {
			mResponse = response; mMessage = message;
		}
	}

	public abstract InAppItemResult getCreateResult();

	/**
	 * Maps the flag to "subs" or "inapp"; isSubscription later compares against the same "subs"
	 * string.
	 */
	protected ARequestItem(String userKey, boolean isSubs, String productID, String itemName, int productPrice, String developerPayload) {
		mUserKey = userKey;
		mProductId = productID;
		mName = itemName;
		mPrice = productPrice;

		if (isSubs) {
			mItemType = "subs";
		} else {
			mItemType = "inapp";
		}

		mGameDeveloperPayload = developerPayload;
	}

	/**
	 * Stores the item type as given, without checking that it is "subs" or "inapp".
	 */
	protected ARequestItem(String userKey, String itemType, String productID, String itemName, int productPrice, String developerPayload) {
		mUserKey = userKey;
		mProductId = productID;
		mName = itemName;
		mPrice = productPrice;

		mItemType = itemType;

		mGameDeveloperPayload = developerPayload;
	}

	/**
	 * Google, ONE store and Facebook requests get an empty name instead of itemName. The default
	 * branch, reached for any other market, builds a Google request that keeps itemName. This
	 * method takes the price before the name, while the constructors take the name before the
	 * price.
	 */
	public static ARequestItem createInAppItem(String userKey, boolean isSubs, String productID, int productPrice, String itemName, String developerPayload) {
	    Market market = JoypleGameInfoManager.GetInstance().getMarket();

        switch (market) {
            case GOOGLE :
                return new RequestItemGoogle(userKey, isSubs, productID, "", productPrice,  developerPayload);
            case MYCARD :
                return new RequestItemMyCard(userKey, isSubs, productID, itemName, productPrice, developerPayload);
            case ONESTORE :
                return new RequestItemOneStore(userKey, isSubs, productID, "", productPrice, developerPayload);
            case FACEBOOK_CLOUD :
                return new RequestItemFacebook(userKey, isSubs, productID, "", productPrice,  developerPayload);
            case ALIPAY :
                return new RequestItemAlipay(userKey, isSubs, productID, itemName, productPrice, developerPayload);
            case AMAZON :
                return new RequestItemAmazon(userKey, isSubs, productID, itemName, productPrice, developerPayload);
            case PG_JOYPLE :
                return new RequestItemPGJoyple(userKey, isSubs, productID, itemName, productPrice, developerPayload);
            default:
                return new RequestItemGoogle(userKey, isSubs, productID, itemName, productPrice ,developerPayload);
        }
    }

    /**
     * Same market dispatch as the flag version, but passes the item type string; several
     * subclasses replace it with "inapp".
     */
    public static ARequestItem createInAppItem(String userKey, String itemType, String productID, int productPrice, String itemName, String developerPayload) {
        Market market = JoypleGameInfoManager.GetInstance().getMarket();

        switch (market) {
            case GOOGLE :
                return new RequestItemGoogle(userKey, itemType, productID, "", productPrice,  developerPayload);
            case MYCARD :
                return new RequestItemMyCard(userKey, itemType, productID, itemName, productPrice, developerPayload);
            case ONESTORE :
                return new RequestItemOneStore(userKey, itemType, productID, "", productPrice, developerPayload);
            case FACEBOOK_CLOUD :
                return new RequestItemFacebook(userKey, itemType, productID, "", productPrice,  developerPayload);
            case ALIPAY :
                return new RequestItemAlipay(userKey, itemType, productID, itemName, productPrice, developerPayload);
            case AMAZON :
                return new RequestItemAmazon(userKey, itemType, productID, itemName, productPrice, developerPayload);
            case PG_JOYPLE :
                return new RequestItemPGJoyple(userKey, itemType, productID, itemName, productPrice, developerPayload);
            default:
                return new RequestItemGoogle(userKey, itemType, productID, itemName, productPrice ,developerPayload);
        }
    }

	private String mUserKey;
	/**
	 * Null until setPaymentKey is called; subclass payload builders read it.
	 */
	private String mPaymentKey;
	private String mProductId;
	private String mItemType;
	private String mName;
	private int mPrice;
	private String mGameDeveloperPayload;

	/**
	 * Optional preset market payload; the Google request returns it unchanged when it is
	 * non-empty.
	 */
	protected String mPgDeveloperPayload;
    /**
     * Market item details set through setPGItemInfo. Some subclasses treat null as a failed
     * validation, or leave the price data out of their payload.
     */
    protected AItemInfo mPGItemInfo;

	public String getUserKey() {
		return mUserKey;
	}
	public String getPaymentKey() {
		return mPaymentKey;
	}
	public String getProductId() {
		return mProductId;
	}
	public String getName() {
		return mName;
	}
	public int getPrice() {
		return mPrice;
	}
	
	public String getItemType() {
		return mItemType;
	}
	
	public boolean isSubscription() {
		return TextUtils.equals(mItemType, "subs");
	}

	public abstract String getPGDeveloperPayload();
	public void setPaymentKey(String paymentKey) { mPaymentKey = paymentKey; }

    public void setPGItemInfo(AItemInfo itemInfo) { mPGItemInfo = itemInfo;}
    public AItemInfo getPGItemInfo() { return mPGItemInfo;}
	
	public abstract JSONObject toExtraJSON() throws JSONException;
	/**
	 * Starts from the subclass's extra JSON, or from an empty object when that returns null, and
	 * adds the game payload only when it is non-empty. For example, a null extra JSON with payload
	 * "abc" gives {"developer_payload":"abc"}. On JSONException the stack trace is printed and ""
	 * is returned.
	 */
	public String toExtraJSONString() {
		String result = "";
		try {
			JSONObject json = toExtraJSON();
			if (json == null) {
				json = new JSONObject();
			}

			if (!TextUtils.isEmpty(mGameDeveloperPayload)) {
				json.put(INAPP_DEVELOP_PAYLOAD, mGameDeveloperPayload);
			}
			
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Any exception, including one from getPGDeveloperPayload, stops the filling and returns the
	 * keys put so far. org.json drops keys whose value is null, such as an unset payment key.
	 */
	public JSONObject getInfoWithJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("user_key", mUserKey);
			json.put("payment_key", mPaymentKey);
			json.put("product_id", mProductId);
			json.put("product_name", mName);
			json.put("product_price", mPrice);
			json.put("item_type", mItemType);
			json.put("joyple_developer_payload", mGameDeveloperPayload);
			json.put("pg_developer_payload", getPGDeveloperPayload());
		}
		catch(Exception e) {
		}
		return json;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[\n");
		builder.append("UserKey : ").append(mUserKey).append("\n");
		builder.append("PaymentKey : ").append(mPaymentKey).append("\n");
		builder.append("ProductId : ").append(mProductId).append("\n");
		builder.append("Name : ").append(mName).append("\n");
		builder.append("Price : ").append(mPrice).append("\n");
		builder.append("ItemType : ").append(mItemType).append("\n");
		builder.append("GameDeveloperPayload : ").append(mGameDeveloperPayload).append("\n");
		builder.append("]");
		
		return builder.toString();
	}
}
