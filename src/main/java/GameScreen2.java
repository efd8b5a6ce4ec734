/*
 * Sets the canvas to full-screen mode and records its size. It also holds the font, random source,
 * light-effects switch and sound player that the game shares, plus helpers that cut frames out of
 * a sheet.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas that GameScreen draws on, with the screen size, font, random source,
 * background music and image cutting that the game shares.
 */
public abstract class GameScreen2 extends Canvas {

    static int screenWidth;
    static int screenHeight;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Random random = new Random();
    // light effects: mask glows and effect backgrounds are drawn only while this is set
    static boolean lightEffectsOn = true;
    SoundPlayer soundPlayer;

    protected GameScreen2() {
        this.setFullScreenMode(true);
        // The size is read after setFullScreenMode so that it covers the whole display.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    /**
     * Cuts the image into w by h frames, row by row.
     */
    public static Image[] splitFrames(final Image image, final int w, final int h) {
        // Integer division drops pixels past the last whole frame: a 100 by 64 sheet cut into 32
        // by 32 gives 3 columns and 6 frames, with frame 4 at (32, 32).
        final int cols = image.getWidth() / w;
        final Image[] frames = new Image[cols * (image.getHeight() / h)];
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = cropImage(image, i % cols * w, i / cols * h, w, h);
        }
        return frames;
    }

    public static Image cropImage(final Image image, final int x, final int y, final int w, final int h) {
        // Transform 0 copies the region without rotation or mirroring.
        return Image.createImage(image, x, y, w, h, 0);
    }

    protected final void stopSound() {
        if (this.soundPlayer != null) {
            this.soundPlayer.halt();
        }
    }
}
