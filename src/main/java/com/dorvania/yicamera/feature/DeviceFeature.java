/*
 * Holds one device model's capability settings as plain int flags and a few strings, filled from a
 * JSON config asset by DeviceFeatureAdapter through reflection on the exact field names. The
 * adapter starts each instance as a clone of the cached config_base instance, so any key a model's
 * JSON leaves out keeps the base value. The initializers here matter only for the base itself, or
 * when no base was cached. DeviceFeatureManager stores one instance per model and getFeature hands
 * out that same instance, so the getters see what was parsed and the setters change it in place
 * for every holder.
 */
package com.dorvania.yicamera.feature;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;

@Keep
public class DeviceFeature implements Cloneable {

    /**
     * Values of deviceType. Only isSensor reads them here, treating 3 and 4 as one group; the
     * default deviceType of 1 is DEVICETYPE_CAMERA.
     */
    public final static int DEVICETYPE_CAMERA = 1;
    public final static int DEVICETYPE_HUB = 2;
    public final static int DEVICETYPE_WIRELESS_CAMERA = 3;
    public final static int DEVICETYPE_SENSOR = 4;
    public final static int DEVICETYPE_DOORBELL = 5;

    /**
     * Key of this instance in the manager's featuresByModel map. The default uses a hyphen, while
     * readConfig and getFeature look for "config_base" with an underscore, so an instance built
     * without a cached base and with no model key is stored under "config-base", not as the base.
     */
    @Expose
    String model = "config-base";

    /**
     * readConfig maps this value to model in modelByServerModel, which getModelFromServerModel
     * reads, except for "10000", where identifier is mapped instead. A later config with the same
     * serverModel replaces the earlier mapping.
     */
    @Expose
    String serverModel = "";

    @Expose
    String firmwareBranch = "";

    @Expose
    int baseVersion = 0;

    /**
     * Compared only when a config named config_base is read, and only a strictly higher version
     * replaces the base: a version 2 base is replaced by a version 3 but not by another version 2
     * or by a version 1.
     */
    @Expose
    int version = 0;

    @Expose
    int deviceType = 1;
    /**
     * The flags below hold whatever int the JSON gives, with no range check. Their initial values
     * apply when the base config omits a key, and then pass on through cloning to every model that
     * omits it too.
     */
    @Expose
    int usingYiServer = 1;
    @Expose
    int onlineStatusP2p = 1;
    /**
     * No initializer, so Java sets it to 0; the same holds for lightLEDSupport, lanBindSupport and
     * humanTrackSupport.
     */
    @Expose
    int statusLEDSupport;
    @Expose
    int alertSupport = 1;
    @Expose
    int sceneSupport = 0;
    @Expose
    int timelapseSupport = 0;
    @Expose
    int cloudSupport = 1;
    /**
     * JSON keys must match field names exactly, case included, because the adapter calls
     * getDeclaredField on each key. A key spelled differently from controlpannelSupport,
     * switchNewtorkSupport or motionCruiseSuppport is skipped with a printed stack trace.
     */
    @Expose
    int controlpannelSupport = 0;
    @Expose
    int presetSupport = 0;
    @Expose
    int echoShowSupport = 0;
    @Expose
    int h265Support = 0;
    @Expose
    int humanMovingDetectionSupport = 0;
    @Expose
    int abnormalSoundDetectionSupport = 0;
    @Expose
    int localPlaybackSpeedAdjust = 0;
    @Expose
    int cloudPlaybackSpeedAdjust = 0;
    @Expose
    int mstarAudioAECSupport = 0;
    @Expose
    int voiceInteractionSupport = 0;
    @Expose
    int cloudVideoAiIndexSupport = 1;
    @Expose
    int babycryDetectionSupport = 0;
    @Expose
    int sdcardSupport = 1;
    @Expose
    int powerSupplyType = 0;

    /**
     * Defaults to 2 rather than 0 or 1, so a base config without this key leaves 2, not 0.
     */
    @Expose
    int audioMode = 2;

    @Expose
    int imageReverseSupport = 1;

    @Expose
    int motionDetectSupport = 1;

    @Expose
    int ldcAdjustSupport = 0;
    @Expose
    int gestureDetectionSupport = 0;
    @Expose
    int nightModeAdjustSupport = 1;

    @Expose
    int networkMonitorSupport = 1;

    @Expose
    int switchNewtorkSupport = 0;

    @Expose
    int roiSupport = 0;
    @Expose
    int motionTrackSupport = 0;
    @Expose
    int motionCruiseSuppport = 0;
    @Expose
    int panoramaSupport = 0;
    @Expose
    int alarmRegionSupport = 0;
    @Expose
    int bindApproach = 0;

    @Expose
    int timeSwitchSupport = 0;


    @Expose
    int platform = 0;

    @Expose
    int pirAlertSupport = 0;

    @Expose
    int soundBinding = 0;

    @Expose
    int wifi5GSupport = 0;

   @Expose
   int alarmRingSupport = 0;
    @Expose
    int iotDoublebipSupport = 0;

    //人脸检测支持
    @Expose
    int faceDetectionSupport = 0;

    @Expose
    int faceRecognitionSupport = 0;

    @Expose
    int lightLEDSupport;

    @Expose
    int lanBindSupport;

    @Expose
    int humanTrackSupport;

    //婴儿相机
    @Expose
    int babyCamSupport = 0;

    /**
     * Used only when serverModel is "10000": readConfig maps identifier to model, and
     * getModelFromServerModel looks up the first five characters of a uid. With identifier
     * "ab123", a uid "ab123xyz" resolves to this model. An identifier of any other length can
     * match hasIdentifierPrefix but never that lookup.
     */
    @Expose
    String identifier = "";

    //2X播放支持
    @Expose
    int Speed2XSupport = 0;

    /**
     * Defaults to 7; like the other ints it is stored without any check.
     */
    @Expose
    int alertReserveDays =  7;

    /**
     * Read only by name, through DeviceInfo.supportsFeature. lightSwitchSupport is that key, apart
     * from lightLEDSupport, which getLightSwitchSupport reads.
     */
    @Expose
    int simcardSupport = 0;
    @Expose
    int lightSwitchSupport = 0;
    /**
     * These cruise and video flags, like lightSwitchSupport and simcardSupport, have no accessor
     * in this class and are left out of toString.
     */
    @Expose
    int f720To1080Support = 0;
    @Expose
    int fastVideoSupport = 0;
    @Expose
    int supportPanoramaCruise = 0;
    @Expose
    int supportPresetCruise = 0;
    @Expose
    int supportAllDayCruise = 0;
    @Expose
    int supportDefinedCruise = 0;

    /**
     * Object.clone makes a field-by-field copy. Every instance field is an int or an immutable
     * String, so setting a field on the copy leaves the cached base untouched. The adapter calls
     * this once per config read to seed the result with the base values.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getAbnormalSoundDetectionSupport() {
        return abnormalSoundDetectionSupport;
    }

    public int getAlarmRegionSupport() {
        return alarmRegionSupport;
    }

    public int getAlarmRingSupport() {
        return alarmRingSupport;
    }

    public int getAlertReserveDays() {
        return alertReserveDays;
    }

    public int getAlertSupport() {
        return alertSupport;
    }

    public int getAudioMode() {
        return audioMode;
    }

    public int getBabyCamSupport() {
        return babyCamSupport;
    }

    public int getBabycryDetectionSupport() {
        return babycryDetectionSupport;
    }

    public int getBaseVersion() {
        return baseVersion;
    }

    public int getBindApproach() {
        return bindApproach;
    }

    public int getCloudPlaybackSpeedAdjust() {
        return cloudPlaybackSpeedAdjust;
    }

    public int getCloudSupport() {
        return cloudSupport;
    }

    public int getCloudVideoAiIndexSupport() {
        return cloudVideoAiIndexSupport;
    }

    public int getControlpannelSupport() {
        return controlpannelSupport;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getEchoShowSupport() {
        return echoShowSupport;
    }

    public int getFaceDetectionSupport() {
        return faceDetectionSupport;
    }

    public int getFaceRecognitionSupport() {
        return faceRecognitionSupport;
    }

    public String getFirmwareBranch() {
        return firmwareBranch;
    }

    public int getGestureDetectionSupport() {
        return gestureDetectionSupport;
    }

    public int getH265Support() {
        return h265Support;
    }

    public int getHumanMovingDetectionSupport() {
        return humanMovingDetectionSupport;
    }

    public int getHumanTrackSupport() {
        return humanTrackSupport;
    }

    public int getImageReverseSupport() {
        return imageReverseSupport;
    }

    public int getLdcAdjustSupport() {
        return ldcAdjustSupport;
    }

    public int getLightSwitchSupport() {
        return lightLEDSupport;
    }

    public int getLocalPlaybackSpeedAdjust() {
        return localPlaybackSpeedAdjust;
    }

    public String getModel() {
        return model;
    }

    public int getMotionCruiseSuppport() {
        return motionCruiseSuppport;
    }

    public int getMotionDetectSupport() {
        return motionDetectSupport;
    }

    public int getMotionTrackSupport() {
        return motionTrackSupport;
    }

    public int getMstarAudioAECSupport() {
        return mstarAudioAECSupport;
    }

    public int getNetworkMonitorSupport() {
        return networkMonitorSupport;
    }

    public int getNightModeAdjustSupport() {
        return nightModeAdjustSupport;
    }

    public int getOnlineStatusP2p() {
        return onlineStatusP2p;
    }

    public int getPanoramaSupport() {
        return panoramaSupport;
    }

    public int getPirAlertSupport() {
        return pirAlertSupport;
    }

    public int getPlatform() {
        return platform;
    }

    public int getPowerSupplyType() {
        return powerSupplyType;
    }

    public int getPresetSupport() {
        return presetSupport;
    }

    public int getRoiSupport() {
        return roiSupport;
    }

    public int getSceneSupport() {
        return sceneSupport;
    }

    public int getSdcardSupport() {
        return sdcardSupport;
    }

    public String getServerModel() {
        return serverModel;
    }

    public int getSoundBinding() {
        return soundBinding;
    }

    public int getSpeed2XSupport() {
        return Speed2XSupport;
    }

    public int getStatusLEDSupport() {
        return statusLEDSupport;
    }

    public int getSwitchNewtorkSupport() {
        return switchNewtorkSupport;
    }

    public int getTimeSwitchSupport() {
        return timeSwitchSupport;
    }

    public int getTimelapseSupport() {
        return timelapseSupport;
    }

    public int getUsingYiServer() {
        return usingYiServer;
    }

    public int getVersion() {
        return version;
    }

    public int getVoiceInteractionSupport() {
        return voiceInteractionSupport;
    }

    /**
     * Returns iotDoublebipSupport, so the JSON key that drives this value is iotDoublebipSupport;
     * there is no field or setter under the getter's own name.
     */
    public int getVoiceWarningSupport() {
        return iotDoublebipSupport;
    }

    public int getWifi5GSupport() {
        return wifi5GSupport;
    }

    /**
     * True for DEVICETYPE_WIRELESS_CAMERA (3) and DEVICETYPE_SENSOR (4). For example, deviceType 3
     * gives true, while 1, 2 and 5 give false, as does any value outside 1 to 5.
     */
    public boolean isSensor() {
        return deviceType == DEVICETYPE_WIRELESS_CAMERA || deviceType == DEVICETYPE_SENSOR;
    }

    /**
     * Setters change the instance in place. getFeature returns the stored instance itself, so a
     * change is seen by every caller for that model. Changing the cached base also reaches every
     * config parsed afterwards, since each of them clones it.
     */
    public void setAbnormalSoundDetectionSupport(int abnormalSoundDetectionSupport) {
        this.abnormalSoundDetectionSupport = abnormalSoundDetectionSupport;
    }

    public void setAlarmRegionSupport(int alarmRegionSupport) {
        this.alarmRegionSupport = alarmRegionSupport;
    }

    public void setAlarmRingSupport(int alarmRingSupport) {
        this.alarmRingSupport = alarmRingSupport;
    }

    public void setAlertReserveDays(int alertReserveDays) {
        this.alertReserveDays = alertReserveDays;
    }

    public void setAlertSupport(int alertSupport) {
        this.alertSupport = alertSupport;
    }

    public void setAudioMode(int audioMode) {
        this.audioMode = audioMode;
    }

    public void setBabyCamSupport(int babyCamSupport) {
        this.babyCamSupport = babyCamSupport;
    }

    public void setBabycryDetectionSupport(int babycryDetectionSupport) {
        this.babycryDetectionSupport = babycryDetectionSupport;
    }

    public void setBaseVersion(int baseVersion) {
        this.baseVersion = baseVersion;
    }

    public void setBindApproach(int bindApproach) {
        this.bindApproach = bindApproach;
    }

    public void setCloudPlaybackSpeedAdjust(int cloudPlaybackSpeedAdjust) {
        this.cloudPlaybackSpeedAdjust = cloudPlaybackSpeedAdjust;
    }

    public void setCloudSupport(int cloudSupport) {
        this.cloudSupport = cloudSupport;
    }

    public void setCloudVideoAiIndexSupport(int cloudVideoAiIndexSupport) {
        this.cloudVideoAiIndexSupport = cloudVideoAiIndexSupport;
    }

    public void setControlpannelSupport(int controlpannelSupport) {
        this.controlpannelSupport = controlpannelSupport;
    }

    /**
     * No check that the value is one of the DEVICETYPE constants, and the new value directly
     * changes what isSensor returns.
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setEchoShowSupport(int echoShowSupport) {
        this.echoShowSupport = echoShowSupport;
    }

    public void setFaceDetectionSupport(int faceDetectionSupport) {
        this.faceDetectionSupport = faceDetectionSupport;
    }

    public void setFaceRecognitionSupport(int faceRecognitionSupport) {
        this.faceRecognitionSupport = faceRecognitionSupport;
    }

    public void setFirmwareBranch(String firmwareBranch) {
        this.firmwareBranch = firmwareBranch;
    }

    public void setGestureDetectionSupport(int gestureDetectionSupport) {
        this.gestureDetectionSupport = gestureDetectionSupport;
    }

    public void setH265Support(int h265Support) {
        this.h265Support = h265Support;
    }

    public void setHumanMovingDetectionSupport(int humanMovingDetectionSupport) {
        this.humanMovingDetectionSupport = humanMovingDetectionSupport;
    }

    public void setHumanTrackSupport(int humanTrackSupport) {
        this.humanTrackSupport = humanTrackSupport;
    }

    public void setImageReverseSupport(int imageReverseSupport) {
        this.imageReverseSupport = imageReverseSupport;
    }

    public void setLdcAdjustSupport(int ldcAdjustSupport) {
        this.ldcAdjustSupport = ldcAdjustSupport;
    }

    public void setLocalPlaybackSpeedAdjust(int localPlaybackSpeedAdjust) {
        this.localPlaybackSpeedAdjust = localPlaybackSpeedAdjust;
    }

    /**
     * Changes only this field. The manager's maps keep the model and server model read at load
     * time, so getFeature still finds this instance under its old model key.
     */
    public void setModel(String model) {
        this.model = model;
    }

    public void setMotionCruiseSuppport(int motionCruiseSuppport) {
        this.motionCruiseSuppport = motionCruiseSuppport;
    }

    public void setMotionDetectSupport(int motionDetectSupport) {
        this.motionDetectSupport = motionDetectSupport;
    }

    public void setMotionTrackSupport(int motionTrackSupport) {
        this.motionTrackSupport = motionTrackSupport;
    }

    public void setMstarAudioAECSupport(int mstarAudioAECSupport) {
        this.mstarAudioAECSupport = mstarAudioAECSupport;
    }

    public void setNetworkMonitorSupport(int networkMonitorSupport) {
        this.networkMonitorSupport = networkMonitorSupport;
    }

    public void setNightModeAdjustSupport(int nightModeAdjustSupport) {
        this.nightModeAdjustSupport = nightModeAdjustSupport;
    }

    public void setOnlineStatusP2p(int onlineStatusP2p) {
        this.onlineStatusP2p = onlineStatusP2p;
    }

    public void setPanoramaSupport(int panoramaSupport) {
        this.panoramaSupport = panoramaSupport;
    }

    public void setPirAlertSupport(int pirAlertSupport) {
        this.pirAlertSupport = pirAlertSupport;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setPowerSupplyType(int powerSupplyType) {
        this.powerSupplyType = powerSupplyType;
    }

    public void setPresetSupport(int presetSupport) {
        this.presetSupport = presetSupport;
    }

    public void setRoiSupport(int roiSupport) {
        this.roiSupport = roiSupport;
    }

    public void setSceneSupport(int sceneSupport) {
        this.sceneSupport = sceneSupport;
    }

    public void setSdcardSupport(int sdcardSupport) {
        this.sdcardSupport = sdcardSupport;
    }

    public void setServerModel(String serverModel) {
        this.serverModel = serverModel;
    }

    public void setSoundBinding(int soundBinding) {
        this.soundBinding = soundBinding;
    }

    /**
     * Needs no this. because the parameter name differs from the field in the case of its first
     * letter.
     */
    public void setSpeed2XSupport(int speed2XSupport) {
        Speed2XSupport = speed2XSupport;
    }

    public void setSwitchNewtorkSupport(int switchNewtorkSupport) {
        this.switchNewtorkSupport = switchNewtorkSupport;
    }

    public void setTimeSwitchSupport(int timeSwitchSupport) {
        this.timeSwitchSupport = timeSwitchSupport;
    }

    public void setTimelapseSupport(int timelapseSupport) {
        this.timelapseSupport = timelapseSupport;
    }

    public void setUsingYiServer(int usingYiServer) {
        this.usingYiServer = usingYiServer;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVoiceInteractionSupport(int voiceInteractionSupport) {
        this.voiceInteractionSupport = voiceInteractionSupport;
    }

    public void setWifi5GSupport(int wifi5GSupport) {
        this.wifi5GSupport = wifi5GSupport;
    }

    @Override
    public String toString() {
        // Prints only part of the state. statusLEDSupport, lightLEDSupport, identifier,
        // Speed2XSupport, alertReserveDays and the cruise flags, among others, are missing, so the
        // getFeature log line does not show them.
        return "DeviceFeature{" +
                "model='" + model + '\'' +
                ", serverModel='" + serverModel + '\'' +
                ", firmwareBranch='" + firmwareBranch + '\'' +
                ", baseVersion=" + baseVersion +
                ", version=" + version +
                ", deviceType=" + deviceType +
                ", usingYiServer=" + usingYiServer +
                ", onlineStatusP2p=" + onlineStatusP2p +
                ", alertSupport=" + alertSupport +
                ", sceneSupport=" + sceneSupport +
                ", timelapseSupport=" + timelapseSupport +
                ", cloudSupport=" + cloudSupport +
                ", controlpannelSupport=" + controlpannelSupport +
                ", presetSupport=" + presetSupport +
                ", echoShowSupport=" + echoShowSupport +
                ", h265Support=" + h265Support +
                ", humanMovingDetectionSupport=" + humanMovingDetectionSupport +
                ", abnormalSoundDetectionSupport=" + abnormalSoundDetectionSupport +
                ", localPlaybackSpeedAdjust=" + localPlaybackSpeedAdjust +
                ", cloudPlaybackSpeedAdjust=" + cloudPlaybackSpeedAdjust +
                ", mstarAudioAECSupport=" + mstarAudioAECSupport +
                ", voiceInteractionSupport=" + voiceInteractionSupport +
                ", cloudVideoAiIndexSupport=" + cloudVideoAiIndexSupport +
                ", babycryDetectionSupport=" + babycryDetectionSupport +
                ", sdcardSupport=" + sdcardSupport +
                ", powerSupplyType=" + powerSupplyType +
                ", audioMode=" + audioMode +
                ", imageReverseSupport=" + imageReverseSupport +
                ", motionDetectSupport=" + motionDetectSupport +
                ", ldcAdjustSupport=" + ldcAdjustSupport +
                ", gestureDetectionSupport=" + gestureDetectionSupport +
                ", nightModeAdjustSupport=" + nightModeAdjustSupport +
                ", networkMonitorSupport=" + networkMonitorSupport +
                ", switchNewtorkSupport=" + switchNewtorkSupport +
                ", roiSupport=" + roiSupport +
                ", motionTrackSupport=" + motionTrackSupport +
                ", motionCruiseSuppport=" + motionCruiseSuppport +
                ", panoramaSupport=" + panoramaSupport +
                ", alarmRegionSupport=" + alarmRegionSupport +
                ", bindApproach=" + bindApproach +
                ", timeSwitchSupport=" + timeSwitchSupport +
                ", platform=" + platform +
                ", pirAlertSupport=" + pirAlertSupport +
                ", soundBinding=" + soundBinding +
                ", wifi5GSupport=" + wifi5GSupport +
                ", alarmRingSupport=" + alarmRingSupport +
                ", faceDetectionSupport=" + faceDetectionSupport +
                ", babyCamSupport=" + babyCamSupport +
                '}';
    }
}
