/*
 * Moves and draws one skill or death animation. The constructor centres the position on the owner,
 * records the owner's lane and picks the frame sheet. update is called once per tick: it advances
 * eight pixels along the probe's facing and, for an attack skill, hits the first overlapping
 * fighter of the other side. drawBack and draw then render the effect through the camera offset.
 * finished is set after the ninth update, when the sheet is missing, or once a hit lands.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The animation of a skill or of a death. A skill's effect flies from its owner along the
 * owner's facing and, for an attack skill, lands its hit through GameScreen.resolveAttack; a death's
 * effect (owner skill -1) plays once where the fighter died.
 */
public final class Effect {

    // one frame sheet per effect, filled by GameScreen
    static Image[][] effectImages = new Image[6][];
    static int[] effectFrameWidths;
    static int[] effectFrameHeights;
    boolean finished;
    private final Fighter owner;
    private final GameScreen screen;
    /**
     * A Fighter built from the owner: its direction steers the flight, and on a hit it is moved
     * beside the target so that it can take the attack in the owner's place.
     */
    private final Fighter probe;
    private final boolean attack;
    private Image[] frames;
    /**
     * Frames per facing; 1 when the sheet is missing.
     */
    private int count;
    private int x;
    private int y;
    /**
     * Counts updates; tick % count picks the frame, so a 3-frame facing shows frames 1, 2, 0 over
     * ticks 1 to 3.
     */
    private int tick;
    // the owner's lane when it fired: its height for a shot across, its width up and down
    private int laneFrom;
    private int laneTo;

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
        // A death always uses sheet 2, whose frames all share one facing.
        int sheet = 2;
        if (owner.skill >= 0) {
            sheet = GameScreen.readSkillValue(owner.skill, 0);
            // A skill starts from the owner's centre: an owner at (100, 50) of 24 by 32 gives
            // (112, 66).
            this.x += owner.width / 2;
            this.y += owner.height / 2;
            // Directions 2 and 4 fly left and right in update, so the lane is the owner's vertical
            // span; 1 and 3 fly vertically and use its horizontal span.
            final boolean across = owner.direction == 2 || owner.direction == 4;
            this.laneFrom = across ? owner.y : owner.x;
            this.laneTo = this.laneFrom + (across ? owner.height : owner.width);
        }
        this.attack = owner.skill >= 0 && GameScreen.readSkillValue(owner.skill, 8) == 0;
        this.frames = effectImages[sheet];
        // rotated sheets hold four facings: as drawn, 270, 180 and 90 degrees
        this.count = this.frames == null ? 1 : sheet == 2 ? this.frames.length : this.frames.length / 4;
    }

    public final void update() {
        // Ticks 1 to 8 each move the effect, so a skill travels at most 64 pixels; the ninth
        // update ends it, and a missing sheet ends it at once.
        if (++this.tick > 8 || this.frames == null) {
            this.finished = true;
            return;
        }
        // A death's effect stays where it started and only animates.
        if (this.owner.skill < 0) {
            return;
        }
        // 1 moves down, 2 left, 3 up, and any other value moves right, in screen coordinates.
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
            // the first fighter of the other side whose sprite meets the effect in the owner's lane is
            // hit through resolveAttack: the probe stands one step before that fighter's shadow
            final boolean across = this.probe.direction == 2 || this.probe.direction == 4;
            // The hit box spans half the first frame's size on each side of the centre along the
            // flight, and the owner's whole lane across it: flying right at x 150 with a 32-pixel
            // frame covers x 134 to 166.
            final int w = this.frames[0].getWidth() / 2;
            final int h = this.frames[0].getHeight() / 2;
            final int left = across ? this.x - w : this.laneFrom;
            final int right = across ? this.x + w : this.laneTo;
            final int top = across ? this.laneFrom : this.y - h;
            final int bottom = across ? this.laneTo : this.y + h;
            // The !finished test stops the scan after the first hit, so one effect strikes at most
            // one fighter.
            for (int i = 0; i < GameScreen.activeSprites.size() && !this.finished; ++i) {
                final Fighter target = (Fighter) GameScreen.activeSprites.elementAt(i);
                if (target.side != this.owner.side && target.visible && target.x < right && target.x + target.width > left
                        && target.y < bottom && target.y + target.height > top) {
                    final int step = this.probe.moveStep * 2;
                    // The probe's shadow point is placed on the target's, then stepped back
                    // against the flight by twice its moveStep: flying right with moveStep 3
                    // leaves it 6 pixels left of the target.
                    this.probe.x = target.x + target.shadowX - this.probe.shadowX;
                    this.probe.y = target.y + target.shadowY - this.probe.shadowY;
                    switch (this.probe.direction) {
                        case 1:
                            this.probe.y -= step;
                            break;
                        case 2:
                            this.probe.x += step;
                            break;
                        case 3:
                            this.probe.y += step;
                            break;
                        default:
                            this.probe.x -= step;
                    }
                    this.screen.focusId = this.owner.side == 1 ? target.id : this.owner.id;
                    // resolveAttack's copy of the fighter skips id 0, the player's, so a monster's hit
                    // comes, as its melee hit does, from the monster itself
                    this.screen.resolveAttack(this.owner.side == 1 ? this.probe : this.owner);
                    this.finished = true;
                }
            }
        }
    }

    public final void drawBack(final Graphics graphics, final int cameraX, final int cameraY) {
        // Offsetting by half of maskWidths[1] and maskHeights[1] centres this drawing on the
        // effect.
        GameScreen.drawCameraImageStatic(graphics, GameScreen.mapBuffer, null, this.x + cameraX - GameScreen.maskWidths[1] / 2, this.y + cameraY - GameScreen.maskHeights[1] / 2, 2, 1);
    }

    public final void draw(final Graphics graphics, final int cameraX, final int cameraY) {
        // A one-facing sheet always uses facing 0; otherwise direction 4 picks 0, 3 picks 1, 2
        // picks 2 and 1 picks 3, matching the order of the rotated facings.
        final int facing = this.count == this.frames.length ? 0 : 4 - this.probe.direction;
        // With 3 frames per facing, direction 2 and tick 5 give frame 2 * 3 + 5 % 3 = 8.
        final Image frame = this.frames[facing * this.count + this.tick % this.count];
        // Anchor 20 is TOP | LEFT, so subtracting half the frame's size centres it on x and y.
        graphics.drawImage(frame, this.x + cameraX - frame.getWidth() / 2, this.y + cameraY - frame.getHeight() / 2, 20);
    }
}
