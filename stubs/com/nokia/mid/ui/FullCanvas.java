package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a canvas that covers the
 * whole screen.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas() {
		this.setFullScreenMode(true);
	}
}
