/*
 * Tests MainPRG's rules one method at a time on a MIDlet that is made but never started. No game
 * thread runs, so each call's effect can be checked directly. The setup fills the road rows, the
 * cars and the goal as runGame would. place puts a car at a given sideways position, track
 * position and speed, with no sideways motion and no event under way.
 */
package selrilin;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of the road, the cars and the clock, on a game laid out as runGame lays it. */
public class MainPRGTest {
    MainPRG game;

    @Before
    public void layOut() {
        // The canvas comes from Phone.layout, already laid out for the device's screen, so methods
        // that reach the canvas find one.
        game = Phone.midlet();
        game.canvas = Phone.layout();
        for (int row = 0; row <= 20; row++) game.roadSegments[row] = new OffsetRange();
        // Car 1 is the player in every test below.
        for (int car = 1; car <= 13; car++) game.cars[car] = new GameState();
        game.goalDistance = 3000000;
        game.carTypeCount = 4;
    }

    /**
     * speedAccum holds the sideways position in these tests. A lastEventTime of 0 means no spin is
     * under way, which the collision test checks against.
     */
    void place(int car, long lane, long track, long speed) {
        game.cars[car].speedAccum = lane;
        game.cars[car].trackPosition = track;
        game.cars[car].speed = speed;
        game.cars[car].lateralSpeed = 0;
        game.cars[car].lastEventTime = 0;
    }

    @Test
    public void formatTimePadsEachFieldAndLetsMinutesGrow() {
        // 83456 reads as milliseconds: 1 minute, 23 seconds and 456 thousandths, shown as 45
        // hundredths. 6005000 is 100 minutes and 5 seconds, and the minutes field widens to three
        // digits instead of wrapping.
        assertEquals("01:23:45", game.formatTime(83456));
        assertEquals("100:05:00", game.formatTime(6005000));
    }

    @Test
    public void drawRoadShiftsTheRowsDownOncePerScrolledRow() {
        for (int row = 1; row <= 13; row++) game.roadSegments[row].minOffset = -row;
        game.segmentTimer = 100;
        // With segmentTimer 100, a nextSpawnTime of 4250 covers two rows of 2100 each, leaving 50.
        // So every row moves down two places: row 1's -1 ends in row 3, row 11's -11 ends in row
        // 13, and row 1 takes a fresh value, -201.
        game.cars[1].nextSpawnTime = 2 * 2100 + 50;
        game.drawRoad();
        assertEquals(50, game.cars[1].nextSpawnTime);
        assertEquals(-1, game.roadSegments[3].minOffset);
        assertEquals(-11, game.roadSegments[13].minOffset);
        assertEquals(-201, game.roadSegments[1].minOffset);
    }

    @Test
    public void roadEdgesRampTowardTheShapeAndStraightenNearTheGoal() {
        OffsetRange first = game.roadSegments[1];
        game.segmentTimer = 100;
        game.roadShape = 1;
        // Thirty calls with shape 1 ramp row 1 to edges of -6500 and 7000, with a default offset
        // of 4000.
        for (int row = 0; row < 30; row++) game.updateRoadSegments();
        assertEquals(-6500, first.minOffset);
        assertEquals(7000, first.maxOffset);
        assertEquals(4000, first.defaultOffset);

        // Within 50000 of the goal the shape resets to 0, and one call moves each of the three
        // values 100 toward zero.
        game.cars[1].trackPosition = game.goalDistance - 50000;
        game.updateRoadSegments();
        assertEquals(0, game.roadShape);
        assertEquals(-6400, first.minOffset);
        assertEquals(6900, first.maxOffset);
        assertEquals(3900, first.defaultOffset);
    }

    @Test
    public void aNarrowingEdgeWarnsOnlyInTheFirstRowsOfANewShape() {
        // With the timer equal to the period, a new shape is starting. Edges of -6000 and 5000
        // give warning 1, -5000 and 6000 give 2, and -6000 and 6000 give 3. At timer 45, three
        // quarters of the period, those same edges give no warning.
        game.segmentPeriod = 60;
        game.segmentTimer = 60;
        game.lastLeftEdge = -6000;
        game.lastRightEdge = 5000;
        game.updateRoadSegments();
        assertEquals(1, game.warningSide);
        game.lastLeftEdge = -5000;
        game.lastRightEdge = 6000;
        game.updateRoadSegments();
        assertEquals(2, game.warningSide);
        game.lastLeftEdge = -6000;
        game.updateRoadSegments();
        assertEquals(3, game.warningSide);
        game.segmentTimer = 45;
        game.updateRoadSegments();
        assertEquals(0, game.warningSide);
    }

    @Test
    public void theFuelCarRefillsUpToAFullTankAndMovesAway() {
        place(1, 0, 100000, 1000);
        game.cars[1].fuel = 400000;
        place(2, 500, 101000, 800);
        // Type 13 is the fuel car. Touching it raises the player's fuel from 400000 to 480000 and
        // moves the fuel car to 150000, 50000 ahead of the player; the player's speed stays the
        // same.
        game.cars[2].carType = 13;
        game.resolveCollision(1, 2, true);
        assertEquals(480000, game.cars[1].fuel);
        assertEquals(150000, game.cars[2].trackPosition);
        assertEquals(1000, game.cars[1].speed);
    }

    @Test
    public void aCollisionSwapsSpeedsPushesApartAndSpinsThePlayerAbove500() {
        place(1, 0, 100000, 400);
        // Cars 500 apart sideways and 1000 apart along the track touch and swap speeds. They end
        // at least 2000 apart sideways or 5000 apart along the track. The player's new speed, 300,
        // is not above 500, so no spin starts. In the second case the player gets 900 and spins:
        // lastEventTime turns negative and the sideways speed is cleared.
        place(2, 500, 101000, 300);
        game.resolveCollision(1, 2, true);
        assertEquals(300, game.cars[1].speed);
        assertEquals(400, game.cars[2].speed);
        assertTrue(Math.abs(game.cars[1].speedAccum - game.cars[2].speedAccum) >= 2000
                || Math.abs(game.cars[1].trackPosition - game.cars[2].trackPosition) >= 5000);
        assertEquals(0, game.cars[1].lastEventTime);

        place(1, 0, 100000, 300);
        place(2, 1500, 101000, 900);
        game.resolveCollision(1, 2, true);
        assertEquals(900, game.cars[1].speed);
        assertTrue(game.cars[1].lastEventTime < 0);
        assertEquals(0, game.cars[1].lateralSpeed);
    }

    @Test
    public void leavingTheRoadCrashesThePlayerForFuelThatGrowsWithTheStage() {
        GameState player = game.cars[1];
        // At stage index 2, a car at 6000 is off the road. It is put back to 5500, loses 30000
        // fuel for the crash plus 100 more, and gains one point of damage.
        game.stageIndex = 2;
        place(1, 6000, 0, 0);
        player.fuel = 480000;
        game.updateCar(1);
        assertEquals(5500, player.speedAccum);
        assertEquals(480000 - 100 - 30000, player.fuel);
        assertEquals(1, player.damage);
    }

    @Test
    public void aRivalLeftBehindRaisesTheRankDownToFirst() {
        // A type-6 rival 20000 behind the player is moved to 122000, 22000 ahead. Passing it
        // raises the player's rank, but two passes from rank 2 stop at 1, and the rank flash is
        // set to 20 ticks.
        game.cars[1].trackPosition = 100000;
        game.playerDistance = 100000;
        game.cars[1].rank = 2;
        for (int pass = 0; pass < 2; pass++) {
            game.cars[2].carType = 6;
            game.cars[2].trackPosition = 80000;
            game.updateCar(2);
            assertEquals(122000, game.cars[2].trackPosition);
        }
        assertEquals(1, game.cars[1].rank);
        assertEquals(20, game.rankFlashTicks);
    }

    @Test
    public void aFuelCarComesOncePerQuarterOfTheRace() {
        // 800000 is past a quarter of the 3000000 goal, so the first update turns car 2 into a
        // fuel car and counts one checkpoint. A second update at the same distance makes no fuel
        // car, and the count stays 1.
        game.cars[1].trackPosition = 800000;
        game.playerDistance = 800000;
        game.cars[2].carType = 2;
        game.cars[2].trackPosition = 700000;
        game.updateCar(2);
        assertEquals(13, game.cars[2].carType);
        assertEquals(1, game.checkpointCount);
        game.cars[2].trackPosition = 700000;
        game.updateCar(2);
        assertNotEquals(13, game.cars[2].carType);
        assertEquals(1, game.checkpointCount);
    }
}
