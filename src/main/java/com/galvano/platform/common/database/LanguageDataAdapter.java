package com.galvano.platform.common.database;

import android.database.Cursor;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Localised texts from the bundled language database (assets/joyple_language.db, table
 * localize(key, lang, text)). A key missing in the asked language falls back to English, and a key
 * missing in English too gives an empty string.
 */
public class LanguageDataAdapter {
    private static final String TAG = JoypleUtil.GetClassTagName(LanguageDataAdapter.class);

    private static final String DB_NAME = "joyple_language.db";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String QUERY_TEXT = "SELECT text FROM localize WHERE key = ? AND lang = ?";

    private SQLiteHelper mSQLiteHelper;

    private static final class LanguageDataAdapterHolder {
        static final LanguageDataAdapter INSTANCE = new LanguageDataAdapter();
    }

    public static LanguageDataAdapter GetInstance() {
        return LanguageDataAdapterHolder.INSTANCE;
    }

    /**
     * Uses the context JoypleGameInfoManager kept, so it runs after JoypleGameInfoManager is
     * initialized.
     */
    public void initialize() {
        mSQLiteHelper = new SQLiteHelper(JoypleGameInfoManager.GetInstance().getMainContext(), DB_NAME);
        mSQLiteHelper.initialize();
    }

    /**
     * Reads the key in the current Joyple language.
     */
    public String getLocalizeString(String key) {
        return getLocalizeStringWithLanguageCode(key, JoypleGameInfoManager.GetInstance().getJoypleLanguage());
    }

    public String getLocalizeStringWithLanguageCode(String key, String languageCode) {
        String text = queryText(key, languageCode);
        if (text == null && !DEFAULT_LANGUAGE.equals(languageCode)) {
            text = queryText(key, DEFAULT_LANGUAGE);
        }
        if (text == null) {
            JoypleLogger.d(TAG + "no text for key:%s, lang:%s", key, languageCode);
            return "";
        }
        return text;
    }

    private String queryText(String key, String languageCode) {
        Cursor cursor = mSQLiteHelper.rawQuery(QUERY_TEXT, new String[]{key, languageCode});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
