package com.obmeren.badshahheartless;

/** The kind of player the podcast preferences select. */
public enum PlayerType {
    STREAM
}
