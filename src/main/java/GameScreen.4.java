import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 implements Runnable,
		CommandListener {
	public final void enemyAttack(Fighter paramFighter) {
		Fighter localObject = null;
		(localObject = new Fighter(paramFighter)).moveStep = (localObject.moveStep * 2);
		if ((!canMoveSprite(localObject)) && (this.focusId > 0)) {
			Fighter localObject1 = findSprite(this.focusId);
			if ((localObject.side == 1) && (this.focusId > 0)) {
				if (localObject1.frameCount > 0)
					localObject1.clearCooldown();
				// Math.abs(nextInt() % 100) + 1 lies in 1..100, so hitRange works as a percent
				// chance: 100 always hits and 0 never does.
				if (Math.abs(this.random.nextInt() % 100) + 1 <= player.hitRange)
					localObject1.hp -= player.frameCount;
				if (localObject1.hp <= 0) {
					dropRewards(localObject1, this.focusId);
					return;
				}
			} else if (player.hp >= 0 && !this.blocked) {
				int i;
				// Damage is the attacker's frameCount minus player.frameDelay. When that is not
				// positive, a third of frameCount is used instead: 30 vs 25 gives 5, and 30 vs 40
				// gives 10.
				if ((i = localObject1.frameCount - player.frameDelay) <= 0)
					i = localObject1.frameCount / 3;
				// nextInt() % 2 gives -1, 0 or 1. Only 1 skips the hit, so about three rolls in
				// four deal damage.
				if (this.random.nextInt() % 2 != 1) {
					if (player.moveType == 1)
						player.hp -= i / 5;
					else
						player.hp -= i;
				}
				checkGameOver();
			}
		}
	}

	public final void checkGameOver() {
		// Only a negative hp ends the game. An hp of exactly 0 still passes the hp >= 0 guard in
		// enemyAttack.
		if (player.hp < 0) {
			showLongText(
					"游戏结束！点击复活人物在原地满血复活，资费"
							+ SmsGateway.price + "。请按任意键。", 1);
			if (this.blankMenu != null)
				this.blankMenu = null;
			player.hp = 20;
		}
	}

	public final void dropRewards(Fighter paramFighter, int spriteIndex) {
		int j = 0;
		if (paramFighter.column >= 13) {
			// nextInt() % 100 lies in -99..99, so this check and the later "< 40" checks also
			// count negative rolls.
			if (this.random.nextInt() % 100 > 30) {
				byte i = this.epicDrops[Math.abs(this.random.nextInt()
						% this.epicDrops.length)];
				if (this.random.nextInt() % 100 < 40)
					j = 4;
				int slot;
				// The upgrade level is stored only when addItem returns a slot, which is 0 or
				// more.
				if ((slot = addItem(i, false)) >= 0)
					this.bagLevels[slot] = (byte) j;
				this.experience = 20;
				this.hintText = ("得到:" + this.itemNames[i]);
			}
		} else if (paramFighter.column >= 10) {
			if (this.random.nextInt() % 100 > 50) {
				byte i = this.frameIndexes3[Math.abs(this.random.nextInt()
						% this.frameIndexes3.length)];
				if (this.random.nextInt() % 100 < 50)
					j = 3;
				int slot;
				if ((slot = addItem(i, false)) >= 0)
					this.bagLevels[slot] = (byte) j;
				this.experience = 20;
				this.hintText = ("得到:" + this.itemNames[i]);
			}
		} else {
			int i;
			// i is 0..99. From 60 up an item drops, below 40 gold drops, and 40..59 gives nothing.
			if ((i = Math.abs(this.random.nextInt() % 100)) >= 60) {
				int i1;
				// Below 60 a potion drops, with indexes 0..5 in category 0. Above 60 a tiered item
				// drops. Exactly 60 gives nothing.
				if ((i1 = Math.abs(this.random.nextInt() % 100)) < 60) {

					this.experience = 20;
					int m = Math.abs(this.random.nextInt() % 6);
					addItem((byte) getTileOffset(0, m), false);
					this.hintText = ("得到:" + this.itemNames[getTileOffset(0, m)]);
				} else if (i1 > 60) {
					// drop tier odds depend on the player's level
					int i2 = Math.abs(this.random.nextInt() % 100);
					byte item;
					int m;
					// The odds of each tier depend on player.ownerId. For instance, at 10 or below
					// they are 80/12/5/3 percent for the common, animFrames, frameIndexes3 and
					// epic tables.
					if (player.ownerId <= 10) {
						if (i2 < 80) {

							item = this.commonDrops[Math.abs(this.random.nextInt()
									% this.commonDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 1;
							else
								m = 0;
						} else if (i2 < 92) {

							item = this.animFrames[Math.abs(this.random.nextInt()
									% this.animFrames.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 2;
							else
								m = 0;
						} else if (i2 < 97) {

							item = this.frameIndexes3[Math.abs(this.random
									.nextInt() % this.frameIndexes3.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 3;
							else
								m = 0;
						} else {

							item = this.epicDrops[Math.abs(this.random.nextInt()
									% this.epicDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 4;
							else
								m = 0;
						}
					} else if (player.ownerId <= 25) {
						if (i2 < 65) {

							item = this.commonDrops[Math.abs(this.random.nextInt()
									% this.commonDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 1;
							else
								m = 0;
						} else if (i2 < 85) {

							item = this.animFrames[Math.abs(this.random.nextInt()
									% this.animFrames.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 2;
							else
								m = 0;
						} else if (i2 < 95) {

							item = this.frameIndexes3[Math.abs(this.random
									.nextInt() % this.frameIndexes3.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 3;
							else
								m = 0;
						} else {

							item = this.epicDrops[Math.abs(this.random.nextInt()
									% this.epicDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 4;
							else
								m = 0;
						}
					} else if (player.ownerId <= 45) {
						if (i2 < 40) {

							item = this.commonDrops[Math.abs(this.random.nextInt()
									% this.commonDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 1;
							else
								m = 0;
						} else if (i2 < 70) {

							item = this.animFrames[Math.abs(this.random.nextInt()
									% this.animFrames.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 2;
							else
								m = 0;
						} else if (i2 < 90) {

							item = this.frameIndexes3[Math.abs(this.random
									.nextInt() % this.frameIndexes3.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 3;
							else
								m = 0;
						} else {

							item = this.epicDrops[Math.abs(this.random.nextInt()
									% this.epicDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 4;
							else
								m = 0;
						}
					} else if (i2 < 30) {

						item = this.commonDrops[Math.abs(this.random.nextInt()
								% this.commonDrops.length)];
						if (this.random.nextInt() % 100 < 40)
							m = 1;
						else
							m = 0;
					} else if (i2 < 60) {

						item = this.animFrames[Math.abs(this.random.nextInt()
								% this.animFrames.length)];
						if (this.random.nextInt() % 100 < 40)
							m = 2;
						else
							m = 0;
					} else if (i2 < 85) {

						item = this.frameIndexes3[Math.abs(this.random.nextInt()
								% this.frameIndexes3.length)];
						if (this.random.nextInt() % 100 < 40)
							m = 3;
						else
							m = 0;
					} else {

						item = this.epicDrops[Math.abs(this.random.nextInt()
								% this.epicDrops.length)];
						if (this.random.nextInt() % 100 < 40)
							m = 4;
						else
							m = 0;
					}
					int slot;
					if ((slot = addItem(item, false)) >= 0)
						this.bagLevels[slot] = (byte) m;
					this.experience = 20;
					this.hintText = ("得到:" + this.itemNames[item]);
				}
			} else if (i < 40) {

				j = rollStat(paramFighter.frameCount, 60, 30);
				player.attackRange += j;
				this.experience = 20;
				this.hintText = ("得到:" + j + "金币");
			}
		}
		// The gain is half the enemy's maxHp, for instance 35 gives 17. It is compared against
		// calcExpNeeded() below.
		player.slotIndex += paramFighter.maxHp / 2;

		if (paramFighter != null)
			loadScript(this.assetLoader, paramFighter.name);
		paramFighter.moveType = -1;
		// The effect is placed at the fighter's centre. It has to be built before removeSprite
		// drops that sprite.
		Effect effect = new Effect((byte) 0, paramFighter, this,
				paramFighter.x + paramFighter.width / 2, paramFighter.y
						+ paramFighter.height / 2);
		this.effects.addElement(effect);
		player.actionState = 0;
		removeSprite(spriteIndex);
		if (player.slotIndex >= calcExpNeeded()) {
			levelUp();
			showDialog("升级至:" + player.ownerId, 500, false);
		}
	}

	/**
	 * Returns the sum of the first paramInt1 costTable entries plus paramInt2, for instance (2, 1)
	 * gives 7 + 3 + 1 = 11. paramInt1 must not exceed costTable.length.
	 */
	private static int getTileOffset(int paramInt1, int paramInt2) {
		int i = 0;
		for (int j = 0; j < paramInt1; j++)
			i += costTable[j];
		return i + paramInt2;
	}

	// reads a big-endian 16-bit value from the table and scales it by upgrade level
	private static int readTileScaled(int paramInt1, int paramInt2,
			int paramInt3) {
		int i;
		// The byte index is (a * levelStep + b + 1) * levelBonus. selectedIndex 2 reads armor1Data
		// and any other value reads armData.
		if (selectedIndex == 2) {
			i = paramInt1 * levelStep * levelBonus + paramInt2 * levelBonus + 1
					* levelBonus;
			i = armor1Data[i] << 8 | armor1Data[(i + 1)] & 0xFF;
		} else {
			i = paramInt1 * levelStep * levelBonus + paramInt2 * levelBonus + 1
					* levelBonus;
			i = armData[i] << 8 | armData[(i + 1)] & 0xFF;
		}
		// Levels 1..4 scale the value to 110, 118, 130 or 150 percent, for instance 200 at level 3
		// gives 260. Any other level leaves it unscaled.
		switch (paramInt3) {
		case 1:
			return i * 110 / 100;
		case 2:
			return i * 118 / 100;
		case 3:
			return i * 130 / 100;
		case 4:
			return i * 150 / 100;
		}
		return i;
	}

	public static int readMapValue(int paramInt1, int paramInt2) {
		int i;
		i = paramInt1 * mapBlocks * mapRowBytes + paramInt2 * mapRowBytes + 1
				* mapRowBytes;
		// The high byte is sign-extended, so stored values of 0x8000 and above come back negative.
		return mapDataB[i] << 8 | mapDataB[(i + 1)] & 0xFF;
	}

	private void initStatusPanel() {
		Image[] localObject1 = this.menuIcons;
		int[] arrayOfInt2 = new int[8];
		for (int j = 0; j < 8; j++)
			arrayOfInt2[j] = 15;
		this.helpMenu = new ImageGrid(localObject1, 0, 0, 8, 1);
		this.helpMenu.setCellBounds(this.cellX, this.cellY, arrayOfInt2, arrayOfInt2);
		this.helpMenu.reset();
		this.helpMenu.showBackground = false;
		this.helpMenu.pulseHighlight = true;
		this.helpMenu.setVisible(true);
		this.helpMenu.activate();
	}

	private String[] buildStatLines() {
		// Ten lines are filled, so detailNames needs at least ten entries.
		String[] localObject = new String[detailNames.length];
		localObject[0] = (this.detailNames[0] + ":" + player.ownerId);
		localObject[1] = (this.detailNames[1] + ":" + player.slotIndex);
		localObject[2] = (this.detailNames[2] + ":" + calcExpNeeded());
		localObject[3] = (this.detailNames[3] + ":" + player.hp + "/" + player.maxHp);
		localObject[4] = (this.detailNames[4] + ":" + player.maxMp
				+ "/" + player.energy);
		localObject[5] = (this.detailNames[5] + ":" + player.defense
				+ "/" + player.speed);
		int i = 0;
		if (readMapValue(player.moveType, 1) == 2)
			i = getUpgradeCost(player.moveType);
		// Damage is shown as 80%..120% of frameCount plus the upgrade bonus. For instance, 50 with
		// no bonus shows 40-60.
		localObject[6] = (this.detailNames[6] + ":"
				+ (player.frameCount * 80 / 100 + i)
				+ "-"
				+ (player.frameCount * 120 / 100 + i));
		localObject[7] = (this.detailNames[7] + ":" + player.frameDelay);
		localObject[8] = (this.detailNames[8] + ":" + player.hitRange + "%");
		localObject[9] = (this.detailNames[9] + ":" + player.atkPower);
		return localObject;
	}

	private static String[] buildAttributeLines() {
		String[] localObject = new String[attributeNames.length];
		localObject[0] = (attributeNames[0] + " - " + player.deathTimer);
		localObject[1] = (attributeNames[1] + " - " + player.stunTimer);
		localObject[2] = (attributeNames[2] + " - " + player.cooldown);
		localObject[3] = (attributeNames[3] + " - " + player.knockback);
		return localObject;
	}

	private void loadAssets() {
		if (!this.assetsLoaded)
			this.background = this.imageLoader.loadImage("/p.png");
		// The skill panel is rebuilt on every call. The background and the bag panel are built
		// only while assetsLoaded is false.
		this.bagMenu = createSkillPanel(0);
		if (!this.assetsLoaded)
			this.equipMenu = createBagPanel();
		screenState = 24;
	}

	static final String[] reviveOptions = { "取消", "复活" };
	String[] textLines;
	static byte[] armor1Data;
	String[] labels;
	byte[] dataBuffer;
	static final String[] categoryLabels = { "人物", "装备", "技能", "帮助" };

	static final String[] skillNames = { "恢复生命", "此魔法", "火球", "狼牙", "冰暴", "此魔法", "周截轮",
			"此魔法" };

	static final String[] attributeNames = { "力量", "敏捷", "活力", "能量" };

	static final String[] detailNames = { "等级", "经验", "下级", "生命", "魔法", "体力",
			"伤害", "防御", "命中率", "剩余点数" };

	static final String[] gameMenuItems = { "购买道具", "返回游戏",
			"游戏帮助", "游戏设置", "保存退出" };

	static final int[] costTable = { 7, 3, 3, 3, 6, 4, 6, 3 };

	public static int selectedIndex = -1;
	static int[] cellX;
	static int[] cellY;
	/**
	 * These values index itemNames.
	 */
	byte[] commonDrops = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };

	byte[] animFrames = { 11, 14, 18, 18, 24, 28, 33 };

	byte[] frameIndexes3 = { 11, 14, 18, 18, 24, 28, 33 };

	byte[] epicDrops = { 18, 28 };

	static byte screenState;

	static ResourceLoader assetLoader;

	static ResourceLoader imageLoader;

	String hintText2 = "9键打开短信购买菜单";

	Image background;
	public Image[] menuIcons;
	static Fighter player;

	static Vector effects;
	int focusId;
	boolean blocked;
	int experience;

	static byte[] armData;
	static byte mapBlocks;
	static byte mapRowBytes;
	static byte levelStep;
	static byte levelBonus;

	String[] itemNames;
	static byte[] mapDataB;

	String hintText = "";
	static byte[] bagLevels;

	boolean assetsLoaded;

	ImageGrid blankMenu;

	ImageGrid bagMenu;
	ImageGrid equipMenu;

	ImageGrid helpMenu;
}
