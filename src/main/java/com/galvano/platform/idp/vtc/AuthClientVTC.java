/*
 * Implements the VTC identity provider for the AuthClient flow as a lazily created singleton. init
 * loads the VTC client id and secret from the provider settings, requires VTC to be enabled in
 * game info, and then creates and initializes a single VTCManager. idpLogin runs init followed by
 * the VTC login and stores the session's access token and user id. authorizeByType and linkService
 * both start with idpLogin. Authorization then runs the EULA check and PolicyResultCallback before
 * joypleAuthorize, while linking sends the stored token and user id to thirdPartyAccountLink.
 * autoIdpLogin reports success without contacting VTC, and linking by SNS token is reported as
 * unsupported.
 */
package com.galvano.platform.idp.vtc;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.goplay.gamesdk.models.GoPlaySession;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthClientVTC extends AuthClient
{
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientVTC.class);

    private VTCManager mVTCManager;
    private boolean mbIsInit = false;
    private String mClientId;
    private String mClientSecret;
    private String mVTCAccessToken;
    private String mVTCUserId;

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and the
     * JVM's class initialization makes that creation happen once.
     */
    private static final class AuthClientHolder
    {
        public static final AuthClientVTC instance = new AuthClientVTC();
    }

    public static AuthClientVTC getInstance()
    {
        return AuthClientVTC.AuthClientHolder.instance;
    }

    @Override
    protected AuthType getAuthType()
    {
        return AuthType.VTC;
    }

    @Override
    public void init(Activity activity, IJoypleResultCallback<AuthClient> callback)
    {
        // After one successful init, later calls succeed at once and reuse the existing VTCManager
        // and credentials.
        if(mbIsInit)
        {
            callback.onResult(JoypleResult.GetSuccessResult(this));
            return;
        }

        // Credentials are read only while either one is empty. Once both are loaded they are kept,
        // even if the enabled check below then fails.
        if(TextUtils.isEmpty(mClientId) || TextUtils.isEmpty(mClientSecret))
        {
            IIdpAuthInfo authInfo = Joyple.getInstance().getAuthProvider(AuthType.VTC);
            if(authInfo == null)
            {
                callback.onResult(JoypleResult.GetFailResult(-500, "VTC authorization setting error."));
                return;
            }

            mClientId = authInfo.getAuthProviderId();
            mClientSecret = authInfo.getAuthProviderSecret();
        }

        // A disabled VTC fails with -699 and leaves mbIsInit false, so the next call runs these
        // checks again.
        if(!JoypleGameInfoManager.GetInstance().getVTCEnabled())
        {
            callback.onResult(JoypleResult.GetFailResult(-699, "VTC Auth unabled!!"));
            return;
        }

        // The flag is set only after every check has passed, so any earlier failure allows init to
        // be retried.
        mbIsInit = true;
        mVTCManager = new VTCManager();
        JoypleLogger.d(TAG + "VTC ClientId : " + mClientId);
        mVTCManager.init(activity, mClientId, mClientSecret);

        callback.onResult(JoypleResult.GetSuccessResult(this));
    }

    @Override
    public void setExtraData(Bundle extra)
    {
    }

    @Override
    public void idpLogin(final Activity activity, final IJoypleResultCallback<Void> callback)
    {
        // Calling init first lets idpLogin be used directly; after the first success that call
        // returns immediately. Errors from init or from the VTC login are passed on with their
        // codes unchanged.
        init(activity, new IJoypleResultCallback<AuthClient>()
        {
            @Override
            public void onResult(JoypleResult<AuthClient> result)
            {
                if(!result.isSuccess())
                {
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                mVTCManager.login(activity, new IJoypleResultCallback<GoPlaySession>()
                {
                    @Override
                    public void onResult(final JoypleResult<GoPlaySession> result)
                    {
                        if (!result.isSuccess())
                        {
                            callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                            return;
                        }

                        mVTCAccessToken = result.getContent().accessToken;
                        // The VTC user id is turned into text with String.valueOf, e.g. 12345
                        // becomes "12345", because getAcountInfo sends it as the "id" value.
                        mVTCUserId = String.valueOf(result.getContent().userId);
                        callback.onResult(JoypleResult.GetSuccessResult());
                    }
                });
            }
        });
    }

    /**
     * Always reports success without contacting VTC.
     */
    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback)
    {
        callback.onResult(JoypleResult.GetSuccessResult());
    }

    @Override
    public void linkService(Activity activity, IJoypleResultCallback<Void> callback)
    {
        // The connect service type is stored before logging in, and then the login result decides
        // whether the account link goes ahead.
        _serviceType = Joyple.AUTH_CONNECT_TYPE;

        idpLogin(activity, new IJoypleResultCallback<Void>()
        {
            @Override
            public void onResult(JoypleResult<Void> result)
            {
                if (!result.isSuccess())
                {
                    callback.onResult(result);
                    return;
                }

                // getAcountInfo is read only after idpLogin has succeeded, so it holds the token
                // and user id from this login.
                thirdPartyAccountLink(activity, getAcountInfo(), new IJoypleResultCallback<Void>()
                {
                    @Override
                    public void onResult(JoypleResult<Void> result)
                    {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String accessToken, IJoypleResultCallback<Void> callback)
    {
        // Token-based linking always fails with -500 "Not Supported API".
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }

    @Override
    protected void authExpires()
    {
        // The base class expiry runs first. The VTC session is logged out only if init has already
        // created the manager.
        super.authExpires();
        if (mVTCManager != null)
        {
            mVTCManager.logOut();
        }
    }

    @Override
    protected void authorizeByType(Activity activity, int serviceType, IJoypleResultCallback<Void> callback)
    {
        // The requested service type is stored for the base class flow before the VTC login
        // starts.
        _serviceType = serviceType;

        idpLogin(activity, new IJoypleResultCallback<Void>()
        {
            @Override
            public void onResult(JoypleResult<Void> result)
            {
                // Any failure is passed on; all but the -501 cancel also end the VTC session.
                if (!result.isSuccess())
                {
                    if (result.getErrorCode() != -501)
                        authExpires();
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                // PolicyResultCallback carries the activity and the caller's callback through the
                // EULA check to the final authorization.
                eulaCheck(activity, new PolicyResultCallback(activity, callback));
            }
        });
    }

    @Override
    protected void notifySessionStatus()
    {
        // Only records VTC as the current auth type on Joyple.
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    protected String getToken()
    {
        // Null until an idpLogin succeeds.
        return mVTCAccessToken;
    }

    @Override
    protected String getEmail()
    {
        return "";
    }

    @Override
    protected String getPwd()
    {
        return "";
    }

    @Override
    protected Map<String, Object> getAcountInfo()
    {
        // Example after a login with user id 12345: login_type from AuthType.VTC, id "12345", and
        // sns_access_token set to the stored VTC access token.
        Map<String, Object> info = new HashMap<>();
        info.put("login_type", getAuthType().getLoginType());
        info.put("id", mVTCUserId);
        info.put("sns_access_token", getToken());
        return info;
    }

    // Handles the policy agreement status, then continues the Joyple authorization.
    class PolicyResultCallback implements IJoypleResultCallback<JSONObject>
    {
        private final Activity activity;
        private final IJoypleResultCallback<Void> callback;

        PolicyResultCallback(Activity activity, IJoypleResultCallback<Void> callback)
        {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(JoypleResult<JSONObject> result)
        {
            if (!result.isSuccess())
            {
                // A failed EULA check goes to the base class handleError with the caller's
                // callback instead of continuing.
                handleError(result, callback);
                return;
            }

            JSONObject dataObj = result.getContent();
            // optInt returns 0 when "policy" is missing or not a number, so only an explicit 1
            // marks the EULA as allowed.
            int policyAgreementStatus = dataObj.optInt("policy");

            if (policyAgreementStatus == 1)
            {
                Joyple.getInstance().setAllowedEULA(true);
            }
            else
            {
                Joyple.getInstance().setAllowedEULA(false);
            }

            // check ignore EULA
            if (Joyple.getInstance().isIgnoreEURA())
            {
                joypleAuthorize(activity, callback);
                return;
            }

            // A failure from the policy selection UI ends the flow with its own code. A success
            // goes on to joypleAuthorize without looking at the returned policy list.
            JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>()
            {
                @Override
                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result)
                {
                    if(!result.isSuccess())
                    {
                        callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                        return;
                    }

                    joypleAuthorize(activity, callback);
                }
            });
        }
    }
}
