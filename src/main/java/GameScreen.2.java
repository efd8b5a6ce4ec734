import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameScreen2
  implements Runnable, CommandListener
{
  String[] labels;

  String hintText2 = "9\u952E\u6253\u5F00\u77ED\u4FE1\u8D2D\u4E70\u83DC\u5355";

  Command backCommand = new Command("\u8FD4\u56DE", Command.BACK, 0);
  Command okCommand = new Command("\u786E\u5B9A", 4, 0);

  static final String[] mainMenuItems = { "\u5F00\u59CB\u6E38\u620F", "\u5E2E\u52A9\u4FE1\u606F", "\u6E38\u620F\u8BBE\u7F6E", "\u66F4\u591A\u6E38\u620F", "\u9000\u51FA\u6E38\u620F" };
  static final String[] onOffLabels = { "\u5F00", "\u5173" };
  static final String[] categoryLabels = { "\u4EBA\u7269", "\u88C5\u5907", "\u6280\u80FD", "\u5E2E\u52A9" };
  static final String[] statNames = { "\u7ECF\u9A8C", "\u7B49\u7EA7", "\u91D1\u94B1" };
  static final String[] gameMenuItems = { "\u8D2D\u4E70\u9053\u5177", "\u8FD4\u56DE\u6E38\u620F", "\u6E38\u620F\u5E2E\u52A9", "\u6E38\u620F\u8BBE\u7F6E", "\u4FDD\u5B58\u9000\u51FA" };

  static final String[] optionNames2 = { "\u97F3\u4E50\u97F3\u6548", "\u5149\u5F71\u6548\u679C", "\u5E2E\u52A9\u63D0\u793A" };
  static final String[] entryMenuLabels = { "\u8FDB\u5165\u6E38\u620F", "\u5220\u9664\u89D2\u8272" };
  static final String[] itemActionLabels = { "\u4F7F\u7528", "\u4E22\u5F03" };
  static final String[] reviveOptions = { "\u53D6\u6D88", "\u590D\u6D3B" };
  static final String[] upgradeMessages = { "\u53EF\u4EE5\u5347\u7EA7", "\u6700\u9AD8\u7EA7\u522B", "\u6682\u65F6\u4E0D\u80FD\u5347\u7EA7" };

  static final int[] costTable = { 7, 3, 3, 3, 6, 4, 6, 3 };
  static byte[] armor1Data;
  String[] armor1Names;
  String[] armor1Info;
  byte[] dataBuffer;
  public static int selectedIndex = -1;
  String errorMessage;
  boolean canContinue = true;
  byte[] levelRequirements = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };

  byte[] statGainA = { 11, 14, 18, 18, 24, 28, 33 };

  byte[] statGainB = { 11, 14, 18, 18, 24, 28, 33 };

  byte[] statGainC = { 18, 28 };
  static final int[] expTable;

  static final int[] indexTableB;

  static final int[] indexTableC;

  static final int[] shopCounts;

  static final int[] heightTable;

  static final byte[] dialogData;

  static final String[] mapNames;

  static byte screenState;
  boolean autoBattle = false;
  public static int frameDelay;

  static ResourceLoader assetLoader;

  static ResourceLoader imageLoader;

  Image cursorImage;

  public Image[] menuIcons;

  static int[][] frameRgbA;

  static int[][] frameRgbB;

  static int[] frameWidths;

  static int[] frameHeights;
  int animTick;
  public static byte[] configData;
  static Fighter player;
  static Vector activeSprites;
  static Vector effects;
  int cameraX;
  int cameraY;
  String currentName;
  int mapCols;
  int mapRows;
  int tileWidth;
  int tileHeight;
  int rowCount;
  int colCount;
  static byte imageCacheCount;
  static byte imageCacheSize;
  static String[] cachedNames;
  static Image[][] cachedImages;
  int messageTimer;
  int experience;
  String currentScript;
  String currentScene = new String(" ");
  int equipCount;
  int savedCameraY;
  int levelCap;
  int hpRegen;
  int mpRegen;
  int dropChance;
  byte savedLayer;
  static byte[] armData;
  String[] itemNames;
  String[] armInfos;
  static byte[] mapDataB;
  String[] itemNames2;
  String[] itemDescriptions;
  Image[] iconImages;
  public static int currentStage;
  String lastMessage;
  String leftLabel = " ";
  String resumeNext = " ";
  int menuSelection;
  int menuOffset;
  int phase = -1;
  static byte[] bagItems;
  static byte[] bagLevels;

  static byte dataSize;
  static byte[] bagIds;
  static byte[] bagCounts;
  int expNeeded;
  static byte[] levels;
  ImageGrid activeMenu;
  ImageGrid confirmButton;
  int buttonIndex;
  int cursorRow;
  private static int idleTicks;
  private static Vector loadedItems;
  public static Vector itemList;
  boolean initialized;
  boolean keyLocked = false;
  public static int frameCount2;

  public final void run()
  {
    while (true)
    {
      long startTime = System.currentTimeMillis();
      int i = 0;
      if (!initialized)
        stepScript();
      messageTimer += 1;
      this.experience += 1;
      switch (screenState)
      {
      case 100:
        new ResourceLoader("/ma.pak", true);
        this.menuIcons = splitFrames(imageLoader.loadImage("/mf.png"), 16, 16);
        Image arrow = null;
        int arrLen = 0;
        for (i = 0; i < 3; i++)
        {
          arrow = imageLoader.loadImage("/ma" + i + ".png");
          frameWidths[i] = arrow.getWidth();
          frameHeights[i] = arrow.getHeight();
          arrLen = frameWidths[i] * frameHeights[i];
          // Both buffers are sized to the frame, but only frameRgbA is filled from the image here.
          frameRgbA[i] = new int[arrLen];
          frameRgbB[i] = new int[arrLen];
          arrow.getRGB(frameRgbA[i], 0, frameWidths[i], 0, 0, frameWidths[i], frameHeights[i]);
        }

        reloadResources();
        break;
      case 11:
        updateInput();

        // Stamina is restored every 15 ticks by (ownerId >> 2) + 2, so level 9 restores 4. Mana is
        // restored every 3 ticks by stunTimer / 10 + 1, so 25 restores 3.
        if (this.messageTimer % 15 == 0)
          restoreStamina((player.ownerId >> 2) + 2);
        if (this.messageTimer % 3 == 0)
          restoreMana(player.stunTimer / 10 + 1);
        Effect eff = null;
        // Finished effects are removed from the list, and the rest advance one step.
        for (i = 0; i < effects.size(); i++)
          if ((eff = (Effect)effects.elementAt(i)).finished)
          {
            effects.removeElementAt(i);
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
          mob = (Fighter)activeSprites.elementAt(i);
          if (isVisible(mob))
            updateMonster(mob);
        }
        break;
      case 14:
        // The cursor advances by frameDelay each tick, and the turn resets once it reaches
        // buttonIndex.
        this.cursorRow += frameDelay;
        this.activeMenu.animateScroll();
        if (this.cursorRow >= this.buttonIndex)
          resetTurn();
        break;
      case 102:
        // The confirm button scrolls only while animTick is 0 or 2.
        if ((this.animTick != 2) && (this.animTick != 0))
          break;
        this.confirmButton.animateScroll();
        break;
      case 45:
        try
        {
          // This blocks the loop for two seconds per pass while in this state.
          Thread.sleep(2000L);
        }
        catch (Exception ex)
        {
        }
        break;
      }

      // State -1 skips drawing but still keeps the frame pacing.
      if (screenState != -1)
        refresh();

      // The loop pads each pass to at least frameDelay milliseconds by yielding, not by sleeping.
      while (System.currentTimeMillis() - startTime < frameDelay)
        Thread.yield();
    }
  }

  public static void drawImageAt(Graphics g, Image img, int i, int j)
  {
    if (img != null)
      g.drawImage(img, i, j, 20);
  }

  public static void drawRotatedImage(Graphics g, Image img, int x, int y, int trans)
  {
    // The values are Sprite transform constants: 6, 3 and 5 are ROT270, ROT180 and ROT90, and 2 is
    // MIRROR. Any other angle draws the image untransformed.
    int transform = 0;
    switch (trans)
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

    g.drawImage(Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform), x, y, 20);
  }

  /**
   * This returns the first index where the running sum of costTable exceeds i. The table sums to
   * 35, so i from 0 to 6 gives 0, i = 7 gives 1, and i of 35 or more gives -1.
   */
  private static int findLevelIndex(int i)
  {
    int sum = 0;
    int length = GameScreen.costTable.length;
    for (int index = 0; index < length; index++)
    {
      if ((sum += costTable[index]) > i)
        return index;
    }
    return -1;
  }

  /**
   * The third panel lists every itemNames entry by index and is the only one that clears
   * canContinue. All panels are 5 by 3 grids of 17-pixel cells.
   */
  private ImageGrid createSkillPanel(int i)
  {
    GameScreen.selectedIndex = i;
    this.canContinue = true;
    ImageGrid place = null;
    if (i == 0)
    {
      place = new ImageGrid(mapImages(bagItems), this.screenWidth / 2 + 2, 30, 5, 3);
      place.cellColorCodes = bagLevels;
    }
    else if (i == 1)
    {
      place = new ImageGrid(mapImages(dialogData), this.screenWidth / 2 - 62, 30, 5, 3);
    }
    else
    {
      int index = 0;
      this.canContinue = false;
      this.dataBuffer = new byte[this.itemNames.length];
      for (index = 0; index < this.dataBuffer.length; index++)
      {
        dataBuffer[index] = (byte)index;
      }
      place = new ImageGrid(mapImages(dataBuffer), this.screenWidth / 2 - 62, 30, 5, 3);
    }

    place.cellWidth = 17;
    place.cellHeight = 17;
    place.borderInset = 1;
    place.showBackground = false;
    place.autoCenter = false;
    place.activate();
    place.clampEdges = true;
    place.reset();
    return place;
  }

  /**
   * The grid has one row of dataSize cells, with per-cell bounds taken from the index, count and
   * height tables.
   */
  private ImageGrid createBagPanel()
  {
    ImageGrid item;
    item = new ImageGrid(mapImages(bagIds), 0, 0, dataSize, 1);
    item.cellColorCodes = bagCounts;
    item.setCellBounds(indexTableB, indexTableC, shopCounts, heightTable);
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
   * The string is drawn at four one-pixel offsets in dark, then on top in light, which gives a
   * one-pixel outline.
   */
  public static void drawOutlinedString(Graphics g, String s, int i, int j, int dark, int light)
  {
    g.setColor(dark);
    g.drawString(s, i - 1, j, 20);
    g.drawString(s, i + 1, j, 20);
    g.drawString(s, i, j - 1, 20);
    g.drawString(s, i, j + 1, 20);
    g.setColor(light);
    g.drawString(s, i, j, 20);
  }

  public static String[] wrapText(String s, int maxWidth)
  {
    StringBuffer buffer = null;
    int start = 0;
    int x = 0;
    int width = 0;
    Vector result = new Vector();
    // A newline is appended so that the last line is always flushed. The character that triggers
    // an overflow starts the next line, and newlines are dropped. Two consecutive newlines yield
    // an empty line.
    buffer = new StringBuffer(s).append('\n');
    int len = buffer.length();
    for (int i = 0; i < len; i++)
    {
      width += font.charWidth(buffer.charAt(i));
      if ((width >= maxWidth) || (buffer.charAt(i) == '\n'))
      {
        result.addElement(new String(new String(buffer.toString()).substring(start, i)));
        start = i;
        if (buffer.charAt(i) == '\n')
          start++;
        width = 0;
      }
    }

    String[] arr = new String[result.size()];
    for (int i = 0; i < arr.length; i++)
      arr[i] = ((String)result.elementAt(i));
    return arr;
  }

  private void initGame(boolean load)
  {
    Effect.effectImages[4] = loadCachedImages(imageLoader, "/m6.png", Effect.effectOffsetX[4], Effect.effectOffsetY[4], true, false);
    setDialogText("");
    GameScreen.configData = assetLoader.readBytes("/x.spr");
    GameScreen.player = new Fighter(0, 0);
    GameScreen.player.side = 1;
    this.expNeeded = calcExpNeeded();
    GameScreen.armData = assetLoader.readBytes("/arm.g");
    // the first two bytes of each table hold its entry count
    int entryCount = GameScreen.armData[0] << 8 | GameScreen.armData[1] & 0xFF;
    this.itemNames = new String[entryCount];
    this.armInfos = new String[entryCount];
    parseIniPairs("/arm.ini", this.itemNames, this.armInfos);

    GameScreen.armor1Data = assetLoader.readBytes("/arm1.g");
    int armor1Count = GameScreen.armor1Data[0] << 8 | GameScreen.armor1Data[1] & 0xFF;
    this.armor1Names = new String[armor1Count];
    this.armor1Info = new String[armor1Count];
    parseIniPairs("/arm1.ini", this.armor1Names, this.armor1Info);

    GameScreen.mapDataB = assetLoader.readBytes("/sk.g");
    entryCount = GameScreen.mapDataB[0] << 8 | GameScreen.mapDataB[1] & 0xFF;
    this.itemNames2 = new String[entryCount];
    this.itemDescriptions = new String[entryCount];
    parseIniPairs("/sk.ini", this.itemNames2, this.itemDescriptions);
    this.cameraY = 0;
    this.cameraX = 0;
    this.phase = -1;
    this.menuOffset = -1;
    this.menuSelection = -1;
    levels = new byte[entryCount];
    bagItems = new byte[30];
    bagLevels = new byte[30];
    int index = 0;
    // Bag slots use -1 to mean empty, which mapImages turns into a blank cell.
    for (index = 29; index >= 0; index--)
    {
      bagItems[index] = -1;
      bagLevels[index] = 0;
    }

    for (index = dataSize - 1; index >= 0; index--)
    {
      bagIds[index] = -1;
      bagCounts[index] = 0;
    }

    for (index = entryCount - 1; index >= 0; index--)
    {
      levels[index] = 0;
    }
    // Entries 0 and 2 start at level 1, so the sk table needs at least three entries.
    levels[0] = 1;
    levels[2] = 1;
    GameScreen.currentStage = 2;
    screenState = 13;
    refresh();
    runStartup();

    if (load)
      try
      {
        RecordStore store = null;
        // Opening with create set to true makes an empty store for a new name. An empty store sets
        // frameCount2 to 3 and returns at once, so the start script is not run for this character.
        if ((store = RecordStore.openRecordStore("ROLE" + this.lastMessage, true)).getNumRecords() <= 0)
        {
          frameCount2 = 3;
          store.closeRecordStore();
          return;
        }
        frameCount2 = 5;
        loadedItems.removeAllElements();
        currentScene = " ";
        setDialogText("");
        refresh();
        byte[] datas = store.getRecord(1);
        ByteArrayInputStream bis = new ByteArrayInputStream(datas);
        DataInputStream dis = new DataInputStream(bis);
        // The fields below must be read in exactly the order saveGame writes them. Any exception
        // leaves the game with whatever was read up to that point.
        short size = dis.readShort();

        // The saved count is trusted, so itemList must already hold at least that many elements
        // before loading.
        Item i = null;
        for (int count = 0; count < size; count++)
        {
          i = (Item)itemList.elementAt(count);
          i.itemId = dis.readInt();
        }
        this.cameraX = dis.readShort();
        this.cameraY = dis.readShort();

        GameScreen.player.ownerId = dis.readShort();
        GameScreen.player.slotIndex = dis.readInt();
        GameScreen.player.attackRange = dis.readInt();
        this.expNeeded = dis.readInt();
        GameScreen.player.hp = dis.readInt();
        GameScreen.player.maxHp = dis.readInt();
        GameScreen.player.maxMp = dis.readInt();
        GameScreen.player.energy = dis.readInt();
        GameScreen.player.frameCount = dis.readInt();
        GameScreen.player.frameDelay = dis.readInt();
        GameScreen.player.x = dis.readShort();
        GameScreen.player.y = dis.readShort();
        GameScreen.player.posX = dis.readShort();
        GameScreen.player.posY = dis.readShort();
        GameScreen.player.direction = dis.readByte();
        GameScreen.player.defense = dis.readInt();
        GameScreen.player.speed = dis.readInt();
        GameScreen.player.atkPower = dis.readShort();
        GameScreen.player.hitTimer = dis.readShort();
        GameScreen.player.deathTimer = dis.readShort();
        GameScreen.player.stunTimer = dis.readShort();
        GameScreen.player.cooldown = dis.readShort();
        GameScreen.player.knockback = dis.readShort();
        GameScreen.player.hitRange = dis.readByte();
        this.phase = dis.readByte();
        GameScreen.currentStage = dis.readByte();

        for (int count2 = 0; count2 < entryCount; count2++)
        {
          levels[count2] = dis.readByte();
        }
        for (int count2 = 0; count2 < 30; count2++)
        {
          bagItems[count2] = dis.readByte();
          bagLevels[count2] = dis.readByte();
        }
        // Slots are refreshed from the restored bag before the quick-bar ids are read.
        refreshSlots();
        for (int count2 = 0; count2 < dataSize; count2++)
        {
          bagIds[count2] = dis.readByte();
          bagCounts[count2] = dis.readByte();
        }
        byte[] sceneBuf = new byte[dis.readByte()];
        dis.read(sceneBuf);
        this.currentScript = new String(sceneBuf);

        sceneBuf = new byte[dis.readByte()];
        dis.read(sceneBuf);
        String savedName = new String(sceneBuf);

        // These copy the loaded camera and player position into the resume fields before the
        // script lines are queued below.
        this.equipCount = this.cameraX;
        this.savedCameraY = this.cameraY;
        this.levelCap = GameScreen.player.x;
        this.hpRegen = GameScreen.player.y;
        this.mpRegen = GameScreen.player.posX;
        this.dropChance = GameScreen.player.posY;
        this.savedLayer = GameScreen.player.direction;
        this.menuSelection = dis.readShort();
        this.menuOffset = dis.readShort();
        // This second phase byte replaces the one read earlier, matching the duplicate written by
        // saveGame.
        this.phase = dis.readByte();
        byte[] buff = new byte[dis.readByte()];
        dis.read(buff);
        this.leftLabel = new String(buff);
        buff = new byte[dis.readByte()];
        dis.read(buff);
        this.resumeNext = new String(buff);

        idleTicks = 0;
        addLine(new StringBuffer().append("M").append(this.currentScript).toString());
        addLine(new StringBuffer().append('6').append(savedName).toString());
        this.autoBattle = dis.readBoolean();
        this.keyLocked = dis.readBoolean();
        dis.close();
        bis.close();
        store.closeRecordStore();
      }
      catch (Exception ex)
      {
      }

    if (!load)
    {
      loadScript(imageLoader, "/start.s");
    }
    this.frameCount2 = 3;
    GameScreen.player.moveType = GameScreen.currentStage;
    this.cursorImage = this.menuIcons[2];
  }

  // the text is a comma-separated list of alternating name/info entries
  private static void parseIniPairs(String file, String[] dst1, String[] dst2)
  {
    String src = GameScreen.assetLoader.readText(file);
    int counter = 0;
    int start = 0;
    int length = src.length();
    for (int i = 0; i < length; i++)
      if (src.charAt(i) == ',')
      {
        if (counter % 2 == 0)
          dst1[(counter / 2)] = new String(src.substring(start, i));
        else
          dst2[(counter / 2)] = new String(src.substring(start, i));
        counter++;
        start = i + 1;
      }
  }

  // the record layout must stay in step with the reading order in initGame
  private void saveGame()
  {
    updateRecord(new StringBuffer().append(this.lastMessage).append(" ").append(GameScreen.player.ownerId).append("\u7EA7").toString(), this.lastMessage);
    try
    {
      RecordStore store = null;
      Item i = null;
      byte[] datas = null;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeShort(itemList.size());
      int count = 0;
      i = null;
      int size = itemList.size();
      for (count = 0; count < size; count++)
      {
        i = (Item)itemList.elementAt(count);
        dos.writeInt(i.itemId);
      }

      dos.writeShort(this.cameraX);
      dos.writeShort(this.cameraY);

      dos.writeShort(GameScreen.player.ownerId);
      dos.writeInt(GameScreen.player.slotIndex);
      dos.writeInt(GameScreen.player.attackRange);
      dos.writeInt(this.expNeeded);
      dos.writeInt(GameScreen.player.hp);
      dos.writeInt(GameScreen.player.maxHp);
      dos.writeInt(GameScreen.player.maxMp);
      dos.writeInt(GameScreen.player.energy);
      dos.writeInt(GameScreen.player.frameCount);
      dos.writeInt(GameScreen.player.frameDelay);
      dos.writeShort(GameScreen.player.x);
      dos.writeShort(GameScreen.player.y);
      dos.writeShort(GameScreen.player.posX);
      dos.writeShort(GameScreen.player.posY);
      dos.writeByte(GameScreen.player.direction);
      dos.writeInt(GameScreen.player.defense);
      dos.writeInt(GameScreen.player.speed);
      dos.writeShort(GameScreen.player.atkPower);
      dos.writeShort(GameScreen.player.hitTimer);
      dos.writeShort(GameScreen.player.deathTimer);
      dos.writeShort(GameScreen.player.stunTimer);
      dos.writeShort(GameScreen.player.cooldown);
      dos.writeShort(GameScreen.player.knockback);
      dos.writeByte(GameScreen.player.hitRange);
      dos.writeByte(this.phase);
      dos.writeByte(GameScreen.currentStage);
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

      for (count = 0; count < dataSize; count++)
      {
        dos.writeByte(bagIds[count]);
        dos.writeByte(bagCounts[count]);
      }

      dos.writeByte(currentScript.length());
      dos.write(this.currentScript.getBytes());
      dos.writeByte(currentName.length());
      dos.write(this.currentName.getBytes());

      dos.writeShort(this.menuSelection);
      dos.writeShort(this.menuOffset);
      dos.writeByte(this.phase);
      dos.writeByte(this.leftLabel.length());
      dos.write(this.leftLabel.getBytes());
      dos.writeByte(this.resumeNext.length());
      dos.write(this.resumeNext.getBytes());

      dos.writeBoolean(this.autoBattle);
      dos.writeBoolean(this.keyLocked);
      store = RecordStore.openRecordStore("ROLE" + this.lastMessage, true);
      // Record 1 is overwritten when it exists. Otherwise it is created as the first record. Any
      // exception ends the save silently and leaves the previous record as it was.
      if (store.getNumRecords() > 0)
        store.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
      else
        store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
      store.closeRecordStore();
      dos.close();
      bos.close();
      return;
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Active sprites are cleared along with the cache. The cache is rebuilt with imageCacheSize
   * empty slots.
   */
  private static void clearImageCache()
  {
    activeSprites.removeAllElements();
    cachedNames = null;
    cachedImages = (Image[][])null;
    System.gc();
    cachedNames = new String[imageCacheSize];
    cachedImages = new Image[imageCacheSize][1];
    imageCacheCount = 0;
  }

  public final Image[] loadCachedImages(ResourceLoader loader, String name, int rows, int cols, boolean flip, boolean horiz)
  {
    int i = -1;
    // Entries are matched by exact name. A miss loads the image and appends it at imageCacheCount.
    for (int j = 0; j < imageCacheCount; j++)
    {
      if (name.compareTo(cachedNames[j]) != 0)
        continue;
      i = j;
      break;
    }
    if (i == -1)
    {
      cachedNames[imageCacheCount] = name;
      Image img = null;
      img = loader.loadImage(name);
      cachedImages[imageCacheCount] = splitFrames(img, rows, cols);
      int j;
      Image[] newImgs;
      if (flip)
      {
        // append copies rotated by 90, 180 and 270 degrees
        j = cachedImages[imageCacheCount].length;
        newImgs = new Image[j * 4];
        for (int q = 0; q < j; q++)
        {
          newImgs[q] = cachedImages[imageCacheCount][q];
          newImgs[(q + j)] = Image.createImage(newImgs[q], 0, 0, rows, cols, 6);
          newImgs[(q + j * 2)] = Image.createImage(newImgs[q], 0, 0, rows, cols, 3);
          newImgs[(q + j * 3)] = Image.createImage(newImgs[q], 0, 0, rows, cols, 5);
        }

        cachedImages[imageCacheCount] = newImgs;
      }
      else if (horiz)
      {
        // append horizontally mirrored copies
        j = cachedImages[imageCacheCount].length;

        newImgs = new Image[j * 2];
        for (int q = 0; q < j; q++)
        {
          newImgs[q] = cachedImages[imageCacheCount][q];
          newImgs[(j + q)] = Image.createImage(newImgs[q], 0, 0, rows, cols, 2);
        }

        cachedImages[imageCacheCount] = newImgs;
      }
      imageCacheCount = (byte)(imageCacheCount + 1);
      return cachedImages[(imageCacheCount - 1)];
    }

    return cachedImages[i];
  }

  /**
   * This returns true only if the store holds at least one record. Calling it creates an empty
   * store for a new name.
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
   * The next threshold is scaled from the current expNeeded and level (ownerId), so this must run
   * before ownerId is incremented. For example, at level 3 with expNeeded 1000 the result is
   * 1000*200/105 = 1904. Levels 0 to 2 use fixed values.
   */
  private int calcExpNeeded()
  {
    if (GameScreen.player.ownerId == 0)
      return 100;
    if (GameScreen.player.ownerId == 1)
      return 400;
    if (GameScreen.player.ownerId == 2)
      return 1000;
    if ((GameScreen.player.ownerId > 2) && (GameScreen.player.ownerId < 7))
      return this.expNeeded * (200 - (GameScreen.player.ownerId - 3) * 10) / 105;
    if ((GameScreen.player.ownerId >= 7) && (GameScreen.player.ownerId <= 10))
      return this.expNeeded * (170 - (GameScreen.player.ownerId - 6) * 8) / 105;
    if ((GameScreen.player.ownerId >= 11) && (GameScreen.player.ownerId < 20))
      return this.expNeeded * (150 - (GameScreen.player.ownerId - 10) * 5) / 102;
    if ((GameScreen.player.ownerId >= 20) && (GameScreen.player.ownerId < 30))
      return this.expNeeded * (130 - (GameScreen.player.ownerId - 19) * 2) / 105;
    return this.expNeeded * 102 / 100;
  }

  private void levelUp()
  {
    // The threshold is computed from the old level because ownerId is only incremented further
    // down.
    this.expNeeded = calcExpNeeded();
    GameScreen.player.slotIndex = 0;

    // For example, maxHp 200 becomes 206 and hp is refilled to it. maxMp and defense are reset to
    // the scaled energy and speed.
    GameScreen.player.maxHp = (GameScreen.player.maxHp * 103 / 100);
    GameScreen.player.hp = GameScreen.player.maxHp;
    GameScreen.player.energy = (GameScreen.player.energy * 110 / 100);
    GameScreen.player.maxMp = GameScreen.player.energy;
    GameScreen.player.speed = (GameScreen.player.speed * 105 / 100);
    GameScreen.player.defense = GameScreen.player.speed;
    GameScreen.player.atkPower += 5;
    GameScreen.player.hitTimer += 1;
    GameScreen.player.ownerId += 1;
    if (GameScreen.player.hitRange > 100)
      GameScreen.player.hitRange = 100;
    // Progress is saved on every level gain.
    saveGame();
  }

  private void loadScene(String script)
  {
    screenState = 13;
    this.errorMessage = script;
    // Reloading the same script only resets the state and errorMessage. Otherwise the old loader
    // is dropped and memory reclaimed before the new one is created.
    if (this.currentScene.compareTo(script) == 0)
      return;
    clearScene();
    clearImageCache();
    assetLoader = null;
    System.gc();
    this.currentScript = script;
    this.currentScene = script;
    assetLoader = new ResourceLoader(script, true);
  }

  /**
   * This is the number of whole tiles scrolled. For example, cameraX -70 with tileWidth 16 gives
   * 4. A tile size of zero or less yields 0 instead of dividing.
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
   * One extra column is counted unless the map's right edge lines up exactly with the screen edge,
   * which would leave no partial tile visible.
   */
  private int getCursorX()
  {
    if (this.mapCols * this.tileWidth + this.cameraX == this.screenWidth)
      return this.rowCount;
    return this.rowCount + 1;
  }

  /**
   * One extra row is counted unless the map's bottom edge lines up exactly with the screen edge.
   */
  private int getCursorY()
  {
    if (this.mapRows * this.tileHeight + this.cameraY == this.screenHeight)
      return this.colCount;
    return this.colCount + 1;
  }
}
