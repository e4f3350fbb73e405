package com.mivorio.dev662530.app842556;

/** Stand-in for the ad service's settings: where on a screen an ad goes. */
public class AdSettings {
    public enum Placement {
        CONTENT
    }
}
