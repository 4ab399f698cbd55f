/*
 * Checks the game's rules one by one, mostly by writing SudokuScreen's fields directly and
 * pressing keys through Driver. A board is board[row][band][col], the column being band * 3 + col;
 * a blank cell holds 0, a fixed cell -1 (its digit then lives in solution) and a filled cell the
 * digit the player placed. The helpers count, find and copy cells in that layout, and clashes()
 * works out from the board alone which digits the cursor cell's row, column or box already hold,
 * as the mode 2 test needs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Driver.key;
import static unnamed.Driver.newGame;
import static unnamed.Driver.press;
import static unnamed.Driver.title;

import app.App;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on: the puzzle, the board's edits and win, the save record, the menu's
 * hint, restart and give-up, the boxes' scrolling and the wrapping of text.
 */
public class RulesTest {

    static int countBlanks(SudokuScreen game) {
        return count(game, 0);
    }

    /**
     * Scans all 81 cells for an exact match of the code.
     */
    private static int count(SudokuScreen game, int code) {
        int cells = 0;
        for (int b = 0; b < 9; b++) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    if (game.board[b][r][c] == code) {
                        cells++;
                    }
                }
            }
        }
        return cells;
    }

    // Rows are the first index, columns band * 3 + col, boxes (row / 3, band).
    static void assertValidSudoku(byte[][][] grid) {
        // Each i checks row i, column i and box i together; for i = 4 the box is rows 3-5 of band
        // 1, the centre box.
        for (int i = 0; i < 9; i++) {
            // Indexed by digit, 1-9 used; nine cells holding all nine digits means each digit
            // appears exactly once.
            boolean[] row = new boolean[10];
            boolean[] column = new boolean[10];
            boolean[] box = new boolean[10];
            for (int k = 0; k < 9; k++) {
                row[grid[i][k / 3][k % 3]] = true;
                column[grid[k][i / 3][i % 3]] = true;
                box[grid[(i / 3) * 3 + k / 3][i % 3][k % 3]] = true;
            }
            for (int v = 1; v <= 9; v++) {
                assertTrue(row[v] && column[v] && box[v]);
            }
        }
    }

    static byte[][][] copy(byte[][][] grid) {
        byte[][][] out = new byte[9][3][3];
        for (int b = 0; b < 9; b++) {
            for (int r = 0; r < 3; r++) {
                // Each inner row is cloned, so later edits to the game's board leave the copy as
                // it was.
                out[b][r] = (byte[]) grid[b][r].clone();
            }
        }
        return out;
    }

    private static int valueAt(SudokuScreen game, int b, int r, int c) {
        // A fixed cell stores -1, so its digit is read from the solution.
        return game.board[b][r][c] == -1 ? game.solution[b][r][c] : game.board[b][r][c];
    }

    private static boolean clashes(SudokuScreen game, int v) {
        for (int b = 0; b < 9; b++) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    boolean self = b == game.cursorRow && r == game.cursorBand && c == game.cursorCol;
                    // Same row when b matches; same column when band and col both match; same box
                    // when the row is in the same group of three and the band matches.
                    boolean seen = b == game.cursorRow || (r == game.cursorBand && c == game.cursorCol) || (b / 3 == game.cursorRow / 3 && r == game.cursorBand);
                    if (!self && seen && valueAt(game, b, r, c) == v) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void setCursor(SudokuScreen game, int[] cell) {
        game.cursorRow = (byte) cell[0];
        game.cursorBand = (byte) cell[1];
        game.cursorCol = (byte) cell[2];
    }

    // The first cell holding this code, not under the cursor.
    static int[] find(SudokuScreen game, int code) {
        // Scans by row, band, then col; null when no cell but the cursor's holds the code.
        for (int b = 0; b < 9; b++) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    if (game.board[b][r][c] == code && !(b == game.cursorRow && r == game.cursorBand && c == game.cursorCol)) {
                        return new int[] {b, r, c};
                    }
                }
            }
        }
        return null;
    }

    private static byte cursorCell(SudokuScreen game) {
        return game.board[game.cursorRow][game.cursorBand][game.cursorCol];
    }

    private static byte cursorSolution(SudokuScreen game) {
        return game.solution[game.cursorRow][game.cursorBand][game.cursorCol];
    }

    /**
     * Fifty puzzles per difficulty 0-3: the blanks fall in [blankCounts[d], blankCounts[d+1]),
     * every other cell is fixed, the cursor starts on a blank and lives come from livesPerLevel.
     */
    @Test
    public void generatedPuzzlesAreValidWithTheBlanksOfTheirDifficulty() {
        SudokuScreen game = new SudokuScreen();
        for (int d = 0; d < 4; d++) {
            game.difficulty = (byte) d;
            for (int i = 0; i < 50; i++) {
                game.startNewPuzzle();
                assertValidSudoku(game.solution);
                int blanks = countBlanks(game);
                assertTrue(blanks >= game.blankCounts[d] && blanks < game.blankCounts[d + 1]);
                assertEquals(blanks, game.emptiesLeft);
                assertEquals(81 - blanks, count(game, -1));
                assertEquals(0, cursorCell(game));
                assertEquals(game.livesPerLevel[d], game.livesLeft);
            }
        }
    }

    @Test
    public void onlyAFullValidBoardWins() throws Exception {
        title(true);
        SudokuScreen game = newGame(0, 1);
        // other is a blank away from the cursor, kept for later; every blank but the cursor's is
        // then filled straight from the solution without the key handling, so emptiesLeft is set
        // by hand to the one blank left.
        int[] other = find(game, 0);
        for (int[] cell = find(game, 0); cell != null; cell = find(game, 0)) {
            game.board[cell[0]][cell[1]][cell[2]] = game.solution[cell[0]][cell[1]][cell[2]];
        }
        game.emptiesLeft = 1;
        // solution % 9 + 1 is always another digit: 9 gives 1 and 4 gives 5; filling the last
        // blank wrongly brings the count to 0, but the state stays 0.
        press(Canvas.KEY_NUM0 + cursorSolution(game) % 9 + 1);
        assertEquals(0, game.emptiesLeft);
        assertEquals(0, game.state);
        // Key 0 blanks the cell again.
        press(Canvas.KEY_NUM0);
        assertEquals(1, game.emptiesLeft);
        // With other blanked behind the counter's back, a right digit brings the count to 0 and
        // still doesn't win, so the win depends on the board and not only on the counter.
        game.board[other[0]][other[1]][other[2]] = 0;
        press(Canvas.KEY_NUM0 + cursorSolution(game));
        assertEquals(0, game.emptiesLeft);
        assertEquals(0, game.state);
        // Once every cell is right, the same right digit wins.
        game.board[other[0]][other[1]][other[2]] = game.solution[other[0]][other[1]][other[2]];
        press(Canvas.KEY_NUM0);
        press(Canvas.KEY_NUM0 + cursorSolution(game));
        assertEquals(SudokuScreen.STATE_WIN, game.state);
    }

    /**
     * From the top-left cell, left wraps to column 8 (band 2, col 2); in mode 0 the 2 and 6 keys
     * move the cursor, up wrapping row 0 to 8 and right wrapping column 8 to 0, and down wraps row
     * 8 back to 0.
     */
    @Test
    public void cursorMovesAndWrapsOverTheNineRowsAndColumns() throws Exception {
        title(true);
        SudokuScreen game = newGame(0, 0);
        setCursor(game, new int[] {0, 0, 0});
        key(10);
        assertArrayEquals(new byte[] {0, 2, 2}, new byte[] {game.cursorRow, game.cursorBand, game.cursorCol});
        key(0);
        key(3);
        assertArrayEquals(new byte[] {8, 0, 0}, new byte[] {game.cursorRow, game.cursorBand, game.cursorCol});
        key(9);
        assertEquals(0, game.cursorRow);
        // In mode 1 the 8 and 6 keys no longer move the cursor.
        game.inputMode = 1;
        key(1);
        key(3);
        assertArrayEquals(new byte[] {0, 0, 0}, new byte[] {game.cursorRow, game.cursorBand, game.cursorCol});
    }

    @Test
    public void fireCyclesDigitsAndModeTwoSkipsExactlyTheClashes() throws Exception {
        title(true);
        SudokuScreen game = newGame(3, 0);
        int blanks = game.emptiesLeft;
        // Fire steps the blank cursor cell through 1 to 9, and the 5 key after 9 brings it back to
        // blank with the counter where it was.
        for (int v = 1; v <= 9; v++) {
            key(12);
            assertEquals(v, cursorCell(game));
        }
        key(4);
        assertEquals(0, cursorCell(game));
        assertEquals(blanks, game.emptiesLeft);
        // Mode 2 should offer only the digits that clash with nothing; to be sure one clashes, the
        // cursor's solution digit is put into another blank of its row.
        game.inputMode = 2;
        int[] sameRow = null;
        // sameRow ends as the last such blank of the first band that has one; if the row has none,
        // the comparison still holds, only without a planted clash.
        for (int r = 0; r < 3 && sameRow == null; r++) {
            for (int c = 0; c < 3; c++) {
                if (game.board[game.cursorRow][r][c] == 0 && (r != game.cursorBand || c != game.cursorCol)) {
                    sameRow = new int[] {game.cursorRow, r, c};
                }
            }
        }
        if (sameRow != null) {
            game.board[sameRow[0]][sameRow[1]][sameRow[2]] = cursorSolution(game);
        }
        Vector expected = new Vector();
        for (int v = 1; v <= 9; v++) {
            if (!clashes(game, v)) {
                expected.addElement(new Integer(v));
            }
        }
        Vector offered = new Vector();
        // Pressing fire from blank until the cell is blank again collects the digits offered, in
        // order.
        for (key(12); cursorCell(game) != 0; key(12)) {
            offered.addElement(new Integer(cursorCell(game)));
        }
        assertEquals(expected, offered);
    }

    @Test
    public void fixedCellsNeverChangeInAnyMode() throws Exception {
        title(true);
        SudokuScreen game = newGame(1, 0);
        int[] fixed = find(game, -1);
        int blanks = game.emptiesLeft;
        // In every mode, number keys 0-9 (codes 48-57) and fire, standing in for 47, must leave
        // the fixed cell at -1 and the counter unchanged.
        for (int mode = 0; mode < 3; mode++) {
            game.inputMode = (byte) mode;
            for (int digit = 47; digit <= 57; digit++) {
                // The cursor is set again before each press, since in mode 0 a key may move it.
                setCursor(game, fixed);
                press(digit == 47 ? Driver.canvas.keyCodes[12] : digit);
                assertEquals(-1, game.board[fixed[0]][fixed[1]][fixed[2]]);
                assertEquals(blanks, game.emptiesLeft);
            }
        }
    }

    @Test
    public void saveRecordRoundTripsAndAMissingOneGivesTheDefaults() throws Exception {
        title(true);
        SudokuScreen game = newGame(2, 1);
        // A game with one right move and an edited clock, best time and win count is saved and
        // loaded into a new SudokuScreen; every field must come back.
        press(Canvas.KEY_NUM0 + cursorSolution(game));
        game.elapsedMs = 123456;
        game.bestTimes[1] = 7000;
        game.winCounts[3] = 4;
        game.saveGame();
        SudokuScreen loaded = new SudokuScreen();
        loaded.loadGame();
        assertTrue(loaded.inProgress);
        assertEquals(2, loaded.difficulty);
        assertEquals(1, loaded.inputMode);
        assertEquals(123456, loaded.elapsedMs);
        assertEquals(game.livesLeft, loaded.livesLeft);
        assertEquals(game.emptiesLeft, loaded.emptiesLeft);
        assertArrayEquals(game.bestTimes, loaded.bestTimes);
        assertArrayEquals(game.winCounts, loaded.winCounts);
        assertTrue(java.util.Arrays.deepEquals(game.solution, loaded.solution));
        assertTrue(java.util.Arrays.deepEquals(game.board, loaded.board));
        // With no game in progress, the load leaves board null but keeps the best times.
        game.inProgress = false;
        game.saveGame();
        loaded = new SudokuScreen();
        loaded.loadGame();
        assertFalse(loaded.inProgress);
        assertNull(loaded.board);
        assertEquals(7000, loaded.bestTimes[1]);
        // Without the store, loading gives the defaults: difficulty and mode 0, best times of
        // 9999000 and no wins.
        RecordStore.deleteRecordStore("PARTIDA");
        loaded = new SudokuScreen();
        loaded.loadGame();
        assertFalse(loaded.inProgress);
        assertEquals(0, loaded.difficulty);
        assertEquals(0, loaded.inputMode);
        assertArrayEquals(new int[] {9999000, 9999000, 9999000, 9999000}, loaded.bestTimes);
        assertArrayEquals(new byte[4], loaded.winCounts);
    }

    @Test
    public void bestTimesIgnoreModeTwoAndWinsStopAtNine() throws Exception {
        title(true);
        SudokuScreen game = newGame(1, 2);
        game.elapsedMs = 5000;
        // With STATE_WIN set directly in mode 2, the win counts and ends the game, but the best
        // time keeps its default.
        game.setState(SudokuScreen.STATE_WIN);
        assertEquals(9999000, game.bestTimes[1]);
        assertEquals(1, game.winCounts[1]);
        assertFalse(game.inProgress);
        // In mode 0, 5000 ms becomes the best time; a slower 6000 doesn't replace it, and a win on
        // top of 9 leaves the count at 9.
        game.inputMode = 0;
        game.setState(SudokuScreen.STATE_WIN);
        assertEquals(5000, game.bestTimes[1]);
        game.elapsedMs = 6000;
        game.winCounts[1] = 9;
        game.setState(SudokuScreen.STATE_WIN);
        assertEquals(5000, game.bestTimes[1]);
        assertEquals(9, game.winCounts[1]);
        // The win has saved: the int at byte 8 of the record matches that best time of 5000.
        assertEquals(5000, CanvasHost.getInt(CanvasHost.loadRecord("PARTIDA")[0], 8));
    }

    @Test
    public void resultPictureIsWholeAndPansAtNineWins() throws Exception {
        title(true);
        SudokuScreen game = newGame(3, 1);
        // Eight wins plus this solve make nine at difficulty 3, where the result picture is
        // expected to pan with step -1 over a range of 72.
        game.winCounts[3] = 8;
        Driver.solve();
        game.setState(SudokuScreen.STATE_RESULT);
        Driver.frames(1);
        assertEquals(0xc0c060, Driver.pixel(64, 64));
        assertEquals(-1, game.scrollStep);
        assertEquals(72, game.scrollMax);
        // One frame and then five more at -1 per frame leave scrollY at -6 or lower.
        Driver.frames(5);
        assertTrue(game.scrollY <= -6);
    }

    @Test
    public void menuHintRestartNewGameAndGiveUp() throws Exception {
        title(true);
        SudokuScreen game = newGame(0, 1);
        int blanks = game.emptiesLeft;
        byte[][][] puzzle = copy(game.board);
        // A wrong digit first, then a clock and lives set by hand, so that the restart is seen to
        // reset them.
        press(Canvas.KEY_NUM0 + cursorSolution(game) % 9 + 1);
        key(11);
        game.elapsedMs = 9000;
        game.livesLeft = 0;
        key(13);
        key(9);
        key(9);
        // With no lives left, the two downs that reach the hint when lives remain end on index 3,
        // whose fire gives back the original puzzle.
        assertEquals(3, game.menu.selectedIndex);
        key(12);
        assertTrue(java.util.Arrays.deepEquals(puzzle, game.board));
        assertEquals(blanks, game.emptiesLeft);
        // Difficulty 0 restarts with 10 lives.
        assertEquals(10, game.livesLeft);
        assertEquals(0, game.elapsedMs);
        int fixed = count(game, -1);
        byte[][][] solution = copy(game.solution);
        press(Canvas.KEY_NUM0 + cursorSolution(game) % 9 + 1);
        // After giving up, the wrong cell is expected to read its solution digit plus 10, so a 4
        // would read 14.
        int wrong = cursorSolution(game) + 10;
        int[] cell = {game.cursorRow, game.cursorBand, game.cursorCol};
        // Soft key, up twice, fire: the game is given up, which pauses it and leaves no blank on
        // the board.
        key(13);
        key(8);
        key(8);
        key(12);
        assertEquals(SudokuScreen.STATE_PAUSE, game.state);
        assertTrue(game.paused);
        assertEquals(wrong, game.board[cell[0]][cell[1]][cell[2]]);
        assertEquals(fixed, count(game, -1));
        assertEquals(0, countBlanks(game));
        key(13);
        // In this menu, entries 2 and 5 are now disabled, and fire on the current entry keeps the
        // pause.
        assertEquals(1, game.menu.itemDisabled[2]);
        assertEquals(1, game.menu.itemDisabled[5]);
        key(12);
        assertEquals(SudokuScreen.STATE_PAUSE, game.state);
        // Exit while the solution shows: after a new start, continue shows it again.
        game = Driver.exitThenContinue();
        assertEquals(SudokuScreen.STATE_PAUSE, game.state);
        // After exit and continue, the same up-up-fire entry starts a new game: unpaused, with the
        // counter matching its blanks and not the same puzzle.
        key(13);
        key(8);
        key(8);
        key(12);
        assertFalse(game.paused);
        assertEquals(countBlanks(game), game.emptiesLeft);
        assertFalse(java.util.Arrays.deepEquals(solution, game.solution) && java.util.Arrays.deepEquals(puzzle, game.board));
    }

    @Test
    public void restartAfterContinueRestoresTheBlanks() throws Exception {
        title(true);
        SudokuScreen game = newGame(1, 1);
        int blanks = game.emptiesLeft;
        // One right digit, then exit and continue; the restart entry, three steps down here, must
        // restore the original count of blanks on the board and in the counter.
        press(Canvas.KEY_NUM0 + cursorSolution(game));
        game = Driver.exitThenContinue();
        key(13);
        key(9);
        key(9);
        key(9);
        key(12);
        assertEquals(blanks, countBlanks(game));
        assertEquals(blanks, game.emptiesLeft);
    }

    @Test
    public void scrollingBoxesStayWithinTheirBounds() throws Exception {
        Driver.start();
        String[] lines = new String[30];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "linea";
        }
        BitmapFont font = new BitmapFont("/fontgris.fnt");
        OptionMenu box = new OptionMenu(lines, 120, 60, (byte) OptionMenu.TYPE_SCROLLING, font);
        // keyState is written directly, with bit 9 holding down and bit 8 holding up; a scrolling
        // box moves with them and stops at -scrollLimit and at 0.
        Driver.canvas.keyState = 1 << 9;
        for (int i = 0; i < 100; i++) {
            box.update();
            assertTrue(box.scrollOffset >= -box.scrollLimit && box.scrollOffset <= 0);
        }
        assertEquals(-box.scrollLimit, box.scrollOffset);
        Driver.canvas.keyState = 1 << 8;
        for (int i = 0; i < 100; i++) {
            box.update();
        }
        assertEquals(0, box.scrollOffset);
        Driver.canvas.keyState = 0;
        // A floating box moves with no key held, staying between -scrollLimit and 60, and reaches
        // -scrollLimit within 400 updates.
        box = new OptionMenu(lines, 120, 60, (byte) OptionMenu.TYPE_FLOATING, font);
        int lowest = box.scrollOffset;
        for (int i = 0; i < 400; i++) {
            box.update();
            assertTrue(box.scrollOffset >= -box.scrollLimit && box.scrollOffset <= 60);
            lowest = Math.min(lowest, box.scrollOffset);
        }
        assertEquals(-box.scrollLimit, lowest);
        // A text-font box draws its rows from the offset: scrolled up two rows, or floating 20 px
        // below its top.
        box = new OptionMenu(lines, 120, 60, (byte) OptionMenu.TYPE_SCROLLING, null);
        box.scrollOffset = (short) (-2 * box.itemHeight);
        assertTrue(firstInk(box) < box.top + box.itemHeight);
        box = new OptionMenu(lines, 120, 60, (byte) OptionMenu.TYPE_FLOATING, null);
        box.scrollOffset = 20;
        int ink = firstInk(box);
        assertTrue(ink >= box.top + 20 && ink < box.top + 20 + box.itemHeight);
    }

    // The first line of the box with black text on it once painted, or 128 when none has.
    private static int firstInk(OptionMenu box) {
        // A fresh picture, so ink from an earlier box isn't found.
        Driver.screen = Image.createImage(128, 128);
        box.paint(Driver.screen.getGraphics());
        for (int y = box.top; y < box.top + box.height; y++) {
            for (int x = box.left; x < box.left + box.width; x++) {
                if (Driver.pixel(x, y) == 0) {
                    return y;
                }
            }
        }
        return 128;
    }

    @Test
    public void loadLinesWrapsAtSpacesWithinTheWidth() throws Exception {
        Driver.start();
        BitmapFont font = new BitmapFont("/fontgris.fnt");
        // help.txt is read three ways: unwrapped with no font, wrapped at 60 and wrapped at 10.
        String[] plain = App.loadLines("/help.txt", null, 0);
        String[] wrapped = App.loadLines("/help.txt", font, 60);
        // Wrapping may only split lines: each piece fits in 60, and the words, joined and split
        // again at spaces, stay the same sequence.
        assertTrue(wrapped.length > plain.length);
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < wrapped.length; i++) {
            assertTrue(font.stringWidth(wrapped[i]) <= 60);
            words.append(wrapped[i]).append(' ');
        }
        StringBuffer original = new StringBuffer();
        for (int i = 0; i < plain.length; i++) {
            original.append(plain[i]).append(' ');
        }
        assertArrayEquals(original.toString().split(" +"), words.toString().split(" +"));
        // At 10 wide each piece is a single word, since the first word always goes on a line and a
        // second one only while it fits.
        String[] narrow = App.loadLines("/help.txt", font, 10);
        for (int i = 0; i < narrow.length; i++) {
            assertTrue(narrow[i], narrow[i].indexOf(' ') < 0);
        }
    }
}
