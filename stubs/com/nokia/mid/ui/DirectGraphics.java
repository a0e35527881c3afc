/*
 * Stand-in for the Nokia UI API, which no package registry serves: only the drawImage that Sprite
 * calls, drawn with MIDP 2 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the whole image turned counter-clockwise by 90 or 270 degrees and then flipped (8192
     * horizontally, 16384 vertically), as manipulation adds those up.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
    }

    /**
     * The MIDP transform of a manipulation; MIDP turns clockwise.
     */
    private static int transform(int manipulation) {
        switch (manipulation) {
            case 90:
                return Sprite.TRANS_ROT270;
            case 270:
                return Sprite.TRANS_ROT90;
            case 8192:
                return Sprite.TRANS_MIRROR;
            case 16384:
                return Sprite.TRANS_MIRROR_ROT180;
            case 24576:
                return Sprite.TRANS_ROT180;
            case 8282:
                return Sprite.TRANS_MIRROR_ROT90;
            case 8462:
                return Sprite.TRANS_MIRROR_ROT270;
            // Unlisted values, even 180, draw unturned here, unlike Nokia's API, which rotates
            // 180.
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
