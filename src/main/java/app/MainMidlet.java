/*
 * Runs the MIDlet lifecycle: the first startApp shows a new GameCanvas and runs it on its own
 * thread, pauseApp sets its release flag, and quit ends the app through the stored instance.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	private GameCanvas screen;
	boolean started = false;
	private static MainMidlet instance;

	private Thread thread;

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
		screen.releaseRequested = true;
	}

	/**
	 * Needs a prior startApp to set instance, and clears it, so a second call throws
	 * NullPointerException.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void startApp() {
		// Only the first start sets up the canvas and its thread
		if(!started) {
			started = true;
			this.screen = new GameCanvas();
			instance = this;
			Display.getDisplay(this).setCurrent(screen);
			if(thread == null) {
				thread = new Thread(screen);
				thread.start();
			}
		}
	}

}
