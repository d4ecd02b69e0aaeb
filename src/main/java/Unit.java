/*
 * Holds one map or battle character as shared int arrays and fields, plus static item,
 * animation-timing and step-size tables. Movement runs through updateState (the controlled unit,
 * wandering townsfolk, auto-walk to a tile) or updateBehavior (roaming enemies that chase the
 * controlled actor). Both pick a target with walkDirection, steerToward or the
 * searchPath/buildPath grid search, then move with stepTowardTarget, which keeps the unit's marker
 * in TileMap.objectTiles current so isBlocked can keep units apart. Battle code uses
 * initAttributes, adjustAttribute, the equipment getters and the status-effect records, and draw
 * renders the unit by action code. spawn must run before movement, since it sizes state, places
 * the marker and creates the path lists.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * TileMap.objectTiles cells use one encoding throughout: -1 is a free tile, -id-2 is a unit whose
 * marker id came from state[5] at spawn, -128 is left behind by types 8 and 26, and other values
 * of -32 or below are read by spawn as an index into GameCanvas.roamingEnemies.
 */
public final class Unit 
{
    //=====================================================================
    // 静的定義
    //=====================================================================
    public static Random random = new Random();
    
    /**
     * Counts how many times draw has shown the floating number; draw stops at 10 and raises the
     * text 2 pixels per count, and adjustAttribute resets it whenever amount is nonzero.
     */
    public int floatTextCount;

    /**
     * Filled once from GameCanvas in the static block, so GameCanvas must have its size set before
     * Unit is first loaded.
     */
    public static final int screenWidth;
    public static final int screenHeight;

    /**
     * One row per item id in itemStats order: name, description and price text; the price text
     * repeats itemStats[id][2].
     */
    public static final String[][] itemInfo;

    public static byte[] itemCounts;
    // =========================================================
    // 装備品・道具の定義
    // 先頭は種類(1:武, 2:防, 3:靴, 4:道具)、3番目は価格
    public static final short[][] itemStats = {
        // --- 道具 (ID 0-6) ---
        {4, 0, 100, 5},   // 00 日之晶
        {4, 0, 100, 6},   // 01 玉米
        {4, 0, 150, 6},   // 02 咖喱飯
        {4, 1, 500, 2},   // 03 迈尔各米
        {4, 1, 600, 2},   // 04 哈拉帕泉
        {4, 1, 800, 4},   // 05 雅利安晶
        {4, 2, 2000, 6},  // 06 正念之心

        // --- 武器 (ID 7-14) ---
        {1, 0, 400, 2},
        {1, 0, 600, 10},
        {1, 0, 1000, 1},
        {1, 1, 1800, 6},
        {1, 1, 2300, 6},
        {1, 1, 2900, 12},
        {1, 1, 3600, 12},
        {1, 2, 10000, 2},

        // --- 防具 (ID 15-22) ---
        {2, 0, 600, 2},
        {2, 0, 800, 10},
        {2, 0, 1500, 8},
        {2, 1, 2300, 6},
        {2, 1, 2800, 6},
        {2, 1, 3000, 12},
        {2, 1, 3200, 12},
        {2, 2, 10000, 4},

        // --- 靴 (ID 23-29) ---
        {3, 0, 500, 2},
        {3, 0, 900, 10},
        {3, 0, 1200, 8},
        {3, 1, 2000, 6},
        {3, 1, 2300, 6},
        {3, 1, 2800, 12},
        {3, 2, 10000, 4}
    };

    // =========================================================
    // 装備品・道具の効果値
    // [属性番号, 0, 値] の組の並び
    // =========================================================
    public static final short[][] itemEffects = {
        {}, // 00 日之晶
        {0, 0, 40, 2, 0, 10},   // 01 玉米: HP+40, QI+10
        {2, 0, 10, 13, 0, 10},  // 02 咖喱飯: QI+10, Spirit+10
        {0, 0, 80, 13, 0, 30},  // 03 迈尔各米: HP+80, Spirit+30
        {0, 0, 150, 2, 0, 30},  // 04 哈拉帕泉: HP+150, QI+30
        {2, 0, 50, 13, 0, 50},  // 05 雅利安晶: QI+50, Spirit+50
        {0, 0, 260, 2, 0, 100, 13, 0, 100}, // 06 正念之心: HP+260, QI+100, Spirit+100

        // --- 装備可能アイテム ---
        {4, 0, 10},{4, 0, 12},{4, 0, 15},{4, 0, 20},{4, 0, 23},{4, 0, 25},{4, 0, 28},{4, 0, 43},
        {5, 0, 8},{5, 0, 11},{5, 0, 14},{5, 0, 21},{5, 0, 24},{5, 0, 25},{5, 0, 27},{5, 0, 41},
        {6, 0, 10},{6, 0, 13},{6, 0, 16},{6, 0, 22},{6, 0, 26},{6, 0, 29},{6, 0, 45}
    };

    static {
        itemInfo = new String[][]{
            {"00日之晶", "太阳之河的灵气被比古族吸取所生成的一种特殊的晶石。", "100金"},
            {"01玉米", "部落里种植的食物，为大家所钟爱的主食。血+40，灵+10", "100金"},
            {"02咖喱饭", "艾伦姐姐的拿手杰作，部落里面的人都喜欢吃。气+10，灵+10", "150金"},
            {"03迈尔各米", "遥远的大陆上的一种神奇之米，食用之后能使人精力旺盛。血+80，气+30", "500金"},
            {"04哈拉帕泉", "哈拉帕文明时候，人们用于驱散疲惫所使用的一种魔力之泉。血+150，灵+30", "600金"},
            {"05雅利安晶", "雅利安人侵略其他部落时候赔给他们战士的一种可以恢复士气的一种晶石。气+50，灵+50", "800金"},
            {"06正念之心", "八正道之一，专心于信仰的体验，达到超出自我的境界，能恢复所有体力。血+260，气+100，灵+100", "2000金"},
            {"07铁剑", "旅行者喜爱的轻便的佩剑。攻击+10", "400金"},
            {"08厚刃剑", "具备锐利剑刃的长剑。攻击+12", "600金"},
            {"09首陀罗剑", "一个古老部落反抗雅利安人时候所使用的剑。攻击+15", "1000金"},
            {"10华丽大剑", "普通贵族们使用的华丽的剑。攻击+20", "1800金"},
            {"11巨铁之剑", "用大量精铁矿石打造的破坏力超群的剑。攻击+23", "2300金"},
            {"12吠舍之剑", "存在于远古时代的部落里的年轻战士所使用的剑。攻击+25", "2900金"},
            {"13正业之剑", "八正道之一，为惩罚贪婪和污秽的心，神用纯净和平和幻化成的利剑。攻击+28", "3600金"},
            {"14达耶刃", "专门破坏祭祀的恶魔达耶多所使用的武器。攻击+43", "10000金"},
            {"15部落衣", "部落里人们常穿的基本服装。防御+8", "600金"},
            {"16守护服", "适合部落守护者的结实服装，有不错的防御能力。防御+11", "800金"},
            {"17首陀罗之铠", "一个古老部落反抗雅利安人时候所身披的轻甲。防御+14", "1500金"},
            {"18迅捷轻甲", "利用高级轻铁制作的护甲，特点是轻便迅捷。防御+21", "2300金"},
            {"19重型铠甲", "帝国精锐步兵队所配备的防御装备。防御+24", "2800金"},
            {"20吠舍之御", "存在于远古时代的部落里的年轻战士所穿着的护身盔甲。防御+25", "3000金"},
            {"21正语之铠", "八正道之一，神所提倡的真语之心所化成的铠甲。防御+27", "3200金"},
            {"22刹帝利", "拥有神喻封地的贵族在神的指引下，用天上的神石锻造出来的盔甲。防御+41", "10000金"},
            {"23部落靴", "部落里村民都喜欢穿的鞋子，轻巧方便。速度+10", "500金"},
            {"24狼皮靴", "太阳森林里凶恶之狼所制成的靴子。速度+13", "900金"},
            {"25首陀罗靴", "一个古老部落里为战士增加战场上的灵活性所特别制作的靴子。速度+16", "1200金"},
            {"26迅敏之靴", "自由翱翔在迈尔各大陆上的盗贼所钟爱的靴子。速度+22", "2000金"},
            {"27闪灵靴", "被称为闪动之灵的翼族人所穿的靴子。速度+26", "2300金"},
            {"28吠舍之速", "远古时代一些部落里的年轻战士所穿着用特殊材料制成的靴子。速度+29", "2800金"},
            {"29刹帝风", "拥有神喻封地的贵族在神的指引下，凝结风的速度所形成的足饰。速度+45", "10000金"}
        };

        // These are copied once when the class is initialised; later changes to GameCanvas sizes
        // are not seen here.
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
    }

    // =========================================================================
    // 変数定義
    // =========================================================================
    public int weaponId;
    /**
     * Equipment slots hold an itemStats id, or -1 for an empty slot; spawn clears them for types
     * below 3 and equip fills them by item category.
     */
    public int shoesId;
    public int armorId;

    /**
     * Sprite nodes for the grid search; spawn creates them and each search clears all three first.
     * pathList ends up ordered goal first, start last.
     */
    public Vector openList, closedList, pathList;

    /**
     * frame indexes the current animation and frameTick counts ticks toward the next frame. In
     * updateState action 2, loopMode 0 holds the last frame, 1 wraps to 0, and 2 pins the frame to
     * state[5]. The anchor is set by setAnchor and read in draw action 7.
     */
    public int anchorX, anchorY, frame, frameTick, loopMode;

    /**
     * Ticks per frame for idle action 6 when state[0] is below 12, indexed directly by type.
     */
    public static int[] heroIdleTicks = { 2, 6, 8 };

    public static byte[][] healthBarRects = {
        {-11, -38, 20, 4}, {-12, -38, 18, 4}, {-8, -28, 15, 4}, {-13, -40, 26, 4}, {-13, -58, 26, 4},
        {-13, -40, 26, 4}, {-13, -50, 26, 4}, {-13, -28, 26, 4}, {-13, -42, 26, 4}, {-13, -40, 26, 4},
        {-13, -40, 26, 4}, {-13, -40, 26, 4}, {-13, -48, 26, 4}
    };
    
    public static byte[][][] heroHitFrames = {
   
            {
            	{3},
            	{3,4,8,4,6},
            	{3,5,8}

            }
	};    
    public static byte[][][] enemyHitFrames = {
            {{ 2 }},{{ 2 }},{{ 2 }},{{ 2 }},{{ 2 }, { 3 }},{{ 2 }, { 2 }},
            {{ 2 }},{{ 2 }},{{ 2 }},{{ 2 }, { 2 }},{{ 2 }, { 2 }},
            {{ 2 }, { 2 }},{{ 2 }, { 2 }}
    };
    /**
     * Same role as heroIdleTicks for types 12 and up, indexed by state[0] - 12.
     */
    public static int[] enemyIdleTicks = { 4, 8, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5 };

    /**
     * Slots: 0 type, 1 action code, 2 and 3 pixel centre x and y, 4 facing or animation index (0
     * up, 1 right, 2 down, 3 left for most types), 5 and 6 a per-action value (ticks per frame in
     * action 2, goal column and row in action 3), 7 the marker id kept for relocate.
     */
    public int[] state;
    /**
     * Index 0/1 current and max HP, 2/3 current and max qi, 4/5/6 base attack, defence and speed,
     * 13/17 current and max spirit for heroes. levelUpIfReady compares 9 against 10, matching the
     * item effect ids 0, 2, 4, 5, 6 and 13.
     */
    public int[] attributes;

    /**
     * Three records of {effect id, age counter}; statusEffectIndex is the next slot written,
     * wrapping 2 back to 0.
     */
    public int[][] statusEffects;
    /**
     * floatValue does two jobs: the number draw floats above the unit (-100000 means none, -100001
     * shows the dodge text), and a 0..8 counter in the wander logic that keeps randomChoice for
     * nine updates before rolling again.
     */
    public int statusEffectIndex, floatValue, randomChoice;
    public boolean active = false;

    /**
     * previousState is saved by every setState so updateState's step action can return to the
     * action that started it; targetX and targetY are the pixel goal of the current step.
     */
    public int previousState, targetX, targetY;

    /**
     * Pixels per step, indexed by the type passed to spawn; a zero entry makes walkDirection try
     * no step at all.
     */
    public static final byte[] stepSizes = {
            4, 4, 3, 2, 2, 2, 4, 0, 0, 0, 0, 0, 3, 3, 2, 2, 2, 3, 0, 0, 4, 4, 0, 0
    };

    /**
     * Used only until spawn replaces it from stepSizes.
     */
    public int moveStep = 5;
    /**
     * Scratch values for the grid search; foundIndex is written by findNode on a hit and read
     * right after it by searchPath.
     */
    public int startRow, startCol, neighborRow, neighborCol, foundIndex;
    public int goalRow, goalCol;

    // =========================================================================
    // 初期化・状態設定
    // =========================================================================

    public final void spawn(int[] params, int spawnMode) 
    {
        // state is one slot longer than params, and state[7] is written below, so params needs at
        // least seven entries.
        state = new int[params.length + 1];
        for (int i = 0; i < params.length; i++) state[i] = params[i];
        // Types below 3 are heroes; they start with all three equipment slots empty.
        if (state[0] < 3) shoesId = armorId = weaponId = -1;
        frame = 0;
        // Keeps the marker id so relocate can still find and clear this unit's tile marker after
        // state[5] is reused.
        state[7] = state[5];
        // Tile coordinates use fixed 16-pixel tiles here, whatever block size later calls pass.
        int col = state[2] / 16, row = state[3] / 16;
        // A params[1] of 224 or more spawns the unit inactive and leaves the tile grid untouched.
        if (params[1] < 224) {
            active = true;
            if (spawnMode == 0) {
                // Tiles above -32 (free or another unit) or exactly -128 are handled in place. Any
                // other value names a roaming enemy at index -tile-32, for example -33 gives index
                // 1; that enemy is sent to action 15 and its tile is taken over below.
                if (TileMap.objectTiles[row][col] > -32 || TileMap.objectTiles[row][col] == -128) {
                    // If another unit's marker is here, the 3x3 neighbourhood is scanned row by
                    // row from the top-left for a -1 tile, and the unit is moved to its centre
                    // (col*16+8). The inner break ends one row; the found flag stops the outer
                    // loop. If no free tile exists, the unit stays and its marker overwrites the
                    // other one.
                    if (TileMap.objectTiles[row][col] < -1 && TileMap.objectTiles[row][col] != -state[5] - 2 && TileMap.objectTiles[row][col] != -128) {
                        // 占有済みなら周囲の空きマスへずらす
                        boolean found = false;
                        for (int i = -1; i < 2 && !found; i++)
                            for (int j = -1; j < 2; j++) {
                                if (TileMap.objectTiles[i + row][j + col] == -1) {
                                    row = i + row; col = j + col;
                                    state[2] = (col << 4) + 8; state[3] = (row << 4) + 8;
                                    found = true; break;
                                }
                            }
                    }
                } else {
                    ((Unit) GameCanvas.roamingEnemies.elementAt(-TileMap.objectTiles[row][col] - 30 - 2)).setState(15, -1);
                }
                // Marks the final tile, for example state[5] = 3 writes -5.
                TileMap.objectTiles[row][col] = (byte) (-state[5] - 2);
            }
            // Spawn codes 208 to 211 replace the type; state[1] held the code until now and is
            // then reset to action 0.
            if (params[1] == 208) state[0] = 37;
            else if (params[1] == 209) state[0] = 36;
            else if (params[1] == 210) state[0] = 33;
            else if (params[1] == 211) state[0] = 38;
            state[1] = 0;
        } else {
            active = false;
        }
        // Step size comes from the original params[0], so a type replaced above keeps its
        // spawn-time step size.
        moveStep = stepSizes[params[0]];
        openList = new Vector(); closedList = new Vector(); pathList = new Vector();
    }

    public final void initTypeState(int type, int action) {
        // Only type and action are set; the position slots do not exist in this three-slot array.
        state = new int[3];
        state[0] = type;
        state[1] = action;
    }

    public final void relocate(int[] data) {
        // Clears the old tile only if it still holds this unit's marker and lies inside the grid,
        // so another unit's marker is left alone.
        int gridX = state[2] / 16, gridY = state[3] / 16;
        if (gridY < TileMap.objectTiles.length && gridX < TileMap.objectTiles[0].length && TileMap.objectTiles[gridY][gridX] == -state[7] - 2)
            TileMap.objectTiles[gridY][gridX] = -1;
        // A tile x of 255 keeps the current position; otherwise the unit is placed at the tile
        // centre, e.g. tile (3, 5) gives pixels (56, 88).
        if (data[0] != 255) {
            state[2] = (data[0] << 4) + 8;
            state[3] = (data[1] << 4) + 8;
        }
        // data[2] becomes the facing, and a facing of 255 hides the unit: it goes inactive and
        // writes no marker. The new marker comes from data[4], not from state[7].
        state[4] = data[2]; state[1] = 0;
        gridX = state[2] / 16; gridY = state[3] / 16;
        if (state[4] != 255) {
            active = true;
            TileMap.objectTiles[gridY][gridX] = (byte) (-data[4] - 2);
        } else {
            active = false;
        }
        frame = 0;
    }

    public final void initAttributes(int level, int levelUpMode) {
        int baseStat;
        if (state[0] < 3) {
            if (attributes == null) attributes = new int[18];
            // Hero growth at level 10: 100/5 + 10 + 7 = 37, so baseStat = 18 + 5 = 23, spirit = 14
            // and qi = 5.
            int growth = level * level / 5 + level + 7;
            baseStat = growth * 50 / 100 + 5;
            int spirit = growth * 40 / 100; 
            int qi = growth * 15 / 100; 
            
            // Level 10 hero: HP 74, qi 20, attack 23, defence 11, speed 8.
            attributes[0] = attributes[1] = baseStat * 3 + 5; 
            attributes[2] = attributes[3] = qi * 4; 
            attributes[4] = baseStat; attributes[5] = baseStat >>> 1; 
            attributes[6] = (qi << 1) - 2; attributes[7] = level; 
            attributes[8] = 8 + level / 5; attributes[9] = 0; 
            // Index 9 is reset to 0 and index 10 becomes 15 * (level-9)^2, e.g. 15 at level 10;
            // levelUpIfReady fires once 9 reaches 10. Indices 14 to 16 are set only when
            // levelUpMode is 0.
            attributes[11] = level - 9; attributes[10] = 15 * attributes[11] * attributes[11]; 
            attributes[12] = 0; attributes[13] = attributes[17] = qi * 3 + spirit; 
            if (levelUpMode == 0) {
                attributes[15] = 1;
                attributes[14] = 0; attributes[16] = 0;
            }
        } else {
            // Enemies always get a fresh array, while heroes reuse theirs so that indices 14 to 16
            // survive a level-up.
            attributes = new int[15];
            // Level 10 enemy: growth 25 + 5 + 5 = 35, baseStat 14, qi 3, so HP 42, qi 9, attack
            // 19, defence 7, speed 6 and index 9 = 25 - 5 - 14 = 6.
            int growth = level * level / 4 + level / 2 + 5;
            baseStat = growth * 40 / 100;
            int qi = growth * 10 / 100; 
            
            attributes[0] = attributes[1] = baseStat * 3; 
            attributes[2] = attributes[3] = qi * 3; 
            attributes[4] = baseStat + 5; attributes[5] = baseStat >>> 1; 
            attributes[6] = qi << 1; attributes[7] = 8 + level / 2; 
            attributes[8] = 5 + level / 5; attributes[9] = level * level / 4 - level / 2 - 14; 
            attributes[10] = 80; attributes[11] = level * 10; 
            // Index 12 drops from 80 to 50 at level 15 and to 10 at level 20; index 13 is level/9
            // - 1, clamped to at most 2 (0 at level 10).
            attributes[12] = level < 15 ? 80 : level < 20 ? 50 : 10; attributes[13] = level / 9 - 1; 
            if (attributes[13] > 2) attributes[13] = 2; attributes[14] = 0;
        }
    }

    public final void clearStatusEffects() {
        // Every slot starts at -1; addStatusEffect, decayStatusEffects and rollEnemySkill read
        // this array, and the first two need it created here.
        statusEffects = new int[3][2];
        statusEffectIndex = 0;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 2; j++)
                statusEffects[i][j] = -1;
    }

    public final void addStatusEffect(int effect) {
        int i = 0;
        // The loop has no break, so it always ends with i equal to the array length and the ring
        // write below always runs. A record already holding the effect has its age reset to -1 as
        // well.
        for (i = 0; i < statusEffects.length; i++)
            if (statusEffects[i][0] == effect) statusEffects[i][1] = -1;
        if (i == statusEffects.length) {
            statusEffects[statusEffectIndex][0] = effect;
            statusEffects[statusEffectIndex][1] = -1;
            statusEffectIndex++;
            // Wraps after the third slot, so a fourth effect overwrites the oldest written slot.
            if (statusEffectIndex > 2) statusEffectIndex = 0;
        }
    }

    public final void levelUpIfReady() {
        // This adds 10 to attributes[11] and rebuilds every stat from that value with levelUpMode 1,
        // so the fields set only in levelUpMode 0 (14 to 16) keep their old values.
        if (attributes[9] >= attributes[10]) {
        	 attributes[11] += 10;
        	 initAttributes(attributes[11], 1);
        }
    }
    
    public final boolean adjustAttribute(int attribute, int modifier, int amount) {
        // Starts with the no-number sentinel; on a unit in action -2 the sentinel makes draw show
        // the dodge text instead.
        floatValue = -100000;
        if (state[1] == -2) floatValue = -100001;
        // A zero amount returns false before floatTextCount is reset, so nothing new floats up.
        if (amount == 0) return false;
        
        floatTextCount = 0;
        // 上限チェック
        if (modifier == 1) {
            // Healing an HP, qi or spirit pool that is already full returns false and changes
            // nothing.
            if (attribute == 0 && attributes[0] >= attributes[1]) return false;
            if (attribute == 2 && attributes[2] >= attributes[3]) return false;
            if (attribute == 13 && attributes[13] >= attributes[17]) return false;
            
            // Adds then caps at the pool maximum. The floating number shows the amount, not the
            // real gain: HP 70/74 plus 10 ends at 74 but shows 10.
            attributes[attribute] += amount;
            floatValue = amount;
            if (attribute == 0 && attributes[0] > attributes[1]) attributes[0] = attributes[1];
            if (attribute == 2 && attributes[2] > attributes[3]) attributes[2] = attributes[3];
            if (attribute == 13 && attributes[13] > attributes[17]) attributes[13] = attributes[17];
            
        } else if (modifier == 0) {
            // ダメージ処理
            if (attributes[attribute] <= 0) return false;
            // Damage is refused on a value already at or below 0. Only HP is clamped at 0; other
            // attributes can go negative.
            attributes[attribute] -= amount;
            floatValue = -amount;
            if (attribute == 0 && attributes[attribute] < 0) attributes[attribute] = 0;
            return true;
        }
        // A modifier other than 0 or 1 changes nothing but still returns true.
        return true;
    }

    public final int getAttack(int weapon) {
        int bonus = 0;
        if (weapon != -1) {
            bonus = GameMenuScreen.getItemEffect(weapon, 4);
            // Base attack plus the weapon's effect-4 bonus. Either three-piece set (ids 9, 17, 25
            // or 12, 20, 28) doubles the bonus, e.g. weapon 9 at +15 becomes +30. The weapon comes
            // from the argument, while armour and shoes come from the fields.
            if (weapon == 9 && armorId == 17 && shoesId == 25) bonus *= 2;
            if (weapon == 12 && armorId == 20 && shoesId == 28) bonus *= 2;
        }
        return attributes[4] + bonus;
    }

    public final int getDefense(int armor) {
        int bonus = 0;
        if (armor != -1) {
            bonus = GameMenuScreen.getItemEffect(armor, 5);
            // Only the 9, 17, 25 set doubles defence; the 12, 20, 28 set doubles speed instead, in
            // getSpeed.
            if (weaponId == 9 && armor == 17 && shoesId == 25) bonus *= 2;
        }
        return attributes[5] + bonus;
    }

    public final int getSpeed(int shoes) {
        int bonus = 0;
        if (shoes != -1) {
            bonus = GameMenuScreen.getItemEffect(shoes, 6);
            if (weaponId == 12 && armorId == 20 && shoes == 28) bonus *= 2;
        }
        return attributes[6] + bonus;
    }

    public final void equip(int id) {
        // Category 4 items (consumables) fall through and leave every slot unchanged.
        short category = itemStats[id][0];
        if (category == 1) weaponId = id;
        else if (category == 2) armorId = id;
        else if (category == 3) shoesId = id;
    }

    private void walkDirection(int direction, int blockW, int blockH) {
        // Tries moveStep pixels first, then one pixel less each time, and the first unblocked
        // distance becomes the target. Horizontal probes test 5 pixels further out. With moveStep
        // 4 at x = 100 going left, the probes are 91, 92, 93, 94. If every distance is blocked, no
        // state changes.
        int i = moveStep;
        switch (direction) {
            case 1:
                for (; i > 0; i--) { targetX = state[2] - i; targetY = state[3]; if (!isBlocked(targetX - 5, targetY, blockW, blockH)) { setState(1, -1); return; } }
                break;
            case 2:
                for (; i > 0; i--) { targetX = state[2] + i; targetY = state[3]; if (!isBlocked(targetX + 5, targetY, blockW, blockH)) { setState(1, -1); return; } }
                break;
            case 3:
                for (; i > 0; i--) { targetX = state[2]; targetY = state[3] - i; if (!isBlocked(targetX, targetY, blockW, blockH)) { setState(1, -1); return; } }
                break;
            case 4:
                for (; i > 0; i--) { targetX = state[2]; targetY = state[3] + i; if (!isBlocked(targetX, targetY, blockW, blockH)) { setState(1, -1); break; } }
                break;
        }
    }

    public final int updateState(int key, int blockW, int blockH) {
        // Repeats the switch while a pass changes the action, so a move started in action 0 also
        // takes its step in the same call.
        int running = 1;
        while (running != 0) {
            int prev = state[1];
            switch (state[1]) {
                case 0:
                    // For the controlled unit, a direction key first only turns it; it walks only
                    // if it already faces that way. Key 0 restarts idle.
                    if (GameCanvas.currentUnitIndex == state[0]) {
                        switch (key) {
                            case 0: setState(0, -1); break;
                            case 1: if (state[4] != 3) state[4] = 3; else walkDirection(1, blockW, blockH); break;
                            case 2: if (state[4] != 1) state[4] = 1; else walkDirection(2, blockW, blockH); break;
                            case 3: if (state[4] != 0) state[4] = 0; else walkDirection(3, blockW, blockH); break;
                            case 4: if (state[4] != 2) state[4] = 2; else walkDirection(4, blockW, blockH); break;
                        }
                    } else if (state[0] > 0 && GameCanvas.nextState == 2) {
                        // Other units wander only when GameCanvas.nextState is 2. A roll of 1 to
                        // 32 is kept for nine updates, and only rolls 1 to 4 (left, right, up,
                        // down) walk, and only for types up to 6 or type 20.
                        if (floatValue == 0) { randomChoice = random.nextInt() & 31; randomChoice++; floatValue = 1; } 
                        else { floatValue++; if (floatValue == 9) floatValue = 0; }
                        if ((state[0] <= 6 || state[0] == 20) && randomChoice < 5) {
                            if (randomChoice == 1) state[4] = 3; else if (randomChoice == 2) state[4] = 1;
                            else if (randomChoice == 3) state[4] = 0; else if (randomChoice == 4) state[4] = 2;
                            walkDirection(randomChoice, blockW, blockH);
                        }
                    }
                    // Whenever no step was started, setState(0, -1) resets frame and frameTick.
                    if (state[1] != 1) setState(0, -1);
                    break;
                case 1:
                    frame++;
                    // Walking frames wrap by the length of the animation for this type and facing.
                    if (frame == guangMing.animFrames[state[0]][state[4]].length) frame = 0;
                    stepTowardTarget(targetX, targetY, blockW, blockH);
                    // Returns to the action that started the step (0, or 3 when auto-walking), so
                    // action 3 plans again on the next call; running = 0 ends this call after one
                    // step.
                    key = 0; running = 0; state[1] = previousState;
                    break;
                case 2:
                    frameTick++;
                    // state[5] is ticks per frame here; with loopMode 2 the frame is pinned to
                    // state[5] instead.
                    if (frameTick == state[5]) { frameTick = 0; frame++; }
                    if (frame > guangMing.animFrames[state[0]][state[4]].length - 1) {
                        if (loopMode == 0) frame = guangMing.animFrames[state[0]][state[4]].length - 1;
                        else if (loopMode == 1) frame = 0;
                    }
                    if (loopMode == 2) frame = state[5];
                    break;
                case 3:
                    System.out.println("the auto person:" + state[0]);
                    openList.removeAllElements(); closedList.removeAllElements(); pathList.removeAllElements();
                    // Auto-walk goal is tile column state[5], row state[6]; the start uses the
                    // caller's block size.
                    startRow = state[3] / blockH; startCol = state[2] / blockW; goalCol = state[5]; goalRow = state[6];
                    Sprite start = new Sprite(startRow, startCol, startRow, startCol, 0);
                    openList.addElement(start);
                    // Already on the goal tile: go idle without searching.
                    if (state[2] / blockW == state[5] && state[3] / blockH == state[6]) { setState(0, -1); break; }
                    if (searchPath()) {
                        // pathList runs goal to start, so size-2 is the first tile after the
                        // start; for an adjacent goal that is the goal itself, at index 0.
                        Sprite node = (Sprite) pathList.elementAt(pathList.size() - 2);
                        System.out.println("main:" + startCol); System.out.println("" + startRow); System.out.println("" + node.col); System.out.println("" + node.row);
                        steerToward(startCol, startRow, node.col, node.row); setState(1, -1);
                    }
                    break;
            }
            if (prev == state[1]) running = 0;
        }
        return 0;
    }

    private void steerToward(int currentX, int currentY, int nextX, int nextY) {
        if (currentX != nextX) {
            // Aims one moveStep along the axis that differs; for a single-step path only one axis
            // differs. Types 12 to 17 face 1 when moving left and 0 when moving right, and keep
            // their facing on vertical moves; other types use 3, 1, 0, 2 for left, right, up,
            // down.
            if (currentX > nextX) { targetX = state[2] - moveStep; state[4] = 3; if (state[0] > 11 && state[0] < 18) state[4] = 1; } 
            else { targetX = state[2] + moveStep; state[4] = 1; if (state[0] > 11 && state[0] < 18) state[4] = 0; }
            targetY = state[3];
        } else if (currentY != nextY) {
            if (currentY > nextY) { targetY = state[3] - moveStep; if (state[0] <= 11 || state[0] >= 18) state[4] = 0; } 
            else { targetY = state[3] + moveStep; if (state[0] <= 11 || state[0] >= 18) state[4] = 2; }
            targetX = state[2];
        }
    }

    public final void updateBehavior(int blockW, int blockH) {
        int running = 1;
        while (running != 0) {
            int prev = state[1];
            switch (state[1]) {
                case 0:
                    // Within 50 pixels on both axes of the controlled actor, the enemy plans a
                    // path to that actor's tile. It sets action 1 directly, so previousState,
                    // frame and frameTick are left as they were.
                    if (Math.abs(state[2] - GameCanvas.actors[GameCanvas.currentUnitIndex].state[2]) < 50 && Math.abs(state[3] - GameCanvas.actors[GameCanvas.currentUnitIndex].state[3]) < 50) {
                        openList.removeAllElements(); closedList.removeAllElements(); pathList.removeAllElements();
                        startRow = state[3] / blockH; startCol = state[2] / blockW;
                        goalCol = GameCanvas.actors[GameCanvas.currentUnitIndex].state[2] / blockW; goalRow = GameCanvas.actors[GameCanvas.currentUnitIndex].state[3] / blockH;
                        Sprite start = new Sprite(startRow, startCol, startRow, startCol, 0);
                        openList.addElement(start);
                        if (searchPath()) {
                            Sprite node = (Sprite) pathList.elementAt(pathList.size() - 2);
                            steerToward(startCol, startRow, node.col, node.row); state[1] = 1;
                        }
                        break;
                    }
                    // Type 26 and stage 10 do not wander.
                    if (state[0] == 26 || GameCanvas.stageNumber == 10) break;
                    // Rolls 1 to 8 and keeps the roll for nine updates, so a wander step starts
                    // about half the time.
                    if (floatValue == 0) { randomChoice = random.nextInt() & 7; randomChoice++; floatValue = 1; } 
                    else { floatValue++; if (floatValue == 9) floatValue = 0; }
                    if (state[0] == 26) walkDirection(4, blockW, blockH);
                    if (randomChoice < 5) {
                        // Types 12 to 17 face 0 for right (roll 2) and 1 for left (roll 1).
                        if (state[0] > 11 && state[0] < 18) {
                            if (randomChoice == 2) state[4] = 0; else if (randomChoice == 1) state[4] = 1;
                        }
                        walkDirection(randomChoice, blockW, blockH);
                    }
                    break;
                case 1:
                    frameTick++;
                    // Walking frames advance every second tick.
                    if (frameTick == 2) { frame++; frameTick = 0; }
                    if (frame == guangMing.animFrames[state[0]][state[4]].length) frame = 0;
                    // Returns to action 0 only when the target pixel is reached; a blocked or
                    // partial step keeps action 1 for the next call.
                    if (stepTowardTarget(targetX, targetY, blockW, blockH)) { running = 0; state[1] = 0; }
                    break;
            }
            if (prev == state[1]) running = 0;
        }
    }

    /**
     * 計算技能效果的概率
     */
    public final int rollEnemySkill() {
        int i, j;
        // Each GameCanvas.enemySkills row for this type (type - 12) is read as strings: [1] is the
        // chance in percent and [2] the status id checked on the current battle target.
        for (j = 0; j < GameCanvas.enemySkills[state[0] - 12].length; j++) {
            // 確率チェック: 外れたら次の技能へ
            if (!rollChance(Integer.parseInt(GameCanvas.enemySkills[state[0] - 12][j][1]))) continue;

            // 履歴チェック: 対象ユニットがこの状態異常履歴を持っていないか
            for (i = 0; i < GameCanvas.actors[GameCanvas.battlerIndices[GameCanvas.targetIndex]].statusEffects.length
                    && GameCanvas.actors[GameCanvas.battlerIndices[GameCanvas.targetIndex]].statusEffects[i][0] != Integer.parseInt(GameCanvas.enemySkills[state[0] - 12][j][2]); i++) {}
            // i reaches 3 only when none of the target's three records holds the skill's status,
            // and then the result is 100 plus the skill index, e.g. 101. If the target already has
            // it, the break ends the search with 0 and later skills are not tried.
            if (i == 3) return 100 + j;
            break;
        }
        return 0;
    }


    public static boolean rollChance(int percent) {
        // nextInt() % 100 lies in -99..99 and is folded to 0..99, so a percent of 0 never hits and
        // 100 or more always hits.
        int roll = random.nextInt() % 100;
        if (roll < 0) roll = -roll;
        if (roll < percent) return true;
        return false;
    }

    private boolean stepTowardTarget(int moveX, int moveY, int blockW, int blockH) {
        // A blocked target pixel means no move and false.
        if (isBlocked(targetX, targetY, blockW, blockH)) return false;
        // Lifts this unit's marker off the old tile, leaving -1, or -128 for types 8 and 26, and
        // writes it onto whatever tile the new position falls in.
        byte marker = TileMap.objectTiles[state[3] / blockH][state[2] / blockW];
        if (state[0] == 8 || state[0] == 26)
            TileMap.objectTiles[state[3] / blockH][state[2] / blockW] = -128;
        else
            TileMap.objectTiles[state[3] / blockH][state[2] / blockW] = -1;
        // Moves along y first, then x, by moveStep, clamped so it never passes the target: y = 100
        // toward 96 with step 5 lands on 96.
        if (state[3] < moveY) {
            state[3] += moveStep;
            if (state[3] > moveY) state[3] = moveY;
        } else if (state[3] > moveY) {
            state[3] -= moveStep;
            if (state[3] < moveY) state[3] = moveY;
        } else if (state[2] < moveX) {
            state[2] += moveStep;
            if (state[2] > moveX) state[2] = moveX;
        } else {
            state[2] -= moveStep;
            if (state[2] < moveX) state[2] = moveX;
        }
        // true only when both coordinates equal the target exactly.
        TileMap.objectTiles[state[3] / blockH][state[2] / blockW] = marker;
        if (moveX == state[2] && moveY == state[3]) return true;
        return false;
    }

    public static boolean isNear(Unit unit1, Unit unit2, int range) {
        // A second unit of type 23 always uses a range of 15. The test is a square box with strict
        // bounds on both axes.
        if (unit2.state[0] == 23) range = 15;
        if (Math.abs(unit1.state[2] - unit2.state[2]) < range && Math.abs(unit1.state[3] - unit2.state[3]) < range) return true;
        return false;
    }

    private boolean isBlocked(int targetX, int targetY, int blockW, int blockH) {
        // Type 8 is never blocked above y = 11, where every other type is.
        if (state[0] == 8 && targetY < 11) return false;
        // The map edges block: y below 11, x below 6, y past the last pixel row, or x within 6
        // pixels of the right edge.
        if (targetY < 11 || targetX < 6 || targetY > TileMap.mapPixelH - 1 || targetX > TileMap.mapPixelW - 6) return true;
        int gridY = targetY / blockH, gridX = targetX / blockW;
        
        // A tile blocks unless it is free or holds the same marker as the unit's current tile, so
        // a unit never blocks itself. Types 30 and above may also enter tiles marked -2.
        if (state[0] < 30 || state[0] == 21) {
            if (TileMap.objectTiles[gridY][gridX] != -1 && TileMap.objectTiles[gridY][gridX] != TileMap.objectTiles[state[3] / blockH][state[2] / blockW]) return true;
        } else {
            if (TileMap.objectTiles[gridY][gridX] != -1 && TileMap.objectTiles[gridY][gridX] != TileMap.objectTiles[state[3] / blockH][state[2] / blockW] && TileMap.objectTiles[gridY][gridX] != -2) return true;
        }
        return false;
    }

    // =========================================================================
    // 描画処理・その他
    // =========================================================================

    public final void decayStatusEffects() {
        // A unit that never had clearStatusEffects called is skipped.
        if (statusEffects != null) {
            for (int i = 0; i < statusEffects.length; i++) {
                statusEffects[i][1]++;
                // A record's counter rises each call; at 2 its id is reset to 0. addStatusEffect starts
                // counters at -1, so a record lasts three calls.
                if (statusEffects[i][1] == 2) statusEffects[i][0] = 0;
            }
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        int animIndex = 0;
        // For actions 0 to 4 the offsets are a camera position, and the unit is drawn relative to
        // the screen centre, 4 pixels lower. Other actions use the offsets directly as screen
        // coordinates.
        if (state[1] < 5 && state[1] >= 0) {
            offsetX = (state[2] - offsetX) + screenWidth / 2;
            offsetY = (state[3] - offsetY) + screenHeight / 2 + 4;
        }
        switch (state[1]) {
            case -3:
            case -2:
                // Actions -2 and -3 hold the first frame of the type's second-to-last animation.
                animIndex = guangMing.animFrames[state[0]].length - 2;
                frame = 0;
                break;
            case -1:
                // Action -1 shows frame 1 of animation 9 for types below 3; enemies use animation
                // 2, or 0 for types 18 and 19, or 4 above 19.
                if (state[0] < 3) {
                    animIndex = 9;
                } else {
                    animIndex = 2;
                    if (state[0] > 19) animIndex = 4; else if (state[0] > 17) animIndex = 0;
                }
                frame = 1;
                break;
            case 0:
            case 3:
                animIndex = state[4];
                // Animations 4 and up play once; after the last frame the facing goes back to 0.
                if (animIndex >= 4) {
                    if (frame > guangMing.animFrames[state[0]][animIndex].length - 1) {
                        frame = 0; state[4] = 0;
                    }
                    frame++;
                }
                break;
            case 2:
                animIndex = state[4];
                break;
            case 4:
                animIndex = 4;
                frameTick++;
                // Type 28 draws but does not advance until frameTick passes 8; frames then move
                // every odd tick, and the action ends in 0 after the last frame.
                if (state[0] == 28 && frameTick < 9) break;
                if (frameTick % 2 == 1) frame++;
                if (frame > guangMing.animFrames[state[0]][4].length - 1) {
                    frame = 0; state[1] = 0; animIndex = 0;
                }
                break;
            case 6:
                // Battle idle: types below 12 use animation 4 and shake in place while status 2 is
                // held. Enemies pick their animation as in action -1.
                if (state[0] < 12) {
                    animIndex = 4;
                    int k;
                    for (k = 0; k < statusEffects.length; k++) if (statusEffects[k][0] == 2) break;
                    // 状態異常2の間は揺らして表示し、コマ送りしない
                    if (k != statusEffects.length) { animIndex = 4; offsetX += random.nextInt() % 4; offsetY += random.nextInt() % 4; break; }
                } else {
                    animIndex = 2;
                    if (state[0] > 19) animIndex = 4; else if (state[0] > 17) animIndex = 0;
                }
                frameTick++;
                int limit;
                // Ticks per frame come from heroIdleTicks or enemyIdleTicks by type.
                if (state[0] < 12) limit = heroIdleTicks[state[0]];
                else limit = enemyIdleTicks[state[0] - 12];
                if (frameTick == limit) { frame++; frameTick = 0; }
                if (frame == guangMing.animFrames[state[0]][animIndex].length) { frame = 0; frameTick = 0; }
                break;
            case 7:
                // After action 9, the last frame of the previous animation (frameCounter - 1) is
                // drawn at the anchor first, except for type 0 when frameCounter is 8 or 12.
                if (previousState == 9 && (state[0] != 0 || (GameCanvas.frameCounter != 8 && GameCanvas.frameCounter != 12))) {
                    int windUpAnim = GameCanvas.frameCounter - 1;
                    guangMing.drawAnimParts(g, GameCanvas.sprites, anchorX, anchorY, state[0], windUpAnim, guangMing.animFrames[state[0]][windUpAnim].length - 1, guangMing.animFrames);
                }
                animIndex = GameCanvas.frameCounter;
                break;
            case 8:
                // Types below 12 use GameCanvas.pendingCount as the animation, enemies their last
                // one; action 8 hands over to idle 6 after the final frame.
                if (state[0] < 12) animIndex = GameCanvas.pendingCount;
                else animIndex = guangMing.animFrames[state[0]].length - 1;
                frame++;
                if (frame > guangMing.animFrames[state[0]][animIndex].length - 1) setState(6, -1);
                break;
            case 9:
                animIndex = GameCanvas.frameCounter; frame++;
                break;
            case 12:
                animIndex = 4; frame++;
                if (frame > guangMing.animFrames[state[0]][4].length - 1) setState(6, -1);
                break;
            case 14:
                // Types below 3 use animation 14 at three ticks per frame; others use their
                // third-from-last animation at one frame per call. Either way, reaching the final
                // frame index switches to action 15.
                if (state[0] < 3) {
                    animIndex = 14; frameTick++;
                    if (frameTick == 3) { frame++; frameTick = 0; }
                } else {
                    animIndex = guangMing.animFrames[state[0]].length - 3; frame++;
                }
                if (frame >= guangMing.animFrames[state[0]][animIndex].length - 1) state[1] = 15;
                break;
            case 15:
                // In action 15 types below 3 hold animation 14 frame 3, and other types are not
                // drawn at all.
                if (state[0] < 3) { animIndex = 14; frame = 3; }
                else return;
                break;
        }
        // Actions that raise frame without wrapping (7, 9, 14) stay on their last frame here
        // instead of indexing past the end.
        if (frame > guangMing.animFrames[state[0]][animIndex].length - 1) frame = guangMing.animFrames[state[0]][animIndex].length - 1;
        guangMing.drawAnimParts(g, GameCanvas.sprites, offsetX, offsetY, state[0], animIndex, frame, guangMing.animFrames);
        // The floating number is drawn only while GameCanvas.nextState is 8, and for ten draws at
        // most.
        if (floatValue != 0 && GameCanvas.nextState == 8 && floatTextCount < 10) {
            if (floatValue != -100000 && floatValue != -100001) {
                String s = "" + floatValue;
                g.setColor(16711680);
                g.drawString(s, offsetX - 5, offsetY - 10 - floatTextCount * 2, 0);
            } else if (floatValue == -100001) {
                g.setFont(guangMing.font); g.setColor(16711680);
                g.drawString("闪避", offsetX - 5, offsetY - 22 - floatTextCount * 2, 0);
            }
            // Each draw raises the text 2 pixels, since the count feeds the y position.
            floatTextCount++;
        }
    }

    /**
     * Action 1 keeps frame and frameTick so walking animation runs on across steps; other actions
     * restart at frame 0, and action 15 at -1.
     */
    public final void setState(int action, int subState) { previousState = state[1]; state[1] = action; if (action != 1) { frameTick = 0; frame = 0; if (action == 15) frame = -1; } }
    public final void setAnchor(int x, int y) { anchorX = x; anchorY = y; }

    private static void drawBar(Graphics g, int y, int color1, int color2, int color3, int width) {
        g.setColor(5974286); g.fillRect(80, y + 2, 49, 6);
        g.setColor(5053440); g.drawLine(80, y, 129, y);
        g.setColor(2754816); g.drawLine(80, y + 1, 129, y + 1);
        g.setColor(8341545); g.drawLine(80, y + 8, 128, y + 8);
        g.setColor(5053440); g.drawLine(80, y + 9, 128, y + 9);
        // The track is a fixed 49-pixel box at x = 80, and width is the filled length from 0 to
        // 49. The highlight lines are drawn only when width is nonzero.
        g.setColor(color1); g.fillRect(80, y + 2, width, 6);
        g.setColor(color2);
        if (width != 0) {
            g.drawLine(80, y + 1, 77 + width, y + 1);
            g.drawLine(80, y + 1, 77 + width, y + 1);
            // The end cap runs from (79+width, y+2) to (79+width, y+7), since 47 + width + 32
            // equals 79 + width.
            g.drawLine(79 + width, y + 2, 47 + width + 32, y + 7);
            g.setColor(color3); g.drawLine(80, y + 8, 77 + width, y + 8);
        }
    }

    public final void drawStatBars(Graphics graphics, int mode) {
        if (mode == 0) {
            // Draws only in mode 0: a portrait from animation 2 frame 0, then the HP, qi and
            // spirit bars.
            guangMing.drawAnimParts(graphics, GameCanvas.sprites, 15, 240, state[0], 2, 0, guangMing.animFrames);
            graphics.setColor(16762917); graphics.setFont(guangMing.font);
            graphics.drawString("血", 62, 201, 0); graphics.drawString("气", 62, 216, 0); graphics.drawString("灵", 62, 231, 0);
            // Fill is current * 49 / max, e.g. HP 37 of 74 gives 24 pixels.
            drawBar(graphics, 206, 14551562, 15359068, 14886952, attributes[0] * 49 / attributes[1]);
            drawBar(graphics, 220, 943103, 6263528, 1860579, attributes[2] * 49 / attributes[3]);
            drawBar(graphics, 233, 15888897, 16492376, 16681759, attributes[13] * 49 / attributes[17]);
            // Resets the clip to the full screen for the drawing that follows.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private void buildPath() {
        int parentRow = 0, parentCol = 0;
        // Starts from the goal node that searchPath appended last. It follows parent coordinates
        // by scanning closedList from the end and appends each match, so pathList ends goal first
        // and start last. The start node is its own parent.
        Sprite endNode = (Sprite) closedList.elementAt(closedList.size() - 1);
        parentRow = endNode.parentRow; parentCol = endNode.parentCol; int tracing = 1;
        pathList.addElement(endNode);
        while (tracing != 0) {
            for (int j = closedList.size() - 1; j >= 0; j--) {
                Sprite node = (Sprite) closedList.elementAt(j);
                if (node.col == parentCol && node.row == parentRow) {
                    pathList.addElement(node); parentRow = node.parentRow; parentCol = node.parentCol;
                    // Tracing stops at the node whose tile matches the start cell. If no node in
                    // closedList matches, this loop never ends.
                    if (node.row == startRow && node.col == startCol) tracing = 0;
                    break;
                }
            }
        }
    }

    private boolean searchPath() {
        int last;
        // Expands at most 40 nodes, then gives up with false. The open list is kept with the
        // lowest score last, so each pass pops the best node from the end.
        for (int count = 0; ++count <= 40; ) {
            if ((last = openList.size() - 1) < 0) return false;
            Sprite current = (Sprite) openList.elementAt(last); openList.removeElement(current); closedList.addElement(current);
            // Neighbours are left, right, down, up. For type 26 the upward case is skipped, so the
            // direction-2 values are tested again, and they are already in a list or blocked.
            for (int direction = 0; direction < 4; direction++) {
                if (direction == 0) { neighborRow = current.row; neighborCol = current.col - 1; } 
                else if (direction == 1) { neighborRow = current.row; neighborCol = current.col + 1; } 
                else if (direction == 2) { neighborRow = current.row + 1; neighborCol = current.col; } 
                else if (direction == 3 && state[0] != 26) { neighborRow = current.row - 1; neighborCol = current.col; }
                // The goal is tested before isBlocked, so an occupied goal tile, such as the one
                // under the chased actor, can still end the search.
                if (neighborRow == goalRow && neighborCol == goalCol) {
                    Sprite newNode = new Sprite(neighborRow, neighborCol, current.row, current.col, current.cost + 1);
                    closedList.addElement(newNode); buildPath(); return true;
                }
                // isBlocked takes pixels, here with fixed 16-pixel tiles.
                if (!findNode(closedList, neighborRow, neighborCol) && !isBlocked(neighborCol * 16, neighborRow * 16, 16, 16)) {
                    if (findNode(openList, neighborRow, neighborCol)) {
                        // A shorter route to an open node updates its cost and parent, and
                        // updateOpenNode passes the lower cost on to its open children; the node
                        // keeps its place in the list.
                        Sprite existing = (Sprite) openList.elementAt(foundIndex);
                        if (current.cost + 1 < existing.cost) {
                            existing.cost = current.cost + 1; existing.parentRow = current.row; existing.parentCol = current.col;
                            updateOpenNode(existing);
                        }
                    } else {
                        Sprite newNode = new Sprite(neighborRow, neighborCol, current.row, current.col, current.cost + 1);
                        insertSorted(newNode);
                    }
                }
            }
        }
        return false;
    }

    private void updateOpenNode(Sprite node) {
        int row = node.row, col = node.col, cost = node.cost;
        // Recursively gives each open node whose parent is this node a cost one higher; only
        // openList is searched.
        for (int i = openList.size() - 1; i >= 0; i--) {
            Sprite curr = (Sprite) openList.elementAt(i);
            if (curr.parentRow == row && curr.parentCol == col) {
                System.out.println("i am  the oneeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
                curr.cost = cost + 1; updateOpenNode(curr);
            }
        }
    }

    private void insertSorted(Sprite node) {
        int score = heuristic(node); int i = 0;
        // Walks back from the end past nodes scoring lower and inserts after the first one scoring
        // at least as high. The list stays in descending score, and a new node is placed behind
        // equal scores, so it is popped before them.
        for (i = openList.size() - 1; i >= 0; i--)
            if (score <= heuristic((Sprite) openList.elementAt(i))) break;
        openList.insertElementAt(node, i + 1);
    }

    /**
     * Cost so far plus Manhattan distance to the goal: cost 3 at (5, 7) with goal (2, 9) scores 3
     * + 3 + 2 = 8.
     */
    private int heuristic(Sprite node) {
        return Math.abs(node.cost) + Math.abs(node.row - goalRow) + Math.abs(node.col - goalCol);
    }

    private boolean findNode(Vector nodes, int row, int col) {
        boolean result = false;
        // Scans from the end and stops at the first match, leaving its position in foundIndex; a
        // miss leaves foundIndex unchanged.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Sprite node = (Sprite) nodes.elementAt(i);
            if (node.row == row && node.col == col) { result = true; foundIndex = i; break; }
        }
        return result;
    }
}
