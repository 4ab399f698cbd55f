/*
 * Drives the whole game the way a player would, through Driver: a test starts App in the emulator,
 * steps frames by hand, presses keys by their CanvasHost.keyCodes index and then checks screen
 * fields, pixels of Driver's 128x128 picture, the saved record or the music player's state. App's
 * screens, Driver.canvas, the PARTIDA record store and DebugOverlay are statics that outlive a
 * test, so most tests begin with title(true), which deletes the save first. Index 8-11 are up,
 * down, left and right, 12 is fire and 13 the left soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Driver.choose;
import static unnamed.Driver.frames;
import static unnamed.Driver.key;
import static unnamed.Driver.menuState;
import static unnamed.Driver.newGame;
import static unnamed.Driver.pixel;
import static unnamed.Driver.press;
import static unnamed.Driver.title;

import app.App;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of shared/JOBS.md, each through the game as App starts it in MicroEmulator.
 */
public class JobsTest {

    /**
     * The title screen's state runs -1, 0, -2 and then 1 on the menu; each stage is checked by the
     * centre pixel of the first frame it draws.
     */
    @Test
    public void startUpShowsLogoSplashIntroThenTitleWithMusic() throws Exception {
        Driver.startClean();
        frames(1);
        assertEquals(-1, menuState());
        assertEquals(0x3060a0, pixel(64, 64));
        assertEquals(0xa03030, untilState(0));
        assertEquals(0x402000, untilState(-2));
        assertEquals(0xff6600, pixel(1, 1));
        // The intro does not end by itself within these five frames.
        frames(5);
        assertEquals(-2, menuState());
        // Pressed and never released: a held key skips the intro within two frames, as title()
        // does with fire.
        Driver.canvas.keyPressed(Driver.canvas.keyCodes[10]);
        frames(2);
        assertEquals(1, menuState());
        assertEquals(0x208040, pixel(64, 20));
        assertEquals(0x103050, pixel(1, 100));
        // The title music is already playing when the menu shows.
        assertEquals(Player.STARTED, ((Player) App.mainMenu.midi).getState());
    }

    /**
     * With no save, Continue (entry 1) is stepped over in both directions, and stepping wraps
     * between entry 0 and the last entry, 7.
     */
    @Test
    public void titleMenuStepsOverContinueWithoutASave() throws Exception {
        title(true);
        key(11);
        assertEquals(2, App.mainMenu.selected);
        key(10);
        assertEquals(0, App.mainMenu.selected);
        key(10);
        assertEquals(7, App.mainMenu.selected);
        // bounce moves on each frame while the menu idles.
        int bounce = App.mainMenu.bounce;
        frames(1);
        assertTrue(bounce != App.mainMenu.bounce);
        key(11);
        key(11);
        assertEquals(2, App.mainMenu.selected);
        // Index 4 is the 5 key, which selects like fire; entry 2 opens state 2, the options.
        key(4);
        assertEquals(2, menuState());
    }

    /**
     * Difficulty 1 must give 35 to 44 blanks, a matching empties counter and 7 lives.
     */
    @Test
    public void newGameIsAFreshPuzzleOfTheDifficulty() throws Exception {
        title(true);
        SudokuScreen game = newGame(1, 0);
        frames(1);
        assertSame(game, Driver.canvas.screen);
        int blanks = RulesTest.countBlanks(game);
        assertTrue(blanks >= 35 && blanks <= 44);
        assertEquals(blanks, game.emptiesLeft);
        assertEquals(7, game.livesLeft);
        RulesTest.assertValidSudoku(game.solution);
        assertEquals(0x202070, pixel(64, 120));
        assertEquals(0xffff00, pixel(122, 121));
    }

    /**
     * Mode 1 takes digits from the number keys, which is what Driver.solve needs; the win hands
     * the canvas to the credits screen.
     */
    @Test
    public void playingEveryBlankRightWins() throws Exception {
        title(true);
        SudokuScreen game = newGame(0, 1);
        Driver.solve();
        assertEquals(SudokuScreen.STATE_WIN, game.state);
        assertEquals(0, game.emptiesLeft);
        assertSame(App.finalScreen, Driver.canvas.screen);
    }

    /**
     * The soft key opens the in-game menu; two steps down and fire take its hint, which fills the
     * blank cursor cell with its solution digit.
     */
    @Test
    public void inGameMenuHintFillsTheCursorCell() throws Exception {
        title(true);
        SudokuScreen game = newGame(2, 0);
        key(13);
        assertEquals(SudokuScreen.STATE_MENU, game.state);
        assertEquals(0, game.board[game.cursorRow][game.cursorBand][game.cursorCol]);
        key(9);
        key(9);
        key(12);
        assertEquals(SudokuScreen.STATE_PLAY, game.state);
        assertEquals(game.solution[game.cursorRow][game.cursorBand][game.cursorCol], game.board[game.cursorRow][game.cursorBand][game.cursorCol]);
        // After the hint, lives read 3 and the clock reads at least 60000 ms.
        assertEquals(3, game.livesLeft);
        assertTrue(game.elapsedMs >= 60000);
        // A hint over a fixed cell (code -1) must change nothing: not the cell, the lives or the
        // clock.
        int[] fixed = RulesTest.find(game, -1);
        RulesTest.setCursor(game, fixed);
        int elapsed = game.elapsedMs;
        key(13);
        key(9);
        key(9);
        key(12);
        assertEquals(-1, game.board[fixed[0]][fixed[1]][fixed[2]]);
        assertEquals(3, game.livesLeft);
        assertEquals(elapsed, game.elapsedMs);
    }

    /**
     * Thirty frames come first, so the clock is above zero when the solve ends.
     */
    @Test
    public void winningSavesThenCreditsThenPicture() throws Exception {
        title(true);
        SudokuScreen game = newGame(0, 1);
        frames(30);
        Driver.solve();
        // Winning has already saved: the first record holds 1 at byte 188 and the elapsed time as
        // an int at byte 4.
        byte[] saved = CanvasHost.loadRecord("PARTIDA")[0];
        assertEquals(1, saved[188]);
        assertEquals(game.elapsedMs, CanvasHost.getInt(saved, 4));
        // The third credits line gives whole seconds: 75500 ms would read "75 segundos".
        assertEquals(new StringBuffer().append(game.elapsedMs / 1000).append(" segundos").toString(), App.finalScreen.lines[2]);
        // Ten frames in, fire does not leave the credits yet; after sixty more frames it moves the
        // game to its result picture.
        frames(10);
        key(12);
        assertSame(App.finalScreen, Driver.canvas.screen);
        frames(60);
        key(12);
        assertEquals(SudokuScreen.STATE_RESULT, game.state);
        frames(1);
        assertEquals(0xc06060, pixel(4, 16));
        assertTrue(pixel(50, 16) != 0xc06060);
        // Fire on the result picture goes back to the title.
        key(12);
        assertSame(App.mainMenu, Driver.canvas.screen);
    }

    /**
     * Forty frames keep the saved clock above zero, and a move right plus a typed 5 make the board
     * differ from the fresh puzzle.
     */
    @Test
    public void continueResumesTheSavedGameAfterARestart() throws Exception {
        title(true);
        SudokuScreen game = newGame(3, 1);
        frames(40);
        key(11);
        press(Canvas.KEY_NUM0 + 5);
        byte[][][] board = RulesTest.copy(game.board);
        int elapsed = game.elapsedMs;
        int blanks = game.emptiesLeft;
        // Soft key, up, fire: the in-game menu's exit, which saves.
        key(13);
        key(8);
        key(12);
        title(false);
        // With a save present, the title opens with Continue selected, so fire alone resumes the
        // game.
        assertEquals(1, App.mainMenu.selected);
        key(12);
        game = App.game;
        assertEquals(SudokuScreen.STATE_PLAY, game.state);
        assertTrue(java.util.Arrays.deepEquals(board, game.board));
        assertEquals(elapsed, game.elapsedMs);
        assertEquals(blanks, game.emptiesLeft);
        // At difficulty 3 the resumed game is expected to hold 2 lives, and both settings come
        // back with the board.
        assertEquals(2, game.livesLeft);
        assertEquals(3, game.difficulty);
        assertEquals(1, game.inputMode);
    }

    /**
     * In the options, fire on the first entry turns sound off, leaving the music PREFETCHED, and
     * fire again starts it once more.
     */
    @Test
    public void optionsToggleSoundAndStepSettingsAndSaveOnBack() throws Exception {
        title(true);
        choose(2);
        assertEquals(2, menuState());
        key(12);
        assertFalse(App.game.soundEnabled);
        assertEquals(Player.PREFETCHED, ((Player) App.mainMenu.midi).getState());
        key(12);
        assertEquals(Player.STARTED, ((Player) App.mainMenu.midi).getState());
        // One fire press on the second entry and three on the third leave difficulty 1 and mode 0.
        key(9);
        key(12);
        key(9);
        key(12);
        key(12);
        key(12);
        assertEquals(1, App.game.difficulty);
        assertEquals(0, App.game.inputMode);
        // Up lands on index 1, and two steps down then reach the entry that leaves; leaving saves,
        // so byte 2 of the record reads 1.
        key(8);
        assertEquals(1, App.mainMenu.menu.selectedIndex);
        key(9);
        key(9);
        key(12);
        assertEquals(1, menuState());
        assertEquals(1, CanvasHost.loadRecord("PARTIDA")[0][2]);
    }

    /**
     * Nine wins at difficulty 3 put a photo on gallery entry 3; the gallery opens on entry 0,
     * which has no photo here.
     */
    @Test
    public void galleryShowsUnlockedPicturesAndPansTheTallOne() throws Exception {
        title(true);
        App.game.winCounts[3] = 9;
        choose(3);
        assertEquals(4, menuState());
        frames(1);
        assertNull(App.mainMenu.photo);
        // Left wraps from 0 to 3 and loads that photo, whose offset falls frame by frame as it
        // pans.
        key(10);
        frames(1);
        assertEquals(3, App.mainMenu.selected);
        assertNotNull(App.mainMenu.photo);
        assertEquals(0xc0c060, pixel(64, 64));
        int offset = App.mainMenu.photoOffset;
        frames(3);
        assertTrue(App.mainMenu.photoOffset < offset);
        key(11);
        assertEquals(0, App.mainMenu.selected);
        key(12);
        assertEquals(1, menuState());
    }

    @Test
    public void recordsListBestTimesInABoxThatScrollsByItself() throws Exception {
        title(true);
        App.game.bestTimes[2] = 75500;
        choose(4);
        assertEquals(3, menuState());
        assertEquals("75 segundos", App.mainMenu.lines[9]);
        int offset = App.mainMenu.menu.scrollOffset;
        frames(5);
        assertEquals(offset - 5, App.mainMenu.menu.scrollOffset);
    }

    /**
     * Help (5) and About (6): every wrapped line must fit 120 wide in the menu font, help also
     * scrolls while down is held for five frames, and fire goes back to the title each time.
     */
    @Test
    public void helpAndAboutAreWrappedAndScrollWithUpAndDown() throws Exception {
        title(true);
        for (int entry = 5; entry <= 6; entry++) {
            choose(entry);
            OptionMenu box = App.mainMenu.menu;
            for (int i = 0; i < box.items.length; i++) {
                assertTrue(App.mainMenu.menuFont.stringWidth(box.items[i]) <= 120);
            }
            if (entry == 5) {
                Driver.canvas.keyPressed(Driver.canvas.keyCodes[9]);
                frames(5);
                Driver.canvas.keyReleased(Driver.canvas.keyCodes[9]);
                assertTrue(box.scrollOffset < 0);
            }
            key(12);
        }
        assertEquals(1, menuState());
    }

    /**
     * A clean start leaves no record; choosing Exit writes one, ends the MIDlet and clears the
     * music player.
     */
    @Test
    public void exitFromTheTitleSavesThenQuits() throws Exception {
        title(true);
        assertNull(CanvasHost.loadRecord("PARTIDA"));
        choose(7);
        assertNotNull(CanvasHost.loadRecord("PARTIDA"));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof App);
        assertNull(App.mainMenu.midi);
    }

    /**
     * The loop thread is let run here, unlike in the other tests, so the pause hooks meet real
     * ticks.
     */
    @Test
    public void hidingStopsTheLoopAndShowingRedrawsTheBoard() throws Exception {
        title(true);
        SudokuScreen game = newGame(0, 0);
        frames(1);
        Driver.canvas.running = true;
        // A key held at hide time must not stay down, so keyState must read 0 after hideNotify.
        Driver.canvas.keyPressed(Driver.canvas.keyCodes[9]);
        Driver.canvas.hideNotify();
        assertEquals(0, Driver.canvas.keyState);
        // While hidden, the clock must not move over 300 ms.
        int elapsed = game.elapsedMs;
        Thread.sleep(300);
        assertEquals(elapsed, game.elapsedMs);
        // The loop ticks only under the canvas lock, so holding it keeps a tick from running
        // between showNotify and the check of needsRedraw.
        synchronized (Driver.canvas) {
            Driver.canvas.showNotify();
            assertTrue(game.needsRedraw);
        }
        Thread.sleep(300);
        // Ticks are held back again before checking that the clock moved.
        Driver.canvas.running = false;
        assertTrue(game.elapsedMs > elapsed);
    }

    /**
     * Entry 0 is a plain string and entry 1 a DebugEntry drawn as ":k=v"; both are cleared in
     * finally so later tests don't draw them.
     */
    @Test
    public void debugOverlayDrawsTextAndKeyValueEntries() throws Exception {
        title(true);
        DebugOverlay.entries[0] = "texto de prueba";
        DebugOverlay.entries[1] = new DebugEntry("k", "v");
        try {
            frames(1);
        } finally {
            DebugOverlay.entries[0] = null;
            DebugOverlay.entries[1] = null;
        }
        // Font 0, 0, 8 is the small plain system font; the rightmost white pixel of each text row
        // must lie within 4 of that text's width, with the second entry one font height lower.
        Font font = Font.getFont(0, 0, 8);
        assertEquals(font.stringWidth("texto de prueba"), rightmostWhite(0, font.getHeight()), 4);
        assertEquals(font.stringWidth(":k=v"), rightmostWhite(font.getHeight(), font.getHeight()), 4);
    }

    // Frames until the title screen's state changes to this one; then the centre pixel of the
    // first frame it draws.
    private static int untilState(int state) throws Exception {
        // At most 30 frames; the assert below fails if the state was never reached.
        for (int i = 0; i < 30 && menuState() != state; i++) {
            frames(1);
        }
        assertEquals(state, menuState());
        // One more frame, so that the picture is drawn in the new state.
        frames(1);
        return pixel(64, 64);
    }

    /**
     * Stays -1 when no white pixel lies in these rows.
     */
    private static int rightmostWhite(int top, int height) {
        int right = -1;
        for (int y = top; y < top + height; y++) {
            for (int x = 0; x < 128; x++) {
                if (pixel(x, y) == 0xffffff && x > right) {
                    right = x;
                }
            }
        }
        return right;
    }

    /**
     * The sheet has 27 frames, and trimmed frame 18 draws from the same image as frame 8.
     */
    @Test
    public void spriteSheetLoadsFramesAndDrawsThemAtTheirPivot() throws Exception {
        Driver.start();
        SpriteSheet sheet = new SpriteSheet().load("/tablero.spr");
        assertEquals(27, sheet.frames.length);
        assertTrue(sheet.frames[18].trimmed);
        assertSame(sheet.frames[8].image, sheet.frames[18].image);
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        // Frame 3 is drawn at x 45 with 0 and at x 100 with 1; the expected ink lies left of x in
        // the first and right of x in the second, so the last argument flips the frame about its
        // pivot.
        sheet.drawFrame(g, 3, 45, 15, 0);
        sheet.drawFrame(g, 3, 100, 15, 1);
        sheet.drawFrame(g, 18, 10, 10, 0);
        // pixel() reads Driver.screen, so it is pointed at this picture.
        Driver.screen = image;
        assertEquals(0x505050, pixel(42, 20));
        assertEquals(0xffffff, pixel(45, 20));
        assertEquals(0x505050, pixel(101, 20));
        assertEquals(0xffffff, pixel(99, 20));
        assertEquals(0x0030d0, pixel(10, 10));
        assertEquals(0xffffff, pixel(14, 10));
    }
}
