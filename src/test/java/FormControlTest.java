/*
 * Unit tests for form items and the screens they open, run on one browser that every test shares.
 * They check the query a control builds, how selection and option count are bounded by what was
 * added, sizes taken from the font, and where a soft key counts as touched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormControlTest {
    static MainLoop page;

    @BeforeClass
    public static void start() throws Exception {
	// Phone.start returns the browser it already started, so the browser is started once however
	// many test classes call it.
	page = Phone.start().mainLoop;
    }

    /**
     * Builds a drop-down ('s') with room for `capacity` options and adds `added` of them, labelled
     * "Option i" with value "v i", none selected.
     */
    static FormControl dropDown(String name, boolean multiple, int capacity, int added) {
	FormControl s = new FormControl('s', name, null, null, 0, 500, multiple, capacity);
	for (int i = 1; i <= added; i++) s.addOption("Option " + i, "v " + i, false);
	return s;
    }

    @Test
    public void dropDownSendsEachSelectedOption() {
	FormControl single = dropDown("a b", false, 3, 3);
	single.selectOption(1);
	// selectOption(1) picks the second option, "v 2". The space in the name is sent as %20 and the
	// space in the value as '+'.
	assertEquals("a%20b=v+2", single.buildQueryString());
	FormControl multiple = dropDown("c", true, 3, 3);
	multiple.setSelection(new boolean[] { true, false, true });
	// A multiple drop-down repeats its name once for each selected option, in option order.
	assertEquals("c=v+1&c=v+3", multiple.buildQueryString());
    }

    @Test
    public void optionSendsItsParentsNameOnlyWhenChecked() {
	// An option control ('o') sends its parent's name "p" with its own value, not its own name
	// "o".
	FormControl option = new FormControl('o', "o", "v", null, true, 0, 100);
	option.parent = dropDown("p", false, 1, 0);
	assertEquals("p=v", option.buildQueryString());
	option.checked = false;
	assertEquals("", option.buildQueryString());
	// A control with a null name sends nothing at all.
	assertEquals("", new FormControl('x', null, "v", null, 100).buildQueryString());
    }

    @Test
    public void selectionAndOptionsStayWithinWhatWasAdded() {
	FormControl s = dropDown("s", true, 3, 2);
	boolean[] tooLong = new boolean[] { true, true, true };
	s.setSelection(tooLong);
	// A selection array longer than the two options added is not adopted, while one that fits is
	// kept as the same array.
	assertFalse(s.optionSelected == tooLong);
	boolean[] fits = new boolean[] { false, true };
	s.setSelection(fits);
	assertSame(fits, s.optionSelected);
	// With capacity 2 and three options added, only the first two are kept.
	FormControl full = dropDown("s", false, 2, 3);
	assertEquals("Option 2", full.optionLabels[1]);
	assertEquals(2, full.optionLabels.length);
    }

    @Test
    public void sizesFollowTheFont() {
	int height = TextUtil.fontHeight(FormControl.font, false);
	FormControl field = new FormControl('x', "x", "", null, 150);
	// A text field ('x') is the font height plus 8 tall and takes the width it was given.
	assertEquals(8 + height, field.getItemHeight());
	assertEquals(150, field.getItemWidth());
	FormControl hidden = new FormControl('h', "h", "v", null, 150);
	assertEquals(0, hidden.getItemHeight() + hidden.getItemWidth());
	int x = TextUtil.stringWidth(FormControl.font, "X", false);
	// The drop-down width is 13 widths of "X" plus 8, the font height and 9. For example, with X 6
	// wide and height 12 that is 78 + 29 = 107.
	assertEquals(13 * x + 8 + height + 9, dropDown("s", false, 1, 1).getItemWidth());
	assertEquals(60, new FormControl('s', "s", null, null, 0, 60, false, 1).getItemWidth());
    }

    @Test
    public void passwordWithoutAValuePaints() {
	// The test passes if painting a password with a null value throws nothing.
	new FormControl('p', "p", null, null, 100).paint(Image.createImage(100, 20).getGraphics(), 0, 0);
    }

    @Test
    public void optionListSkipsNullLabels() {
	FormControl s = dropDown("s", false, 3, 3);
	// With one label nulled, the list shows 2 of the 3 options, and selected option 2 becomes list
	// entry 1, "Option 3".
	s.optionLabels[1] = null;
	s.selectOption(2);
	OptionList list = new OptionList("s", List.EXCLUSIVE, s);
	assertEquals(2, list.size());
	assertEquals("Option 3", list.getString(list.getSelectedIndex()));
    }

    @Test
    public void phoneBoxKeepsOnlyPhoneNumberChars() {
	PhoneTextBox box = new PhoneTextBox("t", "", 40, TextField.ANY, null);
	box.setString("+62 (21) 555-01*x0");
	assertEquals("+62 (21) 555-01*x0", box.getString());
	box.setConstraints(TextField.PHONENUMBER);
	// Under PHONENUMBER the '*' and the 'x' are dropped, while digits, '+', spaces, parentheses
	// and '-' stay.
	assertEquals("+62 (21) 555-010", box.getString());
    }

    @Test
    public void softKeyEdgesMissAndTheMenuCommandNeverHits() {
	MenuButton button = new MenuButton(page, "Pilih", 2);
	// The button sits at the bottom right: left is its left edge, and top is the top of the button
	// row.
	int left = page.getWidth() - button.width;
	int top = page.getHeight() - page.buttonHeight;
	// A point on the top row or the left column misses, and a point one pixel inside hits.
	assertFalse(button.hitTest(left, top + 2));
	assertFalse(button.hitTest(left + 2, top));
	assertTrue(button.hitTest(left + 1, top + 1));
	// menuCommand is static and shared by every test, so its pressed flag is set back afterwards.
	// hitTest misses it and leaves the flag as it was.
	MainLoop.menuCommand.pressed = true;
	assertFalse(MainLoop.menuCommand.hitTest(1, top + 1));
	assertTrue(MainLoop.menuCommand.pressed);
	MainLoop.menuCommand.pressed = false;
    }
}
