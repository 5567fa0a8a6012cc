/*
 * Checks that UP then FIRE on the title's main menu ends the MIDlet, so the emulator no longer
 * reports it as current.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

    @Test
    public void endGameOnTheMainMenuEndsTheMidlet() throws Exception {
        TitleCanvas title = mainMenu();
        key(title, Canvas.UP);
        key(title, Canvas.FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
