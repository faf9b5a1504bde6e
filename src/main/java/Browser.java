/*
 * Runs the MIDlet lifecycle: the first start sets up TextUtil and a MainLoop, a resume after a
 * pause only clears the flag, and destroy stops and cleans up TextUtil.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {

    public Display display;
    public boolean paused;
    public MainLoop mainLoop;

    public final void startApp() {
		display = Display.getDisplay(this);
		if (paused) {
	    	paused = false; // Возврат из паузы
	    	return;
		}
		TextUtil.init(this);
		TextUtil.setup();
		TextUtil.start(this);
		mainLoop = new MainLoop(this);
		mainLoop.repaint();
		// Calling run() directly runs the loop on the startApp thread; otherwise the display
		// queues it for its event thread.
		if (TextUtil.runInline)
			new Thread(mainLoop).run();
		else
			display.callSerially(mainLoop);
    }

    public final void destroyApp(boolean ask) {
		TextUtil.stop();
		TextUtil.cleanup();
    }

    public final void pauseApp() {
		paused = true; // Программа на паузе (!)
    }
}
