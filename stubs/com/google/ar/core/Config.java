// Stand-in for ARCore's Config (com.google.ar.core): the settings a session runs with. Session
// takes a copy when configured.
package com.google.ar.core;

public class Config {

    /**
     * Only setting held, unlike ARCore's Config.
     */
    private AugmentedImageDatabase augmentedImageDatabase;

    public Config(Session session) {
    }

    Config(Config other) {
        this.augmentedImageDatabase = other.augmentedImageDatabase;
    }

    public AugmentedImageDatabase getAugmentedImageDatabase() {
        return augmentedImageDatabase;
    }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase augmentedImageDatabase) {
        this.augmentedImageDatabase = augmentedImageDatabase;
        return this;
    }
}
