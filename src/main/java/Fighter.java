/*
 * Builds each fighter from a fixed-layout record in GameScreen.fighterData, picks its sprite
 * source, and then moves, acts and draws it frame by frame. moveBy moves the logical posX and posY
 * inside bounds and calls step, which moves the drawn x and y and cycles frameIndex. startAction
 * begins an attack or a skill, and update returns the fighter to idle once actionTimer reaches
 * actionDuration. draw runs once per frame: it advances the effect timers and picks a frame from
 * animMode, direction and whether x or y changed since the last draw. setDirection and setFacing
 * set the facing plus a small offset that draw applies briefly after an action starts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A combatant whose stats, sizes and resource names come from a record in GameScreen.fighterData.
 * Position, facing, action timers and the drawing state are kept here.
 */
public final class Fighter {

    int exp;
    int strength;
    int vitality = 300;
    /**
     * Together with maxHp, sets the width of the hp bar drawn by draw.
     */
    int hp;
    int maxHp;
    int mp = 100;
    int attributePoints = 100;
    int stamina = 100;
    int maxStamina = 100;
    int maxMana;
    /**
     * Spent by skill casts in startAction. A cast is refused with a message when mana is below the
     * skill's cost.
     */
    int mana;
    int hitChance = 70;
    int energy;
    int agility;
    int skillPoints;
    int gold;
    int level;
    int attack;
    int defense;
    int id;
    int type;
    String deathScript;
    int skill;
    boolean visible;
    boolean active;
    /**
     * Side 1 gets smaller nudges from setDirection and a longer nudge window in draw, and it uses
     * the idle and acting frames of the 10-frame set. It also pays mana for skills. Any other side
     * casts skill 2 for free.
     */
    int side;
    private boolean messageShown;
    int messageDuration;
    int messageTimer;
    String[] messageLines;
    boolean levelBonusPending = true;
    /**
     * Set to 1 by startAction and back to 0 by update when the action ends. draw applies the nudge
     * offsets only while it is 1.
     */
    public int actionState = 0;
    /**
     * 0 means idle, and startAction accepts a new action only at 0. Type 1 resolves an attack and
     * type 3 casts the current skill.
     */
    public byte actionType = 0;
    /**
     * Grows by GameScreen.frameDelay on each update and is reset to 0 by startAction. A new action
     * also needs this timer to have reached actionDuration.
     */
    int actionTimer;
    int actionDuration;
    int width;
    int height;
    int animFrames;
    int moveStep;
    public boolean talksOnContact;
    int animMode;
    /**
     * Written only by setFacing for inputs 5 to 8. It holds the two straight directions that make
     * up that diagonal.
     */
    byte[] diagonalDirs = new byte[2];
    int moveDir;
    String spriteKey;
    String talkScript;
    /**
     * posX and posY are the logical position that moveBy tests against its bounds. x and y are the
     * drawn position, moved by the same step. reset zeroes both pairs.
     */
    int posX;
    int posY;
    int x;
    int y;
    int frameIndex;
    byte direction;
    Image[] frames;
    static Image[] healFx;
    static Image[] dustFx;
    /**
     * Counts draws since the heal skill started. It starts at 200, so no glow is shown until a
     * cast resets it.
     */
    int healEffectTime;
    int skill1EffectTime;
    int shadowX;
    int shadowY;
    int shadowW;
    int shadowH;
    int tick;
    int lastX;
    int lastY;
    int frameNo;
    /**
     * Advanced by frameDelay in update. The bar is drawn while 0 <= hpBarTimer < 1000, so the
     * starting value of 2000 keeps it hidden.
     */
    int hpBarTimer = 2000;
    /**
     * Set by setDirection. draw adds it to the drawn position only for a few draws after an action
     * starts.
     */
    byte offsetX;
    byte offsetY;
    /**
     * Cursor into GameScreen.fighterData, used only while the record is read during construction.
     */
    int readPos;
    ResourceLoader sprites;

    /**
     * A blank fighter that stands for the player until initGame builds the real one.
     */
    public Fighter() {
    }

    /**
     * Copies only side, position, shadow box, moveStep and direction. Stats, frames and the sprite
     * source keep their field defaults.
     */
    public Fighter(final Fighter fighter) {
        this.side = fighter.side;
        this.x = fighter.x;
        this.y = fighter.y;
        this.shadowX = fighter.shadowX;
        this.shadowY = fighter.shadowY;
        this.shadowW = fighter.shadowW;
        this.shadowH = fighter.shadowH;
        this.moveStep = fighter.moveStep;
        this.direction = fighter.direction;
    }

    /**
     * The record starts at 2 + type * GameScreen.fighterRecordSize. For example, type 3 with a stride
     * of 44 starts at byte 134. The reads below must follow the record layout byte for byte,
     * because each read advances readPos.
     */
    public Fighter(final int type, final int id) {
        this.type = type;
        this.id = id;
        this.readPos = 2 + type * GameScreen.fighterRecordSize;
        // Read order: attack and animMode at one byte each, then hp, maxHp, maxMana and mana at
        // two bytes each. Then come width, height, defense, animFrames, moveStep, the talk flag,
        // four shadow bytes and three 8-byte names, for 44 bytes in all.
        this.attack = this.readByte();
        this.animMode = this.readByte();
        this.hp = this.readShort();
        this.maxHp = this.readShort();
        this.maxMana = this.readShort();
        this.mana = this.readShort();
        this.width = this.readByte();
        this.height = this.readByte();
        this.defense = this.readByte();
        this.animFrames = this.readByte();
        this.moveStep = this.readByte();
        // Only the value 1 sets talksOnContact. Any other value leaves it false.
        if (this.readByte() == 1) {
            this.talksOnContact = true;
        }
        this.shadowX = this.readByte();
        this.shadowY = this.readByte();
        this.shadowW = this.readByte();
        this.shadowH = this.readByte();
        // On load the shadow box moves up 4 and grows 2 taller. draw then draws the ellipse 6
        // lower and 3 shorter, while hitTest uses the adjusted box as it is.
        this.shadowY -= 4;
        this.shadowH += 2;
        this.spriteKey = this.readName();
        this.talkScript = this.readName();
        this.deathScript = this.readName();
        // The asset loader is used when it holds spriteKey, otherwise the image loader.
        if (GameScreen.assetLoader.findAsset(this.spriteKey) >= 0) {
            this.sprites = GameScreen.assetLoader;
        } else {
            this.sprites = GameScreen.imageLoader;
        }
        // Type 0 takes ten frames from fixed slices of /rl.png, each 39 high and of varying width.
        // Other types ask loadCachedImages for frames of the record's width and height.
        if (type != 0) {
            this.frames = MainMidlet.screen.loadCachedImages(this.sprites, this.spriteKey, this.width, this.height, false, true);
        } else {
            final Image image = Image.createImage(GameScreen.imageLoader.loadImage("/rl.png"));
            (this.frames = new Image[10])[0] = GameScreen.cropImage(image, 0, 0, 16, 39);
            this.frames[1] = GameScreen.cropImage(image, 16, 0, 16, 39);
            this.frames[2] = GameScreen.cropImage(image, 32, 0, 26, 39);
            this.frames[3] = GameScreen.cropImage(image, 58, 0, 28, 39);
            this.frames[4] = GameScreen.cropImage(image, 86, 0, 13, 39);
            this.frames[5] = GameScreen.cropImage(image, 99, 0, 16, 39);
            this.frames[6] = GameScreen.cropImage(image, 115, 0, 16, 39);
            this.frames[7] = GameScreen.cropImage(image, 131, 0, 16, 39);
            this.frames[8] = GameScreen.cropImage(image, 147, 0, 12, 39);
            this.frames[9] = GameScreen.cropImage(image, 159, 0, 14, 39);
        }
        // The heal and dust frames are static, so they are loaded once, by the first fighter built
        // with this constructor.
        if (Fighter.healFx == null) {
            Fighter.healFx = GameScreen.splitFrames(GameScreen.imageLoader.loadImage("/m0.png"), 45, 45);
        }
        if (Fighter.dustFx == null) {
            Fighter.dustFx = GameScreen.splitFrames(GameScreen.imageLoader.loadImage("/m1.png"), 38, 12);
        }
        this.reset();
    }

    /**
     * The byte is sign-extended, so stored values from 128 upward read as negative numbers.
     */
    private byte readByte() {
        final byte b = GameScreen.fighterData[this.readPos];
        ++this.readPos;
        return b;
    }

    /**
     * Reads big-endian and unsigned, giving 0 to 65535. For example, bytes 0x01 and 0x2C give 300.
     */
    private int readShort() {
        final byte high = GameScreen.fighterData[this.readPos];
        ++this.readPos;
        final byte low = GameScreen.fighterData[this.readPos];
        ++this.readPos;
        return ((high & 0xFF) << 8 | (low & 0xFF));
    }

    // Reads a fixed 8-byte resource name; blank names yield null
    private String readName() {
        String path = null;
        final String s;
        // The 8 bytes are decoded with the platform default charset and trimmed of padding. A name
        // abc becomes /abc.
        if ((s = new String(GameScreen.fighterData, this.readPos, 8).trim()).length() > 0) {
            path = new StringBuffer().append("/").append(s).toString();
        }
        // readPos advances 8 even for a blank name, so the fields after it stay aligned.
        this.readPos += 8;
        return path;
    }

    /**
     * Puts the fighter at the origin in both position pairs, facing 1, active and visible. Both
     * effect timers go to 200, which hides the heal glow (shown under 20). The skill effect stays
     * hidden only while 30 * levels[1] is at most 200.
     */
    public final void reset() {
        this.posY = 0;
        this.posX = 0;
        this.y = 0;
        this.x = 0;
        this.direction = 1;
        this.active = true;
        this.visible = true;
        this.skill1EffectTime = 200;
        this.healEffectTime = 200;
    }

    /**
     * Zeroing the timer opens the 1000-unit window in which draw shows the bar.
     */
    public final void showHpBar() {
        this.hpBarTimer = 0;
    }

    /**
     * The text is wrapped to two thirds of the screen width. messageTimer is not reset here, so
     * showing a new text while one is up keeps the time already counted.
     */
    public final void showMessage(final String s, final int messageDuration) {
        this.messageLines = GameScreen.wrapText(s, 2 * GameScreen.screenWidth / 3);
        this.messageDuration = messageDuration;
        this.messageShown = true;
    }

    public final boolean isMessageShown() {
        return this.messageShown;
    }

    private void hideMessage() {
        this.messageShown = false;
        GameScreen.scriptState = 3;
    }

    /**
     * Ignored unless the fighter is idle and the previous duration has run out. Resetting
     * actionTimer and tick makes both the nudge in draw and the end test in update count from this
     * call.
     */
    public final void startAction(final byte action, final int duration) {
        if (this.actionType == 0 && this.actionTimer >= this.actionDuration) {
            this.actionType = action;
            this.actionDuration = duration;
            this.actionTimer = 0;
            this.actionState = 1;
            this.tick = 0;
            switch (this.actionType) {
                case 1: {
                    // The attack is resolved once, at the moment the action starts.
                    MainMidlet.screen.resolveAttack(this);
                    break;
                }
                case 3: {
                    // The cost comes from map value 5 for this skill. Fighters not on side 1
                    // pay nothing and are forced to skill 2.
                    int manaCost = GameScreen.readSkillValue(this.skill, 5);
                    final int stage = GameScreen.readSkillValue(GameScreen.startSkill, 1);
                    if (this.side != 1) {
                        manaCost = 0;
                        this.skill = 2;
                    }
                    if (this.mana >= manaCost) {
                        // Zeroing an effect timer starts the effect window that draw checks:
                        // healEffectTime under 20 ticks, or skill1EffectTime under 30 * levels[1].
                        if (this.skill == 0) {
                            this.healEffectTime = 0;
                        } else if (this.skill == 1) {
                            this.skill1EffectTime = 0;
                        }
                        // An effect is spawned and mana spent only when the stage value is 2.
                        // skill 0 at full player hp spends nothing, although its timer was
                        // already reset.
                        if (stage == 2) {
                            if (this.skill == 0 && GameScreen.player.hp >= GameScreen.player.maxHp) {
                                break;
                            }
                            GameScreen.effects.addElement(new Effect((byte) 0, this, MainMidlet.screen, this.x, this.y));
                            this.mana -= manaCost;
                            break;
                        }
                        break;
                    } else {
                        // When mana is short, only the message is shown, for 500.
                        this.showMessage("\u9b54\u6cd5\u4e0d\u8db3", 500);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called once per frame. For example, with frameDelay 100 and duration 500, actionTimer
     * reaches 500 on the fifth update and the fighter goes idle.
     */
    public final void update() {
        this.actionTimer += GameScreen.frameDelay;
        this.hpBarTimer += GameScreen.frameDelay;
        if (this.actionType != 0) {
            if (this.actionTimer == GameScreen.frameDelay * 5 || this.actionTimer == GameScreen.frameDelay * 10) {
                this.startAction(this.actionType, 0);
            }
            if (this.actionTimer >= this.actionDuration) {
                this.actionType = 0;
                this.actionState = 0;
            }
        }
    }

    /**
     * Lines stack upward from above the fighter and are drawn 14 apart. Each line is centred, then
     * shifted by half the fighter's distance from screen centre. With width 240 and the fighter's
     * centre drawn at 180, the shift is 30.
     */
    public final void drawBubble(final Graphics graphics) {
        if (this.messageShown) {
            final int length = this.messageLines.length;
            final int top = this.y + MainMidlet.screen.cameraY - length * 15;
            graphics.setColor(0);
            for (int i = 0; i < length; ++i) {
                GameScreen.drawOutlinedString(graphics, this.messageLines[i], (GameScreen.screenWidth - GameScreen.font.stringWidth(this.messageLines[i])) / 2 + (MainMidlet.screen.cameraX + this.x + this.width / 2 - GameScreen.screenWidth / 2) / 2, top + i * 14, 0, 16776960);
            }
        }
    }

    /**
     * cameraX and cameraY are added to the fighter position. The message, tick and idle counters advance once
     * per call, so they count drawn frames.
     */
    public final void draw(final Graphics graphics, int cameraX, int cameraY) {
        int moving = 0;
        int walkPhase = 0;
        if (this.messageShown) {
            // When the bubble closes, the timer goes back to 0 and the lines are dropped.
            if ((this.messageTimer += GameScreen.frameDelay) > this.messageDuration) {
                this.hideMessage();
                this.messageLines = null;
                this.messageTimer = 0;
            }
        }
        ++this.tick;
        ++this.healEffectTime;
        ++this.skill1EffectTime;
        final int screenX = this.x + cameraX;
        final int screenY = this.y + cameraY;
        int offsetX = 0;
        byte offsetY = 0;
        // The nudge lasts for the first two draws after an action starts on sides other than 1,
        // and for five draws on side 1.
        if (this.actionState == 1 && this.tick <= 2 && this.side != 1) {
            offsetX = this.offsetX;
            offsetY = this.offsetY;
        }
        if (this.actionState == 1 && this.tick <= 5 && this.side == 1) {
            offsetX = this.offsetX;
            offsetY = this.offsetY;
        }
        graphics.setColor(0);
        // The shadow ellipse is drawn before the body, so the body covers it.
        graphics.fillArc(screenX + this.shadowX, screenY + this.shadowY + 6, this.shadowW, this.shadowH - 3, 0, 360);
        if (this.healEffectTime < 20 && GameScreen.player.hp < GameScreen.player.maxHp && GameScreen.lightEffectsOn) {
            GameScreen.drawCameraImageStatic(graphics, GameScreen.mapBuffer, null, screenX - 16, screenY + 25, 0, 0);
        }
        if (GameScreen.combatArea && this.skill1EffectTime < 30 * GameScreen.levels[1]) {
            if (GameScreen.lightEffectsOn) {
                GameScreen.drawCameraImageStatic(graphics, GameScreen.mapBuffer, null, screenX - 15, screenY + 25, 0, 0);
            }
            // Frames 0 to 2 of dustFx go under the body here. Frames 3 to 5 go over it further
            // down.
            graphics.drawImage(Fighter.dustFx[this.tick % 3], screenX + offsetX - 13, screenY + offsetY + 10, 20);
        }
        if (this.hpBarTimer >= 0 && this.hpBarTimer < 1000) {
            graphics.setColor(16711680);
            // The bar is 20 wide at full hp and centred on the fighter, so hp 150 of 300 fills 10.
            // The outline is 21 by 4, drawn one pixel outside the bar.
            graphics.fillRect(screenX - (20 - this.width) / 2, screenY - 3, this.hp * 20 / this.maxHp, 3);
            graphics.setColor(0);
            graphics.drawRect(screenX - (20 - this.width) / 2 - 1, screenY - 4, 21, 4);
        }
        // Movement is detected against the position saved at the end of the previous draw. walkPhase then
        // alternates between 0 and 1 to pick walk frames.
        if (this.lastX != this.x || this.lastY != this.y) {
            walkPhase = (this.tick % 2);
            moving = 1;
        }
        switch (this.animMode) {
            case 0: {
                // Frames come in groups of animFrames for each direction, starting at direction 1.
                // With 3 frames each, direction 2 and frameIndex 1 give frame 4. An index past the
                // end is clamped to the last frame.
                this.frameNo = (this.direction - 1) * this.animFrames + this.frameIndex;
                if (this.frameNo >= this.frames.length) {
                    this.frameNo = this.frames.length - 1;
                }
                GameScreen.drawImageAt(graphics, this.frames[this.frameNo], screenX + offsetX, screenY + offsetY);
                break;
            }
            case 1: {
                int frame = 0;
                int manipulation = 0;
                switch (this.frames.length) {
                    case 8: {
                        switch (this.direction) {
                            case 1: {
                                // Walking alternates between two frames for each facing. Standing
                                // uses the first frame, since walkPhase stays 0.
                                frame = ((walkPhase == 0) ? 0 : 4);
                                break;
                            }
                            case 2: {
                                frame = 1 + walkPhase;
                                break;
                            }
                            case 3: {
                                frame = ((walkPhase == 0) ? 3 : 7);
                                break;
                            }
                            case 4: {
                                frame = 5 + walkPhase;
                                break;
                            }
                        }
                        GameScreen.drawImageAt(graphics, this.frames[frame], screenX + offsetX, screenY + offsetY);
                        break;
                    }
                    // Six-frame sets use one fixed frame for each facing, so frames 3 and 5 are
                    // never picked.
                    case 6: {
                        switch (this.direction) {
                            case 1: {
                                frame = 0;
                                break;
                            }
                            case 2: {
                                frame = 1;
                                break;
                            }
                            case 3: {
                                frame = 2;
                                break;
                            }
                            case 4: {
                                frame = 4;
                                break;
                            }
                        }
                        GameScreen.drawImageAt(graphics, this.frames[frame], screenX + offsetX, screenY + offsetY);
                        break;
                    }
                    // Direction 4 reuses direction 2's frames 2 to 4, passing manipulation 8192 to
                    // drawRotatedImage.
                    case 10: {
                        switch (this.direction) {
                            case 1: {
                                frame = ((this.tick % 2 == 0) ? 0 : 1);
                                break;
                            }
                            case 2: {
                                frame = ((this.tick % 3 == 0) ? 2 : ((this.tick % 3 == 1) ? 3 : 4));
                                break;
                            }
                            case 3: {
                                frame = ((this.tick % 2 == 0) ? 5 : 6);
                                break;
                            }
                            case 4: {
                                frame = ((this.tick % 3 == 0) ? 2 : ((this.tick % 3 == 1) ? 3 : 4));
                                manipulation = 8192;
                                break;
                            }
                        }
                        // An idle side-1 fighter uses frames 7 to 9, with direction 4 mirroring
                        // frame 8. Directions 2 and 4 are shifted 2 to the right.
                        if (moving == 0 && this.actionType == 0 && this.side == 1) {
                            if (this.direction == 1) {
                                frame = 7;
                            } else if (this.direction == 2) {
                                frame = 8;
                            } else if (this.direction == 3) {
                                frame = 9;
                            } else if (this.direction == 4) {
                                frame = 8;
                                manipulation = 8192;
                            }
                            if (this.direction == 2 || this.direction == 4) {
                                offsetX += 2;
                            }
                            GameScreen.drawRotatedImage(graphics, this.frames[frame], screenX + offsetX, screenY + offsetY, manipulation);
                            break;
                        }
                        // A side-1 fighter acting in place holds one frame for each facing instead
                        // of cycling.
                        if (moving == 0 && this.actionType != 0 && this.side == 1) {
                            if (this.direction == 1) {
                                frame = 1;
                            } else if (this.direction == 3) {
                                frame = 6;
                            } else if (this.direction == 2) {
                                frame = 4;
                            } else if (this.direction == 4) {
                                frame = 4;
                                manipulation = 8192;
                            }
                            GameScreen.drawRotatedImage(graphics, this.frames[frame], screenX + offsetX, screenY + offsetY, manipulation);
                            break;
                        }
                        // Facing 4 while walking shifts the frame 10 left. Frame 4 gets 7 of that
                        // back, so it ends 3 left.
                        if (moving == 1) {
                            if (this.direction == 4) {
                                offsetX -= 10;
                            }
                            if (this.direction == 4 && frame == 4) {
                                GameScreen.drawRotatedImage(graphics, this.frames[frame], screenX + offsetX + 7, screenY + offsetY, manipulation);
                                break;
                            }
                            GameScreen.drawRotatedImage(graphics, this.frames[frame], screenX + offsetX, screenY + offsetY, manipulation);
                            break;
                        }
                        // A standing fighter of another side in the 10-frame set draws no body
                        // here.
                        break;
                    }
                }
                break;
            }
        }
        // The glow sits 16 left of the body, or 7 left for a fighter walking while facing 4.
        if (this.healEffectTime < 20 && GameScreen.player.hp < GameScreen.player.maxHp) {
            if (this.direction != 4) {
                graphics.drawImage(Fighter.healFx[this.tick % 3], screenX + offsetX - 16, screenY + offsetY, 20);
            } else if (moving == 0) {
                graphics.drawImage(Fighter.healFx[this.tick % 3], screenX + offsetX - 16, screenY + offsetY, 20);
            } else {
                graphics.drawImage(Fighter.healFx[this.tick % 3], screenX + offsetX - 7, screenY + offsetY, 20);
            }
        }
        if (GameScreen.combatArea && this.skill1EffectTime < 30 * GameScreen.levels[1]) {
            if (this.direction == 4 && moving == 1) {
                // These upper dust frames sit lower by one dust frame's height plus 10.
                graphics.drawImage(Fighter.dustFx[this.tick % 3 + 3], screenX + offsetX - 2, screenY + offsetY + Fighter.dustFx[0].getHeight() + 10, 20);
            } else {
                graphics.drawImage(Fighter.dustFx[this.tick % 3 + 3], screenX + offsetX - 13, screenY + offsetY + Fighter.dustFx[0].getHeight() + 10, 20);
            }
        }
        // Saved after drawing, so the next draw can tell whether the fighter moved in between.
        this.lastX = this.x;
        this.lastY = this.y;
    }

    /**
     * Moves within minX to maxX on x and minY to maxY on y, and mirrors the move into x and y through
     * step. Bounds are tested before moving, so a move can overshoot by one step: 98 with a limit
     * of 100 and a step of 4 ends at 102. After moveDir exceeds 4, only vertical steps are
     * halved.
     */
    public final void moveBy(final int dir, final int minX, final int minY, final int maxX, final int maxY) {
        int moveStep = this.moveStep;
        if (this.moveDir > 4) {
            moveStep /= 2;
        }
        switch (dir) {
            case 1: {
                if (this.posY > minY) {
                    this.posY -= moveStep;
                    this.step(dir);
                    return;
                }
                break;
            }
            case 2: {
                if (this.posX < maxX) {
                    this.posX += this.moveStep;
                    this.step(dir);
                }
                break;
            }
            case 3: {
                if (this.posY < maxY) {
                    this.posY += moveStep;
                    this.step(dir);
                    return;
                }
                break;
            }
            case 4: {
                if (this.posX > minX) {
                    this.posX -= this.moveStep;
                    this.step(dir);
                    return;
                }
                break;
            }
        }
    }

    /**
     * frameIndex advances only on calls made while tick is even, so the walk cycle runs at half
     * the draw rate, and it wraps at animFrames. x and y move by the same amounts that moveBy
     * applies to posX and posY.
     */
    public final void step(final int dir) {
        if (this.tick % 2 == 0) {
            ++this.frameIndex;
        }
        if (this.frameIndex >= this.animFrames) {
            this.frameIndex = 0;
        }
        int moveStep = this.moveStep;
        if (this.moveDir > 4) {
            moveStep /= 2;
        }
        switch (dir) {
            case 1: {
                this.y -= moveStep;
                break;
            }
            case 2: {
                this.x += this.moveStep;
                break;
            }
            case 3: {
                this.y += moveStep;
                break;
            }
            case 4: {
                this.x -= this.moveStep;
                break;
            }
        }
    }

    /**
     * Tests against the adjusted shadow box at the drawn x and y, with edges included. An inactive
     * fighter never hits.
     */
    public final boolean hitTest(final int px, final int py) {
        if (this.active) {
            final int left = this.x + this.shadowX;
            final int top = this.y + this.shadowY;
            if (px >= left && py >= top && px <= left + this.shadowW && py <= top + this.shadowH) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the full sprite box of width by height from x and y, with edges included, so a point
     * at x + width still counts.
     */
    public final boolean contains(final int px, final int py) {
        if (!this.active) {
            return false;
        }
        if (px >= this.x && py >= this.y && px <= this.x + this.width && py <= this.y + this.height) {
            return true;
        }
        return false;
    }

    /**
     * Both offsets are reset first, so only the new direction's nudge remains. Straight facings
     * push opposite to the facing: 2 pixels for side 1 and 4 otherwise, so facing 2 gives offsetX
     * -4 off side 1. Diagonals always use 2 on both axes. Other values keep the old direction.
     */
    public final void setDirection(final int direction) {
        this.offsetY = 0;
        this.offsetX = 0;
        switch (direction) {
            case 1: {
                this.direction = 1;
                if (this.side == 1) {
                    this.offsetY = 2;
                    break;
                }
                this.offsetY = 4;
                break;
            }
            case 2: {
                this.direction = 2;
                if (this.side == 1) {
                    this.offsetX = -2;
                    break;
                }
                this.offsetX = -4;
                break;
            }
            case 3: {
                this.direction = 3;
                if (this.side == 1) {
                    this.offsetY = -2;
                    break;
                }
                this.offsetY = -4;
                break;
            }
            case 4: {
                this.direction = 4;
                if (this.side == 1) {
                    this.offsetX = 2;
                    break;
                }
                this.offsetX = 4;
                break;
            }
            case 5: {
                this.direction = 5;
                this.offsetX = -2;
                this.offsetY = -2;
                break;
            }
            case 6: {
                this.direction = 6;
                this.offsetX = 2;
                this.offsetY = -2;
                break;
            }
            case 7: {
                this.direction = 7;
                this.offsetX = -2;
                this.offsetY = 2;
                break;
            }
            case 8: {
                this.direction = 8;
                this.offsetX = 2;
                this.offsetY = 2;
                break;
            }
        }
    }

    /**
     * Maps each input to the opposite direction: 1 to 3, 2 to 4, 5 to 8, 6 to 7. Diagonals also
     * store their two component directions in diagonalDirs, so 5 stores 1 and 4.
     */
    public final void setFacing(final int dir) {
        // Inputs outside 1 to 8 change nothing.
        switch (dir) {
            case 1: {
                this.setDirection(3);
                break;
            }
            case 2: {
                this.setDirection(4);
                break;
            }
            case 3: {
                this.setDirection(1);
                break;
            }
            case 4: {
                this.setDirection(2);
                break;
            }
            case 5: {
                this.setDirection(8);
                this.diagonalDirs[0] = 1;
                this.diagonalDirs[1] = 4;
                break;
            }
            case 6: {
                this.setDirection(7);
                this.diagonalDirs[0] = 1;
                this.diagonalDirs[1] = 2;
                break;
            }
            case 7: {
                this.setDirection(6);
                this.diagonalDirs[0] = 3;
                this.diagonalDirs[1] = 4;
                break;
            }
            case 8: {
                this.setDirection(5);
                this.diagonalDirs[0] = 3;
                this.diagonalDirs[1] = 2;
                break;
            }
        }
    }
}
