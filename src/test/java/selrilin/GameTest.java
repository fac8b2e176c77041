/*
 * Drives the whole MIDlet through Phone. Each test starts the game on its own thread, taps keys
 * into the canvas, and then waits for one of three things: a named screen loop on that thread's
 * stack, a change in a field of MainPRG or RoadCanvas, or a colour at a fixed point of the back
 * buffer. Most tests pass the first-start notice with toMenu and end with quit, which keeps
 * leaving screens until the thread dies. The record stores live in the emulator's in-memory store,
 * so the app code one start writes is read by a later start in the same run.
 */
package selrilin;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job of the game, run as MainPRG joins its parts. */
public class GameTest {
    /**
     * Colours compared with Phone.pixel, which masks off alpha, so each is written as 0xRRGGBB. A
     * check passes only when that exact colour is at the sampled point.
     */
    static final int MENU = 0xC8A028, GLYPH = 0xE6E6E6, DIALOG = 0xFFCC33, CODE_GLYPH = 0x1E1E78;

    /**
     * Opens the store without creating it, so this throws if the game has not made the store yet.
     * The count check fails if more than one record was added. With a single record, the next id
     * minus one is that record's id.
     */
    static String storedAppCode() throws Exception {
        RecordStore store = RecordStore.openRecordStore("PAC002", false);
        assertEquals(1, store.getNumRecords());
        String code = new String(store.getRecord(store.getNextRecordID() - 1));
        store.closeRecordStore();
        return code;
    }

    @Test
    public void startLoadsEverythingBehindTheLoadingBarAndReachesTheMenu() {
        // Loading runs behind the bar before the first-start notice, so once showAppCode is on the
        // stack every resource checked below must already be in place.
        Phone phone = Phone.start();
        phone.waitScreen("showAppCode");
        RoadCanvas canvas = phone.canvas();
        assertEquals(20, phone.game.loadProgress);
        // Only these sprite slots, the ranges 20–28 and 70–95, glyphs 0–40 and the listed sounds
        // are required; other slots may stay null.
        for (int slot : new int[]{1, 2, 10, 11, 12, 13, 14, 15, 16, 17, 19, 30, 31, 32, 33, 34}) {
            assertNotNull("sprite " + slot, canvas.sprites[slot]);
        }
        for (int slot = 20; slot <= 28; slot++) assertNotNull("spin sprite " + slot, canvas.sprites[slot]);
        for (int slot = 70; slot <= 95; slot++) assertNotNull("car sprite " + slot, canvas.sprites[slot]);
        for (int glyph = 0; glyph <= 40; glyph++) assertNotNull("glyph " + glyph, canvas.fontGlyphs[glyph]);
        for (int slot : new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10}) {
            assertNotNull("sound " + slot, canvas.sounds[slot]);
            assertTrue(canvas.soundLength[slot] > 0);
        }
        phone.toMenu();
        // The menu is recognised by two samples: the menu colour at (88,150), and the glyph colour
        // at (160,8), where the demo label is drawn.
        phone.waitFor(() -> phone.pixel(88, 150) == MENU && phone.pixel(160, 8) == GLYPH, "the menu with the demo label");
        phone.quit();
    }

    @Test
    public void firstStartStoresAnAppCodeThatLaterStartsKeep() throws Exception {
        // Deletes every record store so this start is a first start. listRecordStores gives null
        // rather than an empty array when no store exists, hence the fallback.
        for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(store);
        }
        Phone first = Phone.start();
        first.waitScreen("showAppCode");
        String code = storedAppCode();
        assertTrue(code, code.matches("002[0-9]{4}"));
        // The last digit is a check: the three digits after 002, plus 2, modulo 10. Subtracting
        // 3*'0' turns the three character codes into digit values. For 002123x the sum is 1+2+3+2
        // = 8, so x must be 8, giving 0021238.
        int check = (code.charAt(3) + code.charAt(4) + code.charAt(5) + 2 - 3 * '0') % 10;
        assertEquals(check, code.charAt(6) - '0');
        // The notice shows the code in the code glyph colour on the dialog colour; star then
        // leaves it for the menu.
        first.waitFor(() -> first.pixel(35, 60) == DIALOG && first.pixel(88, 110) == CODE_GLYPH, "the app code notice");
        first.tap(Canvas.KEY_STAR);
        first.waitScreen("runGame");
        first.quit();

        // A second start on the same store must reuse the stored code rather than write a new one,
        // and the store still holds exactly one record.
        Phone later = Phone.start();
        later.toMenu();
        assertEquals(code, storedAppCode());
        later.quit();
    }

    @Test
    public void nineTurnsTheSoundOffAndOnInTheMenuAndInARace() {
        Phone phone = Phone.start();
        phone.toMenu();
        RoadCanvas canvas = phone.canvas();
        // playingSound is 7 while the menu shows and 9 once a race has started; 0 means nothing is
        // playing.
        phone.waitFor(() -> canvas.playingSound == 7, "the menu music");
        // Key 9 flips soundEnabled within the tap, but the sound stops or restarts only on a later
        // frame, hence waitFor rather than a plain assert.
        phone.tap(Canvas.KEY_NUM9);
        assertFalse(canvas.soundEnabled);
        phone.waitFor(() -> canvas.playingSound == 0, "the music to stop");
        phone.tap(Canvas.KEY_NUM9);
        assertTrue(canvas.soundEnabled);
        phone.waitFor(() -> canvas.playingSound == 7, "the menu music again");

        phone.tap(Canvas.KEY_NUM0);
        phone.waitFor(() -> phone.game.raceStarted == 1, "the race");
        phone.waitFor(() -> canvas.playingSound == 9, "the engine");
        phone.tap(Canvas.KEY_NUM9);
        assertFalse(canvas.soundEnabled);
        phone.waitFor(() -> canvas.playingSound == 0, "the engine to stop");
        phone.tap(Canvas.KEY_NUM9);
        phone.waitFor(() -> canvas.playingSound == 9, "the engine again");
        phone.quit();
    }

    @Test
    public void aWrongRegistrationCodeIsRefusedAndTheGameStaysADemo() throws Exception {
        Phone phone = Phone.start();
        phone.toMenu();
        // System.out is swapped for a buffer so the codes the game prints can be checked. The
        // finally puts the real stream back even when a wait times out, so later tests print
        // normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Star in the menu opens registration, which first shows the app code again.
            phone.tap(Canvas.KEY_STAR);
            phone.waitScreen("verifyRegistration");
            phone.tap(Phone.FIRE); // closes the app code
            // The typed sequence is 1 2 3 # * 4 5 *. The assertions below expect it to yield box
            // code 12 and registration code 45, which the game rejects.
            for (int key : new int[]{Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_POUND, Canvas.KEY_STAR,
                    Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_STAR}) {
                phone.tap(key);
            }
            phone.waitFor(() -> printed.toString().contains("RegCode is"), "the registration code");
            phone.tap(Phone.FIRE); // closes the refusal
            phone.waitScreen("runGame");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("BoxCode is 12\n"));
        assertTrue(printed.toString(), printed.toString().contains("RegCode is 45\nWrong registration code!"));
        // A refused code leaves inGame false and adds nothing to the registration store, so the
        // menu keeps its demo label.
        assertFalse(phone.canvas().inGame);
        RecordStore registration = RecordStore.openRecordStore("PR002", false);
        assertEquals(0, registration.getNumRecords());
        registration.closeRecordStore();
        phone.waitFor(() -> phone.pixel(160, 8) == GLYPH, "the demo label");
        phone.quit();
    }

    @Test
    public void theCarSpeedsUpSteersAndFlashesWhileTheRoadScrollsAndFuelBurns() {
        Phone phone = Phone.start();
        phone.toMenu();
        phone.tap(Canvas.KEY_NUM0);
        phone.waitScreen("runRace");
        final MainPRG game = phone.game;
        final GameState car = game.cars[1];
        // Cars 2 to 6 are turned off so that no collision with a rival changes speed or position
        // during the checks.
        for (int rival = 2; rival <= 6; rival++) game.cars[rival].active = false; // no traffic in the way
        phone.waitFor(() -> game.raceStarted == 1, "the end of the intro");
        long distance = game.playerDistance, fuel = car.fuel;

        // Key 4 is held to gain speed while 6 and 5 are pressed. speedAccum serves as the sideways
        // position here: it rises with 6 and falls with 5, each time by more than 1000 from where
        // it stood.
        phone.press(Canvas.KEY_NUM4);
        phone.waitFor(() -> car.speed > 1000, "the speed");
        final long x = car.speedAccum;
        phone.press(Canvas.KEY_NUM6);
        phone.waitFor(() -> car.speedAccum > x + 1000, "the car to move right");
        phone.release(Canvas.KEY_NUM6);
        final long y = car.speedAccum;
        phone.press(Canvas.KEY_NUM5);
        phone.waitFor(() -> car.speedAccum < y - 1000, "the car to move left");
        phone.release(Canvas.KEY_NUM5);
        phone.release(Canvas.KEY_NUM4);
        // headlightFlash at -11 or below means the headlights are ready; tapping 7 lifts it back
        // above -11.
        phone.waitFor(() -> game.headlightFlash <= -11, "the headlights to be ready");
        phone.tap(Canvas.KEY_NUM7);
        assertTrue(game.headlightFlash > -11);

        // Distance and fuel are compared with the values taken at the end of the intro, so they
        // cover the whole drive.
        assertTrue(game.playerDistance > distance + 20000);
        assertTrue(car.fuel < fuel);
        phone.quit();
    }

    @Test
    public void poundFuelAndTheGoalEndTheRaceAndTheDemoStopsAfterStageOne() {
        Phone phone = Phone.start();
        phone.toMenu();
        final MainPRG game = phone.game;
        phone.tap(Canvas.KEY_NUM0);
        phone.waitScreen("runRace");
        // Pound during a race ends it with gameOver 1, and key 5 returns to the menu.
        phone.tap(Canvas.KEY_POUND);
        phone.waitScreen("runStageEnd");
        assertEquals(1, game.gameOver);
        phone.tap(Canvas.KEY_NUM5);
        phone.waitScreen("runGame");

        phone.tap(Canvas.KEY_NUM0);
        phone.waitFor(() -> game.raceStarted == 1, "the race");
        // Emptying the tank from the test thread ends the race only after more than 50 ticks of
        // running out; key 0 leaves that end screen.
        game.cars[1].fuel = 0;
        phone.waitScreen("runStageEnd");
        assertTrue(game.fuelOutTicks > 50);
        phone.tap(Canvas.KEY_NUM0);
        phone.waitScreen("runGame");

        phone.tap(Canvas.KEY_NUM0);
        phone.waitFor(() -> game.raceStarted == 1, "the race");
        // Putting the player 20000 short of the goal lets the race finish on its own:
        // stageFinished is set and gameOver stays 0. In the demo, key 5 after stage one leads to a
        // second end screen with gameOver 1 instead of stage two, and the level stays at 1.
        game.cars[1].trackPosition = game.goalDistance - 20000;
        phone.waitScreen("runStageEnd");
        assertTrue(game.cars[1].stageFinished);
        assertEquals(0, game.gameOver);
        phone.tap(Canvas.KEY_NUM5);
        phone.waitFor(() -> game.gameOver == 1, "the demo over screen");
        phone.waitScreen("runStageEnd");
        phone.tap(Canvas.KEY_NUM5);
        phone.waitScreen("runGame");
        assertEquals(1, game.level);
        phone.quit();
    }

    @Test
    public void pauseMutesTheSoundAndPoundResumesWithItRestored() {
        Phone phone = Phone.start();
        phone.toMenu();
        // pauseApp is called from the test thread while the game loop runs on its own. The loop
        // then shows showPause with sound muted, and pound restores the sound.
        phone.game.pauseApp();
        phone.waitScreen("showPause");
        assertFalse(phone.canvas().soundEnabled);
        phone.tap(Canvas.KEY_POUND);
        phone.waitScreen("runGame");
        assertTrue(phone.canvas().soundEnabled);
        phone.quit();
    }

    @Test
    public void poundInTheMenuFadesToWhiteAndDestroysTheMidlet() {
        Phone phone = Phone.start();
        phone.toMenu();
        phone.tap(Canvas.KEY_POUND);
        // Pound in the menu fades the screen and returns from startApp, which ends the thread.
        // failure stays null only if nothing was thrown, and the last frame left in the back
        // buffer is white.
        phone.waitFor(() -> !phone.thread.isAlive(), "the MIDlet to end");
        assertNull(phone.failure);
        assertEquals(0xFFFFFF, phone.pixel(88, 100));
    }
}
