import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas whose keyPressed is a state machine on state. Play, the tab bar, the bag, skill
 * upgrades, the main menu and the character list each read keys in their own case.
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
    String[] labels;
    ImageGrid endScreen;
    static final String[] reviveOptions = {"取消", "复活"};
    int scrollIndex = 0;
    String[] tmpStrList;
    String[] strList;
    byte[] tmpByteList;
    public static int helpIndex = -1;
    String hintText2 = "9键打开短信购买菜单";
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "更多游戏", "退出游戏"};
    static final String[] onOffLabels = {"开", "关"};
    static final String[] characterTabLabels = {"人物", "装备", "技能", "帮助"};
    static final String[] statNames = {"经验", "等级", "金钱"};
    static final String[] skillNames = {"恢复生命", "此魔法", "火球", "狼牙", "冰暴", "此魔法", "周截轮", "此魔法"};
    static final String[] detailNames = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
    static final String[] gameMenuItems = {"购买道具", "返回游戏", "游戏帮助", "游戏设置", "保存退出"};
    static final String[] helpMenuLabels = {"游戏帮助", "按键操作", "游戏关于"};
    static final String[] optionNames2 = {"音乐音效", "光影效果", "帮助提示"};
    static final String[] itemActionLabels = {"使用", "丢弃"};
    static final String[] dropOptions = {"卸下", "丢弃"};
    static final String[] buyOptions = {"买进", "取消"};
    static final String[] sellOptions = {"卖出", "取消"};
    static final String[] upgradeMessages = {"可以升级", "最高级别", "暂时不能升级"};
    /**
     * Used only by state 28. Each entry is a helpMenu index, in the order that left and right step
     * through them.
     */
    static final int[] expTable;
    public static DownloadTask audioManager;
    /**
     * Selects how keyPressed handles a key, and is set to -1 when the game exits.
     */
    static byte state;
    ImageGrid currentMenu;
    public static boolean keyLeft;
    public static boolean keyFire;
    public static boolean effectsEnabled;
    public static boolean hintsEnabled;
    public static boolean fullscreenMap;
    public static boolean autoSave;
    static ResourceLoader lauoder;
    static ResourceLoader reLoader;
    Image cursorImage;
    Image background;
    Image frameImage;
    Image gaugeImage;
    public Image[] menuIcons;
    public Image[] buttonImages;
    Image titleImage;
    Image logoImage;
    Image footImage;
    Image panelImage;
    Image scoreLineImage;
    Image headImage;
    Image digitImage;
    static Image cachedImageA;
    static Image cachedImageB;
    int tickCounter;
    int animTick;
    public static byte[] optionFlags;
    byte[] mapData2;
    Image[] cellImages;
    static Fighter player;
    static Vector activeSprites;
    static Vector effects;
    /**
     * readLayerByte steps two bytes per cell on its own, so this must stay 2 for loadMap to skip
     * exactly the cell data that readLayerByte reads.
     */
    byte cellLayers = 2;
    int cameraX;
    int cameraY;
    String currentName;
    String[] optionNames;
    int[] optionValues;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int rowCount;
    int colCount;
    int focusId;
    int lastTile;
    boolean blocked;
    int hitPoints;
    int experience;
    int selectedSlot;
    int itemCount;
    int emptyTile;
    boolean assetLoaded;
    public static boolean active;
    boolean canContinue = true;
    boolean gameOver = false;
    String website = "http://www.games.example/go.asp?g=731";
    /**
     * -1 marks an empty slot, and bagLevels holds the level for the same index.
     */
    static byte[] bagItems;
    static byte[] bagLevels;
    /**
     * Per-skill level, indexed 0..7 like skillNames. A skill is usable only above 0.
     */
    static byte[] levels;
    int firstArmorSlot;
    int secondArmorSlot;
    ImageGrid actionMenu;
    ImageGrid blankMenu;
    ImageGrid attributeMenu;
    ImageGrid charDetailPanel;
    ImageGrid helpButton;
    ImageGrid infoMenu;
    ImageGrid bagMenu;
    ImageGrid equipMenu;
    ImageGrid buttonPanel;
    ImageGrid helpMenu;
    ImageGrid backButton;
    ImageGrid helpListMenu;
    ImageGrid floorMenu;
    ImageGrid confirmButton;
    ImageGrid cancelButton;
    ImageGrid deleteButton;
    ImageGrid overlayPanel;
    ImageGrid dropButton;
    public static int frameCount2;
    String scriptName;
    public boolean needsInit = true;

    private byte tileAt(int col, int row, int layer) {
        // Negative layer bytes map to their magnitude, so -5 reads as tile 5. -128 stays -128,
        // because its absolute value 128 does not fit back into a byte.
        return (byte) Math.abs(readLayerByte(mapCols * row + col, layer));
    }

    // the map data starts with a 4-byte header, followed by two layer bytes per cell
    private byte readLayerByte(int cell, int layer) {
        return mapData2[cell * 2 + layer + 4];
    }

    /**
     * hitPoints is the read cursor into mapData2 while a map loads. Each call returns the byte
     * under it and moves it on by one.
     */
    private byte readNextByte() {
        byte b = mapData2[hitPoints];
        hitPoints++;
        return b;
    }

    /**
     * Reads a map laid out as four header bytes (columns, rows, tile width, tile height), then
     * columns*rows*cellLayers cell bytes, an option count, the options, and one emptyTile byte.
     * Every field is a signed byte, so each count and size must be 0..127.
     */
    private boolean loadMap(String name, String cellSet) {
        frameCount2 = 4;
        cameraY = 0;
        cameraX = 0;
        needsInit = true;
        currentName = scriptName;
        if (floorMenu != null) {
            floorMenu = null;
        }
        optionNames = null;
        clearImageCache();
        selectedSlot = 0;
        activeSprites.addElement(player);
        player.reset();
        itemCount = player.ownerId;
        // The cursor must be back at 0 before the header reads below.
        hitPoints = 0;
        mapData2 = lauoder.loadBytes(name);
        mapCols = readNextByte();
        mapRows = readNextByte();
        tileWidth = readNextByte();
        tileHeight = readNextByte();
        // Cell bytes are skipped here, not copied; tiles are later read straight from mapData2
        // through readLayerByte. Example: a 20x15 map skips 600 bytes.
        hitPoints += mapCols * mapRows * cellLayers;
        byte optionCount = readNextByte();
        optionNames = new String[optionCount];
        optionValues = new int[optionCount];
        int index = 0;
        for (int i = 0; i < optionCount; i++) {
            // Two bytes, high byte first, form a signed 16-bit value. & binds tighter than |, so
            // only the low byte is masked. Example: 0x01 0x2C gives 300, and 0xFF 0x38 gives -200.
            int optionValue = readNextByte() << 8 | readNextByte() & 0xff;
            byte parameterCount = readNextByte();
            optionValues[index] = optionValue;
            // The name uses the platform's default encoding, and the length byte counts bytes, not
            // characters.
            String optionName = new String(mapData2, hitPoints, parameterCount);
            hitPoints += parameterCount;
            optionNames[index] = optionName;
            index++;
        }
        emptyTile = readNextByte();
        loadCells(cellSet);
        // A zero tile size throws ArithmeticException here. Example: a 240-pixel-wide screen with
        // 16-pixel tiles gives 15, and the caches below get one spare tile, 256 pixels wide.
        rowCount = screenWidth2 / tileWidth;
        colCount = screenHeight2 / tileHeight;
        cachedImageA = Image.createImage((rowCount + 1) * tileWidth, (colCount + 1) * tileHeight);
        cachedImageB = Image.createImage((rowCount + 1) * tileWidth, tileHeight);
        frameCount2 = 3;
        return true;
    }

    private void clearCellCache() {
        effects.removeAllElements();
        cellImages = null;
        System.gc();
    }

    private void loadCells(String cellSet) {
        // The old tile images are released before the new sheet loads, so this class never holds
        // both sheets at once.
        clearCellCache();
        cellImages = splitFrames(lauoder.loadImage(cellSet), tileWidth, tileHeight);
        System.gc();
    }

    /**
     * Returns the first index whose value matches and whose name is set, or -1 when none does.
     */
    private int findBlockIndex(int targetIndex) {
        int size = optionValues.length;
        for (int i = 0; i < size; i++) {
            if (targetIndex == optionValues[i] && optionNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isSelectKey(int keyCode) {
        return keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5;
    }

    private void performAction() {
        // Nothing happens unless the player's actionState is 0. Talking to the focused sprite
        // comes first: its script runs instead of a skill when lastTile lies in
        // 0..mapCols*mapRows-1.
        if (player.actionState == 0) {
            if (!canMoveSprite(player) && !active && !blocked) {
                Fighter sprite;
                if ((sprite = findSprite(focusId)) != null && lastTile >= 0 && lastTile < mapCols * mapRows) {
                    if (sprite.extraKey != null) {
                        loadScript(lauoder, sprite.extraKey);
                    }
                    frameCount2 = 3;
                    return;
                }
            }
            // Outside active mode, a skill whose column 1 is nonzero is refused.
            if (!active && readMapValue(player.moveType, 1) != 0) {
                player.showMessage("这边不行", 500);
                return;
            }
            // A negative moveType skips the skill entirely.
            if (player.moveType >= 0) {
                if (readMapValue(player.moveType, 8) == 1 && player.maxMp >= readMapValue(player.moveType, 5)) {
                    restoreHealth(getUpgradeCost(player.moveType));
                }
                if (player.moveType == 0 && player.hp >= player.maxHp) {
                    player.showMessage("生命值已满", 500);
                    return;
                }
                player.startAction((byte) 3, readMapValue(player.moveType, 9));
            }
        }
    }

    private void clearBagSlot(int i) {
        // The bonus must be applied while the slot still holds the item id. Clearing the slot
        // first would pass -1 instead.
        applyItemBonus(bagItems[i], 1, i);
        bagItems[i] = -1;
        if (bagMenu != null) {
            bagMenu.images[i] = null;
        }
        bagLevels[i] = 0;
    }

    private void openGameMenu() {
        int length;
        // The labels are copied, so the grid never holds the static table itself.
        String[] itemList = new String[length = gameMenuItems.length];
        for (int i = 0; i < length; i++) {
            itemList[i] = gameMenuItems[i];
        }
        helpButton = new ImageGrid(null, itemList, 22, 12, length, 1, 133);
        helpButton.centerY();
        helpButton.activate();
        helpButton.setVisible(true);
        state = 18;
    }

    public final void keyPressed(int keyCode) {
        if (fullscreenMap) {
            return;
        }
        switch (state) {
            case 11:
                switch (keyCode) {
                    case -7: {
                        canContinue = true;
                        Image[] itemImages = splitFrames(reLoader.loadImage("/i.png"), 16, 16);
                        blankMenu = new ImageGrid(itemImages, (screenWidth2 - 90) / 2, screenHeight2 - 75, 1, 4);
                        blankMenu.reset();
                        blankMenu.height = 17;
                        blankMenu.width = 17;
                        blankMenu.tooltips = characterTabLabels;
                        blankMenu.activate();
                        state = 16;
                        break;
                    }
                    case -6:
                        openGameMenu();
                        break;
                    case -5:
                        performAction();
                        break;
                    case -4:
                        // These flags stay set until keyReleased clears them.
                        hintsEnabled = true;
                        break;
                    case -3:
                        effectsEnabled = true;
                        break;
                    case -2:
                        keyFire = true;
                        break;
                    case -1:
                        keyLeft = true;
                        break;
                    // 35 is '#' and 42 is '*'. Each clears its armor slot only when findKeyIndex
                    // returns a non-negative index.
                    case 35:
                        if (findKeyIndex(2, 3) > -1) {
                            clearBagSlot(secondArmorSlot);
                            refreshSlots();
                        }
                        break;
                    case 42:
                        if (findKeyIndex(0, 1) > -1) {
                            clearBagSlot(firstArmorSlot);
                            refreshSlots();
                        }
                        break;
                    case 48:
                        gameOver = !gameOver;
                        break;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56: {
                        // Keys '1' to '8' (codes 49..56) pick skills 0..7; for example, '3'
                        // selects skill 2. A skill is used only when its level is above 0.
                        int skill = keyCode - 49;
                        if (levels[skill] > 0) {
                            player.moveType = skill;
                            cursorImage = menuIcons[player.moveType];
                            experience = 0;
                            performAction();
                        } else if (levels[skill] <= 0) {
                            player.showMessage(skillNames[skill] + "未习得!", 500);
                        } else {
                            player.showMessage("魔法不足", 500);
                        }
                        break;
                    }
                    case 57:
                        blankMenu = new ImageGrid(null, null, 1, 1, 1, 1, 0);
                        blankMenu.focusIndex = 1;
                        // With assetLoaded set, state 24 sends keys to buttonPanel instead of
                        // equipMenu.
                        assetLoaded = true;
                        layoutPanel(blankMenu, 0, 1);
                        buttonPanel = createSkillPanel(2);
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                frameCount2 = 3;
                state = 11;
                return;
            case 14:
                // Only these four keys end the turn; any other key is ignored.
                if (keyCode != -5 && keyCode != -6 && keyCode != -7 && keyCode != -11) {
                    return;
                }
                resetTurn();
                return;
            case 15:
                switch (scrollIndex) {
                    case 1: {
                        int length;
                        String[] reviveList = new String[length = reviveOptions.length];
                        for (int i = 0; i < length; i++) {
                            reviveList[i] = reviveOptions[i];
                        }
                        endScreen = new ImageGrid(null, reviveList, 22, 12, length, 1, 76);
                        endScreen.centerY();
                        endScreen.centerX();
                        endScreen.activate();
                        endScreen.setVisible(true);
                        state = 108;
                        return;
                    }
                    case 5:
                        // Only the select keys confirm. -7 goes back to the menu, and any other
                        // key does nothing.
                        if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                            if (keyCode == -7) {
                                returnToMenu();
                            }
                            return;
                        }
                        // On success, play resumes on the game canvas. On failure, the player goes
                        // back to the menu.
                        if (SmsGateway.sendCode(0)) {
                            state = 11;
                            Mobab_RPG.display.setCurrent(Mobab_RPG.canvas);
                            refresh();
                        } else {
                            returnToMenu();
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 16:
                blankMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    blankMenu = null;
                    state = 11;
                }
                return;
            case 17:
                // visibleRows doubles as the mode. 7 shows the attribute list, and 3 shows the
                // detail panel and passes it the keys.
                if (attributeMenu.visibleRows == 3) {
                    if (keyCode == -1 || keyCode == -2) {
                        charDetailPanel.handleKey(keyCode);
                    }
                    if (keyCode == -4 || keyCode == KEY_NUM5 || keyCode == -5) {
                        layoutPanel(charDetailPanel, 0, charDetailPanel.getSelectedIndex());
                    }
                }
                if (keyCode == -6) {
                    if (attributeMenu.visibleRows == 7) {
                        attributeMenu.visibleRows = 3;
                        attributeMenu.scrollRow = 7;
                        charDetailPanel.activate();
                        return;
                    }
                    attributeMenu.visibleRows = 7;
                    attributeMenu.scrollRow = 0;
                    attributeMenu.activate();
                    return;
                }
                if (keyCode == -7 || keyCode == -11) {
                    attributeMenu = null;
                    charDetailPanel = null;
                    state = 16;
                    blankMenu.activate();
                }
                return;
            case 18:
                helpButton.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    helpButton = null;
                    state = 11;
                }
                return;
            case 24:
                if (actionMenu != null) {
                    actionMenu.handleKey(keyCode);
                    if (keyCode == -7 || keyCode == -11) {
                        // Arrays compare by identity here, so a branch matches only when
                        // actionMenu was built with that very static array. A copied label array
                        // falls through every branch and no menu is reactivated.
                        if (actionMenu.labels.equals(itemActionLabels)) {
                            bagMenu.activate();
                        } else if (actionMenu.labels.equals(dropOptions)) {
                            equipMenu.activate();
                        } else if (actionMenu.labels.equals(buyOptions)) {
                            buttonPanel.activate();
                        } else if (actionMenu.labels.equals(sellOptions)) {
                            bagMenu.activate();
                        }
                        actionMenu = null;
                    }
                    return;
                }
                if (!assetLoaded) {
                    if (equipMenu.isActive()) {
                        if (keyCode == -4) {
                            bagMenu.activate();
                        }
                        equipMenu.handleKey(keyCode);
                    }
                } else if (buttonPanel.isActive()) {
                    buttonPanel.handleKey(keyCode);
                }
                if (bagMenu.isActive()) {
                    if (keyCode == 35) {
                        // sort the bag by item id; empty slots (-1) are moved to the end
                        for (int i = 0; i < bagItems.length; i++) {
                            if (bagItems[i] == -1) {
                                // 127 is the largest byte, so empty slots sort after every real
                                // item. Real item ids must stay below 127, or the last pass turns
                                // them into empty slots. Example: [3, -1, 1] becomes [3, 127, 1],
                                // sorts to [1, 3, 127] and ends as [1, 3, -1].
                                bagItems[i] = 127;
                            }
                        }
                        for (int i = 0; i < bagItems.length - 1; i++) {
                            byte minItem = bagItems[i];
                            byte minLevel = bagLevels[i];
                            int swapIdx = i;
                            for (int j = i + 1; j < bagItems.length; j++) {
                                if (bagItems[j] < minItem) {
                                    minItem = bagItems[j];
                                    swapIdx = j;
                                    minLevel = bagLevels[j];
                                }
                            }
                            // Levels move together with their items, so each slot keeps its own
                            // level after the swap.
                            bagLevels[swapIdx] = bagLevels[i];
                            bagLevels[i] = (byte) minLevel;
                            bagItems[swapIdx] = bagItems[i];
                            bagItems[i] = (byte) minItem;
                        }
                        for (int i = 0; i < bagItems.length; i++) {
                            if (bagItems[i] == 127) {
                                bagItems[i] = -1;
                            }
                        }
                        if (helpIndex == 2) {
                            blankMenu = new ImageGrid(null, null, 1, 1, 1, 1, 0);
                            blankMenu.focusIndex = 1;
                            assetLoaded = true;
                            layoutPanel(blankMenu, 0, 1);
                            buttonPanel = createSkillPanel(2);
                        } else {
                            bagMenu = createSkillPanel(0);
                        }
                        refreshSlots();
                    }
                    bagMenu.handleKey(keyCode);
                }
                if (keyCode == -7 || keyCode == -11) {
                    // Closing drops the panel images and grids before collecting. It then returns
                    // to play or to the tab bar, depending on canContinue.
                    background = null;
                    footImage = null;
                    logoImage = null;
                    bagMenu = null;
                    equipMenu = null;
                    buttonPanel = null;
                    assetLoaded = false;
                    if (helpButton != null) {
                        helpButton = null;
                    }
                    System.gc();
                    if (blankMenu != null && !canContinue) {
                        state = 11;
                        blankMenu = null;
                        return;
                    }
                    if (blankMenu != null && canContinue) {
                        state = 16;
                        blankMenu.activate();
                        return;
                    }
                }
                return;
            case 28:
                if (infoMenu != null) {
                    // An upgrade needs a select key, a spare point in hitTimer, and the info panel
                    // showing the first upgrade message. The labels compare by content here.
                    if (isSelectKey(keyCode) && player.hitTimer > 0
                            && infoMenu.labels[0].compareTo(upgradeMessages[0]) == 0) {
                        player.hitTimer--;
                        // A level of -1 skips 0, so one upgrade takes it straight to 1. Other
                        // levels rise by one.
                        if (levels[helpMenu.getSelectedIndex()] == -1) {
                            levels[helpMenu.getSelectedIndex()]++;
                        }
                        levels[helpMenu.getSelectedIndex()]++;
                        showItemInfo();
                    }
                    if (keyCode == -7 || keyCode == -11) {
                        infoMenu = null;
                        // The focus index is saved because initStatusPanel rebuilds helpMenu.
                        int focusIndex = helpMenu.getSelectedIndex();
                        initStatusPanel();
                        helpMenu.focusIndex = focusIndex;
                        helpMenu.activate();
                    }
                    return;
                }
                helpMenu.handleKey(keyCode);
                int position = 0;
                // A selection not found in expTable leaves position at 0, so focus snaps back to
                // expTable[0].
                for (int i = 0; i < expTable.length; i++) {
                    if (expTable[i] == helpMenu.getSelectedIndex()) {
                        position = i;
                    }
                }
                // Position is clamped to the table's ends, so moving past either end does nothing.
                if ((keyCode == -3 || keyCode == 4) && position > 0) {
                    position--;
                }
                if ((keyCode == -4 || keyCode == 6) && position < expTable.length - 1) {
                    position++;
                }
                // This overrides whatever focus helpMenu.handleKey set above.
                helpMenu.focusIndex = expTable[position];
                if (keyCode == -7 || keyCode == -11) {
                    helpMenu = null;
                    frameImage = null;
                    gaugeImage = null;
                    System.gc();
                    state = 16;
                    blankMenu.activate();
                }
                return;
            case 38:
                backButton.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    backButton = null;
                    state = 104;
                }
                return;
            case 39:
                // The screen to return to depends on which menu is still open, checked in this
                // order. With none open, optionFlags[2] is cleared and saved.
                if (helpButton != null) {
                    if (keyCode == -7 || keyCode == -11) {
                        titleImage = null;
                        state = 18;
                        helpButton.activate();
                    }
                } else if (blankMenu != null) {
                    if (keyCode == -7 || keyCode == -11) {
                        titleImage = null;
                        state = 16;
                        blankMenu.activate();
                    }
                } else if (helpListMenu != null) {
                    if (keyCode == -7 || keyCode == -11) {
                        titleImage = null;
                        state = 41;
                        helpListMenu.activate();
                    }
                } else if (keyCode == -7 || keyCode == -11) {
                    optionFlags[2] = 0;
                    saveSettings();
                    if (titleImage != null) {
                        titleImage = null;
                    }
                    state = 11;
                }
                return;
            case 40:
                if (keyCode == -6 || keyCode == -5) {
                    audioManager.startDownload();
                    state = 45;
                }
                if (keyCode == -7 || keyCode == -11) {
                    buttonImages = null;
                    state = 16;
                    blankMenu.activate();
                }
                repaint();
                return;
            case 41:
                helpListMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    helpListMenu = null;
                    System.gc();
                    state = 104;
                }
                return;
            case 42:
                if (keyCode == -7 || keyCode == -11) {
                    state = 11;
                }
                return;
            case 43:
                floorMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    floorMenu = null;
                    System.gc();
                    state = 11;
                }
                return;
            case 44:
                deleteButton.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    deleteButton = null;
                    state = 16;
                    blankMenu.activate();
                }
                return;
            case 46:
                if (keyCode == -7 || keyCode == -6 || keyCode == -11) {
                    state = 40;
                }
                return;
            case 47:
                if (keyCode == -7 || keyCode == -11) {
                    state = 40;
                }
                return;
            case 48:
                overlayPanel.handleKey(keyCode);
                if ((keyCode == -7 || keyCode == -11) && overlayPanel != null) {
                    overlayPanel = null;
                    System.gc();
                    state = 104;
                    cancelButton.activate();
                }
                return;
            case 49:
                overlayPanel.handleKey(keyCode);
                if ((keyCode == -7 || keyCode == -11) && overlayPanel != null) {
                    overlayPanel = null;
                    System.gc();
                    state = 18;
                    helpButton.activate();
                }
                return;
            case 50:
                dropButton.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    dropButton = null;
                    state = 38;
                    backButton.activate();
                }
                return;
            case 51:
                if (keyCode == -7 || keyCode == -11) {
                    panelImage = null;
                    scoreLineImage = null;
                    headImage = null;
                    digitImage = null;
                    state = 44;
                    deleteButton.activate();
                }
                return;
            case 52:
                if (keyCode == -7) {
                    return;
                }
                break;
            case 55:
                currentMenu.handleKey(keyCode);
                if ((keyCode == -7 || keyCode == -11) && currentMenu != null) {
                    currentMenu = null;
                    System.gc();
                    state = 18;
                    helpButton.activate();
                }
                return;
            case 101: {
                // Any key in state 101 builds the main menu and moves to 104.
                String[] menuItems = new String[mainMenuItems.length];
                for (int i = 0; i < mainMenuItems.length; i++) {
                    menuItems[i] = mainMenuItems[i];
                }
                cancelButton = new ImageGrid(null, menuItems, 23, 131, mainMenuItems.length, 1, 60);
                cancelButton.labelAlign = 1;
                state = 104;
                return;
            }
            case 102:
                // Keys are taken only while animTick is 0 or 2, but the repaint is forced either
                // way.
                if (animTick == 2 || animTick == 0) {
                    confirmButton.handleKey(keyCode);
                    if (keyCode == -7 || keyCode == -11) {
                        confirmButton = null;
                        state = 41;
                    }
                }
                repaint();
                serviceRepaints();
                break;
            case 104:
                cancelButton.handleKey(keyCode);
                // tickCounter holds the selected main-menu entry, read below when a select key
                // arrives.
                tickCounter = cancelButton.getSelectedIndex();
                switch (keyCode) {
                    case -11:
                    case -7:
                        state = 101;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (tickCounter) {
                            case 0:
                                loadCharacterNames();
                                state = 38;
                                break;
                            case 1: {
                                int length;
                                String[] helpItems = new String[length = helpMenuLabels.length];
                                for (int i = 0; i < length; i++) {
                                    helpItems[i] = helpMenuLabels[i];
                                }
                                helpListMenu = new ImageGrid(null, helpItems, 22, 100, length, 1, 133);
                                helpListMenu.centerX();
                                helpListMenu.activate();
                                helpListMenu.setVisible(true);
                                state = 41;
                                break;
                            }
                            case 2: {
                                int length;
                                String[] optionItems = new String[length = optionNames2.length];
                                for (int i = 0; i < length; i++) {
                                    optionItems[i] = optionNames2[i];
                                }
                                overlayPanel = new ImageGrid(null, optionItems, 22, 100, length, 1, 143);
                                refreshStatus();
                                overlayPanel.centerX();
                                overlayPanel.activate();
                                overlayPanel.setVisible(true);
                                state = 48;
                                break;
                            }
                            case 3:
                                Mobab_RPG.instance.openUrl(website);
                                return;
                            case 4:
                                // state is set to -1 before exiting, and the check below skips
                                // refresh for that value.
                                state = -1;
                                if (soundPlayer != null) {
                                    soundPlayer.halt();
                                }
                                Mobab_RPG.exitGame();
                                return;
                            default:
                                break;
                        }
                        if (state != -1) {
                            refresh();
                        }
                        break;
                    case 42:
                        break;
                    default:
                        break;
                }
                return;
            case 108:
                endScreen.handleKey(keyCode);
                return;
            default:
                break;
        }
    }

    private void loadCharacterNames() {
        String[] names = new String[]{"新建角色"};
        try {
            RecordStore store;
            // The store is created if missing. Record ids are read as 1..n, each record starting
            // with a UTF name. Any exception is swallowed, and names not read yet stay null.
            if ((store = RecordStore.openRecordStore("RLS", true)).getNumRecords() > 0) {
                names = new String[store.getNumRecords() + 1];
                names[0] = "新建角色";
                for (int i = 0; i < store.getNumRecords(); i++) {
                    byte[] record = store.getRecord(i + 1);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    names[i + 1] = dataStream.readUTF();
                    dataStream.close();
                    byteStream.close();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // list saved characters newest first, keeping "new character" at the top
        int last = names.length - 1;
        // Reverses entries 1..last in place and leaves entry 0 where it is. Example: [new, A, B,
        // C] becomes [new, C, B, A].
        for (int j = 1; j <= last / 2; j++) {
            String swap = names[j];
            names[j] = names[last - j + 1];
            names[last - j + 1] = swap;
        }
        int visibleRows;
        // At most five rows show at once.
        if ((visibleRows = names.length) > 5) {
            visibleRows = 5;
        }
        backButton = new ImageGrid("选择角色", names, 0, 0, visibleRows, 1, screenWidth2 - 40);
        backButton.labelAlign = 1;
        backButton.centerY();
        backButton.activate();
    }

    protected final void keyReleased(int keyCode) {
        // Any key release clears every held flag, not just the one that key set.
        hintsEnabled = false;
        effectsEnabled = false;
        keyFire = false;
        keyLeft = false;
        autoSave = false;
    }

    private static int randomVariance(int baseValue, int level, int maxDiff) {
        // Java's % keeps the dividend's sign, so the spread is -(maxDiff-1)..maxDiff-1, and
        // maxDiff 0 throws ArithmeticException. Example: base 200, level 100 and maxDiff 10 give
        // 182..218. Large products can overflow int before the division.
        return Math.abs(baseValue * (level + random.nextInt() % maxDiff) / 100);
    }
}
