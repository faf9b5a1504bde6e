/*
 * Groups public image, object, int and flag arrays; its public constructor ignores both arguments
 * and sets no field.
 */
import javax.microedition.lcdui.Image;

public final class ResourceTable {

    public int count;
    public Image[] images;
    public Object[] objects;
    public int position;
    public int[] ints;
    public boolean[] flags;

    private ResourceTable() {}

    public ResourceTable(Config config, Resources resources) {
	this();
    }

}
