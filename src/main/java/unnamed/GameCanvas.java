/*
 * Shows a download screen that moves through four states: prompt (0), loading (1), ready (2) and
 * failed (3). It also serves resource bytes by name. loadIndex builds a table giving each name an
 * offset, a length and a pack number. getResource tries a standalone resource first and otherwise
 * slices a cached pack file. run polls the latest key every 45 ms, changes state, repaints and
 * ends once running is false. startLoader runs a DownloadLoop on a new thread, and run learns its
 * outcome only by polling the static loadStep: 1 leads to the ready state and 2 to the failed one.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Loadable, Runnable {
    private Vector names = new Vector();
    /**
     * Holds three ints per indexed name, in the same order as names: the offset in the pack, the
     * length and the pack number. Name i starts at index i * 3.
     */
    private int[] entries = null;
    /**
     * Holds the sum of entry lengths per pack, which paint uses as the full-scale value of the
     * progress bar.
     */
    private int[] groupSizes = null;
    /**
     * Pack files cached per pack number by getResource, so later names in the same pack don't
     * reread the file.
     */
    private byte[][] packData = null;
    private boolean[] loaded = null;
    private String folder = null;
    /**
     * When true, every array getResource returns first goes through GameUtil.rotateBytesRight.
     */
    private boolean compressed = false;
    private boolean running = true;
    private String[] lines = null;
    private int lineWidth;
    private int barHeight = 4;
    /**
     * pendingKey is written by the key callbacks, and run copies it here once per tick so each
     * state handler sees one value for the whole tick.
     */
    private int lastKey = -1;
    private int pendingKey = -1;
    private String okLabel = "OK";
    private String shutdownLabel = "SHUT DOWN";
    private String exitLabel = "Exit";
    private String retryLabel = "Try again";
    private String promptText = "Game need to connect to web for downloading resources,ok?";
    private String loadingText = "Game resources loading,Please wait!";
    private String readyText = "Game got all resources needed! Press OK to start game.";
    private String failText = "Game resources download failed! Please check your network.";
    private String baseUrl = "http://resources.example/appli/game/_bin/dat/";
    private String packPrefix = "pack";
    private String fileSuffix = ".png";
    private String[] extraNames = null;
    /**
     * Starts at -1, which matches no case in run or applyState until setState is called. It is
     * static, so every instance shares it.
     */
    private static byte state = -1;
    private Thread loader = null;
    private String topLabel = null;
    private String bottomLabel = null;
    /**
     * Set to 0 by startLoader. run reads 1 as the move to the ready state and 2 as the move to the
     * failed state.
     */
    private static byte loadStep = -1;
    /**
     * Index into groupSizes for the pack whose progress paint draws.
     */
    private int loadedCount = 0;
    private DataFetcher fetcher = null;

    public GameCanvas(String folder, boolean compressed) {
        this.folder = folder;
        this.compressed = compressed;
        this.setFullScreenMode(true);
    }

    /**
     * Reads the group count, the total entry count, then for each group a count and that many
     * name, offset and length records. pos advances by three per record across all groups, so the
     * second record overall fills entries[3..5]. lineWidth is 75% of the view width, so a
     * 240-pixel view gives 180.
     */
    public final void loadIndex(String path) {
        this.lineWidth = GameUtil.viewWidth * 75 / 100;
        DataInputStream in;

        if ((in = GameUtil.openStream(path)) != null) {
            this.names.removeAllElements();

            try {
                int pos = 0;
                short groupCount = GameUtil.readShort(in);
                short entryCount = GameUtil.readShort(in);
                this.entries = new int[entryCount * 3];
                this.groupSizes = new int[groupCount];
                this.packData = new byte[groupCount][];
                this.loaded = new boolean[groupCount];

                for (int group = 0; group < groupCount; ++group) {
                    int groupSize = 0;
                    short count = GameUtil.readShort(in);

                    for (int k = 0; k < count; ++k) {
                        String name = GameUtil.readString(in);
                        this.entries[pos++] = GameUtil.readInt(in);
                        this.entries[pos] = GameUtil.readInt(in);
                        groupSize += this.entries[pos];
                        ++pos;
                        this.entries[pos] = group;
                        ++pos;
                        this.names.addElement(name);
                    }

                    this.groupSizes[group] = groupSize;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }

            }
        }

        // loaded is null only if no index has ever been read, so clearing is skipped then.
        if (this.loaded != null) {
            this.clearLoaded();
        }
    }

    private void clearLoaded() {
        for (int i = 0; i < this.loaded.length; ++i) {
            this.loaded[i] = false;
        }

    }

    /**
     * A standalone file under /res/<folder>/ wins. Otherwise the name's entry gives the offset,
     * length and pack, and that slice is copied out of pack<n>.bin, which is loaded and cached on
     * first use. Returns null for a name not in the index or when the pack can't be read.
     */
    public final byte[] getResource(String name) {
        byte[] data = GameUtil.readResource("/res/" + this.folder + "/" + name, 0, -1);
        if (data != null) {
            if (this.compressed) {
                GameUtil.rotateBytesRight(data);
            }

            return data;
        } else {
            int index;
            if ((index = this.names.indexOf(name)) < 0) {
                return null;
            } else {
                // The name at index 2, for example, reads entries[6], [7] and [8].
                int pos = index * 3;
                int offset = this.entries[pos];
                int length = this.entries[pos + 1];
                int pack = this.entries[pos + 2];
                if (this.packData[pack] != null) {
                    // A copy is returned, so the rotation never alters the cached pack bytes.
                    byte[] part = new byte[length];
                    System.arraycopy(this.packData[pack], offset, part, 0, length);
                    if (this.compressed) {
                        GameUtil.rotateBytesRight(part);
                    }

                    return part;
                } else {
                    byte[] packBytes;
                    if ((packBytes = GameUtil.readResource("/res/" + this.folder + "/pack" + pack + ".bin", 0, -1)) != null) {
                        this.packData[pack] = packBytes;
                        data = new byte[length];
                        System.arraycopy(packBytes, offset, data, 0, length);
                    }

                    if (data != null) {
                        if (this.compressed) {
                            GameUtil.rotateBytesRight(data);
                        }

                        return data;
                    } else {
                        if (data != null) {
                            if (this.compressed) {
                                GameUtil.rotateBytesRight(data);
                            }
                        }

                        return data;
                    }
                }
            }
        }
    }

    /**
     * Key indices come from GameUtil.keyToIndex. In states 0 and 3, index 5 starts a download and
     * index 6 ends the loop. In state 1, index 6 ends it, and in state 2, index 5 ends it.
     */
    public final void run() {
        while(this.running) {
            this.lastKey = this.pendingKey;
            switch(state) {
                case 0:
                    if (this.lastKey == 5) {
                        this.startLoader();
                        this.setState((byte)1);
                        // Clearing both keys stops a still-held key from being seen again on the
                        // next tick.
                        this.resetKeys();
                    }

                    if (this.lastKey == 6) {
                        this.stopLoader();
                        this.resetKeys();
                    }
                    break;
                case 1:
                    if (this.lastKey == 6) {
                        this.stopLoader();
                        this.resetKeys();
                    }

                    // startLoader sets loadStep to 0 before its thread starts, so a 1 or 2 left
                    // from an earlier attempt can't skip this screen.
                    if (loadStep == 1) {
                        this.setState((byte)2);
                    } else if (loadStep == 2) {
                        this.setState((byte)3);
                    }
                    break;
                case 2:
                    if (this.lastKey == 5) {
                        this.stopLoader();
                        this.resetKeys();
                    }
                    break;
                case 3:
                    if (this.lastKey == 5) {
                        this.startLoader();
                        this.setState((byte)1);
                        this.resetKeys();
                    }

                    if (this.lastKey == 6) {
                        this.stopLoader();
                        this.resetKeys();
                    }
            }

            this.repaint();
            this.serviceRepaints();

            try {
                Thread.sleep(45L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Display.getDisplay(GameUtil.midlet).setCurrent((Displayable)null);
    }

    /**
     * Runs the exit action of the old state, then the entry action of the new one. On the first
     * call the old state is -1, so its exit does nothing.
     */
    private void setState(byte newState) {
        this.applyState(state, false);
        state = newState;
        this.applyState(state, true);
    }

    /**
     * Entering a state wraps its message to lineWidth and sets both soft-key labels. Leaving only
     * drops the text, so the labels stay until the next entry replaces them.
     */
    private void applyState(int target, boolean enter) {
        switch(target) {
            case 0:
                if (enter) {
                    this.lines = GameUtil.wrapText(this.promptText, '|', this.lineWidth);
                    this.setLabels(this.okLabel, this.shutdownLabel);
                } else {
                    this.lines = null;
                }
                break;
            case 1:
                if (enter) {
                    this.lines = GameUtil.wrapText(this.loadingText, '|', this.lineWidth);
                    this.setLabels((String)null, this.exitLabel);
                } else {
                    this.lines = null;
                }
                break;
            case 2:
                if (enter) {
                    this.lines = GameUtil.wrapText(this.readyText, '|', this.lineWidth);
                    this.setLabels(this.okLabel, (String)null);
                } else {
                    this.lines = null;
                }
                break;
            case 3:
                if (enter) {
                    this.lines = GameUtil.wrapText(this.failText, '|', this.lineWidth);
                    this.setLabels(this.retryLabel, this.shutdownLabel);
                } else {
                    this.lines = null;
                }
        }

    }

    /**
     * Interrupts a live loader if one exists, and in every case sets running to false, which ends
     * the run loop on its next check.
     */
    private void stopLoader() {
        if (this.loader != null && this.loader.isAlive()) {
            try {
                this.loader.interrupt();
            } catch (Exception e) {}

            this.loader = null;
        }

        this.running = false;
    }

    private void setLabels(String top, String bottom) {
        this.topLabel = top;
        this.bottomLabel = bottom;
    }

    /**
     * Only the latest press is kept and keyReleased clears it, so a press and release that both
     * fall within one 45 ms sleep are never seen by run.
     */
    public final void keyPressed(int keyCode) {
        this.pendingKey = GameUtil.keyToIndex(keyCode);
    }

    public final void keyReleased(int keyCode) {
        this.pendingKey = -1;
    }

    private void resetKeys() {
        this.pendingKey = -1;
        this.lastKey = -1;
    }

    /**
     * Clears the screen, centres the wrapped lines, draws the labels in the bottom corners and,
     * while loading, a progress bar at two thirds of the view height.
     */
    protected final void paint(Graphics g) {
        GameUtil.fillRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 0, null);
        int x;
        int y;
        int k;
        if (this.lines != null) {
            x = (GameUtil.viewWidth - this.lineWidth) / 2;
            // Three lines with a font height of 12 on a 320-pixel view start at y = (320 - 36) / 2
            // = 142.
            y = (GameUtil.viewHeight - GameUtil.fontHeight * this.lines.length) / 2;

            for (k = 0; k < this.lines.length; ++k) {
                GameUtil.drawText(g, this.lines[k], x, y, 16777215, 0);
                y += GameUtil.fontHeight;
            }
        }

        if (this.topLabel != null) {
            GameUtil.drawText(g, this.topLabel, 0, GameUtil.viewHeight, 16777215, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (this.bottomLabel != null) {
            GameUtil.drawText(g, this.bottomLabel, GameUtil.viewWidth, GameUtil.viewHeight, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (state == 1 && this.loaded != null && this.fetcher != null) {
            x = (GameUtil.viewWidth - this.lineWidth) / 2;
            y = GameUtil.viewHeight * 2 / 3;
            GameUtil.fillRect(g, x - 1, y - 1, this.lineWidth, this.barHeight + 2, 8947848);
            // Scales the fetcher's progress against the current pack's total size. With lineWidth
            // 180 and progress 500 of 1000, the bar is 90 pixels wide.
            k = this.lineWidth * this.fetcher.getProgress() / this.groupSizes[this.loadedCount];
            GameUtil.fillRect(g, x, y, k, this.barHeight, 255);
        }

    }

    /**
     * Won't start a second thread while one is alive. Otherwise it resets loadStep to 0 before the
     * new thread starts.
     */
    private void startLoader() {
        if (this.loader != null && this.loader.isAlive()) {
            System.out.println("error");
        } else {
            loadStep = 0;
            this.loader = new Thread(new DownloadLoop(this));
            this.loader.start();
        }
    }

    /**
     * The static helpers below give package code access to this canvas's private fields. Each
     * returns the value it stored or read.
     */
    static DataFetcher setFetcher(GameCanvas canvas, DataFetcher fetcher) {
        return canvas.fetcher = fetcher;
    }

    static String getBaseUrl(GameCanvas canvas) {
        return canvas.baseUrl;
    }

    static int resetCount(GameCanvas canvas, int value) {
        return canvas.loadedCount = 0;
    }

    static int getLoadedCount(GameCanvas canvas) {
        return canvas.loadedCount;
    }

    static boolean[] getLoaded(GameCanvas canvas) {
        return canvas.loaded;
    }

    /**
     * Returns the count before it is incremented, so a move from 2 to 3 returns 2.
     */
    static int incrementCount(GameCanvas canvas) {
        return canvas.loadedCount++;
    }

    static DataFetcher getFetcher(GameCanvas canvas) {
        return canvas.fetcher;
    }

    static String getPackPrefix(GameCanvas canvas) {
        return canvas.packPrefix;
    }

    static String getFileSuffix(GameCanvas canvas) {
        return canvas.fileSuffix;
    }

    static boolean checkPack(GameCanvas canvas, int pack, byte[] data) {
        return false;
    }

    static byte setLoadStep(byte step) {
        return loadStep = step;
    }

    static void resetLoaded(GameCanvas canvas) {
        canvas.clearLoaded();
    }
}
