package com.galvano.platform.common.permission.snackbar.enums;

/**
 * How many lines the snack bar text may take.
 */
public enum SnackbarType {
    MULTI_LINE(2);

    private final int mMaxLines;

    SnackbarType(int maxLines) {
        mMaxLines = maxLines;
    }

    public int getMaxLines() {
        return mMaxLines;
    }
}
