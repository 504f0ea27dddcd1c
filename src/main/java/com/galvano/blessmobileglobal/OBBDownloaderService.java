package com.galvano.blessmobileglobal;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The expansion downloader's service for this game: its licence key, salt, alarm receiver and the
 * expansion files listed in OBBData.
 */
public class OBBDownloaderService extends DownloaderService {

	/**
	 * The game's Play licence key. It is the game's to give; none is set here.
	 */
	private static final String BASE64_PUBLIC_KEY = "";

	private static final byte[] SALT = new byte[] { 17, -83, 52, 9, -121, 66, 3, -38, 110, -7, 45, 88, -64, 21, -99, 70, 12, -5, 33, 127 };

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return AlarmReceiver.class.getName();
	}

	@Override
	public ExpansionFile[] getExpansionFiles() {
		ExpansionFile[] files = new ExpansionFile[OBBData.xAPKS.length];
		for (int i = 0; i < OBBData.xAPKS.length; i++) {
			OBBData.XAPKFile xf = OBBData.xAPKS[i];
			files[i] = new ExpansionFile(xf.mIsMain, Integer.parseInt(xf.mFileVersion), xf.mFileSize);
		}
		return files;
	}
}
