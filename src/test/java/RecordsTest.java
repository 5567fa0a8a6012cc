/*
 * Drives whole games through the harness to check how a game ends and what is stored: the ranking
 * after a win, the return to the menu after a loss, the records screen, continuing a saved game,
 * and the raw save bytes. All game state sits in static BoardCanvas fields, so each test starts
 * from newGame or the menu and sets fields directly. Store contents are asserted only after
 * deleteStore, so rows left by earlier tests cannot leak in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest extends GameHarness {

    /**
     * Exceptions are swallowed so that deleting a store that does not exist yet, as on a first
     * run, does not fail the test.
     */
    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** The human lands on the park at cell 6, which passes the turn. */
    static BoardCanvas endTurn(BoardCanvas board) {
        // Player 0's position is fixed before the roll, so the landing cell does not depend on
        // where an earlier test left it.
        BoardCanvas.positions[0] = 5;
        board.rollDice(5 + 1);
        return board;
    }

    @Test
    public void winningRanksTheGameAndShowsTheRecords() throws Exception {
        deleteStore("RichManRank");
        BoardCanvas board = newGame();
        // Both opponents start below zero cash, so once the human's turn passes the game is won in
        // its first round.
        BoardCanvas.cash[1] = -1;
        BoardCanvas.cash[2] = -1;
        endTurn(board);
        waitFor(() -> BoardCanvas.gameState == 2 && board.rank == 1);
        key(board, Canvas.FIRE);
        RankCanvas result = shown(RankCanvas.class);
        assertEquals(3, result.mode);
        assertEquals(1, result.rank);
        press(result, "返回");
        RankCanvas records = waitFor(() -> display.getCurrent() != result ? (RankCanvas) display.getCurrent() : null);
        assertEquals(0, records.mode);
        assertEquals(1, records.rank);
        // The second column is the round count, "1" here because the win came in round 1.
        assertArrayEquals(new String[] { "孙小美", "1" }, records.records[0]);

        // Reopening the records from the midlet reads them back from the store, which shows that
        // the rank was persisted and not only kept on the screen.
        midlet.showRecords();
        RankCanvas stored = waitFor(() -> display.getCurrent() != records ? (RankCanvas) display.getCurrent() : null);
        assertArrayEquals(new String[] { "孙小美", "1" }, stored.records[0]);
    }

    @Test
    public void losingReturnsToTheMenuOnAnyKey() throws Exception {
        BoardCanvas board = newGame();
        BoardCanvas.cash[0] = -1;
        endTurn(board);
        waitFor(() -> BoardCanvas.gameState == 3);
        // LEFT stands for any key, since the loss screen accepts every key.
        key(board, Canvas.LEFT);
        assertEquals(3, shown(TitleCanvas.class).state);
    }

    @Test
    public void recordsOnTheMainMenuShowEmptyRowsBeforeAnyWin() throws Exception {
        deleteStore("RichManRank");
        TitleCanvas title = mainMenu();
        title.selectedIndex = 2;
        key(title, Canvas.FIRE);
        RankCanvas records = shown(RankCanvas.class);
        assertEquals(0, records.mode);
        for (int i = 0; i < 3; i++) {
            // With no rank store, every one of the three rows is a pair of empty strings.
            assertArrayEquals(new String[] { "", "" }, records.records[i]);
        }
        // A tap anywhere on the records screen leaves it.
        records.pointerPressed(10, 10);
        assertEquals(3, shown(TitleCanvas.class).state);
    }

    @Test
    public void continueResumesTheSavedGameOrSaysWhyNot() throws Exception {
        // With no save store, picking item 1 (continue) shows the alert and then the menu.
        deleteStore("RichMan");
        TitleCanvas title = mainMenu();
        title.selectedIndex = 1;
        key(title, Canvas.FIRE);
        assertEquals("没有存档", shown(Alert.class).getString());
        assertEquals(3, shown(TitleCanvas.class).state);

        BoardCanvas board = newGame();
        BoardCanvas.cash[0] = 1000;
        BoardCanvas.propertyLevels[4] = 20;
        BoardCanvas.handCards[0][1] = 6;
        BoardCanvas.actionIndex = 2;
        key(board, Canvas.FIRE);
        key(board, Canvas.UP);
        key(board, Canvas.FIRE);
        title = shown(TitleCanvas.class);
        key(title, Canvas.DOWN);
        key(title, Canvas.FIRE);
        // Waiting for a new board instance ensures that the asserts read restored values and not
        // the statics still set above.
        waitFor(() -> midlet.board != board && display.getCurrent() == midlet.board);
        assertEquals(1000, BoardCanvas.cash[0]);
        assertEquals(20, BoardCanvas.propertyLevels[4]);
        assertArrayEquals(new int[] { 5, 6, 16, 16, 16 }, BoardCanvas.handCards[0]);
        assertEquals(0, BoardCanvas.currentPlayer);

        // Saving a game in which the human has negative cash makes the later load refuse it with
        // the game-over alert.
        BoardCanvas.cash[0] = -1;
        midlet.board.saveGame();
        midlet.startGame(3);
        assertEquals("游戏已经结束", shown(Alert.class).getString());
        assertEquals(3, shown(TitleCanvas.class).state);
    }

    @Test
    public void fewerRoundsRankHigherAndATieStaysBelow() throws Exception {
        deleteStore("RichManRank");
        // computeScore(player, rounds) returns the rank the entry lands at: (0,9) is first, then
        // (1,5) takes rank 1 with fewer rounds, and (2,9) ties with 9 and goes below it at 3.
        assertEquals(1, midlet.computeScore(0, 9));
        assertEquals(1, midlet.computeScore(1, 5));
        assertEquals(3, midlet.computeScore(2, 9));
        // The table now holds 5, 9 and 9, so another 9 ties with the last row, stays below it and
        // gets 0 for no place.
        assertEquals(0, midlet.computeScore(0, 9));
        midlet.showRecords();
        RankCanvas records = shown(RankCanvas.class);
        assertArrayEquals(new String[][] { { "阿土伯", "5" }, { "孙小美", "9" }, { "钱夫人", "9" } }, records.records);
        midlet.finishRanking(0);
        assertEquals(3, shown(TitleCanvas.class).state);
    }

    @Test
    public void saveDataRoundTripsAndAShortRecordKeepsTheRest() throws Exception {
        BoardCanvas board = newGame();
        BoardCanvas.positions[1] = 12;
        BoardCanvas.cash[2] = -30;
        BoardCanvas.jailTurns[1] = 2;
        BoardCanvas.handCards[2][0] = 7;
        BoardCanvas.propertyLevels[28] = 300;
        BoardCanvas.roundCount = 9;
        byte[] data = board.buildSaveData();
        // The full save is 244 bytes.
        assertEquals(244, data.length);
        // playerColors is static, so a copy is kept before newGame runs again.
        int[] colors = BoardCanvas.playerColors.clone();

        board = newGame();
        board.restoreState(data);
        assertEquals(12, BoardCanvas.positions[1]);
        assertEquals(-30, BoardCanvas.cash[2]);
        assertArrayEquals(colors, BoardCanvas.playerColors);
        assertEquals(2, BoardCanvas.jailTurns[1]);
        assertEquals(7, BoardCanvas.handCards[2][0]);
        assertEquals(300, BoardCanvas.propertyLevels[28]);
        assertEquals(9, BoardCanvas.roundCount);

        board = newGame();
        // A record cut to 28 bytes still restores positions, but the later fields keep newGame's
        // values: cash 4500, jail 0, property level 0 and round 1.
        board.restoreState(Arrays.copyOf(data, 28));
        assertEquals(12, BoardCanvas.positions[1]);
        assertEquals(4500, BoardCanvas.cash[2]);
        assertEquals(0, BoardCanvas.jailTurns[1]);
        assertEquals(0, BoardCanvas.propertyLevels[28]);
        assertEquals(1, BoardCanvas.roundCount);
    }
}
