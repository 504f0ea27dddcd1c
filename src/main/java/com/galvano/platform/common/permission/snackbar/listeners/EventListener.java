package com.galvano.platform.common.permission.snackbar.listeners;

import com.galvano.platform.common.permission.snackbar.Snackbar;

/**
 * Told before and after a snack bar is shown and dismissed.
 */
public interface EventListener {
    void onShow(Snackbar snackbar);

    void onShown(Snackbar snackbar);

    void onDismiss(Snackbar snackbar);

    void onDismissed(Snackbar snackbar);
}
