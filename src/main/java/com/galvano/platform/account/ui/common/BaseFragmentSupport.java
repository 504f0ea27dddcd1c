package com.galvano.platform.account.ui.common;

import android.view.View;

/**
 * Soft keyboard handling a BaseFragment borrows from its host activity.
 */
public interface BaseFragmentSupport {

    void showSoftkeyboard(View v);

    void hideSoftKeyboard(View v);
}
