package com.prirotia.holyrics.model.enums;

import android.content.Context;
import android.content.res.Configuration;

import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.Locale;

/**
 * Languages of the Bible book names. The constant names are ISO 639-1 codes in upper case.
 */
public enum EnumLang {

    EN, PT, ES;

    /**
     * The language's own name, e.g. "Português".
     */
    @Override
    public String toString() {
        Locale locale = new Locale(name().toLowerCase());
        return StringUtils.firstUC(locale.getDisplayLanguage(locale));
    }

    /**
     * The stored language; when none is stored, the device language if listed, else EN.
     */
    public static EnumLang getLang(Context context) {
        String lang = Utils.EnumKeyList.LANG_BIBLE_BOOKS.getKey(context, "");
        if (lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
        }
        try {
            return EnumLang.valueOf(lang.toUpperCase());
        } catch (Exception e) {
            return EN;
        }
    }

    public static void setLang(Context context, EnumLang lang) {
        Utils.EnumKeyList.LANG_BIBLE_BOOKS.setKey(context, lang.name());
    }

    /**
     * The string array as translated for this language, whatever the app's own language is.
     */
    public String[] getArray(Context context, int arrayResId) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(name().toLowerCase()));
        return context.createConfigurationContext(configuration).getResources().getStringArray(arrayResId);
    }
}
