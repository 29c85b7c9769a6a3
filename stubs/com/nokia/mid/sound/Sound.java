/*
 * Stand-in for the handset's Nokia tone player com.nokia.mid.sound.Sound, which no registry
 * serves. It takes the tune and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }
}
