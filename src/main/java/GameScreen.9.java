import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs line-based scripts one command per step, draws the tile map from a cached image, and fills
 * menus and tables.
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {

	// menu:

	String[] labels;

	static final String[] reviveLabels = { "取消", "复活" };

	String[] armor1Names;
	String[] armor1Info;
	byte[] dataBuffer;

	public static int selectedIndex = -1;

	String hintText2 = "9键打开短信购买菜单";

	Command backCommand = new Command("返回", Command.BACK, 0);

	Command okCommand = new Command("确定", Command.OK, 0);

	static final String[] categoryLabels = { "人物", "装备", "技能", "帮助" };

	static final String[] helpMenuLabels = { "游戏帮助", "按键操作", "游戏关于" };

	static final String[] buyOptions = { "买进", "取消" };

	static final String[] sellOptions = { "卖出", "取消" };

	static final int[] attributeIndexes = { 3, 4, 5, 6, 7, 8, 9 };

	static final int[] costTable = { 7, 3, 3, 3, 6, 4, 6, 3 };

	static final int[] expTable;

	static final int[] indexTableB;

	static final int[] indexTableC;

	static byte[] saveFlags;

	static final String[] mapNames;

	int lastFloor;
	String[] pageTitles = new String[3];

	String[][] nameRows = new String[3][10];

	String[][] playerDetails = new String[3][10];

	public static DownloadTask audioManager;

	static byte screenState;

	static ResourceLoader assetLoader;

	static ResourceLoader imageLoader;

	Image[] frameImages;
	public Image[] itemImages;
	public Image[] barEnds;

	Image titleImage;
	Image barBackground;

	Image backgroundImage;

	static Image cachedImageA;

	static Image cachedImageB;  //用于绘制图像缓存

	public static int checksumSeed;
	Image[] cellImages;   //地图砖块  

	static Fighter player;
	int cameraX; // map draw left X 绘制地图左上角的X坐标
	int cameraY; // map draw left Y  绘制地图左上角的Y坐标
	String currentName;

	int mapCols; // tile block numbers of the map   地图x轴列 的格子(块砖)数
	int mapRows; // tile rows .. of the map          地图Y轴列 的格子(块砖)数

	int tileWidth; // 砖块宽度
	int tileHeight; // 砖块高度
	/**
	 * Script state is 4 while loading, 3 when ready to step and 5 when stopped. stepScript acts
	 * only on 3.
	 */
	public static int frameCount2;

	int colCount;

	String errorMessage = null;
	String currentScript;

	Image[] iconImages;
	String lastMessage;   //场景记录名的后缀

	public static boolean active;

	String leftLabel = " ";
	String resumeNext = " ";

	int menuSelection;

	int menuOffset;

	int phase = -1;

	static byte[] bagItems;
	ImageGrid floorMenu;
	private static int scriptPos;

	public int labelIndex;

	private static Vector scriptLines;

	public static Vector itemList;

	String scriptName;

	public boolean needsInit = true;

	/**
	 * These hold the tile origin that cachedImageA was last drawn for.
	 */
	public int offsetX;

	public int offsetY;

	private boolean loadScript(ResourceLoader loader, String scriptName) {
		labelIndex = 0;
		if (scriptName == null)
			return false;
		if (loader.indexOf(scriptName) < 0)
			loader = imageLoader;  //当前资源中没有该脚本时改用另一资源
		frameCount2 = 4;
		this.scriptName = scriptName;
		// The added '\r' flushes the last line, which has no terminator of its own.
		String buffer = new StringBuffer()
				.append(loader.readText(scriptName)).append('\r').toString();

		int startIndex = 0;
		int len = 0;

		scriptPos = 0;
		scriptLines.removeAllElements();
		len = buffer.length();
		String temp = null;
		for (int i = 0; i < len;) {
			if (buffer.charAt(i) == '\r') {
				temp = new String(buffer.substring(startIndex, i).trim());
				// The next substring starts at this '\r', and trim removes it.
				startIndex = i;
				if (temp.trim().length() > 0) {
					// labelIndex records the first line that starts with '4' or 'I'. If there is
					// no such line, it falls back to the line count.
					if ((temp.charAt(0) == '4' || temp.charAt(0) == 'I')
							&& labelIndex == 0)
						labelIndex = scriptLines.size();
					scriptLines.addElement(temp);
				}
			}
			++i;
		}
		if (labelIndex == 0)
			labelIndex = scriptLines.size();
		System.gc();
		frameCount2 = 3;
		return true;
	}

	private void runScript(String scriptName) {
		currentScript = errorMessage;
		frameCount2 = 5;
		loadScript(assetLoader, scriptName);
		scriptPos = -1;
	}

	private boolean executeCommand(String command) {
		// Lines ending in ':' are labels and do nothing. Blank lines never get here, because
		// loadScript drops them.
		if (command.charAt(command.length() - 1) == ':')
			return true;
		int mapX, mapY;
		// A new Item is made for each command, so every '7' line adds its own object.
		Item item = new Item();
		int dir = 0;
		switch (command.charAt(0)) {
		default:
			break;

		case 'G':
			initGame();
			break;

		case 'H':
			setDialogText(getArgument(command, 1));
			break;

		case '4':
			int delay = getIntArgument(command, 2);
			if (delay <= 0)
				delay = 1000;
			showDialog(getArgument(command, 1), delay,
					getBooleanArgument(command, 3));
			break;

		case '9':
			if (!evaluateCondition(getArgument(command, 1))) {
				String temp = null;
				int len = scriptLines.size();
				for (int i = scriptPos; i < len; ++i) {
					temp = (String) scriptLines.elementAt(i);
					// On a false condition the scan stops on the line "a" itself, and stepScript's
					// increment then moves past it, so execution resumes after "a". Without an "a"
					// line the script runs to its end.
					if (temp.compareTo("a") == 0)
						break;
					++scriptPos;
				}
			}
			break;

		case '6':
			runScript(getArgument(command, 1));
			break;

		case '2':
			saveGame();
			releaseResources();
			break;

		case 'O':
			addItem((byte) getIntArgument(command, 1),
					getBooleanArgument(command, 2));
			break;

		case ';':
			frameCount2 = 5;
			// frameCount2 5 already stops stepping. The position is also moved past the end of the
			// script.
			scriptPos = scriptLines.size();
			break;
		case 'I':
			updateState();
			if (itemImages != null) {
				itemImages = null;
				System.gc();
			}
			break;
		case 'g':
			// Any phase other than 0 reloads the values stored by startScene and sets phase 3.
			if (phase == 0) {
				runScript("/start.s");
				phase = 1;
			} else {
				loadScene(leftLabel);
				runScript(resumeNext);
				phase = 3;
			}
			break;

		case 'f':
			active = false;
			break;

		case 'M':
			loadScene(getArgument(command, 1));
			break;

		case 'V':
			restoreHealth(player.maxHp);
			restoreStamina(player.energy);
			restoreMana(player.speed);
			break;

		case ']':
			levelUp();
			break;

		case 'd':
			spawnWave(getIntArgument(command, 1),
					getIntArgument(command, 2));
			break;

		case '3':
			String name = getArgument(command, 1);
			String name1 = getArgument(command, 2);
			matchPair(name, name1);
			break;

		case '>':
			player.setDirection(parseDirection(getArgument(command, 1).toLowerCase()));
			break;

		case '0':
			mapX = getIntArgument(command, 1);
			mapY = getIntArgument(command, 2);
			walkToCell(mapX, mapY);
			break;

		case '<':
			dir = parseDirection(getArgument(command, 2).toLowerCase());
			spawnSprite(getIntArgument(command, 1), dir,
					getIntArgument(command, 3), getIntArgument(command, 4));
			break;

		case 'C':
			findSprite(getIntArgument(command, 1)).visible = getBooleanArgument(
					command, 2);
			break;

		case '7':
			String name2 = getArgument(command, 1);
			int value = getIntArgument(command, 2);
			item.name = name2;
			item.slot = value;
			itemList.addElement(item);
			break;

		case '8':
			// The name must already have been added by a '7' line.
			Item tmp = (Item) itemList
					.elementAt(findLinkIndex(getArgument(command, 1)));

			tmp.slot = getIntArgument(command, 2);
			lastFloor = tmp.slot;
			if (lastFloor > 0) { //存储的层数大于0，保存记录
				try {
					RecordStore ss;
					ss = RecordStore.openRecordStore(new StringBuffer().append(
							"SCENE").append(lastMessage).toString(), true);
					int nCount = ss.getNumRecords();
					if (nCount <= 0) {
						// On the first save all 15 flags are cleared, and floor n sets index n -
						// 1.
						for (int i = 0; i < 15; ++i)
							saveFlags[i] = 0;
						saveFlags[lastFloor - 1] = 1;
						ss.addRecord(saveFlags, 0, saveFlags.length);
					} else {
						byte[] record = ss.getRecord(1);
						record[lastFloor - 1] = 1;
						int value1 = 0;
						for (int j = 0; j < record.length; ++j) {
							if (record[j] == 1) {
								++value1;
							}
						}
						// The record is written only when the floor is at least the number of
						// unlocked floors. With floors 1 and 2 set, floor 3 gives count 3 and is
						// saved. With floors 1 and 5 set, floor 2 gives count 3 and is dropped.
						// This keeps unlocked floors in order.
						if (lastFloor >= value1) {
							ss.setRecord(1, record, 0, record.length);
						}
					}
					ss.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			break;
		case 'i': // 打开场景菜单
			loadSceneMenu();
			break;
		}
		return true;
	}

	private void loadSceneMenu() {
		try {
			RecordStore ss;
			ss = RecordStore.openRecordStore(new StringBuffer().append("SCENE")
					.append(lastMessage).toString(), true);
			int nCount = ss.getNumRecords();
			if (nCount <= 0) {
				ss.closeRecordStore();
				return;
			}
			byte buf[] = ss.getRecord(1);
			int val = 0;
			for (int i = 0; i < buf.length; ++i) {
				if (buf[i] == 1)
					++val;
			}
			ss.closeRecordStore();
			// Only the count of set flags is used, not their positions, so the first val entries
			// of mapNames are listed. This matches the in-order rule kept by the '8' command.
			String menus[] = new String[val];
			for (int i = 0; i < val; ++i)
				menus[i] = mapNames[i];
			floorMenu = new ImageGrid("选择场景", menus, 22, 12, 6, 1, 66);
			floorMenu.centerY();
			floorMenu.activate();
			floorMenu.setVisible(true);
			floorMenu.animateScroll();
			screenState = 43;
		} catch (Exception ex) {
		}
	}

	private void startScene() {
		leftLabel = currentScript;   //记录当前脚本
		resumeNext = currentName;    //记录当前场景

		// A value of -1 means unset, so the player's current tile is used.
		if (menuSelection == -1)
			menuSelection = player.x / tileWidth;
		if (menuOffset == -1)
			menuOffset = player.y / tileHeight;

		phase = 0;
		Fighter tmpSprite = spawnSprite(4, 1,
				menuSelection, menuOffset);
		tmpSprite.visible = false;
	}

	// 1:下 2:左 3:上 4:右
	private static int parseDirection(String strV) {
		char ch = strV.charAt(0); // direction D for down
		if (ch == 'l')
			return 2;
		if (ch == 'r')
			return 4;
		if (ch == 'u')
			return 3;
		return 1;
	}

	private boolean evaluateCondition(String condition) {
		String temp = null;
		int pos = 0;
		String special[] = { "<", "=", ">", "!" }; // ! also is not equal to
		int t = 0;
		int i = 0;
		int len = special.length;
		// Operators are tried in the order < = > !, not by their position in the text, so only
		// single-character operators work. For example, "key>2" compares the value of key with 2.
		// A name that is not found reads as 0, and text with no operator is false.
		for (i = 0; i < len; ++i) {
			pos = condition.indexOf(special[i]);

			if (pos >= 0) {
				t = i;
				break;
			}
		}
		if (pos < 0)
			return false;
		temp = condition.substring(0, pos);
		int s = findLinkValue(temp);
		temp = condition.substring(pos + 1, condition.length());
		int pValue = parseInt(temp);

		switch (t) {
		case 0:
			return s < pValue ? true : false;
		case 1:
			return s == pValue ? true : false;
		case 2:
			return s > pValue ? true : false;
		case 3:
			return s != pValue ? true : false;
		}
		return true;
	}

	/**
	 * Names match case-insensitively and the first match wins. The result is -1 when no name
	 * matches.
	 */
	private static int findLinkIndex(String name) {
		int len = itemList.size();
		for (int i = 0; i < len; ++i)
			if (((Item) itemList.elementAt(i)).name
					.toLowerCase()
					.compareTo(name.toLowerCase()) == 0)
				return i;
		return -1;
	}

	private static int findLinkValue(String name) {
		String tmp = null;
		String itemName = null;
		int len = itemList.size();
		for (int i = 0; i < len; ++i) {
			tmp = name.toLowerCase();
			Item item = (Item) itemList.elementAt(i);
			itemName = item.name.toLowerCase();

			if (itemName.compareTo(tmp) == 0)
				return item.slot;
		}
		return 0;
	}

	private String getArgument(String command, int argIndex) {
		try {
			// The command character is dropped and a comma is appended so the last field ends on a
			// delimiter. For "O 5,true", argument 1 is "5" and argument 2 is "true". Fields are
			// not trimmed one by one, so " true" is false.
			String sValue = new String(command.substring(1, command.length())
					.trim());
			return extractField(new StringBuffer().append(sValue).append(",")
					.toString(), argIndex, ",");
		} catch (Exception e) {
		}
		return null;
	}

	private boolean getBooleanArgument(String command, int argIndex) {
		try {
			String sValue = getArgument(command, argIndex).toLowerCase();
			if (sValue.compareTo("true") == 0)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	private int getIntArgument(String command, int argIndex) {
		try {
			return parseInt(getArgument(command, argIndex));
		} catch (Exception e) {
		}
		return 0;
	}





	private void stepScript() {
		// Each call runs one command.
		if (frameCount2 == 3)
			if (scriptPos < scriptLines.size()) {
				String tmp = (String) scriptLines.elementAt(scriptPos);   

				executeCommand(tmp);
				scriptPos++;
			} else {
				frameCount2 = 5;
				scriptLines.removeAllElements();
				labelIndex = 0;
			}
	}







	public final void drawPanel(Graphics graphics, int sx, int sy,
			int width, int height, boolean needsFill) {
		if (!needsFill) {
			graphics.setColor(0x790000);
			graphics.fillRect(sx, sy, width, height);
		}
		if (!needsFill) {
			graphics.setColor(0x790000);
			graphics.fillRect(sx + 3, sy + 3, width - 6, height - 6);
		}
		if (needsFill) {
			// The minimum size keeps width - 6 and height - 6 positive for the pixel array.
			if (width < 8)
				width = 8;
			if (height < 16)
				height = 16;
			// This is an ARGB value, black with alpha 0x85, blended because drawRGB processes
			// alpha.
			checksumSeed = 0x85000000;
			fillRectRgb(graphics, checksumSeed, sx + 3, sy + 3, width - 6,
					height - 6);
		}
		// 	绘制四边
		graphics.setClip(sx - 3, sy, width - 4, height);
		// One more tile than fits is drawn so the last partial tile is covered, and the clip trims
		// the overflow.
		for (int i = 0; i < (width / frameImages[1].getWidth() + 1); ++i) {
			drawImageAt(graphics, frameImages[1], sx
					+ frameImages[1].getWidth() * i + 4, sy);
			drawImageAt(graphics, frameImages[7], sx
					+ frameImages[1].getWidth() * i + 4, sy
					+ height - frameImages[7].getHeight());
		}

		graphics.setClip(sx, sy + 3, width, height - 6);
		for (int i = 0; i < (height / frameImages[3].getHeight() + 1); ++i) {
			drawImageAt(graphics, frameImages[3], sx,
					sy + frameImages[3].getHeight() * i);
			drawImageAt(graphics, frameImages[5], sx + width
					- frameImages[5].getWidth(), sy
					+ frameImages[5].getHeight() * i);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// 绘制四个顶点
		drawImageAt(graphics, frameImages[0], sx, sy);
		drawImageAt(graphics, frameImages[2], sx + width
				- frameImages[2].getWidth(), sy);
		drawImageAt(graphics, frameImages[6], sx, sy + height
				- frameImages[6].getHeight());
		drawImageAt(graphics, frameImages[8], sx + width
				- frameImages[8].getWidth(), sy + height
				- frameImages[8].getHeight());
	}

	private static void fillRectRgb(Graphics graphics, int fillColor, int x,
			int y, int rectWidth, int rectHeight) {
		int pixels[] = new int[rectWidth * rectHeight];
		int i = 0;
		int len = pixels.length;
		while (i < len)
			pixels[i++] = fillColor;
		graphics.drawRGB(pixels, 0, rectWidth, x, y, rectWidth, rectHeight, true);
	}








	/**
	 * Fields are numbered from 1. The result is null when the string has fewer fields than the
	 * index. For example, "a,b,c," with index 2 spans positions 2 to 3 and gives "b".
	 */
	private String extractField(String str, int index, String delimiter) {
		int startPos = findFieldStart(str, index, delimiter);
		if (startPos == -1)
			return null;
		int endPos = findFieldEnd(str, index, delimiter);
		return new String(str.substring(startPos, endPos));
	}


	private static int findFieldStart(String str, int index, String delimiter) {
		int startPos = 0;
		int numDelimiters = 1;
		if (index == 1)
			return 0;

		while (true) {
			startPos = str.indexOf(delimiter, startPos);
			++numDelimiters;
			if (startPos == -1) {
				startPos = -1;
				break;
			}
			startPos += delimiter.length();
			if (numDelimiters == index)
				break;
		}
		return startPos;
	}

	private static int findFieldEnd(String str, int index, String delimiter) {
		int numDelimiters = 0;
		int startPos = 0;
		while (true) {
			startPos = str.indexOf(delimiter, startPos);
			++numDelimiters;
			if (startPos == -1) {
				// A last field with no trailing delimiter ends at the end of the string.
				return str.length();
			}
			if (numDelimiters == index)
				break;
			startPos += delimiter.length();
		}
		return startPos;
	}

	/**
	 * Text that is not a decimal integer gives 0.
	 */
	private static int parseInt(String text) {
		try {
			int a = Integer.valueOf(text);

			return a;

		} catch (java.lang.NumberFormatException nfe) {
			return 0;
		}
	}

	//update后的绘制地图的图形缓存(高效率)
	private void refreshView() { 
		if (needsInit) {
			redrawBuffer();  //重新绘制地图
			needsInit = false;
			return;
		}
		int tileX = getTileRatioX();
		int tileY = getTileRatioY();
		int cursorX = getCursorX();
		int cursorY = getCursorY();
		// Each branch below shifts the image by exactly one tile on one axis. When both axes
		// changed, X is handled now and Y on the next call. needsInit forces a full redraw.
		if (offsetX == tileX && offsetY == tileY)
			return;   //块坐标未变时直接返回
		Graphics buffer = cachedImageA.getGraphics();  //得到图形对象
		Graphics auxGraphics = cachedImageB.getGraphics();
		int auxWidth = cachedImageB.getWidth();
		int auxHeight = cachedImageB.getHeight();
		auxGraphics.setColor(0x00);
		int maxY = tileY + cursorY;
		int maxX = tileX + cursorX;
		int lastX = maxX - 1;
		int lastY = maxY - 1;
		if (offsetX < tileX) { //屏幕X的偏移量
			drawImageAt(buffer, cachedImageA, -tileWidth, 0);
			for (int i = maxY - 1; i >= tileY; --i) {
				drawTile(buffer, lastX, i, tileX, tileY);   //补画最右一列砖块
			}
			offsetX = tileX;
		} else if (offsetX > tileX) { //屏幕X的偏移量
			// Moving the image right or down goes through cachedImageB one tile band at a time.
			// The bands run from the bottom up, so each band is moved before the band above is
			// written over it.
			for (int i = colCount; i >= 0; --i) {  
				auxGraphics.fillRect(0, 0, auxWidth, auxHeight);
				drawImageAt(auxGraphics, cachedImageA, 0, -i
						* tileHeight);
				drawImageAt(buffer, cachedImageB, tileWidth, i
						* tileHeight);

			}
			for (int i = maxY - 1; i >= tileY; --i)
				drawTile(buffer, tileX, i, tileX, tileY);
			offsetX = tileX;
		} else if (offsetY < tileY) {
			drawImageAt(buffer, cachedImageA, 0, -tileHeight);
			for (int i = maxX - 1; i >= tileX; --i)   
				drawTile(buffer, i, lastY, tileX, tileY);
			offsetY = tileY;
		} else if (offsetY > tileY) {
			for (int i = colCount; i >= 0; --i) {
				auxGraphics.fillRect(0, 0, auxWidth, auxHeight);
				drawImageAt(auxGraphics, cachedImageA, 0, -i
						* tileHeight);
				drawImageAt(buffer, cachedImageB, 0, (i + 1)
						* tileHeight);
			}
			for (int i = maxX - 1; i >= tileX; --i)
				drawTile(buffer, i, tileY, tileX, tileY);
			offsetY = tileY;
		}
	}

	private void drawTile(Graphics graphics, int x, int y, int mapCol, int mapRow) {  
		// Cells outside the map are skipped. Tile values index cellImages from 1, so 0 means no
		// tile on that layer.
		if (x >= mapCols || y >= mapRows || x < 0 || y < 0)
			return;
		// This converts map cells to pixels in the buffer. For example, cell 12 with origin 10 and
		// tileWidth 16 lands at 32.
		int drawX = (x - mapCol) * tileWidth;
		int drawY = (y - mapRow) * tileHeight;
		graphics.setColor(0x00);
		graphics.fillRect(drawX, drawY, tileWidth, tileHeight);
		if (tileValue(x, y, 0) != 0)                //绘制地图砖块
			drawImageAt(graphics, cellImages[tileValue(x, y, 0) - 1],
					drawX, drawY);
		if (tileValue(x, y, 1) > 0)
			drawImageAt(graphics, cellImages[tileValue(x, y, 1) - 1],
					drawX, drawY);
	}

	private void redrawBuffer() {
		Graphics buffer = cachedImageA.getGraphics();
		buffer.setColor(0x00);
		buffer.fillRect(0, 0, cachedImageA.getWidth(), cachedImageA.getHeight());
		int tileX = getTileRatioX();
		int mapCol = tileX;
		int tileY = getTileRatioY();
		int mapRow = tileY;
		int cursorX = getCursorX();
		int maxX = mapCol + cursorX;
		int cursorY = getCursorY();
		int maxY = mapRow + cursorY;
		for (int i = maxY - 1; i >= mapRow; --i)
			for (int j = maxX - 1; j >= mapCol; --j)
				drawTile(buffer, j, i, tileX, tileY);
		offsetX = tileX;
		offsetY = tileY;
	}

	private void drawScrolled(Graphics graphics) {
		// Only the remainder within one tile is applied, because the cached image already starts
		// at a tile boundary. For example, cameraX -40 with tileWidth 16 gives -40 + 32 = -8.
		int startX = cameraX + (java.lang.Math.abs(cameraX) / tileWidth)
				* tileWidth;
		int startY = cameraY + (java.lang.Math.abs(cameraY) / tileHeight)
				* tileHeight;
		drawImageAt(graphics, cachedImageA, startX, startY);
	}



	private static int findKeyIndex(int itemValue, int itemCode) {
		// This scans the first 30 slots of bagItems, matching either value, and gives -1 when none
		// match.
		for (int i = 0; i < 30; ++i) {
			byte d = bagItems[i];
			if (d == itemValue || d == itemCode)
				return i;
		}
		return -1;
	}

	private void drawDigits(Graphics graphics, Image image, String num,
			int x, int y, int digitWidth, int spacing) {
		String number = null;
		int clipx = 0;
		int clipy = 0;
		int clipwidth = 0;
		int clipheight = 0;
		clipx = graphics.getClipX();
		clipy = graphics.getClipY();
		clipwidth = graphics.getClipWidth();
		clipheight = graphics.getClipHeight();
		for (int i = 0; i < num.length(); ++i) {
			number = num.substring(i, i + 1);
			int bias = i * (digitWidth + spacing) + x;
			int clipyy = y;
			// The hash of a one-character string equals that character's code, so '0' gives 48 and
			// maps to glyph 0. '*' is sent to glyph 10, the one after '9'.
			int n = number.hashCode();
			if (n == 42) { // '*' 使用数字9之后的字形
				n = 58;
			}
			n -= 48;
			graphics.setClip(bias, clipyy, digitWidth, image.getHeight());
			// The strip is shifted left so only glyph n falls inside the one-glyph clip. For
			// example, "7" draws the strip at bias - 7 * digitWidth.
			drawImageAt(graphics, image, bias
					- (digitWidth * n), clipyy);

		}
		// The clip set by the caller is restored after drawing.
		graphics.setClip(clipx, clipy, clipwidth, clipheight);
	}



	private void drawOverlay(Graphics graphics) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(backgroundImage, 0, 0, 20);
	}

	private void drawBackground(Graphics graphics, boolean needsFill) {
		int heightofBackground = barBackground.getHeight();
		int heightOfBarEnd1 = barEnds[0].getHeight();
		drawPanel(graphics, 0, 0, screenWidth, screenHeight,
				needsFill);
		int bx = 0;
		int by = 0;
		int rx = 13;
		int ry = 0;
		bx = 0;
		by = screenHeight - heightofBackground;
		ry = screenHeight - heightOfBarEnd1;
		graphics.drawImage(barBackground, bx, by,
				20);
		graphics.drawImage(barEnds[0], rx, ry,
				20);
		graphics.drawImage(barEnds[1], screenWidth - barEnds[1].getWidth()
				- 13, screenHeight - heightOfBarEnd1, 20);

		graphics.drawImage(iconImages[1], 146, screenHeight
				- heightofBackground / 2, 20);
		graphics.drawImage(iconImages[3], 165, screenHeight
				- heightofBackground / 2, 20);

		graphics.drawImage(titleImage, 32, 32, 20);
	}

	public final void handleCommand(int direction) {
		switch (direction)   
		{
		case 3:
		case 101:
			// The first time this code arrives, useIntranet is switched on and the download
			// restarts without a state change. Only a repeat with the flag already set moves to
			// state 46.
			if (!DownloadTask.useIntranet)
			{
				DownloadTask.useIntranet = true;
				audioManager.startDownload();
				return;
			}
			screenState = 46;

			break;

		case 0:
			screenState = 45;

			repaint();
			break;
		case 1:
			// fields 2 to 4 hold three tables of up to 10 name/value pairs
			String allStr = new String(audioManager.data, 0,
					audioManager.data.length).trim();

			String tmpStr = null;
			for (int i = 0; i < 3; i++) {
				tmpStr = extractField(allStr, i + 2, ";");

				for (int j = 0; j < 10; j++) {
					nameRows[i][j] = "***";
					playerDetails[i][j] = "0";
				}
				// Each table starts with a count followed by name,value pairs. For
				// "3,ann,50,bob,40,cy,30", names are fields 2, 4, 6 and values 3, 5, 7.
				int sx = Integer.valueOf(extractField(tmpStr, 1, ","))
						.intValue();
				System.out.println("sx=" + sx);
				// The count is capped at 10 to match the row width. Rows not filled keep "***" and
				// "0".
				if (sx > 10)
					sx = 10;
				for (int j = 0; j < sx; j++) {
					nameRows[i][j] = extractField(tmpStr, j * 2 + 2, ",");
					if (nameRows[i][j] != null
							&& nameRows[i][j].compareTo("null") == 0)
						nameRows[i][j] = "***";
					playerDetails[i][j] = extractField(tmpStr, j * 2 + 3, ",");

				}
				// field 5 holds the three page values
				String myStr = extractField(allStr, 5, ";");

				System.out.println("myStr=" + myStr);
				pageTitles[0] = extractField(myStr, 1, ",");
				pageTitles[1] = extractField(myStr, 2, ",");
				pageTitles[2] = extractField(myStr, 3, ",");

			}

			screenState = 47;
			break;
		}
	}

}
