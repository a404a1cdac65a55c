/*
 * Starts the game by putting a new ThrowGame on the display each time startApp runs; pausing and
 * destroying do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new ThrowGame());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
