package com.mivorio.dev722938.app820717;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
