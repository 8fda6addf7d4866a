package brrp;

import javax.microedition.midlet.MIDlet;

/**
 * Starts MicroEmulator once, headless, so that Image, Font and Graphics can be made.
 */
public class Emulator extends MIDlet {

    private static boolean started;

    public static synchronized void start() {
        if (started)
            return;
        started = true;
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", Emulator.class.getName()});
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
