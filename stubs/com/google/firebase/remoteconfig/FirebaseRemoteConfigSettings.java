// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (no registry serves
// firebase-config): the client's settings, built with the Builder; the app builds the defaults.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
