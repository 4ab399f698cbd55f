/*
 * Runs a Sudoku game screen. It builds a puzzle by permuting a fixed solved grid and blanking
 * random cells, takes cursor and digit input, detects a win, paints the board from sprite frames
 * and stores the whole game in one 192-byte record. Both grids are indexed [row][group of three
 * columns][column in group]. Each board cell holds -1 for a given cell, 0 for an empty one, 1 to 9
 * for a player digit, or the solution digit plus 10 after the solution has been shown. Keys go
 * through onKey to the menu, handleGridKey or handleDigitKey, and every mode change passes through
 * setState. emptiesLeft is kept in step with each edit, so a win is only checked once it reaches
 * 0.
 */
package unnamed;

import app.App;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuScreen extends BaseScreen {
    // ---- Estado y menús -------------------------------------------------------
    public static final byte STATE_MENU = 1;    // Menú in-game.
    public static final byte STATE_PLAY = 2;    // Jugando.
    /**
     * Once this state is reached, paused stays true, so setState turns later STATE_PLAY and
     * STATE_RESUME requests back into this state until a restart, a new puzzle or a win clears it.
     */
    public static final byte STATE_PAUSE = 6;   // Solución mostrada (errores marcados).
    public static final byte STATE_WIN  = 7;    // Ganaste.
    /**
     * Unlike STATE_PLAY, this does not call setScreen; it only forces a full redraw.
     */
    public static final byte STATE_RESUME = 8;  // Vuelta al tablero desde el menú.
    /**
     * setState also takes the raw values 0, 4 and 5 and stores them in state. onKey, tick and
     * paint treat any unlisted state as play.
     */
    public static final byte STATE_RESULT = 9;  // Imagen de resultado.

    // ---- Reloj/opciones persistidas ------------------------------------------
    public int elapsedMs;
    /**
     * Decides whether saveGame writes lives, blanks and both grids. It is cleared on a win before
     * the save, so a finished game is stored without its board.
     */
    public  boolean inProgress;          // Hay una partida guardada.
    /**
     * Stored inverted in byte 0 of the record: 0 when true, 1 when false. loadGame starts it true
     * and clears it only when that byte reads 1.
     */
    public  boolean isNew;               // No hay datos guardados todavía.
    public  boolean paused;              // Se mostró la solución.
    /**
     * Indexes bestTimes, winCounts and livesPerLevel. startNewPuzzle also reads
     * blankCounts[difficulty + 1], which the five entries of blankCounts allow for 0 to 3.
     */
    public  byte difficulty;             // Dificultad (0-3).
    public  byte entryDifficulty;
    /**
     * Mode 2 also keeps a win out of bestTimes.
     */
    public  byte inputMode;              // 1=teclas numéricas, 2=solo valores válidos, otro=ciclar con la tecla de acción.
    /**
     * In milliseconds. loadGame fills every slot with 9999000 before reading the record, and a win
     * can only lower a value.
     */
    public  int[] bestTimes;             // Mejores tiempos por dificultad.
    /**
     * Capped at 9 by setState. At 9 the result screen shows its whole image instead of tiles.
     */
    public  byte[] winCounts;            // Partidas ganadas por dificultad.
    public  boolean soundEnabled = true; // Música activada (no se guarda).

    // ---- Constantes del tablero ----------------------------------------------
    private static final byte TILE_W = 11;
    /**
     * Cells are drawn on a pitch of TILE_W + 2 by TILE_H + 2 pixels, with 3 more pixels between
     * groups of three.
     */
    private static final byte TILE_H = 8;
    private static final byte BOARD_TOP = 15;
    private static final byte BOARD_LEFT = 3;
    // Rango de celdas vacías por dificultad (entre valores consecutivos).
    public byte[] blankCounts = new byte[]{25, 35, 45, 55, 65};
    // Vidas iniciales por dificultad.
    public byte[] livesPerLevel = new byte[]{10, 7, 4, 2};

    // ---- Estado del juego -----------------------------------------------------
    public OptionMenu menu;
    public BitmapFont font;
    /**
     * Set by the paths that change more than the cursor cells. paint clears it after a full
     * redraw.
     */
    public boolean needsRedraw;
    public byte state;
    /**
     * Counts incremental paints; at 100 paint redraws the whole board once and starts again from
     * 0.
     */
    public byte tick = 0;
    public Image resultImage;            // "/d" + dificultad.
    /**
     * scrollY is the vertical offset of the result image. scrollStep is -1 or 1 while the image
     * bounces between 0 and -scrollMax, and 0 when the image fits and is centred.
     */
    public int scrollStep, scrollY, scrollMax;
    /**
     * Frames 0 and 1 are drawn as the given-cell and player-cell backgrounds, 8+n for digit n on
     * given cells, 17+n for digit n on player cells, and 2 to 7 around the board.
     */
    public SpriteSheet boardSprite;      // "/tablero.spr"
    // Patrón Latin grid base (3x3 bloques × 3x3 celdas) — todas las soluciones
    // se generan permutando esto.
    public byte[][][] baseGrids = new byte[][][]{
        {{1,2,3},{4,5,6},{7,8,9}}, {{7,8,9},{1,2,3},{4,5,6}}, {{4,5,6},{7,8,9},{1,2,3}},
        {{3,1,2},{8,4,5},{6,9,7}}, {{6,9,7},{3,1,2},{8,4,5}}, {{8,4,5},{6,9,7},{3,1,2}},
        {{2,3,1},{5,6,4},{9,7,8}}, {{9,7,8},{2,3,1},{5,6,4}}, {{5,6,4},{9,7,8},{2,3,1}}
    };
    /**
     * The complete grid, in the same order as board. Given cells are drawn from here, and
     * markErrors, isValidBoard and canPlace read it for them.
     */
    public byte[][][] solution;
    public byte[][][] board;
    // Cursor actual y previo (para borrar sin redibujar todo).
    public byte cursorRow, cursorBand, cursorCol;
    public byte prevRow, prevBand, prevCol;
    /**
     * Set by startNewPuzzle to the first cell it blanked. A restart (setState(4)) puts the cursor
     * back there.
     */
    public byte startRow, startBand, startCol; // Para resets.

    // ---- Parpadeo y HUD -------------------------------------------------------
    public byte[] blinkPattern = new byte[]{0,0,0,0,0,1,1,1,1,1};
    /**
     * Advanced once per non-menu paint. Because blinkPattern holds five 0s and then five 1s, the
     * blink phase flips every five paints.
     */
    public byte blinkIndex;
    /**
     * The number of board cells at 0. It is shown in the HUD.
     */
    public byte emptiesLeft = 35;
    /**
     * Only hints spend lives in this class. At 0, setState disables the hint item in the menu.
     */
    public byte livesLeft;
    /**
     * The count of non-given cells in the current puzzle, used to refill emptiesLeft on restart.
     */
    public int startBlanks;
    public String[] menuLines;

    // ---- BaseScreen plumbing --------------------------------------------------

    public final boolean reset() {
        // Forces the next paint to redraw the whole board.
        needsRedraw = true;
        return true;
    }

    public final void onHide() {}

    public final void setPaused(boolean paused) {
        CanvasHost.canvas.keyState = 0;
        // The loop stops while hidden; on resume the board is fully redrawn.
        CanvasHost.canvas.running = !paused;
        needsRedraw = true;
    }

    /**
     * If the sprite fails to load, the exception is printed and boardSprite is left unassigned.
     */
    public final void loadResources() {
        super.loadResources();
        try { boardSprite = new SpriteSheet().load("/tablero.spr"); }
        catch (IOException e) { e.printStackTrace(); }
        font = new BitmapFont("/amarilla.fnt");
        // These lines become the items of the in-game OptionMenu built by setState.
        menuLines = App.loadLines("/submenu.txt", null, 0);
    }

    /**
     * Drops references so the images and strings can be collected; the resources must be loaded
     * again before the next paint.
     */
    public final void releaseResources() {
        super.releaseResources();
        boardSprite.unload();
        if (font != null) { font.image = null; font.charWidths = null; font.charMap = null; }
        for (int i = 0; i < menuLines.length; i++) menuLines[i] = null;
        resultImage = null;
    }

    // ---- Update / input ------------------------------------------------------

    public final void tick() {
        // The clock advances in every state except the menu, the shown solution and the result
        // image.
        switch (state) {
            case STATE_MENU:
            case STATE_PAUSE:
            case STATE_RESULT:
                break;
            default:
                elapsedMs = (int) (elapsedMs + CanvasHost.canvas.frameTimeMs);
                break;
        }
    }

    /**
     * Routes a key by state: the result image and the shown solution accept one or a few keys, the
     * menu moves its selection or runs an item, and any other state is play.
     */
    public final void onKey(int key) {
        switch (state) {
            case STATE_RESULT:
                // Only keyCodes 12, 13 and 4 leave the result image; every other key is ignored.
                if (key != CanvasHost.canvas.keyCodes[12] && key != CanvasHost.canvas.keyCodes[13] && key != CanvasHost.canvas.keyCodes[4]) break;
                CanvasHost.canvas.setScreen(App.mainMenu);
                return;
            case STATE_PAUSE: {
                // With the solution shown, only keyCodes[13] does anything: it opens the menu,
                // where setState disables give-up and hint.
                if (key != CanvasHost.canvas.keyCodes[13]) break;
                setState(STATE_MENU);
                return;
            }
            case STATE_MENU: {
                if (key == CanvasHost.canvas.keyCodes[9] || key == CanvasHost.canvas.keyCodes[1]) {
                    menu.selectNext();
                }
                if (key == CanvasHost.canvas.keyCodes[8] || key == CanvasHost.canvas.keyCodes[0]) {
                    menu.selectPrevious();
                }
                if (key == CanvasHost.canvas.keyCodes[12] || key == CanvasHost.canvas.keyCodes[13] || key == CanvasHost.canvas.keyCodes[4]) {
                    switch (menu.selectedIndex) {
                        case 0: { // CONTINUAR
                            setState(STATE_RESUME);
                            break;
                        }
                        case 1: { // VOLVER AL MENÚ
                            CanvasHost.canvas.setScreen(App.mainMenu);
                            break;
                        }
                        case 2: { // PISTA (60 segundos de penalización)
                            // A fixed cell already shows its digit, so a hint there neither costs
                            // a life nor changes the cell.
                            if (livesLeft > 0 && board[cursorRow][cursorBand][cursorCol] > -1) {
                                if (board[cursorRow][cursorBand][cursorCol] == 0) {
                                    emptiesLeft = (byte)(emptiesLeft - 1);
                                }
                                // A wrong player digit is replaced as well; only an empty cell
                                // lowers emptiesLeft.
                                board[cursorRow][cursorBand][cursorCol] = solution[cursorRow][cursorBand][cursorCol];
                                // The hint costs 60000 ms, one minute on the clock, and one life.
                                elapsedMs += 60000;
                                livesLeft = (byte)(livesLeft - 1);
                                // Returns the menu to play and sets App.game as the screen. The
                                // win check follows, so a hint that fills the last blank still
                                // ends the game.
                                setState(STATE_PLAY);
                                if (emptiesLeft == 0 && isValidBoard()) {
                                    setState(STATE_WIN);
                                }
                            }
                            break;
                        }
                        case 3: { // REINICIAR (menú volver al grid limpio)
                            setState(4);
                            break;
                        }
                        case 4: { // NUEVO JUEGO (con la misma dificultad)
                            setState(5);
                            break;
                        }
                        case 5: { // RENDIRSE (mostrar la solución)
                            setState(STATE_PAUSE);
                            break;
                        }
                        case 6: { // SALIR
                            // Saved before exit so a game in progress can be resumed from the
                            // record.
                            saveGame();
                            CanvasHost.canvas.requestExit(true);
                            break;
                        }
                    }
                    return;
                }
                return;
            }
            default: {
                // The old cursor is kept so the next incremental paint can repaint the cell it
                // leaves.
                prevRow = cursorRow;
                prevBand = cursorBand;
                prevCol = cursorCol;
                // Mover cursor y poner dígito según el modo de entrada
                switch (inputMode) {
                    case 1:
                        handleDigitKey(key);
                        break;
                    default:
                        handleGridKey(key);
                        break;
                }
                // Retorno al menu
                if (key == CanvasHost.canvas.keyCodes[13]) {
                    setState(STATE_MENU);
                }
                return;
            }
        }
    }

    /**
     * Arrow-style input. Digits are cycled with the action keys, and Canvas.KEY_NUM0 clears
     * the cell.
     */
    private void handleGridKey(int key) {
        // keyCodes 3 and 11 step right. The column wraps into the next group and the group wraps
        // from 2 back to 0, so the cursor stays on its row; for example col 2 of group 2 becomes
        // col 0 of group 0.
        if (key == CanvasHost.canvas.keyCodes[3] || key == CanvasHost.canvas.keyCodes[11]) {
            cursorCol = (byte)(cursorCol + 1);
            if (cursorCol == 3) {
                cursorCol = 0;
                cursorBand = (byte)(cursorBand + 1);
                if (cursorBand == 3) {
                    cursorBand = 0;
                }
            }
        }
        if (key == CanvasHost.canvas.keyCodes[2] || key == CanvasHost.canvas.keyCodes[10]) {
            cursorCol = (byte)(cursorCol - 1);
            if (cursorCol < 0) {
                cursorCol = 2;
                cursorBand = (byte)(cursorBand - 1);
                if (cursorBand < 0) {
                    cursorBand = 2;
                }
            }
        }
        // Rows wrap in both directions: up from 0 goes to 8, and down from 8 goes to 0.
        if (key == CanvasHost.canvas.keyCodes[0] || key == CanvasHost.canvas.keyCodes[8]) {
            cursorRow = (byte)(cursorRow - 1);
            if (cursorRow < 0) {
                cursorRow = 8;
            }
        }
        if (key == CanvasHost.canvas.keyCodes[1] || key == CanvasHost.canvas.keyCodes[9]) {
            cursorRow = (byte)(cursorRow + 1);
            if (cursorRow >= 9) {
                cursorRow = 0;
            }
        }
        // Given cells can be visited but not edited. The move above has already been applied.
        if (board[cursorRow][cursorBand][cursorCol] <= -1) return;
        // Clearing a cell that is already empty leaves emptiesLeft unchanged.
        if (key == Canvas.KEY_NUM0) {
            if (board[cursorRow][cursorBand][cursorCol] > 0) {
                emptiesLeft = (byte)(emptiesLeft + 1);
            }
            board[cursorRow][cursorBand][cursorCol] = 0;
        }
        // The action keys cycle the digit. Leaving 0 counts one blank fewer, and wrapping from 9
        // through 10 back to 0 counts it again.
        if (key == CanvasHost.canvas.keyCodes[12] || key == CanvasHost.canvas.keyCodes[4]) {
            if (board[cursorRow][cursorBand][cursorCol] == 0) {
                emptiesLeft = (byte)(emptiesLeft - 1);
            }
            // In mode 2 the loop skips digits that canPlace rejects. For example, from 3 with 4
            // and 5 already in the row, it stops on 6. canPlace(0) is true because empty cells are
            // skipped there, so the loop always ends, at worst on an empty cell.
            do {
                board[cursorRow][cursorBand][cursorCol] = (byte)(board[cursorRow][cursorBand][cursorCol] + 1);
                if (board[cursorRow][cursorBand][cursorCol] != 10) continue;
                board[cursorRow][cursorBand][cursorCol] = 0;
                emptiesLeft = (byte)(emptiesLeft + 1);
            } while (inputMode == 2 && !canPlace(board[cursorRow][cursorBand][cursorCol]));
            if (emptiesLeft == 0 && isValidBoard()) {
                setState(STATE_WIN);
                return;
            }
        }
    }

    /**
     * Keypad entry: only keyCodes 8 to 11 move the cursor in this mode, and KEY_NUM1 to KEY_NUM9
     * write their digit directly.
     */
    private void handleDigitKey(int key) {
        if (key == CanvasHost.canvas.keyCodes[11]) {
            cursorCol = (byte)(cursorCol + 1);
            if (cursorCol == 3) {
                cursorCol = 0;
                cursorBand = (byte)(cursorBand + 1);
                if (cursorBand == 3) {
                    cursorBand = 0;
                }
            }
        }
        if (key == CanvasHost.canvas.keyCodes[10]) {
            cursorCol = (byte)(cursorCol - 1);
            if (cursorCol < 0) {
                cursorCol = 2;
                cursorBand = (byte)(cursorBand - 1);
                if (cursorBand < 0) {
                    cursorBand = 2;
                }
            }
        }
        if (key == CanvasHost.canvas.keyCodes[8]) {
            cursorRow = (byte)(cursorRow - 1);
            if (cursorRow < 0) {
                cursorRow = 8;
            }
        }
        if (key == CanvasHost.canvas.keyCodes[9]) {
            cursorRow = (byte)(cursorRow + 1);
            if (cursorRow >= 9) {
                cursorRow = 0;
            }
        }
        if (board[cursorRow][cursorBand][cursorCol] <= -1) return;
        if (key == Canvas.KEY_NUM0) {
            if (board[cursorRow][cursorBand][cursorCol] > 0) {
                emptiesLeft = (byte)(emptiesLeft + 1);
            }
            board[cursorRow][cursorBand][cursorCol] = 0;
        }
        // The MIDP KEY_NUM codes are consecutive, so KEY_NUM7 minus KEY_NUM0 gives 7. Overwriting
        // a filled cell keeps emptiesLeft the same.
        if (key > Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            if (board[cursorRow][cursorBand][cursorCol] == 0) {
                emptiesLeft = (byte)(emptiesLeft - 1);
            }
            board[cursorRow][cursorBand][cursorCol] = (byte)(key - Canvas.KEY_NUM0);
            if (emptiesLeft == 0 && isValidBoard()) {
                setState(STATE_WIN);
            }
        }
    }

    // ---- Transiciones de estado ----------------------------------------------

    public final void setState(int s) {
        // state is written only at the end, so the cases can still read the previous state.
        // STATE_PLAY and STATE_RESUME return early with STATE_PAUSE while the solution is shown.
        switch (s) {
            case STATE_MENU: {
                try {
                    menu = new OptionMenu(menuLines, 120, 0, OptionMenu.TYPE_NORMAL, null);
                    // Item 2 is the hint. It is disabled when no lives remain.
                    if (livesLeft <= 0) {
                        menu.itemDisabled[2] = 1;
                    }
                }
                catch (Exception e) {}
                // state still holds the previous value here, so this tests whether the menu was
                // opened from the shown solution; give-up and hint are then disabled.
                if (state == STATE_PAUSE) {
                    menu.itemDisabled[5] = 1;
                    menu.itemDisabled[2] = 1;
                }
                break;
            }
            case STATE_PLAY: {
                CanvasHost.canvas.setScreen(App.game);
                if (paused) {
                    state = STATE_PAUSE;
                    return;
                }
                break;
            }
            case STATE_RESUME: {
                if (paused) {
                    state = STATE_PAUSE;
                    return;
                }
                needsRedraw = true;
                break;
            }
            case STATE_WIN: {
                // The count is capped at 9, the value at which the result screen shows the whole
                // image.
                winCounts[difficulty] = (byte) (winCounts[difficulty] + 1);
                if (winCounts[difficulty] > 9) {
                    winCounts[difficulty] = 9;
                }
                // Cleared before saveGame, so the record keeps the statistics but no board.
                inProgress = false;
                // A time set in inputMode 2, where only placeable digits are offered, is not
                // recorded.
                if (elapsedMs < bestTimes[difficulty] && inputMode != 2) {
                    bestTimes[difficulty] = elapsedMs;
                }
                saveGame();
                CanvasHost.canvas.setScreen(App.finalScreen);
                paused = false;
                break;
            }
            case STATE_RESULT: {
                // The image name is "/d" followed by the difficulty number, for example "/d2" for
                // difficulty 2.
                resultImage = CanvasHost.loadImage(new StringBuffer().append("/d").append(difficulty).toString());
                CanvasHost.canvas.setScreen(App.game);
                // If the image is taller than the canvas, it starts at the top and scrolls one
                // pixel per paint; a canvas 160 high and an image 200 high give scrollMax 40.
                if (CanvasHost.canvas.getHeight() < resultImage.getHeight()) {
                    scrollY = 0;
                    scrollStep = -1;
                    scrollMax = resultImage.getHeight() - CanvasHost.canvas.getHeight();
                } else {
                    // Subtraction binds tighter than >>, so this is (canvas - image) / 2; a canvas
                    // 160 high and an image 120 high give 20.
                    scrollY = CanvasHost.canvas.getHeight() - resultImage.getHeight() >> 1;
                    scrollStep = 0;
                }
                // A cursor row of -1 keeps drawBoard's cursor test from matching any cell.
                cursorRow = -1;
                cursorCol = cursorRow;
                break;
            }
            case 0: { // Nueva partida
                paused = false;
                inProgress = true;
                elapsedMs = 0;
                // startNewPuzzle places the cursor, and prev is copied from it so the first
                // incremental paint repaints that same cell.
                startNewPuzzle();
                CanvasHost.canvas.setScreen(App.game);
                prevRow = cursorRow;
                prevBand = cursorBand;
                prevCol = cursorCol;
                paused = false;
                break;
            }
            // Starts a new puzzle at the same difficulty without changing the screen or
            // inProgress.
            case 5: {
                elapsedMs = 0;
                startNewPuzzle();
                needsRedraw = true;
                paused = false;
                break;
            }
            case 4: { // Reiniciar grid actual
                // Keeps the given cells and zeroes the rest, including the codes set by
                // markErrors, so a game whose solution was shown becomes playable again.
                for (int blk = 0; blk < 9; ++blk) {
                    for (int r = 0; r < 3; ++r) {
                        for (int c = 0; c < 3; ++c) {
                            if (board[blk][r][c] <= -1) continue;
                            board[blk][r][c] = 0;
                        }
                    }
                }
                elapsedMs = 0;
                cursorRow = startRow;
                cursorBand = startBand;
                cursorCol = startCol;
                livesLeft = livesPerLevel[difficulty];
                needsRedraw = true;
                paused = false;
                // startBlanks counts the non-given cells, which is exactly how many cells are now
                // 0.
                emptiesLeft = (byte) startBlanks;
                break;
            }
            case STATE_PAUSE: { // Mostrar la solución
                // Marks errors first and then hides the cursor; -1 in all three cursor parts
                // matches no cell.
                markErrors();
                cursorCol = -1;
                cursorRow = cursorCol;
                cursorBand = cursorRow;
                paused = true;
                needsRedraw = true;
                break;
            }
        }
        state = (byte)s;
    }

    // ---- Render --------------------------------------------------------------

    public final void paint(Graphics g) {
        // The clip is reset first because the result tiles below narrow it during the previous
        // paint.
        g.setClip(0, 0, CanvasHost.canvas.getWidth(), CanvasHost.canvas.getHeight());
        g.setFont(App.mainMenu.font);
        switch (state) {
            case STATE_MENU:
                // While the menu is open, only the menu is painted; the board, the HUD and the
                // blink counter are left alone.
                menu.paint(g);
                return;
        }
        // Sprite del tablero (índice 7) en la parte inferior izquierda.
        boardSprite.drawFrame(g, 7, 0, 111, 0);

        // A full redraw clears the canvas, draws the frame around the board and then every cell.
        if (needsRedraw) {
            g.setColor(0);
            g.fillRect(0, 0, CanvasHost.canvas.getWidth(), CanvasHost.canvas.getHeight());
            boardSprite.drawFrame(g, 3, 45, 15, 0);
            boardSprite.drawFrame(g, 3, 87, 15, 0);
            boardSprite.drawFrame(g, 2, 3, 48, 0);
            boardSprite.drawFrame(g, 2, 3, 81, 0);
            boardSprite.drawFrame(g, 4, 0, 0, 0);
            boardSprite.drawFrame(g, 5, 0, 15, 0);
            boardSprite.drawFrame(g, 6, 126, 15, 0);
            drawBoard(g);
            needsRedraw = false;
        } else if (state == STATE_PAUSE || state == STATE_RESULT) {
            drawBoard(g);
        } else {
            // In play, only the cells the cursor left and entered are repainted; every 100th paint
            // also redraws the whole board, which refreshes blinking cells away from the cursor.
            ++tick;
            if (tick >= 100) {
                drawBoard(g);
                tick = 0;
            }
            // The old cell is drawn first, so when the cursor has not moved its highlighted
            // drawing is the one that stays.
            drawCell(g, prevRow, prevBand, prevCol);
            drawCell(g, cursorRow, cursorBand, cursorCol);
        }
        ++blinkIndex;
        if (blinkIndex >= blinkPattern.length) {
            blinkIndex = 0;
        }
        drawHud(g);
        if (state == STATE_RESULT) {
            // Each win reveals one 39x30 part of the image, the size of one 3x3 box, with i
            // running through the boxes on a pitch of 42 across and 33 down. For example, i = 4
            // clips to x 45, y 48, the centre box.
            if (winCounts[difficulty] < 9) {
                for (int i = 0; i < winCounts[difficulty]; ++i) {
                    g.setClip(3 + 42 * (i % 3), 15 + 33 * (i / 3), 39, 30);
                    g.drawImage(resultImage, 0, 0, 0);
                }
                return;
            }
            g.drawImage(resultImage, 0, scrollY, 0);
            scrollY += scrollStep;
            // Reverses direction at either end of [-scrollMax, 0]. A shorter image has scrollStep
            // 0 and stays centred.
            if (scrollY < -scrollMax) {
                scrollY = -scrollMax;
                scrollStep = -scrollStep;
            }
            if (scrollStep != 0 && scrollY > 0) {
                scrollY = 0;
                scrollStep = -scrollStep;
            }
        }
    }

    // ---- Helpers de HUD y dibujo -----------------------------------------------

    private void drawHud(Graphics g) {
        // Draws the blanks left, the lives and the clock at x 38, 82 and 125 on the line y = 119.
        g.setColor(0xFFFF00);
        font.drawString(g, new StringBuffer().append(emptiesLeft).append("").toString(), 38, 119, 2);
        font.drawString(g, new StringBuffer().append(livesLeft).append("").toString(), 82, 119, 2);
        font.drawString(g, new StringBuffer().append(formatTime(elapsedMs)).append("").toString(), 125, 119, 2);
    }

    /**
     * Repaints one cell with the same rules as drawBoard, computing its position directly instead
     * of stepping through the grid.
     */
    private void drawCell(Graphics g, int row, int band, int col) {
        // Same layout as drawBoard. For example, row 4, band 1, col 2 gives y = 15+40+3 = 58 and
        // x = 3+42+26 = 71.
        int y = BOARD_TOP + row * (TILE_H + 2) + (row / 3) * 3;
        int x = BOARD_LEFT + band * ((TILE_W + 2) * 3 + 3) + col * (TILE_W + 2);
        // A given cell draws frame 0 and the solution digit in the 8+n style.
        if (board[row][band][col] < 0) {
            boardSprite.drawFrame(g, 0, x, y, 0);
            boardSprite.drawFrame(g, 8 + solution[row][band][col], x + 5, y + 1, 0);
        } else {
            boardSprite.drawFrame(g, 1, x, y, 0);
            // For codes 10 to 19 the digit minus 10 is drawn only on blink-on paints, so a wrong
            // cell flashes its correct digit.
            if (board[row][band][col] > 0) {
                if (board[row][band][col] < 10) {
                    boardSprite.drawFrame(g, 17 + board[row][band][col], x + 5, y + 1, 0);
                } else if (blinkPattern[blinkIndex] == 1) {
                    boardSprite.drawFrame(g, 17 + board[row][band][col] - 10, x + 5, y + 1, 0);
                }
            }
        }
        // On an editable cell the cursor swaps the cell between the two styles with the blink
        // phase; on a given cell it draws an outline.
        if (row == cursorRow && band == cursorBand && col == cursorCol) {
            if (board[row][band][col] > -1) {
                if (blinkPattern[blinkIndex] == 1) {
                    boardSprite.drawFrame(g, 0, x, y, 0);
                    if (board[row][band][col] > 0) {
                        boardSprite.drawFrame(g, 8 + board[row][band][col], x + 5, y + 1, 0);
                    }
                } else {
                    boardSprite.drawFrame(g, 1, x, y, 0);
                    if (board[row][band][col] > 0) {
                        boardSprite.drawFrame(g, 17 + board[row][band][col], x + 5, y + 1, 0);
                    }
                }
            } else {
                g.setColor(596501);
                g.drawRect(x, y, TILE_W, TILE_H);
            }
        }
    }

    /**
     * Walks the cells in board order. left grows by 13 per cell plus 3 per group, and top grows by
     * 10 per row plus 3 after rows 2 and 5.
     */
    private void drawBoard(Graphics g) {
        int top = BOARD_TOP;
        for (int blk = 0; blk < 9; ++blk) {
            int left = BOARD_LEFT;
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    if (board[blk][r][c] < 0) {
                        // Celda fija: muestra el número de la solución.
                        boardSprite.drawFrame(g, 0, left, top, 0);
                        boardSprite.drawFrame(g, 8 + solution[blk][r][c], left + 5, top + 1, 0);
                    } else {
                        boardSprite.drawFrame(g, 1, left, top, 0);
                        if (board[blk][r][c] > 0) {
                            if (board[blk][r][c] < 10) {
                                boardSprite.drawFrame(g, 17 + board[blk][r][c], left + 5, top + 1, 0);
                            } else if (blinkPattern[blinkIndex] == 1) {
                                boardSprite.drawFrame(g, 17 + board[blk][r][c] - 10, left + 5, top + 1, 0);
                            }
                        }
                    }
                    if (blk == cursorRow && r == cursorBand && c == cursorCol) {
                        if (board[blk][r][c] > -1) {
                            if (blinkPattern[blinkIndex] == 1) {
                                boardSprite.drawFrame(g, 0, left, top, 0);
                                if (board[blk][r][c] > 0) {
                                    boardSprite.drawFrame(g, 8 + board[blk][r][c], left + 5, top + 1, 0);
                                }
                            } else {
                                boardSprite.drawFrame(g, 1, left, top, 0);
                                if (board[blk][r][c] > 0) {
                                    boardSprite.drawFrame(g, 17 + board[blk][r][c], left + 5, top + 1, 0);
                                }
                            }
                        } else {
                            g.setColor(0xFFFF00);
                            g.drawRect(left, top, TILE_W + 1, TILE_H + 1);
                        }
                    }
                    left += TILE_W + 2;
                }
                left += 3;
            }
            top += TILE_H + 2;
            if (blk == 2 || blk == 5) {
                top += 3;
            }
        }
    }

    // ---- Utilidades ------------------------------------------------------------

    private static String formatTime(int ms) {
        // For example, 125000 ms gives 125 s, seconds 5 padded to "05", and minutes 2, so "2:05".
        // Minutes are not wrapped: 3725000 ms gives "62:05".
        String secStr = null;
        int s = ms / 1000;
        int sec = s % 60;
        if (sec > 9) {
            secStr = new StringBuffer().append(sec).append("").toString();
        } else {
            secStr = new StringBuffer().append("0").append(sec).toString();
        }
        int mm = ms / 60000;
        return new StringBuffer().append(mm).append(":").append(secStr).toString();
    }

    // Marca con código +10 las celdas erradas (parpadean al mostrar la solución).
    private void markErrors() {
        // Empty cells count as wrong too: a blank whose solution is 7 becomes 17. Correct digits
        // and given cells are left unchanged.
        for (int blk = 0; blk < 9; ++blk) {
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    if (board[blk][r][c] <= -1 || solution[blk][r][c] == board[blk][r][c]) continue;
                    board[blk][r][c] = (byte)(solution[blk][r][c] + 10);
                }
            }
        }
    }

    // Genera tablero nuevo según dificultad seleccionada.
    public final void startNewPuzzle() {
        Random rng = new Random();
        // Lives are reset with each new puzzle, from the table for the current difficulty.
        livesLeft = livesPerLevel[difficulty];
        // Consecutive blankCounts differ by 10, so after the sign fix extra is 0 to 9; difficulty
        // 1 gives 35 to 44 blanks.
        int extra = rng.nextInt() % (blankCounts[difficulty + 1] - blankCounts[difficulty]);
        if (extra < 0) {
            extra = -extra;
        }
        emptiesLeft = (byte)(blankCounts[difficulty] + extra);
        int toClear = emptiesLeft;
        solution = new byte[9][3][3];
        board = new byte[9][3][3];
        // Every cell starts as given (-1); the loop below turns exactly emptiesLeft distinct cells
        // into 0.
        for (int b = 0; b < 9; ++b) {
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    solution[b][r][c] = baseGrids[b][r][c];
                    board[b][r][c] = -1;
                }
            }
        }
        shuffleSolution();
        // A draw that hits a cell already cleared is ignored, so the loop runs until enough
        // distinct cells are blank.
        while (toClear > 0) {
            int b = rng.nextInt();
            // Negating Integer.MIN_VALUE leaves it negative, so an index can still come out
            // negative; the catch below drops that draw and the loop tries again.
            if (b < 0) {
                b = -b;
            }
            b %= 9;
            int r = rng.nextInt();
            if (r < 0) {
                r = -r;
            }
            r %= 3;
            int c = rng.nextInt();
            if (c < 0) {
                c = -c;
            }
            c %= 3;
            try {
                if (board[b][r][c] == -1) {
                    board[b][r][c] = 0;
                    // Only the first cleared cell matches this test, and it becomes the starting
                    // cursor.
                    if (toClear == emptiesLeft) {
                        cursorRow = (byte)b;
                        cursorBand = (byte)r;
                        cursorCol = (byte)c;
                    }
                    --toClear;
                }
            } catch (Exception e) {}
        }
        startRow = cursorRow;
        startBand = cursorBand;
        startCol = cursorCol;
        startBlanks = emptiesLeft;
    }

    /**
     * Applies only changes that keep a solved grid solved: swapping rows within a band of three,
     * swapping columns within a group, swapping whole bands and column groups, relabelling digits,
     * and finally transposing. Each draw is repeated until it differs from the previous one, held
     * in seed.
     */
    private void shuffleSolution() {
        Random rand = new Random();
        int seed = 0;
        int x = rand.nextInt();
        // The swaps inside bands happen only when the low bit of this first draw is set.
        if ((x & 1) > 0) {
            // For band i, three bits of x choose row swaps through swapGrids and three more choose
            // column swaps inside group i through swapCells.
            for (int i = 0; i < 3; ++i) {
                do {
                    x = rand.nextInt();
                } while (x == seed);
                seed = x;
                if ((x & 1) > 0) {
                    swapGrids(i * 3, i * 3 + 1);
                }
                if ((x & 2) > 0) {
                    swapGrids(i * 3, i * 3 + 2);
                }
                if ((x & 4) > 0) {
                    swapGrids(i * 3 + 1, i * 3 + 2);
                }
                if ((x & 8) > 0) {
                    swapCells(i, 0, 1);
                }
                if ((x & 16) > 0) {
                    swapCells(i, 0, 2);
                }
                if ((x & 32) > 0) {
                    swapCells(i, 1, 2);
                }
            }
        }
        // The same three bits choose both the row-band swaps and the column-group swaps.
        for (int i = 0; i < 3; ++i) {
            do {
                x = rand.nextInt();
            } while (x == seed);
            seed = x;
            if ((x & 1) > 0) {
                swapRowBands(0, 1);
            }
            if ((x & 2) > 0) {
                swapRowBands(0, 2);
            }
            if ((x & 4) > 0) {
                swapRowBands(1, 2);
            }
            if ((x & 1) > 0) {
                swapColumnBands(0, 1);
            }
            if ((x & 2) > 0) {
                swapColumnBands(0, 2);
            }
            if ((x & 4) > 0) {
                swapColumnBands(1, 2);
            }
        }
        // Each digit d is swapped with a random digit from 1 to 9. Drawing d itself leaves the
        // grid unchanged for that step.
        for (int d = 0; d < 9; ++d) {
            do {
                x = rand.nextInt();
            } while (x == seed);
            if (x < 0) {
                x = -x;
            }
            seed = x;
            swapDigits((byte)(d + 1), (byte)(x % 9 + 1));
        }
        // The final step is a transpose.
        rearrange();
    }

    /**
     * Swaps columns c1 and c2 of column group triple in every row.
     */
    private void swapCells(int triple, int c1, int c2) {
        for (int g = 0; g < 9; ++g) {
            byte tmp = solution[g][triple][c2];
            solution[g][triple][c2] = solution[g][triple][c1];
            solution[g][triple][c1] = tmp;
        }
    }

    /**
     * Swaps two rows by exchanging their inner arrays.
     */
    private void swapGrids(int g1, int g2) {
        byte[][] tmp = solution[g2];
        solution[g2] = solution[g1];
        solution[g1] = tmp;
    }

    /**
     * Swaps row band b1 with b2, that is rows 3*b1+k and 3*b2+k for k from 0 to 2.
     */
    private void swapRowBands(int b1, int b2) {
        for (int k = 0; k < 3; ++k) {
            byte[][] tmp = solution[b2 * 3 + k];
            solution[b2 * 3 + k] = solution[b1 * 3 + k];
            solution[b1 * 3 + k] = tmp;
        }
    }

    /**
     * Swaps column groups b1 and b2 in every row by exchanging their three-cell arrays.
     */
    private void swapColumnBands(int b1, int b2) {
        for (int g = 0; g < 9; ++g) {
            byte[] tmp = solution[g][b2];
            solution[g][b2] = solution[g][b1];
            solution[g][b1] = tmp;
        }
    }

    /**
     * Transposes: the cell at row g, column k (group k/3, position k%3) moves to row k, column g.
     * The result is copied back into the existing solution arrays.
     */
    private void rearrange() {
        byte[][][] tmp = new byte[9][3][3];
        for (int g = 0; g < 9; ++g) {
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    for (int k = 0; k < 9; ++k) {
                        tmp[k][g / 3][g % 3] = solution[g][k / 3][k % 3];
                    }
                }
            }
        }
        for (int g = 0; g < 9; ++g) {
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    solution[g][r][c] = tmp[g][r][c];
                }
                tmp[g][r] = null;
            }
            tmp[g] = null;
        }
    }

    /**
     * Relabels d1 as d2 and d2 as d1 through a temporary copy, so a cell changed once is not
     * changed back; equal arguments change nothing.
     */
    private void swapDigits(byte d1, byte d2) {
        byte[][][] tmp = new byte[9][3][3];
        for (int g = 0; g < 9; ++g) {
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    if (solution[g][r][c] == d1) {
                        tmp[g][r][c] = d2;
                        continue;
                    }
                    if (solution[g][r][c] == d2) {
                        tmp[g][r][c] = d1;
                        continue;
                    }
                    tmp[g][r][c] = solution[g][r][c];
                }
            }
        }
        for (int g = 0; g < 9; ++g) {
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    solution[g][r][c] = tmp[g][r][c];
                }
                tmp[g][r] = null;
            }
            tmp[g] = null;
        }
    }

    /**
     * Checks the Sudoku rules rather than equality with solution, so any correct filling of the
     * blanks wins. An empty cell fails at once; given cells count with their solution digit.
     */
    private boolean isValidBoard() {
        byte[][] boxCounts = null;
        byte[][] columnCounts = new byte[9][9];
        for (int g = 0; g < 9; ++g) {
            // rowCounts covers one row, boxCounts the three boxes of the current band (renewed
            // every third row), and columnCounts the nine columns. A second count of any digit
            // fails at once; value is the digit minus 1, from 0 to 8.
            byte[] rowCounts = new byte[9];
            if (g % 3 == 0) {
                boxCounts = new byte[3][9];
            }
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    int value;
                    switch (board[g][r][c]) {
                        case -1: {
                            value = solution[g][r][c] - 1;
                            break;
                        }
                        case 0: {
                            return false;
                        }
                        default: {
                            value = board[g][r][c] - 1;
                        }
                    }
                    ++rowCounts[value];
                    if (rowCounts[value] == 2) {
                        return false;
                    }
                    ++boxCounts[r][value];
                    if (boxCounts[r][value] == 2) {
                        return false;
                    }
                    ++columnCounts[r * 3 + c][value];
                    if (columnCounts[r * 3 + c][value] != 2) continue;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Record layout: byte 0 is the saved-before flag, 1 the input mode, 2 the difficulty, 3 in
     * progress, 4 to 19 the four best times, 20 to 23 the clock, 24 lives, 25 blanks, 26 to 106
     * the solution, 107 to 187 the board, and 188 to 191 the win counts.
     */
    public final void saveGame() {
        byte[][] saveData = new byte[1][192];
        if (isNew) {
            saveData[0][0] = 0;
        } else {
            saveData[0][0] = 1;
        }
        saveData[0][1] = inputMode;
        saveData[0][2] = difficulty;
        if (inProgress) {
            saveData[0][3] = 1;
        } else {
            saveData[0][3] = 0;
        }
        CanvasHost.putInt(bestTimes[0], saveData[0], 4);
        CanvasHost.putInt(bestTimes[1], saveData[0], 8);
        CanvasHost.putInt(bestTimes[2], saveData[0], 12);
        CanvasHost.putInt(bestTimes[3], saveData[0], 16);
        CanvasHost.putInt(elapsedMs, saveData[0], 20);
        if (inProgress) {
            saveData[0][24] = livesLeft;
            saveData[0][25] = emptiesLeft;
            for (int b = 0; b < 9; ++b) {
                for (int r = 0; r < 3; ++r) {
                    for (int c = 0; c < 3; ++c) {
                        // Cells go in row, group, column order; the cell at row 1, group 2, column
                        // 0 sits at 26 + 9 + 6 = 41 for the solution and 122 for the board.
                        saveData[0][26 + b * 9 + r * 3 + c] = solution[b][r][c];
                        saveData[0][107 + b * 9 + r * 3 + c] = board[b][r][c];
                    }
                }
            }
        }
        // Win counts are always written, even when no game is in progress.
        saveData[0][188] = winCounts[0];
        saveData[0][189] = winCounts[1];
        saveData[0][190] = winCounts[2];
        saveData[0][191] = winCounts[3];
        CanvasHost.saveRecord("PARTIDA", saveData);
    }

    public final void loadGame() {
        // Defaults come first, so a missing or failed record still leaves usable statistics.
        bestTimes = new int[4];
        for (int i = 0; i < 4; ++i) {
            bestTimes[i] = 9999000;
        }
        isNew = true;
        winCounts = new byte[4];
        byte[][] data = CanvasHost.loadRecord("PARTIDA");
        try {
            if (data[0][0] == 1) {
                isNew = false;
            }
            if (data[0][3] == 1) {
                inProgress = true;
            }
            // Mode and difficulty are restored whether or not a game is in progress.
            inputMode = data[0][1];
            difficulty = data[0][2];
            bestTimes[0] = CanvasHost.getInt(data[0], 4);
            bestTimes[1] = CanvasHost.getInt(data[0], 8);
            bestTimes[2] = CanvasHost.getInt(data[0], 12);
            bestTimes[3] = CanvasHost.getInt(data[0], 16);
            // Clock, lives, blanks and grids are read only when byte 3 marks a game in progress;
            // otherwise the current values are kept.
            if (inProgress) {
                elapsedMs = CanvasHost.getInt(data[0], 20);
                livesLeft = data[0][24];
                emptiesLeft = data[0][25];
                solution = new byte[9][3][3];
                board = new byte[9][3][3];
                for (int b = 0; b < 9; ++b) {
                    for (int r = 0; r < 3; ++r) {
                        for (int c = 0; c < 3; ++c) {
                            solution[b][r][c] = data[0][26 + b * 9 + r * 3 + c];
                            board[b][r][c] = data[0][107 + b * 9 + r * 3 + c];
                            // Codes 10-19 come only from markErrors: the solution was shown, so
                            // play cannot resume.
                            if (board[b][r][c] > 9) paused = true;
                            // Every cell not fixed was a blank of the puzzle; restart (setState(4)) restores that count.
                            if (board[b][r][c] > -1) ++startBlanks;
                        }
                    }
                }
            }
            winCounts[0] = data[0][188];
            winCounts[1] = data[0][189];
            winCounts[2] = data[0][190];
            winCounts[3] = data[0][191];
        }
        catch (Exception e) {
            // If the record is null or too short, the indexing throws and lands here. Fields
            // already read keep their values, and no game counts as in progress.
            inProgress = false;
        }
    }

    // Devuelve true si v no choca con ningún valor puesto en la misma fila, bloque o columna de la celda actual.
    private boolean canPlace(byte v) {
        // Checks v against the row, box and column of the cursor. Given cells count with their
        // solution digit, and an empty cell hits the continue inside the switch, which moves on to
        // the next c.
        for (int b = 0; b < 9; ++b) {
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    byte current;
                    switch (board[b][r][c]) {
                        case -1: {
                            current = solution[b][r][c];
                            break;
                        }
                        case 0: {
                            continue;
                        }
                        default: {
                            current = board[b][r][c];
                        }
                    }
                    // The cursor cell itself is skipped, so its current value never blocks v.
                    if (b == cursorRow && r == cursorBand && c == cursorCol) continue;
                    if (b == cursorRow && current == v) {
                        return false;
                    }
                    // Same box means the same third of rows as cursorRow (rows 3 to 5 for
                    // cursorRow 4) and the same column group.
                    if (b / 3 == cursorRow / 3 && r == cursorBand && current == v) {
                        return false;
                    }
                    // Same column means the same group and position in every row.
                    if (r != cursorBand || c != cursorCol || current != v) continue;
                    return false;
                }
            }
        }
        return true;
    }
}
