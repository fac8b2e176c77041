/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves: a MIDP 2.0 Canvas put in full-screen mode. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands are accepted here, while Nokia's FullCanvas throws on addCommand.
        setFullScreenMode(true);
    }
}
