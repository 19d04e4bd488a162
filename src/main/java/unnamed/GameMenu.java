package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.MahJong;

/**
 * Menu ids are plain ints shared by openMenu, handleKey, paint and loadMenuImages, and the same
 * numbers are reused as origin and pendingAction values, so a screen usually needs a matching case
 * in each switch and renumbering one id means changing every comparison that names it.
 */
public final class GameMenu {

    /**
     * Supplies JAD properties through getAppProperty: the score-server URL and game ID read in
     * getScoreClient, and MIDlet-Version, which menu 7 formats into its info text.
     */
    public MahJong midlet;
    /**
     * Game object whose state these menus drive directly: phase, running, gameMode, timeLeft,
     * background, soundManager and the tutorial's hint and selection fields are all read or
     * written here.
     */
    public MahjongGame game;
    /**
     * Created on first use by getScoreClient and set back to null by releaseScoreClient, so
     * request code goes through getScoreClient; only getScoreClient, disconnect and
     * releaseScoreClient read this field directly.
     */
    public ScoreClient scoreClient;
    /**
     * Status line drawn under the connecting animation. openMenu sets it for menus 50 to 54,
     * loadMenuImages sets it to null on a menu change, and the retry in menu 55 compares it with
     * string 48.
     */
    public String message = "";
    /**
     * Frame counter for drawConnecting, advanced once per paint and wrapped at 16; divided by 4 it
     * picks one of four display frames and wave heights.
     */
    public int animFrame = 0;
    /**
     * Connecting-screen images. They are read from files only when preloading is on; otherwise the
     * constructor points them at the shared placeholder, and loadMenuImages never sets or clears
     * them.
     */
    public Image connectPhoneImage = null;
    public Image connectDisplayImage = null;
    public Image connectWaveImage = null;
    /**
     * 21 is the splash screen: paint draws the logo and counts MahjongGame.splashFrames down while
     * this id is current.
     */
    public int menuId = 21;
    /**
     * Screen a multi-step flow was entered from, used to choose where a dialog or request returns.
     * The values compared are 2, 3, 22, 23 and 36, and several places call openMenu(origin, 0), so
     * origin must always name a real menu.
     */
    public int origin;
    /**
     * Id of the request menu (50 to 54) opened last; menu 55 resends the matching request on
     * retry, and continueAfterRequest uses it to decide where to go when a request ends or is
     * abandoned.
     */
    public int pendingAction;
    /**
     * Entries of the current menu, rebuilt by openMenu; paint and handleKey index it with
     * selected, so selected has to stay below items.length. Menus 6, 7 and 8 keep wrapped text
     * lines here instead of choices, and 22, 26 and 32 keep the 16 level names.
     */
    public String[] items = null;
    /**
     * Wrapped explanatory text drawn above or beside the choices; extraLines is used only by menu
     * 5. loadMenuImages sets both to null whenever the menu changes.
     */
    public String[] messageLines = null, extraLines = null;
    /**
     * selected is the highlighted entry, except that it is the first visible text line in menu 7
     * and a level index 0 to 15 in menus 22 and 32. scrollOffset is the first level row shown in
     * menu 32. slot is the level the player is working with, kept across menus for starting,
     * recording, uploading and rankings.
     */
    public int selected = 0, scrollOffset = 0, slot = 0;

    /**
     * First string id of a menu's entries, indexed by menuId. Only menus 1, 2 and 5 read it,
     * together with textCounts, through getStrings(start, count): menu 1 gets strings 6 to 8, menu
     * 2 strings 9 to 13 and menu 5 strings 19 and 20.
     */
    public byte[] textStartIds = new byte[]{0, 6, 9, 15, 17, 19};
    /**
     * Entry counts paired with textStartIds; handleKey depends on them, since menu 2 handles
     * selected up to 4 and menu 1 handles entries 0 to 2.
     */
    public byte[] textCounts = new byte[]{6, 3, 5, 2, 2, 2};

    /**
     * Images used by the menus. With preloading they are all loaded once in the constructor;
     * otherwise loadMenuImages nulls the per-menu ones on every menu change and loads only those
     * the new menu draws, so a menu's drawing code may use only the images its own loadMenuImages
     * case provides or that are never released.
     */
    public Image logoImage = null, background = null,
                 emptySmallImage = null, emptyMiniImage = null, emptyLockedImage = null, lockedImage = null,
                 playerDeleteImage = null, errorImage = null, selectorImage = null, enterFieldImage = null,
                 arrowImage = null, scrollbarImage = null, popupTilesImage = null,
                 winImage = null, crownImage = null, winTextImage = null, winUpImage = null, winDownImage = null, acceptDisabledImage = null,
                 loseTextImage = null, losePartUpImage = null, losePartDownImage = null;
    /**
     * Set to 3 when menu 22 moves to the previous or next level and to 0 in openMenu; while a tick
     * is above 0, drawResult draws that arrow 2 pixels further out.
     */
    public byte arrowLeftTick = 0, arrowRightTick = 0;
    /**
     * playerCount counts the used players entries including index 0, so 1 means no accounts and
     * accounts sit at indexes 1 to playerCount - 1. currentPlayer is the entry picked for deletion
     * in menu 18, set to selected + 1 there.
     */
    public int playerCount = 1, currentPlayer = 0;
    /**
     * The account in use is kept at index 1: player selection, registration and login all move or
     * insert it there, shifting the others up.
     */
    public PlayerState[] players = new PlayerState[ScreenLayout.maxAccounts + 1];

    /**
     * 0 or 1, used as an index into players: 0 plays on players[0] and 1 on the account at
     * players[1]. Registration and login set it to 1; menu 3 sets either value.
     */
    public int profileMode;
    /**
     * Text of the two entry fields, rebuilt from nameChars and passwordChars after every key in
     * menu 19. openMenu(19) reads userName.length(), so clearInput must have set both before the
     * form is opened for the first time.
     */
    public String userName, userPassword;
    public int inputLength;
    // '\uffff' marks an empty character slot
    public char[] nameChars = new char[10],
            passwordChars = new char[10];
    /**
     * inputField is the focused row of menu 19: 0 the name, 1 the password, 2 the row that sends
     * the registration and 3 the back row. lastKey and keyCycle record which digit key is being
     * tapped and how far through its characters it is; idleTick is set to 0 on every digit press,
     * and paint blinks the cursor with its bit 1.
     */
    public int inputField = 0, lastKey, keyCycle = 0, idleTick;
    /**
     * Number of characters each digit key cycles through, indexed by digit; the sum of the lengths
     * before a digit is where its group starts in keyChars. For digit 3 that is 1 + 10 + 4 = 15,
     * so successive presses give 'd', 'e', 'f', '3' and then wrap.
     */
    public byte[] keyCycleLengths = new byte[]{1, 10, 4, 4, 4, 4, 4, 5, 4, 5};
    /**
     * All multi-tap characters grouped by key in digit order; its 45 entries must equal the sum of
     * keyCycleLengths, or handleTextKey would read characters from the wrong group.
     */
    public char[] keyChars = new char[]{
        '0', '.', ',', '-', '\'', '@', ':', '!', '?', '/',
        '1', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3',
        'g', 'h', 'i', '4', 'j', 'k', 'l', '5',
        'm', 'n', 'o', '6', 'p', 'q', 'r', 's',
        '7', 't', 'u', 'v', '8', 'w', 'x', 'y',
        'z', '9'
    };
    /**
     * Applied when a character is placed, so toggling affects only characters typed afterwards; a
     * pending character keeps its case until it is retyped.
     */
    public boolean uppercase = false;
    /**
     * Local result for each of the 16 levels, shown by drawResult after string 117 and set back to
     * 0 through menu 45.
     */
    public int[] slotScores = new int[16];

    /**
     * Rank table filled by onTopListResult or onRankVicinityResult and drawn by drawRankings.
     * Names and scores share an index, rankCount of them are valid, and rankOffset is added to
     * each row number, so row 0 shows rank rankOffset + 1.
     */
    public String[] rankNames = null;
    public int[] rankScores = null;
    public int rankOffset = 0, rankCount = 0;

    /**
     * animMode is the tutorial page, 0 to 6; animStep and animTick are step and frame counters
     * that update and drawPuzzleStage interpret differently on each page.
     */
    public int animMode = 0, animStep = 0, animTick = 0;
    /**
     * Demo timer in milliseconds for tutorial pages 4 to 6, separate from game.timeLeft; openMenu
     * starts it at 3000 or 20500 and update runs it down.
     */
    public int timeLeft = 0;
    /**
     * Set to true when menu 6, 8 or 25 opens.
     */
    public boolean showingDemo = false;

    // 1 = select tile, 2 = match pair, 3 = highlight tile
    public byte[] demoSteps = {
        0, 1, 0, 0, 2, 0,
        0, 0, 1, 0, 0, 3,
        0, 0, 0, 0, 0, 2, 0
    };
    /**
     * Cell coordinates (x, z) into tileLayout for each demo step, at the same index as demoSteps;
     * both arrays hold 19 entries, and page 1 walks animStep from 0 to 18.
     */
    public byte[][] demoPositions = {
        {3, 1}, {3, 1}, {4, 1}, {4, 1}, {4, 1},
        {3, 1}, {3, 1}, {2, 1}, {2, 1}, {3, 1},
        {3, 2}, {3, 2}, {3, 2}, {3, 1}, {3, 0},
        {4, 0}, {5, 0}, {5, 0}, {5, 0}
    };
    /**
     * One value per level, 16 in all, shown by drawResult after string 115.
     */
    public byte[] targetScores = {38, 42, 40, 44, 48, 52, 56, 58, 90, 56, 60, 64, 70, 62, 76, 90};

    /**
     * Entry count of the last main menu built. Menus 6 and 7 return to itemCount - 3 and itemCount
     * - 2, the tutorial and info entries, which stay at a fixed distance from the end: indexes 4
     * and 5 with seven entries, 2 and 3 with five.
     */
    private int itemCount = 0;
    /**
     * Id that loadMenuImages last prepared; the starting -1 makes the first call load, and a
     * repeated call for the same id returns without releasing anything.
     */
    private int lastMenu = -1;
    /**
     * Set by handleKey in menu 21 when a key arrives after the splash countdown has ended, and
     * reset to false when a key comes earlier.
     */
    public boolean splashDone = false;
    /**
     * True only while disconnect is cancelling the client, so releaseScoreClient keeps the client
     * during that call.
     */
    private boolean resetting = false;

    /**
     * Loads the images every menu needs. With preloading on it also loads all per-menu images and
     * creates the score client at once; otherwise the connect, lose-part and win images share one
     * placeholder, and the rest wait for loadMenuImages. Any exception is printed.
     */
    public GameMenu(MahJong midlet, MahjongGame game) {
        try {
            this.midlet = midlet;
            this.game = game;
            if (ScreenLayout.usePreload > 0) {
                winImage = Image.createImage("/res/win.png");
                crownImage = Image.createImage("/res/crown.png");
                winTextImage = Image.createImage("/res/wintext.png");
                winUpImage = Image.createImage("/res/winup.png");
                winDownImage = Image.createImage("/res/windown.png");
                emptyMiniImage = Image.createImage("/res/emptymini.png");
                loseTextImage = Image.createImage("/res/losetext.png");
                losePartUpImage = Image.createImage("/res/losepartup.png");
                losePartDownImage = Image.createImage("/res/losepartdown.png");
                connectPhoneImage = Image.createImage("/res/connectphone.png");
                connectDisplayImage = Image.createImage("/res/connectdisplay.png");
                connectWaveImage = Image.createImage("/res/connectwave.png");
                errorImage = Image.createImage("/res/error.png");
                acceptDisabledImage = Image.createImage("/res/acceptdisabled.png");
                emptySmallImage = Image.createImage("/res/emptysmall.png");
                emptyLockedImage = Image.createImage("/res/emptylocked.png");
                arrowImage = Image.createImage("/res/arrow.png");
                lockedImage = Image.createImage("/res/locked.png");
                getScoreClient();
            } else {
                // Only fields that loadMenuImages never sets or clears get the placeholder; the
                // images it manages stay null here and are loaded when their menu opens.
                Image placeholder = Image.createImage("/res/pt.png");
                connectPhoneImage = connectDisplayImage = connectWaveImage = losePartUpImage = losePartDownImage = placeholder;
                winImage = crownImage = winUpImage = winDownImage = placeholder;
            }
            logoImage = Image.createImage("/res/logo.png");
            // background and game.menuLogo hold the same image; loadMenuImages clears and reloads
            // both together.
            background = game.menuLogo;
            selectorImage = Image.createImage("/res/selector.png");
            scrollbarImage = Image.createImage("/res/scrollbar.png");
            popupTilesImage = Image.createImage("/res/popuptiles.png");
            enterFieldImage = Image.createImage("/res/enterfield.png");
            // playerDeleteImage exists only on screens taller than 160, and paint draws it in menu
            // 35 under the same test.
            if (ScreenLayout.screenHeight > 160) {
                playerDeleteImage = Image.createImage("/res/playerdelete.png");
            }
            // players holds index 0 plus ScreenLayout.maxAccounts accounts. Every slot is filled so
            // that copyFrom can be called on any of them.
            for (int i = 0; i < ScreenLayout.maxAccounts + 1; i++) {
                players[i] = new PlayerState();
            }
            menuId = 21;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns the single client, building it on the first call. The JAD properties Gamarama-URL
     * and Gamarama-GameID take precedence, and ScreenLayout defaults fill in whichever is missing.
     * After releaseScoreClient the next call builds a new client.
     */
    private ScoreClient getScoreClient() {
        if (scoreClient == null) {
            String urls = midlet.getAppProperty("Gamarama-URL");
            String gmamId = midlet.getAppProperty("Gamarama-GameID");
            if (urls == null) {
                urls = ScreenLayout.gamaramaUrl;
            }
            if (gmamId == null) {
                gmamId = ScreenLayout.gameId;
            }

            scoreClient = new ScoreClient(urls, gmamId, this);
        }
        return scoreClient;
    }

    // without preloading, only the images needed by the given menu are kept in memory
    public final void loadMenuImages(int id) {
        try {
            // Returns early with preloading, for menu 1 (which leaves the game's tile images in
            // place), for a repeat of the last id, and for the ranking menus 33 and 34, which draw
            // only images that are never released; none of these update lastMenu.
            if (ScreenLayout.usePreload > 0 || id == 1 || id == lastMenu || id == 33 || id == 34) {
                return;
            }
            lastMenu = id;
            boolean loadLogo = false;
            // The board menus (-2, 6 and 8) release the menu logo to make room for the tile sheet;
            // every other menu reloads the logo if an earlier board menu released it.
            if (id != -2 && id != 6 && id != 8) {
                if (background == null) {
                    loadLogo = true;
                }
            } else {
                game.menuLogo = background = null;
            }
            // Everything a previous menu cached is dropped here, before any new image loads, and
            // System.gc is requested so the freed memory can be reused. openMenu rebuilds items
            // and text after this returns, which is why it calls this method first.
            rankNames = null;
            rankScores = null;
            extraLines = null;
            messageLines = null;
            message = null;
            items = null;
            MahjongGame.tileSheet = null;
            MahjongGame.cursorImage = null;
            MahjongGame.tileImages[0] = null;
            MahjongGame.tileImages[1] = null;
            acceptDisabledImage = emptySmallImage = emptyLockedImage = arrowImage = lockedImage = loseTextImage = errorImage = winTextImage = emptyMiniImage = null;
            System.gc();
            if (loadLogo) {
                game.menuLogo = background = Image.createImage("/res/menulogo.png");
            }
            // Each case loads only what that menu's paint branch draws: tile images for the board
            // menus, acceptDisabledImage for the entry form, arrows and preview tiles for the
            // level picker, winTextImage for the win screens, emptyMiniImage for the unlock screen
            // and errorImage for the error dialogs.
            switch (id) {
                case -2:
                case 6:
                case 8:
                    // tileImages[0] is the plain tile body and tileImages[1] the highlighted one;
                    // drawPuzzleStage picks tileImages[highlighted] and lays a cell of the tile
                    // sheet over it.
                    MahjongGame.tileImages = new Image[]{Image.createImage("/res/empty.png"), Image.createImage("/res/empty1.png")};
                    MahjongGame.tileSheet = Image.createImage("/res/tile01.png");
                    MahjongGame.cursorImage = Image.createImage("/res/point.png");
                    // -2 stops after the board images; 6 and 8 continue to loseTextImage below,
                    // because tutorial page 4 draws the lose banner.
                    if (id == -2) {
                        return;
                    }
                    break;
                case 19:
                    acceptDisabledImage = Image.createImage("/res/acceptdisabled.png");
                    return;
                case 22:
                    emptySmallImage = Image.createImage("/res/emptysmall.png");
                    emptyLockedImage = Image.createImage("/res/emptylocked.png");
                    arrowImage = Image.createImage("/res/arrow.png");
                    lockedImage = Image.createImage("/res/locked.png");
                    return;
                case 23:
                case 24:
                    winTextImage = Image.createImage("/res/wintext.png");
                    return;
                case 25:
                    break;
                case 26:
                    emptyMiniImage = Image.createImage("/res/emptymini.png");
                    return;
                case 55:
                case 56:
                case 57:
                    errorImage = Image.createImage("/res/error.png");
                    return;
                default:
                    return;
            }
            // Reached only by 6, 8 and 25, the menus whose drawing calls drawLoseBanner. Any
            // failed load above is ignored and leaves that image null.
            loseTextImage = Image.createImage("/res/losetext.png");
        } catch (Exception exc) {
        }
    }

    /**
     * Switches to menu id with initialSelected highlighted. Images are swapped first because
     * loadMenuImages nulls items and messageLines, which the cases below then rebuild; ids without
     * a case set only menuId and selected. Some cases override selected, and for 6 and 8
     * initialSelected is the tutorial page rather than an entry.
     */
    public final void openMenu(int id, int initialSelected) {
        loadMenuImages(id);
        System.out.println("Current menu: " + id);
        menuId = id;
        selected = initialSelected;
        switch (id) {
            case 0: {
                // Menu 0 has seven, six or five entries depending on whether there is a saved game
                // entry and whether the online entry is enabled. itemCount keeps this size so
                // other menus can return to a given entry by counting from the end.
                int i = 0;
                if (ScreenLayout.useGamarama > 0 && players[profileMode].hasMapData) {
                    items = new String[7];
                } else if (!players[profileMode].hasMapData && ScreenLayout.useGamarama <= 0) {
                    items = new String[5];
                } else {
                    items = new String[6];
                }
                itemCount = items.length;
                // Entries in order: the resume entry (only with saved map data), strings 0 and 1,
                // string 2 (only with the score server), then strings 3, 4 and 5; handleKey case 0
                // maps indexes back using the same two conditions.
                if (players[profileMode].hasMapData) {
                    items[i++] = MahjongGame.strings.getString(118);
                }
                items[i++] = MahjongGame.strings.getString(0);
                items[i++] = MahjongGame.strings.getString(1);
                if (ScreenLayout.useGamarama > 0) {
                    items[i++] = MahjongGame.strings.getString(2);
                }
                items[i++] = MahjongGame.strings.getString(3);
                items[i++] = MahjongGame.strings.getString(4);
                items[i] = MahjongGame.strings.getString(5);
            }
            break;
            case 1:
                // needsRedraw is raised as menu 1 opens. Its three entries are strings 6 to 8, and
                // entry 1 is the sound toggle that paint suffixes with string 45 or 46 according
                // to soundOn.
                MahjongGame.needsRedraw = true;
                items = MahjongGame.strings.getStrings(textStartIds[menuId], textCounts[menuId]);
                break;
            case 2:
                if (ScreenLayout.useGamarama <= 0) {
                    items = new String[]{"Sound", "Clear Local Results"};
                } else {
                    // With the score server, entries 0 to 4 lead to the sound toggle, menu 45,
                    // menu 46, account deletion and account creation. An active account replaces
                    // entry 4 with string 14, which handleKey maps to the statistics menu 31
                    // instead of the entry form.
                    items = MahjongGame.strings.getStrings(textStartIds[menuId], textCounts[menuId]);
                    if (profileMode != 0) {
                        items[4] = MahjongGame.strings.getString(14);
                    }
                }
                break;
            case 3: {
                // Entry 0 creates an account, entry 1 plays on players[0], and entry i + 1 shows
                // account players[i] after the prefix string 70. With playerCount 3 there are 4
                // entries, and entries 2 and 3 show players[1] and players[2].
                items = new String[1 + playerCount];
                items[0] = MahjongGame.strings.getString(15);
                items[1] = MahjongGame.strings.getString(16);
                for (int i = 1; i < playerCount; i++) {
                    items[i + 1] = new StringBuffer().append(MahjongGame.strings.getString(70))
                            .append(players[i].username).toString();
                }
                // The highlight starts on players[1], the most recent account, when one exists,
                // and otherwise on the entry for players[0].
                if (playerCount > 1) {
                    selected = 2;
                } else {
                    selected = 1;
                }
            }
            break;
            case 4:
                // Entry 1, the ranks around the player's own, needs players[1].userId, so it is
                // listed only with an active account.
                if (profileMode == 0) {
                    items = new String[1];
                    // ScreenLayout.rankRows is also the number of rows drawRankings frames and
                    // the cap on rankCount.
                    items[0] = new StringBuffer().append("Gamarama Top ").append(ScreenLayout.rankRows).toString();
                } else {
                    items = new String[2];
                    items[0] = new StringBuffer().append("Gamarama Top ").append(ScreenLayout.rankRows).toString();
                    items[1] = MahjongGame.strings.getString(18);
                }
                break;
            // Two mode entries: handleKey starts entry 0 in gameMode 0 and entry 1 in
            // MAHJONG_GAMEMODE_PRESSURED.
            case 5:
                items = MahjongGame.strings.getStrings(textStartIds[menuId], textCounts[menuId]);
                messageLines = MahjongGame.strings.wrapText(100, MahjongGame.smallFont, ScreenLayout.screenWidth - 50);
                extraLines = MahjongGame.strings.wrapText(101, MahjongGame.smallFont, ScreenLayout.screenWidth - 40);
                break;
            case 6:
            case 8:
                // initialSelected is the tutorial page 0 to 6; handleKey reopens this menu with
                // the next page number.
                showingDemo = true;
                animMode = initialSelected;
                game.soundManager.stop();
                if (ScreenLayout.screenHeight > 116) {
                    // Screens taller than 128 wrap 20 pixels inside the width except on page 6;
                    // page 6 and heights 117 to 128 use 10, and heights of 116 or less use 5.
                    items = MahjongGame.strings.wrapText(21 + animMode, MahjongGame.smallFont, ScreenLayout.screenWidth - (animMode != 6 && ScreenLayout.screenHeight > 128 ? 20 : 10));
                } else {
                    items = MahjongGame.strings.wrapText(21 + animMode, MahjongGame.smallFont, ScreenLayout.screenWidth - 5);
                }
                game.lastTickTime = System.currentTimeMillis();
                // Clears the whole 8 by 5 by 5 tileLayout: column 0 to 7, row 0 to 4, and index 0
                // (the stack height) plus layers 1 to 4, so nothing from a level preview remains.
                for (int iz = 0; iz < 8; iz++) {
                    for (int iy = 0; iy < 5; iy++) {
                        for (int ix = 0; ix < 5; ix++) {
                            MahjongGame.tileLayout[iz][iy][ix] = -1;
                        }
                    }
                }
                // fixed demo layout
                MahjongGame.tileLayout[2][0][1] = 14;
                // Index 0 of each cell is its stack height and indexes 1 and 2 are its layers from
                // the bottom; cell (2,0), for example, is one tile of kind 14 with height 1.
                MahjongGame.tileLayout[3][0][1] = 4;
                MahjongGame.tileLayout[4][0][1] = 0;
                MahjongGame.tileLayout[5][0][1] = 0;
                MahjongGame.tileLayout[2][0][0] = 1;
                MahjongGame.tileLayout[3][0][0] = 1;
                MahjongGame.tileLayout[4][0][0] = 1;
                MahjongGame.tileLayout[5][0][0] = 1;
                MahjongGame.tileLayout[2][1][1] = 0;
                MahjongGame.tileLayout[3][1][1] = 14;
                MahjongGame.tileLayout[4][1][1] = 9;
                MahjongGame.tileLayout[5][1][1] = 9;
                MahjongGame.tileLayout[2][1][0] = 1;
                MahjongGame.tileLayout[3][1][0] = 2;
                MahjongGame.tileLayout[4][1][0] = 2;
                MahjongGame.tileLayout[5][1][0] = 1;
                MahjongGame.tileLayout[2][2][1] = 4;
                MahjongGame.tileLayout[3][2][1] = 0;
                MahjongGame.tileLayout[4][2][1] = 14;
                MahjongGame.tileLayout[5][2][1] = 14;
                MahjongGame.tileLayout[2][2][0] = 1;
                MahjongGame.tileLayout[3][2][0] = 1;
                MahjongGame.tileLayout[4][2][0] = 1;
                MahjongGame.tileLayout[5][2][0] = 1;
                // Only cells (3,1) and (4,1) get a second layer, and both top tiles are kind 9:
                // the pair that pages 1 and 5 remove.
                MahjongGame.tileLayout[3][1][2] = 9;
                MahjongGame.tileLayout[4][1][2] = 9;
                // Page 0 calls game.findMove once here and then every 11 ticks in update;
                // drawPuzzleStage highlights the cells at game.hintX/hintY and hint2X/hint2Y on
                // that page.
                if (animMode == 0) {
                    game.findMove();
                }
                // Counters and the selection start over, so a reopened page replays from its
                // beginning; update reopens pages 1 and 5 this way when they finish.
                animStep = 0;
                animTick = 0;
                game.selectionCount = 0;
                // Pages 5 and 6 start the demo timer at 20500 ms and page 4 at 3000 ms; other
                // pages leave timeLeft as it was.
                if ((animMode == 5) || (animMode == 6)) {
                    timeLeft = 20500;
                } else if (animMode == 4) {
                    timeLeft = 3000;
                }
                break;
            case 7:
                items = MahjongGame.strings.wrapFormatted(28, new String[]{midlet.getAppProperty("MIDlet-Version")}, MahjongGame.smallFont, ScreenLayout.screenWidth - 20);
                break;
            case 18:
                // Entry i names account players[i + 1], so entry 0 refers to players[1].
                items = new String[playerCount - 1];
                for (int i = 0; i < playerCount - 1; i++) {
                    items[i] = players[i + 1].username;
                }
                break;
            case 19:
                // Editing continues at the end of the stored name, with focus on the name row.
                // items[0] and items[1] are the rows reached as inputField 2 and 3.
                inputLength = userName.length();
                keyCycle = 0;
                inputField = 0;
                items = new String[2];
                items[0] = MahjongGame.strings.getString(66);
                items[1] = MahjongGame.strings.getString(121);
                break;
            case 22:
            case 26:
                // The picker (22) and the unlock screen (26) both hold all 16 level names, strings
                // 29 to 44. loadLevel fills tileLayout for the preview; menu 26 is opened with
                // slot + 8, so it previews the level that was just unlocked.
                items = MahjongGame.strings.getStrings(29, 16);
                arrowLeftTick = 0;
                arrowRightTick = 0;
                selected = initialSelected;
                loadLevel(selected);
                break;
            case 23:
            case 24:
            case 25:
                // 23 and 24 need no prepared data, since paint reads game.timeLeft and fixed
                // strings.
                if (id == 25) {
                    showingDemo = true;
                }
                break;
            case 31: {
                items = new String[4];
                // Menu 31 is opened only from the options while profileMode is 1, so these
                // statistics come from players[1], the active account.
                items[0] = new StringBuffer().append(MahjongGame.strings.getString(103)).append(players[1].bestTimeLeft).toString();
                items[1] = new StringBuffer().append(MahjongGame.strings.getString(106)).append(players[1].gamesPlayed).toString();
                items[2] = new StringBuffer().append(MahjongGame.strings.getString(107)).append(players[1].gamesWon).toString();
                items[3] = new StringBuffer().append(MahjongGame.strings.getString(108)).append(players[1].lastPlayedDay).append("/").append(players[1].lastPlayedMonth).append("/").append(players[1].lastPlayedYear).toString();
            }
            break;
            case 32:
                // The window of columnCount rows starts at the selected level but stops at the
                // last full page: with columnCount 5 and selected 14 it starts at 11 and shows
                // levels 11 to 15.
                scrollOffset = selected;
                if (scrollOffset >= 16 - ScreenLayout.columnCount) {
                    scrollOffset = 16 - ScreenLayout.columnCount;
                }
                items = MahjongGame.strings.getStrings(29, 16);
                break;
            case 35:
                // Confirms deleting players[currentPlayer], whose name is formatted into string
                // 92; entries are strings 111 and 112, and handleKey treats entry 0 as yes. The
                // other two-choice dialogs below follow the same pattern.
                messageLines = MahjongGame.strings.wrapFormatted(92, new String[]{players[currentPlayer].username}, MahjongGame.smallFont, ScreenLayout.screenWidth - (ScreenLayout.lineSpacing << 1));
                items = new String[2];
                items[0] = MahjongGame.strings.getString(111);
                items[1] = MahjongGame.strings.getString(112);
                break;
            case 36:
                messageLines = MahjongGame.strings.wrapText(98, MahjongGame.smallFont, ScreenLayout.screenWidth - (ScreenLayout.lineSpacing << 1));
                items = new String[2];
                items[0] = MahjongGame.strings.getString(111);
                items[1] = MahjongGame.strings.getString(112);
                break;
            case 37:
                messageLines = MahjongGame.strings.wrapText(99, MahjongGame.smallFont, ScreenLayout.screenWidth - (ScreenLayout.lineSpacing << 1));
                items = new String[2];
                items[0] = MahjongGame.strings.getString(111);
                items[1] = MahjongGame.strings.getString(112);
                break;
            case 40:
                messageLines = MahjongGame.strings.wrapText(91, MahjongGame.smallFont, ScreenLayout.screenWidth - (ScreenLayout.lineSpacing << 1));
                items = new String[2];
                items[0] = MahjongGame.strings.getString(111);
                items[1] = MahjongGame.strings.getString(112);
                break;
            case 41:
                messageLines = MahjongGame.strings.wrapText(94, MahjongGame.smallFont, ScreenLayout.screenWidth - (ScreenLayout.lineSpacing << 1));
                items = new String[1];
                items[0] = MahjongGame.strings.getString(73);
                break;
            case 42:
                messageLines = MahjongGame.strings.wrapFormatted(95, new String[]{players[1].username}, MahjongGame.smallFont, ScreenLayout.screenWidth - (ScreenLayout.lineSpacing << 1));
                items = new String[1];
                items[0] = MahjongGame.strings.getString(73);
                break;
            case 43:
                messageLines = MahjongGame.strings.wrapText(96, MahjongGame.smallFont, ScreenLayout.screenWidth - (ScreenLayout.lineSpacing << 1));
                items = new String[1];
                items[0] = MahjongGame.strings.getString(73);
                break;
            case 44:
                messageLines = MahjongGame.strings.wrapText(93, MahjongGame.smallFont, ScreenLayout.screenWidth - ScreenLayout.lineSpacing);
                items = new String[1];
                items[0] = MahjongGame.strings.getString(73);
                break;
            case 45:
                messageLines = MahjongGame.strings.wrapText(102, MahjongGame.smallFont, ScreenLayout.screenWidth - (ScreenLayout.lineSpacing << 1));
                items = new String[2];
                items[0] = MahjongGame.strings.getString(111);
                items[1] = MahjongGame.strings.getString(112);
                break;
            case 46:
                messageLines = MahjongGame.strings.wrapText(97, MahjongGame.smallFont, ScreenLayout.screenWidth - (ScreenLayout.lineSpacing << 1));
                items = new String[2];
                items[0] = MahjongGame.strings.getString(111);
                items[1] = MahjongGame.strings.getString(112);
                break;
            case 50:
                // Each request menu records itself in pendingAction and its status line in
                // message; the caller starts the request after openMenu returns, and
                // drawConnecting animates until a result method, a timeout or the back key
                // replaces the menu.
                pendingAction = 50;
                message = MahjongGame.strings.getString(49);
                break;
            case 51:
                pendingAction = 51;
                message = MahjongGame.strings.getString(50);
                break;
            case 52:
                pendingAction = 52;
                message = MahjongGame.strings.getString(51);
                break;
            case 53:
                pendingAction = 53;
                message = MahjongGame.strings.getString(52);
                break;
            case 54:
                pendingAction = 54;
                message = MahjongGame.strings.getString(53);
                break;
            case 55:
                // Screens of 128 or less show a fixed two-line text instead of wrapping string 47.
                // Entry 0 retries the pending request and entry 1 abandons it through
                // continueAfterRequest.
                if (ScreenLayout.screenHeight > 128) {
                    messageLines = MahjongGame.strings.wrapText(47, MahjongGame.smallFont, ScreenLayout.screenWidth - 20);
                } else {
                    messageLines = new String[]{"Connection error.", "Please try again."};
                }
                items = new String[2];
                items[0] = MahjongGame.strings.getString(63);
                items[1] = MahjongGame.strings.getString(121);
                break;
            case 56:
                messageLines = MahjongGame.strings.wrapText(48, MahjongGame.smallFont, ScreenLayout.screenWidth - 20);
                items = new String[1];
                items[0] = MahjongGame.strings.getString(73);
                break;
            case 57:
                messageLines = MahjongGame.strings.wrapText(54, MahjongGame.smallFont, ScreenLayout.screenWidth - 20);
                items = new String[1];
                items[0] = MahjongGame.strings.getString(73);
                break;
            default:
                break;
        }
    }

    /**
     * Handles one key for the current menu; 0 means no key. Codes 48 to 57 are the digit keys; 50
     * or 1 moves up, 56 or 6 down, 52 or 2 left and 54 or 5 right, while softkey1, softkey3 or 53
     * selects and softkey2 goes back. Most branches call game.clearKey(0) after changing menu.
     */
    public final void handleKey(int key) {
        if (key == 0) {
            return;
        }
        // List-style menus share one handler: the back softkey first, then navigation keys, then
        // the select keys, each dispatched again on menuId.
        switch (menuId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 18:
            case 35:
            case 36:
            case 37:
            case 40:
            case 45:
            case 46:
            case 55:
                // Back: menus 0 and 3 clear game.running, menu 1 sets game.phase to -2 as its
                // entry 0 does, and the rest reopen the screen they were reached from with the
                // entry that leads back here highlighted.
                if (key == ScreenLayout.softkey2Code) {
                    switch (menuId) {
                        case 0:
                            game.running = false;
                            return;
                        case 1:
                            MahjongGame.needsRedraw = true;
                            game.lastTickTime = System.currentTimeMillis();
                            game.phase = -2;
                            game.clearKey(0);
                            return;
                        case 2:
                            // Menu 0 reopens on the options entry, index 2 when the resume entry
                            // is present and 1 otherwise.
                            openMenu(0, !players[profileMode].hasMapData ? 1 : 2);
                            break;
                        case 3:
                            game.running = false;
                            return;
                        case 4:
                            openMenu(32, slot);
                            break;
                        case 5:
                            openMenu(22, slot);
                            break;
                        case 7:
                            // itemCount - 2 is the info entry that opened menu 7.
                            openMenu(0, itemCount - 2);
                            break;
                        case 18:
                            // Menu 18 can be reached while creating an account after a result
                            // (origin 36), from the options (2) or from player selection (3); back
                            // lands on the level list, the delete entry of the options, or the top
                            // of player selection.
                            if (origin == 36) {
                                openMenu(22, slot);
                            } else if (origin == 2) {
                                openMenu(2, 3);
                            } else if (origin == 3) {
                                openMenu(3, 0);
                            }
                            break;
                        case 35:
                            openMenu(18, 0);
                            break;
                        case 36:
                            openMenu(22, slot);
                            break;
                        case 37:
                            if (origin == 23 || origin == 36) {
                                openMenu(22, slot);
                            } else if (origin == 3) {
                                openMenu(0, 0);
                            }
                            break;
                        case 40:
                            openMenu(origin, 0);
                            game.clearKey(0);
                            break;
                        case 45:
                            openMenu(2, 1);
                            break;
                        case 46:
                            openMenu(2, 2);
                            break;
                        case 55:
                            // Abandoning the error returns to wherever the failed request was
                            // started.
                            continueAfterRequest();
                            break;
                        default:
                            break;
                    }
                    game.clearKey(0);
                    return;
                }
                // Keys other than select and back only move within the list or toggle sound, and
                // return without calling clearKey.
                if (key != ScreenLayout.softkey1Code && key != ScreenLayout.softkey3Code && key != 53) {
                    // page scrolling in the info text
                    if (menuId == 7 && (key == 54 || key == 5)) {
                        // In menu 7, left and right page the text by (screenHeight - 40) /
                        // (smallFont.height + 4) lines, clamped so the last page stays full. With
                        // height 176, a 10-pixel font and 20 lines, a page is 9 lines and selected
                        // stops at 20 - 1 - 9 = 10.
                        selected += (ScreenLayout.screenHeight - 40) / (MahjongGame.smallFont.height + 4);
                        if (selected >= items.length - 1 - (ScreenLayout.screenHeight - 40) / (MahjongGame.smallFont.height + 4)) {
                            selected = items.length - 1 - (ScreenLayout.screenHeight - 40) / (MahjongGame.smallFont.height + 4);
                        }
                    }
                    if (menuId == 7 && (key == 52 || key == 2)) {
                        selected -= (ScreenLayout.screenHeight - 40) / (MahjongGame.smallFont.height + 4);
                        if (selected < 0) {
                            selected = 0;
                        }
                    }
                    // Up and down wrap around at both ends in the list menus, but menu 7 stops at
                    // the top and, going down, at the last full page.
                    if (key == 50 || key == 1) {
                        if (selected > 0) {
                            selected--;
                        } else if (menuId != 7) {
                            selected = items.length - 1;
                        }
                    } else if (key == 56 || key == 6) {
                        if (menuId == 7) {
                            if (selected >= items.length - 1 - (ScreenLayout.screenHeight - 40) / (MahjongGame.smallFont.height + 4)) {
                                return;
                            }
                            selected++;
                        } else if (selected < items.length - 1) {
                            selected++;
                        } else {
                            selected = 0;
                        }
                    } else if ((menuId == 2 && selected == 0 || menuId == 1 && selected == 1)
                            && (key == 52 || key == 2 || key == 54 || key == 5)) {
                        // Left or right on a sound entry (menu 2 entry 0 or menu 1 entry 1) flips
                        // the shared flag, stops playback when it turns off, and calls
                        // transferRecords(false).
                        MahjongGame.soundOn[0] = !MahjongGame.soundOn[0];
                        if (!MahjongGame.soundOn[0]) {
                            game.soundManager.stop();
                        }
                        game.transferRecords(false);
                    }
                    return;
                }
                // Select: each menu acts on its highlighted entry.
                switch (menuId) {
                    case 0: {
                        // idx moves every entry down one place when the resume entry is present,
                        // and gam5 moves the later ones up one place when the score-server entry
                        // is absent. With neither shift, entries 0 to 5 open menus 22, 2, 32, 6, 7
                        // and exit; with five entries, index 2 already opens the tutorial.
                        int idx = 0;
                        int gam5 = 0;
                        if (ScreenLayout.useGamarama <= 0) {
                            gam5 = -1;
                        }
                        if (players[profileMode].hasMapData) {
                            idx = 1;
                        }
                        if (players[profileMode].hasMapData && selected == 0) {
                            game.resumeLevel();
                        } else if (selected == 0 + idx) {
                            slot = 0;
                            openMenu(22, 0);
                        } else if (selected == 1 + idx) {
                            openMenu(2, 0);
                        } else if (selected == 2 + idx && ScreenLayout.useGamarama > 0) {
                            openMenu(32, 0);
                        } else if (selected == 3 + idx + gam5) {
                            openMenu(6, 0);
                            game.soundManager.stop();
                        } else if (selected == 4 + idx + gam5) {
                            openMenu(7, 0);
                        } else if (selected == 5 + idx + gam5) {
                            game.running = false;
                            return;
                        }
                    }
                    break;
                    case 1:
                        // Entry 0 resumes the game as the back key does, entry 1 toggles sound and
                        // entry 2 returns to the main menu.
                        switch (selected) {
                            case 0:
                                MahjongGame.needsRedraw = true;
                                game.lastTickTime = System.currentTimeMillis();
                                game.phase = -2;
                                break;
                            case 1:
                                MahjongGame.soundOn[0] = !MahjongGame.soundOn[0];
                                if (!MahjongGame.soundOn[0]) {
                                    game.soundManager.stop();
                                }
                                game.transferRecords(false);
                                break;
                            case 2:
                                openMenu(0, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (selected == 0) {
                            MahjongGame.soundOn[0] = !MahjongGame.soundOn[0];
                            if (!MahjongGame.soundOn[0]) {
                                game.soundManager.stop();
                            }
                            game.transferRecords(false);
                        } else if (selected == 1) {
                            openMenu(45, 0);
                        } else if (selected == 2) {
                            openMenu(46, 0);
                        } else if (selected == 3) {
                            // Deleting needs at least one account; with playerCount 1, menu 44 is
                            // shown instead of an empty menu 18.
                            if (playerCount > 1) {
                                origin = 2;
                                openMenu(18, 0);
                            } else {
                                openMenu(44, 0);
                            }
                        } else if (selected == 4) {
                            // Only players[0] can add an account here; with an active account,
                            // entry 4 opens the statistics instead.
                            if (profileMode == 0) {
                                origin = 2;
                                // The array has room for maxAccounts accounts after index 0. When
                                // it is full, menu 40 is shown instead of the entry form.
                                if (playerCount >= ScreenLayout.maxAccounts + 1) {
                                    openMenu(40, 0);
                                } else {
                                    clearInput();
                                    openMenu(19, 0);
                                }
                            } else {
                                openMenu(31, 0);
                            }
                        }
                        break;
                    case 3:
                        switch (selected) {
                            case 0:
                                if (playerCount >= ScreenLayout.maxAccounts + 1) {
                                    origin = 3;
                                    openMenu(40, 0);
                                } else {
                                    origin = 3;
                                    clearInput();
                                    openMenu(19, 0);
                                }
                                break;
                            case 1:
                                profileMode = 0;
                                openMenu(0, 0);
                                break;
                            default: {
                                profileMode = 1;
                                // move the chosen player to the front
                                PlayerState sw = new PlayerState();
                                // sw holds the chosen account while the entries before it move up
                                // one place. With selected 4 the chosen account is players[3]:
                                // players[3] is filled from players[2], players[2] from
                                // players[1], and players[1] from sw, each through copyFrom.
                                sw.copyFrom(players[selected - 1]);
                                for (int i = selected - 1; i > 1; i--) {
                                    players[i].copyFrom(players[i - 1]);
                                }
                                players[1].copyFrom(sw);
                                System.gc();
                                // lastPlayedDay, lastPlayedMonth and lastPlayedYear receive the
                                // day of month, the month counted from 1, and the year. Menu 31
                                // shows them joined by '/'.
                                Calendar calendarObj = Calendar.getInstance();
                                players[1].lastPlayedDay = calendarObj.get(Calendar.DATE);
                                players[1].lastPlayedMonth = calendarObj.get(Calendar.MONTH) + 1;
                                players[1].lastPlayedYear = calendarObj.get(Calendar.YEAR);
                                origin = 3;
                                // A cleared resultSent entry marks a stored result that has
                                // not been sent. If any of the 16 exists, menu 37 offers to send;
                                // otherwise the flow returns to menu 0.
                                for (int i = 0; i < 16; i++) {
                                    if (!players[1].resultSent[i]) {
                                        openMenu(37, 0);
                                        break;
                                    }
                                    if (i == 15) {
                                        openMenu(0, 0);
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    case 4:
                        switch (selected) {
                            // The request menu opens before the request is sent, so pendingAction
                            // and the status text are already set; the answer arrives later
                            // through onTopListResult or onRankVicinityResult.
                            case 0:
                                openMenu(53, 0);
                                getScoreClient().getRankRange(slot);
                                break;
                            case 1:
                                // Any origin other than 22 makes menu 34 and continueAfterRequest
                                // return to menu 4 entry 1.
                                origin = 4;
                                openMenu(54, 0);
                                getScoreClient().getRankVicinity(slot, players[1].userId);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (selected) {
                            case 0:
                                game.gameMode = 0;
                                break;
                            case 1:
                                game.gameMode = MahjongGame.MAHJONG_GAMEMODE_PRESSURED;
                                break;
                            default:
                                break;
                        }
                        // The gameMode set above later decides how menu 23 shows the result and
                        // whether a win can unlock a level.
                        game.phase = 3;
                        game.startLevel(slot);
                        break;
                    case 18:
                        currentPlayer = selected + 1;
                        openMenu(35, 0);
                        break;
                    case 35:
                        // Entry 0 deletes: later accounts slide down over players[currentPlayer]
                        // and playerCount drops by one. With playerCount 4 and currentPlayer 2,
                        // players[2] is filled from players[3] and playerCount becomes 3.
                        if (selected == 0) {
                            for (int nxt = currentPlayer; nxt < playerCount - 1; nxt++) {
                                players[nxt].copyFrom(players[nxt + 1]);
                            }
                            playerCount--;
                            game.transferRecords(false);
                            // Deleting the active account (index 1 while profileMode is 1) returns
                            // to player selection so another can be chosen; otherwise the flow
                            // returns by origin, and origin 36 goes on to the entry form for the
                            // new account.
                            if (profileMode == 1) {
                                if (currentPlayer == 1) {
                                    openMenu(3, 0);
                                } else {
                                    openMenu(18, 0);
                                }
                            } else if (origin == 3) {
                                openMenu(3, 0);
                            } else if (origin == 2) {
                                openMenu(2, 3);
                            } else if (origin == 36) {
                                clearInput();
                                openMenu(19, 0);
                            }
                        } else {
                            openMenu(18, 0);
                        }
                        break;
                    case 36:
                        // Entry 0 starts creating an account that onRegisterResult will give the
                        // result just achieved; entry 1 returns to the level list.
                        if (selected == 0) {
                            origin = 36;
                            // This is the same limit as playerCount >= maxAccounts + 1 elsewhere.
                            if (playerCount > ScreenLayout.maxAccounts) {
                                openMenu(40, 0);
                            } else {
                                clearInput();
                                openMenu(19, 0);
                            }
                        } else {
                            openMenu(22, slot);
                        }
                        break;
                    case 37:
                        // Entry 0 uploads players[1].bestResults[slot], with the answer coming
                        // back through onSaveResult; declining returns according to origin.
                        if (selected == 0) {
                            openMenu(52, 0);
                            getScoreClient().saveRank(players[1].userId, players[1].bestResults[slot], slot);
                        } else if (origin == 23 || origin == 36) {
                            openMenu(22, slot);
                        } else if (origin == 3) {
                            openMenu(0, 0);
                        }
                        break;
                    case 40:
                        // Shown when the account list is full: entry 0 opens menu 18 to delete
                        // one, and declining returns to the screen that tried to add an account.
                        if (selected == 0) {
                            openMenu(18, 0);
                        } else if (origin == 3) {
                            openMenu(3, 0);
                        } else if (origin == 2) {
                            openMenu(2, 4);
                        } else if (origin == 36) {
                            openMenu(22, slot);
                        }
                        game.clearKey(0);
                        break;
                    case 45:
                        if (selected == 0) {
                            // Clears all 16 local results and calls transferRecords(false); both
                            // entries return to the options with entry 1 highlighted.
                            for (int i = 0; i < 16; i++) {
                                slotScores[i] = 0;
                            }
                            game.transferRecords(false);
                            openMenu(2, 1);
                        } else {
                            openMenu(2, 1);
                        }
                        break;
                    case 46:
                        if (selected == 0) {
                            openMenu(3, 0);
                        } else {
                            openMenu(2, 2);
                        }
                        break;
                    case 55:
                        if (selected == 0) {
                            // retry the failed request
                            switch (pendingAction) {
                                case 50:
                                case 51:
                                    // For registration and login the retry resends registerUser,
                                    // since a -3 answer to it continues with loginUser; when
                                    // message equals string 48 the entry form opens again instead.
                                    if (MahjongGame.strings.getString(48).equals(message)) {
                                        openMenu(19, 0);
                                    } else {
                                        openMenu(50, 0);
                                        getScoreClient().registerUser(userName, userPassword);
                                    }
                                    break;
                                case 52:
                                    openMenu(52, 0);
                                    getScoreClient().saveRank(players[1].userId, players[1].bestResults[slot], slot);
                                    break;
                                case 53:
                                    openMenu(53, 0);
                                    getScoreClient().getRankRange(slot);
                                    break;
                                case 54:
                                    openMenu(54, 0);
                                    getScoreClient().getRankVicinity(slot, players[1].userId);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            continueAfterRequest();
                        }
                        break;
                    default:
                        break;
                }
                game.clearKey(0);
                return;
            case 6:
                // Select advances one tutorial page; after page 6, or on back, the main menu opens
                // on the tutorial entry at itemCount - 3.
                if (key == ScreenLayout.softkey1Code || key == ScreenLayout.softkey3Code || key == 53) {
                    animMode++;
                    if (animMode >= 7) {
                        openMenu(0, itemCount - 3);
                    } else {
                        openMenu(6, animMode);
                    }
                } else if (key == ScreenLayout.softkey2Code) {
                    openMenu(0, itemCount - 3);
                }
                game.clearKey(0);
                return;
            case 8:
                // Menu 8 is the same tutorial, shown before a level while the showTutorial
                // flag is set. Only the back key clears that flag. Finishing all seven pages moves
                // on to menu 5 with the flag unchanged.
                if (key == ScreenLayout.softkey1Code || key == ScreenLayout.softkey3Code || key == 53) {
                    animMode++;
                    if (animMode >= 7) {
                        openMenu(5, 0);
                    } else {
                        openMenu(8, animMode);
                    }
                }
                if (key == ScreenLayout.softkey2Code) {
                    openMenu(5, 0);
                    players[profileMode].showTutorial = false;
                    game.transferRecords(false);
                }
                game.clearKey(0);
                return;
            case 19:
                // Select on the send or back row. Sending needs both fields non-empty; the name is
                // compared case-insensitively with every account, and a duplicate opens menu 57
                // without contacting the server.
                if (inputField >= 2 && (key == ScreenLayout.softkey1Code || key == ScreenLayout.softkey3Code || key == 53)) {
                    if (inputField == 2 && userName.length() > 0 && userPassword.length() > 0) {
                        for (int i = 1; i < playerCount; i++) {
                            if (userName.toUpperCase().equals(players[i].username.toUpperCase())) {
                                openMenu(57, 0);
                                game.clearKey(0);
                                return;
                            }
                        }
                        openMenu(50, 0);
                        getScoreClient().registerUser(userName, userPassword);
                    } else if (inputField == 3) {
                        // The back row returns to the level list when the form came from a result
                        // dialog (origin 36), and otherwise to the origin menu at entry 0.
                        if (origin == 36) {
                            openMenu(22, slot);
                        } else {
                            openMenu(origin, 0);
                        }
                    }
                    game.clearKey(0);
                    return;
                }
                if (key == ScreenLayout.softkey2Code) {
                    if (origin == 36) {
                        openMenu(22, slot);
                    } else if (origin == 2) {
                        openMenu(2, 4);
                    } else {
                        openMenu(origin, 0);
                    }
                    game.clearKey(0);
                    return;
                }
                // Key 1 moves focus up and key 6 down through the four rows with wraparound,
                // skipping the send row while either field is empty. Going down from the password
                // with an empty name gives 2, which is skipped to 3.
                if (key == 1) {
                    if (inputField > 0) {
                        inputField--;
                    } else {
                        inputField = 3;
                    }
                    if (inputField == 2 && (userName.length() == 0 || userPassword.length() == 0)) {
                        inputField--;
                    }
                    // Focusing a text field resumes editing at its end with a fresh key cycle.
                    if (inputField == 0) {
                        inputLength = userName.length();
                        keyCycle = 0;
                    } else if (inputField == 1) {
                        inputLength = userPassword.length();
                        keyCycle = 0;
                    }
                    return;
                }
                if (key == 6) {
                    if (inputField < 3) {
                        inputField++;
                    } else {
                        inputField = 0;
                    }
                    if (inputField == 2 && (userName.length() == 0 || userPassword.length() == 0)) {
                        inputField++;
                    }
                    if (inputField == 0) {
                        inputLength = userName.length();
                        keyCycle = 0;
                    } else if (inputField == 1) {
                        inputLength = userPassword.length();
                        keyCycle = 0;
                    }
                    return;
                }
                // Other keys edit the focused text field; rows 2 and 3 ignore them. The field
                // string covers the committed slots plus the pending character when there is one:
                // "ab" committed with 'c' pending gives inputLength 2 and userName "abc".
                if (inputField == 0) {
                    handleTextKey(key, nameChars);
                    if (nameChars[inputLength] == '\uffff') {
                        if (inputLength == 0 && idleTick == 0) {
                            userName = "";
                        } else {
                            userName = new String(nameChars, 0, inputLength);
                        }
                    } else {
                        userName = new String(nameChars, 0, inputLength + 1);
                    }
                } else if (inputField == 1) {
                    handleTextKey(key, passwordChars);
                    if (passwordChars[inputLength] == '\uffff') {
                        userPassword = new String(passwordChars, 0, inputLength);
                    } else {
                        userPassword = new String(passwordChars, 0, inputLength + 1);
                    }
                }
                break;
            case 21:
                // Back on the splash clears game.running.
                if (key == ScreenLayout.softkey2Code) {
                    game.running = false;
                    return;
                }
                // The splash cannot be left while MahjongGame.splashFrames is above 0. paint counts
                // it down once per frame of menu 21, and only after that does a key set
                // splashDone.
                if (MahjongGame.splashFrames > 0) {
                    splashDone = false;
                    game.clearKey(0);
                } else {
                    splashDone = true;
                }
                game.clearKey(0);
                return;
            case 22:
            case 32:
                // Back returns to menu 0 on the entry that opened this screen: the level entry (0,
                // or 1 after the resume entry) for 22, and the ranking entry (2 or 3) for 32.
                if (key == ScreenLayout.softkey2Code) {
                    if (menuId == 22) {
                        openMenu(0, !players[profileMode].hasMapData ? 0 : 1);
                    } else {
                        openMenu(0, !players[profileMode].hasMapData ? 2 : 3);
                    }
                    game.clearKey(0);
                    return;
                }
                if (key != ScreenLayout.softkey1Code && key != ScreenLayout.softkey3Code && key != 53) {
                    if (menuId == 22) {
                        // In the picker, left and right step through levels 0 to 15 without
                        // wrapping, reload the preview with loadLevel and nudge the matching
                        // arrow.
                        if (key == 52 || key == 2) {
                            if (selected > 0) {
                                selected--;
                                slot = selected;
                                loadLevel(slot);
                                arrowLeftTick = 3;
                            }
                        } else if ((key == 54 || key == 5) && selected < 15) {
                            arrowRightTick = 3;
                            selected++;
                            slot = selected;
                            loadLevel(slot);
                        }
                        return;
                    }
                    // Menu 32 scrolls a window of columnCount rows, shifting scrollOffset by one
                    // when the selection leaves it. With columnCount 5 and scrollOffset 0, moving
                    // to level 5 makes 0 <= 5 - 5 true, so scrollOffset becomes 1.
                    if (key == 50 || key == 1) {
                        if (selected > 0) {
                            selected--;
                            slot = selected;
                        }
                        if (scrollOffset > selected) {
                            scrollOffset--;
                        }
                    } else if (key == 56 || key == 6) {
                        if (selected < 15) {
                            selected++;
                            slot = selected;
                        }
                        if (scrollOffset <= selected - ScreenLayout.columnCount) {
                            scrollOffset++;
                        }
                    }
                    return;
                }
                if (menuId == 22) {
                    // levels 8..15 are playable only once unlocked
                    if (selected < 8 || players[profileMode].levelUnlocked[selected - 8]) {
                        // The chosen level becomes slot for menus 5 and 8 and for the result
                        // screens that follow.
                        slot = selected;
                        // While the showTutorial flag is set, menu 8 runs first; otherwise
                        // play goes to menu 5.
                        if (players[profileMode].showTutorial) {
                            game.soundManager.stop();
                            openMenu(8, 0);
                        } else {
                            openMenu(5, 0);
                        }
                    }
                } else {
                    // Picking a level in menu 32 opens menu 4 for that level's rankings.
                    slot = selected;
                    openMenu(4, 0);
                }
                game.clearKey(0);
                return;
            case 23:
            case 24:
                // Any key leaves the win screens. Mode 0 returns straight to the level list.
                // Otherwise a first win on one of levels 0 to 7 unlocks level slot + 8 and shows
                // menu 26, which then runs the best-result check below.
                if (game.gameMode == 0) {
                    openMenu(22, slot);
                } else if (slot < 8 && !players[profileMode].levelUnlocked[slot]) {
                    players[profileMode].levelUnlocked[slot] = true;
                    game.transferRecords(false);
                    openMenu(26, slot + 8);
                } else if (profileMode != 0) {
                    // With an account, a higher game.timeLeft replaces the stored best, is marked
                    // unsent and passed to transferRecords(false), and menu 37 offers the upload
                    // with origin 23, so declining returns to the level list.
                    if (game.timeLeft > players[profileMode].bestResults[slot]) {
                        players[profileMode].bestResults[slot] = game.timeLeft;
                        players[profileMode].resultSent[slot] = false;
                        game.transferRecords(false);
                        origin = 23;
                        openMenu(37, 0);
                    } else {
                        openMenu(22, slot);
                    }
                } else if (game.timeLeft > 0 && ScreenLayout.useGamarama > 0) {
                    // Without an account, a positive result with the score server enabled leads to
                    // menu 36, which offers an account that will receive this result.
                    openMenu(36, 0);
                } else {
                    openMenu(22, slot);
                }
                game.clearKey(0);
                return;
            case 25:
                // Select restarts the same level; back returns to the level list.
                if (key == ScreenLayout.softkey1Code || key == ScreenLayout.softkey3Code || key == 53) {
                    game.startLevel(slot);
                    game.phase = 3;
                } else if (key == ScreenLayout.softkey2Code) {
                    openMenu(22, slot);
                }
                game.clearKey(0);
                return;
            case 26:
                // Same best-result handling as menus 23 and 24, run when any key dismisses the
                // unlock screen.
                if (profileMode != 0) {
                    if (game.timeLeft > players[profileMode].bestResults[slot]) {
                        players[profileMode].bestResults[slot] = game.timeLeft;
                        players[profileMode].resultSent[slot] = false;
                        game.transferRecords(false);
                        origin = 23;
                        openMenu(37, 0);
                        return;
                    }
                    openMenu(22, slot);
                    return;
                }
                if (game.timeLeft > 0 && ScreenLayout.useGamarama > 0) {
                    openMenu(36, 0);
                    return;
                }
                openMenu(22, slot);
                return;
            case 31:
                if (key == ScreenLayout.softkey2Code) {
                    openMenu(2, 4);
                    game.clearKey(0);
                    return;
                }
                break;
            case 33:
                if (key == ScreenLayout.softkey2Code) {
                    openMenu(4, 0);
                    game.clearKey(0);
                    game.keyPending = false;
                    return;
                }
                break;
            case 34:
                // After an upload (origin 22) the two select softkeys return to the level list;
                // when the ranks were asked for from menu 4, back returns there with entry 1
                // highlighted.
                if (origin == 22 && (key == ScreenLayout.softkey1Code || key == ScreenLayout.softkey3Code)) {
                    openMenu(22, slot);
                    game.clearKey(0);
                }
                if (origin != 22 && key == ScreenLayout.softkey2Code) {
                    openMenu(4, 1);
                    game.clearKey(0);
                    return;
                }
                break;
            case 41:
            case 42:
                // Only select and back dismiss these messages. After a registration or login
                // started from a result (origin 36), menu 37 follows to offer uploading that
                // result.
                if (key != ScreenLayout.softkey1Code && key != ScreenLayout.softkey3Code && key != 53 && key != ScreenLayout.softkey2Code) {
                    break;
                }
                if (origin == 36) {
                    openMenu(37, 0);
                    return;
                }
                openMenu(0, 0);
                game.clearKey(0);
                break;
            case 43:
                // Reached when the rank query answers -8; select or back returns to menu 4 entry
                // 1.
                if (key != ScreenLayout.softkey1Code && key != ScreenLayout.softkey3Code && key != 53 && key != ScreenLayout.softkey2Code) {
                    break;
                }
                openMenu(4, 1);
                game.clearKey(0);
                return;
            case 44:
                // Reached when there is no account to delete; select or back returns to the delete
                // entry of the options.
                if (key != ScreenLayout.softkey1Code && key != ScreenLayout.softkey3Code && key != 53 && key != ScreenLayout.softkey2Code) {
                    break;
                }
                openMenu(2, 3);
                game.clearKey(0);
                return;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                // Back abandons the request: disconnect cancels the client, then
                // continueAfterRequest returns to where pendingAction says the request started.
                if (key == ScreenLayout.softkey2Code) {
                    disconnect();
                    continueAfterRequest();
                    game.clearKey(0);
                    return;
                }
                break;
            case 56:
            case 57:
                // Menu 56 (login answer -5) and menu 57 (duplicate name) both return to the entry
                // form with the typed text kept.
                if (key != ScreenLayout.softkey1Code && key != ScreenLayout.softkey2Code && key != ScreenLayout.softkey3Code && key != 53) {
                    break;
                }
                openMenu(19, 0);
                return;
            default:
                break;
        }
    }

    public final void clearInput() {
        userName = "";
        userPassword = "";
        for (int i = 0; i < 10; i++) {
            nameChars[i] = passwordChars[i] = '\uffff';
        }
    }

    // multi-tap text entry on the number keys
    public final void handleTextKey(int key, char[] field) {
        // A digit press either replaces the pending character with the next one on the same key
        // or, on a different key, commits the pending character and starts a new slot. Pressing
        // '2' twice gives 'a' then 'b' in slot 0; '3' next commits 'b', moves inputLength to 1 and
        // places 'd'. The arrays hold 10 slots and, after a commit, inputLength can equal
        // ScreenLayout.maxNameLength, which callers then read, so that limit must stay at 9 or
        // below.
        if (key >= 48 && key <= 57 && inputLength < ScreenLayout.maxNameLength) {
            int index = key - 48;
            if (lastKey != key && field[inputLength] != '\uffff') {
                keyCycle = 0;
                inputLength++;
                // When the commit fills the field, this press is dropped; later digit presses fail
                // the length check above.
                if (inputLength == ScreenLayout.maxNameLength) {
                    return;
                }
            }
            int charIndex = 0;
            for (int i = 0; i < index; i++) {
                charIndex += keyCycleLengths[i];
            }
            charIndex += keyCycle;
            if (uppercase) {
                field[inputLength] = Character.toUpperCase(keyChars[charIndex]);
            } else {
                field[inputLength] = keyChars[charIndex];
            }
            keyCycle++;
            // After the group's last character the cycle wraps: a fifth press of '2' gives 'a'
            // again.
            if (keyCycle >= keyCycleLengths[index]) {
                keyCycle = 0;
            }
            idleTick = 0;
            lastKey = key;
        } else if (key == ScreenLayout.softkey1Code || (key == 42 && ScreenLayout.starPoundSoftkeys != 0)) {
            // The case toggle is softkey1, or '*' (code 42) where ScreenLayout.starPoundSoftkeys
            // is set. In menu 19, softkey1 reaches here only while a text row is focused, so there
            // it toggles case rather than selecting.
            uppercase = !uppercase;
        } else if (key == ScreenLayout.deleteCode || key == 2) {
            // Delete clears the pending character; with nothing pending it steps back and clears
            // the last committed one. From 'a' committed and 'b' pending (inputLength 1), the
            // first delete leaves "a" with slot 1 empty, and the second moves to slot 0 and leaves
            // the field empty.
            if (inputLength > 0 && field[inputLength] == '\uffff') {
                inputLength--;
            }
            field[inputLength] = '\uffff';
            keyCycle = 0;
        }
    }

    private void drawWinBackground(Graphics g) {
        int offsetImg = 0;
        // offsetImg shifts the picture left: screens narrower than 128 by half the missing width,
        // screens 176 or wider by winImage's width minus half the screen, which puts the mirror
        // seam at screenWidth / 2, and other widths not at all.
        if (ScreenLayout.screenWidth < 128) {
            offsetImg = (128 - ScreenLayout.screenWidth) / 2;
        } else if (ScreenLayout.screenWidth >= 176) {
            offsetImg = winImage.getWidth() - ScreenLayout.screenWidth / 2;
        }
        g.drawImage(winImage, 0 - offsetImg, 5, 0);
        int winWidth = winImage.getWidth();
        int height = winImage.getHeight();
        // mirror the left half into the right half column by column
        for (int i = winWidth; --i >= 0;) {
            // Screen column winWidth + i - 1 shows image column winWidth - i: the 1-pixel clip
            // picks that column out of a copy drawn at 2i - 1. With winWidth 64, i = 1 puts image
            // column 63 at screen column 64, right after the original's last column.
            g.setClip(winWidth + i - 1 - offsetImg, 5, 1, height);
            g.drawImage(winImage, (i << 1) - 1 - offsetImg, 5, 0);
        }

        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }

    /**
     * Draws two softkey labels given as string ids, the left one at x 10 and the right one at
     * rightEdgeX on the bottom edge; -1 leaves that side empty. When ScreenLayout.swapSoftkeys is
     * set the two ids are exchanged first.
     */
    public final void drawSoftKeys(Graphics g, byte left, byte right) {
        if (ScreenLayout.swapSoftkeys != 0) {
            byte tmp = left;
            left = right;
            right = tmp;
        }
        if (left != -1) {
            MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(left), 10, ScreenLayout.bottomEdgeY, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != -1) {
            MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(right), ScreenLayout.rightEdgeX, ScreenLayout.bottomEdgeY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws the current menu, relying on the items, messageLines and images that openMenu and
     * loadMenuImages prepared for the same id. The request menus also check for a timeout here and
     * switch to menu 55.
     */
    public final void paint(Graphics g) {
        switch (menuId) {
            case 0:
            case 1: {
                if (menuId == 1) {
                    drawFrameBorder(g);
                    // The pause title goes to game.bufferGraphics rather than to g.
                    MahjongGame.defaultFont.drawAligned(game.bufferGraphics, MahjongGame.strings.getString(67), ScreenLayout.halfWidth, ScreenLayout.listOffsetY + 7, Graphics.TOP | Graphics.HCENTER);
                    game.drawHud(g);
                } else {
                    g.drawImage(game.background, 0, 0, 0);
                    g.drawImage(background, 0, 0, 0);
                }
                int offsetY = 0;
                int ofs;
                if (menuId == 0) {
                    if (players[profileMode].hasMapData) {
                        // With the resume entry, the seven-entry list is raised by half an item;
                        // the unary minus applies before the shift, so itemHeight 15 gives -15 >>
                        // 1 = -8.
                        offsetY = -ScreenLayout.itemHeight >> 1;
                    }
                    ofs = ScreenLayout.mainMenuY;
                } else {
                    ofs = ScreenLayout.pauseMenuY;
                }
                for (int i = 0; i < items.length; i++) {
                    if (menuId == 1 && i == 1) {
                        if (selected == i) {
                            MahjongGame.bigFont.drawAligned(g, new StringBuffer().append(items[i]).append(MahjongGame.soundOn[0] ? MahjongGame.strings.getString(45) : MahjongGame.strings.getString(46)).toString(), ScreenLayout.halfWidth, ofs + i * ScreenLayout.itemHeight, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            MahjongGame.defaultFont.drawAligned(g, new StringBuffer().append(items[i]).append(MahjongGame.soundOn[0] ? MahjongGame.strings.getString(45) : MahjongGame.strings.getString(46)).toString(), ScreenLayout.halfWidth, ofs + i * ScreenLayout.itemHeight, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (selected == i) {
                        MahjongGame.bigFont.drawAligned(g, items[i], ScreenLayout.halfWidth, ofs + i * ScreenLayout.itemHeight + offsetY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        MahjongGame.defaultFont.drawAligned(g, items[i], ScreenLayout.halfWidth, ofs + i * ScreenLayout.itemHeight + offsetY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                int selectX;
                // The selector images sit half the entry's width either side of centre; on the
                // sound entry that width includes the on or off suffix, so they clear the whole
                // text.
                if ((menuId == 2 && selected == 0) || (menuId == 1 && selected == 1)) {
                    selectX = MahjongGame.defaultFont.stringWidth(new StringBuffer().append(items[selected]).append(MahjongGame.soundOn[0] ? MahjongGame.strings.getString(45) : MahjongGame.strings.getString(46)).toString()) >> 1;
                } else {
                    selectX = MahjongGame.defaultFont.stringWidth(items[selected]) >> 1;
                }
                g.drawImage(selectorImage, ScreenLayout.halfWidth - selectX - 2, ofs + selected * ScreenLayout.itemHeight + offsetY, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(selectorImage, ScreenLayout.halfWidth + selectX + 3, ofs + selected * ScreenLayout.itemHeight + offsetY, Graphics.TOP | Graphics.LEFT);
                // Only one corner is refreshed: the clip is set where the second drawSoftKeys
                // label ends up (right normally, left when swapped), game.background is redrawn
                // there, and only that label becomes visible.
                if (ScreenLayout.screenHeight > 116 || menuId == 0) {
                    if (ScreenLayout.swapSoftkeys == 0) {
                        g.setClip(ScreenLayout.screenWidth - 40, ScreenLayout.bottomEdgeY - MahjongGame.smallFont.height, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    } else {
                        g.setClip(10, ScreenLayout.bottomEdgeY - MahjongGame.smallFont.height, 40, ScreenLayout.screenHeight);
                    }

                    g.drawImage(game.background, 0, 0, 0);
                    drawSoftKeys(g, (byte) 57, menuId == 0 ? (byte) 62 : (byte) 61);
                }
            }
            break;
            case 2:
            case 3:
            case 4:
            case 18: {
                g.drawImage(game.background, 0, 0, 0);
                g.drawImage(background, 0, 0, 0);
                // itemX is the highlight bar's width: bannerWidth, or bannerRightX in the options.
                int itemX = ScreenLayout.bannerWidth;
                switch (menuId) {
                    case 2:
                        itemX = ScreenLayout.bannerRightX;
                        MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(1), ScreenLayout.lineGap, ScreenLayout.bannerBottomY, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(119), ScreenLayout.lineGap, ScreenLayout.headerBottom, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(120), ScreenLayout.lineGap, ScreenLayout.headerBottom, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 18:
                        MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(12), ScreenLayout.lineGap, ScreenLayout.headerBottom, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                int offsetY = 0;
                if (ScreenLayout.screenHeight == 116 && menuId == 2) {
                    offsetY = -4;
                }
                for (int i = 0; i < items.length; i++) {
                    if (i == selected) {
                        // The bar is a filled rectangle with bright top and bottom lines and
                        // 5-pixel caps: the left cap shows columns 0 to 4 of enterFieldImage, and
                        // the right cap draws the image 10 pixels before the bar's end and clips
                        // to the last 5, showing its columns 5 to 9.
                        int x = ScreenLayout.halfWidth - (itemX >> 1);
                        int y = ScreenLayout.secondRowY - 2 + i * ScreenLayout.itemHeight + offsetY;
                        g.setColor(0x9C0000);
                        g.fillRect(x, y, itemX, ScreenLayout.barGap);
                        g.setColor(0xF20000);
                        g.drawLine(x, y, x + itemX - 2, y);
                        g.drawLine(x, y + ScreenLayout.barGap, x + itemX - 2, y + ScreenLayout.barGap);
                        g.setClip(x, y, 5, ScreenLayout.barGap);
                        g.drawImage(enterFieldImage, x, y, 0);
                        g.setClip(x + itemX - 5, y, 5, ScreenLayout.barGap);
                        g.drawImage(enterFieldImage, x + itemX - 10, y, 0);
                        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    }

                    if (menuId == 2 && i == 0) {
                        MahjongGame.defaultFont.drawAligned(g, new StringBuffer().append(items[i]).append(MahjongGame.soundOn[0] ? MahjongGame.strings.getString(45) : MahjongGame.strings.getString(46)).toString(), ScreenLayout.halfWidth, offsetY + ScreenLayout.secondRowY + i * ScreenLayout.itemHeight, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        MahjongGame.defaultFont.drawAligned(g, items[i], ScreenLayout.halfWidth, offsetY + ScreenLayout.secondRowY + i * ScreenLayout.itemHeight - ((ScreenLayout.screenHeight == 160 && menuId == 3) ? 1 : 0), Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (menuId != 18) {
                    drawSoftKeys(g, (byte) 57, menuId == 3 ? (byte) 62 : (byte) 61);
                } else {
                    // The account list shows string 87 on the left softkey instead of 57.
                    drawSoftKeys(g, (byte) 87, (byte) 61);
                }
            }
            break;
            case 5: {
                g.drawImage(game.background, 0, 0, 0);
                g.drawImage(background, 0, 0, 0);
                // Entries are left-aligned at x 30, one bodyHeightOffset apart, with a selector
                // before and after the highlighted one; the two text blocks start at bodyY and at
                // bodyY + bodyHeightOffset.
                for (int i = 0; i < items.length; i++) {
                    if (selected == i) {
                        MahjongGame.bigFont.drawAligned(g, items[i], 30, ScreenLayout.bodyEndY + i * ScreenLayout.bodyHeightOffset, Graphics.TOP | Graphics.LEFT);
                    } else {
                        MahjongGame.defaultFont.drawAligned(g, items[i], 30, ScreenLayout.bodyEndY + i * ScreenLayout.bodyHeightOffset, Graphics.TOP | Graphics.LEFT);
                    }
                }
                int eventX = MahjongGame.defaultFont.stringWidth(items[selected]);
                g.drawImage(selectorImage, 28, ScreenLayout.bodyEndY + selected * ScreenLayout.bodyHeightOffset, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(selectorImage, 30 + eventX + 3, ScreenLayout.bodyEndY + selected * ScreenLayout.bodyHeightOffset, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < messageLines.length; i++) {
                    MahjongGame.smallFont.drawAligned(g, messageLines[i], 30, ScreenLayout.bodyY + i * ScreenLayout.iconGap, Graphics.TOP | Graphics.LEFT);
                }
                for (int i = 0; i < extraLines.length; i++) {
                    MahjongGame.smallFont.drawAligned(g, extraLines[i], 30, ScreenLayout.bodyY + ScreenLayout.bodyHeightOffset + i * ScreenLayout.iconGap, Graphics.TOP | Graphics.LEFT);
                }
                drawSoftKeys(g, (byte) 57, (byte) 61);
            }
            break;
            case 6:
            case 8:
                drawPuzzleStage(g);
                // The last tutorial page shows string 59 on the left instead of 58; menu 6 uses
                // string 61 on the right and menu 8 string 60.
                drawSoftKeys(g, animMode == 6 ? (byte) 59 : (byte) 58, menuId == 6 ? (byte) 61 : (byte) 60);
                break;
            case 7:
                g.drawImage(game.background, 0, 0, 0);
                drawSoftKeys(g, (byte) -1, (byte) 61);
                drawScrollableList(g);
                break;
            case 19: {
                g.drawImage(game.background, 0, 0, 0);
                g.drawImage(background, 0, 0, 0);
                // The left label (57) appears only while a button row is focused, matching
                // handleKey, which accepts select only then.
                int type = -1;
                if (inputField > 1) {
                    type = 57;
                }
                drawSoftKeys(g, (byte) type, (byte) 61);
                MahjongGame.defaultFont.drawString(g, MahjongGame.strings.getString(15), ScreenLayout.lineGap, ScreenLayout.headerBottom);
                MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(109), ScreenLayout.inputBoxX - 5, ScreenLayout.messageY + (ScreenLayout.inputBoxHeight - MahjongGame.smallFont.height >> 1), Graphics.TOP | Graphics.RIGHT);
                MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(110), ScreenLayout.inputBoxX - 5, ScreenLayout.messageBottomY + (ScreenLayout.inputBoxHeight - MahjongGame.smallFont.height >> 1), Graphics.TOP | Graphics.RIGHT);
                int icoX = ScreenLayout.inputBoxX;
                int x = ScreenLayout.messageY + 2;
                // The name box sits at messageY and the password box at messageBottomY; their
                // labels are right-aligned 5 pixels left of inputBoxX and centred on the box
                // height.
                drawInputBox(g, icoX, ScreenLayout.messageY);
                drawInputBox(g, icoX, ScreenLayout.messageBottomY);
                int strX = ScreenLayout.inputBoxX + 5;
                int charHeight = ScreenLayout.inputBoxHeight - 3;
                // The focused field is drawn one slot at a time up to inputLength: an empty slot
                // shows a 1-pixel cursor that blinks with bit 1 of idleTick, and a pending
                // character sits on a white block. Characters advance by their width minus 1; the
                // other field is drawn as a plain string.
                if (inputField == 0) {
                    for (int i = 0; i <= inputLength; i++) {
                        if (nameChars[i] == '\uffff') {
                            // blinking cursor
                            if ((idleTick >> 1 & 1) == 0) {
                                g.setColor(0xFFFFFF);
                                g.fillRect(strX, x, 1, charHeight);
                            }
                        } else {
                            if (i == inputLength) {
                                g.setColor(0xFFFFFF);
                                g.fillRect(strX, x, MahjongGame.defaultFont.charWidth(nameChars[i]), charHeight);
                            }
                            MahjongGame.defaultFont.drawChar(g, nameChars[i], strX, x);
                            strX += MahjongGame.defaultFont.charWidth(nameChars[i]) - 1;
                        }
                    }
                    MahjongGame.defaultFont.drawAligned(g, userPassword, ScreenLayout.inputBoxX + 5, ScreenLayout.messageBottomY + ScreenLayout.inputBoxHeight, Graphics.BOTTOM);
                } else if (inputField == 1) {
                    x = ScreenLayout.messageBottomY + 2;
                    for (int i = 0; i <= inputLength; i++) {
                        if (passwordChars[i] == '\uffff') {
                            if ((idleTick >> 1 & 1) == 0) {
                                g.setColor(0xFFFFFF);
                                g.fillRect(strX, x, 1, charHeight);
                            }
                        } else {
                            if (i == inputLength) {
                                g.setColor(0xFFFFFF);
                                g.fillRect(strX, x, MahjongGame.defaultFont.charWidth(passwordChars[i]), charHeight);
                            }
                            MahjongGame.defaultFont.drawChar(g, passwordChars[i], strX, x);
                            strX += MahjongGame.defaultFont.charWidth(passwordChars[i]) - 1;
                        }
                    }
                    MahjongGame.defaultFont.drawAligned(g, userName, ScreenLayout.inputBoxX + 5, ScreenLayout.messageY + ScreenLayout.inputBoxHeight, Graphics.BOTTOM);
                } else {
                    MahjongGame.defaultFont.drawAligned(g, userName, ScreenLayout.inputBoxX + 5, ScreenLayout.messageY + ScreenLayout.inputBoxHeight, Graphics.BOTTOM);
                    MahjongGame.defaultFont.drawAligned(g, userPassword, ScreenLayout.inputBoxX + 5, ScreenLayout.messageBottomY + ScreenLayout.inputBoxHeight, Graphics.BOTTOM);
                }
                int fromY = 0;
                // While either field is empty, acceptDisabledImage takes the place of the send row
                // and the loop starts at row 1, so only the back text is drawn.
                if (userName.length() == 0 || userPassword.length() == 0) {
                    fromY = 1;
                    g.drawImage(acceptDisabledImage, ScreenLayout.halfWidth, ScreenLayout.footerY, Graphics.TOP | Graphics.HCENTER);
                }
                for (int i = fromY; i < items.length; i++) {
                    if (inputField - 2 == i) {
                        MahjongGame.bigFont.drawAligned(g, items[i], ScreenLayout.halfWidth, ScreenLayout.footerY + i * ScreenLayout.cellHeight, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        MahjongGame.defaultFont.drawAligned(g, items[i], ScreenLayout.halfWidth, ScreenLayout.footerY + i * ScreenLayout.cellHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // The selector marks the focused button row, inputField - 2.
                if (inputField >= 2) {
                    int selectX = MahjongGame.defaultFont.stringWidth(items[inputField - 2]) >> 1;
                    g.drawImage(selectorImage, ScreenLayout.halfWidth - selectX - 2, ScreenLayout.footerY + (inputField - 2) * ScreenLayout.cellHeight, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(selectorImage, ScreenLayout.halfWidth + selectX + 3, ScreenLayout.footerY + (inputField - 2) * ScreenLayout.cellHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
            case 21:
                if (background != null) {
                    g.drawImage(background, 0, 0, 0);
                }
                g.drawImage(logoImage, 0, ScreenLayout.contentTop, 0);
                if (MahjongGame.splashFrames > 0) {
                    game.clearKey(0);
                    MahjongGame.splashFrames--;
                }
                break;
            case 22:
                drawResult(selected, g);
                break;
            case 23:
                drawWinBanner(g);
                // In the pressured mode the result is game.timeLeft printed as a number after
                // string 85; otherwise it is read as milliseconds and shown as h:mm:ss, with hours
                // only when non-zero. 3725000 gives "1:02:05" and 125000 gives "02:05".
                if (game.gameMode == MahjongGame.MAHJONG_GAMEMODE_PRESSURED) {
                    if (ScreenLayout.screenHeight > 160) {
                        MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(85)).append(" ").append(game.timeLeft).toString(), ScreenLayout.halfWidth, ScreenLayout.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(85)).append(" ").append(game.timeLeft).toString(), ScreenLayout.halfWidth, ScreenLayout.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                } else {
                    String timeString = "";
                    int hours = 0;
                    int minutes = 0;
                    int seconds = 0;
                    hours = game.timeLeft / (60 * 60 * 1000);
                    if (hours > 0) {
                        timeString += hours + ":";
                    }
                    minutes = (game.timeLeft / (60 * 1000)) % 60;
                    if (minutes < 10) {
                        timeString += "0" + minutes + ":";
                    } else {
                        timeString += minutes + ":";
                    }
                    seconds = (game.timeLeft / (1000)) % 60;
                    if (seconds < 10) {
                        timeString += "0" + seconds;
                    } else {
                        timeString += seconds;
                    }
                    // Screens taller than 160 place the line by its top edge 20 pixels above the
                    // bottom; smaller ones by its bottom edge 10 pixels above.
                    if (ScreenLayout.screenHeight > 160) {
                        MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(86)).append(timeString).toString(), ScreenLayout.halfWidth, ScreenLayout.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(86)).append(timeString).toString(), ScreenLayout.halfWidth, ScreenLayout.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                break;
            case 24:
                drawWinBanner(g);
                // Menu 24 adds a crown, strings 78 and 80 and the score line, at fixed positions
                // for short or tall screens.
                if (ScreenLayout.screenHeight < 160) {
                    g.drawImage(crownImage, ScreenLayout.halfWidth, 18, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(78), ScreenLayout.halfWidth, 36, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(80), ScreenLayout.halfWidth, 46, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(85)).append(" ").append(game.timeLeft).toString(), ScreenLayout.halfWidth, ScreenLayout.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    g.drawImage(crownImage, ScreenLayout.halfWidth, 30, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(78), ScreenLayout.halfWidth, 48, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(80), ScreenLayout.halfWidth, 60, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(85)).append(" ").append(game.timeLeft).toString(), ScreenLayout.halfWidth, ScreenLayout.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 25:
                // The banner is redrawn only when needsRedraw is set, or on resume when a back
                // buffer is in use; on other frames only the HUD is drawn over what is already
                // there.
                if (!MahjongGame.needsRedraw && (!MahjongGame.resumePending || ScreenLayout.useBackBuffer <= 0)) {
                    game.drawHud(g);
                    break;
                }
                drawLoseBanner(g, game.timeLeft);
                // needsRedraw is cleared only when the game has a buffer that holds the banner.
                if (game.buffer != null) {
                    MahjongGame.needsRedraw = false;
                }
                if (ScreenLayout.screenHeight > 116 || menuId == 0) {
                    // The clip is the opposite corner to menus 0 and 1, so here the first label
                    // (64) is the one that shows.
                    if (ScreenLayout.swapSoftkeys == 0) {
                        g.setClip(10, ScreenLayout.bottomEdgeY - MahjongGame.smallFont.height, 40, ScreenLayout.screenHeight);
                    } else {
                        g.setClip(ScreenLayout.screenWidth - 40, ScreenLayout.bottomEdgeY - MahjongGame.smallFont.height, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    }
                    g.drawImage(game.background, 0, 0, 0);
                    drawSoftKeys(g, (byte) 64, (byte) 71);
                }
                break;
            case 26:
                g.drawImage(game.background, 0, 0, 0);
                // Unlock screen: win backdrop, two heading lines and the level name items[slot +
                // 8], followed by a small preview of that level from tileLayout.
                drawWinBackground(g);
                if (ScreenLayout.screenHeight > 176) {
                    MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(81), ScreenLayout.halfWidth, 45, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(82), ScreenLayout.halfWidth, 58, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.defaultFont.drawAligned(g, items[slot + 8], ScreenLayout.halfWidth, 150, Graphics.TOP | Graphics.HCENTER);
                } else {
                    MahjongGame.defaultFont.drawAligned(g, "New Piramid", ScreenLayout.halfWidth, 20, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.defaultFont.drawAligned(g, "unlocked", ScreenLayout.halfWidth, 33, Graphics.TOP | Graphics.HCENTER);
                    MahjongGame.defaultFont.drawAligned(g, items[slot + 8], ScreenLayout.halfWidth, ScreenLayout.screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);
                }
                g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                // The preview runs over layer y 1 to 4, row z and column x; each layer is drawn 2
                // pixels up and left of the one below, so higher layers paint over lower ones.
                for (int y = 1; y < 5; y++) {
                    for (int z = 0; z < 5; z++) {
                        for (int x = 0; x < 8; x++) {
                            if (MahjongGame.tileLayout[x][z][y] >= 0) {
                                int bx = ScreenLayout.statusX + (ScreenLayout.statusRowHeight - 2) * x - 2 * (y - 1);
                                int by = ScreenLayout.miniTileY + (ScreenLayout.miniTileHeight - 2) * z - 2 * (y - 1);
                                g.drawImage(emptyMiniImage, bx, by, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                break;
            case 31: {
                g.drawImage(game.background, 0, 0, 0);
                g.drawImage(background, 0, 0, 0);
                MahjongGame.defaultFont.drawString(g, MahjongGame.strings.getString(14), 12, ScreenLayout.headerBottom);
                for (int i = 0; i < items.length; i++) {
                    // on narrow screens the date goes to its own line
                    if (ScreenLayout.screenWidth < 176 && i == items.length - 1) {
                        // Narrow screens split the last item after its first ':', with the label
                        // on one line and the text starting two characters past the colon on the
                        // next, so "Label: x" becomes "Label:" and "x".
                        final int eventText = items[i].indexOf(":") + 1;

                        String score = items[i].substring(eventText + 1);
                        String text = items[i].substring(0, eventText);
                        MahjongGame.smallFont.drawString(g, text, 12, ScreenLayout.secondRowY + ScreenLayout.iconGap * i);
                        MahjongGame.smallFont.drawString(g, score, 12, ScreenLayout.secondRowY + ScreenLayout.iconGap * (i + 1));
                    } else {
                        MahjongGame.smallFont.drawString(g, items[i], 12, ScreenLayout.secondRowY + ScreenLayout.iconGap * i);
                    }
                }
                drawSoftKeys(g, (byte) -1, (byte) 61);
            }
            break;
            case 32: {
                g.drawImage(game.background, 0, 0, 0);
                g.drawImage(background, 0, 0, 0);
                MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(113), ScreenLayout.lineGap, ScreenLayout.headerBottom, Graphics.TOP | Graphics.LEFT);
                // Only rows scrollOffset to scrollOffset + columnCount - 1 are drawn, positioned
                // relative to the window; the selected row gets the same highlight bar as the list
                // menus.
                for (int i = scrollOffset; i < scrollOffset + ScreenLayout.columnCount; i++) {
                    if (i == selected) {
                        int marginX = ScreenLayout.halfWidth - (ScreenLayout.bannerWidth >> 1);
                        int marginY = ScreenLayout.secondRowY - 2 + (i - scrollOffset) * ScreenLayout.itemHeight;
                        g.setColor(0x9C0000);
                        g.fillRect(marginX, marginY, ScreenLayout.bannerWidth, ScreenLayout.barGap);
                        g.setColor(0xF20000);
                        g.drawLine(marginX, marginY, marginX + ScreenLayout.bannerWidth - 2, marginY);
                        g.drawLine(marginX, marginY + ScreenLayout.barGap, marginX + ScreenLayout.bannerWidth - 2, marginY + ScreenLayout.barGap);
                        g.setClip(marginX, marginY, 5, ScreenLayout.barGap);
                        g.drawImage(enterFieldImage, marginX, marginY, 0);
                        g.setClip(marginX + ScreenLayout.bannerWidth - 5, marginY, 5, ScreenLayout.barGap);
                        g.drawImage(enterFieldImage, marginX + ScreenLayout.bannerWidth - 10, marginY, 0);
                        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    }
                    MahjongGame.defaultFont.drawAligned(g, items[i], ScreenLayout.halfWidth, ScreenLayout.secondRowY + (i - scrollOffset) * ScreenLayout.itemHeight, Graphics.TOP | Graphics.HCENTER);
                }

                g.setColor(0x330000);
                g.drawLine(ScreenLayout.rightX2 - 1, ScreenLayout.titleY, ScreenLayout.rightX2 + 1, ScreenLayout.titleY);
                g.drawLine(ScreenLayout.rightX2, ScreenLayout.titleY, ScreenLayout.rightX2, ScreenLayout.softkeyY);
                g.drawLine(ScreenLayout.rightX2 - 1, ScreenLayout.softkeyY, ScreenLayout.rightX2 + 1, ScreenLayout.softkeyY);
                // The thumb moves along the track from titleY to softkeyY in proportion to
                // selected / 15. With titleY 30, softkeyY 150 and a 10-pixel thumb, level 15 puts
                // it at 30 + 110 = 140.
                int selectY = ScreenLayout.titleY + (ScreenLayout.softkeyY - ScreenLayout.titleY - scrollbarImage.getHeight())
                        * selected / 15;
                g.drawImage(scrollbarImage, ScreenLayout.rightX2 - (scrollbarImage.getWidth() >> 1), selectY, 0);

                drawSoftKeys(g, (byte) 57, (byte) 61);
            }
            break;
            case 33:
            case 34:
                drawRankings(g);
                break;
            case 35:
            case 55:
            case 56:
            case 57: {
                g.drawImage(game.background, 0, 0, 0);
                g.drawImage(background, 0, 0, 0);
                // The delete confirmation shows playerDeleteImage only on tall screens; the error
                // dialogs always show errorImage.
                if (menuId == 35) {
                    if (ScreenLayout.screenHeight > 160) {
                        g.drawImage(playerDeleteImage, ScreenLayout.alertImageX, ScreenLayout.alertImageY, ScreenLayout.alertImageAnchor);
                    }
                } else {
                    g.drawImage(errorImage, ScreenLayout.alertImageX, ScreenLayout.alertImageY, ScreenLayout.alertImageAnchor);
                }
                for (int i = 0; i < messageLines.length; i++) {
                    MahjongGame.smallFont.drawAligned(g, messageLines[i], ScreenLayout.halfWidth, ScreenLayout.listTop + i * ScreenLayout.tinyGap, Graphics.TOP | Graphics.HCENTER);
                }
                for (int i = 0; i < items.length; i++) {
                    if (selected == i) {
                        MahjongGame.bigFont.drawAligned(g, items[i], ScreenLayout.halfWidth, ScreenLayout.footerY + i * ScreenLayout.cellHeight, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        MahjongGame.defaultFont.drawAligned(g, items[i], ScreenLayout.halfWidth, ScreenLayout.footerY + i * ScreenLayout.cellHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                int selectX2 = MahjongGame.defaultFont.stringWidth(items[selected]) >> 1;
                g.drawImage(selectorImage, ScreenLayout.halfWidth - selectX2 - 2, ScreenLayout.footerY + selected * ScreenLayout.cellHeight, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(selectorImage, ScreenLayout.halfWidth + selectX2 + 3, ScreenLayout.footerY + selected * ScreenLayout.cellHeight, Graphics.TOP | Graphics.LEFT);
                drawSoftKeys(g, (byte) 57, (byte) 61);
            }
            break;
            case 36:
            case 37:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                g.drawImage(game.background, 0, 0, 0);
                g.drawImage(background, 0, 0, 0);
                for (int i = 0; i < messageLines.length; i++) {
                    MahjongGame.smallFont.drawAligned(g, messageLines[i], ScreenLayout.halfWidth, ScreenLayout.thirdRowY + i * ScreenLayout.iconGap, Graphics.TOP | Graphics.HCENTER);
                }
                for (int i = 0; i < items.length; i++) {
                    if (selected == i) {
                        MahjongGame.bigFont.drawAligned(g, items[i], ScreenLayout.halfWidth, ScreenLayout.footerY + i * ScreenLayout.cellHeight, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        MahjongGame.defaultFont.drawAligned(g, items[i], ScreenLayout.halfWidth, ScreenLayout.footerY + i * ScreenLayout.cellHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                int selectX3 = MahjongGame.defaultFont.stringWidth(items[selected]) >> 1;
                g.drawImage(selectorImage, ScreenLayout.halfWidth - selectX3 - 2, ScreenLayout.footerY + selected * ScreenLayout.cellHeight, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(selectorImage, ScreenLayout.halfWidth + selectX3 + 3, ScreenLayout.footerY + selected * ScreenLayout.cellHeight, Graphics.TOP | Graphics.LEFT);
                drawSoftKeys(g, (byte) 57, (byte) 61);
            }
            break;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54: {
                // A timed-out request is cancelled and replaced by the error menu before anything
                // is drawn this frame.
                if (getScoreClient().isTimedOut()) {
                    disconnect();
                    openMenu(55, 0);
                    return;
                }

                drawConnecting(g);
            }
            break;
            default:
                break;
        }
    }

    public final void drawScrollableList(Graphics g) {
        int height = MahjongGame.smallFont.height + 4;
        int listHeight = height * (items.length - 1) + 40;
        int y;
        int index;
        int itemInterrupt;
        // The list overflows when the body has more lines than the (screenHeight - 40) / height
        // that the view shows, 8 for height 160 with a 10-pixel font. The view then starts at
        // line selected + 1. Otherwise all lines are centred vertically.
        if (items.length - 1 > (ScreenLayout.screenHeight - 40) / height) {
            y = 30;
            index = selected + 1;
            itemInterrupt = (ScreenLayout.screenHeight - 40) / height;
            g.setColor(0x330000);
            g.drawLine(ScreenLayout.rightX2 - 1, 15, ScreenLayout.rightX2 + 1, 15);
            g.drawLine(ScreenLayout.rightX2, 15, ScreenLayout.rightX2, ScreenLayout.softkeyY);
            g.drawLine(ScreenLayout.rightX2 - 1, ScreenLayout.softkeyY, ScreenLayout.rightX2 + 1, ScreenLayout.softkeyY);
            // The thumb position is selected over the largest allowed first line, the same limit
            // handleKey enforces; the divisor is positive because this branch runs only when the
            // text overflows.
            int scrollbarY = 15 + (ScreenLayout.softkeyY - 15 - scrollbarImage.getHeight())
                    * selected / (items.length - 1 - (ScreenLayout.screenHeight - 40) / (MahjongGame.smallFont.height + 4));
            g.drawImage(scrollbarImage, ScreenLayout.rightX2 - (scrollbarImage.getWidth() >> 1), scrollbarY, 0);
        } else {
            index = 1;
            // Short text is centred: listHeight counts the body lines plus a 40-pixel margin. With
            // screenHeight 160, height 14 and 5 body lines, listHeight is 110 and y = (160 - 40 -
            // 110 >> 1) + 20 = 25.
            y = (ScreenLayout.screenHeight - 40 - listHeight >> 1) + 20;
            itemInterrupt = items.length - 1;
        }
        MahjongGame.defaultFont.drawString(g, items[0], 10, 10);
        for (int i = 0; i < itemInterrupt; i++) {
            MahjongGame.smallFont.drawString(g, items[index], 10, y);
            y += height;
            index++;
        }
    }

    // advances the tutorial animation of the current page
    public final void update(long deltaTime) {
        // Advances the current tutorial page by one tick; deltaTime, the elapsed time, matters
        // only for the timers of pages 4 and 5.
        switch (animMode) {
            case 0:
                animTick++;
                // Page 0 asks for a new hint after every 11 ticks.
                if (animTick > 10) {
                    animTick = 0;
                    game.findMove();
                }
                break;
            case 1:
                animTick++;
                if (animTick > 5) {
                    animTick = 0;
                    // Page 1 moves one step every 6 ticks through demoSteps. A match removes the
                    // top tile of the selected cell and of the step's cell: the layer named by
                    // index 0 is set to -100, which drawPuzzleStage skips, and the height drops by
                    // one. At step 4 the two kind-9 tops of (3,1) and (4,1) go, leaving both cells
                    // one tile high.
                    if (animStep < 18) {
                        animStep++;
                        if (demoSteps[animStep] == 1) {
                            game.soundManager.play(0);
                            game.selectionCount = 1;
                            game.selectedCell[0] = demoPositions[animStep][0];
                            game.selectedCell[1] = demoPositions[animStep][1];
                        } else if (demoSteps[animStep] == 2) {
                            game.soundManager.play(1);
                            game.selectionCount = 0;
                            MahjongGame.tileLayout[game.selectedCell[0]][game.selectedCell[1]][MahjongGame.tileLayout[game.selectedCell[0]][game.selectedCell[1]][0]] = -100;
                            MahjongGame.tileLayout[demoPositions[animStep][0]][demoPositions[animStep][1]][MahjongGame.tileLayout[demoPositions[animStep][0]][demoPositions[animStep][1]][0]] = -100;
                            MahjongGame.tileLayout[game.selectedCell[0]][game.selectedCell[1]][0]--;
                            MahjongGame.tileLayout[demoPositions[animStep][0]][demoPositions[animStep][1]][0]--;
                        } else if (demoSteps[animStep] == 3) {
                            game.soundManager.play(2);
                        }
                    } else {
                        // After step 18 the page is reopened, which rebuilds the board and
                        // restarts the sequence.
                        openMenu(menuId, 1);
                    }
                }
                break;
            case 2:
            case 3:
                animTick++;
                // Pages 2 and 3 only cycle animTick from 0 to 16; page 3 blinks on its bit 2,
                // visible for 4 ticks and hidden for 4.
                if (animTick > 16) {
                    animTick = 0;
                }
                break;
            case 4:
                // Page 4 drains its 3000 ms to 0, then sets animStep to 1 so the lose banner
                // shows, and after 51 more ticks refills the timer and starts over.
                if (timeLeft > 0) {
                    if (timeLeft - deltaTime > 0L) {
                        timeLeft = (int) (timeLeft - deltaTime);
                    } else {
                        timeLeft = 0;
                    }
                    animStep = 0;
                } else {
                    animStep = 1;
                    animTick++;
                    if (animTick > 50) {
                        timeLeft = 3000;
                        animTick = 0;
                    }
                }
                break;
            case 5:
                // Page 5's timer runs only before step 4. Every 7 ticks the step advances: step 1
                // selects (3,1), step 4 matches it with (4,1) and adds 4000 ms, steps 5 to 7 hold
                // the picture, and step 8 reopens the page.
                if (animStep < 4 && timeLeft - deltaTime > 0L) {
                    timeLeft = (int) (timeLeft - deltaTime);
                }
                animTick++;
                if (animTick > 6) {
                    animTick = 0;
                    animStep++;
                    if (animStep < 5) {
                        if (demoSteps[animStep] == 1) {
                            game.soundManager.play(0);
                            game.selectionCount = 1;
                            game.selectedCell[0] = demoPositions[animStep][0];
                            game.selectedCell[1] = demoPositions[animStep][1];
                        } else if (demoSteps[animStep] == 2) {
                            game.soundManager.play(1);
                            game.selectionCount = 0;
                            timeLeft += 4000;
                            MahjongGame.tileLayout[game.selectedCell[0]][game.selectedCell[1]][MahjongGame.tileLayout[game.selectedCell[0]][game.selectedCell[1]][0]] = -100;
                            MahjongGame.tileLayout[demoPositions[animStep][0]][demoPositions[animStep][1]][MahjongGame.tileLayout[demoPositions[animStep][0]][demoPositions[animStep][1]][0]] = -100;
                            MahjongGame.tileLayout[game.selectedCell[0]][game.selectedCell[1]][0]--;
                            MahjongGame.tileLayout[demoPositions[animStep][0]][demoPositions[animStep][1]][0]--;
                        }
                    } else if (animStep > 7) {
                        openMenu(menuId, 5);
                    }
                }
                break;
            case 6:
                // Page 6 steps every 17 ticks: step 1 recomputes the hint shown during steps 1 to
                // 3, step 2 takes 10000 ms off, and step 5 wraps to 0 with the timer refilled to
                // 20000. From 20000 the bar drops to 10000, 40% of its 25000 scale.
                animTick++;
                if (animTick > 16) {
                    animTick = 0;
                    animStep++;
                    if (animStep == 1) {
                        game.findMove();
                    }
                    if (animStep == 2) {
                        timeLeft -= 10000;
                    }
                    if (animStep >= 5) {
                        animStep = 0;
                        timeLeft = 20000;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a tutorial page: page counter, the demo board from tileLayout, the page text, and per
     * page a cursor, a clock text or a timer bar. profileString is true when ScreenLayout.phoneId
     * equals ScreenLayout.defaultSelection, which puts the timer labels 10 pixels below the bar
     * top instead of 6.
     */
    public final void drawPuzzleStage(Graphics g) {
        final boolean profileString = ScreenLayout.phoneId == ScreenLayout.defaultSelection;
        g.drawImage(game.background, 0, 0, 0);
        if (ScreenLayout.screenHeight > 160) {
            MahjongGame.defaultFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(68)).append("  ").append(animMode + 1).append("/7").toString(), 10, 5, Graphics.TOP | Graphics.LEFT);
        } else {
            MahjongGame.defaultFont.drawAligned(g, new StringBuffer().append(animMode + 1).append("/7").toString(), ScreenLayout.halfWidth, ScreenLayout.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Only layers 1 and 2 of rows 0 to 2 are drawn, the part openMenu fills; values outside 0
        // to tileKinds - 1, including removed tiles at -100 and empty cells at -1, are skipped.
        for (int z = 0; z < 3; z++) {
            for (int x = 0; x < 8; x++) {
                for (int y = 1; y < 3; y++) {
                    final byte tileId = MahjongGame.tileLayout[x][z][y];
                    int highlighted = 0;
                    if (tileId >= 0 && tileId < game.tileKinds) {
                        // Hint cells are highlighted on page 0 and on page 6 during steps 1 to 3;
                        // the selected cell is highlighted on pages 1 and 5 while a selection is
                        // active.
                        if ((animMode == 0 || (animMode == 6 && animStep > 0 && animStep < 4)) && (game.hintX == x && game.hintY == z || game.hint2X == x && game.hint2Y == z)) {
                            highlighted = 1;
                        }

                        if (((animMode == 1) || (animMode == 5)) && game.selectionCount > 0 && game.selectedCell[0] == x && game.selectedCell[1] == z) {
                            highlighted = 1;
                        }
                        // Each layer is shifted layerOffset pixels up and left. The tile sheet
                        // holds 7 kinds per row, so kind 14 sits at column 0, row 2. The sheet is
                        // drawn offset by that cell so the clip shows only that face, on top of
                        // tileImages[highlighted].
                        g.setClip(ScreenLayout.boardX + (ScreenLayout.tileWidth - ScreenLayout.layerOffset) * x - ScreenLayout.layerOffset * (y - 1),
                                ScreenLayout.demoBoardY + (ScreenLayout.tileHeight - ScreenLayout.layerOffset) * z - ScreenLayout.layerOffset * (y - 1), ScreenLayout.tileWidth, ScreenLayout.tileHeight);
                        final int dsx = ScreenLayout.boardX + (ScreenLayout.tileWidth - ScreenLayout.layerOffset) * x - ScreenLayout.layerOffset * (y - 1)
                                - ScreenLayout.tileWidth * (tileId % 7);
                        final int dsy = ScreenLayout.demoBoardY + (ScreenLayout.tileHeight - ScreenLayout.layerOffset) * z - ScreenLayout.layerOffset * (y - 1)
                                - ScreenLayout.tileHeight * (tileId / 7);
                        // tileImages[highlighted] is the tile body at the clip origin, and the
                        // tile sheet is drawn over it so the clipped cell gives the face; kind 9,
                        // for example, is sheet column 2, row 1.
                        g.drawImage(MahjongGame.tileImages[highlighted],
                                g.getClipX(), g.getClipY(), 0);
                        g.drawImage(MahjongGame.tileSheet, dsx, dsy, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        for (int i = 0; i < items.length; i++) {
            // On 160-pixel screens page 6 appends string 79 to its last line; taller screens draw
            // it on its own centred line below the text.
            if (i == items.length - 1 && animMode == 6 && ScreenLayout.screenHeight == 160) {
                MahjongGame.smallFont.drawString(g, new StringBuffer().append(items[i]).append(" ").append(MahjongGame.strings.getString(79)).toString(), 10, ScreenLayout.demoTextY + i * ScreenLayout.demoLineHeight);
            } else {
                MahjongGame.smallFont.drawString(g, items[i], ScreenLayout.screenHeight > 116 ? 10 : 4, ScreenLayout.demoTextY + i * ScreenLayout.demoLineHeight);
            }
        }
        if (ScreenLayout.screenHeight > 160 && animMode == 6) {
            MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(79), ScreenLayout.halfWidth, ScreenLayout.demoTextY + items.length * ScreenLayout.demoLineHeight, Graphics.TOP | Graphics.HCENTER);
        }

        if (animMode == 1) {
            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            // A highlight step outlines the step's cell in red, inset by 1 pixel and shrunk by
            // pressFeedbackSize.
            if (demoSteps[animStep] == 3) {
                g.setColor(0xFF0000);
                g.drawRect(ScreenLayout.boardX + (ScreenLayout.tileWidth - ScreenLayout.layerOffset) * demoPositions[animStep][0] + 1,
                        ScreenLayout.demoBoardY + (ScreenLayout.tileHeight - ScreenLayout.layerOffset) * demoPositions[animStep][1] + 1,
                        ScreenLayout.tileWidth - ScreenLayout.pressFeedbackSize, ScreenLayout.tileHeight - ScreenLayout.pressFeedbackSize);
            }
            byte layer;
            // The cursor follows the step's cell and is raised by layerOffset for each layer above
            // the first; a negative height counts as 0. It sits 9 pixels left of the cell and half
            // a tile down.
            if (demoPositions[animStep][0] >= 0 && demoPositions[animStep][1] >= 0) {
                layer = MahjongGame.tileLayout[demoPositions[animStep][0]][demoPositions[animStep][1]][0];
            } else {
                layer = 0;
            }
            if (layer < 0) {
                layer = 0;
            }
            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            g.drawImage(MahjongGame.cursorImage, ScreenLayout.boardX + demoPositions[animStep][0] * (ScreenLayout.tileWidth - ScreenLayout.layerOffset) - ScreenLayout.layerOffset * (layer - 1) - 9,
                    ScreenLayout.demoBoardY + demoPositions[animStep][1] * (ScreenLayout.tileHeight - ScreenLayout.layerOffset) - ScreenLayout.layerOffset * (layer - 1) + (ScreenLayout.tileHeight >> 1), Graphics.TOP | Graphics.LEFT);
        } else if (animMode == 2) {
            // Page 2 shows string 86 followed by a fixed time text.
            MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(86)).append(" 15:43").toString(), 10, ScreenLayout.demoClockY, Graphics.BOTTOM | Graphics.LEFT);
        } else if (animMode == 3 && ((animTick >> 2) & 1) == 0) {
            // Page 3 blinks a static bar filled to 78% with "78" beside it; the frame is a dark
            // block 2 pixels larger than the bar all round plus a 1-pixel border.
            MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(85), 9, ScreenLayout.demoTimeBarY + (profileString ? 10 : 6), Graphics.BOTTOM | Graphics.LEFT);
            MahjongGame.smallFont.drawAligned(g, "78", ScreenLayout.timeBarX + ScreenLayout.timeBarWidth + 5, ScreenLayout.demoTimeBarY + (profileString ? 10 : 6), Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0x2F0000);
            g.fillRect(ScreenLayout.timeBarX - 2, ScreenLayout.demoTimeBarY - 2, ScreenLayout.timeBarWidth + 4, ScreenLayout.timeBarHeight + 4);
            g.setColor(0xBC1F1D);
            g.drawRect(ScreenLayout.timeBarX - 1, ScreenLayout.demoTimeBarY - 1, ScreenLayout.timeBarWidth + 1, ScreenLayout.timeBarHeight + 1);
            g.setColor(0xF20000);
            g.fillRect(ScreenLayout.timeBarX, ScreenLayout.demoTimeBarY, (ScreenLayout.timeBarWidth * 78) / 100, ScreenLayout.timeBarHeight);
        } else if (animMode == 4) {
            MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(85), 9, ScreenLayout.demoTimeBarY + (profileString ? 10 : 6), Graphics.BOTTOM | Graphics.LEFT);
            MahjongGame.smallFont.drawAligned(g, new StringBuffer().append("").append(timeLeft / 1000).toString(), ScreenLayout.timeBarX + ScreenLayout.timeBarWidth + 5, ScreenLayout.demoTimeBarY + (profileString ? 10 : 6), Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0x2F0000);
            g.fillRect(ScreenLayout.timeBarX - 2, ScreenLayout.demoTimeBarY - 2, ScreenLayout.timeBarWidth + 4, ScreenLayout.timeBarHeight + 4);
            g.setColor(0xBC1F1D);
            g.drawRect(ScreenLayout.timeBarX - 1, ScreenLayout.demoTimeBarY - 1, ScreenLayout.timeBarWidth + 1, ScreenLayout.timeBarHeight + 1);
            g.setColor(0xF20000);
            // Page 4 scales the bar to 10000 ms, so 3000 fills 30% of timeBarWidth.
            g.fillRect(ScreenLayout.timeBarX, ScreenLayout.demoTimeBarY, ScreenLayout.timeBarWidth * timeLeft / 10000, ScreenLayout.timeBarHeight);
            if (animStep != 0) {
                // Once the countdown reaches 0 the lose banner shows, with status 0 so it uses
                // string 77.
                drawLoseBanner(g, 0);
            }
        } else if (animMode == 5) {
            MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(85), 9, ScreenLayout.demoTimeBarY + (profileString ? 10 : 6), Graphics.BOTTOM | Graphics.LEFT);
            MahjongGame.smallFont.drawAligned(g, new StringBuffer().append("").append(timeLeft / 1000).toString(), ScreenLayout.timeBarX + ScreenLayout.timeBarWidth + 5, ScreenLayout.demoTimeBarY + (profileString ? 10 : 6), Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0x2F0000);
            g.fillRect(ScreenLayout.timeBarX - 2, ScreenLayout.demoTimeBarY - 2, ScreenLayout.timeBarWidth + 4, ScreenLayout.timeBarHeight + 4);
            g.setColor(0xBC1F1D);
            g.drawRect(ScreenLayout.timeBarX - 1, ScreenLayout.demoTimeBarY - 1, ScreenLayout.timeBarWidth + 1, ScreenLayout.timeBarHeight + 1);
            g.setColor(0xF20000);
            // Pages 5 and 6 scale the bar to 25000 ms. With timeBarWidth 100, 24000 ms gives 96
            // pixels.
            g.fillRect(ScreenLayout.timeBarX, ScreenLayout.demoTimeBarY, (ScreenLayout.timeBarWidth * timeLeft / 25) / 1000, ScreenLayout.timeBarHeight);
            if (animStep >= 4 && animStep < 6) {
                // bonus time gained by the last match
                g.setColor(0xFFFFFF);
                // The white band is the 4000 ms just added, spanning timeLeft - 4000 to timeLeft.
                // With timeBarWidth 100 it is 16 pixels wide.
                g.fillRect(ScreenLayout.timeBarX + ScreenLayout.timeBarWidth * (timeLeft - 4000) / 25000, ScreenLayout.demoTimeBarY, (ScreenLayout.timeBarWidth * 4000 / 25) / 1000, ScreenLayout.timeBarHeight);
            }
            // Steps after 4 keep the cursor on step 4's cell, (4,1).
            int realStep = animStep;
            if (realStep >= 5) {
                realStep = 4;
            }
            byte layer;
            if (demoPositions[realStep][0] >= 0 && demoPositions[realStep][1] >= 0) {
                layer = MahjongGame.tileLayout[demoPositions[realStep][0]][demoPositions[realStep][1]][0];
            } else {
                layer = 0;
            }
            if (layer < 0) {
                layer = 0;
            }
            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            g.drawImage(MahjongGame.cursorImage, ScreenLayout.boardX + demoPositions[realStep][0] * (ScreenLayout.tileWidth - ScreenLayout.layerOffset) - ScreenLayout.layerOffset * (layer - 1) - 9,
                    ScreenLayout.demoBoardY + demoPositions[realStep][1] * (ScreenLayout.tileHeight - ScreenLayout.layerOffset) - ScreenLayout.layerOffset * (layer - 1) + (ScreenLayout.tileHeight >> 1), Graphics.TOP | Graphics.LEFT);
        } else if (animMode == 6) {
            MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(85), 9, ScreenLayout.demoTimeBarY + (profileString ? 10 : 6), Graphics.BOTTOM | Graphics.LEFT);
            MahjongGame.smallFont.drawAligned(g, new StringBuffer().append("").append(timeLeft / 1000).toString(), ScreenLayout.timeBarX + ScreenLayout.timeBarWidth + 5, ScreenLayout.demoTimeBarY + (profileString ? 10 : 6), Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0x2F0000);
            g.fillRect(ScreenLayout.timeBarX - 2, ScreenLayout.demoTimeBarY - 2, ScreenLayout.timeBarWidth + 4, ScreenLayout.timeBarHeight + 4);
            g.setColor(0xBC1F1D);
            g.drawRect(ScreenLayout.timeBarX - 1, ScreenLayout.demoTimeBarY - 1, ScreenLayout.timeBarWidth + 1, ScreenLayout.timeBarHeight + 1);
            g.setColor(0xF20000);
            g.fillRect(ScreenLayout.timeBarX, ScreenLayout.demoTimeBarY, (ScreenLayout.timeBarWidth * timeLeft / 25000), ScreenLayout.timeBarHeight);
            // At step 2 the 10000 ms just removed is drawn in white right after the remaining bar:
            // with timeBarWidth 100 and 10000 ms left, red covers 40 pixels and white the next 40.
            if (animStep == 2) {
                g.setColor(0xFFFFFF);
                g.fillRect(ScreenLayout.timeBarX + ScreenLayout.timeBarWidth * timeLeft / 25000, ScreenLayout.demoTimeBarY, (ScreenLayout.timeBarWidth * 10000 / 25000), ScreenLayout.timeBarHeight);
            }
            // Tall screens flash string 88 above the text while the hint shows, using the same
            // 4-tick blink as page 3.
            if (ScreenLayout.screenHeight > 160 && animStep > 0 && animStep < 4 && ((animTick >> 2) & 1) == 0) {
                MahjongGame.bigFont.drawAligned(g, MahjongGame.strings.getString(88), ScreenLayout.halfWidth, ScreenLayout.demoTextY - 10, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the rank table for slot: the level name as title, a header row, ScreenLayout.rankRows
     * row frames, then rankCount rows of rank, name and score. Screens 120 pixels wide shift
     * everything 5 pixels left, and profileString (phoneId equal to defaultSelection) lowers row
     * text by 2 pixels.
     */
    public final void drawRankings(Graphics g) {
        final boolean profileString = ScreenLayout.phoneId == ScreenLayout.defaultSelection;
        g.drawImage(game.background, 0, 0, 0);
        int offset = 0;
        if (ScreenLayout.screenWidth == 120) {
            offset = 5;
        }
        if (ScreenLayout.screenHeight > 147) {
            MahjongGame.defaultFont.drawString(g, MahjongGame.strings.getString(29 + slot), 10, 9);
        } else {
            MahjongGame.defaultFont.drawString(g, MahjongGame.strings.getString(29 + slot), 10, 5);
        }
        // After an upload (menu 34 with origin 22) only the left label shows, matching handleKey,
        // which then reacts only to the two select softkeys; otherwise only the back label shows.
        if (menuId == 34 && origin == 22) {
            drawSoftKeys(g, (byte) 58, (byte) -1);
        } else {
            drawSoftKeys(g, (byte) -1, (byte) 61);
        }
        g.setColor(0x9C0000);
        g.fillRect(ScreenLayout.rankTableX + 1 - offset, ScreenLayout.rankTableY + 1, ScreenLayout.rankTableWidth - 1, ScreenLayout.rankHeaderHeight - 1);
        MahjongGame.smallFont.drawAligned(g, "N", ScreenLayout.rankColumnX - offset, ScreenLayout.rankHeaderHeight + ScreenLayout.rankTableY - 1, Graphics.BOTTOM | Graphics.LEFT);
        MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(74), ScreenLayout.fontSize - offset, ScreenLayout.rankHeaderHeight + ScreenLayout.rankTableY - 1, Graphics.BOTTOM | Graphics.LEFT);
        MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(75), ScreenLayout.scoreColumnX - offset, ScreenLayout.rankHeaderHeight + ScreenLayout.rankTableY - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xF20000);
        g.drawRect(ScreenLayout.rankTableX - offset, ScreenLayout.rankTableY, ScreenLayout.rankTableWidth, ScreenLayout.rankHeaderHeight);
        // All ScreenLayout.rankRows row frames are drawn even when fewer entries arrived.
        for (int i = 0; i < ScreenLayout.rankRows; i++) {
            g.drawRect(ScreenLayout.rankTableX - offset, ScreenLayout.rankTableY + ScreenLayout.rankHeaderHeight + i * ScreenLayout.rankRowHeight, ScreenLayout.rankTableWidth, ScreenLayout.rankRowHeight);
        }
        for (int i = 0; i < rankCount; i++) {
            // Rows stop at the first null name, which onRankVicinityResult leaves when too few
            // entries follow its chosen start.
            if (rankNames[i] == null) {
                return;
            }
            // highlight the current player's row
            if (menuId == 34 && rankNames[i].toUpperCase().equals(players[1].username.toUpperCase())) {
                g.setColor(0xF20000);
                g.fillRect(ScreenLayout.rankTableX + 1 - offset, ScreenLayout.rankTableY + ScreenLayout.rankHeaderHeight + i * ScreenLayout.rankRowHeight + 1, ScreenLayout.rankTableWidth - 1, ScreenLayout.rankRowHeight - 1);
            }
            // Rank numbers are i + 1 + rankOffset; with rankOffset 24 the rows read 25 to 29.
            MahjongGame.smallFont.drawAligned(g, new StringBuffer().append("").append(i + 1 + rankOffset).toString(), ScreenLayout.rankColumnX - offset, ScreenLayout.rankHeaderHeight + ScreenLayout.rankTableY + ScreenLayout.rankRowHeight - 1 + i * ScreenLayout.rankRowHeight + (profileString ? 2 : 0), Graphics.BOTTOM | Graphics.LEFT);
            MahjongGame.smallFont.drawAligned(g, rankNames[i], ScreenLayout.fontSize - offset, ScreenLayout.rankHeaderHeight + ScreenLayout.rankTableY + ScreenLayout.rankRowHeight - 1 + i * ScreenLayout.rankRowHeight + (profileString ? 2 : 0), Graphics.BOTTOM | Graphics.LEFT);
            MahjongGame.smallFont.drawAligned(g, new StringBuffer().append("").append(rankScores[i]).toString(), ScreenLayout.scoreColumnX - offset, ScreenLayout.rankHeaderHeight + ScreenLayout.rankTableY + ScreenLayout.rankRowHeight - 1 + i * ScreenLayout.rankRowHeight + (profileString ? 2 : 0), Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // loads the layout of a level from its .lev resource into the tile layout
    public final void loadLevel(int level) {
        // Reads /res/(level + 1).lev, so level 0 loads 1.lev. Each of layers 1 to 4 is five rows
        // read as 10 bytes, of which the first 8 are cells, with 3 bytes skipped between layers. A
        // second pass turns every value of 0 or below into -1 and sets index 0 of each cell to its
        // highest occupied layer.
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(new StringBuffer().append("/res/").append(level + 1).append(".lev").toString());
            byte[] r = new byte[10];
            for (int y = 1; y < 5; y++) {
                if (y > 1) {
                    for (int ii = 0; ii < 3; ii++) {
                        is.read();
                    }
                }
                for (int z = 0; z < 5; z++) {
                    // Reads the row into r; only r[0] to r[7] are used.
                    is.read(r);
                    for (int x = 0; x < 8; x++) {
                        MahjongGame.tileLayout[x][z][y] = 0;
                        // A byte below '0' marks no tile. Any other byte marks a tile, which is
                        // stored as MAHJONG_LAYERTYPE_FREETILE because its kind is not assigned
                        // here.
                        int ir = r[x] - '0';
                        if (ir < 0) {
                            MahjongGame.tileLayout[x][z][y] = -1;
                        } else if (ir != -3) {
                            MahjongGame.tileLayout[x][z][y] = MahjongGame.MAHJONG_LAYERTYPE_FREETILE;
                        }
                    }
                }
            }
            // index 0 holds the height of each stack
            for (int y = 1; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    for (int x = 0; x < 8; x++) {
                        if (MahjongGame.tileLayout[x][z][y] <= 0) {
                            MahjongGame.tileLayout[x][z][y] = -1;
                        }
                        // The height is the highest layer holding a tile, not a count: a cell with
                        // tiles on layers 1 and 3 only gets 3.
                        MahjongGame.tileLayout[x][z][0] = -1;
                        if (MahjongGame.tileLayout[x][z][1] >= 0) {
                            MahjongGame.tileLayout[x][z][0] = 1;
                        }
                        if (MahjongGame.tileLayout[x][z][2] >= 0) {
                            MahjongGame.tileLayout[x][z][0] = 2;
                        }
                        if (MahjongGame.tileLayout[x][z][3] >= 0) {
                            MahjongGame.tileLayout[x][z][0] = 3;
                        }
                        if (MahjongGame.tileLayout[x][z][4] >= 0) {
                            MahjongGame.tileLayout[x][z][0] = 4;
                        }
                    }
                }
            }
        } catch (IOException ioexc) {
            // On a read error the method stops with tileLayout partly rewritten; the finally block
            // still closes the stream and requests garbage collection.
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            System.gc();
        }
    }

    /**
     * Win backdrop plus the upper part, text and lower part images, placed at offsets below
     * ScreenLayout.iconSize.
     */
    private void drawWinBanner(Graphics g) {
        g.drawImage(game.background, 0, 0, 0);
        drawWinBackground(g);
        g.drawImage(winUpImage, ScreenLayout.halfWidth + 2, ScreenLayout.iconSize + ScreenLayout.arrowSize, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(winTextImage, ScreenLayout.halfWidth, ScreenLayout.iconSize + ScreenLayout.keyRepeatDelay, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(winDownImage, ScreenLayout.halfWidth - 3, ScreenLayout.iconSize + ScreenLayout.contentWidth, Graphics.TOP | Graphics.HCENTER);
    }

    // draws the popup frame from 9x9 tiles of the popup image
    private void drawFrameBorder(Graphics g) {
        // popupTilesImage is cut into a 3 by 3 grid of 9-pixel pieces: the frame is
        // ScreenLayout.rowHeight pieces wide and ScreenLayout.textLineHeight pieces tall, with its
        // corners, edges and inside taken from the matching pieces. Each piece is drawn by
        // clipping a 9 by 9 cell and shifting the image by 0, 9 or 18 pixels; with rowHeight 10
        // the frame is 90 pixels wide.
        g.setClip(ScreenLayout.leftColumnX, ScreenLayout.listOffsetY, 9, 9);
        g.drawImage(popupTilesImage, ScreenLayout.leftColumnX, ScreenLayout.listOffsetY, 0);
        for (int x = 1; x < ScreenLayout.rowHeight - 1; x++) {
            g.setClip(ScreenLayout.leftColumnX + x * 9, ScreenLayout.listOffsetY, 9, 9);
            g.drawImage(popupTilesImage, ScreenLayout.leftColumnX + x * 9 - 9, ScreenLayout.listOffsetY, 0);
        }
        g.setClip(ScreenLayout.leftColumnX + (ScreenLayout.rowHeight - 1) * 9, ScreenLayout.listOffsetY, 9, 9);
        g.drawImage(popupTilesImage, ScreenLayout.leftColumnX + (ScreenLayout.rowHeight - 1) * 9 - 18, ScreenLayout.listOffsetY, 0);
        for (int y = 1; y < ScreenLayout.textLineHeight - 1; y++) {
            g.setClip(ScreenLayout.leftColumnX, ScreenLayout.listOffsetY + y * 9, 9, 9);
            g.drawImage(popupTilesImage, ScreenLayout.leftColumnX, ScreenLayout.listOffsetY + y * 9 - 9, 0);
            for (int x = 1; x < ScreenLayout.rowHeight - 1; x++) {
                g.setClip(ScreenLayout.leftColumnX + x * 9, ScreenLayout.listOffsetY + y * 9, 9, 9);
                g.drawImage(popupTilesImage, ScreenLayout.leftColumnX + x * 9 - 9, ScreenLayout.listOffsetY + y * 9 - 9, 0);
            }
            g.setClip(ScreenLayout.leftColumnX + (ScreenLayout.rowHeight - 1) * 9, ScreenLayout.listOffsetY + y * 9, 9, 9);
            g.drawImage(popupTilesImage, ScreenLayout.leftColumnX + (ScreenLayout.rowHeight - 1) * 9 - 18, ScreenLayout.listOffsetY + y * 9 - 9, 0);
        }
        g.setClip(ScreenLayout.leftColumnX, ScreenLayout.listOffsetY + (ScreenLayout.textLineHeight - 1) * 9, 9, 9);
        g.drawImage(popupTilesImage, ScreenLayout.leftColumnX, ScreenLayout.listOffsetY + (ScreenLayout.textLineHeight - 1) * 9 - 18, 0);
        for (int x = 1; x < ScreenLayout.rowHeight - 1; x++) {
            g.setClip(ScreenLayout.leftColumnX + x * 9, ScreenLayout.listOffsetY + (ScreenLayout.textLineHeight - 1) * 9, 9, 9);
            g.drawImage(popupTilesImage, ScreenLayout.leftColumnX + x * 9 - 9, ScreenLayout.listOffsetY + (ScreenLayout.textLineHeight - 1) * 9 - 18, 0);
        }
        g.setClip(ScreenLayout.leftColumnX + (ScreenLayout.rowHeight - 1) * 9, ScreenLayout.listOffsetY + (ScreenLayout.textLineHeight - 1) * 9, 9, 9);
        g.drawImage(popupTilesImage, ScreenLayout.leftColumnX + (ScreenLayout.rowHeight - 1) * 9 - 18, ScreenLayout.listOffsetY + (ScreenLayout.textLineHeight - 1) * 9 - 18, 0);

        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }

    /**
     * Lose popup over drawFrameBorder's frame. A status above 0 (game.timeLeft on the lose screen)
     * selects string 76 for the bottom line and 0 or less selects string 77; the line ends 3
     * pixels above listOffsetY + 9 * textLineHeight, the frame's bottom.
     */
    private void drawLoseBanner(Graphics g, int status) {
        drawFrameBorder(g);
        g.drawImage(losePartUpImage, ScreenLayout.halfWidth, ScreenLayout.dialogY + ScreenLayout.scrollOffset, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(loseTextImage, ScreenLayout.halfWidth, ScreenLayout.dialogY + ScreenLayout.fontSize, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(losePartDownImage, ScreenLayout.halfWidth + 2, ScreenLayout.dialogY + ScreenLayout.panelWidth, Graphics.TOP | Graphics.HCENTER);
        if (status > 0) {
            MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(76), ScreenLayout.halfWidth, ScreenLayout.listOffsetY + 9 * ScreenLayout.textLineHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(77), ScreenLayout.halfWidth, ScreenLayout.listOffsetY + 9 * ScreenLayout.textLineHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * This is the same box as the list selection bar, inputBoxWidth wide and inputBoxHeight tall.
     */
    private void drawInputBox(Graphics g, int x, int y) {
        g.setColor(0x460000);
        g.fillRect(x, y, ScreenLayout.inputBoxWidth, ScreenLayout.inputBoxHeight);
        g.setColor(0xF20000);
        g.drawLine(x, y, x + ScreenLayout.inputBoxWidth - 2, y);
        g.drawLine(x, y + ScreenLayout.inputBoxHeight, x + ScreenLayout.inputBoxWidth - 2, y + ScreenLayout.inputBoxHeight);
        // The end caps show columns 0 to 4 of enterFieldImage on the left and columns 5 to 9 on
        // the right.
        g.setClip(x, y, 5, ScreenLayout.inputBoxHeight);
        g.drawImage(enterFieldImage, x, y, 0);
        g.setClip(x + ScreenLayout.inputBoxWidth - 5, y, 5, ScreenLayout.inputBoxHeight);
        g.drawImage(enterFieldImage, x + ScreenLayout.inputBoxWidth - 10, y, 0);
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    }

    /**
     * Draws the level screen for level: title, level name, target value, the locked notice or the
     * results, softkeys, left and right arrows and a preview of tileLayout. itemWidth and offsetX
     * hold the y positions of the name and target lines, and offsetY is an extra x indent used
     * only on short screens.
     */
    public final void drawResult(int level, Graphics g) {
        final boolean profileGradient = ScreenLayout.phoneId == ScreenLayout.defaultSelection;
        g.drawImage(game.background, 0, 0, 0);
        int itemY;
        int itemWidth;
        int offsetX;
        int offsetY;
        // Three layouts: 240 pixels tall or more, 148 to 239, and 147 or less.
        if (ScreenLayout.screenHeight >= 240) {
            itemY = 20;
            itemWidth = 35;
            offsetX = 50;
            if (profileGradient) {
                offsetX = 55;
            }
            offsetY = 0;
        } else if (ScreenLayout.screenHeight > 147) {
            itemY = 9;
            itemWidth = 25;
            offsetX = 36;
            offsetY = 0;
        } else {
            itemY = 3;
            itemWidth = 13;
            offsetX = 22;
            offsetY = 10;
        }

        MahjongGame.defaultFont.drawAligned(g, MahjongGame.strings.getString(113), 10, itemY, Graphics.TOP | Graphics.LEFT);
        MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(114)).append(items[level]).toString(), 10 + offsetY, itemWidth, Graphics.TOP | Graphics.LEFT);
        MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(115)).append(targetScores[level]).toString(), 10 + offsetY, offsetX, Graphics.TOP | Graphics.LEFT);
        // A level of 8 or above is locked while levelUnlocked[selected - 8] is unset.
        // The text then names level selected - 8 as the one to finish.
        if (menuId == 22 && selected >= 8 && !players[profileMode].levelUnlocked[selected - 8]) {
            g.drawImage(lockedImage, 32 + ScreenLayout.scrollStartOffset, 162 + ScreenLayout.scrollEndOffset, Graphics.TOP | Graphics.RIGHT);
            MahjongGame.smallFont.drawAligned(g, MahjongGame.strings.getString(83), 35 + ScreenLayout.scrollStartOffset, 164 + ScreenLayout.scrollEndOffset, Graphics.TOP | Graphics.LEFT);
            MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(items[selected - 8]).append(" ").append(MahjongGame.strings.getString(84)).toString(), 35 + ScreenLayout.scrollStartOffset, 175 + ScreenLayout.scrollEndOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            // With an account, its best result for this level follows string 116 formatted with
            // the name, or a fixed English label on screens 81 to 160 tall; the local result line
            // needs a screen taller than 80.
            if (profileMode != 0) {
                if (ScreenLayout.screenHeight > 160) {
                    MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getFormatted(116, new String[]{players[1].username})).append(players[1].bestResults[level]).toString(), 10, 164 + ScreenLayout.scrollEndOffset, Graphics.TOP | Graphics.LEFT);
                } else if (ScreenLayout.screenHeight > 80) {
                    MahjongGame.smallFont.drawAligned(g, new StringBuffer().append("Your Best Result: ").append(players[1].bestResults[level]).toString(), 10, 164 + ScreenLayout.scrollEndOffset, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (ScreenLayout.screenHeight > 80) {
                MahjongGame.smallFont.drawAligned(g, new StringBuffer().append(MahjongGame.strings.getString(117)).append(slotScores[level]).toString(), 10, 175 + ScreenLayout.scrollEndOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (menuId == 22) {
            // The left label disappears on a locked level, matching handleKey, which ignores
            // select there.
            drawSoftKeys(g, (selected >= 8 && !players[profileMode].levelUnlocked[selected - 8]) ? (byte) -1 : (byte) 69, (byte) 71);
        } else {
            drawSoftKeys(g, (byte) 57, (byte) 61);
        }

        // arrowImage holds both arrows side by side: the left arrow is its left half, drawn at
        // posX with a half-width clip, and the right arrow is drawn at posX - tmpX so the clip at
        // posX shows the right half. Each moves 2 pixels outward while its tick is above 0, and no
        // arrow is drawn at level 0 or level 15 respectively.
        int Ww = arrowImage.getWidth();
        int tmpX = Ww >> 1;
        int offsetYY = 0;
        if (ScreenLayout.screenWidth >= 240) {
            offsetYY = 30;
        }
        if (selected > 0) {
            int posX = 13 - (arrowLeftTick > 0 ? 2 : 0);
            g.setClip(posX, ScreenLayout.screenHeight >= 160 ? 90 + offsetYY : 45, tmpX, 32);
            g.drawImage(arrowImage, posX, ScreenLayout.screenHeight >= 160 ? 90 + offsetYY : 45, 0);
        }
        if (selected < 15) {
            int posX;
            if (ScreenLayout.screenWidth >= 240) {
                posX = 210 + (arrowRightTick > 0 ? 2 : 0);
            } else if (ScreenLayout.screenWidth > 160) {
                posX = 155 + (arrowRightTick > 0 ? 2 : 0);
            } else {
                posX = ScreenLayout.screenWidth - 17 + (arrowRightTick > 0 ? 2 : 0);
            }
            g.setClip(posX, ScreenLayout.screenHeight >= 160 ? 90 + offsetYY : 45, tmpX, 32);
            g.drawImage(arrowImage, posX - tmpX, ScreenLayout.screenHeight >= 160 ? 90 + offsetYY : 45, 0);
        }
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        // Preview of the level loaded into tileLayout, with layers offset by markerSize; a locked
        // level uses emptyLockedImage for every tile.
        for (int y = 1; y < 5; y++) {
            for (int z = 0; z < 5; z++) {
                for (int x = 0; x < 8; x++) {
                    if (MahjongGame.tileLayout[x][z][y] >= 0) {
                        final int bx = ScreenLayout.cellX + (ScreenLayout.cellGap - ScreenLayout.markerSize) * x - ScreenLayout.markerSize * (y - 1);
                        final int by = ScreenLayout.progressY + (ScreenLayout.statusGap - ScreenLayout.markerSize) * z - ScreenLayout.markerSize * (y - 1);
                        if (menuId == 22 && selected >= 8 && !players[profileMode].levelUnlocked[selected - 8]) {
                            g.drawImage(emptyLockedImage, bx, by, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(emptySmallImage, bx, by, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the answer to registerUser; results are ignored while ScoreClient.cancelled is set.
     * A result of 0 or more adds a new account at players[1], shifting the others up; -3 sends the
     * same credentials to loginUser under menu 51; anything else opens the error menu.
     */
    public final void onRegisterResult(int result, String name, String password) {
        if (ScoreClient.cancelled) {
            return;
        }
        if (result >= 0) {
            // This makes room at index 1 by shifting entries 1 to playerCount - 1 up one place.
            // Menus 2, 3 and 36 open the entry form only while playerCount is below maxAccounts +
            // 1, so index playerCount fits in the array.
            for (int i = playerCount; i > 1; i--) {
                players[i].copyFrom(players[i - 1]);
            }
            players[1].init(name, password, result);
            // Except when coming from player selection (origin 3), the local profile's progress
            // moves to the new account. players[0] then starts over with no saved game and its
            // eight levelUnlocked flags cleared.
            if (origin != 3) {
                // the anonymous player's progress moves to the new account
                players[1].copyMapFrom(players[0]);
                players[0].hasMapData = false;
                players[0].showTutorial = true;
                for (int i = 0; i < 8; i++) {
                    players[0].levelUnlocked[i] = false;
                }
            }
            // playerCount grows only after the shift, which has already used index playerCount.
            playerCount++;
            // Registering from a result dialog (origin 36) gives the new account that result as
            // its best for slot, marked unsent, and starts its statistics at one game played and
            // won, with today's date.
            if (origin == 36) {
                players[1].bestResults[slot] = game.timeLeft;
                players[1].resultSent[slot] = false;
                players[1].gamesPlayed = 1;
                players[1].gamesWon = 1;
                players[1].bestTimeLeft = game.timeLeft;
                players[1].averageTimeLeft = game.timeLeft;
                Calendar calendarObj = Calendar.getInstance();
                players[1].lastPlayedDay = calendarObj.get(Calendar.DATE);
                players[1].lastPlayedMonth = calendarObj.get(Calendar.MONTH) + 1;
                players[1].lastPlayedYear = calendarObj.get(Calendar.YEAR);
            }
            game.transferRecords(false);
            profileMode = 1;
            openMenu(41, 0);
        } else if (result == -3) {
            if (ScoreClient.cancelled) {
                return;
            }
            // The login answer arrives through onLoginResult.
            openMenu(51, 0);
            getScoreClient().loginUser(name, password);
        } else {
            if (ScoreClient.cancelled) {
                return;
            }
            openMenu(55, 0);
        }
    }

    /**
     * Handles the answer to loginUser. On success the stored account for which matches(name,
     * password) holds moves to players[1] and is initialised again; with no match the login is
     * inserted at players[1] as a new entry. -5 opens menu 56, which returns to the form; other
     * failures open menu 55.
     */
    public final void onLoginResult(int result, String name, String password) {
        if (ScoreClient.cancelled) {
            return;
        }
        if (result >= 0) {
            if (playerCount != 1) {
                for (int i = 1; i < playerCount; i++) {
                    // The matching entry i is overwritten by the shift, entries 1 to i - 1 move up
                    // one place and init rebuilds players[1], so playerCount stays the same.
                    if (players[i].matches(name, password)) {
                        for (int j = i; j > 1; j--) {
                            players[j].copyFrom(players[j - 1]);
                        }
                        players[1].init(name, password, result);
                        if (origin != 3) {
                            players[1].copyMapFrom(players[0]);
                            players[0].hasMapData = false;
                            players[0].showTutorial = true;
                            for (int j = 0; j < 8; j++) {
                                players[0].levelUnlocked[j] = false;
                            }
                        }
                        break;
                    }
                    // Only when the last account has also failed to match is the login added as a
                    // new entry at the front, raising playerCount.
                    if (i == playerCount - 1) {
                        for (int j = playerCount; j > 1; j--) {
                            players[j].copyFrom(players[j - 1]);
                        }
                        players[1].init(name, password, result);
                        if (origin != 3) {
                            players[1].copyMapFrom(players[0]);
                            players[0].hasMapData = false;
                            players[0].showTutorial = true;
                            for (int j = 0; j < 8; j++) {
                                players[0].levelUnlocked[j] = false;
                            }
                        }
                        playerCount++;
                        break;
                    }
                }
            } else {
                // With no accounts yet the login simply becomes players[1].
                playerCount = 2;
                players[1].init(name, password, result);
                if (origin != 3) {
                    players[1].copyMapFrom(players[0]);
                    players[0].hasMapData = false;
                    players[0].showTutorial = true;
                    for (int i = 0; i < 8; i++) {
                        players[0].levelUnlocked[i] = false;
                    }
                }
            }
            // Same transfer of the current result as in onRegisterResult for the origin 36 path.
            if (origin == 36) {
                players[1].bestResults[slot] = game.timeLeft;
                players[1].resultSent[slot] = false;
                players[1].gamesPlayed = 1;
                players[1].gamesWon = 1;
                players[1].bestTimeLeft = game.timeLeft;
                players[1].averageTimeLeft = game.timeLeft;
                Calendar calendarObj = Calendar.getInstance();
                players[1].lastPlayedDay = calendarObj.get(Calendar.DATE);
                players[1].lastPlayedMonth = calendarObj.get(Calendar.MONTH) + 1;
                players[1].lastPlayedYear = calendarObj.get(Calendar.YEAR);
            }
            game.transferRecords(false);
            profileMode = 1;
            openMenu(42, 0);
            return;
        }
        if (result == -5) {
            if (ScoreClient.cancelled) {
                return;
            }
            openMenu(56, 0);
            return;
        }
        openMenu(55, 0);
    }

    /**
     * Handles the answer to saveRank for slot. Success marks that result sent and calls
     * transferRecords(false); an upload begun from player selection (origin 3) goes on with
     * saveNextSlot, and any other shows the ranks around the player with origin 22. Failure opens
     * menu 55, whose retry resends saveRank.
     */
    public final void onSaveResult(int result) {
        if (ScoreClient.cancelled) {
            return;
        }
        if (result >= 0) {
            players[1].resultSent[slot] = true;
            game.transferRecords(false);
            if (origin != 3) {
                origin = 22;
                openMenu(54, 0);
                getScoreClient().getRankVicinity(slot, players[1].userId);
                return;
            }
            saveNextSlot();
            return;
        }
        openMenu(55, 0);
    }

    /**
     * Result 0 copies up to rankRows entries, numbered from 1, into menu 33; any other result
     * opens menu 55.
     */
    public final void onTopListResult(int result, NamedValue[] entries) {
        if (ScoreClient.cancelled) {
            return;
        }
        if (result == 0) {
            // At most rankRows entries are kept, the number of rows drawRankings frames.
            rankCount = Math.min(entries.length, ScreenLayout.rankRows);
            rankNames = new String[rankCount];
            rankScores = new int[rankCount];
            rankOffset = 0;
            for (int i = 0; i < rankCount; i++) {
                rankNames[i] = entries[i].name;
                rankScores[i] = entries[i].value;
            }
            openMenu(33, 0);
            return;
        }
        openMenu(55, 0);
    }

    /**
     * Connecting animation for the request menus. animFrame / 4 gives arc 0 to 3:
     * connectDisplayImage holds four frames side by side and is shown through a quarter-width clip
     * shifted by arc frames, and connectWaveImage is revealed from the bottom, 3, 7 or 12 rows for
     * arcs 1 to 3 and none for arc 0. The status message and a back label (65) follow; exceptions
     * are swallowed.
     */
    public final void drawConnecting(Graphics g) {
        try {
            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            g.drawImage(game.background, 0, 0, 0);
            g.drawImage(background, 0, 0, 0);
            animFrame++;
            if (animFrame >= 16) {
                animFrame = 0;
            }
            int arc = animFrame >> 2;
            g.drawImage(connectPhoneImage, ScreenLayout.connectX, ScreenLayout.connectY + 13, 0);
            int xpos = connectDisplayImage.getWidth() / 4;
            g.setClip(ScreenLayout.connectX + 5, ScreenLayout.connectY + 25, xpos, connectDisplayImage.getHeight());
            g.drawImage(connectDisplayImage, ScreenLayout.connectX + 5 - arc * xpos, ScreenLayout.connectY + 25, 0);

            if (arc == 1) {
                g.setClip(ScreenLayout.connectX + 4, ScreenLayout.connectY + 9, 16, 3);
                g.drawImage(connectWaveImage, ScreenLayout.connectX + 4, ScreenLayout.connectY, 0);
            } else if (arc == 2) {
                g.setClip(ScreenLayout.connectX + 4, ScreenLayout.connectY + 5, 16, 7);
                g.drawImage(connectWaveImage, ScreenLayout.connectX + 4, ScreenLayout.connectY, 0);
            } else if (arc == 3) {
                g.setClip(ScreenLayout.connectX + 4, ScreenLayout.connectY, 16, 12);
                g.drawImage(connectWaveImage, ScreenLayout.connectX + 4, ScreenLayout.connectY, 0);
            }
            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            MahjongGame.defaultFont.drawAligned(g, message, ScreenLayout.screenWidth >> 1, ScreenLayout.footerY, Graphics.TOP | Graphics.HCENTER);
            drawSoftKeys(g, (byte) -1, (byte) 65);
        } catch (Exception exc) {
        }
    }

    /**
     * Result 0 fills the table from firstRank and opens menu 34; -8 opens menu 43 and anything
     * else menu 55. With five rows and more entries than that, the list is cut so the player's row
     * is the third one when possible.
     */
    public final void onRankVicinityResult(int result, NamedValue[] entries, int firstRank) {
        if (ScoreClient.cancelled) {
            return;
        }
        if (result == 0) {
            rankCount = Math.min(entries.length, ScreenLayout.rankRows);
            rankNames = new String[rankCount];
            rankScores = new int[rankCount];
            rankOffset = firstRank;
            int start = 0;
            // with five rows, center the list around the current player
            if (ScreenLayout.rankRows == 5 && ScreenLayout.rankRows < entries.length) {
                for (int i = 0; i < entries.length; i++) {
                    if (entries[i].name.toUpperCase().equals(players[1].username.toUpperCase())) {
                        start = i;
                        break;
                    }
                }
                // Ten entries with the player at index 6 and firstRank 20 give start 4 and
                // rankOffset 24, so the rows show entries 4 to 8 numbered 25 to 29 with the player
                // in the middle. A player at index 2 or earlier, or not found, leaves start at 0.
                if (start - 2 > 0) {
                    start -= 2;
                    rankOffset += start;
                } else {
                    start = 0;
                }
            }
            // Fewer than rankCount entries after start leave the last names null: with six entries
            // and the player at index 5, rows 0 to 2 hold entries 3 to 5 and rows 3 and 4 stay
            // empty.
            for (int i = 0; i < rankCount && i + start < entries.length; i++) {
                rankNames[i] = entries[i + start].name;
                rankScores[i] = entries[i + start].value;
            }
            openMenu(34, 0);
            return;
        }
        if (result == -8) {
            openMenu(43, 0);
            return;
        }
        openMenu(55, 0);
    }

    // returns to the menu the pending request was started from
    public final void continueAfterRequest() {
        // Uploads return to the level list, top-list queries to menu 4, and rank-vicinity queries
        // to the level list after an upload (origin 22) or to menu 4 entry 1 otherwise.
        if (pendingAction != 50 && pendingAction != 51) {
            if (pendingAction == 52) {
                openMenu(22, slot);
            } else if (pendingAction == 53) {
                openMenu(4, 0);
            } else if (pendingAction == 54) {
                if (origin == 22) {
                    openMenu(22, slot);
                } else {
                    openMenu(4, 1);
                }
            }
            return;
        }
        // Registration and login return to the level list when they started from a result dialog
        // (origin 36), and otherwise to the origin menu at entry 0.
        if (origin == 36) {
            openMenu(22, slot);
            return;
        }
        openMenu(origin, 0);
    }

    // uploads the first result not yet sent to the server
    public final void saveNextSlot() {
        // Scans levels 0 to 15 for the first result whose resultSent is false and uploads it;
        // onSaveResult calls this again after each success while origin is 3, so unsent results
        // are uploaded one by one until menu 0 opens when none remain.
        slot = 0;
        while (slot < 16) {
            if (!players[1].resultSent[slot]) {
                openMenu(52, 0);
                getScoreClient().saveRank(players[1].userId, players[1].bestResults[slot], slot);
                return;
            }
            if (slot == 15) {
                openMenu(0, 0);
            }
            slot++;
        }
    }

    /**
     * Cancels any running request; resetting stays true for the duration, so releaseScoreClient
     * keeps the client while cancel runs.
     */
    private void disconnect() {
        resetting = true;
        if (scoreClient != null) {
            scoreClient.cancel();
        }
        resetting = false;
    }

    /**
     * Drops the client to free memory when preloading is off and disconnect is not running;
     * getScoreClient builds a fresh one for the next request.
     */
    public final void releaseScoreClient() {
        if (ScreenLayout.usePreload <= 0 && !resetting && scoreClient != null) {
            scoreClient = null;
            System.gc();
        }
    }
}
