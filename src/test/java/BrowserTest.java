/*
 * Checks that startup makes the MainLoop canvas current with the fonts set up. It also checks that
 * pausing then resuming keeps the same canvas and clears paused.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BrowserTest {
    @Test
    public void startsWithTheCanvasCurrent() throws Exception {
	Browser browser = Phone.start();
	assertSame(browser.mainLoop, Phone.await(MainLoop.class));
	assertNotNull(FormControl.font);
    }

    @Test
    public void resumesWithoutSettingUpAgain() throws Exception {
	Browser browser = Phone.start();
	MainLoop loop = browser.mainLoop;
	browser.pauseApp();
	browser.startApp();
	assertFalse(browser.paused);
	assertSame(loop, browser.mainLoop);
    }
}
