/*
 * Simulates one racer of a kart race and draws its effects and result screens. Each frame, update
 * reads keys or runs the steering AI, moves the car in 1/256-pixel fixed point against wall tiles
 * and other cars, and collects pickups from a 10×10 bucket grid. It also counts down state timers
 * and moves a three-point window along branching road lists to count laps. Speed caps and drive
 * forces change only in setState and the constructor, and the state timers end by calling
 * setState(0). Items go from a pickup into queue, through applyItem into activeItems, where update
 * plays their phases and then applies a state to a target car.
 */
package com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GameContext;
import unnamed.GameUtil;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.Trig;

public final class RoadRacer extends Sprite implements GameConstants {
    /**
     * Forward speed in 1/256-pixel units per frame; update multiplies it by the 65536-scaled
     * cosine or sine and shifts right by 16 to get the step.
     */
    private int speed = 0;
    /**
     * Base top speed for each RaceWorld.modeIndex; the constructor scales maxSpeed and baseAccel
     * from it using the character's stats.
     */
    private static int[] baseSpeeds = {3840, 5120, 6400, 6400};
    /**
     * The character's own cap; topSpeed is the cap in force, which setState derives from maxSpeed
     * or, in state 9, from itself.
     */
    private int maxSpeed;
    private int topSpeed;
    /**
     * Speed floor that setState sets to topSpeed / 3, so it is 0 in state 10 and before the first
     * setState call.
     */
    private int minSpeed = 0;
    /**
     * Frames per second, from the frame length by integer division; every seconds-based timer and
     * energy amount below is this times a number of seconds.
     */
    public static int framesPerSecond = 1000 / (int) Controller.frameMillis;
    private int baseAccel;
    private int forwardForce;
    private int reverseForce;
    /**
     * Field initializers run in order, so this copies forwardForce while it is still 0; throttle
     * stays 0 until useForwardDrive or setState assigns it.
     */
    private int throttle = forwardForce;
    /**
     * Sprite sequence of the car: computeAngle reads 15 degrees per step, so 24 steps make a full
     * turn, 0 points up and the value grows clockwise; road direction d matches heading 3 * d.
     */
    private int heading = 0;
    /**
     * Frames since the last hard hit: 0 to 3 push the car backwards with reverseForce, 4 coasts, 5
     * and up drive with throttle; starting at 5 means no recoil at the start.
     */
    private int recoilFrames = 5;
    /**
     * Direction 0–7 pointing from the open side into the wall tile last struck, written by
     * hitsWall and read by the wall steering in update.
     */
    private int bounceDirection = 0;
    /**
     * True when the last move was cut short by a wall or a car; the AI does not re-aim while it is
     * set.
     */
    private boolean blocked = false;
    /**
     * Percent chance per frame that a computer car re-aims at the next road point.
     */
    public int skill = 60;
    /**
     * Road direction 0–7 (0 up, then clockwise in 45-degree steps) from the current to the next
     * road point; roadDirectionPrev is the one from the previous to the current point.
     */
    private int roadDirection = 0;
    private int roadDirectionPrev = 0;
    private int frameCount = 0;
    /**
     * Boost meter counted in frames of regeneration: it grows by 1 per frame, is capped at 100
     * seconds' worth and state 1 drains 20 per frame.
     */
    public int energy = 1;
    /**
     * Cleared in frames where the player holds a steering key, so wall and car contacts do not
     * turn the car on top of the player's own turning.
     */
    private boolean canSteer = true;
    /**
     * Current state number: 0 is normal driving, and setState gives each other value its cap and
     * forces; update's timers bring it back to 0.
     */
    public int state = 0;
    /**
     * These flags keep the one-shot effects (star, item box, wall hit, car hit) positioned and
     * drawn until their animation reaches its last frame.
     */
    private boolean showScoreFx = false;
    private boolean showCoinFx = false;
    private boolean showHitFx = false;
    private boolean showCrashFx = false;
    /**
     * Hits the shield still absorbs; setState takes one for each state 5, 7, 9 or 10 and drops the
     * shield when none remain.
     */
    private int shieldHits = 0;
    private boolean shielded = false;
    /**
     * While set, setState ignores states 5, 6, 7, 9 and 10; the stunTimer countdown clears it when
     * it reaches 0.
     */
    private boolean stunned = false;
    /**
     * Set when the player's boost key started a boost, so a held key does not start it again every
     * frame.
     */
    private boolean boostLatched = false;
    /**
     * True while the player holds a brake key; it keeps effects[1] shown and suppresses the
     * forward drive.
     */
    private boolean braking = false;
    /**
     * Length of state 2 from a pickup (4 seconds in frames); longDelay is the 5-second base for
     * state 4.
     */
    private static final int shortDelay = 4 * RoadRacer.framesPerSecond;
    private static final int longDelay = 5 * RoadRacer.framesPerSecond;
    /**
     * Countdown in frames for states 2 to 5, -1 when idle; effectTimer does the same for states 6
     * to 10, shieldTimer for the shield and stunTimer for the blinking stun.
     */
    public int timer = -1;
    private int effectTimer = -1;
    private int shieldTimer = -1;
    private int stunTimer = -1;
    /**
     * Side the car turns to when the road leads straight into the wall it hit; the other
     * wall-steering branches update it.
     */
    private boolean preferLeft = true;
    /**
     * Percentage of topSpeed that update enforces as the speed limit.
     */
    public int speedPercent = 100;
    /**
     * Per-character numbers chosen in the constructor: [0] scales top speed, [1] acceleration, [2]
     * is the threshold for a double turn step and [3] sets how much speed a car contact keeps.
     */
    private int[] stats = null;
    /**
     * Frames since the player last turned; update turns only when this lets a step through, giving
     * one step every third frame while a key is held.
     */
    private int stepCounter = 0;
    /**
     * Heading in degrees counter-clockwise from east (0 east, 90 up), recomputed from heading by
     * computeAngle.
     */
    private int angle = 0;
    /**
     * Three-slot window along the road: slot 0 is the point behind, 1 the current point and 2 the
     * next one; -1 and null mark a slot for fillPathPoints to refill. Starting at {-1, 0, -1} with
     * node and road 0 puts the car on point 0 of node 0.
     */
    private int[] pointIndex = {-1, 0, -1};
    private int[] roadIndices = new int[3];
    private int[] nodeIndices = new int[3];
    public int lap = 1;
    private int lapCounter = 1;
    private PathNode[] pathPoints = new PathNode[3];
    /**
     * Pixel bounds of the half-bucket the car is in; update rebuilds cells when the car leaves
     * them, and cellMinX 0 forces that rebuild on the first frame.
     */
    private int cellMinX;
    private int cellMinY;
    private int cellMaxX;
    private int cellMaxY;
    /**
     * Bucket coordinates to scan for pickups: [0] the car's own bucket, [1] the horizontal, [2]
     * the vertical and [3] the diagonal neighbour on the side of the bucket centre the car is on;
     * {-1, -1} marks a cell off the 10×10 grid.
     */
    private int[][] cells = new int[4][2];
    /**
     * Race order key: lap in the top bits, then node, then point, so a larger value means further
     * along.
     */
    int sortKey = 0;
    /**
     * Row of this car in RaceWorld.streakTable, totals and RaceWorld.carTotals.
     */
    int carIndex = 0;
    /**
     * Place in the race, 0 for the leader; item rolls, targeting and the result screens read it.
     */
    int racePlace = 0;
    int zone = 0;
    int targetOffset = 0;
    int barOffset = 0;
    /**
     * Place in the cup standings, written by updateTiming.
     */
    public int cupPlace = 0;
    /**
     * Most items queue holds; an item box picked up when the queue is full yields nothing.
     */
    int maxQueue = 2;
    /**
     * Held items in use order: the item key and applyItem take index 0, and rotateQueue cycles the
     * order.
     */
    public Vector queue = new Vector();
    private String[] taunts = null;
    private String[] replies = null;
    /**
     * Sprite id of the character's own item: a rolled item with this id is marked bonus, and ids
     * 35, 36 and 38 also shorten the state 7 effect, add a self boost to kind 7 and raise the
     * shield hit count.
     */
    private int bonusItemKind = -1;
    /**
     * Portraits: [0] plays result and hit reactions, [1] is drawn beside the scrolling taunt.
     */
    public Sprite[] animators = new Sprite[2];
    /**
     * Effect overlays: 0 for states 1 to 5, 1 for states 6, 7, 8, 10 and braking, 2 wall hit, 3
     * car hit, 4 star, 5 item box, 6 state 7, 7 shield, 8 state 5; updateSprites keeps them on the
     * car's heading.
     */
    private Sprite[] effects = new Sprite[9];
    /**
     * Position of the wall-hit or car-hit effect, set by placeHitFx and collideWithCar.
     */
    private int fxX;
    private int fxY;
    /**
     * Items in progress after applyItem or a pickup; update plays their phases and drops each one
     * once it has taken effect.
     */
    private Vector activeItems = new Vector();
    /**
     * Taunt state shared by all racers: the item whose owner and target speak and which lines they
     * use; only the player's update scrolls messageOffset.
     */
    private static Item tauntItem = null;
    static int messageOffset = 0;
    private static int tauntIndex = 0;
    private static int replyIndex = 0;
    public static String message = null;
    /**
     * Cup points by race place, 10 for the winner down to 3 for sixth.
     */
    private static int[] rankPoints = {10, 8, 7, 5, 4, 3};
    private int animSpeed = 0;
    int cupPoints = 0;
    /**
     * Reward counters filled by endLevel and counted down into coinCount by drawStats.
     */
    public static int bonusOne = 0;
    public static int bonusTwo = 0;
    public static int bonusThree = 0;
    public static int lastBonus = 0;
    /**
     * Scratch array for updateTiming, indexed by carIndex: it holds cup points before the sort and
     * is read back as places after it.
     */
    int[] totals = new int[6];
    /**
     * Minimap cell of the car, one per 32 pixels; drawMap recomputes it before use.
     */
    private int mapCellX = posX / 32 >> 8;
    private int mapCellY = posY / 32 >> 8;
    /**
     * Half of the 46-pixel minimap width, used to keep the car centred until the map edge.
     */
    private int mapHalf = 23;
    int misses = 0;
    int tick2 = 0;

    /**
     * Creates the nine effect sprites, picks text, own item, portraits and stats by the sprite
     * index, faces the level's start direction and derives the speed figures.
     */
    public RoadRacer(GameContext context, int sprite) {
        super(context, sprite);
        this.effects[0] = new Sprite(RaceWorld.context, (short) 6);
        this.effects[1] = new Sprite(RaceWorld.context, (short) 7);
        this.effects[2] = new Sprite(RaceWorld.context, (short) 8);
        this.effects[3] = new Sprite(RaceWorld.context, (short) 9);
        this.effects[4] = new Sprite(RaceWorld.context, (short) 23);
        this.effects[5] = new Sprite(RaceWorld.context, (short) 10);
        this.effects[6] = new Sprite(RaceWorld.context, (short) 21);
        this.effects[7] = new Sprite(RaceWorld.context, (short) 17);
        this.effects[8] = new Sprite(RaceWorld.context, (short) 20);
        // Only indices 2 to 9 assign animators and stats, which the code after the switch uses.
        switch (this.getIndex()) {
            case 2: {
                this.taunts = RaceWorld.tauntsPlayer[0];
                this.replies = RaceWorld.tauntsRival[0];
                this.bonusItemKind = 39;
                this.animators[0] = new Sprite(RaceGameScreen.dataFile, (short) 53);
                this.animators[1] = new Sprite(RaceGameScreen.dataFile, (short) 53);
                this.stats = RaceGameScreen.characterStats[0];
                break;
            }
            case 3: {
                this.taunts = RaceWorld.tauntsPlayer[1];
                this.replies = RaceWorld.tauntsRival[1];
                this.bonusItemKind = 35;
                this.animators[0] = new Sprite(RaceGameScreen.dataFile, (short) 54);
                this.animators[1] = new Sprite(RaceGameScreen.dataFile, (short) 54);
                this.stats = RaceGameScreen.characterStats[1];
                break;
            }
            case 4: {
                this.taunts = RaceWorld.tauntsPlayer[2];
                this.replies = RaceWorld.tauntsRival[2];
                this.bonusItemKind = 40;
                this.animators[0] = new Sprite(RaceGameScreen.dataFile, (short) 56);
                this.animators[1] = new Sprite(RaceGameScreen.dataFile, (short) 56);
                this.stats = RaceGameScreen.characterStats[2];
                break;
            }
            case 5: {
                this.taunts = RaceWorld.tauntsPlayer[3];
                this.replies = RaceWorld.tauntsRival[3];
                this.bonusItemKind = 37;
                this.animators[0] = new Sprite(RaceGameScreen.dataFile, (short) 52);
                this.animators[1] = new Sprite(RaceGameScreen.dataFile, (short) 52);
                this.stats = RaceGameScreen.characterStats[3];
                break;
            }
            case 6: {
                this.taunts = RaceWorld.tauntsPlayer[4];
                this.replies = RaceWorld.tauntsRival[4];
                this.bonusItemKind = 41;
                this.animators[0] = new Sprite(RaceGameScreen.dataFile, (short) 58);
                this.animators[1] = new Sprite(RaceGameScreen.dataFile, (short) 58);
                this.stats = RaceGameScreen.characterStats[4];
                break;
            }
            case 7: {
                this.taunts = RaceWorld.tauntsPlayer[5];
                this.replies = RaceWorld.tauntsRival[5];
                this.bonusItemKind = 38;
                this.animators[0] = new Sprite(RaceGameScreen.dataFile, (short) 57);
                this.animators[1] = new Sprite(RaceGameScreen.dataFile, (short) 57);
                this.stats = RaceGameScreen.characterStats[5];
                break;
            }
            case 8: {
                this.taunts = RaceWorld.tauntsPlayer[6];
                this.replies = RaceWorld.tauntsRival[6];
                this.bonusItemKind = 42;
                this.animators[0] = new Sprite(RaceGameScreen.dataFile, (short) 55);
                this.animators[1] = new Sprite(RaceGameScreen.dataFile, (short) 55);
                this.stats = RaceGameScreen.characterStats[6];
                break;
            }
            case 9: {
                this.taunts = RaceWorld.tauntsPlayer[7];
                this.replies = RaceWorld.tauntsRival[7];
                this.bonusItemKind = 36;
                this.animators[0] = new Sprite(RaceGameScreen.dataFile, (short) 51);
                this.animators[1] = new Sprite(RaceGameScreen.dataFile, (short) 51);
                this.stats = RaceGameScreen.characterStats[7];
                break;
            }
            default:
                break;
        }
        this.animators[0].setSequence(0);
        this.animators[1].setSequence(0);
        if (RaceWorld.modeIndex == 3) {
            // start facing the opposite way
            this.roadDirection = (RaceWorld.startDirs[RaceGameScreen.currentLevel] + 4) % 8;
            this.heading = (RaceWorld.startDirs[RaceGameScreen.currentLevel] + 4) % 8 * 3;
        } else {
            this.roadDirection = RaceWorld.startDirs[RaceGameScreen.currentLevel];
            // Heading is direction times 3 because each 45-degree direction spans three 15-degree
            // sprite steps; direction 2 (right) is heading 6.
            this.heading = RaceWorld.startDirs[RaceGameScreen.currentLevel] * 3;
        }
        this.setSequence(this.heading);
        this.updateSprites();
        // Speed scales from 50 % at stat 0 to 100 % at stat 100: mode 0 with stats[0] 60 gives
        // 3840 * 80 / 100 = 3072.
        this.maxSpeed = RoadRacer.baseSpeeds[RaceWorld.modeIndex] * (50 + this.stats[0] / 2) / 100;
        this.topSpeed = this.maxSpeed;
        // Evaluated left to right, so the per-frame base is truncated first: at 20 frames per
        // second with stats[1] 60, 3840 / 20 = 192, times 80 is 15360, divided by 100 is 153.
        this.baseAccel = RoadRacer.baseSpeeds[RaceWorld.modeIndex] / RoadRacer.framesPerSecond * (50 + this.stats[1] / 2) / 100;
        this.forwardForce = this.baseAccel;
        // The reverse push is four times the forward force and serves for recoil, the over-limit
        // slowdown and stopping the car.
        this.reverseForce = -4 * this.forwardForce;
    }

    /**
     * Sets the per-frame speed change to the current forward force; update calls it every frame
     * unless the car is recoiling, braking or past lap 3.
     */
    private void useForwardDrive() {
        this.throttle = this.forwardForce;
    }

    /**
     * Makes throttle negative so speed falls to minSpeed; used when the race ends.
     */
    private void useReverseDrive() {
        this.throttle = this.reverseForce;
    }

    /**
     * Applies a state's speed cap and forces unless a stun or the shield swallows it, then derives
     * reverseForce and minSpeed from the result.
     */
    public final void setState(final int state) {
        // A stunned car ignores further hindering states; any other state makes it visible again,
        // cutting the blink short.
        if (this.stunned) {
            if (state == 5 || state == 6 || state == 7 || state == 9 || state == 10) {
                return;
            }
            this.setVisible(true);
        }
        // States 5, 7, 9 and 10 each cost one shield hit: with 3 hits the first two are absorbed,
        // the third breaks the shield, resets the count to 3 (5 for own item 38) and lets the
        // state through.
        if (this.shielded && (state == 5 || state == 7 || state == 9 || state == 10)) {
            --this.shieldHits;
            if (this.shieldHits > 0) {
                return;
            }
            this.shielded = false;
            this.shieldHits = ((this.bonusItemKind == 38) ? 5 : 3);
        }
        switch (state) {
            case 0: {
                this.topSpeed = this.maxSpeed;
                this.forwardForce = this.baseAccel;
                this.throttle = this.forwardForce;
                break;
            }
            // States 2, 4 and 5 first set speed to the old cap, then fall into state 1: from state
            // 0 with maxSpeed 3072 the car jumps to 3072 and the cap becomes 3686.
            case 2:
            case 4:
            case 5: {
                this.speed = this.topSpeed;
            }
            case 1: {
                this.topSpeed = this.maxSpeed * 6 / 5;
                // Boost halves acceleration while raising the cap by a fifth.
                this.forwardForce = this.baseAccel >> 1;
                this.throttle = this.forwardForce;
                break;
            }
            case 6:
            case 7:
            case 8: {
                // These states cap at three fifths of maxSpeed and clip any higher speed at once:
                // maxSpeed 3072 gives a cap of 1843.
                this.topSpeed = this.maxSpeed * 3 / 5;
                this.forwardForce = this.baseAccel;
                this.throttle = this.forwardForce;
                this.speed = ((this.speed >= this.topSpeed) ? this.topSpeed : this.speed);
                break;
            }
            case 9: {
                // Divides the cap in force, so repeated state 9 compounds: 3072, then 1024, then
                // 341.
                this.topSpeed /= 3;
                break;
            }
            case 10: {
                // A zero cap with a reverse throttle halts the car, and minSpeed becomes 0 below.
                this.topSpeed = 0;
                this.forwardForce = this.baseAccel;
                this.throttle = -4 * this.forwardForce;
                break;
            }
            default:
                break;
        }
        // Any state outside 1 to 5 clears this car's 12-entry position history, which update
        // records only in states 1 to 5.
        if (state != 3 && state != 4 && state != 2 && state != 5 && state != 1) {
            for (int i = 0; i < 12; ++i) {
                RaceWorld.streakTable[this.carIndex][i] = 0;
            }
        }
        // Recomputed last so every branch, including state 9 and the states with no case, keeps
        // reverseForce at -4 times forwardForce and minSpeed at a third of topSpeed.
        this.reverseForce = -4 * this.forwardForce;
        this.minSpeed = this.topSpeed / 3;
        this.state = state;
    }

    /**
     * Advances this car one frame: input or AI, movement with collision, speed, race-mode checks,
     * road tracking, pickups, energy, timers, effects, active items, scrolling text and sortKey,
     * in that order.
     */
    public final void update() {
        // Reset each frame; the steering-key branches clear it again.
        this.canSteer = true;
        short link;
        // The car whose link equals Controller.playerLink takes keys; every other car runs the AI
        // branch.
        if ((link = this.lastLink) == Controller.playerLink) {
            if (Controller.keyCode == 3 || Controller.keyCode == 13) {
                // Lets a step through when stepCounter is 0 or 3; since a step resets it and the
                // end of this branch increments it, a held key turns one step every third frame.
                // In state 5 left and right are swapped.
                if ((this.stepCounter >> 1) / 3 >= this.stepCounter % 3) {
                    this.stepCounter = 0;
                    if (this.state != 5) {
                        this.turnLeft();
                    } else {
                        this.turnRight();
                    }
                }
                this.canSteer = false;
            }
            if (Controller.keyCode == 1 || Controller.keyCode == 15) {
                if (this.stepCounter / 2 / 3 >= this.stepCounter % 3) {
                    this.stepCounter = 0;
                    if (this.state != 5) {
                        this.turnRight();
                    } else {
                        this.turnLeft();
                    }
                }
                this.canSteer = false;
            }
            // Boost needs state 0 and at least 10 seconds of energy; the latch stops a held key
            // from starting it again.
            if ((Controller.keyCode == 0 || Controller.keyCode == 11) && this.state == 0 && this.energy >= 10 * RoadRacer.framesPerSecond && !this.boostLatched) {
                this.boostLatched = true;
                this.setState(1);
                Controller.consumeKey();
            }
            // Once the boost has ended (state back to 0), the key is released and energy still
            // suffices, the latch clears so the next press can boost.
            if (this.boostLatched && Controller.keyCode != 0 && Controller.keyCode != 11 && this.state == 0 && this.energy >= 10 * RoadRacer.framesPerSecond) {
                this.boostLatched = false;
                this.setState(0);
                Controller.consumeKey();
            }
            // Braking enters state 8 with one second of effectTimer, once per press.
            if ((Controller.keyCode == 2 || Controller.keyCode == 17) && !this.braking) {
                this.braking = true;
                this.effectTimer = RoadRacer.framesPerSecond;
                if (this.state != 8) {
                    this.setState(8);
                }
                Controller.consumeKey();
            }
            if (this.braking && Controller.keyCode != 2 && Controller.keyCode != 17) {
                this.braking = false;
                Controller.consumeKey();
            }
            // Forward drive is restored only when no brake key is held, no recoil is running and
            // the lap count is below 4.
            if (Controller.keyCode != 2 && Controller.keyCode != 17 && this.recoilFrames >= 5 && this.lap < 4) {
                this.useForwardDrive();
            }
            // Uses the first queued item unless the car is in state 9 or 10.
            if (Controller.keyCode == 4 || Controller.keyCode == 14) {
                if (this.state != 10 && this.state != 9 && this.queue.size() != 0) {
                    this.applyItem((Item) this.queue.elementAt(0));
                }
                Controller.consumeKey();
            }
            // Ends the level at once through endLevel, then counts a lap and records its time.
            if (Controller.keyCode == 9) {
                RaceWorld.cupState = 0;
                RaceGameScreen.subSelect = 4;
                this.endLevel();
                if (RaceGameScreen.raceType != 3) {
                    RaceGameScreen.resultReady = false;
                }
                ++this.lap;
                this.recordLapTime();
                if (this.lap == 4) {
                    RaceGameScreen.resultReady = false;
                }
                Controller.consumeKey();
            }
            if (Controller.keyCode == 18) {
                Controller.consumeKey();
            }
            // Codes 10 and 12 rotate the queue forward or back so another item comes first.
            if (Controller.keyCode == 10) {
                this.rotateQueue(true);
                Controller.consumeKey();
            } else if (Controller.keyCode == 12) {
                this.rotateQueue(false);
                Controller.consumeKey();
            }
            // Counts frames for the turn rate limit; heading follows the sprite sequence the turns
            // just set.
            ++this.stepCounter;
            this.heading = this.sequenceIndex;
        } else {
            // AI steering toward the next road point
            if (this.frameCount > 2 && !this.blocked && GameUtil.randomBelow(100) < this.skill) {
                this.computeAngle();
                // Vector from the car to the centre of the next road point's tile: grid
                // coordinates are tiles of 4096 units and 2048 is half a tile.
                final int dx = (this.pathPoints[2].gridX() << 12) + 2048 - this.posX;
                final int dy = (this.pathPoints[2].gridY() << 12) + 2048 - this.posY;
                // Quadrant of the heading, 0 for 0–89 degrees up to 3 for 270–359; the target
                // quadrant below uses the same layout with -dy because screen y grows downwards.
                final int quadrant = this.angle / 90;
                int targetQuadrant;
                if (dx >= 0 && -dy >= 0) {
                    targetQuadrant = 0;
                } else if (dx < 0 && -dy >= 0) {
                    targetQuadrant = 1;
                } else if (dx < 0 && -dy < 0) {
                    targetQuadrant = 2;
                } else {
                    targetQuadrant = 3;
                }
                // The trig values carry a 65536 scale (their products are shifted right by 16
                // elsewhere), so comparing the cross product with 268435456 = 4096 * 65536 asks
                // whether the target lies more than one tile off the heading line; an opposite
                // quadrant always leads to a turn.
                if (Trig.absInt(quadrant - targetQuadrant) == 2 || Trig.absInt(-dy * Trig.cosDegrees(this.angle) - dx * Trig.sinDegrees(this.angle)) >= 268435456) {
                    // A target one quadrant counter-clockwise lies to the left, so the car turns
                    // left, swapped in state 5 as for the player.
                    if ((quadrant + 1) % 4 == targetQuadrant) {
                        if (this.state == 5) {
                            this.turnRight();
                        } else {
                            this.turnLeft();
                        }
                    } else if (quadrant == targetQuadrant && -dy * Trig.cosDegrees(this.angle) > dx * Trig.sinDegrees(this.angle)) {
                        if (this.state == 5) {
                            this.turnRight();
                        } else {
                            this.turnLeft();
                        }
                    } else if (Trig.absInt(quadrant - targetQuadrant) == 2 && -dy * Trig.cosDegrees(this.angle) < dx * Trig.sinDegrees(this.angle)) {
                        if (this.state == 5) {
                            this.turnRight();
                        } else {
                            this.turnLeft();
                        }
                    } else if (this.state != 5) {
                        this.turnRight();
                    } else {
                        this.turnLeft();
                    }
                }
            }
            // Computer cars boost only once half the energy cap, 50 seconds' worth, has built up.
            if (this.state == 0 && this.energy >= 50 * RoadRacer.framesPerSecond) {
                this.setState(1);
            }
            // Kind 8 is held until the car one place ahead is within half a screen on both axes,
            // kind 10 until the queue is full or energy is at least half the cap; any other kind
            // is used at once.
            if (this.queue.size() != 0) {
                nextItem:
                for (int j = 0; j < this.queue.size(); ++j) {
                    final Item item = (Item) this.queue.elementAt(j);
                    if (item.kind == 8 || item.kind == 10) {
                        if (item.kind == 8) {
                            final int aheadTier = this.racePlace - 1;
                            for (int k = 0; k < RaceWorld.aiCars.size(); ++k) {
                                final RoadRacer ahead = (RoadRacer) RaceWorld.aiCars.elementAt(k);
                                if (ahead.racePlace == aheadTier && Trig.absInt(ahead.posX - this.posX) >> 8 < GameUtil.viewWidth >> 1 && Trig.absInt(ahead.posY - this.posY) >> 8 < GameUtil.viewHeight >> 1) {
                                    this.applyItem(item);
                                    continue nextItem;
                                }
                            }
                            continue;
                        }
                        if (item.kind != 10 || this.queue.size() < this.maxQueue && this.energy < 100 * RoadRacer.framesPerSecond / 2) {
                            continue;
                        }
                    }
                    this.applyItem(item);
                }
            }
            if (this.recoilFrames >= 5 && this.lap < 4) {
                this.useForwardDrive();
            }
        }
        // Recomputed because steering above may have changed heading; the intended step follows
        // from speed and angle.
        this.computeAngle();
        final int stepX = this.speed * Trig.cosDegrees(this.angle) >> 16;
        final int stepY = -(this.speed * Trig.sinDegrees(this.angle)) >> 16;
        // When the whole step is free of walls and cars the car simply moves and is no longer
        // blocked.
        if (!this.hitsWall(this.posX + stepX, this.posY + stepY) && !this.collideWithCar(stepX, stepY)) {
            this.blocked = false;
            this.setPosition(this.posX + stepX, this.posY + stepY);
        } else if (stepX != 0 || stepY != 0) {
            // walk along the step in 256-unit increments to find the last free spot
            int safeX = 0;
            int safeY = 0;
            boolean wallHit = false;
            boolean carHit = false;
            // Walks the step along its longer axis in 256-unit (one pixel) increments from offset
            // 0, keeping the last free offset; a step of (900, 300) tests x 0, 256, 512, 768 and
            // 1024 with y scaled by 300/900. collideWithCar slows and may turn the car whenever it
            // finds contact, including during these probes.
            if (Trig.absInt(stepX) > Trig.absInt(stepY)) {
                int walked = 0;
                while (walked <= Trig.absInt(stepX) + 256) {
                    final int px = stepX > 0 ? walked : -walked;
                    final int py = px * stepY / stepX;
                    wallHit = this.hitsWall(this.posX + px, this.posY + py);
                    final boolean hit = this.collideWithCar(px, py);
                    if (!wallHit && !hit) {
                        safeX = px;
                        safeY = py;
                        walked += 256;
                        continue;
                    }
                    if (wallHit) {
                        this.showHitFx = true;
                    }
                    break;
                }
                // In the x-dominant walk the car contact used below is the full step's, not the
                // last probe's.
                carHit = this.collideWithCar(stepX, stepY);
            } else if (Trig.absInt(stepY) >= Trig.absInt(stepX)) {
                int walked = 0;
                while (walked <= Trig.absInt(stepY) + 256) {
                    final int py = stepY > 0 ? walked : -walked;
                    final int px = py * stepX / stepY;
                    wallHit = this.hitsWall(this.posX + px, this.posY + py);
                    carHit = this.collideWithCar(px, py);
                    if (!wallHit && !carHit) {
                        safeX = px;
                        safeY = py;
                        walked += 256;
                        continue;
                    }
                    if (wallHit) {
                        this.showHitFx = true;
                    }
                    break;
                }
            }
            // A wall anywhere on the walk or at the full step stops the car at the last free
            // offset; without one, only a car contact does, and with neither the full step is
            // taken.
            if (!wallHit && !this.hitsWall(this.posX + stepX, this.posY + stepY)) {
                if (carHit) {
                    this.setPosition(this.posX + safeX, this.posY + safeY);
                    this.blocked = true;
                } else {
                    this.setPosition(this.posX + stepX, this.posY + stepY);
                    this.blocked = false;
                }
            } else {
                this.setPosition(this.posX + safeX, this.posY + safeY);
                this.blocked = true;
                // A wall hit starts the four-frame recoil only if speed still exceeds a third of
                // the cap after three reverse pushes: speed 3072, reverseForce -612 and cap 3072
                // give 1236 > 1024.
                if (this.speed + this.reverseForce * 3 > this.topSpeed / 3) {
                    this.recoilFrames = 0;
                }
                // Steers off the wall unless the player is steering: a road running into the wall
                // turns to preferLeft's side, a road leading away turns the heading toward the
                // road direction, and the other cases pick a side from bounceDirection and
                // remember it.
                if (this.canSteer) {
                    if (this.roadDirection == this.bounceDirection) {
                        if (this.preferLeft) {
                            this.turnLeft();
                        } else {
                            this.turnRight();
                        }
                    } else if (this.roadDirection == (this.bounceDirection + 12) % 8) {
                        if (this.heading != this.roadDirection * 3) {
                            if (this.roadDirection <= 4 && this.heading >= this.roadDirection * 3 && this.heading <= this.roadDirection * 3 + 11) {
                                this.turnLeft();
                            } else if (this.roadDirection > 4 && (this.heading >= this.roadDirection * 3 || this.heading <= this.roadDirection * 3 - 13)) {
                                this.turnLeft();
                            } else {
                                this.turnRight();
                            }
                        }
                    } else if (this.bounceDirection > 4 && this.bounceDirection != 7 || this.roadDirection < (this.bounceDirection + 1) % 8 || this.roadDirection > (this.bounceDirection + 3) % 8) {
                        if (this.bounceDirection > 4 && this.bounceDirection < 7 && (this.roadDirection > this.bounceDirection || this.roadDirection < this.bounceDirection - 4)) {
                            this.preferLeft = false;
                            this.turnRight();
                        } else {
                            this.preferLeft = true;
                            this.turnLeft();
                        }
                    } else {
                        this.preferLeft = false;
                        this.turnRight();
                    }
                }
            }
        }
        // Recoil: frames 0 to 3 add reverseForce, frame 4 only counts, and from 5 on throttle
        // applies.
        if (this.recoilFrames <= 3) {
            this.speed += this.reverseForce;
            ++this.recoilFrames;
        } else if (this.recoilFrames < 5) {
            ++this.recoilFrames;
        } else {
            this.speed += this.throttle;
        }
        // Speed far above the limit loses 2 * |reverseForce| per frame and speed just above it is
        // clipped: with limit 3072 and reverseForce -612, 5000 drops to 3776, and 3776 is then set
        // to 3072.
        final int speedLimit = this.speedPercent * this.topSpeed / 100;
        if (this.speed >= speedLimit - 2 * this.reverseForce) {
            this.speed += 2 * this.reverseForce;
        } else if (this.speed >= speedLimit) {
            this.speed = speedLimit;
        }
        // The floor comes last, so even a reverse throttle cannot push speed below topSpeed / 3.
        if (this.speed <= this.minSpeed) {
            this.speed = this.minSpeed;
        }
        // Race type 4, player only: reaching the level's star quota clears resultReady with view
        // 0, first storing the remaining time, character and non-zero garage slots when the time
        // beats the stored record.
        if (link == Controller.playerLink && RaceGameScreen.raceType == 4) {
            if (RaceGameScreen.starCount >= GameConstants.levelSettings[RaceGameScreen.currentLevel][1]) {
                if ((int) RaceGameScreen.remainingTime > RaceWorld.records[RaceGameScreen.currentLevel][1]) {
                    RaceWorld.records[RaceGameScreen.currentLevel][0] = RaceGameScreen.selectedCharacter;
                    RaceWorld.records[RaceGameScreen.currentLevel][1] = (int) RaceGameScreen.remainingTime;
                    for (int i = 2; i < 7; ++i) {
                        if (RaceGameScreen.garageSlotIds[i - 2] != 0) {
                            RaceWorld.records[RaceGameScreen.currentLevel][i] = RaceGameScreen.garageSlotIds[i - 2];
                        }
                    }
                }
                RaceGameScreen.resultReady = false;
                RaceGameScreen.resultView = 0;
            }
            // Remaining time at 100 or less is set to 0, and without the star quota result view 1
            // is chosen.
            if (RaceGameScreen.remainingTime <= 100L) {
                RaceGameScreen.remainingTime = 0L;
                if (RaceGameScreen.starCount < GameConstants.levelSettings[RaceGameScreen.currentLevel][1]) {
                    RaceGameScreen.resultReady = false;
                    RaceGameScreen.resultView = 1;
                }
            }
        }
        // The player re-finds the nearest road point every frame and steps the window only on
        // frame 0; computer cars step every frame and re-find once a second, on the frame where
        // frameCount modulo framesPerSecond equals their link, which spreads the searches over
        // frames.
        if (link == Controller.playerLink) {
            if (this.frameCount == 0) {
                this.advanceRoadPoint();
            }
            this.findNearestRoadPoint();
        } else {
            this.advanceRoadPoint();
            if (this.frameCount % RoadRacer.framesPerSecond == link) {
                this.findNearestRoadPoint();
            }
        }
        this.advanceWrap(true);
        // refresh the grid cells (own, horizontal, vertical and diagonal neighbour) when leaving the current quarter
        final int pixelX = this.posX >> 8;
        final int pixelY = this.posY >> 8;
        // Half-bucket test: bucketWidth 100 and pixel x 130 give cell 1 with centre 150; 130 lies
        // left of it, so the neighbour is cell 0 and the box spans 100 to 150, while x 170 gives
        // neighbour 2 and 150 to 200. A box starting at pixel 0 also has cellMinX 0 and is rebuilt
        // every frame.
        if (this.cellMinX == 0 || pixelX < this.cellMinX || pixelX > this.cellMaxX || pixelY < this.cellMinY || pixelY > this.cellMaxY) {
            this.cells[0][0] = (this.posX >> 8) / RaceWorld.bucketWidth;
            this.cells[0][1] = (this.posY >> 8) / RaceWorld.bucketHeight;
            this.cellMinX = this.cells[0][0] * RaceWorld.bucketWidth + (RaceWorld.bucketWidth >> 1);
            if (this.posX >> 8 > this.cellMinX) {
                this.cells[1][0] = this.cells[0][0] + 1;
                this.cells[3][0] = this.cells[0][0] + 1;
                this.cellMaxX = this.cells[1][0] * RaceWorld.bucketWidth;
            } else {
                this.cells[1][0] = this.cells[0][0] - 1;
                this.cells[3][0] = this.cells[0][0] - 1;
                this.cellMaxX = this.cellMinX;
                this.cellMinX -= RaceWorld.bucketWidth >> 1;
            }
            this.cells[1][1] = this.cells[0][1];
            this.cellMinY = this.cells[0][1] * RaceWorld.bucketHeight + (RaceWorld.bucketHeight >> 1);
            if (this.posY >> 8 > this.cellMinY) {
                this.cells[2][1] = this.cells[0][1] + 1;
                this.cells[3][1] = this.cells[0][1] + 1;
                this.cellMaxY = this.cells[2][1] * RaceWorld.bucketHeight;
            } else {
                this.cells[2][1] = this.cells[0][1] - 1;
                this.cells[3][1] = this.cells[0][1] - 1;
                this.cellMaxY = this.cellMinY;
                this.cellMinY -= RaceWorld.bucketHeight >> 1;
            }
            this.cells[2][0] = this.cells[0][0];
            for (int cell = 0; cell < 4; ++cell) {
                // Cells off the 10×10 grid are marked -1 so the scan below skips them.
                if (this.cells[cell][0] >= 10 || this.cells[cell][0] < 0 || this.cells[cell][1] >= 10 || this.cells[cell][1] < 0) {
                    this.cells[cell][0] = -1;
                    this.cells[cell][1] = -1;
                }
            }
        }
        // A cheap box of two 3072 radii around the car runs before the exact inRange test.
        final int boxLeft = this.posX - 3072 - 3072;
        final int boxRight = this.posX + 3072 + 3072;
        final int boxTop = this.posY - 3072 - 3072;
        final int boxBottom = this.posY + 3072 + 3072;
        // Scans the pickups of up to four buckets; kinds without a case below have no effect.
        for (int cell = 0; cell < 4; ++cell) {
            if (this.cells[cell][0] != -1) {
                for (int index = 0; index < RaceWorld.tileBuckets[this.cells[cell][0]][this.cells[cell][1]].size(); ++index) {
                    final Item pickup = (Item) RaceWorld.tileBuckets[this.cells[cell][0]][this.cells[cell][1]].elementAt(index);
                    if (pickup.active && pickup.posX > boxLeft && pickup.posX < boxRight && pickup.posY > boxTop && pickup.posY < boxBottom
                            && inRange(this.posX, this.posY, 3072, pickup.posX, pickup.posY, pickup.range)) {
                        switch (pickup.kind) {
                            // Star: hides the pickup, adds 2 seconds of energy, plays effects[4]
                            // and counts a star for the player; the pickup is handed to
                            // RaceWorld.trailSprites.
                            case 0: {
                                pickup.age = 0;
                                pickup.setVisible(false);
                                this.energy += 2 * RoadRacer.framesPerSecond;
                                this.showScoreFx = true;
                                this.effects[4].setFrame(0);
                                if (this.lastLink == Controller.playerLink) {
                                    RaceGameScreen.starCount++;
                                }
                                RaceWorld.trailSprites.addElement(pickup);
                                break;
                            }
                            // Item box: the roll picks a sprite id from the table for the car's
                            // race place, e.g. place 2 with roll 70 falls in 65–79 and gives 41;
                            // places outside 0 to 5 get 0.
                            case 1: {
                                pickup.age = 0;
                                pickup.setVisible(false);
                                final int roll = GameUtil.randomBelow(100);
                                int itemKind;
                                switch (this.racePlace) {
                                    case 0:
                                        if (roll < 60) {
                                            itemKind = 40;
                                        } else if (roll >= 60 && roll < 90) {
                                            itemKind = 38;
                                        } else if (roll >= 90 && roll < 100) {
                                            itemKind = 41;
                                        } else {
                                            itemKind = 0;
                                        }
                                        break;
                                    case 1:
                                        if (roll < 25) {
                                            itemKind = 37;
                                        } else if (roll >= 25 && roll < 50) {
                                            itemKind = 38;
                                        } else if (roll >= 50 && roll < 70) {
                                            itemKind = 40;
                                        } else if (roll >= 70 && roll < 85) {
                                            itemKind = 41;
                                        } else if (roll >= 85 && roll < 100) {
                                            itemKind = 39;
                                        } else {
                                            itemKind = 0;
                                        }
                                        break;
                                    case 2:
                                        if (roll < 25) {
                                            itemKind = 39;
                                        } else if (roll >= 25 && roll < 50) {
                                            itemKind = 38;
                                        } else if (roll >= 50 && roll < 65) {
                                            itemKind = 37;
                                        } else if (roll >= 65 && roll < 80) {
                                            itemKind = 41;
                                        } else if (roll >= 80 && roll < 95) {
                                            itemKind = 42;
                                        } else if (roll >= 95 && roll < 100) {
                                            itemKind = 40;
                                        } else {
                                            itemKind = 0;
                                        }
                                        break;
                                    case 3:
                                        if (roll < 25) {
                                            itemKind = 39;
                                        } else if (roll >= 25 && roll < 45) {
                                            itemKind = 42;
                                        } else if (roll >= 45 && roll < 60) {
                                            itemKind = 37;
                                        } else if (roll >= 60 && roll < 75) {
                                            itemKind = 38;
                                        } else if (roll >= 75 && roll < 90) {
                                            itemKind = 36;
                                        } else if (roll >= 90 && roll < 100) {
                                            itemKind = 41;
                                        } else {
                                            itemKind = 0;
                                        }
                                        break;
                                    case 4:
                                        if (roll < 30) {
                                            itemKind = 42;
                                        } else if (roll >= 30 && roll < 55) {
                                            itemKind = 39;
                                        } else if (roll >= 55 && roll < 70) {
                                            itemKind = 35;
                                        } else if (roll >= 70 && roll < 85) {
                                            itemKind = 36;
                                        } else if (roll >= 85 && roll < 95) {
                                            itemKind = 37;
                                        } else if (roll >= 95 && roll < 100) {
                                            itemKind = 38;
                                        } else {
                                            itemKind = 0;
                                        }
                                        break;
                                    case 5:
                                        if (roll < 40) {
                                            itemKind = 42;
                                        } else if (roll >= 40 && roll < 70) {
                                            itemKind = 35;
                                        } else if (roll >= 70 && roll < 100) {
                                            itemKind = 39;
                                        } else {
                                            itemKind = 0;
                                        }
                                        break;
                                    default:
                                        itemKind = 0;
                                        break;
                                }
                                // applyItem and the activeItems loop switch on item.kind, not on
                                // this sprite id; the item is marked bonus when the id matches the
                                // character's own item.
                                final Item itemSprite = new Item(RaceGameScreen.dataFile, (short) itemKind);
                                if (itemKind == this.bonusItemKind) {
                                    itemSprite.bonus = true;
                                }
                                // A full queue discards the new item, yet the box is still
                                // consumed and counted.
                                if (this.queue.size() < this.maxQueue) {
                                    this.queue.addElement(itemSprite);
                                }
                                this.showCoinFx = true;
                                this.effects[5].setFrame(0);
                                if (this.lastLink == Controller.playerLink) {
                                    RaceGameScreen.itemBagCount++;
                                }
                                RaceWorld.trailSprites.addElement(pickup);
                                break;
                            }
                            // Switches to state 2 for shortDelay frames unless the car is in state
                            // 9 or 10.
                            case 2: {
                                if (this.state != 10 && this.state != 9) {
                                    this.activeItems.removeElement(pickup);
                                    this.timer = RoadRacer.shortDelay;
                                    this.setState(2);
                                }
                                break;
                            }
                            // Slows the car to state 6 for one second, with a recoil if it is
                            // fast, unless it is in states 2 to 5, 9 or 10; a car already in state
                            // 6 keeps its running timer.
                            case 3: {
                                if (this.state != 10 && this.state != 9 && this.state != 2 && this.state != 3 && this.state != 4 && this.state != 5) {
                                    if (this.recoilFrames >= 5 && this.speed + this.reverseForce * 3 > this.topSpeed / 3) {
                                        this.recoilFrames = 0;
                                    }
                                    if (this.state != 6) {
                                        this.effectTimer = RoadRacer.framesPerSecond;
                                        this.setState(6);
                                    }
                                }
                                break;
                            }
                            // Jolts the car one step, left during the first 250 ms of each 500 ms
                            // of the system clock and right otherwise, unless it is in states 2 to
                            // 5.
                            case 4: {
                                if (this.state != 2 && this.state != 3 && this.state != 4 && this.state != 5) {
                                    if (System.currentTimeMillis() / 50L % 10L < 5L) {
                                        this.turnLeft();
                                        break;
                                    }
                                    this.turnRight();
                                }
                                break;
                            }
                            // A pickup with a non-zero phase latches onto this car, marks it
                            // stunned and sets stunTimer for 2.5 seconds of blinking; its
                            // animation then runs in the activeItems loop.
                            case 5: {
                                if (pickup.phase != 0) {
                                    pickup.target = this;
                                    pickup.phase3 = true;
                                    this.activeItems.addElement(pickup);
                                    this.stunned = true;
                                    this.effectTimer = RoadRacer.framesPerSecond / 2;
                                    this.setState(10);
                                    this.stunTimer = this.effectTimer + 2 * RoadRacer.framesPerSecond;
                                }
                                break;
                            }
                            // Removes the pickup from the world and its bucket and puts the car in
                            // state 5, where steering is swapped: 8 seconds (15 for a bonus item),
                            // added on if already in state 5, halved for computer cars. Portraits
                            // react and a taunt may start only when the state took hold.
                            case 14: {
                                pickup.setVisible(false);
                                Controller.world.pendingSprites.removeElement(pickup);
                                RaceWorld.tileBuckets[(pickup.posX >> 8) / RaceWorld.bucketWidth][(pickup.posY >> 8) / RaceWorld.bucketHeight].removeElement(pickup);
                                if (this.state == 5) {
                                    this.timer += (pickup.bonus ? (15 * RoadRacer.framesPerSecond) : (8 * RoadRacer.framesPerSecond));
                                } else {
                                    this.timer = (pickup.bonus ? (15 * RoadRacer.framesPerSecond) : (8 * RoadRacer.framesPerSecond));
                                }
                                if (this.lastLink != Controller.playerLink) {
                                    this.timer /= 2;
                                }
                                pickup.target = this;
                                this.setState(5);
                                if (pickup.target.state == 5) {
                                    pickup.target.animators[0].setSequence(2);
                                    pickup.owner.animators[0].setSequence(1);
                                    tryStartTaunts(pickup);
                                }
                                break;
                            }
                            // Removes the pickup from the world and its bucket and latches it onto
                            // this car; its last animation frame acts on the car in the
                            // activeItems loop.
                            case 15: {
                                pickup.setVisible(false);
                                Controller.world.pendingSprites.removeElement(pickup);
                                RaceWorld.tileBuckets[(pickup.posX >> 8) / RaceWorld.bucketWidth][(pickup.posY >> 8) / RaceWorld.bucketHeight].removeElement(pickup);
                                pickup.target = this;
                                pickup.phase3 = true;
                                this.activeItems.addElement(pickup);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Boost drains 20 per frame against a regeneration of 1, so at 20 frames per second one
        // second of boost costs 20 seconds of charge.
        if (this.state == 1) {
            this.energy -= 20;
        } else if (RaceGameScreen.inputReady) {
            ++this.energy;
        }
        if (this.energy >= 100 * RoadRacer.framesPerSecond) {
            this.energy = 100 * RoadRacer.framesPerSecond;
        }
        // An empty meter returns the car to state 0.
        if (this.energy <= 0) {
            this.energy = 0;
            this.setState(0);
        }
        // blink while stunned
        if (this.stunTimer > 0) {
            // The car is hidden on frames where stunTimer is a multiple of 3, and visible on the
            // others.
            if (this.stunTimer % 3 == 0) {
                this.setVisible(false);
            } else {
                this.setVisible(true);
            }
            --this.stunTimer;
        } else if (this.stunTimer == 0) {
            this.stunned = false;
            this.setVisible(true);
            --this.stunTimer;
        }
        // States 2 to 5 run down timer and return to 0 when it reaches 0; until then, and in state
        // 1, they fall through to record the position history.
        switch (this.state) {
            case 5:
                this.effects[8].setPosition(this.posX, this.posY);
            case 2:
            case 3:
            case 4:
                if (this.timer >= 0) {
                    if (this.timer <= 0) {
                        this.setState(0);
                        --this.timer;
                        break;
                    }
                    --this.timer;
                }
            case 1:
                this.effects[0].setPosition(this.posX, this.posY);
                // Shifts the 12-entry history by one (x, y, angle) triple, oldest last, then
                // stores the current triple at index 0, so the table holds the last four frames.
                for (int slot = 2; slot >= 0; --slot) {
                    RaceWorld.streakTable[this.carIndex][slot * 3 + 3] = RaceWorld.streakTable[this.carIndex][slot * 3];
                    RaceWorld.streakTable[this.carIndex][slot * 3 + 4] = RaceWorld.streakTable[this.carIndex][slot * 3 + 1];
                    RaceWorld.streakTable[this.carIndex][slot * 3 + 5] = RaceWorld.streakTable[this.carIndex][slot * 3 + 2];
                }
                RaceWorld.streakTable[this.carIndex][0] = this.posX;
                RaceWorld.streakTable[this.carIndex][1] = this.posY;
                RaceWorld.streakTable[this.carIndex][2] = this.angle;
                break;
            // States 6 to 10 run down effectTimer and return to state 0 when it reaches 0; -1
            // means no countdown is running.
            case 7:
                this.effects[6].setPosition(this.posX, this.posY);
            case 6:
            case 8:
            case 10:
                this.effects[1].setPosition(this.posX, this.posY);
            case 9:
                if (this.effectTimer > 0) {
                    --this.effectTimer;
                    break;
                }
                if (this.effectTimer == 0) {
                    this.setState(0);
                    --this.effectTimer;
                }
                break;
            default:
                break;
        }
        if (this.braking) {
            this.effects[1].setPosition(this.posX, this.posY);
        }
        // The star effect sits 3072 units (12 pixels) ahead of the car along its heading.
        if (this.showScoreFx) {
            final int aheadX = 3072 * Trig.cosDegrees(this.angle) >> 16;
            final int aheadY = -(3072 * Trig.sinDegrees(this.angle)) >> 16;
            this.effects[4].setPosition(this.posX + aheadX, this.posY + aheadY);
            if (this.effects[4].isAtLastFrame()) {
                this.showScoreFx = false;
            }
        }
        if (this.showCoinFx) {
            this.effects[5].setPosition(this.posX, this.posY);
            if (this.effects[5].isAtLastFrame()) {
                this.showCoinFx = false;
            }
        }
        if (this.showHitFx) {
            this.effects[2].setPosition(this.fxX, this.fxY);
            if (this.effects[2].isAtLastFrame()) {
                this.showHitFx = false;
            }
        }
        if (this.showCrashFx) {
            this.effects[3].setPosition(this.fxX, this.fxY);
            if (this.effects[3].isAtLastFrame()) {
                this.showCrashFx = false;
            }
        }
        // The shield follows the car until shieldTimer runs out; then the state resets to 0 and
        // the hit count returns to 3 (5 for own item 38).
        if (this.shielded) {
            this.effects[7].setPosition(this.posX, this.posY);
            if (this.shieldTimer > 0) {
                --this.shieldTimer;
            } else if (this.shieldTimer == 0) {
                this.setState(0);
                this.shielded = false;
                this.shieldHits = ((this.bonusItemKind == 38) ? 5 : 3);
                --this.shieldTimer;
            }
        }
        // Every effect advances each frame whether it is shown or not.
        for (int i = 0; i < this.effects.length; ++i) {
            this.effects[i].advanceWrap(true);
        }
        for (int i = 0; i < this.activeItems.size(); ++i) {
            final Item item = (Item) this.activeItems.elementAt(i);
            switch (item.kind) {
                // Latched items: when the animation on the target ends, the target is sent to
                // state 10 and, if that took, stunned for effectTimer plus 2 seconds; kind 15 also
                // makes the portraits react and may start a taunt.
                case 5:
                case 15:
                    if (item.phase3) {
                        item.phase3Sprite.advanceWrap(true);
                        item.phase3Sprite.setPosition(item.target.posX, item.target.posY);
                        if (item.phase3Sprite.isAtLastFrame()) {
                            item.phase3Sprite.setFrame(0);
                            this.effectTimer = RoadRacer.framesPerSecond / 2;
                            item.target.setState(10);
                            if (item.target.state == 10) {
                                if (item.kind != 5) {
                                    item.target.animators[0].setSequence(2);
                                    item.owner.animators[0].setSequence(1);
                                    tryStartTaunts(item);
                                }
                                item.target.stunTimer = this.effectTimer + 2 * RoadRacer.framesPerSecond;
                                item.target.stunned = true;
                            }
                            this.activeItems.removeElement(item);
                        }
                    }
                    break;
                case 6:
                    this.activeItems.removeElement(item);
                    break;
                // Three phases: phase 1 plays on the owner, phases 2 and 3 on the target (the race
                // leader); the end halts the target in state 10 for one second and stuns it for 3
                // seconds, with portrait reactions and a possible taunt.
                case 7:
                    if (item.phase1) {
                        item.phase1Sprite.advanceWrap(true);
                        item.phase1Sprite.setPosition(this.posX, this.posY);
                        if (item.phase1Sprite.isAtLastFrame()) {
                            item.phase1Sprite.setFrame(0);
                            item.phase1 = false;
                            item.phase2 = true;
                        }
                        break;
                    }
                    if (item.phase2) {
                        item.phase2Sprite.advanceWrap(true);
                        item.phase2Sprite.setPosition(item.target.posX, item.target.posY);
                        if (item.phase2Sprite.isAtLastFrame()) {
                            item.phase2Sprite.setFrame(0);
                            item.phase2 = false;
                            item.phase3 = true;
                        }
                        break;
                    }
                    if (item.phase3) {
                        item.phase3Sprite.advanceWrap(true);
                        item.phase3Sprite.setPosition(item.target.posX, item.target.posY);
                        if (item.phase3Sprite.isAtLastFrame()) {
                            item.phase3Sprite.setFrame(0);
                            item.target.effectTimer = RoadRacer.framesPerSecond;
                            item.target.setState(10);
                            if (item.target.state == 10) {
                                item.target.animators[0].setSequence(2);
                                item.owner.animators[0].setSequence(1);
                                tryStartTaunts(item);
                                item.target.stunned = true;
                                item.target.stunTimer = item.target.effectTimer + 2 * RoadRacer.framesPerSecond;
                            }
                            this.activeItems.removeElement(item);
                        }
                    }
                    break;
                // The same three phases aimed at the car one place ahead; the end puts it in state
                // 9, a third of its cap, for 3 seconds.
                case 8:
                    if (item.phase1) {
                        item.phase1Sprite.advanceWrap(true);
                        item.phase1Sprite.setPosition(this.posX, this.posY);
                        if (item.phase1Sprite.isAtLastFrame()) {
                            item.phase1Sprite.setFrame(0);
                            item.phase1 = false;
                            item.phase2 = true;
                        }
                        break;
                    }
                    if (item.phase2) {
                        item.phase2Sprite.advanceWrap(true);
                        item.phase2Sprite.setPosition(item.target.posX, item.target.posY);
                        if (item.phase2Sprite.isAtLastFrame()) {
                            item.phase2Sprite.setFrame(0);
                            item.phase2 = false;
                            item.phase3 = true;
                        }
                        break;
                    }
                    if (item.phase3) {
                        item.phase3Sprite.advanceWrap(true);
                        item.phase3Sprite.setPosition(item.target.posX, item.target.posY);
                        if (item.phase3Sprite.isAtLastFrame()) {
                            item.phase3Sprite.setFrame(0);
                            item.target.effectTimer = 3 * RoadRacer.framesPerSecond;
                            item.target.setState(9);
                            if (item.target.state == 9) {
                                item.target.animators[0].setSequence(2);
                                item.owner.animators[0].setSequence(1);
                                tryStartTaunts(item);
                            }
                            this.activeItems.removeElement(item);
                        }
                    }
                    break;
                // Shield: ends states 5, 7, 9 and 10, then lasts 12 seconds and 3 hits (20 and 5
                // for a bonus item), added on to a running shield.
                case 9: {
                    this.activeItems.removeElement(item);
                    if (this.state == 5 || this.state == 7 || this.state == 9 || this.state == 10) {
                        this.setState(0);
                    }
                    if (this.shielded) {
                        this.shieldTimer += (item.bonus ? (20 * RoadRacer.framesPerSecond) : (12 * RoadRacer.framesPerSecond));
                        this.shieldHits += (item.bonus ? 5 : 3);
                    } else {
                        this.shieldTimer = (item.bonus ? (20 * RoadRacer.framesPerSecond) : (12 * RoadRacer.framesPerSecond));
                        this.shieldHits = (item.bonus ? 5 : 3);
                    }
                    this.shielded = true;
                    break;
                }
                // Waits for the shared gate widget's animation, which only the player's update
                // advances, then adds 25 * 2 = 50 seconds of energy, or 25 * 4 = 100 for a bonus
                // item.
                case 10:
                    if (item.phase3) {
                        if (this.lastLink == Controller.playerLink) {
                            RaceGameScreen.gateWidget.advanceWrap(true);
                        }
                        if (RaceGameScreen.gateWidget.isAtLastFrame()) {
                            if (this.lastLink == Controller.playerLink) {
                                RaceGameScreen.gateWidget.setFrame(0);
                                RaceGameScreen.gateWidget.setVisible(false);
                            }
                            this.activeItems.removeElement(item);
                            this.energy += 25 * (item.bonus ? 4 : 2) * RoadRacer.framesPerSecond;
                        }
                    }
                    break;
                case 11:
                    this.activeItems.removeElement(item);
                    break;
                // When the aiming animation ends, a sprite 19 item owned by this car is placed at
                // its position in the world and in the pickup bucket there.
                case 12:
                    if (item.phase1) {
                        item.phase1Sprite.advanceWrap(true);
                        if (item.phase1Sprite.isAtLastFrame()) {
                            item.phase1Sprite.setFrame(0);
                            final Item dropped = new Item(RaceWorld.context, (short) 19);
                            dropped.owner = this;
                            Controller.world.pendingSprites.addElement(dropped);
                            dropped.setPosition(item.phase1Sprite.posX, item.phase1Sprite.posY);
                            RaceWorld.tileBuckets[(dropped.posX >> 8) / RaceWorld.bucketWidth][(dropped.posY >> 8) / RaceWorld.bucketHeight].addElement(dropped);
                            this.activeItems.removeElement(item);
                        }
                    }
                    break;
                // State 4 for longDelay (5 seconds, 10 for a bonus item), added on if already in
                // state 4; setState also sets speed to the cap.
                case 13: {
                    this.activeItems.removeElement(item);
                    if (this.state == 4) {
                        this.timer += (item.bonus ? (RoadRacer.longDelay << 1) : RoadRacer.longDelay);
                    } else {
                        this.timer = (item.bonus ? (RoadRacer.longDelay << 1) : RoadRacer.longDelay);
                    }
                    this.setState(4);
                    break;
                }
                default:
                    break;
            }
        }
        // Only the player's update scrolls the shared text left 3 pixels per frame; it stops once
        // the offset passes -(240 + width + 60), e.g. after 134 frames for a 100-pixel line.
        if (link == Controller.playerLink) {
            if (RaceGameScreen.tauntShowing && !RaceGameScreen.messageScrolling) {
                messageOffset -= 3;
                final int stringWidth = GameUtil.font.stringWidth(tauntItem.owner.taunts[tauntIndex] + tauntItem.target.replies[replyIndex]);
                tauntItem.owner.animators[1].advanceWrap(true);
                tauntItem.target.animators[1].advanceWrap(true);
                if (messageOffset < -240 - stringWidth - 60) {
                    RaceGameScreen.tauntShowing = false;
                    messageOffset = 0;
                    tauntItem = null;
                }
            } else if (!RaceGameScreen.tauntShowing && RaceGameScreen.messageScrolling) {
                messageOffset -= 3;
                final int stringWidth = GameUtil.font.stringWidth(message);
                if (messageOffset < -240 - stringWidth - 60) {
                    RaceGameScreen.messageScrolling = false;
                    messageOffset = 0;
                }
            }
        }
        // In race types 1 and 2 a reaction on portrait 0 plays once and then returns to sequence
        // 0.
        if ((RaceGameScreen.raceType == 1 || RaceGameScreen.raceType == 2) && this.animators[0].sequenceIndex != 0) {
            this.animators[0].advance(true);
            if (this.animators[0].isAtLastFrame()) {
                this.animators[0].setSequence(0);
            }
        }
        // Lap 2, node 3, point 40 gives 16384 + 1536 + 40 = 17960; the shifts keep laps and nodes
        // apart while nodes stay below 16 and points below 512.
        this.sortKey = (this.lap << 13) + (this.nodeIndices[1] << 9) + this.pointIndex[1];
        ++this.frameCount;
    }

    /**
     * Moves the three-point window one point forward once the car has passed the current point in
     * its road direction, or one point back once it is behind the previous point, and counts laps
     * when the window wraps between the last node and node 0.
     */
    private void advanceRoadPoint() {
        // At node 0 point 0 the empty neighbour slots are filled first; fillPathPoints leaves
        // slots that are already set alone.
        if (this.nodeIndices[1] == 0 && this.pointIndex[1] == 0) {
            this.fillPathPoints();
        }

        boolean ahead = false;
        boolean behind = false;

        // frontier: past pathPoints[1] in our travel direction
        int frontierX = pathPoints[1].gridX();
        int frontierY = pathPoints[1].gridY();
        // Each test uses the line through the tile centre at right angles to the direction:
        // direction 2 (right) counts as passed once posX is beyond the centre, direction 1
        // (up-right) once x - y exceeds the centre's x - y.
        switch (roadDirection) {
            case 0: if (posY < frontierY * 4096 + 2048) ahead = true; break;
            case 1: if (posX - posY > (frontierX - frontierY) * 4096) ahead = true; break;
            case 2: if (posX > frontierX * 4096 + 2048) ahead = true; break;
            case 3: if (posX + posY > (frontierX + frontierY) * 4096) ahead = true; break;
            case 4: if (posY > frontierY * 4096 + 2048) ahead = true; break;
            case 5: if (posX - posY < (frontierX - frontierY) * 4096) ahead = true; break;
            case 6: if (posX < frontierX * 4096 + 2048) ahead = true; break;
            case 7: if (posX + posY < (frontierX + frontierY) * 4096) ahead = true; break;
        }

        if (ahead) {
            // shift [0]<=[1], [1]<=[2], [2]<=null
            shiftPathSlot(0, 1);
            shiftPathSlot(1, 2);
            shiftPathSlot(2, -1);
            // lap wrap
            if (nodeIndices[1] == 0 && nodeIndices[0] == nodeCounts[RaceGameScreen.currentLevel] - 1) {
                // Stepping from the last node into node 0 completes a lap.
                lap++;
                sortKey++;
                onLapCompleted();
            }
            // Refills the emptied next slot, possibly on a new node and a randomly chosen road,
            // before the direction is taken from it.
            fillPathPoints();
            roadDirectionPrev = roadDirection;
            roadDirection = nextDirection(roadDirection, pathPoints[1], pathPoints[2]);
        } else {
            // check whether we crossed behind [0]
            int backX = pathPoints[0].gridX();
            int backY = pathPoints[0].gridY();
            switch (roadDirectionPrev) {
                case 0: if (posY > backY * 4096 + 2048) behind = true; break;
                case 1: if (posX - posY < (backX - backY) * 4096) behind = true; break;
                case 2: if (posX < backX * 4096 + 2048) behind = true; break;
                case 3: if (posX + posY < (backX + backY) * 4096) behind = true; break;
                case 4: if (posY < backY * 4096 + 2048) behind = true; break;
                case 5: if (posX - posY > (backX - backY) * 4096) behind = true; break;
                case 6: if (posX > backX * 4096 + 2048) behind = true; break;
                case 7: if (posX + posY > (backX + backY) * 4096) behind = true; break;
            }
            // Backing past the previous point shifts the window back and takes away a lap if it
            // recrosses from node 0 to the last node; the old previous direction becomes the
            // current one.
            if (behind) {
                // shift [2]<=[1], [1]<=[0], [0]<=null
                shiftPathSlot(2, 1);
                shiftPathSlot(1, 0);
                shiftPathSlot(0, -1);
                // lap wrap
                if (nodeIndices[1] == nodeCounts[RaceGameScreen.currentLevel] - 1
                        && nodeIndices[2] == 0) {
                    lap--;
                }
                fillPathPoints();
                roadDirection = roadDirectionPrev;
                roadDirectionPrev = nextDirection(roadDirectionPrev, pathPoints[0], pathPoints[1]);
            }
        }
    }

    /**
     * Copies one window slot (road, node, point and PathNode) into another, or empties it when src
     * is -1.
     */
    private void shiftPathSlot(int dst, int src) {
        if (src != -1) {
            roadIndices[dst] = roadIndices[src];
            nodeIndices[dst] = nodeIndices[src];
            pointIndex[dst] = pointIndex[src];
            pathPoints[dst] = pathPoints[src];
        } else {
            roadIndices[dst] = -1;
            nodeIndices[dst] = -1;
            pointIndex[dst] = -1;
            pathPoints[dst] = null;
        }
    }

    /**
     * Fills any empty neighbour slot from the current point: inside a node the neighbour is the
     * adjacent index, and across a node boundary the node index wraps around the node count and
     * road 0 is chosen with branchChance percent, else road 1.
     */
    private void fillPathPoints() {
        int rand;
        if (pointIndex[0] == -1) {

            // The point before a node's first point lies in the previous node, wrapping from node
            // 0 to the last, and is that list's second-to-last point.
            if (pointIndex[1] <= 0) {

                if (nodeIndices[1] <= 0) {
                    nodeIndices[0] = nodeCounts[RaceGameScreen.currentLevel] - 1;
                } else {
                    nodeIndices[0] = nodeIndices[1] - 1;
                }

                rand = GameUtil.randomBelow(100);

                if (rand < branchChance[RaceGameScreen.currentLevel][nodeIndices[0]]) {
                    roadIndices[0] = 0;
                } else {
                    roadIndices[0] = 1;
                }

                pointIndex[0] = RaceWorld.branchLists[roadIndices[0]][nodeIndices[0]].size() - 2;

            } else {
                pointIndex[0] = pointIndex[1] - 1;
                roadIndices[0] = roadIndices[1];
                nodeIndices[0] = nodeIndices[1];
            }

            // Logs the indices when the point lies past the list, just before elementAt would
            // throw.
            if (pointIndex[0] >= RaceWorld.branchLists[roadIndices[0]][nodeIndices[0]].size()) {
                System.out.println("roadIndex = " + roadIndices[0] + "; nodeIndex = " + nodeIndices[0] + "; roadPointID = " + pointIndex[0]);
            }

            pathPoints[0] = (PathNode) RaceWorld.branchLists[roadIndices[0]][nodeIndices[0]].elementAt(pointIndex[0]);
        }

        if (pointIndex[2] == -1) {

            // Past the last point of a node the next point is index 1 of the following node,
            // wrapping to node 0; a 10-point list at index 9 continues at node + 1, point 1.
            if (pointIndex[1] >= RaceWorld.branchLists[roadIndices[1]][nodeIndices[1]].size() - 1) {

                if (nodeIndices[1] >= nodeCounts[RaceGameScreen.currentLevel] - 1) {
                    nodeIndices[2] = 0;
                } else {
                    nodeIndices[2] = nodeIndices[1] + 1;
                }

                rand = GameUtil.randomBelow(100);

                if (rand < branchChance[RaceGameScreen.currentLevel][nodeIndices[2]]) {
                    roadIndices[2] = 0;
                } else {
                    roadIndices[2] = 1;
                }

                pointIndex[2] = 1;

            } else {
                pointIndex[2] = pointIndex[1] + 1;
                roadIndices[2] = roadIndices[1];
                nodeIndices[2] = nodeIndices[1];
            }

            pathPoints[2] = (PathNode) RaceWorld.branchLists[roadIndices[2]][nodeIndices[2]].elementAt(pointIndex[2]);
        }

        // Slot 1 is reloaded only after findNearestRoadPoint has cleared it.
        if (pathPoints[1] == null) {
            pathPoints[1] = (PathNode) RaceWorld.branchLists[roadIndices[1]][nodeIndices[1]].elementAt(pointIndex[1]);
        }
    }

    /**
     * Maps a step between neighbouring grid points to a direction 0–7 (0 up, clockwise): dx -1
     * gives 7, 6, 5 for dy -1, 0, 1; dx 0 gives 0 or 4; dx 1 gives 1, 2, 3. Points on the same
     * tile keep defaultDir, and any dx other than -1, 0 or 1 gives 0.
     */
    private static int nextDirection(int defaultDir, PathNode from, PathNode to) {
        int result = 0;
        switch (to.gridX() - from.gridX()) {
            case -1: result = 6 - (to.gridY() - from.gridY()); break;
            case 0:  result = 2 + 2 * (to.gridY() - from.gridY()); if (result == 2) result = defaultDir; break;
            case 1:  result = 2 + (to.gridY() - from.gridY()); break;
        }
        return result;
    }

    /**
     * Re-anchors the window on the road point closest to the car by Manhattan distance, keeping
     * the current one unless another is strictly closer, and adjusts the lap when that jump
     * crosses between the last node and node 0.
     */
    private void findNearestRoadPoint() {
        // Distances are measured to the tile corner (grid << 12), not its centre.
        int bestDist = Trig.absInt(posX - (pathPoints[1].gridX() << 12)) + Trig.absInt(posY - (pathPoints[1].gridY() << 12));
        int bestPoint = pointIndex[1];
        int bestNode = nodeIndices[1];
        int bestRoad = roadIndices[1];

        int startNode = nodeIndices[1];
        // Only nodes whose bounds overlap the camera view, in tiles, and points strictly inside
        // that view are searched.
        int viewX = Screen.cameraX() / Screen.tileWidth;
        int viewY = Screen.cameraY() / Screen.tileHeight;
        int maxCellX = viewX + GameUtil.viewWidth / Screen.tileWidth;
        int maxCellY = viewY + GameUtil.viewHeight / Screen.tileHeight;

        for (int road = 0; road < 2; road++) {
            // On level 3 a fixed tile area always maps to point 135 of node 9 on road 1 and skips
            // the search.
            if (RaceGameScreen.currentLevel == 3 && posX >> 12 >= 149 && posX >> 12 <= 160 && posY >> 12 >= 43 && posY >> 12 <= 58) {
                bestPoint = 135;
                bestNode = 9;
                bestRoad = 1;
                break;
            }
            for (int node = 0; node < nodeCounts[RaceGameScreen.currentLevel]; node++) {
                if (RaceWorld.pathBounds[road][node][0] < maxCellX
                        && RaceWorld.pathBounds[road][node][1] < maxCellY
                        && RaceWorld.pathBounds[road][node][2] > viewX
                        && RaceWorld.pathBounds[road][node][3] > viewY) {
                    for (int pt = 0; pt < RaceWorld.branchLists[road][node].size(); pt++) {
                        PathNode candidate = (PathNode) RaceWorld.branchLists[road][node].elementAt(pt);
                        short gx = candidate.gridX();
                        short gy = candidate.gridY();
                        if (gx < maxCellX && gy < maxCellY && gx > viewX && gy > viewY) {
                            int dist = Trig.absInt(posX - (gx << 12)) + Trig.absInt(posY - (gy << 12));
                            if (dist < bestDist) {
                                bestDist = dist;
                                bestPoint = pt;
                                bestNode = node;
                                bestRoad = road;
                            }
                        }
                    }
                }
            }
        }

        // Clears both neighbour slots and slot 1's PathNode so fillPathPoints rebuilds the window
        // around the new point, after which both directions are recomputed.
        pointIndex[1] = bestPoint;
        pointIndex[2] = -1;
        pointIndex[0] = -1;
        nodeIndices[1] = bestNode;
        roadIndices[1] = bestRoad;
        pathPoints[1] = null;
        fillPathPoints();
        roadDirection = nextDirection(roadDirection, pathPoints[1], pathPoints[2]);
        roadDirectionPrev = nextDirection(roadDirectionPrev, pathPoints[0], pathPoints[1]);

        // A jump from node 0 to the last node takes a lap back; the reverse jump counts a lap.
        if (startNode == 0 && nodeIndices[1] == nodeCounts[RaceGameScreen.currentLevel] - 1) {
            lap--;
        } else if (startNode == nodeCounts[RaceGameScreen.currentLevel] - 1 && nodeIndices[1] == 0) {
            lap++;
            onLapCompleted();
        }
    }

    /**
     * Handles a counted lap: lap times for the player in race types 2 and 3, and once lap reaches
     * 4, the end of the race.
     */
    private void onLapCompleted() {
        if (Controller.playerLink == lastLink && RaceGameScreen.raceType == 3) {
            recordLapTime();
        }
        // lapCounter keeps one lap from being timed twice; each lap time is the cumulative
        // remainingTime minus the earlier laps, so 30000, 61000 and 90000 give 30000, 31000 and
        // 29000, with 90000 in lapTimes[3].
        if (Controller.playerLink == lastLink && RaceGameScreen.raceType == 2 && lap > lapCounter) {
            lapCounter++;
            if (RaceGameScreen.lapIndex == 0) {
                RaceGameScreen.lapTimes[RaceGameScreen.lapIndex] = RaceGameScreen.remainingTime;
            } else if (RaceGameScreen.lapIndex == 1) {
                RaceGameScreen.lapTimes[RaceGameScreen.lapIndex] = RaceGameScreen.remainingTime - RaceGameScreen.lapTimes[0];
            } else if (RaceGameScreen.lapIndex == 2) {
                RaceGameScreen.lapTimes[RaceGameScreen.lapIndex] = RaceGameScreen.remainingTime - RaceGameScreen.lapTimes[0] - RaceGameScreen.lapTimes[1];
                RaceGameScreen.lapTimes[3] = RaceGameScreen.lapTimes[0] + RaceGameScreen.lapTimes[1] + RaceGameScreen.lapTimes[2];
            }
            // A lap under the level's first target time, in seconds times 1000, adds to
            // RaceWorld.cupRunCount.
            if (RaceGameScreen.lapTimes[RaceGameScreen.lapIndex] < targetTimes[RaceWorld.modeIndex][RaceGameScreen.currentLevel][0] * 1000) {
                RaceWorld.cupRunCount++;
            }
        }
        // At lap 4 the car slows to its minimum speed except in race type 0, and the player's
        // finish clears resultReady in race types 1, 2 and 3.
        if (lap == 4) {
            System.out.println("Gameover");
            if (RaceGameScreen.raceType != 0) {
                useReverseDrive();
            }
            if (lastLink == Controller.playerLink) {
                if (RaceGameScreen.raceType == 3) {
                    RaceGameScreen.resultReady = false;
                } else if (RaceGameScreen.raceType == 2) {
                    RaceWorld.cupState = 0;
                    // Cup race: places 0 and 1 show portrait sequence 1, places 2 and 3 sequence
                    // 0, and the rest sequence 2.
                    for (int i = 0; i < RaceWorld.aiCars.size(); i++) {
                        RoadRacer rival = (RoadRacer) RaceWorld.aiCars.elementAt(i);
                        if (rival.racePlace > 3) {
                            rival.animators[0].setSequence(2);
                        } else if (rival.racePlace > 1) {
                            rival.animators[0].setSequence(0);
                        } else {
                            rival.animators[0].setSequence(1);
                        }
                    }
                    RaceGameScreen.resultReady = false;
                } else if (RaceGameScreen.raceType == 1) {
                    endLevel();
                    RaceGameScreen.resultReady = false;
                }
            }
        }
    }

    /**
     * Turns one sprite step (15 degrees) counter-clockwise, or two when randomBelow(200) - 100
     * exceeds stats[2]; if randomBelow(200) yields 0 to 199, stats[2] 60 gives two steps on 39 of
     * the 200 values. The effect sprites follow.
     */
    private void turnLeft() {
        int turn = 1;
        if (GameUtil.randomBelow(200) - 100 > stats[2]) turn++;
        heading = (sequenceIndex - turn + getSequenceCount()) % getSequenceCount();
        setSequence(heading);
        updateSprites();
    }

    /**
     * Same as turnLeft, clockwise.
     */
    private void turnRight() {
        int turn = 1;
        if (GameUtil.randomBelow(200) - 100 > stats[2]) turn++;
        heading = (sequenceIndex + turn) % getSequenceCount();
        setSequence(heading);
        updateSprites();
    }

    /**
     * Converts heading (clockwise from up) to degrees counter-clockwise from east in 0–359:
     * heading 0 gives 90, 6 gives 0 and 7 gives 450 - 105 = 345.
     */
    private void computeAngle() {
        angle = 15 * heading;
        angle = angle > 90 ? 450 - angle : 90 - angle;
    }

    /**
     * Tells whether a position is inside a wall and, if so, records the direction into the wall in
     * bounceDirection and places the wall-hit effect.
     */
    private boolean hitsWall(int x, int y) {
        byte tile = Screen.terrainAt(x, y);
        // Terrain -1 blocks without setting a direction.
        if (tile == -1) {
            return true;
        }
        // Solid tile: the pixel within its 16-pixel tile picks the face entered, e.g. within 3
        // pixels of the left edge gives 2 (pointing right into the wall). In a corner the
        // neighbour beside it decides between the side face and the top or bottom face, and the
        // tile's middle leaves bounceDirection unchanged.
        if (tile == 1) {
            int tx = (x >> 8) % 16;
            int ty = (y >> 8) % 16;
            if (tx < 3) {
                if (ty < 3) {
                    bounceDirection = isOpenAt(x - 4096, y) ? 2 : 4;
                } else if (ty >= 13) {
                    bounceDirection = isOpenAt(x - 4096, y) ? 2 : 0;
                } else {
                    bounceDirection = 2;
                }
            } else if (tx >= 13) {
                if (ty < 3) {
                    bounceDirection = isOpenAt(x + 4096, y) ? 6 : 4;
                } else if (ty >= 13) {
                    bounceDirection = isOpenAt(x + 4096, y) ? 6 : 0;
                } else {
                    bounceDirection = 6;
                }
            } else {
                if (ty < 3) {
                    bounceDirection = 4;
                } else if (ty >= 13) {
                    bounceDirection = 0;
                }
            }
            placeHitFx(x, y);
            return true;
        }
        // Diagonal tiles are solid on one triangle of the pixel position within the 4096-unit
        // tile: tile 3 where x + y ≤ 16 (direction 7), 7 where x ≤ y (5), 6 where x ≥ y (1) and 4
        // where x + y ≥ 16 (3).
        if (tile == 3) {
            if ((x % 4096 >> 8) + (y % 4096 >> 8) <= 16) {
                bounceDirection = 7;
                placeHitFx(x, y);
                return true;
            }
        } else if (tile == 7) {
            if ((x % 4096 >> 8) - (y % 4096 >> 8) <= 0) {
                bounceDirection = 5;
                placeHitFx(x, y);
                return true;
            }
        } else if (tile == 6) {
            if ((x % 4096 >> 8) - (y % 4096 >> 8) >= 0) {
                bounceDirection = 1;
                placeHitFx(x, y);
                return true;
            }
        } else if (tile == 4) {
            if ((x % 4096 >> 8) + (y % 4096 >> 8) >= 16) {
                bounceDirection = 3;
                placeHitFx(x, y);
                return true;
            }
        }
        return false;
    }

    /**
     * True for any terrain other than the blocking codes -1, 1, 3, 4, 6 and 7 that hitsWall tests.
     */
    private static boolean isOpenAt(int x, int y) {
        byte tile = Screen.terrainAt(x, y);
        if (tile == -1 || tile == 1 || tile == 3 || tile == 4
                || tile == 7 || tile == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks the offset position against every car with a different link; on the first contact it
     * places the car-hit effect at the midpoint, cuts speed and, if allowed, turns the car, then
     * returns true.
     */
    private boolean collideWithCar(int dx, int dy) {
        for (int i = 0; i < RaceWorld.aiCars.size(); i++) {
            RoadRacer other = (RoadRacer) RaceWorld.aiCars.elementAt(i);
            // Cars touch when their centres are within 6144 units, two radii of 3072; the box test
            // skips the multiplications for far cars.
            if (other.lastLink != lastLink
                    && Trig.absInt(posX + dx - other.posX) <= 6144
                    && Trig.absInt(posY + dy - other.posY) <= 6144
                    && inRange(posX + dx, posY + dy, 3072, other.posX, other.posY, 3072)) {
                fxX = (posX + dx + other.posX) / 2;
                fxY = (posY + dy + other.posY) / 2;
                showCrashFx = true;

                // bearing toward the hit car
                int hitBearing = Trig.arcSinFixed((posY - other.posY << 16) / 2 / 3072);
                // The bearing from the arcsine of the y offset over the 6144 contact distance is
                // mirrored when the other car is to the left, giving degrees toward it in 0–359
                // with 90 up.
                if (other.posX < posX) {
                    hitBearing = 180 - hitBearing;
                }
                hitBearing = (hitBearing + 360) % 360;
                // Speed keeps (100 + stats[3]) / 200 of itself: stats[3] 60 turns 3000 into 2400.
                speed = (100 + stats[3]) * speed / 200;
                if (canSteer) {
                    // reflect the own angle on the contact line and turn toward it
                    int reflected = (540 + hitBearing * 2 - angle) % 360;
                    // Reflects the heading about the contact bearing (180 + 2 * bearing - angle)
                    // and turns one step toward it, clockwise when it lies less than 180 degrees
                    // clockwise of the heading.
                    if ((angle - reflected + 360) % 360 < 180) {
                        turnRight();
                    } else {
                        turnLeft();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Circle test on squared distances with saturating products, so large offsets cannot overflow
     * into a hit; the reach is r2 + 3072, e.g. r2 3072 allows 6144.
     */
    private static boolean inRange(int x1, int y1, int r1, int x2, int y2, int r2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (Trig.saturatingMultiply(dx, dx) + Trig.saturatingMultiply(dy, dy) > Trig.saturatingMultiply(r2 + 3072, r2 + 3072)) {
            return false;
        }
        return true;
    }

    /**
     * Draws held items from the bottom up at x 221, 35 pixels apart; bonus items get the animated
     * title overlay and, for kinds 8 and 11, the remaining-uses icon.
     */
    public final void drawQueue(Graphics g) {
        for (int i = 0; i < queue.size(); i++) {
            Item item = (Item) queue.elementAt(i);
            item.drawWithClip(g, 221, 302 - i * 35, null);
            if (item.bonus) {
                if (item.kind == 8 || item.kind == 11) {
                    item.icon.drawWithClip(g, 221, 302 - i * 35, null);
                }
                RaceGameScreen.titleWidget.advanceWrap(true);
                RaceGameScreen.titleWidget.drawWithClip(g, 221, 302 - i * 35, null);
            }
        }
    }

    /**
     * Forward moves the last item to the front and backward moves the front to the end; with fewer
     * than two items nothing changes.
     */
    private void rotateQueue(boolean forward) {
        Item item;
        if (queue.size() < 2) {
            return;
        }
        if (forward) {
            item = (Item) queue.elementAt(queue.size() - 1);
            queue.removeElementAt(queue.size() - 1);
            queue.insertElementAt(item, 0);
        } else {
            item = (Item) queue.elementAt(0);
            queue.removeElementAt(0);
            queue.addElement(item);
        }
    }

    /**
     * Keeps every effect sprite on the car's heading sequence.
     */
    private void updateSprites() {
        for (int i = 0; i < effects.length; i++) {
            effects[i].setSequence(heading);
        }
    }

    /**
     * Draws the state overlays with the same fall-through as update positions them, then each
     * active one-shot effect and the shield.
     */
    public final void drawCar(Graphics g) {
        switch (state) {
            case 5:
                effects[8].draw(g, Screen.cameraX(), Screen.cameraY());
            case 1:
            case 2:
            case 3:
            case 4:
                effects[0].draw(g, Screen.cameraX(), Screen.cameraY());
                break;
            case 7:
                effects[6].draw(g, Screen.cameraX(), Screen.cameraY());
            case 6:
            case 8:
            case 10:
                effects[1].draw(g, Screen.cameraX(), Screen.cameraY());
                break;
        }
        if (braking) {
            effects[1].draw(g, Screen.cameraX(), Screen.cameraY());
        }
        if (showScoreFx) {
            effects[4].draw(g, Screen.cameraX(), Screen.cameraY());
        }
        if (showCoinFx) {
            effects[5].draw(g, Screen.cameraX(), Screen.cameraY());
        }
        if (showHitFx) {
            effects[2].draw(g, Screen.cameraX(), Screen.cameraY());
        }
        if (showCrashFx) {
            effects[3].draw(g, Screen.cameraX(), Screen.cameraY());
        }
        if (shielded) {
            effects[7].draw(g, Screen.cameraX(), Screen.cameraY());
        }
    }

    /**
     * Puts the effect 3072 units (12 pixels) from the hit point in bounceDirection, converted to
     * degrees counter-clockwise from east: direction 2 gives 0 degrees, so fxX moves 3072 to the
     * right.
     */
    private void placeHitFx(int x, int y) {
        int angle = 90 - 45 * bounceDirection;
        fxX = x + (3072 * Trig.cosDegrees(angle) >> 16);
        fxY = y - (3072 * Trig.sinDegrees(angle) >> 16);
    }

    /**
     * Uses an item: takes it off the queue, makes this car its owner, adds it to activeItems and
     * starts its effect by kind.
     */
    private void applyItem(Item item) {
        byte kind = item.kind;
        if (item.bonus) {
            // Bonus items of kinds 8 and 11 have several uses: each use lowers countdown, shows it
            // on the player's icon and removes the item only at 0.
            if (item.kind != 8 && item.kind != 11) {
                queue.removeElement(item);
            } else {
                --item.countdown;
                if (lastLink == Controller.playerLink) {
                    item.icon.setSequence(item.countdown - 1);
                }
                if (item.countdown <= 0) {
                    queue.removeElement(item);
                }
            }
        } else {
            queue.removeElement(item);
        }
        item.owner = this;
        activeItems.addElement(item);
        switch (kind) {
            // Puts every car ahead in state 7 for (10 + places between) half seconds, or (4 +
            // places between) for own item 35, added on if already in state 7; from third place
            // the leader gets (10 + 1) / 2 = 5.5 seconds.
            case 6: {
                for (int i = 0; i < RaceWorld.aiCars.size(); ++i) {
                    RoadRacer rival = (RoadRacer) RaceWorld.aiCars.elementAt(i);
                    if (rival.racePlace < racePlace) {
                        if (rival.state == 7) {
                            rival.effectTimer += (((bonusItemKind == 35 ? 2 : 5) << 1) + (racePlace - rival.racePlace - 1)) * framesPerSecond / 2;
                        } else {
                            rival.effectTimer = (((bonusItemKind == 35 ? 2 : 5) << 1) + (racePlace - rival.racePlace - 1)) * framesPerSecond / 2;
                        }
                        rival.setState(7);
                    }
                }
                return;
            }
            // Aims at the race leader and starts phase 1 for the activeItems loop; with own item
            // 36 this car also gets state 3 for 4 seconds.
            case 7: {
                for (int i = 0; i < RaceWorld.aiCars.size(); ++i) {
                    RoadRacer victim = (RoadRacer) RaceWorld.aiCars.elementAt(i);
                    if (victim.racePlace == 0) {
                        item.target = victim;
                        item.phase1 = true;
                        break;
                    }
                }
                if (bonusItemKind == 36) {
                    timer = 4 * framesPerSecond;
                    setState(3);
                    return;
                }
                break;
            }
            // Aims at the car exactly one place ahead when it is within half a screen on both
            // axes; otherwise no phase starts.
            case 8: {
                int aheadTier = racePlace - 1;
                for (int i = 0; i < RaceWorld.aiCars.size(); ++i) {
                    RoadRacer ahead = (RoadRacer) RaceWorld.aiCars.elementAt(i);
                    if (ahead.racePlace == aheadTier && Trig.absInt(ahead.posX - posX) >> 8 < GameUtil.viewWidth / 2 && Trig.absInt(ahead.posY - posY) >> 8 < GameUtil.viewHeight / 2) {
                        item.target = ahead;
                        item.phase1 = true;
                        return;
                    }
                }
                return;
            }
            // The shield takes effect in the activeItems loop.
            case 9: {
                return;
            }
            // The energy refill waits on the gate widget, which is shown only for the player.
            case 10: {
                item.phase3 = true;
                if (lastLink == Controller.playerLink) {
                    RaceGameScreen.gateWidget.setVisible(true);
                    return;
                }
                break;
            }
            // Drops a sprite 22 item 6144 units (24 pixels) behind the car and registers it with
            // the world, its pickup bucket and the visible list.
            case 11: {
                int angle = 90 - 15 * heading;
                int ox = -(6144 * Trig.cosDegrees(angle)) >> 16;
                int oy = 6144 * Trig.sinDegrees(angle) >> 16;
                Item banana = new Item(RaceWorld.context, (short) 22);
                banana.owner = this;
                Controller.world.pendingSprites.addElement(banana);
                banana.setPosition(posX + ox, posY + oy);
                RaceWorld.tileBuckets[(banana.posX >> 8) / RaceWorld.bucketWidth][(banana.posY >> 8) / RaceWorld.bucketHeight].addElement(banana);
                Controller.world.addVisible(banana);
                return;
            }
            // Places the phase 1 animation 24576 units (96 pixels) ahead of the car; the drop
            // happens when it ends.
            case 12: {
                item.phase1 = true;
                int angle = 90 - 15 * heading;
                int ox = 24576 * Trig.cosDegrees(angle) >> 16;
                int oy = -(24576 * Trig.sinDegrees(angle)) >> 16;
                if (item.phase1) {
                    item.phase1Sprite.setPosition(posX + ox, posY + oy);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the animation of each item's current phase, matching the phases update plays.
     */
    public final void drawItems(Graphics g) {
        for (int i = 0; i < activeItems.size(); ++i) {
            Item item = (Item) this.activeItems.elementAt(i);
            switch (item.kind) {
                case 5:
                case 15: {
                    if (item.phase3) {
                        item.phase3Sprite.draw(g, Screen.cameraX(), Screen.cameraY());
                    }
                    break;
                }
                case 7: {
                    if (item.phase1) {
                        item.phase1Sprite.draw(g, Screen.cameraX(), Screen.cameraY());
                        break;
                    }
                    if (item.phase2) {
                        item.phase2Sprite.draw(g, Screen.cameraX(), Screen.cameraY());
                        break;
                    }
                    if (item.phase3) {
                        item.phase3Sprite.draw(g, Screen.cameraX(), Screen.cameraY());
                    }
                    break;
                }
                case 8: {
                    if (item.phase1) {
                        item.phase1Sprite.draw(g, Screen.cameraX(), Screen.cameraY());
                        break;
                    }
                    if (item.phase2) {
                        item.phase2Sprite.draw(g, Screen.cameraX(), Screen.cameraY());
                        break;
                    }
                    if (item.phase3) {
                        item.phase3Sprite.draw(g, Screen.cameraX(), Screen.cameraY());
                    }
                    break;
                }
                case 12: {
                    if (item.phase1) {
                        item.phase1Sprite.draw(g, Screen.cameraX(), Screen.cameraY());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Starts the shared taunt on about 30 % of hits between two different cars while no text is
     * scrolling, choosing random lines and setting both portraits.
     */
    private static void tryStartTaunts(Item item) {
        if (item.owner.lastLink == item.target.lastLink) {
            return;
        }
        if (GameUtil.randomRange(0, 100) < 30 && !RaceGameScreen.tauntShowing && !RaceGameScreen.messageScrolling) {
            tauntItem = item;
            RaceGameScreen.tauntShowing = true;
            tauntIndex = GameUtil.randomRange(0, 3);
            replyIndex = GameUtil.randomRange(0, 3);
            item.owner.animators[1].setSequence(1);
            item.target.animators[1].setSequence(2);
        }
    }

    /**
     * Draws the owner's portrait and taunt from x 240 + messageOffset and the target's portrait
     * and reply after the taunt's width; text is white (0xFFFFFF) from level 4 on and black
     * before.
     */
    public static void drawSpeechBubble(Graphics g) {
        if (!RaceGameScreen.messageScrolling && RaceGameScreen.tauntShowing) {
            int tauntWidth = GameUtil.font.stringWidth(tauntItem.owner.taunts[tauntIndex]);
            tauntItem.owner.animators[1].drawWithClip(g, 240 + messageOffset, 56, null);
            tauntItem.target.animators[1].drawWithClip(g, tauntWidth + 240 + messageOffset + 40, 56, null);
            GameUtil.drawText(g, tauntItem.owner.taunts[tauntIndex], 240 + messageOffset + 20, 50, RaceGameScreen.currentLevel >= 4 ? 16777215 : 0, 0);
            GameUtil.drawText(g, tauntItem.target.replies[replyIndex], tauntWidth + 240 + messageOffset + 60, 50, RaceGameScreen.currentLevel >= 4 ? 16777215 : 0, 0);
        }
    }

    /**
     * Draws the scrolling message at the same place the taunt uses, while no taunt is showing.
     */
    public static void drawMessage(Graphics g) {
        if (RaceGameScreen.messageScrolling && !RaceGameScreen.tauntShowing) {
            GameUtil.drawText(g, message, 240 + messageOffset + 20, 50, RaceGameScreen.currentLevel >= 4 ? 16777215 : 0, 0);
        }
    }

    /**
     * Race result screen: places appear one by one as spinCount grows, even places at x 60 and odd
     * ones at x 150 and 30 lower, rows 66 pixels apart, each with its rankPoints value.
     */
    public final void drawLevelHud(Graphics g) {
        RaceGameScreen.tickWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
        for (int i = 0; i < RaceWorld.aiCars.size(); i++) {
            RoadRacer racer = (RoadRacer) RaceWorld.aiCars.elementAt(i);
            // spinCount grows once per car per call, so with 6 cars place p appears after about 2
            // * framesPerSecond * p / 6 calls.
            RaceGameScreen.spinCount++;
            animSpeed = 2;
            if (RaceGameScreen.spinCount / (animSpeed * framesPerSecond) == racer.racePlace) {
                RaceGameScreen.tickWidget.setSequence(racer.racePlace);
            }
            if (RaceGameScreen.spinCount / (animSpeed * framesPerSecond) >= racer.racePlace) {
                // Place 3 lands at x 150, y 80 + 66 + 30 = 176.
                int x = 60;
                int y;
                if (racer.racePlace % 2 == 0) {
                    y = 80 + racer.racePlace / 2 * 66;
                } else {
                    x = 150;
                    y = 80 + (racer.racePlace / 2 * 66 + 30);
                }
                racer.animators[0].drawWithClip(g, x, y, null);
                GameUtil.drawDigits(g, x + 28, y + 13, 0, 14, RaceGameScreen.digitImage, 9, 14, rankPoints[racer.racePlace], 1, 2, 2);
            }
        }
        GameUtil.drawImage(g, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * Same layout for the cup standings, using cupPlace, cupPoints and the animSpeed that
     * drawLevelHud sets.
     */
    public final void drawLevelHudAlt(Graphics g) {
        RaceGameScreen.fadeWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
        for (int i = 0; i < RaceWorld.aiCars.size(); i++) {
            RoadRacer racer = (RoadRacer) RaceWorld.aiCars.elementAt(i);
            RaceGameScreen.spinCount++;
            if (RaceGameScreen.spinCount / (animSpeed * framesPerSecond) == racer.cupPlace) {
                RaceGameScreen.fadeWidget.setSequence(racer.cupPlace);
            }
            if (RaceGameScreen.spinCount / (animSpeed * framesPerSecond) >= racer.cupPlace) {
                int x = 60;
                int y;
                if (racer.cupPlace % 2 == 0) {
                    y = 80 + racer.cupPlace / 2 * 66;
                } else {
                    x = 150;
                    y = 80 + (racer.cupPlace / 2 * 66 + 30);
                }
                racer.animators[0].drawWithClip(g, x, y, null);
                GameUtil.drawDigits(g, x + 28, y + 13, 0, 14, RaceGameScreen.digitImage, 9, 14, racer.cupPoints, 1, 2, 2);
            }
        }
        GameUtil.drawImage(g, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * Totals screen for the cup place: in autoPlay each call moves one unit from each bonus
     * counter into coinCount and sets replayFlag once all three are empty.
     */
    public final void drawStats(Graphics g) {
        if (RaceGameScreen.autoPlay) {
            if (bonusOne > 0) {
                bonusOne--;
                RaceGameScreen.coinCount++;
            }
            if (bonusTwo > 0) {
                bonusTwo--;
                RaceGameScreen.coinCount++;
            }
            if (bonusThree > 0) {
                bonusThree--;
                RaceGameScreen.coinCount++;
            }
            if (bonusOne <= 0 && bonusTwo <= 0 && bonusThree <= 0) {
                RaceGameScreen.replayFlag = true;
            }
        }
        RaceGameScreen.bannerWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
        GameUtil.drawDigits(g, 116, 77, 0, 14, RaceGameScreen.digitImage, 9, 14, cupPlace + 1, 1, 2, 0);
        GameUtil.drawDigits(g, 130, 105, 0, 14, RaceGameScreen.digitImage, 9, 14, bonusOne, 1, 2, 0);
        GameUtil.drawDigits(g, 130, 137, 0, 14, RaceGameScreen.digitImage, 9, 14, bonusTwo, 1, 2, 0);
        GameUtil.drawDigits(g, 130, 169, 0, 14, RaceGameScreen.digitImage, 9, 14, bonusThree, 1, 2, 0);
        GameUtil.drawDigits(g, 110, 211, 0, 14, RaceGameScreen.digitImage, 9, 14, RaceGameScreen.coinCount, 1, 2, 0);
        GameUtil.drawImage(g, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * Same as drawStats, showing the race place instead of the cup place.
     */
    public final void drawStatsAlt(Graphics g) {
        if (RaceGameScreen.autoPlay) {
            if (bonusOne > 0) {
                bonusOne--;
                RaceGameScreen.coinCount++;
            }
            if (bonusTwo > 0) {
                bonusTwo--;
                RaceGameScreen.coinCount++;
            }
            if (bonusThree > 0) {
                bonusThree--;
                RaceGameScreen.coinCount++;
            }
            if (bonusOne <= 0 && bonusTwo <= 0 && bonusThree <= 0) {
                RaceGameScreen.replayFlag = true;
            }
        }
        RaceGameScreen.bannerWidget.drawWithClip(g, GameUtil.viewWidth / 2, GameUtil.viewHeight / 2, null);
        GameUtil.drawDigits(g, 116, 77, 0, 14, RaceGameScreen.digitImage, 9, 14, racePlace + 1, 1, 2, 0);
        GameUtil.drawDigits(g, 130, 105, 0, 14, RaceGameScreen.digitImage, 9, 14, bonusOne, 1, 2, 0);
        GameUtil.drawDigits(g, 130, 137, 0, 14, RaceGameScreen.digitImage, 9, 14, bonusTwo, 1, 2, 0);
        GameUtil.drawDigits(g, 130, 169, 0, 14, RaceGameScreen.digitImage, 9, 14, bonusThree, 1, 2, 0);
        GameUtil.drawDigits(g, 110, 211, 0, 14, RaceGameScreen.digitImage, 9, 14, RaceGameScreen.coinCount, 1, 2, 0);
        GameUtil.drawImage(g, RaceGameScreen.backButtonImage, 4, GameUtil.viewHeight - 18 - 4, 0, 0, 18, 18, 0);
    }

    /**
     * Minimap: one map pixel per 32 world pixels, a 46×47 window of levelImage at (0, 258) that
     * keeps the car centred until it nears an edge, with other cars as dots around the car's dot.
     */
    public final void drawMap(Graphics g) {
        mapCellX = (posX >> 8) / 32;
        mapCellY = (posY >> 8) / 32;
        // Window offset for a map 100 wide: cell 10 gives 0, cell 50 gives 23 - 50 = -27, cell 90
        // gives -(100 - 46) = -54, so the window stays inside the image.
        int scrollX = mapHalf > mapCellX ? 0 : mapHalf - mapCellX;
        int scrollY = mapHalf > mapCellY ? 0 : mapHalf - mapCellY;
        int clipX = mapCellX > RaceWorld.levelImage.getWidth() - mapHalf ? -(RaceWorld.levelImage.getWidth() - (mapHalf << 1)) : scrollX;
        int clipY = mapCellY > RaceWorld.levelImage.getHeight() - mapHalf ? -(RaceWorld.levelImage.getHeight() - (mapHalf << 1)) : scrollY;
        if (lastLink == Controller.playerLink) {
            GameUtil.drawImage(g, RaceWorld.levelImage, 0, 258, -clipX, -clipY, 46, 47, 0, null);
        }
        // The car's dot within the window: its cell near the left edge, 23 in the middle, cell -
        // width + 46 near the right; cell 90 in a 100-wide map gives 36.
        int nearX = mapHalf > mapCellX ? mapCellX : mapHalf;
        int nearY = mapHalf > mapCellY ? mapCellY : mapHalf;
        int dx = mapCellX > RaceWorld.levelImage.getWidth() - mapHalf ? mapCellX - RaceWorld.levelImage.getWidth() + (mapHalf << 1) : nearX;
        int dy = mapCellY > RaceWorld.levelImage.getHeight() - mapHalf ? mapCellY - RaceWorld.levelImage.getHeight() + (mapHalf << 1) : nearY;
        for (int i = 0; i < RaceWorld.aiCars.size(); i++) {
            RoadRacer rival = (RoadRacer) RaceWorld.aiCars.elementAt(i);
            if (rival.lastLink != Controller.playerLink) {
                rival.mapCellX = (rival.posX >> 8) / 32;
                rival.mapCellY = (rival.posY >> 8) / 32;
                // Other cars' dots are placed by cell offset from the car and drawn only inside
                // the window's right and lower bounds and below its top.
                if (dx + 0 + (rival.mapCellX - mapCellX) < 46 && dy + (rival.mapCellY - mapCellY) < 46 && dy + (rival.mapCellY - mapCellY) > 0) {
                    GameUtil.drawImage(g, RaceGameScreen.mapDotImage, dx + 0 + (rival.mapCellX - mapCellX), dy + 273 + (rival.mapCellY - mapCellY) - 15, 12, 0, 4, 4, 3, null);
                }
            }
        }
        GameUtil.drawImage(g, RaceGameScreen.mapDotImage, dx + 0, dy + 273 - 15, 20, 0, 4, 4, 3, null);
    }

    /**
     * Checks the current lap time: a new best stores the character, time and non-zero garage slots
     * and sets lapFlags[0]; a lap under the first target time also adds to RaceWorld.tierCount.
     */
    private static void recordBestTime() {
        if (RaceGameScreen.lapTimes[RaceGameScreen.lapIndex] < RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][1]) {
            RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][0] = RaceGameScreen.selectedCharacter;
            RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][1] = (int) RaceGameScreen.lapTimes[RaceGameScreen.lapIndex];
            for (int i = 2; i < 7; i++) {
                if (RaceGameScreen.garageSlotIds[i - 2] != 0) {
                    RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][i] = RaceGameScreen.garageSlotIds[i - 2];
                }
            }
            RaceGameScreen.lapFlags[0] = true;
        }
        System.err.println("Menu.dan[" + RaceGameScreen.lapIndex + "]=" + RaceGameScreen.lapTimes[RaceGameScreen.lapIndex]);
        System.err.println("Scene.chjiben[Scene.speedLv][Menu.currentLevel][0]*1000=" + GameConstants.targetTimes[RaceWorld.modeIndex][RaceGameScreen.currentLevel][0] * 1000);
        if (RaceGameScreen.lapTimes[RaceGameScreen.lapIndex] < GameConstants.targetTimes[RaceWorld.modeIndex][RaceGameScreen.currentLevel][0] * 1000) {
            RaceWorld.tierCount++;
        }
    }

    /**
     * Stores the time of a newly completed lap for the player: empty records start at the target
     * times (seconds times 1000), slot 1 holds the best lap and slot 8 the best three-lap total.
     */
    private void recordLapTime() {
        if (RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][1] == 0) {
            RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][1] = GameConstants.targetTimes[RaceWorld.modeIndex][RaceGameScreen.currentLevel][0] * 1000;
        }
        if (RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][8] == 0) {
            RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][8] = GameConstants.targetTimes[RaceWorld.modeIndex][RaceGameScreen.currentLevel][1] * 1000;
        }
        // lapCounter makes this run once per lap; the first two laps also start a 2-second
        // lapFlashTimer.
        if (lap > lapCounter) {
            lapCounter++;
            System.err.println("-------------------------------------------------------------------------");
            if (RaceGameScreen.lapIndex == 0) {
                RaceGameScreen.lapTimes[RaceGameScreen.lapIndex] = RaceGameScreen.remainingTime;
                RaceGameScreen.lapFlashTimer = 2 * framesPerSecond;
                recordBestTime();
                return;
            }
            if (RaceGameScreen.lapIndex == 1) {
                RaceGameScreen.lapTimes[RaceGameScreen.lapIndex] = RaceGameScreen.remainingTime - RaceGameScreen.lapTimes[0];
                RaceGameScreen.lapFlashTimer = 2 * framesPerSecond;
                recordBestTime();
                return;
            }
            if (RaceGameScreen.lapIndex == 2) {
                RaceGameScreen.lapTimes[RaceGameScreen.lapIndex] = RaceGameScreen.remainingTime - RaceGameScreen.lapTimes[0] - RaceGameScreen.lapTimes[1];
                RaceGameScreen.lapTimes[3] = RaceGameScreen.lapTimes[0] + RaceGameScreen.lapTimes[1] + RaceGameScreen.lapTimes[2];
                recordBestTime();
                // A three-lap total below the record, with a non-zero third lap, stores the
                // character in slot 7, the total in slot 8 and the garage slots in 9 to 13, and
                // sets lapFlags[1].
                if (RaceGameScreen.lapTimes[0] + RaceGameScreen.lapTimes[1] + RaceGameScreen.lapTimes[2] < RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][8] && RaceGameScreen.lapTimes[2] != 0L) {
                    RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][7] = RaceGameScreen.selectedCharacter;
                    RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][8] = (int) (RaceGameScreen.lapTimes[0] + RaceGameScreen.lapTimes[1] + RaceGameScreen.lapTimes[2]);
                    for (int i = 9; i < 14; i++) {
                        if (RaceGameScreen.garageSlotIds[i - 9] != 0) {
                            RaceWorld.lapRecords[RaceWorld.modeIndex][RaceGameScreen.currentLevel][i] = RaceGameScreen.garageSlotIds[i - 9];
                        }
                    }
                    RaceGameScreen.lapFlags[1] = true;
                }
            }
        }
    }

    /**
     * Adds each car's rankPoints for its race place to cupPoints and mirrors them into totals and
     * RaceWorld.carTotals; after GameUtil.sortIndexedTieBreak, totals[carIndex] is read back as
     * the cup place.
     */
    public final void updateTiming() {
        for (int i = 0; i < RaceWorld.aiCars.size(); i++) {
            RoadRacer racer = (RoadRacer) RaceWorld.aiCars.elementAt(i);
            racer.cupPoints += rankPoints[racer.racePlace];
            totals[racer.carIndex] = racer.cupPoints;
            RaceWorld.carTotals[racer.carIndex] = racer.cupPoints;
        }
        GameUtil.sortIndexedTieBreak(totals, totals.length, RaceWorld.carKeys);
        for (int i = 0; i < RaceWorld.aiCars.size(); i++) {
            RoadRacer racer = (RoadRacer) RaceWorld.aiCars.elementAt(i);
            racer.cupPlace = totals[racer.carIndex];
        }
    }

    /**
     * Stops the car and, in race type 1 only, either grants the rewards when the place beats the
     * character's rank threshold or shows a story tip, setting RaceWorld.subState to 2 or 3.
     */
    private void endLevel() {
        useReverseDrive();
        if (RaceGameScreen.raceType != 3 && RaceGameScreen.raceType != 2 && RaceGameScreen.raceType == 1) {
            // The threshold is rankBonus at the character's progress, or at progress * 3 + 2 on
            // course type 1.
            if (RaceGameScreen.courseType == 0 && racePlace < RaceWorld.rankBonus[RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1]] || RaceGameScreen.courseType == 1 && racePlace < RaceWorld.rankBonus[RaceGameScreen.characterProgress[RaceGameScreen.selectedCharacter][1] * 3 + 2]) {
                // Rewards scale by the mode's lap factor: 10 stars and factor 3 give 10 * 6 * 3 /
                // 6 = 30, and 4 item boxes give 4 * 18 * 3 / 6 = 36; bonusOne is the lapThresholds
                // entry for the player's place.
                RaceGameScreen.pendingScore = RaceGameScreen.starCount * 6 * RaceWorld.cupLapFactor[RaceWorld.modeIndex] / 6;
                RaceGameScreen.prevScore = RaceGameScreen.itemBagCount * 18 * RaceWorld.cupLapFactor[RaceWorld.modeIndex] / 6;
                bonusOne = RaceGameScreen.bonusCount = RaceGameScreen.lapThresholds[RaceWorld.player.racePlace];
                bonusTwo = RaceGameScreen.pendingScore;
                bonusThree = RaceGameScreen.prevScore;
                lastBonus = RaceGameScreen.coinCount;
                RaceWorld.subState = 2;
                return;
            }
            if (RaceGameScreen.courseType == 0) {
                Controller.world.startTip(RaceWorld.storyDialogA[RaceGameScreen.selectedCharacter][9], RaceWorld.storyDialogA[RaceGameScreen.selectedCharacter][9]);
            } else {
                Controller.world.startTip(RaceWorld.storyDialogB[RaceWorld.storyDialogRow[RaceGameScreen.selectedCharacter]][2], RaceWorld.storyDialogB[RaceWorld.storyDialogRow[RaceGameScreen.selectedCharacter]][2]);
            }
            RaceWorld.subState = 3;
        }
    }
}
