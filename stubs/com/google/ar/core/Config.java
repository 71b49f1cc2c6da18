// Stand-in for ARCore's Config (com.google.ar.core): the settings a session runs with. Session
// takes a copy when configured. The stand-in camera delivers a new image on every update, so both
// update modes behave alike.
package com.google.ar.core;

public class Config {

    public enum UpdateMode {
        BLOCKING,
        LATEST_CAMERA_IMAGE
    }

    private UpdateMode updateMode = UpdateMode.BLOCKING;
    private AugmentedImageDatabase augmentedImageDatabase;

    public Config(Session session) {
    }

    Config(Config other) {
        this.updateMode = other.updateMode;
        this.augmentedImageDatabase = other.augmentedImageDatabase;
    }

    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    public Config setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
        return this;
    }

    public AugmentedImageDatabase getAugmentedImageDatabase() {
        return augmentedImageDatabase;
    }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase augmentedImageDatabase) {
        this.augmentedImageDatabase = augmentedImageDatabase;
        return this;
    }
}
