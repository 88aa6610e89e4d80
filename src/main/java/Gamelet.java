/*
 * The first startApp publishes the instance, shows a GameCanvas and starts its loop thread. Later
 * calls do nothing, and pauseApp sets the canvas pause flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet {
	public static Gamelet instance = null;
	public GameCanvas canvas = null;

	public final void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
			Thread t = new Thread(canvas);
			t.start();
		}
	}

	public final void pauseApp() {
		GameCanvas.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		instance = null;
	}
}
