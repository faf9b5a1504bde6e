import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One hand-drawn form control; the type character selects the kind. The code comments name x as
 * input, p as password, a as field and s as drop-down. 'h' has no size and draws nothing, and 'i'
 * uses the fixed size.
 */
public final class FormControl {
    public char type;
    public String name;
    public String value;
    public String label;
    public String[] optionLabels = null;
    public String[] optionValues = null;
    public boolean[] optionSelected = null;
    private int optionCount = 0;

    public boolean checked;
    public boolean multiple;
    public boolean active;
    public static Font font = null;
    public boolean pressed; // Флаг нажатия кнопки выпадающего списка
    public FormControl parent;
    public int focusIndex = -1; // Номер фокуса элемента

    public int fixedWidth; // Фиксированная ширина
    private int maxWidth; // Макимальная ширина
    public int fixedHeight; // Фиксированная высота

    private boolean memoryLow = false; // Флаг на нехватку памяти в устройстве
    // Иконки для элементов формы
    private static Image[] icons = new Image[5];

    public FormControl(char type, String name, String value, String label, int maxWidth) {
	this.type = type;
	this.name = name;
	this.value = value;
	this.label = label;

	checked = false;
	multiple = false;
	this.maxWidth = maxWidth;
    }

    public FormControl(char type, String name, String value, String label, boolean checked, int fixedWidth, int maxWidth) {
	this(type, name, value, label, maxWidth);
	this.checked = checked;

    }

    /**
     * The parameter only sizes the arrays; the field stays 0 and counts options added through
     * addOption.
     */
    public FormControl(char type, String name, String value, String label, int fixedWidth, int maxWidth, boolean multiple, int optionCount) {
	this(type, name, value, label, maxWidth);
	this.multiple = multiple;

	optionLabels = new String[optionCount];
	optionValues = new String[optionCount];
	optionSelected = new boolean[optionCount];
    }

    private Image selectIcon() {
	// Checkbox and radio icons are skipped when noIcons is set, but the drop-down icon is always
	// loaded.
	if (type == 'c' && !TextUtil.noIcons) {
	    if (checked) {
		if (icons[0] == null) icons[0] = TextUtil.loadImage("/cbs.png");
		return icons[0];
	    } else {
		if (icons[1] == null) icons[1] = TextUtil.loadImage("/cbu.png");
		return icons[1];
	    }
	} else if (type == 'r' && !TextUtil.noIcons) {
	    if (checked) {
		if (icons[2] == null) icons[2] = TextUtil.loadImage("/rbs.png");
		return icons[2];
	    } else {
		if (icons[3] == null) icons[3] = TextUtil.loadImage("/rbu.png");
		return icons[3];
	    }
	} else if (type == 's') {
	    if (icons[4] == null) icons[4] = TextUtil.loadImage("/sa.png");
	    return icons[4];
	} else {
	    return null;
	}
    }


    /**
     * Height includes an 8 px frame and padding, e.g. a 12 px font gives 20. Icons add 2 px.
     */
    public final int getItemHeight() {
	if (type == 'h')
	    return 0;
	else if (type == 'i') return fixedHeight;
	else if (type == 'c' || type == 'r') {
	    Image icon = selectIcon();
	    if (icon != null) return icon.getHeight() + 2;
	    else return TextUtil.fontHeight(font, false);
	} else
	    return 8 + TextUtil.fontHeight(font, false);
    }

    public final int getItemWidth() {
	if (type == 'h') return 0;
	else if (type == 'i') return fixedWidth;
	else if (type == 'x' || type == 'p' || type == 'a') return maxWidth;
	else if (type == 'c' || type == 'r') {
	    Image icon = selectIcon();
	    return icon != null ? 1 + icon.getWidth() : TextUtil.fontHeight(font, false);
	} else {
	    String itemValue = value;
	    if (type == 's') itemValue = "X";
	    int itemWidth = TextUtil.stringWidth(font, itemValue, false);
	    // A drop-down is sized as 13 "X" widths plus a square arrow button, e.g. 7 px "X" and 20
	    // px height gives 91 + 20 + 9 = 120, capped at maxWidth.
	    if (type == 's') itemWidth *= 13;
	    // Если это выпадающий список (selecticon), то добавляем ширину самой иконки
	    if (type == 's') itemWidth += getItemHeight();
	    itemWidth += 9;
	    if (itemWidth < maxWidth)
				return itemWidth;
	}
	return maxWidth;
    }

    public final void paint(Graphics graphics, int xx, int yy) {
	if (type == 'h') return;
	else if (type == 'i') return;

	// Высота и ширина самого элемента, минус рамка
	int w = getItemWidth() - 1;
	int h = getItemHeight() - 1;

	// Размер области вывода
	xx++;
	yy++;
	w -= 2;
	h -= 2;

	// Цвета
	int insideColor = 0x00FFFFFF; // Цвет внутреннего заполнителя
	int itemColor = 0x00222222; // Цвет значения
	int frameColor = 0x00000000; // Цвет рамки

	// Если это кнопка - закрашиваем задник элемента под кнопку
	if (type == 'b' || type == 'u' || type == 'e') {
	    // Цвет фона кнопки
	    insideColor = 0x00E6E6E6;
	}
	// Если это выпадающий список, то меняем цвет рамки
	if (type == 's') {
	    frameColor = 0x00555555;
	}

	// Если это checkbox или radio, то рисуем соответствующие каринки
	if (type == 'c') {
	    Image icon = selectIcon();
	    if (icon != null) {
		graphics.setColor(insideColor);
		graphics.fillRect(xx, yy, w, h);
		graphics.drawImage(icon, xx, yy, Graphics.TOP | Graphics.LEFT);
		return;
	    }
	    // 1. Рисуем рамку
	    drawFrame(graphics, insideColor, xx, yy, w, h);
	    if (checked) {
		// Смещение для всего последующего
		xx += 2;
		yy += 2;
		w -= 4;
		h -= 4;
		graphics.setColor(itemColor);
		// Рисуем крестик
		graphics.drawLine(xx, yy, xx + w + TextUtil.pixelShift, yy + h + TextUtil.pixelShift);
		graphics.drawLine(xx + w, yy, xx - TextUtil.pixelShift, yy + h + TextUtil.pixelShift);
	    }
	    return;
	} else if (type == 'r') {
	    Image icon = selectIcon();
	    if (icon != null) {
		graphics.drawImage(icon, xx, yy, Graphics.TOP | Graphics.LEFT);
		return;
	    }
	    int size = 8; // Диаметр кружка
	    // Centers the 8 px circle horizontally. The same offset is used vertically.
	    int offset = (w - size) / 2;
	    // 1. Рисуем окружность заливки для radio'a
	    graphics.setColor(insideColor);
	    graphics.fillArc(xx + offset, yy + offset, size + TextUtil.pixelShift, size, 0, 360);
	    // 2. Рисуем окружность рамки для radio'a
	    graphics.setColor(frameColor);
	    graphics.drawArc(xx + offset, yy + offset, size, size,  0,  360);
	    if (checked) {
		// 3. Залитый кружок если (checked)
		graphics.setColor(itemColor);
		graphics.fillArc(xx + offset + 1 + TextUtil.pixelShift, yy + offset + 1 + TextUtil.pixelShift, size - 2 - TextUtil.pixelShift, size - 2 - TextUtil.pixelShift, 0, 360);
	    }
	    return;
	}

	// Переназначаем значение для того, чтобы было скрыто поле пароля
	String itemValue = value;
	if (type == 'p' && value != null) {
	    itemValue = "";
	    // A password shows one asterisk per character, so its length stays visible.
	    for (int i = 0; i < value.length(); i++) itemValue += "*";
	}

	// Если это поле ввода (x), пароль (p), поле (a) или выпадающий список (s)
	if (type == 'x' || type == 'p' || type == 'a' || type == 's') {
	    // Рисуем прямоуголник поля ввода
	    drawFrame(graphics, insideColor, xx, yy, w, h);
	    if (type == 's') {
		// Рисуем лайаут с выпадающими стрелочками
		TextUtil.drawButton(graphics, xx + w - h + 1, yy, h, h, pressed);
		// Рисуем стелочки на лайауте
		graphics.setColor(0);
		int widthStep = xx + w - h / 2 - 3;
		int heightStep = yy + h / 2 - 1;
		// 1. Высота треугольника
		for (int height = 6; height >= 0; height -= 2) {
		    graphics.drawLine(widthStep, heightStep, widthStep + height, heightStep);
		    widthStep++;
		    heightStep++;
		}
		w -= h;
	    }

	    // Смещение для всего последующего
	    xx += 3;
	    yy += 3;
	    w -= 6;
	    h -= 6;
	}

	// Если это кнопка - закрашиваем задник
	if (type == 'b' || type == 'u' || type == 'e') {
	    TextUtil.drawButton(graphics, xx, yy, w + 1, h, false);
	    // Смещение для всего последующего
	    xx += 3;
	    yy += 3;
	    w -= 6;
	    h -= 6;
	}

	graphics.setColor(itemColor);

 	// Сохраняем старые параметры окна рисования
	int clipX = graphics.getClipX();
	int clipY = graphics.getClipY();
	int clipW = graphics.getClipWidth();
	int clipH = graphics.getClipHeight();

	// Устанавливаем ограничивающий прямоуголник
	graphics.clipRect(xx, yy, w + 1, h + 1);

	if (type == 's' && optionSelected != null && optionLabels != null) {
	    // Выводим выбранную позицию, пропуская пустые названия; при нескольких выбранных - три точки
	    boolean firstSelected = false;
	    for (int i = 0; i < optionSelected.length; i++) {
		if (optionSelected[i] && optionLabels[i] != null) {
		    // Если уже имеется одна выбранная позиция,то ставим три точки в конце
						if (firstSelected) {
			    itemValue = "...";
			    break;
						}
		    firstSelected = true;
		    itemValue = optionLabels[i];
		    // Без мультиселекта выводим первую выбранную позицию
		    if (type != 's' || !multiple) break;
		}
	    }
	}

	// Выводим значение элемента
	if (itemValue != null) {
	    TextUtil.drawString(graphics, font, itemValue, xx, yy, Graphics.TOP | Graphics.LEFT, insideColor, false);
	}

	// Возвращаем на место параметры ограничивающего прямоугольника окна
	graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawFrame(Graphics graphics, int insideColor,int x , int y, int w, int h) {
	// 1. Закрашиваем прямоуголник поля ввода
	graphics.setColor(insideColor);
	graphics.fillRect(x, y, w, h);
	// 2. Рисуем рамку
	graphics.setColor(0x005C5C5C);
	graphics.drawRect(x, y, w, h);
	// 3. Рисуем верхнюю линию для формы
	graphics.setColor(0x00D0D0D0);
	graphics.drawLine(x + 1, y + 1, x + w - 1, y + 1);
	// 3. Рисуем левую линию для формы
	graphics.drawLine(x + 1, y + 2, x + 1, y + h - 1);
    }

    public final void selectOption(int index) {
	if (type != 's' || optionSelected == null) return;
	if (index >= 0 && index < optionSelected.length) {
	    // Снимаем все предыдущие варианты
	    optionSelected = new boolean[optionSelected.length];
	    // Меняем пометку для выбранного элемента
	    optionSelected[index] = true;
	}
    }

    public final String getSelectedValue() {
	for (int i = 0; i < optionSelected.length; i++) {
	    // Returns the value of the first selected option, or null when none is selected.
	    if (optionSelected[i]) return optionValues[i];
	}
	return null;
    }

    public final void setSelection(boolean[] selection) {
	// Stores the given array itself. It is accepted only when it is not longer than the number of
	// options added.
	if (type == 's' && optionSelected != null && selection.length <= optionCount && selection.length <= optionSelected.length) {
	    optionSelected = selection;
	}
    }

    /**
     * A drop-down joins every selected name=value pair with "&", e.g. "c=1&c=3" before encoding.
     * An 'o' control sends its parent's name only when checked.
     */
    public final String buildQueryString() {
	if (type == 's') {
	    String query = "";
	    // Составляем список из всех выбранных вариантов (key=value)
	    boolean isFirst = true;
	    for (int i = 0; i < optionSelected.length; i++) {
				String optValue = optionValues[i];
				if (optionSelected[i]) {
		    	if (!isFirst) query += "&";
		   		isFirst = false;
		    	query += TextUtil.urlEncode(name, false, true) + "=" + TextUtil.urlEncode(optValue, true, true);
				}
	    }
	    return query;
	} else if (name == null || value == null) {
	    return "";
	} else if (type == 'o' && checked) {
	    return TextUtil.urlEncode(parent.name, false, true) + "=" + TextUtil.urlEncode(value, true, true);
	} else if (type != 'o') {
	    return TextUtil.urlEncode(name, false, true) + "=" + TextUtil.urlEncode(value, true, true);
	} else {
	    return "";
	}
    }

    public final void addOption(String optionLabel, String optionValue, boolean isSelected) {
	// Если нехватка памяти - больше не добавляем
	if (memoryLow) return;
	// Below 15,000 free bytes the flag is set; this option is still added, but every later one is
	// dropped.
	if (Runtime.getRuntime().freeMemory() < 15 * 1000L) memoryLow = true;
	if (type != 's' || optionLabels == null || optionValues == null || optionSelected == null) return;
	// Options beyond the capacity fixed in the constructor are ignored.
	if (optionCount < optionSelected.length) {
	    optionLabels[optionCount] = optionLabel;
	    optionValues[optionCount] = optionValue;
	    optionSelected[optionCount] = isSelected;
	    optionCount++;
	}
    }
}
