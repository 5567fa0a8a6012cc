/*
 * Stand-in for the handset vendor's canvas class, which no registry serves. It only hands each
 * key press to keyPressee, where the game's canvases take their keys.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {

    protected void keyPressed(int keyCode) {
        keyPressee(keyCode);
    }

    public void keyPressee(int keyCode) {
    }
}
