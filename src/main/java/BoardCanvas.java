/*
 * Runs a three-seat property board game on a MIDP canvas. Seat 0 is driven by keys and commands,
 * and seats 1 and 2 get their turns through timed steps. Shared static arrays hold the state: per
 * seat the position, cash, jail and sleep counters and a five-slot hand, and per cell a level
 * whose size band (1s, 10s or 100s) encodes the owner. Paint, the rules methods and the save
 * routines all read and write these same arrays. A roll sets rollResult and starts a thread whose
 * run animates the die, steps the token one cell per tick and calls landOnCell; each landing
 * branch ends by showing a dialog through the midlet or by scheduling a timed step. nextTurn
 * rotates the seats, saves at the start of each round, and ends the game when seat 0 or both other
 * seats go below zero cash.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most game state is held in static fields, so every instance shares one set of arrays; the
 * constructor allocates them anew, replacing whatever an earlier canvas left there.
 */
public class BoardCanvas extends CanvasPlus implements Runnable, CommandListener {
    RichmanTaiwanMIDlet midlet;
    private static Command selectCommand;
    private static Command backCommand;
    /**
     * Selected panel button: 0 roll, 1 cards, 2 menu. LEFT and RIGHT wrap it within 0..2, and
     * paint frames the button at x = 45 + 44 * actionIndex.
     */
    public static int actionIndex;
    /**
     * Cell index per seat. resetGame puts every seat on 29, and moveOneCell wraps 30 back to 0, so
     * the values stay within 0..29.
     */
    public static int[] positions;
    /**
     * Tick count at which run stops, in 6..11 from randomInt(5) + 6. The first five ticks animate
     * the die, so the token moves rollResult - 5 cells, which is 1..6.
     */
    public static int rollResult;
    // A value of 16 marks an empty card slot.
    public static int[][] handCards;
    /**
     * A negative value marks a seat as out. nextTurn skips that seat and ends the game from these
     * values, and paint shows the bankruptcy notice when it first sees one.
     */
    public static int[] cash;
    public static int currentPlayer;
    /**
     * Turns still to wait in jail. nextTurn removes one for each waited turn, and an owner with a
     * positive count collects no rent in handleCell.
     */
    public static int[] jailTurns;
    /**
     * Turns still to sleep, added three at a time by card 6. nextTurn and handleCell treat it the
     * same way as jailTurns.
     */
    public static int[] sleepTurns;
    // Per cell: player 0 owns levels 1..4, player 1 owns 10..40, player 2 owns 100..400.
    public static int[] propertyLevels;
    /**
     * Incremented each time the turn comes back to seat 0. It is saved with the game and passed to
     * computeScore when the game is won.
     */
    public static int roundCount;
    /**
     * 0 is play, 1 the pause menu, 2 the end screen after both other seats go negative, and 3 the
     * end screen after seat 0 does. run refuses to start in states 1 to 3.
     */
    public static int gameState;
    /**
     * Die face shown in the panel. paint draws image 2 + diceFace only for faces 1..5, so the 6
     * that resetGame sets keeps the die hidden until a roll.
     */
    public static int diceFace;
    /**
     * Chooses the panel notice in paint: 10 park, 20 jail, 30 sleep, and 1 to 4 the pass-start
     * bonus. paint advances the bonus code by one per repaint until it wraps to 0. nextTurn clears
     * it.
     */
    private int statusCode = 0;
    /**
     * Cleared by card 7 so that the next roll in run pays money instead of moving the token. run
     * sets it back before paying.
     */
    private boolean rollMoves = true;
    /**
     * Maps a seat (0 human, 1, 2) to a character 0..2. The character selects portraits, token
     * images, panel colours, names and the bankrupt slot.
     */
    static int[] playerColors;
    /**
     * Screen point where the current seat's cell is drawn. The whole board and every token are
     * offset so that this cell sits here.
     */
    private final int anchorX = 110;
    private final int anchorY = 90;
    private final int[] levelSteps = {32, 64, 96};
    private final int menuWidth = 105;
    private final int menuSpacing = 30;
    private final int menuPadding = 15;
    private final int panelY = 133;
    /**
     * Indexed by character, not by seat.
     */
    private String[] playerNames = {"孙小美", "阿土伯", "钱夫人"};
    /**
     * Indexed by drawEvent's random value 0..7. Entries 5 and 6 are never passed to showEvent,
     * because those events show a news dialog of their own.
     */
    private String[] eventMessages = {
        "购买违禁品收押两天",
        "中乐透得200元",
        "现金投资获利10％",
        "现金被小偷扒走10％",
        "报缴百分之五的所得税",
        "强烈地震侵袭本地",
        "火警特报",
        "投资房地产获额外收入200元"
    };
    private boolean isStarted = false;
    /**
     * Set when seat 0 rolls and cleared by nextTurn when seat 0's turn comes round again. While it
     * is set, key and command input outside the menu is ignored.
     */
    private boolean rolledThisTurn = false;
    /**
     * The roll loop keeps going only while this field refers to its own thread, so setting it to
     * null stops the loop at its next check. volatile makes that write visible to the running
     * thread.
     */
    private volatile Thread gameThread = null;
    /**
     * Runs every DelayedAction step. endGame cancels it and releaseResources also drops it; a
     * cancelled Timer accepts no new tasks.
     */
    private Timer eventTimer;
    /**
     * Indexed by character, not seat. paint sets an entry the first time it shows a seat with
     * negative cash; the flag then hides that token and keeps card 6 from choosing that seat.
     */
    private boolean[] bankrupt = new boolean[3];
    private String lastMessage = "";
    /**
     * Filled by computeScore when the game ends in state 2, and passed to showResult on the next
     * key.
     */
    int rank = 0;
    private Font defaultFont;
    /**
     * Pause menu rows. Their index matches the menuCursor cases 0..3 and the y positions in menuY.
     */
    private String[] menuItems = {"回到游戏", "游戏说明", "声音设定", "结束游戏"};
    private int[] menuY = {35, 60, 85, 110};
    /**
     * Index 0 turns sound on and index 1 turns it off, in both keyPressee and commandAction.
     */
    private String[] soundOptions = {"开启", "关闭"};
    int menuCursor = 0;
    int optionCursor = 0;
    /**
     * 0 means no menu, 1 the main pause page, and 2 the sound page.
     */
    private int menuLevel = 0;
    private int menuX = 51;
    private int menuItemWidth = 74;
    private int menuItemHeight = 20;
    private int menuGapA = 57;
    private int menuGapB = 62;
    private int menuGapC = 20;
    private Font menuFont;
    /**
     * Filled by loadImages in a fixed order that paint and drawToken index into by number.
     */
    private Vector images;
    public Image boardImage;
    public Image panelImage;
    public Image tileImage;
    /**
     * Static and loaded only while still null, so they carry over to later canvases without being
     * loaded again.
     */
    public static Image[] cardImages = new Image[8];
    public static Image[] speakerImages = new Image[2];
    public static Image infoImage;
    /**
     * Base price for cells 0..28. The zero entries are on the event, park, card and jail cells,
     * which landOnCell never sends to handleCell. Every upgrade cost and rent is a multiple of
     * this price.
     */
    int[] prices = {180, 250, 200, 0, 100, 90, 0, 80, 60, 0, 200, 90, 100, 80, 0, 100, 80, 0, 110, 90, 90, 0, 250, 150, 0, 70, 100, 70, 80};
    /**
     * Pixel position on the board image for each of the 30 cells. Drawing subtracts the current
     * seat's entry from the anchor, so the view scrolls to follow whoever is moving.
     */
    int[][] cellCoords = {
        {94, 24}, {70, 37}, {46, 50}, {20, 88}, {42, 101}, {66, 113}, {90, 138}, {64, 164},
        {40, 176}, {20, 212}, {50, 231}, {74, 244}, {98, 256}, {122, 268}, {170, 294}, {212, 270},
        {236, 258}, {270, 234}, {252, 208}, {228, 196}, {204, 184}, {170, 150}, {192, 126}, {216, 114},
        {240, 100}, {226, 68}, {200, 56}, {176, 44}, {150, 32}, {116, 10}
    };
    /**
     * Pixel position on the board image where a cell's house is drawn. The -50 entries belong to
     * cells that no one can own.
     */
    int[][] houseOffsets = {
        {57, 27}, {32, 39}, {8, 52}, {-50, 50}, {56, 102}, {81, 115}, {-50, 95}, {34, 164},
        {9, 176}, {-50, 140}, {56, 228}, {82, 241}, {107, 254}, {133, 267}, {-50, 194}, {182, 266},
        {206, 253}, {-50, 158}, {261, 205}, {235, 192}, {210, 179}, {-50, 104}, {159, 126}, {184, 113},
        {-50, 59}, {234, 64}, {208, 52}, {181, 39}, {156, 26}, {-50, -50}
    };

    /**
     * Allocates the shared arrays before loadImages and resetGame fill them. resetGame also reads
     * the midlet's sound setting, so midlet must be set before it runs.
     */
    public BoardCanvas(RichmanTaiwanMIDlet r) {
        this.midlet = r;
        selectCommand = new Command("选择", Command.OK, 1);
        this.addCommand(selectCommand);
        this.setCommandListener(this);
        positions = new int[3];
        cash = new int[3];
        playerColors = new int[3];
        handCards = new int[3][5];
        propertyLevels = new int[30];
        jailTurns = new int[3];
        sleepTurns = new int[3];
        this.loadImages();
        this.resetGame();
        // Drops the midlet's loading screen once all images have loaded.
        this.midlet.loadingScreen = null;
        this.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.eventTimer = new Timer();
        // Puts card 5 in seat 0's first slot after resetGame has emptied every hand, so each new
        // game starts with that card.
        handCards[0][0] = 5;
        this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Hands the turn to the next seat and sets up the start of its turn: a jail or sleep wait, a
     * timed step for seats 1 and 2, or waiting for seat 0's input. With firstTurn the seat is
     * first set to 2, so the increment lands on 0 and the repaint pause is skipped.
     */
    public void nextTurn(final boolean firstTurn) {
        actionIndex = 0;
        statusCode = 0;
        if (firstTurn) {
            currentPlayer = 2;
        } else {
            // Shows the finished turn before the seat changes; the 80 ms sleep gives the repaint
            // time to be seen.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(80);
            } catch (Exception ignored) {
            }
        }
        ++currentPlayer;
        currentPlayer %= 3;
        // Only one seat is skipped here. When two seats in a row are negative, the end checks
        // below still finish the game, because either seat 0 or both other seats are then below
        // zero.
        if (cash[currentPlayer] < 0) {
            ++currentPlayer;
            currentPlayer %= 3;
        }
        // The turn reaching seat 0 starts a new round. The game is saved, beginRound receives 0 or
        // 1 depending on roundMusic, and roundCount goes up.
        if (currentPlayer == 0) {
            this.saveGame();
            if (this.midlet.roundMusic) {
                this.midlet.beginRound(0);
            } else {
                this.midlet.beginRound(1);
            }
            ++BoardCanvas.roundCount;
        }
        // Seat 0 going negative loses the game (state 3). Both other seats negative wins it (state
        // 2, with a rank).
        if (cash[0] < 0) {
            this.endGame(0);
        } else if (cash[1] < 0 && cash[2] < 0) {
            this.endGame(1);
        } else {
            repaint();
            serviceRepaints();
            // A jailed seat holding card 5 uses it and leaves jail at once. Without it, the seat
            // waits out the turn with the jail notice and loses one jail turn. Either way action 0
            // is scheduled after 400 ms, the same step landOnCell schedules when a landing is
            // done.
            if (jailTurns[currentPlayer] > 0) {
                final boolean hasPass = this.discardCard(currentPlayer, 5);
                if (hasPass) {
                    jailTurns[currentPlayer] = 0;
                    this.scheduleStep(400, 0);
                } else {
                    statusCode = 20;
                    repaint();
                    serviceRepaints();
                    this.scheduleStep(400, 0);
                    --jailTurns[currentPlayer];
                }
            } else if (sleepTurns[currentPlayer] > 0) {
                statusCode = 30;
                repaint();
                serviceRepaints();
                this.scheduleStep(400, 0);
                --sleepTurns[currentPlayer];
            } else if (currentPlayer != 0) {
                this.scheduleStep(300, 1);
            } else {
                this.rolledThisTurn = false;
            }
        }
    }

    /**
     * Handles key codes through getGameAction. On an end screen any key leaves the game.
     * Otherwise, input outside the menu counts only on seat 0's turn before it has rolled.
     */
    public void keyPressee(final int k) {
        if (BoardCanvas.gameState == 2) {
            // In state 2 the canvas releases its resources before the rank screen is shown.
            this.releaseResources();
            this.midlet.showResult(this.rank);
        } else {
            if (BoardCanvas.gameState == 3) {
                this.exitGame();
                return;
            }
            if (BoardCanvas.gameState != 1 && (BoardCanvas.currentPlayer != 0 || this.rolledThisTurn)) {
                return;
            }
        }
        switch (this.getGameAction(k)) {
            case Canvas.UP: {
                // UP and DOWN move a cursor only while the menu is open, wrapping at both ends. On
                // the board they change nothing.
                if (BoardCanvas.gameState == 1) {
                    if (this.menuLevel == 1) {
                        if (this.menuCursor > 0) {
                            --this.menuCursor;
                        } else {
                            this.menuCursor = this.menuItems.length - 1;
                        }
                    } else if (this.menuLevel == 2) {
                        if (this.optionCursor > 0) {
                            --this.optionCursor;
                        } else {
                            this.optionCursor = this.soundOptions.length - 1;
                        }
                    }
                }
                break;
            }
            case Canvas.LEFT: {
                if (BoardCanvas.gameState != 1) {
                    // LEFT and RIGHT cycle the three panel buttons: LEFT from 0 goes to 2, and
                    // RIGHT from 2 goes to 0.
                    actionIndex = (BoardCanvas.actionIndex == 0) ? 2 : BoardCanvas.actionIndex - 1;
                    break;
                }
                break;
            }
            case Canvas.RIGHT: {
                if (BoardCanvas.gameState != 1) {
                    actionIndex = (BoardCanvas.actionIndex == 2) ? 0 : BoardCanvas.actionIndex + 1;
                    break;
                }
                break;
            }
            case Canvas.DOWN: {
                if (BoardCanvas.gameState == 1) {
                    if (this.menuLevel == 1) {
                        if (this.menuCursor < this.menuItems.length - 1) {
                            ++this.menuCursor;
                        } else {
                            this.menuCursor = 0;
                        }
                    }
                    if (this.menuLevel == 2) {
                        if (this.optionCursor < this.soundOptions.length - 1) {
                            ++this.optionCursor;
                        } else {
                            this.optionCursor = 0;
                        }
                    }
                }
                break;
            }
            case Canvas.FIRE: {
                if (BoardCanvas.gameState != 1) {
                    switch (BoardCanvas.actionIndex) {
                        case 0: {
                            // randomInt(5) + 6 gives 6..11. run subtracts 5, so the token moves
                            // 1..6 cells.
                            this.rollDice(this.randomInt(5) + 1 + 5);
                            // Blocks further input until nextTurn clears the flag at seat 0's next
                            // turn.
                            this.rolledThisTurn = true;
                            break;
                        }
                        case 1: {
                            // discardCard keeps hands packed at the front, so an empty slot 0
                            // means the seat holds no cards at all.
                            if (BoardCanvas.handCards[BoardCanvas.currentPlayer][0] == 16) {
                                this.midlet.showNoCardMessage();
                                break;
                            }
                            this.midlet.showCardMenu(0);
                            break;
                        }
                        case 2: {
                            // Button 2 enters the menu state. With menuLevel at its usual 0, this
                            // opens the main page.
                            if (BoardCanvas.gameState != 1) {
                                BoardCanvas.gameState = 1;
                            }
                            if (this.menuLevel == 0) {
                                this.menuLevel = 1;
                                break;
                            }
                            if (this.menuLevel == 1) {
                                this.menuLevel = 0;
                                BoardCanvas.gameState = 0;
                                break;
                            }
                            if (this.menuLevel == 2) {
                                this.menuLevel = 1;
                                break;
                            }
                            break;
                        }
                    }
                } else if (this.menuLevel == 1) {
                    // Menu rows: 0 resumes, 1 shows help and then resumes, 2 opens the sound page
                    // with the cursor on the current setting, and 3 saves and leaves the game.
                    if (this.menuCursor == 0) {
                        this.menuLevel = 0;
                        BoardCanvas.gameState = 0;
                    } else if (this.menuCursor == 1) {
                        this.midlet.showHelp(false);
                        this.menuLevel = 0;
                        BoardCanvas.gameState = 0;
                    } else if (this.menuCursor == 2) {
                        this.menuLevel = 2;
                        if (RichmanTaiwanMIDlet.soundOn) {
                            this.optionCursor = 0;
                        } else {
                            this.optionCursor = 1;
                        }
                    } else if (this.menuCursor == 3) {
                        // Saves and removes both commands before exitGame releases resources and
                        // returns to the menu.
                        this.saveGame();
                        if (BoardCanvas.selectCommand != null) {
                            this.removeCommand(BoardCanvas.selectCommand);
                        }
                        if (BoardCanvas.backCommand != null) {
                            this.removeCommand(BoardCanvas.backCommand);
                        }
                        this.exitGame();
                        repaint();
                        serviceRepaints();
                    }
                } else if (this.menuLevel == 2) {
                    // Option 0 turns music on, starts the background MIDI and stores 1. Option 1
                    // stops the music and stores 0. Both choices close the menu.
                    if (this.optionCursor == 0) {
                        RichmanTaiwanMIDlet.soundOn = true;
                        RichmanTaiwanMIDlet.soundPlayer.play("/sound/02-bgm.mid", -1);
                        this.midlet.saveSoundSetting(1);
                    } else {
                        RichmanTaiwanMIDlet.soundOn = false;
                        RichmanTaiwanMIDlet.soundPlayer.stop();
                        this.midlet.saveSoundSetting(0);
                    }
                    this.menuLevel = 0;
                    BoardCanvas.gameState = 0;
                }
                break;
            }
        }
        // Every handled key repaints synchronously, so a cursor or button change shows at once.
        repaint();
        serviceRepaints();
    }

    /**
     * Draws its layers in order, so later ones cover earlier ones: tiled background, scrolled
     * board, houses, level badges, tokens, panel, notices, end screens and menu. Every board item
     * is placed relative to the current seat's cell, which stays at anchorX, anchorY.
     */
    public void paint(final Graphics g) {
        // Five by six tiles of 48 px cover an area of 240 by 288 px behind the board.
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 6; ++j) {
                g.drawImage(this.tileImage, 48 * i, 48 * j, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Offsets the board so the current seat's cell lands on the anchor. For a seat on cell 0
        // at (94, 24), the board is drawn at (16, 66).
        g.drawImage(this.boardImage, this.anchorX - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][0],
                this.anchorY - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][1],
                Graphics.LEFT | Graphics.TOP);
        // Each house uses image 17 plus the owner's character. The owner comes from the level
        // band: below 10 is seat 0, below 100 is seat 1, and anything higher is seat 2.
        for (int i = 0; i < 29; ++i) {
            if (BoardCanvas.propertyLevels[i] != 0) {
                g.drawImage((Image) this.images.elementAt(
                        17 + ((BoardCanvas.propertyLevels[i] < 10) ? BoardCanvas.playerColors[0]
                                : (BoardCanvas.propertyLevels[i] < 100) ? BoardCanvas.playerColors[1]
                                : BoardCanvas.playerColors[2])),
                        this.anchorX - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][0]
                                + this.houseOffsets[i][0],
                        this.anchorY - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][1]
                                + this.houseOffsets[i][1],
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        for (int i = 0; i < 29; ++i) {
            // Badges mark levels 2..4; level 1 of any owner (1, 10 or 100) shows only the house.
            // The level is reduced to its digit and drawn as image 12 + digit.
            if (BoardCanvas.propertyLevels[i] >= 2 && BoardCanvas.propertyLevels[i] != 10
                    && BoardCanvas.propertyLevels[i] != 100) {
                int level = BoardCanvas.propertyLevels[i];
                while (level > 9) {
                    level /= 10;
                }
                // For example, level 300 reduces to 3 and draws image 15. The badge sits 11 px
                // right of the house corner, with its bottom 16 px below it.
                g.drawImage((Image) this.images.elementAt(12 + level),
                        this.anchorX - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][0]
                                + this.houseOffsets[i][0] + 11,
                        this.anchorY - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][1]
                                + this.houseOffsets[i][1] + 16,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        // The other seats are drawn first and the current seat last, so the moving token stays on
        // top. Tokens of bankrupt characters are left out.
        for (int i = 0; i < 3; ++i) {
            if (i != BoardCanvas.currentPlayer && !this.bankrupt[BoardCanvas.playerColors[i]]) {
                this.drawToken(g, i);
            }
        }
        this.drawToken(g, BoardCanvas.currentPlayer);
        g.drawImage(this.panelImage, 0, this.panelY, Graphics.LEFT | Graphics.TOP);
        // The die is shown only for faces 1..5, which are drawn with images 3 to 7.
        if (BoardCanvas.diceFace < 6 && BoardCanvas.diceFace != 0) {
            g.drawImage((Image) this.images.elementAt(2 + BoardCanvas.diceFace), 47, 158, Graphics.LEFT | Graphics.TOP);
        }
        // The box behind the portrait takes the current character's colour.
        if (BoardCanvas.playerColors[BoardCanvas.currentPlayer] == 0) {
            g.setColor(255, 171, 82);
        } else if (BoardCanvas.playerColors[BoardCanvas.currentPlayer] == 1) {
            g.setColor(71, 140, 222);
        } else {
            g.setColor(255, 42, 0);
        }
        g.fillRect(4, 142, 36, 39);
        g.setColor(0, 0, 0);
        g.drawRect(4, 142, 36, 39);
        // The portrait is image 8 + character * 2, the same image drawToken uses on cells 3..5 and
        // 9..13.
        g.drawImage(
                (Image) this.images.elementAt(8 + BoardCanvas.playerColors[BoardCanvas.currentPlayer] * 2), 8, 146,
                Graphics.LEFT | Graphics.TOP);
        // Characters 1 and 2 also get a strip cut from the portrait sheet: character 1 uses strip
        // 0 and character 2 uses strip 1.
        if (BoardCanvas.playerColors[BoardCanvas.currentPlayer] != 0) {
            g.drawImage(
                    (Image) this.images.elementAt(BoardCanvas.playerColors[BoardCanvas.currentPlayer] - 1),
                    43, 139, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(this.defaultFont);
        // The text colours below are the same RGB values as the panel fill above.
        final String cashText = "" + BoardCanvas.cash[BoardCanvas.currentPlayer];
        int color = 0;
        if (BoardCanvas.playerColors[BoardCanvas.currentPlayer] == 0) {
            color = 0xFFAB52;
        } else if (BoardCanvas.playerColors[BoardCanvas.currentPlayer] == 1) {
            color = 0x478CDE;
        } else if (BoardCanvas.playerColors[BoardCanvas.currentPlayer] == 2) {
            color = 0xFF2A00;
        }
        RichmanTaiwanMIDlet.drawText(g, cashText, 110, 137, color, 0, Graphics.LEFT | Graphics.TOP);
        g.setColor(255, 255, 0);
        // For actionIndex 0..2 the double frame sits on a panel button, with buttons 44 px apart
        // at x 45, 89 and 133. A larger index frames the speaker icon instead.
        if (BoardCanvas.actionIndex < 3) {
            g.drawRect(45 + 44 * BoardCanvas.actionIndex, 157, 36, 23);
            g.drawRect(46 + 44 * BoardCanvas.actionIndex, 158, 34, 21);
        } else {
            g.drawRect(149, 137, 16, 14);
            g.drawRect(150, 138, 14, 12);
        }
        // The bankrupt flag is set on the first paint that finds the current seat negative, so the
        // notice shows once and the flag then hides the token. The status notices show only when
        // no bankruptcy notice is drawn.
        if (!this.bankrupt[BoardCanvas.playerColors[BoardCanvas.currentPlayer]]
                && BoardCanvas.cash[BoardCanvas.currentPlayer] < 0) {
            this.bankrupt[BoardCanvas.playerColors[BoardCanvas.currentPlayer]] = true;
            this.drawMessage(g, this.playerNames[BoardCanvas.playerColors[BoardCanvas.currentPlayer]] + "破产");
        } else if (this.statusCode == 30) {
            this.drawMessage(g, "冬眠中");
        } else if (this.statusCode == 20) {
            this.drawMessage(g, "坐牢中");
        } else if (this.statusCode == 10) {
            this.drawMessage(g, "公园");
        } else if (this.statusCode > 0) {
            this.drawMessage(g, "奖金$900");
            // The bonus notice stays for codes 1 to 4, one paint each, and then the code returns
            // to 0.
            this.statusCode = (this.statusCode == 4) ? 0 : this.statusCode + 1;
        }
        // The end screens load their image on every paint and save the game each time. A load
        // failure is ignored, so the rest of the frame still draws.
        try {
            if (BoardCanvas.gameState == 2) {
                final Image end = Image.createImage("/richmant27.png");
                g.drawImage(end, 88, 84, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(252, 110, 4);
                g.fillRoundRect(22, 98, 132, 22, 5, 5);
                g.setColor(0, 0, 0);
                g.drawString("按任意键可以返回", 88, 100, Graphics.HCENTER | Graphics.TOP);
                this.saveGame();
            } else if (BoardCanvas.gameState == 3) {
                final Image end = Image.createImage("/richmant28.png");
                g.drawImage(end, 88, 84, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(252, 110, 4);
                g.fillRoundRect(22, 98, 132, 22, 5, 5);
                g.setColor(0, 0, 0);
                g.drawString("按任意键可以返回", 88, 100, Graphics.HCENTER | Graphics.TOP);
                this.saveGame();
            }
        } catch (Exception ex) {
        }
        if (RichmanTaiwanMIDlet.soundOn) {
            g.drawImage(BoardCanvas.speakerImages[1], 150, 138, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(BoardCanvas.speakerImages[0], 150, 138, Graphics.LEFT | Graphics.TOP);
        }
        // The Back command exists only while the menu is open. It is created on the first menu
        // paint and removed on the first paint after the menu closes. The null check keeps the
        // static command from being added twice.
        if (BoardCanvas.gameState == 1) {
            if (BoardCanvas.backCommand == null) {
                BoardCanvas.backCommand = new Command("返回", Command.BACK, 1);
                this.addCommand(BoardCanvas.backCommand);
                this.setCommandListener(this);
            }
            g.setFont(this.menuFont);
            if (this.menuLevel == 1) {
                for (int i = 0; i < this.menuItems.length; ++i) {
                    if (this.menuCursor == i) {
                        g.setColor(0, 0, 255);
                    } else {
                        g.setColor(0, 0, 0);
                    }
                    g.fillRect(this.menuX, this.menuY[i], this.menuItemWidth, this.menuItemHeight);
                    g.setColor(255, 255, 0);
                    g.drawRect(this.menuX, this.menuY[i], this.menuItemWidth, this.menuItemHeight);
                    g.setColor(255, 255, 255);
                    // Each label is measured in menuFont and centred across a 176 px width,
                    // whatever menuX is.
                    g.drawString(this.menuItems[i],
                            (176 - this.menuFont.stringWidth(this.menuItems[i])) / 2, this.menuY[i],
                            Graphics.LEFT | Graphics.TOP);
                }
            } else if (this.menuLevel == 2) {
                for (int i = 0; i < this.soundOptions.length; ++i) {
                    if (this.optionCursor == i) {
                        g.setColor(0, 0, 255);
                    } else {
                        g.setColor(0, 0, 0);
                    }
                    // The sound options are stacked 30 px apart, starting at y = 70.
                    g.fillRect(this.menuX, 70 + 30 * i, this.menuItemWidth, this.menuItemHeight);
                    g.setColor(255, 255, 1);
                    g.drawRect(this.menuX, 70 + 30 * i, this.menuItemWidth, this.menuItemHeight);
                    g.setColor(255, 255, 255);
                    g.drawString(this.soundOptions[i],
                            (176 - this.menuFont.stringWidth(this.soundOptions[i])) / 2, 70 + 30 * i,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        } else if (BoardCanvas.backCommand != null) {
            this.removeCommand(BoardCanvas.backCommand);
            BoardCanvas.backCommand = null;
        }
    }

    /**
     * Draws one seat's token at its cell, relative to the current seat's view. The stretch of
     * board holding the cell picks one of four image sets, each indexed by character: cells 3..5
     * and 9..13 use 8 + character * 2; 14..16 and 21..23 use 21 + character * 2; 17..20 and 24..28
     * use 9 + character * 2; and 0..2, 6..8 and 29 use 20 + character * 2. The token is raised 2
     * or 3 px above the cell point.
     */
    void drawToken(final Graphics g, final int player) {
        final int n = BoardCanvas.positions[player];
        if ((n > 2 && n < 6) || (n > 8 && n < 14)) {
            g.drawImage(
                    (Image) this.images.elementAt(8 + BoardCanvas.playerColors[player] * 2),
                    this.anchorX - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][0]
                            + this.cellCoords[n][0],
                    this.anchorY - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][1]
                            + this.cellCoords[n][1] - 2,
                    Graphics.LEFT | Graphics.TOP);
        } else if ((n > 13 && n < 17) || (n > 20 && n < 24)) {
            g.drawImage(
                    (Image) this.images.elementAt(21 + BoardCanvas.playerColors[player] * 2),
                    this.anchorX - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][0]
                            + this.cellCoords[n][0],
                    this.anchorY - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][1]
                            + this.cellCoords[n][1] - 3,
                    Graphics.LEFT | Graphics.TOP);
        } else if ((n > 16 && n < 21) || (n > 23 && n < 29)) {
            g.drawImage(
                    (Image) this.images.elementAt(9 + BoardCanvas.playerColors[player] * 2),
                    this.anchorX - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][0]
                            + this.cellCoords[n][0],
                    this.anchorY - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][1]
                            + this.cellCoords[n][1] - 3,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(
                    (Image) this.images.elementAt(20 + BoardCanvas.playerColors[player] * 2),
                    this.anchorX - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][0]
                            + this.cellCoords[n][0],
                    this.anchorY - this.cellCoords[BoardCanvas.positions[BoardCanvas.currentPlayer]][1]
                            + this.cellCoords[n][1] - 2,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws a black frame and a white box round msg, centred on x = 80.
     */
    private void drawMessage(final Graphics g, final String msg) {
        g.setFont(this.defaultFont);
        final int pw = g.getFont().stringWidth(msg);
        g.setColor(0, 0, 0);
        // The black box is 2 px wider and taller than the white one and starts 1 px further left
        // and up, which leaves a one-pixel border. The white box is pw + 4 wide, giving the text 2
        // px on each side.
        g.fillRect(80 - (pw / 2 + 2) - 1, 48, pw + 6, 24);
        g.setColor(255, 255, 255);
        g.fillRect(80 - (pw / 2 + 2), 49, pw + 4, 22);
        g.setColor(255, 128, 0);
        g.drawString(msg, 80, 67, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Runs a new DelayedAction for the given action after delay ms on the shared timer. The shown
     * callers pass action 0 or 1.
     */
    public void scheduleStep(final int delay, final int action) {
        this.eventTimer.schedule(new DelayedAction(this, action), delay);
    }

    /**
     * Stores the target and starts the roll thread only when none is running. A call during a roll
     * therefore changes where the running roll stops instead of starting a second thread.
     */
    public void rollDice(final int value) {
        BoardCanvas.rollResult = value;
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Unlike rollDice, this always starts a new thread and replaces gameThread, so any roll loop
     * already running ends at its next check.
     */
    public void startThread() {
        (this.gameThread = new Thread(this)).start();
    }

    /**
     * The roll loop ticks every 250 ms. With rollResult 8, the first five ticks set i to 1..5 and
     * show random faces, the fifth showing face 2. Ticks six to eight each move one cell. The next
     * tick finds i == 8, clears gameThread so the loop ends, and resolves the landing.
     */
    public void run() {
        if (BoardCanvas.gameState >= 2 || BoardCanvas.gameState == 1) {
            return;
        }
        final Thread currentThread = Thread.currentThread();
        int i = 0;
        while (currentThread == this.gameThread) {
            // Any exception in a tick, including an interrupted sleep, is swallowed, and the loop
            // simply ticks again.
            try {
                Thread.sleep(250L);
                if (i == BoardCanvas.rollResult) {
                    // Clearing gameThread ends the loop after this pass and lets rollDice start a
                    // new thread for the next roll.
                    this.gameThread = null;
                    if (this.rollMoves) {
                        this.landOnCell();
                    } else {
                        this.rollMoves = true;
                        // Pays for the roll instead of moving; for example, rollResult 9 adds 400.
                        // rollMoves is restored first so the next roll moves again.
                        BoardCanvas.cash[BoardCanvas.currentPlayer] += (BoardCanvas.rollResult - 5) * 100;
                        this.midlet.showDiceBonus((BoardCanvas.rollResult - 5) * 100,
                                BoardCanvas.currentPlayer != 0);
                    }
                } else {
                    // The first five ticks animate the dice, later ticks move the token.
                    if (i < 5) {
                        // The pre-increment makes the fifth tick show the real face, rollResult -
                        // 6, in 0..5; earlier ticks show random faces.
                        BoardCanvas.diceFace = ((++i == 5) ? (BoardCanvas.rollResult - 6) : this.randomInt(5));
                        repaint();
                        serviceRepaints();
                        continue;
                    }
                    // With rollMoves false the dice still animate, but the token does not move. i
                    // jumps to rollResult, so the next tick pays out instead of landing.
                    if (!this.rollMoves) {
                        i = BoardCanvas.rollResult;
                        continue;
                    }
                    ++i;
                    // i has already been incremented, so the first step passes 6, which
                    // moveOneCell uses to recognise a roll's first step.
                    this.moveOneCell(i);
                    repaint();
                    serviceRepaints();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Moves the current seat one cell and wraps 30 to 0. Passing the start pays 900 and starts the
     * bonus notice, unless the wrap is the roll's first step (k == 6). That case happens only when
     * the roll began on cell 29, so leaving the start pays nothing. Seat 0's wraps also count laps
     * in the midlet.
     */
    private void moveOneCell(final int k) {
        ++BoardCanvas.positions[BoardCanvas.currentPlayer];
        if (BoardCanvas.positions[BoardCanvas.currentPlayer] == 30) {
            if (BoardCanvas.currentPlayer == 0) {
                ++RichmanTaiwanMIDlet.lapCount;
            }
            if (k != 6) {
                this.statusCode = 1;
                BoardCanvas.cash[BoardCanvas.currentPlayer] += 900;
            }
            BoardCanvas.positions[BoardCanvas.currentPlayer] = 0;
        }
    }

    /**
     * Dispatches on the cell reached. 3 and 17 draw an event; 6 and 21 are parks that only show a
     * notice; 9 and 24 give a random card; 14 is jail; 29 is the start and simply ends the turn.
     * Every other cell is a property.
     */
    private void landOnCell() {
        switch (BoardCanvas.positions[BoardCanvas.currentPlayer]) {
            case 3:
            case 17: {
                this.drawEvent();
                break;
            }
            case 6:
            case 21: {
                this.statusCode = 10;
                repaint();
                serviceRepaints();
                // The park notice shows for a second before the step. statusCode stays at 10 until
                // nextTurn clears it.
                this.scheduleStep(1000, 0);
                break;
            }
            case 9:
            case 24: {
                this.giveCard(10);
                break;
            }
            case 14: {
                this.handleJail();
                break;
            }
            case 29: {
                this.scheduleStep(1000, 0);
                break;
            }
            default: {
                this.handleCell();
                break;
            }
        }
    }

    /**
     * Tells whether the current seat can afford the next level of the cell it stands on, for any
     * owner's band. At price 100 the costs are: unowned 100, level 1 160, level 2 480, level 3
     * 800. Level 4, or any other value, matches no case and gives false.
     */
    private boolean canUpgrade() {
        boolean result = false;
        switch (BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]]) {
            case 0: {
                result = (BoardCanvas.cash[BoardCanvas.currentPlayer] >= this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]]);
                break;
            }
            case 1:
            case 10:
            case 100: {
                // Multiplying before dividing keeps the result exact where it can be: price 90
                // gives 144 at level 1, rather than a rounded 90 / 5 * 8.
                result = (BoardCanvas.cash[BoardCanvas.currentPlayer] >= this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]]
                        * 8 / 5);
                break;
            }
            case 2:
            case 20:
            case 200: {
                result = (BoardCanvas.cash[BoardCanvas.currentPlayer] >= this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]]
                        * 24 / 5);
                break;
            }
            case 3:
            case 30:
            case 300: {
                result = (BoardCanvas.cash[BoardCanvas.currentPlayer] >= this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]] * 8);
                break;
            }
        }
        return result;
    }

    /**
     * A level of 0 or less means unowned. That test must come first, because
     * isUnownedOrOwnedByCurrent also returns true for level 0.
     */
    private void handleCell() {
        if (BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] <= 0) {
            if (this.canUpgrade()) {
                this.offerPurchase();
            } else {
                this.scheduleStep(1000, 0);
            }
        } else if (this.isUnownedOrOwnedByCurrent()) {
            // On its own cell a seat must first hold at least the base price, even though higher
            // levels cost more. canUpgrade then checks the real cost.
            if (BoardCanvas.cash[BoardCanvas.currentPlayer] >= this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]]) {
                // mult is the seat's unit (1, 10 or 100 for seats 0, 1 and 2), so 4 * mult is its
                // top level.
                int mult = 1;
                for (int i = 0; i < BoardCanvas.currentPlayer; ++i) {
                    mult *= 10;
                }
                if (BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] == 4 * mult) {
                    this.scheduleStep(1000, 0);
                } else if (this.canUpgrade()) {
                    this.offerPurchase();
                } else {
                    this.scheduleStep(1000, 0);
                }
            } else {
                this.scheduleStep(1000, 0);
            }
        } else if (BoardCanvas.jailTurns[this.ownerOfCell()] > 0
                || BoardCanvas.sleepTurns[this.ownerOfCell()] > 0) {
            this.scheduleStep(1000, 0);
        } else {
            this.payRent(this.ownerOfCell(), this.chainRent(BoardCanvas.positions[BoardCanvas.currentPlayer]));
        }
    }

    /**
     * Charges the current seat the same tier cost that canUpgrade checks, then adds the seat's
     * unit to the level. For example, seat 1 on a level-10 cell priced 200 pays 320 and the cell
     * becomes 20. Seat 2 buying an unowned cell pays its price and sets it to 100. Funds and
     * ownership are not checked here.
     */
    public void buyProperty() {
        switch (BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]]) {
            case 0: {
                BoardCanvas.cash[BoardCanvas.currentPlayer] -= this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]];
                break;
            }
            case 1:
            case 10:
            case 100: {
                BoardCanvas.cash[BoardCanvas.currentPlayer] -= this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]] * 8 / 5;
                break;
            }
            case 2:
            case 20:
            case 200: {
                BoardCanvas.cash[BoardCanvas.currentPlayer] -= this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]] * 24 / 5;
                break;
            }
            case 3:
            case 30:
            case 300: {
                BoardCanvas.cash[BoardCanvas.currentPlayer] -= this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]] * 8;
                break;
            }
        }
        BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] += ((BoardCanvas.currentPlayer == 0) ? 1 : ((BoardCanvas.currentPlayer == 1) ? 10 : 100));
    }

    /**
     * Moves amount from the current seat to receiver. If the payer ends up negative, every cell in
     * the payer's band is cleared to unowned, so their houses vanish and the cells can be bought
     * again. The payer's cash stays negative, which nextTurn reads as being out.
     */
    private void payRent(final int receiver, final int amount) {
        BoardCanvas.cash[BoardCanvas.currentPlayer] -= amount;
        BoardCanvas.cash[receiver] += amount;
        if (BoardCanvas.cash[BoardCanvas.currentPlayer] < 0) {
            switch (BoardCanvas.currentPlayer) {
                case 0: {
                    for (int i = 0; i < BoardCanvas.propertyLevels.length; ++i) {
                        if (BoardCanvas.propertyLevels[i] < 10 && BoardCanvas.propertyLevels[i] > 0) {
                            BoardCanvas.propertyLevels[i] = 0;
                        }
                    }
                    break;
                }
                case 1: {
                    for (int i = 0; i < BoardCanvas.propertyLevels.length; ++i) {
                        if (BoardCanvas.propertyLevels[i] >= 10 && BoardCanvas.propertyLevels[i] < 100) {
                            BoardCanvas.propertyLevels[i] = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    for (int i = 0; i < BoardCanvas.propertyLevels.length; ++i) {
                        if (BoardCanvas.propertyLevels[i] >= 100) {
                            BoardCanvas.propertyLevels[i] = 0;
                        }
                    }
                    break;
                }
            }
        }
        // The payer is passed as a seat, but the receiver as a character.
        this.midlet.showRentPaid(amount, BoardCanvas.currentPlayer, BoardCanvas.playerColors[receiver]);
    }

    /**
     * Plain rent by level, used when no neighbouring cell counts: at price 100 it is 80, 200, 280
     * and 400. Unowned or unknown levels give 0.
     */
    int calcRent(final int cell) {
        switch (BoardCanvas.propertyLevels[cell]) {
            case 1:
            case 10:
            case 100: {
                return this.prices[cell] * 4 / 5;
            }
            case 2:
            case 20:
            case 200: {
                return this.prices[cell] * 2;
            }
            case 3:
            case 30:
            case 300: {
                return this.prices[cell] * 14 / 5;
            }
            case 4:
            case 40:
            case 400: {
                return this.prices[cell] * 4;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The owning seat of the current seat's cell, read from the level band. An unowned cell also
     * gives 0, so callers check ownership first.
     */
    private int ownerOfCell() {
        if (BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] < 10) {
            return 0;
        }
        if (BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] < 100) {
            return 1;
        }
        return 2;
    }

    /**
     * Rent for landing on another player's cell. unit is the unit of the owner's encoding (1, 10
     * or 100), and a neighbour counts when its level lies in unit..4*unit. If any neighbour
     * matches, the rent is the sum of cellValue over the whole run, this cell included; otherwise
     * it is plain calcRent. Example: player 0 owns cells 10 (price 200) and 11 (price 90) at level
     * 1, so landing on 10 costs 90 + 200 = 290 instead of 160.
     */
    int chainRent(final int cell) {
        int value = 0;
        final int unit = (BoardCanvas.propertyLevels[cell] < 10) ? 1
                : ((BoardCanvas.propertyLevels[cell] < 100) ? 10 : 100);
        // Adjacent cells of the same owner on both sides add to the rent.
        for (int pos = cell; pos != 0 && BoardCanvas.propertyLevels[pos - 1] != 0 && BoardCanvas.propertyLevels[pos - 1] >= unit
                && BoardCanvas.propertyLevels[pos - 1] <= unit * 4; --pos) {
            value += this.cellValue(BoardCanvas.propertyLevels[pos - 1], pos - 1);
        }
        // The right-hand scan stops at the first cell outside the owner's band; the left-hand scan
        // also stops at cell 0.
        int pos = cell;
        while (BoardCanvas.propertyLevels[pos + 1] != 0 && BoardCanvas.propertyLevels[pos + 1] >= unit && BoardCanvas.propertyLevels[pos + 1] <= unit * 4) {
            value += this.cellValue(BoardCanvas.propertyLevels[pos + 1], pos + 1);
            ++pos;
        }
        if (value == 0) {
            value = this.calcRent(cell);
        } else {
            // value is non-zero only when at least one neighbour matched. The landed cell is then
            // added through cellValue as well, so a developed cell in the run counts 500 whatever
            // its price.
            value += this.cellValue(BoardCanvas.propertyLevels[cell], cell);
        }
        return value;
    }

    /**
     * One cell's share of a chain rent: its base price at level 1 of any owner, and 500 at any
     * other level.
     */
    int cellValue(final int levelVal, final int index) {
        switch (levelVal) {
            case 1:
            case 10:
            case 100: {
                return this.prices[index];
            }
            default: {
                return 500;
            }
        }
    }

    /**
     * Works out the next-level cost for the current seat's cell and asks the midlet to offer it.
     * The loop divides at most twice, which reduces any owner's level to its digit (200 becomes
     * 2). The cost then follows the same tiers as canUpgrade, and askBuy receives the cell, cost,
     * seat and current digit.
     */
    private void offerPurchase() {
        int j = BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]];
        int k;
        for (k = 0; k < 2; ++k) {
            if (j >= 10) {
                j /= 10;
            }
        }
        // k is reused after the loop to hold the cost; a digit of 4 leaves it at 0.
        k = 0;
        switch (j) {
            case 0: {
                k = this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]];
                break;
            }
            case 1: {
                k = this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]] * 8 / 5;
                break;
            }
            case 2: {
                k = this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]] * 24 / 5;
                break;
            }
            case 3: {
                k = this.prices[BoardCanvas.positions[BoardCanvas.currentPlayer]] * 8;
                break;
            }
        }
        this.midlet.askBuy(BoardCanvas.positions[BoardCanvas.currentPlayer], k,
                BoardCanvas.currentPlayer, j);
    }

    /**
     * randomInt(7) picks one of eight events, 0..7. The percentage events report an amount worked
     * out from cash before the change: with 4500, event 2 reports 450 and leaves 4950, event 3
     * reports 450 and leaves 4050, and event 4 reports 225 and leaves 4275.
     */
    private void drawEvent() {
        final int i = this.randomInt(7);
        String msg = this.eventMessages[i];
        switch (i) {
            case 0: {
                // Event 0 adds two jail turns and puts the token straight on cell 14, without
                // calling handleJail.
                BoardCanvas.jailTurns[BoardCanvas.currentPlayer] += 2;
                BoardCanvas.positions[BoardCanvas.currentPlayer] = 14;
                break;
            }
            case 1: {
                BoardCanvas.cash[BoardCanvas.currentPlayer] += 200;
                break;
            }
            case 2: {
                msg = msg + "\n \u83B7\u5F97\u7F8E\u91D1$" + BoardCanvas.cash[BoardCanvas.currentPlayer] / 10;
                BoardCanvas.cash[BoardCanvas.currentPlayer] = BoardCanvas.cash[BoardCanvas.currentPlayer] * 110 / 100;
                break;
            }
            case 3: {
                msg = msg + "\n \u635F\u5931\u7F8E\u91D1$"
                        + BoardCanvas.cash[BoardCanvas.currentPlayer] / 10;
                BoardCanvas.cash[BoardCanvas.currentPlayer] = BoardCanvas.cash[BoardCanvas.currentPlayer] * 90 / 100;
                break;
            }
            case 4: {
                msg = msg + "\n \u652F\u4ED8\u7F8E\u91D1$"
                        + BoardCanvas.cash[BoardCanvas.currentPlayer] * 5 / 100;
                BoardCanvas.cash[BoardCanvas.currentPlayer] = BoardCanvas.cash[BoardCanvas.currentPlayer] * 95 / 100;
                break;
            }
            case 5: {
                this.triggerDisaster(15);
                break;
            }
            case 6: {
                this.fireDisaster();
                break;
            }
            case 7: {
                BoardCanvas.cash[BoardCanvas.currentPlayer] += 200;
                break;
            }
        }
        // Events 5 and 6 show their own news dialog from applyDisaster or fireDisaster, so
        // showEvent is skipped for them.
        if (i != 5 && i != 6) {
            this.midlet.showEvent(msg, BoardCanvas.currentPlayer != 0);
        }
    }

    /**
     * Removes one card of cardType from a seat's hand and closes the gap. Hands stay packed, with
     * 16s at the end, so one pass carries the hole to the back: [3, 5, 7, 16, 16] without 5
     * becomes [3, 16, 7, 16, 16] and then [3, 7, 16, 16, 16]. When no such card is held, it
     * returns false and leaves the hand as it was.
     */
    private boolean discardCard(final int index, final int cardType) {
        int found = 0;
        for (int i = 0; i < BoardCanvas.handCards[0].length; ++i) {
            if (BoardCanvas.handCards[index][i] == cardType) {
                found = 1;
            }
        }
        if (found == 0) {
            return false;
        }
        for (int i = 0; i < 5; ++i) {
            if (BoardCanvas.handCards[index][i] == cardType) {
                BoardCanvas.handCards[index][i] = 16;
                // Setting i to 5 ends the loop, so only the first matching card is removed.
                i = 5;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (BoardCanvas.handCards[index][i] == 16) {
                BoardCanvas.handCards[index][i] = BoardCanvas.handCards[index][i + 1];
                BoardCanvas.handCards[index][i + 1] = 16;
            }
        }
        return true;
    }

    /**
     * Raises each owned cell in startCell..endCell by one unit of its own owner, so ownership
     * never changes. normalizeLevel then pulls 5, 50 or 500 back to 4, 40 or 400. Unowned cells
     * stay 0.
     */
    private void upgradeRange(final int startCell, final int endCell) {
        for (int i = startCell; i < endCell + 1; ++i) {
            if (BoardCanvas.propertyLevels[i] >= 100) {
                BoardCanvas.propertyLevels[i] += 100;
            } else if (BoardCanvas.propertyLevels[i] >= 10) {
                BoardCanvas.propertyLevels[i] += 10;
            } else if (BoardCanvas.propertyLevels[i] > 0) {
                ++BoardCanvas.propertyLevels[i];
            }
            this.normalizeLevel(i);
        }
    }

    /**
     * Values other than the three over-raised levels pass through unchanged.
     */
    void normalizeLevel(int i) {
        BoardCanvas.propertyLevels[i] = ((BoardCanvas.propertyLevels[i] == 5) ? 4
                : ((BoardCanvas.propertyLevels[i] == 50) ? 40
                : ((BoardCanvas.propertyLevels[i] == 500) ? 400 : BoardCanvas.propertyLevels[i])));
    }

    /**
     * randomInt(7) picks one of eight board stretches, and kind is applied to it. The stretches
     * are the regionOf bands 0..7 with cells 3, 6, 9, 14, 17, 21 and 24 left out. Kind 15 comes
     * from the earthquake event, and kinds 5 and 11 come from cards 4 and 5.
     */
    private void triggerDisaster(final int kind) {
        final int i = this.randomInt(7);
        switch (i) {
            case 0: {
                this.applyDisaster(kind, 0, 2);
                break;
            }
            case 1: {
                this.applyDisaster(kind, 4, 5);
                break;
            }
            case 2: {
                this.applyDisaster(kind, 7, 8);
                break;
            }
            case 3: {
                this.applyDisaster(kind, 10, 13);
                break;
            }
            case 4: {
                this.applyDisaster(kind, 15, 16);
                break;
            }
            case 5: {
                this.applyDisaster(kind, 18, 20);
                break;
            }
            case 6: {
                this.applyDisaster(kind, 22, 23);
                break;
            }
            case 7: {
                this.applyDisaster(kind, 25, 28);
                break;
            }
        }
    }

    /**
     * Kind 11 raises each owned cell one level, kind 15 clears the cells to unowned, and any other
     * kind knocks owned cells down to level 1 of the same owner. The affected cell numbers are
     * then listed in a news dialog whose heading depends on kind. The last argument is true when a
     * seat other than 0 caused it.
     */
    private void applyDisaster(final int kind, final int startCell, final int endCell) {
        if (kind == 11) {
            this.upgradeRange(startCell, endCell);
        } else if (kind == 15) {
            for (int i = startCell; i < endCell + 1; ++i) {
                BoardCanvas.propertyLevels[i] = 0;
            }
        } else {
            this.downgradeRange(startCell, endCell);
        }
        // For example, startCell 10 and endCell 13 give the list 10, 11, 12, 13.
        final int count = endCell - startCell + 1;
        final int[] cell = new int[count];
        for (int i = 0; i < cell.length; ++i) {
            cell[i] = startCell + i;
        }
        if (kind == 11) {
            this.midlet.showNews("新闻报道", "这些地方受到天使庇护:\n", cell, BoardCanvas.currentPlayer != 0);
        } else if (kind == 5) {
            this.midlet.showNews("新闻报道", "这些地方受到怪兽攻击:\n", cell, BoardCanvas.currentPlayer != 0);
        } else if (kind == 15) {
            this.midlet.showNews("地震报道", "这些地方受到地震破坏:\n", cell, BoardCanvas.currentPlayer != 0);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Sets each owned cell in the range to level 1 of its owner: 30 becomes 10 and 4 becomes 1.
     * Unowned cells stay 0.
     */
    private void downgradeRange(final int startCell, final int endCell) {
        for (int i = startCell; i < endCell + 1; ++i) {
            if (BoardCanvas.propertyLevels[i] != 0) {
                BoardCanvas.propertyLevels[i] = ((BoardCanvas.propertyLevels[i] < 10) ? 1
                        : ((BoardCanvas.propertyLevels[i] < 100) ? 10 : 100));
            }
        }
    }

    /**
     * Picks two different property cells in the same regionOf band, rerolling only the second
     * until both conditions hold. Every band holds at least two such cells, so a match exists.
     * Each chosen cell is then knocked down together with the cell after it, and both numbers go
     * into the news dialog.
     */
    private void fireDisaster() {
        int first = this.randomCell();
        int second = this.randomCell();
        while (this.regionOf(first) != this.regionOf(second) || second == first) {
            second = this.randomCell();
        }
        this.downgradeRange(first, first + 1);
        this.downgradeRange(second, second + 1);
        repaint();
        serviceRepaints();
        final int[] list = {first, second};
        this.midlet.showNews("火灾报道", "大火毁灭此地\n区:", list, BoardCanvas.currentPlayer != 0);
    }

    /**
     * Random cell in 0..28 that is not an event, park, card or jail cell, found by rerolling until
     * an allowed index comes up.
     */
    private int randomCell() {
        int idx;
        for (idx = this.randomInt(28); idx == 3 || idx == 6 || idx == 9 || idx == 14 || idx == 17
                || idx == 21 || idx == 24; idx = this.randomInt(28)) {
        }
        return idx;
    }

    /**
     * Band of a cell: 0..2 is band 0, 3..5 band 1, 6..8 band 2, 9..13 band 3, 14..16 band 4,
     * 17..20 band 5, 21..23 band 6, 24..28 band 7, and 29 band 8.
     */
    private int regionOf(final int index) {
        return (index < 3) ? 0 : ((index < 6) ? 1 : ((index < 9) ? 2 : ((index < 14) ? 3 : ((index < 17) ? 4
                : ((index < 21) ? 5 : ((index < 24) ? 6 : ((index < 29) ? 7 : 8)))))));
    }

    /**
     * Passing 10 draws a random kind 0..7 instead. The card fills the first empty slot. With a
     * full hand, shiftCardIn drops slot 0 and appends the new card at the end.
     */
    private void giveCard(int card) {
        if (card == 10) {
            card = this.randomInt(7);
        }
        for (int i = 0; i < 5; ++i) {
            if (BoardCanvas.handCards[BoardCanvas.currentPlayer][i] == 16) {
                BoardCanvas.handCards[BoardCanvas.currentPlayer][i] = card;
                this.midlet.showCardGained(card, BoardCanvas.currentPlayer != 0);
                return;
            }
        }
        this.shiftCardIn(card);
    }

    /**
     * Moves slots 1..4 down one, discarding slot 0, and puts the card in slot 4. A full hand
     * therefore keeps its five newest cards, oldest first.
     */
    private void shiftCardIn(final int card) {
        for (int i = 0; i < 4; ++i) {
            BoardCanvas.handCards[BoardCanvas.currentPlayer][i] = BoardCanvas.handCards[BoardCanvas.currentPlayer][i + 1];
        }
        BoardCanvas.handCards[BoardCanvas.currentPlayer][4] = card;
        this.midlet.showCardGained(card, BoardCanvas.currentPlayer != 0);
    }

    /**
     * Removes one card of kind from the current seat's hand, then applies its effect. 0 steals a
     * card; 1 halves both other seats' cash and collects it; 2 takes over the cell stood on; 4 and
     * 5 cause disasters of kind 5 and 11; 6 puts another seat to sleep; 7 makes a roll that pays
     * instead of moving. Kind 3 has no case here, because handleJail uses it.
     */
    public void playCard(final int kind) {
        this.discardCard(BoardCanvas.currentPlayer, kind);
        switch (kind) {
            case 0: {
                final int stolen = this.stealCard();
                if (stolen == -1) {
                    this.midlet.showCardEffect("\u65E0\u4EFB\u4F55\u7684\u5361\u7247\u53EF\u4EE5\u62A2\u593A.",
                            BoardCanvas.currentPlayer != 0);
                    break;
                }
                this.giveCard(stolen);
                break;
            }
            case 1: {
                // Example: with the others at 3000 and 1000, they keep 1500 and 500, and the
                // player gains 2000.
                int total = 0;
                for (int i = 0; i < 3; ++i) {
                    if (i != BoardCanvas.currentPlayer) {
                        BoardCanvas.cash[i] /= 2;
                        total += BoardCanvas.cash[i];
                    }
                }
                BoardCanvas.cash[BoardCanvas.currentPlayer] += total;
                this.midlet.showCardEffect("\u83B7\u5F97 \u7F8E\u91D1$" + total,
                        BoardCanvas.currentPlayer != 0);
                break;
            }
            case 2: {
                if (!this.isUnownedOrOwnedByCurrent()) {
                    this.takeOverProperty();
                    break;
                }
                this.midlet.showCardEffect("\u60A8\u4E0D\u80FD\u5728\u8FD9\u4F7F\u7528\u5361\u7247.",
                        BoardCanvas.currentPlayer != 0);
                break;
            }
            case 4: {
                this.triggerDisaster(5);
                break;
            }
            case 5: {
                this.triggerDisaster(11);
                break;
            }
            case 6: {
                int idx;
                // randomInt(2) gives 0..2. The loop rerolls until it hits another seat whose
                // character is not bankrupt. That seat gets three more sleep turns and loses any
                // jail turns.
                for (idx = this.randomInt(2); idx == BoardCanvas.currentPlayer
                        || this.bankrupt[BoardCanvas.playerColors[idx]]; idx = this.randomInt(2)) {
                }
                BoardCanvas.sleepTurns[idx] += 3;
                BoardCanvas.jailTurns[idx] = 0;
                this.midlet.showCardEffect("\u73A9\u5BB6\u4E0D\u80FD\u79FB\u52A8\u4E09\u56DE\u5408.",
                        BoardCanvas.currentPlayer != 0);
                break;
            }
            // rollMoves false makes run skip movement for this roll and pay out instead.
            case 7: {
                this.rollMoves = false;
                this.rollDice(this.randomInt(5) + 1 + 5);
                break;
            }
        }
    }

    /**
     * Keeps the cell's level but moves it into the current seat's band: first reduce it to the
     * digit, then scale by 10 for seat 1 or 100 for seat 2. Case 2 falls through into case 1, so
     * seat 2 multiplies twice; level 30 taken by seat 2 becomes 3 and then 300.
     */
    private void takeOverProperty() {
        while (BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] > 9) {
            BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] /= 10;
        }
        switch (BoardCanvas.currentPlayer) {
            case 2: {
                BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] *= 10;
            }
            case 1: {
                BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] *= 10;
                break;
            }
        }
        this.midlet.showCardEffect("\u6B64\u5730\u533A\u76EE\u524D\u4E3A\u60A8\u6240\u6709.",
                BoardCanvas.currentPlayer != 0);
    }

    /**
     * Returns -1 unless some other seat holds a card, judged by slot 0 because hands are packed.
     * Otherwise it rerolls a victim among the other seats and a slot 0..4 until it finds a card.
     * It then removes one card of that kind from the victim and returns the kind, which playCard
     * gives to the current seat.
     */
    private int stealCard() {
        if ((BoardCanvas.currentPlayer != 0 || BoardCanvas.handCards[1][0] != 16 || BoardCanvas.handCards[2][0] != 16)
                && (BoardCanvas.currentPlayer != 1 || BoardCanvas.handCards[0][0] != 16 || BoardCanvas.handCards[2][0] != 16)
                && (BoardCanvas.currentPlayer != 2 || BoardCanvas.handCards[0][0] != 16
                || BoardCanvas.handCards[1][0] != 16)) {
            int card = 16;
            int victim = 0;
            while (card == 16) {
                victim = this.randomInt(2);
                while (victim == BoardCanvas.currentPlayer) {
                    victim = this.randomInt(2);
                }
                card = BoardCanvas.handCards[victim][this.randomInt(4)];
            }
            this.discardCard(victim, card);
            return card;
        }
        return -1;
    }

    /**
     * Landing on cell 14: holding card 3 cancels the stay and uses the card up; otherwise three
     * jail turns are added. The midlet is told which of the two happened.
     */
    private void handleJail() {
        boolean hasPass = false;
        for (int i = 0; i < BoardCanvas.handCards[BoardCanvas.currentPlayer].length; ++i) {
            if (BoardCanvas.handCards[BoardCanvas.currentPlayer][i] == 3) {
                hasPass = true;
                break;
            }
        }
        if (hasPass) {
            BoardCanvas.jailTurns[BoardCanvas.currentPlayer] = 0;
            this.discardCard(BoardCanvas.currentPlayer, 3);
        } else {
            BoardCanvas.jailTurns[BoardCanvas.currentPlayer] += 3;
        }
        this.midlet.showJailMessage(hasPass);
    }

    /**
     * Puts every seat on start cell 29 with 4500 cash and no jail turns, sleep turns or cards. It
     * also clears cells 0..28 and returns to play state. diceFace 6 keeps the die hidden until the
     * first roll.
     */
    public void resetGame() {
        BoardCanvas.currentPlayer = 0;
        this.midlet.roundMusic = this.midlet.loadSoundSetting();
        this.statusCode = 0;
        for (int i = 0; i < 3; ++i) {
            BoardCanvas.positions[i] = 29;
            BoardCanvas.cash[i] = 4500;
            BoardCanvas.jailTurns[i] = 0;
            BoardCanvas.sleepTurns[i] = 0;
        }
        for (int j = 0; j < 29; ++j) {
            BoardCanvas.propertyLevels[j] = 0;
        }
        actionIndex = 0;
        for (int k = 0; k < 3; ++k) {
            for (int m = 0; m < 5; ++m) {
                BoardCanvas.handCards[k][m] = 16;
            }
        }
        BoardCanvas.gameState = 0;
        BoardCanvas.roundCount = 0;
        BoardCanvas.diceFace = 6;
    }

    /**
     * Gives seat 0 the chosen character and seats 1 and 2 the other two, rerolling randomInt(2)
     * until all three differ. With color 1, seat 1 ends up as 0 or 2 and seat 2 takes the one
     * left.
     */
    public void assignColors(final int color) {
        BoardCanvas.playerColors[0] = color;
        int second = this.randomInt(2);
        int third = this.randomInt(2);
        while (second == color) {
            second = this.randomInt(2);
        }
        BoardCanvas.playerColors[1] = second;
        while (third == color || third == second) {
            third = this.randomInt(2);
        }
        BoardCanvas.playerColors[2] = third;
        repaint();
    }

    /**
     * The remainder of nextInt by t + 1 lies in -t..t, and abs folds it into 0..t; t = 5 gives
     * 0..5. A new Random is created for every call.
     */
    private int randomInt(final int t) {
        return Math.abs(new Random().nextInt() % (t + 1));
    }

    /**
     * Plays a turn without key input. If the seat holds a card that findPlayableCard accepts, the
     * card button is highlighted briefly and the midlet is asked to use that slot. Otherwise the
     * seat rolls 6..11, just as the roll button does.
     */
    void tryPlayCard() {
        final int usable = this.findPlayableCard();
        if (BoardCanvas.handCards[BoardCanvas.currentPlayer][0] == 16 || usable == -1) {
            this.rollDice(this.randomInt(5) + 1 + 5);
            return;
        }
        actionIndex = 1;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(80);
        } catch (Exception ex) {
        }
        this.midlet.useCard(usable);
    }

    /**
     * Returns the slot of the first card worth playing automatically: kinds 0, 1, 4, 5, 6 and 7
     * always, and kind 2 only when standing on another seat's cell. Kind 3 is never chosen. Only
     * the counted non-empty slots are scanned, which works because hands are packed.
     */
    private int findPlayableCard() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            if (BoardCanvas.handCards[BoardCanvas.currentPlayer][i] != 16) {
                ++count;
            }
        }
        for (int i = 0; i < count; ++i) {
            switch (BoardCanvas.handCards[BoardCanvas.currentPlayer][i]) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7: {
                    return i;
                }
                case 2: {
                    if (!this.isUnownedOrOwnedByCurrent()) {
                        return i;
                    }
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * True for an unowned cell or a cell in the current seat's band. For example, seat 1 on level
     * 20 gets true, and on level 3 false.
     */
    private boolean isUnownedOrOwnedByCurrent() {
        return BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] == 0
                || BoardCanvas.currentPlayer == ((BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] < 10) ? 0
                : ((BoardCanvas.propertyLevels[BoardCanvas.positions[BoardCanvas.currentPlayer]] < 100) ? 1
                : 2));
    }

    /**
     * Stops the sound, the timer and the roll loop, then switches to an end screen. way 1 gives
     * state 2 and computes rank from seat 0's character and roundCount; any other way gives state
     * 3. The end screen is painted before the rank is computed.
     */
    private void endGame(final int way) {
        RichmanTaiwanMIDlet.soundPlayer.stop();
        if (this.eventTimer != null) {
            this.eventTimer.cancel();
        }
        if (this.gameThread != null) {
            this.gameThread = null;
        }
        if (way == 1) {
            BoardCanvas.gameState = 2;
            repaint();
            serviceRepaints();
            this.rank = this.midlet.computeScore(BoardCanvas.playerColors[0], BoardCanvas.roundCount);
        } else {
            BoardCanvas.gameState = 3;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Fills the images vector in a fixed order: 0 and 1 are 43 by 16 strips cut from the portrait
     * sheet, 2 to 7 are the dice faces 1 to 6, and 8 to 25 are the eighteen numbered board images.
     * Any load failure prints a message and ends the game through the midlet.
     */
    private void loadImages() {
        this.images = new Vector();
        try {
            this.boardImage = Image.createImage("/richmant02.png");
            this.panelImage = Image.createImage("/06.png");
            this.tileImage = Image.createImage("/tile.png");
            BoardCanvas.speakerImages[0] = Image.createImage("/speaker0.png");
            BoardCanvas.speakerImages[1] = Image.createImage("/speaker1.png");
            final Image portraits = Image.createImage("/richmant05.png");
            for (int i = 0; i < 2; ++i) {
                // Each strip draws the sheet shifted up by i * 16 into a 43 by 16 image, so strip
                // i shows rows 16i to 16i + 15.
                final Image img = Image.createImage(43, 16);
                img.getGraphics().drawImage(portraits, 0, -i * 16, Graphics.LEFT | Graphics.TOP);
                this.images.addElement(img);
            }
            for (int i = 1; i < 7; ++i) {
                this.images.addElement(Image.createImage("/dice" + i + ".png"));
            }
            for (int i = 0; i < 8; ++i) {
                if (BoardCanvas.cardImages[i] == null) {
                    BoardCanvas.cardImages[i] = Image.createImage("/card0" + (i + 1) + ".png");
                }
            }
            BoardCanvas.infoImage = Image.createImage("/info.png");
            for (int i = 1; i < 19; ++i) {
                if (i < 10) {
                    this.images.addElement(Image.createImage("/richman0" + i + ".png"));
                } else {
                    this.images.addElement(Image.createImage("/richman" + i + ".png"));
                }
            }
        } catch (Exception ex) {
            System.out.println("map error");
            RichmanTaiwanMIDlet.exitGame();
        }
        System.gc();
    }

    /**
     * Keeps a single record in the RichMan store: the first save adds it and later saves overwrite
     * record 1. Any failure is ignored.
     */
    public void saveGame() {
        try {
            final RecordStore rs = RecordStore.openRecordStore("RichMan", true);
            final byte[] savebyte = this.buildSaveData();
            if (rs.getNumRecords() != 1) {
                rs.addRecord(savebyte, 0, savebyte.length);
            } else {
                rs.setRecord(1, savebyte, 0, savebyte.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void exitGame() {
        this.releaseResources();
        RichmanTaiwanMIDlet.soundPlayer.stop();
        this.midlet.returnToMenu();
    }

    /**
     * Cancels and drops the timer, stops the roll loop and drops the images and tables. paint and
     * the rules read prices, cellCoords and eventMessages, so the canvas cannot be painted or
     * played after this call.
     */
    public void releaseResources() {
        if (this.eventTimer != null) {
            this.eventTimer.cancel();
            this.eventTimer = null;
        }
        if (this.gameThread != null) {
            this.gameThread = null;
        }
        this.images.removeAllElements();
        this.boardImage = null;
        this.tileImage = null;
        this.panelImage = null;
        this.eventMessages = null;
        this.cellCoords = null;
        this.prices = null;
    }

    /**
     * Returns 0 when no save can be read, 1 when the saved game is already decided, and 2 after
     * restoring and starting a turn at seat 0 through nextTurn(true). Opening with
     * createIfNecessary false throws when the store does not exist, and the catch turns that into
     * 0.
     */
    public int loadGame() {
        try {
            final RecordStore rs = RecordStore.openRecordStore("RichMan", false);
            if (rs == null) {
                return 0;
            }
            try {
                this.restoreState(rs.getRecord(1));
            } finally {
                rs.closeRecordStore();
            }
            if (BoardCanvas.cash[0] < 0 || (BoardCanvas.cash[1] < 0 && BoardCanvas.cash[2] < 0)) {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        this.nextTurn(true);
        return 2;
    }

    /**
     * Writes state as big-endian ints. For each seat it writes position, cash, character, jail
     * turns and a bankrupt flag; then the 15 card slots seat by seat, the 30 cell levels and
     * roundCount. That makes 61 ints, or 244 bytes, in exactly the order restoreState reads. On an
     * error the result is null.
     */
    public byte[] buildSaveData() {
        byte[] savebyte = null;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 3; ++i) {
                out.writeInt(BoardCanvas.positions[i]);
                out.writeInt(BoardCanvas.cash[i]);
                out.writeInt(BoardCanvas.playerColors[i]);
                out.writeInt(BoardCanvas.jailTurns[i]);
                // The flag is looked up by character, matching how bankrupt is indexed.
                if (this.bankrupt[BoardCanvas.playerColors[i]]) {
                    out.writeInt(1);
                } else {
                    out.writeInt(0);
                }
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    out.writeInt(BoardCanvas.handCards[i][j]);
                }
            }
            for (int i = 0; i < BoardCanvas.propertyLevels.length; ++i) {
                out.writeInt(BoardCanvas.propertyLevels[i]);
            }
            out.writeInt(BoardCanvas.roundCount);
            savebyte = bytes.toByteArray();
            bytes.close();
            out.close();
        } catch (Exception ex) {
        }
        return savebyte;
    }

    /**
     * Reads the layout from buildSaveData in the same order. Each bankrupt flag is stored under
     * the character just read for that seat, so character must come before the flag. A short
     * record stops at the failing read, leaving earlier fields restored and the rest unchanged.
     */
    public void restoreState(final byte[] data) {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < 3; ++i) {
                BoardCanvas.positions[i] = dis.readInt();
                BoardCanvas.cash[i] = dis.readInt();
                BoardCanvas.playerColors[i] = dis.readInt();
                BoardCanvas.jailTurns[i] = dis.readInt();
                final int lost = dis.readInt();
                if (lost == 1) {
                    this.bankrupt[BoardCanvas.playerColors[i]] = true;
                } else {
                    this.bankrupt[BoardCanvas.playerColors[i]] = false;
                }
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    BoardCanvas.handCards[i][j] = dis.readInt();
                }
            }
            for (int i = 0; i < BoardCanvas.propertyLevels.length; ++i) {
                BoardCanvas.propertyLevels[i] = dis.readInt();
            }
            BoardCanvas.roundCount = dis.readInt();
            bais.close();
            dis.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Handles Command.OK the same way as FIRE in keyPressee, behind the same input gate.
     */
    public void commandAction(final Command c, final Displayable d) {
        if (BoardCanvas.gameState != 1 && (BoardCanvas.currentPlayer != 0 || this.rolledThisTurn)) {
            return;
        }
        if (c.getCommandType() == Command.OK) {
            if (BoardCanvas.gameState != 1) {
                if (BoardCanvas.actionIndex == 0) {
                    this.rollDice(this.randomInt(5) + 1 + 5);
                    this.rolledThisTurn = true;
                } else if (BoardCanvas.actionIndex == 1) {
                    if (BoardCanvas.handCards[BoardCanvas.currentPlayer][0] == 16) {
                        this.midlet.showNoCardMessage();
                    } else {
                        this.midlet.showCardMenu(0);
                    }
                } else if (BoardCanvas.actionIndex == 2) {
                    // Unlike the FIRE path, the OK command on button 2 always opens the main menu
                    // page.
                    BoardCanvas.gameState = 1;
                    this.menuLevel = 1;
                }
            } else if (BoardCanvas.gameState == 1) {
                if (this.menuLevel == 1) {
                    if (this.menuCursor == 0) {
                        this.menuLevel = 0;
                        BoardCanvas.gameState = 0;
                    } else if (this.menuCursor == 1) {
                        this.midlet.showHelp(false);
                        this.menuLevel = 0;
                        BoardCanvas.gameState = 0;
                    } else if (this.menuCursor == 2) {
                        this.menuLevel = 2;
                        if (RichmanTaiwanMIDlet.soundOn) {
                            this.optionCursor = 0;
                        } else {
                            this.optionCursor = 1;
                        }
                    } else if (this.menuCursor == 3) {
                        this.saveGame();
                        if (BoardCanvas.selectCommand != null) {
                            this.removeCommand(BoardCanvas.selectCommand);
                        }
                        if (BoardCanvas.backCommand != null) {
                            this.removeCommand(BoardCanvas.backCommand);
                        }
                        this.exitGame();
                        repaint();
                        serviceRepaints();
                    }
                } else if (this.menuLevel == 2) {
                    if (this.optionCursor == 0) {
                        RichmanTaiwanMIDlet.soundOn = true;
                        RichmanTaiwanMIDlet.soundPlayer.play("/sound/02-bgm.mid", -1);
                        this.midlet.saveSoundSetting(1);
                    } else {
                        RichmanTaiwanMIDlet.soundOn = false;
                        RichmanTaiwanMIDlet.soundPlayer.stop();
                        this.midlet.saveSoundSetting(0);
                    }
                    this.menuLevel = 0;
                    BoardCanvas.gameState = 0;
                }
            }
        }
        // Back (Command.BACK) works only while the menu opened from action 2 is showing.
        // It returns from the sound page to the main menu, or from the main menu to the game.
        if (c.getCommandType() == Command.BACK && BoardCanvas.gameState == 1 && BoardCanvas.actionIndex == 2) {
            if (this.menuLevel == 1) {
                BoardCanvas.gameState = 0;
                this.menuLevel = 0;
            } else if (this.menuLevel == 2) {
                this.menuLevel = 1;
            }
        }
        repaint();
        serviceRepaints();
    }
}
