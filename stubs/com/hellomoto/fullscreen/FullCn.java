/*
 * Stand-in for the phone maker's full-screen Canvas (com.hellomoto.fullscreen.FullCn), which no
 * registry serves: a plain MIDP Canvas that hands key presses and releases on to KEYPRESSED and
 * KEYRELEASED, which the game overrides.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	protected final void keyPressed(int key) {
		KEYPRESSED(key);
	}

	protected final void keyReleased(int key) {
		KEYRELEASED(key);
	}

	protected abstract void KEYPRESSED(int key);

	protected abstract void KEYRELEASED(int key);
}
