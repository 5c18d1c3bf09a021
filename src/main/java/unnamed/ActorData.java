/*
 * Holds an actor's animation tables with a reference count. atlasRanges stores a {start, count}
 * pair for each sequence, and these pairs index the frame pairs in atlases.
 */
package unnamed;

public final class ActorData {
    short[] clips;
    short[] ranges;
    private short[] atlases;
    private short[] atlasRanges;
    private short[] frames;
    private short[] extFrameClips;
    private int refCount = 0;

    static ActorData create(short[] clips, short[] ranges, short[] atlases, short[] atlasRanges, short[] frames,
            short[] extFrameClips) {
        ActorData data = new ActorData();
        data.clips = clips;
        data.ranges = ranges;
        data.atlases = atlases;
        data.atlasRanges = atlasRanges;
        data.frames = frames;
        data.extFrameClips = extFrameClips;
        return data;
    }

    final void acquire() {
        refCount++;
    }

    /**
     * Decrements without going below zero and returns true once no references remain: two acquires
     * then two releases return false, then true.
     */
    final boolean release() {
        if (refCount > 0) {
            refCount--;
        }
        return refCount <= 0;
    }

    final short[] getImageIds() {
        return frames;
    }

    final short[] getSoundLinks() {
        return extFrameClips;
    }

    final int getSequenceCount() {
        return atlasRanges.length >> 1;
    }

    final int getFrameCount(int seq) {
        return atlasRanges[(seq << 1) + 1];
    }

    // each frame is two shorts in atlases: {keyframe index, (flags << 8) | ticks}
    final int frameIndex(int seq, int fi) {
        return atlases[atlasRanges[seq << 1] + (fi << 1)];
    }

    final byte frameFlags(int seq, int fi) {
        // The three flag bits, bits 8 to 10 of the frame's second short.
        return (byte) ((atlases[atlasRanges[seq << 1] + (fi << 1) + 1] >> 8) & 7);
    }

    /**
     * Keeps only the low byte, cast to byte, so a tick count above 127 comes back negative.
     */
    final byte getFrameTicks(int seq, int fi) {
        return (byte) atlases[atlasRanges[seq << 1] + (fi << 1) + 1];
    }
}
