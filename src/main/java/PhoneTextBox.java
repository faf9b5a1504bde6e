/*
 * A TextBox linked to a form control; when its constraints are exactly PHONENUMBER, getString
 * removes every character except digits, parentheses, hyphen, plus and space.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PhoneTextBox extends TextBox {
    public FormControl item;

    public PhoneTextBox(String title, String text, int maxSize, int constraints, FormControl item) {
		super(title, text, maxSize, constraints);
		this.item = item;
    }
    public final String getString() {
		String text = super.getString();
		if (text != null && text.length() != 0)	{
	    	// Убираем из телефона лишние символы
	    	if (getConstraints() == TextField.PHONENUMBER) {
				StringBuffer buffer = new StringBuffer(text);
				int i = 0;
				// The index moves on only when a character is kept, because a deletion shifts the
				// next character into position i; for example "1a2" becomes "12".
				while (i < buffer.length()) {
					char ch = buffer.charAt(i);
					if (!Character.isDigit(ch) && ch != '(' && ch != ')' && ch != '-' && ch != '+' && ch != ' ') {
			    		buffer.deleteCharAt(i);
					} else {
			    		i++;
					}
				}
				text = new String(buffer);
	    	}
		}
		return text;
    }
}
