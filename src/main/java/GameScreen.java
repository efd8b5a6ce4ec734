import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
  String[] messageLines;
  ImageGrid menuGrid;
  static final String[] reviveOptions = { "\u53d6\u6d88", "\u590d\u6d3b" };
  int menuIndex = 0;
  static byte[] saveData;
  String[] textPages;
  String[] textRows;
  byte[] rowFlags;
  public static int selectedSlot = -1;
  String smsHint = "9\u952e\u6253\u5f00\u77ed\u4fe1\u8d2d\u4e70\u83dc\u5355";
  TextField nameField;
  /**
   * 2 and 4 are the MIDP Command.BACK and Command.OK types, with priority 0.
   */
  Command backCommand = new Command("\u8fd4\u56de", 2, 0);
  Command okCommand = new Command("\u786e\u5b9a", 4, 0);
  static final String[] helpTexts = {
      "\n\n           \u9ed1\u6697\u7834\u574f\u795eII\n\n      \u9b54\u754c\u4e4b\u738b\u9ed1\u6697\u7834\u574f\u795e\u4e00\u5fc3\u60f3\u4ee5\u9ed1\u6697\u7edf\u6cbb\u4e16\u754c\uff0c\u6b64\u65f6\u4eba\u7c7b\u5f00\u59cb\u89c9\u9192\uff0c\u4e3a\u4e86\u4e16\u754c\u7684\u5149\u660e\u4e0e\u9b54\u754c\u5c55\u5f00\u4e86\u60ca\u5fc3\u52a8\u9b44\u7684\u8840\u6218\uff01\n\n           - \u6e38\u620f\u8bf4\u660e -\n\n     \u6e38\u620f\u4e2d\u88c5\u5907\u5206\u4e3a4\u79cd\u5c5e\u6027\u9752\u94dc\u3001\u6c34\u6676\u3001\u9ec4\u91d1\u3001\u6697\u91d1\uff0c\u5206\u522b\u4ee54\u79cd\u989c\u8272\u6765\u8868\u793a\u7eff\u8272\u3001\u84dd\u8272\u3001\u9ec4\u8272\u3001\u6697\u7ea2\uff0c\u8fd94\u79cd\u6709\u8272\u88c5\u5907\u5404\u63d0\u53475%\u300110%\u300120%\u300150%\u7684\u80fd\u529b\u3002\n\n           - \u6309\u952e\u8bf4\u660e -\n\n*\u952e:\u589e\u52a0\u751f\u547d\u503c\n#\u952e:\u589e\u52a0\u9b54\u6cd5\u503c\n0\u952e:\u5f00\u542f\u540e\u663e\u793a\u7f29\u7565\u5730\u56fe\n1-8\u6570\u5b57\u952e:\u53d1\u9b54\u6cd5\n9\u6570\u5b57\u952e:\u6253\u5f00\u77ed\u4fe1\u8d2d\u4e70\u88c5\u5907\u83dc\u5355\n\u65b9\u5411\u952e:4\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u6e38\u620f\u83dc\u5355\n",
      "\n\n           \u9ed1\u6697\u7834\u574f\u795eII\n\n\u7248\u672c\u53f7\uff1a1.0.0\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709\n\u90ae\u7bb1\uff1aqa@studio.example\n" };
  static final String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e",
      "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
  static final String[] onOffLabels = { "\u5f00", "\u5173" };
  static final String[] statusTabs = { "\u4eba\u7269", "\u88c5\u5907", "\u6280\u80fd", "\u5e2e\u52a9" };
  static final String[] rewardLabels = { "\u7ecf\u9a8c", "\u7b49\u7ea7", "\u91d1\u94b1" };
  static final String[] skillNames = { "\u6062\u590d\u751f\u547d", "\u6b64\u9b54\u6cd5", "\u706b\u7403", "\u72fc\u7259",
      "\u51b0\u66b4", "\u6b64\u9b54\u6cd5", "\u5468\u622a\u8f6e", "\u6b64\u9b54\u6cd5" };
  static final String[] attributeNames = { "\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b", "\u80fd\u91cf" };
  static final String[] statLabels = { "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d", "\u9b54\u6cd5",
      "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570" };
  static final String[] gameMenuItems = { "\u8d2d\u4e70\u9053\u5177", "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
      "\u6e38\u620f\u8bbe\u7f6e", "\u4fdd\u5b58\u9000\u51fa" };
  static final String[] helpMenuItems = { "\u6e38\u620f\u5e2e\u52a9", "\u6309\u952e\u64cd\u4f5c", "\u6e38\u620f\u5173\u4e8e" };
  static final String[] settingNames = { "\u97f3\u4e50\u97f3\u6548", "\u5149\u5f71\u6548\u679c", "\u5e2e\u52a9\u63d0\u793a" };
  static final String[] slotActions = { "\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272" };
  static final String[] itemActions = { "\u4f7f\u7528", "\u4e22\u5f03" };
  static final String[] equipActions = { "\u5378\u4e0b", "\u4e22\u5f03" };
  static final String[] buyActions = { "\u4e70\u8fdb", "\u53d6\u6d88" };
  static final String[] sellActions = { "\u5356\u51fa", "\u53d6\u6d88" };
  static final String[] upgradeStates = { "\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b",
      "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7" };
  static final String[] equipBonusLabels = { "\u7b49\u7ea7\u8981\u6c42", "\u589e\u52a0\u751f\u547d", "\u589e\u52a0\u6cd5\u529b",
      "\u589e\u52a0\u653b\u51fb", "\u589e\u52a0\u9632\u5fa1", "\u589e\u52a0\u547d\u4e2d\u7387",
      "\u589e\u52a0\u8010\u529b" };
  static final String[] skillInfoLabels = { "\u8981\u6c42\u7b49\u7ea7", "\u6280\u80fd\u7b49\u7ea7", "\u6700\u9ad8",
      "\u6d88\u8017\u6cd5\u529b", "\u653b\u51fb\u4f24\u5bb3", "\u6062\u590d\u751f\u547d",
      "\u6062\u590d\u9b54\u6cd5", "\u6062\u590d\u4f53\u529b", "\u6062\u590d\u6240\u6709" };
  static final int[] equipSlotTypes = { 3, 4, 5, 6, 7, 8, 9 };
  static final int[] skillFrameCounts = { 7, 3, 3, 3, 6, 4, 6, 3 };
  static final int[] skillOrder;
  static final int[] equipSlotX;
  static final int[] equipSlotY;
  static final int[] equipSlotW;
  static final int[] equipSlotH;
  static final int[] skillIconX;
  static final int[] skillIconY;
  static final byte[] shopItemIds;
  static final byte[] equipTypeOrder;
  byte[] rareItemIds = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };
  /**
   * Both tables start with the same seven values, one per equip slot.
   */
  byte[] equipLevelCaps = { 11, 14, 18, 18, 24, 28, 33 };
  byte[] equipLevelCapsBase = { 11, 14, 18, 18, 24, 28, 33 };
  byte[] bossLevels = { 18, 28 };
  static byte[] mapVisited;
  static final String[] mapNames;
  int mapIndex;
  public static int[] slotValues;
  public static int currentStage;
  String[] slotNames = new String[3];
  String[][] slotDetails = new String[3][10];
  String[][] slotInfo = new String[3][10];
  public static Fighter player;
  static byte screenState;
  byte subState;
  ImageGrid shopMenu;
  boolean paused = false;
  static final String[] smsItems;
  public static boolean keyUp;
  public static boolean keyDown;
  public static boolean keyLeft;
  public static boolean keyRight;
  public static boolean keyFire;
  public static boolean keySoft;
  private Thread gameThread;
  public static int frameDelay;
  static ResourceLoader assetLoader;
  static ResourceLoader imageLoader;
  Image[] frameImages;
  Image headImage;
  Image footImage;
  Image titleImage;
  Image panelImage;
  public Image[] heroFrames;
  public Image[] effectFrames;
  public Image[] barEnds;
  public Image[] skillIcons;
  Image digitImage;
  Image barBackground;
  Image cachedImage;
  Image boxImage;
  Image arrowImage;
  Image cursorImage;
  Image logoImage;
  Image mapImage;
  Image backgroundImage;
  Image adImage;
  static Image menuBgImage;
  static Image dialogImage;
  static Image minimapImage;
  int barHeight;
  static int[][] frameRgbA;
  static int[][] frameRgbB;
  static int[] frameWidths;
  static int[] frameHeights;
  public static int[] itemCounts;
  int tickCounter;
  int scrollOffset;
  int scrollMax;
  // music, effects, hints and one more flag, stored in record 1 of "ST"
  public static byte[] optionFlags;
  // translucent black overlay (0x85000000)
  public static int shadeColor;
  byte[] mapData;
  public static byte[] mapRowBytes;
  public static byte itemTypeCount;
  Image[] itemImages;
  static GameObject selectedObject;
  static Vector activeSprites;
  static Vector effects;
  byte moveStep = 2;
  int cursorX;
  int cursorY;
  String titleText;
  String[] menuItems;
  int[] menuValues;
  int menuX;
  int menuY;
  int menuWidth;
  int menuHeight;
  int menuCount;
  int menuTop;
  static byte loadStep;
  static byte imageCacheSize;
  static String[] cachedNames;
  static Image[][] cachedImages;
  int cameraX;
  int cameraY;
  boolean showMap;
  boolean showDialog;
  int dialogX;
  int dialogY;
  int dialogWidth;
  int dialogHeight;
  String pendingMessage = null;
  int hintTimer;
  String promptText;
  String blankText = new String(" ");
  int textScroll;
  boolean textDone;
  int pageIndex;
  int pageCount;
  int lineIndex;
  int lineCount;
  int lineHeight;
  int textX;
  int textY;
  byte textColorIndex;
  int effectSlots = 5;
  /**
   * effectSlots must stay declared above these arrays. Field initialisers run in order, and the
   * arrays take their length, 5, from it once; later changes do not resize them.
   */
  int[] effectX = new int[effectSlots];
  int[] effectY = new int[effectSlots];
  int effectTimer;
  int effectIndex;
  static byte[] bagItems;
  static byte bagRows;
  static byte bagColumns;
  static byte shopRows;
  static byte shopColumns;
  String[] itemNames;
  String[] itemDescriptions;
  static byte[] bagLevels;
  String[] skillDescriptions;
  String[] questTexts;
  Image[] iconImages;
  public static int currentPage;
  String playerName;
  String[] recordNames;
  boolean editingName;
  public static boolean hintsEnabled;
  boolean firstFrame = true;
  boolean loading = false;
  String topText = " ";
  String bottomText = " ";
  int infoX;
  int infoY;
  int selectedRecord = -1;
  String inputText = "";
  int inputIndex;
  String websiteUrl = "http://studio.example/go.asp?g=731";
  static byte[] equippedIds;
  static byte[] equippedLevels;
  static byte equipSlotCount;
  static byte[] bagIds;
  static byte[] bagCounts;
  int lastFrameMs;
  static byte[] skillLevels;
  public static String playerKey;
  int frameCount;
  int fps;
  ImageGrid mainMenu;
  ImageGrid gameMenu;
  ImageGrid helpMenu;
  ImageGrid settingsMenu;
  ImageGrid slotMenu;
  ImageGrid itemMenu;
  ImageGrid equipMenu;
  ImageGrid buyMenu;
  ImageGrid sellMenu;
  ImageGrid skillMenu;
  ImageGrid statusMenu;
  ImageGrid reviveMenu;
  ImageGrid smsMenu;
  ImageGrid confirmMenu;
  ImageGrid mapMenu;
  ImageGrid upgradeMenu;
  ImageGrid attributeMenu;
  ImageGrid questMenu;
  ImageGrid aboutMenu;
  int gridX;
  int gridY;
  static String[] tipTexts;
  String tipText;
  private static int idleTicks;
  public int labelIndex;
  private static Vector loadedItems;
  public static Vector messages;
  public static int messageDelay;
  String lastMessage;
  public boolean needsInit = true;
  boolean assetsLoaded;
  boolean firstLoad = true;
  public int offsetX;
  public int offsetY;
  boolean menuOpen = false;
  boolean exiting;

  static {
    int[] frameCountsA = { 12, 14, 12, 13, 12, 16, 13, 13 };
    int[] frameCountsB = { 12, 14, 8, 10, 16, 16, 16, 16 };
    skillOrder = new int[] { 2, 0, 3, 5, 1, 4, 6, 7 };
    // These four tables, equipSlotTypes and equipTypeOrder each have seven entries, one per equip
    // slot, matching equipSlotCount.
    equipSlotX = new int[] { 32, 48, 67, 32, 47, 65, 48 };
    equipSlotY = new int[] { 48, 37, 46, 81, 61, 82, 115 };
    equipSlotW = new int[] { 13, 15, 14, 14, 17, 16, 15 };
    equipSlotH = new int[] { 13, 15, 14, 19, 19, 16, 15 };
    // These two tables, together with skillNames and skillFrameCounts, have eight entries each,
    // one per skill. skillOrder is a permutation of 0..7 over the same indices.
    skillIconX = new int[] { 50, 50, 99, 86, 86, 112, 112, 112 };
    skillIconY = new int[] { 67, 93, 37, 66, 93, 66, 93, 120 };
    shopItemIds = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };
    equipTypeOrder = new byte[] { 3, 1, 2, 4, 5, 6, 7 };
    // This has fifteen entries, one per mapNames entry.
    mapVisited = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    mapNames = new String[] { "\u6cd5\u5e08\u8425\u5730", "\u8352\u829c\u5927\u5730", "\u7a7a\u65f7\u5927\u5730",
        "\u8840\u8165\u5927\u5730", "\u5730\u4e4b\u9634\u5f71", "\u6697\u9ed1\u6d1e\u7a74",
        "\u7fa4\u9b54\u4e71\u821e", "\u6050\u6016\u4e4b\u6e90", "\u9ec4\u6c99\u5e73\u539f",
        "\u4e18\u9675\u9ad8\u5730", "\u5bc2\u9759\u4e4b\u5cad", "\u9ad8\u539f\u4e4b\u5dc5",
        "\u7a7a\u65f7\u5927\u5385", "\u98ce\u66b4\u5927\u5385", "\u90aa\u6076\u738b\u5ea7" };
    // Three slots, matching slotNames, slotDetails and slotInfo.
    slotValues = new int[3];
    player = new Fighter();
    smsItems = new String[] { "\u8d2d\u4e70\u6e38\u620f\u9053\u5177", "\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c2\u5143/\u6b21",
        "\u8d2d\u4e70\u9b54\u6cd5\u4e0a\u96502\u5143/\u6b21" };
    frameRgbA = new int[3][1];
    frameRgbB = new int[3][1];
    frameWidths = new int[3];
    frameHeights = new int[3];
    itemCounts = new int[] { 2, 1, 3, 0, 1, 3, 1, 1, 0 };
    optionFlags = new byte[4];
    shadeColor = -2063597568;
    itemTypeCount = 44;
    activeSprites = new Vector();
    effects = new Vector();
    imageCacheSize = 20;
    cachedNames = new String[imageCacheSize];
    // The image cache and cachedNames are parallel arrays with 20 entries each.
    cachedImages = new Image[imageCacheSize][1];
    bagRows = 10;
    bagColumns = 2;
    shopRows = 10;
    shopColumns = 2;
    equipSlotCount = 7;
    // Both arrays are sized by equipSlotCount, so it must be set first, as it is above.
    bagIds = new byte[equipSlotCount];
    bagCounts = new byte[equipSlotCount];
    playerKey = "player";
  }

  /**
   * The flag is changed before the player is started or stopped and is saved right away. Each
   * toggle writes the store once.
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
      // The inherited running flag follows the effects setting, with 1 meaning on.
      running = true;
    } else {
      optionFlags[1] = 0;
      running = false;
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

  private static void saveSettings() {
    try {
      RecordStore rs = RecordStore.openRecordStore("ST", true);
      // Record 1 is overwritten rather than appended, so the store always holds one settings
      // record. Any failure is swallowed, and the new flags then live only in memory.
      rs.setRecord(1, optionFlags, 0, optionFlags.length);

      rs.closeRecordStore();
    } catch (Exception e) {
    }
    ;
  }

  protected final void hideNotify() {
  }

  protected final void showNotify() {
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      String s = null;
      // A blank or all-space name returns early, so the text box stays on screen. The untrimmed
      // text is what gets compared and stored.
      if ((s = nameField.getString()).trim().length() <= 0) {
        return;
      }
      try {
        RecordStore s2 = RecordStore.openRecordStore("RLS", true);
        // RMS record IDs start at 1, so the loop runs 1..n inclusive.
        for (int i = 1; i <= s2.getNumRecords(); i++) {
          byte fp[] = s2.getRecord(i);
          ByteArrayInputStream d = new ByteArrayInputStream(fp);
          DataInputStream dataInputStream = new DataInputStream(d);
          String da = dataInputStream.readUTF();
          dataInputStream.close();
          d.close();
          // a role with this name already exists
          if (extractField(da, 1, " ").equals(s)) {
            s2.closeRecordStore();
            return;
          }
        }
        s2.closeRecordStore();

      } catch (Exception ex4) {
      }
      // Passing false appends a new record; num is ignored in that case.
      writeRecord(s, false, 0);
      reloadRecords();
      ;
    }
    // Every other command, and a stored name, returns the display to this canvas.
    MainMidlet.display.setCurrent(this);
  }

  /**
   * Replaces the whole record whose field 1 equals n with the string name.
   */
  private void updateRecord(String name, String n) {
    try {
      RecordStore s2 = RecordStore.openRecordStore("RLS", true);
      if (s2.getNumRecords() > 0) {
        String s = null;

        // All records are read into memory first, so the rewrites below never interleave with
        // reading.
        String ds[] = new String[s2.getNumRecords()];
        byte fp[] = null;
        ByteArrayInputStream d = null;
        DataInputStream d2 = null;
        for (int i = 0; i < ds.length; i++) {
          fp = s2.getRecord(i + 1);
          d = new ByteArrayInputStream(fp);
          d2 = new DataInputStream(d);
          ds[i] = d2.readUTF();

        }
        d2.close();
        d.close();
        ByteArrayOutputStream b = null;
        DataOutputStream d3 = null;
        for (int i = 0; i < ds.length; i++) {
          s = extractField(ds[i], 1, " ");
          if (s.equals(n)) {
            b = new ByteArrayOutputStream();
            d3 = new DataOutputStream(b);
            d3.writeUTF(name);

            byte[] bb = b.toByteArray();
            s2.setRecord(i + 1, bb, 0, bb.length);
          }

        }
        d3.close();
        b.close();
      }
      s2.closeRecordStore();
    } catch (Exception ex3) {
    }
    ;
  }

  /**
   * With b false the string is appended as a new record; with b true it overwrites record num,
   * which must already exist.
   */
  private static void writeRecord(String s, boolean b, int num) {
    try {
      ByteArrayOutputStream b2 = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b2);
      RecordStore s2 = RecordStore.openRecordStore("RLS", true);

      d.writeUTF(s);

      byte[] bs = b2.toByteArray();
      if (!b) {
        s2.addRecord(bs, 0, bs.length);

      } else {
        s2.setRecord(num, bs, 0, bs.length);

      }
      s2.closeRecordStore();
      d.close();
      b2.close();
    } catch (Exception e) {
    }
    ;
  }

  /**
   * Removes the role named n from "RLS" and drops its "SCENE" and "ROLE" stores. The names are
   * read before "RLS" is deleted and written back only afterwards.
   */
  private void deleteSlot(String n) {
    int count = 0;
    try {
      int i;
      RecordStore s2 = RecordStore.openRecordStore("RLS", true);
      if ((i = s2.getNumRecords()) <= 0) {
        s2.closeRecordStore();
        return;
      }
      // keep every role name except the deleted one
      recordNames = new String[i - 1];
      for (int i2 = 0; i2 < i; i2++) {
        byte[] fp = s2.getRecord(i2 + 1);
        ByteArrayInputStream d2 = new ByteArrayInputStream(fp);
        DataInputStream dataInputStream = new DataInputStream(d2);
        String s = dataInputStream.readUTF();
        dataInputStream.close();
        d2.close();
        if (!extractField(s, 1, " ").equals(n)) {
          recordNames[count] = s;

          count++;
        }

      }
      s2.closeRecordStore();
      // Deleting and rebuilding the store restarts record IDs at 1. The loops that read IDs
      // 1..getNumRecords() rely on IDs having no gaps, which deleteRecord alone would leave.
      RecordStore.deleteRecordStore("RLS");
    } catch (Exception ex) {
    }
    ;
    try {
      // If the scene store is empty, it is closed but left in place. Only a store holding records
      // is emptied and then deleted.
      RecordStore s2 = RecordStore.openRecordStore("SCENE" + n, true);
      if (s2.getNumRecords() <= 0) {
        s2.closeRecordStore();
      } else {
        s2.deleteRecord(1);
        s2.closeRecordStore();
        RecordStore.deleteRecordStore("SCENE" + n);

      }
    } catch (Exception ex1) {
    }
    ;
    try {
      // The store is opened with create set to true and closed before deletion. This guarantees it
      // exists for deleteRecordStore and is not open when deleted, since either case makes that
      // call throw.
      RecordStore s2 = RecordStore.openRecordStore("ROLE" + n, true);
      s2.closeRecordStore();

      RecordStore.deleteRecordStore("ROLE" + n);
    } catch (Exception ex2) {
    }
    ;
    // write the remaining names back into a fresh store
    try {
      RecordStore s2 = RecordStore.openRecordStore("RLS", true);
      for (int i = 0; i < recordNames.length; i++) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF(recordNames[i]);

        byte[] bs = b.toByteArray();
        s2.addRecord(bs, 0, bs.length);

        d.close();
        b.close();
      }
      s2.closeRecordStore();
    } catch (Exception ex4) {
    }
    ;
  }

  private void reloadResources() {
    // The first call reuses the loader opened by the constructor; later calls reopen "/oe.pak".
    // Only images that are still null are loaded again.
    if (!firstLoad) {
      assetLoader = new ResourceLoader("/oe.pak", true);
    } else {
      firstLoad = false;
    }
    if (backgroundImage == null) {
      backgroundImage = assetLoader.loadImage("/m.png");
    }
    if (menuBgImage == null) {
      menuBgImage = assetLoader.loadImage("/mbg.png");
    }
    if (iconImages == null) {
      iconImages = splitFrames(assetLoader.loadImage("/a.png"), 16, 16);
    }
    if (barEnds == null) {
      barEnds = splitFrames(assetLoader.loadImage("/q.png"), 28, 28);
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
    tickCounter = 0;
    // Music is then started or halted to match flag 0, so a reload always honours the saved
    // setting.
    screenState = 101;
    if (soundPlayer != null) {
      if (optionFlags[0] == 1) {
        soundPlayer.play(true);
      } else {
        soundPlayer.halt();
      }
    }

  }

  public GameScreen() {
    SmsGateway.initialize();
    try {
      RecordStore s2 = RecordStore.openRecordStore("ST", true);
      if (s2.getNumRecords() > 0) {
        byte[] b = s2.getRecord(1);
        // This replaces the static array with the stored bytes, so its length is whatever was
        // saved; the setters only touch indices 0 to 2.
        optionFlags = b;

      } else {
        // On first run all four flags default to 1 and are stored as record 1, which every later
        // saveSettings() call overwrites in place.
        optionFlags[3] = optionFlags[2] = optionFlags[1] = optionFlags[0] = 1;

        s2.addRecord(optionFlags, 0, optionFlags.length);

      }

      s2.closeRecordStore();
    } catch (Exception e) {
    }
    ;
    imageLoader = new ResourceLoader("/co.pak", true);
    assetLoader = new ResourceLoader("/au.pak", true);
    soundPlayer = new SoundPlayer("/bg.mid", "audio/midi");
    assetLoader = new ResourceLoader("/oe.pak", true);

    backgroundImage = assetLoader.loadImage("/m.png");
    iconImages = splitFrames(assetLoader.loadImage("/a.png"), 16, 16);

    barEnds = splitFrames(assetLoader.loadImage("/q.png"), 28, 28);
    barBackground = assetLoader.loadImage("/bar.png");
    // This depends on "/bar.png" having loaded; the height of that image sets barHeight.
    barHeight = barBackground.getHeight();

    Sprites.frames[0] = loadCachedImages(imageLoader, "/m2.png", Sprites.frameWidths[0], Sprites.frameHeights[0], true, false);
    Sprites.frames[1] = loadCachedImages(imageLoader, "/m3.png", Sprites.frameWidths[1], Sprites.frameHeights[1], true, false);
    Sprites.frames[2] = loadCachedImages(imageLoader, "/m4.png", Sprites.frameWidths[2], Sprites.frameHeights[2], false, false);

    Sprites.frames[3] = loadCachedImages(imageLoader, "/m5.png", Sprites.frameWidths[3], Sprites.frameHeights[3], true, false);

    Sprites.frames[5] = loadCachedImages(imageLoader, "/m7.png", Sprites.frameWidths[5], Sprites.frameHeights[5], true, false);
    // The state is set before the thread starts, so the first tick already sees 100.
    screenState = 100;

    frameDelay = 80;

    // The game thread is created and started only once per instance.
    if (gameThread == null) {
      gameThread = new Thread(this);

      gameThread.start();

    }
  }
}
