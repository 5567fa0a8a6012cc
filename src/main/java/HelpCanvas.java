/*
 * Shows a three-page help screen whose current page picks which /helpN.png resource paint draws,
 * with arrow images showing which way the pages can still turn. The constructor tells the midlet
 * which screen is showing: currentScreen is 4 when fromGame is true and 5 otherwise. The back
 * command hands control back to the midlet, going to the title screen when fromGame is true and
 * back to the game otherwise.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpCanvas extends CanvasPlus implements CommandListener {
    RichmanTaiwanMIDlet midlet;
    boolean fromGame;
    /**
     * Current help page, starts at 1 and stays in 1..3.
     */
    public int page;
    private Timer timer;

    public HelpCanvas(RichmanTaiwanMIDlet midlet, boolean fromGame) {
        this.midlet = midlet;
        this.fromGame = fromGame;
        this.page = 1;
        if (fromGame) {
            midlet.currentScreen = 4;
        } else {
            midlet.currentScreen = 5;
        }
        Command back = new Command("返回", Command.BACK, 1);
        addCommand(back);
        setCommandListener(this);
    }

    public void keyPressee(int keyCode) {
        // LEFT and RIGHT move one page and stop at the ends, e.g. RIGHT on page 3 leaves it at 3;
        // any other action only repaints.
        switch (getGameAction(keyCode)) {
        case Canvas.LEFT:
            if (page == 2) {
                page = 1;
            } else if (page == 3) {
                page = 2;
            }
            break;
        case Canvas.RIGHT:
            if (page == 1) {
                page = 2;
            } else if (page == 2) {
                page = 3;
            }
            break;
        }

        repaint();
        // serviceRepaints makes the new page appear before the key handler returns.
        serviceRepaints();
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            // The page image is loaded afresh on every paint and centred, e.g. page 2 loads
            // /help2.png; a missing resource is caught below, leaving only the black fill.
            g.drawImage(Image.createImage("/help" + page + ".png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The forward arrow shows on pages 1 and 2 and the back arrow on pages 2 and 3, so
            // each arrow appears only where RIGHT or LEFT still changes the page.
            if (page == 2 || page == 1) {
                g.drawImage(Image.createImage("/arrow.png"), 174, 181, Graphics.RIGHT | Graphics.BOTTOM);
            }
            if (page == 2 || page == 3) {
                g.drawImage(Image.createImage("/arrowf.png"), 1, 181, Graphics.LEFT | Graphics.BOTTOM);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        repaint();
    }
    
    protected void hideNotify()
    {
        midlet.screenHidden=true;
    }

    public void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.BACK) {
            if (fromGame) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                midlet.showTitleScreen(false);
            } else {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                midlet.returnToGame();
            }
        }
    }
}
