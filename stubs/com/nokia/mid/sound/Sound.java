// Stand-in for the Nokia UI API's Sound device, which no registry serves. It keeps the sound
// data and whether it is playing, and plays nothing. Only what the game calls is here.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        playing = false;
    }

    /**
     * Ignores the loop count and plays nothing, unlike the Nokia Sound, which plays the data.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
