package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Account data plus a saved map snapshot, held in fixed-size arrays: 16 inventory slots, 8 quest
 * flags and an 8x5x5 tile grid. Every copy and stream loop below hard-codes these sizes.
 */
public final class PlayerState {
    public String username;
    public String password;
    public int level;
    public int strength;
    public int agility;
    public int intellect;
    public int stamina;
    public int luck;
    public int charm;
    public int gold;
    public int experience;
    public boolean active;
    public int[] inventory;
    public boolean[] inventoryFlags;
    public boolean[] questDone;
    public boolean hasMapData;
    public int mapRow;
    public int mapCol;
    public int mapLayer;
    public int mapSeed;
    public int mapFlags;
    public int mapCount;
    public byte[][][] tiles;

    public PlayerState() {
        username = "Guest";
        password = "pass";
        strength = 0;
        agility = 0;
        intellect = 0;
        stamina = 0;
        luck = 0;
        charm = 0;
        gold = 0;
        experience = 0;
        active = true;
        inventory = new int[16];
        inventoryFlags = new boolean[16];
        questDone = new boolean[8];
        hasMapData = false;
        mapRow = 0;
        mapCol = 0;
        mapLayer = 0;
        mapSeed = 0;
        mapFlags = 0;
        mapCount = 0;
        tiles = null;
        // Inventory slots start at 0 with their flag set, and every quest starts unfinished.
        for (int i = 0; i < 16; i++) {
            inventory[i] = 0;
            inventoryFlags[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            questDone[i] = false;
        }
    }

    /**
     * Resets a reused object for a new account. The arrays are refilled in place rather than
     * reallocated, and any tile grid is dropped.
     */
    public final void init(String name, String pass, int level) {
        username = name;
        password = pass;
        this.level = level;
        strength = 0;
        agility = 0;
        intellect = 0;
        stamina = 0;
        luck = 0;
        charm = 0;
        gold = 0;
        experience = 0;
        active = true;
        hasMapData = false;
        mapRow = 0;
        mapCol = 0;
        mapSeed = 0;
        mapLayer = 0;
        mapFlags = 0;
        mapCount = 0;
        int i;
        for (i = 0; i < 16; i++) {
            inventory[i] = 0;
            inventoryFlags[i] = true;
        }

        for (i = 0; i < 8; i++) {
            questDone[i] = false;
        }

        tiles = null;
    }

    public final void copyFrom(PlayerState other) {
        username = other.username;
        password = other.password;
        level = other.level;
        strength = other.strength;
        agility = other.agility;
        intellect = other.intellect;
        stamina = other.stamina;
        luck = other.luck;
        charm = other.charm;
        gold = other.gold;
        experience = other.experience;
        active = other.active;
        copyMapFrom(other);
    }

    /**
     * Tiles are copied only when other has some; otherwise this object's grid is left as it was.
     * Values go into this object's own arrays, so the two states share no array afterwards.
     */
    public final void copyMapFrom(PlayerState other) {
        hasMapData = other.hasMapData;
        mapRow = other.mapRow;
        mapCol = other.mapCol;
        mapLayer = other.mapLayer;
        mapSeed = other.mapSeed;
        mapFlags = other.mapFlags;
        mapCount = other.mapCount;
        System.arraycopy(other.inventory, 0, inventory, 0, 16);
        System.arraycopy(other.inventoryFlags, 0, inventoryFlags, 0, 16);
        System.arraycopy(other.questDone, 0, questDone, 0, 8);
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
     * Both fields must match exactly, case included, and username and password must be non-null.
     */
    public final boolean matches(String name, String pass) {
        if (username.equals(name) && password.equals(pass)) {
            return true;
        }
        return false;
    }

    /**
     * Field order must mirror save exactly. A read error is printed and swallowed, so fields read
     * so far keep their new values and the rest stay unchanged.
     */
    public final void load(DataInputStream in) {
        try {
            username = in.readUTF();
            password = in.readUTF();
            level = in.readInt();
            strength = in.readInt();
            agility = in.readInt();
            intellect = in.readInt();
            stamina = in.readInt();
            luck = in.readInt();
            charm = in.readInt();
            gold = in.readInt();
            experience = in.readInt();
            active = in.readBoolean();
            int i;
            for (i = 0; i < 16; i++) {
                inventory[i] = in.readInt();
                inventoryFlags[i] = in.readBoolean();
            }

            for (i = 0; i < 8; i++) {
                questDone[i] = in.readBoolean();
            }

            hasMapData = in.readBoolean();
            // The map block follows only when the flag is true, matching save.
            if (hasMapData) {
                mapRow = in.readInt();
                mapCol = in.readInt();
                mapLayer = in.readInt();
                mapSeed = in.readInt();
                mapFlags = in.readInt();
                mapCount = in.readInt();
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
     * 36 of ints, 1 for active, 16 x (4+1) = 80 of inventory, 8 of quests and 1 flag byte. A map
     * block adds 6 x 4 + 200 tile bytes = 224.
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeInt(level);
            out.writeInt(strength);
            out.writeInt(agility);
            out.writeInt(intellect);
            out.writeInt(stamina);
            out.writeInt(luck);
            out.writeInt(charm);
            out.writeInt(gold);
            out.writeInt(experience);
            out.writeBoolean(active);
            int i;
            for (i = 0; i < 16; i++) {
                out.writeInt(inventory[i]);
                out.writeBoolean(inventoryFlags[i]);
            }

            for (i = 0; i < 8; i++) {
                out.writeBoolean(questDone[i]);
            }

            out.writeBoolean(hasMapData);
            // hasMapData may be true only once tiles is set, because the 200 tile bytes are
            // written whenever it is.
            if (hasMapData) {
                out.writeInt(mapRow);
                out.writeInt(mapCol);
                out.writeInt(mapLayer);
                out.writeInt(mapSeed);
                out.writeInt(mapFlags);
                out.writeInt(mapCount);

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
     * source must be at least 8x5x5. Values are copied, so later changes to source do not reach
     * this state.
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
     * tiles must already be set and target must be at least 8x5x5. target's existing arrays are
     * filled in place.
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
