import java.util.TimerTask;

/**
 * A step run from a Timer: the title's splash step, or a board step where action 0 passes the
 * turn and action 1 lets a computer player play a card or roll.
 */
public class DelayedAction extends TimerTask {
    private TitleCanvas titleCanvas;
    private BoardCanvas boardCanvas;
    private int action;

    public DelayedAction(TitleCanvas titleCanvas) {
        this.titleCanvas = titleCanvas;
    }

    public DelayedAction(BoardCanvas boardCanvas, int action) {
        this.boardCanvas = boardCanvas;
        this.action = action;
    }

    public void run() {
        if (titleCanvas != null) {
            titleCanvas.advanceState();
        } else if (action == 0) {
            boardCanvas.nextTurn(false);
        } else {
            boardCanvas.tryPlayCard();
        }
    }
}
