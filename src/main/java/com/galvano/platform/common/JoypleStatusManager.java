/*
 * A process-wide registry that sends a Status value to every registered IStatusCallback. Adding,
 * removing and notifying all hold mCallbackLock, so callbacks run on the notifier's thread, in the
 * order they were added, while the lock is held.
 */
package com.galvano.platform.common;

import com.galvano.platform.common.log.JoypleLogger;

import java.util.ArrayList;
import java.util.List;

public class JoypleStatusManager {

    /**
     * Each constant carries a fixed event name, returned by getValue. Nothing here maps a name
     * back to a constant.
     */
    public enum  Status
    {
        JOYPLE_POLICY_START("OnPolicyStart"),
        JOYPLE_POLICY_SHOW("OnPolicyShow"),
        JOYPLE_POLICY_END("OnPolicyEnd"),
        JOYPLE_AUTH_SHOW("OnAuthShow"),
        BILLING_EXTERNAL_PURCHASE("OnExternalPurchase"),
        BILLING_GOOGLE_PENDING_SUCCESS("OnGooglePendingSuccess");

        private String mValue = "";
        Status(String value)
        {
            mValue = value;
        }

        public String getValue()
        {
            return mValue;
        }
    }



    public interface IStatusCallback
    {
        void notityStatus(Status status);
    }
    /**
     * Guarded by mCallbackLock. Duplicates are allowed: a callback added twice is notified
     * twice, and each remove drops only one occurrence.
     */
    private List<IStatusCallback> mJoypleStatusCallback = new ArrayList<>();

    private final Object mCallbackLock = new Object();

    public static JoypleStatusManager GetInstance()
    {
        return JoypleStatusHolder.instance;
    }

    private static final class JoypleStatusHolder
    {
        public static final JoypleStatusManager instance = new JoypleStatusManager();
    }


    private JoypleStatusManager()
    {

    }

    public void addStatusCallback(IStatusCallback callback)
    {
        synchronized (mCallbackLock)
        {
            mJoypleStatusCallback.add(callback);
        }

    }

    /**
     * Callbacks must not add or remove callbacks during this call. The list is walked with a
     * for-each loop, and changing it mid-loop makes ArrayList throw
     * ConcurrentModificationException.
     */
    public void notityStatus(Status status)
    {
        synchronized (mCallbackLock)
        {
            JoypleLogger.d("JoypleStatusManager + Test status cnt : " + mJoypleStatusCallback.size());
            for (IStatusCallback callback : mJoypleStatusCallback) {
                callback.notityStatus(status);
            }
        }
    }

    /**
     * Removing a callback that was never added changes nothing.
     */
    public void removeStatusCallback(IStatusCallback callback)
    {
        synchronized (mCallbackLock)
        {
            JoypleLogger.d("JoypleStatusManager remove");
            mJoypleStatusCallback.remove(callback);
        }
    }



}
