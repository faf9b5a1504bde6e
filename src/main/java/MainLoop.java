/*
 * Fetches a page on the background worker and turns its records into one Vector of items plus a
 * parallel array of their tops. Paint, scrolling, focus and pointer hits all index these by the
 * same position. Strings carry their kind in their first char, which every method checks before
 * using the rest. Keys and taps move focus and call select, which follows a link, opens an editor
 * or option list, toggles a control or submits. The screens it pushes report back through
 * commandAction, which stores the result and returns to the canvas.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The browser's canvas. A page comes as the page stream and is read through BinaryReader into
 * items drawn top to bottom: a String is text ('T'), a link ('L') or a phone number ('W') behind
 * its tag, an Image is a picture and a FormControl a form field.
 */
public final class MainLoop extends Canvas implements Runnable, CommandListener {
    public static Font font; // The soft-key font
    public static MenuButton menuCommand;
    public int buttonHeight;
    public Vector screen; // The page's items; null before there is a page
    public String url;
    /**
     * This is an index into screen. -1 means nothing is focused, which select and the download
     * command both treat as having no item.
     */
    public int focus = -1;

    private Browser browser;
    private Navigator navigator;
    private DownloadController downloads;
    private MenuButton selectButton;
    private int[] tops; // Each item's top; the last is the page's height
    private int scroll;
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Kembali", Command.BACK, 2);

    public MainLoop(Browser browser) {
	this.browser = browser;
	navigator = new Navigator(browser.display, this);
	downloads = new DownloadController(navigator);
	// buttonHeight is read from the soft-key font, so MainLoop.font must already be set by
	// TextUtil.setup before this constructor runs.
	buttonHeight = TextUtil.fontHeight(font, true) + 4;
	menuCommand = new MenuButton(this, "Download", 0);
	selectButton = new MenuButton(this, "Pilih", 2);
	addCommand(menuCommand);
	setCommandListener(this);
    }

    public void run() {
	navigator.show(null);
	load(browser.getAppProperty("Home-Page"));
    }

    // The page is fetched by the background worker; one that fails shows the error as its text.
    public void load(final String address) {
	TextUtil.background(new Runnable() {
	    public void run() {
		Vector items = new Vector();
		HttpConnection connection = null;
		try {
		    connection = (HttpConnection) Connector.open(address);
		    InputStream in = connection.openInputStream();
		    read(in, items);
		    in.close();
		} catch (Exception e) {
		    // Items read before the failure are kept and the error text follows them, so a broken
		    // page still shows what arrived.
		    wrap(items, e.toString(), getWidth() - 4);
		}
		try {
		    if (connection != null) connection.close();
		} catch (IOException e) {
		    System.out.println(e);
		}
		// Builds prefix sums of the item heights, so tops has one entry more than items and its
		// last entry is the page height. With two text lines and a 12 px font (lines of 14), tops
		// is {0, 14, 28}.
		int[] heights = new int[items.size() + 1];
		for (int i = 0; i < items.size(); i++)
		    heights[i + 1] = heights[i] + itemHeight(items.elementAt(i));
		// The new page replaces everything together and starts at its top with nothing focused.
		// submit and the download command later build on url.
		url = address;
		focus = -1;
		scroll = 0;
		tops = heights;
		screen = items;
		repaint();
	    }
	});
    }

    private void read(InputStream in, Vector items) throws IOException {
	BinaryReader reader = new BinaryReader(in);
	reader.readHeader();
	setTitle(reader.name);
	int width = getWidth() - 4;
	// label holds the text of the last 'A' record and lasts until the next one. pending hands it
	// only to the record flagged pendingLabel, so one label names one control.
	String label = null;
	FormControl select = null;
	Vector options = null;
	while (reader.hasMore) {
	    ParseState state = reader.readNext();
	    String pending = state.pendingLabel ? label : null;
	    switch (state.tag) {
	    case 'T':
		wrap(items, new String(state.charBuffer, 0, state.stringLength), width);
		break;
	    case 'L': case 'W':
		// The tag char becomes the first char of the String, so 'L' marks a link and 'W' a phone
		// number wherever items are inspected.
		items.addElement(state.tag + new String(state.charBuffer, 0, state.stringLength));
		break;
	    case 'I':
		byte[] data = new byte[state.dataLength];
		state.input.readFully(data);
		items.addElement(Image.createImage(data, 0, data.length));
		break;
	    case 'A':
		label = state.label;
		break;
	    case 's':
		// The options are counted up to 'l' before the drop-down is built.
		select = new FormControl('s', state.key, null, pending, width);
		// This 's' control only carries the name, label and multiple flag over to 'l'. It is never
		// added to items.
		select.multiple = state.enabled;
		options = new Vector();
		break;
	    case 'o':
		// Each option is kept as key, value and a "1" or "0" selected flag until the list is
		// built.
		options.addElement(new String[] { state.key, state.value, state.enabled ? "1" : "0" });
		break;
	    case 'l':
		FormControl list = new FormControl('s', select.name, null, select.label, 0, width, select.multiple, options.size());
		for (int i = 0; i < options.size(); i++) {
		    String[] option = (String[]) options.elementAt(i);
		    list.addOption(option[0], option[1], option[2].equals("1"));
		}
		items.addElement(list);
		break;
	    case 'c': case 'r':
		items.addElement(new FormControl(state.tag, state.key, state.value, pending, state.enabled, 0, width));
		break;
	    case 'x': case 'p': case 'a': case 'h': case 'i': case 'b': case 'u': case 'e':
		// Hidden 'h' fields are added as well: they take no height and no focus, but submit still
		// sends them.
		items.addElement(new FormControl(state.tag, state.key, state.value, pending, width));
		break;
	    }
	}
    }

    // Breaks text into lines that fit the width, at a space where there is one.
    private static void wrap(Vector items, String text, int width) {
	// Each pass peels one line off the front. n drops to the last space before it (a space at
	// index 0 doesn't count), or by one char when there is none, until the prefix fits. n stays at
	// least 1, so an overlong word is split and the loop always advances. For "aaa bbb" with room
	// for 4 chars, n goes 7 to 3, giving the line "aaa"; then "bbb" follows with its space
	// trimmed.
	while (true) {
	    int n = text.length();
	    while (n > 1 && TextUtil.stringWidth(FormControl.font, text.substring(0, n), false) > width) {
		int space = text.lastIndexOf(' ', n - 1);
		n = space > 0 ? space : n - 1;
	    }
	    items.addElement("T" + text.substring(0, n));
	    if (n >= text.length()) return;
	    text = text.substring(n).trim();
	}
    }

    private static int lineHeight() {
	return TextUtil.fontHeight(FormControl.font, false) + 2;
    }

    // Labels stand above a field, and right of a checkbox or radio.
    private static boolean labelAbove(FormControl control) {
	return control.label != null && control.type != 'c' && control.type != 'r';
    }

    private static int itemHeight(Object item) {
	if (item instanceof FormControl) {
	    FormControl control = (FormControl) item;
	    if (control.type == 'h') return 0;
	    // The height is a label line above, then the control at no less than one line, then 2 px.
	    // With a 12 px font, a labelled field 20 px tall takes 14 + 20 + 2 = 36.
	    return (labelAbove(control) ? lineHeight() : 0) + Math.max(control.getItemHeight(), lineHeight()) + 2;
	}
	if (item instanceof Image) return ((Image) item).getHeight() + 2;
	return lineHeight();
    }

    private static boolean focusable(Object item) {
	if (item instanceof FormControl) return ((FormControl) item).type != 'h';
	return item instanceof String && ((String) item).charAt(0) != 'T';
    }

    protected void paint(Graphics g) {
	int width = getWidth();
	int view = getHeight() - buttonHeight;
	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, width, getHeight());
	Vector items = screen;
	int[] heights = tops;
	for (int i = 0; items != null && i < items.size(); i++) {
	    int y = heights[i] - scroll;
	    // Only items overlapping the band above the bar are drawn, and the clip keeps a partly
	    // visible item off the bar.
	    if (y < view && heights[i + 1] - scroll > 0) {
		g.setClip(0, 0, width, view);
		paintItem(g, items.elementAt(i), i == focus, 2, y);
	    }
	}
	g.setClip(0, 0, width, getHeight());
	TextUtil.drawButton(g, 0, view, width, buttonHeight, false);
	int x = width - selectButton.width;
	TextUtil.drawButton(g, x, view, selectButton.width, buttonHeight, selectButton.pressed);
	g.setColor(0);
	TextUtil.drawString(g, font, selectButton.getLabel(), x + selectButton.padding, view + 2, Graphics.TOP | Graphics.LEFT, selectButton.pressed ? 0xC8C8C8 : 0xE6E6E6, true);
    }

    private void paintItem(Graphics g, Object item, boolean focused, int x, int y) {
	if (item instanceof Image) {
	    g.drawImage((Image) item, x, y, Graphics.TOP | Graphics.LEFT);
	} else if (item instanceof String) {
	    String text = (String) item;
	    // The tag char is not drawn. Text is black, while links and numbers are blue; a focused
	    // one sits on a pale blue box.
	    g.setColor(text.charAt(0) == 'T' ? 0 : 0x0000CC);
	    TextUtil.drawString(g, FormControl.font, text.substring(1), x, y + 1, Graphics.TOP | Graphics.LEFT, focused ? 0xCCDDFF : 0xFFFFFF, false);
	} else {
	    FormControl control = (FormControl) item;
	    g.setColor(0);
	    if (labelAbove(control)) {
		TextUtil.drawString(g, FormControl.font, control.label, x, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, false);
		y += lineHeight();
	    }
	    control.paint(g, x, y);
	    g.setColor(0);
	    if (control.label != null && !labelAbove(control))
		TextUtil.drawString(g, FormControl.font, control.label, x + control.getItemWidth() + 4, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, false);
	    if (focused) {
		g.setColor(0x0000CC);
		g.drawRect(x - 1, y - 1, control.getItemWidth() + 1, control.getItemHeight() + 1);
	    }
	}
    }

    protected void keyPressed(int key) {
	if (screen == null) return;
	int action = getGameAction(key);
	if (action == UP || action == DOWN) moveFocus(action == DOWN ? 1 : -1);
	else if (action == FIRE) select();
	repaint();
    }

    // Focus goes to the next link, number or control when it is at most a screen away; otherwise
    // the page scrolls by half a screen.
    private void moveFocus(int step) {
	int view = getHeight() - buttonHeight;
	int next = focus;
	// Searches onward from the focus in the step's direction for the first focusable item. With no
	// focus, DOWN starts at item 0 and UP finds nothing.
	for (int i = focus + step; i >= 0 && i < screen.size(); i += step) {
	    if (focusable(screen.elementAt(i))) {
		next = i;
		break;
	    }
	}
	// The found item is taken only if it lies within one screen above or below the view, and the
	// view then moves just enough to show it whole. With view 200 and scroll 0, an item spanning
	// 300 to 314 is taken and scroll becomes 114.
	if (next != focus && tops[next] >= scroll - view && tops[next + 1] <= scroll + 2 * view) {
	    focus = next;
	    if (tops[focus] < scroll) scroll = tops[focus];
	    if (tops[focus + 1] > scroll + view) scroll = tops[focus + 1] - view;
	} else {
	    // Otherwise the page scrolls half a screen, held between 0 and the page height minus the
	    // view. A page shorter than the view stays at 0.
	    scroll = Math.max(0, Math.min(scroll + step * view / 2, tops[screen.size()] - view));
	}
    }

    protected void pointerPressed(int x, int y) {
	// A press on the select button only repaints; selecting waits for the release on that same
	// button.
	if (selectButton.hitTest(x, y)) {
	    repaint();
	    return;
	}
	for (int i = 0; screen != null && y < getHeight() - buttonHeight && i < screen.size(); i++) {
	    // y + scroll is the page position of the tap. Only taps above the bar on a focusable item
	    // count, and they select at once.
	    if (y + scroll >= tops[i] && y + scroll < tops[i + 1] && focusable(screen.elementAt(i))) {
		focus = i;
		select();
		break;
	    }
	}
	repaint();
    }

    protected void pointerReleased(int x, int y) {
	if (selectButton.pressed && selectButton.hitTest(x, y)) select();
	selectButton.pressed = false;
	repaint();
    }

    private void select() {
	if (focus < 0) return;
	Object item = screen.elementAt(focus);
	if (item instanceof String) {
	    String text = ((String) item).substring(1);
	    // A link loads its address. Any other focusable String is a phone number, edited with no
	    // control behind it so that OK dials it.
	    if (((String) item).charAt(0) == 'L') load(text);
	    else edit(null, text, "Telepon", TextField.PHONENUMBER);
	    return;
	}
	FormControl control = (FormControl) item;
	switch (control.type) {
	case 'x': case 'a':
	    edit(control, control.value, control.label, TextField.ANY);
	    break;
	case 'p':
	    edit(control, control.value, control.label, TextField.PASSWORD);
	    break;
	case 's':
	    show(new OptionList(control.label, control.multiple ? List.MULTIPLE : List.EXCLUSIVE, control));
	    break;
	case 'c':
	    control.checked = !control.checked;
	    break;
	case 'r':
	    // Radios form a group by name across the whole page: the chosen one is checked and every
	    // other with that name is cleared.
	    for (int i = 0; i < screen.size(); i++) {
		Object other = screen.elementAt(i);
		if (other instanceof FormControl && ((FormControl) other).type == 'r' && control.name.equals(((FormControl) other).name))
		    ((FormControl) other).checked = other == control;
	    }
	    break;
	case 'b': case 'u': case 'e':
	    submit(control);
	    break;
	}
    }

    private void edit(FormControl control, String text, String title, int constraints) {
	show(new PhoneTextBox(title, text, 255, constraints, control));
    }

    private void show(Displayable screen) {
	screen.addCommand(okCommand);
	screen.addCommand(backCommand);
	screen.setCommandListener(this);
	navigator.show(screen);
    }

    // Sends the filled-in controls to the page's address; of the buttons only the one pressed, and
    // of checkboxes and radios only the checked ones.
    private void submit(FormControl pressed) {
	StringBuffer query = new StringBuffer();
	for (int i = 0; i < screen.size(); i++) {
	    if (!(screen.elementAt(i) instanceof FormControl)) continue;
	    FormControl control = (FormControl) screen.elementAt(i);
	    if ("bue".indexOf(control.type) >= 0 && control != pressed) continue;
	    if ((control.type == 'c' || control.type == 'r') && !control.checked) continue;
	    String pair = control.buildQueryString();
	    if (pair.length() == 0) continue;
	    if (query.length() > 0) query.append('&');
	    query.append(pair);
	}
	int end = url.indexOf('?');
	// Any query already on the page address is dropped. If the controls give the pairs q=x and
	// go=1 and url is h/f?a=1, the new address is h/f?q=x&go=1.
	load((end < 0 ? url : url.substring(0, end)) + "?" + query);
    }

    public void commandAction(Command command, Displayable current) {
	if (command == menuCommand) {
	    // The download form starts from the focused link's address, or from the page address when
	    // nothing, or something other than a link, is focused.
	    Object item = focus < 0 ? null : screen.elementAt(focus);
	    boolean link = item instanceof String && ((String) item).charAt(0) == 'L';
	    downloads.initialUrl = link ? ((String) item).substring(1) : url;
	    downloads.showDownloadForm();
	    return;
	}
	if (command == okCommand && current instanceof PhoneTextBox) {
	    PhoneTextBox box = (PhoneTextBox) current;
	    if (box.item != null) {
		// OK writes the edited text back into its control. With no control, the text is a number
		// to dial, and a failed dial is only printed.
		box.item.value = box.getString();
	    } else {
		try {
		    browser.platformRequest("tel:" + box.getString());
		} catch (Exception e) {
		    System.out.println(e);
		}
	    }
	} else if (command == okCommand) {
	    OptionList list = (OptionList) current;
	    if (list.control.multiple) {
		boolean[] chosen = new boolean[list.size()];
		list.getSelectedFlags(chosen);
		list.control.setSelection(chosen);
	    } else {
		list.control.selectOption(list.getSelectedIndex());
	    }
	}
	// Every command, back included, returns to the canvas; back leaves the control unchanged.
	navigator.show(null);
    }
}
