// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// only what Popstar calls, on top of MicroEmulator's MIDP.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen, soft keys included. */
public abstract class FullCanvas extends Canvas {

    /**
     * addCommand still works here, unlike Nokia's FullCanvas, which throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
