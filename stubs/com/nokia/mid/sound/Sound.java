/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no package registry serves.
 * It hands the sound's bytes to the host's MMAPI player (javax.microedition.media). Where the
 * host has no audio line, creating the player fails and the Sound stays silent instead of
 * throwing. Only the members the game calls are here.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    private Player player;

    /**
     * type is the Nokia format of data; the game passes WAV files only.
     */
    public Sound(byte[] data, int type) {
        try {
            // type is ignored and data is always read as WAV, while Nokia's Sound also takes tone
            // data by type.
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
        } catch (Exception ex) {
            // no audio line on this host: the sound stays silent
            player = null;
        }
    }

    /**
     * Plays the sound loop times from its start; 0 loops for ever.
     */
    public void play(int loop) {
        if (player == null) return;
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Exception ex) {
            // the host refused to play it: the sound stays silent
        }
    }

    public void stop() {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception ex) {
        }
    }

    public void release() {
        if (player != null) player.close();
        player = null;
    }
}
