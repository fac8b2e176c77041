/*
 * Runs a top-down road racing game as a MIDlet. startApp hands control to runGame, which loads
 * images, fonts and sounds behind a loading bar and then loops on a title menu. Pressing 0 enters
 * runStages, which sets up each stage's cars, weather and goal, runs runRace and shows runStageEnd
 * until the run ends. Each race frame draws the scrolling road rows, updates and draws the cars,
 * overlays tunnel darkness, weather and the HUD, resolves collisions and reads input, and every
 * loop waits on the canvas for a 55 ms frame. All methods share the cars array, where index 1 is
 * the player, and the roadSegments rows; positions go to the canvas in hundredths of a pixel, so
 * 8800 is the 88-pixel centre line.
 */
package selrilin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet {
    /**
     * Built in startApp from the canvas. Its isRegistered result is copied into canvas.inGame,
     * which decides between the full game and the demo that ends after the first finished stage in
     * runStages.
     */
    private RegistrationManager saveData;
    private Display display;
    public RoadCanvas canvas;
    /**
     * Counts startApp calls. Only the first builds the display and enters runGame; any later call,
     * such as a resume after pauseApp, just asks the running loop to show the pause screen.
     */
    public int startCount = 0;
    /**
     * Base slots in the canvas image table. imageBase 10 covers menu, HUD and effect images up to
     * slot 34, spriteBase 40 the per-stage road images up to 51, and carSpriteBase 70 the body and
     * shadow pairs of the 13 car types up to 95. Moving a base must keep these ranges apart, and
     * slots 1 and 2 below imageBase hold the sound icon and the loading picture.
     */
    int spriteBase, carSpriteBase, imageBase;
    /**
     * pauseRequested is polled once per frame by the menu, race and stage-end loops and is cleared
     * only by showPause. headlightsOn is recomputed each frame from headlightFlash, and nearEnd is
     * set while the player is within the last 30000 units of the goal. The three stage flags are
     * chosen from level in runStages.
     */
    boolean pauseRequested = false, headlightsOn = true, nearEnd = false,
            tunnelStage = false, rainStage = false, snowStage = false;
    /**
     * The horn key sets headlightFlash to 15, and it falls by 2 a frame while above -15, so from
     * 15 it runs 13, 11, ..., -13, -15 and stays there. The key works again only once the value is
     * below -10.
     */
    int tickCount = 0, headlightFlash = 0;
    /**
     * Sized 52, but initSnow fills only indices 1 to 50 and drawWeather moves just 1 to 25.
     */
    int[] snowX = new int[52],
            snowY = new int[52];
    /**
     * stageIndex runs 0 to 4 and picks the road image files. level counts finished stages from 0
     * to 14, gameOver is 1 once the run ends without a finish, and warningSide is 0 to 3.
     * checkpointCount and truckQuota are thresholds that updateCar uses when it respawns fuel cars
     * and rivals.
     */
    int trackOffset, loadBarMax = 0, loadProgress = 0, checkpointCount = 0, truckQuota = 0,
            stageIndex = 0, level = 0, gameOver = 0, fuelOutTicks = 0, rankFlashTicks = 0,
            warningSide, rivalCount, carTypeCount;
    /**
     * Placeholder until runStages sets it per level. It is a divisor in runStageEnd, drawHud and
     * the spawn thresholds, so it must stay nonzero.
     */
    long goalDistance = 200000 + 100000;
    /**
     * playerDistance is the camera position along the track, copied from the player each frame
     * except near the end. The three last* values are row 1's edges and centre when the current
     * road shape began, used for the side warning. segmentTimer counts the rows left in the shape,
     * and segmentPeriod keeps its starting length.
     */
    long playerDistance = 0, lastLeftEdge = 0, lastRightEdge = 0, lastCenter = 0, elapsedMs = 0,
            blinkTimer = 0, segmentTimer, segmentPeriod, roadShape;
    /**
     * blinkCounter wraps at 10 in the menu loops and at 5 in runRace, and it sets the blink rhythm
     * for texts and sprites. The two spawn timers count rows until the next roadside object on
     * each side. introTicks counts the 70 frames before raceStarted becomes 1 and the player can
     * drive.
     */
    int blinkCounter = 0, leftSpawnTimer = 0, rightSpawnTimer = 0, introTicks = 0, raceStarted = 0;
    /**
     * Rows of the scrolling road; indices 0 to 20 are allocated and 1 to 13 are used. Row 1 is the
     * newest and is drawn above the top of the screen, and drawRoad pushes each row one index down
     * the screen as the road scrolls. minOffset and maxOffset are the road edges and defaultOffset
     * its centre line, all relative to the 8800 centre.
     */
    OffsetRange[] roadSegments = new OffsetRange[30];
    /**
     * Index 1 is the player and indices 2 to 6 are the traffic cars. Indices 1 to 13 are allocated
     * in runGame, and each one's carType selects its sprites.
     */
    GameState[] cars = new GameState[50];

    public MainPRG() {
        // Only defaults are set here. Image slots, segments and cars are created later in runGame,
        // so the constructor does not touch the canvas.
        roadShape = 0;
        segmentTimer = 50;
        segmentPeriod = 0;
        warningSide = 0;
        spriteBase = 40;
        carSpriteBase = 70;
        imageBase = 10;
        carTypeCount = 0;
        rivalCount = 0;
    }

    @Override
    public void startApp() {
        // startApp runs again after every resume, so this count keeps the game from being built
        // twice.
        startCount++;
        if (startCount < 2) {
            display = Display.getDisplay(this);
            canvas = new RoadCanvas(this);
            saveData = new RegistrationManager(canvas, "002");
            // Any exception from setCurrent is ignored, and loading goes ahead.
            try {
                display.setCurrent(canvas);
                canvas.message = "";
            } catch (Exception e) {
            }
            // runGame holds this call for the life of the program and returns only after
            // notifyDestroyed.
            runGame();
        } else {
            pauseRequested = true;
        }
    }

    @Override
    public void pauseApp() {
        // Only sets a flag. The running loop sees it after its next frame and opens showPause.
        canvas.message = "pauseapp";
        pauseRequested = true;
        notifyPaused();
    }

    /**
     * Modal pause screen, entered from any loop when pauseRequested is set. Sound is muted while
     * it runs and restored afterwards. It returns only after # is pressed and released, then fades
     * to black and clears the flag.
     */
    public void showPause() {
        canvas.markFrameStart();
        boolean soundWasOn = canvas.soundEnabled;
        canvas.soundEnabled = false;
        int exitPause = 0;
        // Waits for # to be up first, so a # still held when the pause began does not end it at
        // once.
        canvas.waitKeyReleased(Canvas.KEY_POUND);
        while (exitPause == 0) {
            canvas.clearScreen();
            ++blinkCounter;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            // The menu picture is drawn bottom-aligned: its y is the space left above it in
            // pixels, times 100 for the canvas's hundredths.
            canvas.drawSprite(imageBase + 0, 0, (canvas.maxY - canvas.sprites[imageBase + 0].getHeight()) * 100);
            canvas.drawText("pause", 88, 100, 0xFFFFFF, true, canvas.backGraphics);

            if (canvas.keyStates[Canvas.KEY_POUND]) {
                exitPause = 1;
                canvas.waitKeyReleased(Canvas.KEY_POUND);
            }

            canvas.flushScreen();
            // Every loop paces itself at 55 ms a frame, and runRace's lap clock adds exactly 55 ms
            // per frame on that basis.
            canvas.limitFrame(55);

        }

        fadeScreen(0, 0, 0);
        canvas.markFrameStart();
        canvas.soundEnabled = soundWasOn;
        pauseRequested = false;
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    public void runGame() {
        int quit = 0;
        int i;
        // drawRoad copies row 12 into row 13, so at least indices 0 to 13 must exist before any
        // race.
        for (i = 0; i <= 20; ++i) {
            roadSegments[i] = new OffsetRange();
        }
        cars[0] = new GameState();
        canvas.initLayout();
        canvas.resetScreen();

        canvas.loadImage(2, "/pics/Acc/loading.gif");
        // Half the gap between game and screen height, in hundredths, less 1500. With both heights
        // equal it is -1500. updateCar subtracts it from every car's distanceTravelled, so the
        // player is then drawn 15 pixels lower.
        trackOffset = (canvas.gameHeight - canvas.screenHeight) * 50;
        if (trackOffset < 0) {
            trackOffset = 0;
        }
        trackOffset -= 30 * 50;
        // The twenty drawLoadingBar calls below match loadBarMax, so the bar is full at the last
        // one. Adding or removing steps changes how full the bar ends, and any extra calls are
        // clamped in drawLoadingBar.
        loadBarMax = 20;
        loadProgress = 0;
        drawLoadingBar();
        canvas.loadFont(1, "/fonts/font_01");

        drawLoadingBar();
        // Sound playback state is cleared before any sound is loaded.
        canvas.soundRemaining = 0;
        canvas.playingSound = 0;
        canvas.loopCount = 1;
        drawLoadingBar();
        canvas.loadSound(1, "/sound/crash1.wav");
        canvas.loadSound(2, "/sound/crash2.wav");
        drawLoadingBar();
        canvas.loadSound(3, "/sound/skid.wav");
        canvas.loadSound(4, "/sound/sbounce.wav");
        drawLoadingBar();
        canvas.loadSound(5, "/sound/horn.wav");
        canvas.loadSound(6, "/sound/turbo.wav");
        drawLoadingBar();
        canvas.loadSound(7, "/sound/beat00.wav");
        canvas.loadSound(9, "/sound/lo_engine.wav");
        canvas.loadSound(10, "/sound/hi_engine.wav");
        // Each loaded sound id gets a priority here; id 8 is neither loaded nor given one.
        canvas.soundPriority[1] = 20;
        canvas.soundPriority[2] = 25;
        canvas.soundPriority[3] = 15;
        canvas.soundPriority[4] = 40;
        canvas.soundPriority[5] = 30;
        canvas.soundPriority[6] = 10;
        canvas.soundPriority[7] = 5;
        canvas.soundPriority[9] = 5;
        canvas.soundPriority[10] = 5;
        // Seeds the warning comparison in updateRoadSegments with row 1's edges as they stand now.
        lastLeftEdge = roadSegments[1].minOffset;
        lastRightEdge = roadSegments[1].maxOffset;
        lastCenter = roadSegments[1].defaultOffset;
        // The value 13 here makes the loop below load sprites for every car type. runStages later
        // lowers it to 4 + level, which bounds the random types given to respawned traffic.
        carTypeCount = 13;
        rivalCount = 3;
        drawLoadingBar();
        canvas.loadImage(1, "/pics/Acc/sound.gif");
        canvas.loadImage(imageBase + 0, "/pics/Acc/menu_01.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 1, "/pics/Acc/CartR_01.gif");
        canvas.loadImage(imageBase + 2, "/pics/Acc/CartL_01.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 3, "/pics/Acc/CartS_01.gif");
        canvas.loadImage(imageBase + 4, "/pics/Acc/Distance.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 5, "/pics/Acc/kmh.gif");
        canvas.loadImage(imageBase + 6, "/pics/Acc/Fuel.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 7, "/pics/Acc/RoadSign.gif");
        // imageBase + 9 is the window drawn around the player in tunnel stages. imageBase + 10 is
        // the sprite shown while damage is between 1 and 9.
        canvas.loadImage(imageBase + 9, "/pics/Acc/fari.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 10, "/pics/cars/cars_01_crash.gif");
        // imageBase + 11 to + 18 are spin frames. updateCar picks 11 + speedLevel / 10 for one
        // spin direction and 18 - speedLevel / 10 for the other. speedLevel never stays above 70,
        // so the offset stays within 0 to 7.
        canvas.loadImage(imageBase + 11, "/pics/cars/cars_01_R30.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 12, "/pics/cars/cars_01_R60.gif");
        canvas.loadImage(imageBase + 13, "/pics/cars/cars_01_R120.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 14, "/pics/cars/cars_01_R150.gif");
        canvas.loadImage(imageBase + 15, "/pics/cars/cars_01_R210.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 16, "/pics/cars/cars_01_R245.gif");
        canvas.loadImage(imageBase + 17, "/pics/cars/cars_01_R300.gif");
        canvas.loadImage(imageBase + 18, "/pics/cars/cars_01_R330.gif");
        drawLoadingBar();
        // Rain drops and snow flakes used by drawWeather, then the headlight beam, the finish flag
        // and the stage-end picture.
        canvas.loadImage(imageBase + 20, "/pics/Acc/goccia.gif");
        canvas.loadImage(imageBase + 21, "/pics/Acc/fiocco.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 22, "/pics/Acc/fari2.gif");
        canvas.loadImage(imageBase + 23, "/pics/Acc/Flag.gif");
        drawLoadingBar();
        canvas.loadImage(imageBase + 24, "/pics/Acc/final.gif");
        drawLoadingBar();
        initSnow();
        // Car type i takes slot carSpriteBase + 2(i - 1) for its body and the next slot for its
        // shadow, so type 13 uses 94 and 95. Types below 10 get a leading zero in the file name,
        // so every name has two digits.
        for (i = 1; i <= carTypeCount; ++i) {
            cars[i] = new GameState();
            if (i < 10) {
                canvas.loadImage(carSpriteBase + 0 + 2 * (i - 1), "/pics/cars/cars_0" + i + ".gif");
                canvas.loadImage(carSpriteBase + 1 + 2 * (i - 1), "/pics/cars/cars_01_shw.gif");
            } else {
                canvas.loadImage(carSpriteBase + 0 + 2 * (i - 1), "/pics/cars/cars_" + i + ".gif");
                canvas.loadImage(carSpriteBase + 1 + 2 * (i - 1), "/pics/cars/cars_01_shw.gif");
            }
            cars[i].carType = i;
        }
        drawLoadingBar();
        // Unregistered copies are shown the application code before the menu appears.
        if (!saveData.isRegistered()) {
            saveData.showAppCode();
        }
        // When inGame is false, the menu offers registration and runStages ends the run after the
        // first finished stage.
        canvas.inGame = saveData.isRegistered();
        fadeScreen(0, 0, 0);
        canvas.markFrameStart();
        // Title menu loop. It runs until # is pressed, and each game session returns here.
        while (quit == 0) {
            canvas.clearScreen();
            ++blinkCounter;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            canvas.drawSprite(imageBase + 0, 0, (canvas.maxY - canvas.sprites[imageBase + 0].getHeight()) * 100);
            // blinkTimer cycles from 0 to 200. During the first 100 frames the blinking start
            // prompt shows, and during the rest the key list shows.
            ++blinkTimer;
            if (blinkTimer < 100) {
                if (blinkCounter > 5) {
                    canvas.drawText("press 0 to start", 88, 100, 0xFFFFFF, true, canvas.backGraphics);
                }
            } else {
                canvas.drawText("0", 38, 59, 0xFF0000, false, canvas.backGraphics);
                canvas.drawText("4", 38, 74, 0xFF0000, false, canvas.backGraphics);
                canvas.drawText("5", 38, 89, 0xFF0000, false, canvas.backGraphics);
                canvas.drawText("6", 38, 104, 0xFF0000, false, canvas.backGraphics);
                canvas.drawText("7", 38, 119, 0xFF0000, false, canvas.backGraphics);
                canvas.drawText("9", 38, 134, 0xFF0000, false, canvas.backGraphics);
                if (!canvas.inGame) {
                    canvas.drawText("*", 38, 149, 0xFF0000, false, canvas.backGraphics);
                }
                canvas.drawText("#", 38, 164, 0xFF0000, false, canvas.backGraphics);
                canvas.drawText("start", 58, 59, 0xFFFFFF, false, canvas.backGraphics);
                canvas.drawText("gas", 58, 74, 0xFFFFFF, false, canvas.backGraphics);
                canvas.drawText("left", 58, 89, 0xFFFFFF, false, canvas.backGraphics);
                canvas.drawText("right", 58, 104, 0xFFFFFF, false, canvas.backGraphics);
                canvas.drawText("headlights", 58, 119, 0xFFFFFF, false, canvas.backGraphics);
                canvas.drawText("sound on-off", 58, 134, 0xFFFFFF, false, canvas.backGraphics);
                // The registration line blinks and appears only while the copy is unregistered,
                // matching the star entry above.
                if ((blinkCounter > 5) & (!canvas.inGame)) {
                    canvas.drawText("registration", 58, 149, 0xFFFFFF, false, canvas.backGraphics);
                }
                canvas.drawText("exit", 58, 164, 0xFFFFFF, false, canvas.backGraphics);
            }
            if (blinkTimer > 200) {
                blinkTimer = 0;
            }

            // Registration can change inGame. All keys are then waited out and the frame timer
            // restarted before the menu draws again.
            if (canvas.keyStates[Canvas.KEY_STAR]) {
                canvas.waitKeyReleased(Canvas.KEY_STAR);
                saveData.verifyRegistration();
                canvas.inGame = saveData.isRegistered();
                canvas.waitAllKeysReleased();
                canvas.markFrameStart();
                canvas.drawEnabled = true;
            }
            if (canvas.keyStates[Canvas.KEY_NUM9]) {
                canvas.soundEnabled = !canvas.soundEnabled;
                canvas.waitKeyReleased(Canvas.KEY_NUM9);
            }
            // Starts a game. runStages returns only when the run is over, and the screen then
            // fades to black before the menu resumes.
            if (canvas.keyStates[Canvas.KEY_NUM0]) {
                canvas.playSound(4, 100, 50, 1);
                canvas.waitKeyReleased(Canvas.KEY_NUM0);
                runStages();
                fadeScreen(0, 0, 0);
                canvas.markFrameStart();
            }
            if (canvas.soundEnabled) {
                // Sound icon, drawn 5 pixels from the left and 17 pixels above maxY while sound is
                // on.
                canvas.drawSprite(1, 500, canvas.maxY * 100 - 1700);
            }

            // The music track, sound 7, is requested on every menu and stage-end frame. runRace
            // does not call startMusic and plays engine sounds instead.
            startMusic();
            canvas.flushScreen();
            canvas.limitFrame(55);
            if (pauseRequested) {
                showPause();
            }
            if (canvas.keyStates[Canvas.KEY_POUND]) {
                quit = 1;
                canvas.waitKeyReleased(Canvas.KEY_POUND);
            }
        }
        // A white wipe runs before the MIDlet tells the platform it is done.
        fadeScreen(255, 255, 255);
        notifyDestroyed();
    }

    /**
     * Formats a millisecond count as minutes, seconds and hundredths, each at least two digits.
     * For 83456 ms: minutes 1, remainder 23456, seconds 23, hundredths 45, giving "01:23:45".
     * Minutes above 99 simply print more digits.
     */
    public String formatTime(long timeMs) {
        long minutes = timeMs / 60000;
        long remainder = timeMs - minutes * 60000;
        long seconds = remainder / 1000;
        long hundredths = (remainder - seconds * 1000) / 10;

        String mmFinal;
        if (minutes < 10) {
            mmFinal = "0" + minutes;
        } else {
            mmFinal = "" + minutes;
        }
        String ssFinal;
        if (seconds < 10) {
            ssFinal = "0" + seconds;
        } else {
            ssFinal = "" + seconds;
        }
        String msFinal;
        if (hundredths < 10) {
            msFinal = "0" + hundredths;
        } else {
            msFinal = "" + hundredths;
        }
        return "" + mmFinal + ":" + ssFinal + ":" + msFinal;
    }

    /**
     * Result screen after a stage or at game end. The player's car sprite scrolls up over the
     * picture at one pixel a frame until it reaches a height set by the distance covered. After
     * that the flag appears, and after 10, 50 and 100 held frames the result line, the score and
     * the rank follow. It loops until 5 or 0 is pressed.
     */
    public void runStageEnd() {
        long holdTime = 0;
        int exitEnd = 0;
        // Target flag height in hundredths of a pixel, proportional to distance covered. At stage
        // 0 with trackPosition equal to goalDistance this is 20800 - 4000 = 16800.
        long scrollLimit = 20800 - 4000 * stageIndex - 4000 * cars[1].trackPosition / goalDistance;
        // Start height of the car sprite, in hundredths. It moves up 100 a frame toward
        // scrollLimit, so a full-distance run at stage 0 takes 4000 / 100 = 40 frames.
        long carScrollY = 20800 - 4000 * stageIndex;
        fadeScreen(0, 0, 0);
        canvas.markFrameStart();
        // Vertical shift of the picture in pixels: a fraction of the extra game height that
        // shrinks as stageIndex rises. With 28 pixels extra it is -14 at stage 0 and -2 at stage
        // 4. The car is drawn with the same shift.
        int scroll = -((canvas.gameHeight - canvas.screenHeight) * (5 - stageIndex)) / 10;
        while (exitEnd == 0) {
            canvas.clearScreen();
            canvas.drawSprite(imageBase + 24, 0, scroll * 100);
            canvas.drawSpriteCentered(carSpriteBase + 0, 8800, (int) carScrollY + 500 + scroll * 100);
            if (carScrollY > scrollLimit) {
                carScrollY -= 100;
            } else {
                ++holdTime;
                ++blinkCounter;
                if (blinkCounter > 10) {
                    blinkCounter = 0;
                }
                canvas.drawSpriteCentered(imageBase + 23, 8800, 10000);
                if (holdTime > 10) {
                    if (gameOver > 0) {
                        if (blinkCounter > 5) {
                            if (canvas.inGame) {
                                canvas.drawText("game over", 88, 60, 0xFF0000, true, canvas.backGraphics);
                            } else {
                                canvas.drawText("demo over", 88, 60, 0xFF0000, true, canvas.backGraphics);
                            }
                        }
                    } else {
                        canvas.drawText("lap: " + formatTime(elapsedMs), 88, 60, 0xFFFFFF, true, canvas.backGraphics);
                    }
                }
                if (holdTime > 50) {
                    canvas.drawText("score: " + cars[1].score, 88, 85, 0xFFFFFF, true, canvas.backGraphics);
                }
                if (holdTime > 100) {
                    // A finished stage shows a blinking rank and a failed run shows "final rank".
                    if (cars[1].stageFinished) {
                        if (blinkCounter > 5) {
                            canvas.drawText("rank:" + cars[1].rank, 88, 110, 0xFFFFFF, true, canvas.backGraphics);
                        }
                    } else {
                        canvas.drawText("final rank: " + cars[1].rank, 88, 110, 0xFFFFFF, true, canvas.backGraphics);
                    }
                }
            }
            startMusic();
            canvas.flushScreen();
            canvas.limitFrame(55);
            if (pauseRequested) {
                showPause();
            }
            // Either 5 or 0 ends the screen. Waiting for #, 5 and 0 to be up keeps the key from
            // also acting on the screen that follows.
            if (canvas.keyStates[Canvas.KEY_NUM5] | canvas.keyStates[Canvas.KEY_NUM0]) {
                exitEnd = 1;
                canvas.waitKeyReleased(Canvas.KEY_POUND);
                canvas.waitKeyReleased(Canvas.KEY_NUM5);
                canvas.waitKeyReleased(Canvas.KEY_NUM0);
            }
        }
    }

    /**
     * Straightens rows 1 to 12 to the default road, 5000 each side of centre with the centre line
     * at 2000, and clears all roadside objects. Row 13 is not reset; it only receives copies in
     * drawRoad.
     */
    public void resetSegments() {
        for (int i = 12; i > 0; --i) {
            roadSegments[i].minOffset = -5000;
            roadSegments[i].maxOffset = 5000;
            roadSegments[i].defaultOffset = 2000;
            roadSegments[i].currentValue = 0;
            roadSegments[i].deltaValue = 0;
            roadSegments[i].lastValue = 0;
            roadSegments[i].startValue = 0;
        }
    }

    /**
     * Runs a whole game. For each stage it loads that stage's road images, places the player and
     * five traffic cars, sets weather and goal from level, and runs one race. A run without a
     * finish ends the loop after one result screen. A finished stage shows its result and moves on
     * to the next level and stage; the run ends after level 14 or, when unregistered, after the
     * first finished stage. It always returns true.
     */
    public boolean runStages() {
        int exitStages = 0;
        gameOver = 0;
        fuelOutTicks = 0;
        stageIndex = 0;
        level = 0;
        // The player's rank starts at 30 and counts down as rivals are passed.
        cars[1].rank = 30;
        cars[1].score = 0;
        while (exitStages == 0) {
            // Image names are built from stageIndex, so stage 2 loads Road_21.gif, GrsR_21.gif and
            // so on. These slots are replaced at the start of every stage.
            canvas.loadImage(spriteBase + 0, "/pics/road/Road_" + stageIndex + "1.gif");
            canvas.loadImage(spriteBase + 1, "/pics/road/GrsR_" + stageIndex + "1.gif");
            canvas.loadImage(spriteBase + 2, "/pics/road/GrsL_" + stageIndex + "1.gif");
            canvas.loadImage(spriteBase + 10, "/pics/road/obj_" + stageIndex + "1.gif");
            canvas.loadImage(spriteBase + 11, "/pics/road/obj_" + stageIndex + "2.gif");
            // Cars 1 to 6 get fixed lateral starts of +2500 and -2500, staggered 6000 apart along
            // the track, with rising target speeds.
            resetCar(1);
            cars[1].speedAccum = 2500;
            cars[1].trackPosition = 0;
            cars[1].targetSpeed = 2600;
            // The player's car type is 1; rival types 6 are set on the next cars.
            cars[1].carType = 1;
            cars[1].active = true;
            resetCar(2);
            cars[2].speedAccum = -2500;
            cars[2].trackPosition = 0;
            cars[2].targetSpeed = 2800;
            // Type 6 marks a rival that changes rank when passed or overtaken; updateCar checks
            // carType == 6.
            cars[2].carType = 6;
            cars[2].active = true;
            resetCar(3);
            cars[3].speedAccum = 2500;
            cars[3].trackPosition = 6000;
            cars[3].targetSpeed = 2800;
            cars[3].carType = 6;
            cars[3].active = true;
            resetCar(4);
            cars[4].speedAccum = -2500;
            cars[4].trackPosition = 6000;
            cars[4].targetSpeed = 2900;
            cars[4].carType = 6;
            cars[4].active = true;
            resetCar(5);
            cars[5].speedAccum = 2500;
            cars[5].trackPosition = 12000;
            cars[5].targetSpeed = 2900;
            cars[5].carType = 6;
            cars[5].active = true;
            resetCar(6);
            cars[6].speedAccum = -2500;
            cars[6].trackPosition = 12000;
            cars[6].targetSpeed = 3000;
            cars[6].carType = 6;
            cars[6].active = true;
            // A fresh 70-frame intro precedes each race. During it the player cannot drive and the
            // lap timer does not run.
            introTicks = 0;
            raceStarted = 0;
            checkpointCount = 0;
            // With truckQuota 5, a respawned car becomes a rival only once the player has passed
            // 6/7 of goalDistance. Each rival that escapes 23000 ahead lowers that mark by a
            // seventh, and each rival spawned raises it again. With a goal of 3000000 the first
            // mark is 2571428.
            truckQuota = 5;
            // The rank is flashed on the HUD for 20 counted frames at the start.
            rankFlashTicks = 20;
            // Respawned traffic draws its type from a range bounded by this value, so later levels
            // show more kinds of car. 13 is both the cap and the highest type.
            carTypeCount = 4 + level;
            if (carTypeCount > 13) {
                carTypeCount = 13;
            }
            // A respawned car stays active only if its index is at most rivalCount. With 3, only
            // cars 2 and 3 come back, and cars 4 to 6 drop out at their first respawn. The cap at
            // 6 matches the traffic indices.
            rivalCount = 3;
            if (rivalCount > 6) {
                rivalCount = 6;
            }
            // Snow falls on levels 3 and 13, tunnel darkness covers levels 4, 7 and 11, and rain
            // falls on 2, 5 and 14. The tunnel flag also moves the player's update into drawScene.
            snowStage = (level == 3) | (level == 13);
            tunnelStage = (level == 4) | (level == 7) | (level == 11);
            rainStage = (level == 2) | (level == 5) | (level == 14);
            // The goal grows by 100000 per level: 3000000 at level 0 and 4400000 at level 14.
            goalDistance = 30 * 100000 + level * 100000;
            nearEnd = false;
            resetSegments();
            runRace();
            if (gameOver > 0) // race ended without finishing the stage
            {
                runStageEnd();
                exitStages = 1;
            }
            if (cars[1].stageFinished) // stage completed
            {
                runStageEnd();
                // The finished stage's result is shown before level rises. If the run ends here, a
                // second result screen follows with gameOver set, showing the game-over or
                // demo-over line.
                ++level;
                if ((level > 14) | (!canvas.inGame)) // past the last level, or demo version
                {
                    gameOver = 1;
                    runStageEnd();
                    exitStages = 1;
                }
                // Road graphics cycle through five stages. Each time they wrap, the player's rank
                // starts again from 30.
                ++stageIndex;
                if (stageIndex > 4) {
                    stageIndex = 0;
                    cars[1].rank = 30;
                }
            }
        }
        return true;
    }

    /**
     * Clears per-race motion state. Callers then set position, lane and target speed, because
     * trackPosition 50000 and carType 1 here are only defaults.
     */
    public void resetCar(int i) {
        cars[i].speedAccum = 0;
        cars[i].distanceTravelled = 0;
        cars[i].speed = 0;
        cars[i].lateralSpeed = 0;
        cars[i].trackPosition = 50000;
        cars[i].coinCount = 0;
        cars[i].level = 0;
        cars[i].carType = 1;
        // 480000 is full fuel, and the HUD bar draws it divided by
        // 10000, which is 48 pixels.
        cars[i].fuel = 480000;
        cars[i].damage = 0;
        cars[i].shieldLevel = 0;
        // A zero spin direction lets the car drive normally. Any other value puts it in the spin
        // handled by updateCar and handleInput.
        cars[i].lastEventTime = 0;
        cars[i].speedLevel = 0;
        cars[i].stageFinished = false;
        cars[i].active = true;
    }

    /**
     * Builds the new row 1 each time the road scrolls one row. A random road shape holds for 55 or
     * more rows, and each edge and the centre line creep 100 per row toward that shape's targets.
     * Roadside objects are placed on each side after a random count of rows. The method also sets
     * warningSide for drawSideWarning.
     */
    public void updateRoadSegments() {
        long targetLeft = 0, targetRight = 0, targetCenter = 0;
        segmentTimer--;
        warningSide = 0;
        // Applies only in the first 15 rows of a shape. A side whose edge has moved inward since
        // the shape began raises a warning: 1 for the left, 2 for the right and 3 for both. For
        // example, a left edge that was -5000 and is now -4800 gives 1.
        if (segmentTimer > segmentPeriod - 15) {
            if (lastLeftEdge < roadSegments[1].minOffset) {
                warningSide = 1;
            }
            if (lastRightEdge > roadSegments[1].maxOffset) {
                warningSide = 2;
            }
            if ((lastLeftEdge < roadSegments[1].minOffset) & (lastRightEdge > roadSegments[1].maxOffset)) {
                warningSide = 3;
            }
        }
        // Picks the next shape and its length, and records the current edges as the reference for
        // the warning.
        if (segmentTimer <= 0) {
            lastLeftEdge = roadSegments[1].minOffset;
            lastRightEdge = roadSegments[1].maxOffset;
            lastCenter = roadSegments[1].defaultOffset;
            roadShape = canvas.randomScaled(5);
            segmentTimer = 55 + canvas.randomScaled(25);
            segmentPeriod = segmentTimer;
        }
        // The last 100000 units before the goal always return to the plain shape.
        if (cars[1].trackPosition > goalDistance - 100000) {
            roadShape = 0;
        }
        // Targets for the left edge, right edge and centre line of each shape: 0 is plain, 1 and 2
        // are wider on one side, and 3 and 4 are narrowed from the left or the right.
        if (roadShape == 0) {
            targetLeft = -5000;
            targetRight = 5000;
            targetCenter = 2000;
        }
        if (roadShape == 1) {
            targetLeft = -6500;
            targetRight = 7000;
            targetCenter = 4000;
        }
        if (roadShape == 2) {
            targetLeft = -7000;
            targetRight = 6500;
            targetCenter = 3500;
        }
        if (roadShape == 3) {
            targetLeft = -1500;
            targetRight = 5000;
            targetCenter = 2000;
        }
        if (roadShape == 4) {
            targetLeft = -5000;
            targetRight = 1500;
            targetCenter = -1500;
        }
        // signum moves each value one step of 100 per row, so narrowing the left edge from -5000
        // to -1500 takes 35 rows.
        roadSegments[1].minOffset += canvas.signum(targetLeft - roadSegments[1].minOffset) * 100;
        roadSegments[1].maxOffset += canvas.signum(targetRight - roadSegments[1].maxOffset) * 100;
        roadSegments[1].defaultOffset += canvas.signum(targetCenter - roadSegments[1].defaultOffset) * 100;
        // lastValue is the left object and startValue the right one. Zero means none, and a
        // nonzero value selects sprite spriteBase + 9 + value in drawScene. Each side then waits a
        // random number of rows plus 2 before its next draw.
        roadSegments[1].lastValue = 0;
        if (leftSpawnTimer <= 0) {
            roadSegments[1].lastValue = canvas.randomScaled(3);
            leftSpawnTimer = (int) canvas.randomScaled(3) + 2;
        } else {
            leftSpawnTimer--;
        }
        roadSegments[1].startValue = 0;
        if (rightSpawnTimer <= 0) {
            roadSegments[1].startValue = canvas.randomScaled(3);
            rightSpawnTimer = (int) canvas.randomScaled(3) + 2;
        } else {
            rightSpawnTimer--;
        }
        // Copies of the edges kept for drawScene, which places right objects beyond currentValue
        // and left ones before deltaValue.
        roadSegments[1].currentValue = roadSegments[1].maxOffset;
        roadSegments[1].deltaValue = roadSegments[1].minOffset;
    }

    /**
     * Blinks the warning sprite imageBase + warningSide near the top centre. With the race
     * blinkCounter running 0 to 5, it shows on 3 of every 6 frames.
     */
    public void drawSideWarning() {
        if ((warningSide != 0) & (blinkCounter > 2)) {
            canvas.drawSpriteCentered(imageBase + warningSide, 8800, canvas.minY + 7000);
        }
    }

    /**
     * Scatters the 50 flakes over the 176 by 208 pixel field.
     */
    public void initSnow() {
        for (int i = 1; i <= 50; ++i) {
            snowX[i] = (int) canvas.randomScaled(176);
            snowY[i] = (int) canvas.randomScaled(208);
        }
    }

    /**
     * Rain is a fresh set of random drops each frame. Snow moves the first 25 stored flakes and
     * wraps them back to 0 when they pass the right or bottom edge.
     */
    public void drawWeather() {
        int i;
        if (rainStage) {
            for (i = 1; i <= 25; ++i) {
                canvas.drawSpriteCentered(imageBase + 20, (int) canvas.randomScaled(176) * 100, (int) canvas.randomScaled(208) * 100);
            }
        }
        if (snowStage) {
            for (i = 1; i <= 25; ++i) {
                snowX[i] += (int) canvas.randomScaled(3);
                // Flakes fall faster as the player's speed rises, at 1 pixel per 100
                // speed units.
                snowY[i] += (int) canvas.randomScaled(3) + (int) cars[1].speed / 100;
                if (snowX[i] > 176) {
                    snowX[i] = 0;
                }
                if (snowY[i] > 208) {
                    snowY[i] = 0;
                }
                canvas.drawSpriteCentered(imageBase + 21, snowX[i] * 100, snowY[i] * 100);
            }
        }
    }

    /**
     * Draws roadside objects on rows 1 to 12 just outside the road edges, using the same row
     * height as drawRoad. In tunnel stages it then blacks out everything except a window around
     * the player, or the whole screen while the player's spin counter is at 5 or more. Only then
     * does it update and draw the player, so the car stays visible above the darkness.
     */
    public void drawScene() {
        int i = 0;
        for (i = 1; i <= 12; ++i) {
            if (roadSegments[i].lastValue != 0) {
                int spriteId = spriteBase + 9 + (int) roadSegments[i].lastValue;
                // getWidth times 50 is half the sprite width in hundredths. Subtracting it moves
                // the centred sprite so that its inner side sits on the road edge.
                canvas.drawSpriteCentered(spriteId, 8800 + (int) roadSegments[i].deltaValue - canvas.sprites[spriteId].getWidth() * 50, (i - 3) * 2100 + (int) cars[1].nextSpawnTime);
            }
            if (roadSegments[i].startValue != 0) {
                int spriteId = spriteBase + 9 + (int) roadSegments[i].startValue;
                canvas.drawSpriteCentered(spriteId, 8800 + (int) roadSegments[i].currentValue + canvas.sprites[spriteId].getWidth() * 50, (i - 3) * 2100 + (int) cars[1].nextSpawnTime);
            }
        }
        if (tunnelStage) {
            if (cars[1].speedLevel < 5) {
                // Window bounds in pixels around the headlight sprite, which is centred on the
                // player but 92 pixels above where updateCar draws the car. Four rectangles then
                // cover the screen outside the window.
                int left = (int) (cars[1].speedAccum + 8800) / 100 - canvas.sprites[imageBase + 9].getWidth() / 2;
                int top = (int) (cars[1].distanceTravelled + 7800) / 100 - canvas.sprites[imageBase + 9].getHeight() / 2;
                int right = (int) (cars[1].speedAccum + 8800) / 100 + canvas.sprites[imageBase + 9].getWidth() / 2;
                int bottom = (int) (cars[1].distanceTravelled + 7800) / 100 + canvas.sprites[imageBase + 9].getHeight() / 2;
                canvas.drawSpriteCentered(imageBase + 9, (int) (cars[1].speedAccum + 8800), (int) (cars[1].distanceTravelled + 7800));
                canvas.fillRect(0, 0, 176, top, 0, 0, 0);
                canvas.fillRect(0, bottom, 176, 208 - bottom, 0, 0, 0);
                canvas.fillRect(0, top, left, bottom - top, 0, 0, 0);
                canvas.fillRect(right, top, 176 - right, bottom - top, 0, 0, 0);
            } else {
                canvas.fillRect(0, 0, 176, 208, 0, 0, 0);
            }
            // updateCars skips the player in tunnel stages, so this is its only update there.
            updateCar(1);
        }
    }

    /**
     * headlightsOn reflects the value before this frame's decrement, so it stays true for the
     * frame in which headlightFlash drops to -1. The beam sprite flickers: from 15 it shows at 13,
     * 11, 3 and 1 and hides at 9, 7 and 5. It is not drawn at all while the player spins at
     * speedLevel 5 or more.
     */
    public void updateHeadlights() {
        headlightsOn = headlightFlash > 0;
        if (headlightFlash > -15) {
            headlightFlash -= 2;
        }
        if (headlightsOn) {
            int lightFlicker = (headlightFlash > 10 ? 1 : 0) & (headlightFlash < 15 ? 1 : 0) | (headlightFlash > 0 ? 1 : 0) & (headlightFlash < 5 ? 1 : 0);
            if (((cars[1].speedLevel < 5 ? 1 : 0) & lightFlicker) != 0) {
                canvas.drawSpriteCentered(imageBase + 22, (int) (cars[1].speedAccum + 8800), (int) (cars[1].distanceTravelled + 9300));
            }
        }
    }

    /**
     * The player's nextSpawnTime is the scroll within the current row, from 0 to 2100. Whenever it
     * passes 2100, the rows move one index down the screen and updateRoadSegments builds a new row
     * 1; the while loop handles several rows in one frame at high speed. Each row is then drawn at
     * y (row - 3) times 2100 plus the scroll, so row 1 starts 42 pixels above the screen.
     */
    public void drawRoad() {
        int row = 0;

        while (cars[1].nextSpawnTime > 2100) {
            cars[1].nextSpawnTime -= 2100;
            // Copies from the bottom up, so every row is read before it is overwritten; row 12
            // lands in 13.
            for (row = 12; row > 0; --row) {
                roadSegments[row + 1].minOffset = roadSegments[row].minOffset;
                roadSegments[row + 1].maxOffset = roadSegments[row].maxOffset;
                roadSegments[row + 1].defaultOffset = roadSegments[row].defaultOffset;
                roadSegments[row + 1].currentValue = roadSegments[row].currentValue;
                roadSegments[row + 1].deltaValue = roadSegments[row].deltaValue;
                roadSegments[row + 1].lastValue = roadSegments[row].lastValue;
                roadSegments[row + 1].startValue = roadSegments[row].startValue;
            }
            updateRoadSegments();
        }

        for (row = 1; row <= 12; row++) {
            // Five road tiles 3800 apart span each row from its centre line, with grass drawn
            // outside both edges.
            canvas.drawSprite(spriteBase + 0, -2600 + (int) (roadSegments[row].defaultOffset + 0), (row - 3) * 2100 + (int) cars[1].nextSpawnTime);
            canvas.drawSprite(spriteBase + 0, -2600 + (int) (roadSegments[row].defaultOffset + 3800), (row - 3) * 2100 + (int) cars[1].nextSpawnTime);
            canvas.drawSprite(spriteBase + 0, -2600 + (int) (roadSegments[row].defaultOffset + 7600), (row - 3) * 2100 + (int) cars[1].nextSpawnTime);
            canvas.drawSprite(spriteBase + 0, -2600 + (int) (roadSegments[row].defaultOffset + 11400), (row - 3) * 2100 + (int) cars[1].nextSpawnTime);
            canvas.drawSprite(spriteBase + 0, -2600 + (int) (roadSegments[row].defaultOffset + 15200), (row - 3) * 2100 + (int) cars[1].nextSpawnTime);
            canvas.drawSprite(spriteBase + 1, 8800 + (int) roadSegments[row].maxOffset, (row - 3) * 2100 + (int) cars[1].nextSpawnTime);
            canvas.drawSprite(spriteBase + 2, -800 + (int) roadSegments[row].minOffset, (row - 3) * 2100 + (int) cars[1].nextSpawnTime);
        }
    }

    public void reduceFuel(int carIndex, int dmg) {
        // Fuel may go negative, and updateCar ends the race once it
        // is no longer positive.
        cars[carIndex].fuel -= dmg;
    }

    /**
     * Checks whether an active traffic car sits within 5000 units to the right and within 6000
     * along the track. speedAccum is the lateral position.
     */
    public boolean isCarAhead(int carIndex) {
        int otherCar;
        // Only traffic indices 2 to 6 are checked, so the player is never counted.
        for (otherCar = 2; otherCar <= 6; ++otherCar) {
            if ((otherCar != carIndex) & (cars[otherCar].active)) {
                if ((cars[otherCar].speedAccum > cars[carIndex].speedAccum) & (cars[otherCar].speedAccum < cars[carIndex].speedAccum + 5000)) {
                    if ((cars[otherCar].trackPosition > cars[carIndex].trackPosition - 6000) & (cars[otherCar].trackPosition < cars[carIndex].trackPosition + 6000)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mirror of isCarAhead on the other side: it looks for an active traffic car up to 5000 to the
     * left and within 6000 along the track.
     */
    public boolean isCarBehind(int carIndex) {
        int otherCar;
        for (otherCar = 2; otherCar <= 6; ++otherCar) {
            if ((otherCar != carIndex) & (cars[otherCar].active)) {
                if ((cars[otherCar].speedAccum < cars[carIndex].speedAccum) & (cars[otherCar].speedAccum > cars[carIndex].speedAccum - 5000)) {
                    if ((cars[otherCar].trackPosition > cars[carIndex].trackPosition - 6000) & (cars[otherCar].trackPosition < cars[carIndex].trackPosition + 6000)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Updates one car for one frame and draws it. speedAccum is the lateral position and
     * lastEventTime the spin direction.
     */
    public void updateCar(int i) {
        // segment is the row under the car: 11 plus one row per 2000 of distanceTravelled, so a
        // car at -4000 is on row 9. The edge checks use it only for rows 1 to 11.
        long segment = 0;
        if (cars[i].speed < 0) {
            cars[i].speed = 0;
        }
        cars[i].previousTrackPosition = cars[i].trackPosition;
        cars[i].previousDistanceTravelled = cars[i].distanceTravelled;
        cars[i].previousSpeedAccum = cars[i].speedAccum;

        // Screen offset from the camera. Cars ahead of the camera get negative values and are
        // drawn higher, since drawing adds 17000.
        cars[i].distanceTravelled = playerDistance - cars[i].trackPosition - trackOffset;
        segment = 11 + cars[i].distanceTravelled / 2000;
        if (raceStarted > 0) {
            // Score grows with the square of speed: at speed 3000 a car gains 9000000 / 50000 =
            // 180 a frame.
            cars[i].score += cars[i].speed * cars[i].speed / 50000;
            cars[i].trackPosition += cars[i].speed;
            nearEnd = false;
            // Within the last 30000 units the road stops scrolling and playerDistance stops
            // following, so the player drives up the screen to the finish. nearEnd is set while
            // traffic is updated, before updateCars reaches the player, and handleInput treats it
            // as held gas.
            if (cars[1].trackPosition < goalDistance - 30000) {
                cars[i].nextSpawnTime += cars[i].speed;
            } else {
                nearEnd = true;
            }
            // Headlights make a car directly ahead (within 1100 laterally and 9000 in front)
            // swerve once, toward whichever side has room. If that side is blocked it speeds up by
            // 600 instead. swerved marks that the swerve was already used.
            if ((headlightsOn) & (!cars[i].swerved)) {
                if ((cars[i].speedAccum > cars[1].speedAccum - 1100) & (cars[i].speedAccum < cars[1].speedAccum + 1100) & (cars[i].distanceTravelled < cars[1].distanceTravelled)) {
                    if ((cars[i].distanceTravelled > cars[1].distanceTravelled - 9000) & (segment > 0) & (segment < 12)) {
                        cars[i].swerved = true;
                        if (cars[i].speedAccum < roadSegments[(int) segment].maxOffset - 3000) {
                            cars[i].lateralSpeed = 800;
                        } else {
                            cars[i].lateralSpeed = -800;
                        }
                        if ((cars[i].lateralSpeed > 0) & (isCarAhead(i))) {
                            cars[i].targetSpeed += 600;
                            cars[i].lateralSpeed = 0;
                        }
                        if ((cars[i].lateralSpeed < 0) & (isCarBehind(i))) {
                            cars[i].targetSpeed += 600;
                            cars[i].lateralSpeed = 0;
                        }
                    }
                }
            }
            // The lateral move is the steering speed plus the spin offset left by a collision.
            cars[i].speedAccum = cars[i].speedAccum + cars[i].lateralSpeed + cars[i].lastEventTime;
            if (i != 1) {
                // Traffic eases toward its target speed by a twentieth of the gap
                // each frame.
                cars[i].speed += (cars[i].targetSpeed - cars[i].speed) / 20;
            }
        }
        // For the player only: the camera follows it, it loses a twentieth of its speed each frame
        // when not spinning, and fuel burns at speed / 5 + 100 per frame. At speed 3000 that is
        // 700, so a full tank of 480000 lasts about 685 frames. Once fuel is not positive,
        // gameOver becomes 1 and drawHud starts counting toward runRace's exit.
        if (i == 1) {
            if (!nearEnd) {
                playerDistance = cars[1].trackPosition;
            }
            if (cars[i].lastEventTime == 0) {
                cars[i].speed -= cars[i].speed / 20;
            }
            if (cars[i].fuel > 0) {
                reduceFuel(i, (int) cars[i].speed / 5 + 100);
            } else {
                gameOver = 1;
            }
        }

        // Traffic within 1000 of the right edge is steered left in proportion to how close it is.
        // With the edge at 5000 and the car at 4500, lateralSpeed becomes -(4500 + 4000 - 5000) /
        // 10 = -350. The left edge is handled the same way further down.
        if ((segment > 0) & (segment < 12)) {
            if ((cars[i].speedAccum > roadSegments[(int) segment].maxOffset - 1000) & (i != 1)) {
                cars[i].lateralSpeed = -(cars[i].speedAccum + 4000 - roadSegments[(int) segment].maxOffset) / 10;
            }
            // Off the road, a car loses a tenth of its speed per frame and, above speed 500, gets
            // random lateral jitter. More than 500 past the edge it is held there. The player also
            // bounces back, loses 20000 + 5000 * stageIndex fuel, takes damage 1 and plays the
            // crash sound.
            if (cars[i].speedAccum > roadSegments[(int) segment].maxOffset) {
                cars[i].speed -= cars[i].speed / 10;
                if (cars[i].speed > 500) {
                    cars[i].lateralSpeed += canvas.randomScaled(300) - 100;
                }
                if (cars[i].speedAccum > roadSegments[(int) segment].maxOffset + 500) {
                    cars[i].speedAccum = roadSegments[(int) segment].maxOffset + 500;
                    if (i == 1) {
                        cars[i].lateralSpeed = -cars[i].lateralSpeed;
                        reduceFuel(i, 5000 * stageIndex + 20000);
                        cars[i].damage = 1;
                        canvas.playSound(1, 100, 50, 1);
                    }
                }
            }
            if (cars[i].speedAccum < roadSegments[(int) segment].minOffset + 1000) {
                if (i != 1) {
                    cars[i].lateralSpeed = (roadSegments[(int) segment].minOffset - (cars[i].speedAccum - 4000)) / 10;
                }
            }
            if (cars[i].speedAccum < roadSegments[(int) segment].minOffset) {
                cars[i].speed -= cars[i].speed / 10;
                if (cars[i].speed > 500) {
                    cars[i].lateralSpeed += canvas.randomScaled(300) - 100;
                }
                if (cars[i].speedAccum < roadSegments[(int) segment].minOffset - 500) {
                    cars[i].speedAccum = roadSegments[(int) segment].minOffset - 500;
                    if (i == 1) {
                        cars[i].lateralSpeed = -cars[i].lateralSpeed;
                        reduceFuel(i, 5000 * stageIndex + 20000);
                        cars[i].damage = 1;
                        canvas.playSound(1, 100, 50, 1);
                    }
                }
            }
            // Damage runs as a timed sequence counted in shieldLevel. Spin is cancelled and speed
            // and steering halve every frame. After 40 frames damage becomes 10 and the car is
            // held at row 1's centre line minus 2000, and after 70 frames damage clears.
            // handleInput ignores the player's keys until damage is 0 again.
            if (cars[i].damage > 0) {
                cars[i].lastEventTime = 0;
                cars[i].speedLevel = 0;
                ++cars[i].shieldLevel;
                cars[i].lateralSpeed -= cars[i].lateralSpeed / 2;
                cars[i].speed -= cars[i].speed / 2;
                if (cars[i].shieldLevel > 40) {
                    cars[i].damage = 10;
                    cars[i].speedAccum = roadSegments[1].defaultOffset - 2000;
                }
                if (cars[i].shieldLevel > 70) {
                    cars[i].damage = 0;
                    cars[i].shieldLevel = 0;
                }
            }
        }
        // Steering decays by half every frame, so a key press gives a short sideways push rather
        // than a constant drift.
        cars[i].lateralSpeed -= cars[i].lateralSpeed / 2;
        if (i != 1) {
            // Traffic more than 23000 ahead of or 10000 behind the player is recycled as a new car
            // 22000 ahead. A rival that escaped ahead lowers truckQuota. A rival left behind
            // improves the player's rank by one, down to 1, with a sound and a rank flash.
            if ((cars[i].trackPosition > cars[1].trackPosition + 23000) | (cars[i].trackPosition < cars[1].trackPosition - 10000)) {
                if ((cars[i].trackPosition > cars[1].trackPosition + 23000) & (cars[i].carType == 6)) {
                    --truckQuota;
                }
                if ((cars[i].trackPosition < cars[1].trackPosition - 10000) & (cars[i].carType == 6)) {
                    canvas.playSound(6, 100, 50, 1);
                    if (cars[1].rank > 1) {
                        --cars[1].rank;
                    }
                    rankFlashTicks = 20;
                }
                // Draws random types until it gets one that is neither the fuel car 13 nor a rival
                // 6. Those two types are given only by the checks that follow.
                cars[i].carType = 13;
                while ((cars[i].carType == 13) |
                        (cars[i].carType == 6)) {
                    cars[i].carType = (int) canvas.randomScaled(carTypeCount - 1) + 1 + 1;
                }
                // A fuel car is placed once per quarter of goalDistance. With a goal of 3000000
                // the first comes after 750000, and checkpointCount then moves the mark to
                // 1500000. Otherwise a rival is placed when the truckQuota mark is passed and the
                // player is not yet first.
                if (cars[1].trackPosition > (checkpointCount + 1) * goalDistance / 4) {
                    cars[i].carType = 13;
                    ++checkpointCount;
                } else if ((cars[1].trackPosition > (truckQuota + 1) * goalDistance / 7) & (cars[1].rank > 1)) {
                    cars[i].carType = 6;
                    ++truckQuota;
                }
                // Lateral slot: row 1's centre plus 1200, plus a random multiple of 3500 around it
                // and 100 per index. The result is then kept at least 1750 inside both edges.
                cars[i].speedAccum = roadSegments[1].defaultOffset + 1200 + 3500 * (canvas.randomScaled(6) - 3) + i * 100;
                if (cars[i].speedAccum < roadSegments[1].minOffset + 1750) {
                    cars[i].speedAccum = roadSegments[1].minOffset + 1750;
                }
                if (cars[i].speedAccum > roadSegments[1].maxOffset - 1750) {
                    cars[i].speedAccum = roadSegments[1].maxOffset - 1750;
                }
                // New cars start 22000 ahead, inside the 23000 recycle limit. Their speed is drawn
                // as a fraction of the player's speed, plus 400 and a random step of 20.
                cars[i].trackPosition = cars[1].trackPosition + 22000;
                cars[i].targetSpeed = cars[1].speed * (canvas.randomScaled(4) + 3) / 10 + 400 + canvas.randomScaled(10) * 20;
                cars[i].speed = cars[i].targetSpeed;
                // Indices above rivalCount stay inactive after this. swerved is cleared so the
                // headlights can move the new car once.
                cars[i].active = i <= rivalCount;
                cars[i].swerved = false;
            }
        }
        // Damage 0 draws the car normally and damage 10 draws it blinking after its reset; any
        // other damage draws the crash sprite. The player also blinks during the intro, and so
        // does a rival that is far behind and slower than the player.
        if ((cars[i].damage == 0) | (cars[i].damage == 10)) {
            boolean drawCar = true;
            if (i == 1) {
                if ((cars[i].damage == 10) & (blinkCounter < 2)) {
                    drawCar = false;
                }
                if ((raceStarted == 0) & (blinkCounter < 2)) {
                    drawCar = false;
                }
            } else if ((cars[i].carType == 6) & (blinkCounter < 2) & (cars[i].distanceTravelled < -8000) & (cars[i].speed < cars[1].speed)) {
                drawCar = false;
            }
            if (drawCar) {
                if (cars[i].lastEventTime == 0) {
                    // The shadow is drawn first, shifted 5 pixels right and down, and the body is
                    // drawn over it. Sprite slots follow the two-per-type layout loaded in
                    // runGame.
                    canvas.drawSpriteCentered(carSpriteBase + 1 + (cars[i].carType - 1) * 2, (int) (cars[i].speedAccum + 8800 + 500), (int) (cars[i].distanceTravelled + 17000 + 500));
                    canvas.drawSpriteCentered(carSpriteBase + 0 + (cars[i].carType - 1) * 2, (int) (cars[i].speedAccum + 8800), (int) (cars[i].distanceTravelled + 17000));
                    // Fuel cars carry a blinking fuel label.
                    if ((cars[i].carType == 13) & (blinkCounter > 2)) {
                        canvas.drawText("fuel", (int) (cars[i].speedAccum + 8800) / 100, (int) (cars[i].distanceTravelled + 17000) / 100, 0xFFFFFF, true, canvas.backGraphics);
                    }
                } else {
                    // The sign of lastEventTime picks the spin direction of the frames. While
                    // difficulty is 10 or less it just counts up. After that the skid sound plays,
                    // and speedLevel advances by 2 to 5 per frame as difficulty climbs to 15,
                    // wrapping to 0 past 70. handleInput can jump difficulty straight to 11.
                    if (cars[i].lastEventTime < 0) {
                        canvas.drawSpriteCentered(imageBase + 11 + cars[i].speedLevel / 10, (int) (cars[i].speedAccum + 8800), (int) (cars[i].distanceTravelled + 17000));
                    } else {
                        canvas.drawSpriteCentered(imageBase + 18 - cars[i].speedLevel / 10, (int) (cars[i].speedAccum + 8800), (int) (cars[i].distanceTravelled + 17000));
                    }
                    if (cars[i].difficulty > 10) {
                        if (!canvas.isSoundFinished(3)) {
                            canvas.playSound(3, 100, 50, 1);
                        }
                        if (cars[i].difficulty < 15) {
                            ++cars[i].difficulty;
                        }
                        cars[i].speedLevel = cars[i].speedLevel - 10 + cars[i].difficulty;
                        if (cars[i].speedLevel > 70) {
                            cars[i].speedLevel = 0;
                        }
                    } else {
                        ++cars[i].difficulty;
                    }
                }
            }
        } else {
            canvas.drawSpriteCentered(imageBase + 10, (int) (cars[i].speedAccum + 8800), (int) (cars[i].distanceTravelled + 17000));
        }
    }

    /**
     * Tests every pair of active cars among 1 to 6 once, with the lower index as carA, so the
     * player is always carA when it is involved.
     */
    public void checkCarCollisions() {
        int i, j;
        for (i = 1; i < 6; ++i) {
            if (cars[i].active) {
                for (j = i + 1; j <= 6; ++j) {
                    if (cars[j].active) {
                        resolveCollision(i, j, true);
                    }
                }
            }
        }
    }

    /**
     * Cars overlap when they are within 5000 along the track and 2000 across. A fuel car hit by
     * the player adds 200000 fuel, capped at 480000, and is moved 50000 ahead so it gets recycled.
     * Otherwise the first pass swaps speeds, and each pass pushes the pair 500 apart on each axis
     * and recurses while they still overlap. After that, a player moving faster than 500 is sent
     * into a spin using half its new lateral speed.
     */
    public void resolveCollision(int carA, int carB, boolean firstPass) {
        long swap;
        if ((cars[carA].trackPosition > cars[carB].trackPosition - 5000) & (cars[carA].trackPosition < cars[carB].trackPosition + 5000)) {
            if ((cars[carA].speedAccum > cars[carB].speedAccum - 2000) & (cars[carA].speedAccum < cars[carB].speedAccum + 2000)) {
                if ((cars[carB].carType == 13) & (carA == 1)) {
                    canvas.playSound(4, 100, 50, 1);
                    cars[carB].trackPosition = cars[carA].trackPosition + 50000;
                    cars[carA].fuel += 200000;
                    if (cars[carA].fuel > 480000) {
                        cars[carA].fuel = 480000;
                    }
                } else {
                    if (firstPass) {
                        swap = cars[carA].speed;
                        cars[carA].speed = cars[carB].speed;
                        cars[carB].speed = swap;
                        if ((carA == 1) | (carB == 1)) {
                            canvas.playSound(2, 100, 50, 1);
                        }
                    }
                    // signum of the difference plus 1 breaks ties. With equal positions, carA
                    // moves +500, then carB sees -500 + 1 and moves -500. Each pass adds 1000 of
                    // separation across, so the recursion stops after at most two pushes.
                    cars[carA].speedAccum = cars[carA].speedAccum + canvas.signum(cars[carA].speedAccum - cars[carB].speedAccum + 1) * 500;
                    cars[carB].speedAccum = cars[carB].speedAccum + canvas.signum(cars[carB].speedAccum - cars[carA].speedAccum + 1) * 500;
                    cars[carA].lateralSpeed = canvas.signum(cars[carA].speedAccum - cars[carB].speedAccum) * 500;
                    cars[carB].lateralSpeed = canvas.signum(cars[carB].speedAccum - cars[carA].speedAccum) * 500;
                    cars[carA].trackPosition = cars[carA].trackPosition + canvas.signum(cars[carA].trackPosition - cars[carB].trackPosition + 1) * 500;
                    cars[carB].trackPosition = cars[carB].trackPosition + canvas.signum(cars[carB].trackPosition - cars[carA].trackPosition + 1) * 500;
                    resolveCollision(carA, carB, false);
                    if ((carA == 1) & (cars[carA].speed > 500)) {
                        cars[carA].lastEventTime = cars[carA].lateralSpeed / 2;
                        cars[carA].lateralSpeed = 0;
                        cars[carA].speedLevel = 0;
                        cars[carA].difficulty = 0;
                    }
                }
            }
        }
    }

    /**
     * Traffic is updated before the player, so nearEnd is already set when the player's update and
     * handleInput read it. In tunnel stages the player is left to drawScene.
     */
    public void updateCars() {
        int i;
        for (i = 2; i <= 6; ++i) {
            if (cars[i].active) {
                updateCar(i);
            }
        }
        if ((cars[1].active) & (!tunnelStage)) {
            updateCar(1);
        }
    }

    public boolean justTapped() {
        // True on the frame the pointer is released. previousPointerState keeps the previous
        // frame's pointer state to detect that edge.
        boolean result = ((canvas.pointerState == 0)
                & (canvas.hasPointer)
                & (canvas.previousPointerState == 1));
        // Updated on every call, so this must run once per frame. handleInput combines it with |
        // rather than ||, so a held key does not skip the update.
        canvas.previousPointerState = canvas.pointerState;
        return result;
    }

    /**
     * Touch gas: any held touch more than 5 pixels above maxY.
     */
    public boolean isTouchUp() {
        return ((canvas.hasPointer)
                & (canvas.pointerY < canvas.maxY - 5)
                & (canvas.pointerState == 1));
    }

    /**
     * Touch steering splits the screen at x 83 and 93; touches in between steer neither way.
     */
    public boolean isTouchRight() {
        return ((canvas.hasPointer)
                & (canvas.pointerX > 83 + 10)
                & (canvas.pointerState == 1));
    }

    public boolean isTouchLeft() {
        return ((canvas.hasPointer)
                & (canvas.pointerX < 83)
                & (canvas.pointerState == 1));
    }

    /**
     * Reads the player's controls for one frame; driving keys count only while the run is on and
     * the car is undamaged. The horn key also turns on the headlights. Gas adds 100 speed per
     * frame when not spinning and is forced near the end. Steering adds 150 lateral speed and
     * needs speed above 50. During a spin, steering while speedLevel is below 30 either ends the
     * spin, when pressed toward the side the spin pushes, or starts its rotation at once.
     */
    public void handleInput(int carIndex) {
        boolean engineRevved = false;
        if ((gameOver == 0) & (cars[carIndex].damage == 0)) {
            // The horn works only when headlightFlash is below -10, which takes 13 frames from 15.
            if ((canvas.keyStates[2] | canvas.keyStates[Canvas.KEY_NUM7] | justTapped()) & (headlightFlash < -10)) {
                if (!canvas.isSoundFinished(5)) {
                    canvas.playSound(5, 100, 50, 1);
                }
                headlightFlash = 15;
            }
            engineRevved = false;
            if ((cars[1].lastEventTime == 0) & (canvas.keyStates[1] | canvas.keyStates[Canvas.KEY_NUM4] | isTouchUp() | nearEnd)) {
                cars[1].speed += 100;
                engineRevved = true;
            }
            if (cars[1].speed > 50) {
                if (canvas.keyStates[4] | canvas.keyStates[Canvas.KEY_NUM6] | isTouchRight()) {
                    if (cars[1].lastEventTime == 0) {
                        cars[1].lateralSpeed += 150;
                    } else if (cars[1].speedLevel < 30) {
                        if (cars[1].lastEventTime > 0) {
                            cars[1].lastEventTime = 0;
                            cars[1].speedLevel = 0;
                        } else if (cars[1].lastEventTime < 0) {
                            cars[1].difficulty = 11;
                        }
                    }
                }
                if (canvas.keyStates[3] | canvas.keyStates[Canvas.KEY_NUM5] | isTouchLeft()) {
                    if (cars[1].lastEventTime == 0) {
                        cars[1].lateralSpeed -= 150;
                    } else if (cars[1].speedLevel < 30) {
                        if (cars[1].lastEventTime < 0) {
                            cars[1].lastEventTime = 0;
                            cars[1].speedLevel = 0;
                        } else if (cars[1].lastEventTime > 0) {
                            cars[1].difficulty = 11;
                        }
                    }
                }
            }
        }
        // Sound toggling works even while the car is damaged or the run is over.
        if (canvas.keyStates[Canvas.KEY_NUM9]) {
            canvas.soundEnabled = !canvas.soundEnabled;
            canvas.waitKeyReleased(Canvas.KEY_NUM9);
        }
        // The high engine sound plays while gas is held, the low one otherwise.
        if (engineRevved) {
            if (!canvas.isSoundFinished(10)) {
                canvas.playSound(10, 100, 50, 50);
            }
        } else {
            if (!canvas.isSoundFinished(9)) {
                canvas.playSound(9, 100, 50, 50);
            }
        }
    }

    /**
     * Draws the speed readout, the fuel bar, the distance bar with its marker, and one status
     * message. The fuel bar is fuel / 10000 pixels tall, at most 48, and grows up from 2 pixels
     * above maxY. Messages take priority in this order: end of stage, out of fuel, then the rank
     * flash.
     */
    public void drawHud() {
        // Speed is shown divided by 7.
        canvas.drawText("" + (cars[1].speed / 7), canvas.minX + 23, canvas.maxY - 15, 0xDDAA00, false, canvas.backGraphics);
        canvas.drawSprite(imageBase + 5, (canvas.minX + 1) * 100, (canvas.maxY - 20) * 100);
        int hudBarHeight = (int) (cars[1].fuel / 10000);
        canvas.fillRect(canvas.maxX - 25, canvas.maxY - hudBarHeight - 2, 22, hudBarHeight, 255, 15, 0);
        canvas.drawSprite(imageBase + 6, (canvas.maxX - 30) * 100, (canvas.maxY - 65) * 100);
        canvas.drawSprite(imageBase + 4, 5, canvas.minY * 100 + 200);
        // The distance marker moves 80 pixels across the bar as trackPosition goes from 0 to
        // goalDistance.
        canvas.drawSprite(imageBase + 7, 3500 + (int) (8000 * cars[1].trackPosition / goalDistance), canvas.minY * 100 + 600);
        // Before the start, level shows as level / 5 + 1, so levels 0 to 4 display as 1.
        if (raceStarted == 0) {
            canvas.drawText("level: " + (level / 5 + 1), 88, 85, 0xFFFFFF, true, canvas.backGraphics);
            canvas.drawText("stage: " + (stageIndex + 1), 88, 110, 0xFFFFFF, true, canvas.backGraphics);
        }
        if (cars[1].stageFinished) {
            canvas.drawSpriteCentered(imageBase + 23, 8800, 10000);
            canvas.drawText("end of stage " + (stageIndex + 1), 88, 85, 0xFFFFFF, true, canvas.backGraphics);
            if (blinkCounter > 2) {
                canvas.drawText("rank: " + cars[1].rank, 88, 110, 0xFFFFFF, true, canvas.backGraphics);
            }
        } else if (gameOver == 1) {
            // fuelOutTicks grows only on the 3 frames in 6 when the text shows, so runRace's limit
            // of 50 ends the race about 102 frames after fuel ran out. rankFlashTicks below counts
            // the same way.
            if (blinkCounter > 2) {
                ++fuelOutTicks;
                canvas.drawText("out of fuel", 88, 60, 0xFFFFFF, true, canvas.backGraphics);
            }
        } else if (rankFlashTicks > 0) {
            if (blinkCounter > 2) {
                --rankFlashTicks;
                canvas.drawText("rank: " + cars[1].rank, 88, 60, 0xFFFFFF, true, canvas.backGraphics);
            }
        }
    }

    /**
     * Frame loop for one race. Road, headlights, cars, scenery and tunnel, weather, side warning
     * and HUD are drawn in that order, so later layers cover earlier ones. Collisions are resolved
     * after drawing, so their pushes show on the next frame. The lap clock and controls start
     * after the 70-frame intro. The loop ends on # (counted as game over), about 100 frames after
     * fuel runs out, or when the player passes goalDistance, and it always returns true.
     */
    public boolean runRace() {
        boolean exitRace = false;
        fadeScreen(0, 0, 0);
        canvas.markFrameStart();
        elapsedMs = 0;
        while (!exitRace) {
            canvas.clearScreen();
            drawRoad();
            updateHeadlights();
            updateCars();
            drawScene();
            drawWeather();
            drawSideWarning();
            drawHud();
            checkCarCollisions();
            if (introTicks < 70) {
                ++introTicks;
            } else {
                raceStarted = 1;
            }
            if (raceStarted > 0) {
                elapsedMs += 55;
                handleInput(1);
            }
            // Wraps at 5 here rather than 10, so race blinks run faster than menu blinks.
            ++blinkCounter;
            if (blinkCounter > 5) {
                blinkCounter = 0;
            }
            canvas.flushScreen();
            canvas.limitFrame(55);
            if (pauseRequested) {
                showPause();
            }
            if (canvas.keyStates[Canvas.KEY_POUND]) {
                gameOver = 1;
                exitRace = true;
                canvas.waitKeyReleased(Canvas.KEY_POUND);
            }
            if (fuelOutTicks > 50) {
                exitRace = true;
            }
            if (cars[1].trackPosition > goalDistance) {
                cars[1].stageFinished = true;
                exitRace = true;
            }
        }
        return exitRace;
    }

    private void startMusic() {
        if (!canvas.isSoundFinished(7)) {
            canvas.playSound(7, 100, 50, 50);
        }
    }

    /**
     * One loading step: it redraws the loading picture and frame, advances loadProgress up to
     * loadBarMax, and fills that fraction of the bar. With a 176-pixel screen each step adds 156 /
     * 20, about 7.8 pixels.
     */
    private void drawLoadingBar() {
        canvas.drawEnabled = true;
        canvas.clearScreen();
        canvas.fillRect(0, 0, canvas.gameWidth, canvas.gameHeight, 0, 0, 0);
        canvas.drawSpriteCentered(2, 8800, 8000);
        canvas.drawRect(5 + canvas.minX, 5 + canvas.minY, canvas.screenWidth - 10, canvas.screenHeight - 10, 250, 170, 0);
        ++loadProgress;
        if (loadProgress > loadBarMax) {
            loadProgress = loadBarMax;
        }
        canvas.fillRect(10 + canvas.minX, 150, (canvas.screenWidth - 20) * loadProgress / loadBarMax, 5, 255, 50, 0);
        canvas.drawRect(10 + canvas.minX, 150, canvas.screenWidth - 20, 5, 200, 200, 200);
        canvas.flushScreen();
    }

    private void fadeScreen(int r, int g, int b) {
        canvas.backGraphics.setColor(r, g, b);
        int fadeStart = 0;
        canvas.drawEnabled = true;
        canvas.markFrameStart();
        for (fadeStart = 0; fadeStart <= 3; ++fadeStart) {
            // Pass fadeStart draws lines at fadeStart, fadeStart + 4 and so on, and the four
            // passes together cover every line.
            for (int iRect = fadeStart; iRect <= canvas.gameHeight; iRect += 4) {
                canvas.backGraphics.drawLine(0 + canvas.offsetX, iRect + canvas.offsetY, canvas.gameWidth + canvas.offsetX, iRect + canvas.offsetY);
            }
            canvas.flushScreen();
            canvas.limitFrame(125);
        }
    }
}
