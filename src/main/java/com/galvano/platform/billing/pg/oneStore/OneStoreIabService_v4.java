/*
 * Adapts the store's IapPlugin to the IIabService interface. The constructor decrypts the app id
 * and API version from iabInfo, and billing is enabled only when that version matches the
 * client's. Each working operation first calls startIabService. That method checks the version
 * flag, asks for RECEIVE_SMS and creates the shared static plugin on the UI thread, and the
 * operation then continues in its callback. buyItem sends a payment request and maps its response
 * or error into a JoypleResult for its own callback. requestItemDetails and consume fill
 * mProductIds and go through onestoreSendCommand, whose results go to the static
 * sQueryInventoryListener that requestItemDetails sets.
 */
package com.galvano.platform.billing.pg.oneStore;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.info.ItemInfoOneStore;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.model.purchase.PurchaseOneStroe;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.oneStore.helper.CommandBuilder;
import com.galvano.platform.billing.pg.oneStore.helper.ConverterFactory;
import com.galvano.platform.billing.pg.oneStore.helper.ParamsBuilder;
import com.galvano.platform.billing.pg.oneStore.pdu.Command;
import com.galvano.platform.billing.pg.oneStore.pdu.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.IPermissionCallback;
import com.galvano.platform.common.permission.JoyplePermissionException;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.permission.PermissionStatus;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.PaymentParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OneStoreIabService_v4 implements IIabService {
	private static final String TAG = JoypleUtil.GetClassTagName(OneStoreIabService_v4.class);
	/**
	 * The result code the store returns on success. Both response handlers compare
	 * resp.result.code with it by string equality, so any other string counts as a failure.
	 */
	private final String RESPONSE_SUCCESS_CODE = "0000";

	private String mRequestId;
	/**
	 * Reused for every command. makeCommandRequestParams turns a method name plus mAppId and
	 * mProductIds into the JSON that onestoreSendCommand sends.
	 */
	private CommandBuilder mBuilder = new CommandBuilder();

	/**
	 * Method names passed to onestoreSendCommand. Its response handler compares the method against
	 * these constants to decide what a success means.
	 */
	private final String COMMAND_METHOD_REQUEST_PRODUCT_INFO = "request_product_info";
	private final String COMMAND_METHOD_REQUEST_PURCHASE_HISTORY = "request_purchase_history";
	private final String COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES = "change_product_properties";
	@SuppressWarnings("unused")
	private final String COMMAND_METHOD_CHECK_PURCHASABILITY = "check_purchasability";

	/**
	 * Sub-methods for change_product_properties. consume sends COMMAND_ACTION_SUBTRACT_POINTS.
	 */
	private final String COMMAND_ACTION_CANCEL_SUBSCRIPTION = "cancel_subscription";
	private final String COMMAND_ACTION_SUBTRACT_POINTS = "subtract_points";

	/**
	 * Product ids for the next command, overwritten by requestItemDetails and consume. There is
	 * one field, so the last writer decides which ids a command carries.
	 */
	private String[] mProductIds;

	/**
	 * Used for the permission request, UI-thread work, plugin creation and the denial toast.
	 */
	private final Activity mActivity;
	/**
	 * The plugin is static, so all instances share it. stopIabService on any instance clears it,
	 * but mInitialized is tracked per instance.
	 */
	private static IapPlugin sIapPlugin;
	/**
	 * The decrypted app id, or the raw value if decryption threw. It is used in every command and
	 * payment request.
	 */
	private final String mAppId;
	private boolean mInitialized = false;

	/**
	 * Static so the asynchronous command callbacks can reach it. Only requestItemDetails sets it,
	 * and every outcome of onestoreSendCommand is reported to it, including failures of consume's
	 * command.
	 */
	private static IJoypleResultCallback<List<AItemInfo>> sQueryInventoryListener;

	/**
	 * Scratch fields that the plugin callbacks write with the mapped code and message before
	 * reporting. They hold only the last outcome and are shared by all requests on this instance.
	 */
	private int sendCommandResCode;
	@SuppressWarnings("unused")
	private String sendCommandResMsg;
	private int sendPaymentResCode;
	private String sendPaymentResMsg;

	/**
	 * Set once in the constructor. When false, startIabService fails with code 3, so every
	 * operation that starts the service fails too.
	 */
	private boolean billingEnable;

	/**
	 * Picks the mode passed to IapPlugin.getPlugin from the game info flag: release when the flag
	 * is set, otherwise development.
	 */
	private String getIabPluginMode(){
		if(JoypleGameInfoManager.GetInstance().isOneStoreIapRelease()){
			return "release";
		}else {
			return "development";
		}
	}

	/**
	 * Reads appid and api_version from iabInfo and decrypts both with the client secret. If a
	 * decryption throws, values assigned before it stay and the rest remain raw. The version must
	 * then parse as an integer, or Integer.parseInt throws NumberFormatException out of the
	 * constructor.
	 */
	public OneStoreIabService_v4(Activity activity, JSONObject iabInfo, int apiVersion) {
		mActivity = activity;

		String XORtAppId = iabInfo.optString("appid");
		String XORtApiVersion = iabInfo.optString("api_version");
		JoypleLogger.d(TAG + "XORtAppId : " + XORtAppId + ", XORtApiVersion : " + XORtApiVersion);

		String decryptTAppId = XORtAppId;
		String decryptApiVersion = XORtApiVersion;

		try {
			decryptTAppId = CryptoUtil.deCrypt(XORtAppId, JoypleGameInfoManager.GetInstance().getClientSecret());
			decryptApiVersion = CryptoUtil.deCrypt(XORtApiVersion, JoypleGameInfoManager.GetInstance().getClientSecret());
		} catch (Exception e) {
			JoypleLogger.d(TAG + "exception: " + e);
		}

		JoypleLogger.d(TAG + " decryptTAppId : " + decryptTAppId + ", decryptApiVersion :" + decryptApiVersion + ", clientApiVersion : " + apiVersion);

		mAppId = decryptTAppId;
		// Billing is on only when the server-side version equals the client's apiVersion. For
		// example, 4 and 4 enable it, while 3 and 4 do not.
		billingEnable = Integer.parseInt(decryptApiVersion) == apiVersion;
	}

	/**
	 * Picks the builder by comparing method with each Command's method string, and uses subMethod
	 * only for change_product_properties. An unmatched method yields null. Every branch except
	 * product info reads mProductIds, so that field must be set first.
	 */
	private String makeCommandRequestParams(String method, String subMethod) {
		String params = null;
		if(Command.request_product_info.method().equals(method)) {
			params = mBuilder.requestProductInfo(mAppId);
		} else if(Command.request_purchase_history.method().equals(method)) {
			params = mBuilder.requestPurchaseHistory(mAppId, mProductIds);
		} else if(Command.change_product_properties.method().equals(method)) {
			params = mBuilder.chnageProductProperties(mAppId, subMethod, mProductIds);
		} else if(Command.check_purchasability.method().equals(method)) {
			params = mBuilder.checkPurchasability(mAppId, mProductIds);
		}
		return params;
	}

	/**
	 * Builds payment parameters with ParamsBuilder. A null or empty product name, tid or bpinfo is
	 * written as an empty string, so each key is always present.
	 */
	private String makePaymentRequestParams(String productId, String productName, String tid, String bpinfo) {
		ParamsBuilder builder = new ParamsBuilder();
		builder.put("appid",mAppId);
		builder.put("product_id",productId);
		if (!TextUtils.isEmpty(productName))
			builder.put("product_name",productName);
		else
			builder.put("product_name","");

		if (!TextUtils.isEmpty(tid))
			builder.put("tid",tid);
		else
			builder.put("tid","");

		if (!TextUtils.isEmpty(bpinfo))
			builder.put("bpinfo",bpinfo);
		else
			builder.put("bpinfo","");

		return builder.build();
	}


	/**
	 * Checks the version flag, then requests RECEIVE_SMS. The listener is called from the
	 * permission callback or later on the UI thread, so callers continue inside it rather than
	 * after this call returns.
	 */
	public void startIabService(IJoypleResultCallback<Void> listener) {
		JoypleLogger.d(TAG + " : startIabService : mInitialized : " + mInitialized);
		if(!billingEnable) {
			listener.onResult(JoypleResult.GetFailResult(3, "API Version data do not match."));
			return;
		}

		JoyplePermissionHelper.RequestPermission(mActivity, Manifest.permission.RECEIVE_SMS, new IPermissionCallback() {
			@Override
			public void callback(PermissionStatus permissionResult, RuntimePermissions[] runtimePermission, JoyplePermissionException error) {
				if(permissionResult == PermissionStatus.USER_ALLOWED) {
					// If already initialized, reports success at once without creating a plugin.
					if (mInitialized) {
						listener.onResult(JoypleResult.GetSuccessResult());
					}else {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								// Created on the UI thread. A null plugin reports error 6 and
								// leaves the instance uninitialized. Otherwise success is
								// reported, and only then is mInitialized set.
								sIapPlugin = IapPlugin.getPlugin(mActivity, getIabPluginMode());
								JoypleLogger.d(TAG + "startIabService : sIapPlugin : " + String.valueOf(sIapPlugin));

								if (sIapPlugin == null) {
									listener.onResult(JoypleResult.GetFailResult(6, "BILLING_RESPONSE_RESULT_ERROR"));
									mInitialized = false;
								} else {
									listener.onResult(JoypleResult.GetSuccessResult());
									mInitialized = true;
								}
							}
						});
					}
				} else {
					JoypleLogger.d(TAG + "ONE Store required SMS_PERMISSION. But user denied permission");
					// Denied permission fails with code 14 and shows a long toast saying SMS
					// receive permission is required for store payment.
					listener.onResult(JoypleResult.GetFailResult(14, "BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED"));
					mActivity.runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(mActivity, "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
	}


	/**
	 * Payment and command results come through plugin callbacks, so no activity result is consumed
	 * here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Exits and clears the shared plugin, then resets this instance's flag, so the next
	 * startIabService here creates a new plugin.
	 */
	public void stopIabService() {
		JoypleLogger.d(TAG + "stopIabService : mInitialized : " + mInitialized);
		if (sIapPlugin != null) {
			sIapPlugin.exit();
			sIapPlugin = null;
		}
		mInitialized = false;
	}

	@Override
	public boolean isIabServiceInitialized() {
		// This reports the shared static plugin, so the result does not depend on this instance's
		// mInitialized flag.
		JoypleLogger.d(TAG + "isIabServiceInitialized : " + (sIapPlugin != null));
		return sIapPlugin != null;
	}


	/**
	 * Answers success with a null inventory without contacting the plugin.
	 */
	public void requestPurchase(IJoypleResultCallback<IabInventory> listener) {
		listener.onResult(JoypleResult.GetSuccessResult(null));
	}


	/**
	 * Starts the service and, on success, sends request_product_info. The item list reaches
	 * listener from the command's response handler, not from this method.
	 */
	public void requestItemDetails(boolean isSubscription, List<String> itemIds, IJoypleResultCallback<List<AItemInfo>> listener) {
		startIabService(new IJoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					JoypleLogger.d(TAG + "queryInventoryAsync fail : IabResult :" + result);
					// Start failures pass through their error code and message unchanged.
					listener.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
				} else {
					// Stored before the command is sent, because the command callbacks report only
					// to this static field.
					sQueryInventoryListener = listener;
					JoypleLogger.d(TAG + "queryInventoryAsync success : IabResult :" + result);

					// itemIds must not be null. The ids are stored in mProductIds, but the
					// product info request is built from the app id alone.
					int size = itemIds.size();
					// An empty itemIds gives an empty array.
					mProductIds = new String[size];

					for(int i = 0; i < size ; i++) {
						mProductIds[i] = itemIds.get(i);
					}
					JoypleLogger.d(TAG + " queryInventoryAsync success : mProductIds :" + mProductIds);
					onestoreSendCommand(COMMAND_METHOD_REQUEST_PRODUCT_INFO, "");
				}
			}
		});
	}


	/**
	 * Answers success with a null list without contacting the plugin.
	 */
	public void requestPurchaseHistory(IJoypleResultCallback<List<APurchase>> listener) {
		listener.onResult(JoypleResult.GetSuccessResult(null));
	}

	/**
	 * Starts the service, then sends one payment request using the item's product id and its
	 * payment key as the tid. Every outcome reaches callback, either through the plugin's onError
	 * or onResponse, or as -2013 when the request id comes back null.
	 */
	public void buyItem(final Activity activity, final ARequestItem requestItem, JSONObject transActionData, IJoypleResultCallback<APurchase> callback) {
		JoypleLogger.d(TAG + "buyItem productId =" + requestItem.getProductId());
		JoypleLogger.d(TAG + "buyItem extraData =" + requestItem.getPaymentKey());

		startIabService(new IJoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.GetFailResult(result));
				} else {
					PaymentParams paymentParam = new PaymentParams.Builder(mAppId, requestItem.getProductId()) // productId
							.addTid(requestItem.getPaymentKey()).build(); // tid (transaction id)
					String requestId = sIapPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {

						@Override
						public void onError(String identifier, String errorCode, String errorMessage) {
							JoypleLogger.d(TAG + " launchPurchaseFlow onError() identifier:" + identifier + " code:" + errorCode + " msg:" + errorMessage);

							sendCommandResCode = Integer.parseInt(errorCode);

							// This maps payment error codes into the platform range. Codes from -1
							// to -6 get 2200 subtracted, so -3 becomes -2203. Codes below -6 get 2000
							// added, so -4013 becomes -2013.
							if(sendCommandResCode <= -1 && -7 < sendCommandResCode) {
								sendCommandResCode = sendCommandResCode - 2200;
							} else if(sendCommandResCode < -6) {
								sendCommandResCode = sendCommandResCode - -2000;
							}

							sendPaymentResMsg = errorMessage;
							// Only mapped codes strictly between -2207 and -2000 pass through, and
							// anything else reports -2000. For example, 0 stays 0 and reports
							// -2000, and -9000 becomes -7000 and also reports -2000.
							if (-2207 < sendCommandResCode && sendCommandResCode < -2000) {
								callback.onResult(JoypleResult.GetFailResult(sendCommandResCode, sendPaymentResMsg));
							} else {
								callback.onResult(JoypleResult.GetFailResult(-2000, sendPaymentResMsg));
							}
						}

						@Override
						public void onResponse(IapResponse response) {
							// A null response or zero content length reports -2011, and content
							// the converter cannot parse reports -2012.
							if (response != null && response.getContentLength() > 0) {
								Response resp = ConverterFactory.getConverter().fromJson(response.getContentToString());

								if (resp == null) {
									JoypleLogger.d(TAG + " launchPurchaseFlow : invaild response data");
									callback.onResult(JoypleResult.GetFailResult(-2012, "ONESTORE_INVAILD_RESPONSE_DATA"));
								} else{
									// On success, builds the purchase from the request item, the
									// response identifier, the txid and the receipt.
									if(resp.result.code.equals(RESPONSE_SUCCESS_CODE)) {
										JoypleLogger.d(TAG + " launchPurchaseFlow : response.result.txid : " + resp.result.txid);
										JoypleLogger.d(TAG + " launchPurchaseFlow : response.result.receipt : " + resp.result.receipt);

										PurchaseOneStroe purchase = new PurchaseOneStroe(requestItem, resp.identifier, resp.result.txid, resp.result.receipt);

										JoypleLogger.d(TAG + " onestoreSendPayment onResponse: sendPaymentResCode : " + sendPaymentResCode);

										callback.onResult(JoypleResult.GetSuccessResult(purchase));
									} else {
										JoypleLogger.d(TAG + " launchPurchaseFlow : response.result.code : " + resp.result.code);
										// Non-success codes are parsed as integers, and 9100 is
										// reported as 1. For example, code "9100" gives a failure
										// result with code 1 and the store's message.
										sendPaymentResCode = Integer.parseInt(resp.result.code);
										sendPaymentResMsg = resp.result.message;

										if(sendPaymentResCode == 9100) {
											sendPaymentResCode = 1;
										}

										callback.onResult(JoypleResult.GetFailResult(sendPaymentResCode, sendPaymentResMsg));
									}
								}
							} else {
								JoypleLogger.d(TAG + " launchPurchaseFlow : Unusual error case");
								callback.onResult(JoypleResult.GetFailResult(-2011, "ONESTORE_UNUSUAL_ERROR_CASE"));
							}
						}
					}, paymentParam);

					// A null id reports -2013 to callback. Otherwise the result arrives later
					// through the callbacks above.
					if (requestId == null) {
						JoypleLogger.d(TAG + " launchPurchaseFlow Bundle req null");
						callback.onResult(JoypleResult.GetFailResult(-2013, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL"));
					} else {
						JoypleLogger.d(TAG + " launchPurchaseFlow mRequestId : " + requestId);
						JoypleLogger.d(TAG + "launchPurchaseFlow sendPaymentResCode =" + sendPaymentResCode);
					}
				}
			}
		});
	}

	@Override
	public void buyItemWithExternalPayment(String productId, String payload, String paymentUri, IJoypleResultCallback<APurchase> callback) {
		// External payment is not handled here and always fails with -500.
		callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported AP"));
	}

	/**
	 * Starts the service, sets mProductIds to the purchase's single product id and sends
	 * change_product_properties with subtract_points. Success goes to callback right after the
	 * command is sent, without waiting for its response. That response's success is ignored, and
	 * its failures go to sQueryInventoryListener.
	 */
	public void consume(final APurchase purchase, IJoypleResultCallback<Void> callback) {

		startIabService(new IJoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					JoypleLogger.d(TAG + " consume fail : IabResult :" + result);
					callback.onResult(result);
				} else {
					JoypleLogger.d(TAG + " consume success : IabResult :" + result);
					mProductIds = new String[1];
					mProductIds[0] = purchase.getProductId();
					JoypleLogger.d(TAG + " consume success : mProductIds :" + mProductIds);
					onestoreSendCommand(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES, COMMAND_ACTION_SUBTRACT_POINTS);
					callback.onResult(JoypleResult.GetSuccessResult());
				}
			}
		});
	}

	/**
	 * Builds the command JSON, sends it through the shared plugin and reports to
	 * sQueryInventoryListener. Failures found right away are reported synchronously: a null plugin
	 * gives -2000, a null Bundle -2013 and an empty req.id -2014. Other outcomes arrive through
	 * onError or onResponse.
	 */
	private void onestoreSendCommand(String method, String extraParam) {
		String json = makeCommandRequestParams(method, extraParam);
		JoypleLogger.d(TAG + " onestoreSendCommand : json :" + json);
		if (sIapPlugin == null) {
			sQueryInventoryListener.onResult(JoypleResult.GetFailResult(-2000, "ONESTORE_DEFAULT_ERROR(IapPlugin null)"));
			return;
		}
		Bundle req = sIapPlugin.sendCommandRequest(json,new IapPlugin.RequestCallback() {
			@Override
			public void onError(String identifier, String errorCode, String errorMessage) {
				JoypleLogger.d(TAG + " onestoreSendCommand : error : onError() identifier:" + identifier + " code:" + errorCode + " msg:" + errorMessage);
				sendCommandResCode = Integer.parseInt(errorCode);

				// Codes from -1 to -6 get 2200 added, so -3 becomes 2197. All other codes get 2000
				// added, so -4011 becomes -2011 and -4013 becomes -2013, which the branches below
				// give fixed messages.
				if(sendCommandResCode <= -1 && -7 < sendCommandResCode) {
					sendCommandResCode = sendCommandResCode + 2200;
				} else {
					sendCommandResCode = sendCommandResCode + 2000;
				}

				sendCommandResMsg = errorMessage;

				JoypleResult result;
				// Codes -2011 to -2014 get fixed message strings in place of the store's message,
				// and any other code keeps errorMessage.
				if (sendCommandResCode == -2011) {
					result = JoypleResult.GetFailResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE");
				} else if (sendCommandResCode == -2012) {
					result = JoypleResult.GetFailResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA");
				} else if (sendCommandResCode == -2013) {
					result = JoypleResult.GetFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL");
				} else if(sendCommandResCode == -2014) {
					result = JoypleResult.GetFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL");
				} else {
					result = JoypleResult.GetFailResult(sendCommandResCode, sendCommandResMsg);
				}

				sQueryInventoryListener.onResult(result);
			}

			@Override
			public void onResponse(IapResponse response) {
				// A null or empty response reports -2011, and content the converter cannot parse
				// reports -2012.
				if (response != null && response.getContentLength() != 0) {
					Response resp = ConverterFactory.getConverter().fromJson(response.getContentToString());

					if (resp == null) {
						JoypleLogger.d(TAG + " onestoreSendCommand : invaild response data");
						sendCommandResCode = -2012;
						sQueryInventoryListener.onResult(JoypleResult.GetFailResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA"));
					} else {
						if(resp.result.code.equals(RESPONSE_SUCCESS_CODE)) {
							List<AItemInfo> itemList = null;
							// Only request_product_info builds a list. A successful
							// change_product_properties returns without notifying anyone, and any
							// other method leaves itemList null and reports -2000.
							if (method.equals(COMMAND_METHOD_REQUEST_PRODUCT_INFO)) {

								itemList = new ArrayList<AItemInfo>();
								for(Response.Product product : resp.result.product) {
									// validity 가 0 이고 "consumable" 인 아이템만 넣어준다.

									if(product.validity == 0) {
										if ("consumable".equals(product.kind)) {

											ItemInfoOneStore info = new ItemInfoOneStore(product.id,product.name,product.price);
											itemList.add(info);
										}
									}
								}
							} else if (method.equals(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES)) {
								return;
							}

							// On success, sets the scratch code to 1 and keeps the store's
							// message.
							sendCommandResCode = 1;
							sendCommandResMsg = resp.result.message;

							if(itemList == null) {
								sQueryInventoryListener.onResult(JoypleResult.GetFailResult(-2000, "ONESTORE_DEFAULT_ERROR"));
							} else {
								JoypleLogger.d(TAG + " onestoreSendCommand queryInventoryAsync success : sendCommandResCode :" + sendCommandResCode);
								JoypleLogger.d(TAG + " onestoreSendCommand success json data ::" + response.getContentToString());
								sQueryInventoryListener.onResult(JoypleResult.GetSuccessResult(itemList));
							}
						} else {
							JoypleLogger.d(TAG + " onestoreSendCommand : response.result.code : " + resp.result.code);
							// A non-numeric failure code falls back to -2000 with a generic
							// message instead of throwing from the callback.
							try {
								sendCommandResCode = Integer.parseInt(resp.result.code);
								sendCommandResMsg = resp.result.message;
							} catch(NumberFormatException e) {
								sendCommandResCode = -2000;
								sendCommandResMsg = "Onestre v4 default error";
							}

							sQueryInventoryListener.onResult(JoypleResult.GetFailResult(sendCommandResCode, sendCommandResMsg));
						}
					}
				} else {
					JoypleLogger.d(TAG + " launchPurchaseFlow : Unusual error case");
					sendCommandResCode = -2011;
					sQueryInventoryListener.onResult(JoypleResult.GetFailResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE"));
				}
			}
		});

		// A null Bundle reports -2013, and a Bundle whose req.id is null or empty reports -2014.
		// Otherwise req.id, req.rescode and req.resmsg are only logged.
		if (req == null) {
			JoypleLogger.d(TAG + " onestoreSendCommand : req == null");
			sendCommandResCode = -2013;
			sQueryInventoryListener.onResult(JoypleResult.GetFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL"));
		} else {
			String id = req.getString("req.id");
			if (id == null || id.length() == 0) {
				JoypleLogger.d(TAG + " onestoreSendCommand : id null");
				sendCommandResCode = -2014;
				sQueryInventoryListener.onResult(JoypleResult.GetFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL"));
			} else {
				JoypleLogger.d(TAG + " onestoreSendCommand : mRequestId :" + id);
				JoypleLogger.d(TAG + " onestoreSendCommand : resCodeStr :" + req.get("req.rescode"));
				String resMsg = req.getString("req.resmsg");
				JoypleLogger.d(TAG + " onestoreSendCommand : ResMsg :" + resMsg);
			}
		}
	}

	/**
	 * These lifecycle hooks do nothing, and the plugin is released only by stopIabService.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
}
