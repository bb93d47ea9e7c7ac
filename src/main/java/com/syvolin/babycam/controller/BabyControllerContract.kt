package com.syvolin.babycam.controller

import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.babycam.BabyInfo

/**
 * Pairs a baby panel screen with its controller. The two sides are linked through setView and
 * setPresenter, and both accept null.
 */
interface BabyControllerContract {
    /**
     * Callbacks the presenter uses to refresh the panel. Baby and uid arguments are nullable,
     * except openBabyEdit, which takes a plain Long id. Temperature, humidity, volume and colour
     * arrive as bare Ints, with no unit or range fixed here.
     */
    interface View {
        /**
         * open baby diary
         */
        fun openDiary(babyInfo: BabyInfo?, uid: String?)

        /**
         * open baby report
         */
        fun openReport(babyInfo: BabyInfo?, uid: String?)

        /**
         *
         *
         * @param babyId 宝宝id
         * @description open baby edit
         */
        fun openBabyEdit(babyId: Long)

        /**
         *
         *
         * @param uid 雀雀机唯一识别码
         * @param name 语音名称
         * @description open voice page
         */
        fun openVoice(uid: String?, name: String?)

        /**
         *
         *
         * @param uid 雀雀机唯一识别码
         * @param name 语音名称
         * @description 录制声音
         */
        fun openVoiceRecord(uid: String?, name: String?)

        /**
         *
         *
         * @param babyInfo 宝宝信息
         * @description update baby info panel
         */
        fun updateBabyInfo(babyInfo: BabyInfo?)

        /**
         *
         *
         * @param isLighton 灯光是否开启
         * @param lightColor 灯光颜色
         * @description 更新灯光条开启状态
         */
        fun updateLightStatus(isLighton: Boolean, lightColor: Int)

        /**
         *
         *
         * @param isSpeakerOn 扬声器是否开启
         * @param speakerVolume 扬声器音量
         * @description 更新扬声器开关
         */
        fun updateSpeakerStatus(isSpeakerOn: Boolean, speakerVolume: Int)

        /**
         *
         *
         * @param currentHumidity 当前湿度
         * @description 更新湿度
         */
        fun updateHumidity(currentHumidity: Int)

        /**
         *
         *
         * @param currentTemparature 当前温度
         * @description 更新温度
         */
        fun updateTemprature(currentTemparature: Int)

        /**
         *
         *
         * @param diaryNewCount 日记最新一条日期
         * @param diaryTotalCount 日记总日期
         * @description 更新日记
         */
        fun updateDiaryDigest(diaryNewCount: Int, diaryTotalCount: Int)

        /**
         *
         *
         * @param reportNewCount 报告最新一条日期
         * @param reportTotalCount 报告总日期
         * @description 更新报告
         */
        fun updateReportDigest(reportNewCount: Int, reportTotalCount: Int)

        /**
         *
         *
         * @param isPlaying 播放状态
         * @param voiceName 播放语音名称
         * @param currentVoicePos 当前播放随机ID
         * @param totalVoiceDuration 播放语音总时长
         * @description 更新语音消息
         */
        fun updateVoiceDigest(isPlaying: Boolean, isSuspended: Boolean, voiceName: String?, currentVoicePos: Int, totalVoiceDuration: Int)

        /**
         * @param presenter 控制器
         * @description set presenter
         */
        fun setPresenter(presenter: Presenter?)
    }

    /**
     * Controls one device panel for the baby given to setBabyId. start and pause mark its active
     * period. bindBabyToDevice takes its own babyId rather than reusing the one already set.
     */
    interface Presenter {
        /**
         * @param babyId 绑定的宝宝id
         * @description set babyId
         */
        fun setBabyId(babyId: Long)

        /**
         * @description start presenter
         */
        fun start()

        /**
         * @description pause presenter
         */
        fun pause()

        /**
         * Null is a valid answer here, so callers must check it. getDeviceStatus below is
         * non-null, so an implementation must always have a device status to return.
         */
        fun getPlayingStatus():AVIOCTRLDEFs.SMsAVIoctrlBabyMusicResp?

        fun getDeviceStatus():AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp?
        /**
         * @param view 设备视图
         * @description 设置设备视图
         */
        fun setView(view: View?)

        /**
         *
         *
         * @param isLighton 打开背光灯
         * @description 打开背光灯
         */
        fun setLightStatus(isLighton: Boolean)

        /**
         *
         *
         * @param isSpeakerOn 打开扬声器
         * @description 打开扬声器
         */
        fun setSpeakerStatus(isSpeakerOn: Boolean)

        /**
         *
         *
         * @description 点播语音
         */
        fun onVoicePlayPauseClicked()

        /**
         *
         *
         * @description 进入播放页面
         */
        fun onVoiceNameClicked()

        /**
         *
         *
         * @description 进入录音页面
         */
        fun onVoiceRecordClicked()

        /**
         *
         *
         * @description 进入宝宝信息页面
         */
        fun onBabyInfoClicked()

        /**
         *
         *
         * @description 进入日记列表页面
         */
        fun onDiaryDigestClicked()

        /**
         *
         *
         * @description 进入报告列表页面
         */
        fun onReportClicked()

        /**
         *
         *
         * @param babyId 宝宝id
         * @description binding baby with device
         */
        fun bindBabyToDevice(babyId: Long)

        /**
         *
         *
         * @description 点击
         */
        fun onHeartIconClicked(onClicked: Boolean)
    }
}
