/*
 * Runs an artillery game on a destructible 1600×1000 world kept as 200×125 blocks of 64-bit words,
 * one bit per unit, with y growing downward. The host calls runFrame each tick. That applies the
 * mode queued by setMode and runs that mode's update, and paint then draws the same mode. Input
 * from the static setters and pressKey stays latched until clearKeys ends the frame. In play,
 * updatePlaying steps the shots, applySplashes carves or fills at impacts, settleGround drops
 * loose ground, and drawTouched repaints changed blocks before clearTouched resets the change
 * lists. Targets fill over real time, and RecordStores keep the state so updateDrain can replay
 * the time that passed between sessions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static fields, including the key latches, camera and string table, are shared by every instance,
 * so constructing a second WaterGame overwrites values such as screenWidth and rng that the first
 * still reads.
 */
public final class WaterGame {
	/**
	 * Launch speed factor in 10-bit fixed. In addSimRow, power 500 gives ((840<<10)*500<<10)/1000
	 * = 420<<20, a speed of 420 in 20-bit fixed before the division by 160 that turns it into a
	 * per-step velocity.
	 */
	private static final long launchSpeedScale;
	/**
	 * Drag factors for air, water and ground in 10-bit fixed. addSimRow multiplies each by the
	 * shot's cross-section area into row slots 15, 16 and 17, and the step loop picks one by the
	 * medium at the shot's unit.
	 */
	private static final long airDragScale;
	private static final long waterDragScale;
	private static final long groundDragScale;
	/**
	 * Edge rule for shots leaving x 0..1599: 0 stops them, 1 moves them to the opposite edge, and
	 * 2 bounces them by flipping vx. paintGround also uses it to index palette for blocks outside
	 * the world, and startGame sets it to 0.
	 */
	private static int boundaryMode;
	private static final int[] palette;
	/**
	 * Mode current before the last switch in runFrame. updatePlaying compares it with mode to
	 * detect its first frame, and a pendingMode of -1 falls back to it.
	 */
	private int previousMode;
	/**
	 * Indexed by command slot. pressKey sets an entry when a soft command fires, and clearKeys
	 * wipes all 21 at the end of each completed runFrame, so an entry is a one-tick event.
	 */
	private static boolean[] keyDown;
	/**
	 * Soft commands by slot. The constructor fills slots 1 to 20 and leaves slot 0 null, so a
	 * commandMap entry of 0 shows no command on that side.
	 */
	private static GameCommand[] commands;
	/**
	 * Two command slots per mode, read by setMode. Rows never assigned stay {0,0} and therefore
	 * show no commands.
	 */
	private static int[][] commandMap;
	/**
	 * String indices of the three upgrade menu rows. The menu draws them starting at menuIndex and
	 * wrapping around.
	 */
	private static final byte[] upgradeLabels;
	/**
	 * Game-time multiplier. It is 1 in normal play; updateDrain raises it by 30 per frame, up to
	 * 200000, to replay elapsed real time. updateHits and settleHits scale their per-frame changes
	 * by it.
	 */
	private static int timeScale;
	/**
	 * Canvas width and game height from the host, their halves, and both sizes in 10-bit fixed;
	 * all are -1 until the constructor runs.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static int worldWidthFixed;
	private static int worldHeightFixed;
	private static int halfWidth;
	private static int halfHeight;
	/**
	 * Start and end offsets of each '^'-separated segment of stringTable, filled during loading;
	 * getString copies one segment into charBuffer. stringList holds the help pages.
	 */
	private static int[] stringStarts;
	private static int[] stringEnds;
	private static String[] stringList;
	private static String stringTable;
	/**
	 * Pixel width of string 3. It is used as extra spacing around numbers and inside panels once
	 * loading finishes.
	 */
	private static int bonusWidth;
	/**
	 * Remaining bought pause in ms. While it is positive, updatePlaying freezes play and offers
	 * Yes/No to end it. It is saved and restored with the other session clocks.
	 */
	private static long pauseTimer;
	private static LayerView view;
	/**
	 * Two-character forms of 0 to 100, zero-padded below 10, so 7 becomes "07". Only the first two
	 * characters are kept, so 100 becomes "10"; paint therefore clamps loadStep to 99 before using
	 * it.
	 */
	private static char[][] numberCache;
	/**
	 * Length of one frame in ms, equal to 1000000 divided by the clamped rate value (25 at 40000,
	 * 100 at 10000).
	 */
	private static long frameStepMs;
	private static long frameRateUs;
	/**
	 * Rate value measured on an earlier run and loaded from the store at launch.
	 */
	private static long savedFrameRate;
	/**
	 * runFrame and paint dispatch on mode. setMode writes pendingMode and modeChanged, and
	 * runFrame swaps them in at the start of the next tick. pauseGame and resumeGame set mode
	 * directly.
	 */
	private int mode;
	private int pendingMode;
	private boolean modeChanged;
	private FrameHost host;
	/**
	 * Tick number from the host. It drives the pulsing ink colours and the blinking shot dot.
	 */
	private int frameIndex;
	public static Command leftCommand;
	public static Command rightCommand;
	/**
	 * Frames per second, rate/1000, so 10 to 40 once setFrameRate has run. Per-frame speeds, the
	 * camera easing and the settling budget all divide by it.
	 */
	private static int frameSeconds;
	/**
	 * True once a frame rate measured on this device exists, either loaded at launch or measured
	 * on the first splash. It selects throttled timing at that saved rate.
	 */
	private boolean hasSave;
	/**
	 * Parameters of the triangle wave behind the pulsing colours. The radius equals frameSeconds,
	 * the span is twice that, and the scale is 255/radius, so the peak stays near 255.
	 */
	private static int sampleRadius;
	private static int sampleSpan;
	private static int sampleScale;
	/**
	 * shakeOffset is the free-look pan per frame in 10-bit fixed. It grows by waveStep for every
	 * frame an arrow stays held and drops to 0 once none is, so panning speeds up the longer a key
	 * is down.
	 */
	private int waveStep;
	private int shakeOffset;
	/**
	 * Converts a shot's frame count into simulation steps; the step calculation in updatePlaying
	 * uses it.
	 */
	private long ditherScale;
	/**
	 * Aim acceleration and speed. A speed accumulates its acceleration each frame a key is held
	 * and resets to 0 on release or on a change of direction.
	 */
	private int angleAcceleration;
	private int powerAcceleration;
	private int angleSpeed;
	private int powerSpeed;
	/**
	 * rowOffsets[k] = k*200, the flat index of the first block in block row k. It is filled during
	 * loading; until then every entry is 0, which cellIndex depends on.
	 */
	private int[] rowOffsets;
	public static boolean loaded;
	/**
	 * Loading progress, 0 to 100, shown in mode 0.
	 */
	private int loadStep;
	/**
	 * launchTime is the wall-clock time of this launch or of the last save. lastTick is the value
	 * saved by the previous session, and elapsedMs is the gap between them, which updateDrain
	 * replays.
	 */
	private long launchTime;
	private long lastTick;
	private long elapsedMs;
	/**
	 * Launch counter read from a RecordStore at startup. A value of 0 makes startGame build fresh
	 * targets instead of restoring the saved ones.
	 */
	private int launchCount;
	private static Random rng;
	private Font font;
	private int lineHeight;
	private int halfLine;
	/**
	 * Indexed by level 1 to 64: 20% of the screen area divided by level². On a 240×320 screen,
	 * level 2 gives 76800/4*20/100 = 3840.
	 */
	private int[] heightTable;
	/**
	 * Terrain blocks in row-major order, 200 per row. Index row*200+col holds block (col,row),
	 * which covers units col*8..col*8+7 across and row*8..row*8+7 down. 0 means empty and -1 means
	 * all 64 bits set; both are recognised without any bit lookup.
	 */
	private long[] cells;
	/**
	 * Set once terrain has been generated or loaded; the loading chain in runFrame moves past that
	 * step when it is true.
	 */
	private boolean dirty;
	/**
	 * Progress of expandCells. stage rises from 0 in steps of 2 and is set to 100, together with
	 * stageDone, when the last block column has been filled.
	 */
	private int stage;
	private boolean stageDone;
	/**
	 * bitTable[y%8][x%8] is the bit of a unit inside its block word. x and y bits are interleaved,
	 * so each 16-bit quarter is a 4×4 corner (0 top-left, 1 top-right, 2 bottom-left, 3
	 * bottom-right) and each nibble of a quarter is a 2×2 square with bit row*2+col. drawCell,
	 * drawCellShort and drawCellNibble unpack exactly this nesting. For example, (5,2) is bit 25:
	 * quarter 1, nibble 2, bit 1.
	 */
	private static final int[][] bitTable;
	/**
	 * Colour ramps built in allocateBuffers: 65280 plus a low byte that falls from 255 to 0 in 65,
	 * 17 or 5 steps.
	 */
	private int[] colorRampA;
	private int[] colorRampB;
	private int[] colorRampC;
	/**
	 * Per-frame change lists. touchedFlags marks a block once and touchedCells lists it for
	 * drawTouched; rowUsed and rowList record the block column of each listed block. columnDirty
	 * and columnList mark unit columns whose surface may have moved, for settleGround and
	 * isGround. clearTouched resets exactly the listed entries.
	 */
	private byte[] touchedFlags;
	private int[] touchedCells;
	private short[] rowUsed;
	private short[] rowList;
	private short[] columnDirty;
	private short[] columnList;
	private int touchedCount;
	private int rowCount;
	private int columnCount;
	/**
	 * Columns still settling. pendingFlags keeps each column to one entry, and pendingList holds
	 * columns across frames until a frame moves nothing in them.
	 */
	private byte[] pendingFlags;
	private short[] pendingList;
	/**
	 * Number of live rows at the front of simRows.
	 */
	private int activeCount;
	/**
	 * cellRow[i] = i/8, for indices up to 1599 plus twice the screen width; cellIndex uses it for
	 * both x and y.
	 */
	private short[] cellRow;
	private Image[] icons;
	/**
	 * Starting fill per target type, in whole units. Every caller passes either entry 2, which is
	 * 0, or a literal 0.
	 */
	private static int[] hitDamage;
	/**
	 * Fill at which a target counts as full: 1000 in 20-bit fixed.
	 */
	private static long fullWater;
	/**
	 * Parallel arrays for up to 32 targets, packed at 0..hitCount-1. A target is removed by
	 * copying the last one into its slot. hitDelay -1 marks a live target, and a positive value is
	 * the ms left on its score label after a hit. hitHeal is the fill in 20-bit fixed and
	 * hitHealth its whole part. hitTimer counts down from 3600000 ms for display. hitStep sets the
	 * rising speed once full, and hitLabelY is a marker that slides up the stem.
	 */
	private int[] hitType;
	private int[] hitSize;
	private int[] hitX;
	private int[] hitY;
	private int[] hitHealth;
	private long[] hitHeal;
	private boolean[] hitDone;
	private int[] hitStep;
	private int[] hitLabelY;
	private long[] hitTimer;
	private short[] hitDelay;
	private short[] hitCost;
	private int hitCount;
	/**
	 * Cannon position. spawnX is set to 16 at game start; spawnY follows the surface under it.
	 */
	private int spawnX;
	private int spawnY;
	/**
	 * Cached surface level per unit column, valid while dirtyRows and columnDirty are both clear
	 * for that column; 1000 means the column is empty.
	 */
	private int[] columnLevel;
	/**
	 * aimAngle is in thousandths of a degree, 0..180000, and aimPower is 0..1000.
	 */
	private int aimAngle;
	private int aimPower;
	/**
	 * y of the water line. A new game starts at 666; each target that fills adds 8, and buying
	 * upgrade 2 subtracts 16. Reaching 1000 ends the game.
	 */
	private int waterLevel;
	/**
	 * Up to 10 queued splashes, each with a centre, a full radius capped at 125, the radius
	 * currently drawn, an age in frames, a power percentage, and splashUp, which is true when the
	 * splash adds ground and false when it removes it.
	 */
	private int[] splashRadius;
	private int[] splashCurrent;
	private int[] splashX;
	private int[] splashY;
	private int[] splashAge;
	private int[] splashPower;
	private boolean[] splashUp;
	private int splashCount;
	/**
	 * Intermediate values of computeScore, kept in fields.
	 */
	private int comboCount;
	private int comboMul;
	private int pointsBase;
	private int points;
	/**
	 * 128, one eighth in 10-bit fixed. setFrameRate scales it by the rate to get sampleSteps.
	 */
	private static int frameUnit;
	/**
	 * Number of frames a splash stays on screen, and the percentage it loses per frame in 10-bit
	 * fixed. At 40 fps these are 5 and 20480, so the power runs 100, 80, 60, 40, 20.
	 */
	private int sampleSteps;
	private int sampleUnit;
	/**
	 * Last impact point. It is drawn as a circle and used as the centre for LOOK. -1000 means
	 * none, and any negative x hides the circle.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Per unit column: true when columnLevel may be stale, so isGround and findSurface must read
	 * bits. setCell sets it for any change in the column.
	 */
	private boolean[] dirtyRows;
	private boolean resetDone;
	/**
	 * Up to 30 shots of 20 longs each. Slots: 0 steps taken; 1-2 position and 3-4 per-step
	 * velocity, both in 20-bit fixed; 5-6 current unit; 7 in ground or water; 8 stopped; 9 frames
	 * since launch; 10 weight; 11 radius; 12 area; 13 upgradeBase; 14 splash radius on impact;
	 * 15-17 air, water and ground drag; 18 area<<20 used as ground resistance; 19 inverse mass.
	 * Finished rows are swapped past activeCount and reused.
	 */
	private long[][] simRows;
	/**
	 * Aim in 10-bit fixed: the angle in thousandths of a degree (45000<<10 at start) and the power
	 * out of 1000. Both are clamped every frame.
	 */
	private int aimAngleFixed;
	private int aimPowerFixed;
	/**
	 * ms until the next timed target spawn. It is reset to 300000 once it goes negative, and
	 * updateHits scales its countdown by timeScale.
	 */
	private int spawnTimer;
	/**
	 * Auto-zoom accumulator that moves by 2 per frame. Once it passes ±2*frameSeconds, which is
	 * one second at any rate, the zoom steps.
	 */
	private static int sideDrift;
	/**
	 * Camera centre target in zoomed pixels, 10-bit fixed. lastTargetX and lastTargetY hold it in
	 * world units so it can be rescaled after a zoom change.
	 */
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int lastTargetX;
	private static int lastTargetY;
	/**
	 * True when at least one unstopped shot was stepped this frame; only the auto zoom reads it.
	 */
	private static boolean hasSim;
	/**
	 * Upgrade menu state. menuIndex selects row 0..2, and menuDelay is the price of the selected
	 * upgrade, set from the delay constants each tick. delayMax is both the price and the score
	 * threshold of the offer in mode 8.
	 */
	private static int menuIndex;
	private static int menuDelay;
	private static int delayFast;
	private static int delayNormal;
	private static int delayMid;
	private static int delaySlow;
	private static int delayMax;
	private static int titleWidth;
	private static int maxLabelWidth;
	/**
	 * New-world flag. Water reaching 1000 sets it, and it is saved with each save. When loading
	 * finds it true, or cannot read it, the terrain is regenerated and the score and clocks are
	 * reset.
	 */
	private static boolean forceRefresh;
	/**
	 * Zoom at the start of the play step; a different zoom at the end forces the view to
	 * reposition.
	 */
	private static int lastOpMode;
	private static int hitBonus;
	/**
	 * Set when the spawn timer fires. The next play frame places a target and shows it.
	 */
	private static boolean spawnPending;
	/**
	 * True in free-look, where the arrows pan the camera instead of aiming. It becomes true when
	 * the last shot finishes and false while shots fly.
	 */
	private static boolean cameraFollow;
	/**
	 * Shots fired since the last target hit. It is reset on a hit or a new spawn and feeds
	 * computeScore.
	 */
	private static int shotsSinceHit;
	private static final long fillPerMs;
	/**
	 * Fill added per frame to each live target: waterStep above the water line, and ten times that
	 * below it.
	 */
	private long waterStep;
	private long waterStepBig;
	/**
	 * Cached one-line images for the water readout and for the score/time bar. Each is redrawn
	 * only when its value changes.
	 */
	private Image statusImage;
	private Graphics statusGraphics;
	private int lastStatusValue;
	private Image sideImage;
	private Graphics sideGraphics;
	private long lastScore;
	private long lastSecond;
	private long blinkTimer;
	private boolean blinkOn;
	/**
	 * upgradeLevels: 0 adds shots per fire, 1 widens craters and hit splashes, 2 counts water
	 * bought, and 3 is 1 while a bought pause runs. upgradeShownBase is added to each level for
	 * display.
	 */
	private static int[] upgradeLevels;
	private static int[] upgradeShownBase;
	private static int craterRadius;
	private static int upgradeBase;
	/**
	 * Set when a target fills and cleared when a shot hits one. When the round ends, the 2000
	 * bonus is given only if it is false.
	 */
	private boolean hitLanded;
	/**
	 * Marks that the entry step into play, a forced redraw and zoom, has run once.
	 */
	private boolean shownWater;
	/**
	 * False until the first play frame ends, so the ZOOM press faked on that frame jumps straight
	 * to zoom -8.
	 */
	private boolean keyLeft;
	/**
	 * Water left as a percentage in 20-bit fixed, where a waterRest of 334 is 100.
	 */
	private long waterPercent;
	private boolean gameOver;
	/**
	 * Countdown in ms for mode 10; other paths set it to 4500 or 3000.
	 */
	private int stageTimerValue;
	/**
	 * Set once the end screen has handled its first tick.
	 */
	private boolean introDone;
	/**
	 * Flags for the save screen: ready delays the save by one tick, submitScore also saves the
	 * surface, wantsExit quits afterwards, and showFooter opens the scores page first.
	 */
	private boolean ready;
	private boolean wantsExit;
	private boolean showFooter;
	private boolean submitScore;
	/**
	 * Number of icons tiled on the end screen so far; -1 before the first.
	 */
	private int iconFrame;
	private String titleText;
	private String subtitleText;
	private int titleColor;
	private int subtitleColor;
	private boolean hasTitle;
	private int iconX;
	private int iconY;
	/**
	 * How many icons fit across and down the screen. Once iconFrame passes their product, the end
	 * screen leaves.
	 */
	private int tileCountX;
	private int tileCountY;
	private int tileCount;
	/**
	 * Shared output of getString, 256 characters. The next call overwrites it, so callers use or
	 * copy the text first.
	 */
	private static char[] charBuffer;
	private static int charLength;
	/**
	 * Colours pulsing with the frame counter, plus the two shades behind them, recomputed each
	 * tick.
	 */
	private static int inkColor;
	private static int fillColorB;
	private static int shade1;
	private static int shade2;
	/**
	 * Set while the pause screen is up, so a second pauseGame call does not overwrite the saved
	 * mode.
	 */
	public static boolean pendingExit;
	/**
	 * Commands and modes saved by pauseGame for resumeGame, and whether the pause screen is asking
	 * for confirmation.
	 */
	private Command savedLeft;
	private Command savedRight;
	private int savedMode;
	private int savedPending;
	public static boolean returnToMenu;
	private boolean confirmShown;
	/**
	 * Holds one word while drawWrappedText measures and draws it.
	 */
	private static char[] textBuffer;
	/**
	 * Colours for solid ground, sky and water.
	 */
	private int groundColor;
	private int skyColor;
	private int waterColor;
	private int unusedColor;
	/**
	 * Set only to 4. With that value, the size<=1, <=2 and <=3 shortcuts in the drawCell methods
	 * never apply.
	 */
	private int cellSize;
	/**
	 * Screen scale: a positive zoom multiplies world units and a negative one divides them. Play
	 * uses 2, 1, -2, -4 and -8, so the 1600 units are 200 px wide at -8.
	 */
	private int zoom;
	/**
	 * Pixel sizes of a block, quarter, nibble and single unit at the current zoom, left by
	 * paintGround for drawCell and drawTouched.
	 */
	private int tileBlock;
	private int tileHalf;
	private int tileQuarter;
	private int tileEighth;
	/**
	 * Sizes of the target icon parts for each zoomIndex, built in buildIcons and read when drawing
	 * target stems.
	 */
	private int[] iconBarHeights;
	private int[] iconMargins;
	private int[] iconHeights;
	private int[] iconCoreWidths;
	private int[] iconTipWidths;
	private int[] iconCoreHeights;
	private int[] iconCapHeights;
	private int[] iconCapWidths;
	private int[] stemWidths;
	private int[] halfBarHeights;
	private int[] halfIconHeights;
	private int[] iconWidths;
	private int[] halfStemWidths;
	private int[] halfTipWidths;
	private int[] quarterTipWidths;
	/**
	 * Sixteen cached 2×2 bit patterns, built on first use by drawPattern.
	 */
	private Image[] patternImages;
	/**
	 * Side lengths in world units of the free-look target square and the impact circle.
	 */
	private static int targetMarkerSize;
	private static int impactMarkerSize;
	/**
	 * Camera top-left in zoomed pixels, 10-bit fixed; viewRight and viewBottom are the opposite
	 * edges, set by paintWorld.
	 */
	private static int cameraX;
	private static int cameraY;
	private static int viewRight;
	private static int viewBottom;
	/**
	 * Index 0..4 into the icon size tables for zoom 2, 1, -2, -4 and -8.
	 */
	private int zoomIndex;
	/**
	 * Water left, 1000 - waterLevel; it is 334 at the start of a new game.
	 */
	private int waterRest;
	private int statusWidth;
	/**
	 * Pixel edges of the four layer buffers and the same edges in world units and block indices,
	 * from computeTileBounds.
	 */
	private int[] tileLeft;
	private int[] tileTop;
	private int[] tileRight;
	private int[] tileBottom;
	private int[] tileMinX;
	private int[] tileMinY;
	private int[] tileMaxX;
	private int[] tileMaxY;
	private int[] tileColMin;
	private int[] tileRowMin;
	private int[] tileColMax;
	private int[] tileRowMax;
	/**
	 * Number of entries in pendingList.
	 */
	private int pendingCount;
	/**
	 * Full blocks and below-world blocks drawn by paintGround since the last reset before
	 * view.refresh in play. Zero means only sky and partial blocks were visible, which steers the
	 * auto zoom.
	 */
	private int drawnCount;
	/**
	 * Input latches. A Held flag follows the current key state. PressedOnce and ReleasedOnce stay
	 * true from the first press or release until clearKeys at the end of the tick, so a tap
	 * between two ticks is not lost.
	 */
	private static boolean upHeld;
	private static boolean downHeld;
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean fireHeld;
	private static boolean actionPressedOnce;
	private static boolean upPressedOnce;
	private static boolean downPressedOnce;
	private static boolean leftPressedOnce;
	private static boolean rightPressedOnce;
	private static boolean firePressedOnce;
	private static boolean actionReleasedOnce;
	private static boolean upReleasedOnce;
	private static boolean downReleasedOnce;
	private static boolean leftReleasedOnce;
	private static boolean rightReleasedOnce;
	private static boolean fireReleasedOnce;
	/**
	 * Loading errors are appended here as text.
	 */
	private static Vector messages;
	/**
	 * Prebuilt glyph images for 0-9 and the group separator, their widths, and a scratch array of
	 * digits, lowest digit first.
	 */
	private static Image[] digitImages;
	private static int[] digitWidths;
	private static int[] digitBuffer;
	/**
	 * startTime is when the saved world began; playTime is the game time played in ms, shown in
	 * the score bar.
	 */
	private long startTime;
	private long playTime;
	private boolean titleLoaded;
	/**
	 * Help pages: the count read with the strings, the current page, the scroll offset in
	 * thousandths of a pixel, and the height of the last page drawn.
	 */
	private static int helpPageCount;
	private static int helpPage;
	private static int menuScrollOffset;
	private static int menuScrollHeight;
	/**
	 * Points available for upgrades and shown in the score bar. Hits add to it, purchases subtract
	 * from it, and it is saved on each save.
	 */
	private long score;

	static {
		launchSpeedScale = 840 << 10;
		airDragScale = 100 << 10;
		waterDragScale = 3500 << 10;
		groundDragScale = 5000 << 10;
		boundaryMode = 2;
		palette = new int[]{0, 16711680, 16711935};
		keyDown = new boolean[21];
		commands = new GameCommand[21];
		commandMap = new int[21][2];
		// Command pairs per mode: mode 3 shows LOOK and Menu, mode 4 SAVE and nothing, and mode 1
		// Back and SAVE.
		commandMap[0][0] = 0;
		commandMap[0][1] = 0;
		commandMap[3][0] = 16;
		commandMap[3][1] = 1;
		commandMap[9][0] = 9;
		commandMap[9][1] = 0;
		commandMap[4][0] = 19;
		commandMap[4][1] = 0;
		commandMap[1][0] = 9;
		commandMap[1][1] = 19;
		commandMap[6][0] = 20;
		commandMap[6][1] = 0;
		commandMap[8][0] = 10;
		commandMap[8][1] = 4;
		commandMap[10][0] = 10;
		commandMap[10][1] = 0;
		commandMap[5][0] = 0;
		commandMap[5][1] = 0;
		upgradeLabels = new byte[]{15, 16, 13};
		timeScale = 1;
		screenWidth = -1;
		screenHeight = -1;
		worldWidthFixed = -1;
		worldHeightFixed = -1;
		halfWidth = -1;
		halfHeight = -1;
		stringTable = null;
		pauseTimer = 0L;
		numberCache = new char[101][2];
		frameStepMs = 0L;
		frameRateUs = 40000L;
		savedFrameRate = 40000L;
		frameSeconds = 0;
		sampleRadius = 8;
		sampleSpan = 16;
		sampleScale = 32;
		loaded = false;
		bitTable = new int[][]{
			{0, 1, 4, 5, 16, 17, 20, 21},
			{2, 3, 6, 7, 18, 19, 22, 23},
			{8, 9, 12, 13, 24, 25, 28, 29},
			{10, 11, 14, 15, 26, 27, 30, 31},
			{32, 33, 36, 37, 48, 49, 52, 53},
			{34, 35, 38, 39, 50, 51, 54, 55},
			{40, 41, 44, 45, 56, 57, 60, 61},
			{42, 43, 46, 47, 58, 59, 62, 63}
		};
		hitDamage = new int[]{0, 50, 0};
		// The fill that counts as full, 1000 in 20-bit fixed, i.e. 1048576000.
		fullWater = 1000L << 20;
		// 1024/8 = 128.
		frameUnit = (1 << 10) / 8;
		sideDrift = 0;
		cameraTargetX = 0;
		cameraTargetY = 0;
		lastTargetX = 0;
		lastTargetY = 0;
		hasSim = false;
		menuDelay = 0;
		delayFast = 10000;
		delayNormal = 1000;
		delayMid = 500;
		delaySlow = 3000;
		delayMax = 10000;
		titleWidth = 0;
		maxLabelWidth = 0;
		forceRefresh = false;
		hitBonus = 0;
		spawnPending = false;
		cameraFollow = false;
		shotsSinceHit = 0;
		// 1048576000/3600000 = 291 per ms. A target filling above the water line therefore reaches
		// fullWater after about 3603000 ms, close to the 3600000 ms its displayed timer starts
		// from.
		fillPerMs = fullWater / 3600000L;
		// Carving radius of a normal shot. Play recomputes it each frame as 20 plus the level of
		// upgrade 1.
		craterRadius = 13;
		upgradeBase = 0;
		charBuffer = new char[256];
		charLength = 0;
		pendingExit = false;
		returnToMenu = false;
		textBuffer = new char[32];
		targetMarkerSize = 11;
		impactMarkerSize = 10;
		cameraX = 0;
		cameraY = 0;
		viewRight = 0;
		viewBottom = 0;
		actionPressedOnce = false;
		upPressedOnce = false;
		downPressedOnce = false;
		leftPressedOnce = false;
		rightPressedOnce = false;
		firePressedOnce = false;
		actionReleasedOnce = false;
		upReleasedOnce = false;
		downReleasedOnce = false;
		leftReleasedOnce = false;
		rightReleasedOnce = false;
		fireReleasedOnce = false;
		messages = new Vector();
		digitBuffer = new int[10];
		helpPageCount = 0;
		helpPage = 0;
		menuScrollOffset = -1;
		menuScrollHeight = 0;
	}
	
	public static int toFixed(int value) {
		return value << 10;
	}
	
	/**
	 * Rounds half up: 1535 gives 1 and 1536 gives 2. For negative values the arithmetic shift
	 * rounds toward the larger value, so -512 gives 0 and -513 gives -1.
	 */
	public static int roundFromFixed(int value) {
		value += 512;
		return value >> 10;
	}
	
	/**
	 * The same rounding for longs, used for 20-bit results and for area products.
	 */
	private static long roundFromFixedLong(long value) {
		return (value + 512L) >> 10;
	}
	
	/**
	 * Reads the screen size from the host, builds the two-digit cache and the command table, picks
	 * the font and creates the LayerView. The heavier loading happens later, one step per tick in
	 * mode 0.
	 */
	public WaterGame(FrameHost host) {
		previousMode = 0;
		pendingMode = -1;
		hasSave = false;
		ditherScale = 1024L;
		angleSpeed = 0;
		powerSpeed = 0;
		rowOffsets = new int[125];
		loadStep = 0;
		launchCount = 0;
		dirty = false;
		stage = 0;
		stageDone = false;
		icons = null;
		columnLevel = new int[1600];
		waterLevel = 0;
		splashRadius = null;
		splashCurrent = null;
		splashX = null;
		splashY = null;
		splashAge = null;
		splashPower = null;
		splashUp = null;
		splashCount = 0;
		comboCount = 0;
		comboMul = 1;
		pointsBase = 0;
		points = 0;
		cursorX = -1;
		cursorY = -1;
		dirtyRows = new boolean[1600];
		resetDone = false;
		simRows = null;
		aimAngleFixed = 0;
		aimPowerFixed = 0;
		spawnTimer = 0;
		hitLanded = false;
		shownWater = false;
		keyLeft = false;
		waterPercent = 0L;
		gameOver = false;
		stageTimerValue = 5000;
		introDone = false;
		ready = false;
		wantsExit = false;
		showFooter = false;
		submitScore = false;
		iconFrame = -1;
		titleText = null;
		subtitleText = null;
		titleColor = 0xFF0000;
		subtitleColor = 0xFF;
		hasTitle = false;
		iconX = 0;
		iconY = 0;
		waterStep = 0L;
		waterStepBig = 0L;
		statusImage = null;
		statusGraphics = null;
		lastStatusValue = 0;
		sideImage = null;
		sideGraphics = null;
		lastScore = 0L;
		lastSecond = 0L;
		blinkTimer = 3000L;
		blinkOn = false;
		savedLeft = null;
		savedRight = null;
		savedMode = 0;
		savedPending = 0;
		confirmShown = false;
		groundColor = 52224;
		skyColor = 10066431;
		waterColor = 4491519;
		unusedColor = 0;
		cellSize = 4;
		zoom = 0;
		tileBlock = 8;
		tileHalf = 4;
		tileQuarter = 2;
		tileEighth = 1;
		patternImages = null;
		zoomIndex = 0;
		statusWidth = 0;
		tileLeft = new int[4];
		tileTop = new int[4];
		tileRight = new int[4];
		tileBottom = new int[4];
		tileMinX = new int[4];
		tileMinY = new int[4];
		tileMaxX = new int[4];
		tileMaxY = new int[4];
		tileColMin = new int[4];
		tileRowMin = new int[4];
		tileColMax = new int[4];
		tileRowMax = new int[4];
		pendingCount = 0;
		drawnCount = 0;
		startTime = 0L;
		playTime = 0L;
		titleLoaded = false;
		score = 0L;
		// Seeded from the clock, so terrain and spawn columns differ between runs.
		rng = new Random(System.currentTimeMillis());
		screenWidth = host.getCanvasWidth();
		// The host's game height, not the canvas height, sets every vertical size.
		halfHeight = (screenHeight = host.getGameHeight()) / 2;
		halfWidth = screenWidth / 2;
		worldWidthFixed = screenWidth << 10;
		worldHeightFixed = screenHeight << 10;
		StringBuffer buffer = new StringBuffer();
		for (int value = 0; value < 101; ++value) {
			buffer.setLength(0);
			if (value < 10) {
				buffer.append(0);
				buffer.append(value);
			} else {
				buffer.append(value);
			}
			buffer.getChars(0, 2, numberCache[value], 0);
		}
		// In every entry the fourth argument equals the slot index, and keyDown and commandMap
		// both use these slot numbers.
		commands[0] = null;
		commands[1] = new GameCommand("Menu", Command.OK, 1, 0x1);
		commands[2] = new GameCommand("Abort", Command.OK, 1, 0x2);
		commands[11] = new GameCommand("Help", Command.OK, 1, 0xB);
		commands[3] = new GameCommand("Cancel", Command.OK, 1, 0x3);
		commands[7] = new GameCommand("Snd:ON", Command.OK, 1, 0x7);
		commands[8] = new GameCommand("Snd:OFF", Command.OK, 1, 0x8);
		commands[18] = new GameCommand("Update", Command.OK, 1, 0x12);
		commands[4] = new GameCommand("No", Command.EXIT, 2, 0x4);
		commands[14] = new GameCommand("DOWN", Command.OK, 1, 0xE);
		commands[9] = new GameCommand("Back", Command.EXIT, 2, 0x9);
		commands[6] = new GameCommand("Retry", Command.EXIT, 2, 0x6);
		commands[12] = new GameCommand("Pause", Command.EXIT, 2, 0xC);
		commands[5] = new GameCommand("Yes", Command.EXIT, 2, 0x5);
		commands[10] = new GameCommand("OK", Command.EXIT, 2, 0xA);
		commands[13] = new GameCommand("UP", Command.EXIT, 2, 0xD);
		commands[15] = new GameCommand("SCORES", Command.EXIT, 2, 0xF);
		commands[16] = new GameCommand("LOOK", Command.EXIT, 2, 0x10);
		commands[17] = new GameCommand("ZOOM", Command.EXIT, 2, 0x11);
		commands[20] = new GameCommand("SAVE", Command.EXIT, 2, 0x14);
		commands[19] = new GameCommand("SAVE", Command.OK, 1, 0x13);
		leftCommand = null;
		rightCommand = null;
		modeChanged = false;
		pendingMode = 0;
		mode = 0;
		this.host = host;
		frameIndex = 0;
		// Starts with no latched input.
		clearKeys();
		try {
			// Any failure falls back to the default font.
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} catch (Exception ignored) {
			font = Font.getDefaultFont();
		}
		lineHeight = font.getHeight();
		halfLine = lineHeight / 2;
		this.host.setBufferFont(font);
		buildHeightTable();
		view = new LayerView(screenWidth, screenHeight, font, this);
	}
	
	/**
	 * frameRate is the host value clamped to 10000..40000. 1000000 divided by it gives the frame
	 * step in ms, 25 to 100, and frameSeconds = frameRate/1000 is frames per second. At 40000:
	 * step 25, frameSeconds 40, sampleRadius 40, sampleScale 6, ditherScale 4096, sampleSteps 5,
	 * sampleUnit 20480, waveStep 204, angleAcceleration 5760, powerAcceleration 32. At 10000: step 100,
	 * frameSeconds 10, ditherScale 16384, sampleSteps 1, waveStep 819, angleAcceleration 92160, powerAcceleration
	 * 512. Per-frame amounts are scaled so their effect per second stays nearly the same.
	 */
	private void setFrameRate(long frameRate) {
		long minRate;
		frameRateUs = minRate = Math.min(40000L, Math.max(10000L, frameRate));
		frameStepMs = 1000000L / minRate;
		// At 25 ms a frame, 291*25 = 7275 fill per frame; the version used below the water line is
		// ten times that.
		waterStep = fillPerMs * frameStepMs;
		waterStepBig = waterStep * 10L;
		host.setFrameBudget(frameStepMs);
		sampleRadius = ((frameSeconds = (int)(minRate / 1000L)) << 1) / 2;
		sampleScale = 255 / sampleRadius;
		sampleSpan = sampleRadius << 1;
		ditherScale = (160000 << 10) / frameRateUs;
		sampleSteps = (int)((frameRateUs * frameUnit / 1000L) >> 10);
		sampleSteps = Math.max(1, sampleSteps);
		sampleUnit = 1000 * (100 << 10) / sampleSteps / 1000;
		waveStep = Math.max(1, (int)((8 << 10) * 1000 / frameRateUs));
		angleAcceleration = (9000 << 10) / (frameSeconds * frameSeconds);
		powerAcceleration = (50 << 10) / (frameSeconds * frameSeconds);
	}
	
	/**
	 * Queues newMode for the start of the next runFrame and shows that mode's command pair right
	 * away, so the commands can change one tick before the mode does.
	 */
	private void setMode(int newMode, boolean flag, Command left, Command right) {
		pendingMode = newMode;
		modeChanged = true;
		setCommands(commands[commandMap[newMode][0]], commands[commandMap[newMode][1]]);
	}
	
	/**
	 * Any failure to read, a missing record included, stores 0 and returns 0. Mode 0 then treats
	 * this as a first launch.
	 */
	private int loadLaunchCount() {
		try {
			launchCount = loadInt("ttp");
		} catch (Exception e) {
			launchCount = 0;
			saveInt(launchCount, "ttp");
		}
		return launchCount;
	}
	
	/**
	 * Writes the int as four big-endian bytes into record 1 of the named store, adding the record
	 * when the store is empty and overwriting it otherwise. On any failure the whole store is
	 * deleted.
	 */
	private static void saveInt(int value, String name) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output;
			(output = new DataOutputStream(bytes)).writeInt(value);
			output.flush();
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} catch (Exception e) {
				// Closes the store before rethrowing, so the outer handler can delete it.
				store.closeRecordStore();
				throw e;
			}
			try {
				output.close();
			} catch (Exception ex2) {}
			try {
				store.closeRecordStore();
			} catch (Exception ex3) {}
		} catch (Exception e) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {}
		}
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Reads back what saveInt wrote. Opening with create=true turns a missing store into an empty
	 * one, so getRecord(1) throws, and the exception reaches the caller unchanged through rethrow.
	 */
	private static int loadInt(String name) {
		try {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, true);
				byte[] record;
				try {
					record = store.getRecord(1);
				} catch (Exception e) {
					store.closeRecordStore();
					throw e;
				}
				ByteArrayInputStream bytes = new ByteArrayInputStream(record);
				DataInputStream input;
				int readInt = (input = new DataInputStream(bytes)).readInt();
				try {
					input.close();
					store.closeRecordStore();
				} catch (Exception ex) {}
				store = null;
				Runtime.getRuntime().gc();
				return readInt;
			} catch (Exception e) {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (Exception ex2) {}
				}
				throw e;
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Remainder of the absolute value of the next random int; bound must be positive.
	 */
	private static int randomBelow(int bound) {
		return Math.abs(rng.nextInt()) % bound;
	}
	
	/**
	 * Asks the host to quit. Exits from runFrame come through here, usually after saving.
	 */
	private void flushHost() {
		host.quit();
	}
	
	private void buildHeightTable() {
		heightTable = new int[65];
		int area = screenWidth * screenHeight;
		heightTable[0] = 0;
		for (int level = 1; level < heightTable.length; ++level) {
			int share = area / (level * level);
			heightTable[level] = share * 20 / 100;
		}
	}
	
	/**
	 * Nothing happens when the same pair is already shown in either order. A left command of type
	 * OK, or a right one of type EXIT, keeps the given order; any other pair is swapped. Both old
	 * commands are removed before the new ones go in.
	 */
	private void setCommands(Command newLeft, Command newRight) {
		if ((leftCommand != newLeft || rightCommand != newRight)
			&& (leftCommand != newRight || rightCommand != newLeft)) {
			host.removeCommand(rightCommand);
			host.removeCommand(leftCommand);
			if (newLeft != null && newLeft.getCommandType() == Command.OK
				|| newRight != null && newRight.getCommandType() == Command.EXIT) {
				leftCommand = newLeft;
				rightCommand = newRight;
			} else {
				leftCommand = newRight;
				rightCommand = newLeft;
			}
			if (leftCommand != null) {
				host.resetOverlay(leftCommand);
			}
			if (rightCommand != null) {
				host.resetOverlay(rightCommand);
			}
		}
	}
	
	/**
	 * Clears every block and draws a random-walk surface with one surface unit per column,
	 * starting 500 to 999 units down. Only the surface bit is set; expandCells later fills below
	 * it during loading. columnLevel is set directly and the caches are marked clean, so the
	 * surface is trusted without a rescan.
	 */
	private void generateTerrain(int startX, int startY, int amplitude) {
		dirty = true;
		for (int index = 0; index < cells.length; ++index) {
			cells[index] = 0L;
		}
		int angle = 0;
		int max = 1;
		int step = 0;
		int offset = (999 << 10) - (randomBelow(500) << 10);
		int minTurn = -(90 << 10);
		int maxTurn = 90 << 10;
		int maxOffset = 999 << 10;
		while (step < 1600) {
			// At the top or bottom limit the heading is pushed back toward the middle by 1024.
			if ((offset = Math.max(0, Math.min(offset, maxOffset))) == 0) {
				angle += 1024;
			} else if (offset == maxOffset) {
				angle -= 1024;
			}
			// Each column the heading drifts by -512..511 in 10-bit fixed and stays within
			// ±90<<10.
			angle = Math.min(Math.max(angle + (randomBelow(1024) - 512), minTurn), maxTurn);
			// The step is the sine of the heading times amplitude. max is 1, so each heading
			// change covers a single column.
			int delta = (TrigTable.sinFixed(angle) * amplitude) >> 10;
			for (int run = 0; run < max && step < 1600; ++step, ++run) {
				int next = Math.max(0, Math.min(offset + delta, maxOffset));
				offset = next;
				int cellLevel = next >> 10;
				try {
					setCell(step, cellLevel, true);
					columnDirty[step] = 0;
					dirtyRows[step] = false;
					columnLevel[step] = cellLevel;
				} catch (Exception p) {
					System.out.println("??");
				}
			}
		}
	}
	
	/**
	 * Fills the ground below the surfaces of a band of block columns. One call per loading tick
	 * spreads the work over 50 ticks. The band runs from block column stage*2 to (stage+2)*2, so
	 * neighbouring calls share one column: stage 0 covers 0..4, stage 2 covers 4..8, and stage 98
	 * clamps to 196..199 and finishes.
	 */
	private void expandCells() {
		int startCol = stage * 200 / 100;
		int endCol = (stage + 2) * 200 / 100;
		startCol = Math.min(199, Math.max(0, startCol));
		endCol = Math.min(199, Math.max(0, endCol));
		for (int col = startCol; col <= endCol; ++col) {
			int top = 125;
			int index = 0;
			// top ends as the deepest block row holding any set bit, or 125 when the block column
			// is empty.
			for (int row = 0; row < 125; ++row) {
				if (cells[index + col] != 0L) {
					top = row;
				}
				index += 200;
			}
			int bottomLimit = Math.min(top, 124);
			// Each of the 8 unit columns is filled from its own surface down to the bottom of that
			// block row. A surface at 301 in block row 37 is filled through unit 303.
			int endX = col + 1 << 3;
			int endY = bottomLimit + 1 << 3;
			for (int px = col << 3; px < endX; ++px) {
				int saved;
				for (int py = saved = columnLevel[px]; py < endY; ++py) {
					setCell(px, py, true);
				}
				// setCell marked the column dirty, but the fill only added ground below the cached
				// surface, so the cache is still right and the column is marked clean again.
				columnLevel[px] = saved;
				dirtyRows[px] = false;
				columnDirty[px] = 0;
			}
			// Blocks below are stored as -1, all bits set, which isGround and paintGround
			// treat as full without a bit test.
			int cellIndex = (bottomLimit + 1) * 200;
			for (int row = bottomLimit + 1; row < 125; ++row) {
				cells[cellIndex + col] = -1L;
				cellIndex += 200;
			}
		}
		if (endCol == 199) {
			stage = 100;
			stageDone = true;
			return;
		}
		stage += 2;
	}
	
	/**
	 * With checkDirty set and a clean column, the cached surface answers: everything at or below
	 * columnLevel[x] counts as ground. That holds only while columns are solid below their surface.
	 * Otherwise the block word is read, and 0 and -1 skip the bit test.
	 */
	private boolean isGround(int x, int y, boolean checkDirty) {
		if (!checkDirty || dirtyRows[x] || columnDirty[x] != 0) {
			if (y < 0) {
				return false;
			}
			long word;
			if ((word = getCell(x, y)) == 0L) {
				return false;
			}
			if (word == -1L) {
				return true;
			}
			int bit = bitIndex(x, y);
			if ((getCell(x, y) >> bit & 1L) == 0L) {
				return false;
			}
			return true;
		} else {
			return y >= columnLevel[x];
		}
	}
	
	/**
	 * Coordinates outside 1600x1000 are written to the nearest edge cell, not rejected. Marking
	 * dirtyRows[x] makes later findSurface and isGround calls rescan that column instead of
	 * trusting columnLevel.
	 */
	private void setCell(int x, int y, boolean ground) {
		if (x < 0) {
			x = 0;
		} else if (x >= 1600) {
			x = 1599;
		}
		if (y < 0) {
			y = 0;
		} else if (y >= 1000) {
			y = 999;
		}
		dirtyRows[x] = true;
		int bit = 0;
		try {
			bit = bitIndex(x, y);
		} catch (Exception p) {}
		long mask = 1L << bit;
		long updated;
		if (ground) {
			updated = getCell(x, y) | mask;
		} else {
			updated = getCell(x, y) & ~mask;
		}
		cells[cellIndex(x, y)] = updated;
	}
	
	private long getCell(int x, int y) {
		return cells[cellIndex(x, y)];
	}
	
	/**
	 * Quarter index 0..3 of a block word, where 0 is bits 0-15. The cast back to short can turn a
	 * value of 65535 negative, so callers compare with 0 or mask before testing for a full
	 * quarter.
	 */
	private static short extractShort(long packed, int index) {
		return (short)(packed >> (index << 4) & 65535L);
	}
	
	/**
	 * Nibble index 0..3 of a quarter, 0..15, one 2×2 square.
	 */
	private static byte extractNibble(short packed, int index) {
		return (byte)(packed >> (index << 2) & 15);
	}
	
	/**
	 * Flat index of the block holding (x,y). cellRow supplies x/8 and rowOffsets supplies
	 * (y/8)*200, from the index*200 table filled during loading; for (13,20) that is 1 + 2*200 =
	 * 401. Until that table is filled, every y maps to row 0.
	 */
	private int cellIndex(int x, int y) {
		return cellRow[x] + rowOffsets[cellRow[y]];
	}
	
	/**
	 * Bit of (x,y) inside its block word; x and y must be non-negative.
	 */
	private static int bitIndex(int x, int y) {
		return bitTable[y % 8][x % 8];
	}
	
	/**
	 * Creates every per-game array once during loading. Sizes follow the world: 1600 per unit
	 * column, 25000 per block (200×125) and 200 per block column. An existing cells array is kept.
	 */
	private void allocateBuffers() {
		simRows = new long[30][20];
		activeCount = 0;
		pendingFlags = new byte[1600];
		pendingList = new short[1600];
		touchedFlags = new byte[25000];
		touchedCells = new int[10000];
		rowUsed = new short[200];
		rowList = new short[200];
		columnDirty = new short[1600];
		columnList = new short[1600];
		touchedCount = 0;
		rowCount = 0;
		columnCount = 0;
		splashAge = new int[10];
		splashPower = new int[10];
		splashCurrent = new int[10];
		splashRadius = new int[10];
		splashX = new int[10];
		splashY = new int[10];
		splashUp = new boolean[10];
		splashCount = 0;
		colorRampA = new int[65];
		colorRampB = new int[17];
		colorRampC = new int[5];
		for (int index = 0; index < 65; ++index) {
			int shade = 255 - Math.min(255, index << 2);
			colorRampA[index] = shade + 65280;
		}
		for (int index = 0; index < 17; ++index) {
			int shade = 255 - Math.min(255, index * 17);
			colorRampB[index] = shade + 65280;
		}
		for (int index = 0; index < 5; ++index) {
			int shade = 255 - Math.min(255, index << 6);
			colorRampC[index] = shade + 65280;
		}
		if (cells == null) {
			cells = new long[25000];
		}
		hitType = new int[32];
		hitSize = new int[32];
		hitX = new int[32];
		hitY = new int[32];
		hitHealth = new int[32];
		hitHeal = new long[32];
		hitDone = new boolean[32];
		hitStep = new int[32];
		hitLabelY = new int[32];
		hitTimer = new long[32];
		hitDelay = new short[32];
		hitCost = new short[32];
		hitCount = 0;
		// Longer than the world width by twice the screen width; cellIndex also uses it for y.
		cellRow = new short[1600 + (screenWidth << 1)];
		for (int index = 0; index < cellRow.length; ++index) {
			cellRow[index] = (short)(index / 8);
		}
	}
	
	/**
	 * Draws the target icon at five sizes, one per zoomIndex, for zoom factors 2, 1, -2, -4 and
	 * -8. Each part is a base length scaled by the factor, with a floor: at -8 the height is
	 * max(26/8, 12) = 12, and at 2 it is 52. makeTransparent then keys out the background colour.
	 */
	private void buildIcons() {
		iconTipWidths = new int[5];
		halfTipWidths = new int[5];
		quarterTipWidths = new int[5];
		iconHeights = new int[5];
		halfIconHeights = new int[5];
		iconCapHeights = new int[5];
		iconCapWidths = new int[5];
		iconCoreHeights = new int[5];
		iconWidths = new int[5];
		stemWidths = new int[5];
		halfStemWidths = new int[5];
		iconCoreWidths = new int[5];
		iconMargins = new int[5];
		iconBarHeights = new int[5];
		halfBarHeights = new int[5];
		icons = new Image[5];
		int factor = 2;
		int index = 0;
		while (index < 5) {
			switch (index) {
				case 0 -> factor = 2;
				case 1 -> factor = 1;
				case 2 -> factor = -2;
				case 3 -> factor = -4;
				case 4 -> factor = -8;
			}
			iconMargins[index] = Math.max(scaleByZoom(factor, 4), 2);
			iconBarHeights[index] = Math.max(scaleByZoom(factor, 2), 1);
			halfBarHeights[index] = iconBarHeights[index] / 2;
			iconHeights[index] = Math.max(scaleByZoom(factor, 26), 12);
			halfIconHeights[index] = iconHeights[index] / 2;
			iconCoreWidths[index] = Math.max(scaleByZoom(factor, 9), 4);
			iconTipWidths[index] = Math.max(scaleByZoom(factor, 16), 6);
			halfTipWidths[index] = iconTipWidths[index] / 2;
			quarterTipWidths[index] = iconTipWidths[index] / 4;
			iconCoreHeights[index] = Math.max(scaleByZoom(factor, 16), 6);
			iconCapHeights[index] = Math.max(scaleByZoom(factor, 33), 13);
			iconCapWidths[index] = Math.max(scaleByZoom(factor, 9), 4);
			stemWidths[index] = Math.max(scaleByZoom(factor, 5), 2);
			halfStemWidths[index] = stemWidths[index] / 2;
			iconWidths[index] = (iconMargins[index] << 1) + iconCoreWidths[index];
			int color = 16776960;
			int width = iconWidths[index];
			int height = iconHeights[index];
			Image image;
			Graphics graphics;
			graphics = (image = Image.createImage(width, height)).getGraphics();
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, height);
			int centerPos = width / 2;
			int bodyX = centerPos - iconWidths[index] / 2;
			int bodyY = height - halfIconHeights[index];
			graphics.setColor(8947712);
			graphics.fillRect(bodyX, bodyY, iconWidths[index], iconBarHeights[index]);
			int capX = centerPos - iconCapWidths[index] / 2;
			int capY = height - iconHeights[index];
			graphics.setColor(11141120);
			graphics.fillArc(capX, capY, iconCapWidths[index], iconCapHeights[index], 0, 180);
			int coreX = centerPos - iconCoreWidths[index] / 2;
			int coreY = height - iconCoreHeights[index];
			graphics.setColor(255);
			graphics.fillRect(coreX, coreY, iconCoreWidths[index], iconCoreHeights[index]);
			int tipX = centerPos - halfTipWidths[index];
			int tipY = height - quarterTipWidths[index];
			graphics.setColor(11141120);
			graphics.fillArc(tipX, tipY, iconTipWidths[index], halfTipWidths[index], 0, 180);
			icons[index] = makeTransparent(image, color);
			++index;
		}
	}
	
	/**
	 * Returns the first ground level at or below startLevel, or 1000 for an empty column; a negative
	 * start is scanned from 0. Only a scan from level 0 refreshes the cache, since a deeper start
	 * can skip the real surface.
	 */
	private int findSurface(int column, int startLevel) {
		if (columnDirty[column] > 0 || dirtyRows[column]) {
			for (int level = Math.max(0, startLevel); level < 1000; ++level) {
				if (isGround(column, level, false)) {
					if (startLevel == 0) {
						dirtyRows[column] = false;
						columnLevel[column] = level;
					}
					return level;
				}
			}
			dirtyRows[column] = false;
			columnLevel[column] = 1000;
			return 1000;
		} else {
			return columnLevel[column];
		}
	}
	
	/**
	 * Adds a shot at unit (x,y) and returns its slot, or -1 when 30 are already in flight. power
	 * is out of 1000, and angle is in thousandths of a degree, so 60000 becomes (60000<<10)/1000 =
	 * 61440 for TrigTable. The y velocity is negated because y grows downward, and both components
	 * are divided by 160 to give per-step velocities.
	 */
	private int addSimRow(int x, int y, int power, int angle, int weight, int radius, int blastRadius) {
		if (activeCount >= 30) {
			return -1;
		}
		long[] row = simRows[activeCount];
		row[13] = upgradeBase;
		row[14] = blastRadius;
		long speed = ((launchSpeedScale * power) << 10) / 1000L;
		int angleFixed = (angle << 10) / 1000;
		long speedX = (TrigTable.cosFixed(angleFixed) * speed) >> 10;
		long speedY = -((TrigTable.sinFixed(angleFixed) * speed) >> 10);
		long dx = speedX / 160L;
		long dy = speedY / 160L;
		row[11] = radius;
		// π in 10-bit fixed: (314159<<10)/100000 = 3216.
		long pi = (314159L << 10) / 100000L;
		// cross-section area of the shot: pi * r^2 in fixed point
		long area = roundFromFixedLong(pi * roundFromFixed(radius * radius));
		// For radius 3<<10, 3072² rounds to 9216 (9.0), and 9216 times 3216 rounds to 28944, about
		// 28.27 in 10-bit fixed.
		row[12] = area;
		row[10] = weight;
		row[0] = 0L;
		row[1] = (long)x << 20;
		row[2] = (long)y << 20;
		row[3] = dx;
		row[4] = dy;
		row[5] = x;
		row[6] = y;
		if (isGround(x, y, true)) {
			row[7] = 1L;
		} else {
			row[7] = 0L;
		}
		row[8] = 0L;
		row[9] = 0L;
		row[15] = roundFromFixedLong(area * airDragScale);
		row[16] = roundFromFixedLong(area * waterDragScale);
		row[17] = roundFromFixedLong(area * groundDragScale);
		row[18] = area << 20;
		// With weight 3216, mass is 82329600 and slot 19 holds 2^40/mass = 13354. The drag step
		// multiplies by this instead of dividing by the mass.
		long mass = weight * 25600L;
		row[19] = (1048576L << 20) / mass;
		activeCount++;
		return activeCount - 1;
	}
	
	/**
	 * Queues a terrain change at (x,y) for applySplashes; at most 10 can wait and later ones are
	 * dropped. A positive radius removes ground, and zero or negative adds ground with radius
	 * |radius|, capped at 125.
	 */
	private void addSplash(int x, int y, int radius) {
		if (splashCount >= 10) {
			return;
		} else {
			splashRadius[splashCount] = Math.min(Math.abs(radius), 125);
			splashCurrent[splashCount] = splashRadius[splashCount];
			splashPower[splashCount] = 0;
			splashAge[splashCount] = 0;
			splashX[splashCount] = x;
			splashY[splashCount] = y;
			if (radius > 0) {
				splashUp[splashCount] = false;
			} else {
				splashUp[splashCount] = true;
			}
			++splashCount;
		}
	}
	
	/**
	 * shots is the number of shots fired since the last hit. One or fewer grows the combo and more
	 * resets it; points = (6 - min(5,shots))*100*(combo+1). Two first-shot hits in a row score 1000
	 * and then 1500; a hit on the third shot scores 300.
	 */
	private short computeScore(int shots) {
		if (shots <= 1) {
			++comboCount;
		} else {
			comboCount = 0;
		}
		comboMul = comboCount + 1;
		pointsBase = (6 - Math.min(5, shots)) * 100;
		points = pointsBase * comboMul;
		score += points;
		return (short)points;
	}
	
	private void subtractScore(int amount) {
		score -= amount;
	}
	
	/**
	 * Runs each splash for sampleSteps frames. Its first frame changes the terrain once; later
	 * frames only shrink the drawn radius. When its time is up, the last splash is moved into its
	 * slot, which the backward loop keeps safe. The first splash of a run without a stored rate
	 * also measures the host frame rate, turns throttling on and saves the rate.
	 */
	private void applySplashes() {
		for (int index = splashCount - 1; index >= 0; --index) {
			int age;
			if ((age = splashAge[index]) < sampleSteps) {
				// Power falls by sampleUnit each frame: at 40 fps it is 100, 80, 60, 40, 20 over
				// ages 0 to 4.
				splashPower[index] = 100 - roundFromFixed(age * sampleUnit);
				if (age == 0) {
					if (!hasSave) {
						setFrameRate(host.getFps());
						host.setThrottle(true);
						RecordStoreIO.saveLong(frameRateUs, "fr");
						hasSave = true;
					}
					// Targets within the splash radius plus 13 count as hit before the terrain
					// changes.
					checkHitAt(splashX[index], splashY[index], splashRadius[index], true);
					int centerX = splashX[index];
					int centerY = splashY[index];
					int radius = splashRadius[index];
					boolean ground = splashUp[index];
					int minX = centerX - radius;
					int minY = centerY - radius;
					int maxX = minX + (radius << 1);
					int maxY = minY + (radius << 1);
					Math.max(0, minX);
					int minCol = Math.min(0, 1599);
					int maxCol = Math.max(0, Math.min(1599, maxX));
					int rowMin = Math.max(0, minY);
					int rowMax = Math.min(999, maxY);
					int rowMinClamped = Math.min(999, rowMin);
					int rowMaxClamped = Math.max(0, rowMax);
					// Blocks are classed by the squared distance of their centre. Closer than
					// (radius-8)², the whole word is set or cleared at once; up to (radius+4)²,
					// each unit is tested; beyond that, the block is left alone. Radius 20 gives
					// limits of 144 and 576.
					int radiusSq = radius * radius;
					short colLo = cellRow[minCol];
					short colHi = cellRow[maxCol];
					short rowLo = cellRow[rowMinClamped];
					short rowHi = cellRow[rowMaxClamped];
					int innerSq = (radius - 8) * (radius - 8);
					if (radius < 8) {
						innerSq = 0;
					}
					int outerSq = (radius + 4) * (radius + 4);
					for (int col = colLo; col <= colHi; ++col) {
						int baseX = col << 3;
						int baseY = rowLo << 3;
						for (int row = rowLo; row <= rowHi; ++row) {
							int dist;
							if ((dist = Geometry.distanceSq(baseX + 4, centerX, baseY + 4, centerY)) < innerSq) {
								// whole 8x8 block lies inside the splash
								int flat = row * 200 + col;
								if (ground) {
									cells[flat] = -1L;
								} else {
									cells[flat] = 0L;
								}
								// Whole-block changes skip setCell, so the change lists and the
								// column caches for the block and its 8 unit columns are updated
								// by hand here.
								short rowShort = (short)col;
								if (touchedFlags[flat] == 0) {
									touchedFlags[flat] = 1;
									touchedCells[touchedCount] = flat;
									touchedCount++;
									if (rowUsed[rowShort] == 0) {
										rowUsed[rowShort] = 1;
										rowList[rowCount] = rowShort;
										rowCount++;
									}
								}
								short colShort = (short)(col << 3);
								for (int k = 0; k < 8; ++k) {
									if (columnDirty[colShort] == 0) {
										columnDirty[colShort] = 1;
										columnList[columnCount] = colShort;
										columnCount++;
									}
									dirtyRows[colShort] = true;
									++colShort;
								}
							} else if (dist <= outerSq) {
								int startX;
								int endX = (startX = col << 3) + 8;
								int startY;
								int endY = (startY = row << 3) + 8;
								for (int px = startX; px < endX; ++px) {
									for (int py = startY; py < endY; ++py) {
										if (Geometry.distanceSq(px, centerX, py, centerY) <= radiusSq) {
											fillCell(px, py, ground);
										}
									}
								}
							}
							baseY += 8;
						}
					}
					// When a single shot was in flight, its impact switches the camera to
					// free-look.
					if (activeCount == 1) {
						cameraFollow = true;
					}
				}
				splashCurrent[index] = splashRadius[index] * splashPower[index] / 100;
				++splashAge[index];
			} else {
				int last = splashCount - 1;
				splashCurrent[index] = splashCurrent[last];
				splashRadius[index] = splashRadius[last];
				splashPower[index] = splashPower[last];
				splashAge[index] = splashAge[last];
				splashX[index] = splashX[last];
				splashY[index] = splashY[last];
				splashUp[index] = splashUp[last];
				--splashCount;
			}
		}
	}
	
	/**
	 * Sets or clears one unit and records it for this frame: its block in touchedCells for redraw
	 * and its unit column in columnList for settleGround. The flags keep each entry to one listing
	 * per frame.
	 */
	private void fillCell(int x, int y, boolean ground) {
		int index = cellIndex(x, y);
		setCell(x, y, ground);
		short row = cellRow[x];
		if (touchedFlags[index] == 0) {
			touchedFlags[index] = 1;
			touchedCells[touchedCount] = index;
			++touchedCount;
			if (rowUsed[row] == 0) {
				rowUsed[row] = 1;
				rowList[rowCount] = row;
				++rowCount;
			}
		}
		if (columnDirty[x] == 0) {
			columnDirty[x] = 1;
			columnList[columnCount] = (short)x;
			++columnCount;
			dirtyRows[x] = true;
		}
	}
	
	/**
	 * Empties the change and pending lists and drops every shot and splash. resetDone tells the
	 * loading chain this step has run.
	 */
	private void resetWorld() {
		resetDone = true;
		pendingCount = 0;
		columnCount = 0;
		rowCount = 0;
		touchedCount = 0;
		splashCount = 0;
		for (int index = 0; index < columnList.length; ++index) {
			columnList[index] = 0;
		}
		for (int index = 0; index < rowList.length; ++index) {
			rowList[index] = 0;
		}
		for (int index = 0; index < pendingList.length; ++index) {
			pendingList[index] = 0;
		}
		for (int index = 0; index < columnDirty.length; ++index) {
			columnDirty[index] = 0;
		}
		activeCount = 0;
	}
	
	/**
	 * Builds a round. The cannon sits at column 16 on a plateau: columns 0 to 18 are filled from a
	 * random level 0..149 down to the bottom. With no earlier launch, or with forceRefresh, it
	 * seeds seven targets at x 200 to 1400, fires a demo shot and enters play. Otherwise it
	 * restores the saved session and enters mode 4 to replay the elapsed time. A failed restore
	 * falls back to the fresh setup.
	 */
	private void startGame() {
		for (int index = 0; index < columnDirty.length; ++index) {
			columnDirty[index] = 0;
		}
		cursorX = -1000;
		cursorY = 0;
		boundaryMode = 0;
		// zoomIndex must follow zoom (2, 1, -2, -4, -8 give 0..4), because it indexes the size
		// tables built in buildIcons.
		zoom = 1;
		zoomIndex = 1;
		cellSize = 4;
		view.setPosition(-9999, -9999);
		spawnX = 16;
		spawnY = findSurface(spawnX, 0);
		int topRow = randomBelow(150) - 1;
		waterLevel = 666;
		// A new game leaves 334 units of water, shown as 100%.
		waterRest = 1000 - waterLevel;
		updateStatusImage();
		for (int column = 0; column < spawnX + 3; ++column) {
			for (int level = topRow + 1; level < 1000; ++level) {
				setCell(column, level, true);
			}
		}
		spawnY = findSurface(spawnX, 0);
		// Camera top-left is the cannon in zoomed pixels minus half the screen, in 10-bit fixed.
		cameraX = (scaleByZoom(zoom, spawnX) - halfWidth) << 10;
		cameraY = (scaleByZoom(zoom, spawnY) - halfHeight) << 10;
		cameraTargetX = scaleByZoom(zoom, spawnX) << 10;
		cameraTargetY = scaleByZoom(zoom, spawnY) << 10;
		view.setPosition(cameraX >> 10, cameraY >> 10);
		view.refresh();
		angleSpeed = 0;
		powerSpeed = 0;
		aimAngleFixed = 45000 << 10;
		aimPowerFixed = 500 << 10;
		upgradeLevels = new int[4];
		upgradeShownBase = new int[4];
		upgradeShownBase[1] = 13;
		upgradeShownBase[0] = 1;
		upgradeShownBase[2] = 0;
		if (launchCount == 0 || forceRefresh) {
			craterRadius = 20;
			upgradeBase = 1;
			for (int index = 0; index < upgradeLevels.length; ++index) {
				upgradeLevels[index] = 0;
			}
			for (int x = 200; x < 1600; x += 200) {
				spawnHit(2, 13, x, -8 * screenHeight, hitDamage[2]);
			}
			forceRefresh = false;
			int pi = (314159 << 10) / 100000;
			// Demo shot from the world's top-left corner at power 500 and 60 degrees, with splash
			// radius 13.
			addSimRow(0, 0, 500, 60000, pi, 3 << 10, 13);
			setMode(3, false, null, null);
		} else {
			try {
				startTime = RecordStoreIO.loadLong("st");
				lastTick = RecordStoreIO.loadLong("lasttime");
				playTime = RecordStoreIO.loadLong("tl");
				launchTime = System.currentTimeMillis();
				elapsedMs = launchTime - lastTick;
				pauseTimer = RecordStoreIO.loadLong("sht");
				RecordStoreIO.loadIntArray(hitType, "hittype");
				RecordStoreIO.loadIntArray(hitSize, "hitsize");
				RecordStoreIO.loadIntArray(hitX, "hitx");
				RecordStoreIO.loadIntArray(hitY, "hity");
				RecordStoreIO.loadIntArray(hitHealth, "hithealt");
				RecordStoreIO.loadLongArray(hitHeal, "hitheal2");
				RecordStoreIO.loadBooleanArray(hitDone, "hf");
				RecordStoreIO.loadLongArray(hitTimer, "hft");
				RecordStoreIO.loadShortArray(hitDelay, "hfdt");
				RecordStoreIO.loadIntArray(upgradeLevels, "upgrade");
				hitCount = RecordStoreIO.loadInt("hitnum");
				waterLevel = RecordStoreIO.loadInt("waterh");
				waterRest = 1000 - waterLevel;
				updateStatusImage();
				spawnTimer = RecordStoreIO.loadInt("spawnt");
				// Play recomputes craterRadius each frame as 20 plus the level, so this value
				// lasts only until then.
				craterRadius += upgradeLevels[1];
				upgradeBase = 1 + upgradeLevels[0];
				// A rate measured earlier keeps throttled timing at that rate; otherwise catch-up
				// runs at 40000 unthrottled.
				if (hasSave) {
					setFrameRate(savedFrameRate);
					host.setThrottle(true);
				} else {
					setFrameRate(40000L);
					host.setThrottle(false);
				}
				zoom = -8;
				zoomIndex = 4;
				view.setPosition(-9999, -9999);
				setMode(4, false, null, null);
			} catch (Exception e) {
				startTime = System.currentTimeMillis();
				launchTime = startTime;
				elapsedMs = 0L;
				playTime = 0L;
				for (int x = 200; x < 1600; x += 200) {
					spawnHit(2, 13, x, -8 * screenHeight, hitDamage[2]);
				}
				craterRadius = 20;
				upgradeBase = 1;
				int pi = (314159 << 10) / 100000;
				addSimRow(0, 0, 500, 60000, pi, 3 << 10, 13);
				setMode(3, false, null, null);
			}
		}
		forceRefresh = false;
		// Widest menu label plus spacing, used to place the level column in the upgrade menu.
		titleWidth = Math.max(
			Math.max(Math.max(Math.max(textWidth(15), textWidth(16)), textWidth(49)), textWidth(13)),
			textWidth(29)) + bonusWidth;
		maxLabelWidth = Math.max(halfWidth, lineHeight + titleWidth);
		statusWidth = textWidth(14) + measureFixed(100L, 3, 3, false, false, false) + textWidth(4) + (bonusWidth << 2);
		// How many medium icons fit on the screen, for the end screen's tiling.
		tileCountX = screenWidth / icons[2].getWidth();
		tileCountY = screenHeight / icons[2].getHeight();
		tileCount = tileCountX * tileCountY;
	}
	
	/**
	 * Appends a live target at (x,y) with an initial fill of damage units; the call is ignored
	 * once 32 exist. Every caller passes y = -8*screenHeight, above the world, and settleHits
	 * lowers the target onto the ground.
	 */
	private void spawnHit(int type, int size, int x, int y, int damage) {
		if (hitCount < 32) {
			hitType[hitCount] = 2;
			hitSize[hitCount] = 13;
			hitX[hitCount] = x;
			hitY[hitCount] = y;
			hitHealth[hitCount] = damage;
			// Fill in 20-bit fixed.
			hitHeal[hitCount] = (long)hitHealth[hitCount] << 20;
			hitDone[hitCount] = false;
			hitStep[hitCount] = 0;
			hitLabelY[hitCount] = 1000;
			// Display timer in ms, counted down by updateHits.
			hitTimer[hitCount] = 3600000L;
			hitDelay[hitCount] = -1;
			++hitCount;
		}
	}
	
	/**
	 * Restores one saved surface height per unit column into values and sets that one unit as
	 * ground. A height of 1000, which findSurface returns for an empty column, becomes 999. The
	 * loading chain then copies values into columnLevel, and expandCells fills below.
	 */
	private void loadRow(short[] values) {
		RecordStoreIO.loadShortArray(values, "dirtheig");
		for (int index = 0; index < values.length; ++index) {
			if (values[index] >= 1000) {
				values[index] = 999;
			}
			setCell(index, values[index], true);
		}
		dirty = true;
	}
	
	/**
	 * If the cannon's column changed and its cell is no longer ground, spawnY moves to the new
	 * surface.
	 */
	private void keepCursorValid() {
		if (columnDirty[spawnX] != 0) {
			if (!isGround(spawnX, spawnY, true)) {
				spawnY = findSurface(spawnX, 0);
				spawnY = Math.min(spawnY, findSurface(spawnX, 0) - 1);
			}
		}
	}
	
	/**
	 * Lets each unfilled target fall by 30*timeScale units per frame toward the first ground at or
	 * below it, never past it. After the ground under a target is carved, it falls to the next
	 * ground further down.
	 */
	private void settleHits() {
		for (int index = 0; index < hitCount; ++index) {
			int surface = findSurface(hitX[index], hitY[index]);
			if (!hitDone[index] && hitY[index] != surface) {
				hitY[index] += 30 * timeScale;
				hitY[index] = Math.min(hitY[index], surface);
			}
		}
	}
	
	/**
	 * Only live targets (hitDelay -1) count. A point hits inside x±4, from 26 above the base down
	 * to the base. With radius > 0, a circle of radius+13 around the target's middle, 13 above the
	 * base, also counts. A hit starts a 3000 ms score display, scores with shotsSinceHit, fills
	 * a splash of 39 plus 3 per level of upgrade 1, and resets the shot counter.
	 */
	private boolean checkHitAt(int x, int y, int radius, boolean strike) {
		int radiusSq = (radius + 13) * (radius + 13);
		// Negative, so addSplash adds ground: 39 units at level 0 and 45 at level 2.
		int splashSize = -(39 + upgradeLevels[1] * 3);
		int hitSum = 0;
		for (int index = hitCount - 1; index >= 0; --index) {
			if (hitDelay[index] == -1) {
				int hitFlag = 0;
				int hx = hitX[index];
				int hy = hitY[index];
				switch (hitType[index]) {
					case 2:
						if (x >= hx - 4 && x <= hx + 4 && y >= hy - 26 && y <= hy) {
							hitFlag = 1;
							hitLanded = false;
							hitCost[index] = computeScore(shotsSinceHit);
							hitDelay[index] = 3000;
							addSplash(hx, hy, splashSize);
							shotsSinceHit = 0;
							break;
						}
						if (radius != 0 && radiusSq >= Geometry.distanceSq(hx, x, hy - 13, y)) {
							hitFlag = 1;
							hitDelay[index] = 3000;
							hitLanded = false;
							addSplash(hx, hy, splashSize);
							hitCost[index] = computeScore(shotsSinceHit);
							shotsSinceHit = 0;
						}
						break;
					default:
						break;
				}
				if (hitFlag != 0) {
					hitSum++;
				}
			}
		}
		if (hitSum > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes a target by copying the last target over it. Order is not kept, so callers loop from
	 * the end.
	 */
	private void removeHit(int index) {
		hitHealth[index] = hitHealth[hitCount - 1];
		hitHeal[index] = hitHeal[hitCount - 1];
		hitSize[index] = hitSize[hitCount - 1];
		hitType[index] = hitType[hitCount - 1];
		hitX[index] = hitX[hitCount - 1];
		hitY[index] = hitY[hitCount - 1];
		hitDone[index] = hitDone[hitCount - 1];
		hitStep[index] = hitStep[hitCount - 1];
		hitLabelY[index] = hitLabelY[hitCount - 1];
		hitTimer[index] = hitTimer[hitCount - 1];
		hitDelay[index] = hitDelay[hitCount - 1];
		hitCost[index] = hitCost[hitCount - 1];
		--hitCount;
	}
	
	/**
	 * Redraws the water readout only when waterRest changes. waterPercent is waterRest out of 334
	 * in 20-bit fixed: 334 gives 100.000 and 167 gives 50.000. Below 25 the text switches colour.
	 */
	private void updateStatusImage() {
		if (statusImage == null) {
			// Sized once from the widest value, 999 in 20-bit fixed, plus both labels.
			statusImage = Image.createImage(textWidth(14) + measureFixed(999L << 20, 3, 3, false, false, true) + textWidth(4), lineHeight);
			statusGraphics = statusImage.getGraphics();
			statusGraphics.setFont(font);
		}
		waterRest = 1000 - waterLevel;
		if (lastStatusValue != waterRest) {
			lastStatusValue = waterRest;
			waterPercent = ((long)waterRest << 20) / 334L * 100L;
			statusGraphics.setColor(16777215);
			statusGraphics.fillRect(0, 0, statusImage.getWidth(), lineHeight);
			if (waterPercent >> 20 < 25L) {
				statusGraphics.setColor(16711680);
			} else {
				statusGraphics.setColor(0);
			}
			int labelEnd = drawString(statusGraphics, 14, 0, 0, 20);
			// percentage drawn as whole.fraction from 20-bit fixed point
			long whole = Math.abs(waterPercent) >> 20;
			long scale = 1L;
			for (int index = 0; index < 3; ++index) {
				scale *= 10L;
			}
			// Thousandths of the fraction: 1000 times the low 20 bits, shifted down 20 with
			// rounding, clamped at 1000.
			long fracDigits = Math.min(scale, roundFromFixedLong(scale * (Math.abs(waterPercent) % 1048576L) >> 10));
			int afterWhole = labelEnd + drawNumber(statusGraphics, labelEnd, 0, whole, 3, false, false, false);
			int afterPoint = afterWhole + drawString(statusGraphics, 1, afterWhole, 0, 20);
			afterPoint++;
			int afterFrac = afterPoint + drawNumber(statusGraphics, afterPoint, 0, fracDigits, 3, false, true, true);
			drawString(statusGraphics, 4, afterFrac, 0, 20);
		}
	}
	
	/**
	 * Alternates every 3000 ms between the score and the play time. The image is redrawn only when
	 * the score, the whole second of playTime or forceRefresh changes, so a toggle appears with
	 * the next redraw.
	 */
	private void updateSideBar() {
		if (sideImage == null) {
			sideImage = Image.createImage(screenWidth, lineHeight);
			sideGraphics = sideImage.getGraphics();
			sideGraphics.setFont(font);
		}
		blinkTimer -= frameStepMs;
		if (blinkTimer < 0L) {
			blinkOn = !blinkOn;
			blinkTimer = 3000L;
		}
		if (score != lastScore || lastSecond != playTime / 1000L || forceRefresh) {
			lastSecond = playTime / 1000L;
			lastScore = score;
			sideGraphics.setColor(16777215);
			sideGraphics.fillRect(0, 0, screenWidth, lineHeight);
			sideGraphics.setColor(0);
			if (blinkOn) {
				int x = 3 + drawString(sideGraphics, 28, 3, 0, 20);
				drawNumber(sideGraphics, x, 0, score, 6, false, false, false);
				return;
			}
			int x = 3 + drawString(sideGraphics, 25, 3, 0, 20);
			drawTime(sideGraphics, playTime, x, 0);
		}
	}
	
	private void updateHits() {
		int oldWater = waterLevel;
		if (pauseTimer <= 0L) {
			spawnTimer = (int)(spawnTimer - frameStepMs * timeScale);
			if (hitCount > 32) {
				for (int index = 32; index >= hitCount; --index) {
					hitHeal[index] = fullWater;
				}
			}
			for (int index = hitCount - 1; index >= 0; --index) {
				if (hitDelay[index] > -1) {
					hitDelay[index] = (short)(hitDelay[index] - frameStepMs);
					if (hitDelay[index] <= 0) {
						removeHit(index);
					}
				} else {
					if (!hitDone[index]) {
						if (hitY[index] > waterLevel) {
							hitHeal[index] += waterStepBig * timeScale;
							hitTimer[index] -= frameStepMs * timeScale * 10L;
						} else {
							hitHeal[index] += waterStep * timeScale;
							hitTimer[index] -= frameStepMs * timeScale;
						}
						if (hitLabelY[index] <= hitY[index]) {
							hitLabelY[index] = 1000;
						} else {
							hitLabelY[index] -= 8;
						}
						hitHealth[index] = (int)(hitHeal[index] >> 20);
						if (hitHeal[index] >= fullWater) {
							hitLanded = true;
							if (!hitDone[index]) {
								waterLevel += 8;
								hitDone[index] = true;
							}
						} else {
							hitDone[index] = false;
						}
					}
					if (hitDone[index]) {
						if (hitY[index] < -8 * screenHeight) {
							removeHit(index);
							if (hitCount < 8) {
								spawnHit(2, 13, randomBelow(1599 - spawnX) + spawnX + 1, -8 * screenHeight, 0);
							}
						} else {
							hitY[index] = hitY[index] - Math.max(30, ((1 << 10) * hitStep[index]) >> 10);
							++hitStep[index];
						}
					}
				}
			}
		}
		int waterDelta;
		// Moving the water line changes the background of every block row it crosses. Going from
		// 666 to 674 covers rows 83 and 84, all 200 columns, which are listed and redrawn here.
		if ((waterDelta = waterLevel - oldWater) != 0) {
			for (int row = oldWater / 8; row <= waterLevel / 8; ++row) {
				if (row < 125) {
					for (int col = 0; col < 200; ++col) {
						int flat = row * 200 + col;
						short rowShort = (short)col;
						if (touchedFlags[flat] == 0) {
							touchedFlags[flat] = 1;
							touchedCells[touchedCount] = flat;
							++touchedCount;
							if (rowUsed[rowShort] == 0) {
								rowUsed[rowShort] = 1;
								rowList[rowCount] = rowShort;
								++rowCount;
							}
						}
						short colShort = (short)(col << 3);
						for (int k = 0; k < 8; ++k) {
							if (columnDirty[colShort] == 0) {
								columnDirty[colShort] = 1;
								columnList[columnCount] = colShort;
								++columnCount;
							}
							++colShort;
						}
					}
				}
			}
			drawTouched(zoom);
			clearTouched();
		}
	}
	
	/**
	 * Centres the camera on a point halfHeight-16 units above the cannon, so at zoom 1 the cannon
	 * sits low on the screen with room for the aim guide above.
	 */
	private void focusOnSpawn() {
		cameraTargetX = scaleByZoom(zoom, spawnX) << 10;
		cameraTargetY = scaleByZoom(zoom, spawnY - halfHeight + 16) << 10;
	}
	
	/**
	 * One frame of play. The order matters: splashes carve first, settleGround settles the columns
	 * they touched, targets update, and drawTouched with clearTouched closes the frame so
	 * columnDirty is clear for the next settleGround.
	 */
	private void updatePlaying() {
		// Throttled timing resumes unless fire is held; holding fire while shots fly turns
		// throttling off further down.
		if (hasSave && !fireHeld) {
			host.setThrottle(true);
		}
		// First frame after entering this mode: forces a view redraw and fakes a ZOOM press, which
		// jumps to zoom -8 because keyLeft is still false.
		if (previousMode != mode && !shownWater) {
			view.setPosition(-999999, -999999);
			shownWater = true;
			keyDown[17] = true;
		}
		// A bought pause that has run out clears upgrade 3 and forces a redraw.
		if ((pauseTimer = Math.max(pauseTimer - frameStepMs, 0L)) <= 0L && upgradeLevels[3] > 0) {
			view.setPosition(-99999, -99999);
			upgradeLevels[3] = 0;
		}
		if (pauseTimer <= 0L) {
			try {
				playTime += frameStepMs;
				upgradeBase = upgradeLevels[0];
				craterRadius = 20 + upgradeLevels[1];
				// Every 300000 ms of game time a spawn is requested, provided there is room and
				// slot 0 holds a live target.
				if (spawnTimer < 0) {
					spawnTimer = 300000;
					if (hitCount < 32 && hitDelay[0] == -1) {
						spawnPending = true;
					}
				}
				lastOpMode = zoom;
				applySplashes();
				settleGround();
				updateHits();
				keepCursorValid();
				settleHits();
				if (pauseTimer <= 0L) {
					if (cameraFollow) {
						setCommands(commands[17], commands[1]);
					} else {
						setCommands(commands[16], commands[1]);
					}
					// LOOK with no shots in flight enters free-look at zoom -2, centred on the
					// last impact or else the cannon. ZOOM keeps the world point at the screen
					// centre and steps the zoom: 2 to 1, 1 to -2, -2 to -4, -4 to -8 and -8 back
					// to -2.
					label1 : {
						int targetColumn;
						int targetRow;
						if (keyDown[16] && activeCount == 0) {
							cameraFollow = true;
							zoom = -2;
							zoomIndex = 2;
							view.setPosition(-99999, -99999);
							setCommands(commands[17], commands[1]);
							int cx;
							int cy;
							if (cursorX != -1000) {
								cx = cursorX;
								cy = cursorY;
							} else {
								cx = spawnX;
								cy = spawnY;
							}
							targetColumn = scaleByZoom(zoom, cx);
							targetRow = scaleByZoom(zoom, cy);
						} else {
							if (!keyDown[17]) {
								break label1;
							}
							int col = divideByZoom(zoom, (cameraX >> 10) + halfWidth);
							int row = divideByZoom(zoom, (cameraY >> 10) + halfHeight);
							if (keyLeft && zoom != -4) {
								if (zoom == 2) {
									zoomIndex = 1;
									zoom = 1;
								} else if (zoom != 1 && zoom == -2) {
									zoomIndex = 3;
									zoom = -4;
								} else {
									zoomIndex = 2;
									zoom = -2;
								}
							} else {
								zoomIndex = 4;
								zoom = -8;
							}
							view.setPosition(99999, 99999);
							targetColumn = scaleByZoom(zoom, col);
							if ((targetRow = scaleByZoom(zoom, row)) < 0) {
								targetRow = 0;
							}
						}
						cameraX = (targetColumn - halfWidth) << 10;
						cameraY = (targetRow - halfHeight) << 10;
						cameraTargetX = cameraX + (halfWidth << 10);
						cameraTargetY = cameraY + (halfHeight << 10);
					}
					// Arrows pan in free-look and aim otherwise. Aiming snaps back to zoom 1
					// centred on the cannon. While shots fly in aiming mode, the aim speeds are
					// held at 0.
					if (!cameraFollow && activeCount != 0) {
						angleSpeed = 0;
						powerSpeed = 0;
					} else {
						if (!downHeld && !upHeld && !leftHeld && !rightHeld) {
							shakeOffset = 0;
						} else {
							shakeOffset += waveStep;
						}
						if (upHeld) {
							if (cameraFollow) {
								cameraTargetY -= shakeOffset;
							} else {
								// Reversing direction discards the speed built up the other way.
								if (powerSpeed <= 0) {
									powerSpeed = 0;
								}
								powerSpeed += powerAcceleration;
								zoom = 1;
								zoomIndex = 1;
								focusOnSpawn();
							}
						} else if (downHeld) {
							if (cameraFollow) {
								cameraTargetY += shakeOffset;
							} else {
								if (powerSpeed >= 0) {
									powerSpeed = 0;
								}
								powerSpeed -= powerAcceleration;
								zoom = 1;
								zoomIndex = 1;
								focusOnSpawn();
							}
						} else {
							powerSpeed = 0;
						}
						if (leftHeld) {
							if (cameraFollow) {
								cameraTargetX -= shakeOffset;
							} else {
								if (angleSpeed <= 0) {
									angleSpeed = 0;
								}
								angleSpeed += angleAcceleration;
								zoom = 1;
								zoomIndex = 1;
								focusOnSpawn();
							}
						} else if (rightHeld) {
							if (cameraFollow) {
								cameraTargetX += shakeOffset;
							} else {
								if (angleSpeed >= 0) {
									angleSpeed = 0;
								}
								angleSpeed -= angleAcceleration;
								aimAngle -= 1000;
								zoom = 1;
								zoomIndex = 1;
								focusOnSpawn();
							}
						} else {
							angleSpeed = 0;
						}
					}
					// angleSpeed grows by angleAcceleration every frame the key is held, so turning
					// accelerates. angleAcceleration is (9000 << 10)/fps², so after t seconds aimAngle has
					// moved about 4500*t² thousandths of a degree at any rate: 4.5 degrees after
					// one second. powerAcceleration does the same for power, about 25*t².
					aimAngleFixed += angleSpeed;
					aimPowerFixed += powerSpeed;
					aimAngleFixed = Math.max(aimAngleFixed, 0);
					aimPowerFixed = Math.max(aimPowerFixed, 0);
					aimAngleFixed = Math.min(180000 << 10, aimAngleFixed);
					aimPowerFixed = Math.min(1000 << 10, aimPowerFixed);
					aimAngle = roundFromFixed(aimAngleFixed);
					aimPower = roundFromFixed(aimPowerFixed);
					aimPower = Math.max(0, aimPower);
					aimPower = Math.min(1000, aimPower);
					aimAngle = Math.max(0, aimAngle);
					aimAngle = Math.min(180000, aimAngle);
				}
				// With nothing left on the field, the round ends in mode 6, with 2000 added unless
				// the last event was a target filling.
				if (splashCount == 0 && activeCount == 0 && touchedCount == 0 && pendingCount == 0 && hitCount <= 0) {
					if (!hitLanded) {
						score += 2000L;
					}
					hasTitle = !hitLanded;
					setMode(6, false, null, null);
					return;
				}
				// A requested spawn drops a target at a random column from spawnX+1 to 1599 and
				// jumps free-look there at zoom -8.
				if (spawnPending) {
					zoom = 1;
					zoomIndex = 1;
					int spawnColumn = randomBelow(1599 - spawnX) + spawnX + 1;
					int surfaceY = findSurface(spawnColumn, 0);
					zoom = -8;
					zoomIndex = 4;
					cameraTargetX = spawnColumn << 10;
					cameraTargetY = surfaceY << 10;
					cameraX = cameraTargetX - (halfWidth << 10);
					cameraY = cameraTargetY - (halfHeight << 10);
					spawnHit(2, 13, spawnColumn, -8 * screenHeight, 0);
					view.setPosition(-9999, -9999);
					shotsSinceHit = 0;
					spawnPending = false;
					cameraFollow = true;
				} else if (cameraFollow && firePressedOnce && activeCount == 0 && pauseTimer <= 0L) {
					cameraFollow = false;
					setCommands(commands[16], commands[1]);
					view.setPosition(-99999, spawnY);
					zoom = 1;
					zoomIndex = 1;
					focusOnSpawn();
				} else if (!cameraFollow && firePressedOnce && activeCount == 0 && splashCount == 0 && pauseTimer <= 0L) {
					// Shots leave only at zoom 1; at any other zoom the first press just returns
					// there. Upgrade 0 adds shots, each 10 power weaker, so level 2 fires at p,
					// p-10 and p-20. Shots past the 30th are dropped by addSimRow.
					if (zoom == 1) {
						int pi = (314159 << 10) / 100000;
						int shotRadius = 3 << 10;
						for (int index = 0; index <= upgradeLevels[0]; ++index) {
							addSimRow(
								aimX(spawnX, aimAngle / 1000), aimY(spawnY, aimAngle / 1000),
								aimPower - index * 10, aimAngle, pi, shotRadius, craterRadius);
						}
						++shotsSinceHit;
						if (activeCount == 1) {
							sideDrift = 0;
							zoom = 1;
							zoomIndex = 1;
						} else {
							zoom = -2;
							zoomIndex = 2;
						}
						if (activeCount > 0) {
							view.setPosition(-99999, -99999);
							cameraX = (scaleByZoom(zoom, spawnX) - halfWidth) << 10;
							cameraY = (scaleByZoom(zoom, spawnY) - halfHeight) << 10;
							cameraTargetX = cameraX + (halfWidth << 10);
							cameraTargetY = cameraY + (halfHeight << 10);
						}
					} else {
						zoom = 1;
						zoomIndex = 1;
						view.setPosition(-99999, spawnY);
						focusOnSpawn();
					}
				} else if (activeCount > 0) {
					cameraFollow = false;
					if (fireHeld) {
						host.setThrottle(false);
					}
				}
				if (lastOpMode != zoom) {
					view.setPosition(-9999, -9999);
				}
				int best = 0;
				long bestValue = 0L;
				long bestIndex = -1L;
				hasSim = false;
				// Each unstopped row is stepped up to the number of steps its age allows, so
				// flight time per second does not depend on the frame rate.
				for (int index = activeCount - 1; index >= 0; --index) {
					if (simRows[index][8] == 0L) {
						hasSim = true;
						if (simRows[index][0] > bestValue) {
							best = 1;
							bestValue = simRows[index][0];
							bestIndex = index;
						}
						// steps = frames*ditherScale*682 >> 20. At 40 fps ditherScale is 4096,
						// about 2.66 steps per frame; at 10 fps it is 16384, about 10.66; both
						// come to about 106.6 steps a second. Only steps not yet taken (row[0])
						// run now.
						long stepsFixed = ((int)simRows[index][9] * ditherScale * 682L) >> 10;
						int steps = (int)(stepsFixed >> 10);
						long[] row = simRows[index];
						long posX = row[1];
						long posY = row[2];
						long vx = row[3];
						long vy = row[4];
						long cellX = row[5];
						long cellY = row[6];
						int stepCount = 0;
						boolean stopped = false;
						if (row[8] != 1L) {
							int grounded = 0;
							int pendingSteps = (int)(steps - row[0]);
							long inverseMass = row[19];
							long groundDrag = row[18];
							try {
								for (int step = 0; !stopped && step < pendingSteps; ++step) {
									stepCount++;
									cellX = (int)(posX >> 20);
									cellY = (int)(posY >> 20);
									// A target hit stops the shot, and its splash goes at the unit
									// it had reached.
									if (stopped = checkHitAt((int)cellX, (int)cellY, 0, true)) {
										posX = 1599L << 20;
										vx = 0L;
										vy = 0L;
									} else if (cellX >= 1600L) {
										switch (boundaryMode) {
											case 0:
												stopped = true;
												posX = 1599L << 20;
												vx = 0L;
												vy = 0L;
												cellX = 1599L;
												cellY = (int)(posY >> 20);
												break;
											case 1:
												posX = 0L;
												cellX = 0;
												cellY = (int)(posY >> 20);
												break;
											case 2:
												posX = 1599L << 20;
												vx = -Math.abs(vx);
												cellX = (int)(posX >> 20);
												cellY = (int)(posY >> 20);
												break;
											default:
												break;
										}
									} else if (cellX < 0L) {
										switch (boundaryMode) {
											case 0:
												stopped = true;
												vx = 0L;
												vy = 0L;
												cellX = (int)(posX >> 20);
												cellY = (int)(posY >> 20);
												break;
											case 1:
												posX = 1599L << 20;
												cellX = (int)(posX >> 20);
												cellY = (int)(posY >> 20);
												break;
											case 2:
												posX = 0L;
												vx = Math.abs(vx);
												cellX = 0;
												cellY = (int)(posY >> 20);
												break;
											default:
												break;
										}
									}
									if (!stopped) {
										// drag index: 17 inside terrain, 15 above water, 16 in water
										int medium = isGround((int)cellX, (int)cellY, true) ? 17 : cellY < waterLevel ? 15 : 16;
										long drag = row[medium];
										long base = 0L;
										long reverse;
										if (medium == 17) {
											reverse = -vx;
											base = groundDrag;
										} else {
											reverse = -vx;
										}
										// Drag per axis: the velocity becomes a speed per 160
										// steps, is squared and multiplied by the medium's drag,
										// the area resistance is added inside ground, and the
										// result is multiplied by the inverse mass. The change is
										// capped at the current velocity, so drag can slow an axis
										// to 0 but never reverse it.
										long speedX = (reverse * 160L) >> 20;
										long limitX = (((base + ((speedX * speedX * drag) >> 10)) * inverseMass) >> 20) >> 10;
										long changeX;
										if (speedX < 0L) {
											changeX = -Math.min(-reverse, limitX);
										} else {
											changeX = Math.min(reverse, limitX);
										}
										vx += changeX;
										long speedY = (vy * 160L) >> 20;
										long limitY = (((base + ((speedY * speedY * drag) >> 10)) * inverseMass) >> 20) >> 10;
										long changeY;
										if (vy < 0L) {
											changeY = Math.min(-vy, limitY);
										} else {
											changeY = -Math.min(vy, limitY);
										}
										// Gravity adds 4096 each step, 1/256 of a unit per step in
										// 20-bit fixed.
										vy = vy + changeY + 4096L;
										long speed = Math.abs(vx) + Math.abs(vy);
										grounded = 0;
										// Below the world bottom the shot stops. In ground or
										// water it stops once |vx|+|vy| falls under 26214, about
										// 0.025 units per step.
										if (cellY >= 1000L) {
											vx = 0L;
											vy = 0L;
											stopped = true;
											grounded = 1;
										} else if (cellY >= 0L && (medium == 17 || medium == 16)) {
											grounded = 1;
											if (speed < 26214L) {
												vx = 0L;
												vy = 0L;
												stopped = true;
											}
										}
										posX += vx;
										posY += vy;
									}
								}
							} catch (Exception p) {}
							row[0] += stepCount;
							row[1] = posX;
							row[2] = posY;
							row[3] = vx;
							row[4] = vy;
							row[5] = cellX;
							row[6] = cellY;
							if (grounded != 0) {
								row[7] = 1L;
							} else {
								row[7] = 0L;
							}
							// A stopped shot queues a splash of its row's radius at its last unit,
							// with x clamped to 0..1599 and y to at most 999.
							if (stopped) {
								row[8] = 1L;
								long clampX = Math.min(1599L, cellX);
								long clampY = Math.min(999L, cellY);
								addSplash((int)Math.max(0L, clampX), (int)clampY, (int)row[14]);
							} else {
								row[8] = 0L;
								// Counts frames of flight, which sets the next frame's step
								// budget.
								++row[9];
							}
						}
					} else {
						// A shot that stopped in an earlier frame becomes the impact marker, and
						// its row is swapped past the live range, which the backward loop keeps
						// safe. When the last one goes, free-look returns.
						cursorX = (int)simRows[index][5];
						cursorY = (int)simRows[index][6];
						long[] swap = simRows[index];
						simRows[index] = simRows[activeCount - 1];
						simRows[activeCount - 1] = swap;
						--activeCount;
						if (activeCount == 0) {
							cameraFollow = true;
						}
					}
				}
				// The camera follows the shot that has taken the most steps.
				if (!cameraFollow && best != 0) {
					int idx = (int)bestIndex;
					int tx = (int)simRows[idx][5];
					int ty = (int)simRows[idx][6];
					cameraTargetX = scaleByZoom(zoom, tx) << 10;
					cameraTargetY = scaleByZoom(zoom, ty) << 10;
					lastTargetX = tx;
					lastTargetY = ty;
				}
				// Eases the camera centre toward its target by diff/(frameSeconds/3) per frame, at
				// least one fixed unit: a thirteenth of the gap at 40 fps and a third at 10 fps.
				// frameSeconds is at least 10, so the divisor is at least 3.
				if (cameraX + (halfWidth << 10) != cameraTargetX
					|| cameraY + (halfHeight << 10) != cameraTargetY) {
					int centerX = cameraX + (halfWidth << 10);
					int centerY = cameraY + (halfHeight << 10);
					int dxDiff = centerX - cameraTargetX;
					int dyDiff = centerY - cameraTargetY;
					int stepX;
					if (dxDiff > 0) {
						stepX = Math.max(1, dxDiff / (frameSeconds / 3));
					} else if (dxDiff < 0) {
						stepX = Math.min(-1, dxDiff / (frameSeconds / 3));
					} else {
						stepX = 0;
					}
					int stepY;
					if (dyDiff > 0) {
						stepY = Math.max(1, dyDiff / (frameSeconds / 3));
					} else if (dyDiff < 0) {
						stepY = Math.min(-1, dyDiff / (frameSeconds / 3));
					} else {
						stepY = 0;
					}
					cameraX -= stepX;
					cameraY -= stepY;
					// Auto zoom while shots fly. If the last paint drew full or below-world
					// blocks, sideDrift climbs when zoomed out. If it drew none and the view
					// centre is above 1000-screenHeight, it falls at zoom 1 or 2. Falling zooms
					// out (1 to -2, 2 to 1); climbing with at most 3 shots returns to zoom 1.
					if (hasSim) {
						if (drawnCount > 0) {
							if (sideDrift < 0) {
								sideDrift = 0;
							}
							if (zoom < 1) {
								sideDrift += 2;
							} else {
								sideDrift = 0;
							}
						} else {
							if ((cameraY >> 10) + halfHeight < 1000 - screenHeight) {
								if (sideDrift > 0) {
									sideDrift = 0;
								}
								if (zoom > -2) {
									sideDrift -= 2;
								} else {
									sideDrift = 0;
								}
							}
						}
						if (sideDrift > frameSeconds << 1 || sideDrift < -frameSeconds << 1) {
							int newZoom = zoom;
							if (sideDrift < 0) {
								if (newZoom > -2) {
									if (newZoom == 1) {
										zoomIndex = 2;
										newZoom = -2;
									} else {
										zoomIndex = 1;
										newZoom = 1;
									}
								}
							} else if (activeCount <= 3 && newZoom < 1) {
								zoomIndex = 1;
								newZoom = 1;
							}
							sideDrift = 0;
							// On a zoom change, the world point at the screen centre and the
							// target point are kept and rescaled for the new zoom.
							if (zoom != newZoom) {
								int worldX = divideByZoom(zoom, (cameraX + (halfWidth << 10)) >> 10);
								int worldY = divideByZoom(zoom, (cameraY + (halfHeight << 10)) >> 10);
								lastTargetX = divideByZoom(zoom, cameraTargetX) >> 10;
								lastTargetY = divideByZoom(zoom, cameraTargetY) >> 10;
								zoom = newZoom;
								view.setPosition(-9999, -9999);
								int screenY = scaleByZoom(zoom, worldY);
								int screenX = scaleByZoom(zoom, worldX);
								cameraX = (screenX - halfWidth) << 10;
								cameraY = (screenY - halfHeight) << 10;
								cameraTargetX = scaleByZoom(zoom, lastTargetX) << 10;
								cameraTargetY = scaleByZoom(zoom, lastTargetY) << 10;
							}
						}
					}
				}
				// Repaints and clears this frame's changes.
				drawTouched(zoom);
				clearTouched();
				// Menu opens the upgrade screen only when no shots are in flight.
				if (keyDown[1] && activeCount == 0) {
					setMode(1, false, null, null);
				}
				if (forceRefresh) {
					setMode(5, false, null, null);
				}
				// Keeps the camera within 10 px of the left, right and bottom edges of the scaled
				// world.
				if (cameraX < -10 << 10) {
					cameraX = -10 << 10;
				}
				if (cameraX + (screenWidth << 10) > (scaleByZoom(zoom, 1600) + 10) << 10) {
					cameraX = (scaleByZoom(zoom, 1600) - screenWidth + 10) << 10;
				}
				if (cameraY + (screenHeight << 10) > (scaleByZoom(zoom, 1000) + 10) << 10) {
					cameraY = (scaleByZoom(zoom, 1000) - screenHeight + 10) << 10;
				}
				view.setPosition(cameraX >> 10, cameraY >> 10);
				drawnCount = 0;
				view.refresh();
			} catch (Exception p) {}
		} else {
			playTime += frameStepMs;
			setCommands(commands[5], commands[4]);
			if (keyDown[5]) {
				playTime += pauseTimer;
				pauseTimer = 0L;
				for (int index = 0; index < 4; ++index) {
					spawnHit(2, 13, randomBelow(1472) + 127, -8 * screenHeight, hitDamage[2]);
				}
			} else if (keyDown[4]) {
				showFooter = false;
				ready = false;
				wantsExit = true;
				submitScore = false;
				setMode(11, false, null, null);
			}
		}
		// The water line reaching 1000 ends the game; the next load then builds a new world.
		if (waterLevel >= 1000) {
			forceRefresh = true;
			stageTimerValue = 4500;
			setMode(5, false, null, null);
		}
		updateSideBar();
		updateStatusImage();
		keyLeft = true;
	}
	
	/**
	 * Replays elapsed real time after a restore. Each frame advances frameStepMs*timeScale ms of
	 * game time through the same splash, ground and target updates as play, with timeScale growing
	 * by 30 per frame up to 200000. After 100 frames that is 3001*25 ms, about 75 s per frame at
	 * 40 fps. When elapsedMs is used up, the session is saved and play resumes.
	 */
	private void updateDrain() {
		if (pauseTimer > 0L) {
			setCommands(commands[5], commands[4]);
		} else {
			setCommands(commands[commandMap[4][0]], commands[commandMap[4][1]]);
		}
		int step;
		// Halves timeScale until one frame's step fits the time left. With 3001 and 25 ms the step
		// is 75025; with 40000 ms left it drops to 1500, a step of 37500.
		for (step = (int)(timeScale * frameStepMs); step > elapsedMs && timeScale > 1; step = (int)((timeScale /= 2) * frameStepMs)) {}
		pauseTimer = Math.max(pauseTimer - step, 0L);
		playTime += step;
		if (spawnTimer < 0) {
			spawnTimer = 300000;
			if (hitCount < 32 && pauseTimer == 0L) {
				spawnHit(2, 13, randomBelow(1599 - spawnX) + spawnX + 1, -8 * screenHeight, 0);
			}
		}
		// Pans toward a fixed overview point; the clamps below keep the view inside the scaled
		// world.
		cameraTargetX = 800 << 10;
		cameraTargetY = 0;
		if (cameraX + (halfWidth << 10) != cameraTargetX || cameraY + (halfHeight << 10) != cameraTargetY) {
			int hx = halfWidth;
			int hy = halfHeight;
			int dx = (cameraTargetX - cameraX) >> 10;
			int dy = (cameraTargetY - cameraY) >> 10;
			int ddx = dx - hx;
			int ddy = dy - hy;
			int clampX = Math.max(Math.min(ddx, hx), -hx);
			int clampY = Math.max(Math.min(ddy, hy), -hy);
			Math.min(clampX, hy);
			int stepX = Math.max(-hy, clampX);
			Math.min(clampY, hy);
			int stepY = Math.max(-hy, clampY);
			long frX = (Math.abs(clampX) << 10) / hx;
			cameraX = (int)(cameraX + frX * stepX);
			long frY = (Math.abs(clampY) << 10) / hy;
			long frame = roundFromFixedLong(frY * frY);
			cameraY = (int)(cameraY + frame * stepY);
		}
		if (cameraX < -10 << 10) {
			cameraX = -10 << 10;
		}
		if (cameraX + (screenWidth << 10) > (scaleByZoom(zoom, 1600) + 10) << 10) {
			cameraX = (scaleByZoom(zoom, 1600) - screenWidth + 10) << 10;
		}
		if (cameraY + (screenHeight << 10) > (scaleByZoom(zoom, 1000) + 10) << 10) {
			cameraY = ((scaleByZoom(zoom, 1000) - screenHeight) << 10) + 10;
		}
		view.setPosition(cameraX >> 10, cameraY >> 10);
		view.refresh();
		timeScale = Math.min(timeScale + 30, 200000);
		elapsedMs -= frameStepMs * timeScale;
		// SAVE or No saves and exits. Yes ends a pause early and takes its remaining length off
		// the time still to replay.
		if (!keyDown[19] && !keyDown[4]) {
			if (keyDown[5]) {
				playTime += pauseTimer;
				elapsedMs -= pauseTimer;
				pauseTimer = 0L;
				if (elapsedMs < 0L) {
					setMode(3, false, null, null);
				}
			}
		} else {
			ready = false;
			submitScore = false;
			showFooter = false;
			wantsExit = true;
			setMode(11, false, null, null);
		}
		lastOpMode = zoom;
		applySplashes();
		settleGround();
		updateHits();
		keepCursorValid();
		settleHits();
		if (pauseTimer <= 0L && upgradeLevels[3] > 0) {
			view.setPosition(-99999, -99999);
			upgradeLevels[3] = 0;
		}
		// Caught up: if no pause runs, up to four targets appear. The session is then saved and
		// play resumes, at the stored rate if one exists, otherwise at 10000 with a demo shot.
		if (elapsedMs <= 0L) {
			if (pauseTimer <= 0L) {
				for (int index = 0; index < 4 && hitCount < 32; ++index) {
					spawnHit(2, 13, randomBelow(1472) + 127, -8 * screenHeight, 0);
				}
			}
			timeScale = 1;
			saveState();
			setMode(3, false, null, null);
			if (!hasSave) {
				setFrameRate(10000L);
				host.setThrottle(false);
				int pi = (314159 << 10) / 100000;
				addSimRow(0, 0, 500, 60000, pi, 3 << 10, 13);
			} else {
				setFrameRate(savedFrameRate);
				host.setThrottle(true);
			}
		}
		if (waterLevel >= 1000) {
			forceRefresh = true;
			setMode(5, false, null, null);
		}
		updateSideBar();
		updateStatusImage();
	}
	
	/**
	 * Resets only the entries listed since the last call, so the cost follows the number of
	 * changes, not the array sizes. Must run after drawTouched, which reads touchedCells.
	 */
	private void clearTouched() {
		for (int index = 0; index < touchedCount; ++index) {
			int cell = touchedCells[index];
			touchedFlags[cell] = 0;
		}
		touchedCount = 0;
		for (int index = 0; index < rowCount; ++index) {
			rowUsed[rowList[index]] = 0;
		}
		rowCount = 0;
		for (int index = 0; index < columnCount; ++index) {
			columnDirty[columnList[index]] = 0;
		}
		columnCount = 0;
	}
	
	/**
	 * Copies segment index of stringTable into the shared charBuffer and sets charLength; the next
	 * call overwrites the returned array.
	 */
	private static char[] getString(int index) {
		stringTable.getChars(stringStarts[index], stringEnds[index], charBuffer, 0);
		charLength = stringEnds[index] - stringStarts[index];
		return charBuffer;
	}
	
	/**
	 * Draws '$'-separated words within width and returns the height used below y. Each word runs
	 * from after a '$' to the next '$' or endChar, starting at startChar, whose own character is
	 * skipped. A word that begins with '/' and equals string 7 forces a line break. Otherwise a
	 * word moves to a new line when it would pass width and is not first on its line. String 3
	 * follows a word when it fits, and only lines inside the clip are drawn.
	 */
	private int drawWrappedText(Graphics graphics, String text, int x, int y, int width, int startChar, int endChar) {
		int pos = 0;
		int lineX = x;
		int lineY = y;
		int startX = x;
		int clipTop;
		int clipBottom = (clipTop = graphics.getClipY()) + graphics.getClipHeight();
		// The first line advances by fontHeight+1, later lines by fontHeight+2.
		int lineStep = font.getHeight() + 1;
		int fontHeight = font.getHeight();
		int first = 1;
		if (startChar > 0) {
			pos = startChar;
		}
		int length = text.length();
		if (endChar > 0) {
			length = Math.min(length, endChar);
		}
		while (pos < length) {
			int begin = pos;
			if ((pos = text.indexOf('$', begin + 1)) == -1) {
				pos = length;
			}
			if (pos > length) {
				pos = length;
			}
			int segLen = pos - (begin + 1);
			text.getChars(begin + 1, pos, textBuffer, 0);
			int segWidth = font.charsWidth(textBuffer, 0, segLen);
			int isBreak = 0;
			if (textBuffer[0] == '/') {
				char[] breakChars = getString(7);
				int same;
				if (segLen == charLength) {
					int k = 0;
					while (true) {
						if (k >= segLen) {
							same = 1;
							break;
						}
						if (textBuffer[k] != breakChars[k]) {
							same = 0;
							break;
						}
						++k;
					}
				} else {
					same = 0;
				}
				if (same != 0) {
					isBreak = 1;
				}
			}
			if (isBreak != 0 || first == 0 && lineX + segWidth > width) {
				lineX = startX;
				lineY += lineStep;
				lineStep = fontHeight + 2;
				first = 1;
			}
			if (isBreak == 0) {
				if (lineY + lineStep > clipTop && lineY < clipBottom) {
					graphics.drawChars(textBuffer, 0, segLen, lineX, lineY, 20);
				}
				lineX += segWidth;
				first = 0;
				int suffixWidth = font.charsWidth(getString(3), 0, charLength);
				if (lineX + suffixWidth <= width) {
					if (lineY + lineStep > clipTop && lineY < clipBottom) {
						graphics.drawChars(getString(3), 0, charLength, lineX, lineY, 20);
					}
					lineX += suffixWidth;
				}
			}
		}
		return lineY + lineStep - y;
	}
	
	/**
	 * One tick: computes the pulsing colours, applies a queued mode change, runs the current
	 * mode's update and clears the input latches. An exception is caught and ends the tick before
	 * clearKeys, so that tick's latches carry over.
	 */
	public final void runFrame(int tick) {
		try {
			frameIndex = tick;
			// blinking ink colours derived from the frame counter
			if ((shade1 = frameIndex % sampleSpan) > sampleRadius) {
				shade1 = (sampleSpan - shade1) * sampleScale;
			} else {
				shade1 *= sampleScale;
			}
			if ((shade2 = (frameIndex + sampleRadius) % sampleSpan) > sampleRadius) {
				shade2 = (sampleSpan - shade2) * sampleScale;
			} else {
				shade2 *= sampleScale;
			}
			// The shade goes into red, green and the top byte, which setColor ignores; blue stays
			// 0.
			inkColor = (shade1 << 8) + (shade1 << 16) + (shade1 << 24);
			fillColorB = (shade2 << 8) + (shade2 << 16) + (shade2 << 24);
			if (modeChanged) {
				modeChanged = false;
				// A pendingMode of -1 returns to the previous mode.
				if (pendingMode == -1) {
					pendingMode = previousMode;
				}
				previousMode = mode;
				mode = pendingMode;
			}
			switch (mode) {
				// Loading runs one step per tick. Once it is done, the launch counter chooses
				// between the help pages on a first launch and a normal start.
				case 0: {
					launchTime = System.currentTimeMillis();
					Runtime runtime = Runtime.getRuntime();
					if (loaded) {
						clearTouched();
						int launches;
						// A count of 0, including an unreadable one, opens the help pages first.
						if ((launches = loadLaunchCount()) <= 0) {
							setMode(9, false, null, null);
						} else {
							try {
								savedFrameRate = RecordStoreIO.loadLong("fr");
								hasSave = true;
							} catch (Exception e) {
								hasSave = false;
							}
							iconX = icons[2].getWidth() / 2;
							iconY = screenHeight;
							setMode(2, false, null, null);
						}
						++launches;
						saveInt(launches, "ttp");
						host.resetTiming();
						host.setThrottle(false);
						if (!hasSave) {
							// Without a stored rate the game runs 100 ms frames until the first
							// splash measures the real rate.
							setFrameRate(10000L);
						} else {
							setFrameRate(savedFrameRate);
						}
					} else {
						// Each tick performs the first unfinished step of this chain and records
						// loadStep as progress.
						try {
							if (stringTable == null) {
								// Every column cache starts dirty, so lookups read bits until the
								// surfaces are known.
								for (int index = 0; index < dirtyRows.length; ++index) {
									dirtyRows[index] = true;
								}
								String resource = "/allstr.dat";
								try {
									InputStream resourceStream = Startup.instance.getClass().getResourceAsStream(resource);
									DataInputStream stream;
									int count;
									// The resource holds a segment count, one UTF string of
									// '^'-separated segments, a byte with the number of help
									// pages, and that many UTF strings. Parsing "^ab^c" gives
									// segments [1,3) and [4,5): the first character is not read,
									// and each later '^' ends one segment and starts the next.
									stringStarts = new int[count = (stream = new DataInputStream(resourceStream)).readInt()];
									stringEnds = new int[count];
									stringTable = stream.readUTF();
									stringStarts[0] = 1;
									int segIndex = 1;
									for (int pos = 1; pos < stringTable.length(); ++pos) {
										if (stringTable.charAt(pos) == '^') {
											stringStarts[segIndex] = pos + 1;
											stringEnds[segIndex - 1] = pos;
											++segIndex;
										}
									}
									stringEnds[segIndex - 1] = stringTable.length();
									stringList = new String[helpPageCount = stream.readByte()];
									for (int index = 0; index < helpPageCount; ++index) {
										stringList[index] = stream.readUTF();
									}
									stream.close();
								} catch (Exception e) {}
								for (int index = 0; index < rowOffsets.length; ++index) {
									rowOffsets[index] = index * 200;
								}
								loadStep = 5;
							} else if (digitImages == null) {
								loadDigits();
								loadStep = 10;
							} else if (!TrigTable.isReady()) {
								TrigTable.init();
								Geometry.init();
								loadStep = 13;
							} else if (!AssetLoader.isLoaded()) {
								AssetLoader.load();
								loadStep = 16;
							} else if (!titleLoaded) {
								score = 0L;
								try {
									score = RecordStoreIO.loadLong("r");
								} catch (Exception e) {}
								titleLoaded = true;
								loadStep = 18;
							} else if (icons == null) {
								buildIcons();
								loadStep = 22;
							} else if (cells == null) {
								allocateBuffers();
								loadStep = 25;
							} else if (!resetDone) {
								resetWorld();
								loadStep = 26;
							} else if (!dirty) {
								try {
									// A saved world is restored unless the flag asks for a new
									// one; a missing flag counts as true.
									forceRefresh = RecordStoreIO.loadBoolean("wa");
								} catch (Exception e) {
									forceRefresh = true;
								}
								if (!forceRefresh) {
									// columnDirty is borrowed as the buffer for the saved heights,
									// which are copied into columnLevel before it is cleared.
									loadRow(columnDirty);
									for (int index = 0; index < columnDirty.length; ++index) {
										dirtyRows[index] = false;
										columnLevel[index] = columnDirty[index];
										columnDirty[index] = 0;
									}
								} else {
									startTime = System.currentTimeMillis();
									launchTime = startTime;
									elapsedMs = 0L;
									playTime = 0L;
									score = 0L;
									generateTerrain(1600, 1024, 80 << 10);
								}
								runtime.gc();
								loadStep = 36;
							} else if (!stageDone) {
								expandCells();
								// Runs from 37 to 99 while expandCells works.
								loadStep = 37 + (stage << 6) / 100;
							} else {
								runtime.gc();
								loaded = true;
								loadStep = 100;
								// bonusWidth waits until the string table and font are ready.
								bonusWidth = textWidth(3);
							}
						} catch (Exception e) {
							String message = new StringBuffer("Error in preTitle").append(loadStep).append(": ").append(e.toString()).toString();
							messages.addElement(message);
						}
					}
					runtime.gc();
					break;
				}
				case 1: {
					if (upPressedOnce) {
						if (menuIndex == 0) {
							menuIndex = 2;
						} else {
							--menuIndex;
						}
					} else if (downPressedOnce) {
						menuIndex = ++menuIndex % 3;
					} else if (!leftPressedOnce && !rightPressedOnce) {
						if (firePressedOnce) {
							if (menuDelay <= score) {
								if (menuIndex == 1) {
									if (upgradeLevels[1] + 13 < 125) {
										++upgradeLevels[menuIndex];
										subtractScore(menuDelay);
									}
								} else if (menuIndex == 0) {
									if (upgradeLevels[0] + 1 < 30) {
										++upgradeLevels[menuIndex];
										subtractScore(menuDelay);
									}
								} else {
									++upgradeLevels[menuIndex];
									if (menuIndex == 2) {
										waterLevel -= 16;
										updateStatusImage();
									} else if (menuIndex == 3) {
										pauseTimer = 43200000L;
										upgradeLevels[menuIndex] = 1;
									}
									subtractScore(menuDelay);
								}
							}
						} else if (keyDown[9]) {
							view.setPosition(-99999, -99999);
							setMode(3, false, null, null);
						} else if (keyDown[19]) {
							stageTimerValue = 3000;
							setMode(6, false, null, null);
						}
					}
					// Price of the highlighted upgrade: 3000*(level+1) for row 0, so level 2 costs
					// 9000; 500 for row 1; 1000 for row 2.
					switch (menuIndex) {
						case 0:
							menuDelay = delaySlow * (upgradeLevels[0] + 1);
							break;
						case 1:
							menuDelay = delayMid;
							break;
						case 2:
							menuDelay = delayNormal;
							break;
						case 3:
							menuDelay = delayMax;
							break;
						default:
							break;
					}
					break;
				}
				case 2:
					startGame();
					break;
				case 3:
					updatePlaying();
					break;
				case 4:
					updateDrain();
					break;
				// Game over: fire stores the new-world flag and quits.
				case 5: {
					if (firePressedOnce) {
						RecordStoreIO.saveBoolean(true, "wa");
						flushHost();
					}
					updateSideBar();
					break;
				}
				// End screen. Its first tick loads the two texts and, with a score above 10000,
				// detours once to the offer in mode 8. Later ticks place one icon per tick from
				// the bottom-left, row by row upward. Fire, SAVE or more icons than fit leads to
				// saving in mode 11 and exit; fire also sets showFooter.
				case 6: {
					try {
						if (iconFrame == -1) {
							iconX = icons[2].getWidth() / 2;
							iconY = screenHeight;
						}
						if (titleText == null) {
							getString(47);
							titleText = new String(charBuffer, 0, charLength);
							getString(48);
							subtitleText = new String(charBuffer, 0, charLength);
						}
						if (!introDone) {
							if (score > delayMax) {
								setMode(8, false, null, null);
							}
							introDone = true;
							break;
						}
						if (firePressedOnce) {
							try {
								showFooter = true;
								ready = false;
								wantsExit = true;
								submitScore = true;
								setMode(11, false, null, null);
							} catch (Exception e) {}
						} else if (keyDown[20] || iconFrame > tileCount) {
							showFooter = false;
							ready = false;
							wantsExit = true;
							submitScore = true;
							setMode(11, false, null, null);
						}
						if (iconFrame >= 0) {
							iconX += icons[2].getWidth();
							// Past the right edge, the next icon starts a new row one icon height
							// higher.
							if (iconX / screenWidth > 0) {
								iconY -= icons[2].getHeight();
								iconX %= screenWidth;
							}
						}
						++iconFrame;
						break;
					} catch (Exception e) {
						break;
					}
				}
				// Pause screen entered through pauseGame. Fire or Back resumes, and Abort or Menu
				// asks for confirmation, where Yes resumes and then quits and Cancel returns.
				case 7: {
					if (confirmShown) {
						if (keyDown[5]) {
							resumeGame();
							flushHost();
							break;
						}
						if (keyDown[3]) {
							confirmShown = false;
							if (returnToMenu) {
								setCommands(commands[9], commands[2]);
								break;
							}
							setCommands(commands[9], commands[1]);
						}
						break;
					}
					if (!firePressedOnce && !keyDown[9]) {
						if (keyDown[2]) {
							confirmShown = true;
							setCommands(commands[3], commands[5]);
							break;
						}
						if (keyDown[1]) {
							confirmShown = true;
							setCommands(commands[3], commands[5]);
						}
						break;
					}
					resumeGame();
					break;
				}
				// Offer screen, during which targets keep filling at normal speed. OK buys a
				// 43200000 ms (12 hour) pause for 10000 points; No declines. Both return to the
				// end screen.
				case 8: {
					introDone = true;
					timeScale = 1;
					updateHits();
					playTime += frameStepMs;
					if ((pauseTimer = Math.max(pauseTimer - frameStepMs, 0L)) <= 0L && upgradeLevels[3] > 0) {
						upgradeLevels[3] = 0;
					}
					if (keyDown[10]) {
						pauseTimer = 43200000L;
						upgradeLevels[3] = 1;
						score -= delayMax;
						setMode(6, false, null, null);
						break;
					}
					if (keyDown[4]) {
						setMode(6, false, null, null);
					}
					break;
				}
				// Help pages. Fire pages forward and, past the last page, starts the game; Back
				// pages back; Menu quits. Up and down scroll, held within ±1000 times the page
				// height in thousandths of a pixel.
				case 9: {
					if (helpPage < 0) {
						helpPage = 0;
						menuScrollHeight = lineHeight;
						menuScrollOffset = 0;
					}
					if (firePressedOnce) {
						++helpPage;
						menuScrollHeight = lineHeight;
						menuScrollOffset = 0;
					} else if (keyDown[9]) {
						--helpPage;
						menuScrollHeight = lineHeight;
						menuScrollOffset = 0;
						helpPage = Math.max(0, helpPage);
					} else if (keyDown[1]) {
						flushHost();
					}
					if (upHeld) {
						menuScrollOffset = (int)(menuScrollOffset + lineHeight * 3000000 / host.getFps());
					} else if (downHeld) {
						menuScrollOffset = (int)(menuScrollOffset - lineHeight * 3000000 / host.getFps());
					}
					menuScrollOffset = Math.min(Math.max(menuScrollOffset, -1000 * menuScrollHeight), 1000 * menuScrollHeight);
					if (helpPage >= helpPageCount) {
						setMode(2, false, null, null);
						helpPage = helpPageCount - 1;
					}
					break;
				}
				// Countdown screen. When ready is set, it resets the world and enters play at zoom
				// 1; when the timer runs out or fire is pressed, it goes to the save screen
				// without exit.
				case 10: {
					stageTimerValue = (int)(stageTimerValue - frameStepMs);
					if (stageTimerValue > 0 && !firePressedOnce) {
						if (ready) {
							resetWorld();
							zoom = 1;
							zoomIndex = 1;
							cameraTargetX = scaleByZoom(zoom, spawnX) << 10;
							cameraTargetY = scaleByZoom(zoom, spawnY) << 10;
							view.setPosition(-99999, -99999);
							cameraFollow = false;
							setMode(3, false, null, null);
						}
						break;
					}
					stageTimerValue = 3000;
					showFooter = false;
					ready = false;
					wantsExit = false;
					submitScore = false;
					setMode(11, false, null, null);
					break;
				}
				// Save screen. The first tick only sets ready, so paint can show the saving text;
				// the next tick writes everything and quits when wantsExit is set.
				case 11: {
					if (!ready) {
						ready = true;
						break;
					}
					if (submitScore) {
						// With submitScore, the surface of every unit column is saved, using
						// columnDirty as the buffer.
						for (int index = 0; index < 1600; ++index) {
							columnDirty[index] = (short)findSurface(index, 0);
						}
						RecordStoreIO.saveShortArray(columnDirty, "dirtheig", -1);
					}
					saveState();
					// Targets still showing a score label are dropped, so only live and rising
					// ones are stored.
					for (int index = hitCount - 1; index >= 0; --index) {
						if (hitDelay[index] != -1) {
							removeHit(index);
						}
					}
					RecordStoreIO.saveShortArray(hitDelay, "hfdt", -1);
					RecordStoreIO.saveIntArray(hitType, "hittype", -1);
					RecordStoreIO.saveIntArray(hitSize, "hitsize", -1);
					RecordStoreIO.saveIntArray(hitX, "hitx", -1);
					RecordStoreIO.saveIntArray(hitY, "hity", -1);
					RecordStoreIO.saveIntArray(hitHealth, "hithealt", -1);
					RecordStoreIO.saveLongArray(hitHeal, "hitheal2", -1);
					RecordStoreIO.saveLongArray(hitTimer, "hft", -1);
					RecordStoreIO.saveInt(hitCount, "hitnum");
					RecordStoreIO.saveInt(waterLevel, "waterh");
					RecordStoreIO.saveInt(spawnTimer, "spawnt");
					RecordStoreIO.saveBoolean(forceRefresh, "wa");
					// The done flags follow the same record pattern as saveInt: a length, then one
					// byte per flag, with the store deleted on failure.
					String hfName = "hf";
					boolean[] flags = hitDone;
					try {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream output = new DataOutputStream(bytes);
						output.writeInt(flags.length);
						for (int index = 0; index < flags.length; ++index) {
							output.writeBoolean(flags[index]);
						}
						output.flush();
						byte[] data = bytes.toByteArray();
						RecordStore store = null;
						try {
							store = RecordStore.openRecordStore(hfName, true);
							try {
								if (store.getNumRecords() == 0) {
									store.addRecord(data, 0, data.length);
								} else {
									store.setRecord(1, data, 0, data.length);
								}
							} catch (Exception e) {
								store.closeRecordStore();
								throw e;
							}
							try {
								output.close();
							} catch (Exception ex2) {}
							try {
								store.closeRecordStore();
							} catch (Exception ex3) {}
						} catch (Exception e) {
							if (store != null) {
								try {
									store.closeRecordStore();
								} catch (Exception ex4) {}
							}
							throw e;
						}
					} catch (Exception e) {
						try {
							RecordStore.deleteRecordStore(hfName);
						} catch (Exception ex) {}
					}
					Runtime.getRuntime().gc();
					RecordStoreIO.saveLong(score, "r");
					RecordStoreIO.saveIntArray(upgradeLevels, "upgrade", upgradeLevels.length);
					if (wantsExit) {
						if (showFooter) {
							try {
								// With showFooter, the host is asked to open the scores page
								// before quitting.
								host.openUrl("http://scores.example?ss=APP_ID");
							} catch (Exception e) {}
						}
						flushHost();
					}
					break;
				}
				default:
					break;
			}
			clearKeys();
			return;
		} catch (Exception ignored) {
			return;
		}
	}
	
	/**
	 * Pause requested from the host side. It saves the mode, pending mode and commands and
	 * switches straight to mode 7 without waiting for a tick. A second call while paused only sets
	 * pendingExit. After clearing the latches it sets the release flags.
	 */
	public final void pauseGame(boolean flag) {
		if (mode == 7) {
			pendingExit = true;
			return;
		}
		if (pendingExit) {
			return;
		}
		returnToMenu = false;
		savedMode = mode;
		savedPending = pendingMode;
		pendingExit = true;
		savedLeft = leftCommand;
		savedRight = rightCommand;
		confirmShown = false;
		if (returnToMenu) {
			setCommands(commands[9], commands[2]);
		} else {
			setCommands(commands[9], commands[1]);
		}
		mode = 7;
		clearKeys();
		upReleasedOnce = true;
		downReleasedOnce = true;
		leftReleasedOnce = true;
		rightReleasedOnce = true;
		fireReleasedOnce = true;
	}
	
	/**
	 * Restores the mode, pending mode and commands saved by pauseGame.
	 */
	private void resumeGame() {
		pendingExit = false;
		mode = savedMode;
		pendingMode = savedPending;
		setCommands(savedLeft, savedRight);
		returnToMenu = false;
	}
	
	private int textWidth(int index) {
		char[] chars = getString(index);
		return font.charsWidth(chars, 0, charLength);
	}
	
	/**
	 * Draws string index and returns its width, so callers can chain text and numbers left to
	 * right.
	 */
	private int drawString(Graphics graphics, int index, int x, int y, int anchor) {
		char[] chars = getString(index);
		graphics.drawChars(chars, 0, charLength, x, y, anchor);
		return font.charsWidth(chars, 0, charLength);
	}

	/**
	 * Draws the world area x1..x2 by y1..y2 in zoomed pixels: background first, then blocks. Runs
	 * of full blocks become one fillRect, scanned along the longer side, and partial blocks go
	 * through drawCell. Blocks left or right of the world take the boundary colour; rows below it
	 * are filled black and counted in drawnCount together with full blocks.
	 */
	public final void paintGround(Graphics graphics, int x1, int x2, int y1, int y2) {
		int width = x2 - x1;
		int height = y2 - y1;
		drawBackground(graphics, x1, y1, y2 + 1, width, height, zoom);
		if (width > height) {
			// wide area: scan row by row, merging runs of full cells
			int cell = scaleByZoom(zoom, 8);
			int colFirst = x1 / cell;
			int rowFirst = y1 / cell;
			int colLast = (x2 - 1) / cell;
			int rowLast = (y2 - 1) / cell;
			// Integer division rounds toward zero, so a negative edge needs one more block: x1 =
			// -3 with 8-pixel blocks gives 0, adjusted to -1.
			if (x1 < 0) {
				--colFirst;
			}
			if (y1 < 0) {
				--rowFirst;
			}
			if (cell != 0) {
				int py = rowFirst * cell;
				int rowBase = rowFirst * 200;
				// drawCell and drawTouched use these tile sizes as last set here: 8/4/2 at zoom 1,
				// 16/8/4 at zoom 2, 4/2/1 at zoom -2.
				tileBlock = cell;
				tileHalf = scaleByZoom(zoom, 4);
				tileQuarter = scaleByZoom(zoom, 2);
				tileEighth = scaleByZoom(zoom, 1);
				int runStartX = 0;
				int runStartY = 0;
				int pxCol = colFirst * cell;
				for (int row = rowFirst; row <= rowLast; ++row) {
					int rowPx = pxCol;
					int rowIdx = rowBase + colFirst;
					int inRun = 0;
					int runDone = 1;
					int runLength = 0;
					for (int col = colFirst; col <= colLast; ++col) {
						if (col >= 200) {
							graphics.setColor(palette[boundaryMode]);
							graphics.fillRect(rowPx, py, cell, cell);
							inRun = 0;
						} else if (col < 0) {
							graphics.setColor(palette[boundaryMode]);
							graphics.fillRect(rowPx, py, cell, cell);
							inRun = 0;
						} else if (row >= 125) {
							graphics.setColor(0);
							graphics.fillRect(rowPx, py, cell, cell);
							inRun = 0;
							drawnCount++;
						} else if (row < 0) {
							inRun = 0;
						} else {
							long cellWord;
							if ((cellWord = cells[rowIdx]) == -1L) {
								if (inRun == 0) {
									runStartX = rowPx;
									runStartY = py;
									runLength = 0;
								}
								runLength += cell;
								runDone = 0;
								inRun = 1;
								drawnCount++;
							} else {
								inRun = 0;
								if (cellWord != 0L) {
									drawCell(graphics, cells[rowIdx], zoom, cellSize, rowPx, py);
								}
							}
						}
						// A run ends at the first block that is not full and is painted then.
						if (inRun == 0 && runDone == 0) {
							graphics.setColor(groundColor);
							graphics.fillRect(runStartX, runStartY, runLength, cell);
							runDone = 1;
						}
						rowPx += cell;
						++rowIdx;
					}
					// A run that reaches the row's end is painted after the loop.
					if (inRun != 0 && runDone == 0) {
						graphics.setColor(groundColor);
						graphics.fillRect(runStartX, runStartY, runLength, cell);
					}
					rowBase += 200;
					py += cell;
				}
				return;
			}
			return;
		}
		// tall area: scan column by column, merging runs of full cells
		int cell = scaleByZoom(zoom, 8);
		int colFirst = x1 / cell;
		int rowFirst = y1 / cell;
		int colLast = (x2 - 1) / cell;
		int rowLast = (y2 - 1) / cell;
		if (x1 < 0) {
			--colFirst;
		}
		if (y1 < 0) {
			--rowFirst;
		}
		if (cell != 0) {
			tileBlock = cell;
			tileHalf = scaleByZoom(zoom, 4);
			tileQuarter = scaleByZoom(zoom, 2);
			tileEighth = scaleByZoom(zoom, 1);
			int runStartX = 0;
			int runStartY = 0;
			for (int col = colFirst; col <= colLast; ++col) {
				int inRun = 0;
				int runDone = 1;
				int runLength = 0;
				for (int row = rowFirst; row <= rowLast; ++row) {
					int py = row * cell;
					int px = col * cell;
					int index = row * 200 + col;
					if (col >= 200) {
						graphics.setColor(palette[boundaryMode]);
						graphics.fillRect(px, py, cell, cell);
						inRun = 0;
					} else if (col < 0) {
						graphics.setColor(palette[boundaryMode]);
						graphics.fillRect(px, py, cell, cell);
						inRun = 0;
					} else if (row >= 125) {
						graphics.setColor(0);
						graphics.fillRect(px, py, cell, cell);
						inRun = 0;
						drawnCount++;
					} else if (row < 0) {
						inRun = 0;
					} else {
						long cellWord;
						if ((cellWord = cells[index]) == -1L) {
							if (inRun == 0) {
								runLength = 0;
								runStartX = px;
								runStartY = py;
							}
							drawnCount++;
							runLength += cell;
							runDone = 0;
							inRun = 1;
						} else {
							inRun = 0;
							if (cellWord != 0L) {
								drawCell(graphics, cells[index], zoom, cellSize, px, py);
							}
						}
					}
					if (inRun == 0 && runDone == 0) {
						graphics.setColor(groundColor);
						graphics.fillRect(runStartX, runStartY, cell, runLength);
						runDone = 1;
					}
				}
				if (inRun != 0 && runDone == 0) {
					graphics.setColor(groundColor);
					graphics.fillRect(runStartX, runStartY, cell, runLength);
				}
			}
			return;
		}
	}

	/**
	 * Draws one block at (x,y) with the tile sizes left by paintGround. A full word is one
	 * rectangle. With 1-pixel blocks (zoom -8), any non-empty block is one pixel. With 2-pixel
	 * blocks (zoom -4), each non-empty quarter lights one pixel of a 2×2 pattern. Otherwise the
	 * four quarters are drawn separately.
	 */
	private void drawCell(Graphics graphics, long cell, int zoomLevel, int size, int x, int y) {
		boolean solid = false;
		if (cell == 0L) {
			return;
		}
		if (cell == -1L) {
			solid = true;
			graphics.setColor(groundColor);
		} else if (size <= 1) {
			solid = true;
		}
		int tile;
		if ((tile = tileBlock) == 0) {
			return;
		}
		if (!solid && tile != 1) {
			int half;
			if ((half = tileHalf) == 1) {
				int mask = 0;
				for (int bit = 0; bit < 4; ++bit) {
					if (extractShort(cell, bit) != 0) {
						mask += 1 << bit;
					}
				}
				drawPattern(graphics, x, y, (byte)mask);
				return;
			}
			drawCellShort(graphics, extractShort(cell, 0), zoomLevel, size, x, y);
			drawCellShort(graphics, extractShort(cell, 1), zoomLevel, size, x + half, y);
			drawCellShort(graphics, extractShort(cell, 2), zoomLevel, size, x, y + half);
			drawCellShort(graphics, extractShort(cell, 3), zoomLevel, size, x + half, y + half);
			return;
		}
		graphics.setColor(groundColor);
		graphics.fillRect(x, y, tile, tile);
	}

	/**
	 * The same step for a 4×4 quarter. All 16 bits set fills it. When half-blocks are 2 pixels
	 * (zoom -2), each non-empty nibble lights one pixel of a 2×2 pattern; larger sizes split into
	 * four nibbles.
	 */
	private void drawCellShort(Graphics graphics, short cell, int zoomLevel, int size, int x, int y) {
		boolean solid = false;
		if (cell == 0) {
			return;
		}
		if ((cell & 65535) == 65535) {
			solid = true;
			graphics.setColor(groundColor);
		} else if (size <= 2) {
			solid = true;
		}
		int tile;
		if ((tile = tileHalf) == 0) {
			return;
		}
		if (!solid && tile != 1) {
			int quarter;
			if ((quarter = tileQuarter) == 1) {
				int mask = 0;
				for (int bit = 0; bit < 4; ++bit) {
					if (extractNibble(cell, bit) != 0) {
						mask += 1 << bit;
					}
				}
				drawPattern(graphics, x, y, (byte)mask);
				return;
			}
			drawCellNibble(graphics, extractNibble(cell, 0), size, x, y);
			drawCellNibble(graphics, extractNibble(cell, 1), size, x + quarter, y);
			drawCellNibble(graphics, extractNibble(cell, 2), size, x, y + quarter);
			drawCellNibble(graphics, extractNibble(cell, 3), size, x + quarter, y + quarter);
			return;
		}
		graphics.setColor(groundColor);
		graphics.fillRect(x, y, tile, tile);
	}

	/**
	 * Last level: a 2×2 square drawn as a full rectangle when all four bits are set, and otherwise
	 * as its pattern image.
	 */
	private void drawCellNibble(Graphics graphics, byte cell, int size, int x, int y) {
		boolean solid = false;
		if (cell == 0) {
			return;
		}
		if (cell == 15) {
			solid = true;
			graphics.setColor(groundColor);
		} else if (size <= 3) {
			solid = true;
		}
		int quarter;
		if ((quarter = tileQuarter) == 0) {
			return;
		}
		if (!solid && quarter != 1) {
			drawPattern(graphics, x, y, cell);
			return;
		}
		graphics.setColor(groundColor);
		graphics.fillRect(x, y, quarter, quarter);
	}

	/**
	 * Sixteen 2x2 images, one per 4-bit mask. Bit row*2+col sets pixel (col,row), so at zoom 1
	 * each bit of a nibble is one screen pixel. The images are built once, on first use, at the
	 * tileQuarter and groundColor current then.
	 */
	private void drawPattern(Graphics graphics, int x, int y, byte pattern) {
		if (patternImages == null) {
			patternImages = new Image[16];
			tileEighth = 1;
			for (int index = 0; index < 16; ++index) {
				byte bits = (byte)index;
				Image image;
				Graphics graphics1;
				graphics1 = (image = Image.createImage(tileQuarter, tileQuarter)).getGraphics();
				graphics1.setColor(0);
				graphics1.fillRect(0, 0, tileQuarter, tileQuarter);
				for (int row = 0; row < 2; ++row) {
					for (int col = 0; col < 2; ++col) {
						int bitPos = (row << 1) + col;
						byte bitValue = (byte)(bits >> bitPos & 1);
						int eighth;
						if ((eighth = tileEighth) != 0 && bitValue != 0) {
							graphics1.setColor(groundColor);
							graphics1.fillRect(col, row, eighth, eighth);
						}
					}
				}
				patternImages[index] = makeTransparent(image, 0);
			}
		}
		graphics.drawImage(patternImages[pattern], x, y, 20);
	}

	/**
	 * World units to zoomed pixels: zoom 2 doubles, and -8 divides with truncation, so 1599
	 * becomes 199.
	 */
	private static int scaleByZoom(int zoomLevel, int value) {
		int result;
		if (zoomLevel < 0) {
			result = value / -zoomLevel;
		} else {
			result = value * zoomLevel;
		}
		return result;
	}

	/**
	 * Inverse of scaleByZoom, from zoomed pixels back to world units. At negative zooms a round
	 * trip loses the remainder.
	 */
	private static int divideByZoom(int zoomLevel, int value) {
		int result;
		if (zoomLevel < 0) {
			result = value * -zoomLevel;
		} else {
			result = value / zoomLevel;
		}
		return result;
	}

	/**
	 * Barrel tip 8 units from the cannon along the angle in whole degrees: cosDegrees times 8,
	 * rounded from 10-bit fixed, plus baseX.
	 */
	private static int aimX(int baseX, int angle) {
		return roundFromFixed(TrigTable.cosDegrees(angle) << 3) + baseX;
	}

	/**
	 * The sine term is subtracted because y grows downward, and the barrel starts 2 units above
	 * spawnY.
	 */
	private static int aimY(int baseY, int angle) {
		return -roundFromFixed(TrigTable.sinDegrees(angle) << 3) + (baseY - 2);
	}

	/**
	 * Draws play in order: terrain from the LayerView shifted by the camera, splashes, the cannon
	 * and aim guide, shots, markers, targets with stems and labels, the score bar, the catch-up or
	 * pause panel, and the water readout. resetClip between sections undoes each translation.
	 */
	private void paintWorld(Graphics graphics) {
		viewRight = cameraX + worldWidthFixed;
		viewBottom = cameraY + worldHeightFixed;
		// Screen space is the zoomed world shifted by the camera's top-left corner, cameraX and
		// cameraY in 10-bit fixed.
		graphics.translate(roundFromFixed(-cameraX), roundFromFixed(-cameraY));
		view.draw(graphics);
		resetClip(graphics);
		graphics.translate(-cameraX >> 10, -cameraY >> 10);
		graphics.setColor(inkColor);
		for (int index = splashCount - 1; index >= 0; --index) {
			int sx = scaleByZoom(zoom, splashX[index]);
			int sy = scaleByZoom(zoom, splashY[index]);
			int sr = scaleByZoom(zoom, splashCurrent[index]);
			graphics.fillArc(sx - sr, sy - sr, sr << 1, sr << 1, 0, 360);
		}
		if (pauseTimer <= 0L) {
			// cannon and aim indicator
			int leftX = scaleByZoom(zoom, spawnX - 4);
			int rightX = scaleByZoom(zoom, spawnX + 4);
			int barWidth = scaleByZoom(zoom, 9);
			int barHeight = scaleByZoom(zoom, 2);
			int barY = scaleByZoom(zoom, spawnY - 2);
			// The cannon is drawn only when its bar lies inside the view.
			if (leftX >= cameraX >> 10 && rightX < viewRight >> 10 && barY >= cameraY >> 10 && barY < viewBottom >> 10) {
				int angle = aimAngle / 1000;
				int baseX = scaleByZoom(zoom, spawnX);
				int baseY = scaleByZoom(zoom, spawnY - 2);
				int tipX = scaleByZoom(zoom, aimX(spawnX, angle));
				int tipY = scaleByZoom(zoom, aimY(spawnY, angle));
				graphics.setColor(16711680);
				graphics.fillRect(leftX, barY, barWidth, barHeight);
				graphics.drawLine(baseX, baseY, tipX, tipY);
				// With no shot in flight, the aim guide is drawn: axes, a 40 px arm along the
				// angle, an arc over the angle, and labels for angle and power.
				if (activeCount <= 0) {
					graphics.setColor(inkColor);
					graphics.drawLine(baseX, baseY, baseX + 40, baseY);
					graphics.drawLine(baseX, baseY, baseX, baseY - 40);
					int armX = roundFromFixed(TrigTable.cosDegrees(angle) * 40);
					int armY = -roundFromFixed(TrigTable.sinDegrees(angle) * 40);
					graphics.drawLine(baseX, baseY, baseX + armX, baseY + armY);
					graphics.drawArc(baseX - 20, baseY - 20, 40, 40, 0, angle);
					int labelX = baseX + armX;
					int labelY = baseY + armY - lineHeight - lineHeight;
					graphics.setColor(16776960);
					int valueX = labelX + drawString(graphics, 23, labelX, labelY, 20);
					// The angle is shown as whole.fraction from thousandths, so 45250 shows 45 and
					// 250.
					long whole = (long)aimAngle / 1000L;
					long frac = (long)aimAngle % 1000L;
					for (int index = 0; index < 3; ++index) {
						frac *= 10L;
					}
					long fracDigits = frac / 1000L;
					int afterWhole = valueX + drawNumber(graphics, valueX, labelY, whole, 3, false, false, false);
					graphics.setColor(0);
					int afterPoint = afterWhole + drawString(graphics, 1, afterWhole, labelY, 20);
					afterPoint++;
					drawNumber(graphics, afterPoint, labelY, fracDigits, 3, false, true, true);
					int powerX = baseX + armX;
					int powerY = labelY + lineHeight;
					graphics.setColor(16711680);
					drawNumber(graphics, powerX + drawString(graphics, 24, powerX, powerY, 20), powerY, aimPower, 4, false, false, false);
				}
			}
		}
		// Each unstopped shot is drawn as a dot and also painted into every layer buffer whose
		// block range holds it.
		computeTileBounds(zoom);
		for (int index = activeCount - 1; index >= 0; --index) {
			if (simRows[index][8] == 0L) {
				int rowX = (int)simRows[index][5];
				int rowY = (int)simRows[index][6];
				int px = scaleByZoom(zoom, rowX);
				int py = scaleByZoom(zoom, rowY);
				int max;
				int half = (max = Math.max(2, scaleByZoom(zoom, 4))) / 2;
				// The shot dot alternates colour every frame.
				if (frameIndex % 2 == 0) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				graphics.fillArc(px - half, py - half, max, max, 0, 360);
				short col = cellRow[rowX];
				int row = rowY / 8;
				view.layerGraphics(0).setColor(inkColor);
				for (int tile = 0; tile < 4; ++tile) {
					if (col <= tileColMax[tile] && col >= tileColMin[tile] && row >= tileRowMin[tile] && row <= tileRowMax[tile]) {
						view.layerGraphics(tile).fillRect(px - half, py - half, max, max);
					}
				}
			}
		}
		resetClip(graphics);
		graphics.translate(-cameraX >> 10, -cameraY >> 10);
		// The markers, the free-look target square and the last impact circle, appear only outside
		// catch-up, when elapsedMs is at most 0.
		if (elapsedMs <= 0L) {
			if (cameraFollow) {
				int markerSize;
				int half = (markerSize = scaleByZoom(zoom, targetMarkerSize)) / 2;
				graphics.setColor(inkColor);
				graphics.drawRect((cameraTargetX >> 10) - half, (cameraTargetY >> 10) - half, markerSize, markerSize);
			}
			int cursorSize;
			int half2 = (cursorSize = scaleByZoom(zoom, impactMarkerSize)) / 2;
			if (cursorX >= 0) {
				graphics.setColor(inkColor);
				graphics.drawArc(scaleByZoom(zoom, cursorX) - half2, scaleByZoom(zoom, cursorY) - half2, cursorSize, cursorSize, 0, 360);
			}
		}
		for (int index = 0; index < hitCount; ++index) {
			int hpx = scaleByZoom(zoom, hitX[index]);
			int hpy = scaleByZoom(zoom, hitY[index]);
			// A target is drawn when its zoomed point is inside the view horizontally and above
			// its bottom edge.
			if (hpx >= cameraX >> 10 && hpx < viewRight >> 10 && hpy < viewBottom >> 10) {
				if (hitDelay[index] == -1) {
					// Icon size follows the zoom, matching buildIcons' order.
					int iconIndex = 1;
					switch (zoom) {
						case -8:
							iconIndex = 4;
							break;
						case -4:
							iconIndex = 3;
							break;
						case -2:
							iconIndex = 2;
							break;
						case 1:
							iconIndex = 1;
							break;
						case 2:
							iconIndex = 0;
							break;
						default:
							break;
					}
					int hx2 = scaleByZoom(zoom, hitX[index]);
					int hy2 = scaleByZoom(zoom, hitY[index]);
					graphics.drawImage(icons[iconIndex], hx2, hy2, 33);
					int labelX = hx2 + icons[iconIndex].getWidth();
					int labelTop = hy2 - icons[iconIndex].getHeight();
					// Label: a done target shows string 20, and others show their timer, divided
					// by 10 below the water line because it runs ten times faster there.
					if (pauseTimer == 0L) {
						long timeVal;
						if (hitY[index] > waterLevel) {
							timeVal = hitTimer[index] / 10L;
						} else {
							timeVal = hitTimer[index];
						}
						if (hitDone[index]) {
							int numW;
							if ((numW = textWidth(20)) + labelX >= viewRight >> 10) {
								labelX = (viewRight >> 10) - numW;
							}
							drawPanel(graphics, labelX + numW / 2, labelTop + halfLine, numW, lineHeight, 16777215, 0, 16711680, 1, 4);
							graphics.setColor(inkColor);
							drawString(graphics, 20, labelX, labelTop, 20);
						} else {
							int textW;
							if ((textW = measureTime(hitTimer[index])) + labelX >= viewRight >> 10) {
								labelX = (viewRight >> 10) - textW;
							}
							graphics.setColor(0);
							drawTime(graphics, timeVal, labelX, labelTop);
						}
					}
					// Stem from the icon down toward the world bottom: water colour with a sliding
					// marker while filling, ink colour once done.
					if (!hitDone[index]) {
						graphics.setColor(waterColor);
						graphics.fillRect(hx2 - halfStemWidths[zoomIndex], hy2, stemWidths[zoomIndex], 1000 - (hy2 - iconHeights[zoomIndex]));
						graphics.setColor(inkColor);
						if (pauseTimer <= 0L) {
							graphics.fillRect(hx2 - halfStemWidths[zoomIndex], hitLabelY[index], stemWidths[zoomIndex], scaleByZoom(zoom, 12));
						}
					} else {
						graphics.setColor(inkColor);
						graphics.fillRect(hx2 - halfStemWidths[zoomIndex], hy2, stemWidths[zoomIndex], 1000 - (hy2 - iconHeights[zoomIndex]));
					}
				} else {
					// A hit target shows its points; when it is the only target left, a 2000 line
					// is shown above them.
					int hx3 = scaleByZoom(zoom, hitX[index]);
					int hy3 = scaleByZoom(zoom, hitY[index]);
					if (hitCount == 1) {
						int labelW;
						if ((labelW = textWidth(57) + Math.max(textWidth(56) + measureDigits(hitCost[index], 4, false, false, false),
								measureDigits(2000L, 4, false, false, false)) + bonusWidth) / 2 + hx3 >= viewRight >> 10) {
							hx3 = (viewRight >> 10) - labelW / 2;
						}
						drawPanel(graphics, hx3, hy3, labelW, lineHeight << 1, 16777215, 0, 16711680, 3, 6);
						graphics.setColor(0);
						int leftX;
						drawNumber(graphics,
							(leftX = hx3 - (textWidth(57) + measureDigits(2000L, 4, false, false, false)) / 2)
							+ drawString(graphics, 57, leftX, hy3 - lineHeight, 20), hy3 - lineHeight, 2000L, 4, false, false, false);
						int rightX;
						drawNumber(graphics,
							(rightX = hx3 - (textWidth(56) + measureDigits(hitCost[index], 4, false, false, false)) / 2)
							+ drawString(graphics, 56, rightX, hy3, 20), hy3, hitCost[index], 4, false, false, false);
					} else {
						int labelW;
						if ((labelW = textWidth(56) + measureDigits(hitCost[index], 4, false, false, false)) / 2 + hx3 >= viewRight >> 10) {
							hx3 = (viewRight >> 10) - labelW / 2;
						}
						drawPanel(graphics, hx3, hy3, labelW, lineHeight, 16777215, 0, 16711680, 3, 6);
						graphics.setColor(0);
						int leftX;
						drawNumber(graphics,
							(leftX = hx3 - (textWidth(56) + measureDigits(hitCost[index], 4, false, false, false)) / 2)
							+ drawString(graphics, 56, leftX, hy3 - halfLine, 20), hy3 - halfLine, hitCost[index], 4, false, false, false);
					}
				}
			}
		}
		resetClip(graphics);
		graphics.drawImage(sideImage, 0, 0, 20);
		// During catch-up a centred panel shows the time still to replay, and the pause time when
		// a pause runs.
		if (elapsedMs > 0L) {
			int rowH = lineHeight * 3;
			int midY = halfHeight;
			int totalW = screenWidth;
			int leftXPos = halfWidth - textWidth(19) / 2;
			int barY;
			if (pauseTimer > 0L) {
				barY = halfHeight - (lineHeight << 1) - halfLine;
				graphics.setColor(inkColor);
				graphics.fillRect(0, 0, screenWidth, halfHeight);
				totalW = Math.max(Math.max(totalW, textWidth(31)), textWidth(32) + bonusWidth + measureTime(pauseTimer));
				rowH = lineHeight * 6;
			} else {
				barY = halfHeight - lineHeight;
			}
			drawPanel(graphics, halfWidth, midY, totalW, rowH, 16777215, 0, 16711680, 3, 6);
			graphics.setColor(0);
			drawString(graphics, 19, leftXPos, barY, 20);
			int y1 = barY + lineHeight;
			int x1 = halfWidth - (measureTime(elapsedMs) + bonusWidth) / 2;
			graphics.setColor(5570560);
			drawTime(graphics, elapsedMs, x1, y1);
			if (pauseTimer > 0L) {
				int y2 = y1 + lineHeight;
				int labelX2 = halfWidth - textWidth(31) / 2;
				graphics.setColor(inkColor);
				drawString(graphics, 31, labelX2, y2, 20);
				graphics.setColor(0);
				int y3 = y2 + lineHeight;
				int timeX;
				int timeXEnd = (timeX = halfWidth - (textWidth(32) + bonusWidth + measureTime(pauseTimer)) / 2) + (drawString(graphics, 32, timeX, y3, 20) + bonusWidth);
				graphics.setColor(0);
				drawTime(graphics, pauseTimer, timeXEnd, y3);
				int y4 = y3 + lineHeight;
				graphics.setColor(inkColor);
				drawString(graphics, 39, halfWidth, y4, 17);
			}
		} else if (pauseTimer > 0L) {
			graphics.setColor(inkColor);
			graphics.fillRect(0, 0, screenWidth, halfHeight);
			drawPanel(graphics, halfWidth, halfHeight, screenWidth, lineHeight << 2, 16777215, 0, 16711680, 3, 6);
			int y1 = 0 + (halfHeight - lineHeight - halfLine);
			int labelX2 = halfWidth - textWidth(31) / 2;
			graphics.setColor(inkColor);
			drawString(graphics, 31, labelX2, y1, 20);
			graphics.setColor(0);
			int y2 = y1 + lineHeight;
			int timeX;
			int timeXEnd = (timeX = halfWidth - (textWidth(32) + bonusWidth + measureTime(pauseTimer)) / 2) + (drawString(graphics, 32, timeX, y2, 20) + bonusWidth);
			graphics.setColor(0);
			drawTime(graphics, pauseTimer, timeXEnd, y2);
			int y3 = y2 + lineHeight;
			graphics.setColor(inkColor);
			drawString(graphics, 39, halfWidth, y3, 17);
		}
		resetClip(graphics);
		// The water readout is placed at the bottom-right, statusWidth from the edge.
		int statX = screenWidth - statusWidth;
		int statY = screenHeight - lineHeight;
		graphics.drawImage(statusImage, statX, statY, 20);
	}
	
	/**
	 * The view's four layer buffers form a 2x2 grid, first or second left by first or second top.
	 * Their edges become world units and block indices.
	 */
	private void computeTileBounds(int zoomLevel) {
		tileLeft[0] = view.firstLeft();
		tileTop[0] = view.firstTop();
		tileRight[0] = view.firstRight();
		tileBottom[0] = view.firstBottom();
		tileLeft[1] = view.secondLeft();
		tileTop[1] = view.firstTop();
		tileRight[1] = view.secondRight();
		tileBottom[1] = view.firstBottom();
		tileLeft[2] = view.firstLeft();
		tileTop[2] = view.secondTop();
		tileRight[2] = view.firstRight();
		tileBottom[2] = view.secondBottom();
		tileLeft[3] = view.secondLeft();
		tileTop[3] = view.secondTop();
		tileRight[3] = view.secondRight();
		tileBottom[3] = view.secondBottom();
		for (int index = 0; index < 4; ++index) {
			tileMinX[index] = divideByZoom(zoomLevel, tileLeft[index]);
			tileMaxX[index] = divideByZoom(zoomLevel, tileRight[index]);
			tileMinY[index] = divideByZoom(zoomLevel, tileTop[index]);
			tileMaxY[index] = divideByZoom(zoomLevel, tileBottom[index]);
			tileColMin[index] = tileMinX[index] / 8;
			tileRowMin[index] = tileMinY[index] / 8;
			tileColMax[index] = tileMaxX[index] / 8;
			tileRowMax[index] = tileMaxY[index] / 8;
		}
	}
	
	/**
	 * Repaints each block listed this frame into every layer buffer that covers it, background
	 * first, so the cached terrain stays current without a full redraw. It must run before
	 * clearTouched.
	 */
	private void drawTouched(int zoomLevel) {
		if (touchedCount == 0) {
			return;
		}
		computeTileBounds(zoomLevel);
		int cell = scaleByZoom(zoomLevel, 8);
		for (int index = touchedCount - 1; index >= 0; --index) {
			int flat;
			int colIdx = (flat = touchedCells[index]) % 200;
			int rowIdx = flat / 200;
			int px = scaleByZoom(zoomLevel, colIdx << 3);
			int py = scaleByZoom(zoomLevel, rowIdx << 3);
			int py2 = scaleByZoom(zoomLevel, (rowIdx << 3) + 8);
			for (int tile = 0; tile < 4; ++tile) {
				if (colIdx <= tileColMax[tile] && colIdx >= tileColMin[tile] && rowIdx >= tileRowMin[tile]
					&& rowIdx <= tileRowMax[tile]) {
					Graphics graphics = view.layerGraphics(tile);
					drawBackground(graphics, px, py, py2, cell, cell, zoomLevel);
					drawCell(graphics, cells[flat], zoomLevel, cellSize, px, py);
				}
			}
		}
	}
	
	/**
	 * Fills by the water line: world rows above waterLevel in skyColor, rows at or below it
	 * in waterColor, split at the scaled line when it crosses the area.
	 */
	private void drawBackground(Graphics graphics, int x, int y, int bottomY, int width, int height, int zoomLevel) {
		int top = divideByZoom(zoomLevel, y);
		int bottom;
		if ((bottom = divideByZoom(zoomLevel, bottomY)) < waterLevel) {
			graphics.setColor(skyColor);
			graphics.fillRect(x, y, width, height);
			return;
		}
		if (top >= waterLevel) {
			graphics.setColor(waterColor);
			graphics.fillRect(x, y, width, height);
			return;
		}
		// Example at zoom 1 with y 600 and water at 666: 66 px of sky, then water.
		int split = scaleByZoom(zoomLevel, waterLevel - top);
		graphics.setColor(skyColor);
		graphics.fillRect(x, y, width, split);
		graphics.setColor(waterColor);
		graphics.fillRect(x, y + split, width, height - split);
	}
	
	/**
	 * Lets floating ground fall in each column touched this frame or still settling. Each step
	 * clears the column's top unit and fills its first gap, so a floating piece sinks one unit per
	 * step, up to 400/frameSeconds steps a frame, 400 units a second at any rate. A column leaves
	 * the pending list after a frame in which it moved nothing, because only moves mark
	 * columnDirty again after clearTouched.
	 */
	private void settleGround() {
		int max = Math.max(1, 400 / frameSeconds);
		for (int index = columnCount - 1; index >= 0; --index) {
			short col = columnList[index];
			if (pendingFlags[col] == 0) {
				pendingFlags[col] = 1;
				pendingList[pendingCount] = col;
				++pendingCount;
			}
		}
		int bestLevel = 0;
		for (int index = pendingCount - 1; index >= 0; --index) {
			short col = pendingList[index];
			// Forces a rescan, so findSurface refreshes the cached surface.
			dirtyRows[col] = true;
			int level;
			if ((level = findSurface(col, 0)) != 1000) {
				int flag = 1;
				// Example: ground at 100..109 over a gap at 110..119. The first step clears 100
				// and fills 110, leaving 101..110.
				for (int lvl = level; flag != 0 && lvl < 1000; ++lvl) {
					if (!isGround(col, lvl, false)) {
						flag = 0;
						bestLevel = lvl;
					}
				}
				if (flag == 0) {
					// move the top cell of the column down into the first gap
					for (int step = 0; step < max && flag == 0; ++step) {
						fillCell(col, level, false);
						fillCell(col, bestLevel, true);
						++level;
						flag = 1;
						for (int lvl = bestLevel; flag != 0 && lvl < 1000; ++lvl) {
							if (!isGround(col, lvl, false)) {
								flag = 0;
								bestLevel = lvl;
							}
						}
					}
				}
			}
		}
		for (int index = pendingCount - 1; index >= 0; --index) {
			short col = pendingList[index];
			if (columnDirty[col] == 0) {
				pendingList[index] = pendingList[pendingCount - 1];
				pendingFlags[col] = 0;
				--pendingCount;
			}
		}
	}
	
	/**
	 * Undoes any translation and restores the full-screen clip. Drawing code calls it before each
	 * section that works in screen coordinates.
	 */
	public static void resetClip(Graphics graphics) {
		graphics.translate(graphics.getTranslateX() * -1, graphics.getTranslateY() * -1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Draws the current mode; an exception skips the rest of this paint.
	 */
	public final void paint(Graphics graphics) {
		try {
			resetClip(graphics);
			switch (mode) {
				// Loading screen: five text lines and the loadStep percentage from numberCache.
				case 0: {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					if (stringTable != null) {
						int centerX = halfWidth;
						int blockH = font.getHeight() * 6;
						int y = halfHeight - blockH / 2;
						graphics.setColor(255);
						graphics.drawChars(getString(9), 0, charLength, centerX, y, 17);
						y += font.getHeight() + 2;
						graphics.drawChars(getString(18), 0, charLength, centerX, y, 17);
						y += font.getHeight() + 2;
						graphics.drawChars(getString(37), 0, charLength, centerX, y, 17);
						y += font.getHeight() + 2;
						graphics.setColor(47872);
						graphics.drawChars(getString(8), 0, charLength, centerX, y, 17);
						y += font.getHeight() + 2;
						graphics.drawChars(getString(11), 0, charLength, centerX, y, 17);
						y += font.getHeight() + 2;
						graphics.setColor(0);
						// The width is reserved with 99, so the text does not shift as the
						// percentage changes.
						int totalW = font.charsWidth(getString(5), 0, charLength) + font.charsWidth(numberCache[99], 0, 2) + font.charsWidth(getString(4), 0, charLength);
						int startX = halfWidth - totalW / 2;
						graphics.drawChars(getString(5), 0, charLength, startX, y, 20);
						int afterX = startX + font.charsWidth(getString(5), 0, charLength);
						loadStep = Math.min(99, loadStep);
						graphics.drawChars(numberCache[loadStep], 0, 2, afterX, y, 20);
						int endX = afterX + font.charsWidth(numberCache[99], 0, 2);
						graphics.drawChars(getString(4), 0, charLength, endX, y, 20);
					}
					return;
				}
				// Upgrade menu. Score and price share one line when they fit, or take two. The
				// list starts at the selected row and wraps, so the box drawn at the first row
				// marks menuIndex. The buy hint appears under the same conditions under which fire
				// would buy.
				case 1: {
					resetClip(graphics);
					graphics.setColor(16711680);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.setColor(16777215);
					graphics.fillRect(halfLine, halfLine, screenWidth - lineHeight, screenHeight - lineHeight);
					graphics.setColor(0);
					int titleX = halfWidth - halfLine;
					int y = lineHeight;
					drawString(graphics, 2, titleX, y, 17);
					int scoreY = y + lineHeight;
					int centerX = (screenWidth - lineHeight) / 2;
					int rowY;
					int totalW;
					if ((totalW = textWidth(28) + textWidth(17) + measureDigits(score, 7, true, false, false)
						+ measureDigits(delayFast, 5, false, false, false) + (bonusWidth << 1)) < screenWidth - lineHeight) {
						int x1 = centerX - totalW / 2;
						int x2 = x1 + drawString(graphics, 28, x1, scoreY, 20);
						int x3 = x2 + (drawNumber(graphics, x2, scoreY, score, 7, true, false, false) + bonusWidth);
						drawNumber(graphics, x3 + drawString(graphics, 17, x3, scoreY, 20), scoreY, menuDelay, 5, false, false, false);
						rowY = scoreY + lineHeight;
					} else {
						int x1 = centerX - (textWidth(28) + measureDigits(score, 7, true, false, false)) / 2;
						drawNumber(graphics, x1 + drawString(graphics, 28, x1, scoreY, 20), scoreY, score, 7, true, false, false);
						int costY = scoreY + lineHeight;
						int x2 = centerX - (textWidth(17) + measureDigits(menuDelay, 5, false, false, false)) / 2;
						drawNumber(graphics, x2 + drawString(graphics, 17, x2, costY, 20), costY, menuDelay, 5, false, false, false);
						rowY = costY + lineHeight;
					}
					graphics.setColor(10027008);
					drawString(graphics, 34, lineHeight, rowY, 20);
					graphics.setColor(39321);
					drawString(graphics, 36, maxLabelWidth, rowY, 20);
					graphics.setColor(0);
					int lineY = rowY + lineHeight;
					graphics.drawLine(lineHeight, lineY, screenWidth - lineHeight, lineY);
					int listX = lineHeight;
					int hintY = lineY;
					int listY = lineY + lineHeight;
					graphics.setColor(inkColor);
					graphics.drawRect(listX - 2, listY - 1, titleWidth - bonusWidth + 3, lineHeight + 2);
					graphics.setColor(0);
					for (int entry = menuIndex; entry < upgradeLabels.length; ++entry) {
						drawString(graphics, upgradeLabels[entry], listX, listY, 20);
						drawNumber(graphics, maxLabelWidth, listY, upgradeLevels[entry] + upgradeShownBase[entry], 3, false, false, false);
						listY += lineHeight;
					}
					for (int entry = 0; entry < menuIndex; ++entry) {
						drawString(graphics, upgradeLabels[entry], listX, listY, 20);
						drawNumber(graphics, maxLabelWidth, listY, upgradeLevels[entry] + upgradeShownBase[entry], 3, false, false, false);
						listY += lineHeight;
					}
					if (menuDelay <= score && (menuIndex == 1 && upgradeLevels[1] + 13 < 125 || menuIndex == 0 && upgradeLevels[0] + 1 < 30 || menuIndex == 2)) {
						graphics.setColor(inkColor);
						drawString(graphics, 38, halfWidth, hintY, 17);
					}
					return;
				}
				case 3:
					paintWorld(graphics);
					return;
				case 4:
					paintWorld(graphics);
					return;
				// With stage below 100 this shows expandCells progress; otherwise it shows the
				// world with the game-over panel.
				case 5: {
					int midY = halfHeight;
					int midX = halfWidth;
					if (stage < 100) {
						graphics.setColor(groundColor);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						int labelW = textWidth(54);
						drawPanel(graphics, halfWidth, halfHeight, labelW, lineHeight * 3, 16777215, 0, 16711680, 3, 6);
						graphics.setColor(0);
						int labelY = halfHeight - lineHeight;
						drawString(graphics, 54, halfWidth, labelY, 17);
						int numY = labelY + lineHeight;
						int numX;
						drawString(graphics, 4,
							(numX = halfWidth - (measureDigits(stage, 3, false, false, false) + bonusWidth + textWidth(4)) / 2)
							+ (drawNumber(graphics, numX, numY, stage, 3, false, false, false) + bonusWidth), numY, 20);
					} else {
						paintWorld(graphics);
						resetClip(graphics);
						int rowH = lineHeight * 3;
						drawPanel(graphics, midX, midY, Math.max(textWidth(27), textWidth(6)) + bonusWidth + bonusWidth, rowH, 16777215, 0, 16711680, 3, 6);
						int labelY = halfHeight - lineHeight;
						graphics.setColor(8912896);
						drawString(graphics, 27, halfWidth, labelY, 17);
						graphics.setColor(inkColor);
						drawString(graphics, 55, halfWidth, labelY + lineHeight, 17);
					}
					graphics.drawImage(sideImage, 0, 0, 20);
					return;
				}
				// End screen: the screen is cleared only when iconFrame is 0, then the texts, the
				// icon at its current spot and the centre panel are drawn.
				case 6: {
					try {
						resetClip(graphics);
						if (iconFrame == 0) {
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
						}
						int textY = 10;
						if (hasTitle) {
							graphics.setColor(titleColor);
							textY = 10 + drawWrappedText(graphics, titleText, 10, 10, screenWidth - 20, 0, titleText.length()) + lineHeight;
						}
						graphics.setColor(subtitleColor);
						drawWrappedText(graphics, subtitleText, 10, textY, screenWidth - 20, 0, subtitleText.length());
						resetClip(graphics);
						graphics.drawImage(icons[2], iconX, iconY, 33);
						int centerX = halfWidth;
						int centerY = halfHeight;
						drawPanel(graphics, centerX, centerY, textWidth(40), lineHeight << 1, 16777215, 0, 16711680, 3, 6);
						graphics.setColor(0);
						int lineY = centerY - lineHeight;
						drawString(graphics, 40, centerX, lineY, 17);
						drawString(graphics, 26, centerX, lineY + lineHeight, 17);
						break;
					} catch (Exception e) {
						return;
					}
				}
				// Pause screen over a 5-pixel grid. Its text changes to the confirmation prompt
				// while confirmShown is set.
				case 7: {
					int boxW = Math.max(textWidth(22), textWidth(21)) + (bonusWidth << 1);
					int boxH = lineHeight << 1;
					int boxX = halfWidth - boxW / 2;
					int boxY = halfHeight - lineHeight;
					int rows = screenHeight / 5;
					int cols = screenWidth / 5;
					graphics.setColor(0);
					for (int index = 0; index < rows; ++index) {
						graphics.drawLine(0, 5 + index * 5, screenWidth, 5 + index * 5);
					}
					for (int index = 0; index < cols; ++index) {
						graphics.drawLine(5 + index * 5, 0, 5 + index * 5, screenHeight);
					}
					graphics.setColor(0);
					graphics.fillRoundRect(boxX + 10, boxY + 10, boxW, boxH, 6, 6);
					graphics.setColor(0);
					graphics.fillRoundRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2, 6, 6);
					graphics.setColor(16777215);
					graphics.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
					int cx = halfWidth;
					int cy = halfHeight - halfLine;
					if (confirmShown) {
						graphics.setColor(16711680);
						if (returnToMenu) {
							drawString(graphics, 22, cx, cy, 17);
							break;
						}
						drawString(graphics, 21, cx, cy, 17);
						break;
					}
					graphics.setColor(inkColor);
					drawString(graphics, 10, cx, cy, 17);
					return;
				}
				case 8: {
					resetClip(graphics);
					graphics.setColor(skyColor);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					int cx = halfWidth;
					int cy = halfHeight;
					int boxW = textWidth(52) + bonusWidth + measureDigits(delayMax, 5, true, false, false);
					drawPanel(graphics, cx, cy, boxW, lineHeight << 2, 16777215, 0, 65280, 3, 6);
					graphics.setColor(0);
					int bx = cx - boxW / 2;
					int by = cy - lineHeight;
					drawString(graphics, 51, bx, by, 20);
					int by2 = by + lineHeight;
					drawNumber(graphics, bx + (drawString(graphics, 52, bx, by2, 20) + bonusWidth), by2, delayMax, 5, true, false, false);
					return;
				}
				// Help page: a header with the page number and count, the page text scrolled by
				// menuScrollOffset/1000 inside a clip, and a footer. The drawn height updates
				// menuScrollHeight for the scroll limit.
				case 9: {
					resetClip(graphics);
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, lineHeight);
					graphics.setColor(0);
					int totalW = measureDigits(helpPage + 1, 2, false, false, true) + textWidth(30) + measureDigits(helpPageCount, 2, false, false, true);
					int pageX = halfWidth - totalW / 2;
					int afterPage = pageX + drawNumber(graphics, pageX, 0, helpPage + 1, 2, false, false, true);
					drawNumber(graphics, afterPage + drawString(graphics, 30, afterPage, 0, 20), 0, helpPageCount, 2, false, false, true);
					int top = lineHeight;
					graphics.setClip(0, top, screenWidth, screenHeight - (lineHeight << 1));
					graphics.setColor(16777215);
					graphics.translate(0, menuScrollOffset / 1000);
					menuScrollHeight = drawWrappedText(graphics, stringList[helpPage], 0, top, screenWidth - 6, 0, stringList[helpPage].length());
					resetClip(graphics);
					graphics.setColor(16777215);
					graphics.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
					graphics.setColor(inkColor);
					drawString(graphics, 6, halfWidth, screenHeight - lineHeight, 17);
					return;
				}
				// Draws segment 53 straight from stringTable, using its offsets as start and end.
				case 10: {
					resetClip(graphics);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					getString(53);
					graphics.setColor(0);
					drawWrappedText(graphics, stringTable, 0, 0, screenWidth, stringStarts[53], stringEnds[53]);
					return;
				}
				case 11: {
					graphics.setColor(skyColor);
					int x = halfWidth - textWidth(58) / 2;
					int y = halfHeight - halfLine;
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					drawPanel(graphics, halfWidth, halfHeight, textWidth(58) + bonusWidth, lineHeight, 16777215, 0, 16711680, 3, 6);
					graphics.setColor(0);
					drawString(graphics, 58, x, y, 20);
					return;
				}
				default:
					return;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Called by the host on key changes. The once-flags are ORed in, so a press and a release
	 * between two ticks both register; for the arrows and fire, the held flag follows the latest
	 * state.
	 */
	public static void setActionA(boolean value) {
		actionPressedOnce = actionPressedOnce || value;
		actionReleasedOnce = actionReleasedOnce || !value;
	}
	
	public static void setUp(boolean value) {
		upPressedOnce = upPressedOnce || value;
		upReleasedOnce = upReleasedOnce || !value;
		upHeld = value;
	}
	
	public static void setDown(boolean value) {
		downPressedOnce = downPressedOnce || value;
		downReleasedOnce = downReleasedOnce || !value;
		downHeld = value;
	}
	
	public static void setLeft(boolean value) {
		leftPressedOnce = leftPressedOnce || value;
		leftReleasedOnce = leftReleasedOnce || !value;
		leftHeld = value;
	}
	
	public static void setRight(boolean value) {
		rightPressedOnce = rightPressedOnce || value;
		rightReleasedOnce = rightReleasedOnce || !value;
		rightHeld = value;
	}
	
	public static void setFire(boolean value) {
		firePressedOnce = firePressedOnce || value;
		fireReleasedOnce = fireReleasedOnce || !value;
		fireHeld = value;
	}
	
	/**
	 * Runs at the end of each completed runFrame and in pauseGame. It clears the once-flags and
	 * command presses, while the held flags keep following the keys.
	 */
	private static void clearKeys() {
		actionPressedOnce = false;
		upPressedOnce = false;
		downPressedOnce = false;
		leftPressedOnce = false;
		rightPressedOnce = false;
		firePressedOnce = false;
		upReleasedOnce = false;
		downReleasedOnce = false;
		leftReleasedOnce = false;
		rightReleasedOnce = false;
		fireReleasedOnce = false;
		for (int index = 20; index >= 0; --index) {
			keyDown[index] = false;
		}
	}
	
	/**
	 * Records a soft command for this tick, by its id.
	 */
	public static void pressKey(GameCommand command) {
		keyDown[command.getId()] = true;
	}
	
	/**
	 * Prebuilds 11 glyph images, the digits 0-9 and string 0 as the group separator, each one
	 * pixel wider than its glyph and with the background colour keyed out. drawNumber blits these
	 * instead of drawing text.
	 */
	private void loadDigits() {
		if (digitImages != null) {
			return;
		}
		digitWidths = new int[11];
		for (int index = 0; index < 10; ++index) {
			digitWidths[index] = font.charWidth((char)(index + 48)) + 1;
		}
		digitWidths[10] = textWidth(0) + 1;
		int height = font.getHeight();
		digitImages = new Image[11];
		for (int index = 0; index < 10; ++index) {
			digitImages[index] = Image.createImage(digitWidths[index], height);
			Graphics graphics;
			(graphics = digitImages[index].getGraphics()).setFont(font);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, digitWidths[index], height);
			graphics.setColor(0);
			graphics.drawChar((char)(index + 48), 0, 0, 20);
		}
		digitImages[10] = Image.createImage(digitWidths[10], height);
		Graphics graphics;
		(graphics = digitImages[10].getGraphics()).setFont(font);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, digitWidths[10], height);
		graphics.setColor(0);
		drawString(graphics, 0, 0, 0, 20);
		for (int index = 0; index < 11; ++index) {
			digitImages[index] = makeTransparent(digitImages[index], 16777215);
		}
	}
	
	/**
	 * Pixels whose RGB equals color get alpha 0 and keep their RGB; all other pixels are forced to
	 * full alpha.
	 */
	private static Image makeTransparent(Image image, int color) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int index = 0; index < pixels.length; ++index) {
			if ((pixels[index] & 16777215) != color) {
				pixels[index] |= -16777216;
			} else {
				pixels[index] = 16777215 & color;
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
	
	/**
	 * Saves the session clocks. The stored time is now minus any elapsedMs not yet replayed, so
	 * time not caught up is replayed again on the next launch.
	 */
	private void saveState() {
		launchTime = System.currentTimeMillis();
		if (elapsedMs > 0L) {
			launchTime -= elapsedMs;
		}
		RecordStoreIO.saveLong(startTime, "st");
		RecordStoreIO.saveLong(launchTime, "lasttime");
		RecordStoreIO.saveLong(playTime, "tl");
		RecordStoreIO.saveLong(pauseTimer, "sht");
	}
	
	/**
	 * Width of a 20-bit fixed value written as whole.fraction with three fraction digits, as
	 * updateStatusImage draws it.
	 */
	private int measureFixed(long value, int wholeDigits, int fracDigits, boolean grouped, boolean padZeros, boolean keepWidth) {
		long whole = roundFromFixedLong(Math.abs(value) >> 10);
		long scale = 1L;
		for (int index = 0; index < 3; ++index) {
			scale *= 10L;
		}
		long fracPart = Math.min(scale, roundFromFixedLong((scale * (Math.abs(value) % 1048576L)) >> 10));
		int width = 0 + measureDigits(whole, 3, false, false, keepWidth) + textWidth(1);
		width++;
		return width + measureDigits(fracPart, 3, false, true, true);
	}
	
	/**
	 * Width drawNumber uses for the same arguments; the two must change together.
	 */
	private int measureDigits(long value, int digits, boolean grouped, boolean padZeros, boolean keepWidth) {
		int width = 0;
		if (value < 0L) {
			value = Math.abs(value);
			width = 0 + textWidth(12);
		}
		int count = Math.min(digits, 10);
		for (int index = 0; index < count; ++index) {
			digitBuffer[index] = (int)(value % 10L);
			value /= 10L;
		}
		int leading = 1;
		int trailing = 1;
		for (int index = count - 1; index > 0; --index) {
			if (digitBuffer[index] != 0) {
				leading = 0;
			}
			if (padZeros || leading == 0) {
				if ((leading == 0 || padZeros) && (trailing == 0 || padZeros) && grouped && index % 3 == 2 && index < count - 1) {
					width += digitWidths[10];
				}
				if (padZeros || leading == 0) {
					width += digitWidths[digitBuffer[index]];
				}
			}
			if (leading != 0 && keepWidth && !padZeros) {
				width += digitWidths[digitBuffer[index]];
			}
			if (digitBuffer[index] != 0) {
				trailing = 0;
			}
		}
		return width + digitWidths[digitBuffer[0]];
	}
	
	/**
	 * Draws value at (x,y) from the digit images and returns the width used. A negative value gets
	 * string 12 first. Leading zeros are skipped unless padZeros is set, and keepWidth reserves
	 * their space instead.
	 */
	private int drawNumber(Graphics graphics, int x, int y, long value, int digits, boolean grouped, boolean padZeros, boolean keepWidth) {
		int startX = x;
		if (value < 0L) {
			value = Math.abs(value);
			startX += drawString(graphics, 12, x, y, 20);
		}
		// Only the lowest min(digits,10) digits are drawn, so 12345 with 3 digits shows 345.
		int count = Math.min(digits, 10);
		for (int index = 0; index < count; ++index) {
			digitBuffer[index] = (int)(value % 10L);
			value /= 10L;
		}
		int leading = 1;
		int trailing = 1;
		for (int index = count - 1; index > 0; --index) {
			if (digitBuffer[index] != 0) {
				leading = 0;
			}
			if (padZeros || leading == 0) {
				// With grouped, a separator goes before digit positions 2, 5 and 8 from the right,
				// so 1234567 with 7 digits draws 1, separator, 234, separator, 567.
				if ((leading == 0 || padZeros) && (trailing == 0 || padZeros) && grouped && index % 3 == 2 && index < count - 1) {
					graphics.drawImage(digitImages[10], startX, y, 20);
					startX += digitWidths[10];
				}
				if (padZeros || leading == 0) {
					graphics.drawImage(digitImages[digitBuffer[index]], startX, y, 20);
					startX += digitWidths[digitBuffer[index]];
				}
			}
			if (leading != 0 && keepWidth && !padZeros) {
				startX += digitWidths[digitBuffer[index]];
			}
			if (digitBuffer[index] != 0) {
				trailing = 0;
			}
		}
		graphics.drawImage(digitImages[digitBuffer[0]], startX, y, 20);
		return startX + digitWidths[digitBuffer[0]] - x;
	}
	
	/**
	 * Rounded box centred on (cx,cy): a black shadow offset right by max(1,shadowWidth/2) and down
	 * by shadowWidth, then a border ring borderWidth wide, then the fill.
	 */
	private static void drawPanel(Graphics graphics, int cx, int cy, int w, int h, int fill, int shadowDx, int border, int borderWidth, int shadowWidth) {
		int halfH = h / 2;
		int left = cx - w / 2;
		int top = cy - halfH;
		if (shadowWidth > 0) {
			int max = Math.max(1, shadowWidth / 2);
			graphics.setColor(0);
			graphics.fillRoundRect(left + max, top + shadowWidth, w, h, 6, 6);
		}
		if (borderWidth > 0) {
			graphics.setColor(border);
			graphics.fillRoundRect(
				left - borderWidth, top - borderWidth,
				w + (borderWidth << 1), h + (borderWidth << 1), 6, 6);
		}
		graphics.setColor(fill);
		graphics.fillRoundRect(left, top, w, h, 6, 6);
	}
	
	/**
	 * Draws ms as days, hours, minutes and seconds, each followed by its string. Days appear only
	 * when non-zero, and hours when either is. 3725000 ms gives hours 01, minutes 02, seconds 05.
	 */
	private int drawTime(Graphics graphics, long value, int x, int y) {
		long seconds;
		long minutes;
		long hours;
		long days = (hours = (minutes = (seconds = value / 1000L) / 60L) / 60L) / 24L;
		int secs = (int)(seconds % 60L);
		int mins = (int)(minutes % 60L);
		int hrs = (int)(hours % 24L);
		int startX = x;
		if (days > 0L) {
			int w;
			x = (w = x + drawNumber(graphics, x, y, days, 4, false, false, false)) + drawString(graphics, 35, w, y, 20);
		}
		if (hrs > 0 || days > 0L) {
			int w;
			x = (w = x + drawNumber(graphics, x, y, hrs, 2, false, true, true)) + drawString(graphics, 59, w, y, 20);
		}
		int w1 = x + drawNumber(graphics, x, y, mins, 2, false, true, true);
		int w2 = w1 + drawString(graphics, 50, w1, y, 20);
		int w3 = w2 + drawNumber(graphics, w2, y, secs, 2, false, true, true);
		int w4 = w3 + drawString(graphics, 60, w3, y, 20);
		return w4 - startX;
	}
	
	/**
	 * Mirrors drawTime's layout without drawing; the two must change together.
	 */
	private int measureTime(long value) {
		long seconds;
		long minutes;
		long hours;
		long days = (hours = (minutes = (seconds = value / 1000L) / 60L) / 60L) / 24L;
		int secs = (int)(seconds % 60L);
		int mins = (int)(minutes % 60L);
		int hrs = (int)(hours % 24L);
		int total = 0;
		if (days > 0L) {
			total = 0 + measureDigits(days, 4, false, false, false) + textWidth(35);
		}
		if (hrs > 0 || days > 0L) {
			total = total + measureDigits(hrs, 2, false, true, true) + textWidth(59);
		}
		int w1 = total + measureDigits(mins, 2, false, true, true);
		int w2 = w1 + textWidth(50);
		int w3 = w2 + measureDigits(secs, 2, false, true, true);
		return w3 + textWidth(60);
	}

	/**
	 * The unchecked cast lets a checked exception leave a method that declares none. Returning
	 * RuntimeException lets callers write throw rethrow(e), so the statement is known to end the
	 * path.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
