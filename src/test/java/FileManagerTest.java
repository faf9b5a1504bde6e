/*
 * Exercises the file picker opened by the download form's "Simpan di..." command on a throwaway
 * drive tree. It presses the picker's commands as a user would and checks both the list shown and
 * the files on disk. The FileManager is reached through MainLoop's downloads field. Its path and
 * clipboard fields are reset by reflection before each test, so no test sees another's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class FileManagerTest {
    Form form;
    FileManager files;
    File drive;

    // Drive 0:/ holds catatan.txt and musik/ with lagu.mp3 and live/konser.mp3; the picker is
    // opened from the download form at 0:/.
    @Before
    public void openPicker() throws Exception {
	Browser browser = Phone.start();
	drive = Phone.drive;
	// Sorting in reverse deletes files and inner folders before the folders that hold them, and
	// the drive folder itself stays.
	Files.walk(drive.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).filter(f -> !f.equals(drive)).forEach(File::delete);
	new File(drive, "musik/live").mkdirs();
	Files.write(new File(drive, "catatan.txt").toPath(), "catatan".getBytes());
	Files.write(new File(drive, "musik/lagu.mp3").toPath(), "lagu".getBytes());
	Files.write(new File(drive, "musik/live/konser.mp3").toPath(), "konser".getBytes());
	files = (FileManager) Phone.field(Phone.field(browser.mainLoop, "downloads"), "fileManager");
	files.rootPath = "0:/";
	Phone.field(files, "currentPath", "0:/");
	Phone.field(files, "clipboardMode", 0);
	Phone.home();
	Phone.press("Download");
	form = Phone.await(Form.class);
	Phone.press("Simpan di...");
	assertEquals("0:/", list().getTitle());
    }

    // The file list the last command made, once it is shown.
    List list() throws Exception {
	// Waits until the list held in fileList is the current screen before a test reads it.
	List list = (List) Phone.field(files, "fileList");
	Phone.waitFor(() -> Phone.current() == list);
	return list;
    }

    static void highlight(String name) {
	List list = (List) Phone.current();
	for (int i = 0; i < list.size(); i++)
	    if (list.getString(i).equals(name)) list.setSelectedIndex(i, true);
	assertEquals(name, list.getString(list.getSelectedIndex()));
    }

    List open(String name) throws Exception {
	highlight(name);
	// SELECT_COMMAND is what the List sends when an entry is chosen, so this opens a folder or
	// picks a file.
	Phone.access().commandAction(List.SELECT_COMMAND, Phone.current());
	return list();
    }

    String field() {
	return ((TextField) form.get(1)).getString();
    }

    // Types a name in the name box the command opens, then OK.
    List name(String command, String name) throws Exception {
	Phone.press(command);
	Phone.await(TextBox.class).setString(name);
	Phone.press("OK");
	return list();
    }

    @Test
    public void opensGoesUpAndPicksAFile() throws Exception {
	assertEquals("0:/musik/", open("musik").getTitle());
	assertEquals("0:/musik/live/", open("live").getTitle());
	Phone.press("Kembali");
	assertEquals("0:/musik/", list().getTitle());
	highlight("lagu.mp3");
	Phone.access().commandAction(List.SELECT_COMMAND, Phone.current());
	Phone.waitFor(() -> Phone.current() == form);
	// Picking a file writes its full path into the form's path field and returns to the form.
	assertEquals("0:/musik/lagu.mp3", field());
    }

    @Test
    public void savesIntoTheCurrentFolder() throws Exception {
	open("musik");
	Phone.press("Simpan");
	Phone.waitFor(() -> Phone.current() == form);
	// Simpan keeps the file name from the path field, puts it in the current folder, and the
	// picker reopens at that folder.
	assertEquals("0:/musik/index.page", field());
	Phone.press("Simpan di...");
	assertEquals("0:/musik/", list().getTitle());
    }

    @Test
    public void movesAndCopiesAFile() throws Exception {
	highlight("catatan.txt");
	Phone.press("Copy");
	open("musik");
	Phone.press("Paste");
	// Copy leaves the source in place, and the pasted file is the first entry of musik's list.
	assertTrue(list().getString(0).equals("catatan.txt"));
	assertTrue(new File(drive, "catatan.txt").exists() && new File(drive, "musik/catatan.txt").exists());
	Phone.press("Kembali");
	list();
	// The copy is removed so that the move lands on a free name.
	Files.delete(new File(drive, "musik/catatan.txt").toPath());
	highlight("catatan.txt");
	Phone.press("Pindah");
	open("musik");
	Phone.press("Paste");
	list();
	assertFalse(new File(drive, "catatan.txt").exists());
	// Pindah moves the file: the source is gone and the content arrives unchanged.
	assertEquals("catatan", new String(Files.readAllBytes(new File(drive, "musik/catatan.txt").toPath())));
    }

    @Test
    public void deletesAFolderWithAllItHolds() throws Exception {
	highlight("musik");
	Phone.press("Hapus");
	Phone.await(Form.class);
	// Deleting asks for confirmation first. Ya removes the folder with everything in it, leaving
	// only catatan.txt at the root.
	Phone.press("Ya");
	assertEquals(1, list().size());
	assertFalse(new File(drive, "musik").exists());
    }

    @Test
    public void makesAFolderAndRenames() throws Exception {
	name("Folder baru", "foto");
	assertTrue(new File(drive, "foto").isDirectory());
	highlight("catatan.txt");
	// An empty name leaves the file as it is.
	name("Ubah nama", "");
	assertTrue(new File(drive, "catatan.txt").exists());
	highlight("catatan.txt");
	name("Ubah nama", "memo.txt");
	assertTrue(new File(drive, "memo.txt").exists());
	assertFalse(new File(drive, "catatan.txt").exists());
    }

    @Test
    public void showsTheFreeSpace() throws Exception {
	Phone.press("Disk info");
	Phone.waitFor(() -> "Informasi".equals(Phone.current().getTitle()));
	String text = ((StringItem) ((Form) Phone.current()).get(0)).getText();
	long kb = Long.parseLong(text.replaceAll("\\D", ""));
	// The digits of the text are the free Kb, which may exceed the drive's usable space by at most
	// 1024 Kb.
	assertTrue(text, text.startsWith("Memory/disk kosong: ") && kb > 0 && kb <= drive.getUsableSpace() / 1024 + 1024);
    }

    @Test
    public void changesTheDrive() throws Exception {
	// Drive 1 is a folder next to the folder that holds drive 0.
	new File(drive.getParentFile(), "1").mkdirs();
	Files.write(new File(drive.getParentFile(), "1/satu.txt").toPath(), new byte[1]);
	List list = name("Pindah drive", "1:/");
	assertEquals("1:/", list.getTitle());
	assertEquals("satu.txt", list.getString(0));
	// Back at the root of a drive leaves the picker for the form.
	Phone.press("Kembali");
	Phone.waitFor(() -> Phone.current() == form);
    }

    @Test
    public void backAtTheRootInAnyCaseLeavesThePicker() throws Exception {
	open("musik");
	// The root is set in different letter case from the current path, and Back must still treat it
	// as the root.
	files.rootPath = "0:/MUSIK/";
	Phone.press("Kembali");
	Phone.waitFor(() -> Phone.current() == form);
    }

    @Test
    public void fileNameIsWhatFollowsTheLastSlash() throws Exception {
	Method name = FileManager.class.getDeclaredMethod("getFileName", String.class);
	name.setAccessible(true);
	assertEquals("b.txt", name.invoke(null, "0:/a/b.txt"));
	// A path ending in a slash gives an empty name, and one with no slash is returned whole.
	assertEquals("", name.invoke(null, "0:/a/"));
	assertEquals("plain", name.invoke(null, "plain"));
    }

    @Test
    public void pasteWithNothingTakenShowsTheError() throws Exception {
	Phone.press("Paste");
	Phone.waitFor(() -> "Error".equals(Phone.current().getTitle()));
	Phone.press("OK");
	list();
    }

    @Test
    public void moveOnAFolderLeavesTheClipboard() throws Exception {
	highlight("catatan.txt");
	Phone.press("Copy");
	highlight("musik");
	Phone.press("Pindah");
	// Pindah on a folder changes nothing: the mode and path stored by Copy stay.
	assertEquals(2, Phone.field(files, "clipboardMode"));
	assertEquals("0:/catatan.txt", Phone.field(files, "clipboardPath"));
    }
}
