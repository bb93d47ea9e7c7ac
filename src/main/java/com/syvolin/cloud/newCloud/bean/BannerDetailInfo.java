/*
 * Groups banner entries into four separately stored lists and describes each entry with the nested
 * BannerDetailBean. The outer object only stores and returns list references: each setter keeps
 * the list passed in, and each getter hands back that same list, so edits through a returned list
 * change this object. No list has an initializer, so each one is null until it is set. Only the
 * nested bean implements Serializable, so a single entry can be serialized on its own while the
 * grouping cannot.
 */
package com.syvolin.cloud.newCloud.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public  class BannerDetailInfo {

    /**
     * With no default value, callers must handle null here as well as an empty list, and the same
     * holds for the other three lists.
     */
    private  List<BannerDetailBean> bottomBanner;
    private List<BannerDetailBean> screen;
    private List<BannerDetailBean> topBanner;
    private List<BannerDetailBean> window;

    public List<BannerDetailBean> getBottomBanner() {
        return bottomBanner;
    }

    public List<BannerDetailBean> getScreen() {
        return screen;
    }

    public List<BannerDetailBean> getTopBanner() {
        return topBanner;
    }

    public List<BannerDetailBean> getWindow() {
        return window;
    }

    public void setBottomBanner(List<BannerDetailBean> bottomBanner) {
        this.bottomBanner = bottomBanner;
    }

    public void setScreen(List<BannerDetailBean> screen) {
        this.screen = screen;
    }

    public void setTopBanner(List<BannerDetailBean> topBanner) {
        this.topBanner = topBanner;
    }

    public void setWindow(List<BannerDetailBean> window) {
        this.window = window;
    }

    /**
     * Being static, it can be created without an outer BannerDetailInfo instance. Serializable
     * lets one entry be written whole, which requires every field value to be serializable at
     * write time, including the values held in the Object-typed fields.
     */
    @Keep
    public static class BannerDetailBean implements Serializable{

        private int appPlatform;
        private int appSystem;
        private int authority;
        private int bannerGrade;
        private int bannerType;
        private int category;
        private String country;
        /**
         * startHour/endHour are ints while startTime/endTime are longs. The bean stores both pairs
         * independently and checks no relation between them, so a start later than its end is kept
         * as given.
         */
        private int endHour;
        private long endTime;
        private int id;
        private String img;
        /**
         * intervalTime, priority, remarks and userIds are typed Object and hold whatever is
         * assigned, possibly null. Check the runtime type before casting.
         */
        private Object intervalTime;
        /**
         * Stored as an int rather than a boolean, so any integer is accepted as is.
         */
        private int isStop;
        private String name;
        private int position;
        private Object priority;
        private int rate;
        private String region;
        private Object remarks;
        private int startHour;
        private long startTime;
        private int status;
        /**
         * A long here, unlike the String updatedTime in AppUpgradeInfoBean, so the two cannot be
         * copied across without conversion.
         */
        private long updatedTime;
        private String url;
        private Object userIds;

        public int getAppPlatform() {
            return appPlatform;
        }

        public int getAppSystem() {
            return appSystem;
        }

        public int getAuthority() {
            return authority;
        }

        public int getBannerGrade() {
            return bannerGrade;
        }

        public int getBannerType() {
            return bannerType;
        }

        public int getCategory() {
            return category;
        }

        public String getCountry() {
            return country;
        }

        public int getEndHour() {
            return endHour;
        }

        public long getEndTime() {
            return endTime;
        }

        public int getId() {
            return id;
        }

        public String getImg() {
            return img;
        }

        public Object getIntervalTime() {
            return intervalTime;
        }

        public int getIsStop() {
            return isStop;
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        public Object getPriority() {
            return priority;
        }

        public int getRate() {
            return rate;
        }

        public String getRegion() {
            return region;
        }

        public Object getRemarks() {
            return remarks;
        }

        public int getStartHour() {
            return startHour;
        }

        public long getStartTime() {
            return startTime;
        }

        public int getStatus() {
            return status;
        }

        public long getUpdatedTime() {
            return updatedTime;
        }

        public String getUrl() {
            return url;
        }

        public Object getUserIds() {
            return userIds;
        }

        /**
         * Every setter assigns directly with no validation, so negative or out-of-range numbers
         * are kept as given.
         */
        public void setAppPlatform(int appPlatform) {
            this.appPlatform = appPlatform;
        }

        public void setAppSystem(int appSystem) {
            this.appSystem = appSystem;
        }

        public void setAuthority(int authority) {
            this.authority = authority;
        }

        public void setBannerGrade(int bannerGrade) {
            this.bannerGrade = bannerGrade;
        }

        public void setBannerType(int bannerType) {
            this.bannerType = bannerType;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setEndHour(int endHour) {
            this.endHour = endHour;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public void setIntervalTime(Object intervalTime) {
            this.intervalTime = intervalTime;
        }

        public void setIsStop(int isStop) {
            this.isStop = isStop;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setPriority(Object priority) {
            this.priority = priority;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setRemarks(Object remarks) {
            this.remarks = remarks;
        }

        public void setStartHour(int startHour) {
            this.startHour = startHour;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setUpdatedTime(long updatedTime) {
            this.updatedTime = updatedTime;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setUserIds(Object userIds) {
            this.userIds = userIds;
        }
    }
}
