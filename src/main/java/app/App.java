package app;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.CanvasHost;
import unnamed.CreditsScreen;
import unnamed.MenuScreen;
import unnamed.SudokuScreen;

/**
 * The MIDlet: makes the canvas and the three screens, loads the saved game and starts on the
 * title screen.
 */
public final class App extends MIDlet {

    public static SudokuScreen game;
    public static MenuScreen mainMenu;
    public static CreditsScreen finalScreen;
    private CanvasHost canvas;

    protected void startApp() {
        // startApp runs again on resume from pauseApp; the game is made only the first time.
        if (canvas == null) {
            canvas = new CanvasHost(this);
            mainMenu = new MenuScreen();
            game = new SudokuScreen();
            finalScreen = new CreditsScreen();
            game.loadGame();
            canvas.setScreen(mainMenu);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Ends the loop after the current screen's onHide; both the system and
        // CanvasHost.requestExit call this.
        canvas.stop();
    }

    /**
     * The lines of a UTF-8 text resource. With a font, each line is wrapped at spaces into pieces
     * no wider than width; a single word wider than that stays whole.
     */
    public static String[] loadLines(String path, BitmapFont font, int width) {
        Vector lines = new Vector();
        try {
            // Any failure, a missing resource included, is printed and ends the read; the lines
            // gathered so far are returned, possibly none.
            InputStreamReader reader = new InputStreamReader(App.class.getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    addLine(lines, line.toString(), font, width);
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line without '\n' still counts; a final '\n' adds no empty line.
            if (line.length() > 0) {
                addLine(lines, line.toString(), font, width);
            }
            reader.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("TXT:").append(path).append(" ").append(e.toString()).toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void addLine(Vector lines, String line, BitmapFont font, int width) {
        while (font != null && font.stringWidth(line) > width && line.indexOf(' ') > 0) {
            // The first word goes on the line however wide; more words while they fit.
            int cut = line.indexOf(' ');
            // next walks the spaces; cut ends at the last space whose prefix fits. With "ab cd ef"
            // where only "ab cd" fits, cut is 5, "ab cd" is added and "ef" goes on.
            for (int next = cut; next > 0 && font.stringWidth(line.substring(0, next)) <= width; next = line.indexOf(' ', next + 1)) {
                cut = next;
            }
            lines.addElement(line.substring(0, cut));
            // The space at cut is dropped from both pieces.
            line = line.substring(cut + 1);
        }
        lines.addElement(line);
    }
}
