package com.CloudGarden.CloudGardenPlus.community.util;

import java.util.Locale;

public class LocaleHelper {
    /** The language of the phone, as the cloud names it ("en", "cn", ...). */
    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        return language.equals("zh") ? "cn" : language;
    }
}
