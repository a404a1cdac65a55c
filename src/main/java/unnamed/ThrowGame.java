/*
 * Runs a throwing mini-game in which ten scattered pieces are sent out one at a time, each is
 * flung upward from a launch point with a random spin, and the action key throws a ball that must
 * meet it in the air. tick drives everything. updateSlots advances five frame-timed animation
 * slots, and certain frame changes start the swing or the ball flight. updateBall and
 * updateSlotStates then move the ball, the active piece and a hit piece flying to its landing
 * spot. itemStage records where each piece is in its cycle, and gameScene separates play, the wait
 * after the last piece, and the result. All timing uses the wall clock through now(), so progress
 * follows elapsed milliseconds rather than the number of ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ThrowGame extends BaseScreen {
    // Drawing offsets from the screen centre and base line, picked by a sequence entry.
    private static final int[][] SPRITE_OFFSETS = {{-64, 0}, {9, -27}, {-44, 0}, {-64, 0}};
    // Offsets of the text frames shown once a piece has arrived.
    private static final int[][] TEXT_OFFSETS = {{14, -33}, {14, -33}, {14, -28}, {15, -29}, {15, -25}};
    // Area the pieces are scattered over: min x, min y, max x, max y.
    private static final int[] SPAWN_AREA = {-17, -40, 9, -42};

    // Small flickering icons shown while a piece moves in.
    private static final short[] RING_FRAMES = { 0x38, 0x39 };
    /**
     * Indexed by frame together with TEXT_OFFSETS. Both arrays have five entries and must stay the
     * same length, because stage 2 steps frame from 0 to 4 and reads both.
     */
    private static final short[] TEXT_FRAMES = { 0x37, 0x3B, 60, 0x3D, 60 };
    /**
     * Indexed by pieceFrame. Entry 0 is the resting sprite, and the idle cycle shows entries 1 and
     * 2 before returning to 0.
     */
    private static final short[] PIECE_FRAMES = { 0x37, 0x38, 0x39 };

    // Per slot: frames of { sprite, duration in ms, offset index }.
    private static final short[][][] sequencelist = {
        {
            { 154, 1200, 2 },
            { 155, 120, 2 },
            { 156, 120, 2 },
            { 155, 120, 2 },
            { 154, 120, 2 }
        },
        {
            { 164, 120, 3 }
        },
        {
            { 165, 120, 3 },
            { 166, 120, 3 }
        },
        {
            { 167, 120, 3 },
            { 168, 240, 3 },
            { 169, 120, 3 }
        },
        {
            { 158, 120, 0 },
            { 159, 120, 0 }
        }
    };

    // Animation slots: frame count, draw anchor, active flag, current frame,
    // end mode (-1 stops the slot, -3 holds the last frame).
    private byte[][] group = {
        { 5, 36, 0, 0, 0 },
        { 1, 36, 0, 0, 0 },
        { 2, 36, 0, 0, 0 },
        { 3, 36, 0, 0, 0 },
        { 2, 3, 0, 0, 0 }
    };

    /**
     * Full sprite extents. The hit test uses half of each, and updateTarget divides by their sum,
     * so the sum must not be zero.
     */
    private static final int PIECE_SIZE;
    private static final int BALL_SIZE;

    static {
        PIECE_SIZE = ImageUtil.getSpriteSize(17);
        BALL_SIZE = ImageUtil.getSpriteSize(161);
    }

    // Background image drawn in tiled form across the screen.
    private Image background = null;

    // Text frame index and the time its frame was entered.
    private byte frame = -1;
    /**
     * Stage 2 advances frame once more than 60 ms have passed since this time.
     */
    private long frameTime = 0L;

    // Idle animation frame of each piece (0 = resting) and the next spawn time.
    private byte[] pieceFrame = new byte[10];
    /**
     * Starting at 0 lets the first idle animation begin on the first update.
     */
    private long nextSpawnTime = 0L;

    /**
     * Must equal sequencelist.length, since updateSlots and renderSeqAni index both arrays with
     * the same slot number.
     */
    private byte slotCount = (byte) group.length;
    private long[] slotTime = new long[slotCount];

    // Throw-ball state, position and the timer of its current phase.
    private byte ballPhase = 0;
    /**
     * Pixel position of the ball. It is also the reference point for the hit test and for
     * updateTarget.
     */
    private int[] ballPos = new int[2];
    private long ballTime = 0L;

    // Moving-in piece: start time, ring icon frame and its timer, position.
    private long readyTime = 0L;
    /**
     * Index into RING_FRAMES. It flips every 240 ms while the piece moves in.
     */
    private byte readyStage = 0;
    private long ringTime = 0L;
    private short[] readyPos = new short[2];

    // Swinging piece: position, direction, rotation and fall speed.
    private short[] targetPos = new short[2];
    private boolean movingRight = true;
    /**
     * Signed change of moveAngle per 60 ms step, taken from randomInt(5, 90) and negated when the
     * piece spins left.
     */
    private byte moveStep = 0;
    private int moveAngle = 0;
    private long moveTime = 0L;
    /**
     * Vertical speed in thousandths of a pixel per step. For example, -20000 becomes -18000 on the
     * first step and lifts the piece 18 px. After ten steps it reaches 0, and from then on the
     * piece falls faster and faster.
     */
    private int velocity = 0;

    // Piece flying to its resting place after a hit.
    private long sweepTime = 0L;
    /**
     * -1 means no sweep is running. startSweep sets it to 0, and the sweep code resets it to -1 on
     * arrival.
     */
    private byte sweepStage = -1;
    private short[] sweepPos = new short[2];
    private short[] sweepStart = new short[2];
    private short[] sweepDelta = new short[2];

    /**
     * Index of the piece in play. Pieces with a higher index are still waiting and may play their
     * idle animation.
     */
    private byte activeSlot = 0;
    private long[] stageTime = new long[10];
    private short[][] piecePos = new short[10][2];
    /**
     * Per-piece stage: 0 waiting, 1 moving in, 2 text frames, 3 swinging, 4 hidden between phases,
     * 5 flying to landing, 6 landed.
     */
    private byte[] itemStage = new byte[10];

    private int scoreDelta;
    private int lastScore;
    private int totalScore;
    private long tickTime;

    /**
     * 2 while playing, 0 during the wait after the tenth piece, 1 once the result is shown. Throws
     * are accepted only in 2.
     */
    private byte gameScene;
    private long idleTime;

    public ThrowGame() {
        super(1);
    }

    public final void onShow() {
        // Every show resets the game, but the background image is created only on the first one.
        super.onShow();
        buildBackground();
    }

    private void buildBackground() {
        // The gradient strip is 8 px wide and as tall as the screen, and drawBackground tiles it
        // horizontally.
        if (background == null) {
            background = ImageUtil.createImage(8, GameUtil.getScreenHeight());
            Graphics g = background.getGraphics();
            GameUtil.fillGradient(g, 0, 0, 8, baseY - 50, -8476715, -3284237);
            GameUtil.fillGradient(g, 0, baseY - 50, 8, baseY, -10378807, -15583867);
        }
        resetGame();
    }

    private void resetGame() {
        scoreDelta = 0;
        lastScore = totalScore = 0;
        ballPhase = 0;
        initGroup();
        resetSlots();
        // Slot 0 starts on its last frame and holds there without ever reaching frame 1, so no
        // swing starts until the text stage restarts it at frame 0. Slot 2, held at its last
        // frame, is the state in which updateSlots polls the action key.
        startSlot(0, 4, (byte) -3);
        startSlot(2, 0, (byte) -3);
        initItem(0);
        gameScene = 2;
    }

    // Clears the pieces' idle frames and scatters them over the spawn area.
    private void initGroup() {
        // A fresh array per reset, so every round scatters the pieces anew.
        piecePos = new short[10][2];

        for (int i = 0; i < 10; i++) {
            pieceFrame[i] = 0;
            piecePos[i][0] = (short) GameUtil.randomInt(centerX() + SPAWN_AREA[0], centerX() + SPAWN_AREA[2]);
            piecePos[i][1] = (short) GameUtil.randomInt(baseY + SPAWN_AREA[1], baseY + SPAWN_AREA[3]);
        }
    }

    private void resetSlots() {
        for (int i = 0; i < 10; i++) {
            itemStage[i] = 0;
        }
        for (int i = 0; i < slotCount; i++) {
            hideSlot(i, true);
        }
    }

    private void startSlot(int id, int target, byte endMode) {
        // target must be below the slot's frame count in group, or renderSeqAni indexes past the
        // sequence.
        group[id][3] = (byte) target;
        group[id][4] = endMode;
        group[id][2] = 1;
        slotTime[id] = now();
    }

    /**
     * Clearing the active flag alone keeps the slot's frame and timer. With reset set, the frame,
     * end mode and timer are also cleared.
     */
    private void hideSlot(int index, boolean reset) {
        if (reset) {
            group[index][3] = 0;
            group[index][4] = -1;
            slotTime[index] = 0L;
        }

        group[index][2] = 0;
    }

    public final void render(Graphics g) {
        drawAll(g);
    }

    private final void drawAll(Graphics g) {
        drawBackground(g);
        renderSeqAni(g);
        drawOverlay(g);
    }

    private final void drawOverlay(Graphics g) {
        drawScore(g, lastScore, totalScore);
        if (gameScene == 1) {
            drawResult(g);
        }
    }

    // Stores the last score and adds it to the total.
    private void addScore(int score) {
        // Scores from updateTarget are never negative. lastScore keeps the last hit and totalScore
        // the running total.
        if (score < 0) {
            return;
        }

        lastScore = score;
        totalScore += score;
    }

    private final void drawBackground(Graphics g) {
        if (background != null) {
            int tW = background.getWidth();
            // One tile more than fits, and the loop also draws index tCnt, so the last partial
            // strip is covered.
            int tCnt = (GameUtil.getScreenWidth() / tW) + 1;
            int k = tCnt;
            while (k >= 0) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each tile's top-left corner sits
                // at k * tW, 0.
                g.drawImage(background, k * tW, 0, 20);
                k -= 1;
            }
        }

        GameUtil.drawSprite(g, 62, centerX() - 6, baseY - 23, false, 33);
        GameUtil.drawSprite(g, 171, centerX() + SPRITE_OFFSETS[0][0], baseY + SPRITE_OFFSETS[0][1], false, 36);
        GameUtil.drawSprite(g, 172, centerX() + SPRITE_OFFSETS[1][0], baseY + SPRITE_OFFSETS[1][1], false, 36);
    }

    private final void renderSeqAni(Graphics g) {
        for (int len = 0; len < slotCount; len++) {
            byte[] aniSlot = group[len];

            if (aniSlot[2] == 1) {
                short[][] sequence = sequencelist[len];
                // Column 0 holds the sprite, column 2 the SPRITE_OFFSETS row, and column 1
                // (duration) is read only by updateSlots.
                short asIndex = sequence[aniSlot[3]][0];
                short asOffset = sequence[aniSlot[3]][2];

                int xOffset = SPRITE_OFFSETS[asOffset][0];
                int yOffset = SPRITE_OFFSETS[asOffset][1];
                // Slot 4 ignores its offset row and draws at the swing start point set in
                // beginSwing, centerX() + 20, baseY - 11.
                if (len == 4) {
                    xOffset = 20;
                    yOffset = -11;
                }

                GameUtil.drawFrame(asIndex, centerX() + xOffset, baseY + yOffset, aniSlot[1]);
            }
        }

        drawPieces();
        drawBall();
    }

    public final void tick() {
        // The result appears only after gameScene has spent more than 1000 ms in 0.
        if (gameScene == 0 && now() - idleTime > 1000L) {
            gameScene = 1;
            showResult(1, totalScore);
        }
        if (gameScene == 1) {
            updateResult();
        }
        tickTime += 42L;
        updateSlots();
    }

    // Advances every active animation slot.
    private void updateSlots() {
        long curTime = now();
        for (int len = 0; len < slotCount; len++) {
            byte[] aniSlot = group[len];

            // A frame is left once its own duration has passed. For example, slot 0's first frame
            // lasts 1200 ms and the rest last 120 ms.
            if (aniSlot[2] == 1 && curTime - slotTime[len] >= sequencelist[len][aniSlot[3]][1]) {
                slotTime[len] = curTime;
                aniSlot[3]++;

                // The ball leaves when slot 3 moves past its first frame, 120 ms after the throw
                // key starts slot 3.
                if (len == 3 && aniSlot[3] == 1) {
                    ballTime = 0L;
                    ballPhase = 1;
                }
                // Slot 0 passes frame 1 only when restarted at frame 0, so each swing begins 1200
                // ms after that restart.
                if (len == 0 && aniSlot[3] == 1) {
                    beginSwing();
                } else if (len == 4 && aniSlot[3] == 1) {
                    startSlot(0, 0, (byte) -3);
                }

                if (aniSlot[3] >= aniSlot[0]) {
                    aniSlot[3] = 0;
                    // Mode -1 stops the slot. Only slot 3 uses it with a follow-up, restoring slot
                    // 2 so another throw can be made.
                    if (aniSlot[4] == -1) {
                        aniSlot[2] = 0;
                        if (len == 3) {
                            hideSlot(3, true);
                            startSlot(2, 0, (byte) -3);
                        }
                    } else if (aniSlot[4] == -3) {
                        // Hold the last frame
                        aniSlot[3] = (byte) (aniSlot[0] - 1);
                        // Because the frame is set back to the last one, this branch runs again
                        // after each 120 ms of slot 2's last frame, which is how the key is
                        // polled. ballPhase 0 blocks a second throw while a ball is still out.
                        if (len == 2
                                && ballPhase == 0
                                && gameScene == 2
                                && GameUtil.isActionPressed()) {
                            hideSlot(2, true);
                            startSlot(3, 0, (byte) -1);
                        }
                    }
                }
            }
        }

        // Runs after the slot updates, so a ball phase or swing started above is moved in the same
        // tick.
        updateBall();
        updateSlotStates();
    }

    private void updateBall() {
        if (ballPhase == 0) {
            return;
        }

        long curTime = now();
        if (ballPhase == 1) {
            // The end point of the flight, which updateTarget also uses as its reference.
            int _x = centerX() + 42;
            int _y = baseY - 67;
            int startX = centerX() - 30;
            int startY = baseY - 31;

            if (ballTime == 0L) {
                ballTime = curTime;
                ballPos[0] = startX;
                ballPos[1] = startY;
            }

            // Fractional position 0..100 over 250 ms
            long t = (curTime - ballTime) * 100L / 250L;
            // After 125 ms, t is 50, so x is startX + 72 * 50 / 100 = startX + 36, half way to the
            // end.
            ballPos[0] = (int) (startX + (_x - startX) * t / 100L);
            ballPos[1] = (int) (startY + (_y - startY) * t / 100L);
            if (t >= 100L) {
                ballTime = curTime;
                ballPos[0] = _x;
                ballPos[1] = _y;
                ballPhase = 2;
            }
            return;
        }
        if (ballPhase == 2) {
            // Phases 2 and 3 each show their sprite for at least 120 ms before the ball
            // disappears.
            if (curTime - ballTime < 120L) {
                return;
            }
            ballTime = curTime;
            ballPhase = 3;
        } else if (ballPhase == 3) {
            if (curTime - ballTime < 120L) {
                return;
            }
            ballTime = 0L;
            ballPhase = 0;
        }
    }

    // Works out where a hit piece lands and scores the hit by its distance from the centre.
    private short[] updateTarget() {
        // The hit test lets the piece and ball rows differ by less than half of PIECE_SIZE +
        // BALL_SIZE, so dist stays below 50. The piece therefore lands at most about half way
        // from the ball's end point towards baseY - 90 (piece below the ball) or baseY - 44 (piece
        // above).
        short[] newTarget = { 0, 0 };

        int _x = centerX() + 42;
        int _y = baseY - 67;
        int size = PIECE_SIZE + BALL_SIZE;

        int dist;
        // Example with size 40 and the piece 10 px below the ball: dist = 25, and y = baseY - 67 +
        // (-23 * 25) / 100 = baseY - 72.
        if (targetPos[1] > ballPos[1]) {
            dist = (targetPos[1] - ballPos[1]) * 100 / size;
            newTarget[1] = (short) (_y + ((baseY - 90 - _y) * dist) / 100);
        } else if (ballPos[1] > targetPos[1]) {
            dist = (ballPos[1] - targetPos[1]) * 100 / size;
            newTarget[1] = (short) (_y - ((_y - (baseY - 44)) * dist) / 100);
        } else {
            newTarget[1] = (short) (_y);
        }

        // With these constants dx is 20 px and dy is 23 px. The sideways landing offset follows
        // the piece's rotation through GameUtil.sin, scaled by dx / 1024.
        int dx = Math.abs(_x - (centerX() + 22));
        newTarget[0] = (short) (_x + GameUtil.sin(moveAngle) * dx / 1024);
        int dy = Math.abs(_y - (baseY - 90));

        // Offsets are capped at dx and dy, so each ratio below stays within 0 to 1000.
        int minX = Math.min(Math.abs(newTarget[0] - _x), dx);
        int minY = Math.min(Math.abs(newTarget[1] - _y), dy);
        // Per-mille of the full range. For example, a landing 10 px to the side gives ratioX = 10
        // * 1000 / 20 = 500.
        long ratioX = Math.abs(minX) * 1000L / dx;
        long ratioY = Math.abs(minY) * 1000L / dy;

        // The combined ratio value from GameUtil.sqrt, shifted right by 5, is taken off 1000, and
        // the score is floored at 0.
        scoreDelta = (int) Math.max(1000L - (GameUtil.sqrt(ratioX * ratioX + ratioY * ratioY) >> 5), 0L);

        return newTarget;
    }

    private void beginFall() {
        // A hit is only possible while the ball is in flight. The ball then jumps straight to
        // phase 2 and skips the rest of its path.
        if (ballPhase == 0) {
            return;
        }
        ballTime = now();
        ballPhase = 2;
    }

    private final void drawBall() {
        if (ballPhase == 0) {
            return;
        }

        if (ballPhase == 1) {
            GameUtil.drawFrame(161, ballPos[0], ballPos[1], 3);
        } else if (ballPhase == 2) {
            GameUtil.drawFrame(162, ballPos[0], ballPos[1], 3);
        } else {
            GameUtil.drawFrame(163, ballPos[0], ballPos[1], 3);
        }
    }

    private void updateSlotStates() {
        long curTime = now();

        // Idle animation of the pieces still waiting
        for (int index = activeSlot + 1; index < 10; index++) {
            // Only waiting pieces with a nonzero frame animate, at one frame per 240 ms until they
            // come back to rest.
            if (pieceFrame[index] > 0 && curTime - stageTime[index] > 240L) {
                stageTime[index] = curTime;
                pieceFrame[index]++;
                if (pieceFrame[index] >= PIECE_FRAMES.length) {
                    pieceFrame[index] = 0;
                }
            }
        }

        if (activeSlot < 9 && curTime >= nextSpawnTime) {
            // If the chosen piece is already animating, nothing changes and nextSpawnTime stays
            // due, so the next update tries again.
            int index = GameUtil.randomInt(activeSlot + 1, 10);
            if (pieceFrame[index] == 0) {
                pieceFrame[index] = 1;
                stageTime[index] = curTime;
                nextSpawnTime = curTime + GameUtil.randomInt(100, 1500);
            }
        }

        if (activeSlot >= 0) {
            switch (itemStage[activeSlot]) {
                case 1: {
                    int distX = centerX() + TEXT_OFFSETS[0][0] - piecePos[activeSlot][0];
                    int distY = baseY + TEXT_OFFSETS[0][1] - piecePos[activeSlot][1];
                    // Percent of a 900 ms move. At 450 ms the piece is half way from its scattered
                    // spot to the first text offset.
                    long progress = (curTime - readyTime) * 100L / 900L;
                    readyPos[0] = (short) (piecePos[activeSlot][0] + distX * progress / 100L);
                    readyPos[1] = (short) (piecePos[activeSlot][1] + distY * progress / 100L);

                    if (curTime - ringTime > 240L) {
                        readyStage++;
                        ringTime = curTime;
                        if (readyStage >= RING_FRAMES.length) {
                            readyStage = 0;
                        }
                    }

                    if (progress >= 100L) {
                        itemStage[activeSlot] = 2;
                        frame = 0;
                        frameTime = curTime;
                    }
                    break;
                }
                case 2:
                    // Five text frames at over 60 ms each. The last one then hands over to slot 0,
                    // which starts the swing.
                    if (curTime - frameTime > 60L) {
                        frame++;
                        frameTime = curTime;
                        if (frame >= TEXT_FRAMES.length) {
                            frame = -1;
                            itemStage[activeSlot] = 4;
                            startSlot(0, 0, (byte) -3);
                        }
                    }
                    break;
                case 3:
                    // Each step of over 60 ms applies one unit of gravity and one rotation step.
                    if (curTime - moveTime > 60L) {
                        velocity += 2000;
                        targetPos[1] += velocity / 1000;
                        moveTime = curTime;
                        moveAngle += moveStep;
                        // Keeps the angle within 0 to 1024 in both spin directions.
                        if (moveAngle > 1024) {
                            moveAngle = 0;
                        } else if (moveAngle < 0) {
                            moveAngle = 1024;
                        }
                    }
                    // Hit test between the swinging piece and the ball
                    if (ballPhase == 1 && targetPos[0] - (PIECE_SIZE >> 1) < ballPos[0] + (BALL_SIZE >> 1)
                            && targetPos[0] + (PIECE_SIZE >> 1) > ballPos[0] - (BALL_SIZE >> 1)
                            && targetPos[1] + (PIECE_SIZE >> 1) > ballPos[1] - (BALL_SIZE >> 1)
                            && targetPos[1] - (PIECE_SIZE >> 1) < ballPos[1] + (BALL_SIZE >> 1)) {
                        ballPos[0] = targetPos[0];
                        // Stage 4 is not drawn; startSweep moves the piece to stage 5 right away.
                        itemStage[activeSlot] = 4;
                        beginFall();
                        short[] landing = updateTarget();
                        startSweep(targetPos[0], targetPos[1], landing[0], landing[1]);
                    }

                    // Missed: the piece reached the ground
                    if (targetPos[1] >= baseY - 11) {
                        itemStage[activeSlot] = 4;
                        startSlot(4, 0, (byte) -1);
                        playSound(202, 700, false);
                    }
                    break;
                default:
                    break;
            }
        }

        if (sweepStage != -1) {
            if (sweepTime == 0L) {
                sweepTime = curTime;
                sweepPos[0] = sweepStart[0];
                sweepPos[1] = sweepStart[1];
            }
            // The hit piece flies to its landing point in 200 ms. startSweep already stored that
            // point in piecePos, where stage 6 draws the piece from then on.
            long progress = (curTime - sweepTime) * 100L / 200L;
            sweepPos[0] = (short) (sweepStart[0] + sweepDelta[0] * progress / 100L);
            sweepPos[1] = (short) (sweepStart[1] + sweepDelta[1] * progress / 100L);
            if (progress >= 100L) {
                sweepStage = -1;
                sweepTime = 0L;
                itemStage[activeSlot] = 6;
                addScore(scoreDelta);
                scoreDelta = 0;
                // After the tenth piece the round ends. gameScene 0 starts the 1000 ms wait in
                // tick, after which the result shows totalScore.
                if (activeSlot < 9) {
                    initItem(++activeSlot);
                    return;
                }
                // Runs only once per round and freezes the thrower slots while the result wait
                // runs.
                if (gameScene != 0) {
                    gameScene = 0;
                    idleTime = curTime;
                    hideSlot(2, true);
                    hideSlot(3, true);
                    startSlot(1, 0, (byte) -3);
                }
            }
        }
    }

    private void initItem(int slotId) {
        activeSlot = (byte) slotId;
        // Stage 1 makes the piece move in from its scattered position, which readyPos starts at.
        itemStage[activeSlot] = 1;
        readyPos[0] = piecePos[activeSlot][0];
        readyPos[1] = piecePos[activeSlot][1];
        readyTime = now();
    }

    private void beginSwing() {
        itemStage[activeSlot] = 3;
        // Every swing begins at the same point, and the spin direction and rise speed are picked
        // at random.
        targetPos[0] = (short) (centerX() + 20);
        targetPos[1] = (short) (baseY - 11);
        velocity = -GameUtil.randomInt(18000, 23000);

        // Random spin direction
        movingRight = GameUtil.randomInt(0, 2) > 0;

        int speed_q = GameUtil.randomInt(5, 90);
        moveStep = (byte) (movingRight ? speed_q : -speed_q);

        playSound(199, 500, false);
    }

    private void startSweep(int bx, int by, int toX, int toY) {
        itemStage[activeSlot] = 5;
        // The landing point becomes the piece's resting place, so stage 6 draws it there.
        piecePos[activeSlot][0] = (short) toX;
        piecePos[activeSlot][1] = (short) toY;
        sweepStart[0] = (short) bx;
        sweepStart[1] = (short) by;

        sweepDelta[0] = (short) (toX - bx);
        sweepDelta[1] = (short) (toY - by);
        sweepTime = 0L;
        sweepStage = 0;
        playSound(203, 780, true);
    }

    private final void drawPieces() {
        short asIndex;

        for (int i = 0; i < 10; i++) {
            // Waiting (stage 0) and landed (stage 6) pieces are drawn from piecePos. The
            // active piece in stages 1, 2, 3 and 5 is drawn below from its own position, and stage
            // 4 is not drawn.
            if (itemStage[i] == 0) {
                // pieceFrame selects the resting or idle sprite.
                asIndex = PIECE_FRAMES[pieceFrame[i]];
            } else if (itemStage[i] == 6) {
                asIndex = 160;
            } else {
                continue;
            }
            GameUtil.drawFrame(asIndex, piecePos[i][0], piecePos[i][1], 3);
        }
        if (activeSlot >= 0) {
            switch (itemStage[activeSlot]) {
                case 1:
                    GameUtil.drawFrame(RING_FRAMES[readyStage], readyPos[0], readyPos[1], 3);
                    break;
                case 2:
                    // Valid only in stage 2, where frame stays within 0 to 4.
                    GameUtil.drawFrame(TEXT_FRAMES[frame], centerX() + TEXT_OFFSETS[frame][0], baseY + TEXT_OFFSETS[frame][1], 3);
                    break;
                case 3:
                    BaseScreen.drawRotated(targetPos[0], targetPos[1], moveAngle, 3);
                    break;
                case 5:
                    BaseScreen.drawRotated(sweepPos[0], sweepPos[1], sweepStage, 3);
                    break;
                default:
                    break;
            }
        }
    }

    private static long now() {
        // Wall-clock milliseconds, so all phase lengths hold regardless of the tick rate.
        return System.currentTimeMillis();
    }

    public final void restart() {
        // Only game state is reset. The background image built in onShow is kept.
        resetGame();
    }
}
