/*
 * Runs the screen of a tile-map action RPG on an LCDUI display. A thread in run() steps a
 * line-based script one command per frame, advances the logic of the current screenState and
 * repaints. keyPressed and paint branch on the same state codes, so a new state needs a branch in
 * each place that should react to it. Game data lives in record stores: "ST" holds the option
 * flags, "RLS" the role entries, "ROLE"+name one save record whose field order saveGame and
 * initGame share, and "SCENE"+name the reached floors. Item and skill stats come from big-endian
 * 16-bit tables read by readItemValue and readSkillValue. Menus are ImageGrid objects that
 * onMenuSelect tells apart by reference, and most state is static and shared, including player,
 * activeSprites with the player first, effects and the script vectors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Runs its own game thread through run() and receives the new-role form's commands through
 * commandAction. screenWidth, screenHeight, font, random, soundPlayer, lightEffectsOn, stopSound
 * and splitFrames are used here but not declared in this class, so they are inherited.
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
  /**
   * Wrapped lines drawn in screen state 15. showLongText fills them at a width of screenWidth -
   * 60.
   */
  String[] textLines;
  /**
   * Two-row menu built from a copy of reviveOptions when a key arrives in state 15 while
   * scrollIndex is 1. State 108 paints it and routes keys to it, and onMenuSelect handles its
   * choice.
   */
  ImageGrid reviveMenu;
  static final String[] reviveOptions = { "\u53d6\u6d88", "\u590d\u6d3b" };
  /**
   * Despite its name this is a mode code, not a position. showLongText stores its second argument
   * here, and keyPressed in state 15 branches on it: 1 opens reviveMenu, and 5 tries
   * SmsGateway.sendCode on a select key.
   */
  int scrollIndex = 0;
  /**
   * Second item table, read from "/arm1.g" by initGame with the same layout as armData.
   * readItemValue reads it instead of armData whenever selectedIndex is 2.
   */
  static byte[] armor1Data;
  /**
   * Names and descriptions for the armor1Data records, parsed from "/arm1.ini". showTradeMenu
   * shows them when buying in panel 2.
   */
  String[] armor1Names;
  String[] armor1Info;
  /**
   * Identity list 0, 1, 2 … with one entry per itemNames entry, built by createItemPanel(2). The
   * panel-2 buy branch of onMenuSelect reads the item id from it by grid index, so there the index
   * and the id are the same number.
   */
  byte[] dataBuffer;
  /**
   * Panel index last passed to createItemPanel: 0 for the bag, 1 for the gold shop and 2 for the
   * other shop. The value 2 also switches readItemValue to armor1Data and makes showTradeMenu
   * quote SmsGateway.price. Paint state 24 draws the equip grid and its background only at 0.
   */
  public static int selectedIndex = -1;
  /**
   * Drawn at the top of the play view together with alertText while messageTimer is below 80.
   */
  String smsHint = "9\u952e\u6253\u5f00\u77ed\u4fe1\u8d2d\u4e70\u83dc\u5355";
  /**
   * Text field of the new-role form, limited to 6 characters. commandAction trims it and rejects a
   * blank value.
   */
  TextField nameField;
  /**
   * The second Command argument is the MIDP command type: 2 is Command.BACK and 4 is Command.OK.
   * commandAction compares by reference with okCommand, and any other command simply returns the
   * display to this screen.
   */
  Command backCommand = new Command("\u8fd4\u56de", 2, 0);
  Command okCommand = new Command("\u786e\u5b9a", 4, 0);
  /**
   * Two help texts. helpListMenu entries 0 and 2 pass index 0 and index 1 through wrapText into
   * helpTextView, where the embedded newlines become line breaks and the text scrolls in state
   * 102.
   */
  static final String[] helpTexts = {
      "\n\n           \u9ed1\u6697\u7834\u574f\u795eII\n\n      \u9b54\u754c\u4e4b\u738b\u9ed1\u6697\u7834\u574f\u795e\u4e00\u5fc3\u60f3\u4ee5\u9ed1\u6697\u7edf\u6cbb\u4e16\u754c\uff0c\u6b64\u65f6\u4eba\u7c7b\u5f00\u59cb\u89c9\u9192\uff0c\u4e3a\u4e86\u4e16\u754c\u7684\u5149\u660e\u4e0e\u9b54\u754c\u5c55\u5f00\u4e86\u60ca\u5fc3\u52a8\u9b44\u7684\u8840\u6218\uff01\n\n           - \u6e38\u620f\u8bf4\u660e -\n\n     \u6e38\u620f\u4e2d\u88c5\u5907\u5206\u4e3a4\u79cd\u5c5e\u6027\u9752\u94dc\u3001\u6c34\u6676\u3001\u9ec4\u91d1\u3001\u6697\u91d1\uff0c\u5206\u522b\u4ee54\u79cd\u989c\u8272\u6765\u8868\u793a\u7eff\u8272\u3001\u84dd\u8272\u3001\u9ec4\u8272\u3001\u6697\u7ea2\uff0c\u8fd94\u79cd\u6709\u8272\u88c5\u5907\u5404\u63d0\u53475%\u300110%\u300120%\u300150%\u7684\u80fd\u529b\u3002\n\n           - \u6309\u952e\u8bf4\u660e -\n\n*\u952e:\u589e\u52a0\u751f\u547d\u503c\n#\u952e:\u589e\u52a0\u9b54\u6cd5\u503c\n0\u952e:\u5f00\u542f\u540e\u663e\u793a\u7f29\u7565\u5730\u56fe\n1-8\u6570\u5b57\u952e:\u53d1\u9b54\u6cd5\n9\u6570\u5b57\u952e:\u6253\u5f00\u77ed\u4fe1\u8d2d\u4e70\u88c5\u5907\u83dc\u5355\n\u65b9\u5411\u952e:4\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u6e38\u620f\u83dc\u5355\n",
      "\n\n           \u9ed1\u6697\u7834\u574f\u795eII\n\n\u7248\u672c\u53f7\uff1a1.0.0\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709\n\u90ae\u7bb1\uff1aqa@studio.example\n" };
  /**
   * Five entries whose order matches cases 0 to 4 of the main-menu switch in keyPressed state 104.
   * Case 0 opens role selection, 1 the help list, 2 the settings, 3 launches websiteUrl and 4
   * shuts down.
   */
  static final String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e",
      "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
  /**
   * refreshSettingLabels appends entry 0 when an option flag is nonzero and entry 1 when it is 0.
   */
  static final String[] onOffLabels = { "\u5f00", "\u5173" };
  /**
   * Tooltips of the four tab bar cells. In onMenuSelect, tabBar indexes 0 to 3 open the stats
   * panel, the bag and equipment screen, the skill panel and the help image.
   */
  static final String[] categoryLabels = { "\u4eba\u7269", "\u88c5\u5907", "\u6280\u80fd", "\u5e2e\u52a9" };
  /**
   * Row labels for counters on the score screen (state 40), and page labels of the rankingMenu
   * built in paint state 47. The three entries line up with counters, playerRanks, nameRows and
   * scoreRows.
   */
  static final String[] statNames = { "\u7ecf\u9a8c", "\u7b49\u7ea7", "\u91d1\u94b1" };
  /**
   * Indexed by skill id 0 to 7, which keys '1' to '8' select. keyPressed uses these names in the
   * message for an unlearned skill.
   */
  static final String[] skillNames = { "\u6062\u590d\u751f\u547d", "\u6b64\u9b54\u6cd5", "\u706b\u7403", "\u72fc\u7259",
      "\u51b0\u66b4", "\u6b64\u9b54\u6cd5", "\u5468\u622a\u8f6e", "\u6b64\u9b54\u6cd5" };
  /**
   * Four labels in the order strength, agility, vitality and energy. This order matches
   * buildAttributeLines and the attributePanel switch in onMenuSelect.
   */
  static final String[] attributeNames = { "\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b", "\u80fd\u91cf" };
  /**
   * Ten labels. buildStatLines writes line k from detailNames[k], so the length of this array
   * fixes the number of stat lines.
   */
  static final String[] detailNames = { "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d", "\u9b54\u6cd5",
      "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570" };
  /**
   * Order matches the gameMenu switch in onMenuSelect. Entry 0 opens shopMenu, 1 returns to play,
   * 2 shows the help image, 3 opens settings, and 4 saves and releases resources.
   */
  static final String[] gameMenuItems = { "\u8d2d\u4e70\u9053\u5177", "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
      "\u6e38\u620f\u8bbe\u7f6e", "\u4fdd\u5b58\u9000\u51fa" };
  /**
   * Order matches the helpListMenu switch: entries 0 and 2 show wrapped helpTexts, and entry 1
   * shows the help image.
   */
  static final String[] helpMenuLabels = { "\u6e38\u620f\u5e2e\u52a9", "\u6309\u952e\u64cd\u4f5c", "\u6e38\u620f\u5173\u4e8e" };
  /**
   * Index k labels optionFlags[k] in refreshSettingLabels and is case k of the settingsMenu
   * switch.
   */
  static final String[] settingNames = { "\u97f3\u4e50\u97f3\u6548", "\u5149\u5f71\u6548\u679c", "\u5e2e\u52a9\u63d0\u793a" };
  /**
   * In onMenuSelect, case 0 starts the game through initGame and case 1 deletes the selected role.
   */
  static final String[] entryMenuLabels = { "\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272" };
  /**
   * Each of these four label sets marks a mode of actionMenu. showTradeMenu passes one of them,
   * and keyPressed and onMenuSelect find the mode with actionMenu.labels.equals(...). For arrays,
   * equals compares references, so these checks rely on the grid keeping the very array it was
   * given.
   */
  static final String[] itemActionLabels = { "\u4f7f\u7528", "\u4e22\u5f03" };
  /**
   * Equipped-item mode: case 0 moves the item back into the bag, and case 1 discards it after
   * removing its bonus.
   */
  static final String[] equipActions = { "\u5378\u4e0b", "\u4e22\u5f03" };
  /**
   * Buy mode: case 0 buys, and case 1 returns focus to buyPanel.
   */
  static final String[] buyOptions = { "\u4e70\u8fdb", "\u53d6\u6d88" };
  /**
   * Sell mode: case 0 sells for half the quality-scaled price, and case 1 returns focus to
   * bagMenu.
   */
  static final String[] sellOptions = { "\u5356\u51fa", "\u53d6\u6d88" };
  /**
   * getUpgradeText returns entry 0 when a skill may be raised, entry 1 when its level has reached
   * column 4 of its skill record, and entry 2 when the player is below the column 3 level or the
   * column 2 prerequisite is unlearned. keyPressed state 28 upgrades only while entry 0 is
   * showing.
   */
  static final String[] upgradeMessages = { "\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b",
      "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7" };
  /**
   * Labels for item columns 3 to 9. showTradeMenu uses entry attributeIndexes[idx] - 3, so entry k
   * describes column k + 3.
   */
  static final String[] equipBonusLabels = { "\u7b49\u7ea7\u8981\u6c42", "\u589e\u52a0\u751f\u547d", "\u589e\u52a0\u6cd5\u529b",
      "\u589e\u52a0\u653b\u51fb", "\u589e\u52a0\u9632\u5fa1", "\u589e\u52a0\u547d\u4e2d\u7387",
      "\u589e\u52a0\u8010\u529b" };
  /**
   * Labels used by showSkillInfo. Entry 0 goes with the column 3 level, entry 1 with the learned
   * level and entry 3 with the column 5 value. Entries 4 to 8 label the power line for column 8
   * values of 0 or less, 1, 2, 3 and 4.
   */
  static final String[] skillInfoLabels = { "\u8981\u6c42\u7b49\u7ea7", "\u6280\u80fd\u7b49\u7ea7", "\u6700\u9ad8",
      "\u6d88\u8017\u6cd5\u529b", "\u653b\u51fb\u4f24\u5bb3", "\u6062\u590d\u751f\u547d",
      "\u6062\u590d\u9b54\u6cd5", "\u6062\u590d\u4f53\u529b", "\u6062\u590d\u6240\u6709" };
  /**
   * Item columns listed in the trade text. Column 3 is read at level 0, and the others at the
   * item's quality level.
   */
  static final int[] attributeIndexes = { 3, 4, 5, 6, 7, 8, 9 };
  /**
   * Count of consecutive item ids in each category; the counts sum to 35. findItemCategory maps an
   * id to its category and itemIdOf maps back. Ids 0 to 6 are category 0, 7 to 9 category 1, and
   * 10 to 12 category 2.
   */
  static final int[] categorySizes = { 7, 3, 3, 3, 6, 4, 6, 3 };
  /**
   * Left and right navigation order over the eight skill cells in state 28.
   */
  static final int[] skillOrder;
  static final int[] equipSlotX;
  static final int[] equipSlotY;
  static final int[] equipSlotW;
  static final int[] equipSlotH;
  static final int[] skillIconX;
  static final int[] skillIconY;
  /**
   * Item id for each cell of the gold shop panel (createItemPanel(1)). A -1 cell is empty, and
   * onMenuSelect ignores a pick on it.
   */
  static final byte[] shopItemIds;
  /**
   * Category accepted by each equip slot. findEquipSlot returns the first slot whose category
   * matches. Items of category 0, or of any category not listed, therefore have no slot and are
   * used up instead of equipped.
   */
  static final byte[] slotCategories;
  /**
   * Drop tables used by dropRewards, from common to epic. An id listed twice, such as 18, is drawn
   * twice as often from that table. The uncommon and rare tables hold the same ids.
   */
  byte[] commonDrops = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };
  byte[] uncommonDrops = { 11, 14, 18, 18, 24, 28, 33 };
  byte[] rareDrops = { 11, 14, 18, 18, 24, 28, 33 };
  byte[] epicDrops = { 18, 28 };
  /**
   * One flag byte per mapNames entry. Script command '8' sets the flag to 1 for a reached floor
   * and writes it to the "SCENE" store.
   */
  static byte[] floorFlags;
  /**
   * Fifteen floor names. loadSceneMenu lists the first N of them, where N is the number of set
   * floor flags.
   */
  static final String[] mapNames;
  /**
   * Value last set by script command '8'. The floor menu ignores a choice equal to it, so the
   * current floor is not reloaded.
   */
  int lastFloor;
  /**
   * Experience, level and gold, copied when '0' is pressed on the tab bar and then drawn by the
   * score screen.
   */
  public static int[] counters;
  /**
   * Ranking page chosen in rankingMenu. It indexes the first dimension of nameRows and scoreRows
   * and the entries of playerRanks.
   */
  public static int currentPage;
  /**
   * Filled by onDownloadStatus: the player's standing on each of the three pages, plus up to ten
   * names and scores per page.
   */
  String[] playerRanks = new String[3];
  String[][] nameRows = new String[3][10];
  String[][] scoreRows = new String[3][10];
  /**
   * The player sprite. loadMap adds it to activeSprites before any other sprite, so it sits at
   * index 0.
   */
  public static Fighter player;
  /**
   * Current screen state code. run, keyPressed and paint each switch on it. The value -1 stops run
   * from repainting, and 13 shows the loading view.
   */
  static byte screenState;
  /**
   * screenState as it was when showDialog or showLongText opened; closeDialog returns to it.
   */
  byte returnState;
  /**
   * List of the three smsItems entries. Game menu entry 0 opens it, and state 55 drives it.
   */
  ImageGrid shopMenu;
  /**
   * Set after a successful SmsGateway.sendCode on shop entry 1, and then saved. While it is set,
   * drawHud draws the experience bar in a different colour.
   */
  boolean autoBattle = false;
  static final String[] smsItems;
  /**
   * Direction flags set by keyPressed in state 11 and polled each frame by updateInput.
   * keyReleased clears all of them at once.
   */
  public static boolean keyUp;
  public static boolean keyDown;
  public static boolean keyLeft;
  public static boolean keyRight;
  /**
   * While this is true, keyPressed ignores every key. startLoading sets it and updateState clears
   * it.
   */
  public static boolean inputLocked;
  public static boolean keySoft;
  private Thread gameThread;
  /**
   * Minimum length of one run-loop iteration in milliseconds. State 14 also adds it to
   * dialogElapsed once per frame, so dialog durations are counted in frames of this length.
   */
  public static int frameDelay;
  /**
   * Resource pack of the current scene, replaced by loadScene and reloadResources. imageLoader
   * holds "/co.pak" for shared images and is the fallback when assetLoader lacks a script.
   */
  static ResourceLoader assetLoader;
  static ResourceLoader imageLoader;
  /**
   * Nine 8x8 border pieces for drawPanel. Pieces 0, 2, 6 and 8 are the corners, 1 and 7 the top
   * and bottom edges, and 3 and 5 the left and right edges.
   */
  Image[] frameImages;
  Image headImage;
  Image rankHeaderImage;
  Image helpImage;
  Image rankTitleImage;
  /**
   * 16x16 frames indexed by skill id. The HUD icon is taken from this array at player.skill.
   */
  public Image[] skillIcons;
  /**
   * Loading animation frames, split from "/m5.png" at 21x22. They are created on the first paint
   * of state 13 and dropped by script command 'I'.
   */
  public Image[] loadingFrames;
  /**
   * Gauge frames split at 28x28. drawHud fills frame 0 by hp and frame 1 by mana, and drawBar
   * draws frame 2 behind each.
   */
  public Image[] gaugeImages;
  public Image[] buttonImages;
  Image digitImage;
  Image barBackground;
  Image background;
  Image skillPanelImage;
  /**
   * Drawn over each skill cell whose level is 0 or less in paint state 28.
   */
  Image lockedSkillImage;
  Image currentSkillIcon;
  Image goldIcon;
  Image scoreLineImage;
  Image backgroundImage;
  Image adImage;
  static Image menuBgImage;
  /**
   * mapBuffer holds the tiles in view, one tile wider and taller than the screen. bandBuffer is a
   * one-tile-high strip that refreshView uses to move the buffer band by band. loadMap sizes both.
   */
  static Image mapBuffer;
  static Image bandBuffer;
  /**
   * Height of bar.png, used to place the HUD and the text just above it.
   */
  int barHeight;
  /**
   * Per-mask pixel arrays. maskRgb holds the pixels of "/ma0.png" to "/ma2.png", read in run state
   * 100. scratchRgb is a same-sized working buffer that the masked drawing methods overwrite, and
   * maskWidths and maskHeights give the sizes.
   */
  static int[][] maskRgb;
  static int[][] scratchRgb;
  static int[] maskWidths;
  static int[] maskHeights;
  public static int[] itemCounts;
  /**
   * Main-menu index read after each key in state 104; reloadResources resets it to 0.
   */
  int mainMenuIndex;
  /**
   * State 102 scrolls, paints and forwards keys to helpTextView only while this is 0 or 2.
   */
  int animTick;
  /**
   * Frame counter stepped by paint in states 17 and 101. Once it has passed 3 it is reset to 0,
   * which gives the bobbing adImage and the blinking prompt a four-frame cycle.
   */
  int animFrame;
  // music, effects, hints and one more flag, stored in record 1 of "ST"
  public static byte[] optionFlags;
  // translucent black overlay (0x85000000)
  public static int shadeColor;
  /**
   * Bytes of the current map file. A four-byte header holds columns, rows, tile width and tile
   * height. Two layer bytes per cell follow, then the trigger list and the empty-tile value.
   * readLayerByte, tileAt and isWalkable read cells straight from it.
   */
  byte[] mapData;
  /**
   * Contents of "/x.spr", loaded by initGame; fighterRecordSize is set to 44 in the static block.
   */
  public static byte[] fighterData;
  public static byte fighterRecordSize;
  /**
   * Tile frames of the current cell set. A layer value v other than 0 draws cellImages[v - 1].
   */
  Image[] cellImages;
  /**
   * activeSprites holds every Fighter on the map, with the player first. effects holds running
   * Effect objects, which run removes once they are finished.
   */
  static Vector activeSprites;
  static Vector effects;
  /**
   * Layer bytes per map cell. loadMap multiplies by it to skip the cell block, and isWalkable
   * checks this many bytes per cell.
   */
  byte cellLayers = 2;
  /**
   * Pixel offset at which the map is drawn; it is zero or negative. scrollCamera keeps cameraX
   * between screenWidth - mapCols * tileWidth and 0, and cameraY likewise.
   */
  int cameraX;
  int cameraY;
  /**
   * scriptName at the moment loadMap ran, so it names the script that built the current map.
   * saveGame stores it, and startScene copies it to returnScript.
   */
  String mapScript;
  /**
   * Parallel arrays read by loadMap. triggerCells[i] is a cell index, and triggerScripts[i] is the
   * script that movePlayer runs when the player enters that cell.
   */
  String[] triggerScripts;
  int[] triggerCells;
  /**
   * Map size in cells and tile size in pixels, read from the map header by loadMap.
   */
  int mapCols;
  int mapRows;
  int tileWidth;
  int tileHeight;
  /**
   * Whole tiles that fit on screen: screenWidth / tileWidth and screenHeight / tileHeight.
   */
  int screenCols;
  int screenRows;
  /**
   * Used slots of the image cache; clearImageCache resets it to 0. The cache has imageCacheSize
   * slots.
   */
  static byte imageCacheCount;
  static byte imageCacheSize;
  /**
   * Parallel cache arrays: cachedNames[i] is the file name and cachedImages[i] the frames split
   * from it.
   */
  static String[] cachedNames;
  static Image[][] cachedImages;
  /**
   * Id of the sprite the player last ran into or targets, or -1 when there is none. canMoveSprite
   * sets it, and removeSprite and a player step off the map clear it.
   */
  int focusId;
  /**
   * Cell index of the last probe point canMoveSprite tested, or -1 when the move would leave the
   * map.
   */
  int lastTile;
  /**
   * Outputs of canMoveSprite, reset at its start. blocked is set when a map tile stopped the move.
   * attacking is set when a non-player sprite that talks on contact touched the sprite at index 0.
   */
  boolean blocked;
  boolean attacking;
  /**
   * Frame counter incremented by run on every loop. startLoading resets it, and run takes it
   * modulo 15 and 3 to time regeneration.
   */
  int messageTimer;
  /**
   * Cell under the centre of the player's shadow after the last move. movePlayer fires a trigger
   * only when this changes.
   */
  int lastCell;
  int mapReadPos;
  int dialogHeight;
  /**
   * Last scene pack asked for by loadScene, even when no reload was needed; runScript copies it
   * into sceneName.
   */
  String requestedScene = null;
  /**
   * Frames since the skill icon changed or a reward message was set. paint shows the skill title
   * below 20 and hintText from 20 to 39. dropRewards sets it to 20 so the hint appears at once.
   */
  int hudTextTimer;
  /**
   * Scene pack of the current map, written by saveGame and read back by initGame.
   */
  String sceneName;
  /**
   * Name of the pack assetLoader currently holds. A single space matches no real pack name, so it
   * forces the next loadScene to load.
   */
  String loadedScene = new String(" ");
  /**
   * Id given to the last spawned sprite; loadMap resets it to 0.
   */
  int lastSpriteId;
  /**
   * Set when the chosen role already has a "ROLE" record holding data. initGame then reads the
   * save, and updateState restores the saved camera and position once before clearing the flag.
   */
  boolean resumingSave;
  /**
   * Player level when the map loaded. spawnSprite scales monsters by how many levels the player
   * has gained since then.
   */
  int levelAtMapLoad;
  /**
   * Camera and player position read from the save. They are kept apart because loading the map
   * resets the player, and updateState copies them back.
   */
  int savedCameraX;
  int savedCameraY;
  int savedPlayerX;
  int savedPlayerY;
  int savedPosX;
  int savedPosY;
  byte savedDirection;
  int maxHistory = 5;
  /**
   * maxHistory must stay declared above these arrays. Field initialisers run in order, and the
   * arrays take their length, 5, from it once; later changes do not resize them.
   */
  int[] waveTypes = new int[maxHistory];
  int[] waveCounts = new int[maxHistory];
  /**
   * Number of waves spawnWave has recorded in waveTypes and waveCounts.
   */
  int historyHead;
  /**
   * Layer 0 value of plain floor, read last from the map file. spawnWave places monsters only on
   * it, and the minimap marks it green.
   */
  int emptyTile;
  /**
   * Item table from "/arm.g": a two-byte count, then itemColumns values of itemValueBytes bytes
   * per item. skillData has the same shape with skillColumns and skillValueBytes.
   */
  static byte[] armData;
  static byte skillColumns;
  static byte skillValueBytes;
  static byte itemColumns;
  static byte itemValueBytes;
  /**
   * Item names and descriptions from "/arm.ini", one pair per armData record.
   */
  String[] itemNames;
  String[] armInfos;
  static byte[] skillData;
  String[] skillTitles;
  String[] skillDescriptions;
  /**
   * 16x16 item icons indexed by item id, used by mapImages and the HUD.
   */
  Image[] iconImages;
  /**
   * Skill selected at start. It is saved, loaded, and copied to player.skill by initGame.
   */
  public static int startSkill;
  /**
   * Field 1 of the chosen role entry, which is the text before the first space. It names the
   * "ROLE" and "SCENE" stores.
   */
  String playerName;
  String[] recordNames;
  /**
   * True while the bag screen is reached through a shop. It routes keys to buyPanel instead of
   * equipMenu, and it decides whether showTradeMenu offers buy and sell or use and unequip.
   */
  boolean shopOpen;
  /**
   * Set by startLoading and cleared by script command 'f'. While it is false, performAction talks
   * to a blocking sprite and refuses skills whose column 1 is nonzero.
   */
  public static boolean combatArea;
  /**
   * When the bag screen closes with tabBar present, true returns to the tab bar and false returns
   * to play. createItemPanel sets it, so openShop clears it afterwards.
   */
  boolean returnToTabBar = true;
  /**
   * Whether the minimap is drawn; key '0' toggles it.
   */
  boolean minimapShown = false;
  /**
   * Scene pack, script and cell to return to after the return trip, with phase tracking its steps.
   * returnCol and returnRow are -1 until set.
   */
  String returnScene = " ";
  String returnScript = " ";
  int returnCol;
  int returnRow;
  /**
   * Step of the return trip. -1 means none, and startScene sets 0. Using a column-0-is-5 item or
   * the 'g' command with phase 0 sets 1, which updateState moves to 2. 'g' otherwise sets 3, which
   * makes updateState walk the player back to returnCol and returnRow.
   */
  int phase = -1;
  /**
   * Reward text shown while hudTextTimer is between 20 and 39; paint clears it after that.
   */
  String hintText = "";
  int inputIndex;
  /**
   * Thirty bag slots holding item ids, with -1 for an empty slot. bagLevels holds each slot's
   * quality level, 0 to 4.
   */
  static byte[] bagItems;
  static byte[] bagLevels;
  static byte equipSlotCount;
  /**
   * Item id and quality of each of the seven equip slots, -1 and 0 when the slot is empty.
   */
  static byte[] equippedIds;
  static byte[] equippedLevels;
  /**
   * Experience needed for the next level. It is saved and loaded, and levelUp updates it through
   * calcExpNeeded.
   */
  int expNeeded;
  /**
   * Learned level of each skill, indexed by skill id and sized by the record count of "/sk.g". A
   * level of 0 or less means unlearned.
   */
  static byte[] levels;
  /**
   * Role entry chosen in the role menu: a name, a space and the level text. The score screen shows
   * its field 1.
   */
  public static String playerKey;
  int frameCount;
  int fps;
  /**
   * Each grid below is built when its screen opens and set to null when it closes. onMenuSelect
   * tells them apart by reference, and paint draws those that are not null.
   */
  ImageGrid dialogBox;
  ImageGrid actionMenu;
  ImageGrid tabBar;
  ImageGrid statsPanel;
  ImageGrid attributePanel;
  ImageGrid gameMenu;
  ImageGrid skillInfoMenu;
  ImageGrid bagMenu;
  ImageGrid equipMenu;
  ImageGrid buyPanel;
  ImageGrid skillMenu;
  ImageGrid characterMenu;
  ImageGrid helpListMenu;
  ImageGrid floorMenu;
  ImageGrid helpTextView;
  ImageGrid mainMenu;
  ImageGrid rankingMenu;
  ImageGrid settingsMenu;
  ImageGrid entryMenu;
  /**
   * Dialog display time and time shown so far, both in milliseconds. run adds frameDelay to
   * dialogElapsed each frame in state 14.
   */
  int dialogDuration;
  int dialogElapsed;
  /**
   * Wrapped lines of the current dialog.
   */
  static String[] tipTexts;
  /**
   * Text passed to startLoading, drawn while messageTimer is below 80.
   */
  String alertText;
  /**
   * Index of the next script line that stepScript will run.
   */
  private static int scriptPos;
  /**
   * Index of the first loaded line starting with '4' or 'I', or the line count if there is none.
   */
  public int labelIndex;
  /**
   * Lines of the running script. scriptVariables holds the Item variables defined by command '7',
   * whose values saveGame writes in vector order.
   */
  private static Vector scriptLines;
  public static Vector scriptVariables;
  /**
   * Script runner state. stepScript runs a line only at 3, and updateInput moves the player only
   * at 5. The value 4 is set while loading, a dialog or spawning is in progress. stepScript sets 5
   * when the script runs out.
   */
  public static int scriptState;
  /**
   * Name of the script loaded most recently.
   */
  String scriptName;
  /**
   * While set, refreshView redraws the whole buffer instead of shifting it. loadMap sets it.
   */
  public boolean needsInit = true;
  /**
   * While set, run skips stepScript, because runStartup is stepping the script itself.
   */
  boolean startupRunning;
  /**
   * True until reloadResources first runs, so that first call keeps the "/oe.pak" loader the
   * constructor has just made.
   */
  boolean firstLoad = true;
  /**
   * Tile column and row that mapBuffer was last drawn for; refreshView compares them with the
   * camera.
   */
  public int bufferTileX;
  public int bufferTileY;
  /**
   * Set the first time an item whose column 0 is 6 is used. Until it is set, the minimap cannot be
   * shown.
   */
  boolean minimapUnlocked = false;
  /**
   * Set when showTradeMenu opens in buy mode and cleared in sell mode. The panel-2 text uses the
   * armor1 names only while it is set.
   */
  boolean quitting;
    /**
     * Fetches the ranking data; onDownloadStatus receives its status codes.
     */
    public static DownloadTask scoreDownload = new DownloadTask();
    /**
     * Bag slots of the first item with id 0 or 1 and of the first with id 2 or 3, or -1 when there
     * is none. refreshSlots recomputes them, and keys '*' and '#' use them.
     */
    int hpItemSlot;
    int mpItemSlot;
    /**
     * Progress count and total drawn by paint state 13. No percentage or bar is drawn while
     * loadTotal is 0 or less.
     */
    private static int loadProgress;
    public int loadTotal;
  /**
   * Opened by main menu entry 3 through MainMidlet.instance.launchUrl.
   */
  String websiteUrl = "http://studio.example/go.asp?g=731";

  static {
    // Frame width and height for each Effect image index 0 to 7. The constructor loads effect
    // images 0, 1, 2, 3 and 5, and initGame loads 4.
    Effect.effectFrameWidths = new int[] { 12, 14, 12, 13, 12, 16, 13, 13 };
    Effect.effectFrameHeights = new int[] { 12, 14, 8, 10, 16, 16, 16, 16 };
    skillOrder = new int[] { 2, 0, 3, 5, 1, 4, 6, 7 };
    // These four tables, attributeIndexes and slotCategories each have seven entries, one per equip
    // slot, matching equipSlotCount.
    equipSlotX = new int[] { 32, 48, 67, 32, 47, 65, 48 };
    equipSlotY = new int[] { 48, 37, 46, 81, 61, 82, 115 };
    equipSlotW = new int[] { 13, 15, 14, 14, 17, 16, 15 };
    equipSlotH = new int[] { 13, 15, 14, 19, 19, 16, 15 };
    // These two tables and skillNames have eight entries each,
    // one per skill. skillOrder is a permutation of 0..7 over the same indices.
    skillIconX = new int[] { 50, 50, 99, 86, 86, 112, 112, 112 };
    skillIconY = new int[] { 67, 93, 37, 66, 93, 66, 93, 120 };
    // Eighteen entries; the two trailing -1 entries are empty cells.
    shopItemIds = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };
    slotCategories = new byte[] { 3, 1, 2, 4, 5, 6, 7 };
    // Fifteen flags, one per mapNames entry.
    floorFlags = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    mapNames = new String[] { "\u6cd5\u5e08\u8425\u5730", "\u8352\u829c\u5927\u5730", "\u7a7a\u65f7\u5927\u5730",
        "\u8840\u8165\u5927\u5730", "\u5730\u4e4b\u9634\u5f71", "\u6697\u9ed1\u6d1e\u7a74",
        "\u7fa4\u9b54\u4e71\u821e", "\u6050\u6016\u4e4b\u6e90", "\u9ec4\u6c99\u5e73\u539f",
        "\u4e18\u9675\u9ad8\u5730", "\u5bc2\u9759\u4e4b\u5cad", "\u9ad8\u539f\u4e4b\u5dc5",
        "\u7a7a\u65f7\u5927\u5385", "\u98ce\u66b4\u5927\u5385", "\u90aa\u6076\u738b\u5ea7" };
    // Three slots, matching playerRanks, nameRows and scoreRows.
    counters = new int[3];
    // Placeholder until initGame replaces it with new Fighter(0, 0).
    player = new Fighter();
    smsItems = new String[] { "\u8d2d\u4e70\u6e38\u620f\u9053\u5177", "\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c2\u5143/\u6b21",
        "\u8d2d\u4e70\u9b54\u6cd5\u4e0a\u96502\u5143/\u6b21" };
    // One-element placeholders; run state 100 replaces each with an array sized to its mask.
    maskRgb = new int[3][1];
    scratchRgb = new int[3][1];
    maskWidths = new int[3];
    maskHeights = new int[3];
    itemCounts = new int[] { 2, 1, 3, 0, 1, 3, 1, 1, 0 };
    // Four option bytes. The constructor replaces this array with record 1 of "ST" when that
    // record exists; otherwise it sets every byte to 1 and stores the array.
    optionFlags = new byte[4];
    shadeColor = -2063597568;
    fighterRecordSize = 44;
    activeSprites = new Vector();
    effects = new Vector();
    // Cache capacity. It must be set before the two arrays below are sized from it.
    imageCacheSize = 20;
    cachedNames = new String[imageCacheSize];
    cachedImages = new Image[imageCacheSize][1];
    // Each skill and item record holds 10 values of 2 bytes, so records are 20 bytes long.
    skillColumns = 10;
    skillValueBytes = 2;
    itemColumns = 10;
    itemValueBytes = 2;
    // Seven equip slots. equippedIds and equippedLevels take this length, so it must be set first.
    equipSlotCount = 7;
    equippedIds = new byte[equipSlotCount];
    equippedLevels = new byte[equipSlotCount];
    // Default role entry, replaced when a role is picked.
    playerKey = "player";
  }

  /**
   * Each of the three option setters writes one flag byte, applies it, and saves all four bytes to
   * "ST" through saveSettings. Turning music on restarts soundPlayer with play(true); turning it
   * off calls stopSound.
   */
  private void setMusicOn(boolean on) {
    if (on) {
      optionFlags[0] = 1;
      soundPlayer.play(true);

    } else {
      optionFlags[0] = 0;

      stopSound();
    }
    saveSettings();
  }

  private void setEffectsOn(boolean on) {
    if (on) {
      optionFlags[1] = 1;
      // The inherited lightEffectsOn flag follows the effects setting, with 1 meaning on.
      lightEffectsOn = true;
    } else {
      optionFlags[1] = 0;
      lightEffectsOn = false;
    }
    saveSettings();
  }

  private void setHintsOn(boolean on) {
    if (on) {
      optionFlags[2] = 1;
    } else {
      optionFlags[2] = 0;
    }
    saveSettings();
  }

  /**
   * Overwrites record 1 of "ST". The constructor adds that record when the store is empty, so
   * setRecord has an id to replace. Any exception is dropped, and the flags then stay unsaved.
   */
  private static void saveSettings() {
    try {
      RecordStore rs = RecordStore.openRecordStore("ST", true);
      rs.setRecord(1, optionFlags, 0, optionFlags.length);

      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  protected final void hideNotify() {
    // hidden during play, the game pauses until the right soft key
    if (screenState == 11) {
      screenState = 52;
    }
  }

  protected final void showNotify() {
  }

  /**
   * Handles the new-role form. A blank name, or one that is already field 1 of an "RLS" entry,
   * returns without changing the display, so the form stays open. Otherwise the name is appended
   * as a new entry, the role menu is rebuilt and the display returns to this screen. The back
   * command only returns.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      String name = null;
      if ((name = nameField.getString()).trim().length() <= 0) {
        return;
      }
      try {
        RecordStore store = RecordStore.openRecordStore("RLS", true);
        // Records are read by ids 1 to getNumRecords(). deleteSlot rebuilds the store, so the ids
        // stay contiguous from 1.
        for (int i = 1; i <= store.getNumRecords(); i++) {
          byte record[] = store.getRecord(i);
          ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
          DataInputStream dataStream = new DataInputStream(byteStream);
          String entry = dataStream.readUTF();
          dataStream.close();
          byteStream.close();
          // a role with this name already exists
          if (extractField(entry, 1, " ").equals(name)) {
            store.closeRecordStore();
            return;
          }
        }
        store.closeRecordStore();

      } catch (Exception ex) {
      }
      // The new entry holds only the name; saveGame later rewrites it through updateRecord as the
      // name, a space and the level.
      writeRecord(name, false, 0);
      loadCharacterNames();
    }
    MainMidlet.display.setCurrent(this);
  }

  /**
   * Replaces the whole record whose field 1 equals roleName with entry.
   */
  private void updateRecord(String entry, String roleName) {
    try {
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      if (store.getNumRecords() > 0) {
        String recordName = null;

        // Every entry is read first. Then each record whose field 1 equals roleName is rewritten
        // at its own id, so the records keep their order.
        String entries[] = new String[store.getNumRecords()];
        byte record[] = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        for (int i = 0; i < entries.length; i++) {
          record = store.getRecord(i + 1);
          byteStream = new ByteArrayInputStream(record);
          dataStream = new DataInputStream(byteStream);
          entries[i] = dataStream.readUTF();

        }
        dataStream.close();
        byteStream.close();
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        for (int i = 0; i < entries.length; i++) {
          recordName = extractField(entries[i], 1, " ");
          if (recordName.equals(roleName)) {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(entry);

            byte[] data = byteOut.toByteArray();
            store.setRecord(i + 1, data, 0, data.length);
          }

        }
        dataOut.close();
        byteOut.close();
      }
      store.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * With overwrite false the entry is appended as a new record; with it true it overwrites record num,
   * which must already exist.
   */
  private static void writeRecord(String entry, boolean overwrite, int num) {
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      RecordStore store = RecordStore.openRecordStore("RLS", true);

      dataOut.writeUTF(entry);

      byte[] data = byteOut.toByteArray();
      if (!overwrite) {
        store.addRecord(data, 0, data.length);

      } else {
        store.setRecord(num, data, 0, data.length);

      }
      store.closeRecordStore();
      dataOut.close();
      byteOut.close();
    } catch (Exception e) {
    }
  }

  /**
   * Removes the role named roleName from "RLS" and drops its "SCENE" and "ROLE" stores. The names are
   * read before "RLS" is deleted and written back only afterwards.
   */
  private void deleteSlot(String roleName) {
    // Number of entries copied into recordNames so far.
    int count = 0;
    try {
      int i;
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      if ((i = store.getNumRecords()) <= 0) {
        store.closeRecordStore();
        return;
      }
      // keep every role name except the deleted one
      recordNames = new String[i - 1];
      for (int index = 0; index < i; index++) {
        byte[] record = store.getRecord(index + 1);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream dataStream = new DataInputStream(byteStream);
        String entry = dataStream.readUTF();
        dataStream.close();
        byteStream.close();
        if (!extractField(entry, 1, " ").equals(roleName)) {
          recordNames[count] = entry;

          count++;
        }

      }
      store.closeRecordStore();
      // Deleting "RLS" and adding the kept entries to a new store gives them ids from 1 again,
      // with no gaps.
      RecordStore.deleteRecordStore("RLS");
    } catch (Exception ex) {
    }
    try {
      // Opening with create set ensures the store exists. When it has records, record 1 is removed
      // before the store itself is deleted.
      RecordStore store = RecordStore.openRecordStore("SCENE" + roleName, true);
      if (store.getNumRecords() <= 0) {
        store.closeRecordStore();
      } else {
        store.deleteRecord(1);
        store.closeRecordStore();
        RecordStore.deleteRecordStore("SCENE" + roleName);

      }
    } catch (Exception ex) {
    }
    try {
      // The store is opened with create set before deleteRecordStore, which needs the store to
      // exist.
      RecordStore store = RecordStore.openRecordStore("ROLE" + roleName, true);
      store.closeRecordStore();

      RecordStore.deleteRecordStore("ROLE" + roleName);
    } catch (Exception ex) {
    }
    // write the remaining names back into a fresh store
    try {
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      for (int i = 0; i < recordNames.length; i++) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        dataOut.writeUTF(recordNames[i]);

        byte[] data = byteOut.toByteArray();
        store.addRecord(data, 0, data.length);

        dataOut.close();
        byteOut.close();
      }
      store.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * Returns to the title screen. It reloads any images dropped by releaseResources or by entering
   * the game, resets the main-menu index and sets state 101. It then plays or halts the music to
   * match optionFlags[0]. The first call, from run state 100, keeps the loader that the
   * constructor created.
   */
  private void reloadResources() {
    if (!firstLoad) {
      assetLoader = new ResourceLoader("/oe.pak", true);
    } else {
      firstLoad = false;
    }
    // Only images that are null are loaded, so images still held are reused.
    if (backgroundImage == null) {
      backgroundImage = assetLoader.loadImage("/m.png");
    }
    if (menuBgImage == null) {
      menuBgImage = assetLoader.loadImage("/mbg.png");
    }
    if (iconImages == null) {
      iconImages = splitFrames(assetLoader.loadImage("/a.png"), 16, 16);
    }
    if (gaugeImages == null) {
      gaugeImages = splitFrames(assetLoader.loadImage("/q.png"), 28, 28);
    }
    if (barBackground == null) {
      barBackground = assetLoader.loadImage("/bar.png");
    }
    if (adImage == null) {
      adImage = assetLoader.loadImage("/ad.png");
    }
    if (frameImages == null) {
      frameImages = splitFrames(assetLoader.loadImage("/r.png"), 8, 8);
    }
    mainMenuIndex = 0;
    screenState = 101;
    if (soundPlayer != null) {
      if (optionFlags[0] == 1) {
        soundPlayer.play(true);
      } else {
        soundPlayer.halt();
      }
    }

  }

  /**
   * Reads the option flags and creates the loaders and the sound player. It then loads the title
   * and HUD images and the cached effect frames, and starts the game thread in state 100.
   */
  public GameScreen() {
    SmsGateway.initialize();
    try {
      RecordStore store = RecordStore.openRecordStore("ST", true);
      // An existing store supplies the flags from record 1, and lightEffectsOn follows flag 1.
      if (store.getNumRecords() > 0) {
        optionFlags = store.getRecord(1);
        lightEffectsOn = optionFlags[1] == 1;

      } else {
        // On first run all four options start on, and they are stored as record 1.
        optionFlags[3] = optionFlags[2] = optionFlags[1] = optionFlags[0] = 1;

        store.addRecord(optionFlags, 0, optionFlags.length);

      }

      store.closeRecordStore();
    } catch (Exception e) {
    }
    imageLoader = new ResourceLoader("/co.pak", true);
    assetLoader = new ResourceLoader("/au.pak", true);
    soundPlayer = new SoundPlayer("/bg.mid", "audio/midi");
    assetLoader = new ResourceLoader("/oe.pak", true);

    backgroundImage = assetLoader.loadImage("/m.png");
    iconImages = splitFrames(assetLoader.loadImage("/a.png"), 16, 16);

    gaugeImages = splitFrames(assetLoader.loadImage("/q.png"), 28, 28);
    barBackground = assetLoader.loadImage("/bar.png");
    // Needed by drawHud and by the HUD text before any game image is loaded.
    barHeight = barBackground.getHeight();

    // The arguments are the file, the frame width and height from the Effect tables, then the
    // rotate and mirror flags. A rotated set holds four times as many frames.
    Effect.effectImages[0] = loadCachedImages(imageLoader, "/m2.png", Effect.effectFrameWidths[0], Effect.effectFrameHeights[0], true, false);
    Effect.effectImages[1] = loadCachedImages(imageLoader, "/m3.png", Effect.effectFrameWidths[1], Effect.effectFrameHeights[1], true, false);
    Effect.effectImages[2] = loadCachedImages(imageLoader, "/m4.png", Effect.effectFrameWidths[2], Effect.effectFrameHeights[2], false, false);

    Effect.effectImages[3] = loadCachedImages(imageLoader, "/m5.png", Effect.effectFrameWidths[3], Effect.effectFrameHeights[3], true, false);

    Effect.effectImages[5] = loadCachedImages(imageLoader, "/m7.png", Effect.effectFrameWidths[5], Effect.effectFrameHeights[5], true, false);
    // State 100 makes the first run iteration load the masks and then call reloadResources.
    screenState = 100;

    // With 80 ms per iteration, the loop runs at most 12.5 frames per second.
    frameDelay = 80;

    // The thread starts last, after every field it reads has been set.
    if (gameThread == null) {
      gameThread = new Thread(this);

      gameThread.start();

    }
  }

  /**
   * Game loop. Each iteration steps the script by one line, advances the counters and the logic of
   * the current state, and repaints. It then waits until frameDelay milliseconds have passed since
   * the iteration began. The loop never returns.
   */
  public final void run()
  {
    while (true)
    {
      long startTime = System.currentTimeMillis();
      int i = 0;
      // While startupRunning is set, runStartup steps the script itself.
      if (!startupRunning)
        stepScript();
      messageTimer += 1;
      this.hudTextTimer += 1;
      switch (screenState)
      {
      case 100:
        new ResourceLoader("/ma.pak", true);
        this.skillIcons = splitFrames(imageLoader.loadImage("/mf.png"), 16, 16);
        Image mask = null;
        int pixelCount = 0;
        // Each mask's size fixes the size of both buffers for that index.
        for (i = 0; i < 3; i++)
        {
          mask = imageLoader.loadImage("/ma" + i + ".png");
          maskWidths[i] = mask.getWidth();
          maskHeights[i] = mask.getHeight();
          pixelCount = maskWidths[i] * maskHeights[i];
          // Both buffers are sized to the mask, but only maskRgb is filled from the image here.
          maskRgb[i] = new int[pixelCount];
          scratchRgb[i] = new int[pixelCount];
          mask.getRGB(maskRgb[i], 0, maskWidths[i], 0, 0, maskWidths[i], maskHeights[i]);
        }

        // State 100 ends here, with reloadResources switching to 101.
        reloadResources();
        break;
      case 11:
        updateInput();

        // Mana is restored every 15 ticks by (level >> 2) + 2, so level 9 restores 4. Stamina is
        // restored every 3 ticks by agility / 10 + 1, so 25 restores 3.
        if (this.messageTimer % 15 == 0)
          restoreMana((player.level >> 2) + 2);
        if (this.messageTimer % 3 == 0)
          restoreStamina(player.agility / 10 + 1);
        Effect eff = null;
        // Finished effects are removed, and i is decremented so the element that moves into slot i
        // is not skipped.
        for (i = 0; i < effects.size(); i++)
          if ((eff = (Effect)effects.elementAt(i)).finished)
          {
            effects.removeElementAt(i--);
            System.gc();
          }
          else
          {
            eff.update();
          }
        Fighter mob = null;
        // index 0 is the player; only the others are updated here
        for (i = 1; i < activeSprites.size(); i++)
        {
          // Only sprites inside the camera view are updated.
          mob = (Fighter)activeSprites.elementAt(i);
          if (isVisible(mob))
            updateMonster(mob);
        }
        break;
      case 14:
        // The dialog time advances by frameDelay each tick, and the dialog closes once it reaches
        // dialogDuration.
        this.dialogElapsed += frameDelay;
        this.dialogBox.animateScroll();
        if (this.dialogElapsed >= this.dialogDuration)
          closeDialog();
        break;
      // The help text scrolls only while animTick is 0 or 2.
      case 102:
        if ((this.animTick != 2) && (this.animTick != 0))
          break;
        this.helpTextView.animateScroll();
        break;
      // While the ranking download runs, each frame waits two seconds.
      case 45:
        try
        {
          Thread.sleep(2000L);
        }
        catch (Exception ex)
        {
        }
        break;
      }

      // -1 is the shutdown state that keyPressed sets before exiting.
      if (screenState != -1)
        refresh();

      // Waits out the rest of the frame. An iteration that already took longer than frameDelay
      // continues at once.
      while (System.currentTimeMillis() - startTime < frameDelay)
        Thread.yield();
    }
  }

  /**
   * Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top left corner. A null image
   * draws nothing.
   */
  public static void drawImageAt(Graphics g, Image img, int x, int y)
  {
    if (img != null)
      g.drawImage(img, x, y, 20);
  }

  public static void drawRotatedImage(Graphics g, Image img, int x, int y, int manipulation)
  {
    // The values are Sprite transform constants: 6, 3 and 5 are ROT270, ROT180 and ROT90, and 2 is
    // MIRROR. Any other value draws the image untransformed.
    int transform = 0;
    switch (manipulation)
    {
    case 90:
      transform = 6;
      break;
    case 180:
      transform = 3;
      break;
    case 270:
      transform = 5;
      break;
    case 8192:
      transform = 2;
    }

    // A transformed copy of the image is created on every call.
    g.drawImage(Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform), x, y, 20);
  }

  /**
   * This returns the first index where the running sum of categorySizes exceeds i. The table sums to
   * 35, so i from 0 to 6 gives 0, i = 7 gives 1, and i of 35 or more gives -1.
   */
  private static int findItemCategory(int itemId)
  {
    int sum = 0;
    int length = GameScreen.categorySizes.length;
    for (int index = 0; index < length; index++)
    {
      if ((sum += categorySizes[index]) > itemId)
        return index;
    }
    return -1;
  }

  /**
   * The third panel lists every itemNames entry by index and is the only one that clears
   * returnToTabBar. All panels are 5 by 3 grids of 17-pixel cells.
   */
  private ImageGrid createItemPanel(int i)
  {
    // selectedIndex records which panel was built last; the field comment lists what depends on
    // it.
    GameScreen.selectedIndex = i;
    this.returnToTabBar = true;
    ImageGrid place = null;
    if (i == 0)
    {
      // Bag grid, placed right of centre. cellColorCodes gives each cell its quality level.
      place = new ImageGrid(mapImages(bagItems), this.screenWidth / 2 + 2, 30, 5, 3);
      place.cellColorCodes = bagLevels;
    }
    else if (i == 1)
    {
      // Gold shop grid built from shopItemIds, placed left of centre.
      place = new ImageGrid(mapImages(shopItemIds), this.screenWidth / 2 - 62, 30, 5, 3);
    }
    else
    {
      int index = 0;
      this.returnToTabBar = false;
      // Panel 2 lists every item id from 0 to itemNames.length - 1, in order.
      this.dataBuffer = new byte[this.itemNames.length];
      for (index = 0; index < this.dataBuffer.length; index++)
      {
        dataBuffer[index] = (byte)index;
      }
      place = new ImageGrid(mapImages(dataBuffer), this.screenWidth / 2 - 62, 30, 5, 3);
    }

    place.itemWidth = 17;
    place.itemHeight = 17;
    place.borderInset = 1;
    place.showBackground = false;
    place.autoCenter = false;
    place.activate();
    place.clampEdges = true;
    place.reset();
    return place;
  }

  /**
   * The grid has one row of equipSlotCount cells, with per-cell bounds taken from the index, count and
   * height tables.
   */
  private ImageGrid createEquipPanel()
  {
    ImageGrid item;
    item = new ImageGrid(mapImages(equippedIds), 0, 0, equipSlotCount, 1);
    item.cellColorCodes = equippedLevels;
    item.setCellBounds(equipSlotX, equipSlotY, equipSlotW, equipSlotH);
    item.showBackground = false;
    item.autoCenter = false;
    item.setVisible(true);
    item.clampEdges = true;
    item.pulseHighlight = true;
    item.reset();
    return item;
  }

  // negative ids leave an empty cell
  private Image[] mapImages(byte[] ids)
  {
    Image[] images = new Image[ids.length];
    for (int index = 0; index < ids.length; index++)
      if (ids[index] >= 0)
        images[index] = this.iconImages[ids[index]];
    return images;
  }

  /**
   * Draws the text four times in the dark colour, shifted one pixel left, right, up and down, then
   * once in the light colour on top. This gives a one-pixel outline.
   */
  public static void drawOutlinedString(Graphics g, String s, int x, int y, int dark, int light)
  {
    g.setColor(dark);
    g.drawString(s, x - 1, y, 20);
    g.drawString(s, x + 1, y, 20);
    g.drawString(s, x, y - 1, 20);
    g.drawString(s, x, y + 1, 20);
    g.setColor(light);
    g.drawString(s, x, y, 20);
  }

  /**
   * Breaks s into lines about maxWidth pixels wide in the current font. A '\n' is appended so the
   * last line is flushed. A line is cut before character i once the summed width reaches maxWidth,
   * and that character starts the next line. A '\n' ends a line and is dropped, so "ab\n\ncd"
   * yields "ab", "" and "cd".
   */
  public static String[] wrapText(String s, int maxWidth)
  {
    StringBuffer buffer = null;
    int start = 0;
    int width = 0;
    Vector result = new Vector();
    buffer = new StringBuffer(s).append('\n');
    int len = buffer.length();
    for (int i = 0; i < len; i++)
    {
      width += font.charWidth(buffer.charAt(i));
      if ((width >= maxWidth) || (buffer.charAt(i) == '\n'))
      {
        result.addElement(new String(buffer.toString().substring(start, i)));
        start = i;
        if (buffer.charAt(i) == '\n')
          start++;
        // The width of the character at the cut is not added to the running width of the new line.
        width = 0;
      }
    }

    String[] arr = new String[result.size()];
    for (int i = 0; i < arr.length; i++)
      arr[i] = ((String)result.elementAt(i));
    return arr;
  }

  /**
   * Sets up a game for playerName. It loads the item and skill tables and resets the player, bag,
   * equipment and skill levels. It runs "/var.s" through runStartup to define the script
   * variables. It then either reads the save from "ROLE"+name (when load is true) or queues
   * "/start.s". The read order below must match saveGame field for field.
   */
  private void initGame(boolean load)
  {
    // Effect image 4 is loaded here rather than in the constructor.
    Effect.effectImages[4] = loadCachedImages(imageLoader, "/m6.png", Effect.effectFrameWidths[4], Effect.effectFrameHeights[4], true, false);
    startLoading("");
    GameScreen.fighterData = assetLoader.readBytes("/x.spr");
    // The player is on side 1. canMoveSprite and resolveAttack treat any other side as non-player.
    GameScreen.player = new Fighter(0, 0);
    GameScreen.player.side = 1;
    this.expNeeded = calcExpNeeded();
    GameScreen.armData = assetLoader.readBytes("/arm.g");
    // the first two bytes of each table hold its entry count
    int entryCount = GameScreen.armData[0] << 8 | GameScreen.armData[1] & 0xFF;
    this.itemNames = new String[entryCount];
    this.armInfos = new String[entryCount];
    // Fills one name and one description per record.
    parseIniPairs("/arm.ini", this.itemNames, this.armInfos);

    GameScreen.armor1Data = assetLoader.readBytes("/arm1.g");
    int armor1Count = GameScreen.armor1Data[0] << 8 | GameScreen.armor1Data[1] & 0xFF;
    this.armor1Names = new String[armor1Count];
    this.armor1Info = new String[armor1Count];
    parseIniPairs("/arm1.ini", this.armor1Names, this.armor1Info);

    GameScreen.skillData = assetLoader.readBytes("/sk.g");
    // From here on entryCount holds the skill count, which sizes levels below.
    entryCount = GameScreen.skillData[0] << 8 | GameScreen.skillData[1] & 0xFF;
    this.skillTitles = new String[entryCount];
    this.skillDescriptions = new String[entryCount];
    parseIniPairs("/sk.ini", this.skillTitles, this.skillDescriptions);
    this.cameraY = 0;
    this.cameraX = 0;
    this.phase = -1;
    this.returnRow = -1;
    this.returnCol = -1;
    levels = new byte[entryCount];
    bagItems = new byte[30];
    bagLevels = new byte[30];
    int index = 0;
    // All 30 bag slots start empty (-1) with quality 0.
    for (index = 29; index >= 0; index--)
    {
      bagItems[index] = -1;
      bagLevels[index] = 0;
    }

    for (index = equipSlotCount - 1; index >= 0; index--)
    {
      equippedIds[index] = -1;
      equippedLevels[index] = 0;
    }

    for (index = entryCount - 1; index >= 0; index--)
    {
      levels[index] = 0;
    }
    // Skills 0 and 2 start learned at level 1, and skill 2 is the first one selected.
    levels[0] = 1;
    levels[2] = 1;
    GameScreen.startSkill = 2;
    // State 13 with a synchronous refresh shows the loading view while the loads below run.
    screenState = 13;
    refresh();
    // var.s must run first, because the save stores only values, and they are matched to the
    // variables by position.
    runStartup();

    if (load)
      try
      {
        RecordStore store = null;
        // Opening with create set to true makes an empty store for a new name. An empty store sets
        // scriptState to 3 and returns at once, so the start script is not run for this character.
        if ((store = RecordStore.openRecordStore("ROLE" + this.playerName, true)).getNumRecords() <= 0)
        {
          scriptState = 3;
          store.closeRecordStore();
          return;
        }
        // scriptState 5 keeps run from stepping the script while the save is being read.
        scriptState = 5;
        scriptLines.removeAllElements();
        // A single space matches no pack name, so the queued 'M' line below reloads the scene.
        loadedScene = " ";
        startLoading("");
        refresh();
        byte[] datas = store.getRecord(1);
        ByteArrayInputStream bis = new ByteArrayInputStream(datas);
        DataInputStream dis = new DataInputStream(bis);
        short size = dis.readShort();

        // The saved count is trusted, so scriptVariables must already hold at least that many elements
        // before loading.
        Item item = null;
        for (int count = 0; count < size; count++)
        {
          item = (Item)scriptVariables.elementAt(count);
          item.value = dis.readInt();
        }
        this.cameraX = dis.readShort();
        this.cameraY = dis.readShort();

        GameScreen.player.level = dis.readShort();
        GameScreen.player.exp = dis.readInt();
        GameScreen.player.gold = dis.readInt();
        this.expNeeded = dis.readInt();
        GameScreen.player.hp = dis.readInt();
        GameScreen.player.maxHp = dis.readInt();
        GameScreen.player.mana = dis.readInt();
        GameScreen.player.maxMana = dis.readInt();
        GameScreen.player.attack = dis.readInt();
        GameScreen.player.defense = dis.readInt();
        GameScreen.player.x = dis.readShort();
        GameScreen.player.y = dis.readShort();
        GameScreen.player.posX = dis.readShort();
        GameScreen.player.posY = dis.readShort();
        GameScreen.player.direction = dis.readByte();
        GameScreen.player.stamina = dis.readInt();
        GameScreen.player.maxStamina = dis.readInt();
        GameScreen.player.attributePoints = dis.readShort();
        GameScreen.player.skillPoints = dis.readShort();
        GameScreen.player.strength = dis.readShort();
        GameScreen.player.agility = dis.readShort();
        GameScreen.player.vitality = dis.readShort();
        GameScreen.player.energy = dis.readShort();
        GameScreen.player.hitChance = dis.readByte();
        this.phase = dis.readByte();
        GameScreen.startSkill = dis.readByte();

        for (int count2 = 0; count2 < entryCount; count2++)
        {
          levels[count2] = dis.readByte();
        }
        for (int count2 = 0; count2 < 30; count2++)
        {
          bagItems[count2] = dis.readByte();
          bagLevels[count2] = dis.readByte();
        }
        // The HUD potion slots are recomputed as soon as the bag has been read.
        refreshSlots();
        for (int count2 = 0; count2 < equipSlotCount; count2++)
        {
          equippedIds[count2] = dis.readByte();
          equippedLevels[count2] = dis.readByte();
        }
        // Each string is stored as a length byte followed by its bytes.
        byte[] sceneBuf = new byte[dis.readByte()];
        dis.read(sceneBuf);
        this.sceneName = new String(sceneBuf);

        sceneBuf = new byte[dis.readByte()];
        dis.read(sceneBuf);
        String savedName = new String(sceneBuf);

        // Kept because loading the map resets the player; updateState puts these values back when
        // resumingSave is set.
        this.savedCameraX = this.cameraX;
        this.savedCameraY = this.cameraY;
        this.savedPlayerX = GameScreen.player.x;
        this.savedPlayerY = GameScreen.player.y;
        this.savedPosX = GameScreen.player.posX;
        this.savedPosY = GameScreen.player.posY;
        this.savedDirection = GameScreen.player.direction;
        this.returnCol = dis.readShort();
        this.returnRow = dis.readShort();
        this.phase = dis.readByte();
        byte[] buff = new byte[dis.readByte()];
        dis.read(buff);
        this.returnScene = new String(buff);
        buff = new byte[dis.readByte()];
        dis.read(buff);
        this.returnScript = new String(buff);

        // The queued lines load the saved scene pack ('M') and then run the saved map script
        // ('6'), which rebuilds the map.
        scriptPos = 0;
        addLine(new StringBuffer().append("M").append(this.sceneName).toString());
        addLine(new StringBuffer().append('6').append(savedName).toString());
        this.autoBattle = dis.readBoolean();
        this.minimapUnlocked = dis.readBoolean();
        dis.close();
        bis.close();
        store.closeRecordStore();
      }
      catch (Exception ex)
      {
      }

    // A new game runs the opening script from the shared pack.
    if (!load)
    {
      loadScript(imageLoader, "/start.s");
    }
    // Setting 3 lets run start stepping the queued lines.
    this.scriptState = 3;
    GameScreen.player.skill = GameScreen.startSkill;
    this.currentSkillIcon = this.skillIcons[2];
  }

  // the text is a comma-separated list of alternating name/info entries
  private static void parseIniPairs(String file, String[] names, String[] infos)
  {
    String src = GameScreen.assetLoader.readText(file);
    int counter = 0;
    int start = 0;
    int length = src.length();
    // Only text that ends in a comma is stored, so the file must end with a comma and text after
    // the last comma is dropped. For "a,b,c,d," the names get a and c, and the infos get b and d.
    for (int i = 0; i < length; i++)
      if (src.charAt(i) == ',')
      {
        if (counter % 2 == 0)
          names[(counter / 2)] = new String(src.substring(start, i));
        else
          infos[(counter / 2)] = new String(src.substring(start, i));
        counter++;
        start = i + 1;
      }
  }

  // the record layout must stay in step with the reading order in initGame
  private void saveGame()
  {
    // Rewrites the role entry as the name, a space, the level and a suffix. Field 1 is still the
    // name, so later lookups by name keep matching.
    updateRecord(new StringBuffer().append(this.playerName).append(" ").append(GameScreen.player.level).append("\u7EA7").toString(), this.playerName);
    try
    {
      RecordStore store = null;
      Item item = null;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      // Only the count and the values are written, in vector order, so initGame maps them back by
      // position.
      dos.writeShort(scriptVariables.size());
      int count = 0;
      int size = scriptVariables.size();
      for (count = 0; count < size; count++)
      {
        item = (Item)scriptVariables.elementAt(count);
        dos.writeInt(item.value);
      }

      dos.writeShort(this.cameraX);
      dos.writeShort(this.cameraY);

      dos.writeShort(GameScreen.player.level);
      dos.writeInt(GameScreen.player.exp);
      dos.writeInt(GameScreen.player.gold);
      dos.writeInt(this.expNeeded);
      dos.writeInt(GameScreen.player.hp);
      dos.writeInt(GameScreen.player.maxHp);
      dos.writeInt(GameScreen.player.mana);
      dos.writeInt(GameScreen.player.maxMana);
      dos.writeInt(GameScreen.player.attack);
      dos.writeInt(GameScreen.player.defense);
      dos.writeShort(GameScreen.player.x);
      dos.writeShort(GameScreen.player.y);
      dos.writeShort(GameScreen.player.posX);
      dos.writeShort(GameScreen.player.posY);
      dos.writeByte(GameScreen.player.direction);
      dos.writeInt(GameScreen.player.stamina);
      dos.writeInt(GameScreen.player.maxStamina);
      dos.writeShort(GameScreen.player.attributePoints);
      dos.writeShort(GameScreen.player.skillPoints);
      dos.writeShort(GameScreen.player.strength);
      dos.writeShort(GameScreen.player.agility);
      dos.writeShort(GameScreen.player.vitality);
      dos.writeShort(GameScreen.player.energy);
      dos.writeByte(GameScreen.player.hitChance);
      dos.writeByte(this.phase);
      dos.writeByte(GameScreen.startSkill);
      int levelCount = levels.length;
      for (int index = 0; index < levelCount; index++)
      {
        dos.writeByte(levels[index]);
      }

      for (count = 0; count < 30; count++)
      {
        dos.writeByte(bagItems[count]);
        dos.writeByte(bagLevels[count]);
      }

      for (count = 0; count < equipSlotCount; count++)
      {
        dos.writeByte(equippedIds[count]);
        dos.writeByte(equippedLevels[count]);
      }

      // Each string is written as its default-encoding byte length in one byte, followed by the
      // bytes, as initGame expects.
      dos.writeByte(sceneName.getBytes().length);
      dos.write(this.sceneName.getBytes());
      dos.writeByte(mapScript.getBytes().length);
      dos.write(this.mapScript.getBytes());

      dos.writeShort(this.returnCol);
      dos.writeShort(this.returnRow);
      dos.writeByte(this.phase);
      dos.writeByte(this.returnScene.getBytes().length);
      dos.write(this.returnScene.getBytes());
      dos.writeByte(this.returnScript.getBytes().length);
      dos.write(this.returnScript.getBytes());

      dos.writeBoolean(this.autoBattle);
      dos.writeBoolean(this.minimapUnlocked);
      // Record 1 is replaced when it exists; otherwise the data is added as the first record.
      store = RecordStore.openRecordStore("ROLE" + this.playerName, true);
      if (store.getNumRecords() > 0)
        store.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
      else
        store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
      store.closeRecordStore();
      dos.close();
      bos.close();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Empties the image cache and activeSprites together; loadMap adds the player back afterwards.
   */
  private static void clearImageCache()
  {
    activeSprites.removeAllElements();
    cachedNames = null;
    cachedImages = null;
    System.gc();
    cachedNames = new String[imageCacheSize];
    cachedImages = new Image[imageCacheSize][1];
    imageCacheCount = 0;
  }

  /**
   * Returns the frames of name from the cache, loading and splitting them on first use. A cache
   * hit returns the stored frames whatever sizes and flags are passed. With rotate set, n frames
   * become 4n, and block k holds transform 0, 6, 3 or 5. With three frames, the copies of frame 1
   * sit at 4, 7 and 10. With mirror alone, n frames become 2n, and rotate wins when both flags are
   * set.
   */
  public final Image[] loadCachedImages(ResourceLoader loader, String name, int frameWidth, int frameHeight, boolean rotate, boolean mirror)
  {
    int i = -1;
    for (int j = 0; j < imageCacheCount; j++)
    {
      // Names must match exactly under compareTo.
      if (name.compareTo(cachedNames[j]) != 0)
        continue;
      i = j;
      break;
    }
    if (i == -1)
    {
      cachedNames[imageCacheCount] = name;
      cachedImages[imageCacheCount] = splitFrames(loader.loadImage(name), frameWidth, frameHeight);
      int j;
      Image[] newImgs;
      if (rotate)
      {
        // append copies rotated by 90, 180 and 270 degrees
        j = cachedImages[imageCacheCount].length;
        newImgs = new Image[j * 4];
        for (int q = 0; q < j; q++)
        {
          newImgs[q] = cachedImages[imageCacheCount][q];
          newImgs[(q + j)] = Image.createImage(newImgs[q], 0, 0, frameWidth, frameHeight, 6);
          newImgs[(q + j * 2)] = Image.createImage(newImgs[q], 0, 0, frameWidth, frameHeight, 3);
          newImgs[(q + j * 3)] = Image.createImage(newImgs[q], 0, 0, frameWidth, frameHeight, 5);
        }

        cachedImages[imageCacheCount] = newImgs;
      }
      else if (mirror)
      {
        // append horizontally mirrored copies
        j = cachedImages[imageCacheCount].length;

        newImgs = new Image[j * 2];
        for (int q = 0; q < j; q++)
        {
          newImgs[q] = cachedImages[imageCacheCount][q];
          newImgs[(j + q)] = Image.createImage(newImgs[q], 0, 0, frameWidth, frameHeight, 2);
        }

        cachedImages[imageCacheCount] = newImgs;
      }
      imageCacheCount = (byte)(imageCacheCount + 1);
      return cachedImages[(imageCacheCount - 1)];
    }

    return cachedImages[i];
  }

  /**
   * Opens the store with create set, so asking about a missing store creates an empty one. Returns
   * true only when the store holds at least one record, and false when it is empty or any
   * exception occurs.
   */
  private static boolean recordStoreExists(String name)
  {
    RecordStore store = null;
    try
    {
      if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0)
      {
        store.closeRecordStore();
        return true;
      }
      store.closeRecordStore();
      return false;
    }
    catch (Exception ex)
    {
    }
    return false;
  }

  /**
   * The next threshold is scaled from the current expNeeded and level, so this must run
   * before level is incremented. For example, at level 3 with expNeeded 1000 the result is
   * 1000*200/105 = 1904. Levels 0 to 2 use fixed values.
   */
  private int calcExpNeeded()
  {
    if (GameScreen.player.level == 0)
      return 100;
    if (GameScreen.player.level == 1)
      return 400;
    if (GameScreen.player.level == 2)
      return 1000;
    // Each range scales the previous threshold. Level 7 uses 162/105, level 11 uses 145/102, level
    // 20 uses 128/105, and from level 30 on the factor is 102/100.
    if ((GameScreen.player.level > 2) && (GameScreen.player.level < 7))
      return this.expNeeded * (200 - (GameScreen.player.level - 3) * 10) / 105;
    if ((GameScreen.player.level >= 7) && (GameScreen.player.level <= 10))
      return this.expNeeded * (170 - (GameScreen.player.level - 6) * 8) / 105;
    if ((GameScreen.player.level >= 11) && (GameScreen.player.level < 20))
      return this.expNeeded * (150 - (GameScreen.player.level - 10) * 5) / 102;
    if ((GameScreen.player.level >= 20) && (GameScreen.player.level < 30))
      return this.expNeeded * (130 - (GameScreen.player.level - 19) * 2) / 105;
    return this.expNeeded * 102 / 100;
  }

  /**
   * Called by dropRewards once exp reaches calcExpNeeded, and by script command ']'. It ends by
   * saving the game.
   */
  private void levelUp()
  {
    // The threshold is computed from the old level because level is only incremented further
    // down.
    this.expNeeded = calcExpNeeded();
    GameScreen.player.exp = 0;

    // For example, maxHp 200 becomes 206 and hp is refilled to it. Mana and stamina are reset to
    // the scaled maxMana and maxStamina.
    GameScreen.player.maxHp = (GameScreen.player.maxHp * 103 / 100);
    GameScreen.player.hp = GameScreen.player.maxHp;
    GameScreen.player.maxMana = (GameScreen.player.maxMana * 110 / 100);
    GameScreen.player.mana = GameScreen.player.maxMana;
    GameScreen.player.maxStamina = (GameScreen.player.maxStamina * 105 / 100);
    GameScreen.player.stamina = GameScreen.player.maxStamina;
    // Each level grants five attribute points and one skill point.
    GameScreen.player.attributePoints += 5;
    GameScreen.player.skillPoints += 1;
    GameScreen.player.level += 1;
    if (GameScreen.player.hitChance > 100)
      GameScreen.player.hitChance = 100;
    saveGame();
  }

  /**
   * Switches the scene pack, showing the loading state meanwhile. Any script loaded through
   * assetLoader after this call comes from the new pack.
   */
  private void loadScene(String script)
  {
    screenState = 13;
    this.requestedScene = script;
    // Reloading the same script only resets the state and requestedScene. Otherwise the old loader
    // is dropped and memory reclaimed before the new one is created.
    if (this.loadedScene.compareTo(script) == 0)
      return;
    clearCellCache();
    clearImageCache();
    assetLoader = null;
    System.gc();
    this.sceneName = script;
    this.loadedScene = script;
    assetLoader = new ResourceLoader(script, true);
  }

  /**
   * First tile column in view. cameraX is zero or negative, so its absolute value is the scrolled
   * distance: cameraX -40 with 16-pixel tiles gives 2. It returns 0 before a map has set
   * tileWidth.
   */
  private int getTileRatioX()
  {
    if (this.tileWidth <= 0)
      return 0;
    return Math.abs(this.cameraX) / this.tileWidth;
  }

  private int getTileRatioY()
  {
    if (this.tileHeight <= 0)
      return 0;
    return Math.abs(this.cameraY) / this.tileHeight;
  }

  /**
   * Columns to draw: one more than fit on screen, unless the map's right edge lines up exactly
   * with the screen's. With a 20-column map of 16-pixel tiles on a 240-pixel screen scrolled to
   * -80, the map ends at 240, so 15 columns are enough. Otherwise 16 columns cover the partly
   * shown one.
   */
  private int getVisibleCols()
  {
    if (this.mapCols * this.tileWidth + this.cameraX == this.screenWidth)
      return this.screenCols;
    return this.screenCols + 1;
  }

  private int getVisibleRows()
  {
    if (this.mapRows * this.tileHeight + this.cameraY == this.screenHeight)
      return this.screenRows;
    return this.screenRows + 1;
  }

    /**
     * A negative layer byte marks a blocking cell. The absolute value is the tile number, whether
     * or not the cell blocks. Cells are addressed row by row.
     */
    private byte tileAt(int col, int row, int layer) {
        return (byte) Math.abs(readLayerByte(mapCols * row + col, layer));
    }

    // the map data starts with a 4-byte header, followed by two layer bytes per cell
    private byte readLayerByte(int cell, int layer) {
        return mapData[cell * 2 + layer + 4];
    }

    /**
     * mapReadPos is the read cursor into mapData while a map loads. Each call returns the byte
     * under it and moves it on by one.
     */
    private byte readNextByte() {
        byte b = mapData[mapReadPos];
        mapReadPos++;
        return b;
    }

    /**
     * Builds a map named by the script. It resets the camera and sprites, reads the header, skips
     * the cell bytes, and reads the trigger list and the empty-tile value. It then loads the tile
     * frames and sizes the scroll buffers. scriptState is 4 while it runs and 3 when it is done.
     */
    private boolean loadMap(String name, String cellSet) {
        scriptState = 4;
        cameraY = 0;
        cameraX = 0;
        needsInit = true;
        mapScript = scriptName;
        if (floorMenu != null) {
            floorMenu = null;
        }
        triggerScripts = null;
        // clearImageCache also empties activeSprites, so the player is added back first and stays
        // at index 0.
        clearImageCache();
        lastSpriteId = 0;
        activeSprites.addElement(player);
        player.reset();
        // Baseline for spawnSprite's level-gap scaling.
        levelAtMapLoad = player.level;
        // The read position must be back at 0 before the header reads below.
        mapReadPos = 0;
        mapData = assetLoader.readBytes(name);
        // The header bytes are signed, so each dimension is at most 127.
        mapCols = readNextByte();
        mapRows = readNextByte();
        tileWidth = readNextByte();
        tileHeight = readNextByte();
        // Cell bytes are skipped here, not copied; tiles are later read straight from mapData
        // through readLayerByte. Example: a 20x15 map skips 600 bytes.
        mapReadPos += mapCols * mapRows * cellLayers;
        // The trigger count comes first. Each trigger then holds a big-endian two-byte cell index,
        // a name length byte and the name bytes.
        byte optionCount = readNextByte();
        triggerScripts = new String[optionCount];
        triggerCells = new int[optionCount];
        for (int i = 0; i < optionCount; i++) {
            int optionValue = readNextByte() << 8 | readNextByte() & 0xff;
            byte nameLength = readNextByte();
            triggerCells[i] = optionValue;
            String optionName = new String(mapData, mapReadPos, nameLength);
            mapReadPos += nameLength;
            triggerScripts[i] = optionName;
        }
        emptyTile = readNextByte();
        loadCells(cellSet);
        // On a 240x320 screen with 16-pixel tiles, 15 by 20 tiles fit, and the buffers are one
        // tile larger: 256 by 336 pixels.
        screenCols = screenWidth / tileWidth;
        screenRows = screenHeight / tileHeight;
        mapBuffer = Image.createImage((screenCols + 1) * tileWidth, (screenRows + 1) * tileHeight);
        bandBuffer = Image.createImage((screenCols + 1) * tileWidth, tileHeight);
        scriptState = 3;
        return true;
    }

    private void clearCellCache() {
        effects.removeAllElements();
        cellImages = null;
        System.gc();
    }

    /**
     * Frames are cut at the map's tile size, so loadMap must read the header before this call.
     */
    private void loadCells(String cellSet) {
        clearCellCache();
        cellImages = splitFrames(assetLoader.loadImage(cellSet), tileWidth, tileHeight);
        System.gc();
    }

    /**
     * Returns the first trigger on targetIndex that has a script, or -1.
     */
    private int findBlockIndex(int targetIndex) {
        int size = triggerCells.length;
        for (int i = 0; i < size; i++) {
            if (targetIndex == triggerCells[i] && triggerScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for key codes -6, -5 and KEY_NUM5.
     */
    public static boolean isSelectKey(int keyCode) {
        return keyCode == -6 || keyCode == KEY_NUM5 || keyCode == -5;
    }

    /**
     * Runs the player's main action when the player is idle (actionState 0). Outside the combat
     * area, a sprite that blocks the player is talked to. Otherwise the selected skill is checked
     * and started with startAction(3, column 9).
     */
    private void performAction() {
        if (player.actionState == 0) {
            // canMoveSprite is also called for its side effects, refreshing blocked, lastTile and
            // focusId. Only a block by a sprite, not by a tile, leads to talking.
            if (!canMoveSprite(player) && !combatArea && !blocked) {
                Fighter sprite;
                if ((sprite = findSprite(focusId)) != null && lastTile >= 0 && lastTile < mapCols * mapRows) {
                    if (sprite.talkScript != null) {
                        loadScript(assetLoader, sprite.talkScript);
                    }
                    // Talking sets scriptState 3 even when the sprite has no talk script.
                    scriptState = 3;
                    return;
                }
            }
            // Outside the combat area, a skill whose column 1 is nonzero is refused.
            if (!combatArea && readSkillValue(player.skill, 1) != 0) {
                player.showMessage("这边不行", 500);
                return;
            }
            // A negative skill skips the skill entirely.
            if (player.skill >= 0) {
                // A skill whose column 8 is 1 heals by getSkillPower when mana is at least column
                // 5.
                if (readSkillValue(player.skill, 8) == 1 && player.mana >= readSkillValue(player.skill, 5)) {
                    restoreHealth(getSkillPower(player.skill));
                }
                if (player.skill == 0 && player.hp >= player.maxHp) {
                    player.showMessage("生命值已满", 500);
                    return;
                }
                player.startAction((byte) 3, readSkillValue(player.skill, 9));
            }
        }
    }

    /**
     * Applies the item's bonus before the slot is cleared, because applyItemBonus reads
     * bagLevels[i] for the quality. Then it empties the slot and its icon.
     */
    private void useBagItem(int i) {
        applyItemBonus(bagItems[i], 1, i);
        bagItems[i] = -1;
        if (bagMenu != null) {
            bagMenu.images[i] = null;
        }
        bagLevels[i] = 0;
    }

    /**
     * Builds gameMenu from a copy of gameMenuItems, centres it vertically and enters state 18.
     */
    private void openGameMenu() {
        int length;
        String[] menuLabels = new String[length = gameMenuItems.length];
        for (int i = 0; i < length; i++) {
            menuLabels[i] = gameMenuItems[i];
        }
        gameMenu = new ImageGrid(null, menuLabels, 22, 12, length, 1, 133);
        gameMenu.centerY();
        gameMenu.activate();
        gameMenu.setVisible(true);
        screenState = 18;
    }

    /**
     * Handles keys for the current screenState. Most menu states forward the key to their grid
     * with handleKey and treat -7 and -11 as back, nulling the grid and restoring the parent
     * state. Selections reach the game through onMenuSelect.
     */
    public final void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        switch (screenState) {
            case 11:
                switch (keyCode) {
                    // Opens the four-cell tab bar built from "/i.png" and enters state 16.
                    case -7: {
                        returnToTabBar = true;
                        Image[] tabIcons = splitFrames(imageLoader.loadImage("/i.png"), 16, 16);
                        tabBar = new ImageGrid(tabIcons, (screenWidth - 90) / 2, screenHeight - 75, 1, 4);
                        tabBar.reset();
                        tabBar.itemHeight = 17;
                        tabBar.itemWidth = 17;
                        tabBar.tooltips = categoryLabels;
                        tabBar.activate();
                        screenState = 16;
                        break;
                    }
                    case -6:
                        openGameMenu();
                        break;
                    case -5:
                        performAction();
                        break;
                    // Arrow codes -1 to -4 only set flags; updateInput does the moving.
                    case -4:
                        keyRight = true;
                        break;
                    case -3:
                        keyLeft = true;
                        break;
                    case -2:
                        keyDown = true;
                        break;
                    case -1:
                        keyUp = true;
                        break;
                    // '#' and '*' use the mana and the hp potion, each only when findBagSlot
                    // returns a non-negative index.
                    case KEY_POUND:
                        if (findBagSlot(2, 3) > -1) {
                            useBagItem(mpItemSlot);
                            refreshSlots();
                        }
                        break;
                    case KEY_STAR:
                        if (findBagSlot(0, 1) > -1) {
                            useBagItem(hpItemSlot);
                            refreshSlots();
                        }
                        break;
                    // Only toggles the flag; paint checks minimapUnlocked before drawing.
                    case KEY_NUM0:
                        minimapShown = !minimapShown;
                        break;
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8: {
                        // Keys '1' to '8' pick skills 0..7; for example, '3'
                        // selects skill 2. A skill is used only when its level is above 0.
                        int skill = keyCode - KEY_NUM1;
                        if (levels[skill] > 0) {
                            player.skill = skill;
                            currentSkillIcon = skillIcons[player.skill];
                            hudTextTimer = 0;
                            performAction();
                        } else if (levels[skill] <= 0) {
                            player.showMessage(skillNames[skill] + "未习得!", 500);
                        } else {
                            player.showMessage("魔法不足", 500);
                        }
                        break;
                    }
                    case KEY_NUM9:
                        // onMenuSelect(tabBar, 0, 1) takes the tabBar branch with index 1, which
                        // opens the bag screen and leaves selectedIndex at 0. createItemPanel(2)
                        // then sets selectedIndex to 2, which the panel-2 buy path depends on.
                        tabBar = new ImageGrid(null, null, 1, 1, 1, 1, 0);
                        tabBar.focusIndex = 1;
                        // With shopOpen set, screenState 24 sends keys to buyPanel instead of
                        // equipMenu.
                        shopOpen = true;
                        onMenuSelect(tabBar, 0, 1);
                        buyPanel = createItemPanel(2);
                        break;
                    default:
                        break;
                }
                return;
            // Any key resumes play from state 12.
            case 12:
                scriptState = 3;
                screenState = 11;
                return;
            case 14:
                // Only these four keys close the dialog; any other key is ignored.
                if (keyCode != -5 && keyCode != -6 && keyCode != -7 && keyCode != -11) {
                    return;
                }
                closeDialog();
                return;
            // The scrollIndex given to showLongText decides what a key does on the text screen.
            case 15:
                switch (scrollIndex) {
                    case 1: {
                        int length;
                        String[] reviveList = new String[length = reviveOptions.length];
                        for (int i = 0; i < length; i++) {
                            reviveList[i] = reviveOptions[i];
                        }
                        reviveMenu = new ImageGrid(null, reviveList, 22, 12, length, 1, 76);
                        reviveMenu.centerY();
                        reviveMenu.centerX();
                        reviveMenu.activate();
                        reviveMenu.setVisible(true);
                        screenState = 108;
                        return;
                    }
                    case 5:
                        // Only select keys try the code. -7 opens the game menu, and other keys do
                        // nothing.
                        if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
                            if (keyCode == -7) {
                                openGameMenu();
                            }
                            return;
                        }
                        // On success, play resumes and the display is set back to
                        // MainMidlet.screen.
                        if (SmsGateway.sendCode(0)) {
                            screenState = 11;
                            MainMidlet.display.setCurrent(MainMidlet.screen);
                            refresh();
                        } else {
                            openGameMenu();
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 16:
                tabBar.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    tabBar = null;
                    screenState = 11;
                }
                // '0' opens the score screen with the experience, level and gold to upload
                if (keyCode == KEY_NUM0) {
                    counters[0] = player.exp;
                    counters[1] = player.level;
                    counters[2] = player.gold;
                    screenState = 40;
                }
                return;
            case 17:
                // With visibleRows 7 the stats panel shows alone. With 3 it shows fewer stat rows
                // and attributePanel below, and only then do up, down and select reach the
                // attribute list. -6 switches between the two layouts.
                if (statsPanel.visibleRows == 3) {
                    if (keyCode == -1 || keyCode == -2) {
                        attributePanel.handleKey(keyCode);
                    }
                    if (keyCode == -4 || keyCode == KEY_NUM5 || keyCode == -5) {
                        onMenuSelect(attributePanel, 0, attributePanel.getSelectedIndex());
                    }
                }
                if (keyCode == -6) {
                    if (statsPanel.visibleRows == 7) {
                        statsPanel.visibleRows = 3;
                        statsPanel.scrollRow = 7;
                        attributePanel.activate();
                        return;
                    }
                    statsPanel.visibleRows = 7;
                    statsPanel.scrollRow = 0;
                    statsPanel.activate();
                    return;
                }
                if (keyCode == -7 || keyCode == -11) {
                    statsPanel = null;
                    attributePanel = null;
                    screenState = 16;
                    tabBar.activate();
                }
                return;
            case 18:
                gameMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    gameMenu = null;
                    screenState = 11;
                }
                return;
            // An open actionMenu takes every key. Backing out returns focus to the grid that
            // opened the menu, found from its label set.
            case 24:
                if (actionMenu != null) {
                    actionMenu.handleKey(keyCode);
                    if (keyCode == -7 || keyCode == -11) {
                        if (actionMenu.labels.equals(itemActionLabels)) {
                            bagMenu.activate();
                        } else if (actionMenu.labels.equals(equipActions)) {
                            equipMenu.activate();
                        } else if (actionMenu.labels.equals(buyOptions)) {
                            buyPanel.activate();
                        } else if (actionMenu.labels.equals(sellOptions)) {
                            bagMenu.activate();
                        }
                        actionMenu = null;
                    }
                    return;
                }
                if (!shopOpen) {
                    // Without a shop, the right key moves focus to the bag. The same key then also
                    // reaches equipMenu.handleKey and, because bagMenu is now active,
                    // bagMenu.handleKey below.
                    if (equipMenu.isActive()) {
                        if (keyCode == -4) {
                            bagMenu.activate();
                        }
                        equipMenu.handleKey(keyCode);
                    }
                } else if (buyPanel.isActive()) {
                    buyPanel.handleKey(keyCode);
                }
                if (bagMenu.isActive()) {
                    if (keyCode == KEY_POUND) {
                        // sort the bag by item id; empty slots (-1) are moved to the end
                        for (int i = 0; i < bagItems.length; i++) {
                            // Empty slots become 127, the largest byte value, so the selection
                            // sort below puts them last. Each slot's level moves with its id.
                            if (bagItems[i] == -1) {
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
                            bagLevels[swapIdx] = bagLevels[i];
                            bagLevels[i] = minLevel;
                            bagItems[swapIdx] = bagItems[i];
                            bagItems[i] = minItem;
                        }
                        for (int i = 0; i < bagItems.length; i++) {
                            if (bagItems[i] == 127) {
                                bagItems[i] = -1;
                            }
                        }
                        // The grids are rebuilt from the sorted arrays. On the panel-2 path,
                        // selectedIndex 2 repeats the key '9' sequence.
                        if (selectedIndex == 2) {
                            tabBar = new ImageGrid(null, null, 1, 1, 1, 1, 0);
                            tabBar.focusIndex = 1;
                            shopOpen = true;
                            onMenuSelect(tabBar, 0, 1);
                            buyPanel = createItemPanel(2);
                        } else {
                            bagMenu = createItemPanel(0);
                        }
                        refreshSlots();
                    }
                    bagMenu.handleKey(keyCode);
                }
                if (keyCode == -7 || keyCode == -11) {
                    // Closing drops the panel images and grids before collecting. It then returns
                    // to play or to the tab bar, depending on returnToTabBar.
                    background = null;
                    rankHeaderImage = null;
                    goldIcon = null;
                    bagMenu = null;
                    equipMenu = null;
                    buyPanel = null;
                    shopOpen = false;
                    if (gameMenu != null) {
                        gameMenu = null;
                    }
                    System.gc();
                    if (tabBar != null && !returnToTabBar) {
                        screenState = 11;
                        tabBar = null;
                        return;
                    }
                    if (tabBar != null && returnToTabBar) {
                        screenState = 16;
                        tabBar.activate();
                        return;
                    }
                }
                return;
            case 28:
                if (skillInfoMenu != null) {
                    // An upgrade needs a select key, a spare point in skillPoints, and the info panel
                    // showing the first upgrade message. The labels compare by content here.
                    if (isSelectKey(keyCode) && player.skillPoints > 0
                            && skillInfoMenu.labels[0].compareTo(upgradeMessages[0]) == 0) {
                        player.skillPoints--;
                        // A level of -1 is raised twice, ending at 1 like a level of 0.
                        if (levels[skillMenu.getSelectedIndex()] == -1) {
                            levels[skillMenu.getSelectedIndex()]++;
                        }
                        levels[skillMenu.getSelectedIndex()]++;
                        showSkillInfo();
                    }
                    if (keyCode == -7 || keyCode == -11) {
                        skillInfoMenu = null;
                        // The focus index is saved because initSkillPanel rebuilds skillMenu.
                        int focusIndex = skillMenu.getSelectedIndex();
                        initSkillPanel();
                        skillMenu.focusIndex = focusIndex;
                        skillMenu.activate();
                    }
                    return;
                }
                skillMenu.handleKey(keyCode);
                int position = 0;
                // A selection not found in skillOrder leaves position at 0, so focus snaps back to
                // skillOrder[0].
                for (int i = 0; i < skillOrder.length; i++) {
                    if (skillOrder[i] == skillMenu.getSelectedIndex()) {
                        position = i;
                    }
                }
                if ((keyCode == -3 || keyCode == KEY_NUM4) && position > 0) {
                    position--;
                }
                if ((keyCode == -4 || keyCode == KEY_NUM6) && position < skillOrder.length - 1) {
                    position++;
                }
                // This overrides whatever focus skillMenu.handleKey set above.
                skillMenu.focusIndex = skillOrder[position];
                if (keyCode == -7 || keyCode == -11) {
                    skillMenu = null;
                    skillPanelImage = null;
                    lockedSkillImage = null;
                    System.gc();
                    screenState = 16;
                    tabBar.activate();
                }
                return;
            // Backing out of the role list returns to the main menu.
            case 38:
                characterMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    characterMenu = null;
                    screenState = 104;
                }
                return;
            case 39:
                // Closing the help image returns to whichever parent still exists, checked in the
                // order gameMenu, tabBar, helpListMenu. With none of them, the image is the
                // start-up help from updateState, so closing it also turns the help option off and
                // saves that.
                if (gameMenu != null) {
                    if (keyCode == -7 || keyCode == -11) {
                        helpImage = null;
                        screenState = 18;
                        gameMenu.activate();
                    }
                } else if (tabBar != null) {
                    if (keyCode == -7 || keyCode == -11) {
                        helpImage = null;
                        screenState = 16;
                        tabBar.activate();
                    }
                } else if (helpListMenu != null) {
                    if (keyCode == -7 || keyCode == -11) {
                        helpImage = null;
                        screenState = 41;
                        helpListMenu.activate();
                    }
                } else if (keyCode == -7 || keyCode == -11) {
                    optionFlags[2] = 0;
                    saveSettings();
                    if (helpImage != null) {
                        helpImage = null;
                    }
                    screenState = 11;
                }
                return;
            case 40:
                // A select key starts the ranking download and waits in state 45.
                if (keyCode == -6 || keyCode == -5) {
                    screenState = 45;
                    scoreDownload.startDownload();
                }
                if (keyCode == -7 || keyCode == -11) {
                    buttonImages = null;
                    screenState = 16;
                    tabBar.activate();
                }
                repaint();
                return;
            case 41:
                helpListMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    helpListMenu = null;
                    System.gc();
                    screenState = 104;
                }
                return;
            case 42:
                if (keyCode == -7 || keyCode == -11) {
                    screenState = 11;
                }
                return;
            case 43:
                floorMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    floorMenu = null;
                    System.gc();
                    screenState = 11;
                }
                return;
            case 44:
                rankingMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    rankingMenu = null;
                    screenState = 16;
                    tabBar.activate();
                }
                return;
            // States 46 and 47 return to the score screen.
            case 46:
                if (keyCode == -7 || keyCode == -6 || keyCode == -11) {
                    screenState = 40;
                }
                return;
            case 47:
                if (keyCode == -7 || keyCode == -11) {
                    screenState = 40;
                }
                return;
            case 48:
                // Settings opened from the main menu (48) and from the game menu (49) differ only
                // in where back returns.
                settingsMenu.handleKey(keyCode);
                if ((keyCode == -7 || keyCode == -11) && settingsMenu != null) {
                    settingsMenu = null;
                    System.gc();
                    screenState = 104;
                    mainMenu.activate();
                }
                return;
            case 49:
                settingsMenu.handleKey(keyCode);
                if ((keyCode == -7 || keyCode == -11) && settingsMenu != null) {
                    settingsMenu = null;
                    System.gc();
                    screenState = 18;
                    gameMenu.activate();
                }
                return;
            case 50:
                entryMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    entryMenu = null;
                    screenState = 38;
                    characterMenu.activate();
                }
                return;
            case 51:
                // Leaving the ranking page drops its images.
                if (keyCode == -7 || keyCode == -11) {
                    rankTitleImage = null;
                    scoreLineImage = null;
                    headImage = null;
                    digitImage = null;
                    screenState = 44;
                    rankingMenu.activate();
                }
                return;
            case 52:
                // The pause screen set by hideNotify leaves only on -7.
                if (keyCode == -7) {
                    screenState = 11;
                }
                return;
            case 55:
                shopMenu.handleKey(keyCode);
                if ((keyCode == -7 || keyCode == -11) && shopMenu != null) {
                    shopMenu = null;
                    System.gc();
                    screenState = 18;
                    gameMenu.activate();
                }
                return;
            case 101: {
                // Any key in screenState 101 builds the main menu and moves to 104.
                String[] menuItems = new String[mainMenuItems.length];
                for (int i = 0; i < mainMenuItems.length; i++) {
                    menuItems[i] = mainMenuItems[i];
                }
                mainMenu = new ImageGrid(null, menuItems, 23, 131, mainMenuItems.length, 1, 60);
                mainMenu.labelAlign = 1;
                screenState = 104;
                return;
            }
            case 102:
                // Keys reach the help text only while animTick is 0 or 2.
                if (animTick == 2 || animTick == 0) {
                    helpTextView.handleKey(keyCode);
                    if (keyCode == -7 || keyCode == -11) {
                        helpTextView = null;
                        screenState = 41;
                    }
                }
                repaint();
                serviceRepaints();
                break;
            case 104:
                mainMenu.handleKey(keyCode);
                // mainMenuIndex holds the selected main-menu entry, read below when a select key
                // arrives.
                mainMenuIndex = mainMenu.getSelectedIndex();
                switch (keyCode) {
                    case -11:
                    case -7:
                        screenState = 101;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (mainMenuIndex) {
                            case 0:
                                loadCharacterNames();
                                screenState = 38;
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
                                screenState = 41;
                                break;
                            }
                            case 2: {
                                int length;
                                String[] optionItems = new String[length = settingNames.length];
                                for (int i = 0; i < length; i++) {
                                    optionItems[i] = settingNames[i];
                                }
                                settingsMenu = new ImageGrid(null, optionItems, 22, 100, length, 1, 143);
                                refreshSettingLabels();
                                settingsMenu.centerX();
                                settingsMenu.activate();
                                settingsMenu.setVisible(true);
                                screenState = 48;
                                break;
                            }
                            case 3:
                                // Opens websiteUrl and leaves the state unchanged.
                                MainMidlet.instance.launchUrl(websiteUrl);
                                return;
                            case 4:
                                // screenState is set to -1 before exiting, and the check below skips
                                // refresh for that value.
                                screenState = -1;
                                if (soundPlayer != null) {
                                    soundPlayer.halt();
                                }
                                MainMidlet.shutdown();
                                return;
                            default:
                                break;
                        }
                        if (screenState != -1) {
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
                // Keys are only forwarded here; this state has no back key.
                reviveMenu.handleKey(keyCode);
                return;
            default:
                break;
        }
    }

    /**
     * Builds characterMenu from "RLS". Entry 0 is the new-role item, followed by the saved role
     * entries.
     */
    private void loadCharacterNames() {
        String[] names = new String[]{"新建角色"};
        RecordStore store = null;
        try {
            // The store is created if missing. Record ids are read as 1..n, each record starting
            // with a UTF name. Any exception closes the store, and names not read yet stay null.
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
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        // list saved characters newest first, keeping "new character" at the top
        int last = names.length - 1;
        // Reverses entries 1 to last in place, so [new, a, b, c] becomes [new, c, b, a]. With four
        // saved entries, pairs 1–4 and 2–3 swap.
        for (int j = 1; j <= last / 2; j++) {
            String swap = names[j];
            names[j] = names[last - j + 1];
            names[last - j + 1] = swap;
        }
        int visibleRows;
        // At most five rows are shown at once.
        if ((visibleRows = names.length) > 5) {
            visibleRows = 5;
        }
        characterMenu = new ImageGrid("选择角色", names, 0, 0, visibleRows, 1, screenWidth - 40);
        characterMenu.labelAlign = 1;
        characterMenu.centerY();
        characterMenu.activate();
    }

    /**
     * Any key release clears every movement flag, so releasing one key stops movement even while
     * another is held.
     */
    protected final void keyReleased(int keyCode) {
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        keySoft = false;
    }

    /**
     * Scales baseValue by percent plus a random offset. nextInt() % maxDiff lies between -(maxDiff
     * - 1) and maxDiff - 1, so percent 60 with maxDiff 30 gives 31 to 89 percent. With baseValue
     * 50 the result is 15 to 44. Math.abs turns a negative result positive.
     */
    private static int randomVariance(int baseValue, int percent, int maxDiff) {
        return Math.abs(baseValue * (percent + random.nextInt() % maxDiff) / 100);
    }
	/**
	 * Resolves contact between attacker and the focused sprite. A copy of attacker takes a probe
	 * step of twice its moveStep, and nothing happens unless that probe is blocked and focusId
	 * names a sprite. A probe on side 1 damages the target, and any other side damages the player.
	 */
	public final void resolveAttack(Fighter attacker) {
		Fighter probe = new Fighter(attacker);
		probe.moveStep = probe.moveStep * 2;
		// canMoveSprite on the probe also refreshes focusId, blocked and the other move fields.
		if ((!canMoveSprite(probe)) && (this.focusId > 0)) {
			Fighter target = findSprite(this.focusId);
			if ((probe.side == 1) && (this.focusId > 0)) {
				if (target.attack > 0)
					target.showHpBar();
				// Math.abs(nextInt() % 100) + 1 lies in 1..100, so hitChance works as a percent
				// chance: 100 always hits and 0 never does.
				if (Math.abs(this.random.nextInt() % 100) + 1 <= player.hitChance)
					target.hp -= player.attack;
				// A target whose hp falls to 0 or below is finished through dropRewards.
				if (target.hp <= 0) {
					dropRewards(target, this.focusId);
					return;
				}
			} else if (player.hp >= 0 && !this.blocked) {
				int i;
				// Damage is the attacker's attack minus player.defense. When that is not
				// positive, a third of attack is used instead: 30 vs 25 gives 5, and 30 vs 40
				// gives 10.
				if ((i = target.attack - player.defense) <= 0)
					i = target.attack / 3;
				// nextInt() % 2 gives -1, 0 or 1. For evenly spread values 0 comes up half the
				// time, so the hit lands about three times in four. With player.skill 1 only a
				// fifth is taken, so 10 becomes 2.
				if (this.random.nextInt() % 2 != 1) {
					if (player.skill == 1)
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
		// resolveAttack.
		if (player.hp < 0) {
			// scrollIndex 1 makes the next key open reviveMenu.
			showLongText(
					"游戏结束！点击复活人物在原地满血复活，资费"
							+ SmsGateway.price + "。请按任意键。", 1);
			if (this.tabBar != null)
				this.tabBar = null;
			// hp is reset to 20 so the check does not fire again while the revive choice is
			// pending.
			player.hp = 20;
		}
	}

	/**
	 * Rewards the player for a defeated enemy. It then runs the enemy's death script, adds a type
	 * 0 effect at its centre, removes it by spriteIndex and checks for a level-up. Enemies of type
	 * 13 or more draw from epicDrops and types 10 to 12 from rareDrops. Lower types roll for a
	 * potion, a table item or gold.
	 */
	public final void dropRewards(Fighter enemy, int spriteIndex) {
		int j = 0;
		if (enemy.type >= 13) {
			// nextInt() % 100 is signed, from -99 to 99. For evenly spread values, '> 30' passes
			// about 35 percent of the time and '< 40' about 70 percent.
			if (this.random.nextInt() % 100 > 30) {
				byte i = this.epicDrops[Math.abs(this.random.nextInt()
						% this.epicDrops.length)];
				if (this.random.nextInt() % 100 < 40)
					j = 4;
				int slot;
				if ((slot = addItem(i, false)) >= 0)
					this.bagLevels[slot] = (byte) j;
				this.hudTextTimer = 20;
				this.hintText = ("得到:" + this.itemNames[i]);
			}
		} else if (enemy.type >= 10) {
			// For evenly spread values, '> 50' passes about 25 percent of the time and '< 50'
			// about 75 percent.
			if (this.random.nextInt() % 100 > 50) {
				byte i = this.rareDrops[Math.abs(this.random.nextInt()
						% this.rareDrops.length)];
				if (this.random.nextInt() % 100 < 50)
					j = 3;
				int slot;
				if ((slot = addItem(i, false)) >= 0)
					this.bagLevels[slot] = (byte) j;
				this.hudTextTimer = 20;
				this.hintText = ("得到:" + this.itemNames[i]);
			}
		} else {
			int i;
			// This roll is made positive: 60 to 99 gives an item, 0 to 39 gives gold, and 40 to 59
			// gives nothing.
			if ((i = Math.abs(this.random.nextInt() % 100)) >= 60) {
				int itemRoll;
				// A second roll below 60 gives one of item ids 0 to 5. Above 60 the item is drawn
				// from the tables, and exactly 60 gives nothing.
				if ((itemRoll = Math.abs(this.random.nextInt() % 100)) < 60) {

					this.hudTextTimer = 20;
					int m = Math.abs(this.random.nextInt() % 6);
					addItem((byte) itemIdOf(0, m), false);
					this.hintText = ("得到:" + this.itemNames[itemIdOf(0, m)]);
				} else if (itemRoll > 60) {
					// drop tier odds depend on the player's level
					int tierRoll = Math.abs(this.random.nextInt() % 100);
					byte item;
					int m;
					// The odds of each tier depend on player.level. For instance, at 10 or below
					// they are 80/12/5/3 percent for the common, uncommon, rare and
					// epic tables.
					if (player.level <= 10) {
						if (tierRoll < 80) {

							item = this.commonDrops[Math.abs(this.random.nextInt()
									% this.commonDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 1;
							else
								m = 0;
						} else if (tierRoll < 92) {

							item = this.uncommonDrops[Math.abs(this.random.nextInt()
									% this.uncommonDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 2;
							else
								m = 0;
						} else if (tierRoll < 97) {

							item = this.rareDrops[Math.abs(this.random
									.nextInt() % this.rareDrops.length)];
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
					} else if (player.level <= 25) {
						// Levels 11 to 25 split 65, 20, 10 and 5 percent over the four tables.
						if (tierRoll < 65) {

							item = this.commonDrops[Math.abs(this.random.nextInt()
									% this.commonDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 1;
							else
								m = 0;
						} else if (tierRoll < 85) {

							item = this.uncommonDrops[Math.abs(this.random.nextInt()
									% this.uncommonDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 2;
							else
								m = 0;
						} else if (tierRoll < 95) {

							item = this.rareDrops[Math.abs(this.random
									.nextInt() % this.rareDrops.length)];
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
					} else if (player.level <= 45) {
						// Levels 26 to 45 split 40, 30, 20 and 10 percent.
						if (tierRoll < 40) {

							item = this.commonDrops[Math.abs(this.random.nextInt()
									% this.commonDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 1;
							else
								m = 0;
						} else if (tierRoll < 70) {

							item = this.uncommonDrops[Math.abs(this.random.nextInt()
									% this.uncommonDrops.length)];
							if (this.random.nextInt() % 100 < 40)
								m = 2;
							else
								m = 0;
						} else if (tierRoll < 90) {

							item = this.rareDrops[Math.abs(this.random
									.nextInt() % this.rareDrops.length)];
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
					} else if (tierRoll < 30) {

						// Above level 45 the split is 30, 30, 25 and 15 percent.
						item = this.commonDrops[Math.abs(this.random.nextInt()
								% this.commonDrops.length)];
						if (this.random.nextInt() % 100 < 40)
							m = 1;
						else
							m = 0;
					} else if (tierRoll < 60) {

						item = this.uncommonDrops[Math.abs(this.random.nextInt()
								% this.uncommonDrops.length)];
						if (this.random.nextInt() % 100 < 40)
							m = 2;
						else
							m = 0;
					} else if (tierRoll < 85) {

						item = this.rareDrops[Math.abs(this.random.nextInt()
								% this.rareDrops.length)];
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
					// When the bag is full, addItem returns -1 and no quality is set, but the hint
					// still names the item.
					if ((slot = addItem(item, false)) >= 0)
						this.bagLevels[slot] = (byte) m;
					this.hudTextTimer = 20;
					this.hintText = ("得到:" + this.itemNames[item]);
				}
			} else if (i < 40) {

				// Gold is 31 to 89 percent of the enemy's attack; see randomVariance.
				j = randomVariance(enemy.attack, 60, 30);
				player.gold += j;
				this.hudTextTimer = 20;
				this.hintText = ("得到:" + j + "金币");
			}
		}
		// Experience is half the enemy's maxHp, whichever branch ran above.
		player.exp += enemy.maxHp / 2;

		if (enemy != null)
			loadScript(this.assetLoader, enemy.deathScript);
		enemy.skill = -1;
		Effect effect = new Effect((byte) 0, enemy, this,
				enemy.x + enemy.width / 2, enemy.y
						+ enemy.height / 2);
		this.effects.addElement(effect);
		player.actionState = 0;
		// Removal is by sprite id; removeSprite also clears focusId.
		removeSprite(spriteIndex);
		// The threshold is computed now; levelUp resets exp to 0.
		if (player.exp >= calcExpNeeded()) {
			levelUp();
			showDialog("升级至:" + player.level, 500, false);
		}
	}

	/**
	 * Returns the sum of the first category entries of categorySizes plus offset, for instance
	 * (2, 1) gives 7 + 3 + 1 = 11. category must not exceed categorySizes.length.
	 */
	private static int itemIdOf(int category, int offset) {
		int i = 0;
		for (int j = 0; j < category; j++)
			i += categorySizes[j];
		return i + offset;
	}

	// reads a big-endian 16-bit value from the table and scales it by upgrade level
	private static int readItemValue(int itemId, int column,
			int level) {
		int i;
		// The byte index is (itemId * itemColumns + column + 1) * itemValueBytes. selectedIndex 2 reads armor1Data
		// and any other value reads armData.
		if (selectedIndex == 2) {
			// The extra itemValueBytes skips the two-byte count at the start. Item 2, column 4
			// reads bytes 2*20 + 8 + 2 = 50 and 51.
			i = itemId * itemColumns * itemValueBytes + column * itemValueBytes + 1
					* itemValueBytes;
			i = armor1Data[i] << 8 | armor1Data[(i + 1)] & 0xFF;
		} else {
			i = itemId * itemColumns * itemValueBytes + column * itemValueBytes + 1
					* itemValueBytes;
			i = armData[i] << 8 | armData[(i + 1)] & 0xFF;
		}
		// Quality scaling: level 1 gives 110 percent, 2 gives 118, 3 gives 130 and 4 gives 150,
		// and any other level leaves the value unscaled. A value of 40 at level 3 gives 52.
		switch (level) {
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

	/**
	 * Same layout as readItemValue, over skillData and without scaling. Skill 3, column 5 reads
	 * bytes 3*20 + 10 + 2 = 72 and 73.
	 */
	public static int readSkillValue(int skill, int column) {
		int i;
		i = skill * skillColumns * skillValueBytes + column * skillValueBytes + 1
				* skillValueBytes;
		return skillData[i] << 8 | skillData[(i + 1)] & 0xFF;
	}

	/**
	 * Rebuilds skillMenu as eight 15x15 cells placed by skillIconX and skillIconY. Callers that
	 * want to keep the selection must restore focusIndex afterwards.
	 */
	private void initSkillPanel() {
		int[] cellSizes = new int[8];
		for (int j = 0; j < 8; j++)
			cellSizes[j] = 15;
		this.skillMenu = new ImageGrid(this.skillIcons, 0, 0, 8, 1);
		this.skillMenu.setCellBounds(this.skillIconX, this.skillIconY, cellSizes, cellSizes);
		this.skillMenu.reset();
		this.skillMenu.showBackground = false;
		this.skillMenu.pulseHighlight = true;
		this.skillMenu.setVisible(true);
		this.skillMenu.activate();
	}

	/**
	 * Builds the ten stat lines for statsPanel, in detailNames order, from the player's current
	 * values.
	 */
	private String[] buildStatLines() {
		String[] lines = new String[detailNames.length];
		lines[0] = (this.detailNames[0] + ":" + player.level);
		lines[1] = (this.detailNames[1] + ":" + player.exp);
		lines[2] = (this.detailNames[2] + ":" + calcExpNeeded());
		lines[3] = (this.detailNames[3] + ":" + player.hp + "/" + player.maxHp);
		lines[4] = (this.detailNames[4] + ":" + player.mana
				+ "/" + player.maxMana);
		lines[5] = (this.detailNames[5] + ":" + player.stamina
				+ "/" + player.maxStamina);
		int i = 0;
		// Only a skill whose column 1 is 2 adds its power to the damage range.
		if (readSkillValue(player.skill, 1) == 2)
			i = getSkillPower(player.skill);
		// Damage is shown as 80%..120% of attack plus the upgrade bonus. For instance, 50 with
		// no bonus shows 40-60.
		lines[6] = (this.detailNames[6] + ":"
				+ (player.attack * 80 / 100 + i)
				+ "-"
				+ (player.attack * 120 / 100 + i));
		lines[7] = (this.detailNames[7] + ":" + player.defense);
		lines[8] = (this.detailNames[8] + ":" + player.hitChance + "%");
		lines[9] = (this.detailNames[9] + ":" + player.attributePoints);
		return lines;
	}

	/**
	 * Four lines in attributeNames order; row k of attributePanel shows line k.
	 */
	private static String[] buildAttributeLines() {
		String[] lines = new String[attributeNames.length];
		lines[0] = (attributeNames[0] + " - " + player.strength);
		lines[1] = (attributeNames[1] + " - " + player.agility);
		lines[2] = (attributeNames[2] + " - " + player.vitality);
		lines[3] = (attributeNames[3] + " - " + player.energy);
		return lines;
	}

	private void openEquipScreen() {
		if (!this.shopOpen)
			this.background = this.imageLoader.loadImage("/p.png");
		// The skill panel is rebuilt on every call. The background and the bag panel are built
		// only while shopOpen is false.
		this.bagMenu = createItemPanel(0);
		if (!this.shopOpen)
			this.equipMenu = createEquipPanel();
		screenState = 24;
	}

    /**
     * Dispatches a selection by comparing source by reference against each live grid, so a grid
     * that has been replaced or set to null no longer matches. On the grids below, event -2 or -1
     * means focus moves to a neighbouring grid, and event >= 0 means a slot was picked.
     */
    public final void onMenuSelect(Object source, int event, int index) {
        if (source == reviveMenu) {
            // Revive choice. Entry 0 runs "/end.s" and keeps two thirds of the gold, so 100
            // becomes 66. Entry 1 calls SmsGateway.sendCode and, on success, refills hp and
            // resumes play; otherwise it acts like entry 0.
            switch (index) {
                case 0:
                    loadScript(imageLoader, "/end.s");
                    tabBar = null;

                    if (player.gold > 0) {
                        player.gold = player.gold * 2 / 3;

                    }
                    break;

                case 1:
                    if (SmsGateway.sendCode(0)) {
                        player.hp = player.maxHp;
                        screenState = 11;
                        MainMidlet.display.setCurrent(MainMidlet.screen);
                    } else {
                        loadScript(imageLoader, "/end.s");
                        tabBar = null;

                        player.gold = player.gold / 3 * 2;
                    }
                    break;
            }
            return;
        } else if (source == floorMenu) {
            // Floors are numbered from 1. A new floor resets every variable named "s" to 0 and
            // loads the pack for its group of four: floors 1–4 use "/1.pak", 5–8 "/2.pak", 9–12
            // "/3.pak" and later floors "/4.pak".
            int n = 1 + floorMenu.getSelectedIndex();
            if (lastFloor != n)
            {

                Item o = null;
                for (int i = 0; i < scriptVariables.size(); i++)
                {
                    if ((o = (Item) scriptVariables.elementAt(i)).name.toLowerCase().compareTo("s") == 0)
                    {
                        o.value = 0;
                    }
                }
                if (n <= 4)// 第一层
                    loadScene("/1.pak");
                else if (n <= 8)// 第二层
                    loadScene("/2.pak");
                else if (n <= 12)// 第三层
                    loadScene("/3.pak");
                else
                    loadScene("/4.pak");
                // loadScene has just replaced assetLoader, so "/n.s" is read from the new pack.
                loadScript(assetLoader, "/" + n + ".s");

            }
            return;
        } else if (source == settingsMenu) {
            switch (index) {
                case 0:
                    // A flag value of 1 means the option is on, so choosing it switches the option
                    // off. refreshSettingLabels then redraws the labels. The return state is 48 when
                    // mainMenu exists and 49 otherwise.
                    if (optionFlags[0] == 1) {
                        setMusicOn(false);

                    } else {
                        setMusicOn(true);

                    }
                    refreshSettingLabels();

                    if (mainMenu != null) {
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
                    refreshSettingLabels();

                    if (mainMenu != null) {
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
                    refreshSettingLabels();
                    if (mainMenu != null) {
                        screenState = 48;
                    } else {

                        screenState = 49;

                    }
                    return;
            }
            return;

        } else if (source == tabBar) {
            switch (index) {

                case 0:
                    // Read-only stat list of 7 rows with no cursor. Only attributePanel below
                    // takes selections.
                    statsPanel = new ImageGrid(null, buildStatLines(), 15, 32, 7, 1, 180);
                    statsPanel.setVisible(true);
                    statsPanel.captionColor = 0xFFFFFF;
                    statsPanel.showBackground = false;
                    statsPanel.pulseHighlight = false;
                    // Four rows, one per attribute. The index order here must match the switch on
                    // attributePanel further down: 0 is strength, 1 agility, 2 vitality, 3
                    // energy.
                    attributePanel = new ImageGrid(null, buildAttributeLines(), -15, 115, 4, 1, 60);

                    attributePanel.setVisible(true);

                    attributePanel.pulseHighlight = false;
                    screenState = 17;
                    return;

                case 1:
                    openEquipScreen();
                    return;

                case 2:
                    // Both images are loaded before initSkillPanel runs and before the screen
                    // enters state 28.
                    skillPanelImage = imageLoader.loadImage("/sk.png");
                    lockedSkillImage = imageLoader.loadImage("/mk.png");

                    initSkillPanel();

                    screenState = 28;
                    return;

                case 3:
                    helpImage = imageLoader.loadImage("/help.png");
                    screenState = 39;
                    return;
            }
            return;

        } else if (source == rankingMenu) {

            // The index is the ranking page, which state 51 draws.
            currentPage = index;
            screenState = 51;
            return;

        } else if (source == shopMenu) {

            switch (index)
            {
                case 0:
                    // A placeholder grid is created and assigned before the recursive call so that
                    // the tabBar branch matches it and runs openEquipScreen. shopOpen marks
                    // this path so that leaving the bag returns focus to buyPanel.
                    tabBar = new ImageGrid(null, null, 1, 1, 1, 1, 0);
                    tabBar.labelAlign = 1;

                    shopOpen = true;
                    onMenuSelect(tabBar, 0, 1);

                    buyPanel = createItemPanel(2);

                    break;

                case 1:
                    // When the flag is already set, a dialog says so and nothing is charged.
                    if (autoBattle)
                    {
                        showDialog("双倍经验已开启!", 2000, false);
                        return;
                    }
                    if (SmsGateway.sendCode(0)) {
                        autoBattle = true;
                        saveGame();
                        showDialog("双倍经验开启!", 2000, false);
                    }
                    break;

                case 2:
                    if (SmsGateway.sendCode(0)) {
                        // The percentage is 50 - maxMana / 10, replaced by 2 when below 10, and
                        // the gain is maxMana / 100 times it. maxMana 300 gives 20 percent and a
                        // gain of 60, while a maxMana under 100 gains nothing.
                        int magicLimit = 50 - player.maxMana / 10;
                        if (magicLimit < 10)
                            magicLimit = 2;
                        player.maxMana += player.maxMana / 100 * magicLimit;
                        showDialog("魔法上限增加" + magicLimit + "% !", 2000, false);
                    }
                    break;
            }
            return;

        }  else if (source == gameMenu) {
            switch (index) {
                case 0:
                    int classCount = smsItems.length;
                    String[] classCopy = new String[classCount];
                    for (int k = 0; k < classCount; ++k) {
                        classCopy[k] = smsItems[k];
                    }
                    // Shows smsItems centered as a vertical list and waits in state 55.
                    shopMenu = new ImageGrid(null, smsItems, 0, 0, classCount, 1, 220);
                    shopMenu.centerX();
                    shopMenu.centerY();
                    shopMenu.activate();
                    shopMenu.setVisible(true);
                    screenState = 55;
                    return;
                case 1:
                    gameMenu = null;
                    screenState = 11;
                    return;

                case 2:
                    helpImage = imageLoader.loadImage("/help.png");
                    screenState = 39;
                    return;
                case 3:
                    int optionCount = settingNames.length;
                    String[] optionCopy = new String[optionCount];
                    for (int k = 0; k < optionCount; ++k) {
                        optionCopy[k] = settingNames[k];
                    }
                    settingsMenu = new ImageGrid(null, optionCopy, 22, 12, optionCount, 1, 140);
                    refreshSettingLabels();
                    settingsMenu.centerX();
                    settingsMenu.activate();
                    settingsMenu.setVisible(true);
                    screenState = 49;
                    return;
                case 4:
                    // The dialog is painted before the save; releaseResources then returns to the
                    // title screen.
                    showDialog("正在保存数据...", 5000, false);
                    if (screenState != -1)
                    {
                        refresh();
                    }
                    saveGame();
                    releaseResources();
                    return;
            }
            return;

        } else if (source == helpListMenu) {
            switch (index)
            {
                case 0:
                    // Help text is wrapped 18 pixels narrower than the screen and scrolls in state
                    // 102.
                    String[] lines = wrapText(helpTexts[0], screenWidth - 18);
                    helpTextView = new ImageGrid(null, lines, -2, 5, 12, 1, screenWidth);
                    helpTextView.showBackground = false;
                    helpTextView.captionColor = 0xFFFFFF;
                    helpTextView.pulseHighlight = false;
                    helpTextView.clipToBounds = true;
                    screenState = 102;
                    return;
                case 1:
                    helpImage = imageLoader.loadImage("/help.png");
                    screenState = 39;
                    return;

                case 2:
                    String[] aboutLines = wrapText(helpTexts[1], screenWidth - 18);
                    helpTextView = new ImageGrid(null, aboutLines, -2, 5, 12, 1, screenWidth);
                    helpTextView.showBackground = false;
                    helpTextView.captionColor = 0xFFFFFF;
                    helpTextView.pulseHighlight = false;
                    helpTextView.clipToBounds = true;
                    screenState = 102;

                    return;
            }
            return;

        } else if (source == attributePanel && player.attributePoints > 0) {
            switch (attributePanel.getSelectedIndex()) {
                case 0:
                    player.attack = player.attack * 103 / 100;
                    ++player.strength;
                    break;
                case 1:
                    player.defense = player.defense * 102 / 100;
                    if (player.hitChance < 100) {
                        player.hitChance += 1;
                    }
                    ++player.agility;
                    break;
                case 2:
                    player.maxHp = player.maxHp * 104 / 100;
                    player.maxHp = player.maxHp * 104 / 100;
                    ++player.vitality;
                    break;
                case 3:
                    player.maxMana = player.maxMana * 103 / 100;
                    ++player.energy;
                    break;
            }
            // The point is spent, and both panels get fresh labels.
            player.attributePoints--;
            statsPanel.labels = buildStatLines();
            attributePanel.labels = buildAttributeLines();
            return;

        } else if (source == entryMenu) {
            switch (index) {
                case 0:
                    characterMenu = null;
                    backgroundImage = null;
                    mainMenu = null;
                    entryMenu = null;
                    menuBgImage = null;
                    // Images and grids of the selection screen are dropped and collected before
                    // initGame loads the game. resumingSave tells initGame whether the "ROLE" record
                    // store already existed.
                    System.gc();

                    initGame(resumingSave);
                    screenState = 99;
                    return;
                case 1:
                    // After a deletion the role list is rebuilt and shown again.
                    deleteSlot(playerName);
                    entryMenu = null;
                    loadCharacterNames();
                    screenState = 38;
                    return;
            }
            return;

        } else if (source == characterMenu) {

            // Entry 0 opens the name form, whose commands go to commandAction.
            if (characterMenu.getSelectedIndex() == 0) {
                Form form = new Form("新建角色");
                nameField = new TextField("输入玩家名字:", "", 6, 0);
                form.append(nameField);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                MainMidlet.display.setCurrent(form);
                return;
            }
            // The label is the whole role entry, and its field 1 is the name.
            playerKey = characterMenu.labels[characterMenu.getSelectedIndex()];// name
            playerName = extractField(playerKey, 1, " ");
            // Checked now, and passed to initGame when the role is entered.
            resumingSave = recordStoreExists("ROLE" + playerName);
            String[] entryCopy = new String[entryMenuLabels.length];
            for (int k = 0; k < entryMenuLabels.length; ++k) {
                entryCopy[k] = entryMenuLabels[k];
            }
            entryMenu = new ImageGrid(null, entryCopy, 22, 12, entryMenuLabels.length, 1, 132);
            entryMenu.centerX();
            entryMenu.activate();
            entryMenu.setVisible(true);
            screenState = 50;

        } else if (source == buyPanel) {
            // In panel 2 the grid index is the item id itself, because dataBuffer is an identity
            // list. Event -2 hands focus to the bag.
            if (selectedIndex == 2) {
                if (event == -2) {

                    bagMenu.activate();
                    return;

                } else if (event >= 0) {

                    if (buyPanel.getSelectedIndex() >= 0 && buyPanel.images.length > buyPanel.getSelectedIndex())

                    {
                        showTradeMenu(buyPanel.getSelectedIndex());// 商店买进数据
                        return;
                    }

                }

            } else if (event == -2) {

                bagMenu.activate();
                return;

            } else if (event >= 0 && shopItemIds[buyPanel.getSelectedIndex()] >= 0) {

                // In the gold shop a cell maps to an id through shopItemIds, and empty cells are
                // ignored.
                showTradeMenu(shopItemIds[buyPanel.getSelectedIndex()]);// 商店买进数据
                return;
            }

        } else if (source == bagMenu) {

            // Backing out of the bag returns focus to buyPanel on the shop path and to
            // equipMenu otherwise.
            if (event == -1) {
                if (!shopOpen) {

                    equipMenu.activate();
                    return;
                }
                buyPanel.activate();
                return;

            } else if (event >= 0) {

                // Picking an empty bag slot does nothing.
                if (bagItems[bagMenu.getSelectedIndex()] >= 0) {

                    showTradeMenu(bagItems[bagMenu.getSelectedIndex()]);
                    return;
                }

            }

        } else if (source == equipMenu) {

            // Likewise, picking an empty equip slot does nothing.
            if (equippedIds[equipMenu.getSelectedIndex()] >= 0) {

                showTradeMenu(equippedIds[equipMenu.getSelectedIndex()]);
                return;
            }

        } else if (source == skillMenu) {

            showSkillInfo();
            return;

        } else if (source == actionMenu) {
            switch (actionMenu.getSelectedIndex()) {
                case 0:
                    if (actionMenu.labels.equals(itemActionLabels)) {

                        int bagSlot = bagMenu.getSelectedIndex();// 得到所選择的道具
                        // The slot comes from the item's category. A result of -1 means the item
                        // cannot be equipped and is used up instead.
                        int equipSlot = findEquipSlot((byte) findItemCategory(bagItems[bagSlot]));// 根據種類得到裝上的道具
                        byte itemId = bagItems[bagSlot];
                        if (equipSlot < 0)// 道具不是裝備
                        {
                            useBagItem(bagSlot);
                            refreshSlots();

                        }
                        else
                        {
                            // Column 3 is the required level, read unscaled.
                            if (player.level < readItemValue(bagItems[bagSlot], 3, 0)) {// 等级不足
                                showDialog("等级未达到", 1000, false);

                            } else {
                                byte tempId = -1;
                                Image tempImage = null;
                                byte tempLevel = 0;
                                if (equippedIds[equipSlot] > 0) {// 保存原是道具
                                    tempId = equippedIds[equipSlot];
                                    tempImage = equipMenu.images[equipSlot];
                                    tempLevel = equippedLevels[equipSlot];
                                }
                                // The new item's bonus is applied while bagLevels[bagSlot] still
                                // holds its quality, before the old item's level is written into
                                // that slot.
                                equippedIds[equipSlot] = bagItems[bagSlot];
                                equipMenu.images[equipSlot] = bagMenu.images[bagSlot];
                                equippedLevels[equipSlot] = bagLevels[bagSlot];
                                applyItemBonus(bagItems[bagSlot], 1, bagSlot);
                                if (tempId >= 0) {
                                    bagItems[bagSlot] = tempId;
                                    bagLevels[bagSlot] = tempLevel;
                                    bagMenu.images[bagSlot] = tempImage;
                                    applyItemBonus(tempId, -1, equipSlot);

                                } else {
                                    bagItems[bagSlot] = -1;
                                    bagMenu.images[bagSlot] = null;
                                    bagLevels[bagSlot] = 0;

                                }
                            }
                        }
                        actionMenu = null;
                        bagMenu.activate();
                        // An item whose column 0 is 5 records the current scene, script and cell
                        // as the return point. It then backs out of the open panels with two
                        // simulated -7 keys and runs "/start.s" with phase 1.
                        if (readItemValue(itemId, 0, 0) == 5) {
                            phase = -1;
                            returnRow = -1;
                            returnCol = -1;
                            returnScene = sceneName;
                            returnScript = mapScript;
                            if (this.returnCol == -1) {

                                this.returnCol = player.x / tileWidth;
                            }
                            if (this.returnRow == -1) {

                                this.returnRow = player.y / tileHeight;
                            }
                            keyPressed(-7);
                            keyPressed(-7);

                            loadScript(imageLoader, "/start.s");
                            phase = 1;
                            if (tabBar != null)
                                tabBar = null;
                        }

                        // Using an item whose field 0 is 6 shows the minimap. minimapUnlocked makes the
                        // notice and the save happen only the first time.
                        if (readItemValue(itemId, 0, 0) == 6) {
                            minimapShown = true;
                            if (!minimapUnlocked) {
                                minimapUnlocked = true;
                                showDialog("缩略地图开启！", 1000, true);
                                saveGame();
                            }
                        }

                        return;

                    } else if (actionMenu.labels.equals(equipActions)) {

                        int equipIndex = equipMenu.getSelectedIndex();// 得到所選择的道具
                        int freeSlot;
                        // addItem returns the bag slot it filled, or a negative value when no slot
                        // is free. In that case the item stays equipped. The bonus is removed
                        // while equippedIds still holds the item's id.
                        if ((freeSlot = addItem(equippedIds[equipIndex], false)) >= 0) {

                            applyItemBonus(equippedIds[equipIndex], -1, equipIndex);
                            equippedIds[equipIndex] = -1;
                            bagMenu.images[freeSlot] = equipMenu.images[equipIndex];
                            equipMenu.images[equipIndex] = null;
                            bagLevels[freeSlot] = equippedLevels[equipIndex];
                            equippedLevels[equipIndex] = 0;
                        }
                        actionMenu = null;
                        equipMenu.activate();
                        return;
                    } else if (actionMenu.labels.equals(buyOptions)) {

                        int shopSlot = 0;
                        if (selectedIndex == 2) {
                            shopSlot = buyPanel.getSelectedIndex();
                            byte nID = dataBuffer[buyPanel.getSelectedIndex()];
                            // In panel 2 each purchase needs SmsGateway.sendCode to succeed. Grid
                            // indexes 0 and 2 add three copies of the item, indexes 1 and 3 to 34
                            // add one, and other indexes add nothing. The bag icons are remapped
                            // after each purchase.
                            switch (shopSlot) {
                                case 0:
                                    if (SmsGateway.sendCode(0)) {
                                        for (int count = 0; count < 3; ++count) {
                                            addItem(nID, true);
                                        }
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 1:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 2:
                                    if (SmsGateway.sendCode(0)) {
                                        for (int count = 0; count < 3; ++count) {
                                            addItem(nID, true);
                                        }
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 3:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 4:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 5:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 6:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 7:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 8:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 9:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 10:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 11:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 12:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 13:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 14:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 15:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 16:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 17:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 18:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 19:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 20:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 21:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 22:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 23:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 24:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 25:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 26:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 27:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 28:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 29:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 30:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 31:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 32:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 33:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                case 34:
                                    if (SmsGateway.sendCode(0)) {
                                        addItem(nID, true);
                                        bagMenu.images = mapImages(bagItems);
                                    }

                                    break;
                                default:
                                    break;
                            }

                            if (gameMenu != null) {
                                gameMenu = null;
                            }
                            actionMenu = null;
                            buyPanel.activate();


                        } else {
                            byte shopItem = shopItemIds[buyPanel.getSelectedIndex()];
                            // In the gold shop the price is column 2 at level 0. It is paid only
                            // when addItem found a free slot, and the bought item gets quality 0.
                            if (player.gold >= readItemValue(shopItem, 2, 0)) {
                                int freeSlot;
                                if ((freeSlot = addItem(shopItem, false)) >= 0) {
                                    player.gold -= readItemValue(shopItem, 2, 0);
                                    bagLevels[freeSlot] = 0;
                                }
                                bagMenu.images = mapImages(bagItems);
                            } else {
                                showDialog("金钱不足！", 500, false);
                            }

                            refreshSlots();
                            actionMenu = null;
                            buyPanel.activate();
                        }
                        return;

                    } else if (actionMenu.labels.equals(sellOptions)) {

                        int sellSlot = bagMenu.getSelectedIndex();
                        // Selling pays half of column 2 scaled by the slot's quality: a price of
                        // 300 at quality 2 scales to 354, so 177 is paid.
                        player.gold += readItemValue(bagItems[sellSlot], 2, bagLevels[sellSlot]) / 2;
                        bagItems[sellSlot] = -1;
                        bagLevels[sellSlot] = 0;
                        bagMenu.images[sellSlot] = null;
                        refreshSlots();
                        actionMenu = null;
                        bagMenu.activate();
                        return;

                    }
                    break;

                case 1:
                    if (actionMenu.labels.equals(itemActionLabels)) {

                        // Discarding a bag item only clears the slot; no bonus is touched.
                        bagItems[bagMenu.getSelectedIndex()] = -1;
                        bagLevels[bagMenu.getSelectedIndex()] = 0;
                        bagMenu.images[bagMenu.getSelectedIndex()] = null;
                        bagMenu.activate();
                        refreshSlots();

                    } else if (actionMenu.labels.equals(equipActions)) {
                        // Discarding from equipment removes the item's bonus, then clears the id,
                        // the level and the icon of the selected slot.
                        applyItemBonus(equippedIds[equipMenu.getSelectedIndex()], -1, equipMenu.getSelectedIndex());
                        equippedLevels[equipMenu.getSelectedIndex()] = 0;
                        equippedIds[equipMenu.getSelectedIndex()] = -1;
                        equipMenu.images[equipMenu.getSelectedIndex()] = null;
                        equipMenu.activate();

                    } else if (actionMenu.labels.equals(buyOptions)) {
                        // Cancelling a buy or sell returns focus to the panel that opened it.
                        buyPanel.activate();

                    } else if (actionMenu.labels.equals(sellOptions)) {
                        bagMenu.activate();
                    }
                    actionMenu = null;
                    break;
            }
        }
    }

    /**
     * Returns the first equip slot that accepts category, or -1.
     */
    private static int findEquipSlot(int category) {
        for (int j = 0; j < slotCategories.length; ++j) {
            if (category != slotCategories[j]) continue;
            return j;
        }
        return -1;
    }

    /**
     * sign is +1 to apply an item and -1 to remove it. On removal the level comes from equippedLevels
     * instead of bagLevels, so it must match what was used when the item was applied.
     */
    private void applyItemBonus(int itemId, int sign, int bagIndex) {
        byte level = bagLevels[bagIndex];
        if (sign < 0) {
            level = equippedLevels[bagIndex];
        }
        // type 0 items restore current values, others raise the maximums
        if (readItemValue(itemId, 1, 0) == 0) {
            GameScreen.restoreHealth(sign * readItemValue(itemId, 4, level));
            GameScreen.restoreMana(sign * readItemValue(itemId, 5, level));
            GameScreen.restoreStamina(sign * readItemValue(itemId, 9, level));
        } else {
            player.maxHp += sign * readItemValue(itemId, 4, level);
            player.maxMana += sign * readItemValue(itemId, 5, level);
            player.maxStamina += sign * readItemValue(itemId, 9, level);
        }
        // Attack, defense and hit chance change for both kinds of item. The columns used are 4 for
        // hp, 5 mana, 9 stamina, 6 attack, 7 defense and 8 hit chance.
        player.attack += sign * readItemValue(itemId, 6, level);
        player.defense += sign * readItemValue(itemId, 7, level);
        player.hitChance += sign * readItemValue(itemId, 8, level);
        // hitChance is clamped to at most 100 after every change.
        if (player.hitChance > 100) {
            player.hitChance = 100;
        }
    }

    /**
     * Checks in order: the player level against column 3, the skill level against the maximum in
     * column 4, then the prerequisite skill id in column 2, where 999 means none.
     */
    private String getUpgradeText(int skill) {
        if (player.level < readSkillValue(skill, 3)) {
            return upgradeMessages[2];
        }
        if (levels[skill] >= readSkillValue(skill, 4)) {
            return upgradeMessages[1];
        }
        int prereq = readSkillValue(skill, 2);
        if (prereq != 999 && levels[prereq] <= 0) {
            return upgradeMessages[2];
        }
        return upgradeMessages[0];
    }

    /**
     * Starts from column 6 and compounds the column 7 percentage once per level above 1. A base of
     * 20 with 10 percent gives 20 at level 1, 22 at level 2 and 24 at level 3.
     */
    public final int getSkillPower(int skill) {
        int cost = readSkillValue(skill, 6);
        for (int i = 1; i < levels[skill]; ++i) {
            cost = cost * (100 + readSkillValue(skill, 7)) / 100;
        }
        return cost;
    }

    /**
     * Builds skillInfoMenu for the selected skill. The caption is the title plus either the
     * skill's description, when that is longer than one character, or computed lines for level,
     * cost (column 5) and power by column 8 category. The upgrade text is the first option, and an
     * unlearned skill also lists its required level.
     */
    private void showSkillInfo() {
        int sel = this.skillMenu.getSelectedIndex();
        String info = "";
        String[] options = new String[1];
        if (this.skillDescriptions[sel].length() > 1) {
            info = (new StringBuffer()).append(info).append(this.skillDescriptions[sel]).toString();
            options[0] = this.getUpgradeText(sel);
        } else {
            if (this.levels[sel] > 0) {
                options[0] = this.getUpgradeText(sel);
                info = (new StringBuffer()).append(info).append(skillInfoLabels[1]).append(":").append(this.levels[sel]).append("\n").toString();
            } else {
                options = new String[2];
                options[0] = this.getUpgradeText(sel);
                options[1] = (new StringBuffer()).append(skillInfoLabels[0]).append(":").append(readSkillValue(sel, 3)).toString();
            }
            if (readSkillValue(sel, 5) > 0) {
                info = (new StringBuffer()).append(info).append(skillInfoLabels[3]).append(":").append(readSkillValue(sel, 5)).toString();
            }
            int cat = readSkillValue(sel, 8);
            if (cat <= 0 && readSkillValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[4]).append(":").append(this.getSkillPower(sel)).toString();
            } else if (cat == 1 && readSkillValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[5]).append(":").append(this.getSkillPower(sel)).toString();
            } else if (cat == 2 && readSkillValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[6]).append(":").append(this.getSkillPower(sel)).toString();
            } else if (cat == 3 && readSkillValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[7]).append(":").append(this.getSkillPower(sel)).toString();
            } else if (cat == 4 && readSkillValue(sel, 6) > 0) {
                info = (new StringBuffer()).append(info).append("\n").append(skillInfoLabels[8]).append(":").append(this.getSkillPower(sel)).toString();
            }
        }
        this.skillInfoMenu = new ImageGrid((new StringBuffer()).append(this.skillTitles[sel]).append("\n").append(info).toString(), options, 0, 0, options.length, 1, 180);
        this.skillInfoMenu.captionColor = 0xFFFFFF;
        this.skillInfoMenu.setVisible(true);
        this.skillInfoMenu.centerY();
        this.skillInfoMenu.focusIndex = -1;
        this.skillInfoMenu.activate();
    }

    /**
     * Builds actionMenu for itemId. The caption lists the name, the quality, the price in shop
     * modes and each positive stat. The two options are the label set for the current mode.
     */
    private void showTradeMenu(int itemId) {
        String text;
        String[] options;
        // selling pays half the listed price
        int divisor = 1;
        byte level = 0;
        // There are four modes. Bag inactive and shop not open means an equipped item, with
        // its level from equippedLevels. Bag inactive and shop open means buying. Bag active and
        // shop not open means use or drop. Bag active and shop open means selling, which halves the price,
        // so a price of 300 shows as 150.
        if (!this.bagMenu.isActive()) {
            if (!this.shopOpen) {
                options = equipActions;
                level = equippedLevels[this.equipMenu.getSelectedIndex()];
            } else {
                this.quitting = true;
                options = buyOptions;
            }
        } else if (!this.shopOpen) {
            options = itemActionLabels;
            level = bagLevels[this.bagMenu.getSelectedIndex()];
        } else {
            this.quitting = false;
            options = sellOptions;
            divisor = 2;
            level = bagLevels[this.bagMenu.getSelectedIndex()];
        }
        String statsText = "";
        int idx = 0;
        while (idx < attributeIndexes.length) {
            // Column 3, the first one listed, is read unscaled.
            int value = idx == 0 ? readItemValue(itemId, attributeIndexes[idx], 0) : readItemValue(itemId, attributeIndexes[idx], level);
            if (value > 0) {
                // Attribute indexes start at 3, so they are shifted down to index equipBonusLabels from
                // 0.
                statsText = (new StringBuffer()).append(statsText).append(equipBonusLabels[attributeIndexes[idx] - 3]).append(":").append(value).append("\n").toString();
            }
            ++idx;
        }
        // When no stat is positive, the item's description is shown instead.
        String infoText = statsText.length() <= 1 ? this.armInfos[itemId] : statsText.substring(0, statsText.length() - 1);
        // Quality names for levels 1 to 4, indexed by level - 1.
        String[] qualityNames = new String[]{"\u9752\u94dc\u88c5\u5907", "\u6c34\u6676\u88c5\u5907", "\u9ec4\u91d1\u88c5\u5907", "\u6697\u91d1\u88c5\u5907"};
        if (!this.shopOpen) {
            if (level == 0) {
                text = (new StringBuffer()).append(this.itemNames[itemId]).append('\n').append(infoText).toString();
            } else {
                text = (new StringBuffer()).append(this.itemNames[itemId]).append('\n').append(qualityNames[level - 1]).append('\n').append(infoText).toString();
            }
        } else {
            // When buying with selectedIndex 2, the price comes from SmsGateway.price and the armor1
            // arrays instead of column 2.
            text = level == 0 ? (selectedIndex == 2 ? (this.quitting ? (new StringBuffer()).append(this.armor1Names[itemId]).append("\n").append("\u4ef7\u683c:").append(SmsGateway.price).append(this.armor1Info[itemId]).append('\n').append(infoText).toString() : (new StringBuffer()).append(this.itemNames[itemId]).append("\n").append("\u4ef7\u683c:").append(readItemValue(itemId, 2, level) / divisor).append("\u91d1\u5e01").append('\n').append(infoText).toString()) : (new StringBuffer()).append(this.itemNames[itemId]).append("\n").append("\u4ef7\u683c:").append(readItemValue(itemId, 2, level) / divisor).append("\u91d1\u5e01").append('\n').append(infoText).toString()) : (selectedIndex == 2 ? (this.quitting ? (new StringBuffer()).append(this.armor1Names[itemId]).append("\n").append("\u4ef7\u683c:").append(SmsGateway.price).append(this.armor1Info[itemId]).append('\n').append(infoText).toString() : (new StringBuffer()).append(this.itemNames[itemId]).append("\n").append("\u4ef7\u683c:").append(readItemValue(itemId, 2, level) / divisor).append("\u91d1\u5e01").append('\n').append(infoText).toString()) : (new StringBuffer()).append(this.itemNames[itemId]).append("\n").append(qualityNames[level - 1]).append('\n').append("\u4ef7\u683c:").append(readItemValue(itemId, 2, level) / divisor).append("\u91d1\u5e01").append('\n').append(infoText).toString());
        }
        this.actionMenu = new ImageGrid(text, options, 0, 3, 2, 1, 180);
        this.actionMenu.centerY();
        this.actionMenu.reset();
        this.actionMenu.labelAlign = 1;
        // The caption colour follows the quality level.
        this.actionMenu.captionColor = ImageGrid.colorForCode(level);
        this.actionMenu.activate();
    }

    /**
     * Adds amount and caps the result at maxHp. A negative amount lowers hp with no floor.
     */
    private static void restoreHealth(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    /**
     * The current value lives in stamina and is capped by maxStamina.
     */
    private static void restoreStamina(int amount) {
        player.stamina += amount;
        if (player.stamina > player.maxStamina) {
            player.stamina = player.maxStamina;
        }
    }

    /**
     * The current value lives in mana and is capped by maxMana.
     */
    private static void restoreMana(int amount) {
        player.mana += amount;
        if (player.mana > player.maxMana) {
            player.mana = player.maxMana;
        }
    }

    /**
     * Repaints and waits until paint has finished.
     */
    private void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    private void updateInput() {
        // Input is processed only while scriptState is 5.
        if (GameScreen.scriptState != 5) {
            return;
        }
        // At most one direction moves per frame, checked by key flag in the order down, up, right,
        // left.
        if (keyDown) {
            this.movePlayer(3);
        } else if (keyUp) {
            this.movePlayer(1);
        } else if (keyRight) {
            this.movePlayer(2);
        } else if (keyLeft) {
            this.movePlayer(4);
        } else if (keySoft) {
            ++this.messageTimer;
            ++this.frameCount;
        }
        player.update();
    }

    /**
     * Runs one AI step for a monster. It faces the player when within 1 to 4 tiles on one axis and
     * may start an attack, then moves, turns at random, or acts when blocked. Returns true only
     * when a blocked monster with a focused target has tried an action.
     */
    private boolean updateMonster(Fighter monster) {
        byte original;
        monster.update();
        if (!monster.visible) {
            return false;
        }
        int distX = Math.abs(monster.x - player.x) / this.tileWidth;
        int distY = Math.abs(monster.y - player.y) / this.tileHeight;
        original = monster.direction;
        // Horizontal distance is checked first; vertical distance only when the horizontal check
        // fails.
        if (distX <= 4 && distX > 0) {
            if (monster.x > player.x) {
                monster.setDirection(2);
            } else if (monster.x < player.x) {
                monster.setDirection(4);
            }
            // For evenly spread values, nextInt() % 3 == 1 holds about one time in six. Only
            // monsters with at least 1000 hp attack here, and at least 5000 on the vertical axis,
            // where % 2 == 1 holds about one time in four.
            if (this.random.nextInt() % 3 == 1 && monster.attack > 0 && monster.hp >= 1000) {
                // The action duration shrinks as attack grows. For example, attack 100
                // gives 1800.
                monster.startAction((byte) 3, 2000 - monster.attack * 2);
            }
        } else if (distY <= 4 && distY > 0) {
            if (monster.y > player.y) {
                monster.setDirection(3);
            } else if (monster.y < player.y) {
                monster.setDirection(1);
            }
            if (this.random.nextInt() % 2 == 1 && monster.attack > 0 && monster.hp >= 5000) {
                monster.startAction((byte) 3, 2000 - monster.attack * 2);
            }
        }
        // A block by a sprite, with the attacking flag set, leads to an action when something is
        // focused. Other blocks turn the monster, which steps if its new direction is clear.
        if (!this.canMoveSprite(monster)) {
            if (!this.blocked && this.attacking) {
                if (this.focusId > 0) {
                    if (this.random.nextInt() % 3 == 1 && monster.attack > 0) {
                        monster.startAction((byte) 1, 200);
                    }
                    return true;
                }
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
            // An occasional random turn, about once in 30 calls.
            this.randomTurn(monster, 30);
        }
        return false;
    }

    /**
     * Ends a dialog: resumes the script with scriptState 3 and returns to returnState. A dialog
     * opened from state 55 also drops gameMenu and goes to play, and so does one whose return
     * state equals the current state.
     */
    private void closeDialog() {
        this.dialogElapsed = 0;
        this.dialogBox = null;
        GameScreen.scriptState = 3;
        if (this.returnState == 55) {
            this.gameMenu = null;
            GameScreen.screenState = 11;
        } else if (screenState == this.returnState) {
            GameScreen.screenState = 11;
        } else {
            GameScreen.screenState = this.returnState;
        }
        this.refresh();
    }

    /**
     * Each screenState branch draws a full frame. States 11, 16, 18, 42, 43 and 49 share the in-game
     * view with map, sprites, effects, menus, minimap and HUD.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (screenState) {
            case 11:
            case 16:
            case 18:
            case 42:
            case 43:
            case 49:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The map is drawn only after loadMap has set the tile size.
                if (tileWidth != 0 && tileHeight != 0 && screenState != 13)
                {
                    // refreshView brings mapBuffer up to date with the camera before drawScrolled
                    // copies it.
                    refreshView();
                    drawScrolled(graphics);
                    int effectCount = effects.size();
                    Effect effect = null;
                    // Effect backgrounds are drawn before the sprites and effect foregrounds after
                    // them, so one effect can sit both behind and in front of the characters.
                    // Backgrounds are skipped while lightEffectsOn is false.
                    if (lightEffectsOn)
                        for (int effectIndex = 0; effectIndex < effectCount; effectIndex++)
                            if (!(effect = (Effect) effects.elementAt(effectIndex)).finished)
                                effect.drawBack(graphics, cameraX, cameraY);

                    // 按脚底纵坐标排序后依次绘制角色
                    int spriteCount = activeSprites.size();
                    // Sprites are drawn by foot position (y + height), smallest first, so lower
                    // sprites overlap higher ones. The loop is a selection sort that fills in the
                    // keys during its first pass, controlled by reset, and draws slot sIdx as soon
                    // as that slot is fixed.
                    int renderIdx[] = new int[spriteCount];
                    int sortKey[] = new int[spriteCount];
                    boolean reset = true;
                    Fighter fighter = (Fighter) activeSprites.elementAt(0);
                    sortKey[0] = fighter.y + fighter.height;
                    renderIdx[0] = 0;
                    int swapSlot = 0;
                    for (int sIdx = 0; sIdx < spriteCount; sIdx++)
                    {
                        if (sIdx < spriteCount - 1)
                        {
                            int minKey = sortKey[sIdx];
                            int minIdx = renderIdx[sIdx];
                            swapSlot = sIdx;
                            for (int sj = sIdx + 1; sj < spriteCount; sj++)
                            {
                                if (reset)
                                {
                                    fighter = (Fighter) activeSprites.elementAt(sj);
                                    sortKey[sj] = fighter.y + fighter.height;
                                    renderIdx[sj] = sj;
                                }
                                if (sortKey[sj] < minKey)
                                {
                                    minKey = sortKey[sj];
                                    minIdx = renderIdx[sj];
                                    swapSlot = sj;
                                }
                            }

                            reset = false;
                            sortKey[swapSlot] = sortKey[sIdx];
                            sortKey[sIdx] = minKey;
                            renderIdx[swapSlot] = renderIdx[sIdx];
                            renderIdx[sIdx] = minIdx;
                        }
                        fighter = (Fighter) activeSprites.elementAt(renderIdx[sIdx]);
                        // Inactive and off-screen sprites are skipped.
                        if (fighter.active)
                            if (isVisible(fighter))
                            {
                                fighter.draw(graphics, cameraX, cameraY);
                                if (fighter.isMessageShown())
                                    fighter.drawBubble(graphics);
                            }
                    }

                    for (int eIdx = 0; eIdx < effectCount; eIdx++)
                    {
                        effect = (Effect) effects.elementAt(eIdx);
                        if (!effect.finished)
                            effect.draw(graphics, cameraX, cameraY);
                    }

                }
                if (tabBar != null && returnToTabBar) {
                    tabBar.paint(graphics);
                }
                if (gameMenu != null) {
                    gameMenu.paint(graphics);
                }

                if (floorMenu != null)
                    floorMenu.paint(graphics);

                if (settingsMenu != null)
                    settingsMenu.paint(graphics);

                // The alert and smsHint show only while messageTimer is below 80.
                if ((messageTimer < 80) && (alertText != null)) {
                    graphics.setFont(font);
                    drawOutlinedString(graphics, alertText, 2, 24, 0, 0xff0000);
                    drawOutlinedString(graphics, smsHint, 2, 2, 0, 0xffff00);
                }

                drawHud(graphics);

                // Below 20, the name for the player's skill is centred above the bottom bar.
                // From 20 to 39, hintText is shown right-aligned. At 40 or more, hintText is
                // cleared.
                if (hudTextTimer < 20) {
                    graphics.setColor(0xffffff);
                    graphics.drawString(skillTitles[player.skill], (screenWidth - font.stringWidth(skillTitles[player.skill])) / 2, screenHeight - barHeight - 10, 20);
                } else if (hudTextTimer >= 20 && hudTextTimer < 40) {
                    drawOutlinedString(graphics, hintText, (screenWidth - font.stringWidth(hintText)) - 10, screenHeight - barHeight - 20, 0, 0xffffff);
                } else {
                    hintText = "";
                }

                // 缩略地图
                if (minimapShown) {
                    if (minimapUnlocked) {
                        // Minimap: two pixels per cell at the top right, green for empty-floor
                        // cells and red for cells with a negative layer byte. The player's dot
                        // divides the position by 16.
                        int baseX = screenWidth - (mapCols + 40);
                        for (int y = 0; y < mapRows; y++) {
                            for (int x = 0; x < mapCols; x++) {
                                if (tileAt(x, y, 0) == emptyTile) {
                                    graphics.setColor(0x00ff00); //画路面
                                    graphics.fillRect(x * 2 + baseX, y * 2 + 10, 1, 1);
                                }
                                if ((readLayerByte((mapCols * y) + x, 1) < 0) || (readLayerByte((mapCols * y) + x, 0) < 0)) {
                                    graphics.setColor(0xff0000); //画障碍物
                                    graphics.fillRect(x * 2 + baseX, y * 2 + 10, 1, 1);
                                }
                            }
                        }
                        graphics.setColor(255); //蓝色
                        graphics.fillRect((player.x / 16) * 2 + baseX, (player.y / 16 + 1) * 2 + 10, 3, 3);
                    } else {
                        // Clearing minimapShown after requesting the dialog means it is asked for once
                        // rather than on every frame.
                        showDialog("\u7f29\u7565\u5730\u56fe\u672a\u5f00\u542f\uff01", 1000, true);
                        minimapShown = false;
                    }
                }
                break;

            case 13: {  /* 游戏加载 */
                if (loadingFrames == null) {
                    loadingFrames = splitFrames(imageLoader.loadImage("/m5.png"), 21, 22);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                String msg = "加载中...";
                graphics.drawString(msg, (screenWidth - font.stringWidth(msg)) / 2 + 8, screenHeight / 2 - 50, 20);
                // Without a total, only the loading text is drawn.
                if (loadTotal <= 0) {
                    return;
                }
                // loadProgress 3 of loadTotal 6 shows 50% and a 69-pixel bar; the bar is capped at
                // 138 pixels.
                int progress = (loadProgress * 100) / loadTotal;
                if (progress >= 100) {
                    progress = 100;
                }
                graphics.drawString(String.valueOf(progress) + "%", (screenWidth - font.stringWidth(msg)) / 2 + 20, screenHeight / 2 - 20, 20);

                graphics.drawRect(58, 170, 140, 13);
                graphics.setColor(0xff0000);
                int barWidth = (loadProgress * 138) / loadTotal;
                if (barWidth > 138) {
                    barWidth = 138;
                }
                // The bar and its icon appear only when loadTotal is above 5.
                if (loadTotal > 5) {
                    graphics.fillRect(59, 171, barWidth, 12);
                    // The icon cycles through the first four frames of loadingFrames and follows the
                    // end of the bar, so loadingFrames needs at least four frames.
                    graphics.drawImage(loadingFrames[loadProgress % 4], (barWidth - 4) + 45, 190, 0);
                }
                break;
            }

            case 14:
                if (dialogBox != null)
                    dialogBox.paint(graphics);
                break;

            case 15:
                drawPanel(graphics, 30, 28, 180, 180, false);
                graphics.setFont(font);
                for (int idx = 0; idx < textLines.length; idx++) {
                    // Lines are centred and drawn 28 pixels apart from y = 40.
                    drawOutlinedString(graphics, textLines[idx], (screenWidth - font.stringWidth(textLines[idx])) / 2, 40 + idx * 28, 0xffff00, 0);
                }
                break;

            case 17:  /* 状态信息显示 */
                drawScrolled(graphics);
                if (tabBar != null) { tabBar.paint(graphics); }
                if (animFrame++ >= 3) { animFrame = 0; }
                drawPanel(graphics, 10, 28, 220, 220, false);
                statsPanel.paint(graphics);

                // attributePanel is drawn only in the collapsed layout, which scrollRow 7 marks.
                if (statsPanel.scrollRow == 7) { attributePanel.paint(graphics); }
                if (adImage != null) {
                    graphics.drawImage(adImage, 28, 220 + animFrame, 20);
                }
                drawHud(graphics);
                break;

            case 24:
                // Both images are loaded on every paint of this state.
                goldIcon = imageLoader.loadImage("/mn.png");
                headImage = imageLoader.loadImage("/tt.png");
                drawScrolled(graphics);
                if (tabBar != null && returnToTabBar) {
                    tabBar.paint(graphics);
                }
                drawPanel(graphics, 55, 28, 64, 139, false);
                drawPanel(graphics, (screenWidth / 2) + 2, 28, 64, 139, false);

                // The equipment background and grid show only on the bag panel.
                if (selectedIndex == 0) {
                    drawImageAt(graphics, background, 62, 38);
                }
                graphics.setColor(0xffff00);
                graphics.drawImage(headImage, (screenWidth / 2) + 6, 130, 20);
                graphics.drawImage(goldIcon, 58, 146, 20);
                graphics.drawString(String.valueOf(player.gold), 70, 140, 20);
                bagMenu.paint(graphics);

                if ((equipMenu != null) && (selectedIndex == 0)) {
                    equipMenu.paint(graphics);
                }
                if (buyPanel != null) {
                    buyPanel.paint(graphics);
                }

                if (actionMenu != null) {
                    actionMenu.paint(graphics);
                }

                drawHud(graphics);
                break;

            case 28:
                drawScrolled(graphics);
                if (tabBar != null)
                    tabBar.paint(graphics);
                drawPanel(graphics, 55, 28, 128, 138, false);
                drawImageAt(graphics, skillPanelImage, (screenWidth / 2 - 71) + 30, 28 + 9);
                graphics.setColor(0xffffff);
                graphics.drawString("\u6280\u80fd\u70b9:" + player.skillPoints, 65, 135, 20);
                skillMenu.paint(graphics);
                for (int i = 0; i < levels.length; i++)
                {
                    // A level of zero or less covers that cell with lockedSkillImage. skillIconX and skillIconY
                    // need at least levels.length entries.
                    if (levels[i] <= 0)
                        drawImageAt(graphics, lockedSkillImage, skillIconX[i] + 30, skillIconY[i]);
                }
                if (skillInfoMenu != null)
                    skillInfoMenu.paint(graphics);
                drawHud(graphics);
                break;

            case 38:
            case 41:
            case 48:
            case 50:
            case 104:
                drawMenuBackground(graphics);
                // mainMenu is drawn only in state 104; the other grids are drawn whenever they
                // exist.
                if (screenState == 104)
                    mainMenu.paint(graphics);
                if (helpListMenu != null)
                    helpListMenu.paint(graphics);
                if (settingsMenu != null)
                    settingsMenu.paint(graphics);
                if (characterMenu != null)
                    characterMenu.paint(graphics);
                if (entryMenu != null)
                    entryMenu.paint(graphics);
                break;

            case 39:
                // Help image layout: over the menu background when opened from the help list, over
                // the map otherwise, with any parent grid that still exists drawn underneath.
                if (tabBar == null && gameMenu == null) {
                    if (helpListMenu != null) {
                        drawMenuBackground(graphics);
                        drawHelpScreen(graphics, true);
                        return;
                    }
                    drawScrolled(graphics);
                    drawHelpScreen(graphics, true);
                    return;
                }
                drawScrolled(graphics);
                if (tabBar != null)
                    tabBar.paint(graphics);
                if (gameMenu != null)
                    gameMenu.paint(graphics);
                drawHelpScreen(graphics, true);
                break;

            case 40: {  /* 得分情况 */
                // The button frames are split again on every paint.
                buttonImages = splitFrames(imageLoader.loadImage("/uc.png"), 27, 18);
                drawScrolled(graphics);
                if (tabBar != null)
                    tabBar.paint(graphics);
                drawPanel(graphics, 25, 18, 128, 148, false);

                graphics.setColor(0xff0000);
                String titleStr = "的得分情况";
                // The name shown is field 1 of playerKey, centred.
                graphics.drawString(extractField(playerKey, 1, " "), (screenWidth - font.stringWidth(extractField(playerKey, 1, " "))) / 2,
                        18 + 7, 20);
                graphics.drawString(titleStr, (screenWidth - font.stringWidth(titleStr)) / 2, 18 + 25, 20);
                graphics.drawLine(27, 18 + 44, 27 + 123, 18 + 44);
                graphics.setColor(0xffffff);
                for (int idx = 0; idx < statNames.length; idx++)
                {
                    graphics.drawString(statNames[idx], 33, 70 + idx * 20, 20);
                    graphics.drawString(Integer.toString(counters[idx]), 100, 70 + idx * 20, 20);
                }
                graphics.drawImage(buttonImages[0], 33, 142, 20);
                graphics.drawImage(buttonImages[1], 120, 142, 20);
                drawHud(graphics);
                break;
            }

            case 44:
                drawScrolled(graphics);
                if (tabBar != null)
                    tabBar.paint(graphics);
                if (rankingMenu != null)
                    rankingMenu.paint(graphics);
                drawHud(graphics);
                break;

            case 45: {
                String msg = "网络连接中...";
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, false);
                graphics.setColor(0xffffff);
                graphics.drawString(msg, (screenWidth - font.stringWidth(msg)) / 2, screenHeight / 2, 20);
                repaint();
                break;
            }

            case 46: {
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, false);
                String failMsg = "网络连接失败！";
                graphics.setColor(0xffffff);
                graphics.drawString(failMsg, (screenWidth - font.stringWidth(failMsg)) / 2, screenHeight / 2, 20);
                repaint();
                break;
            }

            case 47: {  /* 建立选择菜单后转到状态44 */
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, false);
                int itemCount = statNames.length;
                String[] pageLabels = new String[itemCount];
                for (int idx = 0; idx < itemCount; idx++)
                    pageLabels[idx] = statNames[idx];
                // The menu is built in paint, after which keys go to state 44.
                rankingMenu = new ImageGrid("请选择", pageLabels, 22, 25, itemCount, 1, 42);
                rankingMenu.centerX();
                rankingMenu.activate();
                rankingMenu.setVisible(true);
                screenState = 44;
                break;
            }

            case 51: {  /* 排行榜 */
                rankHeaderImage = imageLoader.loadImage("/scte.png");
                scoreLineImage = imageLoader.loadImage("/scli.png");
                rankTitleImage = imageLoader.loadImage("/scre.png");
                digitImage = imageLoader.loadImage("/num.png");
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, false);
                graphics.drawImage(rankTitleImage, (screenWidth - rankTitleImage.getWidth()) / 2, 10, 20);
                int scoreLineW = scoreLineImage.getWidth();
                // scoreLineImage is tiled across the screen with two-pixel gaps, above and below
                // the list.
                for (int idx = 0; idx < screenWidth / scoreLineW; idx++)
                    drawImageAt(graphics, scoreLineImage, 2 + idx * (scoreLineW + 2), 24);

                graphics.drawImage(rankHeaderImage, 18, 28, 20);
                // Ten rows per page, 14 pixels apart: rank number, name and score, all drawn with
                // the digit strip.
                for (int idx = 0; idx < 10; idx++)
                {
                    drawDigits(graphics, digitImage, (idx + 1) + "", 23, 42 + idx * 14, 6, 0);
                    drawDigits(graphics, digitImage, nameRows[currentPage][idx], 50, 42 + idx * 14, 6, 0);
                    drawDigits(graphics, digitImage, scoreRows[currentPage][idx], 125, 42 + idx * 14, 6, 0);
                }

                for (int idx = 0; idx < screenWidth / scoreLineW; idx++)
                    drawImageAt(graphics, scoreLineImage, 2 + idx * (scoreLineW + 2), 178);

                graphics.setColor(0xffffff);
                graphics.drawString(playerName + "   " + "第" + playerRanks[currentPage] + "名", 23, 186, 20);
                break;
            }

            case 52: { //游戏暂停
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The pause text is wrapped to the screen width and centred line by line.
                String messages[] = wrapText("游戏暂停按右软键返回\n\n\n如果您在打电话，请在\n挂断电话后返回游戏！\n", screenWidth);
                graphics.setFont(this.font);
                for (int i = 0; i < (messages.length); i++) {
                    drawOutlinedString(graphics, messages[i], (screenWidth - font.stringWidth(messages[i])) / 2, 80 + i * 15, 0xffff00, 0);
                }
                break;
            }

            case 55:
                if (shopMenu != null)
                    shopMenu.paint(graphics);
                break;

            case 100:
                break;

            case 101: {  //首页
                drawMenuBackground(graphics);
                // The prompt is hidden one frame in four, as animFrame runs 1, 2, 3, then 0.
                if (animFrame++ >= 3) { animFrame = 0; }
                if (adImage != null)
                    graphics.drawImage(adImage, screenWidth - 10, (screenHeight + animFrame) - 18, 20);
                graphics.setColor(0xffffff);
                graphics.setFont(font);
                String str = "按任意键开始！";
                if (animFrame >= 1)
                    graphics.drawString(str, (screenWidth - font.stringWidth(str)) / 2, 180, 20);
                break;
            }

            case 102:
                if (animTick == 0 || animTick == 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    helpTextView.paint(graphics);
                }
                // State 102 keeps requesting repaints.
                repaint();
                break;

            case 108:
                if (reviveMenu != null)
                    reviveMenu.paint(graphics);
                break;

            default:
                break;
        }

    }

    // 取出屏幕区域的像素，按遮罩着色后绘制或生成图片
    private Image drawMaskedImage(Graphics graphics, Image image, int x, int y, int sampleDx, int sampleDy, int tintMode, int maskIndex, boolean createMode)
    {
        // A mask that would not lie inside the screen with a one-pixel margin is skipped, and null
        // is returned.
        if ((x < 0) || (y < 0) || (x > screenWidth - maskWidths[maskIndex] - 1) || (y > screenHeight - maskHeights[maskIndex] - 1))
            return null;
        // scratchRgb[maskIndex] is one scratch buffer per mask. The instance and static variants share
        // it, and every call overwrites its contents.
        int rgb[] = scratchRgb[maskIndex];
        // Pixels are read from the source image at x + sampleDx, y + sampleDy but written to the
        // screen at x, y, so sampleDx and sampleDy shift what is sampled under the frame.
        image.getRGB(rgb, 0, maskWidths[maskIndex], x + sampleDx, y + sampleDy, maskWidths[maskIndex], maskHeights[maskIndex]);
        int frameRgb[] = maskRgb[maskIndex];
        // Pixels are processed ten at a time, up to the largest multiple of 10. A 25x25 mask
        // therefore handles 620 pixels, and the last 5 keep their sampled colour.
        int maxIndex = (maskWidths[maskIndex] * maskHeights[maskIndex] / 10) * 10;
        for (int p = 0; p < maxIndex; p += 10)
        {
            // A mask pixel equal to screenState makes the output pixel 0, which is fully transparent
            // because drawRGB and createRGBImage are both called with alpha processing on. Any
            // other mask pixel tints the screen pixel, and its upper sixteen bits (sign-extended
            // by the arithmetic shift) are passed as the third argument.
            if (frameRgb[p] != screenState) rgb[p] = tintColor(rgb[p], tintMode, frameRgb[p] >> 16); else rgb[p] = 0;
            if (frameRgb[p+1] != screenState) rgb[p+1] = tintColor(rgb[p+1], tintMode, frameRgb[p+1] >> 16); else rgb[p+1] = 0;
            if (frameRgb[p+2] != screenState) rgb[p+2] = tintColor(rgb[p+2], tintMode, frameRgb[p+2] >> 16); else rgb[p+2] = 0;
            if (frameRgb[p+3] != screenState) rgb[p+3] = tintColor(rgb[p+3], tintMode, frameRgb[p+3] >> 16); else rgb[p+3] = 0;
            if (frameRgb[p+4] != screenState) rgb[p+4] = tintColor(rgb[p+4], tintMode, frameRgb[p+4] >> 16); else rgb[p+4] = 0;
            if (frameRgb[p+5] != screenState) rgb[p+5] = tintColor(rgb[p+5], tintMode, frameRgb[p+5] >> 16); else rgb[p+5] = 0;
            if (frameRgb[p+6] != screenState) rgb[p+6] = tintColor(rgb[p+6], tintMode, frameRgb[p+6] >> 16); else rgb[p+6] = 0;
            if (frameRgb[p+7] != screenState) rgb[p+7] = tintColor(rgb[p+7], tintMode, frameRgb[p+7] >> 16); else rgb[p+7] = 0;
            if (frameRgb[p+8] != screenState) rgb[p+8] = tintColor(rgb[p+8], tintMode, frameRgb[p+8] >> 16); else rgb[p+8] = 0;
            if (frameRgb[p+9] != screenState) rgb[p+9] = tintColor(rgb[p+9], tintMode, frameRgb[p+9] >> 16); else rgb[p+9] = 0;
        }

        Image img = null;
        // With createMode the result is returned as an image instead of being drawn.
        if (createMode)
            img = Image.createRGBImage(rgb, maskWidths[maskIndex], maskHeights[maskIndex], true);
        else
            graphics.drawRGB(rgb, 0, maskWidths[maskIndex], x, y, maskWidths[maskIndex], maskHeights[maskIndex], true);
        return img;
    }

    /**
     * Draws the masked, tinted view at x, y only when createMode is true, and then draws it
     * directly rather than as an image. The sample offset is the part of the camera scroll below
     * one tile. cameraX -40 with 16-pixel tiles gives -40 / 16 * 16 = -32, so offsetX is -(-40 +
     * 32) = 8, matching drawScrolled drawing mapBuffer at -8.
     */
    public final void drawCameraImage(Graphics graphics, Image image, Image mask, int x, int y, int tintMode, int maskIndex, boolean createMode)
    {
        if (createMode)
        {
            int offsetX = -1 * (MainMidlet.screen.cameraX + Math.abs(MainMidlet.screen.cameraX / MainMidlet.screen.tileWidth * MainMidlet.screen.tileWidth));
            int offsetY = -1 * (MainMidlet.screen.cameraY + Math.abs(MainMidlet.screen.cameraY / MainMidlet.screen.tileHeight * MainMidlet.screen.tileHeight));
            drawMaskedImage(graphics, image, x, y, offsetX, offsetY, tintMode, maskIndex, false);
        }
    }

    /**
     * Static form of drawCameraImage that always draws, through drawMaskedImageStatic.
     */
    public static void drawCameraImageStatic(Graphics graphics, Image image, Image mask, int x, int y, int tintMode, int maskIndex)
    {
        int offsetX = -1 * (MainMidlet.screen.cameraX + Math.abs(MainMidlet.screen.cameraX / MainMidlet.screen.tileWidth * MainMidlet.screen.tileWidth));
        int offsetY = -1 * (MainMidlet.screen.cameraY + Math.abs(MainMidlet.screen.cameraY / MainMidlet.screen.tileHeight * MainMidlet.screen.tileHeight));
        drawMaskedImageStatic(graphics, image, x, y, offsetX, offsetY, tintMode, maskIndex, false);
    }

    /**
     * Same steps as drawMaskedImage without an instance; both methods write into the shared
     * scratchRgb buffers.
     */
    private static Image drawMaskedImageStatic(Graphics graphics, Image image, int x, int y, int sampleDx, int sampleDy, int tintMode, int maskIndex, boolean createMode)
    {
        if ((x < 0) || (y < 0) || (x > screenWidth - maskWidths[maskIndex] - 1) || (y > screenHeight - maskHeights[maskIndex] - 1))
            return null;
        int rgb[] = scratchRgb[maskIndex];
        image.getRGB(rgb, 0, maskWidths[maskIndex], x + sampleDx, y + sampleDy, maskWidths[maskIndex], maskHeights[maskIndex]);
        int frameRgb[] = maskRgb[maskIndex];
        int maxIndex = (maskWidths[maskIndex] * maskHeights[maskIndex] / 10) * 10;
        for (int p = 0; p < maxIndex; p += 10)
        {
            if (frameRgb[p] != screenState) rgb[p] = tintColor(rgb[p], tintMode, frameRgb[p] >> 16); else rgb[p] = 0;
            if (frameRgb[p+1] != screenState) rgb[p+1] = tintColor(rgb[p+1], tintMode, frameRgb[p+1] >> 16); else rgb[p+1] = 0;
            if (frameRgb[p+2] != screenState) rgb[p+2] = tintColor(rgb[p+2], tintMode, frameRgb[p+2] >> 16); else rgb[p+2] = 0;
            if (frameRgb[p+3] != screenState) rgb[p+3] = tintColor(rgb[p+3], tintMode, frameRgb[p+3] >> 16); else rgb[p+3] = 0;
            if (frameRgb[p+4] != screenState) rgb[p+4] = tintColor(rgb[p+4], tintMode, frameRgb[p+4] >> 16); else rgb[p+4] = 0;
            if (frameRgb[p+5] != screenState) rgb[p+5] = tintColor(rgb[p+5], tintMode, frameRgb[p+5] >> 16); else rgb[p+5] = 0;
            if (frameRgb[p+6] != screenState) rgb[p+6] = tintColor(rgb[p+6], tintMode, frameRgb[p+6] >> 16); else rgb[p+6] = 0;
            if (frameRgb[p+7] != screenState) rgb[p+7] = tintColor(rgb[p+7], tintMode, frameRgb[p+7] >> 16); else rgb[p+7] = 0;
            if (frameRgb[p+8] != screenState) rgb[p+8] = tintColor(rgb[p+8], tintMode, frameRgb[p+8] >> 16); else rgb[p+8] = 0;
            if (frameRgb[p+9] != screenState) rgb[p+9] = tintColor(rgb[p+9], tintMode, frameRgb[p+9] >> 16); else rgb[p+9] = 0;
        }

        Image img = null;
        if (createMode)
            img = Image.createRGBImage(rgb, maskWidths[maskIndex], maskHeights[maskIndex], true);
        else
            graphics.drawRGB(rgb, 0, maskWidths[maskIndex], x, y, maskWidths[maskIndex], maskHeights[maskIndex], true);
        return img;
    }

    // Blends the colour towards a per-mode tint, weighted by alpha; returns 0 for nearly transparent input.
    private static int tintColor(int rgb, int mode, int alpha) {
        int red = (byte) (rgb >> 16) & 255;
        int green = (byte) (rgb >> 8) & 255;
        int blue = rgb & 255;
        // Only the low eight bits of alpha are used; from the mask value shifted by 16, these are
        // the mask's red channel. Below 5 the result is fully transparent.
        if ((alpha &= 255) < 5) {
            return 0;
        }
        int blueOut = 0;
        int greenOut = 0;
        int redOut = 0;
        // Mode 0 adds 5, 100 and 10 to red, green and blue. A mode other than 0 to 3 leaves the
        // targets at 0, so the blend moves toward black.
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
        // Each channel is (target * alpha + source * (255 - alpha)) / 255. In mode 0 with green
        // 50, alpha 255 gives 150 and alpha 128 gives (150*128 + 50*127) / 255 = 100.
        return 0xFF000000 | (redOut * alpha + red * (255 - alpha)) / 255 << 16 | (greenOut * alpha + green * (255 - alpha)) / 255 << 8 | (blueOut * alpha + blue * (255 - alpha)) / 255;
    }

    /**
     * Draws the bottom bar: the potion icons from hpItemSlot and mpItemSlot, the experience bar,
     * the hp and mana gauges and the current skill icon.
     */
    private void drawHud(Graphics graphics) {
        drawImageAt(graphics, this.barBackground, 0, screenHeight - this.barHeight);
        if (this.hpItemSlot >= 0 && bagItems[this.hpItemSlot] >= 0) {
            graphics.drawImage(this.iconImages[bagItems[this.hpItemSlot]], 146, screenHeight - this.barHeight / 2, 20);
        }
        if (this.mpItemSlot >= 0 && bagItems[this.mpItemSlot] >= 0) {
            graphics.drawImage(this.iconImages[bagItems[this.mpItemSlot]], 165, screenHeight - this.barHeight / 2, 20);
        }
        // Example: exp 45 of 90 needed gives 50%, which is 18 of the 36-pixel bar. Values
        // above 100% are capped, and negative widths become 0.
        int percent = 100 * player.exp / this.calcExpNeeded();
        if (percent >= 100) {
            percent = 100;
        }
        int barWidth;
        if ((barWidth = 36 * percent / 100) < 0) {
            barWidth = 0;
        }
        // The experience bar colour depends on autoBattle.
        if (this.autoBattle) {
            graphics.setColor(4704512);
        } else {
            graphics.setColor(14801664);
        }
        graphics.fillRect(42, screenHeight - 14, barWidth, 7);
        int height = this.gaugeImages[0].getHeight();
        // Fill heights scale with the current value: a 28-pixel gauge at 50 of 100 hp shows 14
        // pixels.
        this.drawBar(graphics, this.gaugeImages[0], height * player.hp / player.maxHp, 13);
        this.drawBar(graphics, this.gaugeImages[1], height * player.mana / player.maxMana, screenWidth - this.gaugeImages[1].getWidth() - 13);
        graphics.drawImage(this.currentSkillIcon, 113, screenHeight - this.currentSkillIcon.getHeight() - 4, 20);
    }

    /**
     * Draws the empty gauge, then the full image clipped to its bottom fillHeight pixels, and
     * restores a full-screen clip.
     */
    private void drawBar(Graphics graphics, Image image, int fillHeight, int x) {
        int height = image.getHeight();
        drawImageAt(graphics, this.gaugeImages[2], x, screenHeight - height);
        graphics.setClip(x, screenHeight - fillHeight, image.getWidth(), height);
        drawImageAt(graphics, image, x, screenHeight - height);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Moves the player one step toward moveDir. It fires the cell trigger when a new cell is
     * entered, sets the speed from stamina during play, then steps where canMoveSprite allows.
     */
    private void movePlayer(int moveDir) {
        player.setFacing(moveDir);
        int cellIdx = this.cellIndex(player.x + player.shadowX + player.shadowW / 2, player.y + player.shadowY + player.shadowH / 2);
        int triggerIndex;
        // A cell script fires only on entering a new cell while scriptState is 5. Setting it to 3
        // stops a second trigger until it returns to 5.
        if ((triggerIndex = this.findBlockIndex(cellIdx)) != -1 && this.lastCell != cellIdx && scriptState == 5) {
            loadScript(assetLoader, new StringBuffer().append("/").append(this.triggerScripts[triggerIndex]).toString());
            scriptState = 3;
        }
        this.lastCell = cellIdx;
        // In state 11, stamina drops by one per fast move, and the step is 6 while stamina exceeds
        // maxStamina/5. Example: maxStamina 50 gives a threshold of 10. Stamina 12 gives two fast moves,
        // then step 4.
        if (screenState == 11) {
            if (player.stamina > 0 && player.moveStep == 6) {
                --player.stamina;
            }
            if (player.stamina > player.maxStamina / 5) {
                player.moveStep = 6;
            } else {
                player.moveStep = 4;
            }
        }
        // Values 1 to 4 are single directions. Larger values are tried as each direction listed in
        // diagonalDirs, so one blocked component still lets the other slide.
        if (moveDir <= 4) {
            player.moveDir = moveDir;
            if (this.canMoveSprite(player)) {
                this.stepPlayer(moveDir);
            }
        } else {
            player.moveDir = moveDir;
            int length = player.diagonalDirs.length;
            for (int i = 0; i < length; ++i) {
                player.setFacing(player.diagonalDirs[i]);
                if (this.canMoveSprite(player)) {
                    this.stepPlayer(player.diagonalDirs[i]);
                }
            }
            player.setDirection(player.moveDir);
        }
    }

    /**
     * Tests whether sprite can take one step in its facing direction. The next position must keep
     * the sprite inside the map. All nine probe points of its shadow box must be walkable, and no
     * nearby sprite may be hit. Besides the result, it sets lastTile, blocked, attacking and
     * focusId, and it may start talk scripts.
     */
    private boolean canMoveSprite(Fighter sprite) {
        this.lastTile = -1;
        this.blocked = false;
        this.attacking = false;
        int left = sprite.x + sprite.shadowX;
        int top = sprite.y + sprite.shadowY;
        int x = sprite.x;
        int y = sprite.y;
        int step = sprite.moveStep;
        if (sprite.moveDir > 4) {
            step /= 2;
        }
        // Direction 1 adds the step to y and 3 subtracts it; 2 subtracts moveStep from x and 4
        // adds it. Only the vertical step is halved on diagonal moves.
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
        // The probe points are the shadow's four corners, its four edge midpoints and its centre.
        // lastTile records each point's cell as it is tested.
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
            // An exception while scanning the sprites counts as a free move.
            int free = 1;
            try {
                int size = activeSprites.size();
                for (int i = 0; i < size; ++i) {
                    Fighter other;
                    int dxCells = Math.abs((other = (Fighter) activeSprites.elementAt(i)).x - sprite.x) / this.tileWidth;
                    int dyCells = Math.abs(other.y - sprite.y) / this.tileHeight;
                    // Only sprites with a different id that are less than two tiles away on
                    // both axes are hit-tested.
                    if (other.id != sprite.id && dxCells < 2 && dyCells < 2) {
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
                            // A non-player sprite that talks on contact and touches the sprite at
                            // index 0 starts its talk script while the player is alive.
                            if (sprite.side != 1 && i == 0 && sprite.talksOnContact && sprite.hp > 0 && scriptState == 5) {
                                this.attacking = true;
                                this.focusId = sprite.id;
                                if (player.hp > 0) {
                                    loadScript(assetLoader, sprite.talkScript);
                                }
                                scriptState = 3;
                            }
                            // When the player bumps into a sprite, that sprite becomes focused. If
                            // it talks on contact, it turns to face the player and its script
                            // runs.
                            if (sprite.side == 1) {
                                this.focusId = other.id;
                                Fighter target;
                                if ((target = this.findSprite(this.focusId)) != null && scriptState == 5 && target.talksOnContact) {
                                    target.setFacing(player.direction);
                                    if (player.hp > 0) {
                                        loadScript(assetLoader, target.talkScript);
                                    }
                                    scriptState = 3;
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
        // A player move that would leave the map clears the focus.
        if (sprite.id == 0) {
            this.focusId = -1;
        }
        return false;
    }

    /**
     * Rewrites the three settings labels from optionFlags; settingsMenu must exist.
     */
    private void refreshSettingLabels() {
        String musicLabel = onOffLabels[0];
        if (optionFlags[0] == 0) {
            musicLabel = onOffLabels[1];
        }
        this.settingsMenu.labels[0] = new StringBuffer().append(settingNames[0]).append(musicLabel).toString();
        String effectsLabel = onOffLabels[0];
        if (optionFlags[1] == 0) {
            effectsLabel = onOffLabels[1];
        }
        this.settingsMenu.labels[1] = new StringBuffer().append(settingNames[1]).append(effectsLabel).toString();
        String hintsLabel = onOffLabels[0];
        if (optionFlags[2] == 0) {
            hintsLabel = onOffLabels[1];
        }
        this.settingsMenu.labels[2] = new StringBuffer().append(settingNames[2]).append(hintsLabel).toString();
    }

    /**
     * nextInt() % chance is 0 about once in chance calls, and then the direction becomes a random
     * 1 to 4. With chance 1 the check always passes.
     */
    private static void randomTurn(Fighter sprite, int chance) {
        int turn = 0;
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

    /**
     * Moves a visible, active sprite by moveStep in its direction and advances its animation
     * frame, wrapping at animFrames. It does no collision test.
     */
    private static void advanceSprite(Fighter sprite) {
        if (sprite.visible && sprite.active) {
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

    /**
     * A cell blocks when its layer 0 byte is 0, when any layer byte is negative, or when its index
     * falls outside mapData.
     */
    private boolean isWalkable(int cell) {
        try {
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
     * Row-major cell of a pixel: x 40, y 20 on a 20-column map of 16-pixel tiles gives 1 * 20 + 2
     * = 22.
     */
    private int cellIndex(int x, int y) {
        return y / this.tileHeight * this.mapCols + x / this.tileWidth;
    }

    /**
     * True when the sprite box overlaps the camera view in map coordinates.
     */
    public final boolean isVisible(Fighter sprite) {
        int absX = Math.abs(this.cameraX);
        int absY = Math.abs(this.cameraY);
        if (sprite.x + sprite.width > absX && sprite.y + sprite.height > absY && sprite.x < absX + screenWidth && sprite.y < absY + screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Uses the player's screen position (posX, posY). For directions 2 and 4 it compares the
     * horizontal centre with half the screen width, and for 1 and 3 the vertical centre with half
     * the height. stepPlayer scrolls the camera only when this returns true, and any other value
     * returns true.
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

    /**
     * Returns null for an unknown id, because elementAt(-1) throws.
     */
    private Fighter findSprite(int spriteId) {
        try {
            int index = indexOfSprite(spriteId);
            return (Fighter) activeSprites.elementAt(index);
        } catch (Exception ex) {
            return null;
        }
    }

    private static int indexOfSprite(int spriteId) {
        int size = activeSprites.size();
        for (int i = 0; i < size; ++i) {
            if (((Fighter) activeSprites.elementAt(i)).id == spriteId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scrolls the camera by amount when the map edge allows it and returns false at the edge. A
     * 480-pixel-wide map on a 240-pixel screen keeps cameraX between -240 and 0. The vertical step
     * is halved on diagonal moves, and an unknown direction returns true without scrolling.
     */
    private boolean scrollCamera(int dir, int amount) {
        int step = amount;
        if (player.moveDir > 4) {
            step = amount / 2;
        }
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
        return true;
    }

    /**
     * When the player is on the matching side and the camera can move, the camera scrolls and the
     * player steps in map coordinates. Otherwise the player moves within the screen rectangle.
     */
    private void stepPlayer(int dir) {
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
        scriptState = 4;
        this.cameraY = 0;
        this.cameraX = 0;
        player.reset();
        player.moveDir = 1;
        int savedStep = player.moveStep;
        // Each step is set to one tile and moveDir to 1 so nothing is halved. Example: column 5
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
        scriptState = 3;
    }

    /**
     * Only up to 4 lines show, but the top is computed from all lines at 17 pixels each before
     * centerY. The previous screenState is kept in returnState for returning.
     */
    private void showDialog(String text, int duration, boolean clipToBounds) {
        this.dialogDuration = duration;
        tipTexts = this.wrapText(text, screenWidth - 40);
        int count;
        if ((count = tipTexts.length) >= 5) {
            count = 4;
        }
        (this.dialogBox = new ImageGrid(null, tipTexts, 8, (screenHeight - tipTexts.length * 17) / 2, count, 1, screenWidth - 26)).enabled = false;
        this.dialogBox.clipToBounds = clipToBounds;
        this.dialogBox.setVisible(true);
        this.dialogBox.centerY();
        this.returnState = screenState;
        screenState = 14;
        // Script stepping pauses until closeDialog sets 3.
        scriptState = 4;
    }

    /**
     * The previous screenState is kept in returnState so closing state 15 can return to it.
     */
    private void showLongText(String text, int scrollIndex) {
        this.textLines = this.wrapText(text, screenWidth - 60);
        this.scrollIndex = scrollIndex;
        this.returnState = screenState;
        screenState = 15;
    }

    /**
     * Drops the map, the cache and the HUD images, resets the buffer position, and returns to the
     * title through reloadResources. Setting loadedScene to " " forces the next loadScene to
     * reload.
     */
    private void releaseResources() {
        effects.removeAllElements();
        this.loadedScene = " ";
        this.cellImages = null;
        this.triggerScripts = null;
        this.clearImageCache();
        this.mapData = null;
        this.gameMenu = null;
        bandBuffer = null;
        mapBuffer = null;
        this.gaugeImages = null;
        this.barBackground = null;
        this.currentSkillIcon = null;
        System.gc();
        this.bufferTileX = 0;
        this.bufferTileY = 0;
        this.reloadResources();
    }

    private void spawnWave(int type, int count) {
        if (this.historyHead + 1 < this.maxHistory) {
            this.waveTypes[this.historyHead] = type;
            this.waveCounts[this.historyHead] = count;
            ++this.historyHead;
        }
        int row = 0;
        int col = 0;
        int placed = 0;
        for (int i = 0; i < count; ++i) {
            while (placed == 0) {
                col = Math.abs(random.nextInt() % this.mapCols);
                row = Math.abs(random.nextInt() % (this.mapRows - 3)) + 1;
                if (this.tileAt(col, row, 0) == this.emptyTile && this.tileAt(col, row + 1, 0) == this.emptyTile && this.isWalkable(row * this.mapCols + col) && this.isWalkable((row + 1) * this.mapCols + col) && !this.isCellOccupied(col, row)) {
                    placed = 1;
                }
            }
            this.spawnSprite(type, Math.abs(random.nextInt() % 4) + 1, col, row);
            placed = 0;
        }
    }

    private boolean isCellOccupied(int col, int row) {
        int size = activeSprites.size();
        for (int i = 0; i < size; ++i) {
            Fighter sprite;
            if ((sprite = (Fighter) activeSprites.elementAt(i)).x / this.tileWidth == col && sprite.y / this.tileHeight == row) {
                return true;
            }
            if (sprite.x / this.tileWidth == col && sprite.y / this.tileHeight == row + 1) {
                return true;
            }
        }
        return false;
    }

    private Fighter spawnSprite(int type, int dir, int col, int row) {
        // lastSpriteId only increases, giving each spawned sprite a new id.
        ++this.lastSpriteId;
        scriptState = 4;
        Fighter sprite = new Fighter(type, this.lastSpriteId);
        // Bonus scaling applies once, because levelBonusPending is cleared. Example: hp 200 with a level
        // gap of 4 becomes 105*200/100 = 210.
        int levelDiff = player.level - this.levelAtMapLoad;
        if (sprite.levelBonusPending && levelDiff > 0) {
            if (levelDiff <= 3) {
                sprite.hp = 102 * sprite.hp / 100;
                sprite.attack = 102 * sprite.attack / 100;
                sprite.defense = 102 * sprite.defense / 100;
            } else if (levelDiff <= 5) {
                sprite.hp = 105 * sprite.hp / 100;
                sprite.attack = 105 * sprite.attack / 100;
                sprite.defense = 105 * sprite.defense / 100;
            } else {
                sprite.hp = 110 * sprite.hp / 100;
                sprite.attack = 110 * sprite.attack / 100;
                sprite.defense = 110 * sprite.defense / 100;
            }
            sprite.levelBonusPending = false;
        }
        sprite.setDirection(dir);
        sprite.x = col * this.tileWidth;
        sprite.y = row * this.tileHeight;
        if (sprite.hp == 30000 && sprite.attack == 0) {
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
            // savedPlayerX and savedPlayerY hold the player position saved for updateState. A sprite
            // overlapping that spot is pushed a tile away.
            int probeX = this.savedPlayerX + player.shadowX;
            int probeY = this.savedPlayerY + player.shadowY;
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
        scriptState = 3;
        return sprite;
    }

    private void removeSprite(int spriteId) {
        this.focusId = -1;
        activeSprites.removeElementAt(indexOfSprite(spriteId));
    }

    private void openShop() {
        this.tabBar = new ImageGrid(null, null, 1, 1, 1, 1, 0);
        this.tabBar.focusIndex = 1;
        this.shopOpen = true;
        this.onMenuSelect(this.tabBar, 0, 1);
        this.buyPanel = this.createItemPanel(1);
        this.returnToTabBar = false;
    }

    private int addItem(byte itemType, boolean show) {
        int slot = -1;
        for (int i = 0; i < bagItems.length; ++i) {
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
        this.hpItemSlot = this.findBagSlot(0, 1);
        this.mpItemSlot = this.findBagSlot(2, 3);
    }

    private void startLoading(String alertText) {
        this.alertText = alertText;
        this.messageTimer = 0;
        screenState = 13;
        inputLocked = true;
        combatArea = true;
    }

    private void updateState() {
        if (this.resumingSave) {
            this.resumingSave = false;
            this.cameraX = this.savedCameraX;
            this.cameraY = this.savedCameraY;
            player.x = this.savedPlayerX;
            player.y = this.savedPlayerY;
            player.posX = this.savedPosX;
            player.posY = this.savedPosY;
            player.direction = this.savedDirection;
        }
        if (this.phase == 0 && this.mapScript.compareTo(this.returnScript) == 0) {
            this.startScene();
        }
        if (this.phase == 1) {
            this.phase = 2;
        }
        if (this.phase == 2 && this.mapScript.compareTo("/1.s") == 0) {
            this.spawnSprite(4, 1, player.x / this.tileWidth - 1, player.y / this.tileHeight).visible = false;
        }
        if (this.phase == 3) {
            this.walkToCell(this.returnCol, this.returnRow);
            this.phase = -1;
            this.returnRow = -1;
            this.returnCol = -1;
        }
        if (player.hp < 0) {
            player.hp = 0;
        }
        this.saveGame();
        // with help hints on, play starts on the key help
        if (optionFlags[2] == 1) {
            helpImage = imageLoader.loadImage("/help.png");
            screenState = 39;
        } else {
            screenState = 11;
        }
        inputLocked = false;
    }

    private void runStartup() {
        this.startupRunning = true;
        // Both lists are recreated before var.s loads, because addLine appends to scriptLines.
        scriptVariables = new Vector();
        scriptLines = new Vector();
        loadScript(assetLoader, "/var.s");
        scriptState = 3;
        // The script is stepped synchronously until it reports scriptState 5, with initialized set
        // only during the run.
        while (scriptState != 5) {
            this.stepScript();
        }

        this.startupRunning = false;
    }

    private static void addLine(String line) {
        scriptLines.addElement(line);
    }

	private boolean loadScript(ResourceLoader loader, String scriptName) {
		labelIndex = 0;
		if (scriptName == null)
			return false;
		if (loader.findAsset(scriptName) < 0)
			loader = imageLoader;  //当前资源中没有该脚本时改用另一资源
		scriptState = 4;
		this.scriptName = scriptName;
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
				startIndex = i;
				if (temp.trim().length() > 0) {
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
		scriptState = 3;
		return true;
	}

	private void runScript(String scriptName) {
		sceneName = requestedScene;
		scriptState = 5;
		loadScript(assetLoader, scriptName);
		scriptPos = -1;
	}

	private boolean executeCommand(String command) {
		if (command.charAt(command.length() - 1) == ':')
			return true;
		Item item = new Item();
		switch (command.charAt(0)) {
		default:
			break;

		case 'G':
			openShop();
			break;

		case 'H':
			startLoading(getArgument(command, 1));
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
			scriptState = 5;
			// scriptState 5 already stops stepping. The position is also moved past the end of the
			// script.
			scriptPos = scriptLines.size();
			break;
		case 'I':
			updateState();
			if (loadingFrames != null) {
				loadingFrames = null;
				System.gc();
			}
			break;
		case 'g':
			if (phase == 0) {
				runScript("/start.s");
				phase = 1;
			} else {
				loadScene(returnScene);
				runScript(returnScript);
				phase = 3;
			}
			break;

		case 'f':
			combatArea = false;
			break;

		case 'M':
			loadScene(getArgument(command, 1));
			break;

		case 'V':
			restoreHealth(player.maxHp);
			restoreMana(player.maxMana);
			restoreStamina(player.maxStamina);
			break;

		case ']':
			levelUp();
			break;

		case 'd':
			spawnWave(getIntArgument(command, 1),
					getIntArgument(command, 2));
			break;

		case '3':
			loadMap(getArgument(command, 1), getArgument(command, 2));
			break;

		case '>':
			player.setDirection(parseDirection(getArgument(command, 1).toLowerCase()));
			break;

		case '0':
			walkToCell(getIntArgument(command, 1), getIntArgument(command, 2));
			break;

		case '<':
			spawnSprite(getIntArgument(command, 1), parseDirection(getArgument(command, 2).toLowerCase()),
					getIntArgument(command, 3), getIntArgument(command, 4));
			break;

		case 'C':
			findSprite(getIntArgument(command, 1)).visible = getBooleanArgument(
					command, 2);
			break;

		case '7':
			item.name = getArgument(command, 1);
			item.value = getIntArgument(command, 2);
			scriptVariables.addElement(item);
			break;

		case '8':
			Item variable = (Item) scriptVariables
					.elementAt(findVariableIndex(getArgument(command, 1)));

			variable.value = getIntArgument(command, 2);
			lastFloor = variable.value;
			if (lastFloor > 0) { //存储的层数大于0，保存记录
				try {
					RecordStore store;
					store = RecordStore.openRecordStore(new StringBuffer().append(
							"SCENE").append(playerName).toString(), true);
					int nCount = store.getNumRecords();
					if (nCount <= 0) {
						for (int i = 0; i < 15; ++i)
							floorFlags[i] = 0;
						floorFlags[lastFloor - 1] = 1;
						store.addRecord(floorFlags, 0, floorFlags.length);
					} else {
						byte[] record = store.getRecord(1);
						record[lastFloor - 1] = 1;
						int unlockedCount = 0;
						for (int j = 0; j < record.length; ++j) {
							if (record[j] == 1) {
								++unlockedCount;
							}
						}
						if (lastFloor >= unlockedCount) {
							store.setRecord(1, record, 0, record.length);
						}
					}
					store.closeRecordStore();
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
			RecordStore store;
			store = RecordStore.openRecordStore(new StringBuffer().append("SCENE")
					.append(playerName).toString(), true);
			int nCount = store.getNumRecords();
			if (nCount <= 0) {
				store.closeRecordStore();
				return;
			}
			byte buf[] = store.getRecord(1);
			int unlockedCount = 0;
			for (int i = 0; i < buf.length; ++i) {
				if (buf[i] == 1)
					++unlockedCount;
			}
			store.closeRecordStore();
			// Only the count of set flags is used, not their positions, so the first unlockedCount entries
			// of mapNames are listed. This matches the in-order rule kept by the '8' command.
			String menus[] = new String[unlockedCount];
			for (int i = 0; i < unlockedCount; ++i)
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
		returnScene = sceneName;   //记录当前脚本
		returnScript = mapScript;    //记录当前场景

		if (returnCol == -1)
			returnCol = player.x / tileWidth;
		if (returnRow == -1)
			returnRow = player.y / tileHeight;

		phase = 0;
		spawnSprite(4, 1,
				returnCol, returnRow).visible = false;
	}

	// 1:下 2:左 3:上 4:右
	private static int parseDirection(String direction) {
		char ch = direction.charAt(0); // direction D for down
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
		int operatorIndex = 0;
		int i = 0;
		int len = special.length;
		for (i = 0; i < len; ++i) {
			pos = condition.indexOf(special[i]);

			if (pos >= 0) {
				operatorIndex = i;
				break;
			}
		}
		if (pos < 0)
			return false;
		temp = condition.substring(0, pos);
		int leftValue = findVariableValue(temp);
		temp = condition.substring(pos + 1, condition.length());
		int rightValue = parseInt(temp);

		switch (operatorIndex) {
		case 0:
			return leftValue < rightValue ? true : false;
		case 1:
			return leftValue == rightValue ? true : false;
		case 2:
			return leftValue > rightValue ? true : false;
		case 3:
			return leftValue != rightValue ? true : false;
		}
		return true;
	}

	private static int findVariableIndex(String name) {
		int len = scriptVariables.size();
		for (int i = 0; i < len; ++i)
			if (((Item) scriptVariables.elementAt(i)).name
					.toLowerCase()
					.compareTo(name.toLowerCase()) == 0)
				return i;
		return -1;
	}

	private static int findVariableValue(String name) {
		String tmp = null;
		String itemName = null;
		int len = scriptVariables.size();
		for (int i = 0; i < len; ++i) {
			tmp = name.toLowerCase();
			Item item = (Item) scriptVariables.elementAt(i);
			itemName = item.name.toLowerCase();

			if (itemName.compareTo(tmp) == 0)
				return item.value;
		}
		return 0;
	}

	private String getArgument(String command, int argIndex) {
		try {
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
		if (scriptState == 3)
			if (scriptPos < scriptLines.size()) {
				executeCommand((String) scriptLines.elementAt(scriptPos));
				scriptPos++;
			} else {
				scriptState = 5;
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
			if (width < 8)
				width = 8;
			if (height < 16)
				height = 16;
			shadeColor = 0x85000000;
			fillRectRgb(graphics, shadeColor, sx + 3, sy + 3, width - 6,
					height - 6);
		}
		// 	绘制四边
		graphics.setClip(sx - 3, sy, width - 4, height);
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
				return str.length();
			}
			if (numDelimiters == index)
				break;
			startPos += delimiter.length();
		}
		return startPos;
	}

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
		int visibleCols = getVisibleCols();
		int visibleRows = getVisibleRows();
		if (bufferTileX == tileX && bufferTileY == tileY)
			return;   //块坐标未变时直接返回
		Graphics buffer = mapBuffer.getGraphics();  //得到图形对象
		Graphics auxGraphics = bandBuffer.getGraphics();
		int auxWidth = bandBuffer.getWidth();
		int auxHeight = bandBuffer.getHeight();
		auxGraphics.setColor(0x00);
		int maxY = tileY + visibleRows;
		int maxX = tileX + visibleCols;
		int lastX = maxX - 1;
		int lastY = maxY - 1;
		if (bufferTileX < tileX) { //屏幕X的偏移量
			drawImageAt(buffer, mapBuffer, -tileWidth, 0);
			for (int i = maxY - 1; i >= tileY; --i) {
				drawTile(buffer, lastX, i, tileX, tileY);   //补画最右一列砖块
			}
			bufferTileX = tileX;
		} else if (bufferTileX > tileX) { //屏幕X的偏移量
			// Moving the image right or down goes through bandBuffer one tile band at a time.
			// The bands run from the bottom up, so each band is moved before the band above is
			// written over it.
			for (int i = screenRows; i >= 0; --i) {  
				auxGraphics.fillRect(0, 0, auxWidth, auxHeight);
				drawImageAt(auxGraphics, mapBuffer, 0, -i
						* tileHeight);
				drawImageAt(buffer, bandBuffer, tileWidth, i
						* tileHeight);

			}
			for (int i = maxY - 1; i >= tileY; --i)
				drawTile(buffer, tileX, i, tileX, tileY);
			bufferTileX = tileX;
		} else if (bufferTileY < tileY) {
			drawImageAt(buffer, mapBuffer, 0, -tileHeight);
			for (int i = maxX - 1; i >= tileX; --i)   
				drawTile(buffer, i, lastY, tileX, tileY);
			bufferTileY = tileY;
		} else if (bufferTileY > tileY) {
			for (int i = screenRows; i >= 0; --i) {
				auxGraphics.fillRect(0, 0, auxWidth, auxHeight);
				drawImageAt(auxGraphics, mapBuffer, 0, -i
						* tileHeight);
				drawImageAt(buffer, bandBuffer, 0, (i + 1)
						* tileHeight);
			}
			for (int i = maxX - 1; i >= tileX; --i)
				drawTile(buffer, i, tileY, tileX, tileY);
			bufferTileY = tileY;
		}
	}

	private void drawTile(Graphics graphics, int x, int y, int originCol, int originRow) {  
		if (x >= mapCols || y >= mapRows || x < 0 || y < 0)
			return;
		int drawX = (x - originCol) * tileWidth;
		int drawY = (y - originRow) * tileHeight;
		graphics.setColor(0x00);
		graphics.fillRect(drawX, drawY, tileWidth, tileHeight);
		if (tileAt(x, y, 0) != 0)                //绘制地图砖块
			drawImageAt(graphics, cellImages[tileAt(x, y, 0) - 1],
					drawX, drawY);
		if (tileAt(x, y, 1) > 0)
			drawImageAt(graphics, cellImages[tileAt(x, y, 1) - 1],
					drawX, drawY);
	}

	private void redrawBuffer() {
		Graphics buffer = mapBuffer.getGraphics();
		buffer.setColor(0x00);
		buffer.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
		int tileX = getTileRatioX();
		int tileY = getTileRatioY();
		int visibleCols = getVisibleCols();
		int maxX = tileX + visibleCols;
		int visibleRows = getVisibleRows();
		int maxY = tileY + visibleRows;
		for (int i = maxY - 1; i >= tileY; --i)
			for (int j = maxX - 1; j >= tileX; --j)
				drawTile(buffer, j, i, tileX, tileY);
		bufferTileX = tileX;
		bufferTileY = tileY;
	}

	private void drawScrolled(Graphics graphics) {
		int startX = cameraX + (java.lang.Math.abs(cameraX) / tileWidth)
				* tileWidth;
		int startY = cameraY + (java.lang.Math.abs(cameraY) / tileHeight)
				* tileHeight;
		drawImageAt(graphics, mapBuffer, startX, startY);
	}



	private static int findBagSlot(int itemId, int otherItemId) {
		for (int i = 0; i < 30; ++i) {
			byte d = bagItems[i];
			if (d == itemId || d == otherItemId)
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
			int glyphX = i * (digitWidth + spacing) + x;
			int n = number.hashCode();
			if (n == 42) { // '*' 使用数字9之后的字形
				n = 58;
			}
			n -= 48;
			graphics.setClip(glyphX, y, digitWidth, image.getHeight());
			// The strip is shifted left so only glyph n falls inside the one-glyph clip. For
			// example, "7" draws the strip at glyphX - 7 * digitWidth.
			drawImageAt(graphics, image, glyphX
					- (digitWidth * n), y);

		}
		graphics.setClip(clipx, clipy, clipwidth, clipheight);
	}



	private void drawMenuBackground(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 20);
	}

	private void drawHelpScreen(Graphics graphics, boolean needsFill) {
		int heightofBackground = barBackground.getHeight();
		int heightOfBarEnd1 = gaugeImages[0].getHeight();
		drawPanel(graphics, 0, 0, screenWidth, screenHeight,
				needsFill);
		graphics.drawImage(barBackground, 0, screenHeight - heightofBackground,
				20);
		graphics.drawImage(gaugeImages[0], 13, screenHeight - heightOfBarEnd1,
				20);
		graphics.drawImage(gaugeImages[1], screenWidth - gaugeImages[1].getWidth()
				- 13, screenHeight - heightOfBarEnd1, 20);

		graphics.drawImage(iconImages[1], 146, screenHeight
				- heightofBackground / 2, 20);
		graphics.drawImage(iconImages[3], 165, screenHeight
				- heightofBackground / 2, 20);

		graphics.drawImage(helpImage, 32, 32, 20);
	}

	public final void onDownloadStatus(int status) {
		switch (status)   
		{
		case 3:
		case 101:
			if (!DownloadTask.useIntranet)
			{
				DownloadTask.useIntranet = true;
				scoreDownload.startDownload();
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
			String allStr = new String(scoreDownload.data, 0,
					scoreDownload.data.length).trim();

			String tmpStr = null;
			for (int i = 0; i < 3; i++) {
				tmpStr = extractField(allStr, i + 2, ";");

				for (int j = 0; j < 10; j++) {
					nameRows[i][j] = "***";
					scoreRows[i][j] = "0";
				}
				int entryCount = Integer.valueOf(extractField(tmpStr, 1, ","))
						.intValue();
				System.out.println("sx=" + entryCount);
				if (entryCount > 10)
					entryCount = 10;
				for (int j = 0; j < entryCount; j++) {
					nameRows[i][j] = extractField(tmpStr, j * 2 + 2, ",");
					if (nameRows[i][j] != null
							&& nameRows[i][j].compareTo("null") == 0)
						nameRows[i][j] = "***";
					scoreRows[i][j] = extractField(tmpStr, j * 2 + 3, ",");

				}
				// field 5 holds the three page values
				String myStr = extractField(allStr, 5, ";");

				System.out.println("myStr=" + myStr);
				playerRanks[0] = extractField(myStr, 1, ",");
				playerRanks[1] = extractField(myStr, 2, ",");
				playerRanks[2] = extractField(myStr, 3, ",");

			}

			screenState = 47;
			break;
		}
	}
}
