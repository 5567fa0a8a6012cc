/*
 * Drives whole turns of the board through the shared emulated MIDlet and checks the rules against
 * the static state BoardCanvas leaves behind: positions, cash, propertyLevels, jailTurns and the
 * turn counters. Most tests set that state directly and then roll, because land rolls so that the
 * human moves a chosen number of cells. A cell's level also shows its owner by its unit: 1 to 4
 * for the human, tens for player 1 and hundreds for player 2, as the buying test spells out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BoardTest extends GameHarness {

    @Test
    public void newGameLeadsFromTheCharacterChoiceToTheBoardWithItsMusic() throws Exception {
        // Sound is switched on before the menu, so the board's first round starts its music.
        RichmanTaiwanMIDlet.soundOn = true;
        TitleCanvas title = mainMenu();
        // FIRE on the first item opens state 4, and BACK returns to the menu in state 3.
        key(title, Canvas.FIRE);
        assertEquals(4, title.state);
        press(title, "返回");
        assertEquals(3, title.state);
        // The second pass starts a new game, moves down one character and picks it, so the human
        // gets colour 1, 阿土伯 in the midlet's names.
        key(title, Canvas.FIRE);
        key(title, Canvas.DOWN);
        key(title, Canvas.FIRE);
        assertEquals(6, title.state);
        // The board replaces the title on its own after state 6, so the test polls for it.
        waitFor(() -> midlet.board != null && display.getCurrent() == midlet.board);
        assertEquals(1, BoardCanvas.playerColors[0]);
        assertEquals(0, BoardCanvas.currentPlayer);
        assertEquals(1, BoardCanvas.roundCount);
        assertTrue(playing("/sound/02-bgm.mid"));
    }

    @Test
    public void humanMovesTheFrameAndRollsOneToSixCells() throws Exception {
        BoardCanvas board = newGame();
        // The three actions wrap: LEFT from 0 reaches 2, and RIGHT from 2 comes back to 0.
        key(board, Canvas.LEFT);
        assertEquals(2, BoardCanvas.actionIndex);
        key(board, Canvas.RIGHT);
        assertEquals(0, BoardCanvas.actionIndex);
        // Action 0 rolls. The human starts on the cell before 0, so a roll ends on cells 0..5, the
        // same number as diceFace.
        key(board, Canvas.FIRE);
        shown(Alert.class);
        assertTrue(BoardCanvas.positions[0] <= 5);
        assertEquals(BoardCanvas.diceFace, BoardCanvas.positions[0]);
    }

    @Test
    public void landingOnAFreeCellAsksToBuyThenTheTurnPasses() throws Exception {
        BoardCanvas board = newGame();
        // From cell 3, a one-cell move lands on free cell 4, which costs 100 at level 0.
        BoardCanvas.positions[0] = 3;
        Alert ask = land(board, 1);
        assertEquals("是否购买此地?\n地段 4\n价格$100", ask.getString());
        // Yes buys at once, so cash goes from 4500 to 4400 and the cell takes the human's unit, 1.
        // Closing the dialog then schedules the next turn.
        press(ask, "是");
        assertEquals(4400, BoardCanvas.cash[0]);
        assertEquals(1, BoardCanvas.propertyLevels[4]);
        waitFor(() -> BoardCanvas.currentPlayer != 0);
    }

    @Test
    public void computerPlayersTakeTheirTurnsThenTheHumanMovesAgain() throws Exception {
        BoardCanvas board = newGame();
        // A roll of 5 + 1 moves the human to cell 6. Each computer turn then runs by itself from
        // the timer until round 2 gives the board back.
        BoardCanvas.positions[0] = 5;
        board.rollDice(5 + 1);
        waitFor(() -> BoardCanvas.currentPlayer == 1);
        waitFor(() -> BoardCanvas.currentPlayer == 2);
        waitFor(() -> BoardCanvas.roundCount == 2 && display.getCurrent() == board);
        assertEquals(0, BoardCanvas.currentPlayer);
    }

    @Test
    public void inGameMenuOpensHelpSetsSoundAndEndsTheGame() throws Exception {
        RichmanTaiwanMIDlet.soundOn = true;
        BoardCanvas board = newGame();
        // Action 2 opens the in-game menu in gameState 1. Its second item opens help, and leaving
        // help shows the board again in gameState 0.
        BoardCanvas.actionIndex = 2;
        key(board, Canvas.FIRE);
        assertEquals(1, BoardCanvas.gameState);
        key(board, Canvas.DOWN);
        key(board, Canvas.FIRE);
        press(shown(HelpCanvas.class), "返回");
        waitFor(() -> display.getCurrent() == board);
        assertEquals(0, BoardCanvas.gameState);

        // These keys switch sound off, and the flag, the music and the stored setting all go off.
        key(board, Canvas.FIRE);
        key(board, Canvas.DOWN);
        key(board, Canvas.FIRE);
        key(board, Canvas.DOWN);
        key(board, Canvas.FIRE);
        assertFalse(RichmanTaiwanMIDlet.soundOn);
        assertFalse(playing("/sound/02-bgm.mid"));
        assertFalse(midlet.loadSoundSetting());
        // The next keys switch sound back on, which restarts the board music and stores 1.
        key(board, Canvas.FIRE);
        key(board, Canvas.FIRE);
        key(board, Canvas.UP);
        key(board, Canvas.FIRE);
        assertTrue(playing("/sound/02-bgm.mid"));
        assertTrue(midlet.loadSoundSetting());

        // Cash set just before leaving comes back when the saved game is continued, so leaving
        // stores the game. The title menu plays its own music again.
        BoardCanvas.cash[0] = 1234;
        key(board, Canvas.FIRE);
        key(board, Canvas.DOWN);
        key(board, Canvas.FIRE);
        assertEquals(3, shown(TitleCanvas.class).state);
        assertTrue(playing("/sound/01-title.mid"));
        midlet.startGame(3);
        assertEquals(1234, BoardCanvas.cash[0]);
    }

    @Test
    public void skippingABankruptPlayer2StillCountsTheRound() throws Exception {
        BoardCanvas board = newGame();
        // Negative cash marks player 2 as out, so the turn skips from 1 past 2 to 0 and still
        // starts round 2.
        BoardCanvas.cash[2] = -1;
        BoardCanvas.currentPlayer = 1;
        board.nextTurn(false);
        assertEquals(0, BoardCanvas.currentPlayer);
        assertEquals(2, BoardCanvas.roundCount);
    }

    @Test
    public void buyingAndBuildingCostByLevelAndCountInTheBuyersUnit() throws Exception {
        BoardCanvas board = newGame();
        // Level 2 is the human's own cell, so landing on it offers the next level for 480, and No
        // leaves the cell unchanged.
        BoardCanvas.positions[0] = 3;
        BoardCanvas.propertyLevels[4] = 2;
        Alert ask = land(board, 1);
        assertEquals("是否加盖房屋?\n地段 4\n价格$480", ask.getString());
        press(ask, "否");
        assertEquals(2, BoardCanvas.propertyLevels[4]);

        // The levels cost 100, 160, 480 and 800. Each buy adds one of the buyer's units to the
        // cell, so four buys by player 2 reach 400.
        int[] costs = { 100, 160, 480, 800 };
        for (int player = 1; player < 3; player++) {
            int unit = (player == 1) ? 10 : 100;
            BoardCanvas.currentPlayer = player;
            BoardCanvas.positions[player] = 4;
            BoardCanvas.propertyLevels[4] = 0;
            for (int level = 0; level < 4; level++) {
                int cash = BoardCanvas.cash[player];
                board.buyProperty();
                assertEquals(cash - costs[level], BoardCanvas.cash[player]);
                assertEquals((level + 1) * unit, BoardCanvas.propertyLevels[4]);
            }
        }
    }

    @Test
    public void ownTopLevelCellAsksNothing() throws Exception {
        BoardCanvas board = newGame();
        BoardCanvas.positions[0] = 3;
        // Level 4 is the human's top level, so landing there shows no dialog and costs nothing,
        // and the turn still passes.
        BoardCanvas.propertyLevels[4] = 4;
        board.rollDice(5 + 1);
        waitFor(() -> BoardCanvas.currentPlayer != 0);
        assertEquals(4500, BoardCanvas.cash[0]);
    }

    @Test
    public void rentCountsTheOwnersNeighbouringCells() throws Exception {
        BoardCanvas board = newGame();
        // A lone level-1 cell of player 1 rents for 160. With cell 11 of player 1 and cell 12 of
        // player 2 next to it, the rent comes to 90 + 200.
        BoardCanvas.propertyLevels[10] = 10;
        assertEquals(160, board.chainRent(10));
        BoardCanvas.propertyLevels[11] = 10;
        BoardCanvas.propertyLevels[12] = 100;
        assertEquals(90 + 200, board.chainRent(10));
        BoardCanvas.propertyLevels[11] = 20;
        BoardCanvas.propertyLevels[9] = 0;

        // Once cell 11 is raised to level 2 and cell 9 is cleared, landing on 10 charges 700. The
        // 700 moves from the human to player 1 and is named in the dialog.
        BoardCanvas.positions[0] = 9;
        Alert paid = land(board, 1);
        String receiver = new String[] { "孙小美", "阿土伯", "钱夫人" }[BoardCanvas.playerColors[1]];
        assertEquals("孙小美付给" + receiver + "\n过路费$700", paid.getString());
        assertEquals(4500 - 700, BoardCanvas.cash[0]);
        assertEquals(4500 + 700, BoardCanvas.cash[1]);
        press(paid, "确定");
        waitFor(() -> BoardCanvas.currentPlayer != 0);
    }

    @Test
    public void bankruptcyClearsOnlyThePayersCells() throws Exception {
        BoardCanvas board = newGame();
        // With 100 cash, a rent of 360 on cell 5 leaves -260. The human's cells 0 and 1 are
        // cleared, while the cells of other owners, 2 and 5, keep their levels.
        BoardCanvas.cash[0] = 100;
        BoardCanvas.propertyLevels[0] = 1;
        BoardCanvas.propertyLevels[1] = 3;
        BoardCanvas.propertyLevels[2] = 10;
        BoardCanvas.propertyLevels[5] = 40;
        BoardCanvas.positions[0] = 4;
        land(board, 1);
        assertEquals(100 - 360, BoardCanvas.cash[0]);
        assertEquals(0, BoardCanvas.propertyLevels[0]);
        assertEquals(0, BoardCanvas.propertyLevels[1]);
        assertEquals(10, BoardCanvas.propertyLevels[2]);
        assertEquals(40, BoardCanvas.propertyLevels[5]);
    }

    @Test
    public void passingStartPaysButLeavingItDoesNot() throws Exception {
        BoardCanvas board = newGame();
        // Leaving the starting cell by 2 ends on cell 1, and no pay is given.
        land(board, 2);
        assertEquals(1, BoardCanvas.positions[0]);
        assertEquals(4500, BoardCanvas.cash[0]);

        board = newGame();
        int laps = RichmanTaiwanMIDlet.lapCount;
        // From 27, a move of 4 passes start and also ends on cell 1, paying 900 and counting one
        // lap.
        BoardCanvas.positions[0] = 27;
        land(board, 4);
        assertEquals(1, BoardCanvas.positions[0]);
        assertEquals(4500 + 900, BoardCanvas.cash[0]);
        assertEquals(laps + 1, RichmanTaiwanMIDlet.lapCount);
    }

    @Test
    public void jailIsSparedOnlyByACardOfType3() throws Exception {
        BoardCanvas board = newGame();
        // Landing on cell 14 jails the human for three turns.
        BoardCanvas.positions[0] = 13;
        assertEquals("入狱三天", land(board, 1).getString());
        assertEquals(3, BoardCanvas.jailTurns[0]);

        board = newGame();
        // A card of type 3 in slot 0 is spent instead: the slot goes back to 16, the empty mark,
        // and no jail turns are set.
        BoardCanvas.handCards[0][0] = 3;
        BoardCanvas.positions[0] = 13;
        assertEquals("使用免狱卡, 不必坐牢", land(board, 1).getString());
        assertEquals(0, BoardCanvas.jailTurns[0]);
        assertEquals(16, BoardCanvas.handCards[0][0]);
    }
}
