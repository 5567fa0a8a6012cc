import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's start. It joins the title, help, records and board screens, keeps the sound setting
 * and the records table, and shows the board's dialogs.
 */
public class RichmanTaiwanMIDlet extends MIDlet implements CommandListener, PlayerListener {
    private static RichmanTaiwanMIDlet instance;
    public static boolean soundOn;
    public static SoundPlayer soundPlayer;
    /**
     * Laps of the human player, counted by BoardCanvas.
     */
    public static int lapCount;
    public int currentScreen;
    public boolean screenHidden;
    /**
     * The title screen on show; it says "请稍候..." while the board loads.
     */
    public TitleCanvas loadingScreen;
    /**
     * True when each round begins with the board music, read from the sound setting.
     */
    public boolean roundMusic;
    private Display display;
    private Image titlePicture;
    BoardCanvas board;
    /**
     * Three rows of {name, rounds}, fewest rounds first; an empty row is {"", ""}.
     */
    private String[][] records;
    private List cardList;
    /**
     * What closing the dialog on show does: -1 nothing, 0 the turn passes, 1 the same player goes
     * on.
     */
    private int nextStep;
    /**
     * True while useCard plays a card, so the news and cards it raises let the same player go on.
     */
    private boolean playingCard;
    private final Command okCommand = new Command("确定", Command.OK, 1);
    private final Command yesCommand = new Command("是", Command.OK, 1);
    private final Command noCommand = new Command("否", Command.CANCEL, 1);
    private final Command backCommand = new Command("返回", Command.BACK, 1);
    // By colour, in the order of TitleCanvas.characterItems and BoardCanvas.playerNames.
    private final String[] names = { "孙小美", "阿土伯", "钱夫人" };
    // By card type, each saying what BoardCanvas.playCard does with it.
    private final String[] cardNames = { "抢夺卡", "均富卡", "强占卡", "免狱卡", "怪兽卡", "天使卡", "冬眠卡", "财神骰" };

    public void startApp() {
        if (display != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        soundOn = loadSoundSetting();
        soundPlayer = new SoundPlayer(this);
        try {
            titlePicture = Image.createImage("/title.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        showTitleScreen(true);
    }

    public void pauseApp() {
        soundPlayer.stop();
    }

    public void destroyApp(boolean unconditional) {
        soundPlayer.stop();
    }

    /**
     * The tracks loop with a count of -1, so there is nothing to do here.
     */
    public void playerUpdate(Player player, String event, Object data) {
    }

    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Without the timer the title opens on the main menu, with the title music when sound is on.
     */
    public void showTitleScreen(boolean withTimer) {
        showTitleScreen(withTimer, null);
    }

    private void showTitleScreen(boolean withTimer, Alert alert) {
        loadingScreen = new TitleCanvas(this, titlePicture, withTimer);
        if (!withTimer && soundOn) {
            soundPlayer.play("/sound/01-title.mid", -1);
        }
        if (alert == null) {
            display.setCurrent(loadingScreen);
        } else {
            display.setCurrent(alert, loadingScreen);
        }
    }

    public void returnToMenu() {
        board = null;
        showTitleScreen(false);
    }

    public void returnToGame() {
        display.setCurrent(board);
    }

    public void showHelp(boolean fromGame) {
        display.setCurrent(new HelpCanvas(this, fromGame));
    }

    /**
     * Choices 0..2 start a new game with that character; 3 continues the saved game, or says why
     * it can't and goes back to the menu.
     */
    public void startGame(int choice) {
        soundPlayer.stop();
        board = new BoardCanvas(this);
        if (choice < 3) {
            board.assignColors(choice);
            board.nextTurn(true);
        } else {
            int loaded = board.loadGame();
            if (loaded < 2) {
                board.releaseResources();
                board = null;
                Alert alert = new Alert(null, (loaded == 0) ? "没有存档" : "游戏已经结束", null, null);
                alert.setTimeout(1500);
                showTitleScreen(false, alert);
                return;
            }
        }
        display.setCurrent(board);
    }

    /**
     * The sound setting: true when on, and when nothing is stored.
     */
    public boolean loadSoundSetting() {
        byte[] data = readStore("RichManSound");
        return data == null || data[0] == 1;
    }

    /**
     * 1 stores sound on, 0 off.
     */
    public void saveSoundSetting(int value) {
        writeStore("RichManSound", new byte[] { (byte) value });
    }

    /**
     * 0 plays the board music while sound is on; 1 plays nothing.
     */
    public void beginRound(int music) {
        if (music == 0 && soundOn) {
            soundPlayer.play("/sound/02-bgm.mid", -1);
        }
    }

    /**
     * Draws s in outline one pixel off on each side, then in color at (x, y).
     */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public void showRecords() {
        loadRecords();
        display.setCurrent(new RankCanvas(this, 0, records));
    }

    /**
     * Ranks a won game by its rounds: fewer rank higher, a tie stays below the earlier game and an
     * empty row is beaten by any game. Returns the rank 1..3, or 0 when the game doesn't rank.
     */
    public int computeScore(int colour, int rounds) {
        loadRecords();
        for (int i = 0; i < 3; i++) {
            if (records[i][1].length() == 0 || rounds < Integer.parseInt(records[i][1])) {
                for (int j = 2; j > i; j--) {
                    records[j] = records[j - 1];
                }
                records[i] = new String[] { names[colour], "" + rounds };
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    for (int j = 0; j < 3; j++) {
                        out.writeUTF(records[j][0]);
                        out.writeUTF(records[j][1]);
                    }
                    writeStore("RichManRank", bytes.toByteArray());
                } catch (Exception e) {
                }
                return i + 1;
            }
        }
        return 0;
    }

    public void showResult(int rank) {
        display.setCurrent(new RankCanvas(this, 3, rank));
    }

    public void finishRanking(int rank) {
        if (rank > 0) {
            display.setCurrent(new RankCanvas(this, 0, records, rank));
        } else {
            showTitleScreen(false);
        }
    }

    private void loadRecords() {
        records = new String[][] { { "", "" }, { "", "" }, { "", "" } };
        byte[] data = readStore("RichManRank");
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 3; i++) {
                records[i] = new String[] { in.readUTF(), in.readUTF() };
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns record 1 of the store, or null when there is none.
     */
    private byte[] readStore(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private void writeStore(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Shows msg over the board. A computer player's message closes by itself after 1.5 s; the
     * human's waits for OK. step says what closing it does, as nextStep.
     */
    private void showMessage(String msg, Image image, boolean computer, int step) {
        Alert alert = new Alert(names[BoardCanvas.playerColors[BoardCanvas.currentPlayer]], msg, image, null);
        alert.addCommand(okCommand);
        alert.setTimeout(computer ? 1500 : Alert.FOREVER);
        showDialog(alert, step);
    }

    private void showDialog(Alert alert, int step) {
        nextStep = step;
        alert.setCommandListener(this);
        display.setCurrent(alert, board);
    }

    /**
     * A computer player buys at once (canUpgrade has checked its cash); the human is asked. Level
     * 0 buys the cell, 1..3 adds a level.
     */
    public void askBuy(int cell, int cost, int player, int level) {
        if (player != 0) {
            board.buyProperty();
            board.scheduleStep(500, 0);
            return;
        }
        Alert alert = new Alert(names[BoardCanvas.playerColors[0]],
                ((level == 0) ? "是否购买此地?" : "是否加盖房屋?") + "\n地段 " + cell + "\n价格$" + cost,
                BoardCanvas.infoImage, null);
        alert.addCommand(yesCommand);
        alert.addCommand(noCommand);
        showDialog(alert, 0);
    }

    public void showRentPaid(int amount, int payer, int receiverColour) {
        showMessage(names[BoardCanvas.playerColors[payer]] + "付给" + names[receiverColour] + "\n过路费$" + amount,
                BoardCanvas.infoImage, payer != 0, 0);
    }

    public void showEvent(String msg, boolean computer) {
        showMessage(msg, BoardCanvas.infoImage, computer, 0);
    }

    public void showJailMessage(boolean hasPass) {
        showMessage(hasPass ? "使用免狱卡, 不必坐牢" : "入狱三天", BoardCanvas.infoImage, BoardCanvas.currentPlayer != 0, 0);
    }

    public void showDiceBonus(int amount, boolean computer) {
        showMessage("获得美金$" + amount, BoardCanvas.infoImage, computer, 0);
    }

    /**
     * Cells have no names, so the news lists their numbers.
     */
    public void showNews(String title, String text, int[] cells, boolean computer) {
        for (int i = 0; i < cells.length; i++) {
            text = text + " " + cells[i];
        }
        showMessage(title + "\n" + text, BoardCanvas.infoImage, computer, playingCard ? 1 : 0);
    }

    public void showCardGained(int card, boolean computer) {
        showMessage("获得" + cardNames[card], BoardCanvas.cardImages[card], computer, playingCard ? 1 : 0);
    }

    public void showCardEffect(String msg, boolean computer) {
        showMessage(msg, BoardCanvas.infoImage, computer, 1);
    }

    public void showNoCardMessage() {
        showMessage("您没有卡片", BoardCanvas.infoImage, false, -1);
    }

    /**
     * Lists the player's cards in hand, which are packed at the front of its slots.
     */
    public void showCardMenu(int player) {
        cardList = new List("卡片", List.IMPLICIT);
        for (int i = 0; i < 5 && BoardCanvas.handCards[player][i] != 16; i++) {
            int card = BoardCanvas.handCards[player][i];
            cardList.append(cardNames[card], BoardCanvas.cardImages[card]);
        }
        cardList.addCommand(backCommand);
        cardList.setCommandListener(this);
        display.setCurrent(cardList);
    }

    /**
     * Cards 3 and 7 show nothing at once (7 rolls, and its bonus message ends the turn), so the
     * board is shown again after them.
     */
    public void useCard(int slot) {
        int card = BoardCanvas.handCards[BoardCanvas.currentPlayer][slot];
        playingCard = true;
        board.playCard(card);
        playingCard = false;
        if (card == 3 || card == 7) {
            display.setCurrent(board);
        }
    }

    /**
     * The card list's choice or BACK, or a board dialog closed: its "是" buys, then nextStep goes
     * on. The human needs no step to go on; a computer player is scheduled again.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == cardList) {
            if (c == List.SELECT_COMMAND) {
                useCard(cardList.getSelectedIndex());
            } else {
                returnToGame();
            }
            return;
        }
        if (c == yesCommand) {
            board.buyProperty();
        }
        returnToGame();
        if (nextStep == 0 || (nextStep == 1 && BoardCanvas.currentPlayer != 0)) {
            board.scheduleStep(300, nextStep);
        }
    }
}
