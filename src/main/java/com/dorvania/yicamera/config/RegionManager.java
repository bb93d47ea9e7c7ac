/*
 * Chooses the user's country, backend server and UI language, and derives RegionFlags from them.
 * init loads the country list from the locale.json asset plus an extra stored list. It picks the
 * current country from the stored login choice or the system locale, and takes the server from
 * that country unless a manual server choice is stored. It then starts an asynchronous dictionary
 * fetch that may reload the countries, reads the channel, and recomputes the region. changeCountry
 * and changeServer update the same static state at runtime, and the country checks read
 * currentLocale, so init must run first.
 */
package com.dorvania.yicamera.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.dorvania.yicamera.AppInitializer;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.gson.LocaleInfo;
import com.dorvania.yicamera.dict.DictRepository;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegionManager {
    /**
     * Build channel from the manifest meta-data. initRegion sets isDogfood from it.
     */
    public static String channel = "xiaomi";
    public static boolean isInitialized;
    private static String timeZoneId = "Asia/Shanghai";

    public static String defaultServer;
    /**
     * Set by loadCountries, restoreLoginCountry and changeCountry. It stays null until init runs,
     * and the country checks dereference it.
     */
    private static LocaleInfo currentLocale;
    /**
     * Language tag last produced by resolveLocale.
     */
    private static String locale = "zh-CN";
    private static String countryCode = "CHN";
    private static String server = "CHN";
    public static boolean isDogfood;

    /**
     * Holds the asset countries first, then any entries appended by loadWhiteCountries. Lookups
     * stop at the first code match, so an asset entry wins over an appended entry with the same
     * code.
     */
    public static CopyOnWriteArrayList<LocaleInfo> countries = new CopyOnWriteArrayList<>();

    /**
     * Must run after currentLocale and server are set, because applyRegionFlags reads both. It
     * also refreshes the time zone and the language tag.
     */
    private static void initRegion() {
        timeZoneId = TimeZone.getDefault().getID();

        String locale = resolveLocale();

        applyRegionFlags();

        if (channel.equals("dogfood")
                || channel.equals("googledogfood")) {
            isDogfood = true;
        } else {
            isDogfood = false;
        }
    }

    /**
     * Branches are checked in order and the first match wins; for example, a Taiwan country on
     * server "SEA" takes the Taiwan branch and gets regionCode "SEA". A server other than USA, EU,
     * CHN or SEA, combined with a country other than TW, KR or JP, matches no branch and keeps
     * only the reset values. The plan type is chosen separately: server "CHN" or country TW gives
     * 8, country KR gives 9, and anything else gives 0.
     */
    private static void applyRegionFlags() {
        RegionFlags.resetFlags();
        if (isUsa()) {
            RegionFlags.isUsa = true;
            RegionFlags.isMultiRegion = true;
            RegionFlags.hasGlobalService = true;
            RegionFlags.hasPremiumFeatures = true;
            RegionFlags.hasRegionalServer = true;
            RegionFlags.regionCode = "USA";
        } else if (isEurope()) {
            RegionFlags.isEurope = true;
            RegionFlags.isMultiRegion = true;
            RegionFlags.hasGlobalService = true;
            RegionFlags.hasPremiumFeatures = true;
            RegionFlags.hasRegionalServer = true;
            RegionFlags.regionCode = "EU";
        } else if (isTaiwan() || isKorea()) {
            RegionFlags.isMultiRegion = true;
            RegionFlags.hasGlobalService = true;
            RegionFlags.hasPremiumFeatures = true;
            RegionFlags.hasRegionalServer = true;
            RegionFlags.regionCode = "SEA";
        } else if (isChina()) {
            RegionFlags.isMultiRegion = true;
            RegionFlags.hasRegionalServer = true;
            RegionFlags.regionCode = "CHN";
        } else if (isJapan()) {
            RegionFlags.isMultiRegion = true;
            RegionFlags.hasGlobalService = true;
            RegionFlags.hasPremiumFeatures = true;
            RegionFlags.hasRegionalServer = true;
            RegionFlags.regionCode = "SEA";
        } else if (isSea()) {
            RegionFlags.isEurope = false;
            RegionFlags.isMultiRegion = true;
            RegionFlags.hasGlobalService = true;
            RegionFlags.hasPremiumFeatures = true;
            RegionFlags.hasRegionalServer = true;
            RegionFlags.regionCode = "SEA";
        }

        //套餐类型区分
        //0:国际版
        //8：国内 (台湾)
        //9：韩国
        if(isChina() || isTaiwan()){
            RegionFlags.cloudPlanType = 8;
        }else if(isKorea()){
            RegionFlags.cloudPlanType = 9;
        }else{
            RegionFlags.cloudPlanType= 0;
        }
    }

    /**
     * Reselects the country saved as the login choice, keeping the previous currentLocale when
     * nothing matches. countryCode and server are then taken from that locale, which replaces any
     * manually chosen server.
     */
    public static void restoreLoginCountry() {
        String loginSelectedCountry = PreferenceManager.getInstance().getString("LoginSelectedCountry");
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).code.equals(loginSelectedCountry)) {
                currentLocale = countries.get(i);
                AntsLog.D("find paired country index = " + i + " server = " + currentLocale.server + " country = " + currentLocale.code);
                break;
            }
        }

        countryCode = currentLocale.code;
        server = currentLocale.server;
    }

    /**
     * Appends a Gson-parsed list from preferences to countries. Any parse error is caught and
     * printed, which leaves the list as the asset loaded it.
     */
    private static void loadWhiteCountries (){
        try {
            String whiteCountries = PreferenceManager.getInstance().getString("PREF_KEY_SYS_WHITE_COUNTRY_LIST","IR,SY,CU,RU,KP");

            Gson gson = new Gson();
            List<LocaleInfo> list = gson.fromJson(whiteCountries, new TypeToken<List<LocaleInfo>>() {
            }.getType());
            countries.addAll(list);

        }catch(Exception e){
            e.printStackTrace();
        }



    }

    /**
     * These server checks put the constant first, so a null server just gives false.
     */
    public static boolean isSea() {
        return "SEA".equals(server);
    }

    public static boolean isChina() {
        return "CHN".equals(server);
    }

    public static boolean isEurope() {
        return "EU".equals(server);
    }

    public static boolean isUsa() {
       return "USA".equals(server);

    }

    /**
     * Catches only a missing package; the result is null when the key is absent.
     */
    private static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            return appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            AntsLog.d("get manifest meta data error", e.toString());
            return null;
        }
    }

    /**
     * Falls back to the default channel when the meta-data value is null or empty.
     */
    private static String readChannel(Context context) {
        String channel = readMetaData(context, "UMENG_CHANNEL");

        return TextUtils.isEmpty(channel) ? "xiaomi" : channel;
    }

    private static String readLocation(Context context) {
        String location = readMetaData(context, "YI_LOCATION");

        return TextUtils.isEmpty(location) ? "china" : location;
    }

    /**
     * Order matters here. loadCountries sets currentLocale and server, and the channel is read
     * before initRegion so that isDogfood sees the manifest value rather than the default.
     */
    public static void init(Context context) {
        loadCountries(context);

        // fetch server flag
        fetchServerFlags(context);

        channel = readChannel(context);
        String location =  readLocation(context);

        initRegion();
    }

    /**
     * Uses countryCode, which every path sets together with currentLocale.
     */
    public static boolean isIsrael() {
        return countryCode.equals("IL");
    }

    public static boolean isJapan() {
        return "JP".equals(currentLocale.code);
    }

    public static boolean isKorea() {
        return "KR".equals(currentLocale.code);
    }

    public static boolean isMalaysia() {
        return "MY".equals(currentLocale.code);
    }

    public static boolean isPhilippines() {
        return "PH".equals(currentLocale.code);
    }

    /**
     * True only for TH, MY or PH.
     */
    public static boolean isSoutheastAsia() {
        return isThailand() || isMalaysia() || isPhilippines();
    }

    public static boolean isThailand() {
        return "TH".equals(currentLocale.code);
    }

    public static boolean isTaiwan() {
        return "TW".equals(currentLocale.code);
    }

    public static boolean isVietnam() {
        return "VN".equals(currentLocale.code);

    }

    /**
     * The stored login server is reused only when the manual-server preference is on and the new
     * country is the stored login country. Otherwise the country's own server applies. The cached
     * ads alert json stored under its preference key is removed.
     */
    public static void changeCountry(LocaleInfo country) {
        currentLocale = country;
        countryCode = country.code;

        boolean isManush = PreferenceManager.getInstance().getBoolean("ManualChangeServer", false);
        if (isManush && RegionManager.getCurrentLocale().code.equals(PreferenceManager.getInstance().getString("LoginSelectedCountry"))) {
            AntsLog.E("change location current country = " + RegionManager.getCurrentLocale().code + " login country = " + PreferenceManager.getInstance().getString("LoginSelectedCountry"));
            String loginServer = PreferenceManager.getInstance().getString("LoginServer");
            if (!TextUtils.isEmpty(loginServer)) {
                server = loginServer;
            } else {
                server = currentLocale.server;
            }
        } else {
            server = currentLocale.server;
        }

        AntsLog.E("change to country " + countryCode + " server " + server);
        PreferenceManager.getInstance().remove("ADS_ALERT_JSON_STRING");

        initRegion();

        applyRegionFlags();
    }

    /**
     * Stores the choice as the login server. loadCountries and changeCountry reuse it only when
     * the manual-server preference is set.
     */
    public static void changeServer(String newServer) {
        AntsLog.D("change to server " + newServer);

        server = newServer;

        initRegion();

        applyRegionFlags();

        PreferenceManager.getInstance().putString("LoginServer", newServer);
    }

    /**
     * Runs on the io scheduler and delivers on the main thread. A true result reloads the country
     * list, which also restarts services, but it does not rerun initRegion.
     */
    private static void fetchServerFlags(final Context context) {
        List<String> dictCodes = Arrays.asList(new String[]{"wct"});

        DictRepository.Companion.getInstance().fetchDicts(dictCodes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean value) {
                        if (value) {
                            // reload countries
                            loadCountries(context);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
        });
    }

    /**
     * Maps the system locale onto supported tags and stores the result in locale. For country CN
     * only zh-CN survives, so zh-TW becomes en-US. Elsewhere zh-CN and zh-TW are kept, a known
     * language prefix maps to one fixed tag (fr-CA becomes fr-FR, ko-KP becomes ko-KR), and
     * anything else, including zh-HK, becomes en-US.
     */
    public static String resolveLocale() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String languageTag = locale.getLanguage() + "-" + country;

        if (countryCode.equals("CN")) {
            languageTag = "zh-CN".equals(languageTag) ? languageTag : "en-US";
        } else {
            if (languageTag.equals("zh-CN") || languageTag.equals("zh-TW")) {

            } else if (languageTag.startsWith("ko")) {
                languageTag = "ko-KR";
            } else if (languageTag.startsWith("en")) {
                languageTag = "en-US";
            } else if (languageTag.startsWith("fr")) {
                languageTag = "fr-FR";
            } else if (languageTag.startsWith("es")) {
                languageTag = "es-ES";
            } else if (languageTag.startsWith("it")) {
                languageTag = "it-IT";
            } else if (languageTag.startsWith("de")) {
                languageTag = "de-DE";
            } else if (languageTag.startsWith("ja")) {
                languageTag = "ja-JP";
            } else {
                languageTag = "en-US";
            }
        }

        RegionManager.locale = languageTag;

        return languageTag;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getServer() {
        return server;
    }

    /**
     * Rereads the default zone on each call, so a change to the system time zone is picked up.
     */
    public static String getTimeZoneId() {
        timeZoneId = TimeZone.getDefault().getID();
        return timeZoneId;
    }

    public static LocaleInfo getCurrentLocale() {
        return currentLocale;
    }

    /**
     * For example, a US English device gives "US;en-US".
     */
    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String languageTag = locale.getLanguage() + "-" + country;

        return country + ";" + languageTag;
    }

    public static String getDeviceModel() {
        return Build.MODEL + "; Android " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Maps the "SEA" server to "SG" and passes every other value through unchanged.
     */
    public static String getServerForRegion() {
        if ("SEA".equals(server)) {
            return "SG";
        } else {
            return server;
        }
    }

    private static void loadCountries(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open("locale.json");

            byte[] buf = new byte[in.available()];
            in.read(buf);

            String jsonString = new String(buf);

            Gson gson = new Gson();
            List<LocaleInfo> list = gson.fromJson(jsonString, new TypeToken<List<LocaleInfo>>() {
            }.getType());

            // The old list is cleared only after the new one has parsed, so a failed asset read
            // keeps the previous countries. The steps after the try block run in either case.
            countries.clear();
            countries.addAll(list);

            loadWhiteCountries();

        } catch (Exception e) {
            AntsLog.E("load country failed " + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean needLogout = false;
        // On the first run without the MUTI_COUNTRY flag, the stored country is cleared, the flag
        // is set, and the user is logged out at the end, so the country is chosen fresh from the
        // system locale.
        boolean isCountryFieldExist = PreferenceManager.getInstance().getBoolean("MUTI_COUNTRY", false);
        if (!isCountryFieldExist) {
            PreferenceManager.getInstance().putString("LoginSelectedCountry", "");
            PreferenceManager.getInstance().putBoolean("MUTI_COUNTRY", true);

            needLogout = true;
        }

        // 取本地默认国家，如果为空则根据系统 Locale 取
        String prefCountry = PreferenceManager.getInstance().getString("LoginSelectedCountry", "");
        AntsLog.E("pref country = " + prefCountry);
        // For example, a device set to Germany stores "DE" as the login country when no choice was
        // saved.
        if (TextUtils.isEmpty(prefCountry)) {
            Locale locale = Locale.getDefault();
            prefCountry = locale.getCountry();

            AntsLog.E("locale country = " + prefCountry);

            PreferenceManager.getInstance().putString("LoginSelectedCountry", prefCountry);
        }

        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).code.equals(prefCountry)) {
                currentLocale = countries.get(i);
                AntsLog.D("find paired country index = " + i + " server = " + currentLocale.server + " country = " + currentLocale.code);
                break;
            }
        }

        // Falls back to the first listed country when no code matched and no earlier country was
        // chosen.
        if (currentLocale == null) {
            currentLocale = countries.get(0);
        }

        countryCode = currentLocale.code;

        boolean isManush = PreferenceManager.getInstance().getBoolean("ManualChangeServer", false);
        AntsLog.E("manual flag = " + isManush);

        String loginServer = PreferenceManager.getInstance().getString("LoginServer");
        // Same server rule as changeCountry, except that the country need not match: with the
        // manual flag on, a non-empty LoginServer wins.
        if (isManush) {
            AntsLog.E("login server = " + loginServer);
            if (!TextUtils.isEmpty(loginServer)) {
                server = loginServer;
            } else {
                server = currentLocale.server;
            }
        } else {
            server = currentLocale.server;
        }

        // Services restart with the newly chosen server, and the first-run logout comes after
        // that.
        AppInitializer.getInstance().restartServices();

        if (needLogout) {
            UserManager.getInstance().logout(context);
        }
    }
}
