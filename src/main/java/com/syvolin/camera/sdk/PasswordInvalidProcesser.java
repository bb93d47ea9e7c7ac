package com.syvolin.camera.sdk;

import java.util.HashMap;

/**
 * Called by AntsCamera when a camera refuses its password, so the app can fetch the current one
 * and hand it back through AntsCamera.updatePassword.
 */
public interface PasswordInvalidProcesser {

    void onPasswordInvalid(AntsCamera camera);

    void onUmengEvent(String eventId, HashMap<String, String> eventTag);

    void onUmengTimeEvent(String eventId, int duration, HashMap<String, String> eventTag);
}
