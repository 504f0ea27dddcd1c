package com.galvano.platform.common.webview;

/**
 * Result of a web view screen: how it ended and, for an Apple login, the token text.
 */
public class JoypleWebViewInfo {

    public enum eWebViewEvent {
        CLOSE_VIEW,
        APPLE_LOGIN
    }

    public eWebViewEvent event;
    public String data;

    public JoypleWebViewInfo() {
    }

    public eWebViewEvent getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }
}
