package com.syvolin.base.config;

import com.syvolin.base.bean.UserSettings;

import java.util.Locale;

/**
 * What the base modules may do and how they name and date things, read from the app's region
 * settings (UserSettings: isNotificationEnabled is the China flag, isGuest the Europe flag) and
 * the phone's language, at each call, so a region change shows on the next call.
 */
public class AppConfig {
    private final UserSettings settings;

    public AppConfig(UserSettings settings) {
        this.settings = settings;
    }

    public Language getLanguage() {
        return new Language(Locale.getDefault());
    }

    /** Shared pictures carry the service's mark on the China service. */
    public boolean useShareMark() {
        return settings.isNotificationEnabled();
    }

    /** Saved files get a minute-long timestamp name outside China, else the full one to the millisecond. */
    public boolean useShortTimestampName() {
        return !settings.isNotificationEnabled();
    }

    /** Dates read year first everywhere but Europe, which puts the day first. */
    public boolean useYearFirstDate() {
        return !settings.isGuest();
    }

    /** Voice features are offered on the China service. */
    public boolean isVoiceEnabled() {
        return settings.isNotificationEnabled();
    }

    public static class Language {
        private final Locale locale;

        public Language(Locale locale) {
            this.locale = locale;
        }

        public boolean isChineseLanguage() {
            return "zh".equals(locale.getLanguage());
        }
    }
}
