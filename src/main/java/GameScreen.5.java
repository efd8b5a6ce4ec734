import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Screen that receives every menu and grid selection through onMenuSelect and moves the game
 * between numbered screen states. It also listens for Form commands for the name-entry form.
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
    boolean gameOver = false;
    byte[] dataBuffer;

    static final String[] mainMenuItems = { "开始游戏", "帮助信息", "游戏设置", "更多游戏", "退出游戏" };

    static final String[] onOffLabels = { "开", "关" };

    static final String[] categoryLabels = { "人物", "装备", "技能", "帮助" };

    static final String[] statNames = { "经验", "等级", "金钱", };

    String[] armor1Info;
    static final String[] skillNames = { "恢复生命", "此魔法", "火球", "狼牙", "冰暴", "此魔法", "周截轮", "此魔法" };

    static final String[] attributeNames = { "力量", "敏捷", "活力", "能量", };
    String[] armor1Names;

    static final String[] detailNames = { "等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数" };
    static final String[] gameMenuItems = { "购买道具", "返回游戏", "游戏帮助", "游戏设置", "保存退出" };
    static final String[] helpMenuLabels = { "游戏帮助", "按键操作", "游戏关于" };
    static final String[] optionNames2 = { "音乐音效", "光影效果", "帮助提示" };
    static final String[] entryMenuLabels = { "进入游戏", "删除角色" };
    /**
     * The action branches find the active action list by reference with equals on arrays.
     * actionMenu.items must therefore be this exact array instance, or one of dropOptions,
     * buyOptions or sellOptions, and never a copy.
     */
    static final String[] itemActionLabels = { "使用", "丢弃" };
    static final String[] dropOptions = { "卸下", "丢弃" };
    static final String[] buyOptions = { "买进", "取消" };
    static final String[] sellOptions = { "卖出", "取消" };
    static final String[] upgradeMessages = { "可以升级", "最高级别", "暂时不能升级" };
    /**
     * When this is 2, buttonPanel indexes its own slots directly and the buy action charges
     * through sendCode.purchase. For any other value, slots map through dialogData and are paid
     * with in-game money.
     */
    public static int selectedIndex = -1;
    static final String[] reviveLabels = { "取消", "复活" };
    byte[] frameIndexes3 = { 11, 14, 18, 18, 24, 28, 33 };
    byte[] epicDrops = { 18, 28 };
    static final byte[] dialogData;

    Command backCommand = new Command("返回", Command.BACK, 0);
    Command okCommand = new Command("确定", Command.OK, 0);
    TextField nameField;
    String[] labels;
    int lastFloor;
    ImageGrid subMenu;
    public static int currentPage;
    boolean autoBattle = false;
    static byte screenState;
    ImageGrid shopMenu;
    static final String[] classNames;
    static ResourceLoader fileLoader;
    static ResourceLoader assetLoader;
    Image frameImage;
    Image gaugeImage;

    Image titleImage;
    Image backgroundImage;
    static Image menuBgImage;
    public static byte[] optionFlags;
    static Fighter player;
    String currentName;
    String lastMessage;
    int tileWidth;
    int tileHeight;
    String currentScript;
    boolean dialogOpen;

    boolean assetsLoaded;

    String leftLabel = " ";
    String resumeNext = " ";

    int menuSelection;
    int menuOffset;
    int phase = -1;
    static byte[] bagItems;
    static byte[] bagLevels;
    static byte[] bagIds;
    static byte[] bagCounts;
    public static String playerKey;

    String hintText2 = "9键打开短信购买菜单";

    ImageGrid actionMenu;
    ImageGrid blankMenu;
    ImageGrid attributeMenu;
    ImageGrid charDetailPanel;

    ImageGrid helpButton;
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
    public static Vector itemList;
    boolean keyLocked = false;

    /**
     * Dispatches a selection by comparing source by reference against each live grid, so a grid
     * that has been replaced or set to null no longer matches. On the grids below, index -2 or -1
     * means focus moves to a neighbouring grid, and index >= 0 means a slot was picked.
     */
    public final void onMenuSelect(Object source, int index, int arg) {
        if ((ImageGrid) source == subMenu) {
            switch (arg) {
                case 0:
                    // Declining or failing to revive loads the end script and costs a third of the
                    // money. For example, 100 becomes 66 on either path, but 5 becomes 3 here and
                    // 2 in the other branch because of the order of the integer steps.
                    loadScript(assetLoader, "/end.s");
                    blankMenu = null;

                    if (player.money > 0) {
                        player.money = player.money * 2 / 3;

                    }
                    break;

                case 1:
                    // A successful purchase refills hp to maxHp and returns the display to the
                    // game canvas in state 11.
                    if (sendCode.purchase(0)) {
                        player.hp = player.maxHp;
                        screenState = 11;
                        MainMidlet.display.setCurrent(MainMidlet.gameCanvas);
                    } else {
                        loadScript(assetLoader, "/end.s");
                        blankMenu = null;

                        player.money = player.money / 3 * 2;
                    }
                    break;
            }
            return;
        } else if ((ImageGrid) source == floorMenu) {
            // Floors are numbered from 1. For example, grid index 6 gives floor 7, which loads
            // /2.pak and then /7.s. Picking the floor stored in lastFloor does nothing.
            int n = 1 + floorMenu.getSelectedIndex();
            if (lastFloor != n)
            {

                Item o = null;
                for (int i = 0; i < itemList.size(); i++)
                {
                    // Every list item whose name equals "s", ignoring case, has its count cleared
                    // before the new floor loads.
                    if ((o = (Item) itemList.elementAt(i)).name.toLowerCase().compareTo("s") == 0)
                    {
                        o.count = 0;
                    }
                }
                // Scenes cover four floors each: 1 to 4, 5 to 8, 9 to 12, and everything above 12
                // shares /4.pak.
                if (n <= 4)// 第一层
                    loadScene("/1.pak");
                else if (n <= 8)// 第二层
                    loadScene("/2.pak");
                else if (n <= 12)// 第三层
                    loadScene("/3.pak");
                else
                    loadScene("/4.pak");
                loadScript(fileLoader, "/" + n + ".s");

            }
            return;
        } else if ((ImageGrid) source == overlayPanel) {
            switch (arg) {
                case 0:
                    // A flag value of 1 means the option is on, so choosing it switches the option
                    // off. refreshStatus then redraws the labels. The return state is 48 when
                    // cancelButton exists and 49 otherwise.
                    if (optionFlags[0] == 1) {
                        setMusicOn(false);

                    } else {
                        setMusicOn(true);

                    }
                    refreshStatus();

                    if (cancelButton != null) {
                        screenState = 48;
                    } else {
                        screenState = 49;

                    }
                    return;

                case 1:
                    if (optionFlags[1] == 1) {
                        setEffectsOn(false);

                    } else {
                        setEffectsOn(true);

                    }
                    refreshStatus();

                    if (cancelButton != null) {
                        screenState = 48;
                    } else {

                        screenState = 49;

                    }
                    return;

                case 2:
                    if (optionFlags[2] == 1) {
                        setHintsOn(false);

                    } else {
                        setHintsOn(true);

                    }
                    refreshStatus();
                    if (cancelButton != null) {
                        screenState = 48;
                    } else {

                        screenState = 49;

                    }
                    return;
            }
            return;

        } else if ((ImageGrid) source == blankMenu) {
            switch (arg) {

                case 0:
                    // Read-only stat list of 7 rows with no cursor. Only charDetailPanel below
                    // takes selections.
                    attributeMenu = new ImageGrid(null, buildStatLines(), 15, 32, 7, 1, 180);
                    attributeMenu.setActive(true);
                    attributeMenu.textColor = 0xFFFFFF;
                    attributeMenu.showBorder = false;
                    attributeMenu.showCursor = false;
                    // Four rows, one per attribute. The index order here must match the switch on
                    // charDetailPanel further down: 0 is strength, 1 agility, 2 vitality, 3
                    // energy.
                    charDetailPanel = new ImageGrid(null, buildAttributeLines(), -15, 115, 4, 1, 60);

                    charDetailPanel.setActive(true);

                    charDetailPanel.showCursor = false;
                    screenState = 17;
                    return;

                case 1:
                    showEquipment();
                    return;

                case 2:
                    // Both images are loaded before initStatusPanel runs and before the screen
                    // enters state 28.
                    frameImage = assetLoader.loadImage("/sk.png");
                    gaugeImage = assetLoader.loadImage("/mk.png");

                    initStatusPanel();

                    screenState = 28;
                    return;

                case 3:
                    titleImage = assetLoader.loadImage("/help.png");
                    screenState = 39;
                    return;
            }
            return;

        } else if ((ImageGrid) source == deleteButton) {
            int page = arg;

            currentPage = page;
            screenState = 51;
            return;

        } else if ((ImageGrid) source == shopMenu) {

            switch (arg)
            {
                case 0:
                    // A placeholder grid is created and assigned before the recursive call so that
                    // the blankMenu branch matches it and runs showEquipment. assetsLoaded marks
                    // this path so that leaving the bag returns focus to buttonPanel.
                    blankMenu = new ImageGrid(null, null, 1, 1, 1, 1, 0);
                    blankMenu.style = 1;

                    assetsLoaded = true;
                    onMenuSelect(blankMenu, 0, 1);

                    buttonPanel = createSkillPanel(2);

                    break;

                case 1:
                    // If the boost is already active, the function returns early without a second
                    // purchase. A new activation is saved immediately.
                    if (autoBattle)
                    {
                        showDialog("双倍经验已开启!", 2000, false);
                        return;
                    }
                    if (sendCode.purchase(0)) {
                        autoBattle = true;
                        saveGame();
                        showDialog("双倍经验开启!", 2000, false);
                    }
                    break;

                case 2:
                    if (sendCode.purchase(0)) {
                        // The bonus percentage shrinks as maxMana grows and drops to 2 once it
                        // would fall below 10. For example, maxMana 200 gives 30% and gains 60.
                        // maxMana 450 gives 2% and gains 8. Because maxMana / 100 is taken first,
                        // any value below 100 gains nothing.
                        int magicLimit = 50 - player.maxMana / 10;
                        if (magicLimit < 10)
                            magicLimit = 2;
                        player.maxMana += player.maxMana / 100 * magicLimit;
                        showDialog("魔法上限增加" + magicLimit + "% !", 2000, false);
                    }
                    break;
            }
            return;

        }  else if ((ImageGrid) source == helpButton) {
            switch (arg) {
                case 0:
                    int classCount = classNames.length;
                    String[] classCopy = new String[classCount];
                    for (int k = 0; k < classCount; ++k) {
                        classCopy[k] = classNames[k];
                    }
                    // Shows classNames centered as a vertical list and waits in state 55.
                    shopMenu = new ImageGrid(null, classNames, 0, 0, classCount, 1, 220);
                    shopMenu.centerHorizontal();
                    shopMenu.centerVertical();
                    shopMenu.activate();
                    shopMenu.setActive(true);
                    screenState = 55;
                    return;
                case 1:
                    helpButton = null;
                    screenState = 11;
                    return;

                case 2:
                    titleImage = assetLoader.loadImage("/help.png");
                    screenState = 39;
                    return;
                case 3:
                    int optionCount = optionNames2.length;
                    String[] optionCopy = new String[optionCount];
                    for (int k = 0; k < optionCount; ++k) {
                        optionCopy[k] = optionNames2[k];
                    }
                    overlayPanel = new ImageGrid(null, optionCopy, 22, 12, optionCount, 1, 140);
                    refreshStatus();
                    overlayPanel.centerHorizontal();
                    overlayPanel.activate();
                    overlayPanel.setActive(true);
                    screenState = 49;
                    return;
                case 4:
                    showDialog("正在保存数据...", 5000, false);
                    // The save notice is shown first. A repaint is forced only when a screen state
                    // is set, then the game saves before resources are released.
                    if (screenState != -1)
                    {
                        refresh();
                    }
                    saveGame();
                    releaseResources();
                    return;
            }
            return;

        } else if ((ImageGrid) source == helpListMenu) {
            switch (arg)
            {
                case 0:
                    // Text is wrapped 18 pixels narrower than the screen and shown 12 rows at a
                    // time as scrolling white text without a border or cursor.
                    String[] lines = wrapText(helpBodies[0], screenWidth - 18);
                    confirmButton = new ImageGrid(null, lines, -2, 5, 12, 1, screenWidth);
                    confirmButton.showBorder = false;
                    confirmButton.textColor = 0xFFFFFF;
                    confirmButton.showCursor = false;
                    confirmButton.scrollText = true;
                    screenState = 102;
                    return;
                case 1:
                    titleImage = assetLoader.loadImage("/help.png");
                    screenState = 39;
                    return;

                case 2:
                    String[] aboutLines = wrapText(helpBodies[1], screenWidth - 18);
                    confirmButton = new ImageGrid(null, aboutLines, -2, 5, 12, 1, screenWidth);
                    confirmButton.showBorder = false;
                    confirmButton.textColor = 0xFFFFFF;
                    confirmButton.showCursor = false;
                    confirmButton.scrollText = true;
                    screenState = 102;

                    return;
            }
            return;

        } else if ((ImageGrid) source == charDetailPanel && player.freePoints > 0) {
            switch (charDetailPanel.getSelectedIndex()) {
                case 0:
                    // Increases use integer percentages, so small values stay the same. For
                    // example, attack 50 becomes 51, while attack 30 stays 30 because 30 * 103 /
                    // 100 is 30. hitRate stops at 100.
                    player.attack = player.attack * 103 / 100;
                    ++player.strengthPoints;
                    break;
                case 1:
                    player.agility = player.agility * 102 / 100;
                    if (player.hitRate < 100) {
                        player.hitRate += 1;
                    }
                    ++player.agilityPoints;
                    break;
                case 2:
                    player.baseHp = player.baseHp * 104 / 100;
                    player.maxHp = player.baseHp * 104 / 100;
                    ++player.vitalityPoints;
                    break;
                case 3:
                    player.maxMana = player.maxMana * 103 / 100;
                    ++player.energyPoints;
                    break;
            }
            // One point is spent per selection, and both panels are rebuilt so the new values
            // show.
            player.freePoints--;
            attributeMenu.items = buildStatLines();
            charDetailPanel.items = buildAttributeLines();
            return;

        } else if ((ImageGrid) source == dropButton) {
            switch (arg) {
                case 0:
                    backButton = null;
                    backgroundImage = null;
                    cancelButton = null;
                    dropButton = null;
                    menuBgImage = null;
                    // Images and grids of the selection screen are dropped and collected before
                    // initGame loads the game. dialogOpen tells initGame whether the "ROLE" record
                    // store already existed.
                    System.gc();

                    initGame(dialogOpen);
                    screenState = 99;
                    return;
                case 1:
                    deleteSlot(lastMessage);
                    dropButton = null;
                    resetState();
                    screenState = 38;
                    return;
            }
            return;

        } else if ((ImageGrid) source == backButton) {

            // Entry 0 opens a name form limited to 6 characters. Any other entry is an existing
            // character whose field 1, split on spaces, names its record store.
            if (backButton.getSelectedIndex() == 0) {
                Form form = new Form("新建角色");
                nameField = new TextField("输入玩家名字:", "", 6, 0);
                form.append(nameField);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                MainMidlet.display.setCurrent(form);
                return;
            }
            playerKey = backButton.items[backButton.getSelectedIndex()];// name
            lastMessage = extractField(playerKey, 1, " ");
            dialogOpen = recordStoreExists("ROLE" + lastMessage);
            String[] entryCopy = new String[entryMenuLabels.length];
            for (int k = 0; k < entryMenuLabels.length; ++k) {
                entryCopy[k] = entryMenuLabels[k];
            }
            dropButton = new ImageGrid(null, entryCopy, 22, 12, entryMenuLabels.length, 1, 132);
            dropButton.centerHorizontal();
            dropButton.activate();
            dropButton.setActive(true);
            screenState = 50;

        } else if ((ImageGrid) source == buttonPanel) {
            if (selectedIndex == 2) {
                // In paid-shop mode the panel index is used as is, after a bounds check against
                // icons.length.
                if (index == -2) {

                    bagMenu.activate();
                    return;

                } else if (index >= 0) {

                    if (buttonPanel.getSelectedIndex() >= 0 && buttonPanel.icons.length > buttonPanel.getSelectedIndex())

                    {
                        showTradeMenu(buttonPanel.getSelectedIndex());// 商店买进数据
                        return;
                    }

                }

            } else if (index == -2) {

                bagMenu.activate();
                return;

            } else if (index >= 0 && dialogData[buttonPanel.getSelectedIndex()] >= 0) {

                showTradeMenu(dialogData[buttonPanel.getSelectedIndex()]);// 商店买进数据
                return;
            }

        } else if ((ImageGrid) source == bagMenu) {

            // Backing out of the bag returns focus to buttonPanel on the shop path and to
            // equipMenu otherwise.
            if (index == -1) {
                if (!assetsLoaded) {

                    equipMenu.activate();
                    return;
                }
                buttonPanel.activate();
                return;

            } else if (index >= 0) {

                // Bag slots holding -1 are empty, and picking one does nothing.
                if (bagItems[bagMenu.getSelectedIndex()] >= 0) {

                    showTradeMenu(bagItems[bagMenu.getSelectedIndex()]);
                    return;
                }

            }

        } else if ((ImageGrid) source == equipMenu) {

            if (bagIds[equipMenu.getSelectedIndex()] >= 0) {

                showTradeMenu(bagIds[equipMenu.getSelectedIndex()]);
                return;
            }

        } else if ((ImageGrid) source == helpMenu) {

            showItemInfo();
            return;

        } else if ((ImageGrid) source == actionMenu) {
            switch (actionMenu.getSelectedIndex()) {
                case 0:
                    if (actionMenu.items.equals(itemActionLabels)) {

                        // itemId is kept before the swap overwrites bagItems[bagSlot], because the
                        // type checks after the swap need the item that was used.
                        int bagSlot = bagMenu.getSelectedIndex();// 得到所選择的道具
                        int equipSlot = findCodeIndex((byte) findLevelIndex(bagItems[bagSlot]));// 根據種類得到裝上的道具
                        byte itemId = bagItems[bagSlot];
                        if (equipSlot < 0)// 道具不是裝備
                        {
                            clearBagSlot(bagSlot);
                            refreshSlots();

                        }
                        else
                        {
                            // Field 3 of the item record at level 0 is the required player level.
                            if (player.level < readTileScaled(bagItems[bagSlot], 3, 0)) {// 等级不足
                                showDialog("等级未达到", 1000, false);

                            } else {
                                // The item already in the equipment slot is saved before it is
                                // overwritten, so it can move back into the same bag slot. Its
                                // bonus is removed only after the new item's bonus has been
                                // applied.
                                byte tempId = -1;
                                Image tempImage = null;
                                byte tempLevel = 0;
                                if (bagIds[equipSlot] > 0) {// 保存原是道具
                                    tempId = bagIds[equipSlot];
                                    tempImage = equipMenu.icons[equipSlot];
                                    tempLevel = bagCounts[equipSlot];
                                }
                                bagIds[equipSlot] = bagItems[bagSlot];
                                equipMenu.icons[equipSlot] = bagMenu.icons[bagSlot];
                                bagCounts[equipSlot] = bagLevels[bagSlot];
                                applyItemBonus(bagItems[bagSlot], 1, bagSlot);
                                if (tempId >= 0) {
                                    bagItems[bagSlot] = (byte) tempId;
                                    bagLevels[bagSlot] = (byte) tempLevel;
                                    bagMenu.icons[bagSlot] = tempImage;
                                    applyItemBonus(tempId, -1, equipSlot);

                                } else {
                                    bagItems[bagSlot] = -1;
                                    bagMenu.icons[bagSlot] = null;
                                    bagLevels[bagSlot] = 0;

                                }
                            }
                        }
                        actionMenu = null;
                        bagMenu.activate();
                        // Using an item whose field 0 is 5 clears the saved map position and
                        // stores the current script and name. It recomputes the tile position from
                        // the player's pixel position, sends key -7 twice and then loads /start.s
                        // with phase 1.
                        if (readTileScaled(itemId, 0, 0) == 5) {
                            phase = -1;
                            menuOffset = -1;
                            menuSelection = -1;
                            leftLabel = currentScript;
                            resumeNext = currentName;
                            if (this.menuSelection == -1) {

                                this.menuSelection = player.posX / tileWidth;
                            }
                            if (this.menuOffset == -1) {

                                this.menuOffset = player.posY / tileHeight;
                            }
                            keyPressed(-7);
                            keyPressed(-7);

                            loadScript(assetLoader, "/start.s");
                            phase = 1;
                            if (blankMenu != null)
                                blankMenu = null;
                        }

                        // Using an item whose field 0 is 6 sets gameOver. keyLocked makes the
                        // notice and the save happen only the first time.
                        if (readTileScaled(itemId, 0, 0) == 6) {
                            gameOver = true;
                            if (!keyLocked) {
                                keyLocked = true;
                                showDialog("缩略地图开启！", 1000, true);
                                saveGame();
                            }
                        }

                        return;

                    } else if (actionMenu.items.equals(dropOptions)) {

                        int equipIndex = equipMenu.getSelectedIndex();// 得到所選择的道具
                        int freeSlot;
                        // addItem returns the bag slot it filled, or a negative value when no slot
                        // is free. In that case the item stays equipped. The bonus is removed
                        // while bagIds still holds the item's id.
                        if ((freeSlot = addItem(bagIds[equipIndex], false)) >= 0) {

                            applyItemBonus(bagIds[equipIndex], -1, equipIndex);
                            bagIds[equipIndex] = -1;
                            bagMenu.icons[freeSlot] = equipMenu.icons[equipIndex];
                            equipMenu.icons[equipIndex] = null;
                            bagLevels[freeSlot] = bagCounts[equipIndex];
                            bagCounts[equipIndex] = 0;
                        }
                        actionMenu = null;
                        equipMenu.activate();
                        return;
                    } else if (actionMenu.items.equals(buyOptions)) {

                        int shopSlot = 0;
                        if (selectedIndex == 2) {
                            shopSlot = buttonPanel.getSelectedIndex();
                            byte nID = dataBuffer[buttonPanel.getSelectedIndex()];
                            // Slots 0 and 2 grant three units per purchase and every other slot
                            // grants one. Icons are rebuilt from bagItems only after a successful
                            // purchase.
                            switch (shopSlot) {
                                case 0:
                                    if (sendCode.purchase(0)) {
                                        for (int count = 0; count < 3; ++count) {
                                            addItem(nID, true);
                                        }
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 1:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 2:
                                    if (sendCode.purchase(0)) {
                                        for (int count = 0; count < 3; ++count) {
                                            addItem(nID, true);
                                        }
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 3:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 4:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 5:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 6:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 7:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 8:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 9:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 10:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 11:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 12:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 13:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 14:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 15:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 16:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 17:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 18:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 19:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 20:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 21:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 22:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 23:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 24:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 25:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 26:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 27:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 28:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 29:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 30:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 31:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 32:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 33:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                case 34:
                                    if (sendCode.purchase(0)) {
                                        addItem(nID, true);
                                        bagMenu.icons = mapImages(bagItems);
                                    }

                                    break;
                                default:
                                    break;
                            }

                            if (helpButton != null) {
                                helpButton = null;
                            }
                            actionMenu = null;
                            buttonPanel.activate();


                        } else {
                            byte shopItem = dialogData[buttonPanel.getSelectedIndex()];
                            // Field 2 of the item record is the price. Money is charged only when
                            // addItem found a free slot, and the new item starts at level 0.
                            if (player.money >= readTileScaled(shopItem, 2, 0)) {
                                int freeSlot;
                                if ((freeSlot = addItem(shopItem, false)) >= 0) {
                                    player.money -= readTileScaled(shopItem, 2, 0);
                                    bagLevels[freeSlot] = 0;
                                }
                                bagMenu.icons = mapImages(bagItems);
                            } else {
                                showDialog("金钱不足！", 500, false);
                            }

                            refreshSlots();
                            actionMenu = null;
                            buttonPanel.activate();
                        }
                        return;

                    } else if (actionMenu.items.equals(sellOptions)) {

                        int sellSlot = bagMenu.getSelectedIndex();
                        // Selling pays half the price at the item's stored level. For example, a
                        // price of 150 pays 75.
                        player.money += readTileScaled(bagItems[sellSlot], 2, bagLevels[sellSlot]) / 2;
                        bagItems[sellSlot] = -1;
                        bagLevels[sellSlot] = 0;
                        bagMenu.icons[sellSlot] = null;
                        refreshSlots();
                        actionMenu = null;
                        bagMenu.activate();
                        return;

                    }
                    break;

                case 1:
                    if (actionMenu.items.equals(itemActionLabels)) {

                        bagItems[bagMenu.getSelectedIndex()] = -1;
                        bagLevels[bagMenu.getSelectedIndex()] = 0;
                        bagMenu.icons[bagMenu.getSelectedIndex()] = null;
                        bagMenu.activate();
                        refreshSlots();

                    } else if (actionMenu.items.equals(dropOptions)) {
                        // Discarding from equipment clears the id, the level and the icon of the
                        // selected slot.
                        bagCounts[equipMenu.getSelectedIndex()] = 0;
                        bagIds[equipMenu.getSelectedIndex()] = -1;
                        equipMenu.icons[equipMenu.getSelectedIndex()] = null;
                        equipMenu.activate();

                    } else if (actionMenu.items.equals(buyOptions)) {
                        buttonPanel.activate();

                    } else if (actionMenu.items.equals(sellOptions)) {
                        bagMenu.activate();
                    }
                    actionMenu = null;
                    break;
            }
        }
    }


}
