/*
 * Exposes the SDK version as a compile-time String constant, which callers inline.
 */
package com.galvano.platform;

public class GalvanoConfig {
	public static final String JOYPLE_SDK_VERSION = "2.23.1";
}
