/*
 * Checks RoadCanvas's rules for sound priority, looping, frame timing and glyph lookup on a
 * laid-out canvas with no game running. Two sounds are loaded, 4 with priority 40 and 7 with
 * priority 5, so the tests can set one against the other.
 */
package selrilin;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The canvas's rules for sounds, frames and glyphs. */
public class RoadCanvasTest {
    RoadCanvas canvas;

    @Before
    public void layOut() {
        canvas = Phone.layout();
        canvas.loadSound(4, "/sound/sbounce.wav");
        canvas.loadSound(7, "/sound/beat00.wav");
        canvas.soundPriority[4] = 40;
        canvas.soundPriority[7] = 5;
    }

    @Test
    public void aSoundPlaysUnlessOneOfHigherPriorityIsPlaying() {
        // The higher priority wins: 4 replaces 7, 7 is refused while 4 plays, and 4 may restart
        // itself. With sound off, playSound refuses and clears the playing sound.
        assertTrue(canvas.playSound(7, 100, 50, 50));
        assertTrue(canvas.playSound(4, 100, 50, 1));
        assertEquals(4, canvas.playingSound);
        assertFalse(canvas.playSound(7, 100, 50, 50));
        assertEquals(4, canvas.playingSound);
        assertTrue(canvas.playSound(4, 100, 50, 1));
        canvas.soundEnabled = false;
        assertFalse(canvas.playSound(4, 100, 50, 1));
        assertEquals(0, canvas.playingSound);
    }

    @Test
    public void aSoundWhosePlayKeepsFailingIsRefused() {
        final int[] plays = {0};
        // A sound whose play throws every time is tried twice and then refused, leaving nothing
        // marked as playing.
        canvas.sounds[4] = new com.nokia.mid.sound.Sound(new byte[0], 5) {
            public void play(int loop) {
                plays[0]++;
                throw new IllegalStateException("audio device busy");
            }
        };
        assertFalse(canvas.playSound(4, 100, 50, 1));
        assertEquals(0, canvas.playingSound);
        assertEquals(2, plays[0]);
    }

    @Test
    public void updateSoundPlaysTheLoopCountThenStops() {
        // Sound 7 plays with a count of 2. After the first 1000, loopCount is 1 and the time
        // remaining is back to the full length less 45. After the second 1000 the sound has ended,
        // playingSound is 0 and soundFinished[7] is 1.
        canvas.playSound(7, 100, 50, 2);
        long length = canvas.soundLength[7] - 45;
        canvas.updateSound(100);
        assertEquals(length - 1130, canvas.soundRemaining);
        canvas.updateSound(1000);
        assertEquals(1, canvas.loopCount);
        assertEquals(length, canvas.soundRemaining);
        assertEquals(7, canvas.playingSound);
        canvas.updateSound(1000);
        assertEquals(0, canvas.playingSound);
        assertEquals(1, canvas.soundFinished[7]);
    }

    @Test
    public void aLateFrameSkipsDrawingUntilItsDebtIsPaid() {
        // The frame began 100 ms ago against a limit of 55, so it is 45 over. The budget drops to
        // -45 or below and drawing is skipped. The next call, with 40, still leaves drawing off; a
        // call with 100 turns it back on with the budget at 0 or below.
        canvas.frameBudget = 0;
        canvas.frameStart = System.currentTimeMillis() - 100;
        canvas.limitFrame(55);
        assertFalse(canvas.drawEnabled);
        assertTrue(canvas.frameBudget <= -45);
        canvas.limitFrame(40);
        assertFalse(canvas.drawEnabled);
        canvas.limitFrame(100);
        assertTrue(canvas.drawEnabled);
        assertTrue(canvas.frameBudget <= 0);
    }

    @Test
    public void onlyLowercaseLettersDigitsAndSomeSignsHaveGlyphs() {
        // Lowercase letters map to 0–25, digits to 26–35, ':' to 36 and '*' to 40. An uppercase
        // letter is not folded to lowercase and gives 38.
        assertEquals(0, canvas.charToGlyphIndex('a'));
        assertEquals(25, canvas.charToGlyphIndex('z'));
        assertEquals(26, canvas.charToGlyphIndex('0'));
        assertEquals(35, canvas.charToGlyphIndex('9'));
        assertEquals(36, canvas.charToGlyphIndex(':'));
        assertEquals(40, canvas.charToGlyphIndex('*'));
        assertEquals(38, canvas.charToGlyphIndex('A'));
    }
}
