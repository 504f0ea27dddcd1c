// Stand-in for the APK expansion downloader's client-side entry, DownloaderClientMarshaller (the
// downloader library is not served): startDownloadServiceIfRequired(context, intent,
// serviceClass) starts the game's download service when its expansion files are not all in the app's OBB folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * Returns DOWNLOAD_REQUIRED after starting serviceClass (a DownloaderService) when a file it
     * names is missing or has the wrong size, NO_DOWNLOAD_REQUIRED when all are there.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        DownloaderService service;
        try {
            service = (DownloaderService) serviceClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(serviceClass.getName() + " is not a DownloaderService", e);
        }
        if (service.expansionFilesDelivered(context)) {
            return NO_DOWNLOAD_REQUIRED;
        }

        context.startService(new Intent(context, serviceClass).putExtras(intent));
        return DOWNLOAD_REQUIRED;
    }
}
