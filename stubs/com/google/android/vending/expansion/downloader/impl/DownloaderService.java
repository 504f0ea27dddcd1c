// Stand-in for the APK expansion downloader's service base class (the downloader library is not
// served). The game's subclass gives the licence key, the salt, its alarm receiver and its
// expansion files. When started it checks the files, then the licence (LicenceCheck, which always
// refuses), and only with a licence would it download the files into the app's OBB folder.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public abstract class DownloaderService extends Service {

    private static final String TAG = "DownloaderService";
    private static final long RETRY_DELAY_MS = 60 * 1000L;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    public abstract ExpansionFile[] getExpansionFiles();

    /**
     * One expansion file: main or patch, the version code in its name, and its size (0: any).
     */
    public static class ExpansionFile {
        final boolean mIsMain;
        final int mVersionCode;
        final long mSize;

        public ExpansionFile(boolean isMain, int versionCode, long size) {
            mIsMain = isMain;
            mVersionCode = versionCode;
            mSize = size;
        }

        File getFile(Context context) {
            return new File(context.getObbDir(), (mIsMain ? "main." : "patch.") + mVersionCode + "." + context.getPackageName() + ".obb");
        }

        boolean isDelivered(Context context) {
            File file = getFile(context);
            return file.isFile() && (mSize == 0 || file.length() == mSize);
        }
    }

    public boolean expansionFilesDelivered(Context context) {
        for (ExpansionFile file : getExpansionFiles()) {
            if (!file.isDelivered(context))
                return false;
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (expansionFilesDelivered(this)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        new LicenceCheck(this, getPublicKey(), getSALT()).checkAccess(new LicenceCheck.Callback() {
            @Override
            public void allow(final String[] fileUrls) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download(fileUrls);
                        stopSelf(startId);
                    }
                }).start();
            }

            @Override
            public void dontAllow(int reason) {
                Log.w(TAG, "licence refused (" + reason + "), no download");
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * fileUrls[i] is the address of getExpansionFiles()[i]. A failed download is retried later
     * through the game's alarm receiver.
     */
    private void download(String[] fileUrls) {
        ExpansionFile[] files = getExpansionFiles();
        try {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDelivered(this))
                    continue;
                File target = files[i].getFile(this);
                target.getParentFile().mkdirs();
                try (InputStream in = new URL(fileUrls[i]).openStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "download failed, retry later", e);
            Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
            PendingIntent operation = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + RETRY_DELAY_MS, operation);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
