/*
 * Builds a fifteen-day list of daily traffic for the signed-in user on top of TrafficDbManager,
 * and forwards single-record reads and writes to it. Each day is identified by a start-of-day
 * timestamp from DateTimeUtil, and a stored row counts for that day only when its time equals that
 * timestamp exactly.
 */
package com.dorvania.yicamera.db;

import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.TrafficInfo;
import com.dorvania.yicamera.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

public class TrafficReportManager {
    /**
     * TrafficReportManager单利
     */
    private static TrafficReportManager instance;

    private TrafficReportManager() {
    }

    public static TrafficReportManager getInstance() {
        if (instance == null) {
            instance = new TrafficReportManager();
        }
        return instance;
    }

    /**
     * 删除14天前至今天开始之间的流量记录
     *
     * @return true为删除成功，false则失败
     */
    public boolean deleteOldTraffic() {
        // Both ends are inclusive, so a row stamped exactly at today's start is removed too.
        long twoWeeksAgo = DateTimeUtil.getStartOfDaysAgo(14);
        long todayStart = DateTimeUtil.getTodayStartMillis();
        return TrafficDbManager.getInstance().deleteTraffic(twoWeeksAgo, todayStart);
    }

    /**
     * 获取天的流量列表，或获取自动刷新保存在表中的流量数据
     *
     * @return double类型对象列表
     */
    public List<Double> getDailyTrafficList(int isWifi) {
        long startTimeMs = DateTimeUtil.getStartOfDaysAgo(14);
        long endTimeMs = DateTimeUtil.getTodayStartMillis();
        // The user id is matched as a substring of each row's _id, not against mUid.
        String uid = UserManager.getInstance().getUserInfo().getUserId();
        List<Double> dailyTrafficList = new ArrayList<Double>();
        /**
         * 根据流量相关信息查询数据库流量信息,存放在List<TrafficInfo>对象中
         */
        List<TrafficInfo> mTrafficInfos = TrafficDbManager.getInstance().getDaysTraffic(startTimeMs, endTimeMs, isWifi, uid);

        // Walks from 14 days ago down to today, oldest first, so the list always has 15 entries
        // with today last.
        for (int i = 14; i >= 0; i--) {
            long dayTime = DateTimeUtil.getStartOfDaysAgo(i);
            double trafficTimes = 0;
            boolean isTimeEqual = false;
            for (TrafficInfo trafficInfo : mTrafficInfos) {
                // If several records share the same timestamp, only the first one found is used.
                if (dayTime == trafficInfo.time) {
                    trafficTimes = trafficInfo.megabytes;
                    isTimeEqual = true;
                    break;
                }
            }
            /**
             * 表中数据时间和系统时间不相同，则无流量使用统计
             */
            if (!isTimeEqual) {
                // A day with no exact timestamp match contributes 0 instead of being left out,
                // which keeps the list aligned with the days.
                dailyTrafficList.add(0d);
            } else {
                dailyTrafficList.add(trafficTimes);
            }
        }
        return dailyTrafficList;
    }

    /**
     * 获取当前累计流量
     *
     * @param trafficInfo TrafficInfo对象
     */
    public double getTraffic(TrafficInfo trafficInfo) {
        return TrafficDbManager.getInstance().getCurrentTraffic(trafficInfo);
    }

    /**
     * 保存流量信息
     *
     * @param trafficInfo TrafficInfo对象
     */
    public void saveTraffic(TrafficInfo trafficInfo) {
        TrafficDbManager.getInstance().updateOrInsertTrafficInfo(trafficInfo);
    }
}
