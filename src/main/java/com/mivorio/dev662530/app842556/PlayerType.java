package com.mivorio.dev662530.app842556;

/** How remote tracks are played: STREAM plays them from the network as they arrive. */
public enum PlayerType {
    STREAM
}
