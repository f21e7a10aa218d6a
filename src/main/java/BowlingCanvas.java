/*
 * Runs a bowling game on a Canvas from a single loop. A timer thread feeds tick and key events
 * into processEvent, and run() wakes once per tick, reads one key from a 32-slot ring buffer and
 * dispatches on the static state number to a handler for the menu, aiming, ball travel, pin
 * collision, scoring or result screens. Handlers never draw directly: they push packed layer
 * requests onto a 15-entry queue, and renderFrame drains it under a graphics lock into the draw
 * methods. Game progress lives in shared static arrays, chiefly gameState, rollScores, pinsDown
 * and ballState, which handlers and drawers read and write in turn. On first start initGame
 * downloads four resource parts into the scratchpad, then loadSprites reads sounds, images and
 * lookup tables back out of it and loadScores restores the saved history, all before the main menu
 * appears.
 */
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PhoneSystem;
import com.nttdocomo.ui.UIException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;

public class BowlingCanvas extends Canvas implements Runnable {
    public IApplication app;
    /**
     * Scratchpad URL to which a byte position is appended. Position 0 holds the download marker,
     * 62 the count of fetched parts, 2 the saved scores, and 100 onwards the downloaded resource
     * parts.
     */
    public static String savePathPrefix = "scratchpad:///0;pos=";
    /**
     * Current step of the run() state machine: -2 before initGame, -1 while loading, and 0 and up
     * once the menu is reachable. onResumeEvent also reads it to decide what to repaint.
     */
    private static int state = -2;
    private static boolean initialized = false;
    /**
     * Board offsets of pins 1 to 10, in rows of one, two, three and four from the front (y 16) to
     * the back (y 1). Entry 0 is a placeholder so that pin numbers index the array directly.
     */
    public static final int[][] pinPositions = {{0, 0}, {57, 16}, {52, 11}, {62, 11}, {47, 6}, {57, 6}, {67, 6}, {42, 1}, {52, 1}, {62, 1}, {72, 1}};
    public TimerThread tickThread;
    /**
     * processEvent increments tickCount on every timer event and notifies the waiting run() loop.
     * lastTick is the count sampled at the start of a pass, so the loop can tell whether a tick
     * arrived while it was working.
     */
    public int tickCount;
    public int lastTick;
    public static Graphics graphics;
    /**
     * Offsets that centre the 120 by 131 board on the screen. drawSprite and drawText add them to
     * every relative coordinate, and they go negative on screens smaller than the board.
     */
    private static int offsetX;
    private static int offsetY;
    private static int screenWidth;
    private static int screenHeight;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Packed draw requests waiting for renderFrame, kept front-aligned with -1 marking free slots;
     * eventCount is the number of live entries.
     */
    private static int[] eventQueue;
    private static int eventCount;
    private static AudioPresenter audioPresenter = AudioPresenter.getAudioPresenter();
    public static boolean soundOn;
    private static Font smallFont;
    public static Font mainFont;
    private static int currentKey;
    /**
     * Ring buffer of key codes, filled by processEvent and drained by readKey. Both positions wrap
     * with & 31, and the buffer is empty when they are equal.
     */
    public static byte[] keyBuffer = new byte[32];
    public static int keyReadPos;
    public static int keyWritePos;
    private static Random random;
    /**
     * Shared game variables by index. As the code uses them: 0 pins down this roll, 1 frame 1 to
     * 10, 2 roll within the frame, 3 and 4 the pin layout before and after the roll, 5 whether
     * that layout is held mirrored, 6 and 7 ball column and row, 15 games counted in history, 18
     * and 19 the aimed sprite's x and y, 21 an animation counter, 23 nonzero while the ball is
     * unresolved, 24 to 26 drift remainder, speed and change, 29 layer-4 flags.
     */
    public static int[] gameState;
    /**
     * Final totals of recent games, newest at index 0. startNewGame shifts them up one slot to
     * open index 0, and saveScores fills index 0 and writes the first ten slots.
     */
    public static int[] gameTotals;
    /**
     * The three best totals, kept in descending order by saveScores.
     */
    public static int[] topScores;
    public ProgressCanvas progressScreen;
    public RichTextView helpScreen;
    private static long unusedStartTime = 0L;
    /**
     * Filled by loadSprites from resource entries 4 to 107 (images) and 0 to 3 (sounds); a failed
     * entry stays null. Images 0 to 9 serve as the digit sprites in drawNumberAt and
     * drawScoreCell.
     */
    private static Image[] images = new Image[104];
    private static MediaSound[] sounds = new MediaSound[4];
    public static String[] strings = new String[33];
    /**
     * 126 bytes, 42 rows of three, giving the result layout for a hit in the rack cases of
     * handleBallLanding; tilt minus 3 picks the column.
     */
    private static byte[] shotTable;
    /**
     * 564 bytes, 94 rows of six: a column range (bytes 0 and 1), a row threshold (byte 2) and
     * three result layouts (bytes 3 to 5), which checkPinCollision selects by tilt.
     */
    private static byte[] collisionTable;
    /**
     * 40 shorts read by updateMarker. The entry at the marker's position sets the drift speed on
     * the first press, and the entry four further on sets the drift change on the second.
     */
    private static int[] driftTable;
    /**
     * 41 shorts indexed by layout number. handleBallLanding expands one into ten bits to knock
     * pins over: the highest bit (512) stands for pin 1 and the lowest for pin 10.
     */
    private static int[] pinMasks;
    /**
     * The top-left corner of each frame's score cell, one pair per frame, read after the 22
     * indicator bytes from the same resource entry.
     */
    private static byte[] cellX;
    private static byte[] cellY;
    /**
     * Eleven x,y byte pairs that drawGameLayer indexes by gameState[27] for the 131072 layer.
     */
    private static byte[] indicatorPositions;
    private static int frameTimer;
    private static int menuIndex = 0;
    /**
     * One row per frame: column 0 is the frame score or a pending code, columns 1 and 2 the pins
     * of each roll, column 3 the running total. -1 means not yet known.
     */
    public static int[][] rollScores;
    public static int[][] rollDetails;
    /**
     * Per-frame, per-roll flags that recordScore sets for certain result layouts; drawScoreCell
     * draws an extra sprite over that roll's number when one is set.
     */
    public static boolean[][] marks;
    /**
     * Index of the first frame whose running total is still unknown; recordScore advances it as
     * the bonus rolls arrive.
     */
    public static int scoreIndex;
    private static int rollCount;
    /**
     * Pins of the third roll in frame 10, or -1 until that roll is thrown.
     */
    public static int bonusRoll;
    /**
     * Marker counters used by updateMarker and drawMarkers. Index 2 advances every tick, index 0
     * records it at the first press and index 1 at the second; -1 means not pressed.
     */
    public static int[] ballState;
    public static boolean strikeFlag;
    /**
     * For each pin 1 to 10: 0 standing, 1 to 8 a fallen-pin sprite chosen at random, and -1
     * cleared after the roll, so drawPins skips it.
     */
    public static int[] pinsDown = new int[11];
    /**
     * Copies of pinsDown for each roll of the current frame, shown in the scoreboard panel on
     * screens taller than 134 pixels.
     */
    public static int[][] pinsHistory = new int[3][11];
    public static boolean unusedFlag = false;
    /**
     * The latest running total drawn, set as a side effect of drawScoreCell. drawScoreboard shows
     * it and advanceFrame compares it with the average.
     */
    private static int lastScore = 0;
    /**
     * Both flags are set from onResumeEvent. redrawFlag makes runHelp repaint, and pendingRedraw
     * makes run() requeue the current screen through requeueScreen.
     */
    private static boolean redrawFlag = false;
    public static boolean pendingRedraw = false;
    /**
     * Tells onResumeEvent which loading view to repaint: 0 before the download, 1 once
     * downloadResources has fetched the missing parts.
     */
    private static int loadingView;
    public MessageDialog exitDialog;
    public static String[] stringsRaw = new String[33];
    /**
     * Counts timer events so that processEvent calls System.gc on every 51st.
     */
    public static int gcCounter = 0;
    /**
     * Ticks between PhoneSystem.setAttribute calls in processEvent. startTicker sets it to 6400 /
     * interval, which is 64 for the interval of 100 used by run().
     */
    public static int backlightInterval = 32;
    public static int backlightCounter = 0;
    private byte[] readBuffer = new byte[1024];
    private String emptyText = "";

    public BowlingCanvas() {
        // Keeps the canvas Graphics in a static field; every draw method works through it rather
        // than through paint.
        graphics = getGraphics();
    }

    public void initGame() {
        // All setup runs only on the first call; later calls only collect garbage and drop queued
        // keys.
        if (!initialized) {
            loadStrings();
            // strings and stringsRaw then refer to the same array, so lookups through either one
            // see the loaded text.
            strings = stringsRaw;
            state = -1;
            // Screens 240 pixels wide or more get the first font code, narrower ones the second;
            // smallFont below follows the same rule.
            if (getWidth() >= 240) {
                mainFont = Font.getFont(0x70000200);
            } else {
                mainFont = Font.getFont(0x70000100);
            }
            // The progress screen becomes current while downloads and decoding run on this thread,
            // and repaintFlags is called after each stage to update it.
            progressScreen = new ProgressCanvas(mainFont, 108);
            loadingView = 0;
            Display.setCurrent(progressScreen);
            progressScreen.setSoftLabel(1, strings[24]);
            progressScreen.repaintFlags(ProgressCanvas.FLAG_BACKGROUND | ProgressCanvas.FLAG_TEXT);
            if (getWidth() >= 240) {
                smallFont = Font.getFont(0x70000200);
            } else {
                smallFont = Font.getFont(0x70000100);
            }
            // All 16 slots start at -1, the value that renderFrame and dequeueEvent treat as
            // empty.
            eventQueue = new int[16];
            for (int i = 0; i < 16; i++) {
                eventQueue[i] = -1;
            }
            random = new Random();
            // These sizes must match what loadSprites reads: its do-while loops fill every slot of
            // collisionTable, pinMasks, shotTable, driftTable, indicatorPositions, cellX and cellY.
            // Resizing any of them changes how much resource data is consumed.
            rollScores = new int[10][4];
            rollDetails = new int[10][3];
            marks = new boolean[10][2];
            ballState = new int[3];
            pinsDown = new int[11];
            gameTotals = new int[11];
            topScores = new int[3];
            shotTable = new byte[126];
            collisionTable = new byte[564];
            driftTable = new int[40];
            cellX = new byte[10];
            cellY = new byte[10];
            pinMasks = new int[41];
            soundOn = true;
            indicatorPositions = new byte[22];
            gameState = new int[42];
            screenWidth = getWidth();
            screenHeight = getHeight();
            boardWidth = 120;
            boardHeight = 131;
            // For a 240 by 268 screen this gives offsetX 60 and offsetY 68; a 120-pixel-wide
            // screen gives offsetX 0.
            offsetX = (screenWidth - boardWidth) / 2;
            offsetY = (screenHeight - boardHeight) / 2;
            progressScreen.repaintFlags(ProgressCanvas.FLAG_BACKGROUND);
            // The order matters. The resources must be in the scratchpad before loadSprites reads
            // them, and gameState must exist before loadScores fills index 15.
            downloadResources();
            loadSprites();
            loadScores();
            // State 0 makes run() show the main menu on its first pass.
            state = 0;
            try {
                // If the help file fails to load, the page shows the error text. Any other
                // failure is only logged and helpScreen stays null.
                helpScreen = new RichTextView("resource:///zhs.hlp", smallFont, screenWidth, screenHeight, 4);
            } catch (Exception ex) {
                System.out.println("No Help" + ex);
            }
            Display.setCurrent(this);
            graphics.setFont(smallFont);
            initialized = true;
        }
        // Runs on every call, so keys pressed before the canvas took over are discarded.
        System.gc();
        clearKeyBuffer();
    }

    // The short 7937 at position 0 marks a finished download; position 62 keeps the number of parts already fetched.
    public void downloadResources() {
        try {
            // If the scratchpad cannot be read, the first read fails and lands in the outer catch,
            // which shows the error message.
            DataInputStream indexStream = Connector.openDataInputStream(savePathPrefix + 0);
            short readShort = indexStream.readShort();
            indexStream.close();
            // Any value other than the marker means that parts are still missing.
            if (readShort != 7937) {
                short firstMissing = 0;
                // If the part count was never written, the read fails silently and fetching starts
                // at part 0.
                try {
                    DataInputStream countStream = Connector.openDataInputStream(savePathPrefix + 62);
                    firstMissing = countStream.readShort();
                    countStream.close();
                } catch (Exception ex) {
                }
                // When resuming, each part already fetched counts as 10240 bytes. For example,
                // with two parts fetched, the third is written from 100 + 20480 = 20580. After
                // that, offset grows by the size downloadFile returns.
                int offset = 10240 * firstMissing;
                progressScreen.setProgress(4, firstMissing);
                progressScreen.repaintFlags(ProgressCanvas.FLAG_BACKGROUND | ProgressCanvas.FLAG_TEXT_PAIR | ProgressCanvas.FLAG_PROGRESS_A);
                // The count at position 62 is rewritten after every part, so an interrupted
                // download resumes at the next part instead of starting over.
                for (int file = firstMissing; file < 4; file++) {
                    offset += downloadFile("Bowling_Preload_K610IM" + file, 100 + offset);
                    try {
                        DataOutputStream countOut = Connector.openDataOutputStream(savePathPrefix + 62);
                        countOut.writeShort(file + 1);
                        countOut.flush();
                        countOut.close();
                    } catch (Exception ex) {
                        System.out.println("res download num write error!");
                    }
                    progressScreen.advance();
                    progressScreen.repaintFlags(ProgressCanvas.FLAG_BACKGROUND | ProgressCanvas.FLAG_TEXT_PAIR | ProgressCanvas.FLAG_PROGRESS_A);
                }
                progressScreen.setProgress(108, 0);
                loadingView = 1;
                // The marker is written only after all four parts are in; a run cut short leaves
                // it unset, and the next start resumes the download.
                DataOutputStream outStream = Connector.openDataOutputStream(savePathPrefix + 0);
                outStream.writeShort(7937);
                outStream.flush();
                outStream.close();
            } else {
                progressScreen.repaintFlags(ProgressCanvas.FLAG_BACKGROUND | ProgressCanvas.FLAG_TEXT);
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
            showMessage("DAWNLOAD ERROR");
        }
    }

    public void loadSprites() {
        int baseOffset = 100;
        try {
            // The index at position 100 is a short count followed by one short length per entry,
            // and the entries lie back to back right after it. With a count of 113, entry 0 starts
            // at 100 + 2 + 226 = 328, and entry 1 at 328 plus entry 0's length. Entries up to
            // index 112 are read below, so the count must be at least 113.
            DataInputStream indexStream = Connector.openDataInputStream(savePathPrefix + baseOffset);
            short spriteCount = indexStream.readShort();
            int pos = 2 + 2 * spriteCount + baseOffset;
            int[] offsets = new int[spriteCount];
            for (int idx = 0; idx < spriteCount; idx++) {
                offsets[idx] = pos;
                pos += indexStream.readShort();
            }
            indexStream.close();
            // Opening and closing entry 0 before creating sounds sends an unreadable scratchpad to
            // the catch below before any media object is made.
            Connector.openDataInputStream(savePathPrefix + offsets[0]).close();
            // Entries 0 to 3 become sounds. A failure leaves a null slot, which playSound ignores,
            // and each entry advances the progress bar by one step.
            for (int idx = 0; idx < 4; idx++) {
                try {
                    sounds[idx] = MediaManager.getSound(savePathPrefix + offsets[idx]);
                    sounds[idx].use();
                } catch (UIException ex) {
                    System.out.println("snd make error");
                    sounds[idx] = null;
                }
                progressScreen.advance();
                progressScreen.repaintFlags(ProgressCanvas.FLAG_BACKGROUND | ProgressCanvas.FLAG_PROGRESS_B | ProgressCanvas.FLAG_TEXT);
            }
            // Entries 4 to 107 become images 0 to 103; a failed decode leaves that slot null.
            for (int idx = 0; idx < 104; idx++) {
                try {
                    MediaImage image = MediaManager.getImage(savePathPrefix + offsets[4 + idx]);
                    image.use();
                    images[idx] = image.getImage();
                } catch (UIException ex) {
                    images[idx] = null;
                }
                progressScreen.advance();
                progressScreen.repaintFlags(ProgressCanvas.FLAG_BACKGROUND | ProgressCanvas.FLAG_PROGRESS_B | ProgressCanvas.FLAG_TEXT);
            }
            // Entries 108 to 112 are raw tables read at their byte positions. Each do-while fills
            // the whole array, so the sizes set in initGame decide how many bytes or shorts are
            // read.
            DataInputStream collisionStream = Connector.openDataInputStream(savePathPrefix + offsets[108]);
            int collisionIdx = 0;
            int collisionLength = collisionTable.length;
            do {
                collisionTable[collisionIdx++] = collisionStream.readByte();
            } while (--collisionLength > 0);
            collisionStream.close();
            DataInputStream maskStream = Connector.openDataInputStream(savePathPrefix + offsets[109]);
            int maskIdx = 0;
            int maskLength = pinMasks.length;
            do {
                pinMasks[maskIdx++] = maskStream.readShort();
            } while (--maskLength > 0);
            maskStream.close();
            DataInputStream shotStream = Connector.openDataInputStream(savePathPrefix + offsets[110]);
            int shotIdx = 0;
            int shotLength = shotTable.length;
            do {
                shotTable[shotIdx++] = shotStream.readByte();
            } while (--shotLength > 0);
            shotStream.close();
            DataInputStream driftStream = Connector.openDataInputStream(savePathPrefix + offsets[111]);
            int driftIdx = 0;
            int driftLength = driftTable.length;
            do {
                driftTable[driftIdx++] = driftStream.readShort();
            } while (--driftLength > 0);
            driftStream.close();
            // Entry 112 holds the 22 indicator bytes followed by ten x,y pairs for the score
            // cells, read interleaved.
            DataInputStream cellStream = Connector.openDataInputStream(savePathPrefix + offsets[112]);
            int posIdx = 0;
            int posLength = indicatorPositions.length;
            do {
                indicatorPositions[posIdx++] = cellStream.readByte();
            } while (--posLength > 0);
            int cellIdx = 0;
            int cellLength = cellX.length;
            do {
                cellX[cellIdx] = cellStream.readByte();
                cellY[cellIdx] = cellStream.readByte();
                cellIdx++;
            } while (--cellLength > 0);
            cellStream.close();
        } catch (Exception ex) {
            System.out.println(ex.toString());
            showMessage(stringsRaw[28]);
        }
    }

    public void run() {
        // The ticker starts before initGame, so timer events already flow while the progress
        // screen is shown.
        startTicker(100);
        initGame();
        // The dialog is built once and reused by state 26.
        exitDialog = new MessageDialog(this, 1, stringsRaw[29], 90, smallFont);
        exitDialog.setMessage(stringsRaw[30]);
        while (true) {
            // Sampling tickCount before the work lets the wait at the bottom be skipped when a
            // tick came in during this pass, so a slow pass does not lose a frame.
            lastTick = tickCount;
            // Exactly one key is consumed per pass; 32 means none was waiting.
            currentKey = readKey();
            // States 3, 13, 22 and 25 have no case and idle until something else changes the
            // state. State 25 is set only while runHelp blocks this thread.
            switch (state) {
                case 0:
                    showMainMenu();
                    state = 1;
                    break;
                case 1:
                    handleMenuKey();
                    break;
                case 2:
                    startNewGame();
                    break;
                case 4:
                    startRound();
                    break;
                case 5:
                    handleGameKeys();
                    break;
                case 6:
                    queueEvent(1, 32, false);
                    queueEvent(4, 64, false);
                    queueEvent(2, 2048, false);
                    state = 5;
                    break;
                case 7:
                    updateMarker();
                    break;
                case 8:
                    startRollAnimation();
                    break;
                case 9:
                    animateRoll();
                    break;
                case 10:
                    updateBall();
                    break;
                case 11:
                    animateSetup();
                    break;
                case 12:
                    finishRoll();
                    break;
                case 14:
                case 23:
                    flashResult();
                    break;
                case 15:
                    advanceFrame();
                    break;
                case 16:
                    animateWalkAway();
                    break;
                case 17:
                    animateWalkBack();
                    break;
                case 18:
                    nextRoll();
                    break;
                case 19:
                    handleGameOverKey();
                    break;
                case 20:
                    handleHighScoreKey();
                    break;
                case 21:
                    animateClear();
                    break;
                case 24:
                    handleOptionsKey();
                    break;
                case 26:
                    // With no key, readKey returns 32, and 1 << 32 is 1 in Java, because an int
                    // shift uses only the low five bits of its count.
                    int choice = exitDialog.handleKey(1 << currentKey);
                    // Choice 1 leaves through AppHelper. Choice 2 returns to the game-over state
                    // 19 and asks for a full redraw. Any other result requeues the dialog for
                    // drawing.
                    if (choice == 1) {
                        AppHelper.showPromoAndExit();
                    }
                    if (choice == 2) {
                        setSoftLabel(0, strings[8]);
                        setSoftLabel(1, strings[24]);
                        state = 19;
                        pendingRedraw = true;
                    } else {
                        queueEvent(10, 1, false);
                    }
                    break;
            }
            // onResumeEvent sets pendingRedraw from another context. It is handled here, between
            // logic and drawing, so the requeued screen goes out in this pass's renderFrame.
            if (pendingRedraw) {
                requeueScreen();
                pendingRedraw = false;
            }
            renderFrame();
            // The check and the wait sit under the same lock that processEvent takes to bump
            // tickCount and call notifyAll, so a tick cannot slip in between them.
            synchronized (this) {
                if (lastTick == tickCount) {
                    try {
                        wait();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    public void showMainMenu() {
        // Event 0 with all 22 data bits set and the clear bit asks for every menu part after a
        // screen fill; event 8 with 15 draws all four border sprites.
        setSoftLabel(0, strings[5]);
        setSoftLabel(1, soundOn ? strings[7] : strings[6]);
        queueEvent(0, 4194303, true);
        queueEvent(8, 15, false);
    }

    public void handleMenuKey() {
        // Codes 17 or 2 and 19 or 8 move the three-item selection with wrap-around, so moving back
        // from 0 gives 2. Code 22 toggles sound, and 20 or 21 act on the selection.
        if (currentKey == 17 || currentKey == 2) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 2;
            }
            queueEvent(0, 4194303, true);
            queueEvent(8, 15, false);
            playSound(3);
        } else if (currentKey == 19 || currentKey == 8) {
            menuIndex++;
            if (menuIndex > 2) {
                menuIndex = 0;
            }
            queueEvent(0, 4194303, true);
            queueEvent(8, 15, false);
            playSound(3);
        } else if (currentKey == Display.KEY_SOFT2) {
            soundOn = !soundOn;
            setSoftLabel(1, soundOn ? strings[7] : strings[6]);
        } else if (currentKey == 20 || currentKey == 21) {
            // Code 21 always starts a game, whatever is selected. Code 20 starts a game on item 0,
            // opens the high-score screen (state 20) on item 1 and the options menu (state 24) on
            // item 2.
            if (menuIndex != 0 && currentKey != 21) {
                if (menuIndex == 1) {
                    state = 20;
                    setSoftLabel(0, null);
                    setSoftLabel(1, strings[8]);
                    queueEvent(6, 0, false);
                    queueEvent(8, 15, false);
                } else if (menuIndex == 2) {
                    menuIndex = 0;
                    state = 24;
                    setSoftLabel(0, null);
                    setSoftLabel(1, strings[9]);
                    queueEvent(0, 8, true);
                    queueEvent(8, 15, false);
                    queueEvent(9, 0, false);
                }
            } else {
                state = 2;
                menuIndex = 0;
                setSoftLabel(0, null);
            }
        }
        // Remaining buffered keys are dropped after every pass, so only one key acts on the menu
        // per pass.
        clearKeyBuffer();
    }

    public void startNewGame() {
        // The game counter stops at 11, and advanceFrame trims it back to 10 when a game ends, so
        // averages never cover more than ten history slots.
        if (gameState[15] <= 10) {
            gameState[15]++;
        }
        // Shifts the history up one slot: [180,150,...] becomes [0,180,150,...], and slot 10 takes
        // the old slot 9. saveScores later fills slot 0 with the new total.
        int shift = 10;
        do {
            gameTotals[shift] = gameTotals[shift - 1];
        } while (--shift > 0);
        gameTotals[0] = 0;
        gameState[18] = 22;
        // -1 in every roll column is the "not thrown" value that recordScore and drawScoreCell
        // test for.
        for (int row = 0; row < 10; row++) {
            rollScores[row][0] = -1;
            rollScores[row][1] = -1;
            rollScores[row][2] = -1;
            rollScores[row][3] = -1;
            rollDetails[row][0] = -1;
            rollDetails[row][1] = -1;
            rollDetails[row][2] = -1;
            marks[row][0] = false;
            marks[row][1] = false;
        }
        rollCount = 0;
        scoreIndex = 0;
        bonusRoll = -1;
        gameState[12] = -1;
        // Frame 1, roll 1, with the aimed sprite at x 55 and y 90. gameState[18] carries over
        // between rolls, because startRound copies it into the ball column.
        gameState[1] = 1;
        gameState[2] = 1;
        gameState[26] = 0;
        gameState[20] = -30;
        gameState[18] = 55;
        gameState[19] = 90;
        ballState[0] = -1;
        ballState[1] = -1;
        ballState[2] = 0;
        // State 4 starts the first roll on the next pass. resetBoard also refills the history rows
        // here, because gameState[2] is 1.
        state = 4;
        resetBoard();
        lastScore = 0;
        queueEvent(1, 4194303, true);
        queueEvent(3, 0, false);
        queueEvent(4, 64, false);
        queueEvent(8, 15, false);
        queueEvent(2, 3071, false);
        setSoftLabel(0, strings[8]);
    }

    public void startRound() {
        // Resets the per-roll values: pins down 0, ball row 90, ball unresolved, marker counters
        // cleared and layer-4 flag 64, with the ball column at the current aim. The layout in
        // gameState[3] is left alone, so a second roll keeps the standing pins.
        gameState[4] = -1;
        gameState[24] = 0;
        gameState[25] = 0;
        gameState[7] = 90;
        gameState[23] = -1;
        gameState[29] = 64;
        ballState[0] = -1;
        ballState[1] = -1;
        ballState[2] = 0;
        gameState[0] = 0;
        gameState[19] = 90;
        gameState[6] = gameState[18];
        gameState[20] = -30;
        System.gc();
        // Waits one tick, so the new roll is drawn on the next timer step.
        waitFrames(1);
        queueEvent(3, 0, false);
        queueEvent(8, 15, false);
        queueEvent(2, 1023, false);
        queueEvent(2, 2048, false);
        state = 5;
        strikeFlag = false;
        clearKeyBuffer();
        setSoftLabel(0, strings[8]);
        setSoftLabel(1, soundOn ? strings[7] : strings[6]);
    }

    public void resetBoard() {
        // Layout 27, unmirrored, with every pin standing (0), is the starting point for a fresh
        // rack.
        gameState[3] = 27;
        gameState[4] = -1;
        gameState[5] = 0;
        for (int pin = pinsDown.length - 1; pin > 0; pin--) {
            pinsDown[pin] = 0;
        }
        // Only on tall screens are the history rows filled with 1, a non-zero value that
        // drawScoreboard does not draw as standing. In frame 10 this happens only when the frame
        // starts (roll 1), so its earlier rolls stay visible after a strike refreshes the rack.
        if (screenHeight > 134 && (gameState[1] != 10 || gameState[2] == 1)) {
            for (int row = 0; row < 3; row++) {
                for (int col = 1; col < pinsDown.length; col++) {
                    pinsHistory[row][col] = 1;
                }
            }
        }
    }

    public void handleGameKeys() {
        // Codes 16 or 4 and 18 or 6 move the aim one step within 32..68 and pick the layer-4
        // sprite to show. Code 20 or 5 throws, 22 toggles sound, 0 opens help and 21 abandons the
        // game; other keys do nothing.
        int armEvent = 64;
        if (currentKey == 16 || currentKey == 4) {
            gameState[18]--;
            if (gameState[18] < 32) {
                gameState[18] = 32;
            }
            armEvent = 128;
            playSound(1);
        } else if (currentKey == 18 || currentKey == 6) {
            gameState[18]++;
            if (gameState[18] > 68) {
                gameState[18] = 68;
            }
            armEvent = 256;
            playSound(1);
        } else if (currentKey == 20 || currentKey == 5) {
            // The ball column is the aim minus 23, so aim 55 gives column 32.
            gameState[6] = gameState[18] - 23;
            state = 7;
            playSound(1);
            setSoftLabel(0, null);
            setSoftLabel(1, null);
            return;
        } else if (currentKey != Display.KEY_SOFT2) {
            if (currentKey == 0) {
                setSoftLabel(0, null);
                setSoftLabel(1, strings[9]);
                // Help runs in state 25, so a resume repaints it; state 4 then rebuilds the roll
                // screen.
                state = 25;
                runHelp();
                state = 4;
                requeueScreen();
                setSoftLabel(0, strings[8]);
                setSoftLabel(1, soundOn ? strings[7] : strings[6]);
                return;
            } else if (currentKey == 21) {
                // Abandoning reverses startNewGame's bookkeeping: the counter drops by one and the
                // history shifts back down, so [0,180,150,...] becomes [180,150,...].
                state = 0;
                if (gameState[15] > 0) {
                    gameState[15]--;
                }
                int shiftIdx = 0;
                do {
                    gameTotals[shiftIdx] = gameTotals[shiftIdx + 1];
                } while (++shiftIdx < 10);
                return;
            } else {
                return;
            }
        } else {
            soundOn = !soundOn;
            setSoftLabel(1, soundOn ? strings[7] : strings[6]);
        }
        // After a move or a sound toggle, this pass draws the moved aim, and state 6 redraws the
        // idle aim on the next pass before returning to state 5.
        queueEvent(1, 48, false);
        queueEvent(4, armEvent, false);
        queueEvent(2, 2048, false);
        state = 6;
    }

    public void updateMarker() {
        // ballState[2] advances one step per tick and moves a marker along the track placed by
        // markerX. If it reaches 18 with no first press, the roll restarts. If it reaches 36
        // with no second press, the drift change is set to +8 or -8 by the sign of the drift speed
        // and the ball is released.
        if (ballState[2] == 18) {
            if (gameState[29] == 64) {
                strikeFlag = true;
                state = 4;
                ballState[2] = -1;
            }
        } else if (ballState[2] == 36) {
            if (gameState[25] >= 0) {
                gameState[26] = 8;
            } else {
                gameState[26] = -8;
            }
            state = 8;
        } else if (currentKey == 20 || currentKey == 5) {
            // The first press fixes the marker position in ballState[0] and takes the drift speed
            // from driftTable at that position. The second press is accepted only while the counter
            // is 15 to 35, and takes the drift change from four entries further on: position 20
            // reads driftTable[24].
            if (gameState[29] == 64) {
                gameState[29] = 128;
                ballState[0] = ballState[2];
                gameState[25] = driftTable[ballState[2]];
                playSound(1);
            } else if (ballState[2] > 14 && ballState[2] < 36) {
                state = 8;
                ballState[1] = ballState[2];
                gameState[26] = driftTable[ballState[2] + 4];
                queueEvent(2, 2048, false);
                // On the first throw of a game, a total of 0 is put in frame 10's running-total
                // slot and saved, then set back to -1, so the saved history already holds this
                // game's slot.
                if (gameState[2] == 1 && gameState[1] == 1) {
                    rollScores[9][3] = 0;
                    saveScores();
                    rollScores[9][3] = -1;
                }
                playSound(1);
                return;
            }
        }
        queueEvent(2, 2048, false);
        ballState[2]++;
    }

    public void startRollAnimation() {
        // Sets up a nine-step countdown for animateRoll. On the first roll of frames 1 to 9 the
        // drift change gets a random -1, 0 or +1, because nextInt() % 2 keeps the sign of a
        // negative number.
        gameState[21] = 9;
        gameState[29] = 64;
        queueEvent(1, 32, false);
        queueEvent(4, 64, false);
        queueEvent(2, 2048, false);
        if (gameState[2] == 1 && gameState[1] != 10) {
            gameState[26] += random.nextInt() % 2;
        }
        state = 9;
    }

    public void animateRoll() {
        // The counter runs from 8 down to 1 and picks the layer-4 flag: 4, then 8 four times, 16
        // twice and 32 once, which draw sprites 32, 33, 34 and 35. At 0 the ball starts moving
        // (state 10). The flag is kept in gameState[29] for later redraws.
        int layerFlag = 32;
        if (--gameState[21] > 0) {
            switch (gameState[21]) {
                case 1:
                    layerFlag = 32;
                    break;
                case 2:
                case 3:
                    layerFlag = 16;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    layerFlag = 8;
                    break;
                case 8:
                    layerFlag = 4;
                    break;
            }
        } else {
            state = 10;
        }
        queueEvent(1, 48, false);
        queueEvent(4, layerFlag, false);
        queueEvent(2, 2048, false);
        gameState[29] = layerFlag;
    }

    public void updateBall() {
        // Two physics steps per tick, each followed by a collision check while the ball is
        // unresolved, so the row drops by two per tick. From row 90 the ball reaches row 0 in 45
        // ticks, and then state 11 takes over.
        stepPhysics();
        if (gameState[23] != 0) {
            handleBallLanding();
        }
        stepPhysics();
        if (gameState[23] != 0) {
            handleBallLanding();
        }
        if (gameState[7] < 1) {
            state = 11;
        } else {
            queueEvent(1, 56, false);
            queueEvent(3, 0, false);
            queueEvent(2, 16384, false);
            queueEvent(4, 32, false);
            queueEvent(2, 2048, false);
        }
    }

    public void stepPhysics() {
        // Integrates the drift. The speed changes by gameState[26] each step and is held within
        // ±1000, and the remainder in gameState[24] moves the column by one whenever it passes
        // ±1000. Because the speed is capped at 1000, the remainder stays under 2000 in size, so
        // the column moves at most once per step. With speed 300 and no change, the column moves
        // on the fourth step (1200), leaving 200.
        gameState[25] += gameState[26];
        if (gameState[25] > 1000) {
            gameState[25] = 1000;
        }
        if (gameState[25] < -1000) {
            gameState[25] = -1000;
        }
        gameState[24] += gameState[25];
        if (gameState[24] >= 1000) {
            gameState[24] -= 1000;
            gameState[6]++;
        } else if (gameState[24] <= -1000) {
            gameState[24] += 1000;
            gameState[6]--;
        }
        // Columns below 8 jump to 5 and columns above 46 jump to 49. Both lie outside the open
        // 5..49 window that handleBallLanding tests, so such a ball hits nothing until it passes
        // row 5.
        if (gameState[6] < 8) {
            gameState[6] = 5;
        }
        if (gameState[6] > 46) {
            gameState[6] = 49;
        }
        gameState[7]--;
        if (gameState[7] < 0) {
            gameState[7] = 0;
        }
    }

    public void handleBallLanding() {
        // Tilt is 3, 4 or 5 according to the drift speed (below -200, in between, above 200). It
        // picks one of the three result columns in collisionTable and shotTable.
        int tilt = 4;
        if (gameState[25] < -200) {
            tilt--;
        } else if (gameState[25] > 200) {
            tilt++;
        }
        int position;
        // When the current layout is held mirrored, the column is measured from the other side and
        // pinsDown is mirrored to match. The call at the end mirrors it back, so pinsDown always
        // leaves this method in screen order.
        if (gameState[5] == 0) {
            position = gameState[6] - 5;
        } else {
            position = 49 - gameState[6];
            mirrorPins();
        }
        if (gameState[6] > 5 && gameState[6] < 49) {
            // The current layout selects a block of collisionTable rows to test; layout 9 tests rows
            // 23 to 29. A layout with no case leaves the ball unresolved.
            switch (gameState[3]) {
                case 1:
                    checkPinCollision(75, 79, position, tilt);
                    break;
                case 2:
                    checkPinCollision(79, 84, position, tilt);
                    break;
                case 3:
                    checkPinCollision(84, 89, position, tilt);
                    break;
                case 4:
                    checkPinCollision(89, 94, position, tilt);
                    break;
                case 5:
                    checkPinCollision(0, 5, position, tilt);
                    break;
                case 6:
                case 7:
                case 17:
                    checkPinCollision(5, 15, position, tilt);
                    break;
                case 8:
                case 21:
                    checkPinCollision(15, 23, position, tilt);
                    break;
                case 9:
                    checkPinCollision(23, 30, position, tilt);
                    break;
                case 10:
                    checkPinCollision(30, 35, position, tilt);
                    break;
                case 11:
                    checkPinCollision(35, 41, position, tilt);
                    break;
                case 12:
                    checkPinCollision(41, 48, position, tilt);
                    break;
                case 13:
                case 15:
                case 19:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    // These layouts are handled without the mirrored view. The pins are put back
                    // in screen order first, and the column is measured from the nearer edge, 5 or
                    // 49.
                    if (gameState[5] != 0) {
                        gameState[5] = 0;
                        mirrorPins();
                    }
                    int edgeColumn;
                    if (gameState[6] < 28) {
                        edgeColumn = gameState[6] - 5;
                    } else {
                        edgeColumn = 49 - gameState[6];
                    }
                    // Between rows 6 and 26, step = (26 - row) * 2 and target = 22 - (step - 1) /
                    // 2: row 20 gives step 12 and target 17, and row 26 gives step 0 and target
                    // 22. On target, or past it, the first standing pin within 6 columns of the
                    // ball (after adding 29) and under 12 rows away falls. The result layout comes
                    // from shotTable row step, or row step + 1 when the ball is past the target.
                    if (gameState[7] < 27 && gameState[7] > 5) {
                        int step = (26 - gameState[7]) * 2;
                        int target;
                        if (step == 0) {
                            target = 22;
                        } else if (step == 41) {
                            target = 3;
                        } else {
                            target = 22 - (step - 1) / 2;
                        }
                        if (edgeColumn == target) {
                            int pin = 1;
                            while (true) {
                                if (pin >= pinPositions.length) {
                                    break;
                                }
                                if (Math.abs(gameState[6] + 29 - pinPositions[pin][0]) < 7 && gameState[7] - pinPositions[pin][1] < 12 && pinsDown[pin] == 0) {
                                    gameState[4] = shotTable[step * 3 + (tilt - 3)];
                                    // abs(nextInt() % 8) + 1 picks one of the fallen-pin sprites 1
                                    // to 8.
                                    pinsDown[pin] = Math.abs(random.nextInt() % 8) + 1;
                                    gameState[0]++;
                                    gameState[23] = 0;
                                    break;
                                }
                                pin++;
                            }
                        } else if (edgeColumn > target) {
                            for (int pin = 1; pin < pinPositions.length; pin++) {
                                if (Math.abs(gameState[6] + 29 - pinPositions[pin][0]) < 7 && gameState[7] - pinPositions[pin][1] < 12 && pinsDown[pin] == 0) {
                                    gameState[4] = shotTable[(step + 1) * 3 + (tilt - 3)];
                                    gameState[23] = 0;
                                    pinsDown[pin] = Math.abs(random.nextInt() % 8) + 1;
                                    gameState[0]++;
                                    break;
                                }
                            }
                        }
                    }
                    // A resolved hit on the right half switches to the mirrored layout, so the pin
                    // mask below is applied to the mirrored pins. The final mirror call restores
                    // screen order, and gameState[5] stays set for the next roll.
                    if (gameState[23] == 0 && gameState[6] > 27) {
                        gameState[5] = 1;
                        mirrorPins();
                    }
                    break;
                case 14:
                case 18:
                    checkPinCollision(48, 56, position, tilt);
                    break;
                case 16:
                    checkPinCollision(56, 64, position, tilt);
                    break;
                case 20:
                    checkPinCollision(64, 75, position, tilt);
                    break;
            }
        } else if (gameState[7] < 5) {
            gameState[4] = 27;
            gameState[23] = 0;
        }
        if (gameState[23] == 0) {
            int[] bits = new int[10];
            // Expands the layout's mask into bits[0..9], with the least significant bit last: mask
            // 512 sets only bits[0] and knocks pin 1, and mask 1 knocks only pin 10. Pins already
            // down are not counted again.
            int bitmask = pinMasks[gameState[4]];
            int bitIdx = 9;
            do {
                bits[bitIdx] = bitmask % 2;
                bitmask /= 2;
            } while (--bitIdx >= 0);
            int pinIdx = 10;
            do {
                if (pinsDown[pinIdx] == 0 && bits[pinIdx - 1] != 0) {
                    pinsDown[pinIdx] = Math.abs(random.nextInt() % 8) + 1;
                    gameState[0]++;
                }
            } while (--pinIdx > 0);
            if (gameState[0] != 0) {
                // On the first roll of frames 1 to 9, a full strike is turned, about one time in
                // seven, into nine pins with pin 10 standing and layout 1. In about two cases out
                // of three the mirrored flag is also cleared.
                if (gameState[0] == 10 && gameState[1] != 10 && gameState[2] == 1 && Math.abs(random.nextInt() % 7) == 0) {
                    gameState[0] = 9;
                    gameState[4] = 1;
                    pinsDown[10] = 0;
                    if (Math.abs(random.nextInt() % 3) > 0) {
                        gameState[5] = 0;
                    }
                }
                // Sound 0 plays only when at least one pin fell on this roll.
                playSound(0);
            }
        }
        if (gameState[5] != 0) {
            mirrorPins();
        }
    }

    public void checkPinCollision(int from, int to, int x, int column) {
        // Takes the first row from `from` to `to` - 1 whose column range holds x and whose row
        // threshold lies above the ball's row. It sets the result layout from that row's tilt
        // column and resolves the ball; with no match, the ball stays unresolved for the next
        // step.
        for (int idx = from; idx < to; idx++) {
            if (x >= collisionTable[(idx * 6) + 0] && x <= collisionTable[(idx * 6) + 1] && gameState[7] < collisionTable[(idx * 6) + 2]) {
                gameState[4] = collisionTable[(idx * 6) + column];
                gameState[23] = 0;
                break;
            }
        }
    }

    private void mirrorPins() {
        // Mirrors the rack left to right by swapping pin 2 with 3, 4 with 6, 8 with 9 and 7 with
        // 10. Pins 1 and 5 sit on the centre line at x 57 and stay put, and two calls restore the
        // original order.
        int tmp1 = pinsDown[2];
        pinsDown[2] = pinsDown[3];
        pinsDown[3] = tmp1;
        int tmp2 = pinsDown[4];
        pinsDown[4] = pinsDown[6];
        pinsDown[6] = tmp2;
        int tmp3 = pinsDown[8];
        pinsDown[8] = pinsDown[9];
        pinsDown[9] = tmp3;
        int tmp4 = pinsDown[7];
        pinsDown[7] = pinsDown[10];
        pinsDown[10] = tmp4;
    }

    public void animateSetup() {
        // gameState[21] is 0 after animateRoll, so each pass raises gameState[20] by 3. From -30
        // it reaches 3 after 11 passes; then it is set to 0 and finishRoll gets a four-tick
        // countdown.
        if (--gameState[21] <= 0) {
            gameState[21] = 0;
            gameState[20] += 3;
            if (gameState[20] >= 3) {
                gameState[20] = 0;
                gameState[21] = 4;
                state = 12;
                return;
            }
            queueEvent(1, 8, false);
            queueEvent(3, 0, false);
            queueEvent(2, 32768, false);
        }
    }

    public void finishRoll() {
        // After the countdown, records the roll and, on tall screens, copies the pins into this
        // roll's history row. Every fallen pin is then marked -1, so the next drawing shows it
        // gone.
        if (--gameState[21] <= 0) {
            gameState[21] = 0;
            recordScore(gameState[1], gameState[2], gameState[0], gameState[4]);
            queueEvent(2, 1023, false);
            if (screenHeight > 134) {
                for (int pin = 1; pin < pinsDown.length; pin++) {
                    pinsHistory[gameState[2] - 1][pin] = pinsDown[pin];
                }
            }
            for (int pin = 1; pin < pinsDown.length; pin++) {
                if (pinsDown[pin] > 0) {
                    pinsDown[pin] = -1;
                }
            }
            frameTimer = 0;
            gameState[27] = 0;
            gameState[28] = gameState[19];
            state = 15;
            // Ten pins flash the strike overlay (state 14) on the first roll of frames 1 to 9 and
            // on the first roll of frame 10. They also flash it on frame 10's second roll after a
            // first-roll strike, and on a third roll of 10 after a non-zero second roll. Otherwise
            // a spare flashes state 23: a second roll that completes ten after a non-strike first
            // roll, or in frame 10 a third roll that completes ten with the second, as in 10, 3,
            // 7.
            if (gameState[0] == 10 && ((gameState[1] < 10 && gameState[2] == 1) || (rollScores[9][1] == 10 && gameState[2] == 1) || ((rollScores[9][1] == 10 && rollScores[9][2] == 10 && gameState[2] == 2) || (rollScores[9][2] != 0 && bonusRoll == 10)))) {
                gameState[29] = 2;
                queueEvent(1, 48, false);
                queueEvent(4, gameState[29], false);
                queueEvent(2, 2048, false);
                playSound(2);
                state = 14;
            } else if ((rollScores[gameState[1] - 1][1] + rollScores[gameState[1] - 1][2] == 10 && gameState[2] == 2 && rollScores[gameState[1] - 1][1] != 10) || (gameState[1] == 10 && rollScores[9][2] + bonusRoll == 10 && gameState[2] == 3 && rollScores[9][1] + rollScores[9][2] != 10)) {
                playSound(2);
                state = 23;
            }
        }
    }

    // Column 0 holds the frame's pin count, or -2 for a spare and -3 for a strike until the bonus rolls are known; column 3 the running total.
    public void recordScore(int frame, int roll, int pins, int pinPattern) {
        // Marks are set only for a frame's first roll, or frame 10's second roll, when the
        // resulting layout is 5, 6, 11, 17 or 20.
        if ((roll == 1 || (frame == 10 && roll == 2)) && (pinPattern == 5 || pinPattern == 6 || pinPattern == 11 || pinPattern == 17 || pinPattern == 20)) {
            marks[frame - 1][roll - 1] = true;
        }
        // Frame 10's third roll goes to bonusRoll, because each row has only two roll columns.
        if (frame == 10 && roll == 3) {
            bonusRoll = pins;
        } else {
            rollScores[frame - 1][roll] = pins;
        }
        // Frames 1 to 9 get a pending code as soon as a spare or strike is known, or their pin
        // count after an open second roll. Frame 10 is settled here only when its last roll is in:
        // 10, 10, 7 gives 27 on roll 3, and 4, 3 gives 7 on roll 2.
        if (frame != 10) {
            if (roll == 2 && rollScores[frame - 1][1] + rollScores[frame - 1][2] == 10) {
                rollScores[frame - 1][0] = -2;
            } else if (roll == 1 && rollScores[frame - 1][1] == 10) {
                rollScores[frame - 1][0] = -3;
            } else if (roll == 2) {
                rollScores[frame - 1][0] = rollScores[frame - 1][1] + rollScores[frame - 1][2];
            }
        } else if (rollScores[9][1] + rollScores[9][2] >= 10 && roll == 3) {
            rollScores[9][0] = rollScores[9][1] + rollScores[9][2] + bonusRoll;
        } else if (rollScores[9][1] + rollScores[9][2] < 10 && roll == 2) {
            rollScores[9][0] = rollScores[9][1] + rollScores[9][2];
        }
        // Two passes let one roll settle two frames in a row. After a strike in frame 1 and 3, 4
        // in frame 2, frame 2's second roll first gives frame 1 10 + 3 + 4 = 17, then gives frame
        // 2 a running total of 17 + 7 = 24.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (scoreIndex == 0) {
                if (rollScores[0][0] >= 0) {
                    rollScores[0][3] = rollScores[0][0];
                    scoreIndex++;
                } else if (rollScores[0][0] == -2) {
                    if (rollScores[1][1] != -1) {
                        rollScores[0][0] = rollScores[1][1] + 10;
                        rollScores[0][3] = rollScores[0][0];
                        scoreIndex++;
                    }
                } else if (rollScores[0][0] == -3 && rollScores[1][1] != -1) {
                    // Two strikes in a row need the first roll of the frame after next, so 10, 10,
                    // 8 scores 28 for the first frame.
                    if (rollScores[1][1] == 10) {
                        if (rollScores[2][1] != -1) {
                            rollScores[0][0] = rollScores[1][1] + rollScores[2][1] + 10;
                            rollScores[0][3] = rollScores[0][0];
                            scoreIndex++;
                        }
                    } else if (rollScores[1][2] != -1) {
                        rollScores[0][0] = rollScores[1][1] + rollScores[1][2] + 10;
                        rollScores[0][3] = rollScores[0][0];
                        scoreIndex++;
                    }
                }
            } else if (scoreIndex < 8) {
                if (rollScores[scoreIndex][0] >= 0) {
                    rollScores[scoreIndex][3] = rollScores[scoreIndex - 1][3] + rollScores[scoreIndex][0];
                    scoreIndex++;
                } else if (rollScores[scoreIndex][0] == -2) {
                    if (rollScores[scoreIndex + 1][1] != -1) {
                        rollScores[scoreIndex][0] = rollScores[scoreIndex + 1][1] + 10;
                        rollScores[scoreIndex][3] = rollScores[scoreIndex - 1][3] + rollScores[scoreIndex][0];
                        scoreIndex++;
                    }
                } else if (rollScores[scoreIndex][0] == -3 && rollScores[scoreIndex + 1][1] != -1) {
                    if (rollScores[scoreIndex + 1][1] == 10) {
                        if (rollScores[scoreIndex + 2][1] != -1) {
                            rollScores[scoreIndex][0] = rollScores[scoreIndex + 1][1] + rollScores[scoreIndex + 2][1] + 10;
                            rollScores[scoreIndex][3] = rollScores[scoreIndex - 1][3] + rollScores[scoreIndex][0];
                            scoreIndex++;
                        }
                    } else if (rollScores[scoreIndex + 1][2] != -1) {
                        rollScores[scoreIndex][0] = rollScores[scoreIndex + 1][1] + rollScores[scoreIndex + 1][2] + 10;
                        rollScores[scoreIndex][3] = rollScores[scoreIndex - 1][3] + rollScores[scoreIndex][0];
                        scoreIndex++;
                    }
                }
            } else if (scoreIndex == 8) {
                // Frame 9 has no frame after next, so a strike there waits for both of frame 10's
                // first two rolls: 10 followed by 10, 6 gives 26.
                if (rollScores[8][0] >= 0) {
                    rollScores[8][3] = rollScores[7][3] + rollScores[8][0];
                    scoreIndex++;
                } else if (rollScores[8][0] == -2) {
                    if (rollScores[9][1] != -1) {
                        rollScores[8][0] = rollScores[9][1] + 10;
                        rollScores[8][3] = rollScores[7][3] + rollScores[8][0];
                        scoreIndex++;
                    }
                } else if (rollScores[8][0] == -3 && rollScores[9][1] != -1 && rollScores[9][2] != -1) {
                    rollScores[8][0] = rollScores[9][1] + rollScores[9][2] + 10;
                    rollScores[8][3] = rollScores[7][3] + rollScores[8][0];
                    scoreIndex++;
                }
            } else if (scoreIndex == 9) {
                // The condition reduces to an open tenth frame (first roll not 10 and the first
                // two not summing to 10), which settles from its two rolls. A strike or spare
                // waits for bonusRoll.
                if (rollScores[9][1] != 10 && (rollScores[9][1] == 10 || rollScores[9][1] + rollScores[9][2] != 10)) {
                    if (rollScores[9][1] != -1 && rollScores[9][2] != -1) {
                        rollScores[9][0] = rollScores[9][1] + rollScores[9][2];
                        rollScores[9][3] = rollScores[8][3] + rollScores[9][0];
                        scoreIndex++;
                    }
                } else if (bonusRoll != -1) {
                    rollScores[9][0] = rollScores[9][1] + rollScores[9][2] + bonusRoll;
                    rollScores[9][3] = rollScores[8][3] + rollScores[9][0];
                    scoreIndex++;
                }
            }
        }
    }

    public void flashResult() {
        // Alternates four ticks showing the strike (state 14) or spare (state 23) overlay with
        // four ticks of the normal view. When frameTimer passes 30 in a showing phase, which
        // happens at 32, control passes to state 15.
        frameTimer++;
        int flashFlag;
        if (state == 14) {
            flashFlag = 65536;
        } else {
            flashFlag = 262144;
        }
        if (frameTimer % 8 < 4) {
            if (frameTimer > 30) {
                frameTimer = 0;
                state = 15;
                return;
            }
            queueEvent(2, flashFlag, false);
            queueEvent(4, gameState[29], false);
        } else if (frameTimer % 8 > 3) {
            queueEvent(1, 16, false);
            queueEvent(2, 2048, false);
            queueEvent(4, gameState[29], false);
        }
    }

    public void animateClear() {
        // Counts gameState[27] from 0 to 10, one step per tick. Each step redraws with layer-4
        // flag 2 after ten pins, 1 after none and 32 otherwise; then animateWalkAway starts.
        if (gameState[27] < 10) {
            gameState[27]++;
            queueEvent(1, 48, false);
            gameState[29] = 32;
            if (gameState[0] == 10) {
                gameState[29] = 2;
            } else if (gameState[0] == 0) {
                gameState[29] = 1;
            }
            queueEvent(4, gameState[29], false);
            queueEvent(2, 2048, false);
            return;
        }
        frameTimer = 0;
        state = 16;
    }

    public void animateWalkAway() {
        // Moves the aimed sprite down 3 pixels per tick until it passes row 120, alternating
        // layer-4 flags 512 and 1024 (512 << 0 or 1), which draw sprites 39 and 40.
        frameTimer++;
        gameState[19] += 3;
        if (gameState[19] > 120) {
            gameState[21] = 0;
            state = 17;
            return;
        }
        queueEvent(1, 48, false);
        queueEvent(4, 512 << (frameTimer % 2), false);
        queueEvent(2, 2048, false);
    }

    public void animateWalkBack() {
        // First counts gameState[21] from 0 to 4 over four passes, then sets it to -1 and runs the
        // return. Each tick then moves gameState[20] and the aimed sprite up by 3 and alternates
        // flags 2048 and 4096, until the sprite is back at the row finishRoll saved in
        // gameState[28]. At that point the sweep sprite is parked at -32 and state 18 starts the
        // next roll.
        if (gameState[21] >= 0) {
            if (++gameState[21] >= 4) {
                gameState[21] = -1;
                frameTimer = 0;
                return;
            }
            return;
        }
        frameTimer++;
        gameState[20] -= 3;
        queueEvent(1, 32, false);
        if (gameState[20] > -32) {
            queueEvent(1, 8, false);
            queueEvent(3, 0, false);
            queueEvent(2, 32768, false);
        }
        queueEvent(8, 1, false);
        queueEvent(4, 2048 << (frameTimer % 2), false);
        queueEvent(2, 2048, false);
        gameState[19] -= 3;
        if (gameState[19] <= gameState[28]) {
            gameState[20] = -32;
            state = 18;
        }
    }

    public void nextRoll() {
        // Frame and roll were already advanced by advanceFrame, so this only returns to the roll
        // set-up state.
        state = 4;
    }

    public void advanceFrame() {
        if (gameState[1] >= 9) {
            AppHelper.showPromoAndExit();
        }
        // In frames 1 to 9, a strike or a second roll moves to the next frame with a fresh rack.
        // An open first roll moves to roll 2 and makes its result layout the starting layout for
        // that roll. Every path then runs the clear animation (state 21).
        if (gameState[1] != 10) {
            if (gameState[2] == 1) {
                if (gameState[0] == 10) {
                    gameState[2] = 1;
                    gameState[1]++;
                    resetBoard();
                } else {
                    gameState[2]++;
                    gameState[3] = gameState[4];
                }
            } else {
                gameState[2] = 1;
                gameState[1]++;
                resetBoard();
            }
            state = 21;
        } else {
            // Frame 10 allows a third roll only after a strike or a spare, with a fresh rack when
            // the second roll was 10 or made a spare; a first-roll strike also refreshes the rack.
            // Otherwise the next roll starts from the last result layout, as in frames 1 to 9.
            // After roll 3, or after roll 2 of an open frame, the game ends in state 19.
            gameState[2]++;
            if (gameState[2] == 4) {
                state = 19;
            } else if (gameState[2] == 3) {
                if (rollScores[9][1] != 10 && (rollScores[9][1] == 10 || rollScores[9][1] + rollScores[9][2] != 10)) {
                    state = 19;
                } else {
                    if (rollScores[9][2] == 10 || rollScores[9][1] + rollScores[9][2] == 10) {
                        resetBoard();
                    } else {
                        gameState[3] = gameState[4];
                    }
                    state = 21;
                }
            } else {
                if (gameState[0] == 10) {
                    resetBoard();
                } else {
                    gameState[3] = gameState[4];
                }
                state = 21;
            }
            if (state == 19) {
                // At game end the counter is trimmed to 10 and the average of the counted totals
                // is compared with lastScore. gameTotals[0] is still 0 here, because saveScores
                // runs afterwards. With slots 0, 120, 150 and a count of 3, the average is 90, so
                // a total of 130 shows layer-4 flag 2; under 100 or not above the average shows
                // flag 1.
                if (gameState[15] > 10) {
                    gameState[15]--;
                }
                int total = 0;
                for (int frame = 0; frame < gameState[15]; frame++) {
                    total += gameTotals[frame];
                }
                int average = total / gameState[15];
                if (lastScore >= 100 && lastScore > average) {
                    gameState[29] = 2;
                } else {
                    gameState[29] = 1;
                }
                queueEvent(1, 48, false);
                queueEvent(2, 1023, false);
                queueEvent(2, 2048, false);
                queueEvent(4, 2, false);
                saveScores();
                setSoftLabel(0, strings[8]);
                setSoftLabel(1, strings[24]);
            }
        }
    }

    public void handleGameOverKey() {
        // On the game-over screen, 20 or 21 go back to the menu, and 22 opens the message dialog
        // (state 26) with the soft labels cleared.
        if (currentKey == 21 || currentKey == 20) {
            state = 0;
        }
        if (currentKey == Display.KEY_SOFT2) {
            state = 26;
            setSoftLabel(0, null);
            setSoftLabel(1, null);
        }
    }

    public void handleHighScoreKey() {
        // Leaves the high-score screen on code 22 or 20.
        if (currentKey == Display.KEY_SOFT2 || currentKey == 20) {
            state = 0;
        }
    }

    public void saveScores() {
        // Frame 10's running total becomes the newest history entry; it is 0 when saveScores is
        // called from updateMarker's first-throw save.
        gameTotals[0] = rollScores[9][3];
        // A new total above the third best replaces it and bubbles up: with 200, 150, 90 and a new
        // 170, the list becomes 200, 150, 170 and then 200, 170, 150.
        if (rollScores[9][3] > topScores[2]) {
            topScores[2] = rollScores[9][3];
            for (int idx = 2; idx > 0; idx--) {
                if (topScores[idx - 1] < topScores[idx]) {
                    int swap = topScores[idx - 1];
                    topScores[idx - 1] = topScores[idx];
                    topScores[idx] = swap;
                }
            }
        }
        try {
            // Writes 14 ints (56 bytes) from scratchpad position 2, ending before position 62
            // where the part count lives. Write errors are ignored.
            DataOutputStream outStream = Connector.openDataOutputStream(savePathPrefix + 2);
            outStream.writeInt(gameState[15]);
            for (int idx = 0; idx < 10; idx++) {
                outStream.writeInt(gameTotals[idx]);
            }
            for (int idx = 0; idx < 3; idx++) {
                outStream.writeInt(topScores[idx]);
            }
            outStream.flush();
            outStream.close();
        } catch (IOException ex) {
        }
    }

    public void loadScores() {
        try {
            // Reads the same 14-int layout as saveScores, then reads and discards one more int. A
            // read error leaves the arrays at their allocated zeros, so a first run shows no
            // history.
            DataInputStream inStream = Connector.openDataInputStream(savePathPrefix + 2);
            gameState[15] = inStream.readInt();
            for (int idx = 0; idx < 10; idx++) {
                gameTotals[idx] = inStream.readInt();
            }
            for (int idx = 0; idx < 3; idx++) {
                topScores[idx] = inStream.readInt();
            }
            inStream.readInt();
            inStream.close();
        } catch (IOException ex) {
        }
    }

    public void handleOptionsKey() {
        // A five-item options menu with wrap-around, so moving back from 0 gives 4. Code 22 or
        // item 0 return to the main menu with item 2 selected. Item 1 toggles sound, item 2 runs
        // help in blocking state 25, and items 3 and 4 leave through AppHelper.
        if (currentKey == 17 || currentKey == 2) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 4;
            }
            queueEvent(9, 0, false);
            playSound(3);
        } else if (currentKey == 19 || currentKey == 8) {
            menuIndex++;
            if (menuIndex > 4) {
                menuIndex = 0;
            }
            queueEvent(9, 0, false);
            playSound(3);
        } else if (currentKey == Display.KEY_SOFT2) {
            state = 0;
            menuIndex = 2;
        } else if (currentKey == 20 || currentKey == 5) {
            switch (menuIndex) {
                case 0:
                    state = 0;
                    menuIndex = 2;
                    break;
                case 1:
                    soundOn = !soundOn;
                    queueEvent(9, 0, false);
                    break;
                case 2:
                    state = 25;
                    setSoftLabel(0, null);
                    setSoftLabel(1, strings[8]);
                    runHelp();
                    state = 0;
                    break;
                case 3:
                    AppHelper.showPromoAndExit();
                    break;
                case 4:
                    AppHelper.showPromoAndExit();
                    break;
            }
        }
    }

    public void requeueScreen() {
        // Rebuilds the whole screen for the current state by queueing all of its layers, the first
        // one carrying the clear bit. The in-game states all queue the same layer set, and states
        // with no case queue nothing.
        switch (state) {
            case 0:
                queueEvent(0, 4194303, true);
                queueEvent(8, 15, false);
                return;
            case 1:
                queueEvent(0, 4194303, true);
                queueEvent(8, 15, false);
                return;
            case 2:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 3:
            case 22:
            default:
                return;
            case 4:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 5:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 6:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 7:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 8:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 9:
            case 10:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 11:
            case 12:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 14:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 15:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 16:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 17:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 18:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 19:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 20:
                queueEvent(6, 0, false);
                queueEvent(8, 15, false);
                return;
            case 21:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 23:
                queueEvent(1, 4194303, true);
                queueEvent(3, 0, false);
                queueEvent(2, 32768, false);
                queueEvent(4, gameState[29], false);
                queueEvent(8, 15, false);
                queueEvent(2, 3071, false);
                return;
            case 24:
                queueEvent(0, 11, true);
                queueEvent(8, 15, false);
                queueEvent(9, 0, false);
                return;
            case 26:
                queueEvent(10, 0, false);
                return;
        }
    }

    public synchronized void renderFrame() {
        // Drains the queue between lock and unlock(true), drawing the queued layers oldest first.
        graphics.lock();
        while (eventQueue[0] != -1) {
            int event = dequeueEvent();
            if (event != -1) {
                int eventType = getEventType(event);
                int eventData = getEventData(event);
                // An event's clear bit fills the whole screen before its layer is drawn, which is
                // why only the first event of a full redraw carries it.
                if ((event & 1) != 0) {
                    graphics.setColor(Graphics.getColorOfName(Graphics.BLACK));
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                // Types 5 and 7 draw nothing. Here break and continue both go back to the loop
                // test.
                switch (eventType) {
                    case 0:
                        drawBackground(eventData);
                        continue;
                    case 1:
                        drawLane(eventData);
                        break;
                    case 2:
                        drawGameLayer(eventData);
                        continue;
                    case 3:
                        drawPins();
                        continue;
                    case 4:
                        drawAimedSprite(eventData);
                        continue;
                    case 6:
                        drawHighScores();
                        continue;
                    case 8:
                        drawFrameBorders(eventData);
                        break;
                    case 9:
                        drawMenu();
                        continue;
                    case 10:
                        exitDialog.draw(graphics);
                        continue;
                }
            } else {
                break;
            }
        }
        graphics.unlock(true);
    }

    /**
     * Nothing is drawn here; all drawing goes through renderFrame on the run() thread.
     */
    public void paint(Graphics graphics) {
    }

    public boolean queueEvent(int type, int data, boolean clear) {
        int encoded = encodeEvent(type, data, clear);
        // Holds at most 15 events; a 16th is dropped and false returned, and the callers here
        // ignore the result.
        if (eventCount + 1 == 16) {
            return false;
        }
        eventQueue[eventCount] = encoded;
        eventCount++;
        return true;
    }

    public int dequeueEvent() {
        // Takes the front entry and shifts the rest one slot left, refilling the tail with -1. On
        // an empty queue it returns -1 and eventCount stays at 0.
        int first = eventQueue[0];
        for (int idx = 1; idx < 16; idx++) {
            eventQueue[idx - 1] = eventQueue[idx];
            eventQueue[idx] = -1;
        }
        eventCount--;
        if (eventCount < 0) {
            eventCount = 0;
        }
        return first;
    }

    // Bit 0 asks for a screen clear, bits 1-8 hold the layer type, bits 9 and up its flags.
    public int encodeEvent(int type, int data, boolean clear) {
        // Type 2 with data 2048 encodes to 4 + 1048576 = 1048580, from which getEventType gives
        // back 2 and getEventData 2048. Data must fit in 22 bits; 4194303 is the largest value and
        // keeps the result positive, apart from the -1 empty marker.
        int encoded = (type << 1) | (data << 9);
        if (clear) {
            encoded++;
        }
        return encoded;
    }

    public int getEventType(int event) {
        // Inverse of encodeEvent; each mask drops the clear bit and the other field.
        return (event >> 1) & 255;
    }

    public int getEventData(int event) {
        return (event >> 9) & 4194303;
    }

    public void drawBackground(int flags) {
        // Flag 8 (or the all-ones value) draws the backdrop, 1 the sprite at the top left, 4 the
        // three menu items with the selected one highlighted, and 2 the sprite resting on row 128.
        int rowHeight = smallFont.getHeight();
        if (flags == 4194303 || (flags & 8) != 0) {
            drawSprite(images[88], 60, 0, true, 34);
            // On short screens with a positive vertical offset, the band above the board is filled
            // as well.
            if (offsetY > 0 && screenHeight < 134) {
                graphics.setColor(Graphics.getColorOfRGB(200, 60, 40));
                graphics.fillRect(0, 0, screenWidth, offsetY);
            }
        }
        if ((flags & 1) != 0) {
            drawSprite(images[49], 10, 2, true, 10);
        }
        if ((flags & 4) != 0) {
            int baseY = 82;
            // Items sit one font height apart from row 82. The selected item gets a marker sprite
            // and a cyan label, the others grey.
            for (int item = 0; item < 3; item++) {
                if (item == menuIndex) {
                    drawSprite(images[86], 10, baseY + (item * rowHeight), true, 10);
                    drawText(strings[10 + item], 60, baseY + (item * rowHeight), true, 34, Graphics.getColorOfRGB(0, 255, 255), Graphics.getColorOfRGB(50, 50, 50));
                } else {
                    drawText(strings[10 + item], 60, baseY + (item * rowHeight), true, 34, Graphics.getColorOfRGB(175, 175, 175), Graphics.getColorOfRGB(50, 50, 50));
                }
            }
        }
        if ((flags & 2) != 0) {
            drawSprite(images[87], 60, 128 - images[87].getHeight(), true, 34);
        }
    }

    public void drawLane(int flags) {
        // Three sprites (43, 44, 45) at rows 94, 37 and 0, each in three horizontal positions: one
        // sprite width left of x 33 (bits 4, 2, 1), at 33 (bits 32, 16, 8), and one width right
        // (bits 256, 128, 64). Flag 48, for example, draws 43 and 44 at the centre.
        if ((flags & 4) != 0) {
            drawSprite(images[43], 33 - images[43].getWidth(), 94, true, 10);
        }
        if ((flags & 2) != 0) {
            drawSprite(images[44], 33 - images[44].getWidth(), 37, true, 10);
        }
        if ((flags & 1) != 0) {
            drawSprite(images[45], 33 - images[45].getWidth(), 0, true, 10);
        }
        if ((flags & 32) != 0) {
            drawSprite(images[43], 33, 94, true, 10);
        }
        if ((flags & 16) != 0) {
            drawSprite(images[44], 33, 37, true, 10);
        }
        if ((flags & 8) != 0) {
            drawSprite(images[45], 33, 0, true, 10);
        }
        if ((flags & 256) != 0) {
            drawSprite(images[43], 33 + images[43].getWidth(), 94, true, 10);
        }
        if ((flags & 128) != 0) {
            drawSprite(images[44], 33 + images[44].getWidth(), 37, true, 10);
        }
        if ((flags & 64) != 0) {
            drawSprite(images[45], 33 + images[45].getWidth(), 0, true, 10);
        }
    }

    public void drawGameLayer(int flags) {
        // Flag 2048 draws the marker track and the scoreboard, 16384 the ball while unresolved,
        // and 32768 the sweep sprite at row gameState[20]. 65536 and 262144 draw the overlays
        // flashResult uses, 131072 an indicator at gameState[27], and bits 0 to 9 the frame
        // cells.
        int align = 10;
        if ((flags & 2048) != 0) {
            // When no marker counter is set yet, only the empty track sprite is drawn.
            if (ballState[0] < 0 && ballState[1] < 0 && ballState[2] <= 0) {
                drawSprite(images[47], -10, 111, true, align);
            } else {
                drawMarkers();
            }
            drawScoreboard();
        }
        if ((flags & 16384) != 0 && gameState[23] != 0) {
            drawSprite(images[19], gameState[6] + 29, gameState[7], true, align);
        }
        if ((flags & 32768) != 0) {
            drawSprite(images[46], 41, gameState[20], true, align);
            if (screenHeight > 134) {
                drawSprite(images[52], -20, -23, true, 10);
                if (offsetY - 23 > 0) {
                    graphics.setColor(Graphics.getColorOfRGB(0, 103, 56));
                    graphics.fillRect(-20 + offsetX, 0, images[52].getWidth(), offsetY - 23);
                }
            }
            if (offsetY > 0 && screenHeight < 134) {
                graphics.setColor(Graphics.getColorOfRGB(0, 0, 0));
                graphics.fillRect(0, 0, screenWidth, offsetY);
            }
        }
        if ((flags & 65536) != 0) {
            drawSprite(images[48], 33, 37, true, align);
        }
        if ((flags & 262144) != 0) {
            drawSprite(images[102], 33, 37, true, align);
        }
        if ((flags & 131072) != 0) {
            drawSprite(images[19], indicatorPositions[gameState[27] * 2], indicatorPositions[(gameState[27] * 2) + 1], true, align);
        }
        // drawFrames reads the low ten bits itself, so 1023 redraws every frame and 3071 draws the
        // frames plus the track.
        if ((flags & 1023) != 0) {
            drawFrames(flags);
        }
    }

    public void drawPins() {
        int align = 10;
        // Draws from pin 10 back to pin 1, so nearer pins overlap farther ones. A fallen pin uses
        // sprite 21 plus its value 1 to 8, drawn three pixels higher, and -1 skips the pin.
        for (int pin = pinsDown.length - 1; pin > 0; pin--) {
            if (pinsDown[pin] >= 0) {
                if (pinsDown[pin] == 0) {
                    drawSprite(images[21], pinPositions[pin][0], pinPositions[pin][1], true, align);
                } else if (pinsDown[pin] < 9) {
                    drawSprite(images[21 + pinsDown[pin]], pinPositions[pin][0], pinPositions[pin][1] - 3, true, align);
                }
            }
        }
        // On tall screens the top border sprite is redrawn over the pins.
        if (screenHeight > 134) {
            drawSprite(images[52], -20, -23, true, 10);
        }
    }

    public void drawFrames(int flags) {
        // Frames 1 to 5 sit in a left column at x -20 and frames 6 to 10 in a right column at 87,
        // in rows 20 pixels apart from row 2; frame 10 uses its own cell sprite. The current frame
        // gets a highlight sprite. Screens wider than 140 also get a second label sprite, taken
        // from 92 onwards for the current frame and from 68 onwards otherwise.
        int[] baseX = {-20, 87};
        int[] rowY = {2, 22, 42, 62, 82};
        int bit = 1;
        for (int frame = 0; frame < 10; frame++) {
            if ((flags & bit) != 0) {
                int x1;
                int y1;
                int x2;
                int y2;
                if (frame < 5) {
                    drawSprite(images[17], baseX[0], rowY[frame % 5], true, 10);
                    x1 = 44;
                    y1 = 14;
                    x2 = 3;
                    y2 = 3;
                    if (frame == gameState[1] - 1) {
                        drawSprite(images[84], baseX[0], rowY[frame % 5], true, 10);
                    }
                } else {
                    if (frame == 9) {
                        drawSprite(images[18], baseX[1], rowY[frame % 5], true, 10);
                    } else {
                        drawSprite(images[51], baseX[1], rowY[frame % 5], true, 10);
                    }
                    x1 = 2;
                    y1 = 2;
                    x2 = 37;
                    y2 = 5;
                    if (frame == gameState[1] - 1) {
                        drawSprite(images[85], baseX[1], rowY[frame % 5], true, 10);
                    }
                }
                drawSprite(images[56 + frame], baseX[frame / 5] + x1, rowY[frame % 5] + y1, true, 10);
                if (screenWidth > 140) {
                    int imageIndex;
                    if (frame == gameState[1] - 1) {
                        imageIndex = 92;
                    } else {
                        imageIndex = 68;
                    }
                    drawSprite(images[imageIndex + frame], baseX[frame / 5] + x2, rowY[frame % 5] + y2, true, 10);
                }
                drawScoreCell(frame + 1);
            }
            // bit becomes the mask for the next frame, so bit k selects frame k + 1.
            bit = 1 << (frame + 1);
        }
    }

    public void drawScoreCell(int frame) {
        // Takes a 1-based frame number and stops drawing at the first roll still at -1. In frames
        // 1 to 9, a first-roll 10 draws sprite 15 and skips roll 2, and a 0 draws sprite 11 or 12.
        // A second roll that completes ten draws 13, and any other count draws its digit sprite,
        // with the mark sprite over it when set.
        frame--;
        int align = 10;
        int x = cellX[frame];
        byte y = cellY[frame];
        for (int roll = 1; roll < 3; roll++) {
            if (frame != 9) {
                if (rollScores[frame][roll] == -1) {
                    return;
                }
                if (rollScores[frame][roll] == 10 && roll == 1) {
                    drawSprite(images[15], x + 8, y - 1, true, align);
                    roll = 2;
                } else if (rollScores[frame][roll] == 0) {
                    if (roll == 1) {
                        drawSprite(images[11], x, y, true, align);
                    } else {
                        drawSprite(images[12], x + 10, y, true, align);
                    }
                } else if (rollScores[frame][1] + rollScores[frame][2] == 10 && roll == 2) {
                    drawSprite(images[13], x + 8, y - 1, true, align);
                } else if (rollScores[frame][roll] >= 0) {
                    if (roll == 2) {
                        x = cellX[frame] + 10;
                    }
                    drawSprite(images[rollScores[frame][roll]], x, y, true, align);
                    if (marks[frame][roll - 1]) {
                        drawSprite(images[89], x - 4, y - 2, true, align);
                    }
                    x = cellX[frame];
                }
            } else {
                // Frame 10 draws each of its two roll columns, using sprite 16 for a 10 and 14 for
                // a spare, with the numbers placed by drawNumber.
                if (rollScores[frame][roll] == -1) {
                    return;
                }
                if (rollScores[frame][roll] == 10 && rollScores[frame][1] != 0) {
                    if (roll == 1) {
                        drawSprite(images[16], x - 1, y - 1, true, align);
                    }
                    if (roll == 2) {
                        drawSprite(images[16], x + 7, y - 1, true, align);
                    }
                } else if (rollScores[frame][roll] == 0) {
                    if (roll == 1) {
                        drawSprite(images[11], x, y, true, align);
                    }
                    if (roll == 2) {
                        if (rollScores[frame][1] == 10) {
                            drawSprite(images[11], x + 8, y, true, align);
                        } else {
                            drawSprite(images[12], x + 8, y, true, align);
                        }
                    }
                } else if (roll == 2 && rollScores[frame][1] + rollScores[frame][2] == 10) {
                    drawSprite(images[14], x + 7, y - 1, true, align);
                } else if (roll == 1) {
                    drawNumber(x - 10, y, rollScores[frame][roll], marks[frame][roll - 1]);
                    if (marks[frame][roll - 1]) {
                        drawSprite(images[90], x - 2, y - 2, true, align);
                    }
                } else if (roll == 2) {
                    drawNumber(x - 2, y, rollScores[frame][roll], marks[frame][roll - 1]);
                    if (marks[frame][roll - 1]) {
                        drawSprite(images[90], x + 6, y - 2, true, align);
                    }
                }
            }
        }
        // The running total sits 9 pixels below the rolls. Drawing it updates lastScore, so the
        // scoreboard and the game-end check see the latest total drawn.
        if (frame < 9) {
            if (rollScores[frame][3] >= 0) {
                drawNumber(x, y + 9, rollScores[frame][3], false);
                lastScore = rollScores[frame][3];
            }
        } else {
            if (rollScores[frame][3] != -1) {
                drawNumber(x + 1, y + 9, rollScores[frame][3], false);
                lastScore = rollScores[frame][3];
            }
            // The third roll of frame 10 goes in a slot 15 or 16 pixels to the right: sprite 16
            // for a 10 after a non-zero second roll, 14 when it completes ten with the second roll
            // after a first-roll strike, 12 for 0, and digits otherwise.
            if (rollScores[frame][2] != 0 && bonusRoll == 10) {
                drawSprite(images[16], x + 15, y - 1, true, align);
            } else if (rollScores[frame][1] == 10 && rollScores[frame][2] + bonusRoll == 10) {
                drawSprite(images[14], x + 15, y - 1, true, align);
            } else if (bonusRoll == 0) {
                drawSprite(images[12], x + 16, y - 1, true, align);
            } else if (bonusRoll > 0) {
                drawNumber(x + 6, y, bonusRoll, false);
            }
        }
    }

    public void drawNumber(int x, int y, int value, boolean marked) {
        // Shifts shorter numbers left by less, so the last digit lands at x + 14, x + 12 or x + 10
        // for three, two or one digits; a 7 drawn at x 30 puts its digit at 40.
        if (value > 99) {
            drawNumberAt(value, x, y, marked);
        } else if (value > 9) {
            drawNumberAt(value, x - 2, y, marked);
        } else {
            drawNumberAt(value, x - 4, y, marked);
        }
    }

    public void drawNumberAt(int value, int x, int y, boolean marked) {
        int digitBase = 0;
        // Draws up to three digits 7 pixels apart from images 0 to 9, leaving out leading
        // positions, so 57 draws its digits at x + 7 and x + 14.
        if (value > 99) {
            drawSprite(images[(value / 100) + digitBase], x, y, true, 10);
        }
        if (value > 9) {
            drawSprite(images[((value % 100) / 10) + digitBase], x + 7, y, true, 10);
        }
        drawSprite(images[(value % 10) + digitBase], x + 14, y, true, 10);
    }

    public void drawAimedSprite(int flags) {
        // Bit k of the flags draws sprite 30 + k at the aim position, so 64 draws sprite 36 and
        // 2048 sprite 41. Several set bits draw several sprites in the same place.
        int[] spriteIndices = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42};
        int bit = 1;
        for (int idx = 0; idx < spriteIndices.length; idx++) {
            if ((bit & flags) != 0) {
                drawSprite(images[spriteIndices[idx]], gameState[18], gameState[19], true, 10);
            }
            bit = 1 << (idx + 1);
        }
    }

    public void drawMarkers() {
        // Draws the track and up to three markers, the moving one and the two pressed positions,
        // each placed by markerX.
        drawSprite(images[47], -10, 111, true, 10);
        drawSprite(images[20], markerX(ballState[2]), 111, true, 10);
        if (ballState[0] != -1) {
            drawSprite(images[20], markerX(ballState[0]), 111, true, 10);
        }
        if (ballState[1] != -1) {
            drawSprite(images[20], markerX(ballState[1]), 111, true, 10);
        }
    }

    public void drawHighScores() {
        int total = 0;
        int lineSpacing = smallFont.getHeight() + 3;
        drawSprite(images[91], 60, 0, true, 34);
        drawText(strings[11], 60, 12, true, 34, Graphics.getColorOfRGB(255, 255, 255), Graphics.getColorOfRGB(50, 50, 50));
        drawText(strings[13], 60, 35, true, 34, Graphics.getColorOfRGB(255, 255, 0), Graphics.getColorOfRGB(50, 50, 50));
        for (int line = 0; line < 3; line++) {
            drawText((line + 1) + ".", 30, 50 + (line * lineSpacing), true, 10, Graphics.getColorOfRGB(255, 255, 255), Graphics.getColorOfRGB(50, 50, 50));
        }
        drawText(strings[14], 60, 95, true, 34, Graphics.getColorOfRGB(100, 100, 255), Graphics.getColorOfRGB(50, 50, 50));
        // With history present, shows the three best totals and the average of the counted totals.
        // Before any game it shows dashes instead, which also avoids dividing by a zero count.
        if (gameState[15] > 0) {
            for (int line = 0; line < 3; line++) {
                drawNumberAt(topScores[line], 50, 52 + (line * lineSpacing), false);
            }
            for (int line = 0; line < gameState[15]; line++) {
                total += gameTotals[line];
            }
            drawNumberAt(total / gameState[15], 50, 113, false);
            return;
        }
        for (int line = 0; line < 3; line++) {
            drawDashes(50, 50 + (line * lineSpacing), true);
        }
        drawDashes(50, 113, true);
    }

    public void drawFrameBorders(int flags) {
        // Works only on screens wider than 140 or taller than 134. Bits 1, 2, 4 and 8 draw the
        // top, bottom, left and right border sprites. Plain fills in the border colour then cover
        // any screen area beside the top sprite and, when the board sits more than 23 pixels down,
        // the bands above and below it.
        if (screenWidth > 140 || screenHeight > 134) {
            if ((flags & 1) != 0) {
                drawSprite(images[52], -20, -23, true, 10);
            }
            if ((flags & 2) != 0) {
                drawSprite(images[53], -20, 134, true, 10);
            }
            if ((flags & 4) != 0) {
                drawSprite(images[54], -20, 0, true, 10);
            }
            if ((flags & 8) != 0) {
                drawSprite(images[55], 125, 0, true, 10);
            }
            if (screenWidth > images[52].getWidth()) {
                int sideWidth = (screenWidth - images[52].getWidth()) / 2;
                graphics.setColor(Graphics.getColorOfRGB(0, 103, 56));
                graphics.fillRect(0, 0, sideWidth, screenHeight);
                graphics.fillRect(screenWidth - sideWidth, 0, sideWidth, screenHeight);
            }
            if (offsetY - 23 > 0) {
                int bandHeight = offsetY - 23;
                int bottomY = offsetY + images[54].getHeight() + images[53].getHeight();
                graphics.setColor(Graphics.getColorOfRGB(0, 103, 56));
                graphics.fillRect(-20 + offsetX, 0, images[52].getWidth(), bandHeight);
                graphics.fillRect(-20 + offsetX, bottomY, images[52].getWidth(), bandHeight);
            }
        }
    }

    public void drawDashes(int x, int y, boolean relative) {
        // Three copies of sprite 12, 4 pixels apart, stand in for a number.
        drawSprite(images[12], x, y, relative, 10);
        drawSprite(images[12], x + 4, y, relative, 10);
        drawSprite(images[12], x + 8, y, relative, 10);
    }

    private int markerX(int step) {
        // Maps the marker counter to an x on a back-and-forth track: 0 to 9 run left from 57 in
        // 6-pixel steps, 10 to 27 run right from 9, and 28 on run left from 105. So 12 gives 21
        // and 30 gives 93.
        if (step < 10) {
            return 57 - (step * 6);
        }
        if (step < 28) {
            return 9 + ((step - 10) * 6);
        }
        return 105 - ((step - 28) * 6);
    }

    public void drawSprite(Image image, int x, int y, boolean relative, int align) {
        // Align bits 2 and 8 keep y and x as the top-left corner, 4 anchors the bottom, 16 the
        // right edge, and 32 centres horizontally. The common value 10 means top-left and 34
        // top-centre: a 40-wide sprite at x 60 with 34 is drawn from x 40 plus offsetX.
        if (relative) {
            x += offsetX;
            y += offsetY;
        }
        if ((align & 2) != 0) {
            y += 0;
        } else if ((align & 4) != 0) {
            y -= image.getHeight();
        }
        if ((align & 8) != 0) {
            x += 0;
        } else if ((align & 16) != 0) {
            x -= image.getWidth();
        }
        if ((align & 32) != 0) {
            x -= image.getWidth() / 2;
        }
        graphics.drawImage(image, x, y);
    }

    public void drawText(String text, int x, int y, boolean relative, int align, int textColor, int outlineColor) {
        // Uses the same alignment bits as drawSprite, except that 2 moves y down by the font
        // height. The text is drawn four times in the outline colour, one pixel left, right, up
        // and down, then once on top in the text colour.
        if (relative) {
            x += offsetX;
            y += offsetY;
        }
        if ((align & 2) != 0) {
            y += smallFont.getHeight();
        } else if ((align & 4) != 0) {
            y += 0;
        }
        if ((align & 8) != 0) {
            x += 0;
        } else if ((align & 16) != 0) {
            x -= smallFont.stringWidth(text);
        }
        if ((align & 32) != 0) {
            x -= smallFont.stringWidth(text) / 2;
        }
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y);
        graphics.drawString(text, x + 1, y);
        graphics.drawString(text, x, y - 1);
        graphics.drawString(text, x, y + 1);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y);
    }

    public void drawMenu() {
        // Draws the options panel with a moved origin: a 102-pixel square with 3-pixel corner
        // cuts, outlined, with a rule inside each edge. Five rows of 91 / 5 = 18 pixels start at y
        // 6, and the selected row is filled with its label in yellow.
        String[] labels = {strings[20], "sound", strings[23], strings[24], "下載更多遊戲"};
        int[] xs = {0, 3, 99, 102, 102, 99, 3, 0, 0};
        int[] ys = {3, 0, 0, 3, 99, 102, 102, 99, 3};
        int itemHeight = 91 / labels.length;
        int fontHeight = smallFont.getHeight();
        labels[1] = soundOn ? strings[21] : strings[22];
        graphics.setOrigin((screenWidth - 102) / 2, 15 + ((screenHeight - 102) / 2));
        graphics.setColor(Graphics.getColorOfRGB(0, 80, 80));
        graphics.fillPolygon(xs, ys, 9);
        graphics.setColor(Graphics.getColorOfRGB(0, 175, 95));
        graphics.drawPolyline(xs, ys, 9);
        graphics.setColor(Graphics.getColorOfRGB(255, 48, 0));
        graphics.drawLine(3, 2, 99, 2);
        graphics.drawLine(3, 100, 99, 100);
        graphics.drawLine(2, 3, 2, 99);
        graphics.drawLine(100, 3, 100, 99);
        graphics.fillRect(3, 6 + (menuIndex * itemHeight), 97, itemHeight);
        for (int item = 0; item < labels.length; item++) {
            int color;
            if (menuIndex == item) {
                color = Graphics.getColorOfRGB(255, 255, 0);
            } else {
                color = Graphics.getColorOfRGB(240, 240, 240);
            }
            String label = labels[item];
            int itemY = 6 + (((itemHeight - fontHeight) / 2) + (item * itemHeight));
            drawText(label, 13, itemY, false, 10, color, Graphics.getColorOfRGB(0, 0, 0));
        }
        // Resetting the origin matters, because the other draw methods only add offsetX and
        // offsetY to their coordinates.
        graphics.setOrigin(0, 0);
    }

    public void runHelp() {
        int done = 0;
        // Blocks the run() thread until help is closed. It repaints when asked (handleKey
        // returning 1, or a resume setting redrawFlag) and polls the keypad once per tick. On a
        // return of 2 it clears the screen and drops buffered keys.
        graphics.setOrigin(0, 0);
        graphics.setColor(Graphics.getColorOfRGB(0, 0, 0));
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        helpScreen.resetScroll();
        int redraw = 1;
        while (done == 0) {
            PhoneSystem.setAttribute(0, 1);
            if (redraw != 0 || redrawFlag) {
                redrawFlag = false;
                graphics.lock();
                redraw = 0;
                helpScreen.paint(graphics);
                graphics.unlock(true);
            }
            int action = helpScreen.handleKey(getKeypadState());
            waitFrames(1);
            switch (action) {
                case 1:
                    redraw = 1;
                    break;
                case 2:
                    done = 1;
                    graphics.setColor(Graphics.getColorOfRGB(0, 0, 0));
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    clearKeyBuffer();
                    break;
            }
        }
    }

    public void drawScoreboard() {
        // Always draws the two bottom sprites at row 122. On tall screens it also draws a panel
        // for each roll of the frame (three in frame 10), using live pinsDown for the current roll
        // and pinsHistory for the others. Sprite 78 marks each standing pin at the local offsets
        // table position, and the last total follows in three digits from sprites 67 to 76.
        int rowCount = 2;
        int[][] offsets = {new int[]{0, 0}, new int[]{9, 16}, new int[]{7, 12}, new int[]{11, 12}, new int[]{5, 8}, new int[]{9, 8}, new int[]{13, 8}, new int[]{3, 4}, new int[]{7, 4}, new int[]{11, 4}, new int[]{15, 4}};
        int[] pinsRow = new int[11];
        drawSprite(images[82], 14, 122, true, 10);
        drawSprite(images[83], 82, 122, true, 10);
        if (screenHeight <= 134) {
            return;
        }
        if (gameState[1] == 10) {
            rowCount = 3;
        }
        for (int roll = 0; roll < rowCount; roll++) {
            drawSprite(images[80], 0 + (images[80].getWidth() * roll), 130, true, 10);
            if (roll == gameState[2] - 1) {
                drawSprite(images[79], 16 + (images[80].getWidth() * roll), 144, true, 10);
                for (int pin = 1; pin < pinsRow.length; pin++) {
                    pinsRow[pin] = pinsDown[pin];
                }
            } else {
                for (int pin = 1; pin < pinsRow.length; pin++) {
                    pinsRow[pin] = pinsHistory[roll][pin];
                }
            }
            drawSprite(images[56 + roll], 17 + (images[80].getWidth() * roll), 145, true, 10);
            int pin = pinsRow.length - 1;
            while (pin > 0) {
                if (pinsRow[pin] >= 0 && pinsRow[pin] == 0) {
                    drawSprite(images[78], 0 + offsets[pin][0] + (images[80].getWidth() * roll), 130 + offsets[pin][1], true, 10);
                }
                pin--;
            }
        }
        drawSprite(images[81], 73, 130, true, 10);
        drawSprite(images[67 + (lastScore / 100)], 73, 140, true, 10);
        drawSprite(images[67 + ((lastScore % 100) / 10)], 85, 140, true, 10);
        drawSprite(images[67 + (lastScore % 10)], 97, 140, true, 10);
        drawSprite(images[66], 110, 143, true, 10);
    }

    public void playSound(int index) {
        // Nothing plays when sound is off or the slot failed to load. Any sound already playing is
        // stopped first so the newest one starts, and platform errors are swallowed.
        if (sounds[index] == null || !soundOn) {
            return;
        }
        try {
            audioPresenter.stop();
        } catch (Exception ex) {
        }
        try {
            audioPresenter.setSound(sounds[index]);
            audioPresenter.play();
        } catch (Exception ex) {
        }
    }

    public void showMessage(String message) {
        // Takes the display back and draws the dialog in a busy loop until code 20 is read, then
        // passes to AppHelper.showPromoAndExit.
        Display.setCurrent(this);
        MessageDialog dialog = new MessageDialog(this, 2, "", 95, smallFont);
        dialog.setMessage(message);
        while (20 != readKey()) {
            graphics.lock();
            dialog.draw(graphics);
            graphics.unlock(true);
        }
        AppHelper.showPromoAndExit();
    }

    public void waitFrames(int frames) {
        // Spins with Thread.yield until processEvent has counted the given number of ticks, then
        // resyncs lastTick so run()'s next wait check starts fresh.
        lastTick = tickCount;
        while (tickCount - lastTick < frames) {
            Thread.yield();
        }
        lastTick = tickCount;
    }

    public void startTicker(int interval) {
        // The TimerThread is created only once, while backlightInterval is recomputed on every call.
        if (tickThread == null) {
            tickThread = new TimerThread(this, interval);
            tickThread.start();
        }
        backlightInterval = 6400 / interval;
    }

    // Returns 32 when no key is waiting.
    public int readKey() {
        if (keyReadPos == keyWritePos) {
            return 32;
        }
        // Reads, then advances; & 31 wraps position 31 back to 0.
        byte key = keyBuffer[keyReadPos];
        keyReadPos++;
        keyReadPos &= 31;
        return key;
    }

    public void clearKeyBuffer() {
        // Discards pending keys by moving the read position to the write position; the bytes
        // themselves are left in place.
        keyReadPos = keyWritePos;
    }

    public int downloadFile(String path, int offset) {
        // Copies the file at the application's source URL plus path into the scratchpad from
        // offset, in 256-byte reads, and returns the byte count it added up. A SecurityException
        // shows string 25. Other failures retry after 1024 ms, and from the sixth failure on they
        // show string 26 first.
        byte[] buffer = new byte[256];
        int total = 0;
        HttpConnection connection = null;
        DataInputStream inStream = null;
        DataOutputStream outStream = null;
        try {
            int attempts = 0;
            while (true) {
                try {
                    // A retry writes the file again from offset, so only its own bytes count.
                    total = 0;
                    connection = (HttpConnection) Connector.open(app.getSourceURL() + path, Connector.READ, true);
                    connection.setRequestMethod("GET");
                    connection.connect();
                    inStream = new DataInputStream(connection.openInputStream());
                    outStream = Connector.openDataOutputStream(savePathPrefix + offset);
                    int bytesRead;
                    while ((bytesRead = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, bytesRead);
                        total += bytesRead;
                    }
                    inStream.close();
                    outStream.flush();
                    outStream.close();
                    connection.close();
                    break;
                } catch (SecurityException ex) {
                    showMessage(strings[25]);
                } catch (Exception ex) {
                    // What this attempt opened is closed before the next one; a null ends it.
                    try {
                        connection.close();
                        inStream.close();
                        outStream.close();
                    } catch (Exception closeEx) {
                    }
                    if (attempts >= 5) {
                        showMessage(strings[26]);
                    }
                    Thread.sleep(1024);
                }
                attempts++;
            }
        } catch (Exception ex) {
            showMessage("download error!");
        }
        return total;
    }

    public void loadStrings() {
        try {
            // Skips a leading short, then reads 33 UTF strings in order into stringsRaw. Any
            // failure is ignored and leaves the remaining slots null.
            DataInputStream inStream = Connector.openDataInputStream("resource:///strs.str");
            inStream.readShort();
            for (int idx = 0; idx < 33; idx++) {
                stringsRaw[idx] = inStream.readUTF();
            }
            inStream.close();
        } catch (Exception ex) {
        }
    }

    // Type 7 is the timer tick, type 0 a key press.
    public void processEvent(int type, int param) {
        if (type == 7) {
            // Every 51st tick also runs System.gc.
            if (gcCounter++ >= 50) {
                gcCounter = 0;
                System.gc();
            }
            // The tick is counted under the canvas lock and announced with notifyAll, matching the
            // wait in run().
            synchronized (this) {
                tickCount++;
                notifyAll();
            }
            // With backlightInterval 64, the call below runs on every 65th tick, because the counter is
            // compared before it is reset.
            if (backlightInterval > 0) {
                if (backlightCounter++ >= backlightInterval) {
                    PhoneSystem.setAttribute(0, 1);
                    backlightCounter = 0;
                }
            }
        } else if (type == Display.KEY_PRESSED_EVENT && param >= 0 && param <= 31) {
            byte key = (byte) param;
            int readPos = keyReadPos & 31;
            // A key is stored only while fewer than 30 are pending, so the write position never
            // catches the read position and a full buffer cannot look empty; further keys are
            // dropped.
            if (((keyWritePos - readPos) & 31) < 30) {
                keyBuffer[keyWritePos] = key;
                keyWritePos++;
                keyWritePos &= 31;
            }
        }
    }

    public void onResumeEvent() {
        // While still loading, repaints the progress screen that matches loadingView. During help it
        // flags runHelp to repaint; otherwise run() requeues the whole current screen on its next
        // pass.
        if (state == -1) {
            if (loadingView == 0) {
                progressScreen.repaintFlags(ProgressCanvas.FLAG_BACKGROUND | ProgressCanvas.FLAG_PROGRESS_B | ProgressCanvas.FLAG_TEXT);
            } else if (loadingView == 1) {
                progressScreen.repaintFlags(ProgressCanvas.FLAG_BACKGROUND | ProgressCanvas.FLAG_PROGRESS_A);
            }
        } else if (state == 25) {
            redrawFlag = true;
        } else {
            pendingRedraw = true;
        }
    }
}
