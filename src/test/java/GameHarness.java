import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

import com.alcatelonetouchx.CanvasPlus;

/**
 * Starts the game in MicroEmulator's headless emulator, once for each test class (Surefire forks
 * a JVM per class), and drives its screens as the keys and soft keys do.
 */
public abstract class GameHarness {
    static RichmanTaiwanMIDlet midlet;
    static Display display;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "RichmanTaiwanMIDlet" });
        midlet = waitFor(() -> (RichmanTaiwanMIDlet) (MIDletBridge.getCurrentMIDlet() instanceof RichmanTaiwanMIDlet
                ? MIDletBridge.getCurrentMIDlet() : null));
        display = Display.getDisplay(midlet);
        shown(TitleCanvas.class);
    }

    /** Polls until the value is neither null nor false, for up to 30 s. */
    static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 1500; i++) {
            T t = value.call();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the display shows a screen of this type. */
    static <T> T shown(Class<T> type) throws Exception {
        return waitFor(() -> type.isInstance(display.getCurrent()) ? type.cast(display.getCurrent()) : null);
    }

    /** Rolls for the human, who lands steps cells on, and waits for the message there. */
    static Alert land(BoardCanvas board, int steps) throws Exception {
        board.rollDice(5 + steps);
        return shown(Alert.class);
    }

    static void key(Canvas canvas, int gameAction) {
        ((CanvasPlus) canvas).keyPressee(canvas.getKeyCode(gameAction));
    }

    /** Presses the soft key that carries the command with this label, once the screen has it. */
    static void press(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command command = waitFor(() -> {
            Vector all = (Vector) commands.invoke(screen);
            for (int i = 0; i < all.size(); i++) {
                if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                    return (Command) all.elementAt(i);
                }
            }
            return null;
        });
        ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
    }

    /**
     * The track was asked for and not stopped since. With no sound device here, MicroEmulator's
     * MIDI player stays in its first state, and stop leaves it PREFETCHED.
     */
    static boolean playing(String track) {
        SoundPlayer sound = RichmanTaiwanMIDlet.soundPlayer;
        return track.equals(sound.resourcePath) && sound.player != null && sound.player.getState() != Player.PREFETCHED;
    }

    /** The title's main menu, as the screens that go back to it open it. */
    static TitleCanvas mainMenu() throws Exception {
        midlet.showTitleScreen(false);
        TitleCanvas title = waitFor(() -> display.getCurrent() == midlet.loadingScreen ? midlet.loadingScreen : null);
        assertTrue(title.state == 3);
        return title;
    }

    /** Stops the last test's game, its timer and roll, as leaving a game does. */
    @Before
    public void stopLastGame() {
        if (midlet.board != null) {
            midlet.board.releaseResources();
        }
    }

    /** A new game with the human as 孙小美, to move. */
    static BoardCanvas newGame() throws Exception {
        midlet.startGame(0);
        return waitFor(() -> display.getCurrent() == midlet.board ? midlet.board : null);
    }
}
