/*
 * Plays cards through the card list and directly through useCard, then checks each card's effect
 * on the static hands, cash, positions and cell levels. A hand has five slots packed at the front,
 * with 16 marking an empty slot. Cards are numbered as in the midlet's cardNames, so the name in a
 * dialog tells which card arrived.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class CardsTest extends GameHarness {

    /**
     * Puts cards[i] in slot i and 16 in every other slot, so the hand stays packed as showCardMenu
     * expects.
     */
    static void hand(int player, int... cards) {
        for (int i = 0; i < 5; i++) {
            BoardCanvas.handCards[player][i] = (i < cards.length) ? cards[i] : 16;
        }
    }

    /**
     * Action 1 opens the card list only when the hand holds a card; an empty hand shows a message
     * instead.
     */
    static List cardMenu(BoardCanvas board) throws Exception {
        BoardCanvas.actionIndex = 1;
        key(board, Canvas.FIRE);
        return shown(List.class);
    }

    /**
     * The list is IMPLICIT, so a choice arrives as SELECT_COMMAND, and calling commandAction
     * directly sends the same event.
     */
    static void choose(List list, int slot) {
        list.setSelectedIndex(slot, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    @Test
    public void cardMenuListsTheHandAndPlaysTheChosenCard() throws Exception {
        BoardCanvas board = newGame();
        // Slot 0 holds card 5, named 天使卡, and the list leaves out the three empty slots.
        hand(0, 5, 6);
        List list = cardMenu(board);
        assertEquals(2, list.size());
        assertEquals("天使卡", list.getString(0));
        assertNotNull(list.getImage(1));
        press(list, "返回");
        waitFor(() -> display.getCurrent() == board);

        // Playing slot 1, card 6, removes it and packs the hand. Its effect dialog keeps the turn
        // with the human, who then rolls as player 0.
        choose(cardMenu(board), 1);
        Alert effect = shown(Alert.class);
        assertEquals("玩家不能移动三回合.", effect.getString());
        assertArrayEquals(new int[] { 5, 16, 16, 16, 16 }, BoardCanvas.handCards[0]);
        press(effect, "确定");
        waitFor(() -> display.getCurrent() == board);
        BoardCanvas.actionIndex = 0;
        key(board, Canvas.FIRE);
        shown(Alert.class);
        assertEquals(0, BoardCanvas.currentPlayer);
    }

    @Test
    public void emptyHandShowsAMessageAndReturnsToTheBoard() throws Exception {
        BoardCanvas board = newGame();
        // The no-card message uses step -1, so closing it schedules nothing. After 600 ms, longer
        // than the 300 ms step delay, the human still has the move.
        hand(0);
        BoardCanvas.actionIndex = 1;
        key(board, Canvas.FIRE);
        Alert message = shown(Alert.class);
        assertEquals("您没有卡片", message.getString());
        press(message, "确定");
        waitFor(() -> display.getCurrent() == board);
        Thread.sleep(600);
        assertEquals(0, BoardCanvas.currentPlayer);
    }

    @Test
    public void computerPlayerPlaysItsCardsKeepsType3AndRolls() throws Exception {
        BoardCanvas board = newGame();
        // Player 1 plays card 1, taking half of the human's 4500, and keeps card 3. The round then
        // ends with the human to move.
        hand(1, 1, 3);
        BoardCanvas.positions[0] = 5;
        board.rollDice(5 + 1);
        waitFor(() -> BoardCanvas.roundCount == 2 && display.getCurrent() == board);
        assertEquals(2250, BoardCanvas.cash[0]);
        assertArrayEquals(new int[] { 3, 16, 16, 16, 16 }, BoardCanvas.handCards[1]);
        assertEquals(0, BoardCanvas.currentPlayer);
    }

    @Test
    public void card7PaysTheRollInsteadOfMovingThenTheTurnPasses() throws Exception {
        BoardCanvas board = newGame();
        // Card 7 rolls without moving: the human stays on 29 and gains 100 * (diceFace + 1). Its
        // bonus dialog uses step 0, so closing it passes the turn.
        hand(0, 7);
        choose(cardMenu(board), 0);
        waitFor(() -> display.getCurrent() == board);
        Alert bonus = shown(Alert.class);
        int amount = Integer.parseInt(bonus.getString().substring("获得美金$".length()));
        assertEquals(4500 + amount, BoardCanvas.cash[0]);
        assertEquals(100 * (BoardCanvas.diceFace + 1), amount);
        assertEquals(29, BoardCanvas.positions[0]);
        press(bonus, "确定");
        waitFor(() -> BoardCanvas.currentPlayer != 0);
    }

    @Test
    public void handStaysPackedAndAFullHandDropsItsOldestCard() throws Exception {
        BoardCanvas board = newGame();
        // Using slot 1 removes card 3 and moves card 7 forward to fill the gap.
        hand(0, 2, 3, 7);
        midlet.useCard(1);
        assertArrayEquals(new int[] { 2, 7, 16, 16, 16 }, BoardCanvas.handCards[0]);

        // With five cards in hand, the card gained on cell 9 drops slot 0 and takes the last slot.
        hand(0, 0, 1, 2, 4, 5);
        BoardCanvas.positions[0] = 8;
        String gained = land(board, 1).getString();
        int card = BoardCanvas.handCards[0][4];
        assertEquals("获得" + new String[] { "抢夺卡", "均富卡", "强占卡", "免狱卡", "怪兽卡", "天使卡", "冬眠卡", "财神骰" }[card], gained);
        assertArrayEquals(new int[] { 1, 2, 4, 5, card }, BoardCanvas.handCards[0]);
    }

    @Test
    public void stealingTakesAnOpponentsCardOrNothing() throws Exception {
        newGame();
        // Neither opponent holds a card, so the steal finds nothing, but the card used is still
        // spent.
        hand(0, 0, 0);
        midlet.useCard(0);
        assertEquals("无任何的卡片可以抢夺.", shown(Alert.class).getString());
        assertArrayEquals(new int[] { 0, 16, 16, 16, 16 }, BoardCanvas.handCards[0]);

        // Player 2's only card, 6, moves to the human's hand and empties player 2's slot.
        hand(2, 6);
        midlet.useCard(0);
        assertEquals("获得冬眠卡", shown(Alert.class).getString());
        assertArrayEquals(new int[] { 6, 16, 16, 16, 16 }, BoardCanvas.handCards[0]);
        assertEquals(16, BoardCanvas.handCards[2][0]);
    }

    @Test
    public void card1TakesHalfOfEachOpponentsCash() throws Exception {
        newGame();
        hand(0, 1);
        // Each opponent keeps half, rounded down: 2250 of 4500 and 1500 of 3001. The human gains
        // 2250 + 1500 = 3750.
        BoardCanvas.cash[2] = 3001;
        midlet.useCard(0);
        assertEquals("获得 美金$3750", shown(Alert.class).getString());
        assertArrayEquals(new int[] { 4500 + 3750, 2250, 1500 }, BoardCanvas.cash);
    }

    @Test
    public void card2TakesOverOnlyAnOpponentsCell() throws Exception {
        newGame();
        hand(0, 2, 2);
        // On the human's own level-2 cell the card is refused. On player 1's cell at 30 it stays
        // level 3 but changes to the human's unit, and player 2 would turn it into 300.
        BoardCanvas.positions[0] = 10;
        BoardCanvas.propertyLevels[10] = 2;
        midlet.useCard(0);
        assertEquals("您不能在这使用卡片.", shown(Alert.class).getString());
        assertEquals(2, BoardCanvas.propertyLevels[10]);

        BoardCanvas.propertyLevels[10] = 30;
        midlet.useCard(0);
        assertEquals(3, BoardCanvas.propertyLevels[10]);

        BoardCanvas.currentPlayer = 2;
        BoardCanvas.positions[2] = 10;
        hand(2, 2);
        midlet.useCard(0);
        assertEquals(300, BoardCanvas.propertyLevels[10]);
    }

    @Test
    public void card5RaisesEachOwnersCellsInAStretchOneLevel() throws Exception {
        newGame();
        BoardCanvas.currentPlayer = 2;
        hand(2, 5);
        // Every cell 0..28 is set to player 2's level 2. The news lists the raised cells after the
        // colon, and exactly those cells reach 300.
        for (int i = 0; i < 29; i++) {
            BoardCanvas.propertyLevels[i] = 200;
        }
        midlet.useCard(0);
        String news = shown(Alert.class).getString();
        String[] cells = news.substring(news.indexOf(':') + 2).trim().split(" ");
        int raised = 0;
        for (int i = 0; i < 29; i++) {
            raised += (BoardCanvas.propertyLevels[i] == 300) ? 1 : 0;
        }
        assertEquals(cells.length, raised);
        for (int i = 0; i < cells.length; i++) {
            assertEquals(300, BoardCanvas.propertyLevels[Integer.parseInt(cells[i])]);
        }
    }
}
