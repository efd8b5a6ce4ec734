import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面控制模块
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
    String[] labels;
    ImageGrid currentMenu;
    static final String[] reviveLabels = {"\u53d6\u6d88", "\u590d\u6d3b"};
    String[] optionLabels;
    /**
     * -1 matches no branch in paint; only 0 shows the background and equipMenu.
     */
    public static int selectedIndex = -1;
    String hintText2 = "9\u952e\u6253\u5f00\u77ed\u4fe1\u8d2d\u4e70\u83dc\u5355";
    static final String[] statNames = {"\u7ecf\u9a8c", "\u7b49\u7ea7", "\u91d1\u94b1"};
    static final int[] indexTable;
    static final int[] cellX;
    static final int[] cellY;
    public static int[] counters;
    public static int currentPage;
    String[] cengMing = new String[3];
    /**
     * Indexed by currentPage: three pages of ten entries each, with cengMing holding one string
     * per page.
     */
    String[][] scPaiHang = new String[3][10];
    String[][] scInfo = new String[3][10];

    /*  画面状态 */
    static byte screenState;
    ImageGrid subMenu;
    static ImageLoader imageLoader;
    Image background;
    Image frameImage;
    Image gaugeImage;
    public Image[] itemImages;
    public Image[] buttonImages;
    Image logoImage;
    Image headImage;
    Image footImage;
    Image scoreLineImage;
    Image panelImage;
    Image digitImage;
    Image adImage;
    int barHeight;
    static int[][] frameRgbA;
    static int[][] frameRgbB;
    static int[] frameWidths;
    static int[] frameHeights;
    int animTick;
    int animFrame;
    static Fighter player;
    static Vector activeSprites;
    static Vector effects;
    int cameraX;
    int cameraY;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int messageTimer;
    int experience;
    int emptyTile;
    String[] itemNames2;
    String rankLabel;
    boolean canContinue = true;
    boolean gameOver = false;
    String hintText = "";
    static byte[] levels;
    public static String playerKey;
    ImageGrid helpMenu;
    ImageGrid actionMenu;
    ImageGrid blankMenu;
    ImageGrid attributeMenu;
    ImageGrid charDetailPanel;
    ImageGrid helpButton;
    ImageGrid infoMenu;
    ImageGrid bagMenu;
    ImageGrid equipMenu;
    ImageGrid buttonPanel;
    ImageGrid skillMenu;
    ImageGrid backButton;
    ImageGrid helpListMenu;
    ImageGrid floorMenu;
    ImageGrid confirmButton;
    ImageGrid cancelButton;
    ImageGrid deleteButton;
    ImageGrid overlayPanel;
    ImageGrid dropButton;
    String alertText;
    private static int loadProgress;
    public int loadTotal;
    boolean keyLocked = false;

    /**
     * Each state branch draws a full frame. States 11, 16, 18, 42, 43 and 49 share the in-game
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
                // The map, sprites and effects are drawn only once tile sizes are non-zero; until
                // then the screen stays black behind the menus and HUD.
                if (tileWidth != 0 && tileHeight != 0 && screenState != 13)
                {
                    refreshView();
                    drawScrolled(graphics);
                    int effectCount = effects.size();
                    Effect effect = null;
                    // Effect backgrounds are drawn before the sprites and effect foregrounds after
                    // them, so one effect can sit both behind and in front of the characters.
                    // Backgrounds are skipped while running is false.
                    if (running)
                        for (int effectIndex = 0; effectIndex < effectCount; effectIndex++)
                            if (!(effect = (Effect) effects.elementAt(effectIndex)).finished)
                                effect.drawBack(graphics, cameraX, cameraY);

                    // 按脚底纵坐标排序后依次绘制角色
                    int spriteCount = activeSprites.size();
                    // Sprites are drawn in order of their foot line, y + height, so a character
                    // lower on screen is painted over one higher up. The selection sort works on
                    // separate key and index arrays and leaves activeSprites untouched.
                    int renderIdx[] = new int[spriteCount];
                    int sortKey[] = new int[spriteCount];
                    boolean reset = true;
                    // activeSprites must hold at least one fighter here, since element 0 is read
                    // before the size is used.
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
                                // Keys for entries 1 and up are filled only during the first outer
                                // pass. reset turns false after that pass, and later passes use
                                // the stored, already swapped keys.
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
                            // Swaps the smallest remaining key into slot sIdx and moves the
                            // displaced entry to where the minimum was. Equal keys keep no
                            // guaranteed order.
                            sortKey[swapSlot] = sortKey[sIdx];
                            sortKey[sIdx] = minKey;
                            renderIdx[swapSlot] = renderIdx[sIdx];
                            renderIdx[sIdx] = minIdx;
                        }
                        // Inactive or off-screen fighters still take part in the sort but are not
                        // drawn.
                        fighter = (Fighter) activeSprites.elementAt(renderIdx[sIdx]);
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
                if (blankMenu != null && canContinue) {
                    blankMenu.paint(graphics);
                }
                if (helpButton != null) {
                    helpButton.paint(graphics);
                }

                if (floorMenu != null)
                    floorMenu.paint(graphics);

                if (overlayPanel != null)
                    overlayPanel.paint(graphics);

                // The alert and hintText2 show only while messageTimer is below 80.
                if ((messageTimer < 80) && (alertText != null)) {
                    graphics.setFont(font);
                    drawOutlinedString(graphics, alertText, 2, 24, 0, 0xff0000);
                    drawOutlinedString(graphics, hintText2, 2, 2, 0, 0xffff00);
                }

                drawHud(graphics);

                // Below 20, the name for the player's moveType is centred above the bottom bar.
                // From 20 to 39, hintText is shown right-aligned. At 40 or more, hintText is
                // cleared.
                if (experience < 20) {
                    graphics.setColor(0xffffff);
                    graphics.drawString(itemNames2[player.moveType], (screenWidth - font.stringWidth(itemNames2[player.moveType])) / 2, screenHeight - barHeight - 10, 20);
                } else if (experience >= 20 && experience < 40) {
                    drawOutlinedString(graphics, hintText, (screenWidth - font.stringWidth(hintText)) - 10, screenHeight - barHeight - 20, 0, 0xffffff);
                } else {
                    hintText = "";
                }

                // 缩略地图
                if (gameOver) {
                    if (keyLocked) {
                        // The minimap is anchored mapCols + 40 pixels from the right edge. Each
                        // cell is a 1-pixel dot spaced 2 pixels apart, starting 10 pixels down.
                        int baseX = screenWidth - (mapCols + 40);
                        for (int y = 0; y < mapRows; y++) {
                            for (int x = 0; x < mapCols; x++) {
                                if (cellValue(x, y, 0) == emptyTile) {
                                    graphics.setColor(0xffffff);
                                    graphics.setColor(0x00ff00); //画路面
                                    graphics.fillRect(x * 2 + baseX, y * 2 + 10, 1, 1);
                                }
                                // A negative byte in either layer marks the cell red. It is drawn
                                // after the green dot, so it covers that dot.
                                if ((mapByte((mapCols * y) + x, 1) < 0) || (mapByte((mapCols * y) + x, 0) < 0)) {
                                    graphics.setColor(0xff0000); //画障碍物
                                    graphics.fillRect(x * 2 + baseX, y * 2 + 10, 1, 1);
                                }
                            }
                        }
                        graphics.setColor(255); //蓝色
                        // The player's pixel position is divided by 16 into cells, placed one row
                        // lower, and drawn as a 3 by 3 blue square.
                        graphics.fillRect((player.x / 16) * 2 + baseX, (player.y / 16 + 1) * 2 + 10, 3, 3);
                    } else {
                        // Clearing gameOver after requesting the dialog means it is asked for once
                        // rather than on every frame.
                        showDialog("\u7f29\u7565\u5730\u56fe\u672a\u5f00\u542f\uff01", 1000, true);
                        gameOver = false;
                    }
                }
                break;

            case 13: {  /* 游戏加载 */
                if (itemImages == null) {
                    itemImages = splitFrames(imageLoader.loadImage("/m5.png"), 21, 22);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                String msg = "加载中...";
                graphics.drawString(msg, (screenWidth - font.stringWidth(msg)) / 2 + 8, screenHeight / 2 - 50, 20);
                // Returning before the division keeps a zero loadTotal from throwing, so only the
                // loading text is drawn.
                if (loadTotal <= 0) {
                    return;
                }
                // Progress 3 of 6 gives 50% and a bar of 3*138/6 = 69 pixels inside the 140-wide
                // frame. Both values are capped once progress runs past the total.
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
                if (loadTotal > 5) {
                    graphics.fillRect(59, 171, barWidth, 12);
                    // The icon cycles through the first four frames of itemImages and follows the
                    // end of the bar, so itemImages needs at least four frames.
                    graphics.drawImage(itemImages[loadProgress % 4], (barWidth - 4) + 45, 190, 0);
                }
                break;
            }

            case 14:
                if (helpMenu != null)
                    helpMenu.paint(graphics);
                break;

            case 15:
                drawPanel(graphics, 30, 28, 180, 180, false);
                graphics.setFont(font);
                for (int idx = 0; idx < labels.length; idx++) {
                    drawOutlinedString(graphics, labels[idx], (screenWidth - font.stringWidth(labels[idx])) / 2, 40 + idx * 28, 0xffff00, 0);
                }
                break;

            case 17:  /* 状态信息显示 */
                drawScrolled(graphics);
                if (blankMenu != null) { blankMenu.paint(graphics); }
                // animFrame steps 1, 2, 3, 0 over successive paints and bobs adImage down by that
                // many pixels.
                if (animFrame++ >= 3) { animFrame = 0; }
                drawPanel(graphics, 10, 28, 220, 220, false);
                attributeMenu.paint(graphics);

                // The detail panel appears only when the attribute menu's scrollRow is 7.
                if (attributeMenu.scrollRow == 7) { charDetailPanel.paint(graphics); }
                if (adImage != null) {
                    graphics.drawImage(adImage, 28, 220 + animFrame, 20);
                }
                drawHud(graphics);
                break;

            case 24:
                logoImage = imageLoader.loadImage("/mn.png");
                headImage = imageLoader.loadImage("/tt.png");
                drawScrolled(graphics);
                if (blankMenu != null && canContinue) {
                    blankMenu.paint(graphics);
                }
                drawPanel(graphics, 55, 28, 64, 139, false);
                drawPanel(graphics, (screenWidth / 2) + 2, 28, 64, 139, false);

                if (selectedIndex == 0) {
                    drawImageAt(graphics, background, 62, 38);
                }
                graphics.setColor(0xffff00);
                graphics.drawImage(headImage, (screenWidth / 2) + 6, 130, 20);
                graphics.drawImage(logoImage, 58, 146, 20);
                graphics.drawString(String.valueOf(player.attackRange), 70, 140, 20);
                bagMenu.paint(graphics);

                if ((equipMenu != null) && (selectedIndex == 0)) {
                    equipMenu.paint(graphics);
                }
                if (buttonPanel != null) {
                    buttonPanel.paint(graphics);
                }

                if (actionMenu != null) {
                    actionMenu.paint(graphics);
                }

                drawHud(graphics);
                break;

            case 28:
                drawScrolled(graphics);
                if (blankMenu != null)
                    blankMenu.paint(graphics);
                drawPanel(graphics, 55, 28, 128, 138, false);
                drawImageAt(graphics, frameImage, (screenWidth / 2 - 71) + 30, 28 + 9);
                graphics.setColor(0xffffff);
                graphics.drawString("\u6280\u80fd\u70b9:" + player.hitTimer, 65, 135, 20);
                skillMenu.paint(graphics);
                for (int i = 0; i < levels.length; i++)
                {
                    // A level of zero or less covers that cell with gaugeImage. cellX and cellY
                    // need at least levels.length entries.
                    if (levels[i] <= 0)
                        drawImageAt(graphics, gaugeImage, cellX[i] + 30, cellY[i]);
                }
                if (infoMenu != null)
                    infoMenu.paint(graphics);
                drawHud(graphics);
                break;

            case 38:
            case 41:
            case 48:
            case 50:
            case 104:
                drawOverlay(graphics);
                if (screenState == 104)
                    cancelButton.paint(graphics);
                if (helpListMenu != null)
                    helpListMenu.paint(graphics);
                if (overlayPanel != null)
                    overlayPanel.paint(graphics);
                if (backButton != null)
                    backButton.paint(graphics);
                if (dropButton != null)
                    dropButton.paint(graphics);
                break;

            case 39:
                if (blankMenu == null && helpButton == null) {
                    if (helpListMenu != null) {
                        drawOverlay(graphics);
                        drawBackground(graphics, true);
                        // The early returns here and below end this branch just as break would,
                        // after the background is drawn.
                        return;
                    }
                    drawScrolled(graphics);
                    drawBackground(graphics, true);
                    return;
                }
                drawScrolled(graphics);
                if (blankMenu != null)
                    blankMenu.paint(graphics);
                if (helpButton != null)
                    helpButton.paint(graphics);
                drawBackground(graphics, true);
                break;

            case 40: {  /* 得分情况 */
                buttonImages = splitFrames(imageLoader.loadImage("/uc.png"), 27, 18);
                drawScrolled(graphics);
                if (blankMenu != null)
                    blankMenu.paint(graphics);
                drawPanel(graphics, 25, 18, 128, 148, false);

                graphics.setColor(0xff0000);
                String titleStr = "的得分情况";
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
                if (blankMenu != null)
                    blankMenu.paint(graphics);
                if (deleteButton != null)
                    deleteButton.paint(graphics);
                drawHud(graphics);
                break;

            case 45: {
                String msg = "网络连接中...";
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, false);
                graphics.setColor(0xffffff);
                graphics.drawString(msg, (screenWidth - font.stringWidth(msg)) / 2, screenHeight / 2, 20);
                // Calling repaint from inside paint keeps the screen repainting while this message
                // is shown.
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
                String[] levelItems = new String[itemCount];
                for (int idx = 0; idx < itemCount; idx++)
                    levelItems[idx] = statNames[idx];
                // The labels are copied into a new array, so the menu does not hold statNames
                // itself.
                deleteButton = new ImageGrid("请选择", levelItems, 22, 25, itemCount, 1, 42);
                deleteButton.centerX();
                deleteButton.activate();
                deleteButton.setVisible(true);
                screenState = 44;
                break;
            }

            case 51: {  /* 排行榜 */
                footImage = imageLoader.loadImage("/scte.png");
                scoreLineImage = imageLoader.loadImage("/scli.png");
                panelImage = imageLoader.loadImage("/scre.png");
                digitImage = imageLoader.loadImage("/num.png");
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, false);
                graphics.drawImage(panelImage, (screenWidth - panelImage.getWidth()) / 2, 10, 20);
                int scoreLineW = scoreLineImage.getWidth();
                // The divider repeats screenWidth / scoreLineW times with a 2-pixel gap, so it can
                // stop short of the right edge.
                for (int idx = 0; idx < screenWidth / scoreLineW; idx++)
                    drawImageAt(graphics, scoreLineImage, 2 + idx * (scoreLineW + 2), 24);

                graphics.drawImage(footImage, 18, 28, 20);
                for (int idx = 0; idx < 10; idx++)
                {
                    drawDigits(graphics, digitImage, (idx + 1) + "", 23, 42 + idx * 14, 6, 0);
                    // currentPage selects one of three pages and must stay in 0..2. Each page
                    // lists ten rows 14 pixels apart, drawn as digit strings.
                    drawDigits(graphics, digitImage, scPaiHang[currentPage][idx], 50, 42 + idx * 14, 6, 0);
                    drawDigits(graphics, digitImage, scInfo[currentPage][idx], 125, 42 + idx * 14, 6, 0);
                }

                for (int idx = 0; idx < screenWidth / scoreLineW; idx++)
                    drawImageAt(graphics, scoreLineImage, 2 + idx * (scoreLineW + 2), 178);

                graphics.setColor(0xffffff);
                graphics.drawString(rankLabel + "   " + "第" + cengMing[currentPage] + "名", 23, 186, 20);
                break;
            }

            case 52: { //游戏暂停
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                String messages[] = wrapText("游戏暂停按右软键返回\n\n\n如果您在打电话，请在\n挂断电话后返回游戏！\n", screenWidth);
                graphics.setFont(this.font);
                for (int i = 0; i < (messages.length); i++) {
                    drawOutlinedString(graphics, messages[i], (screenWidth - font.stringWidth(messages[i])) / 2, 80 + i * 15, 0xffff00, 0);
                }
                break;
            }

            case 55:
                if (subMenu != null)
                    subMenu.paint(graphics);
                break;

            case 100:
                break;

            case 101: {  //首页
                drawOverlay(graphics);
                if (animFrame++ >= 3) { animFrame = 0; }
                if (adImage != null)
                    graphics.drawImage(adImage, screenWidth - 10, (screenHeight + animFrame) - 18, 20);
                graphics.setColor(0xffffff);
                graphics.setFont(font);
                String str = "按任意键开始！";
                // The start text is hidden while animFrame is 0, one paint in four, so it blinks.
                if (animFrame >= 1)
                    graphics.drawString(str, (screenWidth - font.stringWidth(str)) / 2, 180, 20);
                break;
            }

            case 102:
                // Only animTick 0 and 2 draw the confirm screen in this pass. The repaint call
                // keeps paint running so the tick values are seen again.
                if (animTick == 0 || animTick == 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    confirmButton.paint(graphics);
                }
                repaint();
                break;

            case 108:
                if (currentMenu != null)
                    currentMenu.paint(graphics);
                break;

            default:
                break;
        }

    }

    // 取出屏幕区域的像素，按遮罩着色后绘制或生成图片
    private Image drawMaskedImage(Graphics graphics, Image image, int x, int y, int col, int row, int frame, int level, boolean createMode)
    {
        // The whole frame must fit on screen with a one-pixel margin, otherwise nothing is drawn
        // and null is returned. With a 240-wide screen and a 20-wide frame, x may be at most 219.
        if ((x < 0) || (y < 0) || (x > screenWidth - frameWidths[level] - 1) || (y > screenHeight - frameHeights[level] - 1))
            return null;
        // frameRgbB[level] is one scratch buffer per level. The instance and static variants share
        // it, and every call overwrites its contents.
        int rgb[] = frameRgbB[level];
        // Pixels are read from the source image at x + col, y + row but written to the screen at
        // x, y, so col and row shift what is sampled under the frame.
        image.getRGB(rgb, 0, frameWidths[level], x + col, y + row, frameWidths[level], frameHeights[level]);
        int frameRgb[] = frameRgbA[level];
        // The loop handles ten pixels per pass, and the limit is the pixel count rounded down to a
        // multiple of ten: 23 by 7 gives 161 pixels and a limit of 160.
        int maxIndex = (frameWidths[level] * frameHeights[level] / 10) * 10;
        for (int p = 0; p < maxIndex; p += 10)
        {
            // A mask pixel equal to state makes the output pixel 0, which is fully transparent
            // because drawRGB and createRGBImage are both called with alpha processing on. Any
            // other mask pixel tints the screen pixel, and its upper sixteen bits (sign-extended
            // by the arithmetic shift) are passed as the third argument.
            if (frameRgb[p] != state) rgb[p] = tintColor(rgb[p], frame, frameRgb[p] >> 16); else rgb[p] = 0;
            if (frameRgb[p+1] != state) rgb[p+1] = tintColor(rgb[p+1], frame, frameRgb[p+1] >> 16); else rgb[p+1] = 0;
            if (frameRgb[p+2] != state) rgb[p+2] = tintColor(rgb[p+2], frame, frameRgb[p+2] >> 16); else rgb[p+2] = 0;
            if (frameRgb[p+3] != state) rgb[p+3] = tintColor(rgb[p+3], frame, frameRgb[p+3] >> 16); else rgb[p+3] = 0;
            if (frameRgb[p+4] != state) rgb[p+4] = tintColor(rgb[p+4], frame, frameRgb[p+4] >> 16); else rgb[p+4] = 0;
            if (frameRgb[p+5] != state) rgb[p+5] = tintColor(rgb[p+5], frame, frameRgb[p+5] >> 16); else rgb[p+5] = 0;
            if (frameRgb[p+6] != state) rgb[p+6] = tintColor(rgb[p+6], frame, frameRgb[p+6] >> 16); else rgb[p+6] = 0;
            if (frameRgb[p+7] != state) rgb[p+7] = tintColor(rgb[p+7], frame, frameRgb[p+7] >> 16); else rgb[p+7] = 0;
            if (frameRgb[p+8] != state) rgb[p+8] = tintColor(rgb[p+8], frame, frameRgb[p+8] >> 16); else rgb[p+8] = 0;
            if (frameRgb[p+9] != state) rgb[p+9] = tintColor(rgb[p+9], frame, frameRgb[p+9] >> 16); else rgb[p+9] = 0;
        }

        Image img = null;
        if (createMode)
            img = Image.createRGBImage(rgb, frameWidths[level], frameHeights[level], true);
        else
            graphics.drawRGB(rgb, 0, frameWidths[level], x, y, frameWidths[level], frameHeights[level], true);
        return img;
    }

    public final void drawCameraImage(Graphics graphics, Image image, Image mask, int x, int y, int frame, int level, boolean createMode)
    {
        // Nothing is drawn unless createMode is true, and the inner call always draws straight to
        // graphics rather than creating an image.
        if (createMode)
        {
            // The offset is the camera's position within one tile, negated. Integer division
            // truncates toward zero, so cameraX -40 with 16-wide tiles gives -40/16*16 = -32, abs
            // 32, sum -8, offset 8. tileWidth and tileHeight must not be zero.
            int offsetX = -1 * (MainMidlet.screen.cameraX + Math.abs(MainMidlet.screen.cameraX / MainMidlet.screen.tileWidth * MainMidlet.screen.tileWidth));
            int offsetY = -1 * (MainMidlet.screen.cameraY + Math.abs(MainMidlet.screen.cameraY / MainMidlet.screen.tileHeight * MainMidlet.screen.tileHeight));
            drawMaskedImage(graphics, image, x, y, offsetX, offsetY, frame, level, false);
        }
    }

    /**
     * Uses the same offset arithmetic as drawCameraImage, but without the createMode gate, so it
     * draws on every call.
     */
    public static void drawCameraImageStatic(Graphics graphics, Image image, Image mask, int x, int y, int frame, int level)
    {
        int offsetX = -1 * (MainMidlet.screen.cameraX + Math.abs(MainMidlet.screen.cameraX / MainMidlet.screen.tileWidth * MainMidlet.screen.tileWidth));
        int offsetY = -1 * (MainMidlet.screen.cameraY + Math.abs(MainMidlet.screen.cameraY / MainMidlet.screen.tileHeight * MainMidlet.screen.tileHeight));
        drawMaskedImageStatic(graphics, image, x, y, offsetX, offsetY, frame, level, false);
    }

    private static Image drawMaskedImageStatic(Graphics graphics, Image image, int x, int y, int col, int row, int frame, int level, boolean createMode)
    {
        if ((x < 0) || (y < 0) || (x > screenWidth - frameWidths[level] - 1) || (y > screenHeight - frameHeights[level] - 1))
            return null;
        int rgb[] = frameRgbB[level];
        image.getRGB(rgb, 0, frameWidths[level], x + col, y + row, frameWidths[level], frameHeights[level]);
        int frameRgb[] = frameRgbA[level];
        int maxIndex = (frameWidths[level] * frameHeights[level] / 10) * 10;
        for (int p = 0; p < maxIndex; p += 10)
        {
            if (frameRgb[p] != state) rgb[p] = tintColor(rgb[p], frame, frameRgb[p] >> 16); else rgb[p] = 0;
            if (frameRgb[p+1] != state) rgb[p+1] = tintColor(rgb[p+1], frame, frameRgb[p+1] >> 16); else rgb[p+1] = 0;
            if (frameRgb[p+2] != state) rgb[p+2] = tintColor(rgb[p+2], frame, frameRgb[p+2] >> 16); else rgb[p+2] = 0;
            if (frameRgb[p+3] != state) rgb[p+3] = tintColor(rgb[p+3], frame, frameRgb[p+3] >> 16); else rgb[p+3] = 0;
            if (frameRgb[p+4] != state) rgb[p+4] = tintColor(rgb[p+4], frame, frameRgb[p+4] >> 16); else rgb[p+4] = 0;
            if (frameRgb[p+5] != state) rgb[p+5] = tintColor(rgb[p+5], frame, frameRgb[p+5] >> 16); else rgb[p+5] = 0;
            if (frameRgb[p+6] != state) rgb[p+6] = tintColor(rgb[p+6], frame, frameRgb[p+6] >> 16); else rgb[p+6] = 0;
            if (frameRgb[p+7] != state) rgb[p+7] = tintColor(rgb[p+7], frame, frameRgb[p+7] >> 16); else rgb[p+7] = 0;
            if (frameRgb[p+8] != state) rgb[p+8] = tintColor(rgb[p+8], frame, frameRgb[p+8] >> 16); else rgb[p+8] = 0;
            if (frameRgb[p+9] != state) rgb[p+9] = tintColor(rgb[p+9], frame, frameRgb[p+9] >> 16); else rgb[p+9] = 0;
        }

        Image img = null;
        if (createMode)
            img = Image.createRGBImage(rgb, frameWidths[level], frameHeights[level], true);
        else
            graphics.drawRGB(rgb, 0, frameWidths[level], x, y, frameWidths[level], frameHeights[level], true);
        return img;
    }

}
