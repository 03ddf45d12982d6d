/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is a
 * device, so this keeps the sound's data and lets the calls run.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * Plays nothing, unlike Nokia's Sound, which sounds its data.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
