package com.galvano.platform.common.permission.snackbar.listeners;

import com.galvano.platform.common.permission.snackbar.Snackbar;

/**
 * Told when the snack bar's action label is tapped.
 */
public interface ActionClickListener {
    void onActionClicked(Snackbar snackbar);
}
