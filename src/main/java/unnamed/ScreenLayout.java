/*
 * Holds the game's screen geometry and device options as mutable static fields shared across the
 * program. Field initializers give a 176x208 layout. loadConfig fills key codes, feature flags,
 * the gamarama URL and the game id from config.ini, and applyScreenSize recomputes positions for
 * the real screen. applyScreenSize works in stages: values from width and height first, then the
 * width-class branches, then overrides for specific heights, then positions derived from the sizes
 * just chosen. It reads MahjongGame.defaultFont.height, so that font must exist before the call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenLayout {
    /**
     * Softkey codes start at 0. loadConfig replaces them, defaulting softkey_1 and softkey_2 to 0
     * and the other three to -1000.
     */
    public static int softkey1Code = 0;
    public static int softkey11Code = 0;
    public static int softkey2Code = 0;
    public static int softkey22Code = 0;
    public static int softkey3Code = 0;
    /**
     * A long, filled from an int config value that loadConfig widens.
     */
    public static long deleteCode = 0L;
    /** True when media time should be used. */
    public static byte useMediaTime = 0;
    /**
     * Byte flags that loadConfig narrows from config ints with a cast, so values outside -128..127
     * wrap. useBackBuffer starts at -1, but loadConfig's default for it is 0.
     */
    public static byte useGamarama = 1;
    public static byte useBackBuffer = -1;
    public static byte usePreload = 1;
    public static byte useServiceRepaints = 1;
    public static byte swapSoftkeys = 0;
    /**
     * Default 176x208 geometry, which applyScreenSize overwrites with the real size.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Derived fields are computed once at class load from the fields declared above them, so they
     * follow later changes only when applyScreenSize recomputes them; here 176 >> 1 = 88.
     */
    public static int halfWidth = ScreenLayout.screenWidth >> 1;
    /** The gamarama URL from config.ini */
    public static String gamaramaUrl = null;
    /** The game id from config.ini */
    public static String gameId = null;
    public static byte maxAccounts = 4;
    public static int columnCount = 6;
    public static int contentTop = 69;
    public static int headerBottom = 72;
    public static byte lineGap = 12;
    public static int secondRowY = 90;
    public static byte itemHeight = 17;
    public static int footerY = 150;
    public static byte rankColumnX = 14;
    public static int thirdRowY = 90;
    public static byte iconGap = 11;
    public static int listTop = 115;
    public static byte tinyGap = 10;
    public static int rightEdgeX = ScreenLayout.screenWidth - 10;
    public static int bottomEdgeY = ScreenLayout.screenHeight - 5;
    public static int softkeyY = ScreenLayout.screenHeight - 22;
    public static int rightX2 = ScreenLayout.screenWidth - 10;
    public static int titleY = 70;
    public static int rowHeight = 16;
    public static int textLineHeight = 14;
    /**
     * Shift binds looser than subtraction, so the whole difference is halved: (176 - 9 * 16) >> 1
     * = 16, matching the formula applyScreenSize uses.
     */
    public static int leftColumnX = ScreenLayout.screenWidth - 9 * ScreenLayout.rowHeight >> 1;
    public static int listOffsetY = 40;
    public static byte rankTableX = 10;
    public static byte rankTableY = 28;
    public static int rankTableWidth = 156;
    public static byte rankRowHeight = 14;
    public static byte rankHeaderHeight = 15;
    public static int timeBarWidth = 100;
    public static int timeBarHeight = 4;
    public static int timeBarX = 41;
    public static int timeBarY = 10;
    public static byte panelWidth = 80;
    public static byte connectX = 80;
    public static int dialogWidth = 160;
    public static int dialogY = 55;
    public static int fontSize = 32;
    public static int scrollOffset = 0;
    public static int connectY = 50;
    public static byte iconSize = 70;
    public static byte arrowSize = 25;
    public static byte selectedIndex = 0;
    public static byte keyRepeatDelay = 47;
    public static int contentWidth = 156;
    public static byte loadBarHeight = 3;
    public static int loadBarX = 10;
    public static int loadBarY = 195;
    public static byte inputBoxWidth = 85;
    public static byte inputBoxHeight = 18;
    public static int bannerWidth = 139;
    public static byte barGap = 18;
    public static byte tileWidth = 23;
    public static byte tileHeight = 33;
    public static byte statusRowHeight = 17;
    public static byte statusGap = 23;
    /**
     * (176 - (17 - 3) * 8) >> 1 = 32 at load. applyScreenSize recomputes it with markerSize in
     * place of 3.
     */
    public static int statusX = ScreenLayout.screenWidth - (ScreenLayout.statusRowHeight - 3) * 8 >> 1;
    public static byte progressY = 55;
    /** Top and row height of the unlocked pyramid's layout on menu 26. */
    public static int miniTileY = 72;
    public static byte miniTileHeight = 17;
    /**
     * (176 - (23 - 4) * 8) >> 1 = 12 at load. applyScreenSize recomputes it with layerOffset in
     * place of 4.
     */
    public static int boardX = ScreenLayout.screenWidth - (ScreenLayout.tileWidth - 4) * 8 >> 1;
    public static byte boardY = 25;
    public static byte cellGap = 9;
    public static byte cellHeight = 13;
    public static int cellX = ScreenLayout.screenWidth - (ScreenLayout.cellGap - 2) * 8 >> 1;
    public static byte bottomPanelY = 88;
    public static int infoX2 = ScreenLayout.boardX;
    public static byte demoBoardY = 40;
    public static int demoTextY = 140;
    public static byte demoLineHeight = 11;
    public static byte demoTimeBarY = 30;
    public static byte demoClockY = 0;
    public static int inputBoxX = 70;
    public static int messageY = 94;
    public static int messageBottomY = 117;
    public static int maxNameLength = 6;
    public static byte lineSpacing = 20;
    public static byte rankRows = 10;
    public static byte layerOffset = 4;
    public static int mainMenuY = 0;
    public static int pauseMenuY = 0;
    /**
     * Copies of bannerWidth (139) and headerBottom (72) taken at class load. Later changes to
     * those fields do not carry over until applyScreenSize assigns these again.
     */
    public static int bannerRightX = ScreenLayout.bannerWidth;
    public static int bannerBottomY = ScreenLayout.headerBottom;
    public static byte markerSize = 3;
    public static byte scrollStartOffset = 0;
    public static byte scrollEndOffset = 0;
    public static int bodyY = 95;
    public static int bodyHeightOffset = 50;
    public static int bodyEndY = 80;
    public static int alertImageX = 70;
    public static int alertImageY = 76;
    public static int alertImageAnchor = 0;
    public static byte pressFeedbackSize = 6;
    public static byte logoY = 41;
    public static byte logoHeight = 52;
    public static int scoreColumnX = 135;

    public static int starPoundSoftkeys = 0;
    public static int phoneId = -1;
    public static int defaultSelection = 1;

    /**
     * Reads config.ini through StringTable and stores the values in the static fields. The second
     * argument of each getInt is the default it is given.
     */
    public static final void loadConfig() {
        StringTable config = new StringTable("config.ini");

        gamaramaUrl = config.getString("gamarama_url");
        gameId = config.getString("game_id");

        softkey1Code = config.getInt("softkey_1", 0);
        softkey11Code = config.getInt("softkey_11", -1000);
        softkey2Code = config.getInt("softkey_2", 0);
        softkey22Code = config.getInt("softkey_22", -1000);
        softkey3Code = config.getInt("softkey_3", -1000);
        deleteCode = config.getInt("delete", -8);
        phoneId = config.getInt("phone_id", -1);

        // 12345 in the config selects a special delete key code
        if (deleteCode == 12345L) {
            deleteCode = -2147483646L;
        }

        useMediaTime = (byte)config.getInt("use_media_time", 0);
        useGamarama = (byte)config.getInt("use_gamarama", 1);
        useBackBuffer = (byte)config.getInt("use_backbuf", 0);
        usePreload = (byte)config.getInt("use_preload", 1);

        useServiceRepaints = (byte)config.getInt("use_service_repaints", 1);
        swapSoftkeys = (byte)config.getInt("swap_softkeys", 0);
        config.getInt("width", 176);
        config.getInt("height", 208);
        starPoundSoftkeys = config.getInt("key_star_pound", 0);
        config.getInt("use_time_tick", 0);

        // Asks the VM to collect garbage, which may reclaim the StringTable now that loading has
        // ended.
        System.gc();
    }

    /**
     * Sets the screen size and recomputes the layout for it and for topMargin, the first usable
     * row. Only fields on the path taken are assigned, so the rest keep their current values,
     * whether initial or left by an earlier call. For example, a width between 177 and 239 enters
     * neither width branch.
     */
    public static final void applyScreenSize(int w, int h, int topMargin) {
        screenWidth = w;
        screenHeight = h;
        halfWidth = screenWidth >> 1;
        rightEdgeX = screenWidth - 10;
        bottomEdgeY = screenHeight - 5;
        // Heights 206 and 177 get a 3-pixel bottom margin instead of 5; height 206 gives 203.
        if (screenHeight == 206 || screenHeight == 177)  {
            bottomEdgeY = screenHeight - 3;
        }
        softkeyY = screenHeight - 22;
        rightX2 = screenWidth - 10;
        // loadBarX becomes (w - (w - 20)) >> 1, which is 10 for any width and centres a bar of
        // contentWidth. loadBarY sits 25 above the bottom.
        contentWidth = screenWidth - 20;
        loadBarY = screenHeight - 25;
        loadBarX = (screenWidth - contentWidth) >> 1;
        // contentTop takes topMargin here, but widths of 240 or more replace it with 100 below.
        contentTop = topMargin;
        
        // Widths of 176 or more allow 5 name characters; narrower screens keep the earlier value,
        // 6 initially.
        if (screenWidth >= 176) {
            maxNameLength = 5;
        }
        // Wide screens, 240 and up, place most rows relative to contentTop = 100.
        if (screenWidth >= 240) {
            boardY = 80;
            if (screenHeight == 260) {
                boardY = 60;
                timeBarX = 50;
            }
            // With the initial timeBarX of 41 at width 240, this gives 240 - 41 - 33 = 166.
            // At height 260 it gives 240 - 50 - 33 = 157.
            timeBarWidth = screenWidth - timeBarX - 5 - 8 - 20;
            contentTop = 100;
            demoTextY = 100;
            demoBoardY = 32;
            demoTimeBarY = 22;
            messageY = contentTop + 30;
            messageBottomY = contentTop + 60;
            headerBottom = contentTop + 6;
            scrollEndOffset = -35;
            bodyEndY = contentTop + 20;
            bodyY = bodyEndY + 15;
            bodyHeightOffset = 80;
            thirdRowY = contentTop + 20;
            footerY = 200;
            secondRowY = headerBottom + 20;
            rankColumnX = 20;
            titleY = headerBottom + itemHeight;
            // Counts the itemHeight rows between the title and the softkeys. At 240x320 with the
            // initial itemHeight 17: headerBottom 106, titleY 123, softkeyY 298, so (298 - 123) /
            // 17 = 10.
            columnCount = (softkeyY - titleY) / itemHeight;
            // Centres a nine-line block: at height 320 with textLineHeight 14, (320 - 126) / 2 =
            // 97, and dialogY becomes 117.
            listOffsetY = (screenHeight - textLineHeight * 9) / 2;
            dialogY = listOffsetY + 20;
            progressY = 90;
            // These later assignments replace the scrollEndOffset, demoBoardY and demoTextY set
            // above. Wide screens end with 50, 100 and 240, or with demo values 60 and 180 at
            // height 260.
            scrollEndOffset = 50;
            demoBoardY = 100;
            demoTextY = 240;
            
            if (screenHeight == 260) {
                demoBoardY = 60;
                demoTextY = 180;
            }
            
            logoY = 20;
            logoHeight = 52;
            scoreColumnX = 135;
            // Leaves a rankTableX margin on each side, so width 240 gives 240 - 2 * 10 = 220.
            rankTableWidth = screenWidth - 2 * rankTableX;
        } else if (screenWidth <= 176) {
            if (screenWidth <= 160) {
                inputBoxWidth = 60;
            }
            rankTableWidth = 107;
            lineSpacing = 8;
            panelWidth = 55;
            lineGap = 12;
            inputBoxX = 60;
            timeBarX = 42;
            rankRows = 5;
            markerSize = 2;
            if (screenWidth <= 176) {
                scrollStartOffset = -6;
            } else {
                scrollStartOffset = -10;
            }
            // The alert image is centred horizontally. Its anchor is top-centred at width 176 and
            // bottom-centred at height 160, at width 130 or at 128x128; otherwise it keeps its
            // current value.
            alertImageX = halfWidth;
            if (screenWidth == 176) {
                alertImageAnchor = Graphics.TOP | Graphics.HCENTER;
            } else if (screenHeight == 160 || (screenWidth == 130)) {
                alertImageAnchor = Graphics.BOTTOM | Graphics.HCENTER;
            } else {
                if ((screenHeight == 128) && (screenWidth == 128)) {
                    alertImageAnchor = Graphics.BOTTOM | Graphics.HCENTER;
                }
            }
            pressFeedbackSize = 3;
            logoY = 14;
            logoHeight = 40;
            scoreColumnX = 87;
        }
        
        // Runs after the width branches, so it replaces the inputBoxX of 60 set for narrow
        // screens.
        if (screenWidth < 128) {
            inputBoxX = 52;
        }

        // Runs after the width branches, so for these heights it overrides values set by width,
        // such as demoTextY, messageY and timeBarWidth.
        switch (screenHeight) {
            case 116:
            case 128:
            case 130:
            case 142:
            case 147:
                // Height 116 gets the tightest values; heights 128, 130, 142 and 147 share the
                // next set.
                if (screenHeight == 116) {
                    itemHeight = 9;
                    demoTextY = 70;
                    headerBottom = contentTop + 2;
                    columnCount = 4;
                    maxAccounts = 2;
                    messageY = 58;
                    messageBottomY = 73;
                    progressY = 34;
                    // Height 116 gives footerY 90 and, below, alertImageY 88; height 128 gives 99
                    // and 97.
                    footerY = screenHeight - 26;
                    thirdRowY = contentTop + 4;
                    iconSize = 35;
                    scrollEndOffset = -82;
                    bodyEndY = 45;
                    bodyHeightOffset = 30;
                } else {
                    itemHeight = 10;
                    demoTextY = 75;
                    headerBottom = contentTop + 6;
                    columnCount = 5;
                    maxAccounts = 3;
                    messageY = 65;
                    messageBottomY = 80;
                    footerY = screenHeight - 29;
                    progressY = 37;
                    thirdRowY = contentTop + 8;
                    iconSize = 45;
                    scrollEndOffset = -74;
                    bodyEndY = 51;
                    bodyHeightOffset = 32;
                }
                // bodyEndY plus 10 gives 55 for height 116 and 61 for the others in this group.
                // The byte cast leaves these small values unchanged.
                bodyY = (byte)(bodyEndY + 10);
                bannerRightX = screenWidth - 18;
                bannerBottomY = headerBottom - 2;
                demoBoardY = 11;
                layerOffset = 1;
                secondRowY = headerBottom + 12;
                bannerWidth = 90;
                inputBoxHeight = 10;
                // listTop and dialogWidth both take the thirdRowY just computed, so both depend on
                // contentTop.
                listTop = thirdRowY;
                barGap = 10;
                tileWidth = 15;
                tileHeight = 20;
                statusRowHeight = 9;
                statusGap = 11;
                cellGap = 9;
                cellHeight = 12;
                timeBarWidth = 58;
                // Screens 120 wide or narrower shorten the time bar from 58 to 50.
                if (screenWidth <= 120) {
                    timeBarWidth = 50;
                }
                timeBarHeight = 3;
                demoTimeBarY = 5;
                rowHeight = 12;
                dialogY = 24;
                dialogWidth = thirdRowY;
                textLineHeight = 10;
                boardY = 16;
                bottomPanelY = 47;
                rankColumnX = 9;
                demoLineHeight = 8;
                titleY = 55;
                iconGap = 8;
                tinyGap = 8;
                rankRowHeight = 12;
                rankHeaderHeight = 13;
                rankTableY = 15;
                listOffsetY = 15;
                connectX = 60;
                loadBarHeight = 2;
                timeBarY = 7;
                alertImageY = footerY - 2;
                break;
            case 160:
            case 176:
            case 177:
                // Height 160 gets the denser values; heights 176 and 177 share the roomier set.
                if ((screenHeight != 176) && (screenHeight != 177)) {
                    demoTextY = 80;
                    demoBoardY = 12;
                    demoTimeBarY = 6;
                    columnCount = 5;
                    maxAccounts = 3;
                    messageY = 71;
                    messageBottomY = 94;
                    headerBottom = contentTop + 1;
                    scrollEndOffset = -45;
                    bodyEndY = 53;
                    bodyHeightOffset = 41;
                    thirdRowY = contentTop + 10;
                    boardY = 24;
                } else {
                    demoTextY = 100;
                    demoBoardY = 32;
                    demoTimeBarY = 22;
                    messageY = 84;
                    messageBottomY = 104;
                    headerBottom = contentTop + 6;
                    scrollEndOffset = -35;
                    bodyEndY = 65;
                    bodyHeightOffset = 46;
                    thirdRowY = contentTop + 5;
                    boardY = 34;
                }
                bodyY = (byte)(bodyEndY + 15);
                bannerRightX = screenWidth - 8;
                layerOffset = 2;
                maxNameLength = 5;
                bannerWidth = 102;
                secondRowY = headerBottom + 15;
                inputBoxHeight = 14;
                // The footer sits 42 above the bottom, 134 at height 176. alertImageY is 3 above
                // it and moves a further 36 up for heights 176 and 177, giving 95 at height 176.
                footerY = screenHeight - 42;
                listTop = thirdRowY;
                barGap = 14;
                tileWidth = 16;
                tileHeight = 23;
                statusRowHeight = 11;
                statusGap = 14;
                cellGap = 9;
                cellHeight = 12;
                timeBarWidth = 58;
                timeBarHeight = 3;
                rowHeight = 12;
                dialogY = 45;
                itemHeight = 13;
                dialogWidth = thirdRowY;
                textLineHeight = 10;
                iconSize = 50;
                rankColumnX = 12;
                alertImageY = footerY - 3;
                if (screenHeight >= 176) {
                    alertImageY -= 36;
                }

                bottomPanelY = 76;
                break;

            // Height 204 reserves 32 pixels for the softkeys instead of 22, giving softkeyY 172,
            // and fits fewer columns and accounts.
            case 204:
                columnCount = 5;
                maxAccounts = 3;
                softkeyY = screenHeight - 32;
                break;
            default:
                break;
        }
        
        // Computed after the switch because rowHeight, statusRowHeight, markerSize, layerOffset
        // and cellGap may have just changed.
        leftColumnX = (screenWidth - 9 * rowHeight) >> 1;
        // On a first call at 176x208, the narrow branch sets markerSize 2, so statusX = (176 - 15
        // * 8) >> 1 = 28. boardX, with the initial tileWidth 23 and layerOffset 4, is (176 - 152)
        // >> 1 = 12.
        statusX = (screenWidth - ((statusRowHeight - markerSize) * 8)) >> 1;
        boardX = (screenWidth - ((tileWidth - layerOffset) * 8)) >> 1;
        // cellX uses a fixed 2 rather than a field; with cellGap 9 at width 176, (176 - 56) >> 1 =
        // 60.
        cellX = (screenWidth - ((cellGap - 2) * 8)) >> 1;
        infoX2 = boardX;
        // Centres the main menu. Six font-height lines with five gaps of itemHeight minus font
        // height add up to fontHeight + 5 * itemHeight, and half the space left below topMargin
        // goes above them. It uses topMargin, not contentTop, so the 100 set for wide screens does
        // not move it. If the block is taller than the space, the negative leftover puts the menu
        // above topMargin.
        int fontHeightDiff = itemHeight - MahjongGame.defaultFont.height;
        int verticalSpace = screenHeight - topMargin;
        int textBlockHeight = 6 * MahjongGame.defaultFont.height + 5 * fontHeightDiff;
        int textBlockSpace = verticalSpace - textBlockHeight;
        mainMenuY = topMargin + (textBlockSpace >> 1);

        // Applies the same centring to a three-line pause menu, whose block is fontHeight + 2 *
        // itemHeight, inside the nine-line area that starts at listOffsetY.
        verticalSpace = 9 * textLineHeight;
        fontHeightDiff = itemHeight - MahjongGame.defaultFont.height;
        textBlockHeight = 3 * MahjongGame.defaultFont.height + 2 * fontHeightDiff;
        textBlockSpace = verticalSpace - textBlockHeight;
        pauseMenuY = listOffsetY + (textBlockSpace >> 1);
        // The clock sits 2 pixels below the demo time bar, and 2 more at heights 260 and 160;
        // height 160 gives 6 + 3 + 2 + 2 = 13.
        demoClockY = (byte)(demoTimeBarY + timeBarHeight + 2);
        if (screenHeight == 260) {
            demoClockY = (byte)(demoClockY + 2);
        }
        if (screenHeight == 160) {
            demoClockY = (byte)(demoClockY + 2);
        }
        // Assigned last, so the banner's bottom equals the final headerBottom.
        bannerBottomY = headerBottom;
    }
}
