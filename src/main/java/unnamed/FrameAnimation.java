package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation cut from the frames of one image.
 * <p>
 * Frames are equally sized cells of the image, numbered left to right, then top to bottom. With
 * a sequence set, the frame shown moves along the sequence in time; without one, frame 0 is shown.
 */
public final class FrameAnimation {

    /** Image holding the frames. */
    private Image image;
    /** Width of one frame in pixels. */
    private int frameWidth;
    /** Height of one frame in pixels. */
    private int frameHeight;
    /** Frame numbers played in turn, or null to show frame 0. */
    private int[] sequence;
    /** Time each step of the sequence is shown, in milliseconds. */
    private int delay;
    /** Number of steps of the sequence that are played. */
    private int frameCount;
    /** Sprite transform used by {@link #paint(Graphics)}. */
    private int transform;
    /** Centre x of the frame on screen. */
    private int x;
    /** Centre y of the frame on screen. */
    private int y;

    /**
     * Creates an animation from an image of frames.
     *
     * @param image       image holding the frames.
     * @param frameWidth  width of one frame.
     * @param frameHeight height of one frame.
     */
    public FrameAnimation(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * Sets the frames to play.
     *
     * @param frames frame numbers, played in turn.
     * @param delay  time each one is shown, in milliseconds.
     */
    public void setSequence(int[] frames, int delay) {
        // The caller's array is kept, not copied, so later changes to it change what plays. The
        // frame count isn't reset here and has to be set as well.
        sequence = frames;
        this.delay = delay;
    }

    /**
     * Sets how many steps of the sequence are played before it starts again.
     *
     * @param count number of steps.
     */
    public void setFrameCount(int count) {
        frameCount = count;
    }

    /**
     * Sets the transform used by {@link #paint(Graphics)}.
     *
     * @param transform one of the {@code Sprite.TRANS_*} constants.
     */
    public void setTransform(int transform) {
        this.transform = transform;
    }

    /**
     * Places the centre of the frame.
     *
     * @param x centre x.
     * @param y centre y.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Draws the current frame with the transform set by {@link #setTransform(int)}.
     *
     * @param g graphics context.
     */
    public void paint(Graphics g) {
        paint(g, transform);
    }

    /**
     * Draws the current frame with the given transform.
     *
     * @param g         graphics context.
     * @param transform one of the {@code Sprite.TRANS_*} constants.
     */
    public void paint(Graphics g, int transform) {
        int frame = 0;
        if (sequence != null) {
            // The step comes from the clock, so no update call is needed. Example: delay 100,
            // frameCount 4 and time 12345 ms give 123 % 4 = 3, so sequence[3] is shown. A delay or
            // frameCount of 0 throws ArithmeticException, and frameCount must not exceed the
            // sequence length.
            frame = sequence[(int) (System.currentTimeMillis() / delay % frameCount)];
        }
        // An image 96 px wide with 32 px frames has 3 columns, so frame 4 is cut from x 32 and y
        // frameHeight.
        int columns = image.getWidth() / frameWidth;
        // The centre anchor keeps x and y at the frame's centre, whatever the transform.
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
                transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
