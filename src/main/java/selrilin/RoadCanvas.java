/*
 * Provides a full-screen canvas that draws a fixed 176×208 game area, centred on the display,
 * through an off-screen back buffer, together with key tracking and a one-at-a-time sound player.
 * initLayout must run first, because it computes the centring offsets and creates the buffer that
 * drawing calls write to. Sprite, glyph and most image-text positions are passed scaled by 100 and
 * divided back to pixels when drawn, while rectangles and system-font text take plain pixels.
 * limitFrame paces each frame with a busy wait, sets drawEnabled, which most drawing calls and
 * flushScreen check, and passes the elapsed time to updateSound. playSound, updateSound and
 * loadSound share one current-sound slot, a byte countdown and a loop count, and the slot index
 * acts as the priority.
 */
package selrilin;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadCanvas extends FullCanvas {

    /**
     * Sizes the key and sound arrays; because key handlers index keyStates by the absolute key
     * code, codes must have an absolute value below this.
     */
    static final int MAX_SLOTS = 100;

    /**
     * When false, flushScreen stamps "demo" in the top-right corner of every shown frame.
     */
    public boolean inGame = true;

    /**
     * Set by loadFont; when true, drawText draws glyph images instead of system-font strings.
     */
    public boolean useImageFont = false;

    public Font font;

    /**
     * Milliseconds carried from frame to frame by limitFrame. It goes negative when frames
     * overrun, and drawing stays off until later short frames pay the debt back.
     */
    public long frameBudget;
    public long frameStart;
    /**
     * Written only by limitFrame and false until its first call, so nothing is drawn or painted
     * before the first paced frame.
     */
    public boolean drawEnabled;
    Random random = new Random();

    int touchStartX = 0;
    int touchStartY = 0;
    int touchEndX = 0;
    int touchEndY = 0;

    public Random sfxRandom = new Random();

    String message = "";

    public int pointerX = -1;
    public int pointerY = -1;
    /**
     * 1 after a press, 0 after a release, and -1 before any pointer event.
     */
    public int pointerState = -1;
    public int previousPointerState = -1;
    /**
     * initLayout ANDs this with false, so it is always false after layout.
     */
    public boolean hasPointer = false;
    public boolean paused = false;

    public Graphics backGraphics;
    public Image backBuffer;

    /**
     * Pixel shift that centres the game area on the real screen; it is added to every drawing
     * coordinate, so game code works in game-area pixels.
     */
    public int offsetX;
    public int offsetY;

    public int gameWidth;
    public int gameHeight;
    public int screenWidth;
    public int screenHeight;

    /**
     * Visible screen edges in game-area pixels; for example, a 240-pixel-wide screen gives offsetX
     * 32, minX -32 and maxX 208.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;

    /**
     * One flag per absolute key code: set by keyPressed and cleared by keyReleased, releaseKey or
     * clearKeys.
     */
    public boolean keyStates[] = new boolean[MAX_SLOTS];

    public int state = 0;

    /**
     * loadSound sets each entry to its own slot index, so a higher-numbered slot outranks a lower
     * one.
     */
    public long soundPriority[] = new long[MAX_SLOTS];
    public long soundTimes[] = new long[MAX_SLOTS];

    /**
     * 1 while a slot is idle or stopped and 0 from the moment playSound starts it until it ends.
     */
    public int soundFinished[] = new int[MAX_SLOTS];
    /**
     * Byte size of the loaded resource. It is the starting value of the play countdown, and a
     * value above 0 tells loadSound that the slot already holds a Sound to release.
     */
    public long soundLength[] = new long[MAX_SLOTS];

    public Sound sounds[] = new Sound[MAX_SLOTS];

    public boolean soundEnabled = true;
    /**
     * Countdown in bytes for the current sound, reduced by 11300 per second of frame time in
     * updateSound.
     */
    public long soundRemaining = 0;
    /**
     * Slot of the sound being played, with 0 meaning none; the checks use playingSound > 0.
     */
    public int playingSound = 0;
    /**
     * Plays left for the current sound, counted down by updateSound each time the countdown runs
     * out.
     */
    public int loopCount = 1;
    /**
     * Guards playSound so that a failed play is retried only once.
     */
    boolean soundRetrying = false;

    public Image[] sprites = new Image[200];
    /**
     * Glyph images at the indices charToGlyphIndex returns, 0 to 40.
     */
    public Image[] fontGlyphs = new Image[100];

    public static final byte[] byteTable = new byte[]{2, 74, 58, -128, 64, 65, 51, 13, -88, -110, -80, 35, 4, 26, -127, 104, -128, 0};

    public byte[] buffer = new byte[4500];
    int frameCounter = 0;
    /**
     * Set by loadSound so that sound resources are looked up relative to this class.
     */
    static Class ownerClass = null;

    /**
     * Must run before any drawing, because it creates backBuffer and backGraphics. On a 240×320
     * screen, offsetX is (240-176)/2 = 32 and offsetY is (320-208)/2 = 56. A screen smaller than
     * the game area gives negative offsets: a width of 128 gives offsetX -24, minX 24 and maxX
     * 152.
     */
    public void initLayout() {
        gameWidth = 176;
        gameHeight = 208;
        screenWidth = getWidth();
        screenHeight = getHeight();
        offsetX = (screenWidth - gameWidth) / 2;
        offsetY = (screenHeight - gameHeight) / 2;

        minX = -offsetX;
        maxX = minX + screenWidth;
        minY = -offsetY;
        maxY = minY + screenHeight;

        System.out.println(screenWidth);
        System.out.println(screenHeight);
        System.out.println(offsetX);
        System.out.println(offsetY);

        // The buffer covers the whole screen, not only the game area, so clears also blank the
        // borders around it.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();

        font = backGraphics.getFont();

        // The trailing & false makes the result false whatever the device reports.
        hasPointer = hasPointerEvents() & hasPointerMotionEvents() & false;
    }


    /**
     * Only lowercase letters, digits, ':', ';', ' ', '#' and '*' have glyphs. Any other character,
     * uppercase included, falls through to 38, the space glyph. Each character matches at most one
     * test, so the order of the tests does not matter.
     */
    public int charToGlyphIndex(char c) {
        int glyphIndex = 38; // default space

        if (c == 'a') glyphIndex = 0;
        if (c == 'b') glyphIndex = 1;
        if (c == 'c') glyphIndex = 2;
        if (c == 'd') glyphIndex = 3;
        if (c == 'e') glyphIndex = 4;
        if (c == 'f') glyphIndex = 5;
        if (c == 'g') glyphIndex = 6;
        if (c == 'h') glyphIndex = 7;
        if (c == 'i') glyphIndex = 8;
        if (c == 'j') glyphIndex = 9;
        if (c == 'k') glyphIndex = 10;
        if (c == 'l') glyphIndex = 11;
        if (c == 'm') glyphIndex = 12;
        if (c == 'n') glyphIndex = 13;
        if (c == 'o') glyphIndex = 14;
        if (c == 'p') glyphIndex = 15;
        if (c == 'q') glyphIndex = 16;
        if (c == 'r') glyphIndex = 17;
        if (c == 's') glyphIndex = 18;
        if (c == 't') glyphIndex = 19;
        if (c == 'u') glyphIndex = 20;
        if (c == 'v') glyphIndex = 21;
        if (c == 'w') glyphIndex = 22;
        if (c == 'x') glyphIndex = 23;
        if (c == 'y') glyphIndex = 24;
        if (c == 'z') glyphIndex = 25;
        if (c == '0') glyphIndex = 26;
        if (c == '1') glyphIndex = 27;
        if (c == '2') glyphIndex = 28;
        if (c == '3') glyphIndex = 29;
        if (c == '4') glyphIndex = 30;
        if (c == '5') glyphIndex = 31;
        if (c == '6') glyphIndex = 32;
        if (c == '7') glyphIndex = 33;
        if (c == '8') glyphIndex = 34;
        if (c == '9') glyphIndex = 35;
        if (c == ':') glyphIndex = 36;
        if (c == ';') glyphIndex = 37;
        if (c == ' ') glyphIndex = 38;
        if (c == '#') glyphIndex = 39;
        if (c == '*') glyphIndex = 40;


        return glyphIndex;
    }


    /**
     * Unlike the other text helpers, x and y are plain pixels, and the text ends at x with no gap
     * between glyphs. For example, two 5-pixel glyphs at x 171 start at 161. The color argument is
     * not used.
     */
    public void drawTextRight(int color, int x, int y, String text) {
        short pixelsWide = 0;

        // measure how wide the string is
        for (short strIndex = 0; strIndex < text.length(); strIndex++) {
            short glyphIndex = (short) charToGlyphIndex(text.charAt(strIndex));
            pixelsWide += fontGlyphs[glyphIndex].getWidth();
        }

        short drawX = (short) (x - pixelsWide);

        for (short strIndex = 0; strIndex < text.length(); strIndex++) {
            short glyphIndex = (short) charToGlyphIndex(text.charAt(strIndex));
            // Converts back to the ×100 scale that drawGlyph divides out.
            drawGlyph(glyphIndex, drawX * 100, y * 100);

            drawX += fontGlyphs[glyphIndex].getWidth();
        }
    }


    /**
     * x and y are scaled by 100. Each glyph advances x by its width plus one pixel; a 6-pixel
     * glyph adds 700. The color argument is not used.
     */
    public void drawTextLeft(int color, int x, int y, String text) {
        for (int strIndex = 0; strIndex < text.length(); strIndex++) {
            int glyphIndex = charToGlyphIndex(text.charAt(strIndex));

            drawGlyph(glyphIndex, x, y);

            x += fontGlyphs[glyphIndex].getWidth() * 100 + 100;
        }
    }

    /**
     * x and y are scaled by 100. The measured width includes the one-pixel gap after the last
     * glyph. For glyphs 5 and 6 pixels wide, pixelsWide is 1300, so the first glyph is drawn at
     * x-650 and the text sits half a pixel left of true centre.
     */
    public void drawTextCentered(int color, int x, int y, String text) {
        // measure how wide the string is
        int pixelsWide = 0;
        for (int strIndex = 0; strIndex < text.length(); strIndex++) {
            int glyphIndex = charToGlyphIndex(text.charAt(strIndex));
            pixelsWide += fontGlyphs[glyphIndex].getWidth() * 100 + 100;
        }

        for (int strIndex = 0; strIndex < text.length(); strIndex++) {
            int glyphIndex = charToGlyphIndex(text.charAt(strIndex));

            // The same fixed half width is taken off the advancing x each time, so the glyphs keep
            // their spacing.
            drawGlyph(glyphIndex, x - pixelsWide / 2, y);

            x += fontGlyphs[glyphIndex].getWidth() * 100 + 100;
        }

    }

    /**
     * Integer division truncates toward zero, so -150 maps to -1, not -2, and glyphs left of the
     * origin shift by up to a pixel.
     */
    public void drawGlyph(int index, int x, int y) {
        if (!drawEnabled) return;

        backGraphics.drawImage(fontGlyphs[index], x / 100 + offsetX, y / 100 + offsetY,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Each glyph is loaded in its own try, so a missing file only logs and leaves that slot null;
     * a later use of that character then dereferences null when its width is read or it is drawn.
     * File names are appended to localBase after a '/'.
     */
    public void loadFont(int spriteSet, String localBase) {
        useImageFont = true;

        try {
            // String.valueOf of a null base yields "null", so a null localBase produces paths like
            // "null/a.gif".
            fontGlyphs[0] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/a.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:a");
        }

        try {
            fontGlyphs[1] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/b.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:b");
        }

        try {
            fontGlyphs[2] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/c.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:c");
        }

        try {
            fontGlyphs[3] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/d.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:d");
        }

        try {
            fontGlyphs[4] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/e.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:e");
        }

        try {
            fontGlyphs[5] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/f.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:f");
        }

        try {
            fontGlyphs[6] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/g.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:g");
        }

        try {
            fontGlyphs[7] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/h.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:h");
        }

        try {
            fontGlyphs[8] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/i.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:i");
        }

        try {
            fontGlyphs[9] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/j.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:j");
        }

        try {
            fontGlyphs[10] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/k.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:k");
        }

        try {
            fontGlyphs[11] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/l.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:l");
        }

        try {
            fontGlyphs[12] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/m.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:m");
        }

        try {
            fontGlyphs[13] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/n.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:n");
        }

        try {
            fontGlyphs[14] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/o.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:o");
        }

        try {
            fontGlyphs[15] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/p.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:p");
        }

        try {
            fontGlyphs[16] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/q.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:q");
        }

        try {
            fontGlyphs[17] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/r.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:r");
        }

        try {
            fontGlyphs[18] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/s.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:s");
        }

        try {
            fontGlyphs[19] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/t.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:t");
        }

        try {
            fontGlyphs[20] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/u.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:u");
        }

        try {
            fontGlyphs[21] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/v.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:v");
        }

        try {
            fontGlyphs[22] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/w.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:w");
        }

        try {
            fontGlyphs[23] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/x.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:x");
        }

        try {
            fontGlyphs[24] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/y.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:y");
        }

        try {
            fontGlyphs[25] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/z.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:z");
        }

        try {
            fontGlyphs[26] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/0.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:0");
        }

        try {
            fontGlyphs[27] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/1.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:1");
        }

        try {
            fontGlyphs[28] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/2.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:2");
        }

        try {
            fontGlyphs[29] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/3.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:3");
        }

        try {
            fontGlyphs[30] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/4.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:4");
        }

        try {
            fontGlyphs[31] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/5.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:5");
        }

        try {
            fontGlyphs[32] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/6.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:6");
        }

        try {
            fontGlyphs[33] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/7.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:7");
        }

        try {
            fontGlyphs[34] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/8.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:8");
        }

        try {
            fontGlyphs[35] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/9.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:9");
        }

        // Glyphs from 36 onward use named files rather than the character itself.
        try {
            fontGlyphs[36] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/dots2.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:dots2");
        }

        try {
            fontGlyphs[37] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/dotscomma.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:dotscomma");
        }

        try {
            fontGlyphs[38] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/space.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:space");
        }

        try {
            fontGlyphs[39] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/diesis.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:diesis");
        }

        try {
            fontGlyphs[40] = Image.createImage(String.valueOf(String.valueOf(localBase)).concat("/star.gif"));
        } catch (IOException ex) {
            System.out.println("unable load font:star");
        }
    }

    /**
     * On failure the slot keeps its previous image, possibly null, and only a message is printed.
     */
    public void loadImage(int offset, String resourcePath) {
        try {
            sprites[offset] = Image.createImage(resourcePath);
        } catch (IOException ex) {
            System.out.println("Unable to load:".concat(String.valueOf(String.valueOf(resourcePath))));
        }
    }

    /**
     * centered chooses the alignment: false means left-aligned and true means horizontally
     * centred. Both system-font paths draw a black copy offset by one pixel. With the
     * image font, color is ignored and no shadow is drawn.
     */
    public void drawText(String text, int x, int y, int textColor, boolean centered, Graphics g) {
        // x and y are plain pixels; the image-font branches scale them by 100 for the glyph
        // helpers.
        if (!drawEnabled) return;


        if (!centered) {
            if (!useImageFont) {
                g.setColor(0);
                // The black shadow is drawn first, one pixel down and right, so the coloured copy
                // lands on top of it.
                g.drawString(text, x + offsetX + 1, y + offsetY + 1, Graphics.LEFT | Graphics.TOP);

                g.setColor(textColor);
                g.drawString(text, x + offsetX, y + offsetY, Graphics.LEFT | Graphics.TOP);
            } else {
                // The image font goes straight into the back buffer through drawGlyph, not into g.
                drawTextLeft(1, x * 100, y * 100, text);

            }
        } else {
            if (centered) {
                if (!useImageFont) {
                    g.setColor(0);
                    g.drawString(text, x + offsetX + 1, y + offsetY + 1, Graphics.TOP | Graphics.HCENTER);

                    g.setColor(textColor);

                    g.drawString(text, x + offsetX, y + offsetY, Graphics.TOP | Graphics.HCENTER);
                } else {

                    drawTextCentered(1, x * 100, y * 100, text);

                }

            }

        }

    }

    public void clearKeys() {

        // Clears every flag, so a key still held when this is called reads as up until its next
        // press event.
        for (int keyIndex = 0; keyIndex <= keyStates.length - 1; keyIndex++)
            try {
                keyStates[keyIndex] = false;
            } catch (NullPointerException ex) {

            }
    }

    /**
     * x and y are scaled by 100 and mark the sprite's top-left corner.
     */
    public void drawSprite(int spriteIndex, int x, int y) {
        if (!drawEnabled) return;

        backGraphics.drawImage(sprites[spriteIndex], x / 100 + offsetX, y / 100 + offsetY,
                Graphics.LEFT | Graphics.TOP);

    }

    /**
     * x and y are scaled by 100 and mark the sprite's centre. A 20×10 sprite at (8800, 10400) gets
     * its top-left corner at (78, 99) plus the offsets.
     */
    public void drawSpriteCentered(int spriteIndex, int x, int y) {
        if (!drawEnabled) return;

        backGraphics.drawImage(sprites[spriteIndex], x / 100 + offsetX
                - sprites[spriteIndex].getWidth() / 2, y / 100 + offsetY
                - sprites[spriteIndex].getHeight() / 2, Graphics.LEFT | Graphics.TOP
        );
    }

    /**
     * While drawEnabled is false the screen is not redrawn, so the last shown frame stays visible.
     */
    protected void paint(Graphics g) {
        if (!drawEnabled) return;
        // clipRect only narrows the current clip, and setClip then replaces it outright; the
        // result is a clip covering the whole screen.
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }


    protected void keyPressed(int keyCode) {
        // Taking the absolute value lets negative device key codes index the array, so a code and
        // its negative share one slot; -1 and 1 both use slot 1.
        int code = Math.abs(keyCode);
        keyStates[code] = true;
    }

    /**
     * Spins with yield until every flag is clear. This works only if keyReleased events can arrive
     * on another thread while it waits.
     */
    public void waitAllKeysReleased() {

        for (int keyIndex = 0; keyIndex < keyStates.length; keyIndex++)
            while (keyStates[keyIndex]) Thread.yield();
    }

    /**
     * Lets game code treat a press as used up without waiting for the physical release.
     */
    public void releaseKey(int keyCode) {
        keyStates[keyIndex(keyCode)] = false;
    }

    public int keyIndex(int keyCode) {
        return Math.abs(keyCode);
    }

    /**
     * Takes the array index directly, so a caller with a raw key code should pass it through
     * keyIndex first.
     */
    public void waitKeyReleased(int keyCode) {
        while (keyStates[keyCode]) Thread.yield();
    }

    protected void keyReleased(int keyCode) {
        int code = Math.abs(keyCode);
        keyStates[code] = false;
    }


    public void markFrameStart() {
        frameStart = System.currentTimeMillis();
    }

    /**
     * Adds maxTime and subtracts the time the frame took. With a budget of 0, a 30 ms frame and a
     * maxTime of 50, the budget becomes 20 and is spent waiting, and drawing is on. An 80 ms frame
     * leaves -30, so there is no wait and drawing is off; a following 40 ms frame gives -30-40+50
     * = -20, and drawing stays off.
     */
    public void limitFrame(long maxTime) {
        long actualTime = System.currentTimeMillis() - frameStart;
        long timeSpent = 0;
        long start = 0;
        frameBudget = frameBudget - actualTime + maxTime;

        start = System.currentTimeMillis();
        // drawing is skipped for this frame when the budget is used up
        drawEnabled = false;
        if (frameBudget > 0) {
            // busy-wait for the remaining frame budget
            while (frameBudget - timeSpent > 0) {
                timeSpent = System.currentTimeMillis() - start;
            }

            // What is left after the wait is about 0, or slightly negative if the loop overshot,
            // and it carries into the next frame.
            frameBudget -= timeSpent;
            drawEnabled = true;
        }
        // Measured again so that the time passed to the sound countdown includes the wait.
        actualTime = System.currentTimeMillis() - frameStart;

        updateSound(actualTime);

        // Restarts the frame clock here, so the next frame's time excludes the sound update.
        frameStart = System.currentTimeMillis();
    }

    public void flushScreen() {
        if (drawEnabled) {
            // drawTextRight always uses the glyph images, so the demo stamp needs loadFont to have
            // run even when useImageFont is false.
            if (!inGame) drawTextRight(1, maxX - 5, minY + 5, "demo");
            repaint(0, 0, screenWidth, screenHeight);
            // serviceRepaints blocks until paint has copied the back buffer to the screen.
            serviceRepaints();
        }
    }

    /**
     * Fills the whole buffer, borders included, but only on frames that will be drawn.
     */
    public void clearScreen() {
        if (drawEnabled) {
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Clears the whole back buffer to black even while drawing is disabled, as it is before the
     * first frame.
     */
    public void resetScreen() {
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    protected void pointerPressed(int x, int y) {
        // Stores raw screen coordinates, not shifted by offsetX or offsetY.
        pointerX = x;
        pointerY = y;
        pointerState = 1;
    }

    protected void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerState = 0;
    }

    /**
     * The rectangle is given in pixels and is not scaled by 100.
     */
    public void fillRect(int startX, int startY, int width, int height, int r, int g, int b) {
        if (drawEnabled) {
            backGraphics.setColor(r, g, b);
            backGraphics.fillRect(startX + offsetX, startY + offsetY, width, height);
        }
    }

    /**
     * In MIDP, drawRect outlines an area one pixel wider and taller than width and height.
     */
    public void drawRect(int startX, int startY, int width, int height, int r, int g, int b) {
        if (drawEnabled) {
            backGraphics.setColor(r, g, b);
            backGraphics.drawRect(startX + offsetX, startY + offsetY, width, height);
        }
    }

    /**
     * The argument is not used; layout happens later in initLayout.
     */
    public RoadCanvas(MainPRG app) {
    }


    public int signum(long value) {
        if (value < 0) return -1;
        if (value > 0) return 1;
        return 0;
    }

    /**
     * Takes the absolute value of a random int, held as a long so that Integer.MIN_VALUE does not
     * overflow, and scales it into 0 to maxValue with truncation. With maxValue 10 and r
     * 1073741823, the result is 4.
     */
    public long randomScaled(long maxValue) {
        long r = random.nextInt();
        if (r < 0) r = -r;
        r = maxValue * r / Integer.MAX_VALUE;
        return r;
    }

    /**
     * Reads the resource twice, because its size is not known in advance: the first pass counts
     * bytes in 100-byte chunks, and the second fills an array of exactly that size. A missing
     * resource leaves the slot unchanged, and an IOException is swallowed.
     */
    public void loadSound(int soundIndex, String resourcePath) {
        ownerClass = getClass();
        InputStream soundStream = null;
        byte soundBuffer[] = new byte[100];

        try {
            soundStream = ownerClass.getResourceAsStream(resourcePath);
            if (soundStream != null) {
                // first pass only measures the resource size
                long s = 0;
                long value = 0;
                do {
                    value = soundStream.read(soundBuffer);
                    if (value > 0) {
                        s += value;
                    }
                } while (value > 0);
                soundStream.close();

                soundStream = ownerClass.getResourceAsStream(resourcePath);

                soundBuffer = new byte[(int) s];
                // one read call may return fewer bytes than asked, so reads go on until it is full
                long filled = 0;
                do {
                    value = soundStream.read(soundBuffer, (int) filled, (int) (s - filled));
                    if (value > 0) {
                        filled += value;
                    }
                } while (value > 0 && filled < s);
                soundStream.close();

                // Frees the previous Sound before refilling the slot, so repeated loads do not
                // accumulate native players.
                if (soundLength[soundIndex] > 0) {
                    sounds[soundIndex].release();
                    sounds[soundIndex] = null;
                }
                // Priority equals the slot index, so a higher slot interrupts a lower one and a
                // sound in the same slot restarts.
                soundPriority[soundIndex] = soundIndex;
                soundLength[soundIndex] = s;
                sounds[soundIndex] = new Sound(soundBuffer, 5);
                // Marks the new sound as idle until playSound starts it.
                soundFinished[soundIndex] = 1;
            }
        } catch (IOException ex) {
        }

    }

    public boolean isSoundFinished(int soundIndex) {
        // True only while soundIndex is the current sound and its finished flag is 0, that is,
        // while it is still playing. Once it ends, playingSound drops to 0 and this returns false.
        // The non-short-circuit & always evaluates both sides.
        return playingSound == soundIndex & soundFinished[soundIndex] == 0;
    }


    /**
     * Counts down the bytes of the current sound. A 20000-byte sound starts at 19955, and with 50
     * ms frames 565 bytes are taken off each frame, so it ends after about 36 frames. When the
     * countdown runs out on a looping sound, it restarts for the next play instead of stopping.
     */
    public void updateSound(long elapsedTime) {
        if (playingSound > 0) {
            if (soundEnabled) {
                if (soundRemaining > 0) {
                    // Integer arithmetic gives 11 bytes for each elapsed millisecond, and 11300
                    // for a full second.
                    soundRemaining -= elapsedTime * 11300 / 1000;
                }

                if (soundRemaining <= 0) {
                    if (loopCount == 1) {
                        if (sounds[playingSound] != null) {
                            sounds[playingSound].stop();
                        }
                        soundFinished[playingSound] = 1;
                        playingSound = 0;
                        soundRemaining = 0;
                        loopCount = 1;
                    } else {
                        // play was given the repeat count, so the device repeats the sound itself;
                        // this only keeps the countdown in step.
                        soundRemaining = soundLength[playingSound] - 45;
                        loopCount--;
                    }
                }
            } else {
                // Turning sound off stops the current sound at the next frame update.
                if (sounds[playingSound] != null) {
                    sounds[playingSound].stop();
                    soundFinished[playingSound] = 1;
                    playingSound = 0;
                    soundRemaining = 0;
                    loopCount = 1;
                }
            }
        }

    }

    /**
     * loopEnd is passed to play as the repeat count and stored as loopCount. The method returns
     * true only when play started without throwing.
     */
    public boolean playSound(int soundIndex, long loopStart, int
            loopCenter, int loopEnd) {

        if (sounds[soundIndex] == null) return false;

        // With sound off, the requested slot and any current sound are stopped and the shared
        // state is reset to no sound.
        if (!soundEnabled) {

            sounds[soundIndex].stop();
            soundFinished[soundIndex] = 1;

            if (playingSound != 0) {

                if (sounds[playingSound] != null) {
                    sounds[playingSound].stop();
                    soundFinished[playingSound] = 1;
                }
            }
            playingSound = 0;
            soundRemaining = 0;
            loopCount = 1;
            return false;
        }

        if (playingSound > 0) {
            // The comparison is strict, so an equal priority, which here means the same slot,
            // stops and restarts.
            if (soundPriority[playingSound] > soundPriority[soundIndex]) {
                return false;
            } else {
                if (sounds[playingSound] != null) {
                    sounds[playingSound].stop();
                    soundFinished[playingSound] = 1;
                    soundRemaining = 0;
                    loopCount = 1;
                }
            }

        }

        try {
            // The countdown starts 45 bytes short of the loaded length.
            soundRemaining = soundLength[soundIndex] - 45;
            soundFinished[soundIndex] = 0;
            // Set before play so that updateSound sees the right loop count as soon as the sound
            // starts.
            loopCount = loopEnd;
            sounds[soundIndex].play(loopEnd);
            // The slot becomes current only after play returns, so a throwing play never becomes
            // the current sound.
            playingSound = soundIndex;
            return true;
        } catch (Exception ex) {
            // playingSound is cleared before the second stop, so that line stops slot 0, not the
            // previous sound. The play is retried once; if the retry throws too, it is refused.
            playingSound = 0;
            if (sounds[soundIndex] != null) sounds[soundIndex].stop();
            if (sounds[playingSound] != null) sounds[playingSound].stop();
            // The flag is cleared once the retry returns, so the next call gets its own single
            // retry.
            if (soundRetrying) return false;
            soundRetrying = true;
            boolean played = playSound(soundIndex, loopStart, loopCenter, loopEnd);
            soundRetrying = false;
            return played;
        }
    }
}
