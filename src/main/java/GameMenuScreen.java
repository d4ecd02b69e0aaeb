/*
 * Draws and drives an in-game menu with eight sub-screens (equipment, items, skills, map, tasks,
 * save and load, settings, shop) from static layout tables. Each screen is a list of triples in
 * frameLayouts; paint walks them, and paintItem picks a painter for each element. handleKey turns
 * raw keys into actions, passes them first to the screen's tab menu and then to its list view, and
 * answers the caller with a return code. setState switches screens and rebuilds their lists from
 * Unit and GameCanvas data. Screen state, images and both save slots are static, and the slots are
 * RMS records 1 and 2.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 游戏菜单界面
 */
public final class GameMenuScreen {

	// ---------------------------------------------------------------
	// 任务标志索引：开启 / 完成
	// ---------------------------------------------------------------
	public static final byte taskOpenFlags[] = { 0, 11, 12, 56, 57 };
	/**
	 * Both tables are indexed by task number and hold GameCanvas.flags indices. refreshView(10)
	 * counts a task as opened when its taskOpenFlags flag is positive. It counts the task as done
	 * when its taskDoneFlags flag is positive, except for task 0, which is judged by an item count
	 * instead.
	 */
	public static final byte taskDoneFlags[] = { 0, 12, 56, 57, 45 };
	
	/**
	 * 已开启任务的最大下标
	 */
	public static int lastTaskIndex = 4;

	/**
	 * 素材集合
	 */
	public static Image images[] = new Image[5];

	/**
	 * 地图地点名字
	 */
	public static String placeNames[][] = {
			{ "00太阳部落", "太阳部落" },
			{ "01太阳之河", "太阳之河" },
			{ "02太阳森林", "太阳森林" },
			{ "03林荫小道", "林荫小道" },
			{ "04太阳圣地", "太阳圣地" } };

	/**
	 * 区域名字
	 */
	public static String areaNames[] = {
			"太阳部落",
			"酋长房间",
			"玛哪家",
			"武器店",
			"道具店",
			"太阳之河",
			"太阳之河",
			"太阳圣地",
			"太阳森林",
			"太阳森林",
			"太阳森林",
			"林荫小道" };

	/**
	 * 地图上地点名字的xy坐标
	 */
	public static short placePositions[][] = {
			{ 57, 130 },
			{ 55, 106 },
			{ 63, 161 },
			{ 82, 187 },
			{ 39,  86 }};

	/**
	 * 地点开启标志索引
	 */
	public static byte placeOpenFlags[] = {
			0, 0, 0, 0, 0 };

	/**
	 * 地图上已开启的地点
	 */
	private String openPlaces[];

	/**
	 * 当前地点索引
	 */
	private int placeIndex;

	/**
	 * 精灵数据
	 * [0-5]: 素材id，开始x，开始y，区域宽，区域高，变换（可选）
	 */
	public short spriteData[][] = {
			{ 1, 0, 0, 176, 208 },
			{ 0, 10, 7, 153, 191 },
			{ 1, 0, 0, 35, 43 },
			{ 4, 0, 0, 150, 144 },
			{ 3, 0, 26, 28, 45 },
			{ 3, 56, 1, 21, 25 },
			{ 3, 28, 26, 14, 18 },
			{ 3, 42, 31, 19, 12 },
			{ 3, 77, 17, 14, 9 },
			{ 3, 29, 47, 31, 31 },
			{ 3, 0, 1, 12, 24 },
			{ 3, 13, 1, 5, 24 },
			{ 3, 19, 1, 10, 24 },
			{ 3, 29, 1, 28, 17 },
			{ 3, 79, 2, 9, 10, 5 },
			{ 3, 79, 2, 9, 10, 2 },
			{ 3, 145, 1, 3, 23 },
			{ 2, 0, 0, 77, 24 },
			{ 2, 32, 0, 16, 13 },
			{ 2, 0, 0, 77, 12 },
			{ 2, 0, 0, 52, 13 },
			{ 2, 0, 0, 22, 13 },
			{ 2, 0, 0, 36, 13 },
			{ 2, 0, 0, 17, 13 },
			{ 3, 145, 1, 3, 23, 1 },
			{ 3, 61, 27, 87, 22, 4 },
			{ 3, 61, 27, 87, 22 },
			{ 2, 3, 0, 21, 35 },
			{ 2, 0, 0, 51, 20 },
			{ 2, 0, 0, 39, 20 },
			{ 2, 0, 3, 32, 16 },
			{ 2, 0, 2, 18, 17 },
			{ 2, 0, 0, 32, 16 },
			{ 0, 0, 0, 176, 208 },
			{ 1, 0, 0, 160, 160 },
			{ 2, 0, 0, 160, 20 },
			{ 3, 79, 2, 9, 10 },
			{ 3, 79, 2, 9, 10, 4 },
			{ 1, 27, 53, 37, 19 },
			{ 0, 0, 0, 19, 35 },
			{ 0, 0, 0, 31, 16 },
			{ 0, 0, 0, 30, 18 },
			{ 2, 0, 0, 32, 17 },
			{ 0, 0, 0, 93, 16 },
			{ 0, 0, 0, 73, 12 },
			{ 0, 0, 0, 156, 39 },
			{ 2, 0, 0, 157, 2 },
			{ 1, 0, 0, 167, 17 },
			{ 2, 0, 0, 159, 161 },
			{ 1, 0, 0, 176, 20 },
			{ 2, 0, 0, 64, 18 },
			{ 0, 0, 0, 156, 72 },
			{ 1, 0, 0, 167, 18 },
			{ 1, 0, 0, 18, 17 },
			{ 1, 0, 0, 31, 17 },
			{ 1, 0, 0, 57, 15 },
			{ 0, 0, 25, 156, 47 },
			{ 1, 0, 0, 35, 20 },
			{ 1, 0, 0, 158, 2 },
			{ 1, 0, 0, 166, 150 },
			{ 3, 117, 0, 28, 27 },
			{ 3, 106, 1, 16, 18 },
			{ 3, 88, 2, 18, 12 },
			{ 3, 117, 0, 28, 27, 4 },
			{ 3, 106, 1, 16, 18, 4 },
			{ 3, 88, 2, 18, 12, 4 },
			{ 2, 0, 0, 164, 18 },
			{ 2, 0, 0, 34, 17 },
			{ 2, 0, 0, 161, 175 },
			{ 4, 0, 0, 148, 144 },
			{ 1, 0, 0, 57, 21 },
			{ 1, 0, 0, 37, 19 },
			{ 0, 0, 0, 100, 3 },
			{ 0, 0, 0, 99, 102 },
			{ 2, 0, 0, 159, 178 },
			{ 4, 0, 0, 149, 144 },
			{ 3, 79, 2, 9, 10, 1 },
			{ 1, 0, 0, 32, 18 },
			{ 0, 0, 0, 64, 18 },
			{ 0, 0, 0, 16, 11 },
			{ 0, 0, 0, 33, 11 },
			{ 0, 0, 0, 20, 35 },
			{ 1, 0, 0, 9, 164 },
			{ 2, 0, 0, 176, 208 },
			{ 1, 0, 0, 164, 173 },
			{ 4, 0, 0, 149, 145 },
			{ 3, 79, 2, 9, 10, 3 },
			{ 0, 0, 0, 124, 101 },
			{ 2, 0, 0, 158, 129 },
			{ 4, 0, 0, 149, 129 },
			{ 1, 0, 0, 31, 20 },
			{ 1, 0, 0, 45, 14 },
			{ 2, 0, 0, 156, 0 },
			{ 2, 0, 0, 2, 29 },
			{ 2, 0, 0, 158, 2 },
			{ 1, 0, 0, 6, 6 },
			{ 0, 0, 0, 158, 2 },
			{ 1, 0, 0, 161, 17 },
			{ 0, 141, 0, 31, 19 },
			{ 2, 0, 0, 32, 18 },
			{ 0, 0, 24, 156, 98 } };
	/**
	 * 每个界面的元素：精灵索引，x偏移，y偏移（相对屏幕中心）
	 */
	public short frameLayouts[][] = {
			{ 0, 0, 0,
			1, 1, -1,
			2, -70, -82,
			3, 4, 11,
			4, -38, -82,
			5, -77, -49,
			6, -17, -70,
			7, -1, -68,
			8, -59, -57,
			9, -71, -82,
			10, -22, -91,
			11, -14, -91,
			11, 2, -91,
			11, 0, -91,
			11, -4, -91,
			11, -9, -91,
			11, 7, -91,
			11, 12, -91,
			11, 16, -91,
			11, 18, -91,
			12, 47, -91,
			11, 23, -91,
			11, 28, -91,
			11, 32, -91,
			11, 34, -91,
			11, 39, -91,
			13, 66, -95,
			14, 76, -73,
			15, 45, -74,
			16, 78, -58,
			16, 78, -35,
			16, 78, -12,
			16, 78, 11,
			16, 78, 80,
			16, 78, 34,
			17, 11, -86,
			18, 23, -26,
			19, -1, -10,
			20, -29, 8,
			21, 30, 6,
			20, -29, 24,
			21, 30, 23,
			20, -29, 40,
			21, 31, 40,
			22, -37, 68,
			23, 13, 66,
			23, 33, 66,
			16, 78, 57,
			16, 44, 34,
			16, 44, 57,
			16, 44, 80,
			16, 44, -12,
			16, 44, 11,
			16, 44, -58,
			16, 44, -35,
			24, -72, 64,
			24, -49, 64,
			24, -3, 64,
			24, -26, 64,
			24, 20, 64,
			16, -76, 87,
			25, 43, 94,
			16, -76, 64,
			26, -44, 94,
			16, -76, 19,
			16, -76, 41,
			16, -76, -26,
			16, -76, -3,
			27, -38, -40,
			28, 3, -52,
			29, -6, -27,
			30, -57, -11,
			31, -64, 6,
			31, 8, 6,
			31, -64, 23,
			31, 8, 22,
			31, -64, 40,
			31, 8, 39,
			31, -65, 67,
			31, -6, 66,
			30, -21, 98,
			30, 23, 98,
			32, 62, -46,
			32, 62, -28,
			32, 62, -10,
			32, 62, 9,
			32, 62, 27,
			32, 62, 45,
			32, 62, 63 },
			{ 33, 0, 0,
			34, 0, -18,
			3, 2, -16,
			35, 0, -10,
			36, -80, -98,
			37, 79, -98,
			38, -61, -10,
			38, -16, -10,
			38, 29, -10,
			25, 42, 92,
			26, -43, 92,
			39, -66, -75,
			40, -39, -67,
			40, -39, -50,
			40, -39, -33,
			41, -45, 10,
			41, 39, 10,
			42, -20, 96,
			42, 18, 96,
			40, -39, -86,
			43, 27, -85,
			44, 23, -67,
			44, 23, -49,
			44, 23, -32,
			45, -1, 40,
			46, -1, 19,
			47, -1, 72 },
			{ 33, 0, 0,
			48, 1, -21,
			3, 1, -14,
			36, -79, -95,
			37, 78, -95,
			49, 0, -25,
			39, -62, -71,
			50, -42, -25,
			50, 28, -25,
			51, 1, 23,
			52, 0, 72,
			25, 43, 94,
			26, -44, 94,
			53, -31, -87,
			53, -31, -67,
			53, -31, -47,
			54, -21, 98,
			54, 21, 98,
			55, 33, -87,
			55, 33, -67,
			55, 33, -47 },
			{ 33, 0, 0,
			48, 1, -21,
			3, 1, -14,
			36, -79, -95,
			37, 78, -95,
			49, 0, -25,
			39, -62, -71,
			50, -42, -25,
			50, 28, -25,
			56, 1, 35,
			52, 0, 72,
			25, 42, 94,
			26, -44, 94,
			53, -31, -87,
			53, -31, -67,
			53, -31, -48,
			57, -55, -2,
			57, -1, -2,
			57, 45, -2,
			54, -21, 98,
			54, 21, 98,
			55, 33, -87,
			55, 33, -67,
			55, 33, -47,
			58, 1, 10 },
			{ 33, 0, 0,
			59, 2, -17,
			60, -28, -91,
			61, -45, -95,
			62, -62, -96,
			63, 27, -91,
			64, 44, -93,
			65, 61, -96,
			9, -1, -88,
			66, 1, 71,
			25, 43, 94,
			26, -43, 94,
			67, -19, 98,
			67, 20, 98 },
			{ 33, 0, 0,
			68, -1, -10,
			69, 1, -13,
			9, 0, -86,
			65, 62, -94,
			64, 45, -91,
			63, 28, -89,
			62, -61, -94,
			61, -44, -93,
			60, -27, -89,
			16, -73, -32,
			16, -73, -55,
			16, -73, 12,
			16, -73, -10,
			16, -73, 35,
			16, -73, 58,
			16, -30, 59,
			16, -30, 36,
			16, -30, -9,
			16, -30, 13,
			16, -30, -54,
			16, -30, -31,
			15, -71, -69,
			14, -32, -68,
			36, -31, 73,
			37, -72, 73,
			26, -43, 92,
			25, 44, 92,
			70, 29, -53,
			30, -21, 96,
			30, 23, 96,
			71, -51, -52,
			71, -51, -31,
			71, -51, -10,
			71, -51, 10,
			71, -51, 30,
			71, -51, 50,
			72, 28, -38,
			73, 27, 20 },
			{ 33, 0, 0,
			74, 0, -10,
			75, 1, -14,
			36, -78, -96,
			37, 78, -96,
			24, 57, 3,
			24, -57, 3,
			24, -34, 3,
			24, 11, 3,
			24, -11, 3,
			24, 34, 3,
			24, 34, -70,
			24, -12, -70,
			24, 11, -70,
			24, -35, -70,
			24, -58, -70,
			24, 57, -70,
			24, 35, 83,
			24, -11, 83,
			24, 12, 83,
			24, -34, 83,
			24, -57, 83,
			24, 57, 83,
			24, 35, 10,
			24, -11, 10,
			24, 12, 10,
			24, -34, 10,
			24, -57, 10,
			26, -44, 93,
			25, 43, 93,
			24, 57, 10,
			76, 83, -78,
			37, -63, 73,
			15, -63, 0,
			36, 83, -7,
			77, -24, -67,
			77, 7, -35,
			77, 7, -17,
			77, -25, 14,
			77, 6, 46,
			77, 6, 62,
			77, -22, 96,
			77, 22, 96,
			78, 36, -53,
			79, 57, -33,
			80, 56, -18,
			78, 36, 28,
			79, 60, 48,
			80, 58, 64,
			81, -32, -34,
			15, -64, -79,
			37, -63, -6,
			76, 83, 1,
			36, 83, 74,
			82, -84, -3,
			82, 84, -3,
			81, -32, 46 },
			{ 83, 0, 0,
			84, 0, -8,
			85, -3, 2,
			9, -1, -87,
			65, 62, -95,
			64, 45, -92,
			63, 28, -90,
			62, -61, -95,
			61, -44, -94,
			60, -27, -90,
			76, 72, -46,
			15, -74, -47,
			24, 46, -37,
			24, -68, -37,
			24, -45, -37,
			24, 1, -37,
			24, -22, -37,
			24, 24, -37,
			24, 23, 76,
			24, -23, 76,
			24, 0, 76,
			24, -46, 76,
			24, -69, 76,
			24, 45, 76,
			86, -75, 66,
			36, 71, 67,
			25, 44, 94,
			26, -44, 94,
			77, -21, 97,
			77, 23, 97,
			87, -1, 9 },
			{ 33, 0, 0,
			88, 0, -3,
			89, 0, -3,
			90, -60, -81,
			90, -25, -81,
			91, 50, -80,
			92, 0, 0,
			93, -78, -83,
			93, 77, -83,
			94, -1, -99,
			36, -78, -98,
			37, 75, -98,
			95, -77, -64,
			95, 76, -64,
			96, -1, -40,
			97, -1, 74,
			26, -43, 94,
			25, 43, 94,
			90, 10, -81,
			98, -54, -53,
			98, -5, -53,
			98, 45, -53,
			99, -19, 97,
			99, 20, 97,
			100, 0, 11 } };


	/**
	 * 任务内容
	 */
	private String taskTexts[] = {
			"00去太阳之河，从比古怪物手里抢夺10个日之晶",
			"01寻找达拉酋长。",
			"02出村去寻找雷司师傅。",
			"03回太阳森林寻找另外的路",
			"04查看刚才所发生的奇怪事情。"};

	/**
	 * 任务完成标志
	 */
	public static byte taskDone[] = new byte[5];

	/**
	 * 光标素材
	 */
	public static Image cursorImage;

	/**
	 * 字体类型
	 */
	public Font font;

	/**
	 * 商店模式：0=道具，其他=装备
	 */
	public static int shopMode;

	// ---------------------------------------------------------------
	// 屏幕状态
	// ---------------------------------------------------------------
	private static int state = 0;
	/**
	 * The panel states hold the sub-tab ids that setState records: 100 to 102 for the equipment
	 * tabs, 103 and 104 for items, 105 and 106 for skills, 107 and 108 for save slots, 109 and 110
	 * for the settings rows, and 112 and 113 for shop buy and sell. Each starts on its first tab.
	 */
	private static int equipPanelState = 100;
	private static int itemPanelState = 103;
	private static int skillPanelState = 105;
	private static int saveSlotState = 107;
	private static int settingsState = 109;
	private static int shopPanelState = 112;
	/**
	 * The option the settings cursor is on, 0 or 1. Left sets 0 and right sets 1.
	 */
	private static int soundToggle;
	/**
	 * The option last applied with OK. The settings screen highlights this one, not the cursor's.
	 * The constructor resets it to 0.
	 */
	private static int savedSoundToggle;

	// ---------------------------------------------------------------
	// 按键动作
	// ---------------------------------------------------------------
	private static int keyOk = 1;
	/**
	 * Action codes that mapKey produces from raw key values 1 to 6. None of them is 0, which
	 * handleMenuKey and handleViewKey return to mean the key was consumed.
	 */
	private static int keyBack = 2;
	private static int keyLeft = 3;
	private static int keyRight = 4;
	private static int keyUp = 5;
	private static int keyDown = 6;

	/**
	 * 音乐开关
	 */
	public static boolean soundOn;

	/**
	 * 菜单类型：上下键移动光标
	 */
	private static int KIND_VERTICAL = 0;

	/**
	 * 菜单类型：左右键移动光标
	 */
	private static int KIND_HORIZONTAL = 1;

	/**
	 * 菜单类型2
	 */
	private static int KIND_GRID = 2;

	/**
	 * 菜单类型3
	 */
	private static int KIND_SINGLE = 3;

	/**
	 * 标记：按确认键切换状态
	 */
	private static int FLAG_NONE = 0;

	/**
	 * 标记：移动光标即切换状态
	 */
	private static int FLAG_SWITCH_ON_MOVE = 256;

	// ---------------------------------------------------------------
	// 菜单槽字段下标
	// ---------------------------------------------------------------
	private static int SLOT_FIELD_COUNT = 6;
	/**
	 * Indices into a menuSlots row: kind with flag bits, first layout element of the menu on its
	 * screen, screen it is drawn on, cursor, entry count, and the menu's own index.
	 */
	private static int SLOT_KIND = 0;
	private static int SLOT_START = 1;
	private static int SLOT_SCREEN = 2;
	private static int SLOT_CURSOR = 3;
	private static int SLOT_COUNT = 4;
	private static int SLOT_INDEX = 5;

	/**
	 * 菜单文字
	 */
	private String[][] menuLabels = new String[6][];

	/**
	 * 菜单项对应的状态
	 */
	private int[][] menuItemIds = new int[6][];


	/**
	 * 菜单槽数据
	 */
	private int[][] menuSlots = new int[6][];

	/**
	 * 标签开始
	 */
	private int[] labelStart = new int[frameLayouts.length];

	/**
	 * 标签数
	 */
	private int[] labelCount = new int[frameLayouts.length];

	/**
	 * 标签文字
	 */
	private String[][] labelTexts = new String[frameLayouts.length][];

	/**
	 * 默认颜色
	 */
	private int defaultColor = 255;

	/**
	 * 数值行开始
	 */
	private int[] rowStart = new int[frameLayouts.length];

	/**
	 * 数值行数
	 */
	private int[] rowCount = new int[frameLayouts.length];

	/**
	 * 视图默认模式
	 */
	private static int VIEW_MODE_DEFAULT = 2;

	/**
	 * 字段数
	 */
	private static int VIEW_FIELD_COUNT = 6;
	/**
	 * Indices into a viewData row: OK behaviour mode for handleViewKey, cursor, visible rows,
	 * entry count, column count and view id. Entries after VIEW_ID are the x offsets of columns 1
	 * and 2, read by drawListView.
	 */
	private static int VIEW_MODE = 0;
	private static int VIEW_CURSOR = 1;
	private static int VIEW_ROWS = 2;
	private static int VIEW_SIZE = 3;
	private static int VIEW_COLUMNS = 4;
	private static int VIEW_ID = 5;

	/**
	 * 列表视图数据
	 */
	private int[][] viewData = new int[9][];

	/**
	 * 列表视图容器
	 */
	private Vector[] viewLists = new Vector[9];

	/**
	 * 列表内容
	 */
	private String[][] viewItems = new String[9][];

	// ---------------------------------------------------------------
	// 文本框
	// ---------------------------------------------------------------

	/**
	 * 文本框偏移
	 */
	private static int scrollOffset = 0;

	/**
	 * 上次滚动的文本
	 */
	private static String lastScrollText = "";

	// ---------------------------------------------------------------
	// 存档界面滑入元素下标
	// ---------------------------------------------------------------
	private byte[] firstSaveElements = { 11, 12, 13, 14, 15, 16, 31, 50, 5, 6, 7, 8, 9,
			10, 51, 34, 35, 36, 37, 49, 43, 44, 45 };
	/**
	 * Both arrays have the same length and pair slot-0 and slot-1 elements position by position.
	 * getAnimatedOffset walks both with one index bounded by firstSaveElements.length.
	 */
	private byte[] secondSaveElements = { 23, 24, 25, 26, 27, 30, 33, 52, 17, 18, 19,
			20, 21, 22, 32, 53, 38, 39, 40, 46, 47, 48, 56 };
	/**
	 * Current slide distance in pixels. getAnimatedOffset grows it and caps it at 19, so it stays
	 * within byte range.
	 */
	private byte slideOffset = 0;

	/**
	 * Bytes of save slots 0 and 1, as read by loadRecords or as just written by saveRecord. A
	 * length of 1 marks an empty slot. getValueText reads screen 6 rows from here, so loadRecords
	 * must have run before that screen is painted.
	 */
	private static byte[][] saveRecords;

	/**
	 * Field initializers run in textual order before this body. frameLayouts is therefore already
	 * built when labelStart, labelCount, labelTexts, rowStart and rowCount are sized from its
	 * length, and it must stay declared above them.
	 */
	public GameMenuScreen() {
		initMenus();
		initLabels();
		initViews();
		initRowSpans();
		GameMenuScreen.savedSoundToggle = 0;
	}

	/**
	 * Menu 0 is the vertical main menu and switches state on OK. Menus 1, 2, 3 and 5 are
	 * horizontal tab rows and menu 4 is the vertical task list, and these switch state as soon as
	 * the cursor moves. menuItemIds holds the setState id for each entry.
	 */
	private void initMenus() {
		menuLabels[0] = new String[] { "装备", "物品", "技能", "地图", "任务", "记忆", "系统" };
		menuLabels[1] = new String[] { "武器", "盔甲", "鞋子" };
		menuLabels[2] = new String[] { "普通物", "特殊物" };
		menuLabels[3] = new String[] { "剑技", "魔法" };
		menuLabels[4] = new String[] { "任务1", "任务2", "任务3", "任务4", "任务5", "任务6" };
		menuLabels[5] = new String[] { "购买", "出售" };
		// Every menu starts with its cursor at 0 and its count equal to its label count.
		for (int i = 0; i < 6; ++i) {
			menuSlots[i] = new int[SLOT_FIELD_COUNT];
			menuSlots[i][SLOT_CURSOR] = 0;
			menuSlots[i][SLOT_COUNT] = menuLabels[i].length;
			menuSlots[i][SLOT_INDEX] = i;
		}
		// Menu 0 covers layout elements 82 to 88 of screen 0, one per label. Element 85, for
		// example, is entry 85 - 82 = 3, 地图, and OK on it calls setState(4).
		menuSlots[0][SLOT_KIND] = KIND_VERTICAL | FLAG_NONE;
		menuSlots[0][SLOT_START] = 82;
		menuSlots[0][SLOT_SCREEN] = 0;
		menuItemIds[0] = new int[] { 1, 2, 3, 4, 5, 6, 7 };
		menuSlots[1][SLOT_KIND] = KIND_HORIZONTAL | FLAG_SWITCH_ON_MOVE;
		menuSlots[1][SLOT_START] = 6;
		menuSlots[1][SLOT_SCREEN] = 1;
		menuItemIds[1] = new int[] { 100, 101, 102 };
		menuSlots[2][SLOT_KIND] = KIND_HORIZONTAL | FLAG_SWITCH_ON_MOVE;
		menuSlots[2][SLOT_START] = 7;
		menuSlots[2][SLOT_SCREEN] = 2;
		menuItemIds[2] = new int[] { 103, 104 };
		menuSlots[3][SLOT_KIND] = KIND_HORIZONTAL | FLAG_SWITCH_ON_MOVE;
		menuSlots[3][SLOT_START] = 7;
		menuSlots[3][SLOT_SCREEN] = 3;
		menuItemIds[3] = new int[] { 105, 106 };
		// Task menu entries all map to state 5, so moving through them re-runs setState(5) and
		// refreshView(10). refreshView(10) later resizes this menu to the opened tasks.
		menuSlots[4][SLOT_KIND] = KIND_VERTICAL | FLAG_SWITCH_ON_MOVE;
		menuSlots[4][SLOT_START] = 31;
		menuSlots[4][SLOT_SCREEN] = 5;
		menuItemIds[4] = new int[] { 5, 5, 5, 5, 5, 5 };
		menuSlots[5][SLOT_KIND] = KIND_HORIZONTAL | FLAG_SWITCH_ON_MOVE;
		menuSlots[5][SLOT_START] = 3;
		menuSlots[5][SLOT_SCREEN] = 8;
		menuItemIds[5] = new int[] { 112, 113 };
	}


	/**
	 * Tab menus are drawn by drawMenuTab. Menus 0 and 4 fall back to centred plain text, with the
	 * cursor entry in colour 16711680 and other entries in defaultColor. The caller's colour is
	 * restored afterwards.
	 */
	private void drawMenuCell(final Graphics g, final int menuIdx, final int relIdx,
			final int[] rect) {
		if (!drawMenuTab(g, menuIdx, relIdx, rect)) {
			final int prevColor = g.getColor();
			g.setColor((relIdx == this.menuSlots[menuIdx][SLOT_CURSOR]) ? 16711680
					: this.defaultColor);
			g.drawString(this.menuLabels[menuIdx][relIdx], rect[0] + rect[2] / 2, rect[1], Graphics.TOP | Graphics.HCENTER);
			g.setColor(prevColor);
		}
	}

	/**
	 * Builds a tab from images[3]: a 6 px left cap, as many 19 px middle tiles as fit, a partial
	 * tile for the rest, and a 6 px right cap. For a 37 px wide cell, (37 - 12) / 19 = 1 full tile
	 * and (37 - 12) % 19 = 6 px remain. Returns false for menus 0 and 4 so that drawMenuCell draws
	 * them.
	 */
	private boolean drawMenuTab(final Graphics g, final int menuIdx, final int relIdx,
			final int[] rect) {
		if (menuIdx == 4 || menuIdx == 0) {
			return false;
		}
		final int prevColor = g.getColor();
		g.setColor(4915200);
		if (relIdx != this.menuSlots[menuIdx][SLOT_CURSOR]) {
			// Tabs other than the selected one are drawn 4 px higher. rect is a fresh array from
			// itemRect, so the shift does not leak into other elements.
			rect[1] -= 4;
		}
		TileMap.drawImageTile(g, GameMenuScreen.images[3], 118, 50, 6, 19, rect[0], rect[1], 0, 0);
		TileMap.drawImageTile(g, GameMenuScreen.images[3], 142, 50, 6, 19, rect[0] + rect[2] - 6, rect[1], 0, 0);
		final int tileCount = (rect[2] - 12) / 19;
		final int remainder = (rect[2] - 12) % 19;
		for (int i = 0; i < tileCount; ++i) {
			TileMap.drawImageTile(g, GameMenuScreen.images[3], 124, 50, 19, 19, rect[0] + 6 + i * 19, rect[1], 0, 0);
		}
		TileMap.drawImageTile(g, GameMenuScreen.images[3], 124, 50, remainder, 19, rect[0] + 6 + tileCount * 19, rect[1], 0, 0);
		// The label sits 3 px above the tab's bottom edge, measured from the possibly shifted top.
		g.drawString(this.menuLabels[menuIdx][relIdx], rect[0] + rect[2] / 2, rect[1] + rect[3] - 3, Graphics.BASELINE | Graphics.HCENTER);
		g.setColor(prevColor);
		return true;
	}

	/**
	 * Finds the menu drawn on this screen whose slot range [SLOT_START, SLOT_START + count)
	 * contains absSlot. Returns -1 when there is none.
	 */
	private int findMenuAt(final int screenId, final int absSlot) {
		// In initMenus each menu is on its own screen, so at most one menu can match.
		for (int i = 0; i < 6; ++i) {
			if (screenId == this.menuSlots[i][SLOT_SCREEN]
					&& absSlot >= this.menuSlots[i][SLOT_START]
					&& absSlot < this.menuSlots[i][SLOT_START]
							+ this.menuSlots[i][SLOT_COUNT]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor of a menu with wrap-around: up/down for kind 0 and left/right for kind 1.
	 * Returns 0 when the key was used, or the action itself so that the caller can pass it on.
	 */
	private int handleMenuKey(final int menuIdx, final int action) {
		final int[] slot = this.menuSlots[menuIdx];
		// Menus with FLAG_SWITCH_ON_MOVE switch state as soon as the cursor moves. Menus without
		// it switch only on OK.
		final boolean switchOnMove = (slot[SLOT_KIND] & FLAG_SWITCH_ON_MOVE) != 0x0;
		// The low two bits hold the kind. Kinds 2 and 3 match neither move test below, so for them
		// only OK can be consumed, and only when FLAG_SWITCH_ON_MOVE is clear.
		final int kind = slot[SLOT_KIND] & 0x3;
		if ((kind == KIND_VERTICAL && action == GameMenuScreen.keyUp)
				|| (kind == KIND_HORIZONTAL && action == GameMenuScreen.keyLeft)) {
			// Wrap-around: with 3 entries, up or left from cursor 0 goes to 2. Down or right from
			// 2 goes back to 0.
			slot[SLOT_CURSOR] = ((slot[SLOT_CURSOR] == 0) ? (slot[SLOT_COUNT] - 1)
					: (slot[SLOT_CURSOR] - 1));
			if (switchOnMove) {
				setState(this.menuItemIds[menuIdx][slot[SLOT_CURSOR]]);
			}
			return 0;
		}
		if ((kind == KIND_VERTICAL && action == GameMenuScreen.keyDown)
				|| (kind == KIND_HORIZONTAL && action == GameMenuScreen.keyRight)) {
			slot[SLOT_CURSOR] = ((slot[SLOT_CURSOR] == slot[SLOT_COUNT] - 1) ? 0
					: (slot[SLOT_CURSOR] + 1));
			if (switchOnMove) {
				setState(this.menuItemIds[menuIdx][slot[SLOT_CURSOR]]);
			}
			return 0;
		}
		// Switch-on-move menus return OK to the caller, which lets the panel's list view act on
		// it.
		if (!switchOnMove && action == GameMenuScreen.keyOk) {
			setState(this.menuItemIds[menuIdx][slot[SLOT_CURSOR]]);
			return 0;
		}
		return action;
	}

	/**
	 * Each screen's labels occupy the layout elements from labelStart onward, one per string. A
	 * string starting with 0x carries six hex colour digits before its text, and paintItem splits
	 * them off. Screens without an entry keep labelCount 0.
	 */
	private void initLabels() {
		this.labelStart[0] = 69;
		this.labelTexts[0] = new String[] { "0xFF0000西奥", "等级", "经验", "血",
				"攻", "气", "防", "灵", "速", "金", "时", "0x4b0000确定",
				"0x4b0000返回" };
		this.labelCount[0] = this.labelTexts[0].length;
		this.labelStart[1] = 12;
		this.labelTexts[1] = new String[] { "攻击", "防御", "速度", "0xff0000名称",
				"0xff0000数量", "0x4b0000确定", "0x4b0000返回" };
		this.labelCount[1] = this.labelTexts[1].length;
		this.labelStart[2] = 13;
		this.labelTexts[2] = new String[] { "血", "气", "灵", "0x4b0000确定",
				"0x4b0000返回" };
		this.labelCount[2] = this.labelTexts[2].length;
		this.labelStart[3] = 13;
		this.labelTexts[3] = new String[] { "血", "气", "灵", "名称", "消耗", "熟练度",
				"0x4b0000确定", "0x4b0000返回" };
		this.labelCount[3] = this.labelTexts[3].length;
		this.labelStart[4] = 12;
		this.labelTexts[4] = new String[] { "0x4b0000确定", "0x4b0000返回" };
		this.labelCount[4] = this.labelTexts[4].length;
		this.labelStart[5] = 28;
		this.labelTexts[5] = new String[] { "0xff0000任务内容", "0x4b0000确定",
				"0x4b0000返回" };
		this.labelCount[5] = this.labelTexts[5].length;
		this.labelStart[6] = 35;
		this.labelTexts[6] = new String[] { "天忆", "等级", "时间", "地忆", "等级",
				"时间", "0x4b0000确定", "0x4b0000返回" };
		this.labelCount[6] = this.labelTexts[6].length;
		this.labelStart[8] = 18;
		this.labelTexts[8] = new String[] { "0xffc71d金钱", "0xff0000名称",
				"0xff0000价格", "0xff0000现有", "0x4b0000确定", "0x4b0000返回" };
		this.labelCount[8] = this.labelTexts[8].length;
		this.labelStart[7] = 28;
		this.labelTexts[7] = new String[] { "0x4b0000确定", "0x4b0000返回" };
		this.labelCount[7] = this.labelTexts[7].length;
	}

	/**
	 * Element ranges whose text comes from getValueText. Screens 4, 5 and 7 get no range, so their
	 * rowCount stays 0 and getValueText returns null for every element there.
	 */
	private void initRowSpans() {
		this.rowStart[0] = 35;
		this.rowCount[0] = 12;
		this.rowStart[1] = 19;
		this.rowCount[1] = 5;
		this.rowStart[2] = 18;
		this.rowCount[2] = 3;
		this.rowStart[3] = 21;
		this.rowCount[3] = 3;
		this.rowStart[6] = 43;
		this.rowCount[6] = 6;
		this.rowStart[8] = 5;
		this.rowCount[8] = 1;
	}

	/**
	 * Returns the live text for value row absSlot - rowStart of a screen. It returns null outside
	 * the screen's row range, or for a row with no case, so that paintItem can try menus and views
	 * next.
	 */
	private String getValueText(final int screenId, final int absSlot) {
		Unit hero = null;
		// In state -1 (the load screen at startup) no player actor is read. Only screen 6, which
		// never uses hero, is drawn in that state.
		if(state != -1){
			hero = GameCanvas.actors[0];
		}
		if (absSlot < this.rowStart[screenId]
		                            || absSlot >= this.rowStart[screenId] + this.rowCount[screenId]) {
			return null;
		}
		switch (screenId) {
		case 0: {
			switch (absSlot - this.rowStart[screenId]) {
			case 0: {
				// stageNumber is 1-based, so stage 1 reads areaNames[0].
				return areaNames[GameCanvas.stageNumber - 1];
			}
			case 1: {
				return "" + hero.attributes[11];
			}
			case 2: {
				return hero.attributes[9] + "/" + hero.attributes[10];
			}
			case 3: {
				return hero.attributes[0] + "/" + hero.attributes[1];
			}
			case 4: {
				return "" + hero.attributes[4];
			}
			case 5: {
				return hero.attributes[2] + "/" + hero.attributes[3];
			}
			case 6: {
				return "" + hero.attributes[5];
			}
			case 7: {
				return hero.attributes[13] + "/" + hero.attributes[17];
			}
			case 8: {
				return "" + hero.attributes[6];
			}
			case 9: {
				return "" + GameCanvas.gold;
			}
			case 10: {
				// Play time in milliseconds is the time since startTime plus the time loaded from
				// a save. Rows 10 and 11 show hours with a trailing colon and then minutes as two
				// separate strings. For 5430000 ms, 5430000 / 3600000 = 1 gives "01:", and 1830000
				// / 60000 = 30 gives "30".
				final long playTime = System.currentTimeMillis()
						- GameCanvas.startTime
						+ GameCanvas.loadedTime;
				String timeStr = null;
				if (playTime / 3600000L < 10L) {
					timeStr = "0" + playTime / 3600000L;
				} else {
					timeStr = "" + playTime / 3600000L;
				}
				timeStr = timeStr + ":";
				return timeStr;
			}
			case 11: {
				final long playTime = System.currentTimeMillis()
						- GameCanvas.startTime
						+ GameCanvas.loadedTime;
				String timeStr = null;
				if (playTime % 3600000L / 60000L < 10L) {
					timeStr = "0" + playTime % 3600000L / 60000L;
				} else {
					timeStr = "" + playTime % 3600000L / 60000L;
				}
				return timeStr;
			}
			}
			break;
		}
		case 1: {
			switch (absSlot - this.rowStart[screenId]) {
			case 0: {
				String gearKind;
				if (equipPanelState == 100) {
					gearKind = "武器";
				} else if (equipPanelState == 101) {
					gearKind = "盔甲";
				} else {
					gearKind = "鞋子";
				}
				return gearKind;
			}
			case 1: {
				String gearName = null;
				if (equipPanelState == 100) {
					// An id of 0 or below means the slot is empty. Item names start with the
					// two-digit id that list entries are parsed from, so substring(2) drops it.
					if (hero.weaponId > 0) {
						gearName = Unit.itemInfo[hero.weaponId][0]
								.substring(2);
					} else {
						gearName = "空";
					}
				} else if (equipPanelState == 101) {
					if (hero.armorId > 0) {
						gearName = Unit.itemInfo[hero.armorId][0]
								.substring(2);
					} else {
						gearName = "空";
					}
				} else if (hero.shoesId > 0) {
					gearName = Unit.itemInfo[hero.shoesId][0].substring(2);
				} else {
					gearName = "空";
				}
				return gearName;
			}
			case 2: {
				// Shows the current value and then the value with the highlighted list item, but
				// only while the matching tab is active and its list has entries. Otherwise both
				// halves are the current value. The item id is the entry's first two characters.
				int attack = hero.getAttack(hero.weaponId);
				int preview = attack;
				if (this.viewItems[0].length > 0
						&& equipPanelState == 100) {
					preview = hero.getAttack(Integer
							.parseInt(this.viewItems[0][this.viewData[0][VIEW_CURSOR]]
									.substring(0, 2)));
				}
				return attack + "/" + preview;
			}
			case 3: {
				int defense = hero.getDefense(hero.armorId);
				int preview = defense;
				if (this.viewItems[1].length > 0
						&& equipPanelState == 101) {
					preview = hero.getDefense(Integer
							.parseInt(this.viewItems[1][this.viewData[1][VIEW_CURSOR]]
									.substring(0, 2)));
				}
				return defense + "/" + preview;
			}
			case 4: {
				int speed = hero.getSpeed(hero.shoesId);
				int preview = speed;
				if (this.viewItems[2].length > 0
						&& equipPanelState == 102) {
					preview = hero.getSpeed(Integer
							.parseInt(this.viewItems[2][this.viewData[2][VIEW_CURSOR]]
									.substring(0, 2)));
				}
				return speed + "/" + preview;
			}
			}
			break;
		}
		case 2: {
			int preview;
			switch (absSlot - this.rowStart[screenId]) {
			case 0: {
				// The preview adds the highlighted item's effect on the attribute and caps it at
				// the matching maximum, attributes[1], [3] or [17]. With a current value of 40, a
				// maximum of 50 and an effect of 30, 70 is capped and "40/50" is shown.
				preview = hero.attributes[0];
				if (this.viewItems[3].length > 0) {
					preview += getItemEffect(
							Integer.parseInt(this.viewItems[3][this.viewData[3][VIEW_CURSOR]]
									.substring(0, 2)), 0);
					if (preview > hero.attributes[1]) {
						preview = hero.attributes[1];
					}
				}
				return hero.attributes[0] + "/" + preview;
			}
			case 1: {
				preview = hero.attributes[2];
				if (this.viewItems[3].length > 0) {
					preview += getItemEffect(
							Integer.parseInt(this.viewItems[3][this.viewData[3][VIEW_CURSOR]]
									.substring(0, 2)), 2);
					if (preview > hero.attributes[3]) {
						preview = hero.attributes[3];
					}
				}
				return hero.attributes[2] + "/" + preview;
			}
			case 2: {
				preview = hero.attributes[13];
				if (this.viewItems[3].length > 0) {
					preview += getItemEffect(
							Integer.parseInt(this.viewItems[3][this.viewData[3][VIEW_CURSOR]]
									.substring(0, 2)), 13);
					if (preview > hero.attributes[17]) {
						preview = hero.attributes[17];
					}
				}
				return hero.attributes[13] + "/" + preview;
			}
			}
			break;
		}
		case 3: {
			switch (absSlot - this.rowStart[screenId]) {
			case 0: {
				return hero.attributes[0] + "/" + hero.attributes[1];
			}
			case 1: {
				return hero.attributes[2] + "/" + hero.attributes[3];
			}
			case 2: {
				return hero.attributes[13] + "/" + hero.attributes[17];
			}
			}
			break;
		}
		case 6: {
			int level;
			switch (absSlot - this.rowStart[screenId]) {
			case 0: {
				// A one-byte record is an empty slot created by loadRecords and shows as blank.
				if (GameMenuScreen.saveRecords[0].length == 1) {
					return "";
				}
				// Byte 8 is the stage byte written right after the 8-byte play time. It is
				// 1-based, as on screen 0.
				return areaNames[GameMenuScreen.saveRecords[0][8] - 1];
			}
			case 1: {
				if (GameMenuScreen.saveRecords[0].length == 1) {
					return "";
				}
				final int[] levelBytes = new int[4];
				// Bytes 288 to 291 are read as a big-endian int, the layout
				// DataOutputStream.writeInt uses. They hold the hero's level, attributes[11], while
				// a save has 160 flags and 30 items.
				for (int i = 0; i < 4; ++i) {
					// Java bytes are signed, so adding 256 to a negative byte gives its unsigned
					// value. For example, -1 becomes 255.
					if (GameMenuScreen.saveRecords[0][288 + i] < 0) {
						levelBytes[i] = 256 + GameMenuScreen.saveRecords[0][288 + i];
					} else {
						levelBytes[i] = GameMenuScreen.saveRecords[0][288 + i];
					}
				}
				level = (levelBytes[0] << 24 | levelBytes[1] << 16 | levelBytes[2] << 8 | levelBytes[3]);
				return "" + level;
			}
			case 2:
			case 5: {
				// Rows 2 and 5 both decode the leading 8-byte play time, from slot 0 and slot 1
				// respectively, in the big-endian order that writeLong uses.
				long playTime = 0L;
				final long[] timeBytes = new long[8];
				if (absSlot - this.rowStart[screenId] == 2) {
					if (GameMenuScreen.saveRecords[0].length == 1) {
						return "";
					}
					for (int i = 0; i < 8; ++i) {
						if (GameMenuScreen.saveRecords[0][i] < 0) {
							timeBytes[i] = 256L + GameMenuScreen.saveRecords[0][i];
						} else {
							timeBytes[i] = GameMenuScreen.saveRecords[0][i];
						}
					}
				} else {
					if (GameMenuScreen.saveRecords[1].length == 1) {
						return "";
					}
					for (int i = 0; i < 8; ++i) {
						if (GameMenuScreen.saveRecords[1][i] < 0) {
							timeBytes[i] = 256L + GameMenuScreen.saveRecords[1][i];
						} else {
							timeBytes[i] = GameMenuScreen.saveRecords[1][i];
						}
					}
				}
				// The shifts must be done on long values, which timeBytes[] is. An int would wrap at
				// shifts of 32 and above.
				playTime = (timeBytes[0] << 56 | timeBytes[1] << 48 | timeBytes[2] << 40 | timeBytes[3] << 32
						| timeBytes[4] << 24 | timeBytes[5] << 16 | timeBytes[6] << 8 | timeBytes[7]);
				String timeStr = null;
				if (playTime / 3600000L < 10L) {
					timeStr = "0" + playTime / 3600000L;
				} else {
					timeStr = "" + playTime / 3600000L;
				}
				String mins = null;
				if (playTime % 3600000L / 60000L < 10L) {
					mins = "0" + playTime % 3600000L / 60000L;
				} else {
					mins = "" + playTime % 3600000L / 60000L;
				}
				// Unlike screen 0, the time here is one string with a space after the colon, such
				// as "01: 30".
				timeStr = timeStr + ": " + mins;
				return timeStr;
			}
			case 3: {
				if (GameMenuScreen.saveRecords[1].length == 1) {
					return "";
				}
				return areaNames[GameMenuScreen.saveRecords[1][8] - 1];
			}
			case 4: {
				if (GameMenuScreen.saveRecords[1].length == 1) {
					return "";
				}
				final int[] levelBytes = new int[4];
				for (int i = 0; i < 4; ++i) {
					if (GameMenuScreen.saveRecords[1][288 + i] < 0) {
						levelBytes[i] = 256 + GameMenuScreen.saveRecords[1][288 + i];
					} else {
						levelBytes[i] = GameMenuScreen.saveRecords[1][288 + i];
					}
				}
				level = (levelBytes[0] << 24 | levelBytes[1] << 16 | levelBytes[2] << 8 | levelBytes[3]);
				return "" + level;
			}
			}
			break;
		}
		case 8: {
			switch (absSlot - this.rowStart[screenId]) {
			case 0: {
				return "" + GameCanvas.gold;
			}
			}
			break;
		}
		default:
			return null;
		}
		return null;
	}

	/**
	 * Scans itemEffects[itemId] as triples. Where the first entry of a triple equals attribute,
	 * the third entry is returned. Returns 0 when no triple matches, so an item without that
	 * effect adds nothing.
	 */
	public static int getItemEffect(final int itemId, final int attribute) {
		for (int i = 0; i < Unit.itemEffects[itemId].length; i += 3) {
			if (Unit.itemEffects[itemId][i] == attribute) {
				return Unit.itemEffects[itemId][i + 2];
			}
		}
		return 0;
	}

	/**
	 * Builds the per-view settings. refreshView replaces each view's items and entry count from
	 * game data when setState or enterState opens the screen that shows it.
	 */
	private void initViews() {
		this.viewLists[0] = new Vector();
		this.viewLists[1] = new Vector();
		this.viewLists[2] = new Vector();
		this.viewLists[3] = new Vector();
		this.viewLists[4] = new Vector();
		this.viewLists[5] = new Vector();
		this.viewLists[6] = new Vector();
		this.viewLists[7] = new Vector();
		this.viewLists[8] = new Vector();
		this.viewItems[0] = new String[] { "猎人短剑*88", "俑兵剑*88",
				"猎人短剑*88", "隼之剑*88", "冰之剑*88" };
		this.viewItems[1] = new String[] { "防具1*88", "防具2*88", "防具3*88",
				"防具4*88", "防具5*88", "防具6*88" };
		this.viewItems[2] = new String[] { "鞋子1*88", "鞋子2*88", "鞋子3*88",
				"鞋子4*88", "鞋子5*88", "鞋子6*88" };
		this.viewItems[3] = new String[] { "普通物品1*88", "普通物品2*88", "普通物品3*88",
				"普通物品4*88", "普通物品4*88" };
		this.viewItems[4] = new String[] { "特殊物品1*88", "特殊物品2*88", "特殊物品3*88",
				"特殊物品4*88", "特殊物品4*88" };
		this.viewItems[5] = new String[] { "剑技1*88*88/88", "剑技2*88*88/88",
				"剑技3*88*88/88", "剑技4*88*88/88", "剑技5*88*88/88" };
		this.viewItems[6] = new String[] { "魔法1*88*88/88", "魔法2*88*88/88",
				"魔法3*88*88/88", "魔法4*88*88/88", "魔法5*88*88/88" };
		this.viewItems[7] = new String[] { "购买物品1*888*88",
				"购买物品2*888*88", "购买物品3*888*88", "购买物品4*888*88",
				"购买物品5*888*88" };
		this.viewItems[8] = new String[] { "出售物品1*888*88",
				"出售物品2*888*88", "出售物品3*888*88", "出售物品4*888*88",
				"出售物品5*888*88", "出售物品6*888*88" };
		// Equipment views 0 to 2 get modes 4, 5 and 6, which handleViewKey maps to the weapon,
		// armour and shoes slots. VIEW_SIZE is left at 0 here until refreshView sets it.
		for (int i = 0; i <= 2; ++i) {
			this.viewData[i] = new int[GameMenuScreen.VIEW_FIELD_COUNT + 1];
			this.viewData[i][GameMenuScreen.VIEW_MODE] = i + 4;
			this.viewData[i][GameMenuScreen.VIEW_CURSOR] = 0;
			this.viewData[i][GameMenuScreen.VIEW_ROWS] = 2;
			this.viewData[i][GameMenuScreen.VIEW_COLUMNS] = 2;
			this.viewData[i][GameMenuScreen.VIEW_ID] = i;
			// Two columns: the name at x 0 and the count column at offset 126.
			this.viewData[i][GameMenuScreen.VIEW_ID + 1] = 126;
		}
		for (int i = 3; i <= 4; ++i) {
			this.viewData[i] = new int[GameMenuScreen.VIEW_FIELD_COUNT + 1];
			// View 3 uses mode 0, which consumes the item on OK. View 4 uses mode 3, which
			// handleViewKey has no case for, so OK only returns 0 there.
			if (i == 3) {
				this.viewData[i][GameMenuScreen.VIEW_MODE] = 0;
			} else {
				this.viewData[i][GameMenuScreen.VIEW_MODE] = 3;
			}
			this.viewData[i][GameMenuScreen.VIEW_CURSOR] = 0;
			this.viewData[i][GameMenuScreen.VIEW_ROWS] = 4;
			this.viewData[i][GameMenuScreen.VIEW_SIZE] = this.viewItems[i].length;
			this.viewData[i][GameMenuScreen.VIEW_COLUMNS] = 2;
			this.viewData[i][GameMenuScreen.VIEW_ID] = i;
			this.viewData[i][GameMenuScreen.VIEW_ID + 1] = 100;
		}
		for (int i = 5; i <= 6; ++i) {
			// Skill views have three columns, so two column offsets follow VIEW_ID. Their mode,
			// VIEW_MODE_DEFAULT, has no OK case in handleViewKey.
			this.viewData[i] = new int[GameMenuScreen.VIEW_FIELD_COUNT + 2];
			this.viewData[i][GameMenuScreen.VIEW_MODE] = GameMenuScreen.VIEW_MODE_DEFAULT;
			this.viewData[i][GameMenuScreen.VIEW_CURSOR] = 0;
			this.viewData[i][GameMenuScreen.VIEW_ROWS] = 3;
			this.viewData[i][GameMenuScreen.VIEW_SIZE] = this.viewItems[i].length;
			this.viewData[i][GameMenuScreen.VIEW_COLUMNS] = 3;
			this.viewData[i][GameMenuScreen.VIEW_ID] = i;
			this.viewData[i][GameMenuScreen.VIEW_ID + 1] = 75;
			this.viewData[i][GameMenuScreen.VIEW_ID + 2] = 126;
		}
		for (int i = 7; i <= 8; ++i) {
			this.viewData[i] = new int[GameMenuScreen.VIEW_FIELD_COUNT + 2];
			// Shop views use their own index as their mode: 7 buys and 8 sells in handleViewKey.
			this.viewData[i][GameMenuScreen.VIEW_MODE] = i;
			this.viewData[i][GameMenuScreen.VIEW_CURSOR] = 0;
			this.viewData[i][GameMenuScreen.VIEW_ROWS] = 5;
			this.viewData[i][GameMenuScreen.VIEW_SIZE] = this.viewItems[i].length;
			this.viewData[i][GameMenuScreen.VIEW_COLUMNS] = 3;
			this.viewData[i][GameMenuScreen.VIEW_ID] = i;
			this.viewData[i][GameMenuScreen.VIEW_ID + 1] = 105;
			this.viewData[i][GameMenuScreen.VIEW_ID + 2] = 130;
		}
	}

	/**
	 * Draws up to VIEW_ROWS entries, each split on * into columns. Column 0 is left-aligned at the
	 * rect's left edge with its two-digit id removed. Later columns are right-aligned at their
	 * offset plus 18. The cursor row uses colour 16711680, and the scroll bar is drawn last.
	 */
	private void drawListView(final Graphics g, final int[] cfg, final String[] items,
			final int[] rect) {
		final int prevColor = g.getColor();
		// An empty list shows 无内容 and returns without a scroll bar.
		if (cfg[GameMenuScreen.VIEW_SIZE] == 0) {
			g.drawString("无内容", rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		int start = 0;
		// The window scrolls only once the cursor reaches the last visible row, and then keeps it
		// there. With 2 rows and cursor 3, start is 3 - 2 + 1 = 2, so entries 2 and 3 are shown.
		if (cfg[GameMenuScreen.VIEW_CURSOR] >= cfg[GameMenuScreen.VIEW_ROWS] - 1) {
			start = cfg[GameMenuScreen.VIEW_CURSOR] - cfg[GameMenuScreen.VIEW_ROWS] + 1;
		}
		final Font prevFont = g.getFont();
		g.setFont(guangMing.font);
		for (int i = start; i < start + cfg[GameMenuScreen.VIEW_ROWS]
		                                    && i < cfg[GameMenuScreen.VIEW_SIZE]; ++i) {
			final String[] cols = splitString(items[i], '*');
			g.setColor((i == cfg[GameMenuScreen.VIEW_CURSOR]) ? 16711680 : this.defaultColor);
			for (int j = 0; j < cfg[GameMenuScreen.VIEW_COLUMNS]; ++j) {
				int x = 0;
				if (j == 0) {
					x = 0;
				} else {
					// cfg[VIEW_FIELD_COUNT - 1 + j] is cfg[6] for column 1 and cfg[7] for column
					// 2, the offsets set in initViews.
					x = cfg[GameMenuScreen.VIEW_FIELD_COUNT - 1 + j];
				}
				int anchor = Graphics.TOP | Graphics.RIGHT;
				if (j == 0) {
					anchor = Graphics.TOP | Graphics.LEFT;
				}
				// Each row is rect[3] / VIEW_ROWS pixels tall, plus a 2 px top margin.
				g.drawString((j == 0) ? cols[j].substring(2) : cols[j],
						rect[0] + ((j == 0) ? x : (x + 18)),
						rect[1] + (i - start) * (rect[3] / cfg[GameMenuScreen.VIEW_ROWS]) + 2,
						anchor);
			}
		}
		g.setColor(prevColor);
		g.setFont(prevFont);
		drawScrollBar(g, cfg, rect);
	}

	/**
	 * Draws a rounded track at the right edge of rect, reaching 2 px beyond it at the top and
	 * bottom, and a thumb over it. The thumb's height divides the height among the entries and its
	 * top moves linearly with the cursor. With rect[3] = 38 and 5 entries, the thumb is 40 / 5 = 8
	 * px tall, and cursor 4 puts it 4 * 32 / 4 = 32 px down, so it ends at the bottom.
	 */
	private static void drawScrollBar(final Graphics g, final int[] cfg, final int[] rect) {
		final int trackX = rect[0] + rect[2] - 6;
		final int trackY = rect[1] - 2;
		final int trackH = rect[3] + 4;
		// total is at least 1, so the height division below never divides by zero.
		final int total = (cfg[GameMenuScreen.VIEW_SIZE] > 0) ? cfg[GameMenuScreen.VIEW_SIZE]
		                                                           : 1;
		g.setColor(6830625);
		g.fillRoundRect(trackX - 1, trackY, 7, trackH, 15, 15);
		g.setColor(8407855);
		g.drawRoundRect(trackX - 1, trackY, 7, trackH, 15, 15);
		g.setColor(4136460);
		g.drawRoundRect(trackX, trackY, 7, trackH, 15, 15);
		final int thumbH = (rect[3] + 2) / total;
		int thumbY = 0;
		// With one entry the thumb stays at the top, which avoids dividing by total - 1 = 0.
		if (total > 1) {
			thumbY = cfg[GameMenuScreen.VIEW_CURSOR] * (rect[3] + 2 - thumbH) / (total - 1);
		} else {
			thumbY = 0;
		}
		final int thumbX = trackX + 1;
		thumbY += trackY + 1;
		g.setColor(15941120);
		g.fillRoundRect(thumbX, thumbY, 4, thumbH, 10, 10);
		g.setColor(16744790);
		g.drawRoundRect(thumbX, thumbY, 4, thumbH, 10, 10);
		g.setColor(16733467);
		g.drawRoundRect(thumbX + 1, thumbY + 1, 2, thumbH - 2, 10, 10);
	}

	/**
	 * Draws a rounded box around rect, 8 px taller than rect, and then its text. Text narrower
	 * than the box is centred. Wider text scrolls left 3 px per call inside a clip. The scroll
	 * position is static, and it restarts whenever the text differs from the previous call's.
	 */
	private void drawTextBox(final Graphics g, final int[] rect, final String text) {
		final int x = rect[0];
		final int y = rect[1];
		final int tw = rect[2];
		final int th = rect[3] + 8;
		if (!GameMenuScreen.lastScrollText.equals(text)) {
			// Starting at -tw places the text's left edge at the box's right edge, so the text
			// scrolls in from the right.
			GameMenuScreen.scrollOffset = -tw;
		}
		GameMenuScreen.lastScrollText = text;
		g.setColor(6830625);
		g.fillRoundRect(x - 7, y - 1, tw + 14, th + 2, 20, 20);
		g.setColor(8407855);
		g.drawRoundRect(x - 7, y - 1, tw + 13, th + 1, 20, 20);
		g.setColor(4136460);
		g.drawRoundRect(x - 7, y - 1, tw + 14, th + 1, 20, 20);
		if (text == "" || text == null) {
			g.setColor(16759333);
			g.drawString("空", x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (g.getFont().stringWidth(text) < tw) {
			g.setColor(16759333);
			g.drawString(text, x + (tw >> 1), y + th - 3, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		}
		// 文字过长时在裁剪区内横向滚动
		g.setColor(16759333);
		g.setClip(x, y, tw, th);
		g.drawString(text, x - GameMenuScreen.scrollOffset, y + 3, Graphics.TOP | Graphics.LEFT);
		GameMenuScreen.scrollOffset += 3;
		this.font = g.getFont();
		// Once the whole text has passed the left edge, scrolling restarts from the right.
		if (GameMenuScreen.scrollOffset > this.font.stringWidth(text)) {
			GameMenuScreen.scrollOffset = -tw;
		}
		// Resets the clip to the full screen so that later elements are not cut off.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Up and down move the cursor and clamp at both ends without wrapping. OK acts on the
	 * highlighted entry, whose first two characters are the item id. Other keys are returned to
	 * the caller.
	 */
	private int handleViewKey(final int viewIdx, final int action) {
		final int[] cfg = this.viewData[viewIdx];
		// passThrough returns its argument, so this only catches an action of 0.
		if (passThrough(action) == 0) {
			return 0;
		}
		if (action == GameMenuScreen.keyUp) {
			cfg[GameMenuScreen.VIEW_CURSOR] = ((cfg[GameMenuScreen.VIEW_CURSOR] == 0) ? 0
					: (cfg[GameMenuScreen.VIEW_CURSOR] - 1));
			return 0;
		}
		if (action == GameMenuScreen.keyDown) {
			// Down stops at the last entry, unlike the wrapping menus.
			cfg[GameMenuScreen.VIEW_CURSOR] = ((cfg[GameMenuScreen.VIEW_CURSOR] == cfg[GameMenuScreen.VIEW_SIZE] - 1) ? (cfg[GameMenuScreen.VIEW_SIZE] - 1)
					: (cfg[GameMenuScreen.VIEW_CURSOR] + 1));
			return 0;
		}
		if (action == GameMenuScreen.keyOk) {
			// An empty list ignores OK.
			if (this.viewData[viewIdx][GameMenuScreen.VIEW_SIZE] == 0) {
				return 0;
			}
			switch (cfg[GameMenuScreen.VIEW_MODE]) {
			case 0: {
				final Unit hero = GameCanvas.actors[0];
				final int itemId = Integer.parseInt(
						this.viewItems[viewIdx][cfg[GameMenuScreen.VIEW_CURSOR]]
								.substring(0, 2));
				boolean changed = false;
				// The item is spent only when at least one of the three adjustAttribute calls
				// returns true. refreshView(3) then rebuilds the list with the new count and
				// clamps the cursor.
				changed = hero.adjustAttribute(0, 1, getItemEffect(itemId, 0));
				changed = (hero.adjustAttribute(2, 1, getItemEffect(itemId, 2)) | changed);
				changed = (hero.adjustAttribute(13, 1,
						getItemEffect(itemId, 13)) | changed);
				if (changed) {
					--Unit.itemCounts[itemId];
					refreshView(3);
				}
				return 0;
			}
			case 4:
			case 5:
			case 6: {
				final Unit hero = GameCanvas.actors[0];
				final int itemId = Integer.parseInt(
						this.viewItems[viewIdx][cfg[GameMenuScreen.VIEW_CURSOR]]
								.substring(0, 2));
				// Equipping takes one of the chosen item from stock and returns the item worn in
				// that slot to stock. The matching equipment view is then rebuilt before
				// hero.equip puts on the new item.
				--Unit.itemCounts[itemId];
				if (cfg[GameMenuScreen.VIEW_MODE] == 4) {
					if (hero.weaponId > 0) {
						++Unit.itemCounts[hero.weaponId];
					}
					refreshView(0);
				} else if (cfg[GameMenuScreen.VIEW_MODE] == 5) {
					if (hero.armorId > 0) {
						++Unit.itemCounts[hero.armorId];
					}
					refreshView(1);
				} else if (cfg[GameMenuScreen.VIEW_MODE] == 6) {
					if (hero.shoesId > 0) {
						++Unit.itemCounts[hero.shoesId];
					}
					refreshView(2);
				}
				hero.equip(itemId);
				return 0;
			}
			case 7: {
				final int itemId = Integer.parseInt(
						this.viewItems[viewIdx][cfg[GameMenuScreen.VIEW_CURSOR]]
								.substring(0, 2));
				// Buying needs at least the price in itemStats[itemId][2]. refreshView(5) and
				// refreshView(6) rebuild shop views 7 and 8, because refreshView's case numbers
				// differ from the view indices for the shop and skill lists.
				if (GameCanvas.gold >= Unit.itemStats[itemId][2]) {
					GameCanvas.gold -= Unit.itemStats[itemId][2];
					++Unit.itemCounts[itemId];
					refreshView(5);
					refreshView(6);
				}
				return 0;
			}
			case 8: {
				final int itemId = Integer.parseInt(
						this.viewItems[viewIdx][cfg[GameMenuScreen.VIEW_CURSOR]]
								.substring(0, 2));
				--Unit.itemCounts[itemId];
				// Selling pays half the price, rounded down by integer division. This matches the
				// >> 1 price that refreshView(6) shows for non-negative prices.
				GameCanvas.gold += Unit.itemStats[itemId][2] / 2;
				refreshView(5);
				refreshView(6);
				return 0;
			}
			}
			return 0;
		}
		return action;
	}

	private static int passThrough(final int action) {
		return action;
	}

	/**
	 * 返回界面元素对应的列表视图下标，没有则返回-1
	 */
	private static int findViewAt(final int screenId, final int absSlot) {
		// Screens 1, 2, 3 and 8 each have one list element. The view it shows follows the active
		// sub-panel; for example, shopPanelState 113 selects view 8.
		if (screenId == 1 && absSlot == 24) {
			switch (equipPanelState) {
			case 100:
				return 0;
			case 101:
				return 1;
			case 102:
				return 2;
			default:
				System.out.println("frm 1 idx 19 state error!");
				return -1;
			}
		} else {
			if (screenId == 2 && absSlot == 9) {
				return (itemPanelState == 103) ? 3 : 4;
			}
			if (screenId == 3 && absSlot == 9) {
				return (skillPanelState == 105) ? 5 : 6;
			}
			if (screenId == 8 && absSlot == 24) {
				return (shopPanelState == 112) ? 7 : 8;
			}
		}
		return -1;
	}

	/**
	 * Draws one layout element by trying, in order: a blit for image 3 or 4 sprites, custom
	 * drawing in paintCell, a label, a value row, a menu cell, and then a list view. The first
	 * match wins. An element matched by none is only reported on the console.
	 */
	private void paintItem(final Graphics g, final int screenId, final int absSlot) {
		// getAnimatedOffset advances the shared slide counter on every call. It returns nonzero
		// only for the selected slot's elements on screen 6.
		final int dx = getAnimatedOffset(screenId, absSlot);
		final int spriteIdx = this.frameLayouts[screenId][absSlot * 3];
		final int imageIdx = this.spriteData[spriteIdx][0];
		// Only sprites on image 3 or 4 are blitted here. The others use their size only as a
		// layout rectangle for the painting below.
		if (imageIdx != 0 && imageIdx != 1 && imageIdx != 2) {
			final Image img = GameMenuScreen.images[imageIdx];
			final int sx = this.spriteData[spriteIdx][1];
			final int sy = this.spriteData[spriteIdx][2];
			final int sw = this.spriteData[spriteIdx][3];
			final int sh = this.spriteData[spriteIdx][4];
			// A sixth entry in a spriteData row is the transform passed to drawImageTile. Rows of
			// five entries use 0.
			final int transform = (this.spriteData[spriteIdx].length == 6) ? this.spriteData[spriteIdx][5]
					: 0;
			// Layout offsets are relative to the screen centre, so TileMap.halfW and halfH are
			// added, and half the sprite size is subtracted to centre it.
			final int x = this.frameLayouts[screenId][absSlot * 3 + 1] - sw / 2 + TileMap.halfW + dx;
			final int y = this.frameLayouts[screenId][absSlot * 3 + 2] - sh / 2 + TileMap.halfH;
			drawSpriteFrame(g, img, sx, sy, sw, sh, transform, x, y);
			return;
		}
		if (paintCell(g, screenId, absSlot)) {
			return;
		}
		if (absSlot >= this.labelStart[screenId]
		                               && absSlot < this.labelStart[screenId]
		                                                            + this.labelCount[screenId]) {
			final String labelText = this.labelTexts[screenId][absSlot
			                                                   - this.labelStart[screenId]];
			final int[] itemRect = itemRect(screenId, absSlot);
			final int prevColor = g.getColor();
			// 以"0x"开头的标签带有颜色前缀
			if (labelText.indexOf("0x") != -1) {
				// For "0x4b0000确定", characters 2 to 8 give "4b0000", which is parsed as hex, and
				// the text starts at index 8. Coloured labels are drawn 2 px higher than plain
				// ones.
				final String colorStr = labelText.substring(2, 8);
				try {
					final int colorVal = Integer.parseInt(colorStr, 16);
					g.setColor(colorVal);
					g.drawString(labelText.substring(8), itemRect[0]
							+ itemRect[2] / 2 + dx, itemRect[1] - 2, Graphics.TOP | Graphics.HCENTER);
				} catch (NumberFormatException e) {
					// With an unparsable colour prefix, the label is not drawn and is only logged.
					System.out.println("color define error in label!" + labelText);
				}
			} else {
				g.setColor(this.defaultColor);
				g.drawString(labelText, itemRect[0] + itemRect[2] / 2 + dx,
						itemRect[1], Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(prevColor);
			return;
		}
		String val = getValueText(screenId, absSlot);
		if (val != null) {
			final int[] itemRect = itemRect(screenId, absSlot);
			g.drawString(val, itemRect[0] + itemRect[2] / 2 + dx, itemRect[1],
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		final int menuIdx = findMenuAt(screenId, absSlot);
		if (menuIdx != -1) {
			// relIdx is the entry within the menu. For example, element 84 of screen 0 is entry 2
			// of menu 0.
			final int relIdx = absSlot - this.menuSlots[menuIdx][SLOT_START];
			final int[] itemRect = itemRect(screenId, absSlot);
			drawMenuCell(g, menuIdx, relIdx, itemRect);
			return;
		}
		final int viewIdx = findViewAt(screenId, absSlot);
		if (viewIdx != -1) {
			final int[] itemRect = itemRect(screenId, absSlot);
			drawListView(g, this.viewData[viewIdx], this.viewItems[viewIdx],
					itemRect);
			return;
		}
		System.out.println("error occured: frame" + screenId + " idx" + absSlot + " has not painted");
		final int[] rect = itemRect(screenId, absSlot);
		System.out.println("start point is " + rect[0] + " " + rect[1] + " widht ,height is " + rect[2] + " "
				+ rect[3]);
	}

	/**
	 * Draws elements that need code rather than a sprite blit or a table text: backgrounds,
	 * panels, separator lines, the hero animation, description boxes, the map, task text and the
	 * settings rows. Returns true when it handled the element. The caller's colour is restored in
	 * every case.
	 */
	private boolean paintCell(final Graphics g, final int screenId, final int absSlot) {
		boolean handled = false;
		final int prevColor = g.getColor();
		final int[] rect = itemRect(screenId, absSlot);
		switch (screenId) {
		case 0: {
			switch (absSlot) {
			// Element 0 of each screen fills the whole screen rather than its own rect, and
			// element 1 usually fills the inner panel.
			case 0: {
				g.setColor(141, 75, 28);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				handled = true;
				break;
			}
			case 1: {
				g.setColor(255, 234, 134);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 2: {
				g.setColor(141, 75, 28);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			// The hero is drawn with drawAnimParts, centred on the element and 32 px below its top
			// here. On the other screens it is drawn at the element's bottom edge.
			case 68: {
				guangMing.drawAnimParts(g, GameCanvas.sprites,
						rect[0] + rect[2] / 2,
						rect[1] + 32,
						0, 2, 0,
						guangMing.animFrames);
				handled = true;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 1: {
			switch (absSlot) {
			case 0: {
				g.setColor(141, 75, 28);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				handled = true;
				break;
			}
			case 1: {
				g.setColor(255, 234, 134);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 3: {
				g.setColor(141, 75, 28);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 11: {
				guangMing.drawAnimParts(g, GameCanvas.sprites,
						rect[0] + rect[2] / 2,
						rect[1] + rect[3],
						0, 2, 0,
						guangMing.animFrames);
				handled = true;
				break;
			}
			case 25: {
				g.setColor(4915200);
				g.drawLine(rect[0], rect[1], rect[0] + rect[2], rect[1]);
				handled = true;
				break;
			}
			case 26: {
				// The description box follows the active equipment tab and that list's cursor, and
				// draws nothing when the list is empty. The text shown is Unit.itemInfo[id][1].
				if (equipPanelState == 100) {
					if (this.viewItems[0].length > 0) {
						final int itemId = Integer
								.parseInt(this.viewItems[0][this.viewData[0][VIEW_CURSOR]]
								                            .substring(0, 2));
						drawTextBox(g, rect, Unit.itemInfo[itemId][1]);
					}
				} else if (equipPanelState == 101) {
					if (this.viewItems[1].length > 0) {
						final int itemId = Integer
								.parseInt(this.viewItems[1][this.viewData[1][VIEW_CURSOR]]
								                            .substring(0, 2));
						drawTextBox(g, rect, Unit.itemInfo[itemId][1]);
					}
				} else if (this.viewItems[2].length > 0) {
					final int itemId = Integer
							.parseInt(this.viewItems[2][this.viewData[2][VIEW_CURSOR]]
							                            .substring(0, 2));
					drawTextBox(g, rect, Unit.itemInfo[itemId][1]);
				}
				handled = true;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 2: {
			switch (absSlot) {
			case 0: {
				g.setColor(141, 75, 28);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				handled = true;
				break;
			}
			case 1: {
				g.setColor(255, 234, 134);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 5: {
				g.setColor(141, 75, 28);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 6: {
				guangMing.drawAnimParts(g, GameCanvas.sprites,
						rect[0] + rect[2] / 2,
						rect[1] + rect[3],
						0, 2, 0,
						guangMing.animFrames);
				handled = true;
				break;
			}
			case 10: {
				if (itemPanelState == 103) {
					if (this.viewItems[3].length > 0) {
						final int itemId = Integer
								.parseInt(this.viewItems[3][this.viewData[3][VIEW_CURSOR]]
								                            .substring(0, 2));
						drawTextBox(g, rect, Unit.itemInfo[itemId][1]);
					}
				} else if (this.viewItems[4].length > 0) {
					final int itemId = Integer
							.parseInt(this.viewItems[4][this.viewData[4][VIEW_CURSOR]]
							                            .substring(0, 2));
					drawTextBox(g, rect, Unit.itemInfo[itemId][1]);
				}
				handled = true;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 3: {
			switch (absSlot) {
			case 0: {
				g.setColor(141, 75, 28);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				handled = true;
				break;
			}
			case 1: {
				g.setColor(255, 234, 134);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 5: {
				g.setColor(141, 75, 28);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 6: {
				guangMing.drawAnimParts(g, GameCanvas.sprites,
						rect[0] + rect[2] / 2,
						rect[1] + rect[3],
						0, 2, 0,
						guangMing.animFrames);
				handled = true;
				break;
			}
			case 10: {
				if (skillPanelState == 105) {
					if (this.viewItems[5].length > 0) {
						// Skill entries start with two digits, read one at a time as group and
						// index into GameCanvas.skillTable, whose element 7 is shown.
						final int skillGroup = Integer
								.parseInt(this.viewItems[5][this.viewData[5][VIEW_CURSOR]]
								                            .substring(0, 1));
						final int skillIdx = Integer
								.parseInt(this.viewItems[5][this.viewData[5][VIEW_CURSOR]]
								                            .substring(1, 2));
						drawTextBox(g, rect, GameCanvas.skillTable[skillGroup][skillIdx][7]);
					}
				} else if (this.viewItems[6].length > 0) {
					final int skillGroup = Integer
							.parseInt(this.viewItems[6][this.viewData[6][VIEW_CURSOR]]
							                            .substring(0, 1));
					final int skillIdx = Integer
							.parseInt(this.viewItems[6][this.viewData[6][VIEW_CURSOR]]
							                            .substring(1, 2));
					drawTextBox(g, rect, GameCanvas.skillTable[skillGroup][skillIdx][7]);
				}
				handled = true;
				break;
			}
			case 24: {
				g.drawLine(rect[0], rect[1], rect[0] + rect[2], rect[1]);
				handled = true;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 4: {
			switch (absSlot) {
			case 0: {
				g.setColor(141, 75, 28);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				handled = true;
				break;
			}
			case 1: {
				final Font prevFont = g.getFont();
				g.setFont(guangMing.font);
				g.drawImage(GameMenuScreen.images[2], rect[0], rect[1], 0);
				// Unlocked places are drawn at their placePositions coordinates, the current one
				// in colour 16711680. The font is switched for the names and restored afterwards.
				for (int i = 0; i < this.openPlaces.length; ++i) {
					if (i == this.placeIndex) {
						g.setColor(16711680);
					} else {
						g.setColor(1849343);
					}
					// Unlocked entries begin with a two-digit index into placePositions and
					// placeNames.
					final int place = Integer.parseInt(this.openPlaces[i]
					                                                 .substring(0, 2));
					g.drawString(this.openPlaces[i].substring(2),
							GameMenuScreen.placePositions[place][0],
							GameMenuScreen.placePositions[place][1], 0);
				}
				g.setFont(prevFont);
				handled = true;
				break;
			}
			case 9: {
				final int place = Integer.parseInt(this.openPlaces[this.placeIndex]
				                                                 .substring(0, 2));
				// The box shows the second, display form of the current place's name.
				drawTextBox(g, rect, placeNames[place][1]);
				handled = true;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 5: {
			switch (absSlot) {
			case 0: {
				g.setColor(141, 75, 28);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				handled = true;
				break;
			}
			case 1: {
				g.setColor(255, 234, 134);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 37: {
				g.drawLine(rect[0], rect[1], rect[0] + rect[2], rect[1]);
				handled = true;
				break;
			}
			case 38: {
				// The task menu cursor selects the text. Its two leading digits index taskDone,
				// and a done task shows 任务完成 instead of its text.
				final String taskText = this.taskTexts[this.menuSlots[4][SLOT_CURSOR]];
				int idx = Integer.parseInt(taskText.substring(0, 2));
				String text = "";
				if (taskDone[idx] == 1) {
					text = "任务完成";
				} else {
					text = taskText.substring(2);
				}
				// 按区域宽度逐行折行绘制
				int offsetY = rect[1] + 2;
				// Greedy wrapping: idx grows from 5 until the prefix reaches the width. Then idx -
				// 1 characters are drawn and removed, and each further line goes 20 px lower.
				while (g.getFont().stringWidth(text) > rect[2]) {
					idx = 5;
					while (g.getFont().stringWidth(text.substring(0, idx)) < rect[2]) {
						++idx;
					}
					g.drawString(text.substring(0, idx - 1), rect[0], offsetY, Graphics.TOP | Graphics.LEFT);
					text = text.substring(idx - 1);
					offsetY += 20;
				}
				g.drawString(text, rect[0], offsetY, Graphics.TOP | Graphics.LEFT);
				handled = true;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 6: {
			switch (absSlot) {
			case 0: {
				g.setColor(141, 75, 28);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				handled = true;
				break;
			}
			case 1: {
				g.setColor(255, 234, 134);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			// Figures on the save screen slide with their slot's elements, so the same offset as
			// in paintItem is added here.
			case 49:
			case 56: {
				guangMing.drawAnimParts(g, GameCanvas.sprites,
						rect[0] + rect[2] / 2
						+ getAnimatedOffset(screenId, absSlot), rect[1]
						                                       + rect[3], 0, 2, 0,
						                                       guangMing.animFrames);
				handled = true;
				break;
			}
			case 54:
			case 55: {
				g.setColor(141, 75, 28);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			}
			break;
		}
		case 7: {
			switch (absSlot) {
			case 0: {
				g.setColor(141, 75, 28);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				handled = true;
				break;
			}
			case 1: {
				g.setColor(255, 234, 134);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 30: {
				g.setColor(this.defaultColor);
				g.drawString("音乐：", rect[0] - 10, rect[1] + 15, Graphics.TOP | Graphics.LEFT);
				g.drawString("退出游戏", rect[0] + rect[2] / 2, rect[1]
				                                                   + rect[3] - 20, Graphics.BOTTOM | Graphics.HCENTER);
				// The highlighted option follows savedSoundToggle, the option OK last applied. The
				// cursor image follows soundToggle, or sits by 退出游戏 when settingsState is 110.
				if (savedSoundToggle == 0) {
					g.setColor(16711680);
					g.drawString("关", rect[0] + 45, rect[1] + 15, Graphics.TOP | Graphics.LEFT);
					g.setColor(this.defaultColor);
					g.drawString("开", rect[0] + 75, rect[1] + 15, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(16711680);
					g.drawString("开", rect[0] + 75, rect[1] + 15, Graphics.TOP | Graphics.LEFT);
					g.setColor(this.defaultColor);
					g.drawString("关", rect[0] + 45, rect[1] + 15, Graphics.TOP | Graphics.LEFT);
				}
				if (settingsState == 110) {
					g.drawImage(GameMenuScreen.cursorImage, rect[0] + rect[2] / 2
							- 35, rect[1] + rect[3] - 20,
							Graphics.VCENTER | Graphics.RIGHT);
				} else if (soundToggle == 0) {
					g.drawImage(GameMenuScreen.cursorImage, rect[0] + 40, rect[1] + 15,
							Graphics.TOP | Graphics.RIGHT);
				} else {
					g.drawImage(GameMenuScreen.cursorImage, rect[0] + 70, rect[1] + 15,
							Graphics.TOP | Graphics.RIGHT);
				}
				handled = true;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 8: {
			switch (absSlot) {
			case 0: {
				g.setColor(141, 75, 28);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				handled = true;
				break;
			}
			case 1: {
				g.setColor(255, 234, 134);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			// Element 6 of screen 8 is claimed with nothing drawn, so that no later painter
			// handles or reports it.
			case 6: {
				handled = true;
				break;
			}
			case 7: {
				g.setColor(88, 40, 16);
				g.drawLine(rect[0], rect[1], rect[0], rect[1] + rect[3]);
				handled = true;
				break;
			}
			case 8: {
				g.setColor(215, 144, 72);
				g.drawLine(rect[0], rect[1], rect[0], rect[1] + rect[3]);
				handled = true;
				break;
			}
			case 9:
			case 14: {
				g.setColor(88, 40, 16);
				g.drawLine(rect[0], rect[1], rect[0] + rect[2], rect[1]);
				handled = true;
				break;
			}
			case 12:
			case 13: {
				g.setColor(141, 75, 28);
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
				handled = true;
				break;
			}
			case 15: {
				if (shopPanelState == 112) {
					if (this.viewItems[7].length > 0) {
						final int itemId = Integer
								.parseInt(this.viewItems[7][this.viewData[7][VIEW_CURSOR]]
								                            .substring(0, 2));
						drawTextBox(g, rect, Unit.itemInfo[itemId][1]);
					}
				} else if (this.viewItems[8].length > 0) {
					final int itemId = Integer
							.parseInt(this.viewItems[8][this.viewData[8][VIEW_CURSOR]]
							                            .substring(0, 2));
					drawTextBox(g, rect, Unit.itemInfo[itemId][1]);
				}
				handled = true;
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		g.setColor(prevColor);
		return handled;
	}

	private static void drawSpriteFrame(final Graphics g, final Image img, final int sx,
			final int sy, final int sw, final int sh, final int transform,
			final int dx, final int dy) {
		TileMap.drawImageTile(g, img, sx, sy, sw, sh, dx, dy, 0, transform);
	}

	/**
	 * Turns a layout element into x, y, width and height. The size comes from its sprite, and the
	 * top-left is placed so that the sprite centres on the element's centre-relative offset. For
	 * screen 0 element 1 (sprite 1, 153 x 191, offset 1, -1), x = 1 - 76 + halfW and y = -1 - 95 +
	 * halfH.
	 */
	private int[] itemRect(final int screenId, final int absSlot) {
		final int[] rect = new int[4];
		final int spriteIdx = this.frameLayouts[screenId][absSlot * 3];
		rect[2] = this.spriteData[spriteIdx][3];
		rect[3] = this.spriteData[spriteIdx][4];
		rect[0] = this.frameLayouts[screenId][absSlot * 3 + 1] - rect[2] / 2 + TileMap.halfW;
		rect[1] = this.frameLayouts[screenId][absSlot * 3 + 2] - rect[3] / 2 + TileMap.halfH;
		return rect;
	}

	/**
	 * Paints every element of the current screen in layout order, so later triples draw over
	 * earlier ones and element 0 lays the background first.
	 */
	public final void paint(final Graphics g) {
		g.setFont(guangMing.font);
		final int screenId = getFrmFromState(state);
		for (int i = 0; i < this.frameLayouts[screenId].length / 3; ++i) {
			paintItem(g, screenId, i);
		}
	}

	/**
	 * States 0 to 8 are also screen indices, and the load state -1 reuses save screen 6. Any other
	 * value is logged and gives -1.
	 */
	private static int getFrmFromState(final int state) {
		switch (state) {
		case 0: {
			return 0;
		}
		case 1: {
			return 1;
		}
		case 2: {
			return 2;
		}
		case 3: {
			return 3;
		}
		case 4: {
			return 4;
		}
		case 5: {
			return 5;
		}
		case -1:
		case 6: {
			return 6;
		}
		case 7: {
			return 7;
		}
		case 8: {
			return 8;
		}
		default: {
			System.out.println("getFrmFromState error,state = " + state);
			return -1;
		}
		}
	}

	/**
	 * Rebuilds the data a screen reads. Cases 0 to 4 fill views 0 to 4 with held items of
	 * categories 1, 2, 3, 4 and 7 as name*count. Cases 5 and 6 fill shop views 7 and 8, cases 7
	 * and 8 fill skill views 5 and 6, case 9 rebuilds the map places and case 10 the task menu. A
	 * non-empty list that shrank gets its cursor clamped to its last entry.
	 */
	private void refreshView(final int viewId) {
		switch (viewId) {
		case 0: {
			final Vector itemVector = new Vector();
			for (int len = Unit.itemCounts.length, i = 0; i < len; ++i) {
				// The category code itemStats[i][0] selects the list, and entries stay in item id
				// order.
				if (Unit.itemCounts[i] > 0 && Unit.itemStats[i][0] == 1) {
					itemVector.addElement(Unit.itemInfo[i][0] + "*" + Unit.itemCounts[i]);
				}
			}
			final int count = itemVector.size();
			this.viewData[0][GameMenuScreen.VIEW_SIZE] = count;
			this.viewItems[0] = new String[count];
			for (int j = 0; j < count; ++j) {
				this.viewItems[0][j] = (String) itemVector.elementAt(j);
			}
			if (count > 0 && this.viewData[0][GameMenuScreen.VIEW_CURSOR] > count - 1) {
				this.viewData[0][GameMenuScreen.VIEW_CURSOR] = count - 1;
				return;
			}
			break;
		}
		case 1: {
			final Vector itemVector = new Vector();
			for (int len = Unit.itemCounts.length, i = 0; i < len; ++i) {
				if (Unit.itemCounts[i] > 0 && Unit.itemStats[i][0] == 2) {
					itemVector.addElement(Unit.itemInfo[i][0] + "*" + Unit.itemCounts[i]);
				}
			}
			final int count = itemVector.size();
			this.viewData[1][GameMenuScreen.VIEW_SIZE] = count;
			this.viewItems[1] = new String[count];
			for (int j = 0; j < count; ++j) {
				this.viewItems[1][j] = (String) itemVector.elementAt(j);
			}
			if (count > 0 && this.viewData[1][GameMenuScreen.VIEW_CURSOR] > count - 1) {
				this.viewData[1][GameMenuScreen.VIEW_CURSOR] = count - 1;
				return;
			}
			break;
		}
		case 2: {
			final Vector itemVector = new Vector();
			for (int len = Unit.itemCounts.length, i = 0; i < len; ++i) {
				if (Unit.itemCounts[i] > 0 && Unit.itemStats[i][0] == 3) {
					itemVector.addElement(Unit.itemInfo[i][0] + "*" + Unit.itemCounts[i]);
				}
			}
			final int count = itemVector.size();
			this.viewData[2][GameMenuScreen.VIEW_SIZE] = count;
			this.viewItems[2] = new String[count];
			for (int j = 0; j < count; ++j) {
				this.viewItems[2][j] = (String) itemVector.elementAt(j);
			}
			if (count > 0 && this.viewData[2][GameMenuScreen.VIEW_CURSOR] > count - 1) {
				this.viewData[2][GameMenuScreen.VIEW_CURSOR] = count - 1;
				return;
			}
			break;
		}
		case 3: {
			final Vector itemVector = new Vector();
			for (int len = Unit.itemCounts.length, i = 0; i < len; ++i) {
				if (Unit.itemCounts[i] > 0 && Unit.itemStats[i][0] == 4) {
					itemVector.addElement(Unit.itemInfo[i][0] + "*" + Unit.itemCounts[i]);
				}
			}
			final int count = itemVector.size();
			this.viewData[3][GameMenuScreen.VIEW_SIZE] = count;
			this.viewItems[3] = new String[count];
			for (int j = 0; j < count; ++j) {
				this.viewItems[3][j] = (String) itemVector.elementAt(j);
			}
			if (count > 0 && this.viewData[3][GameMenuScreen.VIEW_CURSOR] > count - 1) {
				this.viewData[3][GameMenuScreen.VIEW_CURSOR] = count - 1;
				return;
			}
			break;
		}
		case 4: {
			final Vector itemVector = new Vector();
			for (int len = Unit.itemCounts.length, i = 0; i < len; ++i) {
				if (Unit.itemCounts[i] > 0 && Unit.itemStats[i][0] == 7) {
					itemVector.addElement(Unit.itemInfo[i][0] + "*" + Unit.itemCounts[i]);
				}
			}
			final int count = itemVector.size();
			this.viewData[4][GameMenuScreen.VIEW_SIZE] = count;
			this.viewItems[4] = new String[count];
			for (int j = 0; j < count; ++j) {
				this.viewItems[4][j] = (String) itemVector.elementAt(j);
			}
			if (count > 0 && this.viewData[4][GameMenuScreen.VIEW_CURSOR] > count - 1) {
				this.viewData[4][GameMenuScreen.VIEW_CURSOR] = count - 1;
				return;
			}
			break;
		}
		case 5: {
			final Vector itemVector = new Vector();
			for (int len = Unit.itemInfo.length, i = 0; i < len; ++i) {
				// shopMode 0 stocks category 4; any other mode stocks categories 1 to 3. In both
				// cases bit 0x2 of itemStats[i][3] must be set. Entries are name*price*count, and
				// items not held are listed too.
				if (shopMode == 0) {
					if (Unit.itemStats[i][0] == 4
							&& (Unit.itemStats[i][3] & 0x2) != 0x0) {
						itemVector.addElement(Unit.itemInfo[i][0] + "*" + Unit.itemStats[i][2] + "*"
								+ Unit.itemCounts[i]);
					}
				} else if ((Unit.itemStats[i][0] == 1 || Unit.itemStats[i][0] == 2 || Unit.itemStats[i][0] == 3)
						&& (Unit.itemStats[i][3] & 0x2) != 0x0) {
					itemVector.addElement(Unit.itemInfo[i][0] + "*" + Unit.itemStats[i][2] + "*"
							+ Unit.itemCounts[i]);
				}
			}
			final int count = itemVector.size();
			this.viewData[7][GameMenuScreen.VIEW_SIZE] = count;
			this.viewItems[7] = new String[count];
			for (int j = 0; j < count; ++j) {
				this.viewItems[7][j] = (String) itemVector.elementAt(j);
			}
			if (count > 0 && this.viewData[7][GameMenuScreen.VIEW_CURSOR] > count - 1) {
				this.viewData[7][GameMenuScreen.VIEW_CURSOR] = count - 1;
				return;
			}
			break;
		}
		case 6: {
			final Vector itemVector = new Vector();
			for (int len = Unit.itemCounts.length, i = 0; i < len; ++i) {
				// Any held item except category 7 can be sold. It is listed at half price via >>
				// 1.
				if (Unit.itemStats[i][0] != 7 && Unit.itemCounts[i] > 0) {
					itemVector.addElement(Unit.itemInfo[i][0] + "*" + (Unit.itemStats[i][2] >> 1) + "*"
							+ Unit.itemCounts[i]);
				}
			}
			final int count = itemVector.size();
			this.viewData[8][GameMenuScreen.VIEW_SIZE] = count;
			this.viewItems[8] = new String[count];
			for (int j = 0; j < count; ++j) {
				this.viewItems[8][j] = (String) itemVector.elementAt(j);
			}
			if (count > 0 && this.viewData[8][GameMenuScreen.VIEW_CURSOR] > count - 1) {
				this.viewData[8][GameMenuScreen.VIEW_CURSOR] = count - 1;
				return;
			}
			break;
		}
		case 7: {
			final Vector itemVector = new Vector();
			for (int i = 0; i < GameCanvas.skillTable[0].length; ++i) {
				// A skill is listed once attributes[14] reaches its threshold in element 5. The
				// goal is the next skill's threshold, or 350 for the last skill, and progress is
				// shown capped at the goal. With thresholds 0, 50 and 120 and a value of 70, two
				// skills are listed, as 50/50 and 70/120.
				if (Integer
						.parseInt(GameCanvas.skillTable[0][i][5]) <= GameCanvas.actors[0].attributes[14]) {
					int goal;
					if (i < GameCanvas.skillTable[0].length - 1) {
						goal = Integer.parseInt(
								GameCanvas.skillTable[0][i + 1][5]);
					} else {
						goal = 350;
					}
					// The skillTable entries are strings, so adding the char '*' concatenates
					// rather than adding numbers.
					itemVector.addElement(GameCanvas.skillTable[0][i][0] + '*'
							+ GameCanvas.skillTable[0][i][1].substring(1) + '*'
							+ ((GameCanvas.actors[0].attributes[14] > goal) ? goal : GameCanvas.actors[0].attributes[14]) + '/' + goal);
				}
			}
			final int count = itemVector.size();
			this.viewData[5][GameMenuScreen.VIEW_SIZE] = count;
			this.viewItems[5] = new String[count];
			for (int j = 0; j < count; ++j) {
				this.viewItems[5][j] = (String) itemVector.elementAt(j);
			}
			if (count > 0 && this.viewData[5][GameMenuScreen.VIEW_CURSOR] > count - 1) {
				this.viewData[5][GameMenuScreen.VIEW_CURSOR] = count - 1;
				return;
			}
			break;
		}
		case 8: {
			final Vector itemVector = new Vector();
			for (int i = 0; i < GameCanvas.skillTable[1].length; ++i) {
				// The magic list uses attributes[11] in place of attributes[14].
				if (Integer
						.parseInt(GameCanvas.skillTable[1][i][5]) <= GameCanvas.actors[0].attributes[11]) {
					int goal;
					if (i < GameCanvas.skillTable[1].length - 1) {
						goal = Integer.parseInt(
								GameCanvas.skillTable[1][i + 1][5]);
					} else {
						goal = 350;
					}
					itemVector.addElement(GameCanvas.skillTable[1][i][0] + '*'
							+ GameCanvas.skillTable[1][i][1].substring(1) + '*'
							+ ((GameCanvas.actors[0].attributes[11] > goal) ? goal : GameCanvas.actors[0].attributes[11]) + '/' + goal);
				}
			}
			final int count = itemVector.size();
			this.viewData[6][GameMenuScreen.VIEW_SIZE] = count;
			this.viewItems[6] = new String[count];
			for (int j = 0; j < count; ++j) {
				this.viewItems[6][j] = (String) itemVector.elementAt(j);
			}
			if (count > 0 && this.viewData[6][GameMenuScreen.VIEW_CURSOR] > count - 1) {
				this.viewData[6][GameMenuScreen.VIEW_CURSOR] = count - 1;
				return;
			}
			break;
		}
		case 9: {
			final Vector itemVector = new Vector();
			// placeOpenFlags[i] is an index into GameCanvas.flags. A map location is listed when
			// that flag is positive.
			for (int i = 0; i < GameMenuScreen.placeOpenFlags.length; ++i) {
				if (GameCanvas.flags[GameMenuScreen.placeOpenFlags[i]] > 0) {
					itemVector.addElement(GameMenuScreen.placeNames[i][0]);
				}
			}
			final int count = itemVector.size();
			this.openPlaces = new String[count];
			for (int j = 0; j < count; ++j) {
				this.openPlaces[j] = (String) itemVector.elementAt(j);
			}
			// 关卡号对应的地图地点
			final byte[] stageMap = { 0, 0, 0, 0, 0, 1, 1, 4,
					2, 2, 2, 3 };
			for (int j = 0; j < count; ++j) {
				// Selects the location for the current stage, 1-based through stageMap. If it is
				// not among the unlocked entries, placeIndex keeps its previous value.
				if (GameMenuScreen.placeNames[stageMap[GameCanvas.stageNumber - 1]][0].compareTo(this.openPlaces[j]) == 0) {
					this.placeIndex = j;
				}
			}
			return;
		}
		case 10: {
			// lastTaskIndex ends as the number of opened tasks minus 1, that is, the highest index
			// shown. The task menu is resized to match and its cursor is clamped to it.
			GameMenuScreen.lastTaskIndex = -1;
			for (int i = 0; i < this.taskTexts.length; ++i) {
				if (GameCanvas.flags[GameMenuScreen.taskOpenFlags[i]] > 0) {
					++GameMenuScreen.lastTaskIndex;
				}
				if (i == 0) {
					// Task 0 counts as done once at least 10 of item 0 are held. The other tasks
					// are done when their taskDoneFlags flag is set. Done marks are never cleared
					// here.
					if (Unit.itemCounts[0] > 9) {
						GameMenuScreen.taskDone[0] = 1;
					}
				} else if (GameCanvas.flags[GameMenuScreen.taskDoneFlags[i]] > 0) {
					GameMenuScreen.taskDone[i] = 1;
				}
			}
			// menuLabels[4] is replaced so that the task menu lists only opened tasks, labelled
			// 任务1 onward. When no task is open, lastTaskIndex stays -1 and the menu has 0 entries.
			this.menuLabels[4] = new String[GameMenuScreen.lastTaskIndex + 1];
			for (int i = 0; i < GameMenuScreen.lastTaskIndex + 1; ++i) {
				this.menuLabels[4][i] = "任务" + (i + 1);
			}
			this.menuSlots[4][SLOT_COUNT] = GameMenuScreen.lastTaskIndex + 1;
			if(this.menuSlots[4][SLOT_CURSOR]>GameMenuScreen.lastTaskIndex){
				this.menuSlots[4][SLOT_CURSOR]=GameMenuScreen.lastTaskIndex;
			}
			break;
		}
		}
	}

	/**
	 * Sub-panel ids from 100 to 113 set the screen that owns them and record the chosen tab
	 * without rebuilding lists. Screen ids 1 to 6 and 8 set the state and rebuild what that screen
	 * shows, where needed. 0, 7 and unlisted ids only set the state.
	 */
	private void setState(final int newState) {
		switch (newState) {
		case 100:
		case 101:
		case 102: {
			state = 1;
			equipPanelState = newState;
			return;
		}
		case 103:
		case 104: {
			state = 2;
			itemPanelState = newState;
			return;
		}
		case 105:
		case 106: {
			state = 3;
			skillPanelState = newState;
			return;
		}
		case 107:
		case 108: {
			state = 6;
			saveSlotState = newState;
			return;
		}
		case -1:
		case 6: {
			state = newState;
			// Both the load state -1 and the save screen 6 read both slots first, so that
			// getValueText has saveRecords to show.
			loadRecords();
			return;
		}
		case 109:
		case 110: {
			state = 7;
			settingsState = newState;
			return;
		}
		case 112:
		case 113: {
			state = 8;
			shopPanelState = newState;
			return;
		}
		case 8: {
			state = newState;
			return;
		}
		case 1: {
			state = newState;
			refreshView(0);
			refreshView(1);
			refreshView(2);
			return;
		}
		case 2: {
			state = newState;
			refreshView(3);
			refreshView(4);
			return;
		}
		case 3: {
			state = newState;
			// refreshView(7) and refreshView(8) fill skill views 5 and 6.
			refreshView(7);
			refreshView(8);
			return;
		}
		case 4: {
			try {
				// The map image is loaded on entry and released by handleKey when back leaves this
				// screen. A failed load is only logged.
				GameMenuScreen.images[2] = Image.createImage("/map.png");
			} catch (Exception e) {
				System.out.println("Read Image error");
			}
			state = newState;
			refreshView(9);
			return;
		}
		case 5: {
			state = newState;
			refreshView(10);
			return;
		}
		default: {
			state = newState;
			return;
		}
		}
	}

	/**
	 * Opens the menu in newState. The load screen -1 loads its images and sprite 23 and reads the
	 * save slots through setState(-1). Other states load the menu images and the cursor, and the
	 * shop state also builds both shop lists. Image load failures are ignored.
	 */
	public final void enterState(final int newState) {
		state = newState;
		if (state == -1) {
			try {
				GameMenuScreen.images[3] = Image.createImage("/fu0.png");
				GameMenuScreen.images[4] = Image.createImage("/bground.png");
				GameCanvas.sprites[23] = Image.createImage("/23.png");
			} catch (IOException e) {
			}
			setState(-1);
			return;
		}
		try {
			GameMenuScreen.images[3] = Image.createImage("/fu0.png");
			GameMenuScreen.images[4] = Image.createImage("/bground.png");
			GameMenuScreen.cursorImage = Image.createImage("/cursor.png");
		} catch (IOException e) {
		}
		if (state == 8) {
			refreshView(5);
			refreshView(6);
		}
	}

	/**
	 * Returns -1 to stay in the menu and 0 for an unmapped key. It returns -2 after back on the
	 * main menu, 1 after back on the load screen or the shop, and -3 for 退出游戏 in settings. Back on
	 * any other screen returns to the main menu and gives -1.
	 */
	public final int handleKey(final int key) {
		// Key code 51 switches straight to the shop state without rebuilding its lists.
		if (key == 51) {
			state = 8;
			return -1;
		}
		final int rawAction = mapKey(key);
		int action = -1;
		if (rawAction == 0) {
			return 0;
		}
		switch (state) {
		case -1:
		case 6: {
			action = rawAction;
			// Down and up move between slots 107 and 108. Because the second test checks for up,
			// one press moves at most once.
			if (saveSlotState == 107 && rawAction == keyDown) {
				saveSlotState = 108;
				action = 0;
			}
			if (saveSlotState == 108 && rawAction == keyUp) {
				saveSlotState = 107;
				action = 0;
			}
			if (rawAction == keyOk) {
				if (state == 6) {
					// Slot index is saveSlotState - 107, so 107 is slot 0 and 108 is slot 1.
					saveRecord(saveSlotState - 107);
					break;
				}
				// Loading skips an empty slot.
				if (GameMenuScreen.saveRecords[saveSlotState - 107].length != 1) {
					GameCanvas.instance.loadGame(GameMenuScreen.saveRecords[saveSlotState - 107]);
				}
			}
			break;
		}
		case 0: {
			action = handleMenuKey(0, rawAction);
			break;
		}
		case 1: {
			// The tab menu consumes left and right. Up, down, OK and back go on to the active list
			// view, and back then reaches the handling below.
			if (handleMenuKey(1, rawAction) != 0) {
				switch (equipPanelState) {
				case 100: {
					action = handleViewKey(0, rawAction);
					break;
				}
				case 101: {
					action = handleViewKey(1, rawAction);
					break;
				}
				case 102: {
					action = handleViewKey(2, rawAction);
					break;
				}
				default:
					break;
				}
			}
			break;
		}
		case 2: {
			if (handleMenuKey(2, rawAction) != 0) {
				if (itemPanelState == 103) {
					action = handleViewKey(3, rawAction);
				} else {
					action = handleViewKey(4, rawAction);
				}
			}
			break;
		}
		case 3: {
			if (handleMenuKey(3, rawAction) != 0) {
				if (skillPanelState == 105) {
					action = handleViewKey(5, rawAction);
				} else {
					action = handleViewKey(6, rawAction);
				}
			}
			break;
		}
		case 4: {
			// The map screen reacts only to back.
			action = rawAction;
			break;
		}
		case 5: {
			// Up and down move through tasks, and each move also calls setState(5), which
			// recomputes the task list.
			action = handleMenuKey(4, rawAction);
			break;
		}
		case 7: {
			action = rawAction;
			// settingsState 110 is the 退出游戏 row and 109 is the music row.
			if (settingsState == 110) {
				if (rawAction == keyUp) {
					settingsState = 109;
				} else if (rawAction == keyOk) {
					return -3;
				}
				break;
			}
			if (settingsState != 110) {
				if (rawAction == keyDown) {
					settingsState = 110;
				}
				if (rawAction == keyLeft && soundToggle == 1) {
					soundToggle = 0;
				}
				if (rawAction == keyRight && soundToggle == 0) {
					soundToggle = 1;
				}
				// OK applies soundToggle: 1 turns music on with GameCanvas.musicTrack, 0 stops it.
				if (rawAction == keyOk) {
					if (soundToggle == 1) {
						soundOn = true;
						GameCanvas.playMusic(GameCanvas.musicTrack, -1);
					} else {
						soundOn = false;
						GameCanvas.stopMusic();
					}
					savedSoundToggle = soundToggle;
				}
				break;
			}
			action = rawAction;
			break;
		}
		case 8: {
			if (handleMenuKey(5, rawAction) != 0) {
				if (shopPanelState == 112) {
					action = handleViewKey(7, rawAction);
				} else {
					action = handleViewKey(8, rawAction);
				}
			}
			break;
		}
		default: {
			break;
		}
		}
		// Leaving the menu entirely releases its images, so enterState must load them again on the
		// next entry.
		if (action == keyBack) {
			if (state == 0) {
				GameMenuScreen.images[3] = null;
				GameMenuScreen.images[4] = null;
				GameMenuScreen.cursorImage = null;
				return -2;
			}
			if (state == 4) {
				GameMenuScreen.images[2] = null;
			}
			if (state == -1) {
				GameMenuScreen.images[3] = null;
				GameMenuScreen.images[4] = null;
				GameCanvas.sprites[23] = null;
				return 1;
			}
			if (state == 8) {
				GameMenuScreen.images[3] = null;
				GameMenuScreen.images[4] = null;
				GameMenuScreen.cursorImage = null;
				return 1;
			}
			state = 0;
		}
		return -1;
	}

	/**
	 * Raw codes 1 to 6 become left, right, up, down, OK and back. Anything else gives 0, which
	 * handleKey ignores.
	 */
	private static int mapKey(final int raw) {
		switch (raw) {
		case 1: {
			return keyLeft;
		}
		case 2: {
			return keyRight;
		}
		case 3: {
			return keyUp;
		}
		case 4: {
			return keyDown;
		}
		case 5: {
			return keyOk;
		}
		case 6: {
			return keyBack;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Splits on every delimiter and keeps empty pieces. "01名称*88" gives "01名称" and "88", and
	 * "a**b" gives "a", "" and "b".
	 */
	private static String[] splitString(final String str, final char delim) {
		int start = 0;
		final Vector parts = new Vector();
		int end;
		while ((end = str.indexOf(delim, start)) != -1) {
			parts.addElement(str.substring(start, end));
			start = end + 1;
		}
		// The text after the last delimiter is always added, so a string without the delimiter
		// yields one piece.
		parts.addElement(str.substring(start));
		final String[] arr = new String[parts.size()];
		for (int i = 0; i < parts.size(); ++i) {
			arr[i] = (String) parts.elementAt(i);
		}
		return arr;
	}

	/**
	 * Slides save-screen elements left by up to 19 px. firstSaveElements are the slot-0 elements
	 * and secondSaveElements the slot-1 elements. The counter rises by 3 on every call for any
	 * element, so it reaches the 19 px cap after only a few elements.
	 */
	private int getAnimatedOffset(final int screenId, final int absSlot) {
		final int cnt = this.firstSaveElements.length;
		this.slideOffset+=3;
		this.slideOffset = (this.slideOffset > 19) ? 19 : this.slideOffset;
		if (screenId == 6) {
			for (int i = 0; i < cnt; ++i) {
				if (absSlot == this.firstSaveElements[i] && saveSlotState == 107) {
					return -this.slideOffset;
				}
				if (absSlot == this.secondSaveElements[i] && saveSlotState == 108) {
					return -this.slideOffset;
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Opens the "youyang" record store, creating it with two one-byte empty slots when it does not
	 * exist. Then reads records 1 and 2 into saveRecords; RMS record ids start at 1. Exceptions
	 * are caught and ignored.
	 */
	private void loadRecords() {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("youyang", false);
		} catch (RecordStoreNotFoundException e) {
			// 首次运行时创建两个空存档
			try {
				db = RecordStore.openRecordStore("youyang", true);
				GameMenuScreen.saveRecords = new byte[2][1];
				db.addRecord(new byte[] { 0 }, 0, 1);
				db.addRecord(new byte[] { 0 }, 0, 1);
			} catch (Exception createFailure) {
			}
		} catch (Exception e) {
		}
		try {
			// A new two-slot array is assigned before reading, so the previous saveRecords
			// contents are discarded.
			GameMenuScreen.saveRecords = new byte[2][];
			GameMenuScreen.saveRecords[0] = db.getRecord(1);
			GameMenuScreen.saveRecords[1] = db.getRecord(2);
			db.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes play time, stage, two ints, every flag and itemCounts entry as one byte each, gold,
	 * then actor 0's data. getValueText depends on this byte order.
	 */
	private void saveRecord(final int slot) {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("youyang", false);
		} catch (Exception e) {
		}
		// Without an existing store nothing is written. loadRecords, which runs on entering screen
		// 6, creates the store.
		if (db == null) {
			return;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			try {
				// The leading long is the play time that getValueText decodes from bytes 0 to 7.
				out.writeLong(System.currentTimeMillis() - 
						GameCanvas.startTime + GameCanvas.loadedTime);
				out.writeByte(GameCanvas.stageNumber);
				out.writeInt(GameCanvas.roamingEnemyType);
				out.writeInt(GameCanvas.roamingEnemyLevel);
				for (int i = 0; i < GameCanvas.flags.length; ++i) {
					out.writeByte(GameCanvas.flags[i]);
				}
				for (int i = 0; i < Unit.itemCounts.length; ++i) {
					out.writeByte(Unit.itemCounts[i]);
				}
				out.writeInt(GameCanvas.gold);
				// Only actor 0 is written, preceded by its index byte. When that actor is null,
				// the record ends after gold.
				for (int i = 0; i < 1; ++i) {
					if (GameCanvas.actors[i] != null) {
						out.writeByte(i);
						for (int j = 0; j < GameCanvas.actors[i].state.length; ++j) {
							out.writeInt(GameCanvas.actors[i].state[j]);
						}
						for (int j = 0; j < GameCanvas.actors[i].attributes.length; ++j) {
							out.writeInt(GameCanvas.actors[i].attributes[j]);
						}
						out.writeInt(GameCanvas.actors[i].weaponId);
						out.writeInt(GameCanvas.actors[i].armorId);
						out.writeInt(GameCanvas.actors[i].shoesId);
					}
				}
			} catch (IOException e) {
			}
			out.close();
			// saveRecords is updated as well, so screen 6 shows the new save without reloading.
			// Record id slot + 1 matches the ids read by loadRecords.
			GameMenuScreen.saveRecords[slot] = bytes.toByteArray();
			db.setRecord(slot + 1, GameMenuScreen.saveRecords[slot], 0, GameMenuScreen.saveRecords[slot].length);
			bytes.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The store is closed even when writing failed.
				db.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

}
