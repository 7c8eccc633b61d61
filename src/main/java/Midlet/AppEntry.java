/*
 * Sets a new mascot canvas as the screen each time the MIDlet starts, and gives the canvas an exit
 * method to end the MIDlet.
 */
package Midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppEntry extends MIDlet
{
	protected void destroyApp(final boolean unconditional)
			throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(new MascotCanvas(this));
	}

	/**
	 * Runs the empty destroyApp and then reports the MIDlet as ended; a thrown state-change
	 * exception is printed, and exit still goes ahead.
	 */
	public final void exit() {
		try {
			this.destroyApp(false);
		} catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
		this.notifyDestroyed();
	}
}
