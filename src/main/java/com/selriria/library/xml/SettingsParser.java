package com.selriria.library.xml;

import android.content.Context;

import com.selriria.library.domain.UserSettings;

import java.io.File;

public class SettingsParser extends Parser {

    /**
     * Only the "settings" root is mapped, so reads yield UserSettings.
     */
    public SettingsParser () {
        elementToClass.put("settings", UserSettings.class);
    }

    /**
     * Get user settings from application's file area.
     * @param context - Calling activity context
     * @param userId - User id settings are for.
     * @return User's settings, or null if they don't exist or can't be read
     */

    public UserSettings getSettings(Context context, String userId) {
        UserSettings ret = null;
        // The file name comes from UserSettings for that user, so each user has a separate file.
        File file = new File(context.getFilesDir(), new UserSettings(userId).fileName());
        if (!file.exists()) {
            ret = null;
        } else {
            // Any read or parse failure gives null, the same as a missing file.
            try {
                ret = (UserSettings) getObject(file.toURI());
            } catch (Exception e) {
                ;
            }
        }
        return ret;
    }

}
