/*
 * Keeps one process-wide set of server base URLs that any class may read and only its own package
 * may change. Each field is volatile and is published on its own, so a reader sees the latest
 * value of each URL, not a group taken at one moment.
 */
package com.galvano.platform.common.server;

/**
 * The base URLs of the platform's services, filled from the branch URL's answer by
 * JoypleServerService.RequestGlobalServerInfo. Each is "" until then.
 */
public class JoypleServer {

    /**
     * Holder class idiom: the JVM builds INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread-safe without locking.
     */
    private static final class JoypleServerHolder {
        static final JoypleServer INSTANCE = new JoypleServer();
    }

    public static JoypleServer getInstance() {
        return JoypleServerHolder.INSTANCE;
    }

    private volatile String mBranchUrl = "";
    private volatile String mCommonServerUrl = "";
    private volatile String mAccountServerUrl = "";
    private volatile String mBillServerUrl = "";
    private volatile String mContentServerUrl = "";
    private volatile String mPushServerUrl = "";

    public String getBranchUrl() {
        return mBranchUrl;
    }

    public String getCommonServerUrl() {
        return mCommonServerUrl;
    }

    public String getAccountServerUrl() {
        return mAccountServerUrl;
    }

    public String getBillServerUrl() {
        return mBillServerUrl;
    }

    public String getContentServerUrl() {
        return mContentServerUrl;
    }

    public String getPushServerUrl() {
        return mPushServerUrl;
    }

    /**
     * Package-private, so outside code cannot redirect the SDK to another server.
     */
    void setBranchUrl(String branchUrl) {
        mBranchUrl = branchUrl;
    }

    /**
     * The arguments are positional, so a swapped pair would silently send requests to the wrong
     * service.
     */
    void setServerUrls(String common, String account, String bill, String content, String push) {
        mCommonServerUrl = common;
        mAccountServerUrl = account;
        mBillServerUrl = bill;
        mContentServerUrl = content;
        mPushServerUrl = push;
    }
}
