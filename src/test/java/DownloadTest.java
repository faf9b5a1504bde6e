/*
 * Drives the download form through its soft keys against files served from Phone.www and a local
 * HTTP server that the stall latch can hold back. It then checks the saved bytes and the screens
 * shown. Form fields are reached by index: 0 holds the URL, 1 the path, and the ChoiceGroups 2 and
 * 3 take form()'s resume and back flags. Tests with back set expect the canvas once the download
 * ends, and the others expect a notice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadTest {
    static byte[] data = new byte[50000];
    /**
     * A latch of 0 lets the server answer at once; tests that need a slow server swap in a latch
     * of 1.
     */
    static CountDownLatch stall = new CountDownLatch(0);
    static String stalled; // Sends data as big.bin, once stall is open or after 5 s

    @BeforeClass
    public static void start() throws Exception {
	Phone.start();
	// Seed 1 makes the 50000 bytes the same on every run.
	new Random(1).nextBytes(data);
	Files.write(new File(Phone.www, "big.bin").toPath(), data);
	// Port 0 lets the system pick a free port, which is read back for stalled.
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	server.createContext("/", exchange -> {
	    try {
		stall.await(5, TimeUnit.SECONDS);
	    } catch (InterruptedException e) {
	    }
	    exchange.sendResponseHeaders(200, data.length);
	    exchange.getResponseBody().write(data);
	    exchange.close();
	});
	server.start();
	stalled = "http://127.0.0.1:" + server.getAddress().getPort() + "/big.bin";
    }

    // Opens the download form from the browser's menu and fills it in as the user would.
    static Form form(String url, String path, boolean resume, boolean back) throws Exception {
	Phone.home();
	Phone.press("Download");
	Form form = Phone.await(Form.class);
	// The form opens on the current page's address and on 0:/index.page as the path.
	assertEquals(Phone.url("index.page"), ((TextField) form.get(0)).getString());
	assertEquals("0:/index.page", ((TextField) form.get(1)).getString());
	((TextField) form.get(0)).setString(url);
	((TextField) form.get(1)).setString(path);
	((ChoiceGroup) form.get(2)).setSelectedIndex(0, resume);
	((ChoiceGroup) form.get(3)).setSelectedIndex(0, back);
	return form;
    }

    static Form loadingForm() throws Exception {
	return (Form) Phone.field(Phone.field(Phone.start().mainLoop, "downloads"), "loadingForm");
    }

    @Test
    public void downloadsAWholeFileAndShowsTheNotice() throws Exception {
	File target = new File(Phone.drive, "whole.bin");
	// The 70000-byte target is longer than the download, so an exact match with data shows that no
	// old bytes are left behind.
	Files.write(target.toPath(), new byte[70000]);
	Form form = form(Phone.url("big.bin"), "0:/whole.bin", false, false);
	Phone.press("Download");
	// The notice is any Form other than the download form and the loading screen.
	Phone.waitFor(() -> Phone.current() instanceof Form && Phone.current() != form && Phone.current() != loadingForm());
	assertEquals("Downloading завершена успешно", ((StringItem) ((Form) Phone.current()).get(0)).getText());
	assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	Phone.press("OK");
	Phone.await(MainLoop.class);
    }

    @Test
    public void resumesAFileMoreThanHalfDone() throws Exception {
	File target = new File(Phone.drive, "resume.bin");
	// Only the first 30000 bytes exist, so the rest must be appended to give the whole file.
	Files.write(target.toPath(), Arrays.copyOf(data, 30000));
	form(Phone.url("big.bin"), "0:/resume.bin", true, true);
	Phone.press("Download");
	Phone.waitFor(() -> target.length() == data.length && Phone.current() instanceof MainLoop);
	assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	// Progress is of the whole file: the last full block ends at 48 of its 48 Kb.
	Form loading = loadingForm();
	assertEquals("Simpan file100%", loading.getTitle());
	assertEquals("48Kb/48Kb", loading.get(0).getLabel());
	// 50000 / 1024 is 48.8, so both the label and the gauge range count 48 whole Kb.
	assertEquals(48, ((Gauge) loading.get(0)).getMaxValue());
    }

    @Test
    public void aServerWithoutRangesDoesNotResume() throws Exception {
	File target = new File(Phone.drive, "part.page");
	Files.write(target.toPath(), new byte[10]);
	form(Phone.url("index.page"), "0:/part.page", true, true);
	Phone.press("Download");
	// Resuming from the web root's index.page must end on this error and leave the 10 bytes
	// untouched.
	assertEquals("Server tidak mendukung resume download", error());
	assertEquals(10, target.length());
    }

    @Test
    public void aStoppedDownloadLeavesTheNextAlone() throws Exception {
	stall = new CountDownLatch(1);
	form(stalled, "0:/stopped.bin", false, true);
	Phone.press("Download");
	Phone.waitFor(() -> Phone.current() == loadingForm());
	// Stops the first download while its request is still held by the server.
	Phone.press("Berhenti");
	File target = new File(Phone.drive, "next.bin");
	form(stalled, "0:/next.bin", false, true);
	Phone.press("Download");
	Thread.sleep(500); // The new worker starts while the stopped one still waits for the server.
	// Opening the latch releases both held requests, and next.bin must still come out whole.
	stall.countDown();
	Phone.waitFor(() -> target.length() >= data.length && Phone.current() instanceof MainLoop);
	assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void showsTheUrlInfo() throws Exception {
	form(Phone.url("big.bin"), "0:/x", false, true);
	Phone.press("Info file");
	Phone.waitFor(() -> "URL info".equals(Phone.current().getTitle()));
	String info = ((StringItem) ((Form) Phone.current()).get(0)).getText();
	assertTrue(info, info.contains("Response Code: 200") && info.contains("Length: 50000") && info.contains("Request Method: GET"));
	// An address with nothing to answer must give info text naming an Exception.
	form("http://127.0.0.1:1/none", "0:/x", false, true);
	Phone.press("Info file");
	Phone.waitFor(() -> "URL info".equals(Phone.current().getTitle()));
	String none = ((StringItem) ((Form) Phone.current()).get(0)).getText();
	assertTrue(none, none.contains("Exception"));
	// The screen does not wait for a slow server.
	stall = new CountDownLatch(1);
	form(stalled, "0:/x", false, true);
	long started = System.currentTimeMillis();
	Phone.press("Info file");
	// The command returns in under 2 s even though the server holds its reply for up to 5 s.
	assertTrue(System.currentTimeMillis() - started < 2000);
	stall.countDown();
	Phone.waitFor(() -> "URL info".equals(Phone.current().getTitle()));
    }

    static String error() throws Exception {
	Phone.waitFor(() -> "Error".equals(Phone.current().getTitle()));
	return ((StringItem) ((Form) Phone.current()).get(0)).getText();
    }

    @Test
    public void showsTheErrorOfAMissingFileOrPath() throws Exception {
	form(Phone.url("missing.bin"), "0:/missing.bin", false, true);
	Phone.press("Download");
	assertEquals("HTTP 404: Not Found", error());
	// The file and connection are released.
	Object downloads = Phone.field(Phone.start().mainLoop, "downloads");
	// The handles map of the downloads' file is empty after the failure, so nothing stays open.
	assertTrue(((Map) Phone.field(Phone.field(downloads, "file"), "handles")).isEmpty());
	form(Phone.url("big.bin"), "0:/no/such/folder.bin", false, true);
	Phone.press("Download");
	assertTrue(error().endsWith("0:/no/such/folder.bin"));
	// The 404 leaves missing.bin empty or absent, and File.length gives 0 in both cases.
	assertEquals(0, new File(Phone.drive, "missing.bin").length());
    }

    @Test
    public void setMethodKeepsPostAndMakesAllElseGet() throws Exception {
	Object downloads = Phone.field(Phone.start().mainLoop, "downloads");
	Method setMethod = downloads.getClass().getDeclaredMethod("setMethod", String.class);
	setMethod.setAccessible(true);
	setMethod.invoke(downloads, "POST");
	assertEquals("POST", Phone.field(downloads, "httpMethod"));
	// Only the exact string "POST" is kept; the lower-case post falls back to GET.
	setMethod.invoke(downloads, "post");
	assertEquals("GET", Phone.field(downloads, "httpMethod"));
    }
}
