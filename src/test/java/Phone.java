/*
 * Test harness that all the UI tests share: start boots the page server, the JAD and the emulator
 * once, and the other methods act on the running MIDlet through the emulator's DisplayAccess. Its
 * state is static: the server, its folders, the port and the one Browser. So start must run first,
 * since url, key and load use the port and the browser. Every wait is a poll of about 10 seconds
 * at most, and anything slower fails with "timed out".
 */
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the browser once per test run as the README does, headless: the stand-in page server on a
 * free port of this machine serving a copy of stubs/pages, a JAD pointing the home page at it, and
 * the phone's drives in a temporary folder. Then acts as the user: keys, touches and commands.
 */
final class Phone {
    static PageServer pages;
    static File www;
    static File drive; // The folder of drive 0:/
    private static int port;
    private static Browser browser;

    static synchronized Browser start() throws Exception {
	// Synchronized, so two callers cannot boot the emulator twice. Later calls get the first
	// Browser.
	if (browser != null) return browser;
	File root = Files.createTempDirectory("phone").toFile();
	www = new File(root, "www");
	drive = new File(root, "drives/0");
	drive.mkdirs();
	www.mkdirs();
	// "stubs/pages" and "Browser.jad" are read relative to the working directory, so tests must
	// run from the project root. listFiles gives null when the folder is missing.
	for (File f : new File("stubs/pages").listFiles()) Files.copy(f.toPath(), new File(www, f.getName()).toPath());
	pages = new PageServer(www);
	// Port 0 lets the system pick a free port, and the port is read back so url() can build
	// addresses with it.
	port = PageServer.start(pages, 0).getAddress().getPort();
	String jad = new String(Files.readAllBytes(new File("Browser.jad").toPath()), "UTF-8")
	    .replaceAll("Home-Page: .*", "Home-Page: " + url("index.page"));
	File jadFile = new File(root, "Browser.jad");
	Files.write(jadFile.toPath(), jad.getBytes("UTF-8"));
	System.setProperty("java.awt.headless", "true");
	// The file stub reads this property on every path it resolves, so it must be set before the
	// MIDlet touches a drive.
	System.setProperty("siemens.root", new File(root, "drives").getPath());
	Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jadFile.getPath(), "Browser" });
	browser = (Browser) MIDletBridge.getCurrentMIDlet();
	// Startup runs on other threads, so start returns only once the first page has a screen.
	waitFor(() -> browser.mainLoop.screen != null);
	return browser;
    }

    static String url(String name) {
	return "http://127.0.0.1:" + port + "/" + name;
    }

    // Runs an action that loads a page and waits until the page is shown.
    static MainLoop load(Check action) throws Exception {
	// A loaded page brings a new Vector, so the waiting compares by reference against the Vector
	// held before the action.
	Vector old = browser.mainLoop.screen;
	action.ok();
	waitFor(() -> browser.mainLoop.screen != old);
	return browser.mainLoop;
    }

    // Shows the home page afresh on the canvas.
    static MainLoop home() throws Exception {
	// A previous test may have left a text box or list shown, so the canvas is put back before
	// reloading.
	browser.display.setCurrent(browser.mainLoop);
	Phone.await(MainLoop.class);
	return load(() -> { browser.mainLoop.load(url("index.page")); return true; });
    }

    interface Item { boolean is(Object item); }

    // Moves the focus down with the key until it is on the item asked for.
    static Object focus(Item item) throws Exception {
	MainLoop page = browser.mainLoop;
	// After 30 DOWN presses it stops whether or not the item was found, and returns whatever is
	// focused then. A focus of -1 then makes elementAt throw.
	for (int i = 0; i < 30 && (page.focus < 0 || !item.is(page.screen.elementAt(page.focus))); i++) key(Canvas.DOWN);
	return page.screen.elementAt(page.focus);
    }

    static Item named(String name) {
	return o -> o instanceof FormControl && name.equals(((FormControl) o).name);
    }

    // A private field, read, or written when a value is given.
    static Object field(Object owner, String name, Object... value) throws Exception {
	// getDeclaredField looks only at the owner's own class, not its superclasses.
	java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
	f.setAccessible(true);
	if (value.length > 0) f.set(owner, value[0]);
	return f.get(owner);
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(Check check) throws Exception {
	// At most 1000 sleeps of 10 ms. The check runs once more afterwards, so a condition met during
	// the last sleep still passes.
	for (int i = 0; i < 1000 && !check.ok(); i++) Thread.sleep(10);
	if (!check.ok()) throw new AssertionError("timed out");
    }

    static DisplayAccess access() {
	return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
	return access().getCurrent();
    }

    static <T extends Displayable> T await(Class<T> type) throws Exception {
	waitFor(() -> type.isInstance(current()));
	return type.cast(current());
    }

    static void key(int gameAction) throws Exception {
	// Key codes come from the canvas's mapping of each game action, so the same call works for any
	// emulated keypad.
	access().keyPressed(browser.mainLoop.getKeyCode(gameAction));
	access().keyReleased(browser.mainLoop.getKeyCode(gameAction));
	settle();
    }

    // Waits until the events put in the phone's queue so far have been handled.
    static void settle() throws Exception {
	boolean[] done = new boolean[1];
	// callSerially runs after the events queued before it, so done turning true means those events
	// were handled.
	browser.display.callSerially(() -> done[0] = true);
	waitFor(() -> done[0]);
    }

    // Presses the command with this label on the screen shown, as its soft key or menu does.
    static void press(String label) throws Exception {
	Displayable d = current();
	// The displayable's commands are read by reflection, and the first one whose label matches
	// exactly is fired, as a soft key or menu would.
	Method commands = Displayable.class.getDeclaredMethod("getCommands");
	commands.setAccessible(true);
	for (Object c : (Vector) commands.invoke(d)) {
	    if (((Command) c).getLabel().equals(label)) {
		access().commandAction((Command) c, d);
		return;
	    }
	}
	throw new AssertionError("no command " + label + " on " + d);
    }
}
