// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// only what Popstar calls, on top of MicroEmulator's MIDP.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws raw pixel arrays onto a MIDP Graphics. */
public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws 16-bit pixels in format 4444 (4444 ARGB). With transparency the
     * alpha nibble is kept, otherwise every pixel is opaque. Manipulation
     * (flips, rotations) is not done: Popstar passes 0. The pixels go through
     * an Image, so a sprite partly off the screen is clipped.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset,
            int scanlength, int x, int y, int width, int height,
            int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
                        | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
