/*
 * Holds one player's login, statistics, per-level results and optional saved game, and moves them
 * between objects and data streams. load and save use the same field order, with the saved-game
 * block present only when hasMapData is set, so the two must be changed together. The result and
 * unlock arrays are allocated once in the constructor and reused by init and the copy methods,
 * while the tile grid is created on first need.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Account data plus a saved game, held in fixed-size arrays: a best result and its sent flag for
 * each of the 16 levels, unlock flags for levels 8 to 15 and an 8x5x5 tile grid. Every copy and
 * stream loop below hard-codes these sizes.
 */
public final class PlayerState {
    public String username;
    public String password;
    public int userId;
    public int gamesPlayed;
    public int gamesWon;
    public int averageTimeLeft;
    public int bestTimeLeft;
    public int luck;
    public int lastPlayedDay;
    public int lastPlayedMonth;
    public int lastPlayedYear;
    public boolean showTutorial;
    public int[] bestResults;
    public boolean[] resultSent;
    public boolean[] levelUnlocked;
    public boolean hasMapData;
    public int savedLevel;
    public int savedGameMode;
    public int savedTimeLeft;
    public int savedTileCount;
    public int savedCursorX;
    public int savedCursorY;
    public byte[][][] tiles;

    /**
     * userId keeps its Java default of 0; tiles stays null until setTiles, load or copyMapFrom
     * supplies a grid.
     */
    public PlayerState() {
        username = "Guest";
        password = "pass";
        gamesPlayed = 0;
        gamesWon = 0;
        averageTimeLeft = 0;
        bestTimeLeft = 0;
        luck = 0;
        lastPlayedDay = 0;
        lastPlayedMonth = 0;
        lastPlayedYear = 0;
        showTutorial = true;
        bestResults = new int[16];
        resultSent = new boolean[16];
        levelUnlocked = new boolean[8];
        hasMapData = false;
        savedLevel = 0;
        savedGameMode = 0;
        savedTimeLeft = 0;
        savedTileCount = 0;
        savedCursorX = 0;
        savedCursorY = 0;
        tiles = null;
        // Best results start at 0 marked as sent, and levels 8 to 15 start locked.
        for (int i = 0; i < 16; i++) {
            bestResults[i] = 0;
            resultSent[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            levelUnlocked[i] = false;
        }
    }

    /**
     * Resets the object in place for a new account: the arrays keep their identity and are
     * cleared, while tiles goes back to null, so any saved game is discarded.
     */
    public final void init(String name, String pass, int userId) {
        username = name;
        password = pass;
        this.userId = userId;
        gamesPlayed = 0;
        gamesWon = 0;
        averageTimeLeft = 0;
        bestTimeLeft = 0;
        luck = 0;
        lastPlayedDay = 0;
        lastPlayedMonth = 0;
        lastPlayedYear = 0;
        showTutorial = true;
        hasMapData = false;
        savedLevel = 0;
        savedGameMode = 0;
        savedTileCount = 0;
        savedTimeLeft = 0;
        savedCursorX = 0;
        savedCursorY = 0;
        int i;
        for (i = 0; i < 16; i++) {
            bestResults[i] = 0;
            resultSent[i] = true;
        }

        for (i = 0; i < 8; i++) {
            levelUnlocked[i] = false;
        }

        tiles = null;
    }

    /**
     * Copies every field; the strings are shared by reference, and the arrays go through
     * copyMapFrom so this object keeps its own arrays.
     */
    public final void copyFrom(PlayerState other) {
        username = other.username;
        password = other.password;
        userId = other.userId;
        gamesPlayed = other.gamesPlayed;
        gamesWon = other.gamesWon;
        averageTimeLeft = other.averageTimeLeft;
        bestTimeLeft = other.bestTimeLeft;
        luck = other.luck;
        lastPlayedDay = other.lastPlayedDay;
        lastPlayedMonth = other.lastPlayedMonth;
        lastPlayedYear = other.lastPlayedYear;
        showTutorial = other.showTutorial;
        copyMapFrom(other);
    }

    /**
     * Also copies the best results, sent flags and unlock flags, not only the saved game. The grid
     * is copied element by element into this object's own 8x5x5 array; when other has no grid,
     * this object's grid is left as it was.
     */
    public final void copyMapFrom(PlayerState other) {
        hasMapData = other.hasMapData;
        savedLevel = other.savedLevel;
        savedGameMode = other.savedGameMode;
        savedTimeLeft = other.savedTimeLeft;
        savedTileCount = other.savedTileCount;
        savedCursorX = other.savedCursorX;
        savedCursorY = other.savedCursorY;
        System.arraycopy(other.bestResults, 0, bestResults, 0, 16);
        System.arraycopy(other.resultSent, 0, resultSent, 0, 16);
        System.arraycopy(other.levelUnlocked, 0, levelUnlocked, 0, 8);
        if (other.tiles != null) {
            if (tiles == null) {
                tiles = new byte[8][5][5];
            }

            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < 5; k++) {
                        tiles[i][j][k] = other.tiles[i][j][k];
                    }
                }
            }
        }

    }

    /**
     * Case-sensitive comparison of both values; username and password must be non-null, because
     * equals is called on them.
     */
    public final boolean matches(String name, String pass) {
        if (username.equals(name) && password.equals(pass)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the layout that save writes. Any exception, including end of stream, is printed and
     * swallowed, so fields read before the failure keep their new values and the rest keep their
     * old ones, and the caller gets no sign of it.
     */
    public final void load(DataInputStream in) {
        try {
            username = in.readUTF();
            password = in.readUTF();
            userId = in.readInt();
            gamesPlayed = in.readInt();
            gamesWon = in.readInt();
            averageTimeLeft = in.readInt();
            bestTimeLeft = in.readInt();
            luck = in.readInt();
            lastPlayedDay = in.readInt();
            lastPlayedMonth = in.readInt();
            lastPlayedYear = in.readInt();
            showTutorial = in.readBoolean();
            int i;
            for (i = 0; i < 16; i++) {
                bestResults[i] = in.readInt();
                resultSent[i] = in.readBoolean();
            }

            for (i = 0; i < 8; i++) {
                levelUnlocked[i] = in.readBoolean();
            }

            hasMapData = in.readBoolean();
            // The saved game follows only when the flag is true, matching save.
            if (hasMapData) {
                savedLevel = in.readInt();
                savedGameMode = in.readInt();
                savedTimeLeft = in.readInt();
                savedTileCount = in.readInt();
                savedCursorX = in.readInt();
                savedCursorY = in.readInt();
                // An existing grid is reused, so loading allocates only when no game was held
                // before.
                if (tiles == null) {
                    tiles = new byte[8][5][5];
                }

                for (i = 0; i < 8; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < 5; k++) {
                            tiles[i][j][k] = in.readByte();
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(" load player data " + e);
        }

    }

    /**
     * Record size is two writeUTF strings (each a 2-byte length plus its bytes), then 126 bytes:
     * 36 of ints, 1 for showTutorial, 16 x (4+1) = 80 of best results, 8 of unlock flags and 1 flag
     * byte. A saved game adds 6 x 4 + 200 tile bytes = 224.
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeInt(userId);
            out.writeInt(gamesPlayed);
            out.writeInt(gamesWon);
            out.writeInt(averageTimeLeft);
            out.writeInt(bestTimeLeft);
            out.writeInt(luck);
            out.writeInt(lastPlayedDay);
            out.writeInt(lastPlayedMonth);
            out.writeInt(lastPlayedYear);
            out.writeBoolean(showTutorial);
            int i;
            // Each best result is directly followed by its sent flag, interleaved rather than
            // written as two blocks, and load reads them back in the same pairs.
            for (i = 0; i < 16; i++) {
                out.writeInt(bestResults[i]);
                out.writeBoolean(resultSent[i]);
            }

            for (i = 0; i < 8; i++) {
                out.writeBoolean(levelUnlocked[i]);
            }

            out.writeBoolean(hasMapData);
            // A true hasMapData needs a non-null tiles grid; with a null grid the loop throws, the
            // exception is only printed, and the stream ends after the six ints.
            if (hasMapData) {
                out.writeInt(savedLevel);
                out.writeInt(savedGameMode);
                out.writeInt(savedTimeLeft);
                out.writeInt(savedTileCount);
                out.writeInt(savedCursorX);
                out.writeInt(savedCursorY);

                for (i = 0; i < 8; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < 5; k++) {
                            out.writeByte(tiles[i][j][k]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(" save player data " + e);
        }

    }

    /**
     * Copies source into this object's own grid, allocating it on first use; source must be at
     * least 8x5x5, and later changes to source do not reach tiles.
     */
    public final void setTiles(byte[][][] source) {
        if (tiles == null) {
            tiles = new byte[8][5][5];
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 5; j++) {
                for (int k = 0; k < 5; k++) {
                    tiles[i][j][k] = source[i][j][k];
                }
            }
        }

    }

    /**
     * The reverse of setTiles: tiles must be non-null and target at least 8x5x5, and target's
     * existing arrays are filled rather than replaced.
     */
    public final void copyTilesTo(byte[][][] target) {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 5; j++) {
                for (int k = 0; k < 5; k++) {
                    target[i][j][k] = tiles[i][j][k];
                }
            }
        }

    }
}
