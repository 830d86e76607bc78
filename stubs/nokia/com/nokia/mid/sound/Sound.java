// Stand-in for Nokia's sound API (com.nokia.mid.sound), which no registry
// serves: only the constructor that Setup.loadSound calls. It plays nothing.
package com.nokia.mid.sound;

public class Sound {

    /**
     * Ignores both arguments, unlike Nokia's Sound, which loads them for playing.
     */
    public Sound(byte[] data, int type) {
    }
}
