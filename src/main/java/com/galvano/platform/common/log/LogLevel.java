package com.galvano.platform.common.log;

/**
 * How much the SDK writes to the device log. DEBUG writes everything; RELEASE writes only
 * JoypleLogger.eWithForce. The order matters: levels are compared by ordinal.
 */
public enum LogLevel {
    DEBUG(0),
    RELEASE(1);

    private final int mValue;

    LogLevel(int value) {
        mValue = value;
    }

    /**
     * Maps the engine's "log_level" number: 0 is DEBUG, 1 is RELEASE, any other number is
     * RELEASE.
     */
    public static LogLevel valueOf(int value) {
        for (LogLevel level : values()) {
            if (level.mValue == value) {
                return level;
            }
        }
        return RELEASE;
    }
}
