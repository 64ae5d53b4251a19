/*
 * Serves as the full-screen game canvas and a static bridge to the device. It turns raw key codes
 * into the engine's bit mask, forwards numbered commands and requests, and reports visibility
 * changes. mapKeyCode and hideNotify share ignoreHide, so a system key seen by mapKeyCode cancels
 * the pause that the next hideNotify would request.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameView extends GameCanvas {
    public static boolean lowMemoryDevice = false;
    public static boolean fileConnectionSupported = false;
    public static boolean baseKeys = false;
    public static final int[] settingDefaults = {1, 10, 1, 0, 0, 0, 0, 0};
    public static boolean optionEnabled;
    public static int[] keyModes = {0, 0, 0, 0, 0, 1, 1, 1};
    public static boolean[] keyHeld = {false, false, false, false, false, false, false, false};
    /**
     * Every entry uses the small system font. Slots 3 and 5 are bold and the rest plain.
     */
    public static final Font[] fonts = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    public static final int[] fontLayout = {12, 0, 0, 2, 15, 0, 0, 2, 12, 0, 0, 2, 15, 0, 0, 2, 12, 0, 0, 2, 15, 0, 0, 2,
            15, 0, 0, 2, 15, 0, 0, 2};
    public static final int[] fontColors = {0, 0, 1, 16777215, 2, 16777215, 3, 0, 4, 0, 5, 16777215, 6, 16777215, 7, 16777215};
    public static final int[] resourceIds = {65597, 65598, 65599, 65600, 65601, 65602, 65603, 65604, 65605, 65606};
    public static final int[] fontEffects = {0, -1, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1};
    /** Set when a system key was pressed, so the following hideNotify does not pause the game. */
    public static boolean ignoreHide;

    public static final int runSimpleCommand(int command) {
        return runCommand(command, 0);
    }

    /**
     * Command 1 runs the platform action, command 2 turns the boolean query into 1 or 0, and
     * command 3 passes value through. Every other code returns 0.
     */
    public static final int runCommand(int command, int value) {
        switch (command) {
            case 1:
                GameEngine.platformAction();
                return 0;
            case 2:
                return GameEngine.platformQuery() ? 1 : 0;
            case 3:
                GameEngine.platformSetValue(value);
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Command 0 hands value to the MIDlet's platformRequest and lets its exception propagate.
     * Command 1 enables the option only for the exact string "1", and a null value throws. The
     * result is always 0.
     */
    public static final int handleRequest(int action, String value) throws Exception {
        switch (action) {
            case 0:
                ((MIDlet) GameEngine.midlet).platformRequest(value);
                break;
            case 1:
                optionEnabled = value.equals("1");
                break;
            default:
                break;
        }
        return 0;
    }

    public final String[] getLabels() {
        return null;
    }

    public final byte[] loadBytes(String str) {
        return null;
    }

    public GameView() {
        // Passing false keeps key events delivered to the canvas instead of suppressing them.
        super(false);
        setFullScreenMode(true);
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            fileConnectionSupported = true;
        } catch (Exception e) {
            fileConnectionSupported = false;
        }
        String platform = System.getProperty("microedition.platform");
        if (platform != null && platform.indexOf("600") != -1) {
            lowMemoryDevice = true;
            fileConnectionSupported = false;
        }
    }

    public void paint(Graphics graphics) {
    }

    /**
     * Consumes the one-shot ignoreHide flag. Otherwise it marks the engine hidden and asks it to
     * pause.
     */
    public final void hideNotify() {
        if (ignoreHide) {
            ignoreHide = false;
            return;
        }
        GameEngine.pauseRequested = true;
        GameEngine.hidden = true;
    }

    /**
     * Clears only the hidden flag, so a pause requested while hidden stays pending.
     */
    public final void showNotify() {
        GameEngine.hidden = false;
    }

    /**
     * Does nothing when vibration is disabled in the engine.
     */
    public static final void vibrate(int time) {
        if (GameEngine.vibrationEnabled) {
            Display.getDisplay(Main.instance).vibrate(time);
        }
    }

    /** Translates a device key code into the game's key bit mask. */
    public final int mapKeyCode(int keyCode) {
        // These four codes produce no key bit and only arm ignoreHide. In state 100 that happens
        // only while a kind-3 dialog is open.
        if (keyCode == -36 || keyCode == -37 || keyCode == -12 || keyCode == -10) {
            // system keys (volume etc.) hide the canvas without pausing the game
            if (GameEngine.state == 100) {
                if (GameEngine.currentScreen.activeDialog != null && GameEngine.currentScreen.activeDialog.kind == 3) {
                    ignoreHide = true;
                }
            } else {
                ignoreHide = true;
            }
            return 0;
        } else if (keyCode == KEY_NUM5) {
            return 16;
        } else {
            // Codes -6 and -7 map to bits 64 and 128 and trade them when softKeysSwapped is set,
            // so -6 gives 128 when swapped.
            if (keyCode == -6) {
                return GameEngine.softKeysSwapped ? 128 : 64;
            }
            if (keyCode == -7) {
                return GameEngine.softKeysSwapped ? 64 : 128;
            }
            // Digit keys are checked before getGameAction so they are never read as directions.
            // For example, '2' gives 1, '1' gives 256 and '#' gives 16384.
            if (keyCode == KEY_NUM2) {
                return 1;
            }
            if (keyCode == KEY_NUM8) {
                return 2;
            }
            if (keyCode == KEY_NUM4) {
                return 4;
            }
            if (keyCode == KEY_NUM6) {
                return 8;
            }
            if (keyCode == KEY_NUM1) {
                return 256;
            }
            if (keyCode == KEY_NUM3) {
                return 512;
            }
            if (keyCode == KEY_NUM7) {
                return 1024;
            }
            if (keyCode == KEY_NUM9) {
                return 2048;
            }
            if (keyCode == KEY_STAR) {
                return 4096;
            }
            if (keyCode == KEY_POUND) {
                return 16384;
            }
            // Remaining codes go through the game actions UP, LEFT, RIGHT, DOWN and FIRE, reusing
            // the bits of '2', '4', '6', '8' and '5'. Any other action, or an exception from
            // getGameAction, returns 8192.
            try {
                switch (getGameAction(keyCode)) {
                    case UP:
                        return 1;
                    case LEFT:
                        return 4;
                    case RIGHT:
                        return 8;
                    case DOWN:
                        return 2;
                    case FIRE:
                        return 16;
                    default:
                        return 8192;
                }
            } catch (Exception e) {
                return 8192;
            }
        }
    }
}
