/*
 * Collects the static helpers of a MIDP game: screen setup, resource and binary stream reading,
 * image loading with palette patching and alpha masks, queued background sound, text wrapping and
 * outlined text, clipped drawing of images and bitmap digits, small random and ranking helpers,
 * and single-record persistence. init must run first, because it records the MIDlet and screen
 * size, builds the default clip rectangle and opens the image pack that loadImage and loadPmtImage
 * read from. Sound works in two phases: setSound only queues a file name, and updateSound later
 * starts it through startSound, which reads the file into memory and hands it to an MMAPI Player.
 * Each binary writer pairs with a reader of the same layout, and both rethrow I/O failures
 * unchecked through sneakyThrow. Scratch buffers for text, digits and sort indices are static and
 * reused between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is held in static fields; the one instance, made by init, exists as the object
 * implementing PlayerListener, and no instance fields are used.
 */
public final class GameUtil implements Loadable, PlayerListener {
    /**
     * One small plain system font, shared by every text helper here for both measuring and
     * drawing, so wrapText widths match what drawText paints.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        // Measures two sample characters once at class load; the results are discarded and no
        // field changes.
        font.stringWidth("\u6d4b");
        font.stringWidth("9");
    }

    /**
     * Line height of the shared font, read once when the class loads.
     */
    public static final int fontHeight = font.getHeight();
    static MIDlet midlet = null;
    /**
     * Placeholder size until init reads the real canvas size after switching to full screen.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Visible play area; init shrinks it to the screen when the screen is smaller and never
     * enlarges it.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Default clip as {x, y, width, height}, the layout every clip parameter in this file expects;
     * init creates it from the view size.
     */
    public static short[] clipRect = null;
    /**
     * When true, updateSound also restarts the current sound if its player exists but is not in
     * the STARTED state.
     */
    public static boolean soundActive = false;
    private static GameCanvas packReader = null;
    private static GameUtil instance = null;
    /**
     * Name the current player was made for, relative to /res/sounds/; null before any start and
     * after stopSound.
     */
    public static String playingSound = null;
    /**
     * Name queued by setSound and promoted to playingSound by startSound.
     */
    private static String pendingSound = null;
    /**
     * Remaining plays: negative loops forever, zero means nothing plays, and a positive value
     * counts down in startSound and playerUpdate.
     */
    private static int loopCount = 0;
    /**
     * Playback volume on the 0 to 100 scale of VolumeControl, default 60; zero stops updateSound
     * and startSound from playing anything.
     */
    public static int volume = 0x3C;
    /**
     * Set by init; false turns updateSound and startSound into no-ops.
     */
    private static boolean soundEnabled = true;
    private static boolean soundMuted = false;
    private static Player player = null;
    private static boolean playerReady = false;
    /**
     * Holds the in-memory stream handed to the current player.
     */
    private static InputStream soundStream = null;
    public static boolean debugEnabled = false;
    /**
     * Scratch list shared by wrapText and splitText; each call empties it, and the results are
     * copied into a new array before returning.
     */
    private static Vector textBuffer = null;

    private static final Random random = new Random();
    /**
     * Scratch digit array for drawDigits, created with 256 entries on first use.
     */
    private static byte[] digitBuffer = null;
    /**
     * Original positions carried through the two ranking sorts; reallocated whenever the input
     * array length differs.
     */
    private static int[] sortIndex = null;

    private GameUtil() {
    }

    /**
     * A null MIDlet returns at once, leaving every default in place and no image pack, so image
     * loading needs a later successful call. Full-screen mode is set before the canvas size is
     * read, so the width and height include the area that title and soft-key bars would otherwise
     * take.
     */
    public static final void init(MIDlet app, Canvas canvas, boolean sounds) {
        if (app == null)
            return;

        instance = new GameUtil();
        midlet = app;
        soundEnabled = sounds;
        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        if (viewWidth > screenWidth)
            viewWidth = screenWidth;
        if (viewHeight > screenHeight)
            viewHeight = screenHeight;
        // Only the first successful init builds the clip; later calls keep the earlier rectangle
        // even if the view has changed.
        if (clipRect == null) {
            clipRect = new short[] { 0, 0, (short) viewWidth,
                    (short) viewHeight };
        }
        // The pack reader must exist before loadImage or loadPmtImage runs, since both fetch PNG
        // bytes from it by path.
        packReader = new GameCanvas("imgs", true);
        packReader.loadIndex("/res/imgs/filePacks.bin");

    }

    /**
     * Buckets a code by fixed thresholds: below 0x1909 gives 0, exactly 0x1909 gives 3, 0x190A
     * through 0x1A09 gives 4, 0x1A0A gives 1, and anything from 0x1A0B up gives 2. For example,
     * 0x1A00 falls in the third band and returns 4.
     */
    public static final short typeCode(int code) {
        if (code < 0x1909)
            return 0;
        if (code < 0x190A)
            return 3;
        if (code <= 0x1A09)
            return 4;
        if (code == 0x1A0A)
            return 1;
        if (code >= 0x1A0B)
            return 2;
        System.out.println("[ERROE: data type error!]");
        return -1;
    }

    /**
     * Maps a key code to a small action index, or -1 for unknown keys. The negative device codes
     * and the digit keys share indices: -1 and KEY_NUM2 both give 0, -2 and KEY_NUM8 give 2, -3
     * and KEY_NUM4 give 3, -4 and KEY_NUM6 give 1, and -5 and KEY_NUM5 give 4.
     */
    public static final int keyToIndex(int keyCode) {
        switch (keyCode) {
        case -22:
            return 6;
        case -21:
            return 5;
        case -5:
            return 4;
        case -4:
            return 1;
        case -3:
            return 3;
        case -2:
            return 2;
        case -1:
            return 0;
        case Canvas.KEY_POUND:
            return 7;
        case Canvas.KEY_STAR:
            return 8;
        case Canvas.KEY_NUM2:
            return 0;
        case Canvas.KEY_NUM4:
            return 3;
        case Canvas.KEY_NUM3:
            return 12;
        case Canvas.KEY_NUM6:
            return 1;
        case Canvas.KEY_NUM5:
            return 4;
        case Canvas.KEY_NUM8:
            return 2;
        case Canvas.KEY_NUM7:
            return 16;
        case Canvas.KEY_NUM9:
            return 18;
        case Canvas.KEY_NUM0:
            return 9;
        case Canvas.KEY_NUM1:
            return 10;
        default:
            return -1;
        }
    }

    /**
     * Resolves the path through the class of the runtime object, so it is looked up from the root
     * of the application's resources. A missing resource or any exception yields null instead of
     * throwing, and the caller must close the returned stream.
     */
    public static final DataInputStream openStream(String path) {
        try {
            InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
            if (in == null)
                return null;
            DataInputStream dis = new DataInputStream(in);
            System.out.println(new StringBuffer().append("open stream:")
                    .append(path).toString());
            return dis;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the whole resource as a byte array, or null if it is missing or a read fails. The
     * size comes from available(), and defaultSize is used only if that call throws. When the size
     * is zero or negative, the data is copied in 1024-byte chunks until read returns no more, so
     * startSound's -1 default still reads the whole file.
     */
    public static final byte[] readResource(String path, int buffSize,int defaultSize) {
        byte[] value = null;
        DataInputStream dis = null;
        try{
            dis=openStream(path);
            if(dis==null){
                return null;
            }
            int fileSize=defaultSize;
            try{
                fileSize=dis.available();
            }catch(Exception e){
            
            }
            if(fileSize<=0){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try{
                    byte[] bytes = new byte[1024];
                    int count=0;
                    while(  (count=dis.read(bytes))>0  ){
                        dos.write(bytes, 0, count);
                    }
                }catch(Exception e){
                    // Returning here still runs the outer finally, which closes the input stream.
                    return null;
                }
                value = baos.toByteArray();
                try{
                    dos.close();
                    dos=null;
                }catch(Exception e){
                
                }
                try{
                    if(dos!=null){
                        baos.close();
                    }
                }catch(Exception e){
                
                }
                return value;
            }
            // With a known size, one array of exactly that length is filled by readFully, which
            // throws on a short stream, and that exception becomes a null result.
            value=new byte[fileSize];
            dis.readFully(value,0,value.length);
        }catch(Exception e){
            value=null;
        }finally{
            try{
                if(dis!=null){
                    dis.close();
                }
            }catch(Exception e){
            
            }
        }
        return value;
    }

    /**
     * Each primitive reader rethrows I/O errors such as end of stream unchecked through
     * sneakyThrow, so callers need no throws clause but still see the failure.
     */
    public static final byte readByte(DataInputStream dis) {
        try {
            byte value = dis.readByte();
            return value;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static final short readShort(DataInputStream dis) {
        try {
            short value = dis.readShort();
            return value;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static final int readInt(DataInputStream dis) {
        try {
            int value = dis.readInt();
            return value;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads an int count followed by that many ints, the layout writeIntArray produces. If the
     * caller passes an array, its own length decides how many ints are read and the stored count
     * is consumed unused, so the array must match the stored length to keep the stream aligned.
     */
    public static final int[] readIntArray(int[] value, DataInputStream dis) {
        try {
            int len = dis.readInt();
            if (value == null)
                value = new int[len];
            for (int i = 0; i < value.length; i++)
                value[i] = dis.readInt();
            return value;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a count and then one length-prefixed int array per row, mirroring writeIntArray2; rows
     * passed in are refilled in place.
     */
    public static final int[][] readIntArray2(int[][] value, DataInputStream dis) {
        try {
            int len = dis.readInt();
            if (value == null)
                value = new int[len][];
            for (int i = 0; i < value.length; i++)
                value[i] = readIntArray(value[i], dis);
            return value;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Third nesting level of the same format, matching writeIntArray3.
     */
    public static final int[][][] readIntArray3(int[][][] value,
            DataInputStream dis) {
        try {
            int len = dis.readInt();
            if (value == null)
                value = new int[len][][];
            for (int i = 0; i < value.length; i++)
                value[i] = readIntArray2(value[i], dis);
            return value;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Fills value from the resource, starting at int index startAddr. The index is shifted left by
     * two because each int is four bytes, so startAddr 10 skips 40 bytes. Errors, including a
     * missing resource, are printed and leave the rest of value as it was.
     */
    public static final void readIntsFromResource(String path, int startAddr,
            int[] value) {
        DataInputStream is = null;
        int maxAddr = value.length;
        try {
            is = openStream(path);
            is.skip(startAddr << 2);
            for (int i = 0; i < maxAddr; i++)
                value[i] = is.readInt();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(
                    "readRes_Bytes error").append(e.getMessage()).toString());
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any nonzero byte reads as true, matching writeBoolean's 1 and 0.
     */
    public static final boolean readBoolean(DataInputStream dis) {
        try {
            byte value = dis.readByte();
            if (value != 0)
                return true;
            return false;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a string in DataInputStream's modified UTF-8 format, with its two-byte length prefix.
     */
    public static final String readString(DataInputStream dis) {
        String value = null;
        try {
            value = dis.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            throw sneakyThrow(e);
        }
        return value;
    }

    /**
     * Appends .png to the path and decodes the bytes from the image pack; returns null when the
     * pack has no such entry. init must have run first.
     */
    public static final Image loadImage(String path) {
        Image loadedImage = null;
        byte[] bytes;
        if ((bytes = GameUtil.packReader.getResource(path + ".png")) != null) {
            loadedImage = Image.createImage(bytes, 0, bytes.length);
            System.out.println(new StringBuffer().append(
                    "success to creat Image ").append(path).toString());
        } else {
            System.out.println(new StringBuffer().append(
                    "[==fail to creat Image ").append(path).append("==]")
                    .toString());
        }
        return loadedImage;
    }

    // Rotates every byte right by one bit.
    public static final void rotateBytesRight(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            int last = bytes[i] & 1;
            // The sign-extending shift copies the top bit, so the else branch clears it: 0x82
            // becomes 0x41, while 0x03 becomes 0x81 because its low bit moves to the top.
            bytes[i] = (byte) (bytes[i] >> 1);
            if (last == 1)
                bytes[i] = (byte) (bytes[i] | 0x80);
            else
                bytes[i] = (byte) (bytes[i] & 0x7F);
        }
    }

    /**
     * Fetches PNG bytes from the pack and, when a palette-map name is given, passes them to
     * PaletteMap.patch with the path /res/imgs/<name>.pmt before the same array is decoded. A
     * failed patch is only logged and decoding still goes ahead; any exception, including a
     * missing entry, gives null.
     */
    private static Image loadPmtImage(String path, String pmtPath) {
        Image newImage = null;
        try {
            byte[] bytes = GameUtil.packReader.getResource(path + ".png");
            if (pmtPath != null && !pmtPath.equals("")) {
                if (PaletteMap.patch(new StringBuffer().append("/res/imgs/")
                        .append(pmtPath).append(".pmt").toString(), bytes)) {
                    System.out.println(new StringBuffer().append(
                            "success to apply pmt :").append(pmtPath)
                            .toString());
                } else {
                    System.out.println(new StringBuffer().append(
                            "==[fail to apply pmt :").append(pmtPath).append(
                            "]==").toString());
                }
            }
            newImage = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.out.println(new StringBuffer().append(
                    "[==fail to creat the Image:").append(path).append(",strPmt:").append(pmtPath).append(
                    "==]").toString());
        }
        return newImage;
    }

    /**
     * Builds an image whose alpha comes from a separate same-sized mask image and is then scaled
     * by decay out of 255. With no mask name and a decay of 255, the decoded image is returned
     * unchanged; otherwise a new RGB image with alpha is created. The alphaPath check at the top
     * only logs the name.
     */
    public static final Image loadAlphaImage(String path, String alphaPath,
            String pmtPath, short decay) {
        Image loaded = null;
        if (alphaPath != null) {
            System.out.println(new StringBuffer().append("strAlpha:").append(
                    alphaPath).toString());
        }
        if (path == null || path.equals(""))
            return null;
        if ((loaded = loadPmtImage(path, pmtPath)) == null)
            return null;
        int imgWidth = loaded.getWidth();
        int imgHeight = loaded.getHeight();
        int[] dstAlpha = null;
        int[] rgbArray = null;
        // Pixels are copied out only when a mask or a fade is needed; the reference to the decoded
        // image is dropped right after.
        if (alphaPath != null && !alphaPath.equals("") || decay != 255) {
            rgbArray = new int[imgWidth * imgHeight];
            int len = rgbArray.length;
            loaded.getRGB(rgbArray, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            loaded = null;
            if (alphaPath != null && !alphaPath.equals("")) {
                Image alphaImg = loadImage(alphaPath);
                // A mask of another size, or one that fails to load, is ignored and the original
                // alpha is kept.
                if (alphaImg != null && alphaImg.getWidth() == imgWidth
                        && alphaImg.getHeight() == imgHeight) {
                    dstAlpha = new int[imgWidth * imgHeight];
                    alphaImg.getRGB(dstAlpha, 0, imgWidth, 0, 0, imgWidth,
                            imgHeight);
                    for (int i = 0; i < len; i++) {
                        // The mask's lowest eight bits, its blue channel, become each pixel's
                        // alpha; for a gray mask that is its brightness.
                        rgbArray[i] = (rgbArray[i] & 0xFFFFFF)
                                | ((dstAlpha[i] & 0xFF) << 24);
                    }
                }
            }
            if (decay != 255) {
                for (int i = 0; i < len; i++) {
                    // Scales the existing alpha linearly: for example, alpha 200 with decay 100
                    // gives 200*100/255 = 78.
                    rgbArray[i] = (rgbArray[i] & 0xFFFFFF)
                            | (((rgbArray[i] >>> 24) * decay / 255) << 24);
                }
            }
        }
        if (rgbArray != null)
            loaded = Image.createRGBImage(rgbArray, imgWidth, imgHeight, true);
        return loaded;
    }

    /**
     * Only queues the sound, which does not play until updateSound runs. A request for the sound
     * already playing is ignored so it is not restarted, and clearing playingSound makes a new
     * request look different to updateSound. A null path is ignored.
     */
    public static final void setSound(String path, int loop) {
        if (path == null)
            return;
        if (playingSound == null || !playingSound.equals(path)) {
            playingSound = null;
            pendingSound = path;
            loopCount = loop;
        }
    }

    /**
     * Starts a sound when a new one is queued, when a sound should be playing but has no player,
     * or, with soundActive set, when its player has stopped. Nothing happens while sound is
     * disabled, the loop count is zero or the volume is zero.
     */
    public static final void updateSound() {
        if (!soundEnabled || loopCount == 0 || volume == 0) {
            return;
        } else {
            if (pendingSound != null && !pendingSound.equals(playingSound)
                    || playingSound != null
                    && (player == null || soundActive && player != null && player.getState() != Player.STARTED))
                startSound();
        }
    }

    /**
     * Promotes the queued name, closes any previous player while keeping the names, and reads the
     * whole file into memory so the player gets a ByteArrayInputStream. The MIME type is chosen by
     * extension: mid and spf play as MIDI, while wav and amr use their own types. Any other
     * extension leaves player null and nothing plays.
     */
    private static final void startSound() {
        playingSound = pendingSound;

        if (!soundEnabled || playingSound == null || loopCount == 0
                || volume == 0)
            return;
        // Releasing first leaves player null, so the later null check reflects only this attempt.
        releasePlayer(false);
        String path = "/res/sounds/" + playingSound;
        try {
            path.lastIndexOf('.');
            byte[] data = GameUtil.readResource(path, 0, -1);
            GameUtil.soundStream = new ByteArrayInputStream(data);
            String lowerCasePath = path.toLowerCase();
            if (lowerCasePath.endsWith("mid")
                    || lowerCasePath.endsWith("spf")) {
                player = Manager
                        .createPlayer(soundStream, "audio/midi");
            } else if (lowerCasePath.endsWith("wav")) {
                player = Manager.createPlayer(soundStream,
                        "audio/x-wav");
            } else if (lowerCasePath.endsWith("amr")) {
                player = Manager.createPlayer(soundStream,
                        "audio/amr");
            }

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("[load sound error:")
                    .append(path).append("]").toString());
            e.printStackTrace();
        }
        if (player == null)
            return;
        try {
            // In MMAPI, a loop count of -1 means forever and a positive count plays that many
            // times; a positive local count is reduced here by this one play.
            player.setLoopCount(loopCount);
            if (loopCount > 0)
                loopCount--;
            // 200 and 300 are Player.REALIZED and Player.PREFETCHED, so each step runs only if the
            // player has not reached it yet.
            if (player.getState() < 200)
                player.realize();
            if (player.getState() < 300)
                player.prefetch();
            // Reapplies the stored volume now that a player exists to receive it.
            setVolume(volume);
            player.start();
            System.out.println("sound started");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("sound play error:")
                    .append(e).toString());
        }
    }

    /**
     * Closes the player and clears both names, so updateSound has nothing to restart until
     * setSound is called again.
     */
    public static final void stopSound() {
        releasePlayer(true);
    }

    /**
     * With reset false, as called from startSound, the names survive so the new sound keeps its
     * identity; player always ends as null.
     */
    private static void releasePlayer(boolean reset) {
        if (reset) {
            playingSound = pendingSound = null;
        }
        if (player != null && player.getState() != Player.CLOSED)
            try {
                player.close();
                System.out.println("close sound");
            } catch (Exception e) {
                e.printStackTrace();
            }
        player = null;
    }

    /**
     * Takes the absolute value and caps it at 100, so -30 becomes 30 and 150 becomes 100, then
     * stores it even when no player exists. With a null player the control lookup throws and is
     * swallowed, so the value takes effect at the next startSound. A short control name such as
     * VolumeControl is resolved in the javax.microedition.media.control package.
     */
    public static final void setVolume(int value) {
        try {
            if (value < 0)
                value = -value;
            if (value > 100)
                value = 100;
            volume = value;
            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");

            if (vc == null)
                return;
            vc.setLevel(value);
        } catch (Exception e) {

        }
    }

    /**
     * On end of media, a positive count is reduced and the sound replays from the start while
     * plays remain, and a negative count replays forever. Started and stopped events do nothing.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("endOfMedia")) {
            try {
                if (loopCount > 0) {
                    --loopCount;
                    if (loopCount > 0) {
                        GameUtil.player.setMediaTime(0L);
                        player.start();
                    }
                } else {
                    if (loopCount < 0) {
                        player.setMediaTime(0L);
                        player.start();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event.equals("started")) {
            ;
        } else if (event.equals("stopped")) {
            ;
        }
    }

    /**
     * Splits text at every sep character, and also wherever the running width in the shared font
     * would exceed width. The character that overflows starts the next line: with width 20 and
     * characters 6 pixels wide, abcd wraps as abc and d. Consecutive or trailing separators
     * produce empty lines, and a character wider than width is preceded by an empty line. At least
     * one line is always returned.
     */
    public static final String[] wrapText(String text, char sep, int width) {
        int itStart = 0;
        int itEnd = 0;
        int totalWidth = 0;
        int len = text.length();
        if (textBuffer == null)
            textBuffer = new Vector(0);
        else {
            textBuffer.removeAllElements();
        }
        while (itEnd < len) {
            char ch;
            if ((ch = text.charAt(itEnd)) == sep) {
                textBuffer.addElement(text.substring(itStart, itEnd));
                itStart = itEnd + 1;
                itEnd = itStart;
                totalWidth = 0;
                continue;
            }
            totalWidth += font.charWidth(ch);
            if (totalWidth > width) {
                textBuffer.addElement(text.substring(itStart, itEnd));
                totalWidth = font.charWidth(ch);
                itStart = itEnd;
                itEnd++;
                continue;
            }
            itEnd++;
        }
        textBuffer.addElement(text.substring(itStart, itEnd));
        String[] lines = new String[textBuffer.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) textBuffer.elementAt(i);
        }
        return lines;
    }

    // Always splits on '|'; sep is not used.
    public static final String[] splitText(String text, char sep) {
        // For example, a||b gives a, an empty string and b, while text without a bar gives one
        // element holding the whole text.
        int itStart = 0;
        int itEnd = 0;
        int len = text.length();
        if (textBuffer == null)
            textBuffer = new Vector(0);
        else {
            textBuffer.removeAllElements();
        }
        while (itEnd < len) {
            char ch;
            if ((ch = text.charAt(itEnd)) == '|') {
                textBuffer.addElement(text.substring(itStart, itEnd));
                itStart = itEnd + 1;
                itEnd = itStart;
                continue;
            }
            itEnd++;
        }
        textBuffer.addElement(text.substring(itStart, itEnd));
        String[] parts = new String[textBuffer.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = (String) textBuffer.elementAt(i);
        }
        return parts;
    }

    public static final int identity(int value) {
        return value;
    }

    /**
     * Looks up, in the 8 by 8 Loadable.TRANS_FLAGS table, the transform that turns one of eight
     * layouts into another; either index outside 0 to 7 gives -1.
     */
    public static final byte getTransFlag(byte srcLayout, byte dstLayout) {
        if (srcLayout < 0 || srcLayout > 7 || dstLayout < 0 || dstLayout > 7) {
            System.out.println("error in getTransFlag");
            return -1;
        }
        return Loadable.TRANS_FLAGS[srcLayout][dstLayout];
    }

    public static final void fillRect(Graphics g, int x, int y, int w, int h,
            int color) {
        fillRect(g, x, y, w, h, color, null);
    }

    /**
     * The clip is first set to the target rectangle, replacing whatever clip the Graphics had,
     * then intersected with the optional {x, y, width, height} clip. A rectangle entirely outside
     * that clip returns before drawing: with clip {0, 0, 240, 320}, a rectangle at x 250 is
     * skipped because 250 >= 0 + 240. The color is restored afterwards, but the clip stays as set.
     */
    public static final void fillRect(Graphics g, int x, int y, int w, int h,
            int color, short[] clip) {
        int oldColor = color;
        g.setClip(x, y, w, h);
        if (clip != null && clip.length >= 4) {
            if (x + w <= clip[0]
                    || x >= clip[0] + clip[2])
                return;
            if (y + h <= clip[1]
                    || y >= clip[1] + clip[3])
                return;
            g.clipRect(clip[0], clip[1], clip[2],
                    clip[3]);
        }

        oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(oldColor);
    }

    /**
     * Nonpositive sizes draw nothing. drawRect covers width + 1 by height + 1 pixels, so passing w
     * - 1 and h - 1 keeps the outline inside the same w by h box that the clip allows.
     */
    public static final void drawRectOutline(Graphics g, int x, int y, int w,
            int h, int color, short[] clip) {
        if (w <= 0 || h <= 0)
            return;
        g.setClip(x, y, w, h);
        if (clip != null && clip.length >= 4) {
            if (x + w <= clip[0]
                    || x >= clip[0] + clip[2])
                return;
            if (y + h <= clip[1]
                    || y >= clip[1] + clip[3])
                return;
            g.clipRect(clip[0], clip[1], clip[2],
                    clip[3]);
        }
        int oldColor = color;
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws the _w by _h region at (_x, _y) of the image with its top-left corner at (x, y),
     * clipped to that destination box and to the optional clip.
     */
    private static final void drawImageCore(Graphics g, Image image, int x,
            int y, int _x, int _y, int _w, int _h, int transFlag,
            short[] clip) {
        if (image == null) {
            return;
        }
        int clipWidth = _w;
        int clipHeight = _h;
        // Sprite transforms 4 to 7 rotate by 90 or 270 degrees and all have bit 4 set, so for them
        // the destination box swaps width and height.
        if ((transFlag & 4) != 0) {
            clipWidth = _h;
            clipHeight = _w;
        }
        try {
            g.setClip(x, y, clipWidth, clipHeight);
            if (clip != null && clip.length >= 4) {
                if ((x + clipWidth <= clip[0])
                        || (x >= clip[0] + clip[2])) {
                    return;
                }
                if ((y + clipHeight <= clip[1])
                        || (y >= clip[1] + clip[3])) {
                    return;
                }
                g.clipRect(clip[0], clip[1], clip[2],
                        clip[3]);
            }
            // Without a transform, the whole image is drawn shifted so the source point lands at
            // (x, y), and the clip cuts out the region; anchor 0 means top-left in MIDP.
            // drawRegion throws if the region leaves the image, and the catch logs that.
            if (transFlag == 0)
                g.drawImage(image, x - _x, y - _y, 0);
            else
                g.drawRegion(image, _x, _y, _w, _h, transFlag, x, y, 0);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            System.out.println(
                    new StringBuffer().append("draw excetion****").append(
                            "imgWH:").append(image.getWidth()).append(",")
                            .append(image.getHeight()).append("    ").append(
                                    "x:").append(x).append(",y:").append(y)
                            .append(",").append("_x:").append(_x)
                            .append(",_y:").append(_y).append(",").append(
                                    "_w:").append(_w).append(",_h:").append(_h)
                            .append(",").append("transFlag:").append(transFlag)
                            .toString());
        }
    }

    /**
     * A null clip limits drawing only to the destination box.
     */
    public static final void drawImage(Graphics g, Image image, int x, int y,
            int _x, int _y, int _w, int _h, int transFlag) {
        drawImage(g, image, x, y, _x, _y, _w, _h, transFlag, null);
    }

    public static final void drawImage(Graphics g, Image image, int x, int y,
            int _x, int _y, int _w, int _h, int transFlag,
            short[] clip) {
        drawImageCore(g, image, x, y, _x, _y, _w, _h, transFlag, clip);
    }

    /**
     * Draws the whole image untransformed with its top-left corner at (x, y); null images are
     * skipped.
     */
    public static final void drawImageAt(Graphics g, Image image, int x, int y,
            int anchor) {
        if (image != null) {
            drawImage(g, image, x, y, 0, 0, image.getWidth(),
                    image.getHeight(), 0);
        }
    }

    // The lower bound is always 0; minV is not used.
    public static final int clamp(int v, int minV, int maxV) {
        // With maxV 9, a value of 12 gives 9 and -3 gives 0; a negative maxV flips the range, so
        // with maxV -5 the result lies in -5..0.
        if (v < Math.min(0, maxV))
            v = Math.min(0, maxV);
        if (v > Math.max(0, maxV))
            v = Math.max(0, maxV);
        return v;
    }

    /**
     * Reduces the absolute value of a random int modulo max: with max 6 and a draw of -17, the
     * result is 17 % 6 = 5. A zero or negative max gives 0.
     */
    public static final int randomBelow(int max) {
        if (max <= 0)
            return 0;
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Draws from min inclusive to max exclusive, so (3, 8) gives 3 to 7; when min is not below
     * max, max itself is returned.
     */
    public static final int randomRange(int min, int max) {
        if (min >= max)
            return max;
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    // Always picks 6 distinct values from 0..7; the arguments are not used.
    public static final int[] randomPermutation(int min, int max, int count) {
        int first = Math.min(0, 7);
        int last = Math.max(0, 7);
        int range = last - first + 1;
        if (6 > range)
            return null;
        int[] result = new int[6];
        for (int i = 0; i < result.length; i++) {
            // Picks the remaining-th unused value in ascending order, so no draw is retried: with
            // 3 and 5 taken and remaining 4, the unused values 0, 1, 2, 4, 6, 7 give 6.
            int remaining = randomBelow(range - i);
            for (int j = 0; j < range; j++) {
                int value = first + j;
                boolean used = false;
                for (int k = 0; k < i; k++) {
                    if (value == result[k]) {
                        used = true;
                        break;
                    }
                }
                if (used)
                    continue;
                if (remaining == 0) {
                    result[i] = first + j;
                    break;
                }
                remaining--;
            }
        }
        return result;
    }

    /**
     * Draws the text in black with a white outline, placed by its top-left corner.
     */
    public static final void drawTextDefault(Graphics g, String text, int x,
            int y, int anchor, int transFlag) {
        drawOutlinedText(g, text, x, y, 0, 0xFFFFFF, 0);
    }

    /**
     * Paints the text in the outline color at all eight one-pixel neighbours, then in the text
     * color on top; the final call must come last or the outline would cover the text.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x,
            int y, int textColor, int outlineColor, int anchor) {
        drawText(g, text, x - 1, y - 1, outlineColor, anchor);
        drawText(g, text, x, y - 1, outlineColor, anchor);
        drawText(g, text, x + 1, y - 1, outlineColor, anchor);
        drawText(g, text, x - 1, y, outlineColor, anchor);
        drawText(g, text, x + 1, y, outlineColor, anchor);
        drawText(g, text, x - 1, y + 1, outlineColor, anchor);
        drawText(g, text, x, y + 1, outlineColor, anchor);
        drawText(g, text, x + 1, y + 1, outlineColor, anchor);
        drawText(g, text, x, y, textColor, anchor);
    }

    public static final void drawText(Graphics g, String text, int x, int y,
            int color, int anchor) {
        drawTextClipped(g, text, x, y, color, anchor, null);
    }

    /**
     * Converts the anchor to a top-left offset itself and then draws with anchor 0. Vertical bits
     * are checked in the order TOP, VCENTER, BOTTOM, and horizontal bits in the order LEFT,
     * HCENTER, RIGHT; any other bit, such as BASELINE, leaves that offset at 0. For HCENTER, text
     * 50 pixels wide at x 120 starts at 95.
     */
    public static final void drawTextClipped(Graphics g, String text, int x,
            int y, int color, int anchor, short[] clip) {
        g.setFont(font);
        g.setColor(color);
        int dx = 0;
        int dy = 0;
        int width = font.stringWidth(text);
        int height = font.getHeight();
        if ((Graphics.TOP & anchor) != 0) {
            dy = 0;
        } else if ((Graphics.VCENTER & anchor) != 0) {
            dy = -height / 2;
        } else if ((Graphics.BOTTOM & anchor) != 0) {
            dy = -height;
        }
        if ((Graphics.LEFT & anchor) != 0) {
            dx = 0;
        } else if ((Graphics.HCENTER & anchor) != 0) {
            dx = -width / 2;
        } else if ((Graphics.RIGHT & anchor) != 0) {
            dx = -width;
        }
        dx += x;
        dy += y;
        // The clip is reset to the text box and then narrowed by the optional clip; text wholly
        // outside it is skipped.
        g.setClip(dx, dy, width, height);
        if (clip != null && clip.length >= 4) {
            if (dx + width <= clip[0]
                    || dx >= clip[0] + clip[2])
                return;
            if (dy + height <= clip[1]
                    || dy >= clip[1] + clip[3])
                return;
            g.clipRect(clip[0], clip[1], clip[2],
                    clip[3]);
        }
        g.drawString(text, dx, dy, 0);
    }

    // srcX is not used; digit cells start at the left edge of the image.
    public static final void drawDigits(Graphics g, int x, int y, int srcX,
            int srcY, Image digitImg, int digitW, int digitH, int v,
            int minLength, int spacing, int anchor) {
        // Counts decimal digits by growing powers of ten: 0 and 7 give 1, and 345 gives 3. A
        // shorter number is padded with leading zeros up to minLength, so 7 with minLength 3 is
        // drawn as 007.
        int digitCount = 1;
        for (int base = 10; v / base > 0; base *= 10) {
            digitCount++;
        }
        if (digitCount < minLength)
            digitCount = minLength;
        if (digitBuffer == null)
            digitBuffer = new byte[256];
        for (int i = 0; i < digitCount; i++) {
            // Fills digits right to left, so index 0 holds the most significant one.
            digitBuffer[digitCount - i - 1] = (byte) (v % 10);
            v /= 10;
        }
        byte[] digits = digitBuffer;

        try {
            if (digitImg != null) {
                // Width of all digits plus the gaps between them: three 8-pixel digits with
                // spacing 2 take 28, so HCENTER shifts left by 14.
                int totalW = digitW * digitCount
                        + ((digitCount > 1) ? ((digitCount - 1) * spacing)
                                : 0);
                int offX = 0;
                int offY = 0;
                if ((Graphics.TOP & anchor) != 0) {
                    offY = 0;
                } else if ((Graphics.VCENTER & anchor) != 0) {
                    offY = -digitH / 2;
                } else if ((Graphics.BOTTOM & anchor) != 0) {
                    offY = -digitH;
                }
                if ((Graphics.LEFT & anchor) != 0) {
                    offX = 0;
                } else if ((Graphics.HCENTER & anchor) != 0) {
                    offX = -totalW / 2;
                } else if ((Graphics.RIGHT & anchor) != 0) {
                    offX = -totalW;
                }
                x += offX;
                y += offY;
                for (int i = 0; i < digitCount; i++) {
                    // Digits sit side by side in one strip, each cell digitW wide, so digit d is
                    // read from x = digitW * d on row srcY.
                    drawImageCore(g, digitImg, x, y, digitW * digits[i],
                            srcY, digitW, digitH, 0, null);
                    x += digitW + spacing;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each of the first count values with its rank, 0 for the largest. An exchange sort
     * orders the values descending while carrying their original positions in sortIndex, and the
     * last loop writes each rank back at its original position. For 5, 9, 1 the sorted indices are
     * 1, 0, 2, so the array becomes 1, 0, 2.
     */
    public static final void sortIndexed(int[] values, int count) {
        if (sortIndex == null || sortIndex.length != values.length)
            sortIndex = new int[values.length];
        for (int i = 0; i < count; i++)
            sortIndex[i] = i;
        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (values[j] > values[i]) {
                    int tmp = values[j];
                    values[j] = values[i];
                    values[i] = tmp;
                    tmp = sortIndex[j];
                    sortIndex[j] = sortIndex[i];
                    sortIndex[i] = tmp;
                }
            }
        }
        for (int i = 0; i < count; i++)
            values[sortIndex[i]] = i;
    }

    /**
     * Same ranking as sortIndexed, but when two main values are equal, the one whose original
     * position has the larger tieBreakValues entry ranks first. tieBreakValues is read through
     * original positions and is not reordered.
     */
    public static final void sortIndexedTieBreak(int[] mainValues, int count,
            int[] tieBreakValues) {
        if (sortIndex == null || sortIndex.length != mainValues.length)
            sortIndex = new int[mainValues.length];
        for (int i = 0; i < count; i++)
            sortIndex[i] = i;
        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (mainValues[j] > mainValues[i]) {
                    int tmp = mainValues[j];
                    mainValues[j] = mainValues[i];
                    mainValues[i] = tmp;
                    tmp = sortIndex[j];
                    sortIndex[j] = sortIndex[i];
                    sortIndex[i] = tmp;
                } else if (mainValues[j] == mainValues[i]
                        && tieBreakValues[sortIndex[j]] > tieBreakValues[sortIndex[i]]) {
                    int tmp = sortIndex[j];
                    sortIndex[j] = sortIndex[i];
                    sortIndex[i] = tmp;
                }
            }
        }
        for (int i = 0; i < count; i++)
            mainValues[sortIndex[i]] = i;
    }

    /**
     * Stable insertion sort of whole rows by ascending column 1: each row moves before the first
     * earlier row with a larger key, shifting the others down one slot. For keys 4, 2, 7, 2 the
     * order becomes 2, 2, 4, 7, with the two 2s in their original order.
     */
    public static final void insertionSortRows(int[][] rows, int columnOffset) {
        for (int i = 1; i < rows.length; i++) {
            for (int k = 0; k < i; k++) {
                if (rows[i][1] >= rows[k][1])
                    continue;
                int[] tmp = rows[i];
                int j;
                for (j = i; j > k; j--)
                    rows[j] = rows[j - 1];
                rows[k] = tmp;
                break;
            }
        }
    }

    /**
     * Insertion-sorts rows 0 through count by columns 0 to 3 in ascending lexicographic order,
     * leaving later rows untouched; count must be between 1 and rows.length - 1, or nothing
     * happens. With five rows and count 2, the first three rows are sorted.
     */
    public static final void partialSortRows(int[][] rows, int columnOffset,
            int count) {
        if (rows == null || count <= 0 || count >= rows.length)
            return;
        int startRow = clamp(0, 0, rows.length - 1);
        int endRow = clamp(count, 0, rows.length - 1);
        int[] tmp = null;
        for (int i = startRow + 1; i <= endRow; i++) {
            int j;
            // Find the first row not lexicographically smaller on columns 0..3.
            for (j = startRow; j < i; j++) {
                if (rows[j][0] > rows[i][0])
                    break;
                if (rows[j][0] < rows[i][0])
                    continue;
                if (rows[j][1] > rows[i][1])
                    break;
                if (rows[j][1] < rows[i][1])
                    continue;
                if (rows[j][2] > rows[i][2])
                    break;
                if (rows[j][2] < rows[i][2])
                    continue;
                // A row equal on all four columns breaks here, so the moved row goes before the
                // earlier equal one.
                if (rows[j][3] >= rows[i][3])
                    break;
            }

            // Shifts rows j..i-1 down one slot and drops row i into the gap.
            tmp = rows[i];
            int k;
            for (k = i; k > j; k--)
                rows[k] = rows[k - 1];
            rows[j] = tmp;
        }
    }

    /**
     * Returns record 1 of the named store, the ID the first addRecord on a new store receives, or
     * null if the store is missing or the read fails. The store is closed in every case.
     */
    public static final byte[] readRecord(String recordKey) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordKey, false);
            byte[] data = rs.getRecord(1);
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            closeRecordStore(rs);
        }
    }

    /**
     * Each writer mirrors a reader above and rethrows I/O errors unchecked.
     */
    public static final void writeInt(int value, DataOutputStream dos) {
        try {
            dos.writeInt(value);
        } catch (IOException io) {
            throw sneakyThrow(io);
        }
    }

    /**
     * Writes the length before the elements so readIntArray can size its array.
     */
    public static final void writeIntArray(int[] value, DataOutputStream dos) {
        try {
            dos.writeInt(value.length);
            for (int i = 0; i < value.length; i++)
                dos.writeInt(value[i]);
        } catch (IOException io) {
            throw sneakyThrow(io);
        }
    }

    public static final void writeIntArray2(int[][] value, DataOutputStream dos) {
        try {
            dos.writeInt(value.length);
            for (int i = 0; i < value.length; i++)
                writeIntArray(value[i], dos);
        } catch (IOException io) {
            throw sneakyThrow(io);
        }
    }

    public static final void writeIntArray3(int[][][] value,
            DataOutputStream dos) {
        try {
            dos.writeInt(value.length);
            for (int i = 0; i < value.length; i++)
                writeIntArray2(value[i], dos);
        } catch (IOException io) {
            throw sneakyThrow(io);
        }
    }

    public static final void writeBoolean(boolean value, DataOutputStream dos) {
        try {
            dos.writeByte(value ? 0x1 : 0x0);
        } catch (IOException io) {
            throw sneakyThrow(io);
        }
    }

    /**
     * Stores data as record 1, adding it when the store has no records and overwriting it
     * otherwise. Empty or null data is refused with false, and so is any record store error.
     */
    public static final boolean saveRecord(String recordKey, byte[] data) {
        if (data == null || data.length == 0)
            return false;
        RecordStore rs = null;
        try {
            // Checked before opening with create set to true, because that open would make a
            // missing store exist and hide the need to add.
            boolean needAdd = !recordExists(recordKey);
            rs = RecordStore.openRecordStore(recordKey, true);
            if (needAdd)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeRecordStore(rs);
        }
    }

    /**
     * Close failures are ignored, and a null store is skipped.
     */
    private static void closeRecordStore(RecordStore rs) {
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * A missing store makes the open throw, leaving count at 0, so a missing store and an empty
     * one both read as absent.
     */
    private static boolean recordExists(String recordKey) {
        boolean exists = false;
        int count = 0;
        try {
            RecordStore rs = RecordStore
                    .openRecordStore(recordKey, false);
            count = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (Exception exn) {

        }
        if (count == 0)
            exists = false;
        else
            exists = true;
        return exists;
    }

    /**
     * Hands the URL to the platform through the MIDlet; does nothing before init has stored one,
     * and errors are only printed.
     */
    public static void openUrl(String url) {
        if (midlet == null)
            return;
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void log(String text) {
        System.out.println(text);
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original exception is thrown as is; callers
        // write throw sneakyThrow(e) so the compiler sees the branch end, and no return value is
        // ever produced.
        throw (T) thrown;
    }
}
