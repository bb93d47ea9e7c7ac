package com.syvolin.base.bean;

import android.content.Context;

public interface DeviceBuilder {
    Builder build(Context context);

    interface Builder {
        Builder setServerUrl(String url);

        Builder setCredentials(String username, String password);

        /**
         * reset and setTimeout return nothing, so they end a fluent chain.
         */
        void reset();

        void setTimeout(long timeout);

        Builder setDebug(boolean debug);

        void start(Context context);

        // The same steps under the names the screens use for a statistics event:
        // the event's name, its parameters, and sending it.
        default Builder event(String name) {
            return setServerUrl(name);
        }

        default Builder setEvent(String name) {
            return setServerUrl(name);
        }

        default Builder param(String key, String value) {
            return setCredentials(key, value);
        }

        default Builder addParam(String key, String value) {
            return setCredentials(key, value);
        }

        default void send() {
            reset();
        }

        default void report() {
            reset();
        }
    }
}
