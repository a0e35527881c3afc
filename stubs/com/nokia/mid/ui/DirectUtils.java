/*
 * Stand-in for the Nokia UI API, which no package registry serves: only what Sprite calls, drawing
 * through MIDP 2 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
