/*
 * Runs start-up and the title menu as one state machine held in state: splash screens (-1 to 1),
 * the title picture (2), the main menu (3), character selection (4), a loading box (6) and sound
 * settings (11). paint draws whatever state holds, while keyPressee and commandAction change state
 * and selectedIndex and call into the midlet to start a game, show records or help, exit, or play
 * and save the sound setting. When built with a timer, a DelayedAction for this canvas is
 * scheduled every 2 s, and advanceState is the step that stops at state 2; painting state 2
 * cancels the timer. needsRedraw tells a menu paint to draw the background picture again before
 * the boxes.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleCanvas extends CanvasPlus implements CommandListener {
    private final RichmanTaiwanMIDlet midlet;
    /**
     * Exists only when built with withTimer; cancelled and cleared when state 2 is painted.
     */
    private Timer timer = null;
    /**
     * Background picture for states 2 to 11. It is set to null whenever the menu hands over to
     * another screen or to loading, so it must not be needed by any paint after that.
     */
    private Image image = null;
    private int w;
    private int h;
    private int cx;
    private int cy;
    private String[] menuItems = { "新游戏", "继续游戏", "最高记录", "说明", "声音设定", "结束游戏" };
    /**
     * Top edges of the six main-menu boxes, one for each menuItems entry, in the same order. They
     * are 25 px apart and each box is menuItemHeight = 20 high, which leaves a 5 px gap.
     */
    private int[] menuY = { 20, 45, 70, 95, 120, 145 };
    private int menuX;
    private int menuItemWidth;
    private int menuItemHeight;
    private String[] characterItems = { "孙小美", "阿土伯", "钱夫人", "返回" };
    private String[] soundOptions = { "开启", "关闭" };
    /**
     * Top edges of the four character-select boxes, one for each characterItems entry.
     */
    private int[] characterY = { 50, 75, 100, 125 };
    private int characterX;
    private int characterWidth;
    private int characterHeight;
    /**
     * True when the next menu paint must draw the background first. States 3, 4 and 11 clear it
     * after one paint, so later repaints draw only the boxes over what is already on screen.
     */
    public boolean needsRedraw = true;
    private Command startCommand;
    private Command selectCommand;
    private Command backCommand;
    private Font smallFont;
    private Font largeFont;
    // -1..1 splash screens, 2 title, 3 main menu, 4 character select, 6 loading, 11 sound settings
    public int state = -1;
    /**
     * Highlighted row of the current menu. Entering the main menu or sound settings resets it to
     * 0; entering character select from main item 0 keeps it at 0.
     */
    public int selectedIndex = 0;
    /**
     * Set once a character is chosen; after that keyPressee ignores every key, but commandAction
     * does not check it.
     */
    private boolean loading = false;

    public TitleCanvas(RichmanTaiwanMIDlet midlet, Image image, boolean withTimer) {
        this.midlet = midlet;
        this.w = getWidth();
        this.h = getHeight();
        this.cx = this.w / 2;
        this.cy = this.h / 2;
        // Menu boxes are 74 px wide at x = 51, so 51 + 74 + 51 = 176 centres them on a 176 px
        // layout; the character boxes do the same with 57 + 62 + 57.
        this.menuX = 51;
        this.menuItemWidth = 74;
        this.menuItemHeight = 20;
        this.characterX = 57;
        this.characterWidth = 62;
        this.characterHeight = 20;
        // With a timer the canvas starts at splash state -1 and the first tick comes after 2 s;
        // without one it opens straight on the main menu, and since needsRedraw starts true, the
        // first paint adds the menu commands.
        if (withTimer) {
            this.timer = new Timer();
            this.timer.schedule(new DelayedAction(this), 2000L, 2000L);
        } else {
            state = 3;
        }
        this.image = image;
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * Increments state unless it is already 2, so three calls from -1 reach the title picture and
     * further calls only repaint. Being synchronized, it and keyPressee never change state at the
     * same time.
     */
    public synchronized void advanceState() {
        if (state != 2) {
            state++;
        }
        repaint();
    }

    /**
     * Returns null instead of throwing when the resource cannot be loaded; the splash states call
     * it on every repaint.
     */
    private Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        if (state == -1) {
            g.drawImage(loadImage("/softstar.png"), cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0x000000);
            g.drawString("按任意键进入", cx, 182, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (state == 0) {
            g.fillRect(0, 0, w, h);
            g.drawImage(loadImage("/joypark-s.png"), cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0x000000);
            g.drawString("按任意键进入", cx, 182, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (state == 1) {
            g.fillRect(0, 0, w, h);
            g.setColor(0x000000);
            g.drawString("示例游戏公司", cx, 45, Graphics.HCENTER | Graphics.TOP);
            g.drawString("授权", cx, 70, Graphics.HCENTER | Graphics.TOP);
            g.drawString("www.publisher.example", cx, 110, Graphics.HCENTER | Graphics.TOP);
            g.drawString("示例发行商代理发行", cx, 140, Graphics.HCENTER | Graphics.TOP);
            g.drawString("按任意键进入", cx, 182, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (state == 2) {
            // The start command is created on the first paint of state 2; the OK handler in
            // commandAction removes it and sets it to null, so coming back to state 2 creates a
            // new one.
            if (startCommand == null) {
                startCommand = new Command("开始", Command.OK, 1);
                addCommand(startCommand);
                setCommandListener(this);
            }
            midlet.currentScreen = 0;
            // Title music is requested on every paint of state 2; SoundPlayer.play returns early
            // while the player is still started, so repeated paints do not restart the track.
            // Muting then follows soundOn either way.
            if (RichmanTaiwanMIDlet.soundOn) {
                midlet.soundPlayer.play("/sound/01-title.mid", -1);
            }
            if (RichmanTaiwanMIDlet.soundOn) {
                midlet.soundPlayer.setMuted(false);
            } else {
                midlet.soundPlayer.setMuted(true);
            }
            g.drawImage(image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            // Reaching the title picture ends the splash timer.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } else if (state == 3) {
            // Background and commands are handled only on the first paint after needsRedraw is
            // set; existing command objects are reused.
            if (needsRedraw) {
                g.drawImage(this.image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                if (selectCommand == null) {
                    selectCommand = new Command("选择", Command.OK, 1);
                }
                addCommand(selectCommand);
                if (backCommand == null) {
                    backCommand = new Command("返回", Command.BACK, 1);
                }
                addCommand(backCommand);
                setCommandListener(this);
            }
            needsRedraw = false;
            g.setFont(smallFont);
            // Each box is drawn at menuY[i]. The selected box is filled blue and the others black,
            // with a yellow border and a white label centred as (176 - width) / 2.
            for (byte i = 0; i < menuItems.length; i++) {
                if (selectedIndex == i) {
                    g.setColor(0x0000FF);
                } else {
                    g.setColor(0x000000);
                }
                g.fillRect(menuX, menuY[i], menuItemWidth, menuItemHeight);
                g.setColor(0xFFFF00);
                g.drawRect(menuX, menuY[i], menuItemWidth, menuItemHeight);
                g.setColor(0xFFFFFF);
                g.drawString(menuItems[i], (176 - smallFont.stringWidth(menuItems[i])) / 2, menuY[i],
                        Graphics.LEFT | Graphics.TOP);
            }
        } else if (state == 4) {
            if (needsRedraw) {
                g.drawImage(this.image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            }
            needsRedraw = false;
            g.setFont(smallFont);
            for (byte i = 0; i < characterItems.length; i++) {
                if (selectedIndex == i) {
                    g.setColor(0x0000FF);
                } else {
                    g.setColor(0x000000);
                }
                g.fillRect(characterX, characterY[i], characterWidth, characterHeight);
                g.setColor(0xFFFF01);
                g.drawRect(characterX, characterY[i], characterWidth, characterHeight);
                g.setColor(0xFFFFFF);
                g.drawString(characterItems[i], (176 - smallFont.stringWidth(characterItems[i])) / 2, characterY[i],
                        Graphics.LEFT | Graphics.TOP);
            }
        } else if (state == 6) {
            g.drawImage(this.image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            g.setFont(smallFont);
            g.setColor(0x000000);
            // Loading box 66 x 20 at (55, 90), also centred on 176 px (55 + 66 + 55).
            g.fillRect(55, 90, 66, 20);
            g.setColor(0xFFFF01);
            g.drawRect(55, 90, 66, 20);
            g.setColor(0xFFFFFF);
            g.drawString("请稍候...", (176 - smallFont.stringWidth("请稍候...")) / 2, 90, Graphics.LEFT | Graphics.TOP);
        } else {
            if (state == 11) {
                if (needsRedraw) {
                    g.drawImage(this.image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                }
                needsRedraw = false;
                g.setFont(smallFont);
                // The two sound boxes are 30 px apart, at y = 70 + 30 * i, e.g. index 1 gives 100;
                // soundOptions index 0 means on and 1 means off.
                for (byte i = 0; i < 2; i++) {
                    if (selectedIndex == i) {
                        g.setColor(0x0000FF);
                    } else {
                        g.setColor(0x000000);
                    }
                    g.fillRect(menuX, 70 + 30 * i, menuItemWidth, menuItemHeight);
                    g.setColor(0xFFFF01);
                    g.drawRect(menuX, 70 + 30 * i, menuItemWidth, menuItemHeight);
                    g.setColor(0xFFFFFF);
                    g.drawString(soundOptions[i], (176 - smallFont.stringWidth(soundOptions[i])) / 2, 70 + 30 * i,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Any key on a splash screen (-1, 0 or 1) jumps straight to the title picture, skipping any
     * remaining splash. From state 2 onward only UP, DOWN and FIRE matter, and in state 2 itself
     * all three are ignored, so leaving it needs the start command.
     */
    public synchronized void keyPressee(int n) {
        if (loading) {
            return;
        }
        if (state == -1) {
            state = 2;
            repaint();
        } else if (state == 0) {
            state = 2;
            repaint();
        } else if (state == 1) {
            state = 2;
            repaint();
        } else if (state > 0) {
            if (getGameAction(n) == Canvas.UP) {
                if (state == 2) {
                } else if (state == 3) {
                    // The wrap bounds 5, 3 and 1 are fixed to the last index of menuItems,
                    // characterItems and soundOptions. For example, UP on item 0 selects item 5.
                    selectedIndex = (selectedIndex == 0) ? 5 : selectedIndex - 1;
                } else if (state == 4) {
                    selectedIndex = (selectedIndex == 0) ? 3 : selectedIndex - 1;
                } else if (state == 11) {
                    selectedIndex = (selectedIndex == 0) ? 1 : selectedIndex - 1;
                }
                repaint();
                serviceRepaints();
            } else if (getGameAction(n) == Canvas.DOWN) {
                if (state == 2) {
                } else if (state == 3) {
                    // DOWN wraps the other way, from the last index back to 0, e.g. main-menu item
                    // 5 goes to 0.
                    selectedIndex = (selectedIndex == 5) ? 0 : selectedIndex + 1;
                } else if (state == 4) {
                    selectedIndex = (selectedIndex == 3) ? 0 : selectedIndex + 1;
                } else if (state == 11) {
                    selectedIndex = (selectedIndex == 1) ? 0 : selectedIndex + 1;
                }
                repaint();
                serviceRepaints();
            } else if (getGameAction(n) == Canvas.FIRE) {
                if (state == 2) {
                    return;
                }
                // Main menu: 0 opens character select, 1 shows loading and starts game 3, 2 shows
                // records, 3 shows help with fromGame true, 4 opens sound settings, and 5 exits.
                // Item 1 does not set loading, unlike a character pick.
                if (state == 3) {
                    switch (selectedIndex) {
                    case 0:
                        state = 4;
                        needsRedraw = true;
                        repaint();
                        serviceRepaints();
                        break;
                    case 1:
                        // The loading box is painted before startGame runs, and image is cleared
                        // only after that paint; clearing it first would make the state 6 paint
                        // draw a null image.
                        state = 6;
                        repaint();
                        serviceRepaints();
                        image = null;
                        midlet.startGame(3);
                        break;
                    case 2:
                        image = null;
                        midlet.showRecords();
                        break;
                    case 3:
                        image = null;
                        midlet.showHelp(true);
                        break;
                    case 4:
                        state = 11;
                        selectedIndex = 0;
                        needsRedraw = true;
                        repaint();
                        serviceRepaints();
                        break;
                    case 5:
                        RichmanTaiwanMIDlet.exitGame();
                        break;
                    }
                } else if (state == 4) {
                    // Indices 0..2 are the three characters and go to startGame unchanged; index 3
                    // is the back entry and returns to the main menu with item 0 selected.
                    if (selectedIndex < 3) {
                        state = 6;
                        this.loading = true;
                        repaint();
                        serviceRepaints();
                        image = null;
                        midlet.startGame(selectedIndex);
                    } else {
                        state = 3;
                        selectedIndex = 0;
                        needsRedraw = true;
                        repaint();
                        serviceRepaints();
                    }
                } else if (state == 11) {
                    // Choosing on plays and saves 1 only when sound was off, so choosing it again
                    // does nothing; choosing off always stops the player and saves 0. Both lead
                    // back to the main menu.
                    if (selectedIndex == 0) {
                        if (!RichmanTaiwanMIDlet.soundOn) {
                            midlet.soundPlayer.play("/sound/01-title.mid", -1);
                            RichmanTaiwanMIDlet.soundOn = true;
                            midlet.saveSoundSetting(1);
                        }
                    } else if (selectedIndex == 1) {
                        RichmanTaiwanMIDlet.soundOn = false;
                        midlet.soundPlayer.stop();
                        midlet.saveSoundSetting(0);
                    }
                    state = 3;
                    selectedIndex = 0;
                    needsRedraw = true;
                    repaint();
                    serviceRepaints();
                }
            }
        }
    }

    /**
     * Handles the soft commands. In state 2 only OK counts and builds the main-menu commands;
     * elsewhere BACK goes up one level and OK repeats the FIRE handling of keyPressee.
     */
    public void commandAction(Command c, Displayable d) {
        if (state == 2) {
            if (c.getCommandType() == Command.OK) {
                // The start command is swapped for select and back before the state change, so the
                // main menu has its commands at once.
                removeCommand(startCommand);
                startCommand = null;
                selectCommand = new Command("选择", Command.OK, 1);
                addCommand(selectCommand);
                backCommand = new Command("返回", Command.BACK, 1);
                addCommand(backCommand);
                setCommandListener(this);
                this.state = 3;
                selectedIndex = 0;
                needsRedraw = true;
                repaint();
                serviceRepaints();
            }
        } else if (c.getCommandType() == Command.BACK) {
            // Back from the main menu returns to the title picture and removes both menu commands;
            // the next state 2 paint adds a new start command, because startCommand was set to
            // null on OK.
            if (state == 3) {
                state = 2;
                if (selectCommand != null) {
                    removeCommand(selectCommand);
                    selectCommand = null;
                }
                if (backCommand != null) {
                    removeCommand(backCommand);
                    backCommand = null;
                }
            } else if (state == 4 || state == 11) {
                state = 3;
                selectedIndex = 0;
                needsRedraw = true;
            }
            repaint();
            serviceRepaints();
        } else if (c.getCommandType() == Command.OK) {
            // These branches duplicate the FIRE handling in keyPressee, so the two must be changed
            // together to keep keys and commands in step.
            if (state == 3) {
                switch (selectedIndex) {
                case 0:
                    state = 4;
                    needsRedraw = true;
                    repaint();
                    serviceRepaints();
                    break;
                case 1:
                    state = 6;
                    repaint();
                    serviceRepaints();
                    image = null;
                    midlet.startGame(3);
                    break;
                case 2:
                    image = null;
                    midlet.showRecords();
                    break;
                case 3:
                    image = null;
                    midlet.showHelp(true);
                    break;
                case 4:
                    state = 11;
                    selectedIndex = 0;
                    needsRedraw = true;
                    repaint();
                    serviceRepaints();
                    break;
                case 5:
                    RichmanTaiwanMIDlet.exitGame();
                    break;
                }
            } else if (state == 4) {
                if (selectedIndex < 3) {
                    state = 6;
                    this.loading = true;
                    repaint();
                    serviceRepaints();
                    image = null;
                    midlet.startGame(selectedIndex);
                } else {
                    state = 3;
                    selectedIndex = 0;
                    needsRedraw = true;
                    repaint();
                    serviceRepaints();
                }
            } else if (state == 11) {
                if (selectedIndex == 0) {
                    if (!RichmanTaiwanMIDlet.soundOn) {
                        midlet.soundPlayer.play("/sound/01-title.mid", -1);
                        RichmanTaiwanMIDlet.soundOn = true;
                        midlet.saveSoundSetting(1);
                    }
                } else if (selectedIndex == 1) {
                    RichmanTaiwanMIDlet.soundOn = false;
                    midlet.soundPlayer.stop();
                    midlet.saveSoundSetting(0);
                }
                state = 3;
                selectedIndex = 0;
                needsRedraw = true;
                repaint();
                serviceRepaints();
            }
        }
    }
}
