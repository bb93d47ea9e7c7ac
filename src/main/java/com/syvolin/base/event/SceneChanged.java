package com.syvolin.base.event;

/** The home's scene was switched: mode 1 is armed (away), 0 disarmed. */
public class SceneChanged {
    public final Scene scene;

    public SceneChanged(Scene scene) {
        this.scene = scene;
    }

    public static class Scene {
        public final int mode;

        public Scene(int mode) {
            this.mode = mode;
        }
    }
}
