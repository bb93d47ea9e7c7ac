/*
 * Names the analytics events the app can report, and each constant carries a fixed label string
 * that getLabel returns. Code that needs the event string gets the label text, not name(). Many
 * labels differ from their constant names in case, underscores or wording, and one label is shared
 * by two constants. values() and ordinal() follow the declaration order below.
 */
package com.dorvania.yicamera.bean;

public enum  YiEvent{

    /**
     * The label equals the constant name here, so name() and getLabel() agree; that does not hold
     * for every constant.
     */
    PageCameraTypeSelect("PageCameraTypeSelect"),
    /**
     * getLabel returns "SetupCamera_PVTime" while name() returns "PageSetupCameraPVTime"; the next
     * constant drops its prefix the same way.
     */
    PageSetupCameraPVTime("SetupCamera_PVTime"),
    PageConnectToWifiPVTime("ConnectToWifi_PVTime"),
    BindTypeQRCodeScan("BindTypeQRCodeScan"),
    BindTypeManual("BindTypeManual"),
    BindQRCodeScanResult("BindQRCodeScanResult"),

    PageCameraConfig("PageCameraConfig"),
    PageCameraConfig_NoVoicePrompt("PageCameraConfig_NoVoicePrompt"),
    PageCameraConfig_HasVoicePrompt("PageCameraConfig_HasVoicePrompt"),

    PageResetCamera_ResetSuccess("PageResetCamera_ResetSuccess"),

    PageConnectWifi_RequirementsForWiFi("PageConnectWifi_RequirementsForWiFi"),
    PageConnectWifi_Connect("PageConnectWifi_Connect"),

    PageQRCodeGenerate("PageQRCodeGenerate"),
    PageQRCodeGenerate_NoVoicePrompt("PageQRCodeGenerate_NoVoicePrompt"),
    PageQRCodeGenerate_OperationPrompt("PageQRCodeGenerate_OperationPrompt"),
    PageQRCodeGenerate_Next("PageQRCodeGenerate_Next"),

    PageQRCodeTips("PageQRCodeTips"),
    PageQRCodeTips_IKnow("PageQRCodeTips_IKnow"),

    PageGetBindResult("PageGetBindResult"),
    PageBindSuccess("PageBindSuccess"),
    PageGetBindResultFail("PageGetBindResultFail"),
    PageGetBindResult_Reset("PageGetBindResult_Reset"),
    PageGetBindResult_ProblemDiagnosis("PageGetBindResult_ProblemDiagnosis"),

    PageProblemDiagnosis_DeviceTypeError("PageProblemDiagnosis_DeviceTypeError"),
    PageProblemDiagnosis_WifiFailed("PageProblemDiagnosis_WifiFailed"),
    PageProblemDiagnosis_BindTimeout("PageProblemDiagnosis_BindTimeout"),
    PageProblemDiagnosis_NoneAbove("PageProblemDiagnosis_NoneAbove"),

    PageWifiAdvice_ReenterWifiPwd("PageWifiAdvice_ReenterWifiPwd"),
    PageWifiAdvice_Next("PageWifiAdvice_Next"),

    PageMessage("PageMessage"),
    PageConnectWifi("PageConnectWifi"),
    PageMine("PageMine"),//我的详情页面访问次数

    PageQRCodeGenerate_Resize("PageQRCodeGenerate_Resize"),//点击调整配网卡片大小

    //首页，广告图标点击埋点
    MainAdCardClick("MainAdCardClick"),

    //弹窗：账号下没有设备
    DeviceCountNone("DeviceCountNone"),
    //弹窗：优惠券信息提醒
    CloudBuyCouponInfo("CloudBuyCouponInfo"),

    //H5：购买云存储页面进入数
    PageCloudIntroductionH5("PageCloudIntroductionH5"),
    PageCloudIntroductionH5_BuyCloud("PageCloudIntroductionH5_BuyCloud"),

    /**
     * 以下为主页使用数据统计
     */

    /**
     * 用户点击单个摄像机次数
     */
    GroupCameraView("GroupCameraView"),

    /**
     * 单个设备的AI cloud信息统计
     */
    AIScoreClick("AIScore_Click"),
    /**
     * From this group on, labels insert underscores and change case. For example, ScoreInfoClick
     * reports "Scoreinfo_Click", so a label cannot be rebuilt from its name.
     */
    ShareScoreClick("ShareScore_Click"),
    ScoreInfoClick("Scoreinfo_Click"),
    DeviceOfflineShow("DeviceOffline_Show"),
    AICloudUnopenedShow("AICloudUnopened_Show"),
    MovDetectUnopenedShow("MovDetectUnopened_Show"),
    /**
     * The label's case differs from the name: the text is "Messageunauthorized_Show".
     */
    MessageUnauthorizedShow("Messageunauthorized_Show"),
    PwdProtectionUnopenedShow("PwdprotectionUnopened_Show"),
    CameraSaferShow("Camerasafer_Show"),
    DeviceOfflineViewClick("DeviceOffline_View_Click"),
    AICloudOpenClick("AICloud_open_Click"),

    /**
     * Its label "MovDetect_open_Click" is also used by MovDetectOpenedClick further down. getLabel
     * returns the same string for both, so only the constant itself tells them apart.
     */
    MovDetectOpenClick("MovDetect_open_Click"),
    MessageOpenClick("Message_open_Click"),
    PwdProtectionOpenClick("Pwdprotection_open_Click"),

    CameraSaferViewClick("Camerasafer_View_Click"),
    /**
     * Lower-case name; its label "noDevice_Show" keeps that case.
     */
    noDeviceShow("noDevice_Show"),

    /**
     * Score的info数据统计
     */
    PageStayScoreInfo("PageStay_Scoreinfo"),
    /**
     * Scoreinfo_* labels keep a lower-case second word, such as "Scoreinfo_smart_Click".
     */
    ScoreInfoSmartClick("Scoreinfo_smart_Click"),
    ScoreInfoGuardClick("Scoreinfo_guard_Click"),
    ScoreInfoAttentionClick("Scoreinfo_attention_Click"),
    ScoreInfoServiceClick("Scoreinfo_service_Click"),
    ScoreInfoActionClick("Scoreinfo_action_Click"),

    AIUseListClick("AIuselist_Click"),

    /**
     * 我的功能的数据统计
     */
    PageStayAIFunction("PageStay_AIfunction"),
    MyAICloudClick("myAICloud_Click"),
    AkeyaAlarmClick("Akeyalarm_Click"),
    AddEmergencyContactClick("addEmergencyContact_Click"),
    ServiceUseListClick("Serviceuselist_Click"),

    /**
     * The label "Timelapsephotography" is a separate string from "TimesLapse_Click" and from the
     * "Timeslapse_*" labels below.
     */
    Timelapsephotography("Timelapsephotography"),


    /**
     * 账号界面的数据统计
     */
    ProfileMessageClick("Profile_Message_Click"),
    ProfilePhotosClick("Profile_Photos_Click"),
    ProfileGroupShow("Profile_Group_Show"),
    ProfileGroupClick("Profile_Group_Click"),
    ProfileScoreClick("Profile_Score_Click"),
    ProfileNoticeClick("Profile_Notice_Click"),
    ProfileCouponClick("Profile_Coupon_Click"),
    ProfileFirmwareClick("Profile_Firmware_Click"),
    ProfilePrizeClick("Profile_Prize_Click"),
    ProfileForumClick("Profile_Forum_Click"),
    ProfileHelpClick("Profile_Help_Click"),
    ProfileAboutClick("Profile_About_Click"),
    ProfileScanClick("Profile_Scan_Click"),
    ProfileSettingClick("Profile_Setting_Click"),

    /**
     * 单个设备的AI cloud信息统计
     */
    //功能使用情况统计
    YiAICloudClick("YiAICloud_Click"),
    /**
     * Capital L here ("TimesLapse_Click"), but a lower-case l in the "Timeslapse_*" labels of the
     * later group.
     */
    TimesLapseClick("TimesLapse_Click"),
    AICloudsSearchClick("AICloudsearch_Click"),
    /**
     * Distinct from VoiceCommandClick, whose label is "VoiceCommand_Click" without the AI prefix.
     */
    AIVoiceCommandClick("AIVoiceCommand_Click"),
    GestureRegClick("GestureReg_Click"),
    MovDetectClick("MovDetect_Click"),
    HumanDetectClick("HumanDetect_Click"),
    AbnormalSoundClick("Abnormalsound_Click"),
    SmartBellClick("Smartbell_Click"),
    /**
     * The label is "Timerswitch_Click"; TimeSwitchClick further down reports a different string,
     * "TimeSwitch_Click".
     */
    TimerSwitchClick("Timerswitch_Click"),
    FlowDetectionClick("Flowdetection_Click"),
    SaveTrafficClick("Savetraffic_Click"),
    TwoWayPhoneClick("Twowayphone_Click"),
    FastForwardClick("Fastforward_Click"),
    SmartTourClick("Smarttour_Click"),
    /**
     * The label is all lower-case before the suffix: "movtrack_Click".
     */
    MovTrackClick("movtrack_Click"),
    //功能展示埋点
    YiAICloudNoOpenShow("YiAICloudnopened_Show"),
    YiAICloudOpenClick("YiAICloud_open_Click"),

    TimesLapseCanUseShow("TimesLapse_canuse_Show"),
    TimesLapseToUseClick("TimesLapse_touse_Click"),

    /**
     * The name says Open but the label is "AICloudsearchnopened_Show"; MovDetectOpenShow and
     * FlowDetectionOpenShow follow the same pattern with "_nopened_Show".
     */
    AICloudSearchOpenShow("AICloudsearchnopened_Show"),
    AICloudSearchOpenClick("AICloudsearch_open_Click"),

    VoiceCommandCanUseShow("VoiceCommand_canuse_Show"),
    VoiceCommandUseClick("VoiceCommand_use_Click"),

    /**
     * Each *CauseShow constant reports a "canuse_Show" label, here "GestureReg_canuse_Show".
     */
    GestureRegCauseShow("GestureReg_canuse_Show"),
    GestureRegUseClick("GestureReg_use_Click"),

    MovDetectOpenShow("MovDetect_nopened_Show"),
    /**
     * Same label as MovDetectOpenClick above.
     */
    MovDetectOpenedClick("MovDetect_open_Click"),
    HumanDetectCauseShow("HumanDetect_canuse_Show"),
    HumanDetectUseClick("HumanDetect_use_Click"),

    AbnormalSoundCauseShow("Abnormalsound_canuse_Show"),
    AbnormalSoundUseClick("Abnormalsound_use_Click"),

    SmartBellCauseShow("Smartbell_canuse_Show"),
    SmartBellUseClick("Smartbell_use_Click"),

    TimerSwitchCauseShow("Timerswitch_canuse_Show"),
    TimerSwitchUseClick("Timerswitch_use_Click"),

    FlowDetectionOpenShow("Flowdetection_nopened_Show"),
    FlowDetectionOpenClick("Flowdetection_open_Click"),

    SaveTrafficCauseShow("Savetraffic_canuse_Show"),
    SaveTrafficUseClick("Savetraffic_use_Click"),

    PhoneModeShow("PhoneMode_Show"),
    /**
     * The label "PhoneModeclick_Show" ends in _Show even though the name contains Click.
     */
    PhoneModeClickShow("PhoneModeclick_Show"),

    MovTrackUseShow("movtrack_use_Show"),
    MovTrackUseClick("movtrack_use_Click"),

    /**
     * Message的info数据统计
     */
    MessageFullScreenClick("Message_fullscreen_Click"),
    MessageReplayClick("Message_replay_Click"),
    MessageAllVideosClick("Message_allvideos_Click"),
    MessageVoiceClick("Message_voice_Click"),
    MessageDownloadClick("Message_download_Click"),
    MessageShareClick("Message_share_Click"),
    MessageDeleteClick("Message_delete_Click"),

    MessageListClick("MessageList_Click"),

    /*延时摄影*/
    TimesLapseGuide_Click("Timeslapse_Guide_Click"),
    TimesLapseVideosClick("Timeslapse_Videos_Click"),
    TimesLapseBeginClick("Timeslapse_Begin_Click"),
    TimesLapseCloseClick("Timeslapse_Close_Click"),
    TimesLapseEditClick("Timeslapse_Edit_Click"),
    TimesLapseShareClick("Timeslapse_Share_Click"),
    VoiceCommandClick("VoiceCommand_Click"),
    TimeSwitchClick("TimeSwitch_Click"),
    TimesLapseShareSuccess("Timeslapse_Sharesuccess"),
    TimesLapseGuideExamClick("Timeslapse_Guideexam_Click"),

    /*广告点击事件*/
    LegalAdviceClick("Legaladvice_Click"),
    InsuranceClick("Insurance_Click"),

    /**
     * Album的点击率
     */
    AlbumClick("AlbumClick"),

    /*Ai云视频搜索*/
    AICloudSearchVideoClick("AICloudsearchVideo_Click"),

    //视频云存储广告
    YiPageCloudAdvertise("YiPage_cloudAdvertise"),

    DiscoverMessageCloudAdervertise("Discover_Message_CloudAdervertise"),


    /**
     * Every Kami_* constant, like this one, uses its own name as its label, so name() and
     * getLabel() agree for the whole block.
     */
    Kami_modeAway("Kami_modeAway"),
    Kami_modeHome("Kami_modeHome"),

    Kami_tabCamera("Kami_tabCamera"),
    Kami_tabHub("Kami_tabHub"),
    Kami_tabSensor("Kami_tabSensor"),

    Kami_alarm("Kami_alarm"),
    Kami_hub("Kami_hub"),
    Kami_sensor("Kami_sensor"),
    Kami_camera("Kami_camera"),

    Kami_camera_W10modePIROn("Kami_camera_W10modePIROn"),
    Kami_camera_W10modePIROff("Kami_camera_W10modePIROff"),

    Kami_camera_W10modeSchedule("Kami_camera_W10modeSchedule"),
    Kami_camera_W10modeScheduleSetting("Kami_camera_W10modeScheduleSetting"),
    Kami_camera_W10modeHelp("Kami_camera_W10modeHelp"),

    Kami_hub_settingDeviceName("Kami_hub_settingDeviceName"),
    Kami_hub_settingDeleteDevice("Kami_hub_settingDeleteDevice"),

    Kami_camera_setting_powerSave("Kami_camera_setting_powerSave"),


    //YiLife埋点
    yilife_BindingcompletePage_Next_Click("yilife_BindingcompletePage_Next_Click"),//绑定完成页面下一步点击率
    /**
     * The semicolon ends the constant list; anything declared after it is a member, not a
     * constant. Both yilife_* labels equal their names.
     */
    yilife_BindingcompletePage_Show("yilife_BindingcompletePage_Show");//绑定完成页面展示量


    /**
     * Assigned only in the constructor and never changed in this enum, so each constant keeps one
     * label for the life of the process.
     */
    private String label;

    /**
     * Enum constructors are implicitly private; each constant must pass a label because no other
     * constructor exists.
     */
    YiEvent(String label) {
        this.label = label;
    }

    /**
     * Never null for the constants shown, since each passes a string literal.
     */
    public String getLabel() {
        return label;
    }
}
