/*
 * Runs one race screen. Staged loading builds the level's sprites, Item buckets and traced routes.
 * Each frame, update culls and depth-sorts what the camera sees and draw renders the world and the
 * race HUD. paint and handleKey drive the dialogue, cup and result flows. Static fields such as
 * context, player, aiCars, tileBuckets and branchLists carry state between these methods.
 * loadWidgets steps must run in ascending order before the first update, and release tears the
 * level down so a later step 0 can load again.
 */
package com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameContext;
import unnamed.GameUtil;
import unnamed.Loadable;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.Trig;

/**
 * start hands this object to Controller.setScreen, and from then on its loading steps, update,
 * draw, paint and handleKey serve one race. Most of its state is static, so a second instance
 * would share that state rather than own a copy.
 */
public final class RaceWorld implements GameConstants, Listener, Loadable {
    /**
     * Resource context for the level's sprites. loadWidgets step 0 creates it only while it is
     * null, and release sets it back to null, so sprites built from it belong to the current race.
     */
    public static GameContext context = null;
    /**
     * The player's car. draw, update and handleKey dereference it directly, so it must be assigned
     * before the first frame. Only load step 75 and the camera follow in update check it for null.
     */
    public static RoadRacer player = null;

    /**
     * Sprites that release frees and empties together with the three layer vectors.
     */
    Vector pendingSprites = new Vector();
    /**
     * Screen.loadLevel fills these with short[] records. Load steps 40 and 45 overwrite each
     * record in place with the Sprite built from it, so a sprite keeps the index of its record.
     */
    public Vector layer0Data = new Vector();
    public Vector layer1Data = new Vector();
    public Vector layer2Data = new Vector();
    /**
     * Per-frame draw lists that update clears and rebuilds, then hands to Screen.setLayers; draw
     * passes them to Screen.drawLayers. visibleMid gets Items of kind 2 and up plus layer 0
     * scenery. visibleFront gets kind 0 and 1 Items, layer 1 scenery and cars.
     */
    private Vector visibleBack = new Vector();
    private Vector visibleMid = new Vector();
    private Vector visibleFront = new Vector();
    private Vector visibleExtra = new Vector();
    /**
     * Sort rows for visibleFront: column 0 holds posY, column 1 posX and column 4 the sprite's
     * index in visibleFront. update replaces it with a larger array whenever more front sprites
     * are visible than it has rows, so 300 is only the starting capacity.
     */
    private static int[][] sortBuffer = new int[300][5];
    /**
     * Streak data read by drawStreaks. Each of the 6 rows holds up to four (x, y, angle) triples,
     * with x and y in 1/256 pixel units. A triple whose x and y are both 0 ends the row early.
     */
    public static int[][] streakTable = new int[6][12];
    /**
     * Indexed by RaceGameScreen.stepIndex and shown as a dialog by load step 10 when raceType is
     * 0.
     */
    public static final String[] tipTexts = new String[]{"在比赛的过程中，赛车的行驶是自动的哟。", "【方向键左右】控制着车的转向。尝试控制一下吧。", "赛车的行驶中按【方向键下】是刹车，也体验一下吧。", "每辆赛车都有一个星能加速器，加速器会随着时间慢慢汇聚能量。", "穿过在路上的星星也能获得能量，去获得星星把能量槽充满吧。", "启动星能加速器的时候能量会不断的消耗，直到能量耗光。", "使用【方向键上】以启动星能加速器，加速一次看看吧。", "前面地面上箭头是加速装置，开上去体验一下效果吧。", "地面上还会遇到草地等障碍，具体效果可以查看帮助。", "遇到这样带问号的袋子，会随机获得一个道具，去获得一个吧。", "按【确定键】把身上的道具使用完吧。具体道具的功能在帮助中可以查看。", "陪驾结束，返回主菜单！"};
    public static final String[][] tauntsPlayer = new String[][]{{"喜欢我送你的礼物么？", "嘻嘻，有办法了。", "再见了，先走一步。"}, {"要不要再给你脸上画个乌龟？", "不要急，等等我嘛。", "不好意思啦"}, {"知道我的厉害了吧！？", "冲啊！冲啊！", "我是最快的！"}, {"这就你和是天才选手的差别。", "原来不练习也能超过你。", "梦里好像听到有人叫我。"}, {"善于使用道具，才会获得成功。。", "这是学校之外的教导。", "刚才那个不是我干的。"}, {"不好意思打到你了。", "村长说过要用道具的。", "我在精神上支持你。"}, {"老婆，我终于成功了！", "哈哈，知道本大王的厉害了吧！", "灰太狼大王来了！都让开！"}, {"哼，真没用。", "切，我还没用超级无敌平底锅呢。", "谁敢和我争第一？"}};
    public static final String[][] tauntsRival = new String[][]{{"不好啦，快跑啊！", "大家快走吧，别管我啦！", "这可怎么办啊！"}, {"哇，欺负人……", "哇，这回没希望了！", "哇，怎么可以这样！"}, {"残酷是现实的见证。", "有本事别用道具就比速度！", "哎呀，谁做的？"}, {"啊，谁来救救我！。", "你！要赔我青草蛋糕。", "我不和你玩了!"}, {"哎呀，是谁这么缺德啊！", "你们可不能欺负老人家。", "我！我会加速赶来的。"}, {"难怪刚才我有一种不祥的预感。", "我，我，我好像不行了。", "啊，我晕了~~"}, {"我一定会回来的！", "可恶的小肥羊！", "老婆……我又失败了……"}, {"谁啊？不想活了是吗？", "哎呀，灰太狼死哪去了？", "你行！给我等着！！"}};
    /**
     * Text indices for courseType 0 dialogues, with two rows indexed by selectedCharacter.
     * handleKey picks column p + p / 2 + 1 or p + p / 2 + 2 from the character's progress p. For p
     * = 3 that gives columns 5 and 6, which are texts 82 and 95 on row 0.
     */
    public static int[][] storyDialogA = new int[][]{{0, 20, 31, 48, 58, 82, 95, 107, 123, 169}, {254, 271, 283, 302, 314, 327, 337, 350, 364, 390}};
    /**
     * Text indices for courseType 1 dialogues. The row comes from
     * storyDialogRow[selectedCharacter], and handleKey uses columns p and p + 1; its courseType 1
     * branches wrap p from 1 back to 0.
     */
    public static int[][] storyDialogB = new int[][]{{170, 181, 193}, {194, 203, 217}, {218, 233, 253}, {391, 410, 429}, {420, 431, 445}, {446, 461, 489}};
    public static int[][] gridOrder = new int[][]{{0, 2, 3, 5, 4, 1}, {1, 4, 2, 3, 5, 0}};
    public static int[] rankBonus = new int[]{4, 4, 3, 3, 2, 1};
    /**
     * Maps selectedCharacter to a row of storyDialogB. Characters 0 and 1 map to -1 and have no
     * row there.
     */
    public static int[] storyDialogRow = new int[]{-1, -1, 0, 4, 1, 5, 2, 3};
    public static final String[] carNames = new String[]{"喜 羊 羊", "灰 太 狼", "美 羊 羊", "懒 羊 羊", "沸 羊 羊", "慢 羊 羊", "暖 羊 羊", "红 太 狼"};
    public static int[][] pairTable = new int[][]{{0, 2}, {3, 5}, {4, 1}, {1, 4}, {2, 3}, {5, 0}};
    public static final int[][][] pathTable = new int[][][]{{{0, 2, 4, 1, 5, 3}, {0, 2, 4, 1, 5, 3}, {0, 6, 4, 1, 5, 3}, {0, 6, 4, 1, 5, 3}, {0, 6, 7, 1, 5, 3}, {0, 6, 7, 1, 5, 3}}, {{1, 0, 3, 7, 2, 4}, {1, 0, 3, 7, 2, 4}, {1, 0, 3, 6, 2, 4}, {1, 0, 3, 6, 2, 4}, {1, 0, 5, 6, 2, 4}, {1, 0, 5, 6, 2, 4}}, {{2, 0, 4, 1, 5, 3}, {2, 0, 4, 1, 5, 3}}, {{3, 1, 0, 2, 4, 6}, {3, 1, 0, 2, 4, 6}}, {{4, 0, 3, 1, 5, 6}, {4, 0, 3, 1, 5, 6}}, {{5, 1, 0, 2, 4, 6}, {5, 1, 0, 2, 4, 6}}, {{6, 0, 3, 1, 5, 7}, {6, 0, 3, 1, 5, 7}}, {{7, 1, 0, 3, 2, 4}, {7, 1, 0, 3, 2, 4}}};
    /**
     * Selects the cup speed class. It indexes cupLapFactor and the first dimension of cupResults,
     * and the value 3 makes buildPaths start in the opposite direction.
     */
    public static int modeIndex = 0;
    public static Image levelImage = null;
    /**
     * Ten item sprites built at load step 20. Slots from 0 upward hold
     * RaceGameScreen.favouriteItemIds loaded from dataFile, and slots 8 and 9 hold ids 22 and 19
     * from context. favouriteItemIds must therefore have at most 8 entries to leave those two
     * slots intact.
     */
    private Item[] itemSprites = new Item[10];
    /**
     * Racers that draw and update handle each frame. checkCheer singles out the entry whose
     * lastLink equals Controller.playerLink, so the player's own car can be in this list too.
     */
    public static Vector aiCars = new Vector();
    /**
     * Non-Item sprites of layers 0 and 1, split off at load step 95. update tests only these lists
     * and the bucketed Items for visibility, not the raw layer vectors.
     */
    private static Vector layer0Scenery = new Vector();
    private static Vector layer1Scenery = new Vector();
    /**
     * Size in pixels of one cell of the 10 by 10 tileBuckets grid. Load step 35 sets it to
     * mapWidth / 10 + 1, so any coordinate below the map size divides to at most 9. For a 1005
     * pixel wide map a bucket is 101 wide and x = 1004 lands in bucket 9, where a width of 100
     * would give 10.
     */
    public static int bucketWidth = 0;
    public static int bucketHeight = 0;
    /**
     * Items indexed by the bucket of their pixel position, as [x bucket][y bucket]. Load step 30
     * empties and nulls every cell and step 35 recreates them, so createSprite (steps 40 and 45)
     * must not run before step 35.
     */
    public static Vector[][] tileBuckets = new Vector[10][10];
    /**
     * Items that update ages every frame and drops from the front once expired; load step 30
     * empties the list.
     */
    public static Vector trailSprites = new Vector();
    /**
     * Half the view size plus Screen.margin, in pixels: how far from the player the bucket scan in
     * update must reach on each side.
     */
    private static final int viewHalfW = (GameUtil.viewWidth >> 1) + Screen.margin;
    private static final int viewHalfH = (GameUtil.viewHeight >> 1) + Screen.margin;
    /**
     * Number of buckets scanned on each side of the player's bucket, set at load step 35 as
     * viewHalfW / bucketWidth rounded up.
     */
    private static int tilesX;
    private static int tilesY;
    /**
     * Camera rectangle widened outwards to whole tiles. update recomputes it at the start of every
     * frame and isVisibleRect reads it, so addVisible tests against the rectangle of the latest
     * update.
     */
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    /**
     * Traced track nodes: for each of the two routes, up to 20 branches, each a Vector of
     * PathNode. A branch after the first begins with the last node of the branch before it, and
     * the route's last branch is closed with the head node.
     */
    public static Vector[][] branchLists = new Vector[2][20];
    /**
     * Branches in use per route. Load step 30 uses it to know how many vectors to empty before
     * resetting it to 0.
     */
    private static int[] branchCounts = new int[2];
    /**
     * Start direction per level for buildPaths, in eighths of a turn clockwise from north: 0 steps
     * y - 1, 2 steps x + 1, 4 steps y + 1 and 6 steps x - 1.
     */
    public static final int[] startDirs = new int[]{0, 0, 6, 6, 4, 1};
    /**
     * Newest node of the walk, shared by buildPaths, extendBranch and tryAddNode. Each successful
     * tryAddNode makes the added node the head, and extendBranch tries that node's neighbours
     * next.
     */
    private static PathNode headNode;
    /**
     * Bounding box in grid cells {minX, minY, maxX, maxY} of each branch of each route. Load step
     * 30 resets it to -1, and setStart and extendBounds fill it as nodes are added.
     */
    public static short[][][] pathBounds = new short[2][14][4];
    /**
     * Set by tryAddNode when it adds a cell whose id is 10. extendBranch clears it when it opens
     * the next branch from that cell.
     */
    private static boolean branchPending = false;
    /**
     * Node the current branch may not step onto: the second-to-last node of the previous branch,
     * so a new branch does not walk straight back. It is null while branch 0 is walked.
     */
    private static PathNode branchHead = null;
    public static int[] carTotals = new int[6];
    /**
     * Sort key per carIndex. Each update copies the value left by the previous frame's
     * GameUtil.sortIndexed into racePlace before storing the car's new sortKey, so racePlace is
     * one frame behind.
     */
    public static int[] carKeys = new int[6];
    /**
     * Speaker portraits of the top and bottom dialogue panels, replaced when a new text is loaded;
     * null shows no portrait.
     */
    private Sprite topSprite = null;
    private Sprite bottomSprite = null;
    /**
     * Two visible lines per panel. drawTip skips a panel whose first line is null.
     */
    private String[] topLines = new String[2];
    private String[] bottomLines = new String[2];
    /**
     * Tells which panel the current text is filling. Every new text flips it, so consecutive texts
     * alternate between the top and bottom panels.
     */
    private boolean topActive = true;
    /**
     * One past the last wrapped line shown. fillLines shows lines lineCursor - 2 and lineCursor -
     * 1, so the cursor starts at 2 for a new text.
     */
    private int lineCursor = 0;
    /**
     * Wrapped lines of the current text; null makes the next loadTip parse a new text. The final
     * loadTip call and subState 3 in handleKey set it back to null.
     */
    public static String[] tipLines = null;
    /**
     * Set once checkCheer has rolled its chance for the other cars, so they are not rolled again
     * on later key events.
     */
    public static boolean cheerDone = false;
    /**
     * Step of the cup flow that handleKey and paint follow for raceType 2. Steps 0 and 1 wait for
     * spinCount and a key; step 2 shows and tallies the final scores.
     */
    public static int cupState = -1;
    /**
     * Step of the story flow for raceType 1. Steps 0 and 1 page through dialogues, 2 tallies the
     * result and 3 waits for a key to leave; -1 means no dialogue is open.
     */
    public static int subState = -1;
    /**
     * Set when a raceType 1 dialogue has finished. From then on paint can show the finish screen
     * and handleKey runs checkCheer.
     */
    public static boolean tipShowing = false;
    /**
     * Best cup result per [modeIndex][trackGroup]. Slot 0 is the best place plus one, with 0
     * meaning not yet set; slot 1 is the best star count.
     */
    public static int[][][] cupResults = new int[4][3][2];
    public static int[][] records = new int[6][8];
    public static int[][][] lapRecords = new int[4][6][15];
    public static int tierCount = 0;
    /**
     * Must be at least 3 for a perfect 40 cup points to earn the fourth star.
     */
    public static int cupRunCount = 0;
    /**
     * Per-modeIndex multiplier in the star and item-bag scores that handleKey computes when a cup
     * ends.
     */
    public static final int[] cupLapFactor = new int[]{2, 3, 4, 4};

    /**
     * Loads a race in steps: each listed step value does one part of the work and any other value
     * does nothing, so the caller must pass the values in ascending order. Step 0 must precede 20
     * because step 20 needs context. Step 30 frees the buckets and 35 rebuilds them. Steps 40 and
     * 45 fill the buckets and must precede 95, which sorts the built sprites.
     */
    public final void loadWidgets(int step) {
        switch (step) {
            case 0:
                System.gc();
                if (context == null) {
                    // Created only when absent, so a second load without a release in between
                    // reuses the same context.
                    context = new GameContext("/ks.bin", false);
                }
                break;
            case 10:
                if (RaceGameScreen.raceType == 0) {
                    // Shows the tipTexts entry for stepIndex as a dialog and sets
                    // SceneManager.acceptInput to false.
                    SceneManager.dialog = SceneManager.createDialog(tipTexts[RaceGameScreen.stepIndex], 176, false, 4);
                    SceneManager.acceptInput = false;
                }
                break;
            case 20:
                for (int i = 0; i < RaceGameScreen.favouriteItemIds.length; i++) {
                    itemSprites[i] = new Item(RaceGameScreen.dataFile, (short) RaceGameScreen.favouriteItemIds[i]);
                }
                // Slots 8 and 9 come from the level context rather than dataFile, so step 0 must
                // already have run.
                itemSprites[8] = new Item(context, (short) 22);
                itemSprites[9] = new Item(context, (short) 19);
                break;
            case 30:
                // Marks every bounding box unset with -1 before buildPaths refills them at step
                // 85.
                for (int i = 0; i < pathBounds.length; i++) {
                    for (int j = 0; j < pathBounds[0].length; j++) {
                        for (int k = 0; k < pathBounds[0][0].length; k++) {
                            pathBounds[i][j][k] = -1;
                        }
                    }
                }
                for (int i = 0; i < 2; i++) {
                    // branchCounts from the previous race bounds this loop. On the first load it
                    // is 0, so the still-null lists are not touched.
                    for (int k = 0; k < branchCounts[i]; k++) {
                        branchLists[i][k].removeAllElements();
                    }
                    branchCounts[i] = 0;
                }
                for (int j = 0; j < 10; j++) {
                    for (int i = 0; i < 10; i++) {
                        if (tileBuckets[i][j] != null) {
                            tileBuckets[i][j].removeAllElements();
                            // The cells stay null until step 35 creates fresh Vectors for them.
                            tileBuckets[i][j] = null;
                        }
                    }
                }
                branchHead = null;
                aiCars.removeAllElements();
                layer0Scenery.removeAllElements();
                layer1Scenery.removeAllElements();
                trailSprites.removeAllElements();
                break;
            case 35:
                Screen.loadLevel(RaceGameScreen.currentLevel, layer0Data, layer1Data, layer2Data);
                // Both sizes must be set before tilesX and tilesY, which divide by them.
                bucketWidth = (Screen.mapWidth / 10) + 1;
                bucketHeight = (Screen.mapHeight / 10) + 1;
                // Rounds up so the scan reaches past the view edge. With viewHalfW 130 and
                // bucketWidth 101, 130 / 101 is 1 and the remainder 29 adds 1, giving 2, so five
                // bucket columns are checked.
                tilesX = (viewHalfW / bucketWidth) + (viewHalfW % bucketWidth == 0 ? 0 : 1);
                tilesY = (viewHalfH / bucketHeight) + (viewHalfH % bucketHeight == 0 ? 0 : 1);
                for (int j = 0; j < 10; j++) {
                    for (int i = 0; i < 10; i++) {
                        tileBuckets[i][j] = new Vector();
                    }
                }
                break;
            case 37:
                break;
            case 40:
                // Replaces each short[] record with its Sprite; Items of the listed types also go
                // into tileBuckets.
                for (int i = 0; i < layer0Data.size(); i++) {
                    createSprite((short[]) layer0Data.elementAt(i), layer0Data, i, (byte) 0);
                }
                System.gc();
                break;
            case 45:
                for (int k = 0; k < layer1Data.size(); k++) {
                    createSprite((short[]) layer1Data.elementAt(k), layer1Data, k, (byte) 1);
                }
                System.gc();
                break;
            case 55:
                // Racers are spawned only after both layers are built.
                Controller.game.spawnForRace();
                break;
            case 65:
                levelImage = GameUtil.loadImage("leve" + RaceGameScreen.currentLevel);
                System.gc();
                break;
            case 75:
                if (player != null) {
                    // posX and posY are in 1/256 pixel units, so >> 8 gives pixels.
                    Screen.setCamera(player.posX >> 8, player.posY >> 8);
                    break;
                } else {
                    Screen.setCamera(0, 0);
                    break;
                }
            case 85:
                // Traces the routes from the level grid, which Screen.loadLevel loaded at step 35.
                buildPaths();
                System.gc();
                break;
            case 95:
                // Separates Items from scenery. Scenery goes into layer0Scenery and layer1Scenery
                // for the per-frame visibility test, while Items stay reachable through
                // tileBuckets.
                for (int i = 0; i < layer0Data.size(); i++) {
                    Sprite ele = (Sprite) layer0Data.elementAt(i);
                    if (ele instanceof Item) {
                        Sprite sp = (Item) layer0Data.elementAt(i);
                        // raceType 0 hides and deactivates every Item on both layers.
                        if (RaceGameScreen.raceType == 0) {
                            sp.setVisible(false);
                            sp.active = false;
                        }
                    } else {
                        layer0Scenery.addElement(ele);
                    }
                }
                System.gc();
                int l = 0;
                while (l < layer1Data.size()) {
                    Object ele = layer1Data.elementAt(l);
                    if (ele instanceof Item) {
                        Item sp = (Item) layer1Data.elementAt(l);
                        if (RaceGameScreen.raceType == 0) {
                            sp.setVisible(false);
                            sp.active = false;
                        } else if ((RaceGameScreen.raceType == 3 || RaceGameScreen.raceType == 4) && sp.kind != 0) {
                            sp.setVisible(false);
                            sp.active = false;
                        }
                    } else {
                        layer1Scenery.addElement(ele);
                    }
                    l++;
                }
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Only registers this object as the current screen; it runs no load step.
     */
    public final void start() {
        Controller.setScreen(this);
    }

    /**
     * Unless paused, renders the sorted layers, then every car with its items over them, then the
     * speed streaks, the player's map and the HUD widgets chosen by raceType. Dialogue and result
     * overlays are drawn by paint instead.
     */
    public final void draw(Graphics g) {
        if (!Controller.paused) {
            Screen.drawLayers(g, this.visibleBack, this.visibleMid, this.visibleFront, sortBuffer);
            for (int idx = 0; idx < aiCars.size(); idx++) {
                RoadRacer car = (RoadRacer) aiCars.elementAt(idx);
                car.drawCar(g);
                car.drawItems(g);
            }
            drawStreaks(g);
            player.drawMap(g);
            // Clamps the shown lap into 1..3, matching the fixed total of 3 drawn beside it: lap 0
            // shows 1 and lap 4 shows 3.
            int lapShown = player.lap > 3 ? 3 : player.lap;
            if (lapShown <= 0) {
                lapShown = 1;
            }
            RaceGameScreen.speedBarWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
            // raceType 3 and 4 show their own bars and timers, 1 and 2 show the ranking bar, and 0
            // shows neither.
            if (RaceGameScreen.raceType != 0 && RaceGameScreen.raceType != 1 && RaceGameScreen.raceType != 2) {
                if (RaceGameScreen.raceType == 3) {
                    RaceGameScreen.powerBarWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
                    Controller.game.drawLapTimer(g);
                } else if (RaceGameScreen.raceType == 4) {
                    RaceGameScreen.boostWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
                    Controller.game.drawLapTimerAt(g, 67);
                    // Draws levelSettings[currentLevel][1] and the current starCount with the
                    // small digit image.
                    GameUtil.drawDigits(g, 213, 5, 0, 0, RaceGameScreen.smallDigitImage, 8, 12, GameConstants.levelSettings[RaceGameScreen.currentLevel][1], 1, 0, 0);
                    GameUtil.drawDigits(g, 187, 16, 0, 0, RaceGameScreen.smallDigitImage, 8, 12, RaceGameScreen.starCount, 1, 1, 0);
                }
            } else if (RaceGameScreen.raceType != 0) {
                // slide each car icon on the ranking bar towards its current rank
                for (int k = 0; k < aiCars.size(); k++) {
                    RoadRacer car = (RoadRacer) aiCars.elementAt(k);
                    // The icon settles at racePlace * 40 + 20. For racePlace 3 in zone 1 the
                    // target is 80, reached after 40 frames of 2 pixels, and the icon then sits at
                    // 1 * 40 + 20 + 80 = 140.
                    car.targetOffset = (car.racePlace - car.zone) * 40;
                    if (car.barOffset < car.targetOffset) {
                        car.barOffset += 2;
                    } else if (car.barOffset > car.targetOffset) {
                        car.barOffset -= 2;
                    }
                    car.animators[0].drawWithClip(g, ((car.zone * 40) + 20) + car.barOffset, 16, null);
                }
            }
            GameUtil.drawDigits(g, 209, 102, 0, 0, RaceGameScreen.digitImage, 9, 14, lapShown, 1, 2, 0);
            GameUtil.drawDigits(g, 225, 102, 0, 0, RaceGameScreen.digitImage, 9, 14, 3, 1, 2, 0);
            RaceGameScreen.coinBarWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
            RaceGameScreen.levelBarWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
            RoadRacer.drawSpeechBubble(g);
            if (RaceGameScreen.raceType == 1) {
                RoadRacer.drawMessage(g);
            }
            RaceGameScreen.gateWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
            // Energy bar width is 105 pixels when energy equals framesPerSecond * 100. With
            // framesPerSecond 10 and energy 500 it is 105 * 500 / 1000 = 52 pixels.
            GameUtil.drawImage(g, RaceGameScreen.energyLineImage, 68, 306, 0, 0, (105 * player.energy) / (RoadRacer.framesPerSecond * 100), 10, 0);
            player.drawQueue(g);
            if (RaceGameScreen.raceType == 1 && (subState == 0 || subState == 1)) {
                // Hint shown while a story dialogue is open; key 5 in handleKey performs the skip.
                GameUtil.drawText(g, "跳过", 8, GameUtil.viewHeight + 2, 16777215, Graphics.BOTTOM);
            }
            // Menu icon appears only while the timer runs, screenState is neither 14 nor 15 and
            // resultReady is set. raceType 3 clears resultReady once the player reaches lap 4.
            if (RaceGameScreen.timerRunning && RaceGameScreen.screenState != 14 && RaceGameScreen.screenState != 15 && RaceGameScreen.resultReady) {
                GameUtil.drawImageAt(g, RaceGameScreen.menuImage, 16, GameUtil.viewHeight - 14, 0);
            }
        }
    }

    /**
     * For each of the 6 rows of streakTable, draws up to four (x, y, angle) entries, the first two
     * in white and the third and fourth in dark grey. Each entry yields four parallel lines offset
     * in x by -2304, -768, 768 and 2304, which in 1/256 pixel units is -9, -3, 3 and 9 pixels.
     */
    private static void drawStreaks(Graphics g) {
        int i;
        for (i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                // A zero x and y marks the end of the row's entries.
                if (streakTable[i][j * 3] == 0 && streakTable[i][(j * 3) + 1] == 0) {
                    break;
                }
                if (j >= 2) {
                    g.setColor(5592405);
                } else {
                    g.setColor(16777215);
                }
                drawLineAt(g, streakTable[i][j * 3] - 2304, streakTable[i][(j * 3) + 1], streakTable[i][(j * 3) + 2]);
                drawLineAt(g, streakTable[i][j * 3] - 768, streakTable[i][(j * 3) + 1], streakTable[i][(j * 3) + 2]);
                drawLineAt(g, streakTable[i][j * 3] + 768, streakTable[i][(j * 3) + 1], streakTable[i][(j * 3) + 2]);
                drawLineAt(g, streakTable[i][j * 3] + 2304, streakTable[i][(j * 3) + 1], streakTable[i][(j * 3) + 2]);
            }
        }
    }

    /**
     * Draws one streak from the fixed-point point (x, y) along angle degrees, 10 plus
     * randomBelow(3) pixels long. The start is shifted by the same random jitter on both axes, so
     * the lines move slightly from frame to frame.
     */
    private static void drawLineAt(Graphics g, int x, int y, int angle) {
        int length = 10 + GameUtil.randomBelow(3);
        int jitter = GameUtil.randomBelow(8) - 4;
        int startX = ((x >> 8) - Screen.cameraX()) + jitter;
        int startY = ((y >> 8) - Screen.cameraY()) + jitter;
        // The >> 16 scales the Trig results as 16-bit fixed-point fractions. x is subtracted and y
        // added, so the line runs back from the start point along the angle.
        int endX = startX - ((length * Trig.cosDegrees(angle)) >> 16);
        int endY = startY + ((length * Trig.sinDegrees(angle)) >> 16);
        // The clip is the line's bounding box plus 2 pixels so both end pixels fall inside it; a
        // clip left from earlier drawing could otherwise cut the line.
        g.setClip(startX > endX ? endX : startX, startY > endY ? endY : startY, Trig.absInt(startX - endX) + 2, Trig.absInt(startY - endY) + 2);
        g.drawLine(startX, startY, endX, endY);
    }

    /**
     * Builds the sprite for one level record and stores it over the record in scene at index.
     * Record slots are: 0 type id, 2 and 3 position in pixels, 4 link, 5 sequence, 6 frame, 7
     * active flag (1 means active). Listed type ids become Items with a kind and range and also go
     * into tileBuckets; other types become plain Sprites.
     */
    private static Sprite createSprite(short[] record, Vector scene, int index, byte layer) {
        if (record[4] == 0 && (record[0] == 12 || record[0] == 11 || record[0] == 13 || record[0] == 10 || record[0] == 15 || record[0] == 17 || record[0] == 26 || record[0] == 25 || record[0] == 24 || record[0] == 19 || record[0] == 18)) {
            Item item = new Item(context, (int) record[0]);
            // << 8 turns the pixel positions into 1/256 pixel fixed-point.
            item.setPosition(record[2] << 8, record[3] << 8);
            item.lastLink = record[4];
            item.setSequence(record[5]);
            item.setFrame(record[6]);
            item.active = record[7] == 1;
            switch (record[0]) {
                case 10:
                case 15:
                    item.kind = 2;
                    // range is in the same fixed-point units as positions: 2560 is 10 pixels and
                    // 2048 is 8.
                    item.range = 2560;
                    break;
                case 11:
                case 17:
                case 19:
                case 24:
                case 26:
                    item.kind = 3;
                    item.range = 2048;
                    break;
                case 12:
                    item.kind = 1;
                    item.range = 2560;
                    break;
                case 18:
                    item.kind = 4;
                    item.range = 2048;
                    break;
                case 25:
                    item.kind = 5;
                    item.range = 2048;
                    // Type 25 also carries an extra sprite of id 13 from context.
                    item.phase3Sprite = new Sprite(context, (short) 13);
                    break;
                default:
                    break;
            }
            scene.setElementAt(item, index);
            // Bucket from the pixel position: with bucketWidth 101, an Item at x = 550 goes to
            // column 5.
            tileBuckets[(item.posX >> 8) / bucketWidth][(item.posY >> 8) / bucketHeight].addElement(item);
            return item;
        } else if (record[4] != 0) {
            return null;
        } else {
            Sprite sp = new Sprite(context, (int) record[0]);
            sp.setPosition(record[2] << 8, record[3] << 8);
            sp.lastLink = record[4];
            sp.setSequence(record[5]);
            sp.setFrame(record[6]);
            sp.active = record[7] == 1;
            scene.setElementAt(sp, index);
            return sp;
        }
    }

    /**
     * Frees everything a race loaded. It clears the draw lists, then releases each sprite in
     * pendingSprites and the three layer vectors, then the context's actors, texts, scripts and
     * properties, and finally Screen. Sprites are released before the context they were built
     * from. context must be non-null here, and the next load step 0 creates a new one.
     */
    public final void release() {
        int i;
        this.visibleBack.removeAllElements();
        this.visibleMid.removeAllElements();
        this.visibleFront.removeAllElements();
        this.visibleExtra.removeAllElements();
        for (i = 0; i < this.pendingSprites.size(); i++) {
            ((Sprite) this.pendingSprites.elementAt(i)).release();
        }
        this.pendingSprites.removeAllElements();
        for (i = 0; i < this.layer0Data.size(); i++) {
            ((Sprite) this.layer0Data.elementAt(i)).release();
        }
        this.layer0Data.removeAllElements();
        for (i = 0; i < this.layer1Data.size(); i++) {
            ((Sprite) this.layer1Data.elementAt(i)).release();
        }
        this.layer1Data.removeAllElements();
        for (i = 0; i < this.layer2Data.size(); i++) {
            ((Sprite) this.layer2Data.elementAt(i)).release();
        }
        this.layer2Data.removeAllElements();
        GameContext ctx = context;
        ctx.actorSet.release();
        ctx.texts.clear();
        ctx.scripts.unload();
        ctx.properties.clear();
        context = null;
        Screen.clear();
    }

    /**
     * Unless paused, moves the camera to the player and rebuilds the visible lists from the
     * buckets around the player. It then ages trails, tests scenery, updates and places the cars,
     * sorts visibleFront and hands all lists to Screen. Screen.updating and beginUpdate/endUpdate
     * bracket the whole pass.
     */
    public final void update() {
        int i;
        if (!Controller.paused) {
            Screen.updating = true;
            Screen.beginUpdate();
            if (player != null) {
                Screen.followCamera(player.posX >> 8, player.posY >> 8);
            }
            this.visibleMid.removeAllElements();
            this.visibleBack.removeAllElements();
            this.visibleFront.removeAllElements();
            int minX = Screen.cameraX();
            int minY = Screen.cameraY();
            // Snaps the camera rectangle outwards to tile multiples. cameraX 37 with tileWidth 16
            // gives viewLeft 32, and cameraWidth 240 then gives viewRight (32 + 240 + 15) / 16 *
            // 16 = 272.
            viewLeft = (minX / Screen.tileWidth) * Screen.tileWidth;
            viewTop = (minY / Screen.tileHeight) * Screen.tileHeight;
            viewRight = ((((viewLeft + Screen.cameraWidth) + Screen.tileWidth) - 1) / Screen.tileWidth) * Screen.tileWidth;
            viewBottom = ((((viewTop + Screen.cameraHeight) + Screen.tileHeight) - 1) / Screen.tileHeight) * Screen.tileHeight;
            int px = player.posX >> 8;
            int py = player.posY >> 8;
            // Only buckets within tilesX and tilesY of the player's bucket are scanned, clamped to
            // the 0..9 grid. Player x 550 with bucketWidth 101 and tilesX 2 scans columns 3 to 7,
            // while x 50 scans 0 to 2.
            int cx = px / bucketWidth;
            int cy = py / bucketHeight;
            int unclampedLeft = cx - tilesX;
            int unclampedRight = cx + tilesX;
            int unclampedTop = cy - tilesY;
            int unclampedBottom = cy + tilesY;
            int iLeft = unclampedLeft < 0 ? 0 : unclampedLeft;
            int iTop = unclampedTop < 0 ? 0 : unclampedTop;
            int iRight = unclampedRight >= 10 ? 9 : unclampedRight;
            int iBottom = unclampedBottom >= 10 ? 9 : unclampedBottom;
            for (i = iLeft; i <= iRight; i++) {
                for (int j = iTop; j <= iBottom; j++) {
                    for (int k = 0; k < tileBuckets[i][j].size(); k++) {
                        Item sp = (Item) tileBuckets[i][j].elementAt(k);
                        if (isVisibleRect((sp.posX >> 8) + sp.left, (sp.posY >> 8) + sp.top, (sp.posX >> 8) + sp.right, (sp.posY >> 8) + sp.bottom)) {
                            // Visible Items are set playing; Items outside the view keep whatever
                            // playing state they had.
                            sp.setPlaying(true);
                            // Kinds 0 and 1 go to the sorted front list; other kinds go to the
                            // middle list.
                            if (!(sp.kind == 0 || sp.kind == 1)) {
                                this.visibleMid.addElement(sp);
                            } else {
                                this.visibleFront.addElement(sp);
                            }
                        }
                    }
                }
            }
            // expired trails are dropped from the front; the rest only age
            boolean bRemoving = true;
            // An inactive trail at the front stops the drop without aging. An active one ages, and
            // past its limit (20 seconds of frames for raceType 4, 80 frames otherwise) it is made
            // visible and removed; below the limit it is hidden and stops the drop. After the drop
            // stops, the remaining trails only age.
            for (i = 0; i < trailSprites.size(); i++) {
                Item trail = (Item) trailSprites.elementAt(i);
                if (bRemoving) {
                    if (!trail.active) {
                        bRemoving = false;
                    } else {
                        trail.age++;
                        if (trail.age > (RaceGameScreen.raceType == 4 ? RoadRacer.framesPerSecond * 20 : 80)) {
                            trail.setVisible(true);
                            bRemoving = true;
                        } else {
                            trail.setVisible(false);
                            bRemoving = false;
                        }
                    }
                    if (bRemoving) {
                        trailSprites.removeElement(trail);
                        // Steps back so the element that moved into this index after the removal
                        // is examined next.
                        i--;
                    }
                } else {
                    trail.age++;
                }
            }
            for (i = 0; i < layer0Scenery.size(); i++) {
                Sprite sprite = (Sprite) layer0Scenery.elementAt(i);
                // Re-applies each scenery sprite's own playing flag before the visibility test.
                if (sprite.playing) {
                    sprite.setPlaying(true);
                } else {
                    sprite.setPlaying(false);
                }
                if (isVisibleRect((sprite.posX >> 8) + sprite.left, (sprite.posY >> 8) + sprite.top, (sprite.posX >> 8) + sprite.right, (sprite.posY >> 8) + sprite.bottom)) {
                    this.visibleMid.addElement(sprite);
                }
            }
            // Layer 1 scenery goes to the front list, so it is depth-sorted with the cars and
            // front Items.
            for (i = 0; i < layer1Scenery.size(); i++) {
                Sprite sprite = (Sprite) layer1Scenery.elementAt(i);
                if (sprite.playing) {
                    sprite.setPlaying(true);
                } else {
                    sprite.setPlaying(false);
                }
                if (isVisibleRect((sprite.posX >> 8) + sprite.left, (sprite.posY >> 8) + sprite.top, (sprite.posX >> 8) + sprite.right, (sprite.posY >> 8) + sprite.bottom)) {
                    this.visibleFront.addElement(sprite);
                }
            }
            for (i = 0; i < aiCars.size(); i++) {
                RoadRacer car = (RoadRacer) aiCars.elementAt(i);
                // racePlace takes the slot value left by the previous frame's sortIndexed call;
                // the car's new sortKey is stored after it updates.
                car.racePlace = carKeys[car.carIndex];
                // Cars move only while the race timer runs, but they are still ranked and drawn
                // while it is stopped.
                if (RaceGameScreen.timerRunning) {
                    car.update();
                }
                carKeys[car.carIndex] = car.sortKey;
                // Cars whose racePlace is below the player's run at speedPercent 70, the rest at
                // 100.
                if (car.racePlace < player.racePlace) {
                    car.speedPercent = 70;
                } else {
                    car.speedPercent = 100;
                }
                if (isVisibleRect((car.posX >> 8) + car.left, (car.posY >> 8) + car.top, (car.posX >> 8) + car.right, (car.posY >> 8) + car.bottom)) {
                    this.visibleFront.addElement(car);
                }
            }
            // Sorts carKeys in place through GameUtil.sortIndexed; next frame's racePlace values
            // come from this result.
            GameUtil.sortIndexed(carKeys, carKeys.length);
            int totalSize = this.visibleFront.size();
            // Grows the sort buffer when more front sprites are visible than it has rows; it never
            // shrinks.
            if (sortBuffer.length < totalSize) {
                sortBuffer = new int[totalSize][5];
            }
            for (i = 0; i < totalSize; i++) {
                Sprite ele = (Sprite) this.visibleFront.elementAt(i);
                // Only columns 0, 1 and 4 are written. Column 4 keeps the visibleFront index, so
                // each row still points at its sprite after sorting.
                sortBuffer[i][0] = ele.posY;
                sortBuffer[i][1] = ele.posX;
                sortBuffer[i][4] = i;
            }
            // Sorts rows 0 to totalSize - 1; with nothing visible the range is 0 to -1.
            GameUtil.partialSortRows(sortBuffer, 0, totalSize - 1);
            Screen.endUpdate();
            Screen.updating = false;
            Screen.setLayers(this.visibleBack, this.visibleMid, this.visibleFront, sortBuffer);
        }
    }

    /**
     * Adds a sprite to this frame's front list if it is not already listed and lies inside the
     * view rectangle from the last update. It gets no sortBuffer row until the next update
     * rebuilds the buffer.
     */
    public final void addVisible(Sprite sp) {
        if (!this.visibleFront.contains(sp) && isVisibleRect((sp.posX >> 8) + sp.left, (sp.posY >> 8) + sp.top, (sp.posX >> 8) + sp.right, (sp.posY >> 8) + sp.bottom)) {
            this.visibleFront.addElement(sp);
        }
    }

    /**
     * Strict overlap test against the snapped view rectangle in pixels. A sprite whose right edge
     * equals viewLeft, or whose top equals viewBottom, counts as outside.
     */
    private static boolean isVisibleRect(int left, int top, int right, int bottom) {
        return right > viewLeft && left < viewRight && top < viewBottom && bottom > viewTop;
    }

    /**
     * Finds the head cell (id 5) by scanning columns left to right and each column top to bottom.
     * It adds the head and the cell one step in the level's start direction to branch 0 of both
     * routes. It then walks route 0 over cells with id 2 and route 1 over id 8, with ids 9 and 10
     * open to both. Route 0's branch count is stored in GameConstants.nodeCounts.
     */
    private static void buildPaths() {
        int i;
        headNode = null;
        branchLists[0][0] = new Vector();
        branchLists[1][0] = new Vector();
        for (short col = 0; col < Screen.cols; col++) {
            int j = 0;
            while (j < Screen.rows) {
                // cellAt takes positions in 1/256 pixels, so the cell index is scaled by the tile
                // size and shifted left by 8.
                byte cellId = Screen.cellAt(col * Screen.tileWidth << 8, j * Screen.tileHeight << 8);
                if (cellId != 5) {
                    j++;
                } else {
                    headNode = new PathNode(col, (short) j);
                    branchLists[0][0].addElement(headNode);
                    branchLists[1][0].addElement(headNode);
                    setStart(pathBounds[0][0], col, (short) j);
                    setStart(pathBounds[1][0], col, (short) j);
                    break;
                }
            }
            if (headNode != null) {
                break;
            }
        }
        // With no head cell, both routes keep only their new empty first branch and nodeCounts is
        // left unchanged.
        if (headNode == null) {
            System.out.println("error,can not find head!");
        } else {
            short startX = headNode.gridX();
            short startY = headNode.gridY();
            // modeIndex 3 turns the start direction by four eighths: level 2's direction 6 (x - 1)
            // becomes (6 + 4) % 8 = 2 (x + 1).
            if (modeIndex == 3) {
                i = (startDirs[RaceGameScreen.currentLevel] + 4) % 8;
            } else {
                i = startDirs[RaceGameScreen.currentLevel];
            }
            switch (i) {
                case 0:
                    startY = (short) (startY - 1);
                    break;
                case 1:
                    startX = (short) (startX + 1);
                    startY = (short) (startY - 1);
                    break;
                case 2:
                    startX = (short) (startX + 1);
                    break;
                case 3:
                    startX = (short) (startX + 1);
                    startY = (short) (startY + 1);
                    break;
                case 4:
                    startY = (short) (startY + 1);
                    break;
                case 5:
                    startX = (short) (startX - 1);
                    startY = (short) (startY + 1);
                    break;
                case 6:
                    startX = (short) (startX - 1);
                    break;
                case 7:
                    startX = (short) (startX - 1);
                    startY = (short) (startY - 1);
                    break;
            }
            headNode = new PathNode(startX, startY);
            branchLists[0][0].addElement(headNode);
            branchLists[1][0].addElement(headNode);
            extendBounds(pathBounds[0][0], startX, startY);
            extendBounds(pathBounds[1][0], startX, startY);
            // Cleared before the walks so a stale flag cannot open a branch at the start.
            branchPending = false;
            for (i = 0; i < 2; i++) {
                // Each route starts with no excluded node and one branch, continuing from the
                // stepped-to node.
                branchHead = null;
                branchCounts[i] = 1;
                extendBranch(i, 0);
                // Appends the head node to the route's last branch so the route closes into a
                // loop.
                branchLists[i][branchCounts[i] - 1].addElement(branchLists[i][0].firstElement());
                if (i == 0) {
                    // Route 0's walk moved headNode; resetting it to node 1 of branch 0 makes
                    // route 1 start from the same cell.
                    headNode = (PathNode) branchLists[0][0].elementAt(1);
                }
            }
            GameConstants.nodeCounts[RaceGameScreen.currentLevel] = branchCounts[0];
        }
    }

    /**
     * Starts a bounding box at a single cell, with min and max both at (x, y).
     */
    private static void setStart(short[] bounds, short x, short y) {
        bounds[2] = x;
        bounds[0] = x;
        bounds[3] = y;
        bounds[1] = y;
    }

    /**
     * Grows the box {minX, minY, maxX, maxY} to include (x, y).
     */
    private static void extendBounds(short[] bounds, short x, short y) {
        bounds[0] = x < bounds[0] ? x : bounds[0];
        bounds[1] = y < bounds[1] ? y : bounds[1];
        bounds[2] = x > bounds[2] ? x : bounds[2];
        bounds[3] = y > bounds[3] ? y : bounds[3];
    }

    /**
     * Extends one branch of a route from headNode, taking the first neighbour tryAddNode accepts,
     * until none is accepted. When the last cell added had id 10, it instead opens the next branch
     * from that cell and recurses, so each branch adds one level of recursion.
     */
    private static void extendBranch(int routeIndex, int branchIndex) {
        // Route 0 follows cells with id 2 and route 1 cells with id 8.
        int targetId = routeIndex == 0 ? 2 : 8;
        short headX;
        short headY;
        // walk the neighbours clockwise from north until no cell can be added
        do {
            if (branchPending) {
                // The new branch starts with the previous branch's last node, the id 10 cell, and
                // its bounding box is started there.
                branchIndex++;
                if (branchIndex >= 20) {
                    System.out.println("超过分支上限！！！");
                }
                branchHead = (PathNode) branchLists[routeIndex][branchIndex - 1].lastElement();
                branchLists[routeIndex][branchIndex] = new Vector();
                branchLists[routeIndex][branchIndex].addElement(branchHead);
                setStart(pathBounds[routeIndex][branchIndex], branchHead.gridX(), branchHead.gridY());
                // Excludes the previous branch's second-to-last node so the new branch cannot step
                // straight back along the old one.
                branchHead = (PathNode) branchLists[routeIndex][branchIndex - 1].elementAt(branchLists[routeIndex][branchIndex - 1].size() - 2);
                branchCounts[routeIndex] = branchCounts[routeIndex] + 1;
                branchPending = false;
                extendBranch(routeIndex, branchIndex);
                return;
            }
            headX = headNode.gridX();
            headY = headNode.gridY();
        } while (tryAddNode(headX, (short) (headY - 1), targetId, routeIndex, branchIndex)
                || tryAddNode((short) (headX + 1), (short) (headY - 1), targetId, routeIndex, branchIndex)
                || tryAddNode((short) (headX + 1), headY, targetId, routeIndex, branchIndex)
                || tryAddNode((short) (headX + 1), (short) (headY + 1), targetId, routeIndex, branchIndex)
                || tryAddNode(headX, (short) (headY + 1), targetId, routeIndex, branchIndex)
                || tryAddNode((short) (headX - 1), (short) (headY + 1), targetId, routeIndex, branchIndex)
                || tryAddNode((short) (headX - 1), headY, targetId, routeIndex, branchIndex)
                || tryAddNode((short) (headX - 1), (short) (headY - 1), targetId, routeIndex, branchIndex));
    }

    /**
     * Adds cell (x, y) to the branch and makes it the head when its id is targetId, 9 or 10 and it
     * is neither a recent node of the branch nor branchHead. Returns whether the cell was added;
     * an added cell with id 10 also sets branchPending.
     */
    private static boolean tryAddNode(short x, short y, int targetId, int routeIndex, int branchIndex) {
        int i;
        byte cellId = Screen.cellAt(x * Screen.tileWidth << 8, y * Screen.tileHeight << 8);
        if (!(cellId == targetId || cellId == 9 || cellId == 10)) {
            return false;
        }
        boolean bDup = false;
        // With 10 nodes, indices 9, 8 and 7 are checked; with 3 or fewer, all are. Older nodes can
        // be revisited, so the walk ends only where every track neighbour is recent or excluded.
        int size = branchLists[routeIndex][branchIndex].size();
        // only the last three nodes of the branch count as repeats
        for (i = size - 1; i >= 0 && (size <= 3 || i >= size - 3); i--) {
            PathNode node = (PathNode) branchLists[routeIndex][branchIndex].elementAt(i);
            if (node.gridX() == x && node.gridY() == y) {
                bDup = true;
                break;
            }
        }
        if (branchHead != null && branchHead.gridX() == x && branchHead.gridY() == y) {
            bDup = true;
        }
        if (bDup) {
            return false;
        }
        if (cellId == 10) {
            branchPending = true;
        }
        headNode = new PathNode(x, y);
        branchLists[routeIndex][branchIndex].addElement(headNode);
        extendBounds(pathBounds[routeIndex][branchIndex], x, y);
        return true;
    }

    /**
     * Opens a dialogue of texts firstTip up to endTip - 1 from dataFile. It clears both panels,
     * sets Controller.tipIndex and puts the first text on the top panel. Equal bounds are widened
     * by one, so startTip(5, 5) still shows text 5. tipLines is not cleared here, so the previous
     * dialogue must have ended with it null.
     */
    public final void startTip(int firstTip, int endTip) {
        this.bottomSprite = null;
        this.topSprite = null;
        for (int i = 0; i < 2; i++) {
            this.topLines[i] = null;
            this.bottomLines[i] = null;
        }
        this.topActive = true;
        this.lineCursor = 0;
        Controller.tipIndex = firstTip;
        if (firstTip == endTip) {
            endTip++;
        }
        loadTip(endTip);
    }

    private boolean loadTip(int endTip) {
        // Finished once the last text is current and every one of its lines has been shown.
        if (Controller.tipIndex >= endTip - 1 && tipLines != null && this.lineCursor >= tipLines.length) {
            tipLines = null;
            return false;
        }
        int spriteType = 0;
        int sequence = 0;
        boolean bRefresh = false;
        if (tipLines != null) {
            // Every line of this text has been shown, so move to the next text and start again
            // from its first two lines.
            if (this.lineCursor >= tipLines.length) {
                Controller.tipIndex++;
                this.lineCursor = 2;
                tipLines = null;
                bRefresh = true;
            } else {
                this.lineCursor++;
            }
        } else {
            this.lineCursor = 2;
        }
        if (tipLines == null) {
            int spriteId = 0;
            // The text is split at ':' into a speaker code, a portrait sequence and a body whose
            // lines are split at '|'. The body is wrapped to 160 pixels on a 240 wide view and to
            // 110 otherwise.
            String[] fields = GameUtil.wrapText(RaceGameScreen.dataFile.texts.getText(Controller.tipIndex, false), ':', 2000);
            String typeStr = fields[0];
            // Speaker codes map to portrait sprite ids 51 to 60; "none" means no portrait, and an
            // unknown code leaves id 0.
            if (typeStr.equals("x")) {
                spriteId = 53;
            } else if (typeStr.equals("m")) {
                spriteId = 58;
            } else if (typeStr.equals("mm")) {
                spriteId = 54;
            } else if (typeStr.equals("l")) {
                spriteId = 52;
            } else if (typeStr.equals("f")) {
                spriteId = 56;
            } else if (typeStr.equals("n")) {
                spriteId = 57;
            } else if (typeStr.equals("h")) {
                spriteId = 51;
            } else if (typeStr.equals("hh")) {
                spriteId = 55;
            } else if (typeStr.equals("xx")) {
                spriteId = 59;
            } else if (typeStr.equals("b")) {
                spriteId = 60;
            } else if (typeStr.equals("none")) {
                spriteId = -1;
            }
            spriteType = spriteId;
            // Field 1 must be a decimal number or parseInt throws.
            sequence = Integer.parseInt(fields[1]);
            tipLines = GameUtil.wrapText(fields[2], '|', GameUtil.viewWidth == 240 ? 160 : 110);
        }
        // Effectively topActive XOR bRefresh: scrolling stays on the current panel and a new text
        // switches panels. The very first text goes to the top panel.
        if ((this.topActive && !bRefresh) || (!this.topActive && bRefresh)) {
            this.topActive = true;
            fillLines(this.topLines);
            // The top portrait is replaced for each new text, and is also set on the first fill
            // when none exists yet.
            if (bRefresh || (!bRefresh && this.topSprite == null && spriteType != -1)) {
                if (spriteType == -1) {
                    this.topSprite = null;
                } else {
                    this.topSprite = new Sprite(RaceGameScreen.dataFile, (short) spriteType);
                    this.topSprite.setSequence(sequence);
                }
            }
        } else {
            this.topActive = false;
            fillLines(this.bottomLines);
            // The bottom portrait is set only for a new text, which is the only way text first
            // reaches the bottom panel.
            if (bRefresh) {
                if (spriteType == -1) {
                    this.bottomSprite = null;
                } else {
                    this.bottomSprite = new Sprite(RaceGameScreen.dataFile, (short) spriteType);
                    this.bottomSprite.setSequence(sequence);
                }
            }
        }
        return true;
    }

    private void fillLines(String[] textBuf) {
        if (this.lineCursor - 2 >= tipLines.length) {
            textBuf[0] = null;
        } else {
            textBuf[0] = tipLines[this.lineCursor - 2];
        }
        if (this.lineCursor - 1 >= tipLines.length) {
            textBuf[1] = null;
        } else {
            textBuf[1] = tipLines[this.lineCursor - 1];
        }
    }

    /**
     * Draws the top and bottom dialogue panels, each only when its first line is set. Positions
     * are given for a 240 wide view and for smaller views; the top portrait sits on the left and
     * the bottom one on the right.
     */
    private void drawTip(Graphics g) {
        int i;
        RaceGameScreen.colorTheme = 1;
        if (this.topLines[0] != null) {
            RaceGameScreen.drawFrame(g, GameUtil.viewWidth == 240 ? 8 : 3, GameUtil.viewWidth == 240 ? 90 : 26, GameUtil.viewWidth == 240 ? 224 : 170, 54, false, false);
            if (this.topSprite != null) {
                this.topSprite.drawWithClip(g, GameUtil.viewWidth == 240 ? 38 : 30, GameUtil.viewWidth == 240 ? 116 : 54, null);
            }
            for (i = 0; i < this.topLines.length; i++) {
                if (this.topLines[i] != null) {
                    GameUtil.drawText(g, this.topLines[i], GameUtil.viewWidth == 240 ? 68 : 55, (GameUtil.viewWidth == 240 ? 99 : 35) + (i * 18), 0, 16777215);
                }
            }
        }
        if (this.bottomLines[0] != null) {
            RaceGameScreen.drawFrame(g, GameUtil.viewWidth == 240 ? 8 : 3, GameUtil.viewWidth == 240 ? 195 : 120, GameUtil.viewWidth == 240 ? 224 : 170, 54, false, false);
            if (this.bottomSprite != null) {
                this.bottomSprite.drawWithClip(g, GameUtil.viewWidth == 240 ? 204 : 148, GameUtil.viewWidth == 240 ? 222 : 146, null);
            }
            for (i = 0; i < this.bottomLines.length; i++) {
                if (this.bottomLines[i] != null) {
                    GameUtil.drawText(g, this.bottomLines[i], GameUtil.viewWidth == 240 ? 19 : 10, (GameUtil.viewWidth == 240 ? 200 : 125) + (i * 18) + 5, 0, 16777215);
                }
            }
        }
    }

    /**
     * Acts only once the race timer has stopped and the finish widget has passed frame 6. It then
     * puts cars into state 2 with a one-second timer: the player's car on key 0, each other car
     * with chance skill out of 100. After cheerDone is set, the loop returns at the first car not
     * linked to the player, so the other cars are rolled only once.
     */
    private static void checkCheer(int key) {
        int i;
        if (!RaceGameScreen.timerRunning && RaceGameScreen.finishWidget.frameIndex > 6) {
            for (i = 0; i < aiCars.size(); i++) {
                RoadRacer car = (RoadRacer) aiCars.elementAt(i);
                if (car.lastLink == Controller.playerLink) {
                    if (key == 0) {
                        car.timer = RoadRacer.framesPerSecond;
                        car.setState(2);
                    }
                } else if (cheerDone) {
                    return;
                } else {
                    if (GameUtil.randomRange(0, 100) < car.skill) {
                        car.timer = RoadRacer.framesPerSecond;
                        car.setState(2);
                    }
                }
            }
            cheerDone = true;
        }
    }

    /**
     * Handles a key for the flow chosen by raceType. Type 1 pages story dialogues and the story
     * result through subState, type 2 steps through cup scoring through cupState, and types 3 and
     * 4 leave their result screens. Handled keys are passed to Controller.consumeKey, and
     * checkCheer runs afterwards.
     */
    public final void handleKey(int key) {
        switch (RaceGameScreen.raceType) {
            case 1:
                // Story input is ignored until creditsY reaches 250.
                if (RaceGameScreen.creditsY < 250) {
                    return;
                }
                switch (subState) {
                    case 0:
                        // Keys 4 and 14 page the dialogue. When loadTip reports the end,
                        // tipShowing is set and subState becomes -1.
                        if (key == 4 || key == 14) {
                            // For progress p the end index is storyDialogA column p + p / 2 + 1; p
                            // = 2 gives column 4.
                            if (RaceGameScreen.courseType == 0 && !loadTip(storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2) + 1])) {
                                tipShowing = true;
                                subState = -1;
                            } else if (RaceGameScreen.courseType == 1 && !loadTip(storyDialogB[storyDialogRow[RaceGameScreen.selectedCharacter]][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + 1])) {
                                tipShowing = true;
                                subState = -1;
                            }
                            Controller.consumeKey();
                        }
                        if (key == 5) {
                            // skip the remaining pages of the dialogue
                            if (RaceGameScreen.courseType == 0) {
                                // Calls loadTip until it returns false, reaching the same end
                                // state as paging.
                                while (loadTip(storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2) + 1])) {
                                }
                                tipShowing = true;
                                subState = -1;
                            } else if (RaceGameScreen.courseType == 1) {
                                while (loadTip(storyDialogB[storyDialogRow[RaceGameScreen.selectedCharacter]][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + 1])) {
                                }
                                tipShowing = true;
                                subState = -1;
                            }
                            Controller.consumeKey();
                        }
                        break;
                    case 1:
                        if (key == 4 || key == 14) {
                            // This dialogue ends one column later, at p + p / 2 + 2. When it ends,
                            // the car for progress p is unlocked.
                            if (RaceGameScreen.courseType == 0 && !loadTip(storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2) + 2])) {
                                RaceGameScreen.unlockCar(RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1], RaceGameScreen.selectedCharacter);
                                // Progress 5 is the last on courseType 0: it wraps to 0 and state
                                // 13 follows with a two-second blink. Otherwise progress advances
                                // and state 11 follows.
                                if (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] == 5) {
                                    RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] = 0;
                                    Controller.game.changeState((byte) 13);
                                    RaceGameScreen.blinkTimer = 2 * RoadRacer.framesPerSecond;
                                } else {
                                    RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]++;
                                    Controller.game.changeState((byte) 11);
                                }
                            } else if (RaceGameScreen.courseType == 1 && !loadTip(storyDialogB[storyDialogRow[RaceGameScreen.selectedCharacter]][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + 1])) {
                                // On courseType 1, progress 1 is the last and wraps to 0.
                                if (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] == 1) {
                                    RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] = 0;
                                    Controller.game.changeState((byte) 13);
                                    RaceGameScreen.blinkTimer = 2 * RoadRacer.framesPerSecond;
                                } else {
                                    RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]++;
                                    Controller.game.changeState((byte) 11);
                                }
                            }
                            Controller.consumeKey();
                        }
                        if (key == 5) {
                            if (RaceGameScreen.courseType == 0) {
                                while (loadTip(storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2) + 2])) {
                                }
                                RaceGameScreen.unlockCar(RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1], RaceGameScreen.selectedCharacter);
                                if (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] == 5) {
                                    RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] = 0;
                                    Controller.game.changeState((byte) 13);
                                    RaceGameScreen.blinkTimer = 2 * RoadRacer.framesPerSecond;
                                } else {
                                    RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]++;
                                    Controller.game.changeState((byte) 11);
                                }
                            } else if (RaceGameScreen.courseType == 1) {
                                while (loadTip(storyDialogB[storyDialogRow[RaceGameScreen.selectedCharacter]][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + 1])) {
                                }
                                if (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] == 1) {
                                    RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] = 0;
                                    Controller.game.changeState((byte) 13);
                                    RaceGameScreen.blinkTimer = 2 * RoadRacer.framesPerSecond;
                                } else {
                                    RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]++;
                                    Controller.game.changeState((byte) 11);
                                }
                            }
                            Controller.consumeKey();
                        }
                        break;
                    case 2:
                        // Three presses in turn: the first sets autoPlay, the second tallies
                        // coinCount and sets replayFlag, and the third moves on.
                        if (Controller.keyPressed()) {
                            if (!RaceGameScreen.autoPlay) {
                                RaceGameScreen.autoPlay = true;
                            } else if (RaceGameScreen.replayFlag) {
                                // Odd progress opens the dialogue that subState 1 pages; for p = 3
                                // on courseType 0 that is columns 5 to 6. Even progress just
                                // advances, saves and goes to state 11.
                                if (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] % 2 == 1) {
                                    if (RaceGameScreen.courseType == 0) {
                                        startTip(storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2) + 1], storyDialogA[RaceGameScreen.selectedCharacter][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + (RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] / 2) + 2]);
                                    } else {
                                        startTip(storyDialogB[storyDialogRow[RaceGameScreen.selectedCharacter]][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]], storyDialogB[storyDialogRow[RaceGameScreen.selectedCharacter]][RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] + 1]);
                                    }
                                    subState = 1;
                                } else {
                                    RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]++;
                                    RaceGameScreen.saveData();
                                    Controller.game.changeState((byte) 11);
                                }
                            } else {
                                // coinCount becomes lastBonus plus the three bonus parts, and the
                                // displayed bonus values are zeroed.
                                RaceGameScreen.coinCount = RoadRacer.lastBonus + (RaceGameScreen.bonusCount + RaceGameScreen.pendingScore + RaceGameScreen.prevScore);
                                RoadRacer.bonusOne = 0;
                                RoadRacer.bonusTwo = 0;
                                RoadRacer.bonusThree = 0;
                                RaceGameScreen.replayFlag = true;
                            }
                            Controller.consumeKey();
                        }
                        break;
                    case 3:
                        if (Controller.keyPressed()) {
                            // Clears tipLines so the next startTip begins with a fresh text.
                            tipLines = null;
                            RaceGameScreen.saveData();
                            Controller.game.changeState((byte) 13);
                            Controller.consumeKey();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (cupState) {
                    case 0:
                        // Each cup step waits until spinCount reaches 200 before a key counts.
                        if (RaceGameScreen.spinCount >= 200 && Controller.keyPressed()) {
                            player.updateTiming();
                            RaceGameScreen.spinCount = 0;
                            cupState = 1;
                            for (int i = 0; i < aiCars.size(); i++) {
                                RoadRacer car = (RoadRacer) aiCars.elementAt(i);
                                // Icon sequence by cup place: places above 3 use 2, places 2 and 3
                                // use 0, and place 1 uses 1.
                                if (car.cupPlace > 3) {
                                    car.animators[0].setSequence(2);
                                } else if (car.cupPlace > 1) {
                                    car.animators[0].setSequence(0);
                                } else {
                                    car.animators[0].setSequence(1);
                                }
                            }
                            Controller.consumeKey();
                        }
                        break;
                    case 1:
                        if (RaceGameScreen.spinCount >= 200 && Controller.keyPressed()) {
                            // subSelect counts races in the cup. A press that leaves it below 4
                            // goes to state 11 for the next race; the press that reaches 4 scores
                            // the cup.
                            if (++RaceGameScreen.subSelect >= 4) {
                                RaceGameScreen.subSelect = 0;
                                RaceGameScreen.rematchMode = false;
                                // With starCount 10 and modeIndex 1 the star score is 10 * 6 * 3 /
                                // 6 = 30; 4 item bags at modeIndex 0 give 4 * 18 * 2 / 6 = 24.
                                RaceGameScreen.pendingScore = RaceGameScreen.starCount * 6 * cupLapFactor[modeIndex] / 6;
                                RaceGameScreen.prevScore = RaceGameScreen.itemBagCount * 18 * cupLapFactor[modeIndex] / 6;
                                RaceGameScreen.bonusCount = RaceGameScreen.lapThresholds[player.totals[Controller.playerLink]];
                                RoadRacer.bonusOne = RaceGameScreen.bonusCount;
                                RoadRacer.bonusTwo = RaceGameScreen.pendingScore;
                                RoadRacer.bonusThree = RaceGameScreen.prevScore;
                                RoadRacer.lastBonus = RaceGameScreen.coinCount;
                                // The best place is stored as rank + 1. An empty slot takes any
                                // rank; after that, only ranks 0 to 2 that improve it replace it.
                                // A stored 5 becomes 3 for rank 2, but rank 3 would leave it at 5.
                                int rank = player.totals[Controller.playerLink];
                                if (cupResults[modeIndex][RaceGameScreen.trackGroup][0] == 0) {
                                    cupResults[modeIndex][RaceGameScreen.trackGroup][0] = rank + 1;
                                } else if (rank + 1 < cupResults[modeIndex][RaceGameScreen.trackGroup][0] && rank < 3) {
                                    cupResults[modeIndex][RaceGameScreen.trackGroup][0] = rank + 1;
                                }
                                int stars = 0;
                                // Stars from cupPoints: 38 to 40 give 3, 35 to 37 give 2, below 35
                                // give 1 and above 40 give 0. Exactly 40 with cupRunCount at least
                                // 3 gives 4, and only a count higher than the stored one is kept.
                                if (player.cupPoints <= 40 && player.cupPoints >= 38) {
                                    stars = 3;
                                } else if (player.cupPoints <= 37 && player.cupPoints >= 35) {
                                    stars = 2;
                                } else if (player.cupPoints < 35) {
                                    stars = 1;
                                }
                                if (player.cupPoints == 40 && cupRunCount >= 3) {
                                    stars = 4;
                                }
                                if (stars > cupResults[modeIndex][RaceGameScreen.trackGroup][1]) {
                                    cupResults[modeIndex][RaceGameScreen.trackGroup][1] = stars;
                                }
                                cupState = 2;
                                Controller.consumeKey();
                            } else {
                                Controller.game.changeState((byte) 11);
                                Controller.consumeKey();
                            }
                        }
                        break;
                    case 2:
                        if (Controller.keyPressed()) {
                            if (!RaceGameScreen.autoPlay) {
                                RaceGameScreen.autoPlay = true;
                            } else if (RaceGameScreen.replayFlag) {
                                // Each unlock check assigns SceneManager.dialog, so if several
                                // hold on the same press only the last one assigned remains.
                                if (modeIndex == 0 && cupResults[0][0][0] == 1 && cupResults[0][1][0] == 1 && cupResults[0][2][0] == 1) {
                                    SceneManager.dialog = SceneManager.createDialog("50CC模式全部杯赛获得冠军！|挑战150CC获得冠军即可开启250CC模式哟！", 176, false, 2);
                                }
                                // speedClassUnlocks[2] needs first place in all three groups of
                                // modeIndex 1.
                                if (RaceGameScreen.speedClassUnlocks[2] != 1 && cupResults[1][0][0] == 1 && cupResults[1][1][0] == 1 && cupResults[1][2][0] == 1) {
                                    RaceGameScreen.speedClassUnlocks[2] = 1;
                                    SceneManager.dialog = SceneManager.createDialog("250CC模式开启了！", 176, false, 2);
                                }
                                // speedClassUnlocks[3] needs first place in all three groups of
                                // both modeIndex 1 and 2.
                                if (RaceGameScreen.speedClassUnlocks[3] != 1) {
                                    boolean bUnlocked = true;
                                    for (int i = 1; i < 3; i++) {
                                        for (int j = 0; j < 3; j++) {
                                            if (cupResults[i][j][0] != 1) {
                                                bUnlocked = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (bUnlocked) {
                                        RaceGameScreen.speedClassUnlocks[3] = 1;
                                        SceneManager.dialog = SceneManager.createDialog("250CC镜像模式开启了！", 176, false, 2);
                                    }
                                }
                                Controller.game.changeState((byte) 9);
                            } else {
                                RaceGameScreen.coinCount = RoadRacer.lastBonus + (RaceGameScreen.bonusCount + RaceGameScreen.pendingScore + RaceGameScreen.prevScore);
                                RoadRacer.bonusOne = 0;
                                RoadRacer.bonusTwo = 0;
                                RoadRacer.bonusThree = 0;
                                RaceGameScreen.replayFlag = true;
                            }
                            // Saves on every handled press of this step.
                            RaceGameScreen.saveData();
                            Controller.consumeKey();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // raceType 3 waits for lap 4 and clears resultReady, which hides the menu icon,
                // before a key leaves to state 10.
                if (player.lap >= 4) {
                    RaceGameScreen.resultReady = false;
                    if (Controller.keyPressed()) {
                        Controller.game.changeState((byte) 10);
                        RaceGameScreen.saveData();
                        Controller.consumeKey();
                    }
                }
                break;
            case 4:
                // raceType 4 leaves once resultView is no longer -1.
                if (RaceGameScreen.resultView != -1 && Controller.keyPressed()) {
                    Controller.game.changeState((byte) 10);
                    RaceGameScreen.saveData();
                    Controller.consumeKey();
                }
                break;
            default:
                break;
        }
        // Other race types always run the cheer check; story races run it only after their
        // dialogue has ended.
        if (RaceGameScreen.raceType != 1) {
            checkCheer(key);
        } else if (tipShowing) {
            checkCheer(key);
        }
    }

    /**
     * Unless paused, shows the finish screen while the timer is stopped; for raceType 1 this waits
     * until its dialogue has ended. Otherwise it draws dialogue panels, stats or result screens
     * picked by raceType together with subState or cupState.
     */
    public final void paint(Graphics g) {
        if (Controller.paused) {
            return;
        }
        if (RaceGameScreen.raceType != 1) {
            if (!RaceGameScreen.timerRunning) {
                RaceGameScreen.drawFinish(g);
                return;
            }
        } else if (tipShowing && !RaceGameScreen.timerRunning) {
            RaceGameScreen.drawFinish(g);
            return;
        }
        switch (RaceGameScreen.raceType) {
            case 0:
                return;
            case 1:
                switch (subState) {
                    case 0:
                    case 1:
                        drawTip(g);
                        return;
                    case 2:
                        player.drawStatsAlt(g);
                        return;
                    case 3:
                        drawTip(g);
                        // subState 3 shows the dialogue together with the result widget on
                        // sequence 2 and the back button image in the bottom-left corner.
                        RaceGameScreen.resultWidget.setSequence(2);
                        RaceGameScreen.resultWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
                        GameUtil.drawImage(g, RaceGameScreen.backButtonImage, 4, (GameUtil.viewHeight - 18) - 4, 0, 0, 18, 18, 0);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (cupState) {
                    case 0:
                        player.drawLevelHud(g);
                        return;
                    case 1:
                        player.drawLevelHudAlt(g);
                        return;
                    case 2:
                        player.drawStats(g);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                Controller.game.drawResultScreen(g);
                return;
            case 4:
                Controller.game.drawRankResult(g);
                break;
            default:
                break;
        }
    }
}
