/*
 * Draws the two result screens of the ranking: mode 0 shows the top three records with the current
 * rank's row highlighted, and mode 3 shows a box saying whether the result entered the ranking
 * (rank > 0) or not. Every constructor chains to the two-argument one, which stores the mode and
 * sets the midlet's currentScreen to 2. The constructors that take records also load the head
 * image that makeAvatar cuts avatars from. A touch or the back command leaves the screen: mode 0
 * goes to the title screen, and mode 3 hands rank to midlet.finishRanking.
 */
import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RankCanvas extends CanvasPlus implements CommandListener {

    RichmanTaiwanMIDlet midlet = null;
    int rowIndex;
    int[] selectionIds = null;
    int mode;
    /**
     * Table rows. Mode 0 reads rows 0..2, using column 0 as the player name and column 1 as the
     * round count, so it needs at least three rows of two strings each.
     */
    String[][] records = null;
    /**
     * 1-based position of the current result; 0 or less means not ranked, which gives no highlight
     * in mode 0 and the no-rank message in mode 3.
     */
    int rank = 0;
    private Command backCommand;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Image background = null;
    private Image headImage = null;

    public RankCanvas(RichmanTaiwanMIDlet midlet, int mode, String[][] records) {
        this(midlet, mode);
        this.records = records;
        headImage = loadImage("head.png");
    }

    public RankCanvas(RichmanTaiwanMIDlet midlet, int mode, String[][] records, int rank) {
        this(midlet, mode);
        this.records = records;
        this.rank = rank;
        headImage = loadImage("head.png");
    }

    public RankCanvas(RichmanTaiwanMIDlet midlet, int mode, int rank) {
        this(midlet, mode);
        this.rank = rank;
    }

    public RankCanvas(RichmanTaiwanMIDlet midlet, int mode) {
        this.midlet = midlet;
        this.mode = mode;
        midlet.currentScreen = 2;
    }

   /**
    * Mode 1 starts a game with the id found at rowIndex in selectionIds, mode 2 returns to the
    * game, and any other mode does nothing.
    */
   void activate() {
        switch (mode) {
        case 1:
            midlet.startGame(selectionIds[rowIndex]);
            break;

        case 2:
            midlet.returnToGame();
            break;
        }
    }

    protected void paint(Graphics g) {
        
        g.setColor(255, 255, 255); // set background to white
        g.fillRect(0, 0, getWidth(), getHeight());
        if (mode == 0) {
            g.setColor(252, 150, 44);
            g.fillRect(0, 0, this.getWidth(), getHeight());
            //背景
            g.setColor(252, 110, 4);
            g.fillRect(0, 30, 176, 20);
            // The highlight band is 32 px high at y = 20 + 40 * rank, e.g. rank 2 gives y = 100,
            // the band holding the row whose text is drawn at 108.
            if (rank > 0) {
                g.setColor(0xffff00);
                if (rank == 1) {
                    g.fillRect(0, 60, 176, 32);
                } else if (rank == 2) {
                    g.fillRect(0, 100, 176, 32);
                } else if (rank == 3) {
                    g.fillRect(0, 140, 176, 32);
                }

            }
            g.setColor(0, 0, 128); // text color dark blue
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawString("名次", 1, 30, Graphics.LEFT|Graphics.TOP);
            g.drawString("玩家", 40, 30, Graphics.LEFT|Graphics.TOP);
            
            g.drawString("回合数", 126, 30, Graphics.LEFT|Graphics.TOP);
            g.setColor(0x000000);
            // Centres text on a 176 px wide layout as (176 - width) / 2, e.g. a 64 px string
            // starts at x = 56.
            g.drawString("最高记录", (176 - font.stringWidth("最高记录")) / 2, 3, Graphics.LEFT|Graphics.TOP);
            g.drawString("1", 10, 68, Graphics.LEFT|Graphics.TOP);
            g.drawString("2", 10, 108, Graphics.LEFT|Graphics.TOP);
            g.drawString("3", 10, 148, Graphics.LEFT|Graphics.TOP);
            g.drawString(records[0][0], 30, 68, Graphics.LEFT|Graphics.TOP);
            g.drawString(records[1][0], 30, 108, Graphics.LEFT|Graphics.TOP);
            g.drawString(records[2][0], 30, 148, Graphics.LEFT|Graphics.TOP);
            g.drawString(records[0][1], 140, 68, Graphics.LEFT|Graphics.TOP);
            g.drawString(records[1][1], 140, 108, Graphics.LEFT|Graphics.TOP);
            g.drawString(records[2][1], 140, 148, Graphics.LEFT|Graphics.TOP);
            
            // Each avatar sits at x = 100, at the top of its row band (60, 100, 140), between the
            // name and the round count.
            g.drawImage(makeAvatar(records[0][0]), 100, 60, Graphics.LEFT|Graphics.TOP);
            g.drawImage(makeAvatar(records[1][0]), 100, 100, Graphics.LEFT|Graphics.TOP);
            g.drawImage(makeAvatar(records[2][0]), 100, 140, Graphics.LEFT|Graphics.TOP);

            
        } else if (mode == 3) {
            g.setColor(252, 150, 44);
            g.fillRect(0, 0, this.getWidth(), getHeight());
            //提示
            if (rank > 0) {
                g.setColor(252, 110, 4);
                g.fillRoundRect(32, 68, 116, 44, 5, 5);
                g.setColor(0xffffff);
                g.fillRoundRect(30, 66, 116, 44, 5, 5);
                g.setColor(0, 0, 0);
                g.setFont(font);
                g.drawString("恭喜您, 您的成", (176 - font.stringWidth("恭喜您, 您的成")) / 2, 70, Graphics.LEFT|Graphics.TOP);
                g.drawString("绩进入排名！", (176 - font.stringWidth("绩进入排名！")) / 2, 90, Graphics.LEFT|Graphics.TOP);
            } else {
                g.setColor(252, 110, 4);
                g.fillRoundRect(32, 68, 116, 66, 5, 5);
                g.setColor(0xffffff);
                g.fillRoundRect(30, 66, 116, 66, 5, 5);
                g.setColor(0, 0, 0);
                g.setFont(font);
                g.drawString("很抱歉, 您的成", (176 - font.stringWidth("很抱歉, 您的成")) / 2, 70, Graphics.LEFT|Graphics.TOP);
                g.drawString("绩未能进入排名,", (176 - font.stringWidth("绩未能进入排名,")) / 2, 90, Graphics.LEFT|Graphics.TOP);
                g.drawString("请再接再厉！", (176 - font.stringWidth("请再接再厉！")) / 2, 110, Graphics.LEFT|Graphics.TOP);
            }
        }
        // The back command is created and added on the first paint only; after that backCommand is
        // non-null, so later repaints add nothing.
        if (backCommand == null) {
            backCommand = new Command("返回", Command.BACK, 1);
            addCommand(backCommand);
            setCommandListener(this);
        }
    }

    /**
     * A touch anywhere acts like the back command in modes 0 and 3; other modes ignore it.
     */
    public void pointerPressed(int x, int y) {
        if (mode == 0) {
            headImage = null;
            midlet.showTitleScreen(false);
        } else if (mode == 3) {
            midlet.finishRanking(rank);
        }
    }

    public void keyPressee(int keyCode) {
    }
    
    /**
     * Cuts a 32x32 tile out of headImage, whose faces are stacked vertically: drawing at y offset
     * 0, -32 or -64 shows the first, second or third tile depending on which of the three known
     * names matches. Any other name returns the new mutable image untouched, which MIDP fills with
     * white. The name must be non-null because equals is called on it.
     */
    private Image makeAvatar(String s) {
        Image img = Image.createImage(32,32);
        Graphics g = img.getGraphics();
        if (s.equals("钱夫人")) {
            g.drawImage(headImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }else if (s.equals("阿土伯")) {
            g.drawImage(headImage, 0, -32, Graphics.LEFT | Graphics.TOP);
        }else if (s.equals("孙小美")) {
            g.drawImage(headImage, 0, -64, Graphics.LEFT | Graphics.TOP);
        }
        return img;
    }

    /**
     * Prefixes "/" so the path is looked up from the root of the resources; on any failure it
     * prints a message and returns null.
     */
    private Image loadImage(String path) {
        try {
            return Image.createImage("/" + path);
        } catch (Exception e) {
            System.out.println("head err");
            return null;
        }
    }

    /**
     * Only BACK is handled, with the same mode split as pointerPressed; mode 0 drops the head
     * image before leaving.
     */
    public void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.BACK) {
            if (mode == 0) {
                headImage = null;
                midlet.showTitleScreen(false);
            } else if (mode == 3) {
                midlet.finishRanking(rank);
            }
        }
    }
}
