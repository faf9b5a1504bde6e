/*
 * Holds app-wide state in static fields: settings read from the MIDlet's properties, one cached
 * font holder per role, and a one-slot job queue served by a single worker thread under a shared
 * lock. Page loads pass through background, whose job the worker's run picks up. The other methods
 * are stateless helpers for UTF-8 decoding, URL encoding, image loading and drawing text and
 * buttons.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static utilities and settings. init and cleanup bracket what is kept (the MIDlet, the settings and
 * the fonts); start and stop bracket the background worker that loads pages. The boolean of the
 * font calls picks the soft-key font (true) or the page font (false), each kept in a FontHolder.
 */
public final class TextUtil implements Runnable {
    public static boolean runInline;
    public static boolean noIcons;
    public static int pixelShift;

    private static Browser midlet;
    private static FontHolder[] fonts = new FontHolder[2];

    private static final Object lock = new Object();
    /**
     * running and job are touched only under lock, and job holds at most one pending Runnable.
     */
    private static boolean running;
    private static Runnable job;

    public static void init(Browser browser) {
	midlet = browser;
	runInline = "true".equals(browser.getAppProperty("Run-Inline"));
	noIcons = "true".equals(browser.getAppProperty("No-Icons"));
	String shift = browser.getAppProperty("Pixel-Shift");
	// A missing property gives 0. A value that isn't an integer after trimming makes parseInt
	// throw.
	pixelShift = shift == null ? 0 : Integer.parseInt(shift.trim());
    }

    public static void setup() {
	FormControl.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	MainLoop.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	applyFont(FormControl.font, false);
	applyFont(MainLoop.font, true);
    }

    public static void start(Browser browser) {
	synchronized (lock) {
	    running = true;
	}
	new Thread(new TextUtil()).start();
    }

    public static void stop() {
	synchronized (lock) {
	    running = false;
	    // The pending job is dropped and the worker is woken so it sees running false. A job
	    // already running is finished first.
	    job = null;
	    lock.notify();
	}
    }

    public static void cleanup() {
	midlet = null;
	fonts = new FontHolder[2];
	FormControl.font = null;
	MainLoop.font = null;
    }

    // Hands a job to the background worker; a job not yet begun is replaced by the newer one.
    public static void background(Runnable r) {
	synchronized (lock) {
	    job = r;
	    // A job set while no worker runs is kept, and the thread of the next start takes it.
	    lock.notify();
	}
    }

    public void run() {
	while (true) {
	    Runnable r;
	    synchronized (lock) {
		// The condition is checked again after every wake, so a notify for a new job and one for
		// stop are both handled. An interrupt ends the worker.
		while (running && job == null) {
		    try {
			lock.wait();
		    } catch (InterruptedException e) {
			return;
		    }
		}
		if (!running) return;
		r = job;
		job = null;
	    }
	    // The job runs outside the lock, so background can queue the next one meanwhile.
	    r.run();
	}
    }

    /**
     * Decodes UTF-8 of up to 3 bytes a char and returns the number of chars written.
     */
    public static int decodeUtf(byte[] src, int off, int len, char[] dst, int dstOff) {
	int end = off + len;
	int n = dstOff;
	while (off < end) {
	    int c = src[off++] & 0xFF;
	    // The three-byte form takes four bits of the lead byte and six of each follower, so E2 82
	    // AC gives 0x20AC. The two-byte branch turns C3 A9 into 0xE9. The range must end on a
	    // whole sequence.
	    if (c >= 0xE0) c = (c & 0x0F) << 12 | (src[off++] & 0x3F) << 6 | (src[off++] & 0x3F);
	    else if (c >= 0xC0) c = (c & 0x1F) << 6 | (src[off++] & 0x3F);
	    dst[n++] = (char) c;
	}
	return n - dstOff;
    }

    /**
     * Percent-encodes all but letters, digits and "-_.*". spaceAsPlus writes a space as '+', utf8
     * encodes other chars as UTF-8 (else as one ISO-8859-1 byte).
     */
    public static String urlEncode(String s, boolean spaceAsPlus, boolean utf8) {
	byte[] bytes;
	try {
	    bytes = s.getBytes(utf8 ? "UTF-8" : "ISO-8859-1");
	} catch (UnsupportedEncodingException e) {
	    bytes = s.getBytes();
	}
	StringBuffer out = new StringBuffer();
	for (int i = 0; i < bytes.length; i++) {
	    int b = bytes[i] & 0xFF;
	    // With spaceAsPlus, "a b" becomes a+b, otherwise a%20b. The byte 0xE9 becomes %E9, with b
	    // >> 4 and b & 15 picking the two hex digits.
	    if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0)
		out.append((char) b);
	    else if (b == ' ' && spaceAsPlus)
		out.append('+');
	    else
		out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
	}
	return out.toString();
    }

    public static Image loadImage(String name) {
	try {
	    return Image.createImage(name);
	} catch (Exception e) {
	    return null;
	}
    }

    private static FontHolder holder(Font font, boolean keys) {
	int i = keys ? 1 : 0;
	// There is one holder per role, replaced whenever a Font object different from the one held is
	// passed; it caches that font's height.
	if (fonts[i] == null || fonts[i].font != font) {
	    fonts[i] = new FontHolder();
	    fonts[i].font = font;
	    fonts[i].height = font.getHeight();
	}
	return fonts[i];
    }

    public static void applyFont(Font font, boolean keys) {
	holder(font, keys);
    }

    public static int fontHeight(Font font, boolean keys) {
	return holder(font, keys).height;
    }

    public static int stringWidth(Font font, String s, boolean keys) {
	return holder(font, keys).font.stringWidth(s);
    }

    /**
     * Draws the text in the current color over a box filled with the given background color.
     */
    public static void drawString(Graphics g, Font font, String s, int x, int y, int anchor, int background, boolean keys) {
	FontHolder h = holder(font, keys);
	int w = h.font.stringWidth(s);
	// RIGHT moves the box left by its width, HCENTER by half of it, and BOTTOM moves it up by the
	// height. Other vertical anchors draw from the top.
	if ((anchor & Graphics.RIGHT) != 0) x -= w;
	else if ((anchor & Graphics.HCENTER) != 0) x -= w / 2;
	if ((anchor & Graphics.BOTTOM) != 0) y -= h.height;
	int color = g.getColor();
	g.setColor(background);
	g.fillRect(x, y, w, h.height);
	g.setColor(color);
	g.setFont(h.font);
	g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A raised face, or a sunken one while pressed.
     */
    public static void drawButton(Graphics g, int x, int y, int w, int h, boolean pressed) {
	g.setColor(pressed ? 0xC8C8C8 : 0xE6E6E6);
	g.fillRect(x, y, w, h);
	g.setColor(pressed ? 0x808080 : 0xFFFFFF);
	// Light top and left edges with dark bottom and right ones look raised, and pressed swaps
	// them. The edges end at w - 1 and h - 1 so they stay inside the box.
	g.drawLine(x, y, x + w - 1, y);
	g.drawLine(x, y, x, y + h - 1);
	g.setColor(pressed ? 0xFFFFFF : 0x808080);
	g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
	g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }
}
