package com.galvano.platform.account.ui.common;

/**
 * Receives what the user did on a view that is laid over a game activity, such as the click-wrap
 * agreement.
 */
public interface GalvanoViewEventListener {

    enum GalvanoViewEvent {
        /**
         * The user agreed; the view's owner removes it.
         */
        SUCCESS_AGREEMENT
    }

    void onReceiveEvent(GalvanoViewEvent event);
}
