package com.tellelin;

/** Holds the Bluetooth helper that the stick screens share. */
public class Bj4 {
    public static Ke ke;
}
