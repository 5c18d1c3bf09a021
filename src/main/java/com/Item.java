/*
 * A sprite for a race item whose kind is derived from its sprite id. Some kinds also get up to
 * three phase sprites and a countdown icon. Public fields hold its timing, its flags and the
 * racers that own it and that it targets.
 */
package com;

import unnamed.GameContext;
import unnamed.Sprite;

public class Item extends Sprite {
    public byte kind = 0;
    public int range = 0;
    public int age = 0;
    public int phase = 0;
    public boolean bonus = false;
    public boolean phase1 = false;
    public boolean phase2 = false;
    public boolean phase3 = false;
    public Sprite phase1Sprite = null;
    public Sprite phase2Sprite = null;
    public Sprite phase3Sprite = null;
    public Sprite icon = null;
    public int countdown = 3;
    public RoadRacer owner = null;
    public RoadRacer target = null;

    public Item(GameContext context, short id) {
        super(context, id);
        // Ids 35 to 42 map to kinds 6 to 13, so id 37 gives kind 8. Ids 22 and 19 give 14 and 15,
        // and any other id leaves kind 0.
        if (id >= 35 && id <= 42) {
            this.kind = (byte) (id - 29);
        } else if (id == 22) {
            this.kind = 14;
        } else if (id == 19) {
            this.kind = 15;
        }
        switch (this.kind) {
            case 7:
            case 8:
                this.phase1Sprite = new Sprite(RaceWorld.context, (short) 24);
                this.phase2Sprite = new Sprite(RaceWorld.context, (short) 25);
                this.phase3Sprite = new Sprite(RaceWorld.context, (short) 26);
                break;
            case 12:
                this.phase1Sprite = new Sprite(RaceWorld.context, (short) 27);
                break;
            case 15:
                this.phase3Sprite = new Sprite(RaceWorld.context, (short) 13);
                break;
            default:
                break;
        }
        if (this.kind == 8 || this.kind == 11) {
            this.icon = new Sprite(context, (short) 76);
            // The icon frame is countdown minus one, so the starting countdown of 3 shows frame 2.
            this.icon.setSequence(this.countdown - 1);
        }
    }

    /**
     * Uses the Sprite index constructor, so kind stays 0 and no phase sprites or icon are made.
     */
    public Item(GameContext context, int idMapIndex) {
        super(context, idMapIndex);
    }
}
