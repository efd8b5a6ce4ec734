import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The animation of a skill or of a death. A skill's effect flies from its owner along the
 * owner's facing and, for an attack skill, lands its hit through GameScreen.enemyAttack; a death's
 * effect (owner moveType -1) plays once where the fighter died.
 */
public final class Effect {

    // one frame sheet per effect, filled by GameScreen; offsetX and offsetY are the frame sizes
    static Image[][] effectImages = new Image[6][];
    static int[] effectOffsetX;
    static int[] effectOffsetY;
    boolean finished;
    private final Fighter owner;
    private final GameScreen screen;
    private final Fighter probe;
    private final boolean attack;
    private Image[] frames;
    private int count;
    private int x;
    private int y;
    private int tick;

    /**
     * x and y are the owner's top left for a skill and the centre for a death. Column 0 of the
     * skill table picks the frame sheet and column 8, when 0, marks an attack skill.
     */
    public Effect(final byte type, final Fighter owner, final GameScreen screen, final int x, final int y) {
        this.owner = owner;
        this.screen = screen;
        this.probe = new Fighter(owner);
        this.x = x;
        this.y = y;
        int sheet = 2;
        if (owner.moveType >= 0) {
            sheet = GameScreen.readMapValue(owner.moveType, 0);
            this.x += owner.width / 2;
            this.y += owner.height / 2;
        }
        this.attack = owner.moveType >= 0 && GameScreen.readMapValue(owner.moveType, 8) == 0;
        this.frames = effectImages[sheet];
        // rotated sheets hold four facings: as drawn, 270, 180 and 90 degrees
        this.count = this.frames == null ? 1 : sheet == 2 ? this.frames.length : this.frames.length / 4;
    }

    public final void update() {
        if (++this.tick > 8 || this.frames == null) {
            this.finished = true;
            return;
        }
        if (this.owner.moveType < 0) {
            return;
        }
        switch (this.probe.direction) {
            case 1:
                this.y += 8;
                break;
            case 2:
                this.x -= 8;
                break;
            case 3:
                this.y -= 8;
                break;
            default:
                this.x += 8;
        }
        if (this.attack) {
            // the probe stands where the effect is; a sprite it meets becomes the focus and is hit
            final int focus = this.screen.focusId;
            this.probe.x = this.x - this.owner.width / 2;
            this.probe.y = this.y - this.owner.height / 2;
            this.screen.focusId = -1;
            this.screen.enemyAttack(this.probe);
            if (this.screen.focusId > 0 || this.screen.blocked) {
                this.finished = true;
            } else {
                this.screen.focusId = focus;
            }
        }
    }

    public final void drawBack(final Graphics graphics, final int cameraX, final int cameraY) {
        GameScreen.drawCameraImageStatic(graphics, GameScreen.cachedImageA, null, this.x + cameraX - GameScreen.frameWidths[1] / 2, this.y + cameraY - GameScreen.frameHeights[1] / 2, 2, 1);
    }

    public final void draw(final Graphics graphics, final int cameraX, final int cameraY) {
        final int facing = this.count == this.frames.length ? 0 : 4 - this.probe.direction;
        final Image frame = this.frames[facing * this.count + this.tick % this.count];
        graphics.drawImage(frame, this.x + cameraX - frame.getWidth() / 2, this.y + cameraY - frame.getHeight() / 2, 20);
    }
}
