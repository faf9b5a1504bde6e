/*
 * Keeps the display and the browser canvas so that any screen can be shown and show(null) always
 * returns to the canvas. The two list icons are loaded once here and are null if their image can't
 * be loaded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Switches the phone's screen between the browser's canvas and the other screens, and holds the
 * icons the file list shows.
 */
public final class Navigator {
    public Displayable browserScreen;
    public Image folderIcon;
    public Image fileIcon;
    private Display display;

    public Navigator(Display display, Displayable browserScreen) {
	this.display = display;
	this.browserScreen = browserScreen;
	folderIcon = TextUtil.loadImage("/folder.png");
	fileIcon = TextUtil.loadImage("/file.png");
    }

    // null shows the browser's own screen.
    public final void show(Displayable screen) {
	display.setCurrent(screen == null ? browserScreen : screen);
    }
}
