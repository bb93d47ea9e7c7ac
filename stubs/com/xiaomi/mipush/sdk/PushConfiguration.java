// Stand-in for the Xiaomi push SDK's PushConfiguration (no registry serves the SDK): which other
// push channels (HMS, FCM) the push client is to open alongside its own.
package com.xiaomi.mipush.sdk;

public class PushConfiguration {
    private final boolean hmsPush;
    private final boolean fcmPush;

    private PushConfiguration(PushConfigurationBuilder builder) {
        this.hmsPush = builder.hmsPush;
        this.fcmPush = builder.fcmPush;
    }

    public boolean getOpenHmsPush() {
        return hmsPush;
    }

    public boolean getOpenFCMPush() {
        return fcmPush;
    }

    public static class PushConfigurationBuilder {
        private boolean hmsPush;
        private boolean fcmPush;

        public PushConfigurationBuilder openHmsPush(boolean open) {
            this.hmsPush = open;
            return this;
        }

        public PushConfigurationBuilder openFCMPush(boolean open) {
            this.fcmPush = open;
            return this;
        }

        public PushConfiguration build() {
            return new PushConfiguration(this);
        }
    }
}
