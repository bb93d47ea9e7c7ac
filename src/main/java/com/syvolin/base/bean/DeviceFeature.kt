/*
 * Enumerates named device capabilities and settings. Enum.valueOf matches the exact spelling and
 * case of a constant, and each ordinal follows declaration order, so renaming an entry or
 * inserting one mid-list changes how it or the later entries resolve.
 */
package com.syvolin.base.bean

enum class DeviceFeature {
    abnormalSoundDetectionSupport,
    alarmRegionSupport,
    alarmRingSupport,
    alertSupport,
    babycryDetectionSupport,
    cloudPlaybackSpeedAdjust,
    cloudSupport,
    cloudVideoAiIndexSupport,
    controlpannelSupport,
    echoShowSupport,
    gestureDetectionSupport,
    h265Support,
    humanMovingDetectionSupport,
    imageReverseSupport,
    ldcAdjustSupport,
    localPlaybackSpeedAdjust,
    motionCruiseSuppport,
    motionDetectSupport,
    motionTrackSupport,
    mstarAudioAECSupport,
    networkMonitorSupport,
    nightModeAdjustSupport,
    panoramaSupport,
    pirAlertSupport,
    presetSupport,
    roiSupport,
    sceneSupport,
    sdcardSupport,
    switchNewtorkSupport,
    timeSwitchSupport,
    timelapseSupport,
    voiceInteractionSupport,
    wifi5GSupport,
    /**
     * Unlike most entries, this name and a few below carry no Support suffix.
     */
    powerSupplyType,
    /**
     * From here several constants share a line; their order, and so their ordinals, runs left to
     * right, then top to bottom.
     */
    batteryOnly, support4GSignal, babyCamSupport, cloud16XSupport, faceDetectionSupport, Speed2XSupport, supportPanoramaCruise,
    supportPresetCruise, supportAllDayCruise, supportDefinedCruise,simcardSupport,lightSwitchSupport,
    defaultHdSupport, f720To1080Support, f720To1080VideoSupport, fastVideoSupport,
    humanTrackSupport, recordResolution, restartSupport, supportNewTimerRecord,
    support4GDormancy, supportNewSD, lightSwitchFlash, lightSwitchAutoOff, highLightSupport, motionAreaSupport, playPauseSupport,
    voicePackageSupport, resolution2KSupport, peopleTrackSupport,res2_5kSupport

}
