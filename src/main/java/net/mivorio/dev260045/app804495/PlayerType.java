package net.mivorio.dev260045.app804495;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
