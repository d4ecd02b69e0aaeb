/*
 * Runs the game on one canvas. A background thread calls updateState and then paints each frame,
 * and both dispatch on nextState, the number of the active screen (map, dialog, script, battle,
 * menus, transitions, loading). keyPressed reduces keys to small codes in pendingKey, which
 * handleKeyForState and the per-state updaters read and clear. On the map, advanceScript looks for
 * a '#'-terminated script entry whose condition holds (checkScriptCondition) and hands its action
 * text to runScriptLine through state 5, so dialogs, camera pans, transitions, stage changes and
 * battles are all driven from script text. Battles run in state 8 with their own sub-machine in
 * battleMode, moved on by updateBattleTurn and enterBattleState. Many screens share the static
 * fields frameCounter, pendingCount and pendingValue, whose meaning changes with the state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so the constructor can start its own game thread. Almost all game state is
 * static and is reached through the instance field, which the constructor sets.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Handles states 10, 17 and 18. setState calls enterState with 0 for the in-game menu, 8 for
     * the shop and -1 for the continue screen, and handleKeyForState passes keys to its handleKey.
     */
    public static GameMenuScreen menuScreen;
    /**
     * Shared generator for enemy counts, formations, random targets, damage spread, escape rolls
     * and drop choices. nextInt can return negative values, so results are made non-negative or
     * passed to Math.abs before they are used as indexes.
     */
    public Random random = new Random();
    /**
     * Set by hideNotify. While it is true, updateState does nothing. paint shows a resume panel on
     * the map or in a running battle and draws nothing elsewhere. A key seen by paint clears it.
     */
    public boolean paused = false;
    /**
     * Deadline of the current frame in milliseconds, set at the top of each loop pass from
     * frameDelay. The loop spins until the deadline passes.
     */
    public long nextFrameTime;
    /**
     * Slot 0 holds the logo drawn behind the main menu. The array is sized from unitStats, but
     * only slot 0 is filled.
     */
    public Image logoImages[];
    public int mapTiles[][];
    public static Image portraits[] = new Image[2];
    /**
     * Holds the text of the latest music exception. State 50000 prints it together with debugPos.
     */
    public static String errorMessage;
    public int debugPos = 0;
    public int menuOffsets[] = new int[8];
    /**
     * While true, paint draws only a progress bar: a framed panel when loadProgress is 1, and a
     * red fill 24 px wide per unit, so 5 units fill 120 px.
     */
    public boolean loading;
    public int loadProgress;
    /**
     * Target milliseconds per frame. States set their own pace: 75 in play, 50 on the main menu,
     * 15 on help, 100 for story text and 10 during scripted camera pans.
     */
    public int frameDelay;
    /**
     * moveCamera sets this to the direction of its last step: 2 when x grew, 4 when x shrank, 3
     * when y grew, 1 when y shrank, 0 when still. scrollDistance is that step in pixels. Both are
     * reset to 0 on frames that run the script.
     */
    public static int scrollDirection;
    public static int scrollDistance;
    /**
     * Last script entry of each stage. Stage n owns entries stageBounds[n-1]+1 through
     * stageBounds[n], so stage 1 scans 0 to 27, stage 2 scans 28 to 29 and stage 3 only 30. Values
     * must rise and stay below the 160 entries loadScript reads.
     */
    public static final short stageBounds[] = {
        -1, 27, 29, 30, 33, 36, 39, 44, 45, 48,
        51, 62, 66, 82, 85, 91, 93, 96, 99, 104,
        110, 115, 121, 129, 131, 135, 149, 149, 151, 153
    };
    /**
     * Value last returned by a Menu's handleKey. 0 means nothing was chosen. Other values are the
     * position of the chosen item counted from 1, and the handlers subtract 1 to index itemIds.
     */
    public int menuResult;
    /**
     * Actor slot that the camera follows, that steers during dialog section 2, and whose cell is
     * checked for encounters. Script action 'H' changes it, and loadGame resets it to 0.
     */
    public static int currentUnitIndex = 1;
    /**
     * Type and level given to random-encounter enemies in setupBattle. Script action 'B' sets both
     * and retypes every roaming enemy. loadGame restores them from the save.
     */
    public static int roamingEnemyType = 16;
    public static int roamingEnemyLevel = 8;
    public static Image spriteSheets[];
    /**
     * Speaker names, indexed by the two-digit speaker id read from dialog.txt. loadDialog puts the
     * name and a full-width colon before each line, so ids must stay below the array's 24 entries.
     */
    public static final String unitNames[] = {
        "\u897f\u5965", "\u96f7\u53f8", "\u7433", "\u5e74\u8f7b\u4eba", "\u827e\u4f26",
        "\u51ef\u5c01", "\u83ab\u4f26", "\u827e\u739b", "\uff1f\uff1f", "\u536b\u5175", "\u8fbe\u62c9",
        "\u739b\u5a1c", "\u58eb\u5175\u957f", "\u58eb\u5175", "\u6bd4\u53e4", "\u62c9\u7f8e\u8389\u65af",
        "\u4fee\u63d0\u5a1c", "\u6bd4\u53e4\u5973\u738b", "\u897f\u5824\u65af", "\u54c8\u4f26", "\u90aa\u7075",
        "\u5e7d\u706b", "\u5c06\u9886", "\u77f3\u7891"
    };
    /**
     * Hero skills, stored as [table][entry][field]. A skill code is table*100+entry. Fields read
     * here: 0 menu label, 1 cost (a type digit then two hex digits), 2 power percent, 3 animation
     * index, 4 a value copied into pendingCount, 5 mastery needed to unlock, 6 target-mode digit.
     * enemySkills is indexed by enemy type minus 12; its fields 2, 3 and 4 give a status effect
     * id, an animation index and a damage percent.
     */
    public static final String skillTable[][][] = {
        {
            {
                "00\u91cd\u529b\u65a9", "105", "150", "6", "3", "00", "0", "\u5c06\u5168\u8eab\u7684\u529b\u91cf\u538b\u5165\u5251\u4e2d\u8fbe\u5230\u5fc5\u6740\u4e00\u51fb\u7684\u6548\u679c\u3002"
            }, {
                "01\u5e7b\u5f71\u65a9", "114", "200", "7", "4", "10", "1", "\u5728\u91cd\u529b\u4e0b\u538b\u7684\u8fc7\u7a0b\u4e2d\uff0c\u4ee5\u7edd\u5feb\u7684\u901f\u5ea6\u5206\u5316\u8eab\u5f71\u653b\u51fb\u5168\u573a\u4e2d\u7684\u654c\u4eba"
            }
        }, {
            {
                "10\u5149\u80fd\u5f39", "205", "150", "9", "8", "3", "0", "\u901a\u8fc7\u9633\u5149\u4e4b\u529b\u5c06\u80fd\u91cf\u7ecf\u5168\u8eab\u4e00\u5468\u540e\u6253\u5411\u654c\u4eba"
            }, {
                "11\u5149\u4e4b\u529b", "228", "300", "11", "9", "6", "0", "\u4ee5\u592a\u9633\u70d9\u5370\u96c6\u65e5\u5149\uff0c\u7ecf\u5168\u8eab\u540e\u653b\u5411\u654c\u4eba\u5168\u4f53\uff01"
            }
        }
    }, enemySkills[][][] = {
        new String[0][], new String[0][], new String[0][], new String[0][], {
            {
                "", "80", "0", "5", "100"
            }
        }, {
            {
                "", "30", "1", "1", "100"
            }
        }, new String[0][], new String[0][], new String[0][], {
            {
                "\u653b\u51fb2", "40", "2", "7", "100"
            }
        }, {
            {
                "", "30", "1", "1", "100"
            }
        }, new String[0][], {
            {
                "\u653b\u51fb2", "40", "2", "1", "100"
            }
        }, new String[0][], new String[0][]
    };
    /**
     * Script action 'P' clears this and updateCameraPan sets it when the camera reaches its
     * target. The next frame then drops the fast frame rate and returns to the script.
     */
    public boolean cameraPanFinished;
    /**
     * Filled by the victory branch of enterBattleState: one dropped item id per enemy (-1 for
     * none), then total experience at [enemies.length] and total gold at [enemies.length+1].
     */
    public static int battleRewards[];
    /**
     * Images used by the battle panel sprites. Column 0 of battlePanelRects indexes this array;
     * setupBattle loads it.
     */
    public static Image menuImages[];
    /**
     * Map enemies that can start random battles. An object tile value of -32-k marks the cell of
     * element k, and updateMap checks these cells around the leader.
     */
    public static Vector roamingEnemies = new Vector();
    /**
     * Unit acting this turn. For heroes it indexes battlerIndices, for enemies it indexes enemies;
     * updateBattleTurn strips pickNextActor's 100 or 200 offset first.
     */
    public static int selectedUnit;
    /**
     * Target of the current action. It indexes enemies when a hero attacks and battlerIndices when
     * an enemy attacks or a hero uses a support skill.
     */
    public static int targetIndex;
    /**
     * Maps battle positions to actor slots. setupBattle puts only slot 0 in it, and leaving the
     * battle sets it to null.
     */
    public static int battlerIndices[];
    public Unit enemies[];
    /**
     * Battle sub-state: 0 choose next actor, 1 command menu, 2 enemy picks a target, 3 hero
     * action, 4 target list, 5 enemy action, 6 victory, 7 defeat, 8 skill list, 9 failed escape,
     * 10 cost too high, 11 item list, 12 item use, 13 leave battle.
     */
    public int battleMode;
    /**
     * Counts paints of the state 110 notice, which disappears after its second paint.
     */
    public int noticeTicks;
    /**
     * 255 marks a random encounter started from the map. Other values pick a row of
     * scriptedBattles and are set by script action 'F'. The value decides enemy setup, whether
     * escape can succeed and where the battle returns to.
     */
    public static int battleId;
    /**
     * 0 one enemy, 1 all enemies, 2 one ally, 3 all allies; 4 is passed only to
     * buildAllyTargetList and lists fallen allies. Even values go through the target list, odd
     * ones act at once.
     */
    public static int targetMode;
    /**
     * Cursor into candidateList, which holds Integer positions of selectable enemies or allies.
     * handleTargetSelect wraps the cursor at both ends.
     */
    public static int listIndex;
    public static Vector candidateList;
    /**
     * Each row lists its enemies in groups of four: type, the value passed to initAttributes, x,
     * and y before the 56 px top-band offset. Row length divided by 4 gives the enemy count.
     */
    public static final byte scriptedBattles[][] = {
        {
            19, 12, 20, 80
        }, {
            13, 13, 60, 70, 13, 13, 40, 120
        }, {
            13, 13, 60, 50, 12, 16, 40, 85, 13, 13,
            60, 120
        }, {
            13, 15, 80, 90
        }, {
            13, 15, 60, 50, 21, 30, 40, 85, 13, 15,
            60, 120
        }, {
            17, 17, 60, 70, 17, 17, 40, 120
        }, {
            17, 20, 60, 50, 17, 20, 40, 85, 17, 20,
            60, 120
        }, {
            17, 20, 60, 50, 17, 20, 40, 85, 17, 20,
            60, 120
        }, {
            17, 20, 60, 50, 16, 25, 40, 85, 17, 20,
            60, 120
        }, {
            20, 24, 40, 93
        }, {
            20, 24, 40, 93
        }, {
            20, 24, 40, 93
        }, {
            18, 25, 40, 93
        }
    };
    /**
     * Offsets from the screen centre. The hero's battle anchor adds another 43 px to leaderOffset,
     * giving (220, 80) on the 240×320 screen. formationOffsets holds enemy slots; slot 0 is filled
     * in every random battle.
     */
    public static int leaderOffset[][] = {
        {
            57, -80
        }
    }, formationOffsets[][] = {
        {
            -48, -10
        }, {
            -19, -39
        }, {
            -23, 20
        }, {
            -62, 27
        }, {
            -55, -50
        }
    };
    /**
     * Selects the state 11 transition: 0 go straight to the script, 1 close the circle into
     * battle, 2 open it again, 3 and 5 let actors move for pendingCount frames (5 also follows the
     * leader), 4 fade (followed by a palette swap after script entry 58), 6 story text.
     */
    public static int subState = 0;
    /**
     * Active screen, read by both the update and paint switches. setState routes through 4587,
     * which paint draws as nothing, so a repaint requested during a switch shows no half-built
     * screen.
     */
    public static int nextState = 0;
    /**
     * State that handleIntroKey enters after a successful send.
     */
    public static int saveState;
    /**
     * Height of the black bars drawn at top and bottom by sceneModes 4 and 5.
     */
    public int letterboxHeight;
    /**
     * startTime is taken when a game starts or loads. loadedTime holds the long at the head of a
     * save record.
     */
    public static long startTime = 0L;
    public static long loadedTime = 0L;
    /**
     * Lines drawn 19 px apart, centred, by drawAbout.
     */
    public static final String contactInfo[] = {
        "\u793a\u4f8b\u516c\u53f8-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546", "\u7f51\u5740\uff1a", "www.publisher.example", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000-000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@publisher.example"
    };
    /**
     * Texts shown by the story transition; "/r" marks a forced line break. pendingCount picks the
     * entry. Entries 0 to 2 scroll as pages, and later entries are drawn as one centred line.
     */
    public static String storyTexts[] = {
        "    \u5f53\u4e09\u56fd\u6218\u4e89\u5982\u706b\u5982\u837c\u7684\u65f6\u5019\uff0c\u897f\u57df\u4e4b\u5730\u4e5f\u6084\u7136\u6b32\u52a8\u3002\u4e00\u6bb5\u5f02\u57df\u4e4b\u604b\uff0c\u4e00\u6bb5\u6bc1\u5bb6\u706d\u56fd\u4e4b\u6068\uff0c\u7231\u60c5\u548c\u4ec7\u6068\u7a76\u7adf\u8c01\u624d\u80fd\u4e3b\u5bfc\u547d\u8fd0\uff0c\u8ba9\u6211\u4eec\u9759\u542c\u73ab\u7470\u548c\u5251\u5e26\u6765\u7684\u90a3\u6bb5\u7f8e\u4e3d\u800c\u52a8\u4eba\u7684\u6545\u4e8b\uff01/r", "   \u5149\u660e\u5e1d\u56fd\u5386776\u5e7411\u67088\u65e5\u591c\u3002\u5e1d\u56fd\u5de6\u9a91\u62a4\u536b\u519b\u5168\u4f53\u54d7\u53d8\uff0c\u5de6\u9a91\u7edf\u9886\u5c06\u519b\u54e5\u8fbe\u672c\u7387\u519b\u653b\u5165\u5185\u57ce\uff01\u8840\u6d17\u738b\u5bab\uff01\u7b2c\u5341\u4e94\u4efb\u5149\u660e\u738b\u6781\u5176\u540e\u5bab\u8bf8\u5983\uff0c\u738b\u5b50\uff0c\u516c\u4e3b\u5168\u90e8\u9047\u96be\uff01\u5149\u660e\u5e1d\u56fd\u5386776\u5e7411\u670812\u65e5\u3002\u5e1d\u56fd\u4e2d\u592e\u519b\u5927\u5c06\u519b\u65af\u6797\u7279\u7387\u519b\u56de\u4eac\u52e4\u738b\uff0c\u4e0e\u5e1d\u90fd\u57ce\u4e0b\u5c06\u54e5\u8fbe\u672c\u51fb\u7834\uff01\u5149\u660e\u5e1d\u56fd\u5386776\u5e7411\u670830\u65e5\uff0c\u5e1d\u56fd\u539f\u53f3\u76f8\u5361\u897f\u987f\u62c5\u4efb\u5e1d\u56fd\u6267\u653f\u5b98\u3002\u3002\u3002\u3002\u3002\u3002\u3002", "               \u5236\u4f5c\u4eba\u5458/r /r                 \u7b56\u5212/r                 \u5f20\u4e09/r /r                 \u7f8e\u5de5/r                 \u674e\u56db/r                 \u738b\u4e94/r /r                 \u7a0b\u5e8f/r                 \u5b59\u4e03/r                 \u9648\u516b/r /r                 \u6d4b\u8bd5/r                 \u6768\u4e5d/r               \u793a\u4f8b\u516c\u53f8/r               \u8c22\u8c22\u4f7f\u7528 /r", "\u897f\u5965\u5b89\u846c\u4e86\u914b\u957f\u7237\u7237", "\u83ab\u4ed1\u548c\u51ef\u5c01\u56de\u5230\u81ea\u5df1\u7684\u5bb6\u91cc", "\u8fc7\u4e86\u5f88\u4e45......"
    };
    /**
     * Help text, broken into lines by setState(15) with the same "/r" rule plus wrapping at
     * screenWidth - 50 px.
     */
    public static String helpText = "\u6e38\u620f\u4ecb\u7ecd:/r    \u5f53\u4e09\u56fd\u6218\u4e89\u5982\u706b\u5982\u837c\u7684\u65f6\u5019\uff0c\u897f\u57df\u4e4b\u5730\u4e5f\u6084\u7136\u6b32\u52a8\u3002\u4e00\u6bb5\u5f02\u57df\u4e4b\u604b\uff0c\u4e00\u6bb5\u6bc1\u5bb6\u706d\u56fd\u4e4b\u6068\uff0c\u7231\u60c5\u548c\u4ec7\u6068\u7a76\u7adf\u8c01\u624d\u80fd\u4e3b\u5bfc\u547d\u8fd0\uff0c\u8ba9\u6211\u4eec\u9759\u542c\u73ab\u7470\u548c\u5251\u5e26\u6765\u7684\u90a3\u6bb5\u7f8e\u4e3d\u800c\u52a8\u4eba\u7684\u6545\u4e8b\uff01/r\u64cd\u4f5c\uff1a/r\u65b9\u5411\u952e\u6216\u6570\u5b572\uff0c4\uff0c6\uff0c8\u952e\uff1a\u79fb\u52a8/r\u6570\u5b57\u952e5\uff1a\u8c03\u67e5\u4e0e\u5bf9\u8bdd/r\u5de6\u8f6f\u952e\uff1a\u6253\u5f00\u83dc\u5355\u4e0e\u786e\u5b9a/r\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/r";
    /**
     * Offset of the first character in the current dialog box. textEndOffset is the first
     * character that did not fit; advanceDialog uses it to page through long lines.
     */
    public int textOffset;
    public int textEndOffset;
    public int dialogIndex;
    /**
     * Filled by loadDialog as parallel arrays: dialogLines holds the name-prefixed text of each
     * line and dialogSpeakers its speaker id. paint uses the id to choose the box side and
     * portrait.
     */
    public String dialogLines[];
    /**
     * Dialog section last loaded. Section 2 also lets the leader walk and the camera follow during
     * the dialog.
     */
    public static int dialogId;
    public byte dialogSpeakers[];
    /**
     * The main menu's fifth item clears this to end the loop, after which run destroys the app.
     */
    public boolean running;
    /**
     * Internal code of the key held: 1 left, 2 right, 3 up, 4 down, 5 confirm, 6 back, 11 and 13
     * for keypad 1 and 3, 15 confirm on the map, 1024 any other key, 0 none. Menus and dialogs
     * zero it after use so a held key acts once; map movement reads it every frame until release.
     */
    public static int pendingKey = 0;
    /**
     * Map overlay mode set by script action 'I': 4 bars closing, 5 bars open with dialogs
     * advancing by themselves, 6 start the bars, 7 wait until no enemy cells remain. Modes 5 and 6
     * also block the map menu and stop loadStage from restarting music.
     */
    public static int sceneMode = 0;
    /**
     * Logical screen size, fixed at 240×320 by the constructor. All layout numbers assume it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Tells loadScript to keep the flags just read from a save instead of zeroing them.
     */
    public boolean loadedFromSave;
    /**
     * returnState is the battleMode to return to from the target list, and confirmState the one to
     * enter on confirm. State 110 also returns to returnState.
     */
    public static int returnState;
    public static int confirmState;
    /**
     * Shared counter whose meaning depends on the state: a countdown for the title, transitions
     * and battle intro, an animation index during battle actions, an item id for gain notices, a
     * shop mode, the target actor slot during item use, or the next state after story text. Script
     * conditions 'N', 'H', 'M' and 'Z' also overwrite it.
     */
    public static int frameCounter;
    /**
     * Second shared counter: dialog auto-advance ticks, timed transition length, story page,
     * victory level-up position, failed-escape wait, or an amount read by a script field.
     */
    public static int pendingCount;
    /**
     * Third shared value. 1000 means a skill was just unlocked; it holds battle flow until confirm
     * is pressed.
     */
    public static int pendingValue;
    /**
     * Scratch values for script actions. tempIndex also tells enterBattleState(8) which skill
     * table to list (1 or 0).
     */
    public static int tempIndex;
    public static int tempMode;
    public static int tempByteIndex;
    /**
     * -1 for a plain attack. Otherwise table*100+entry of the hero skill, or the code returned by
     * the enemy's rollEnemySkill.
     */
    public static int selectedSkill;
    /**
     * Set to 100 when script entry 16 completes, which makes advanceScript skip entry 17 from then
     * on. loadStage resets it.
     */
    public static int scriptTimer;
    public static TileMap map;
    /**
     * World point shown at the screen centre and passed to map.render.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Point the camera walks toward 4 px per moveCamera call. It is set from the leader, script
     * action 'P' or 'S'.
     */
    public static int targetCameraX;
    public static int targetCameraY;
    /**
     * Camera position after the previous moveCamera, used to work out scrollDirection.
     */
    public static int lastCameraX;
    public static int lastCameraY;
    /**
     * Clamp range set by loadStage, keeping half a view from each map edge.
     */
    public static int minCameraX;
    public static int minCameraY;
    public static int maxCameraX;
    public static int maxCameraY;
    /**
     * Stage number, starting at 1. It picks the script range, the stage script blocks, the music
     * and the battle backdrop.
     */
    public static int stageNumber;
    /**
     * mainMenu is rebuilt in turn as the title menu, the battle skill list and the battle item
     * list, so its itemIds and selected always refer to whichever was built last.
     */
    public static Menu mainMenu;
    public static Menu battleMenu;
    public final String mainMenuItems[] = {
        "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"
    }, battleMenuItems[] = {
        "\u653b", "\u9003", "\u7269", "\u9632", "\u6280", "\u5251"
    };
    /**
     * Paint counter of the loading screen. The coloured icon strip is revealed 4 px per paint.
     */
    public static int introFrame = 0;
    /**
     * Forty actor slots. Slots 0 to 2 are the saved party and loadStage writes into slot 24.
     * Script actions create, move and remove the others.
     */
    public static Unit actors[];
    /**
     * Images /0.png to /27.png, loaded by loadImages and cleared on the main menu. Slots 0 and 2
     * may hold recoloured copies from loadEncodedImage.
     */
    public static Image sprites[] = new Image[28];
    /**
     * Title image, loaded with the animations. setState(9) sets it to null, so the title state
     * must come before the main menu.
     */
    public static Image introImage;
    /**
     * Incremented once per map frame. Script condition 'T' compares it with a fixed value.
     */
    public static int scriptCounter;
    /**
     * Script text split at '#', one entry per line with the '#' kept. Each entry is a condition,
     * '@', then actions.
     */
    public static String scriptLines[];
    /**
     * Action text still to run for the current entry, without its condition. runScriptLine stores
     * the remainder here when it pauses.
     */
    public static String scriptCurrentLine;
    /**
     * 160 per-entry counters. updateScript increments an entry each time its script entry
     * completes, 'W' sets entries directly, and 'E' conditions test them. loadGame restores them
     * from the save.
     */
    public static byte flags[];
    /**
     * Result of the last condition test. checkScriptCondition combines it with '|' and '&' and
     * keeps it between calls.
     */
    public static boolean conditionResult;
    /**
     * currentLineIndex is the entry now running; nextLineIndex is where the next scan starts.
     */
    public static int currentLineIndex;
    public static int nextLineIndex;
    /**
     * Inclusive script range of the current stage, taken from stageBounds.
     */
    public static int scriptStart;
    public static int scriptEnd;
    /**
     * Holds stage numbers as Byte. When one matches the stage being loaded, loadStage sets
     * actors[24].state[4] to 1.
     */
    public static Vector deadActors = new Vector();
    public static GameCanvas instance;
    public static int gold;
    /**
     * Script entries passed over while flags[58] is set and flags[19] is still zero.
     */
    public static byte skipScriptIds[];
    /**
     * Rows of image index, source x, source y, width, height and an optional sixth value passed to
     * drawImageTile as its last argument.
     */
    public static short battlePanelRects[][];
    /**
     * Nested [type][anim][frame] lists of (rect row, dx, dy) triples for drawSprite.
     */
    public static short battlePanelFrames[][][][];
    /**
     * Per-stage blocks that loadStage runs after the new map and camera bounds exist. Each entry
     * is a condition, '@', then actions joined by '&', so every action in an entry runs in one
     * call.
     */
    public String stageActorScripts[][] = {
        {
            "E250&H000a0@A04101d204&A0b200a00b&A010d0f201#", "E0cf&E0d0@A081016008&A071216007#", "E3af&E130@A08100f012#", "E140@A100916017#", "E14f@A100916117#", "E3af&E130&E150@A112012017#", "E3af&E130&E15f@A112012117#"
        }, {
            "E0b0@A0a030700a#"
        }, {

        }, {
            "E0b0|E0df@A070707107#"
        }, {
            "E0b0|E0df@A080307108#"
        }, {

        }, {
            "E0b0&E290@A011715013#"
        }, {

        }, {
            "E11f&E430@A040216214#", "E12f&E440@A040216214#", "E16f&E450@A040216214#", "E300@A100916017#", "E30f@A100916117#"
        }, {
            "E11f&E430@A040b03214#", "E12f&E440@A040216214#", "E16f&E450@A040216214#", "E330&E3af&E130@A112012017#", "E33f&E3af&E130@A112012117#"
        }, {
            "E11f&E430@A042511014#", "E12f&E440@A040216214#", "E16f&E450@A040216014#", "E3b0@A100916017#", "E3bf@A100916117#", "E3af&E130&E3c0@A112511017#", "E3af&E130&E3cf@A112511117#"
        }, {
            "E00f@A071606009&A081806009#"
        }
    };
    /**
     * Per-stage blocks that loadStage runs before the new map is built, in the same format as
     * stageActorScripts.
     */
    public String stageScripts[][] = {
        {
            "E25f&E0c0@X000&B0d0a#", "E39f&E3a0@X000&B1110#", "E13f@X000&B1112#", "E130&E3af@X000&B0f14#"
        }, {

        }, {

        }, {

        }, {

        }, {
            "E390@X050&B0e0a#", "E39f&E3a0@X050&B1110#", "E13f@X050&B1112#", "E130&E3af@X050&B0f14#"
        }, {
            "E390@X060&B0e0a#", "E39f&E3a0@X060&B1110#", "E13f@X060&B1112#", "E130&E3af@X060&B0f14#"
        }, {

        }, {
            "E390@X080&B0d0a#", "E39f&E3a0@X080&B1110#", "E13f@X080&B1112#", "E130&E3af@X080&B0f14#"
        }, {
            "E390@X090&B0d0a#", "E39f&E3a0@X090&B1110#", "E13f@X090&B1112#", "E130&E3af@X090&B0f14#"
        }, {
            "E390@X0a0&B0d0a#", "E39f&E3a0@X0a0&B1110#", "E13f@X0a0&B1112#", "E130&E3af@X0a0&B0f14#"
        }, {

        }
    };
    /**
     * Script action 'V' sets this. While true, moveCamera returns at once, so leader moves and
     * pans do not shift the view.
     */
    public boolean cameraLocked = false;
    /**
     * Only its row count is read here, to size logoImages: 29 rows give 31 slots.
     */
    public short unitStats[][] = {
        {
            0, 91, 65, 33, 31
        }, {
            0, 8, 74, 57, 24, 4
        }, {
            0, 7, 123, 24, 24, 4
        }, {
            0, 68, 70, 22, 27, 4
        }, {
            0, 64, 96, 73, 41, 4
        }, {
            0, 108, 137, 27, 10, 4
        }, {
            0, 58, 138, 36, 9, 4
        }, {
            0, 94, 137, 6, 10, 4
        }, {
            0, 94, 137, 6, 10
        }, {
            0, 58, 138, 36, 9
        }, {
            0, 108, 137, 27, 10
        }, {
            0, 64, 96, 73, 41
        }, {
            0, 68, 70, 22, 27
        }, {
            0, 7, 123, 26, 24
        }, {
            0, 0, 94, 10, 29
        }, {
            0, 8, 74, 57, 24
        }, {
            0, 0, 94, 10, 30, 4
        }, {
            0, 30, 40, 56, 30
        }, {
            0, 52, 70, 11, 2
        }, {
            0, 2, 64, 23, 23
        }, {
            0, 2, 64, 23, 23, 4
        }, {
            0, 95, 48, 35, 15
        }, {
            0, 95, 48, 31, 1
        }, {
            0, 0, 0, 137, 40
        }, {
            0, 124, 72, 13, 38, 1
        }, {
            0, 16, 111, 47, 13
        }, {
            0, 1, 41, 29, 22
        }, {
            0, 1, 41, 29, 22, 4
        }, {
            1, 0, 0, 124, 117
        }
    };
    /**
     * Normal and recoloured versions of the loading icon. They exist only while loadImages runs.
     */
    public Image loadingIcon;
    public Image loadingIconGray;
    /**
     * Current MIDI player. playMusic replaces it only when it is not playing.
     */
    public static Player music;
    /**
     * Index into musicFiles of the current track. -1 means none, which also makes stopMusic do
     * nothing.
     */
    public static int musicTrack;
    public static String musicFiles[];
    /**
     * Track per stage, indexed by stage minus 1. -1 means silence, because playMusic ignores -1.
     */
    public static byte musicPerStage[];
    /**
     * Row of the state 30 texts shown. helpMode picks which text is drawn and which message
     * payload is sent.
     */
    public int helpPage;
    /**
     * Paint counter for state 30. The button labels turn white every third paint and red
     * otherwise.
     */
    public int blinkTimer;
    /**
     * Connection opened by sendSms and kept in this field.
     */
    private static MessageConnection smsConnection;
    public byte helpMode;

    static {
        // Entries checked by advanceScript between the completion of script entries 58 and 19.
        skipScriptIds = new byte[]{
            2, 7, 8, 9, 10, 56
        };
        // Each row is a source rectangle for the battle panel sprites.
        battlePanelRects = new short[][]{
            {
                0, 29, 47, 31, 31
            }, {
                0, 103, 0, 42, 28
            }, {
                0, 88, 2, 15, 12
            }, {
                0, 103, 0, 42, 28, 4
            }, {
                0, 88, 2, 15, 12, 4
            }, {
                0, 61, 27, 87, 22
            }, {
                0, 61, 27, 87, 22, 4
            }, {
                0, 93, 17, 4, 10
            }, {
                0, 93, 17, 4, 10, 4
            }, {
                0, 119, 71, 2, 6
            }, {
                0, 126, 71, 2, 6
            }, {
                0, 137, 71, 2, 6
            }, {
                0, 71, 50, 47, 27, 1
            }, {
                0, 61, 69, 10, 8, 1
            }, {
                0, 61, 69, 10, 8, 3
            }, {
                0, 71, 50, 47, 27, 3
            }
        };
        // Type 0 is the panel drawn on every battle paint; type 1 is drawn while the command menu
        // is open.
        battlePanelFrames = new short[][][][]{
            {
                {
                    {
                        0, -1, -90, 1, -33, -91, 2, -61, -97, 3,
                        33, -91, 4, 61, -96, 5, -44, 94, 6, 43,
                        94, 7, -42, 51, 8, 11, 51, 7, -42, 65,
                        7, -42, 78, 8, 11, 78, 8, 11, 65, 9,
                        -41, 51, 10, -41, 65, 11, -41, 78
                    }
                }
            }, {
                {
                    {
                        12, 12, -62, 13, 13, -24, 14, 20, -71, 15,
                        39, -52
                    }
                }
            }
        };
        // No track at start, so the first stopMusic call does nothing.
        musicTrack = -1;
        musicFiles = new String[]{
            "/1.mid", "/2.mid", "/3.mid", "/4.mid", "/5.mid"
        };
        // Indexed by stage minus 1.
        musicPerStage = new byte[]{
            0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        smsConnection = null;
    }

    /**
     * Sets the 240×320 logical screen, requests full screen, stores instance and starts the game
     * thread. run then begins in state 0, which loads resources before the title.
     */
    public GameCanvas() {
        loading = false;
        frameDelay = 30;
        loadedFromSave = false;
        helpPage = 0;
        instance = this;
        screenWidth = 240;
        screenHeight = 320;
        setFullScreenMode(true);
        (new Thread(this)).start();
    }

    /**
     * Game loop. Each pass sets a deadline frameDelay ms ahead, updates, then paints through
     * serviceRepaints so the paint finishes before the next update, yields, and spins until the
     * deadline. A slow frame is not caught up. When running turns false the app is destroyed.
     */
    public final void run() {
        running = true;
        nextState = 0;
        while (running) {
            nextFrameTime = System.currentTimeMillis() + frameDelay;
            updateState();
            if (running) {
                repaint();
                serviceRepaints();
            }
            Thread.yield();
            // Busy-wait until the frame time has elapsed
            while (System.currentTimeMillis() < nextFrameTime) {
            }
        }
        guangMing.instance.destroyApp(false);
    }

    /**
     * Applies pending input for the current state, then runs that state's update. If the update
     * switches state, the loop runs the new state too in the same frame, so chains such as 0 to 14
     * or a script opening a dialog take effect at once.
     */
    private void updateState() {
        if (paused) {
            return;
        }
        // Input is handled before the update so a key can change the state first.
        if (pendingKey != 0) {
            handleKeyForState();
        }
        boolean repeat = true;
        while (repeat) {
            repeat = false;
            int previousState = nextState;
            switch (nextState) {
                case 0:
                    // State 0 loads animations and the title image, then moves to the title.
                    initGame();
                    setState(14);
                    break;

                case 2:
                    updateMap();
                    break;

                case 3:
                case 19:
                    // Only dialog section 2 lets the leader keep walking, and the camera follow,
                    // while text is shown.
                    if (dialogId == 2) {
                        for (int i = 0; i < actors.length; i++) {
                            if (actors[i] != null) {
                                actors[i].updateState(pendingKey, TileMap.tileW, TileMap.tileH);
                            }
                        }
                        focusOnLeader();
                        moveCamera(cameraX, cameraY);
                    }
                    // Actors in state 2, set by script action 'J', keep animating during any
                    // dialog.
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i] != null && actors[i].state[1] == 2) {
                            actors[i].updateState(0, TileMap.tileW, TileMap.tileH);
                        }
                    }
                    // In bar scenes (modes 5 and 6) a page advances by itself every 30 frames,
                    // because advanceDialog resets pendingCount.
                    if (sceneMode != 6 && sceneMode != 5) {
                        break;
                    }
                    pendingCount++;
                    if (pendingCount == 30) {
                        advanceDialog();
                    }
                    break;

                case 4:
                    updateCameraPan();
                    break;

                case 5:
                    updateScript();
                    break;

                case 8:
                    updateBattleTurn();
                    break;

                case 11:
                    updateTransition();
                    break;

                case 12:
                    startNewGame();
                    break;

                case 14:
                    // The title ends once drawTitle has counted frameCounter down from 10 to -113,
                    // which takes 41 paints at 3 per paint.
                    if (frameCounter <= -113) {
                        setState(9);
                    }
                    break;

                default:
                    break;
            }
            if (previousState != nextState) {
                repeat = true;
            }
        }
    }

    /**
     * Draws the screen for nextState. Some branches also change state or counters (resuming from
     * pause, the state 110 notice, the loading strip, the title countdown), so how often paint
     * runs matters. All drawing is clipped to the logical screen.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (paused) {
            // The resume prompt appears only on the map or in a running battle, since showNotify
            // unpauses the other states itself.
            if (nextState == 2 || nextState == 8 && battleMode != 6) {
                guangMing.drawPanel(g, screenWidth - 127 >> 1, screenHeight - 103 >> 1, 126, 43, 2);
                g.setColor(0);
                g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 124, 140, Graphics.BOTTOM | Graphics.HCENTER);
                // A key pressed while paused resumes music and play here, because updateState does
                // nothing while paused.
                if (pendingKey != 0) {
                    playMusic(musicTrack, -1);
                    paused = false;
                    pendingKey = 0;
                    return;
                }
            }
            return;
        }
        if (loading) {
            if (loadProgress == 1) {
                guangMing.drawPanel(g, 2, 59, screenWidth - 4, 10, 3);
            }
            g.setColor(0xff0000);
            g.fillRect(4, 61, loadProgress * 24, 8);
            return;
        }
        switch (nextState) {
            case 0:
                if (introImage == null) {
                    return;
                }
                // While the intro frame counter is 0, state 0 shows only the title image at a
                // fixed spot.
                if (introFrame == 0) {
                    g.drawImage(introImage, 32, 56, 0);
                    return;
                }
                break;

            case 2:
            case 4:
            case 5:
                drawMapView(g);
                return;

            case 3:
                drawMapView(g);
                // Lines spoken by the current leader go in a left box with portrait 0. Other
                // speakers get a right box, and speaker 2 also gets portrait 1.
                if (dialogSpeakers[dialogIndex] == currentUnitIndex) {
                    drawTextBox(g, dialogLines[dialogIndex], 0, screenHeight - 47, 126, 43, 5);
                    g.drawImage(portraits[0], 18, 230, 0);
                    return;
                }
                drawTextBox(g, dialogLines[dialogIndex], screenWidth - 134, screenHeight - 47, 126, 43, 6);
                if (dialogSpeakers[dialogIndex] == 2) {
                    g.drawImage(portraits[1], 38, 230, 0);
                    return;
                }
                break;

            case 8:
                drawBattle(g);
                return;

            case 9:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImages[0], 0, 0, 0);
                mainMenu.paint(g, 4);
                return;

            case 10:
            case 17:
            case 18:
                menuScreen.paint(g);
                return;

            case 11:
                // Transitions after the closing circle draw the map underneath. Story text has its
                // own black screen instead.
                if (subState >= 2 && subState != 6) {
                    drawMapView(g);
                }
                if (subState == 1 || subState == 2) {
                    g.setColor(0);
                    // Ten arcs 36° apart, each frameCounter degrees wide, cover the screen once
                    // frameCounter reaches 36. updateTransition grows the width by 3 from 6 to
                    // close, and shrinks it from 21 to open.
                    for (int angle = 0; angle < 360; angle += 36) {
                        g.fillArc(-57, -31, 290, 290, angle, frameCounter);
                    }
                } else if (subState == 4) {
                    // Fade: alpha is frameCounter × 32 capped at 255, so from frame 8 the screen
                    // is fully black.
                    guangMing.fillBox(g, 0, 0, screenWidth, screenHeight, (frameCounter << 5 > 255 ? 255 : frameCounter << 5) << 24 | 0);
                } else if (subState == 6) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Pages 0 to 2 scroll as wrapped text, and page 2 also draws two animations.
                    // Later pages are one white centred line.
                    if (pendingCount < 3) {
                        if (pendingCount == 2) {
                            guangMing.drawAnimParts(g, sprites, 58, 102, 6, 1, 0, guangMing.animFrames);
                            guangMing.drawAnimParts(g, sprites, 118, 102, 0, 4, 0, guangMing.animFrames);
                        }
                        guangMing.drawTextLines(g, storyTexts[pendingCount], 20, 0, screenWidth - 28, screenHeight + 30, 1);
                    } else {
                        g.setColor(0xffffff);
                        g.setFont(guangMing.font);
                        g.drawString(storyTexts[pendingCount], screenWidth >>> 1, screenHeight >>> 1, Graphics.BASELINE | Graphics.HCENTER);
                    }
                }
                return;

            case 13:
            case 20: {
                drawMapView(g);
                guangMing.drawPanel(g, screenWidth - 127 >> 1, screenHeight - 103 >> 1, 126, 43, 2);
                g.setFont(guangMing.font);
                g.setColor(0);
                String title;
                if (nextState == 13) {
                    title = "\u83b7\u5f97";
                } else {
                    title = "\u5931\u53bb";
                }
                g.drawString(title, screenWidth / 2, (screenHeight - 103 >> 1) + 17, Graphics.BASELINE | Graphics.HCENTER);
                String itemName;
                // frameCounter carries the item index from the 'G' or 'Q' action and pendingCount
                // the amount. Index 15 shows a fixed label instead of the item name.
                if (frameCounter != 15) {
                    itemName = Unit.itemInfo[frameCounter][0].substring(2);
                } else {
                    itemName = "\u91d1\u94b1";
                }
                String withSign;
                if (nextState == 13) {
                    withSign = itemName + "+";
                } else {
                    withSign = itemName + "-";
                }
                String message = withSign + pendingCount;
                if (frameCounter != 15) {
                    g.drawString(message, screenWidth / 2, (screenHeight - 69 >> 1) + 17, Graphics.BASELINE | Graphics.HCENTER);
                    return;
                }
                g.drawString(message, screenWidth / 2, (screenHeight - 69 >> 1) + 17, Graphics.BASELINE | Graphics.HCENTER);
                return;
            }

            case 14:
                drawTitle(g);
                return;

            case 15:
                drawHelp(g);
                return;

            case 16:
                drawAbout(g);
                return;

            case 30:
                drawIntro(g);
                break;

            case 110:
                noticeTicks++;
                // The notice is drawn on the first two paints. After that, paint itself returns to
                // returnState.
                if (noticeTicks < 3 && noticeTicks > 1 && pendingKey == 0 || noticeTicks <= 2) {
                    guangMing.drawPanel(g, 2, 54, screenWidth - 60, 20, 3);
                    g.setColor(0);
                    g.setFont(guangMing.font);
                    g.drawString("\u65e0\u7269\u54c1", screenWidth / 2 - 47, screenHeight / 2 - 5, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                pendingKey = 0;
                nextState = returnState;
                return;

            case 4587:
                return;

            case 5656:
                // Loading screen shown while loadImages runs. Grey icons are drawn underneath,
                // then the coloured icons clipped to 4 px per paint, so 28 sprite loads reveal up
                // to 112 px.
                introFrame++;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                for (int i = 0; i < 4; i++) {
                    g.drawImage(loadingIconGray, 70 + i * loadingIcon.getWidth(), TileMap.halfH, 0);
                }
                g.setClip(70, TileMap.halfH, 4 * introFrame, 29);
                for (int i = 0; i < 4; i++) {
                    g.drawImage(loadingIcon, 70 + i * loadingIcon.getWidth(), TileMap.halfH, 0);
                }
                return;

            // Error screen entered when the logo cannot load.
            case 50000:
                g.setColor(0);
                g.fillRect(0, 0, 100, 100);
                g.setColor(0xffffff);
                g.drawString("error:" + errorMessage, 0, 0, 0);
                g.drawString("thePos" + this.debugPos, 0, 20, 0);
                return;

            default:
                break;
        }
    }

    /**
     * One map frame. The script gets the first chance; if it switched to state 5, only
     * scrollDirection is reset. Otherwise actors take the key, standing roaming enemies move, and
     * the camera steps toward the leader. Then any roaming-enemy cell in the 3×3 block around the
     * leader whose enemy is within 20 px starts a random battle.
     */
    private void updateMap() {
        advanceScript();
        if (nextState == 2) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].updateState(pendingKey, TileMap.tileW, TileMap.tileH);
                }
            }

            for (int i = 0; i < roamingEnemies.size(); i++) {
                if (((Unit) roamingEnemies.elementAt(i)).state[1] < 14) {
                    ((Unit) roamingEnemies.elementAt(i)).updateBehavior(TileMap.tileW, TileMap.tileH);
                }
            }

            focusOnLeader();
            moveCamera(cameraX, cameraY);
            // The leader's cell comes from its pixel position. The bounds test below keeps the 3×3
            // scan inside objectTiles at map edges.
            int heroCol = actors[currentUnitIndex].state[2] / TileMap.tileW;
            int heroRow = actors[currentUnitIndex].state[3] / TileMap.tileH;
            for (int dx = -1; dx < 2; dx++) {
                for (int dy = -1; dy < 2; dy++) {
                    int col = heroCol + dx;
                    int row = heroRow + dy;
                    // Cell values from -32 down, except -128, encode roaming enemy k as -32-k. For
                    // example, -33 gives element (33 - 30) - 2 = 1.
                    if (col >= 0 && col <= TileMap.mapCols - 1 && row >= 0 && row <= TileMap.mapRows - 1 && TileMap.objectTiles[row][col] <= -32 && TileMap.objectTiles[row][col] != -128 && Unit.isNear((Unit) roamingEnemies.elementAt((-TileMap.objectTiles[row][col] - 30) - 2), actors[currentUnitIndex], 20)) {
                        ((Unit) roamingEnemies.elementAt((-TileMap.objectTiles[row][col] - 30) - 2)).setState(15, -1);
                        // The cell is cleared so the same enemy cannot trigger twice. Stage 12
                        // writes -128, which drawMapView's enemy count also ignores.
                        if (stageNumber == 12) {
                            TileMap.objectTiles[row][col] = -128;
                        } else {
                            TileMap.objectTiles[row][col] = -1;
                        }
                        battleId = 255;
                        setState(8);
                        return;
                    }
                }

            }
            return;
        }
        scrollDirection = 0;
    }

    /**
     * Maps negative device key codes and the KEY_NUM keypad constants to internal codes. On the
     * map, keypad 5 and -5 become 15 instead of 5, so they reach the actors while -6 and -22 still
     * open the menu. Unmapped keys give 1024 so "any key" checks still see a press.
     */
    public final void keyPressed(int key) {
        switch (key) {
            case -22:
            case -6:
            case -5:
            case KEY_NUM5:
                pendingKey = 5;
                break;

            case -21:
            case -7:
                pendingKey = 6;
                break;

            case -4:
            case KEY_NUM6:
                pendingKey = 2;
                break;

            case -3:
            case KEY_NUM4:
                pendingKey = 1;
                break;

            case -2:
            case KEY_NUM8:
                pendingKey = 4;
                break;

            case -1:
            case KEY_NUM2:
                pendingKey = 3;
                break;

            case KEY_NUM1:
                pendingKey = 11;
                break;

            case KEY_NUM3:
                pendingKey = 13;
                break;

            default:
                break;
        }
        if (nextState == 2 && (key == KEY_NUM5 || key == -5)) {
            pendingKey = 15;
        }
        if (pendingKey == 0) {
            pendingKey = 1024;
        }
    }

    /**
     * Releasing any key clears the code. On the map, holding a key is therefore what keeps
     * movement going.
     */
    public final void keyReleased(int key) {
        pendingKey = 0;
    }

    /**
     * Only battle position 0 is drawn, matching the single hero setupBattle places.
     */
    private void drawActors(Graphics g) {
        drawActor(g, 0);
    }

    /**
     * Draws one hero and advances its action animation. State 9 switches to 7 when its animation
     * ends and bumps frameCounter to the next animation. State 7 steps one frame per paint and
     * returns to idle 6 after the last frame. Skills with entry 1 draw the hero at every standing
     * enemy.
     */
    private void drawActor(Graphics g, int battler) {
        int x;
        int y;
        // In state 7 the hero is drawn 40 px right of and 10 px above the target enemy.
        if (actors[battlerIndices[battler]].state[1] == 7 && selectedSkill % 100 != 1) {
            x = enemies[targetIndex].anchorX + 40;
            y = enemies[targetIndex].anchorY - 10;
        } else {
            x = actors[battlerIndices[battler]].anchorX;
            y = actors[battlerIndices[battler]].anchorY;
        }
        if (actors[battlerIndices[battler]].state[1] == 9) {
            if (actors[battlerIndices[battler]].frame >= guangMing.animFrames[actors[battlerIndices[battler]].state[0]][frameCounter].length - 1) {
                actors[battlerIndices[battler]].setState(7, -1);
                frameCounter++;
            }
        } else if (actors[battlerIndices[battler]].state[1] == 7) {
            actors[battlerIndices[battler]].frame++;
            if (actors[battlerIndices[battler]].frame > guangMing.animFrames[actors[battlerIndices[battler]].state[0]][frameCounter].length - 1) {
                actors[battlerIndices[battler]].setState(6, -1);
            }
        }
        if (selectedSkill % 100 == 1 && actors[battlerIndices[battler]].state[1] == 7) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state[1] < 14) {
                    x = enemies[i].anchorX + 40;
                    y = enemies[i].anchorY - 10;
                    actors[battlerIndices[battler]].draw(g, x, y);
                }
            }

        } else {
            actors[battlerIndices[battler]].draw(g, x, y);
        }
        actors[battlerIndices[battler]].drawStatBars(g, 0);
        // The cursor marks the chosen ally in the ally target list, or the acting hero while the
        // command menu is open.
        if (battleMode == 4 && targetMode == 2) {
            if (battler == ((Integer) candidateList.elementAt(listIndex)).intValue()) {
                TileMap.drawImageTile(g, GameMenuScreen.cursorImage, 0, 0, GameMenuScreen.cursorImage.getWidth(), GameMenuScreen.cursorImage.getHeight(), x - 12, y, 0, 4);
            }
        } else if (battleMode == 1 && selectedUnit == battler) {
            TileMap.drawImageTile(g, GameMenuScreen.cursorImage, 0, 0, GameMenuScreen.cursorImage.getWidth(), GameMenuScreen.cursorImage.getHeight(), x - 12, y, 0, 4);
        }
    }

    /**
     * Draws all enemies with health bars and advances the attacking enemy's animation. An
     * attacking enemy is drawn next to its hero target.
     */
    private void drawEnemies(Graphics g) {
        for (int i = 0; i < enemies.length; i++) {
            // The attack frame of enemies[selectedUnit] advances once every three paints as
            // frameTick cycles -1, 0, 1, 2. Passing the last frame returns the enemy to idle 6.
            if (enemies[i].state[1] == 7) {
                enemies[selectedUnit].frameTick++;
                if (enemies[selectedUnit].frameTick == 0) {
                    enemies[selectedUnit].frame++;
                } else if (enemies[selectedUnit].frameTick == 2) {
                    enemies[selectedUnit].frameTick = -1;
                }
                if (enemies[selectedUnit].frame > guangMing.animFrames[enemies[selectedUnit].state[0]][frameCounter].length - 1) {
                    enemies[selectedUnit].setState(6, -1);
                }
            }
            if (enemies[i].state[1] == 9 && enemies[i].frame >= guangMing.animFrames[enemies[i].state[0]][frameCounter].length - 1) {
                enemies[i].setState(7, -1);
                frameCounter++;
            }
            int x;
            int y;
            // The offset beside the hero is -20 px for type 14, -30 px for other types below 16,
            // and 0 from 16 up.
            if (enemies[i].state[1] == 7) {
                int offsetX = 0;
                if (enemies[i].state[0] < 16) {
                    if (enemies[i].state[0] == 14) {
                        offsetX = -20;
                    } else {
                        offsetX = -30;
                    }
                }
                x = actors[battlerIndices[targetIndex]].anchorX + offsetX;
                y = actors[battlerIndices[targetIndex]].anchorY;
            } else {
                x = enemies[i].anchorX;
                y = enemies[i].anchorY;
            }
            enemies[i].draw(g, x, y);
            if (battleMode == 4 && targetMode == 0 && i == ((Integer) candidateList.elementAt(listIndex)).intValue()) {
                TileMap.drawImageTile(g, GameMenuScreen.cursorImage, 0, 0, GameMenuScreen.cursorImage.getWidth(), GameMenuScreen.cursorImage.getHeight(), x + 12, y - 20, 0, 4);
            }
            // Attacking and fallen enemies get no health bar.
            if (enemies[i].state[1] == 7 || enemies[i].state[1] >= 14) {
                continue;
            }
            // Health bar
            g.setColor(0);
            int barX = enemies[i].anchorX + Unit.healthBarRects[enemies[i].state[0] - 12][0];
            int barY = enemies[i].anchorY + Unit.healthBarRects[enemies[i].state[0] - 12][1];
            byte barWidth = Unit.healthBarRects[enemies[i].state[0] - 12][2];
            byte barHeight = Unit.healthBarRects[enemies[i].state[0] - 12][3];
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(0xff0000);
            // The bar fills current over maximum. For example, 30 of 60 on a 20 px bar fills 10
            // px.
            g.fillRect(barX, barY, (enemies[i].attributes[0] * barWidth) / enemies[i].attributes[1], barHeight);
        }

    }

    /**
     * Battle screen: a fixed map view as backdrop between two 56 px black bands, a coloured
     * command panel, then the units and an overlay for the current battleMode.
     */
    private void drawBattle(Graphics g) {
        int backdropX = 19;
        int backdropY = 20;
        // Backdrop camera position per stage, (19, 20) by default.
        switch (stageNumber) {
            case 1:
                backdropX = 328;
                backdropY = 376;
                break;

            case 6:
                backdropX = 360;
                backdropY = 104;
                break;

            case 7:
                backdropX = 360;
                backdropY = 104;
                break;

            case 8:
                backdropX = 232;
                backdropY = 280;
                break;

            case 9:
                backdropX = 120;
                backdropY = 200;
                break;

            case 10:
                backdropX = 264;
                backdropY = 200;
                break;

            case 11:
                backdropX = 200;
                backdropY = 344;
                break;

            default:
                break;
        }
        // During the intro countdown (frameCounter 21 down to 10) the backdrop is redrawn only
        // when frameCounter is divisible by 4.
        if (frameCounter < 10 || frameCounter % 4 == 0 || battleMode != 0) {
            map.render(g, backdropX, backdropY, sprites);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, 56);
            g.fillRect(0, 264, screenWidth, 56);
        }
        g.setColor(9523492);
        g.fillRect(0, 201, screenWidth, 63);
        g.setColor(13996364);
        g.drawLine(0, 201, screenWidth, 201);
        g.setColor(14522191);
        g.fillRect(0, 201, 3, 63);
        g.fillRect(screenWidth - 4, 201, 3, 63);
        g.setColor(6764832);
        g.fillRect(3, 201, 3, 63);
        drawSprite(g, menuImages, screenWidth >>> 1, screenHeight >>> 1, 0, 0, 0, battlePanelFrames, battlePanelRects);
        g.setColor(0);
        g.setFont(guangMing.font);
        g.drawString("\u786e\u5b9a", 81, 248, 0);
        g.drawString("\u8fd4\u56de", 122, 248, 0);
        switch (battleMode) {
            case 0:
            case 13:
                drawEnemies(g);
                drawActors(g);
                // pendingValue 1000 means a skill was just unlocked. The notice stays until
                // confirm clears it in updateBattleTurn.
                if (pendingValue == 1000) {
                    g.setFont(guangMing.font);
                    guangMing.drawPanel(g, 44, 40, 95, 46, 1);
                    drawLabel(g, "\u5b66\u4f1a\u65b0\u6280\u80fd", 60, 58, 0);
                    return;
                }
                break;

            case 1:
                drawEnemies(g);
                drawActors(g);
                drawSprite(g, menuImages, screenWidth >>> 1, screenHeight >>> 1, 1, 0, 0, battlePanelFrames, battlePanelRects);
                battleMenu.paint(g, 2);
                return;

            // On enemy turns the heroes are drawn first, so the attacking enemy appears in front.
            case 2:
                drawActors(g);
                drawEnemies(g);
                return;

            case 5:
                drawActors(g);
                drawEnemies(g);
                return;

            // Victory screen listing experience, gold and items from battleRewards. A level-up
            // panel is added while pendingCount names a standing hero whose attributes[9] is 0 and
            // that hero's slot is below 3.
            case 6: {
                drawEnemies(g);
                drawActors(g);
                guangMing.fillBox(g, 0, 56, screenWidth, screenHeight - 182, -2139653257);
                g.setColor(11688213);
                g.drawRect(0, 56, screenWidth, screenHeight - 182);
                g.setColor(14388538);
                g.drawRect(1, 57, screenWidth - 2, screenHeight - 184);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
                g.drawString("\u6218\u6597\u80dc\u5229", 88, 76, Graphics.BASELINE | Graphics.HCENTER);
                g.setFont(guangMing.font);
                g.setColor(0xffffff);
                g.drawString("\u83b7\u5f97\u7ecf\u9a8c", 38, 96, 0);
                g.drawString("" + battleRewards[enemies.length], 113, 96, 0);
                g.drawString("\u83b7\u5f97\u91d1\u94b1", 38, 116, 0);
                g.drawString("" + battleRewards[enemies.length + 1], 113, 116, 0);
                g.drawString("\u83b7\u5f97\u7269\u54c1", 38, 136, 0);
                int itemY = 136;
                // Only item slots that hold an id are listed, 20 px apart.
                for (int i = 0; i < battleRewards.length - 2; i++) {
                    if (battleRewards[i] != -1) {
                        g.drawString(Unit.itemInfo[battleRewards[i]][0].substring(2), 118, itemY, 0);
                        itemY += 20;
                    }
                }

                if (pendingCount != -1) {
                    for (int i = 0; i < battlerIndices.length; i++) {
                        if (actors[battlerIndices[i]].state[1] < 14 && actors[battlerIndices[i]].attributes[9] == 0 && i == pendingCount) {
                            pendingValue = battlerIndices[i];
                            break;
                        }
                    }

                    if (pendingValue < 3) {
                        guangMing.drawPanel(g, 44, 40, 95, 46, 1);
                        drawLabel(g, "\u897f\u5965\u5347\u7ea7", 64, 58, 0);
                        return;
                    }
                }
                break;
            }

            case 7:
                drawEnemies(g);
                drawActors(g);
                // Defeat: two white lines grow 8 px per paint until frameCounter reaches 118, then
                // the label appears.
                if (frameCounter < 118) {
                    frameCounter += 8;
                } else {
                    g.setColor(7830391);
                    g.fillRect(57, 40, 64, 20);
                    g.setColor(0xffffff);
                    g.drawString("\u6218\u6597\u5931\u8d25", 66, 43, 0);
                }
                g.setColor(0xffffff);
                g.drawLine(0, 40, frameCounter, 40);
                g.drawLine(screenWidth - frameCounter, 60, screenWidth, 60);
                return;

            // Skill and item lists are both drawn through mainMenu.
            case 8:
            case 11:
                drawEnemies(g);
                drawActors(g);
                mainMenu.paint(g, 3);
                return;

            // Mode 9 follows an escape roll that did not succeed. It lasts until a key or 20
            // frames.
            case 9:
                drawEnemies(g);
                drawActors(g);
                guangMing.drawPanel(g, 44, 40, 95, 46, 1);
                drawLabel(g, "\u9003\u8dd1\u5931\u8d25", 64, 58, 0);
                return;

            // Mode 10 follows a skill whose cost exceeds the hero's matching attribute. Any key
            // returns to the command menu.
            case 10:
                drawEnemies(g);
                drawActors(g);
                guangMing.drawPanel(g, 44, 40, 95, 46, 1);
                drawLabel(g, "\u6cd5\u529b\u4e0d\u8db3", 64, 58, 0);
                return;

            default:
                drawEnemies(g);
                drawActors(g);
                break;
        }
    }

    private static void drawLabel(Graphics g, String text, int x, int y, int color) {
        g.setFont(guangMing.font);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    /**
     * Renders the map at the camera, then runs sceneMode's overlay. Mode 7 counts enemy cells and
     * drops to 0 when none remain. Mode 6 resets the bars and becomes 5. Mode 5 grows the bars 4
     * px per paint up to 20. Mode 4 shrinks them and then starts stage music.
     */
    private void drawMapView(Graphics g) {
        map.render(g, cameraX, cameraY, sprites);
        if (sceneMode == 7) {
            int enemiesLeft = 0;
            for (int row = 0; row < TileMap.mapRows; row++) {
                for (int col = 0; col < TileMap.mapCols; col++) {
                    if (TileMap.objectTiles[row][col] < -31 && TileMap.objectTiles[row][col] != -128) {
                        enemiesLeft++;
                    }
                }

            }

            g.setColor(0xff0000);
            g.setColor(0);
            if (enemiesLeft == 0) {
                sceneMode = 0;
            }
            return;
        }
        if (sceneMode == 6) {
            letterboxHeight = 0;
            sceneMode = 5;
            return;
        }
        if (sceneMode == 5) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, letterboxHeight);
            g.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
            // Growing in 4 px steps from 0 keeps the height a multiple of 4, which mode 4 needs to
            // hit exactly 0.
            if (letterboxHeight < 20) {
                letterboxHeight += 4;
            }
        } else if (sceneMode == 4) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, letterboxHeight);
            g.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
            letterboxHeight -= 4;
            if (letterboxHeight == 0) {
                // Music is restored only when the bars close, because loadStage skips music during
                // modes 5 and 6.
                musicTrack = musicPerStage[stageNumber - 1];
                playMusic(musicTrack, -1);
                sceneMode = 0;
            }
        }
    }

    /**
     * Draws the title on white and lowers frameCounter by 3 per paint, down to -113.
     */
    private static void drawTitle(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(introImage, 32, 56, 0);
        if (frameCounter > -113) {
            frameCounter -= 3;
        }
    }

    /**
     * Draws a dialog box and as many lines of up to 7 characters as fit, starting at textOffset; a
     * '#' ends a line early and is skipped. textEndOffset records where drawing stopped. For
     * example, 'ABC#DEFGHIJK' gives 'ABC', 'DEFGHIJ' and 'K'.
     */
    private void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int style) {
        // The left box (style 5) moves 9 px right, the right box moves 7 px left, and both rise 10
        // px.
        if (style == 5) {
            x += 9;
        } else {
            x -= 7;
        }
        y -= 10;
        guangMing.drawPanel(g, x, y, w, h, style);
        g.setColor(0);
        g.setFont(guangMing.font);
        String line = null;
        int pos = textOffset;
        int lineY = y + 8;
        // Lines hold at most 7 characters; '#' ends a line early
        do {
            int len = text.indexOf('#', pos) - pos;
            if (len < 0 || len > 7) {
                len = 7;
            }
            // When the rest of the text fits on this line it is taken whole, and pos stops at the
            // end. Any remaining rows then draw empty strings.
            if (text.length() > pos + len) {
                line = text.substring(pos, pos + len);
                pos += len;
                if (len < 7) {
                    pos++;
                }
            } else {
                line = text.substring(pos, text.length());
                pos = text.length();
            }
            g.drawString(line, x + 2, lineY, Graphics.TOP | Graphics.LEFT);
        } while ((lineY += guangMing.font.getHeight() + 2) < y + h - guangMing.font.getHeight());
        textEndOffset = pos;
    }

    /**
     * Loads the animation table, logo and title image, then builds the menu screen handler used by
     * states 10, 17 and 18.
     */
    private void initGame() {
        loadAnimationsAndLogo();
        menuScreen = null;
        menuScreen = new GameMenuScreen();
    }

    /**
     * Starts a fresh game. It loads images, clears actors, the dead list, items and tasks, sets
     * stage 1 with 1500 gold, loads the script with zeroed flags and 75 ms frames, and enters the
     * map state.
     */
    private void startNewGame() {
        startTime = System.currentTimeMillis();
        loadImages();
        actors = null;
        map = null;
        deadActors = null;
        deadActors = new Vector();
        actors = new Unit[40];
        stageNumber = 1;
        loadedFromSave = false;
        Unit.itemCounts = null;
        Unit.itemCounts = new byte[Unit.itemInfo.length];
        for (int i = 0; i < GameMenuScreen.taskDone.length; i++) {
            GameMenuScreen.taskDone[i] = 0;
        }

        sceneMode = 0;
        gold = 1500;
        loadScript();
        frameDelay = 75;
        setState(2);
    }

    /**
     * Restores a save from bytes in this order: time, stage, roaming type and level, flags, item
     * counts, gold, then three party actors each with a slot byte, 8 placement ints, attributes
     * and three equipment ids. A read error stops reading quietly, and later fields keep their
     * defaults.
     */
    public final void loadGame(byte[] record) {
        startTime = System.currentTimeMillis();
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        try {
            actors = null;
            actors = new Unit[40];
            loadedTime = in.readLong();
            Unit.itemCounts = new byte[Unit.itemInfo.length];
            stageNumber = in.readByte();
            roamingEnemyType = in.readInt();
            roamingEnemyLevel = in.readInt();
            // Must be set before loadScript, so that the flags are allocated but not zeroed before
            // in.read fills them.
            loadedFromSave = true;
            loadScript();
            // Fills the array that loadScript allocated; its length, 160, sets how many bytes are
            // read.
            in.read(flags);
            loadStage(stageNumber);
            loadImages();
            // Re-applies the recoloured sprites when the save lies between completion of script
            // entries 58 and 19, as the fade after entry 58 does.
            if (flags[58] != 0 && flags[19] == 0) {
                sprites[0] = null;
                sprites[0] = loadEncodedImage("/0.png", 4241, 41, new int[]{
                    16777215, 7025762, 3636047, 15917049, 5218151, 6228489, 6499886, 7798799, 13983647,
                    7342796, 7546910, 8359547, 13770293, 15808353, 8394785, 10128127, 7536645, 8726843, 7094622,
                    8849947, 10888307, 9399934, 3871270, 12295082, 6619143, 7208975, 5060935, 1968667, 14042023,
                    14104758, 2118708, 8141166
                });
                sprites[2] = null;
                sprites[2] = loadEncodedImage("/2.png", 3368, 41, new int[]{
                    16777215, 11849228, 5580301, 9186576, 2169088, 3946804, 2308404, 12990736, 6827811,
                    3758608, 14033210, 6313301, 10854555, 9699436, 6492253, 6259467
                });
            }
            for (int i = 0; i < Unit.itemCounts.length; i++) {
                Unit.itemCounts[i] = in.readByte();
            }
            // Task 0 counts as done once item 0 reaches 10, matching the 'G' action and battle
            // drops.
            if (Unit.itemCounts[0] > 9) {
                GameMenuScreen.taskDone[0] = 1;
            } else {
                GameMenuScreen.taskDone[0] = 0;
            }

            gold = in.readInt();
            for (int i = 0; i < 3; i++) {
                int spawnData[] = new int[7];
                byte actorIndex = in.readByte();
                actors[actorIndex] = new Unit();
                for (int j = 0; j < 8; j++) {
                    // The eighth placement int is stored in slot 5 of the seven-int array.
                    if (j == 7) {
                        spawnData[5] = in.readInt();
                    } else {
                        spawnData[j] = in.readInt();
                    }
                }

                actors[actorIndex].spawn(spawnData, actorIndex);
                // initAttributes runs first so that attributes exists. The attribute array's
                // length decides how many ints are read next.
                actors[actorIndex].initAttributes(9, 0);
                for (int j = 0; j < actors[actorIndex].attributes.length; j++) {
                    actors[actorIndex].attributes[j] = in.readInt();
                }

                actors[actorIndex].weaponId = in.readInt();
                actors[actorIndex].armorId = in.readInt();
                actors[actorIndex].shoesId = in.readInt();
            }

        } catch (IOException e) {
        }
        try {
            bytes.close();
            in.close();
        } catch (IOException e) {
        }
        // The camera starts on slot 0, so the three saved actors are expected to include slot 0.
        currentUnitIndex = 0;
        frameDelay = 75;
        cameraX = targetCameraX = actors[currentUnitIndex].state[2];
        cameraY = targetCameraY = actors[currentUnitIndex].state[3];
        moveCamera(cameraX, cameraY);
        nextState = 2;
        sceneMode = 0;
    }

    /**
     * Reads script1.txt byte by byte into 160 entries, each ending at a '#' that is kept. Bytes
     * become chars directly, so the file must be single-byte text. Then it allocates or zeroes
     * flags and sets the current stage's range.
     */
    private void loadScript() {
        String path = "/script1.txt";
        InputStream in = path.getClass().getResourceAsStream(path);
        scriptLines = new String[160];
        for (int i = 0; i < 160; i++) {
            scriptLines[i] = "";
        }

        int line = 0;
        try {
            byte ch;
            // Script lines are terminated by '#'
            while ((ch = (byte) in.read()) != -1) {
                scriptLines[line] = scriptLines[line] + (char) ch;
                if (ch == '#') {
                    line++;
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // Flags are zeroed only for a new game. After a load they already hold saved values.
        if (!loadedFromSave) {
            if (flags == null) {
                flags = new byte[160];
            }
            for (int i = 0; i < 160; i++) {
                flags[i] = 0;
            }

            conditionResult = false;
            scriptCurrentLine = null;
            scriptCounter = 0;
        } else if (flags == null) {
            flags = new byte[160];
        }
        // Stage 1 gives range 0 to 27 and stage 2 gives 28 to 29.
        scriptStart = stageBounds[stageNumber - 1] + 1;
        scriptEnd = stageBounds[stageNumber];
        nextLineIndex = scriptStart;
    }

    /**
     * Finds at most one script entry whose condition holds, starting where the last scan stopped,
     * and passes its action text to state 5. In stages 9 to 11, shared entries 63 to 69 are
     * checked first while nextLineIndex is above 62. The scan resumes after the matched entry, so
     * entries take turns instead of the first one always winning.
     */
    private void advanceScript() {
        scriptCounter++;
        if (stageNumber > 8 && stageNumber < 12 && nextLineIndex > 62) {
            for (int line = nextLineIndex; line < 70; line++) {
                if (checkScriptCondition(scriptLines[line])) {
                    currentLineIndex = line;
                    nextLineIndex = line + 1;
                    if (nextLineIndex == 70) {
                        nextLineIndex = scriptStart;
                    }
                    nextState = 5;
                    scriptCurrentLine = scriptLines[line];
                    int at;
                    for (at = 0; scriptCurrentLine.charAt(at) != '@'; at++) {
                    }
                    scriptCurrentLine = scriptCurrentLine.substring(at + 1, scriptCurrentLine.length());
                    return;
                }
                if (line == 69) {
                    nextLineIndex = scriptStart;
                }
            }
        }
        for (int line = nextLineIndex; line < scriptEnd + 1; line++) {
            // Once entry 16 has completed (scriptTimer 100), entry 17 is never picked.
            if (line == 17 && scriptTimer == 100) {
                continue;
            }
            if (checkScriptCondition(scriptLines[line])) {
                // Between completion of entries 58 and 19, entries listed in skipScriptIds are
                // passed over. Wrapping still happens if the skipped entry is the last one.
                if (flags[58] != 0 && flags[19] == 0) {
                    int i;
                    for (i = 0; i < skipScriptIds.length && line != skipScriptIds[i]; i++) {
                    }
                    if (i < skipScriptIds.length) {
                        if (line == scriptEnd) {
                            nextLineIndex = scriptStart;
                            if (stageNumber > 8 && stageNumber < 12) {
                                nextLineIndex = 63;
                            }
                        }
                        continue;
                    }
                }
                currentLineIndex = line;
                nextLineIndex = line + 1;
                // Past the stage's last entry the scan wraps to the start, or in stages 9 to 11 to
                // 67, so the next frame checks 67 to 69 first.
                if (nextLineIndex == scriptEnd + 1) {
                    nextLineIndex = scriptStart;
                    if (stageNumber > 8 && stageNumber < 12) {
                        nextLineIndex = 67;
                    }
                }
                nextState = 5;
                scriptCurrentLine = scriptLines[line];
                int at;
                // Drops the condition. Only the text after '@' is passed to runScriptLine.
                for (at = 0; scriptCurrentLine.charAt(at) != '@'; at++) {
                }
                scriptCurrentLine = scriptCurrentLine.substring(at + 1, scriptCurrentLine.length());
                return;
            }
            if (line == scriptEnd) {
                nextLineIndex = scriptStart;
                if (stageNumber > 8 && stageNumber < 12) {
                    nextLineIndex = 67;
                }
            }
        }
    }

    /**
     * Evaluates the condition before '@' from left to right with no precedence. Each test sets
     * conditionResult; '|' returns true at once if the result so far holds, and '&' returns false
     * at once if it does not. Fields are fixed-width lowercase hex. For example, 'E0a1|E0bf@'
     * holds when flags[10] is 1 or flags[11] is above 0.
     */
    private boolean checkScriptCondition(String script) {
        char op;
        while ((op = script.charAt(0)) != '@') {
            if (op == '|') {
                if (conditionResult) {
                    return true;
                }
                script = script.substring(1, script.length());
                continue;
            }
            if (op == '&') {
                if (conditionResult) {
                    script = script.substring(1, script.length());
                    continue;
                }
                return false;
            }
            if (op == 'T') {
                // 'T' compares digits 2 to 8 with scriptCounter and skips 9 characters. Digit 1 is
                // not read.
                if (parseHexField(script, 2, 8) == scriptCounter) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                script = script.substring(9, script.length());
                continue;
            }
            if (op == 'E') {
                int flagIndex = parseHexField(script, 1, 2);
                int expected;
                // 'E' reads a flag index and an expected digit. Expected digit f means any
                // positive count, so 'E0af' holds once entry 10 has completed at least once.
                if ((expected = parseHexField(script, 3, 3)) == 15 && flags[flagIndex] > 0) {
                    conditionResult = true;
                } else if (flags[flagIndex] == expected) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                script = script.substring(4, script.length());
                continue;
            }
            if (op == 'K') {
                int key = parseHexField(script, 1, 2);
                // 'K' holds while the held key's internal code equals digits 1 to 2.
                if (pendingKey == key) {
                    conditionResult = true;
                    script = script.substring(3, script.length());
                    continue;
                }
                conditionResult = false;
                script = script.substring(3, script.length());
                continue;
            }
            if (op == 'C') {
                int mode;
                // Modes other than 0, 2 and 3 test whether two actors are within 40 px. The test
                // is false when either actor is missing or in state 3 (walking).
                if ((mode = parseHexField(script, 1, 1)) != 0 && mode != 2 && mode != 3) {
                    int firstActor = parseHexField(script, 2, 3);
                    int secondActor = parseHexField(script, 4, 5);
                    if (actors[secondActor] != null && actors[firstActor] != null && actors[secondActor].state[1] != 3 && actors[firstActor].state[1] != 3) {
                        if (Unit.isNear(actors[firstActor], actors[secondActor], 40)) {
                            conditionResult = true;
                        } else {
                            conditionResult = false;
                        }
                    } else {
                        conditionResult = false;
                    }
                    script = script.substring(6, script.length());
                    continue;
                }
                int actorIndex = parseHexField(script, 2, 3);
                // Area tests use a box 8 px wide and 3 px tall, starting 4 px left of and 3 px
                // above the actor's position.
                int actorLeft = actors[actorIndex].state[2] - 4;
                int actorTop = actors[actorIndex].state[3] - 3;
                int left;
                int top;
                int right;
                int bottom;
                // Mode 0 gives pixel bounds with three hex digits each. Modes 2 and 3 give cell
                // bounds that include the whole last cell; with 16 px cells, columns 2 to 3 become
                // 32 to 64. Mode 3 inverts the result.
                if (mode == 0) {
                    left = parseHexField(script, 4, 6);
                    top = parseHexField(script, 7, 9);
                    right = parseHexField(script, 10, 12);
                    bottom = parseHexField(script, 13, 15);
                    script = script.substring(16, script.length());
                } else {
                    left = parseHexField(script, 4, 5) * TileMap.tileW;
                    top = parseHexField(script, 6, 7) * TileMap.tileH;
                    right = parseHexField(script, 8, 9) * TileMap.tileW + TileMap.tileW;
                    bottom = parseHexField(script, 10, 11) * TileMap.tileH + TileMap.tileH;
                    script = script.substring(12, script.length());
                }
                if (actorLeft <= right && actorLeft + 8 >= left && actorTop <= bottom && actorTop + 3 >= top) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                if (mode == 3) {
                    conditionResult = !conditionResult;
                }
                continue;
            }
            if (op == 'N') {
                // 'N' holds when the task's taskDone entry is 1; expected digit 0 inverts it. It
                // leaves its digit in frameCounter.
                int task = parseHexField(script, 1, 1);
                frameCounter = parseHexField(script, 2, 2);
                if (GameMenuScreen.taskDone[task] == 1) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                if (frameCounter == 0) {
                    conditionResult = !conditionResult;
                }
                script = script.substring(3, script.length());
                continue;
            }
            if (op == 'H') {
                // 'H' compares an item count with digits 3 to 4. Mode digit 1 needs at least that
                // many, other modes need fewer. It leaves its values in frameCounter, pendingCount
                // and pendingValue.
                frameCounter = parseHexField(script, 1, 2);
                if (frameCounter != 255) {
                    pendingCount = parseHexField(script, 3, 4);
                    pendingValue = parseHexField(script, 5, 5);
                    if (pendingValue == 1) {
                        if (Unit.itemCounts[frameCounter] >= pendingCount) {
                            conditionResult = true;
                        } else {
                            conditionResult = false;
                        }
                    } else if (Unit.itemCounts[frameCounter] < pendingCount) {
                        conditionResult = true;
                    } else {
                        conditionResult = false;
                    }
                    script = script.substring(6, script.length());
                }
                continue;
            }
            if (op == 'M') {
                // 'M' holds when the actor slot is filled; digit 0 inverts it.
                frameCounter = parseHexField(script, 1, 2);
                pendingCount = parseHexField(script, 3, 3);
                if (actors[frameCounter] != null) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                if (pendingCount == 0) {
                    conditionResult = !conditionResult;
                }
                script = script.substring(4, script.length());
                continue;
            }
            if (op == 'Z') {
                // 'Z' checks actor 0's weapon (0), armour (1) or shoes (2) id against digits 2 to
                // 3.
                frameCounter = parseHexField(script, 1, 1);
                pendingCount = parseHexField(script, 2, 3);
                conditionResult = false;
                if (frameCounter == 0) {
                    if (actors[0].weaponId == pendingCount) {
                        conditionResult = true;
                    }
                } else if (frameCounter == 1) {
                    if (actors[0].armorId == pendingCount) {
                        conditionResult = true;
                    }
                } else if (frameCounter == 2 && actors[0].shoesId == pendingCount) {
                    conditionResult = true;
                }
                script = script.substring(4, script.length());
            }
        }
        return conditionResult;
    }

    /**
     * Points the camera target at the current leader. moveCamera then walks there 4 px per call.
     */
    private static void focusOnLeader() {
        targetCameraX = actors[currentUnitIndex].state[2];
        targetCameraY = actors[currentUnitIndex].state[3];
    }

    /**
     * Advances the state 11 transition chosen by subState. Each kind ends by moving to the battle,
     * the map or back to the script. frameCounter starts from setState(11) or the 'Y' action, and
     * pendingCount sets the length of timed kinds.
     */
    private void updateTransition() {
        if (subState == 0) {
            nextState = 5;
            return;
        }
        if (subState == 1) {
            frameCounter += 3;
            if (frameCounter > 36) {
                setState(8);
                return;
            }
        } else if (subState == 2) {
            frameCounter -= 3;
            if (frameCounter < 1) {
                // After the opening circle, a random encounter returns to the map and a scripted
                // battle resumes its script entry.
                if (battleId == 255) {
                    setState(2);
                    return;
                }
                setState(5);
                return;
            }
        } else if (subState != 3 && subState != 5) {
            if (subState == 4) {
                frameCounter++;
                if (frameCounter > pendingCount) {
                    // A fade that finishes entry 58 swaps in recoloured copies of sprites 0 and 2
                    // and marks the map for redraw. Completing entry 19 later restores the
                    // originals.
                    if (currentLineIndex == 58) {
                        sprites[0] = null;
                        sprites[0] = loadEncodedImage("/0.png", 4241, 41, new int[]{
                            16777215, 7025762, 3636047, 15917049, 5218151, 6228489, 6499886, 7798799,
                            13983647, 7342796, 7546910, 8359547, 13770293, 15808353, 8394785, 10128127, 7536645,
                            8726843, 7094622, 8849947, 10888307, 9399934, 3871270, 12295082, 6619143, 7208975,
                            5060935, 1968667, 14042023, 14104758, 2118708, 8141166
                        });
                        sprites[2] = null;
                        sprites[2] = loadEncodedImage("/2.png", 3368, 41, new int[]{
                            16777215, 11849228, 5580301, 9186576, 2169088, 3946804, 2308404, 12990736,
                            6827811, 3758608, 14033210, 6313301, 10854555, 9699436, 6492253, 6259467
                        });
                        map.dirty = true;
                    }
                    setState(5);
                    return;
                }
            } else if (subState == 6) {
                // Story pages scroll 2 px per frame and end on any key or once past the last line;
                // later pages last 16 frames. Either way the next state is frameCounter, which is
                // 12 (new game) when the story starts from the main menu.
                if (pendingCount < 3) {
                    guangMing.scrollOffset += 2;
                    guangMing.scrollLine = guangMing.scrollOffset / guangMing.lineHeight;
                    if (pendingKey != 0 || guangMing.scrollLine > guangMing.lineOffsets.size()) {
                        setState(frameCounter);
                        return;
                    }
                } else {
                    pendingValue++;
                    if (pendingValue > 16) {
                        setState(frameCounter);
                    }
                }
            }
        } else {
            // Substates 3 and 5 let the first 30 actor slots move for pendingCount frames, and 5
            // also keeps the camera on the leader.
            for (int i = 0; i < 30; i++) {
                if (actors[i] != null) {
                    actors[i].updateState(0, TileMap.tileW, TileMap.tileH);
                }
            }
            frameCounter++;
            if (frameCounter > pendingCount) {
                setState(5);
                return;
            }
            if (subState == 5) {
                focusOnLeader();
                moveCamera(cameraX, cameraY);
            }
        }
    }

    /**
     * Runs the current action text. When the entry is complete it applies entry-specific effects,
     * counts the entry in flags and returns to the map.
     */
    private void updateScript() {
        if (runCurrentScript()) {
            // Entry 19 ends the recoloured span by reloading the normal images.
            if (currentLineIndex == 19) {
                sprites[0] = null;
                sprites[2] = null;
                try {
                    sprites[0] = Image.createImage("/0.png");
                    sprites[2] = Image.createImage("/2.png");
                } catch (IOException e) {
                }
            }
            if (currentLineIndex == 16) {
                scriptTimer = 100;
            }
            // The count lets 'E' conditions see that this entry has run, so an entry guarded by
            // its own flag runs only once.
            flags[currentLineIndex]++;
            setState(2);
        }
    }

    /**
     * State 4. Actors keep moving while the camera steps toward the target from the 'P' action.
     * One frame after it arrives, the fast frame rate is dropped and the script resumes.
     */
    private void updateCameraPan() {
        if (cameraPanFinished) {
            frameDelay = 75;
            nextState = 5;
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].updateState(0, TileMap.tileW, TileMap.tileH);
            }
        }

        moveCamera(cameraX, cameraY);
        if (cameraX == targetCameraX && cameraY == targetCameraY) {
            cameraPanFinished = true;
        }
    }

    /**
     * Draws one frame built from parts. Each (rect row, dx, dy) triple picks a source rectangle
     * and centres it at (x+dx, y+dy), and a frame with fewer than three values still draws one
     * part. For example, a 31×31 rect with dx -1 and dy -90 around (120, 160) is drawn at (104,
     * 55).
     */
    public static void drawSprite(Graphics g, Image images[], int x, int y, int type, int anim, int frame, short anims[][][][], short rects[][]) {
        int partCount;
        if ((partCount = anims[type][anim][frame].length / 3) == 0) {
            partCount = 1;
        }
        for (int part = 0; part < partCount; part++) {
            short dx = anims[type][anim][frame][part * 3 + 1];
            short dy = anims[type][anim][frame][part * 3 + 2];
            short rectIndex = anims[type][anim][frame][part * 3];
            TileMap.drawImageTile(g, images[rects[rectIndex][0]], rects[rectIndex][1], rects[rectIndex][2], rects[rectIndex][3], rects[rectIndex][4], x + dx - rects[anims[type][anim][frame][part * 3]][3] / 2, y + dy - rects[anims[type][anim][frame][part * 3]][4] / 2, 0, rects[rectIndex].length == 6 ? rects[rectIndex][5] : 0);
        }

    }

    /**
     * Builds a battle. Hero slot 0 is placed at its anchor with status cleared. Enemies are either
     * 1 to 3 random ones of the roaming type and level in a random formation, or the
     * scriptedBattles row. Then the panel images, command menu and battle music are set up.
     */
    private void setupBattle() {
        try {
            GameMenuScreen.cursorImage = Image.createImage("/cursor.png");
        } catch (IOException e) {
        }
        battlerIndices = new int[1];
        battlerIndices[0] = 0;
        actors[0].setAnchor(leaderOffset[0][0] + 43 + (screenWidth >>> 1), leaderOffset[0][1] + (screenHeight >>> 1));
        actors[0].clearStatusEffects();
        actors[0].setState(-1, -1);
        if (battleId == 255) {
            int count;
            // nextInt can be negative, so the remainder is flipped into 0 to 2 before adding 1.
            if ((count = random.nextInt() % 3) < 0) {
                count = -count;
            }
            count++;
            enemies = new Unit[count];
            for (int i = 0; i < count; i++) {
                random.nextInt();
                enemies[i] = new Unit();
                enemies[i].initTypeState(roamingEnemyType, -1);
                enemies[i].initAttributes(roamingEnemyLevel, 0);
            }

            if (enemies.length == 1) {
                enemies[0].setAnchor(formationOffsets[0][0] + (screenWidth >>> 1), formationOffsets[0][1] + (screenHeight >>> 1));
            } else if (enemies.length == 2) {
                int roll;
                // Two enemies: one always takes slot 0. For roll 1 or 2, enemy 1 takes slot 2 or
                // 3; for roll 0 or 3, enemy 0 takes slot 1 or 4.
                if ((roll = Math.abs(random.nextInt() % 4)) != 1 && roll != 2) {
                    enemies[1].setAnchor(formationOffsets[0][0] + (screenWidth >>> 1), formationOffsets[0][1] + (screenHeight >>> 1));
                    enemies[0].setAnchor(formationOffsets[roll + 1][0] + (screenWidth >>> 1), formationOffsets[roll + 1][1] + (screenHeight >>> 1));
                } else {
                    enemies[0].setAnchor(formationOffsets[0][0] + (screenWidth >>> 1), formationOffsets[0][1] + (screenHeight >>> 1));
                    enemies[1].setAnchor(formationOffsets[roll + 1][0] + (screenWidth >>> 1), formationOffsets[roll + 1][1] + (screenHeight >>> 1));
                }
            } else if (enemies.length == 3) {
                // Three enemies: enemy 1 takes the centre, and the other two take slots 1 and 2,
                // or 4 and 3.
                enemies[1].setAnchor(formationOffsets[0][0] + (screenWidth >>> 1), formationOffsets[0][1] + (screenHeight >>> 1));
                int position;
                if ((random.nextInt() & 1) == 0) {
                    position = 1;
                } else {
                    position = 4;
                }
                enemies[0].setAnchor(formationOffsets[position][0] + (screenWidth >>> 1), formationOffsets[position][1] + (screenHeight >>> 1));
                if (position == 1) {
                    position++;
                } else {
                    position--;
                }
                enemies[2].setAnchor(formationOffsets[position][0] + (screenWidth >>> 1), formationOffsets[position][1] + (screenHeight >>> 1));
            }
        } else {
            int count = scriptedBattles[battleId].length >>> 2;
            enemies = new Unit[count];
            for (int i = 0; i < count; i++) {
                byte type = scriptedBattles[battleId][i * 4];
                enemies[i] = new Unit();
                enemies[i].initTypeState(type, 6);
                enemies[i].initAttributes(scriptedBattles[battleId][(i * 4) + 1], 0);
                // Scripted y values get 56 px added to clear the black band at the top.
                enemies[i].setAnchor(scriptedBattles[battleId][(i * 4) + 2], scriptedBattles[battleId][(i * 4) + 3] + 56);
            }

        }
        menuImages = new Image[2];
        try {
            menuImages[0] = Image.createImage("/fu0.png");
            menuImages[1] = Image.createImage("/m.png");
        } catch (IOException e) {
        }
        battleMenu = new Menu("\u6218\u6597\u83dc\u5355", battleMenuItems, null, 2);
        battleMenu.setPosition(10, screenHeight - 40, screenWidth - 20, 40);
        battleMenu.setKeys(1, 2, 5, 6);
        battleMenu.state = 2;
        selectedSkill = 44;
        stopMusic();
        musicTrack = 2;
        playMusic(musicTrack, -1);
    }

    /**
     * Time-gauge turn order. Each round adds every standing hero's speed (with shoes) to
     * attributes[12] and every standing enemy's attributes[6] to attributes[14]. The first unit at
     * 700 or more whose attributes[6] is below speedLimit acts. Returns 100+position for a hero,
     * 200+index for an enemy, or 100 after 1000 rounds with no winner. Heroes are checked first,
     * so they win ties within a round.
     */
    private int pickNextActor() {
        boolean found = false;
        int speedLimit = 700;
        int next = 0;
        int rounds = 0;
        while (!found) {
            if (++rounds > 1000) {
                return 100;
            }
            for (int i = 0; i < battlerIndices.length; i++) {
                if (actors[battlerIndices[i]].state[1] <= 13) {
                    actors[battlerIndices[i]].attributes[12] += actors[battlerIndices[i]].getSpeed(actors[battlerIndices[i]].shoesId);
                    if (actors[battlerIndices[i]].attributes[12] >= 700 && actors[battlerIndices[i]].attributes[6] < speedLimit && !found) {
                        speedLimit = actors[battlerIndices[i]].attributes[6];
                        // Heroes keep the excess above 700, while enemies restart from 0.
                        actors[battlerIndices[i]].attributes[12] = actors[battlerIndices[i]].attributes[12] - 700;
                        next = 100 + i;
                        found = true;
                    }
                }
            }

            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state[1] <= 13) {
                    enemies[i].attributes[14] += enemies[i].attributes[6];
                    if (enemies[i].attributes[14] >= 700 && enemies[i].attributes[6] < speedLimit && !found) {
                        enemies[i].attributes[14] = 0;
                        next = 200 + i;
                        found = true;
                    }
                }
            }

        }
        return next;
    }

    /**
     * Advances battleMode. Like updateState, it loops while the mode changes, so a finished action
     * and the next turn choice can happen in one frame.
     */
    private void updateBattleTurn() {
        boolean repeat = true;
        while (repeat) {
            int previousMode = battleMode;
            if (battleMode == 0) {
                // Intro countdown from 21: build the battle, slide the hero in during 20 to 11,
                // set everyone idle at 10, then choose turns below 10.
                if (frameCounter == 21) {
                    setupBattle();
                }
                frameCounter--;
                if (frameCounter < 10) {
                    if (pendingValue == 1000) {
                        if (pendingKey == 5) {
                            pendingValue = 0;
                        }
                    } else {
                        selectedUnit = pickNextActor();
                        if (selectedUnit / 100 == 1) {
                            selectedUnit %= 100;
                            int i;
                            // A hero carrying status effect 2 skips the menu and attacks a random
                            // standing enemy.
                            for (i = 0; i < actors[battlerIndices[selectedUnit]].statusEffects.length && actors[battlerIndices[selectedUnit]].statusEffects[i][0] != 2; i++) {
                            }
                            if (i != actors[battlerIndices[selectedUnit]].statusEffects.length) {
                                int target;
                                do {
                                    if ((target = random.nextInt() % enemies.length) < 0) {
                                        target = -target;
                                    }
                                } while (enemies[target].state[1] >= 14);
                                targetIndex = target;
                                battleMode = 3;
                            } else {
                                battleMode = 1;
                            }
                        } else {
                            // Enemy turns wait one frame in mode 2 before picking a target.
                            battleMode = 2;
                            frameCounter = 0;
                        }
                        selectedUnit %= 100;
                    }
                } else if (frameCounter > 10) {
                    // For example, at frameCounter 20 the hero moves 9 px left and 5 px down;
                    // below 15 it moves 1 px left per frame.
                    actors[0].anchorX -= frameCounter - 15 < 0 ? 1 : frameCounter - 11;
                    actors[0].anchorY += (30 - frameCounter) / 2;
                } else if (frameCounter == 10) {
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].setState(6, -1);
                    }

                    actors[0].setState(6, -1);
                }
            } else if (battleMode == 3) {
                if (targetMode == 0) {
                    attackEnemy(targetIndex);
                    // The action ends when the attacker is idle again and the target is idle or
                    // evading (-2).
                    if (actors[battlerIndices[selectedUnit]].state[1] == 6 && (enemies[targetIndex].state[1] == 6 || enemies[targetIndex].state[1] == -2)) {
                        enterBattleState(0);
                    }
                } else if (targetMode == 1) {
                    for (int i = 0; i < enemies.length; i++) {
                        attackEnemy(i);
                    }

                    int settled;
                    for (settled = 0; settled < enemies.length && (enemies[settled].state[1] == 6 || enemies[settled].state[1] == -2 || enemies[settled].state[1] >= 14); settled++) {
                    }
                    if (settled == enemies.length && actors[battlerIndices[selectedUnit]].state[1] == 6) {
                        enterBattleState(0);
                    }
                } else if (targetMode == 2) {
                    healAlly(targetIndex);
                    if (actors[battlerIndices[selectedUnit]].state[1] == 6 && actors[battlerIndices[targetIndex]].state[1] == 6) {
                        enterBattleState(0);
                    }
                } else if (targetMode == 3) {
                    for (int i = 0; i < battlerIndices.length; i++) {
                        healAlly(i);
                    }

                    int settled;
                    for (settled = 0; settled < battlerIndices.length && (actors[battlerIndices[settled]].state[1] == 6 || actors[battlerIndices[settled]].state[1] >= 14); settled++) {
                    }
                    if (settled == battlerIndices.length && actors[battlerIndices[selectedUnit]].state[1] == 6) {
                        enterBattleState(0);
                    }
                }
            } else if (battleMode == 5) {
                // The enemy's hit lands on the frame before the table's hit frame, while the enemy
                // is in the attack state.
                byte hitFrame = Unit.enemyHitFrames[enemies[selectedUnit].state[0] - 12][selectedSkill / 100][selectedSkill % 100];
                if (enemies[selectedUnit].frame == hitFrame - 1 && enemies[selectedUnit].state[1] == 7) {
                    if (actors[battlerIndices[targetIndex]].state[1] != -3) {
                        actors[battlerIndices[targetIndex]].setState(8, -1);
                    }
                    // Damage is enemy attack minus hero defence (with armour), 10 less under
                    // status effect 1, and at least 1. A special skill scales it by its percent.
                    // Otherwise an evade, a critical double or a random spread of up to a fifth
                    // applies. Defending halves the result, so 30 - 12 = 18 becomes 8 with the
                    // status and 4 when halved.
                    int baseDamage = enemies[selectedUnit].attributes[4] - actors[battlerIndices[targetIndex]].getDefense(actors[battlerIndices[targetIndex]].armorId);
                    int i;
                    for (i = 0; i < actors[battlerIndices[targetIndex]].statusEffects.length && actors[battlerIndices[targetIndex]].statusEffects[i][0] != 1; i++) {
                    }
                    if (i != actors[battlerIndices[targetIndex]].statusEffects.length) {
                        baseDamage -= 10;
                    }
                    if (baseDamage <= 0) {
                        baseDamage = 1;
                    }
                    int damage;
                    if (selectedSkill / 100 == 1) {
                        damage = baseDamage * Integer.parseInt(enemySkills[enemies[selectedUnit].state[0] - 12][selectedSkill % 100][4]) / 100;
                    } else if (Unit.rollChance(actors[battlerIndices[targetIndex]].attributes[7])) {
                        actors[battlerIndices[targetIndex]].setState(-2, -1);
                        damage = 0;
                    } else if (Unit.rollChance(enemies[selectedUnit].attributes[8])) {
                        damage = baseDamage * 2;
                    } else {
                        // nextInt % k gives -(k-1) to k-1, so a base of 18 ends between 16 and 20.
                        damage = baseDamage + random.nextInt() % (baseDamage / 5 > 0 ? baseDamage / 5 : 1);
                    }
                    if (actors[battlerIndices[targetIndex]].state[1] == -3) {
                        damage /= 2;
                    }
                    actors[battlerIndices[targetIndex]].adjustAttribute(0, 0, damage);
                }
                // An evading hero returns to idle once the enemy has finished.
                if (enemies[selectedUnit].state[1] == 6 && actors[battlerIndices[targetIndex]].state[1] == -2) {
                    actors[battlerIndices[targetIndex]].setState(6, -1);
                }
                if ((actors[battlerIndices[targetIndex]].state[1] == 6 || actors[battlerIndices[targetIndex]].state[1] == -3) && enemies[selectedUnit].state[1] == 6) {
                    enterBattleState(0);
                }
            } else if (battleMode == 2) {
                if (frameCounter != 0) {
                    int target;
                    do {
                        if ((target = random.nextInt() % battlerIndices.length) < 0) {
                            target = -target;
                        }
                    } while (actors[battlerIndices[target]].state[1] >= 14);
                    targetIndex = target;
                    enterBattleState(5);
                } else {
                    frameCounter = 1;
                }
            } else if (battleMode == 9) {
                pendingCount++;
                if (pendingCount == 20) {
                    enterBattleState(0);
                }
            } else if (battleMode == 13) {
                // Leaving battle: heroes reset, the opening circle is chosen (subState 2), full
                // map bounds and the leader's cell marker are restored, and the stage music is
                // set. Random encounters return to the map, and scripted ones resume the script.
                for (int i = 0; i < battlerIndices.length; i++) {
                    actors[battlerIndices[i]].setState(0, -1);
                }

                subState = 2;
                map.dirty = true;
                TileMap.setDrawBounds(TileMap.visibleCols + 1, TileMap.visibleRows + 1);
                enemies = null;
                battlerIndices = null;
                TileMap.objectTiles[actors[currentUnitIndex].state[3] / 16][actors[currentUnitIndex].state[2] / 16] = (byte) (-actors[currentUnitIndex].state[0] - 2);
                stopMusic();
                musicTrack = musicPerStage[stageNumber - 1];
                if (battleId == 255) {
                    playMusic(musicTrack, -1);
                    setState(2);
                } else {
                    setState(5);
                }
            } else if (battleMode == 12) {
                // Item use waits for the target actor, whose slot is in frameCounter, to return to
                // idle.
                if (actors[frameCounter].state[1] == 6) {
                    enterBattleState(0);
                }
            } else if (battleMode == 7 && pendingKey == 5) {
                setState(9);
            }
            if (battleMode == previousMode) {
                repeat = false;
            }
        }

    }

    /**
     * Applies a hero hit to one enemy when the attack animation reaches its hit frame; a target
     * already in the hit state is skipped, so each swing hits once. Base damage is attack (with
     * weapon) minus enemy defence, and skills scale it by their power percent. Types 15 to 19 take
     * 120% from plain attacks and first-table skills and 50% from the second table; other types
     * take 70% and 150%. For example, attack 50 and defence 20 give 30, and a plain hit on type 12
     * gives 21 ±3.
     */
    private void attackEnemy(int target) {
        if (actors[battlerIndices[selectedUnit]].state[1] == 7 && actors[battlerIndices[selectedUnit]].frame == Unit.heroHitFrames[battlerIndices[selectedUnit]][selectedSkill == -1 ? 0 : selectedSkill / 100 + 1][selectedSkill == -1 ? 0 : selectedSkill % 100] && enemies[target].state[1] != 8 && enemies[target].state[1] != -2 && enemies[target].state[1] < 14) {
            enemies[target].setState(8, -1);
            int baseDamage = actors[battlerIndices[selectedUnit]].getAttack(actors[battlerIndices[selectedUnit]].weaponId) - enemies[target].attributes[5];
            if (selectedSkill != -1) {
                baseDamage = (baseDamage * Integer.parseInt(skillTable[selectedSkill / 100][selectedSkill % 100][2])) / 100;
                if (selectedSkill / 100 == 1) {
                    int masteryFloor = 0;
                    int masteryCap;
                    // Second-table skills add a quarter of the mastery gained since the previous
                    // skill unlocked, capped at the next skill's unlock level (350 for the last).
                    // For example, floor 0 and mastery 6 add 1.
                    if (selectedSkill % 100 < 1) {
                        masteryCap = Integer.parseInt(skillTable[selectedSkill / 100][selectedSkill % 100 + 1][5]);
                    } else {
                        masteryCap = 350;
                    }
                    if (selectedSkill % 100 > 0) {
                        masteryFloor = Integer.parseInt(skillTable[selectedSkill / 100][selectedSkill % 100 - 1][5]);
                    }
                    if (masteryCap > actors[battlerIndices[selectedUnit]].attributes[16]) {
                        baseDamage += (actors[battlerIndices[selectedUnit]].attributes[16] - masteryFloor) / 4;
                    } else {
                        baseDamage += (masteryCap - masteryFloor) / 4;
                    }
                }
            }
            int damage;
            if (enemies[target].state[0] > 14 && enemies[target].state[0] < 20) {
                if (selectedSkill == -1) {
                    damage = (120 * baseDamage) / 100;
                } else if (selectedSkill / 100 == 0) {
                    damage = (120 * baseDamage) / 100;
                } else {
                    damage = baseDamage >>> 1;
                }
            } else if (selectedSkill == -1) {
                damage = (70 * baseDamage) / 100;
            } else if (selectedSkill / 100 == 0) {
                damage = (70 * baseDamage) / 100;
            } else {
                damage = (150 * baseDamage) / 100;
            }
            if (damage <= 0) {
                damage = 1;
            }
            // Evade, critical and spread apply only to plain attacks.
            if (selectedSkill == -1 && Unit.rollChance(enemies[target].attributes[7])) {
                damage = 0;
                enemies[target].setState(-2, -1);
            } else if (selectedSkill == -1 && Unit.rollChance(actors[battlerIndices[selectedUnit]].attributes[8])) {
                damage *= 2;
            } else if (selectedSkill == -1) {
                damage += random.nextInt() % (damage / 5 > 0 ? damage / 5 : 1);
            }
            enemies[target].adjustAttribute(0, 0, damage);
        }
    }

    /**
     * Applies a support skill to one ally at the skill's hit frame. Fallen allies are affected
     * only when selectedSkill is 105. The amount passed is the ally's attributes[1] times field 2
     * of the skill entry, in mode 1 of adjustAttribute.
     */
    private static void healAlly(int target) {
        if (actors[battlerIndices[selectedUnit]].frame == Unit.heroHitFrames[battlerIndices[selectedUnit]][selectedSkill / 100][selectedSkill % 100] && actors[battlerIndices[target]].state[1] != 8 && (actors[battlerIndices[target]].state[1] < 14 || selectedSkill == 105)) {
            actors[battlerIndices[target]].setState(8, -1);
            actors[battlerIndices[target]].adjustAttribute(0, 1, actors[battlerIndices[target]].attributes[1] * Integer.parseInt(skillTable[battlerIndices[selectedUnit]][selectedSkill % 100][2]));
        }
    }

    /**
     * Runs every entry of one stage's block whose condition holds, in order. The entries join
     * actions with '&' so each runs whole; an unjoined action would leave its remainder in
     * scriptCurrentLine, which the main script also uses.
     */
    private void runScriptBlock(String scripts[][], int stageIndex) {
        for (int i = 0; i < scripts[stageIndex].length; i++) {
            if (checkScriptCondition(scripts[stageIndex][i])) {
                runScriptLine(scripts[stageIndex][i].substring(scripts[stageIndex][i].indexOf('@') + 1, scripts[stageIndex][i].length()), 0);
            }
        }

    }

    /**
     * Executes action text up to '#'. The first action runs, and each later one runs only if
     * joined by '&'. At an unjoined action the rest is stored in scriptCurrentLine and false is
     * returned, so the next visit to state 5 resumes there. True means the entry is finished: '#'
     * was reached while still in state 5, or the text was already just '#'.
     */
    private boolean runScriptLine(String script, int context) {
        if (context / 1000 == 0) {
            if (script.charAt(0) == '#') {
                return true;
            }
            boolean chained = true;
            char op;
            while ((op = script.charAt(0)) != '#') {
                if (op != '&' && !chained) {
                    scriptCurrentLine = script;
                    return false;
                }
                chained = false;
                switch (op) {
                    case '&':
                        script = script.substring(1, script.length());
                        chained = true;
                        break;

                    // 'A' spawns or moves the actor in digits 1 to 2 (ff means the leader). A new
                    // actor takes its type from digits 8 to 9 and the centre of cell (3–4, 5–6) on
                    // 16 px cells. Slots 0 to 2 also get initAttributes 10, 13 or 16.
                    case 'A':
                        tempIndex = parseHexField(script, 1, 2);
                        if (tempIndex == 255) {
                            tempIndex = currentUnitIndex;
                        }
                        if (actors[tempIndex] == null) {
                            int spawnData[] = new int[7];
                            spawnData[0] = parseHexField(script, 8, 9);
                            spawnData[1] = 0;
                            spawnData[2] = (parseHexField(script, 3, 4) << 4) + 8;
                            spawnData[3] = (parseHexField(script, 5, 6) << 4) + 8;
                            spawnData[4] = parseHexField(script, 7, 7);
                            spawnData[5] = tempIndex;
                            spawnData[6] = 0;
                            actors[tempIndex] = new Unit();
                            actors[tempIndex].spawn(spawnData, 0);
                            if (tempIndex < 3) {
                                actors[tempIndex].initAttributes(10 + (tempIndex * 3), 0);
                            }
                        } else {
                            int placement[] = new int[5];
                            placement[0] = parseHexField(script, 3, 4);
                            placement[1] = parseHexField(script, 5, 6);
                            placement[2] = parseHexField(script, 7, 7);
                            placement[3] = parseHexField(script, 8, 9);
                            placement[4] = parseHexField(script, 1, 2);
                            actors[tempIndex].relocate(placement);
                        }
                        script = script.substring(10, script.length());
                        break;

                    // 'B' sets the encounter type and level and retypes every roaming enemy. Type
                    // ff empties the list.
                    case 'B':
                        roamingEnemyType = parseHexField(script, 1, 2);
                        roamingEnemyLevel = parseHexField(script, 3, 4);
                        script = script.substring(5, script.length());
                        for (int i = 0; i < roamingEnemies.size(); i++) {
                            ((Unit) roamingEnemies.elementAt(i)).state[0] = roamingEnemyType;
                        }

                        if (roamingEnemyType == 255) {
                            roamingEnemies.removeAllElements();
                        }
                        break;

                    // 'C' writes the digit into taskDone for later 'N' tests.
                    case 'C': {
                        int task = parseHexField(script, 1, 1);
                        frameCounter = parseHexField(script, 2, 2);
                        GameMenuScreen.taskDone[task] = (byte) frameCounter;
                        script = script.substring(3, script.length());
                        break;
                    }

                    // 'D' opens a dialog section in state 3. advanceDialog sets state 5 after its
                    // last line, and the entry then continues.
                    case 'D':
                        dialogId = parseHexField(script, 1, 2);
                        script = script.substring(3, script.length());
                        loadDialog(dialogId);
                        textOffset = 0;
                        dialogIndex = 0;
                        pendingKey = 0;
                        setState(3);
                        break;

                    // 'E' clears the actor's map cell and empties its slot, except for slot 0.
                    case 'E':
                        tempIndex = parseHexField(script, 1, 2);
                        TileMap.objectTiles[actors[tempIndex].state[3] / TileMap.tileH][actors[tempIndex].state[2] / TileMap.tileW] = -1;
                        if (tempIndex > 0) {
                            actors[tempIndex] = null;
                        }
                        script = script.substring(3, script.length());
                        break;

                    // 'F' starts scripted battle digits 1 to 2 directly in state 8.
                    case 'F':
                        battleId = parseHexField(script, 1, 2);
                        subState = 1;
                        setState(8);
                        script = script.substring(3, script.length());
                        break;

                    // 'G' gives and 'Q' takes an item (digits 1 to 2, amount 3 to 4), clamped to 0
                    // to 99, or gold when the item is ff with a three-digit amount. Then the gain
                    // or loss notice is shown, and any key returns to the script.
                    case 'G':
                    case 'Q':
                        frameCounter = parseHexField(script, 1, 2);
                        if (frameCounter != 255) {
                            pendingCount = parseHexField(script, 3, 4);
                            if (op == 'G') {
                                Unit.itemCounts[frameCounter] += pendingCount;
                                if (Unit.itemCounts[frameCounter] > 99) {
                                    Unit.itemCounts[frameCounter] = 99;
                                }
                                if (Unit.itemCounts[0] >= 10) {
                                    GameMenuScreen.taskDone[0] = 1;
                                }
                            } else {
                                Unit.itemCounts[frameCounter] -= pendingCount;
                                if (Unit.itemCounts[frameCounter] < 0) {
                                    Unit.itemCounts[frameCounter] = 0;
                                }
                            }
                            script = script.substring(5, script.length());
                        } else {
                            pendingCount = parseHexField(script, 3, 5);
                            if (op == 'G') {
                                gold += pendingCount;
                            } else {
                                gold -= pendingCount;
                            }
                            script = script.substring(6, script.length());
                        }
                        if (op == 'G') {
                            setState(13);
                        } else {
                            setState(20);
                        }
                        break;

                    // 'H' makes another actor the leader.
                    case 'H':
                        tempIndex = parseHexField(script, 1, 2);
                        currentUnitIndex = tempIndex;
                        script = script.substring(3, script.length());
                        break;

                    case 'I':
                        sceneMode = parseHexField(script, 1, 1);
                        script = script.substring(2, script.length());
                        break;

                    // 'J' puts an actor in state 2 with two parameters and a loop mode. Such
                    // actors keep updating during dialogs.
                    case 'J':
                        pendingCount = parseHexField(script, 1, 2);
                        actors[pendingCount].setState(2, -1);
                        actors[pendingCount].state[4] = parseHexField(script, 3, 4);
                        actors[pendingCount].state[5] = parseHexField(script, 5, 5);
                        actors[pendingCount].loopMode = parseHexField(script, 6, 6);
                        script = script.substring(7, script.length());
                        break;

                    // 'L' with digit 1 sets attributes[2] to attributes[1].
                    case 'L':
                        tempIndex = parseHexField(script, 1, 2);
                        if (parseHexField(script, 3, 3) == 1) {
                            actors[tempIndex].attributes[2] = actors[tempIndex].attributes[1];
                        }
                        script = script.substring(4, script.length());
                        break;

                    // 'M' sets an actor's walk target: mode 0 an absolute cell (row ff stored as
                    // -1), mode 1 behind by the offsets, mode 3 ahead by them. State 3 marks the
                    // actor as walking, which 'C' pair tests exclude.
                    case 'M':
                        tempMode = parseHexField(script, 1, 1);
                        tempIndex = parseHexField(script, 2, 3);
                        if (tempMode == 1) {
                            actors[tempIndex].state[5] = actors[tempIndex].state[2] / TileMap.tileW - parseHexField(script, 4, 5);
                            actors[tempIndex].state[6] = actors[tempIndex].state[3] / TileMap.tileH - parseHexField(script, 6, 7);
                        } else if (tempMode == 0) {
                            actors[tempIndex].state[5] = parseHexField(script, 4, 5);
                            actors[tempIndex].state[6] = parseHexField(script, 6, 7);
                            if (actors[tempIndex].state[6] == 255) {
                                actors[tempIndex].state[6] = -1;
                            }
                        } else if (tempMode == 3) {
                            actors[tempIndex].state[5] = actors[tempIndex].state[2] / TileMap.tileW + parseHexField(script, 4, 5);
                            actors[tempIndex].state[6] = actors[tempIndex].state[3] / TileMap.tileH + parseHexField(script, 6, 7);
                        }
                        actors[tempIndex].setState(3, -1);
                        script = script.substring(8, script.length());
                        break;

                    // 'P' pans to a cell centre (mode 0) or an actor (mode 1). The target is
                    // clamped to the camera range so the pan can finish, and frames run at 10 ms
                    // while it lasts.
                    case 'P':
                        frameCounter = parseHexField(script, 1, 1);
                        if (frameCounter == 0) {
                            targetCameraX = parseHexField(script, 2, 3) * TileMap.tileW + (TileMap.tileW >>> 1);
                            targetCameraY = parseHexField(script, 4, 5) * TileMap.tileH + (TileMap.tileH >>> 1);
                            script = script.substring(6, script.length());
                        } else if (frameCounter == 1) {
                            tempIndex = parseHexField(script, 2, 3);
                            targetCameraX = actors[tempIndex].state[2];
                            targetCameraY = actors[tempIndex].state[3];
                            script = script.substring(4, script.length());
                        }
                        if (targetCameraX < TileMap.halfW) {
                            targetCameraX = TileMap.halfW;
                        }
                        if (targetCameraY < TileMap.halfH) {
                            targetCameraY = TileMap.halfH;
                        }
                        if (targetCameraX > maxCameraX) {
                            targetCameraX = maxCameraX;
                        }
                        if (targetCameraY > maxCameraY) {
                            targetCameraY = maxCameraY;
                        }
                        frameDelay = 10;
                        setState(4);
                        cameraPanFinished = false;
                        break;

                    // 'R' switches stage. It resets the scan range first, because loadStage's
                    // block scripts and the next scan both depend on it.
                    case 'R':
                        stageNumber = parseHexField(script, 1, 2);
                        script = script.substring(3, script.length());
                        scriptStart = stageBounds[stageNumber - 1] + 1;
                        scriptEnd = stageBounds[stageNumber];
                        loadStage(stageNumber);
                        nextLineIndex = scriptStart;
                        break;

                    // 'S' jumps the camera to a cell centre at once, on 16 px cells, and marks the
                    // map for redraw.
                    case 'S': {
                        int col = parseHexField(script, 1, 2);
                        int row = parseHexField(script, 3, 4);
                        map.dirty = true;
                        targetCameraX = cameraX = (col << 4) + 8;
                        targetCameraY = cameraY = (row << 4) + 8;
                        moveCamera(cameraX, cameraY);
                        script = script.substring(5, script.length());
                        break;
                    }

                    // 'U' opens the shop with the mode in digit 1.
                    case 'U':
                        frameCounter = parseHexField(script, 1, 1);
                        setState(17);
                        script = script.substring(2, script.length());
                        break;

                    // 'V' with digit 0 locks the camera; other digits free it.
                    case 'V':
                        pendingCount = parseHexField(script, 1, 1);
                        if (pendingCount == 0) {
                            cameraLocked = true;
                        } else {
                            cameraLocked = false;
                        }
                        script = script.substring(2, script.length());
                        break;

                    // 'W' writes a flag directly, for example to mark an entry as done or to reset
                    // it.
                    case 'W':
                        tempByteIndex = parseHexField(script, 1, 2);
                        pendingCount = parseHexField(script, 3, 3);
                        flags[tempByteIndex] = (byte) pendingCount;
                        script = script.substring(4, script.length());
                        break;

                    // 'X' writes a byte into TileMap.enemiesCleared for the given index.
                    case 'X':
                        pendingValue = parseHexField(script, 1, 2);
                        tempIndex = parseHexField(script, 3, 3);
                        TileMap.enemiesCleared[pendingValue] = (byte) tempIndex;
                        script = script.substring(4, script.length());
                        break;

                    // 'Y' starts transition subState with length pendingCount. For story text the
                    // following state is 9 after page 2 and 5 otherwise.
                    case 'Y':
                        subState = parseHexField(script, 1, 2);
                        pendingCount = parseHexField(script, 3, 4);
                        frameCounter = 0;
                        if (subState == 6) {
                            if (pendingCount != 2) {
                                frameCounter = 5;
                            } else {
                                frameCounter = 9;
                            }
                        }
                        script = script.substring(5, script.length());
                        setState(11);
                        break;

                    // 'Z' sets an actor attribute to a two-digit value, storing ff as -1.
                    case 'Z':
                        tempIndex = parseHexField(script, 1, 2);
                        tempMode = parseHexField(script, 3, 4);
                        actors[tempIndex].attributes[tempMode] = parseHexField(script, 5, 6);
                        if (actors[tempIndex].attributes[tempMode] == 255) {
                            actors[tempIndex].attributes[tempMode] = -1;
                        }
                        script = script.substring(7, script.length());
                        break;

                    default:
                        return false;
                }
            }
            // If an action left state 5 at the very end, '#' is stored so the next run reports the
            // entry finished.
            if (script.charAt(0) == '#' && nextState == 5) {
                return true;
            }
            scriptCurrentLine = script;
            return false;
        }
        if (context / 1000 == 1) {
            char op;
            while ((op = script.charAt(0)) != '#') {
                switch (op) {
                    case 'V':
                        tempIndex = context % 100;
                        tempMode = (context % 1000) / 100;
                        tempByteIndex = parseHexField(script, 1, 2);
                        if (tempMode == 0) {
                            actors[tempIndex].adjustAttribute(tempByteIndex, parseHexField(script, 3, 3), parseHexField(script, 4, 5));
                        } else if (tempMode == 1) {
                            enemies[tempIndex].adjustAttribute(tempByteIndex, parseHexField(script, 3, 3), parseHexField(script, 4, 5));
                        }
                        break;

                    default:
                        break;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Clears the scroll direction, then runs the pending action text. True means the entry is
     * finished.
     */
    private boolean runCurrentScript() {
        scrollDirection = 0;
        return runScriptLine(scriptCurrentLine, 0);
    }

    // Script fields are hexadecimal digits
    private static int parseHexField(String text, int first, int last) {
        // Reads characters first through last as one big-endian number, using only '0' to '9' and
        // lowercase 'a' to 'f'. For example, in 'E1f0' fields 1 to 2 give 1×16 + 15 = 31.
        int value = 0;
        for (int i = first; i < last + 1; i++) {
            int digit;
            if ((digit = text.charAt(i) - '0') > 16) {
                digit = text.charAt(i) - 'a' + 10;
            }
            if (i != last) {
                digit <<= 4 * (last - i);
            }
            value += digit;
        }

        return value;
    }

    /**
     * Switches the map to a stage. It runs the stage block, builds the TileMap (stages 28 and 29
     * reuse the maps of 6 and 7 but keep their own scripts), sets the camera range, then runs the
     * actor block and starts music unless a bar scene is running.
     */
    private void loadStage(int stage) {
        scriptTimer = 0;
        if (sceneMode != 6 && sceneMode != 5) {
            stopMusic();
        }
        // Marks the stage being left in TileMap.enemiesCleared, since stageNumber still holds it
        // when a 'R' action calls this.
        TileMap.enemiesCleared[stageNumber - 1] = 1;
        runScriptBlock(stageScripts, stageNumber - 1);
        if (stage == 28) {
            stage = 6;
        } else if (stage == 29) {
            stage = 7;
        }
        map = null;
        TileMap.groundTiles = null;
        map = new TileMap(stage - 1);
        // On stage 20, two cells are set to 3 until flag 108 is set.
        if (stage == 20 && flags[108] == 0) {
            TileMap.objectTiles[37][23] = 3;
            TileMap.objectTiles[37][22] = 3;
        }
        minCameraX = TileMap.halfW;
        minCameraY = TileMap.halfH;
        // The maximum centre keeps half a view from the far edge; 40 columns of 16 px with halfW
        // 120 give 520.
        maxCameraX = TileMap.mapCols * TileMap.tileW - minCameraX;
        maxCameraY = TileMap.mapRows * TileMap.tileH - minCameraY;
        for (int i = 0; i < deadActors.size(); i++) {
            if (((Byte) deadActors.elementAt(i)).byteValue() == stageNumber) {
                actors[24].state[4] = 1;
                break;
            }
        }

        runScriptBlock(stageActorScripts, stageNumber - 1);
        musicTrack = musicPerStage[stage - 1];
        if (sceneMode != 6 && sceneMode != 5) {
            playMusic(musicTrack, -1);
        }
    }

    /**
     * Steps the camera 4 px toward its target per call. It moves horizontally first, and
     * vertically only on calls where x did not change, so pans run along x and then y. It clamps
     * to the map range, centres maps no larger than the screen, then records the step. For
     * example, x 100 toward 110 goes 104, 108, 110. A locked camera returns at once.
     */
    private void moveCamera(int fromX, int fromY) {
        if (cameraLocked) {
            return;
        }
        cameraX = fromX;
        cameraY = fromY;
        if (cameraX < targetCameraX) {
            cameraX += 4;
            if (cameraX > targetCameraX) {
                cameraX = targetCameraX;
            }
        } else if (cameraX > targetCameraX) {
            cameraX -= 4;
            if (cameraX < targetCameraX) {
                cameraX = targetCameraX;
            }
        }
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        } else if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (fromX == cameraX) {
            if (cameraY < targetCameraY) {
                cameraY += 4;
                if (cameraY > targetCameraY) {
                    cameraY = targetCameraY;
                }
            } else if (cameraY > targetCameraY) {
                cameraY -= 4;
                if (cameraY < targetCameraY) {
                    cameraY = targetCameraY;
                }
            }
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        } else if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        if (TileMap.mapPixelW <= screenWidth) {
            cameraX = TileMap.mapPixelW >>> 1;
        }
        if (TileMap.mapPixelH <= screenHeight) {
            cameraY = TileMap.mapPixelH >>> 1;
        }
        if (lastCameraX != cameraX) {
            if (lastCameraX < cameraX) {
                scrollDirection = 2;
            } else {
                scrollDirection = 4;
            }
            scrollDistance = cameraX - lastCameraX;
            if (scrollDistance < 0) {
                scrollDistance = -scrollDistance;
            }
        } else if (lastCameraY != cameraY) {
            if (lastCameraY < cameraY) {
                scrollDirection = 3;
            } else {
                scrollDirection = 1;
            }
            scrollDistance = cameraY - lastCameraY;
            if (scrollDistance < 0) {
                scrollDistance = -scrollDistance;
            }
        } else {
            scrollDirection = 0;
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * Items 1 to 5: story followed by a new game, continue screen, help, about, quit.
     */
    private void handleMainMenu() {
        menuResult = mainMenu.handleKey(pendingKey);
        pendingKey = 0;
        if (menuResult == 1) {
            frameDelay = 75;
            pendingCount = 0;
            subState = 6;
            setState(11);
            return;
        }
        if (menuResult == 2) {
            setState(18);
            return;
        }
        if (menuResult == 3) {
            setState(15);
            return;
        }
        if (menuResult == 4) {
            setState(16);
            return;
        }
        if (menuResult == 5) {
            running = false;
        }
    }

    /**
     * Lists every enemy below state 14 (still standing) and puts the cursor on the first.
     */
    private void buildEnemyTargetList() {
        candidateList = new Vector();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].state[1] < 14) {
                candidateList.addElement(new Integer(i));
            }
        }

        listIndex = 0;
    }

    /**
     * Mode 4 lists fallen allies (state above 13); modes below 4 list standing ones.
     */
    private static void buildAllyTargetList(int mode) {
        candidateList = new Vector();
        for (int i = 0; i < battlerIndices.length; i++) {
            if (actors[battlerIndices[i]].state[1] > 13 && mode == 4 || actors[battlerIndices[i]].state[1] < 14 && mode < 4) {
                candidateList.addElement(new Integer(i));
            }
        }

        listIndex = 0;
    }

    /**
     * Commands 1 to 6: attack (targeted at once when one enemy remains), escape (half chance,
     * random battles only), items, defend (status 1 plus the defending state, then the turn ends),
     * and skill tables 1 and 0.
     */
    private void handleBattleMenu() {
        menuResult = battleMenu.handleKey(pendingKey);
        if (menuResult != 0) {
            pendingKey = 0;
        }
        if (menuResult == 1) {
            buildEnemyTargetList();
            selectedSkill = -1;
            if (candidateList.size() == 1) {
                targetIndex = ((Integer) candidateList.elementAt(0)).intValue();
                enterBattleState(3);
            } else {
                returnState = battleMode;
                battleMode = 4;
                confirmState = 3;
            }
            targetMode = 0;
            return;
        }
        if (menuResult == 2) {
            if ((random.nextInt() & 1) == 1 && battleId == 255) {
                enterBattleState(13);
            } else {
                enterBattleState(9);
                pendingCount = 0;
            }
            return;
        }
        if (menuResult == 3) {
            enterBattleState(11);
            return;
        }
        if (menuResult == 4) {
            actors[battlerIndices[selectedUnit]].addStatusEffect(1);
            actors[battlerIndices[selectedUnit]].setState(-3, -1);
            enterBattleState(0);
            return;
        }
        if (menuResult == 5) {
            tempIndex = 1;
            enterBattleState(8);
            return;
        }
        if (menuResult == 6) {
            tempIndex = 0;
            enterBattleState(8);
        }
    }

    /**
     * A chosen item opens the ally list in heal mode. Ids whose top byte is 6 first list fallen
     * allies, then targetMode is reset to 2 for the heal path. Use happens in mode 12 on confirm,
     * and back returns to the command menu.
     */
    private void handleItemMenu() {
        if (mainMenu.handleKey(pendingKey) != 0) {
            if ((mainMenu.itemIds[mainMenu.selected - 1] >>> 24) == 6) {
                targetMode = 4;
            } else {
                targetMode = 2;
            }
            buildAllyTargetList(targetMode);
            targetMode = 2;
            if (candidateList.size() > 0) {
                returnState = battleMode;
                battleMode = 4;
                confirmState = 12;
            }
        }
        if (pendingKey == 6) {
            enterBattleState(1);
        }
    }

    /**
     * Turns a menu id back into a skill code, for example 201 into 101. It checks the cost against
     * attributes[2] (first table) or attributes[13] (second), then targets by the entry's mode
     * digit: even modes open a list, odd ones act on everyone at once. A cost field '10a' means
     * type 1, cost 10.
     */
    private void handleSkillMenu() {
        int choice;
        if ((choice = mainMenu.handleKey(pendingKey)) != 0) {
            selectedSkill = ((mainMenu.itemIds[choice - 1] / 100) - 1) * 100 + (mainMenu.itemIds[choice - 1] % 100);
            int cost = parseHexField(skillTable[selectedSkill / 100][selectedSkill % 100][1], 1, 2);
            if (mainMenu.itemIds[choice - 1] / 100 == 1 && cost > actors[battlerIndices[selectedUnit]].attributes[2]) {
                enterBattleState(10);
            } else if (mainMenu.itemIds[choice - 1] / 100 == 2 && cost > actors[battlerIndices[selectedUnit]].attributes[13]) {
                enterBattleState(10);
            } else {
                targetMode = parseHexField(skillTable[battlerIndices[selectedUnit]][selectedSkill % 100][6], 0, 0);
                if (targetMode % 2 == 0) {
                    if (targetMode < 2) {
                        buildEnemyTargetList();
                    } else {
                        buildAllyTargetList(targetMode);
                    }
                    if (candidateList.size() > 0) {
                        returnState = battleMode;
                        battleMode = 4;
                        confirmState = 3;
                    }
                } else {
                    enterBattleState(3);
                }
            }
        }
        if (pendingKey == 6) {
            enterBattleState(1);
        }
    }

    /**
     * Confirm enters confirmState and back returns to returnState. Up and left move the cursor
     * back, down and right move it forward, wrapping at both ends.
     */
    private void handleTargetSelect() {
        if (pendingKey == 5) {
            enterBattleState(confirmState);
            pendingKey = 0;
        }
        if (pendingKey == 6) {
            enterBattleState(returnState);
            return;
        }
        if (pendingKey == 3 || pendingKey == 1) {
            listIndex--;
            if (listIndex < 0) {
                listIndex = candidateList.size() - 1;
            }
        } else if (pendingKey == 4 || pendingKey == 2) {
            listIndex++;
            if (listIndex > candidateList.size() - 1) {
                listIndex = 0;
            }
        }
    }

    /**
     * Routes the held key to the handler of the current state and battle mode. Most branches clear
     * pendingKey so a held key acts once.
     */
    private void handleKeyForState() {
        if (paused) {
            return;
        }
        switch (nextState) {
            case 2:
                // The map menu opens only outside bar scenes 5 and 6.
                if (pendingKey == 5 && (sceneMode <= 4 || sceneMode > 6)) {
                    setState(10);
                    pendingKey = 0;
                    return;
                }
                break;

            case 3:
                if (pendingKey == 5) {
                    advanceDialog();
                }
                pendingKey = 0;
                return;

            case 8:
                switch (battleMode) {
                    case 1:
                        handleBattleMenu();
                        pendingKey = 0;
                        break;

                    case 4:
                        handleTargetSelect();
                        pendingKey = 0;
                        break;

                    case 6:
                        // On victory, each confirm plays the level-up tune once for a standing
                        // hero with attributes[9] at 0 and steps pendingCount. The battle ends
                        // once every such hero has been shown, or at once when there are none.
                        if (pendingKey == 5) {
                            frameCounter = 0;
                            for (int i = 0; i < battlerIndices.length; i++) {
                                if (actors[battlerIndices[i]].state[1] < 14 && actors[battlerIndices[i]].attributes[9] == 0) {
                                    frameCounter++;
                                }
                            }

                            if (frameCounter != 0) {
                                stopMusic();
                                playMusic(3, 1);
                                pendingCount++;
                            }
                            if (pendingCount > frameCounter - 1 || frameCounter == 0) {
                                stopMusic();
                                enterBattleState(13);
                            }
                        }
                        pendingKey = 0;
                        break;

                    case 7:
                        if (pendingKey != 0) {
                            setState(9);
                        }
                        pendingKey = 0;
                        break;

                    case 8:
                        handleSkillMenu();
                        pendingKey = 0;
                        break;

                    case 9:
                        enterBattleState(0);
                        pendingKey = 0;
                        break;

                    case 10:
                        if (pendingKey != 0) {
                            enterBattleState(1);
                        }
                        pendingKey = 0;
                        break;

                    case 11:
                        handleItemMenu();
                        pendingKey = 0;
                        break;

                    default:
                        break;
                }
                return;

            case 9:
                handleMainMenu();
                pendingKey = 0;
                return;

            case 10: {
                int result = menuScreen.handleKey(pendingKey);
                if (result == -2) {
                    setState(2);
                } else if (result == -3) {
                    setState(9);
                }
                pendingKey = 0;
                return;
            }

            case 13:
            case 20:
                if (pendingKey != 0) {
                    setState(5);
                }
                pendingKey = 0;
                return;

            // Confirm on the title goes to the main menu; pendingKey is cleared first, so the
            // about-screen check below does not also fire.
            case 14:
                if (pendingKey == 5) {
                    setState(9);
                }
                pendingKey = 0;
                // falls through
            case 16:
                if (pendingKey == 6) {
                    nextState = 9;
                    return;
                }
                break;

            case 15:
                // Help scrolls 3 px per press, stopping 186 px before the end of the text.
                if (pendingKey == 4) {
                    if (guangMing.scrollOffset < guangMing.lineOffsets.size() * guangMing.lineHeight - 186) {
                        guangMing.scrollOffset += 3;
                    }
                } else if (pendingKey == 3) {
                    if (guangMing.scrollOffset > 0) {
                        guangMing.scrollOffset -= 3;
                    }
                } else if (pendingKey == 6) {
                    setState(9);
                }
                guangMing.scrollLine = guangMing.scrollOffset / guangMing.lineHeight;
                break;

            case 17:
                if (menuScreen.handleKey(pendingKey) == 1) {
                    setState(5);
                }
                pendingKey = 0;
                return;

            case 18: {
                int result = menuScreen.handleKey(pendingKey);
                if (result == 1) {
                    setState(9);
                }
                pendingKey = 0;
                return;
            }

            case 30:
                handleIntroKey(pendingKey);
                return;

            default:
                break;
        }
    }

    /**
     * Shows the next page of the current line if drawTextBox did not reach its end, otherwise
     * moves to the next line. After the last line the script resumes in state 5.
     */
    private void advanceDialog() {
        pendingCount = 0;
        if (textEndOffset >= dialogLines[dialogIndex].length()) {
            dialogIndex++;
            textOffset = 0;
            if (dialogIndex >= dialogLines.length) {
                nextState = 5;
                pendingKey = 0;
                return;
            }
        } else {
            textOffset = textEndOffset;
        }
    }

    // Rewrites the PNG palette and its checksum before decoding
    private static Image loadEncodedImage(String s, int i, int j, int ai[]) {
        // Reads the first i bytes of the resource and writes each colour as three bytes starting
        // at offset j. Then it stores Crc32.crc32 over the 4 bytes before j plus the colours,
        // big-endian, right after them. For 32 colours the palette is 96 bytes, the checksum
        // covers 100 and lands at j+96 to j+99, so i must reach at least j+100.
        InputStream inputstream = "".getClass().getResourceAsStream(s);
        byte abyte0[] = new byte[i];
        try {
            new DataInputStream(inputstream).readFully(abyte0);
            inputstream.close();
        } catch (IOException ioexception) {
        }
        for (int l = 0; l < ai.length; l++) {
            abyte0[(l * 3) + j] = (byte) ((ai[l] >> 16) & 0xff);
            abyte0[(l * 3) + j + 1] = (byte) ((ai[l] >> 8) & 0xff);
            abyte0[(l * 3) + j + 2] = (byte) (ai[l] & 0xff);
        }

        int k = Crc32.crc32(abyte0, j - 4, 3 * ai.length + 4);
        abyte0[(j + 3 * ai.length) + 0] = (byte) (k >> 24);
        abyte0[(j + 3 * ai.length) + 1] = (byte) (k >> 16);
        abyte0[(j + 3 * ai.length) + 2] = (byte) (k >> 8);
        abyte0[(j + 3 * ai.length) + 3] = (byte) k;
        return Image.createImage(abyte0, 0, abyte0.length);
    }

    /**
     * Loads the animation table once from /0.map. It has a byte count of types, per type a byte
     * count of animations, per animation a byte count of frames, and per frame a byte count of
     * shorts followed by those shorts, so no list can exceed 255. Then the title image is shown.
     * If the logo fails to load, the game goes to the error screen.
     */
    private void loadAnimationsAndLogo() {
        try {
            if (guangMing.animFrames == null) {
                InputStream stream = "".getClass().getResourceAsStream("/0.map");
                DataInputStream in = new DataInputStream(stream);
                guangMing.animFrames = new short[in.read()][][][];
                for (int type = 0; type < guangMing.animFrames.length; type++) {
                    guangMing.animFrames[type] = new short[in.read()][][];
                    for (int anim = 0; anim < guangMing.animFrames[type].length; anim++) {
                        guangMing.animFrames[type][anim] = new short[in.read()][];
                        for (int frame = 0; frame < guangMing.animFrames[type][anim].length; frame++) {
                            guangMing.animFrames[type][anim][frame] = new short[in.read()];
                            for (int i = 0; i < guangMing.animFrames[type][anim][frame].length; i++) {
                                guangMing.animFrames[type][anim][frame][i] = in.readShort();
                            }

                        }

                    }

                }

                stream.close();
                introImage = Image.createImage("/mig.png");
                repaint();
                serviceRepaints();
            }
        } catch (Exception e) {
            System.out.println("" + e.getMessage());
        }
        try {
            logoImages = new Image[unitStats.length + 2];
            logoImages[0] = Image.createImage("/logo.png");
            return;
        } catch (Exception e) {
            System.out.println("erro loadPic:" + e.getMessage());
            nextState = 50000;
            return;
        }
    }

    /**
     * Loads the sprite sheet, both loading icons, portraits and the 28 sprite images. It shows the
     * loading screen during the sprite loop, then restores the previous state and drops the icons.
     */
    private void loadImages() {
        spriteSheets = new Image[1];
        try {
            spriteSheets[0] = Image.createImage("/j3.png");
            loadingIconGray = loadEncodedImage("/icon.png", 551, 94, new int[]{
                11645361, 7829367, 13619151, 14869218, 9408399, 2565927, 8355711, 8553090, 6842472,
                1315860, 9408399, 10329501, 7105644, 9276813, 4144959, 9013641, 10526880, 10790052, 5723991,
                11250603, 7303023, 8882055, 11119017, 8355711, 9934743, 7368816, 7566195, 10855845, 8289918,
                5131854, 12237498, 16777215
            });
            loadingIcon = Image.createImage("/icon.png");
        } catch (IOException e) {
        }
        int previousState = nextState;
        nextState = 5656;
        introFrame = 0;
        for (int i = 0; i < portraits.length; i++) {
            try {
                portraits[i] = Image.createImage("/h" + i + ".png");
            } catch (IOException e) {
            }
        }

        for (int i = 0; i < 28; i++) {
            repaint();
            serviceRepaints();
            try {
                sprites[i] = Image.createImage("/" + i + ".png");
            } catch (IOException e) {
            }
        }

        loadingIconGray = null;
        loadingIcon = null;
        nextState = previousState;
    }

    /**
     * Reads section wantedSection of dialog.txt, where a section starts after each '|' counting
     * from 0. Each line is a two-digit speaker id, read by parseHexField so '10' means 16,
     * followed by UTF-8 text up to the next ASCII digit or '|'. The text therefore cannot contain
     * digits, and the digit that ends one line starts the next id.
     */
    private void loadDialog(int wantedSection) {
        InputStream in = "/dialog.txt".getClass().getResourceAsStream("/dialog.txt");
        int section = -1;
        byte speakerDigits[] = new byte[2];
        Vector lines = new Vector();
        Vector speakers = new Vector();
        try {
            // Sections are separated by '|'
            do {
                if ((byte) in.read() == '|') {
                    section++;
                }
            } while (section != wantedSection);
            boolean more = true;
            boolean firstLine = true;
            while (more) {
                if (firstLine) {
                    in.read(speakerDigits);
                } else {
                    speakerDigits[1] = (byte) in.read();
                }
                int speaker = parseHexField(new String(speakerDigits), 0, 1);
                speakers.addElement(new Integer(speaker));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while (true) {
                    byte ch;
                    if ((ch = (byte) in.read()) >= '0' && ch <= '9') {
                        firstLine = false;
                        speakerDigits[0] = ch;
                        break;
                    }
                    if (ch == '|') {
                        more = false;
                        break;
                    }
                    buffer.write(ch);
                }
                byte textBytes[] = buffer.toByteArray();
                buffer.close();
                String text = new String(textBytes, "UTF-8");
                lines.addElement(unitNames[speaker] + "\uff1a" + text);
            }

            in.close();
        } catch (Exception e) {
        }
        try {
            dialogLines = null;
            dialogLines = new String[lines.size()];
            for (int i = 0; i < dialogLines.length; i++) {
                dialogLines[i] = (String) lines.elementAt(i);
            }

        } catch (Exception e) {
        }
        dialogSpeakers = new byte[speakers.size()];
        for (int i = 0; i < dialogSpeakers.length; i++) {
            dialogSpeakers[i] = (byte) ((Integer) speakers.elementAt(i)).intValue();
        }

    }

    /**
     * Enters a state and sets it up: menus and images, help line breaks, transition counters,
     * battle bounds, menu screens. nextState shows 4587 while this runs, and pendingKey is cleared
     * so the key that caused the switch does not act again in the new state.
     */
    private void setState(int newState) {
        nextState = 4587;
        // The main menu stops music, clears sprites and the title image, and reloads the animation
        // table and logo if needed.
        if (newState == 9) {
            stopMusic();
            mainMenu = new Menu("\u4e3b\u83dc\u5355", mainMenuItems, null, 4);
            mainMenu.setPosition(88, 176, 57, 20);
            mainMenu.setKeys(1, 2, 5, 6);
            mainMenu.state = 2;
            menuOffsets[7] = 160;
            frameDelay = 50;
            frameCounter = 23;
            introImage = null;
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }

            if (mapTiles == null) {
                loadAnimationsAndLogo();
            }
        } else if (newState == 15) {
            frameDelay = 15;
            guangMing.scrollOffset = 0;
            guangMing.lineOffsets = new Vector();
            guangMing.lineOffsets.addElement(new Integer(0));
            int lineStart = 0;
            for (int i = 0; i < helpText.length(); i++) {
                if (helpText.charAt(i) == '/' && helpText.charAt(i + 1) == 'r') {
                    guangMing.lineOffsets.addElement(new Integer(i + 2));
                    i++;
                    lineStart = i + 1;
                } else if (guangMing.font.stringWidth(helpText.substring(lineStart, i)) > screenWidth - 50) {
                    guangMing.lineOffsets.addElement(new Integer(i));
                    lineStart = i;
                }
            }

            guangMing.scrollLine = 0;
        } else if (newState == 14) {
            frameCounter = 10;
        } else if (newState == 11) {
            // Circles: closing starts at width 6, opening at 21. A story started from page 0 goes
            // to state 12 afterwards.
            if (subState == 1) {
                stopMusic();
                frameCounter = 6;
            } else if (subState == 2) {
                frameCounter = 21;
            } else if (subState == 6) {
                if (pendingCount == 0) {
                    frameCounter = 12;
                }
                if (pendingCount < 3) {
                    String story = storyTexts[pendingCount];
                    frameDelay = 100;
                    guangMing.scrollOffset = -screenHeight;
                    guangMing.lineOffsets = new Vector();
                    guangMing.lineOffsets.addElement(new Integer(0));
                    int lineStart = 0;
                    for (int i = 0; i < story.length(); i++) {
                        if (story.charAt(i) == '/' && story.charAt(i + 1) == 'r') {
                            guangMing.lineOffsets.addElement(new Integer(i + 2));
                            i++;
                            lineStart = i + 1;
                        } else if (guangMing.font.stringWidth(story.substring(lineStart, i)) > screenWidth - 50) {
                            guangMing.lineOffsets.addElement(new Integer(i));
                            lineStart = i;
                        }
                    }

                    guangMing.scrollLine = guangMing.scrollOffset / guangMing.lineHeight;
                } else {
                    pendingValue = 0;
                }
            }
        } else if (newState == 8) {
            // Battles draw four fewer map rows, and the intro countdown starts at 21, where
            // setupBattle runs.
            TileMap.setDrawBounds(TileMap.visibleCols + 1, TileMap.visibleRows - 4);
            battleMode = 0;
            map.dirty = true;
            frameCounter = 21;
        } else if (newState == 10) {
            menuScreen.enterState(0);
        } else if (newState == 17) {
            GameMenuScreen.shopMode = frameCounter;
            menuScreen.enterState(8);
        } else if (newState == 18) {
            menuScreen.enterState(-1);
        } else if (newState == 3) {
            pendingCount = 0;
        } else if (newState == 13 || newState == 20) {
            pendingKey = 0;
        }
        pendingKey = 0;
        nextState = newState;
    }

    /**
     * Enters a battle mode and sets it up.
     */
    private void enterBattleState(int mode) {
        battleMode = mode;
        switch (mode) {
            // Mode 0 ends a turn. Status effects decay, units go idle (defenders stay) or fall at
            // 0 health, all fallen heroes lead to defeat (or to leaving when battleId is 4), and
            // all fallen enemies lead to victory. frameCounter -1 makes the next mode-0 update
            // pick the next actor at once.
            case 0: {
                for (int i = 0; i < battlerIndices.length; i++) {
                    actors[battlerIndices[i]].decayStatusEffects();
                    if (actors[battlerIndices[i]].state[1] != -3) {
                        actors[battlerIndices[i]].setState(6, -1);
                    }
                    if (actors[battlerIndices[i]].attributes[0] <= 0) {
                        actors[battlerIndices[i]].setState(14, -1);
                    }
                }

                int fallenHeroes;
                for (fallenHeroes = 0; fallenHeroes < battlerIndices.length && actors[battlerIndices[fallenHeroes]].state[1] >= 14; fallenHeroes++) {
                }
                if (fallenHeroes == battlerIndices.length) {
                    if (battleId == 4) {
                        enterBattleState(13);
                    } else {
                        enterBattleState(7);
                    }
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].attributes[0] <= 0) {
                        if (enemies[i].state[1] != 15) {
                            enemies[i].setState(14, -1);
                        }
                    } else {
                        enemies[i].decayStatusEffects();
                        enemies[i].setState(6, -1);
                    }
                }

                int fallenEnemies;
                for (fallenEnemies = 0; fallenEnemies < enemies.length && enemies[fallenEnemies].state[1] >= 14; fallenEnemies++) {
                }
                if (fallenEnemies == enemies.length) {
                    enterBattleState(6);
                }
                frameCounter = -1;
                selectedSkill = 44;
                return;
            }

            // Starts a hero action. A listed target is taken from the cursor, then the skill cost
            // is paid (type 1 from attributes[2], type 2 from attributes[13]) and the animation
            // index is set. Mastery (attributes[14] or [16]) rises until the next skill's unlock
            // level, which sets pendingValue 1000, and stops at 350. Plain attacks use animation
            // 5.
            case 3:
                if (targetMode % 2 == 0) {
                    targetIndex = ((Integer) candidateList.elementAt(listIndex)).intValue();
                }
                if (selectedSkill != -1) {
                    String costField = skillTable[selectedSkill / 100][selectedSkill % 100][1];
                    int costType = parseHexField(costField, 0, 0);
                    int cost = parseHexField(costField, 1, 2);
                    if (costType == 1) {
                        actors[battlerIndices[selectedUnit]].adjustAttribute(2, 0, cost);
                    } else if (costType == 2) {
                        actors[battlerIndices[selectedUnit]].adjustAttribute(13, 0, cost);
                    }
                    frameCounter = Integer.parseInt(skillTable[selectedSkill / 100][selectedSkill % 100][3]);
                    pendingCount = Integer.parseInt(skillTable[selectedSkill / 100][selectedSkill % 100][4]);
                    if (selectedSkill / 100 == 0) {
                        if (selectedSkill % 100 < skillTable[selectedSkill / 100].length - 1 && Integer.parseInt(skillTable[selectedSkill / 100][selectedSkill % 100 + 1][5]) > actors[battlerIndices[selectedUnit]].attributes[14]) {
                            actors[battlerIndices[selectedUnit]].attributes[14]++;
                            if (actors[battlerIndices[selectedUnit]].attributes[14] == Integer.parseInt(skillTable[selectedSkill / 100][selectedSkill % 100 + 1][5])) {
                                pendingValue = 1000;
                            }
                        } else if (350 > actors[battlerIndices[selectedUnit]].attributes[14]) {
                            actors[battlerIndices[selectedUnit]].attributes[14]++;
                        }
                    } else if (selectedSkill / 100 == 1) {
                        if (selectedSkill % 100 < skillTable[selectedSkill / 100].length - 1 && Integer.parseInt(skillTable[selectedSkill / 100][selectedSkill % 100 + 1][5]) > actors[battlerIndices[selectedUnit]].attributes[16]) {
                            actors[battlerIndices[selectedUnit]].attributes[16]++;
                            if (actors[battlerIndices[selectedUnit]].attributes[16] == Integer.parseInt(skillTable[selectedSkill / 100][selectedSkill % 100 + 1][5])) {
                                pendingValue = 1000;
                            }
                        } else if (350 > actors[battlerIndices[selectedUnit]].attributes[16]) {
                            actors[battlerIndices[selectedUnit]].attributes[16]++;
                        }
                    }
                    // Entry-1 skills and second-table skills start with the wind-up state 9 before
                    // striking.
                    if (selectedSkill % 100 != 1 && selectedSkill / 100 != 1) {
                        actors[battlerIndices[selectedUnit]].setState(7, -1);
                    } else {
                        actors[battlerIndices[selectedUnit]].setState(9, -1);
                    }
                    return;
                }
                frameCounter = 5;
                actors[battlerIndices[selectedUnit]].setState(7, -1);
                return;

            // Starts an enemy action. A special skill also applies its status effect to the
            // target. Otherwise the animation index is 3, plus 2 for types above 19 and minus 2
            // for types 18 and 19, so type 20 uses 5 and type 18 uses 1.
            case 5:
                selectedSkill = enemies[selectedUnit].rollEnemySkill();
                if (selectedSkill / 100 == 1) {
                    enemies[selectedUnit].setState(9, -1);
                    frameCounter = Integer.parseInt(enemySkills[enemies[selectedUnit].state[0] - 12][selectedSkill % 100][3]);
                    int effect = Integer.parseInt(enemySkills[enemies[selectedUnit].state[0] - 12][selectedSkill % 100][2]);
                    if (effect != 0) {
                        actors[battlerIndices[targetIndex]].addStatusEffect(effect);
                    }
                    pendingCount = 16;
                    return;
                }
                if (enemies[selectedUnit].state[0] != 16 && enemies[selectedUnit].state[0] != 18 && !(enemies[selectedUnit].state[0] == 19 | enemies[selectedUnit].state[0] == 21)) {
                    enemies[selectedUnit].setState(7, -1);
                } else {
                    enemies[selectedUnit].setState(9, -1);
                }
                frameCounter = 3;
                if (enemies[selectedUnit].state[0] > 19) {
                    frameCounter += 2;
                } else if (enemies[selectedUnit].state[0] > 17) {
                    frameCounter -= 2;
                }
                pendingCount = 16;
                return;

            // Victory rewards. Each enemy may drop gold (chance attributes[10], amount [11]) and
            // one item picked at random among items whose category matches attributes[13] and
            // whose flag bit 4 is set. The summed experience goes to every standing hero, who may
            // then level up.
            case 6: {
                pendingCount = -1;
                int experience = 0;
                battleRewards = new int[enemies.length + 2];
                for (int i = 0; i < enemies.length; i++) {
                    battleRewards[i] = -1;
                    if (Unit.rollChance(enemies[i].attributes[10])) {
                        battleRewards[enemies.length + 1] += enemies[i].attributes[11];
                        gold += enemies[i].attributes[11];
                    }
                    if (Unit.rollChance(enemies[i].attributes[12])) {
                        pendingValue = 0;
                        for (int itemId = 0; itemId < Unit.itemStats.length; itemId++) {
                            if (Unit.itemStats[itemId][1] == enemies[i].attributes[13] && (Unit.itemStats[itemId][3] & 4) != 0) {
                                pendingValue++;
                            }
                        }

                        // The remainder is made non-negative, then the matching item with that
                        // rank among the matches is taken.
                        pendingValue = random.nextInt() % pendingValue;
                        if (pendingValue < 0) {
                            pendingValue = -pendingValue;
                        }
                        tempIndex = 0;
                        for (int itemId = 0; itemId < Unit.itemStats.length; itemId++) {
                            if (Unit.itemStats[itemId][1] == enemies[i].attributes[13] && (Unit.itemStats[itemId][3] & 4) != 0) {
                                if (tempIndex == pendingValue) {
                                    pendingValue = itemId;
                                    break;
                                }
                                tempIndex++;
                            }
                        }

                        battleRewards[i] = pendingValue;
                        if (Unit.itemCounts[pendingValue] < 99) {
                            Unit.itemCounts[pendingValue]++;
                        }
                        if (pendingValue == 0 && Unit.itemCounts[pendingValue] >= 10) {
                            GameMenuScreen.taskDone[0] = 1;
                        }
                    }
                    experience += enemies[i].attributes[9];
                }

                battleRewards[enemies.length] = experience;
                for (int i = 0; i < battlerIndices.length; i++) {
                    if (actors[battlerIndices[i]].state[1] < 14) {
                        actors[battlerIndices[i]].attributes[9] += experience;
                        actors[battlerIndices[i]].levelUpIfReady();
                    }
                }

                break;
            }

            case 7:
                frameCounter = 0;
                break;

            // Lists the skills of table tempIndex whose unlock level is within the hero's mastery,
            // with ids (table+1)*100+entry for handleSkillMenu.
            case 8: {
                Vector skillNames = new Vector();
                Vector skillIds = new Vector();
                for (int i = 0; i < skillTable[tempIndex].length; i++) {
                    if (tempIndex == 0) {
                        if (Integer.parseInt(skillTable[tempIndex][i][5]) <= actors[battlerIndices[selectedUnit]].attributes[14]) {
                            skillNames.addElement(skillTable[tempIndex][i][0]);
                            skillIds.addElement(new Integer((tempIndex + 1) * 100 + i));
                        }
                    } else if (Integer.parseInt(skillTable[tempIndex][i][5]) <= actors[battlerIndices[selectedUnit]].attributes[11]) {
                        skillNames.addElement(skillTable[tempIndex][i][0]);
                        skillIds.addElement(new Integer((tempIndex + 1) * 100 + i));
                    }
                }

                String names[] = new String[skillNames.size()];
                int ids[] = new int[skillNames.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = (String) skillNames.elementAt(i);
                    ids[i] = ((Integer) skillIds.elementAt(i)).intValue();
                }

                mainMenu = new Menu("\u6cd5\u672f\u83dc\u5355", names, ids, 0);
                mainMenu.setKeys(3, 4, 5, 6);
                mainMenu.state = 2;
                mainMenu.setVisibleRows();
                return;
            }

            // Lists held items whose kind in itemStats is 4 or 5.
            case 11: {
                Vector usableItems = new Vector();
                for (int itemId = 0; itemId < Unit.itemCounts.length; itemId++) {
                    if (Unit.itemCounts[itemId] != 0 && Unit.itemStats[itemId][0] > 3 && Unit.itemStats[itemId][0] < 6) {
                        usableItems.addElement(new Integer(itemId));
                    }
                }

                String names[] = new String[usableItems.size()];
                int ids[] = new int[usableItems.size()];
                for (int i = 0; i < names.length; i++) {
                    ids[i] = ((Integer) usableItems.elementAt(i)).intValue();
                    names[i] = Unit.itemInfo[ids[i]][0];
                }

                mainMenu = new Menu("\u7269\u54c1\u83dc\u5355", names, null, 0);
                mainMenu.setKeys(3, 4, 5, 6);
                mainMenu.itemIds = ids;
                mainMenu.state = 2;
                mainMenu.setVisibleRows();
                return;
            }

            // Uses the chosen item on the listed ally. Each item effect is a triple of attribute,
            // unused value and amount, and the target's slot is left in frameCounter for mode 12.
            case 12: {
                int itemId = mainMenu.itemIds[mainMenu.selected - 1];
                Unit.itemCounts[itemId]--;
                frameCounter = battlerIndices[((Integer) candidateList.elementAt(listIndex)).intValue()];
                for (int i = 0; i < Unit.itemEffects[itemId].length; i += 3) {
                    actors[frameCounter].adjustAttribute(Unit.itemEffects[itemId][i], 1, Unit.itemEffects[itemId][i + 2]);
                }

                actors[frameCounter].setState(12, -1);
                return;
            }

            default:
                break;
        }
    }

    /**
     * Draws each contact line centred on black, 19 px apart, starting at y 35.
     */
    private static void drawAbout(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int y = 35;
        g.setFont(guangMing.font);
        g.setColor(0xffffff);
        for (int i = 0; i < contactInfo.length; i++) {
            g.setColor(-1);
            g.drawString(contactInfo[i], screenWidth / 2, y, Graphics.BASELINE | Graphics.HCENTER);
            y += 19;
        }

    }

    /**
     * Draws the help text through guangMing.drawTextLines, which uses the line table built by
     * setState(15).
     */
    private static void drawHelp(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        guangMing.drawTextLines(g, helpText, 14, 10, screenWidth - 28, screenHeight - 20, 0);
    }

    /**
     * Starts a MIDI track only when track is not -1, no player is currently playing and sound is
     * on. Any older player is closed first. A loop count of -1 repeats without end. Errors are
     * kept in errorMessage.
     */
    public static void playMusic(int track, int loopCount) {
        if (track != -1 && (music == null || music.getState() != Player.STARTED)) {
            if (GameMenuScreen.soundOn) {
                try {
                    InputStream in = "".getClass().getResourceAsStream(musicFiles[track]);
                    if (music != null) {
                        music.close();
                    }
                    music = Manager.createPlayer(in, "audio/midi");
                    music.realize();
                    music.prefetch();
                    music.setLoopCount(loopCount);
                    music.start();
                    return;
                } catch (Exception e) {
                    errorMessage = "the error100" + e.toString();
                    return;
                }
            }
            return;
        }
    }

    /**
     * Stops and frees the player only while it is playing; a paused or finished player is left as
     * it is.
     */
    public static void stopMusic() {
        if (musicTrack == -1) {
            return;
        }
        if (music != null && music.getState() == Player.STARTED) {
            try {
                music.stop();
                music.close();
                music = null;
                return;
            } catch (MediaException e) {
                errorMessage = "the error101" + e.toString();
                return;
            }
        }
    }

    /**
     * On return to the screen, states other than the map and a running battle resume at once.
     * Those two wait for a key in paint.
     */
    public final void showNotify() {
        if (nextState != 2 && (nextState != 8 || battleMode == 6)) {
            paused = false;
            playMusic(musicTrack, -1);
        }
        pendingKey = 0;
    }

    /**
     * Stops music and pauses updates when the screen is hidden.
     */
    public final void hideNotify() {
        stopMusic();
        paused = true;
    }

    /**
     * On state 30, confirm sends a text message whose payload depends on helpMode. On success it
     * stores the record (1, helpMode) and goes to saveState; on failure, or on back, it goes to
     * the main menu.
     */
    private void handleIntroKey(int key) {
        switch (key) {
            case 1:
                return;

            case 2:
                return;

            case 5:
                if (helpMode == 0) {
                    if (sendSms("PAYMENT_CODE_1", 1)) {
                        saveRecord((byte) 1, (byte) 0);
                        setState(saveState);
                        return;
                    }
                    setState(9);
                    return;
                }
                if (sendSms("PAYMENT_CODE_2", 1)) {
                    saveRecord((byte) 1, (byte) 1);
                    setState(saveState);
                    return;
                }
                setState(9);
                return;

            case 6:
                setState(9);
                break;

            default:
                break;
        }
    }

    /**
     * Draws the text selected by helpMode and helpPage, 18 px per line, with two framed buttons
     * whose labels blink.
     */
    private void drawIntro(Graphics g) {
        blinkTimer++;
        String s[][] = {
            {
                "    \u5c0a\u656c\u7684\u7528\u6237,\u611f\u8c22\u60a8\u4f7f", "\u7528Q\u7248\u68a6\u5e7b\u4e09\u56fd,\u6e38\u620f\u8bd5\u73a9", "\u5df2\u7ed3\u675f,\u6309\u786e\u8ba4\u952e,\u60a8\u53ef\u4ee5", "\u7ee7\u7eed\u4f53\u9a8c\u540e\u7eed\u7cbe\u5f69\u5185\u5bb9,", "\u6536\u8d392\u5143,\u65e0\u5176\u4ed6\u8d39\u7528\u3002", ""
            }

        };
        String as[][] = {
            {
                "   \u5c0a\u656c\u7684\u7528\u6237,\u611f\u8c22\u60a8\u4f7f", "\u7528Q\u7248\u68a6\u5e7b\u4e09\u56fd\u3002\u60a8\u73b0\u5728", "\u5df2\u5b8c\u6210\u7b2c\u4e00\u4e2a\u4efb\u52a1,\u5373\u5c06", "\u8e0f\u5165\u540e\u9762\u7684\u5f81\u7a0b.\u6309\u786e\u8ba4", "\u952e,\u60a8\u53ef\u4ee5\u4f53\u9a8c\u540e\u7eed\u7684\u6240", "\u6709\u5173\u5361\uff0e\u6536\u8d392\u5143\uff0c\u65e0\u5176", "\u4ed6\u8d39\u7528."
            }

        };
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        if (helpMode == 0) {
            for (int i = 0; i < s[helpPage].length; i++) {
                g.drawString(s[helpPage][i], 2, 35 + i * 18, 20);
            }

        } else {
            for (int j = 0; j < as[helpPage].length; j++) {
                g.drawString(as[helpPage][j], 2, 35 + j * 18, 20);
            }

        }
        drawFrame(g, 2, screenHeight - 30, 40, 20);
        drawFrame(g, screenWidth - 42, screenHeight - 30, 40, 20);
        if (blinkTimer % 3 == 0) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0xff0000);
        }
        g.drawString("\u786e\u8ba4", 6, screenHeight - 27, 0);
        g.drawString("\u53d6\u6d88", screenWidth - 36, screenHeight - 27, 0);
    }

    /**
     * Opens a message connection, sends the payload count times, and reports false on any
     * exception.
     */
    private static boolean sendSms(String mess, int count) {
        try {
            smsConnection = (MessageConnection) Connector.open("sms://0000");
            TextMessage textmessage = (TextMessage) smsConnection.newMessage("text");
            textmessage.setPayloadText(mess);
            for (int i = 0; i < count; i++) {
                smsConnection.send(textmessage);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws four nested rectangles, each 1 px further in.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(527881);
        g.drawRect(x, y, w - 2, h);
        g.setColor(12239023);
        g.drawRect(x + 1, y + 1, w - 4, h - 2);
        g.setColor(2041889);
        g.drawRect(x + 2, y + 2, w - 6, h - 4);
        g.setColor(527881);
        g.drawRect(x + 3, y + 3, w - 8, h - 6);
    }

    /**
     * Writes the bytes (first, second) as record 1. If the store cannot be opened it is created
     * with a one-byte first record, since record ids start at 1 and setRecord needs an existing
     * record. Errors are swallowed or printed.
     */
    private static void saveRecord(byte first, byte second) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("dramedata", false);
        } catch (Exception exception) {
        }
        if (recordstore == null) {
            try {
                recordstore = RecordStore.openRecordStore("dramedata", true);
                recordstore.addRecord(new byte[]{0}, 0, 1);
            } catch (RecordStoreFullException recordstorefullexception) {
            } catch (RecordStoreNotFoundException recordstorenotfoundexception) {
            } catch (RecordStoreException recordstoreexception) {
            }
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.writeByte(first);
                dataOutputStream.writeByte(second);
            } catch (IOException e) {
            }
            dataOutputStream.close();
            byte data[] = byteArrayOutputStream.toByteArray();
            recordstore.setRecord(1, data, 0, data.length);
            recordstore.closeRecordStore();
            byteArrayOutputStream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
