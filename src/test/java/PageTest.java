/*
 * End-to-end tests that drive the headless browser through Phone against the served home page.
 * They check the order of its items, filling and sending a form by keys, picking from a drop-down,
 * the call box, and a touch on the right soft key. @Before loads the home page again before each
 * test, so every test starts from a freshly shown page whatever the last one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class PageTest {
    MainLoop page;

    @Before
    public void home() throws Exception {
	Phone.start();
	page = Phone.home();
    }

    @Test
    public void showsTheHomePageItems() throws Exception {
	assertEquals("Beranda", page.getTitle());
	Vector items = page.screen;
	String kinds = "";
	// Each item becomes one letter: the first character of a String record, 'I' for an Image, or a
	// control's type. The regex then gives the expected order: text, image, two links, a phone
	// number, then the controls.
	for (Object o : items)
	    kinds += o instanceof String ? ((String) o).charAt(0) : o instanceof Image ? 'I' : ((FormControl) o).type;
	assertTrue(kinds, kinds.matches("T+ILLWxpahsscrrb"));
	assertTrue(((String) items.elementAt(0)).startsWith("TSelamat datang."));
	// All later indices count from the image. With that offset the name field is +4 and the first
	// drop-down is +8.
	int at = kinds.indexOf('I');
	assertEquals(48, ((Image) items.elementAt(at)).getWidth());
	assertEquals("L" + Phone.url("index.page"), items.elementAt(at + 1));
	assertEquals("W+62 21 555 0100", items.elementAt(at + 3));
	assertEquals("Nama", ((FormControl) items.elementAt(at + 4)).label);
	FormControl city = (FormControl) items.elementAt(at + 8);
	assertEquals("Kota", city.label);
	assertEquals("jkt", city.getSelectedValue());
	assertEquals(3, city.optionLabels.length);
    }

    @Test
    public void sendsAFormFilledByKeys() throws Exception {
	Phone.focus(Phone.named("nama"));
	Phone.key(Canvas.FIRE);
	Phone.await(PhoneTextBox.class).setString("Budi Santoso");
	Phone.press("OK");
	Phone.await(MainLoop.class);
	Phone.focus(Phone.named("setuju"));
	Phone.key(Canvas.FIRE);
	Phone.key(Canvas.DOWN);
	Phone.key(Canvas.DOWN);
	// FIRE ticks the "setuju" box, then two DOWNs reach the second radio button and FIRE selects
	// it, which sends jk=wanita.
	Phone.key(Canvas.FIRE);
	Phone.focus(Phone.named("kirim"));
	// load remembers the current screen before FIRE submits, so it waits for the reply page.
	Phone.load(() -> { Phone.key(Canvas.FIRE); return true; });
	// Every control goes into the query in page order, including the empty password "sandi=" and
	// the hidden "sesi=42".
	assertEquals("nama=Budi+Santoso&sandi=&alamat=Jl.+Merdeka+1&sesi=42&kota=jkt&hobi=musik&setuju=ya&jk=wanita&kirim=Kirim", Phone.pages.query);
	// The server echoes each query parameter as a 'T' record ahead of the page, so the first item
	// is the decoded name.
	assertEquals("Tnama=Budi Santoso", page.screen.elementAt(0));
    }

    @Test
    public void choosesFromADropDown() throws Exception {
	FormControl city = (FormControl) Phone.focus(Phone.named("kota"));
	Phone.key(Canvas.FIRE);
	OptionList list = Phone.await(OptionList.class);
	assertEquals("Jakarta", list.getString(list.getSelectedIndex()));
	// Index 2 is the third option, whose value is "sby".
	list.setSelectedIndex(2, true);
	Phone.press("OK");
	Phone.await(MainLoop.class);
	assertEquals("sby", city.getSelectedValue());
    }

    @Test
    public void callsANumberFromThePhoneBox() throws Exception {
	String[] request = new String[1];
	// The call request shows up as an emulator message, and the listener keeps its text.
	Message.addListener((level, title, text, e) -> request[0] = text);
	Phone.focus(o -> o instanceof String && ((String) o).startsWith("W"));
	Phone.key(Canvas.FIRE);
	PhoneTextBox box = Phone.await(PhoneTextBox.class);
	assertEquals(TextField.PHONENUMBER, box.getConstraints());
	Phone.press("OK");
	Phone.waitFor(() -> request[0] != null);
	assertTrue(request[0].endsWith("tel:+62 21 555 0100"));
    }

    @Test
    public void touchOnTheSoftKeyFollowsTheLink() throws Exception {
	Phone.focus(o -> ("L" + Phone.url("index.page")).equals(o));
	// This point is 3 pixels from the right edge and halfway down the button row, inside the right
	// soft key.
	int x = page.getWidth() - 3;
	int y = page.getHeight() - page.buttonHeight / 2;
	MainLoop next = Phone.load(() -> {
	    Phone.access().pointerPressed(x, y);
	    Phone.access().pointerReleased(x, y);
	    Phone.settle();
	    return true;
	});
	// A newly loaded page starts with nothing focused (-1).
	assertEquals(-1, next.focus);
	assertEquals(Phone.url("index.page"), next.url);
    }
}
