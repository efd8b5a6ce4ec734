import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
    String[] labels;
    int scrollIndex = 0;
    String[] armor1Names;
    String[] armor1Info;
    byte[] dataBuffer;
    public static int selectedIndex = -1;
    String hintText2 = "9键打开短信购买菜单";
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "更多游戏", "退出游戏"};
    static final String[] onOffLabels = {"开", "关"};
    static final String[] categoryLabels = {"人物", "装备", "技能", "帮助"};
    static final String[] statNames = {"经验", "等级", "金钱"};
    static final String[] skillNames = {"恢复生命", "此魔法", "火球", "狼牙", "冰暴", "此魔法", "周截轮", "此魔法"};
    static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
    static final String[] optionNames2 = {"音乐音效", "光影效果", "帮助提示"};
    static final String[] dropOptions = {"卸下", "丢弃"};
    static final String[] buyOptions = {"买进", "取消"};
    static final String[] sellOptions = {"卖出", "取消"};
    static final String[] upgradeMessages = {"可以升级", "最高级别", "暂时不能升级"};
    static final int[] costTable = {7, 3, 3, 3, 6, 4, 6, 3};
    static final int[] expTable;
    static byte screenState;
    byte direction;
    boolean autoBattle = false;
    public static boolean inputLocked;
    static ResourceLoader assetLoader;
    Image cursorImage;
    public Image[] barEnds;
    Image barBackground;
    static Image cachedImageA;
    static Image cachedImageB;
    int barHeight;
    public static byte[] optionFlags;
    byte[] mapData;
    Image[] cellImages;
    static Fighter player;
    static Vector activeSprites;
    static Vector effects;
    byte cellLayers = 2;
    int cameraX;
    int cameraY;
    String currentName;
    String[] optionNames;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int focusId;
    int lastTile;
    boolean blocked;
    boolean attacking;
    int messageTimer;
    int lastCell;
    String currentScene = new String(" ");
    int selectedSlot;
    boolean dialogOpen;
    int itemCount;
    int equipCount;
    int savedCameraY;
    int levelCap;
    int hpRegen;
    int mpRegen;
    int dropChance;
    byte savedLayer;
    int maxHistory = 5;
    int[] historyX = new int[this.maxHistory];
    int[] historyY = new int[this.maxHistory];
    int historyHead;
    int emptyTile;
    String[] itemNames;
    Image[] iconImages;
    boolean assetsLoaded;
    public static boolean active;
    boolean canContinue = true;
    String resumeNext = " ";
    int menuSelection;
    int menuOffset;
    int phase = -1;
    static byte[] bagItems;
    int equipSlotA;
    int equipSlotB;
    ImageGrid activeMenu;
    ImageGrid blankMenu;
    ImageGrid helpButton;
    ImageGrid buttonPanel;
    ImageGrid overlayPanel;
    int buttonIndex;
    static String[] tipTexts;
    String alertText;
    private static Vector loadedItems;
    public static Vector itemList;
    public static int frameCount2;
    boolean initialized;
    public int offsetX;
    public int offsetY;

    // Blends the colour towards a per-mode tint, weighted by alpha; returns 0 for nearly transparent input.
    private static int tintColor(int rgb, int mode, int alpha) {
        // Casting to byte and masking with 255 leaves exactly bits 16 to 23, so red is 0 to 255.
        int red = (byte) (rgb >> 16) & 255;
        int green = (byte) (rgb >> 8) & 255;
        int blue = rgb & 255;
        // Alpha is masked to 0..255 before the test. Below 5 the result is 0 with no alpha bits,
        // so the pixel is fully transparent.
        if ((alpha &= 255) < 5) {
            return 0;
        }
        int blueOut = 0;
        int greenOut = 0;
        int redOut = 0;
        // Any mode other than 0 to 3 leaves the targets at 0, so the blend goes toward black.
        switch (mode) {
            case 0 -> {
                redOut = red + 5;
                greenOut = green + 100;
                blueOut = blue + 10;
            }
            case 1 -> {
                redOut = red + 5;
                greenOut = green + 80;
                blueOut = blue + 5;
            }
            case 2 -> {
                redOut = red + 5;
                greenOut = green + 5;
                blueOut = blue + 80;
            }
            case 3 -> {
                redOut = red + 30;
                greenOut = green + 10;
                blueOut = blue + 140;
            }
        }
        if (redOut > 255) {
            redOut = 255;
        }
        if (greenOut > 255) {
            greenOut = 255;
        }
        if (blueOut > 255) {
            blueOut = 255;
        }
        // This is a linear blend with the alpha bits always set. Example: red 100 in mode 0
        // targets 105, and alpha 128 gives (105*128 + 100*127)/255 = 102.
        return 0xFF000000 | (redOut * alpha + red * (255 - alpha)) / 255 << 16 | (greenOut * alpha + green * (255 - alpha)) / 255 << 8 | (blueOut * alpha + blue * (255 - alpha)) / 255;
    }

    private void drawHud(Graphics graphics) {
        drawImageAt(graphics, this.barBackground, 0, screenHeight - this.barHeight);
        // -1 marks an empty equip slot and an empty bag entry. Both checks keep iconImages from
        // being indexed with -1.
        if (this.equipSlotA >= 0 && bagItems[this.equipSlotA] >= 0) {
            graphics.drawImage(this.iconImages[bagItems[this.equipSlotA]], 146, screenHeight - this.barHeight / 2, 20);
        }
        if (this.equipSlotB >= 0 && bagItems[this.equipSlotB] >= 0) {
            graphics.drawImage(this.iconImages[bagItems[this.equipSlotB]], 165, screenHeight - this.barHeight / 2, 20);
        }
        // Example: slotIndex 45 of 90 needed gives 50%, which is 18 of the 36-pixel bar. Values
        // above 100% are capped, and negative widths become 0.
        int percent = 100 * player.slotIndex / this.calcExpNeeded();
        if (percent >= 100) {
            percent = 100;
        }
        int barWidth;
        if ((barWidth = 36 * percent / 100) < 0) {
            barWidth = 0;
        }
        if (this.autoBattle) {
            graphics.setColor(4704512);
        } else {
            graphics.setColor(14801664);
        }
        graphics.fillRect(42, screenHeight - 14, barWidth, 7);
        int height = this.barEnds[0].getHeight();
        // Fill height scales with hp/maxHp. Example: a 40-pixel image with hp 30 of 60 gives 20
        // pixels.
        this.drawBar(graphics, this.barEnds[0], height * player.hp / player.maxHp, 13);
        this.drawBar(graphics, this.barEnds[1], height * player.maxMp / player.energy, screenWidth - this.barEnds[1].getWidth() - 13);
        graphics.drawImage(this.cursorImage, 113, screenHeight - this.cursorImage.getHeight() - 4, 20);
    }

    private void drawBar(Graphics graphics, Image image, int fillHeight, int x) {
        int height = image.getHeight();
        drawImageAt(graphics, this.barEnds[2], x, screenHeight - height);
        // The clip shows only the bottom fillHeight rows of the full bar over the empty
        // background, so the bar fills upward.
        graphics.setClip(x, screenHeight - fillHeight, image.getWidth(), height);
        drawImageAt(graphics, image, x, screenHeight - height);
        // The full-screen clip is restored so later drawing is not cut off.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void movePlayer(int moveDir) {
        player.setFacing(moveDir);
        int cellIdx = this.cellIndex(player.x + player.shadowX + player.shadowW / 2, player.y + player.shadowY + player.shadowH / 2);
        int labelIndex;
        // A cell script fires only on entering a new cell while frameCount2 is 5. Setting it to 3
        // stops a second trigger until it returns to 5.
        if ((labelIndex = this.findOptionIndex(cellIdx)) != -1 && this.lastCell != cellIdx && frameCount2 == 5) {
            loadScript(assetLoader, new StringBuffer().append("/").append(this.optionNames[labelIndex]).toString());
            frameCount2 = 3;
        }
        // This updates on every call, so standing inside a trigger cell does not fire its script
        // again.
        this.lastCell = cellIdx;
        // In state 11, defense drops by one per fast move, and the step is 6 while defense exceeds
        // speed/5. Example: speed 50 gives a threshold of 10. Defense 12 gives two fast moves,
        // then step 4.
        if (screenState == 11) {
            if (player.defense > 0 && player.moveStep == 6) {
                --player.defense;
            }
            if (player.defense > player.speed / 5) {
                player.moveStep = 6;
            } else {
                player.moveStep = 4;
            }
        }
        // Values 1 to 4 are single directions. Larger values are tried as each direction listed in
        // hitBox, so one blocked component still lets the other slide.
        if (moveDir <= 4) {
            player.moveCount = moveDir;
            if (this.canMoveSprite(player)) {
                this.stepPlayer(moveDir);
            }
        } else {
            player.moveCount = moveDir;
            int length = player.hitBox.length;
            for (int i = 0; i < length; ++i) {
                player.setFacing(player.hitBox[i]);
                if (this.canMoveSprite(player)) {
                    this.stepPlayer(player.hitBox[i]);
                }
            }
            // This restores the combined direction after setFacing changed it for each component.
            player.setDirection(player.moveCount);
        }
    }

    private boolean canMoveSprite(Fighter sprite) {
        this.lastTile = -1;
        this.blocked = false;
        this.attacking = false;
        int flag = 0;
        int left = sprite.x + sprite.shadowX;
        int top = sprite.y + sprite.shadowY;
        int x = sprite.x;
        int y = sprite.y;
        int step = sprite.moveStep;
        if (sprite.moveCount > 4) {
            // Only vertical moves are halved on a diagonal; horizontal moves always use the full
            // moveStep.
            step /= 2;
        }
        switch (sprite.direction) {
            case 1 -> {
                top += step;
                y += step;
            }
            case 2 -> {
                left -= sprite.moveStep;
                x -= sprite.moveStep;
            }
            case 3 -> {
                top -= step;
                y -= step;
            }
            case 4 -> {
                left += sprite.moveStep;
                x += sprite.moveStep;
            }
            default -> {
            }
        }
        // The map-bounds test runs on the stepped position. The nine cell probes then check the
        // shadow box's corners, edge midpoints and centre. lastTile keeps the first blocked cell
        // for callers.
        if (x >= 0 && y >= 0 && x + sprite.width < this.mapCols * this.tileWidth && y + sprite.height < this.mapRows * this.tileHeight) {
            int cell1 = this.cellIndex(left + sprite.shadowW / 2, top);
            this.lastTile = cell1;
            if (!this.isWalkable(cell1)) {
                this.blocked = true;
                return false;
            }
            int cell2 = this.cellIndex(left + sprite.shadowW / 2, top + sprite.shadowH);
            this.lastTile = cell2;
            if (!this.isWalkable(cell2)) {
                this.blocked = true;
                return false;
            }
            int cell3 = this.cellIndex(left, top + sprite.shadowH / 2);
            this.lastTile = cell3;
            if (!this.isWalkable(cell3)) {
                this.blocked = true;
                return false;
            }
            int cell4 = this.cellIndex(left + sprite.shadowW, top + sprite.shadowH / 2);
            this.lastTile = cell4;
            if (!this.isWalkable(cell4)) {
                this.blocked = true;
                return false;
            }
            int cell5 = this.cellIndex(left, top);
            this.lastTile = cell5;
            if (!this.isWalkable(cell5)) {
                this.blocked = true;
                return false;
            }
            int cell6 = this.cellIndex(left + sprite.shadowW, top);
            this.lastTile = cell6;
            if (!this.isWalkable(cell6)) {
                this.blocked = true;
                return false;
            }
            int cell7 = this.cellIndex(left + sprite.shadowW, top + sprite.shadowH);
            this.lastTile = cell7;
            if (!this.isWalkable(cell7)) {
                this.blocked = true;
                return false;
            }
            int cell8 = this.cellIndex(left, top + sprite.shadowH);
            this.lastTile = cell8;
            if (!this.isWalkable(cell8)) {
                this.blocked = true;
                return false;
            }
            int cell9 = this.cellIndex(left + sprite.shadowW / 2, top + sprite.shadowH / 2);
            this.lastTile = cell9;
            if (!this.isWalkable(cell9)) {
                this.blocked = true;
                return false;
            }
            int free = 1;
            try {
                int size = activeSprites.size();
                for (int i = 0; i < size; ++i) {
                    Fighter other;
                    int dxCells = Math.abs((other = (Fighter) activeSprites.elementAt(i)).x - sprite.x) / this.tileWidth;
                    int dyCells = Math.abs(other.y - sprite.y) / this.tileHeight;
                    // Only sprites with a different row value that are less than two tiles away on
                    // both axes are hit-tested.
                    if (other.row != sprite.row && dxCells < 2 && dyCells < 2) {
                        if (other.hitTest(left, top)) {
                            free = 0;
                        } else if (other.hitTest(left + sprite.shadowW, top)) {
                            free = 0;
                        } else if (other.hitTest(left, top + sprite.shadowH)) {
                            free = 0;
                        } else if (other.hitTest(left + sprite.shadowW, top + sprite.shadowH)) {
                            free = 0;
                        } else if (other.hitTest(left + sprite.shadowW / 2, top + sprite.shadowH / 2)) {
                            free = 0;
                        }
                        if (free == 0) {
                            if (sprite.side != 1 && i == 0 && sprite.flipped && sprite.hp > 0 && frameCount2 == 5) {
                                this.attacking = true;
                                this.focusId = sprite.row;
                                if (player.hp > 0) {
                                    loadScript(assetLoader, sprite.extraKey);
                                }
                                frameCount2 = 3;
                            }
                            if (sprite.side == 1) {
                                this.focusId = ((Fighter) activeSprites.elementAt(i)).row;
                                Fighter target;
                                if ((target = this.findSprite(this.focusId)) != null && frameCount2 == 5 && target.flipped) {
                                    target.setFacing(player.direction);
                                    if (player.hp > 0) {
                                        loadScript(assetLoader, target.extraKey);
                                    }
                                    frameCount2 = 3;
                                    return false;
                                }
                            }
                            return false;
                        }
                    }
                }
                return true;
            } catch (Exception ex) {
                return true;
            }
        }
        // An out-of-bounds move fails, and it also clears focusId when the moving sprite's row is
        // 0.
        if (sprite.row == 0) {
            this.focusId = -1;
        }
        return false;
    }

    private void refreshStatus() {
        String state1 = onOffLabels[0];
        // A flag of 0 shows the second label, and any other value shows the first.
        if (optionFlags[0] == 0) {
            state1 = onOffLabels[1];
        }
        this.overlayPanel.labels[0] = new StringBuffer().append(optionNames2[0]).append(state1).toString();
        String state2 = onOffLabels[0];
        if (optionFlags[1] == 0) {
            state2 = onOffLabels[1];
        }
        this.overlayPanel.labels[1] = new StringBuffer().append(optionNames2[1]).append(state2).toString();
        String state3 = onOffLabels[0];
        if (optionFlags[2] == 0) {
            state3 = onOffLabels[1];
        }
        this.overlayPanel.labels[2] = new StringBuffer().append(optionNames2[2]).append(state3).toString();
    }

    private static void randomTurn(Fighter sprite, int chance) {
        int turn = 0;
        // This happens about once in chance calls, and chance must not be 0. The remainder of %4
        // lies between -3 and 3, so abs plus 1 gives 1 to 4.
        if (random.nextInt() % chance == 0) {
            turn = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (turn) {
            case 1 -> sprite.setDirection(1);
            case 2 -> sprite.setDirection(2);
            case 3 -> sprite.setDirection(3);
            case 4 -> sprite.setDirection(4);
        }
    }

    private static void advanceSprite(Fighter sprite) {
        if (sprite.visible && sprite.active) {
            // This moves without any collision check. frameIndex wraps to 0 at animFrames.
            switch (sprite.direction) {
                case 1 -> sprite.y += sprite.moveStep;
                case 2 -> sprite.x -= sprite.moveStep;
                case 3 -> sprite.y -= sprite.moveStep;
                case 4 -> sprite.x += sprite.moveStep;
            }
            if (++sprite.frameIndex >= sprite.animFrames) {
                sprite.frameIndex = 0;
            }
        }
    }

    private boolean isWalkable(int cell) {
        try {
            // Each cell takes two bytes after a 4-byte header, so cell 10 reads bytes 24 and 25. A
            // zero first byte or any negative byte blocks the cell. An index outside mapData
            // throws and is caught, so off-map cells count as blocked. cellLayers above 2 would
            // read into the next cell's bytes.
            if (this.mapData[cell * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < this.cellLayers; ++i) {
                if (this.mapData[cell * 2 + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Cells are numbered row-major. Example: 16x16 tiles and 20 columns put x=40, y=35 at row 2,
     * column 2, which is cell 42.
     */
    private int cellIndex(int x, int y) {
        return y / this.tileHeight * this.mapCols + x / this.tileWidth;
    }

    public final boolean isVisible(Fighter sprite) {
        int absX = Math.abs(this.cameraX);
        int absY = Math.abs(this.cameraY);
        // Negative camera offsets are made positive here, so the test compares world positions
        // with the visible window.
        if (sprite.x + sprite.width > absX && sprite.y + sprite.height > absY && sprite.x < absX + screenWidth && sprite.y < absY + screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Scrolling is allowed only once the player's centre has reached the middle of the screen on
     * that axis. Unknown sides always pass.
     */
    private static boolean isOnSide(int side) {
        int playerX = player.posX + player.width / 2;
        int playerY = player.posY + player.height / 2;
        int halfWidth = screenWidth / 2;
        int halfHeight = screenHeight / 2;
        if (side == 2) {
            if (playerX < halfWidth) {
                return false;
            }
            return true;
        }
        if (side == 4) {
            if (playerX > halfWidth) {
                return false;
            }
            return true;
        }
        if (side == 3) {
            if (playerY < halfHeight) {
                return false;
            }
            return true;
        }
        if (side == 1) {
            if (playerY > halfHeight) {
                return false;
            }
            return true;
        }
        return true;
    }

    private Fighter findSprite(int spriteId) {
        try {
            // A missing id gives -1, elementAt throws, and the catch turns that into null.
            int index = indexOfSprite(spriteId);
            return (Fighter) activeSprites.elementAt(index);
        } catch (Exception ex) {
            return null;
        }
    }

    private static int indexOfSprite(int spriteId) {
        int size = activeSprites.size();
        Object placeholder = null;
        for (int i = 0; i < size; ++i) {
            Fighter sprite;
            if ((sprite = (Fighter) activeSprites.elementAt(i)).row == spriteId) {
                return i;
            }
        }
        return -1;
    }

    private boolean scrollCamera(int dir, int amount) {
        int step = amount;
        if (player.moveCount > 4) {
            step = amount / 2;
        }
        // The vertical step is halved on diagonals, but horizontal uses the full amount. cameraY
        // stays between screenHeight minus the map's pixel height and 0. Example: a 480-pixel map
        // on a 320-pixel screen gives -160..0. Returning false at a limit makes stepPlayer move
        // the player on screen instead.
        switch (dir) {
            case 1:
                if (this.cameraY < 0) {
                    this.cameraY += step;
                    return true;
                }
                return false;
            case 2:
                if (this.cameraX > screenWidth - this.mapCols * this.tileWidth) {
                    this.cameraX -= amount;
                    return true;
                }
                return false;
            case 3:
                if (this.cameraY > screenHeight - this.mapRows * this.tileHeight) {
                    this.cameraY -= step;
                    return true;
                }
                return false;
            case 4:
                if (this.cameraX < 0) {
                    this.cameraX += amount;
                    return true;
                }
                return false;
        }
        // An unrecognised direction reports a scroll without moving the camera.
        return true;
    }

    private void stepPlayer(int dir) {
        // The camera scrolls only when the player is past the centre and the map can still scroll.
        // Otherwise the player itself moves, bounded by the screen.
        if (isOnSide(dir)) {
            if (this.scrollCamera(dir, player.moveStep)) {
                player.step(dir);
            } else {
                player.moveBy(dir, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.moveBy(dir, 0, 0, screenWidth, screenHeight);
        }
    }

    private void walkToCell(int targetCol, int targetRow) {
        frameCount2 = 4;
        this.cameraY = 0;
        this.cameraX = 0;
        player.reset();
        player.moveCount = 1;
        int savedStep = player.moveStep;
        // Each step is set to one tile and moveCount to 1 so nothing is halved. Example: column 5
        // with 16-pixel tiles is 80 pixels, which takes five steps. The caller's step is restored
        // afterwards.
        player.moveStep = this.tileWidth;
        int pixelX = targetCol * this.tileWidth;
        int pixelY = targetRow * this.tileHeight;
        for (int i = 0; i < pixelX; i += player.moveStep) {
            this.stepPlayer(2);
        }
        player.moveStep = this.tileHeight;
        for (int i = 0; i < pixelY; i += player.moveStep) {
            this.stepPlayer(3);
        }
        player.moveStep = savedStep;
        frameCount2 = 3;
    }

    /**
     * Only up to 4 lines show, but the top is computed from all lines at 17 pixels each before
     * centerY. The previous screenState is kept in direction for returning.
     */
    private void showDialog(String text, int buttonIndex, boolean clipToBounds) {
        this.buttonIndex = buttonIndex;
        tipTexts = this.wrapText(text, screenWidth - 40);
        int count;
        if ((count = tipTexts.length) >= 5) {
            count = 4;
        }
        (this.activeMenu = new ImageGrid(null, tipTexts, 8, (screenHeight - tipTexts.length * 17) / 2, count, 1, screenWidth - 26)).enabled = false;
        this.activeMenu.clipToBounds = clipToBounds;
        this.activeMenu.setVisible(true);
        this.activeMenu.centerY();
        this.direction = screenState;
        screenState = 14;
        frameCount2 = 4;
    }

    /**
     * The previous screenState is kept in direction so closing state 15 can return to it.
     */
    private void showLongText(String text, int scrollIndex) {
        this.labels = this.wrapText(text, screenWidth - 60);
        this.scrollIndex = scrollIndex;
        this.direction = screenState;
        screenState = 15;
    }

    private void releaseResources() {
        effects.removeAllElements();
        this.currentScene = " ";
        this.cellImages = null;
        this.optionNames = null;
        this.clearImageCache();
        this.mapData = null;
        this.helpButton = null;
        cachedImageB = null;
        cachedImageA = null;
        this.barEnds = null;
        this.barBackground = null;
        this.cursorImage = null;
        // References are dropped before gc so old images can be reclaimed before reloadResources
        // allocates new ones.
        System.gc();
        this.offsetX = 0;
        this.offsetY = 0;
        this.reloadResources();
    }

    private void spawnWave(int type, int count) {
        // History stores type and count, but only while historyHead+1 < maxHistory, so at most 4
        // of the 5 slots are used.
        if (this.historyHead + 1 < this.maxHistory) {
            this.historyX[this.historyHead] = type;
            this.historyY[this.historyHead] = count;
            ++this.historyHead;
        }
        int row = 0;
        int col = 0;
        int placed = 0;
        for (int i = 0; i < count; ++i) {
            while (placed == 0) {
                col = Math.abs(random.nextInt() % this.mapCols);
                // Rows are drawn from 1 to mapRows-3 so that row+1, the second cell of a two-cell
                // spawn, is inside the map. mapRows must be at least 4.
                row = Math.abs(random.nextInt() % (this.mapRows - 3)) + 1;
                if (this.readMapValue(col, row, 0) == this.emptyTile && this.readMapValue(col, row + 1, 0) == this.emptyTile && this.isWalkable(row * this.mapCols + col) && this.isWalkable((row + 1) * this.mapCols + col) && !this.isCellOccupied(col, row)) {
                    placed = 1;
                }
            }
            this.spawnSprite(type, Math.abs(random.nextInt() % 4) + 1, col, row);
            placed = 0;
        }
    }

    private boolean isCellOccupied(int col, int row) {
        Object placeholder = null;
        int size = activeSprites.size();
        for (int i = 0; i < size; ++i) {
            Fighter sprite;
            if ((sprite = (Fighter) activeSprites.elementAt(i)).x / this.tileWidth == col && sprite.y / this.tileHeight == row) {
                return true;
            }
            // Spawns occupy two stacked cells, so a sprite whose top-left cell is on either one
            // blocks the spot.
            if (sprite.x / this.tileWidth == col && sprite.y / this.tileHeight == row + 1) {
                return true;
            }
        }
        return false;
    }

    private Fighter spawnSprite(int type, int dir, int col, int row) {
        // selectedSlot only increases, giving each spawned sprite a new row id.
        ++this.selectedSlot;
        frameCount2 = 4;
        Fighter sprite = new Fighter(type, this.selectedSlot);
        // Bonus scaling applies once, because facingRight is cleared. Example: hp 200 with a level
        // gap of 4 becomes 105*200/100 = 210.
        int levelDiff = player.ownerId - this.itemCount;
        if (sprite.facingRight && levelDiff > 0) {
            if (levelDiff <= 3) {
                sprite.hp = 102 * sprite.hp / 100;
                sprite.frameCount = 102 * sprite.frameCount / 100;
                sprite.frameDelay = 102 * sprite.frameDelay / 100;
            } else if (levelDiff <= 5) {
                sprite.hp = 105 * sprite.hp / 100;
                sprite.frameCount = 105 * sprite.frameCount / 100;
                sprite.frameDelay = 105 * sprite.frameDelay / 100;
            } else {
                sprite.hp = 110 * sprite.hp / 100;
                sprite.frameCount = 110 * sprite.frameCount / 100;
                sprite.frameDelay = 110 * sprite.frameDelay / 100;
            }
            sprite.facingRight = false;
        }
        sprite.setDirection(dir);
        sprite.x = col * this.tileWidth;
        sprite.y = row * this.tileHeight;
        // Candidates are tried below, above, right and left of the focus sprite or spawn point,
        // each only if the previous one failed. The last one tried stays if none passes.
        if (sprite.hp == 30000 && sprite.frameCount == 0) {
            if (!this.canMoveSprite(sprite)) {
                Fighter target;
                if ((target = this.findSprite(this.focusId)) != null) {
                    sprite.y = target.y + sprite.shadowH;
                    if (!this.canMoveSprite(sprite)) {
                        sprite.y = target.y - sprite.shadowH;
                    }
                    if (!this.canMoveSprite(sprite)) {
                        sprite.x = target.x + sprite.shadowW;
                        sprite.y = target.y;
                    }
                    if (!this.canMoveSprite(sprite)) {
                        sprite.x = target.x - sprite.shadowW;
                        sprite.y = target.y;
                    }
                } else {
                    int baseX = sprite.x;
                    int baseY = sprite.y;
                    sprite.y = baseY + sprite.shadowH;
                    if (!this.canMoveSprite(sprite)) {
                        sprite.y = baseY - sprite.shadowH;
                    }
                    if (!this.canMoveSprite(sprite)) {
                        sprite.x = baseX + sprite.shadowW;
                        sprite.y = baseY;
                    }
                    if (!this.canMoveSprite(sprite)) {
                        sprite.x = baseX - sprite.shadowW;
                        sprite.y = baseY;
                    }
                }
            }
        } else if (sprite.side != 1) {
            // levelCap and hpRegen hold the player position saved for updateState. A sprite
            // overlapping that spot is pushed a tile away.
            int probeX = this.levelCap + player.shadowX;
            int probeY = this.hpRegen + player.shadowY;
            if (sprite.hitTest(probeX, probeY) || sprite.hitTest(probeX, probeY + player.shadowH) || sprite.hitTest(probeX + player.shadowW, probeY + player.shadowH) || sprite.hitTest(probeX + player.shadowW, probeY)) {
                sprite.y += this.tileHeight;
                if (!this.canMoveSprite(sprite)) {
                    sprite.y -= this.tileHeight * 2;
                }
                if (!this.canMoveSprite(sprite)) {
                    sprite.x += this.tileWidth;
                    sprite.y = player.y;
                }
                if (!this.canMoveSprite(sprite)) {
                    sprite.x -= this.tileWidth * 2;
                    sprite.y = player.y;
                }
            }
        }
        activeSprites.addElement(sprite);
        frameCount2 = 3;
        return sprite;
    }

    private void removeSprite(int spriteId) {
        this.focusId = -1;
        // The id must be present, because indexOfSprite returns -1 otherwise and
        // removeElementAt(-1) throws.
        activeSprites.removeElementAt(indexOfSprite(spriteId));
    }

    private void initGame() {
        this.blankMenu = new ImageGrid(null, null, 1, 1, 1, 1, 0);
        this.blankMenu.focusIndex = 1;
        this.assetsLoaded = true;
        this.layoutMenu(this.blankMenu, 0, 1);
        this.buttonPanel = this.createSkillPanel(1);
        this.canContinue = false;
    }

    private int addItem(byte itemType, boolean show) {
        int slot = -1;
        for (int i = 0; i < bagItems.length; ++i) {
            // The first -1 entry is filled. A full bag returns -1 and shows a message, and equip
            // slots are recomputed either way.
            if (bagItems[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            bagItems[slot] = itemType;
            if (show) {
                this.showDialog(new StringBuffer().append("得到:").append(this.itemNames[itemType]).toString(), 1000, false);
            }
        } else {
            this.showDialog("物品箱已满", 1000, false);
        }
        this.refreshSlots();
        return slot;
    }

    private void refreshSlots() {
        this.equipSlotA = this.findKeyIndex(0, 1);
        this.equipSlotB = this.findKeyIndex(2, 3);
    }

    private void setDialogText(String alertText) {
        this.alertText = alertText;
        this.messageTimer = 0;
        screenState = 13;
        inputLocked = true;
        active = true;
    }

    private void updateState() {
        if (this.dialogOpen) {
            // The camera and player position saved in these fields are restored once.
            this.dialogOpen = false;
            this.cameraX = this.equipCount;
            this.cameraY = this.savedCameraY;
            player.x = this.levelCap;
            player.y = this.hpRegen;
            player.posX = this.mpRegen;
            player.posY = this.dropChance;
            player.direction = this.savedLayer;
        }
        if (this.phase == 0 && this.currentName.compareTo(this.resumeNext) == 0) {
            this.startScene();
        }
        // Phase 1 becomes 2 on this call, so the phase 2 check below also runs now.
        if (this.phase == 1) {
            this.phase = 2;
        }
        if (this.phase == 2 && this.currentName.compareTo("/1.s") == 0) {
            this.spawnSprite(4, 1, player.x / this.tileWidth - 1, player.y / this.tileHeight).visible = false;
        }
        // After walking to the stored cell, all three markers are reset to -1.
        if (this.phase == 3) {
            this.walkToCell(this.menuSelection, this.menuOffset);
            this.phase = -1;
            this.menuOffset = -1;
            this.menuSelection = -1;
        }
        if (player.hp < 0) {
            player.hp = 0;
        }
        this.saveGame();
        screenState = 11;
        inputLocked = false;
    }

    private void runStartup() {
        this.initialized = true;
        // Both lists are recreated before var.s loads, because addLine appends to loadedItems.
        itemList = new Vector();
        loadedItems = new Vector();
        loadScript(assetLoader, "/var.s");
        frameCount2 = 3;
        // The script is stepped synchronously until it reports frameCount2 5, with initialized set
        // only during the run.
        while (frameCount2 != 5) {
            this.stepScript();
        }

        this.initialized = false;
    }

    private static void addLine(String line) {
        loadedItems.addElement(line);
    }
}
