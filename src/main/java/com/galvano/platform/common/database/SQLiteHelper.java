/*
 * Copies a SQLite database bundled in the app's assets into the app's databases directory when
 * none is there yet, and replaces it with a fresh copy when DB_VERSION is higher than the version
 * stored in the on-disk file. initialize() runs the steps in a fixed order: copy, version check
 * and recopy, a test open, then close. The version check works by opening through
 * SQLiteOpenHelper, whose onUpgrade sets mbIsUpdated for updateDataBase to read. DB_PATH and
 * DB_NAME are static, so the most recently constructed instance decides which file every instance
 * uses.
 */
package com.galvano.platform.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = JoypleUtil.GetClassTagName(SQLiteHelper.class);

    /**
     * Used only to open the asset whose name matches DB_NAME.
     */
    private final Context mContext;

    /**
     * Set both by openDataBase and by rawQuery, and closed together with the helper's own handle
     * in close().
     */
    private SQLiteDatabase mDataBase;
    /**
     * Set by onUpgrade during the getReadableDatabase call in updateDataBase, then read and
     * cleared by that same method.
     */
    private boolean mbIsUpdated = false;
    /**
     * Passed to SQLiteOpenHelper; raising it, for example from 12 to 13, makes the next open of an
     * older file call onUpgrade, which triggers the recopy.
     */
    private static int DB_VERSION = 12;
    /**
     * Static and overwritten by each constructor call, so a second instance with another name
     * redirects the file paths of the first.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "";

    public SQLiteHelper( Context context, String strDBName ) {
        super( context, strDBName, null, DB_VERSION );

        int currentAPIVersion = android.os.Build.VERSION.SDK_INT;

        // API 17 and later take the data directory from ApplicationInfo; older devices build the
        // same path from the package name.
        if ( currentAPIVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }

        mContext = context;
        DB_NAME = strDBName;
    }

    // Copies the bundled database from assets when it is not on disk yet.
    private void copyDataBase() {
        // The existence check alone decides whether to copy, so an existing file is never
        // overwritten here; updateDataBase deletes it first when a recopy is needed.
        File dbFile = new File( DB_PATH + DB_NAME );

        if ( dbFile.exists() )
        {
            return;
        } else {
            JoypleLogger.d(TAG + "createDatabase database create.");
        }

        // Creating the databases directory lets the FileOutputStream below create the file there.
        // Opening an empty database first would leave WAL side files that corrupt the copy.
        dbFile.getParentFile().mkdirs();

        String outFileName = DB_PATH + DB_NAME;

        try (InputStream input = mContext.getAssets().open(DB_NAME);
             OutputStream output = new FileOutputStream(outFileName)) {
            // Copies in 1024-byte chunks; for example, a 2500-byte asset is written as 1024, 1024
            // and 452 bytes.
            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at end of stream; the loop also stops on a 0-byte read.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            output.flush();
        } catch (IOException ex) {
            // A partial copy is removed, so the next start copies again.
            dbFile.delete();
            // The exception is only logged and not rethrown, so callers get no error, and because
            // the file is deleted, the next initialize() tries again.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            JoypleLogger.d(TAG + "copyDataBase IOException:::" + exceptionAsString);
        }
    }

    private boolean openDataBase() {
        String dbFilePath = DB_PATH + DB_NAME;

        JoypleLogger.d(TAG + "openDataBase DB path:::" + dbFilePath);

        // Opens the file read-write without creating the localized collator, and throws rather
        // than returning null if the file cannot be opened.
        mDataBase = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return mDataBase != null;
    }

    // Replaces the on-disk database with the bundled one after a version upgrade.
    private void updateDataBase(){

        // Opening through the helper compares the file's stored version with DB_VERSION and calls
        // onUpgrade if it is lower; close() then releases the file before it is deleted.
        this.getReadableDatabase();
        this.close();

        if (mbIsUpdated) {
            JoypleLogger.d(TAG + "createDatabase database update.");

            File dbFile = new File( DB_PATH + DB_NAME );
            if (dbFile.exists()) {
                // Deleting is required because copyDataBase skips the copy whenever the file
                // exists.
                dbFile.delete();
            }

            copyDataBase();

            // Cleared so that a later call does not delete and recopy again without a new upgrade.
            mbIsUpdated = false;
        }
    }

    @Override
    public synchronized void close() {
        // Closes the directly opened handle as well as the helper's own, since they are separate
        // connections.
        if (null != mDataBase) {
            mDataBase.close();
        }
        super.close();
    }

    /**
     * The copy runs first so that the helper opens the bundled file and not a new empty one;
     * openDataBase then opens the result once, and close leaves no connection open.
     */
    public void initialize() {
        copyDataBase();
        updateDataBase();
        openDataBase();
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nothing is created here; all content comes from the asset copy.
        JoypleLogger.d(TAG + " onCreate" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a rise in version marks the file for recopy.
        if ( newVersion > oldVersion ) {
            JoypleLogger.d( TAG + "dbChanged. oldVersion : " + oldVersion + ", newVersion : " + newVersion );

            mbIsUpdated = true;
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Each query opens through the helper again, so it works after initialize() has closed
        // everything; the returned cursor depends on this connection staying open.
        mDataBase = this.getReadableDatabase();
        return mDataBase.rawQuery(sql, selectionArgs);
    }
}
