package unnamed;

import javax.microedition.lcdui.Canvas;

// Manages the state of key events
public final class KeyMapper
{
    /**
     * Static, so one mark is shared by all instances until consumeFlag clears it.
     */
    private static boolean flag;
    private Canvas canvas;

    public KeyMapper(Canvas canvas) {
        this.canvas = canvas;
    }


    /**
     * Sets the flag and returns the key code, translated to a game action if it is negative
     */
    public final int getGameActionMarked(int keyCode) {
        flag = true;
        return translateKey(keyCode);
    }

    public final int getGameAction(int keyCode) {
        return translateKey(keyCode);
    }
    
    private int translateKey(int keyCode)
    {
        // Negative key codes are turned into game actions; zero and positive codes are returned
        // unchanged.
        if (keyCode < 0) {
            keyCode = canvas.getGameAction(keyCode);
        }
        return keyCode;
    }

    /**
     * Returns whether a key was marked since the last call and resets the flag, so each mark is
     * reported once.
     */
    public static boolean consumeFlag() {
        boolean result = flag;
        flag = false;
        return result;
    }
}
