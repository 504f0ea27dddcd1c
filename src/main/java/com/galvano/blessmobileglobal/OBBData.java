/*
 * Holds a fixed table of expansion-file entries, each recording whether it is the main file, a
 * version string and a size.
 */
package com.galvano.blessmobileglobal;

/**
 * In this file, developers can change obb file informations.
 *
 */
public class OBBData {
	public static class XAPKFile {
		public final boolean mIsMain;
		public final String mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, String fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	/**
	 * The single entry is marked main, with its size given as zero.
	 */
	public static final XAPKFile[] xAPKS = { new XAPKFile(true, "1200214768", 0l) // mainnumber
	};

	public static final String AppType = "";
}
