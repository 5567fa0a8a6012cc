/*
 * Steps through the splash and title screens, the main menu, the help pages and the sound option
 * by sending keys and soft-key presses to TitleCanvas and HelpCanvas. Checks are made on each
 * canvas's state, selectedIndex or page, and on which music is playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleScreensTest extends GameHarness {

    @Test
    public void splashScreensStepToTheTitlePictureWithItsMusic() throws Exception {
        RichmanTaiwanMIDlet.soundOn = true;
        // Sound is switched on but stopped first, so the assert below sees that the splash states
        // start no music.
        RichmanTaiwanMIDlet.soundPlayer.stop();
        midlet.showTitleScreen(true);
        TitleCanvas title = waitFor(() -> display.getCurrent() == midlet.loadingScreen ? midlet.loadingScreen : null);
        assertEquals(-1, title.state);
        waitFor(() -> title.state == 0);
        assertFalse(playing("/sound/01-title.mid"));
        // LEFT skips straight to state 2, which starts the title music.
        key(title, Canvas.LEFT);
        assertEquals(2, title.state);
        waitFor(() -> playing("/sound/01-title.mid"));
        press(title, "开始");
        assertEquals(3, title.state);
    }

    @Test
    public void mainMenuWrapsOpensAndGoesBack() throws Exception {
        TitleCanvas title = mainMenu();
        key(title, Canvas.UP);
        // UP from item 0 wraps to item 5, and two DOWNs wrap through 0 to 1.
        assertEquals(5, title.selectedIndex);
        key(title, Canvas.DOWN);
        key(title, Canvas.DOWN);
        assertEquals(1, title.selectedIndex);
        key(title, Canvas.DOWN);
        press(title, "选择");
        assertEquals(0, shown(RankCanvas.class).mode);

        title = mainMenu();
        press(title, "返回");
        assertEquals(2, title.state);
    }

    @Test
    public void helpPagesStopAtBothEndsAndGoBackToTheMenu() throws Exception {
        TitleCanvas title = mainMenu();
        title.selectedIndex = 3;
        key(title, Canvas.FIRE);
        HelpCanvas help = shown(HelpCanvas.class);
        key(help, Canvas.LEFT);
        // LEFT on page 1 stays there, and three RIGHTs stop at page 3.
        assertEquals(1, help.page);
        for (int i = 0; i < 3; i++) {
            key(help, Canvas.RIGHT);
        }
        assertEquals(3, help.page);
        key(help, Canvas.LEFT);
        assertEquals(2, help.page);
        press(help, "返回");
        assertEquals(3, shown(TitleCanvas.class).state);
    }

    @Test
    public void soundSettingIsStoredForTheNextStart() throws Exception {
        TitleCanvas title = mainMenu();
        title.selectedIndex = 4;
        key(title, Canvas.FIRE);
        // Item 4 opens the sound option as state 11, where DOWN and FIRE turn sound off.
        assertEquals(11, title.state);
        key(title, Canvas.DOWN);
        key(title, Canvas.FIRE);
        assertFalse(RichmanTaiwanMIDlet.soundOn);
        assertFalse(playing("/sound/01-title.mid"));
        assertFalse(midlet.loadSoundSetting());

        title.selectedIndex = 4;
        press(title, "选择");
        // Selecting twice turns sound back on, restarts the music and returns the same canvas to
        // the menu state.
        press(title, "选择");
        assertTrue(RichmanTaiwanMIDlet.soundOn);
        assertTrue(playing("/sound/01-title.mid"));
        assertTrue(midlet.loadSoundSetting());
        assertSame(title, display.getCurrent());
        assertEquals(3, title.state);
    }
}
