import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public final class GameScreen extends GameScreen2
        implements Runnable,
        CommandListener {
    String[] labels;
    static final String[] reviveLabels = new String[]{"\u53d6\u6d88", "\u590d\u6d3b"};
    String[] armor1Names;
    String[] armor1Info;
    byte[] dataBuffer;
    public static int selectedIndex = -1;
    String hintText2 = "9\u952e\u6253\u5f00\u77ed\u4fe1\u8d2d\u4e70\u83dc\u5355";
    Command backCommand = new Command("\u8fd4\u56de", 2, 0);

    Command okCommand = new Command("\u786e\u5b9a", 4, 0);

    static final String[] attrLabels = new String[]{"\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d", "\u9b54\u6cd5", "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570"};

    static final String[] gameMenuLabels = new String[]{"\u8d2d\u4e70\u9053\u5177", "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u4fdd\u5b58\u9000\u51fa"};

    static final String[] helpLabels = new String[]{"\u6e38\u620f\u5e2e\u52a9", "\u6309\u952e\u64cd\u4f5c", "\u6e38\u620f\u5173\u4e8e"};

    static final String[] optionLabels = new String[]{"\u97f3\u4e50\u97f3\u6548", "\u5149\u5f71\u6548\u679c", "\u5e2e\u52a9\u63d0\u793a"};

    static final String[] entryMenuLabels = new String[]{"\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272"};

    static final String[] useDropLabels = new String[]{"\u4f7f\u7528", "\u4e22\u5f03"};

    static final String[] unequipDropLabels = new String[]{"\u5378\u4e0b", "\u4e22\u5f03"};

    static final String[] buyCancelLabels = new String[]{"\u4e70\u8fdb", "\u53d6\u6d88"};

    static final String[] sellCancelLabels = new String[]{"\u5356\u51fa", "\u53d6\u6d88"};

    static final String[] upgradeLabels = new String[]{"\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b", "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"};

    static final byte[] flagTable;

    static final int[] attributeIndexes = new int[]{3, 4, 5, 6, 7, 8, 9};

    static byte screenState = 0;

    byte direction;

    public static boolean keyLeft;

    public static boolean keyFire;

    public static boolean effectsEnabled;

    public static boolean hintsEnabled;

    public static boolean autoSave;

    static Fighter player;

    int tileWidth;

    int tileHeight;

    int focusId;

    boolean blocked;

    boolean attacking;

    int gold;

    String[] itemNames;

    String[] armInfos;

    String[] itemNames2;

    String[] itemDescriptions;

    boolean assetsLoaded;

    int frameCount = 0;

    static byte[] bagLevels;

    static byte[] bagCounts;

    static byte[] levels;

    ImageGrid activeMenu;

    ImageGrid actionMenu;

    ImageGrid helpButton;

    ImageGrid infoMenu;

    ImageGrid bagMenu;

    ImageGrid equipMenu;

    ImageGrid helpMenu;

    int cursorRow;

    public static int frameCount2;

    boolean quitting;

    private static int findCodeIndex(int i) {
        // Returns the first matching position, or -1 if there is none. Entries are bytes, so
        // arguments outside -128..127 never match.
        for (int j = 0; j < flagTable.length; ++j) {
            if (i != flagTable[j]) continue;
            return j;
        }
        return -1;
    }

    /**
     * sign is +1 to apply an item and -1 to remove it. On removal the level comes from bagCounts
     * instead of bagLevels, so it must match what was used when the item was applied.
     */
    private void applyItemBonus(int itemId, int sign, int bagIndex) {
        byte level = bagLevels[bagIndex];
        if (sign < 0) {
            level = bagCounts[bagIndex];
        }
        // type 0 items restore current values, others raise the maximums
        if (readTileScaled(itemId, 1, 0) == 0) {
            GameScreen.restoreHealth(sign * readTileScaled(itemId, 4, level));
            GameScreen.restoreStamina(sign * readTileScaled(itemId, 5, level));
            GameScreen.restoreMana(sign * readTileScaled(itemId, 9, level));
        } else {
            player.maxHp += sign * readTileScaled(itemId, 4, level);
            player.energy += sign * readTileScaled(itemId, 5, level);
            player.speed += sign * readTileScaled(itemId, 9, level);
        }
        player.frameCount += sign * readTileScaled(itemId, 6, level);
        player.frameDelay += sign * readTileScaled(itemId, 7, level);
        player.hitRange += sign * readTileScaled(itemId, 8, level);
        // hitRange is clamped to at most 100 after every change.
        if (player.hitRange > 100) {
            player.hitRange = 100;
        }
    }

    private String getUpgradeText(int itemId) {
        // The checks run in order: player level below the requirement, then already at the maximum
        // level, then the prerequisite. A column-2 value of 999 means there is no prerequisite.
        if (player.ownerId < readMapValue(itemId, 3)) {
            return upgradeLabels[2];
        }
        if (levels[itemId] >= readMapValue(itemId, 4)) {
            return upgradeLabels[1];
        }
        int prereq = readMapValue(itemId, 2);
        if (prereq != 999 && levels[prereq] <= 0) {
            return upgradeLabels[2];
        }
        return upgradeLabels[0];
    }

    public final int getUpgradeCost(int itemId) {
        int cost = readMapValue(itemId, 6);
        // Compounds the growth rate once per level above 1, truncating each step. For example,
        // base 100 and rate 10 at level 3 gives 100, then 110, then 121. Levels 0 and 1 return the
        // base cost.
        for (int i = 1; i < levels[itemId]; ++i) {
            cost = cost * (100 + readMapValue(itemId, 7)) / 100;
        }
        return cost;
    }

    private void showItemInfo() {
        int sel = this.helpMenu.getSelectedIndex();
        String info = "";
        String[] options = new String[1];
        // Entries with a description show only that text. Otherwise the level, requirement and
        // cost lines are built from the map columns.
        if (this.itemDescriptions[sel].length() > 1) {
            info = (new StringBuffer()).append(info).append(this.itemDescriptions[sel]).toString();
            options[0] = this.getUpgradeText(sel);
        } else {
            if (this.levels[sel] > 0) {
                options[0] = this.getUpgradeText(sel);
                info = (new StringBuffer()).append(info).append(skillInfoLabels[1]).append(":").append(this.levels[sel]).append("\n").toString();
            } else {
                // An unlearned entry gets a second, informational option showing the required
                // level.
                options = new String[2];
                options[0] = this.getUpgradeText(sel);
                options[1] = (new StringBuffer()).append(skillInfoLabels[0]).append(":").append(readMapValue(sel, 3)).toString();
            }
            if (readMapValue(sel, 5) > 0) {
                info = (new StringBuffer()).append(info).append(skillInfoLabels[3]).append(":").append(readMapValue(sel, 5)).toString();
            }
            int cat = readMapValue(sel, 8);
            // The cost line appears only when column 6 is positive. A category above 4 shows no
            // cost line.
            if (cat <= 0 && readMapValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[4]).append(":").append(this.getUpgradeCost(sel)).toString();
            } else if (cat == 1 && readMapValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[5]).append(":").append(this.getUpgradeCost(sel)).toString();
            } else if (cat == 2 && readMapValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[6]).append(":").append(this.getUpgradeCost(sel)).toString();
            } else if (cat == 3 && readMapValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[7]).append(":").append(this.getUpgradeCost(sel)).toString();
            } else if (cat == 4 && readMapValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[8]).append(":").append(this.getUpgradeCost(sel)).toString();
            }
        }
        this.infoMenu = new ImageGrid((new StringBuffer()).append(this.itemNames2[sel]).append("\n").append(info).toString(), options, 0, 0, options.length, 1, 180);
        this.infoMenu.captionColor = 0xFFFFFF;
        this.infoMenu.setVisible(true);
        this.infoMenu.centerY();
        this.infoMenu.focusIndex = -1;
        this.infoMenu.activate();
    }

    private void showTradeMenu(int itemId) {
        String text;
        String[] options;
        // selling pays half the listed price
        int divisor = 1;
        byte level = 0;
        // There are four modes. Bag inactive and assets not loaded means an equipped item, with
        // its level from bagCounts. Bag inactive and loaded means buying. Bag active and not
        // loaded means use or drop. Bag active and loaded means selling, which halves the price,
        // so a price of 300 shows as 150.
        if (!this.bagMenu.isActive()) {
            if (!this.assetsLoaded) {
                options = unequipDropLabels;
                level = bagCounts[this.equipMenu.getSelectedIndex()];
            } else {
                this.quitting = true;
                options = buyCancelLabels;
            }
        } else if (!this.assetsLoaded) {
            options = useDropLabels;
            level = bagLevels[this.bagMenu.getSelectedIndex()];
        } else {
            this.quitting = false;
            options = sellCancelLabels;
            divisor = 2;
            level = bagLevels[this.bagMenu.getSelectedIndex()];
        }
        String statsText = "";
        int idx = 0;
        while (idx < attributeIndexes.length) {
            // The first attribute is always read at level 0. The others use the item's level.
            int value = idx == 0 ? readTileScaled(itemId, attributeIndexes[idx], 0) : readTileScaled(itemId, attributeIndexes[idx], level);
            if (value > 0) {
                // Attribute indexes start at 3, so they are shifted down to index statLabels from
                // 0.
                statsText = (new StringBuffer()).append(statsText).append(statLabels[attributeIndexes[idx] - 3]).append(":").append(value).append("\n").toString();
            }
            ++idx;
        }
        // With no positive stat, the fixed info text is shown. Otherwise the trailing newline is
        // stripped.
        String infoText = statsText.length() <= 1 ? this.armInfos[itemId] : statsText.substring(0, statsText.length() - 1);
        String[] qualityNames = new String[]{"\u9752\u94dc\u88c5\u5907", "\u6c34\u6676\u88c5\u5907", "\u9ec4\u91d1\u88c5\u5907", "\u6697\u91d1\u88c5\u5907"};
        if (!this.assetsLoaded) {
            if (level == 0) {
                text = (new StringBuffer()).append(this.itemNames[itemId]).append('\n').append(infoText).toString();
            } else {
                // qualityNames is indexed by level - 1, so a nonzero level must be between 1 and
                // 4.
                text = (new StringBuffer()).append(this.itemNames[itemId]).append('\n').append(qualityNames[level - 1]).append('\n').append(infoText).toString();
            }
        } else {
            // When buying with selectedIndex 2, the price comes from Billing.price and the armor1
            // arrays instead of column 2.
            text = level == 0 ? (selectedIndex == 2 ? (this.quitting ? (new StringBuffer()).append(this.armor1Names[itemId]).append("\n").append("\u4ef7\u683c:").append(Billing.price).append(this.armor1Info[itemId]).append('\n').append(infoText).toString() : (new StringBuffer()).append(this.itemNames[itemId]).append("\n").append("\u4ef7\u683c:").append(readTileScaled(itemId, 2, level) / divisor).append("\u91d1\u5e01").append('\n').append(infoText).toString()) : (new StringBuffer()).append(this.itemNames[itemId]).append("\n").append("\u4ef7\u683c:").append(readTileScaled(itemId, 2, level) / divisor).append("\u91d1\u5e01").append('\n').append(infoText).toString()) : (selectedIndex == 2 ? (this.quitting ? (new StringBuffer()).append(this.armor1Names[itemId]).append("\n").append("\u4ef7\u683c:").append(Billing.price).append(this.armor1Info[itemId]).append('\n').append(infoText).toString() : (new StringBuffer()).append(this.itemNames[itemId]).append("\n").append("\u4ef7\u683c:").append(readTileScaled(itemId, 2, level) / divisor).append("\u91d1\u5e01").append('\n').append(infoText).toString()) : (new StringBuffer()).append(this.itemNames[itemId]).append("\n").append(qualityNames[level - 1]).append('\n').append("\u4ef7\u683c:").append(readTileScaled(itemId, 2, level) / divisor).append("\u91d1\u5e01").append('\n').append(infoText).toString());
        }
        this.actionMenu = new ImageGrid(text, options, 0, 3, 2, 1, 180);
        this.actionMenu.centerY();
        this.actionMenu.reset();
        this.actionMenu.labelAlign = 1;
        this.actionMenu.captionColor = ImageGrid.colorForCode(level);
        this.actionMenu.activate();
    }

    /**
     * Clamps only at the top. A negative amount can push the value below zero.
     */
    private static void restoreHealth(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    /**
     * The current value lives in defense and is capped by speed.
     */
    private static void restoreMana(int amount) {
        player.defense += amount;
        if (player.defense > player.speed) {
            player.defense = player.speed;
        }
    }

    /**
     * The current value lives in maxMp and is capped by energy.
     */
    private static void restoreStamina(int amount) {
        player.maxMp += amount;
        if (player.maxMp > player.energy) {
            player.maxMp = player.energy;
        }
    }

    private void refresh() {
        this.repaint();
        // Blocks until the pending paint has finished, so the frame is drawn before the caller
        // continues.
        this.serviceRepaints();
    }

    private void updateInput() {
        // Input is processed only while frameCount2 is 5.
        if (GameScreen.frameCount2 != 5) {
            return;
        }
        // The flags are checked in this order, so only the first set flag acts. player.update runs
        // in state 5 even when no flag is set.
        if (keyFire) {
            this.movePlayer(3);
        } else if (keyLeft) {
            this.movePlayer(1);
        } else if (hintsEnabled) {
            this.movePlayer(2);
        } else if (effectsEnabled) {
            this.movePlayer(4);
        } else if (autoSave) {
            ++this.gold;
            ++this.frameCount;
        }
        player.update();
    }

    private boolean updateMonster(Fighter monster) {
        byte original;
        monster.update();
        if (!monster.visible) {
            return false;
        }
        // Distances are measured in whole tiles. The horizontal check wins when both axes are
        // within range.
        int distX = Math.abs(monster.x - player.x) / this.tileWidth;
        int distY = Math.abs(monster.y - player.y) / this.tileHeight;
        original = monster.direction;
        if (distX <= 4 && distX > 0) {
            if (monster.x > player.x) {
                monster.setDirection(2);
            } else if (monster.x < player.x) {
                monster.setDirection(4);
            }
            // Random.nextInt() can be negative, so the remainder of 1 occurs about one time in six
            // here, and about one in four for the % 2 check.
            if (this.random.nextInt() % 3 == 1 && monster.frameCount > 0 && monster.hp >= 1000) {
                // The action duration shrinks as frameCount grows. For example, frameCount 100
                // gives 1800.
                monster.startAction((byte) 3, 2000 - monster.frameCount * 2);
            }
        } else if (distY <= 4 && distY > 0) {
            if (monster.y > player.y) {
                monster.setDirection(3);
            } else if (monster.y < player.y) {
                monster.setDirection(1);
            }
            if (this.random.nextInt() % 2 == 1 && monster.frameCount > 0 && monster.hp >= 5000) {
                monster.startAction((byte) 3, 2000 - monster.frameCount * 2);
            }
        }
        if (!this.canMoveSprite(monster)) {
            if (!this.blocked && this.attacking) {
                if (this.focusId > 0) {
                    if (this.random.nextInt() % 3 == 1 && monster.frameCount > 0) {
                        monster.startAction((byte) 1, 200);
                    }
                    // Returns true only when the move is blocked while attacking with a focused
                    // target. Every other path returns false.
                    return true;
                }
                // Restores the facing set before the chase turn, so the random turn starts from
                // the monster's own direction.
                monster.direction = original;
                this.randomTurn(monster, 1);
                return false;
            }
            this.randomTurn(monster, 1);
            if (this.canMoveSprite(monster)) {
                this.advanceSprite(monster);
            }
        } else {
            this.advanceSprite(monster);
        }
        if (monster.visible) {
            this.randomTurn(monster, 30);
        }
        return false;
    }

    private void resetTurn() {
        this.cursorRow = 0;
        this.activeMenu = null;
        GameScreen.frameCount2 = 3;
        // Direction 55 also drops the help button. Selecting the state that is already current
        // falls back to state 11.
        if (this.direction == 55) {
            this.helpButton = null;
            GameScreen.screenState = 11;
        } else if (screenState == this.direction) {
            GameScreen.screenState = 11;
        } else {
            GameScreen.screenState = this.direction;
        }
        this.refresh();
    }
}
