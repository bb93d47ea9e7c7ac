package com.syvolin.cloud.newCloud.event;

/**
 * The cloud upload switch of a camera changed; the cloud video page hides its retry panel.
 */
public class CloudUploadSwitchEvent {
}
