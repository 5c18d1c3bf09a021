/*
 * Loads a set of animated actors from binary resources and draws or measures one frame of a
 * sprite. The constructor reads the header file: image entries, optional name strings, a table of
 * clips (five shorts each), the actor count, per-actor byte counts and id mappers. loadAds then
 * reads each requested actor's part, sequence and frame arrays into an ActorData, either from one
 * shared file or from one file per actor. drawKeyFrame and computeKeyFrameBounds walk the parts of
 * a frame, look each clip up in clipData and apply the frame's mirror and swap flags to the part
 * offset. They then either blit an image region, fill or outline a rectangle, draw text, or grow
 * the sprite's bounding box.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ActorSet {
    /**
     * Supplies baseName, used in every resource path, and texts, used for text clips.
     */
    private GameContext owner;
    private short clipCount = 0;
    /**
     * Five shorts per clip: type-coded sprite id, x, y, w, h; clip n starts at n * 5.
     */
    private short[] clipData = null;
    /**
     * One slot per actor index, filled by loadAds; a slot stays null until its record is read and
     * has both clip and atlas data.
     */
    public ActorData[] actors = null;
    /**
     * Byte counts that loadAds skips in the shared ads stream for each actor that is not
     * requested; filled only in shared-file mode.
     */
    private int[] actorOffsets = null;
    public String[] names = null;
    /**
     * Indexed by mapped image id; entries are loaded and acquired by prepareImages and released by
     * releaseImages.
     */
    private CachedImage[] images = null;
    public ShortMapper[] idMaps = null;
    /**
     * Gates the names block in the header and the four-short-per-entry block in each actor record.
     */
    public boolean hasSoundLinks = false;
    private boolean hasCustomFlag = false;
    /**
     * When set, each actor's record is read from its own file and actorOffsets is never read.
     */
    private boolean separateAdFiles = false;

    /**
     * Reads the header at once; the result of loadHeader is not checked, so a failed read leaves
     * whatever fields were set before the error.
     */
    ActorSet(GameContext owner) {
        this.owner = owner;
        loadHeader();
    }

    /**
     * The reads below follow the file layout in order, so a change to one step shifts every later
     * field; returns false if any read throws.
     */
    private boolean loadHeader() {
        boolean ok = true;
        // For example, a baseName of "hero" gives "/res/kshero.bin".
        String path = "/res/ks" + owner.baseName + ".bin";
        DataInputStream stream = null;

        try {
            stream = GameUtil.openStream(path);
            hasSoundLinks = GameUtil.readBoolean(stream);
            hasCustomFlag = GameUtil.readBoolean(stream);
            separateAdFiles = GameUtil.readBoolean(stream);
            short imageCount;
            // A count of zero or less leaves images as it was, null on a fresh set.
            if ((imageCount = GameUtil.readShort(stream)) > 0) {
                // An array that already exists is kept and its entries are overwritten.
                if (images == null) {
                    images = new CachedImage[imageCount];
                }

                for (short i = 0; i < imageCount; i++) {
                    images[i] = new CachedImage(null);
                    images[i].read(stream);
                }
            }

            short nameCount;
            // The names block exists only when hasSoundLinks is set; otherwise nothing is read
            // here and names stays null.
            if (hasSoundLinks && (nameCount = GameUtil.readShort(stream)) > 0) {
                names = new String[nameCount];
                for (short i = 0; i < nameCount; i++) {
                    names[i] = GameUtil.readString(stream);
                }
            }

            // Cleared first so that a zero clip count leaves no table from an earlier load.
            clipData = null;
            clipCount = GameUtil.readShort(stream);
            if (clipCount > 0) {
                // For example, clip 3 occupies indices 15 to 19.
                clipData = new short[clipCount * 5];

                int i = 0;
                for (short idx = 0; idx < clipCount; idx++) {
                    clipData[i++] = GameUtil.readShort(stream);
                    clipData[i++] = GameUtil.readShort(stream);
                    clipData[i++] = GameUtil.readShort(stream);
                    clipData[i++] = GameUtil.readShort(stream);
                    clipData[i++] = GameUtil.readShort(stream);
                }
            }

            short actorCount = GameUtil.readShort(stream);
            System.out.println("nbActors:" + actorCount);
            // A zero count leaves actors null, which makes loadAds return at once; an existing
            // array is never replaced.
            if (actorCount > 0 && actors == null) {
                actors = new ActorData[actorCount];
            }

            // The per-actor byte counts appear in the header only in shared-file mode.
            if (!separateAdFiles) {
                actorOffsets = new int[actorCount];

                for (short idx = 0; idx < actorCount; idx++) {
                    actorOffsets[idx] = GameUtil.readInt(stream);
                }
            }

            // Id mappers come last; each ShortMapper reads its own entries from the stream.
            short idMapCount = GameUtil.readShort(stream);
            idMaps = new ShortMapper[idMapCount];
            for (int i = 0; i < idMapCount; i++) {
                idMaps[i] = new ShortMapper(stream);
            }
        } catch (Exception ex) {
            ok = false;
            System.out.println("[loadAnimation: " + path + " error " + ex + "]");
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
        }

        return ok;
    }

    /**
     * Reads animation records for the actors whose indices are in ids, or for all actors when ids
     * is null. Actors that already have an ActorData are read past but not rebuilt.
     */
    public final void loadAds(int[] ids) {
        if (actors == null) {
            return;
        }
        DataInputStream stream = null;
        try {

            // In shared mode one stream is opened before the loop and walked in actor order, so
            // records must be consumed or skipped strictly in sequence.
            if (!separateAdFiles) {
                stream = GameUtil.openStream("/res/ks" + owner.baseName + "_ads.bin");
            }
            for (int i = 0; i < actors.length; i++) {

                boolean include = true;

                // Linear search of ids for the actor index; duplicates in ids have no extra
                // effect.
                if (ids != null) {
                    boolean found = false;
                    for (int j = 0; j < ids.length; j++) {
                        if (ids[j] == i) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        include = false;
                    }

                }

                // In shared mode an included actor is read from the current stream position, and
                // an excluded one is passed over by its stored byte count.
                if (!separateAdFiles) {
                    if (include) {
                    } else {
                        stream.skip(actorOffsets[i]);
                        continue;
                    }
                } else if (include) {
                    if (stream != null) {
                        stream.close();
                    }
                    // For example, actor 2 is read from "/res/ks" + baseName + "_ad_2.bin"; the
                    // previous actor's file is closed first.
                    stream = GameUtil.openStream("/res/ks" + owner.baseName + "_ad_" + i + ".bin");
                } else {
                    continue;
                }
                if (stream == null) {
                    System.out.println("error dataIn is null");
                }

                short nbBones;
                short nbSprites;
                short nbRanges = 0;
                short[] clips = null;
                short[] ranges = null;
                short[] atlases = null;
                short[] atlasRanges = null;
                short[] extFrameClips = null;

                // Record layout: part counts per frame, a coordinate mode byte, then four values
                // per part, then the sequence block, the optional linked block and the frame list.
                short nbClips = GameUtil.readShort(stream);
                byte coordMode = GameUtil.readByte(stream);
                if (nbClips > 0) {
                    // Two shorts per frame: the start index into clips and the part count.
                    ranges = new short[nbClips << 1];

                    int k = 0, range = 0;
                    for (int j = 0; j < nbClips; j++) {
                        int num = GameUtil.readShort(stream);
                        // The start is the running part total times four, because each part takes
                        // four shorts; counts 2 and 3 give ranges {0, 2, 8, 3} and a clips array
                        // of 20.
                        ranges[k++] = (short) (range << 2);
                        ranges[k++] = (short) num;
                        range += num;
                    }
                    clips = new short[range << 2];
                    k = 0;
                    for (int j = 0; j < range; j++) {
                        clips[k++] = GameUtil.readShort(stream);

                        // Mode 0 stores the part offsets as 16-bit values, any other mode as
                        // signed bytes widened to short.
                        if (coordMode == 0) {
                            clips[k++] = GameUtil.readShort(stream);
                            clips[k++] = GameUtil.readShort(stream);
                        } else {
                            clips[k++] = GameUtil.readByte(stream);
                            clips[k++] = GameUtil.readByte(stream);
                        }
                        // The part's transform byte is masked to keep it in 0 to 255.
                        clips[k++] = (short) (GameUtil.readByte(stream) & 0xFF);
                    }
                }

                // Sequence block: a count per sequence, then two shorts per entry, laid out the
                // same way as ranges but with a stride of two.
                nbSprites = GameUtil.readShort(stream);
                short[] frames;

                if (nbSprites > 0) {

                    int k = 0, range = 0;
                    atlasRanges = new short[nbSprites << 1];

                    for (int j = 0; j < nbSprites; j++) {
                        int num = GameUtil.readShort(stream);
                        // For example, counts 3 and 1 give atlasRanges {0, 3, 6, 1} and an atlases
                        // array of 8.
                        atlasRanges[k++] = (short) (range << 1);
                        atlasRanges[k++] = (short) num;
                        range += num;
                    }

                    atlases = new short[range << 1];
                    k = 0;
                    for (int j = 0; j < range; j++) {
                        atlases[k++] = GameUtil.readShort(stream);
                        atlases[k++] = GameUtil.readShort(stream);
                    }

                    // This block is read only when the sequence count is positive and
                    // hasSoundLinks is set; otherwise extFrameClips stays null.
                    if (hasSoundLinks) {

                        extFrameClips = new short[(nbBones = GameUtil.readShort(stream)) << 2];
                        int extIndex = 0;
                        for (int jj = 0; jj < nbBones; jj++) {

                            extFrameClips[extIndex++] = GameUtil.readShort(stream);
                            extFrameClips[extIndex++] = GameUtil.readShort(stream);
                            extFrameClips[extIndex++] = GameUtil.readShort(stream);
                            extFrameClips[extIndex++] = GameUtil.readShort(stream);

                        }
                    }

                }

                // The frame list is always read, even for an actor whose clip or sequence block
                // was empty.
                nbRanges = GameUtil.readShort(stream);

                frames = new short[nbRanges];
                for (short r = 0; r < nbRanges; r++) {
                    frames[r] = GameUtil.readShort(stream);
                }

                // Actors with no parts or no sequence entries are left null.
                if (clips != null && atlases != null && this.actors[i] == null) {
                    this.actors[i] = ActorData.create(clips, ranges, atlases, atlasRanges, frames, extFrameClips);
                }

            }
            // Closes the last per-actor file here; finally closes any stream still open after an
            // error.
            if (separateAdFiles) {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Loads every image a sprite uses, mapping each id through the sprite's idMap first; when
     * heavy is set each loaded image is also acquired, which releaseImages undoes.
     */
    public final void prepareImages(Sprite sprite, boolean heavy) {
        if (sprite == null) {
            return;
        }

        short[] imageIds;

        if ((imageIds = sprite.getImageIds()) == null) {
            return;
        }
        ShortMapper map = sprite.idMap;
        for (int i = 0; i < imageIds.length; i++) {
            short imageID = imageIds[i];
            if (map != null) {
                imageID = map.map(imageID);
            }

            // Ids outside the images array, or any id when no images were read, are skipped
            // silently.
            if (images == null || imageID < 0 || imageID >= images.length) {
                continue;
            }
            if (images[imageID] != null) {
                if (images[imageID].getImage() == null) {
                    images[imageID].ensureLoaded();
                }
            }

            // Acquisition happens only once the image has actually loaded, so a failed load is
            // never counted.
            if (images[imageID] != null && images[imageID].getImage() != null && heavy) {
                images[imageID].acquire();
            }
        }
    }

    /**
     * Releases the same mapped image ids that prepareImages acquired for this sprite.
     */
    public final void releaseImages(Sprite sprite) {
        if (sprite == null) {
            return;
        }

        short[] imageIds = sprite.getImageIds();
        ShortMapper map = sprite.idMap;
        if (images == null || imageIds == null) {
            return;
        }
        for (int i = 0; i < imageIds.length; i++) {
            short imageId = imageIds[i];
            if (map != null) {
                imageId = map.map(imageId);

            }
            if (imageId >= 0 && imageId < images.length) {
                images[imageId].release();
            }
        }
    }

    /**
     * Drops clip data, names, actors, id maps and image entries; the images array itself stays
     * allocated but holds only nulls, so a later draw finds no image.
     */
    public final void release() {

        clipData = null;
        int i;
        if (names != null) {
            for (i = 0; i < names.length; i++) {
                names[i] = null;

            }
            names = null;

        }

        ActorData actor = null;
        if (actors != null) {
            for (i = 0; i < actors.length; i++) {
                actor = actors[i];
                if (actors != null && actors[i] != null) {
                    if (i < 0 || i >= actors.length) {
                        continue;
                    }
                    actor.release();
                    actors[i] = null;
                }

            }
        }

        actor = null;

        // Each mapper is cleared before its slot is nulled.
        if (idMaps != null) {
            for (i = 0; i < idMaps.length; i++) {
                idMaps[i].clear();
                idMaps[i] = null;
            }
            idMaps = null;
        }

        if (images != null) {
            for (i = 0; i < images.length; i++) {

                if (images[i] != null) {
                    images[i].clear();
                    images[i] = null;
                }
            }
        }

    }

    /**
     * Draws every part of the sprite's current frame; an end of 0x7fffffff is clamped to the last
     * part inside drawKeyFrame.
     */
    public final void draw(Graphics g, Sprite sprite, int absX, int absY, boolean flip) {
        if (sprite == null) {
            return;
        }
        drawKeyFrame(g, sprite, sprite.sequenceIndex, sprite.frameIndex, absX, absY, flip, 0, 0x7fffffff, null);
    }

    /**
     * Same as draw, but clip replaces the shared clip rectangle for every part.
     */
    public final void drawWithClips(Graphics g, Sprite sprite, int absX, int absY, boolean flip, short[] clip) {
        if (sprite == null) {
            return;
        }
        drawKeyFrame(g, sprite, sprite.sequenceIndex, sprite.frameIndex, absX, absY, flip, 0, 0x7fffffff, clip);
    }

    /**
     * Draws parts start to end of frame fi in sequence seq with the sprite's top-left-free origin
     * at absX, absY; each part's offset gives the centre of its clip.
     */
    private void drawKeyFrame(Graphics g, Sprite sprite, int seq, int fi, int absX, int absY, boolean flip, int start,
            int end, short[] customClip) {
        if (sprite == null) {
            return;
        }
        ActorData anim = sprite.animation;

        ShortMapper map = sprite.idMap;
        if (anim == null || anim.clips == null || anim.ranges == null) {
            System.out.println("==[actorData is null in drawKeyFrame]==");
            return;
        }
        // An out-of-range sequence or frame index draws nothing.
        if (seq < 0 || seq >= anim.getSequenceCount() || fi < 0 || fi >= anim.getFrameCount(seq)) {
            System.out.println("==[actionId or frameId - Array index out of bounds]==");
            return;
        }
        // The frame's index into ranges and its transform flags both come from the ActorData.
        int frame = anim.frameIndex(seq, fi);
        byte trans = anim.frameFlags(seq, fi);
        // Flipping combines the frame flags with flag 2, the bit that mirrors offsets horizontally
        // below.
        if (flip) {
            trans = GameUtil.getTransFlag(trans, (byte) 2);
        }
        // off is the start index of this frame's parts in clips and cnt is their count.
        short off = anim.ranges[frame << 1];
        short cnt = anim.ranges[(frame << 1) + 1];
        CachedImage image = null;
        // For example, cnt 4 with end 0x7fffffff draws parts 0 to 3.
        if (end >= cnt) {
            end = cnt - 1;
        }
        for (int part = start; part <= end; part++) {
            // Each part is four shorts: clip id, dx, dy and transform.
            short clipId = anim.clips[off + (part << 2)];
            int dx = anim.clips[off + (part << 2) + 1];
            int dy = anim.clips[off + (part << 2) + 2];
            byte clipTrans = (byte) anim.clips[off + (part << 2) + 3];
            // A clip id past the table is reported and only that part is skipped.
            if (clipId >= clipCount) {
                System.out.println("clipID - Array index out of bounds");
            } else {
                int base = clipId * 5;
                short spriteID = clipData[base];
                short x = clipData[base + 1];
                short y = clipData[base + 2];
                short w = clipData[base + 3];
                short h = clipData[base + 4];
                int color = 0;
                short typeVal;
                // type 4 clips are not drawn
                if ((typeVal = GameUtil.typeCode(spriteID)) != 4) {
                    // Types 1, 2 and 3 draw no image, so the id lookup applies only to image
                    // clips.
                    if (typeVal != 1 && typeVal != 2 && typeVal != 3) {
                        if (map != null) {
                            spriteID = map.map(spriteID);
                        }
                        if (spriteID >= 0 && spriteID < images.length) {
                            image = images[spriteID];
                        }
                        // A missing image stops the whole frame, so later parts are not drawn.
                        if (image == null) {
                            System.out.println("kImg is null in drawKeyFrame");
                            return;
                        }
                    } else {
                        // Colour clips keep the colour in x (high half) and y (low half); x 0x00FF
                        // and y 0x8000 give 0x00FF8000, and masking y keeps its sign bit out of
                        // the high half.
                        color = ((x << 16) & 0xFFFF0000) + (y & 0xFFFF);
                        if (typeVal == 2) {
                            clipTrans = 0;

                            // Text clips take their text id from the sprite id minus 1001 and
                            // 5666, and their size from the font, with no per-part transform.
                            String text = owner.texts.getText(spriteID - 1001 - 5666, true);
                            w = (short) GameUtil.font.stringWidth(text);
                            h = (short) GameUtil.fontHeight;
                        }
                    }
                    // Frame flag 2 mirrors the offset in x, flag 1 in y, and flag 4 swaps the
                    // axes, in that order.
                    if ((trans & 2) != 0) {
                        dx = -dx;
                    }
                    if ((trans & 1) != 0) {
                        dy = -dy;
                    }
                    if ((trans & 4) != 0) {
                        int temp = dx;
                        dx = dy;
                        dy = temp;
                    }
                    // The part's own transform is combined with the frame's to get the final
                    // drawing transform.
                    byte drawTrans = GameUtil.getTransFlag(clipTrans, trans);
                    short mW = w;
                    short mH = h;
                    // A combined transform with bit 4 swaps axes, so rectangles use swapped width
                    // and height.
                    if ((drawTrans & 4) != 0) {
                        mW = h;
                        mH = w;
                    }
                    // The centre offset from originOffsetX and originOffsetY turns the part's
                    // centre position into a top-left corner.
                    int atX = absX + (dx - originOffsetX(clipTrans, trans, w, h));
                    int atY = absY + (dy - originOffsetY(clipTrans, trans, w, h));

                    // With no custom clip the shared clip rectangle in GameUtil is used.
                    short[] clip = customClip == null ? GameUtil.clipRect : customClip;

                    if (typeVal == 0) {
                        GameUtil.drawImage(g, image.getImage(), atX, atY, x, y, w, h, drawTrans, clip);
                    } else if (typeVal == 1) {
                        GameUtil.fillRect(g, atX, atY, mW, mH, color, clip);
                    } else if (typeVal == 3) {
                        GameUtil.drawRectOutline(g, atX, atY, mW, mH, color, clip);
                    } else if (typeVal == 2) {
                        GameUtil.drawTextClipped(g, owner.texts.getText(spriteID - 1001 - 5666, true), atX, atY,
                                color, 0, clip);
                    }
                }
            }
        }

    }

    /**
     * Computes the frame's bounding box relative to the sprite origin, using the same part
     * placement as drawKeyFrame without flipping. The result goes into sprite.left, top, right and
     * bottom. The base argument is not read.
     */
    public final void computeKeyFrameBounds(Sprite sprite, boolean base) {
        ActorData anim = sprite.animation;
        short seq = sprite.sequenceIndex;
        short fi = sprite.frameIndex;
        if (anim == null || clipData == null || anim.clips == null) {
            System.out.println("null pointer in getKeyFrameBounds");
            return;
        }
        if (seq < 0 || seq >= anim.getSequenceCount() || fi < 0 || fi >= anim.getFrameCount(seq)) {
            System.out.println("actionId or frameId - Array index out of bounds");
            return;
        }
        boolean first = true;
        // All four bounds start at -32768, which is what a frame with no measurable parts leaves
        // behind.
        sprite.left = -32768;
        sprite.top = -32768;
        sprite.right = -32768;
        sprite.bottom = -32768;

        int frame = anim.frameIndex(seq, fi);
        byte trans = anim.frameFlags(seq, fi);

        short off = anim.ranges[frame << 1];
        short cnt = anim.ranges[(frame << 1) + 1];
        // Unlike drawing, a bad clip id here skips just that part and the loop goes on to the
        // next.
        for (int part = 0; part < cnt; part++) {
            short clipId = anim.clips[off + (part << 2)];
            int dx = anim.clips[off + (part << 2) + 1];
            int dy = anim.clips[off + (part << 2) + 2];
            byte clipTrans = (byte) anim.clips[off + (part << 2) + 3];
            if (clipId >= clipCount) {
                System.out.println("clipID - Array index out of bounds");
                continue;
            }
            int clipBase = clipId * 5;
            short spriteId = clipData[clipBase];
            short w = clipData[clipBase + 3];
            short h = clipData[clipBase + 4];
            short typeVal;
            switch (typeVal = GameUtil.typeCode(spriteId)) {
                case 4:
                    continue;
                case 2: {
                    clipTrans = 0;

                    String text = owner.texts.getText(spriteId - 1001 - 5666, true);
                    // If the text is missing, the stored clip size is kept.
                    if (text != null) {
                        w = (short) GameUtil.font.stringWidth(text);
                        h = (short) GameUtil.fontHeight;
                    }
                    break;
                }
                default:
                    break;
            }
            if ((trans & 2) != 0) {
                dx = -dx;
            }
            if ((trans & 1) != 0) {
                dy = -dy;
            }
            if ((trans & 4) != 0) {
                int t = dx;
                dx = dy;
                dy = t;
            }
            byte drawTrans = GameUtil.getTransFlag(clipTrans, trans);
            int mW = w;
            int mH = h;
            if ((drawTrans & 4) != 0) {
                mW = h;
                mH = w;
            }

            // Positions are taken from origin 0, 0, so the box is relative to the sprite's own
            // position.
            int atX = 0;
            int atY = 0;
            atX += dx - originOffsetX(clipTrans, trans, w, h);
            atY += dy - originOffsetY(clipTrans, trans, w, h);
            int right = atX + mW;
            int bottom = atY + mH;
            // The first measured part sets the box and each later part only widens it; values are
            // stored as shorts.
            if (first) {
                first = false;
                sprite.left = (short) atX;
                sprite.top = (short) atY;
                sprite.right = (short) right;
                sprite.bottom = (short) bottom;
            } else {
                if (atX < sprite.left) {
                    sprite.left = (short) atX;
                }
                if (atY < sprite.top) {
                    sprite.top = (short) atY;
                }
                if (right > sprite.right) {
                    sprite.right = (short) right;
                }
                if (bottom > sprite.bottom) {
                    sprite.bottom = (short) bottom;
                }
            }

        }

    }

    /**
     * Returns half the clip width, or half the height when the combined transform swaps axes. It
     * rounds up for frame flags 2, 3, 5 and 7, so a width of 5 gives 3 there and 2 otherwise.
     */
    private static int originOffsetX(byte clipMirror, byte transFlag, int clipWidth, int clipHeight) {
        byte mirror = GameUtil.getTransFlag(clipMirror, transFlag);

        if ((mirror & 4) != 0) {
            clipWidth = clipHeight;
        }

        return (transFlag == 2 || transFlag == 5 || transFlag == 3 || transFlag == 7) ? (clipWidth + 1) / 2
                : clipWidth / 2;
    }

    /**
     * Vertical counterpart of originOffsetX: half the height, or half the width when axes swap. It
     * rounds up for frame flags 1, 3, 6 and 7.
     */
    private static int originOffsetY(byte clipMirror, byte transFlag, int clipWidth, int clipHeight) {
        byte mirror = GameUtil.getTransFlag(clipMirror, transFlag);

        if ((mirror & 4) != 0) {
            clipHeight = clipWidth;
        }

        return (transFlag == 1 || transFlag == 6 || transFlag == 3 || transFlag == 7) ? (clipHeight + 1) / 2
                : clipHeight / 2;
    }
}
