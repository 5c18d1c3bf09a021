package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Strings come from /res/ks<baseName>_texts.bin: a short count followed by entries. Each entry
 * starts with a short length, which the skip paths rely on.
 */
public final class TextBank {
    private boolean preload;
    private GameContext owner;
    public static boolean collectTextIds = false;
    private String[] texts = null;

    TextBank(GameContext owner, boolean preload) {
        this.owner = owner;
        this.preload = preload;
        this.loadAll();
    }

    private void loadAll() {
        String path = "/res/ks" + this.owner.baseName + "_texts.bin";
        DataInputStream in = null;
        if ((in = GameUtil.openStream(path)) != null) {
            try {
                short count = GameUtil.readShort(in);
                // Without preload, only the slots are allocated and getText fills them on demand.
                this.texts = new String[count];
                if (this.preload) {
                    for (int i = 0; i < count; ++i) {
                        this.texts[i] = GameUtil.readString(in);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {}

            }

        }
    }

    /**
     * Returns null for an index out of range or when the file can't be read. With cache false,
     * every call rescans the file from the start.
     */
    public final String getText(int index, boolean cache) {
        if (this.texts != null && index >= 0 && index < this.texts.length) {
            if (this.texts[index] != null) {
                return this.texts[index];
            } else {
                String path = "/res/ks" + this.owner.baseName + "_texts.bin";
                DataInputStream in = GameUtil.openStream(path);
                String text = null;
                if (in != null) {
                    try {
                        short count = GameUtil.readShort(in);

                        for (int i = 0; i < count; ++i) {
                            if (index == i) {
                                text = GameUtil.readString(in);
                                if (cache) {
                                    this.texts[index] = text;
                                }

                                GameUtil.log("load text:" + text);
                                break;
                            }

                            in.skip(GameUtil.readShort(in));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception e) {}

                    }
                }

                return text;
            }
        } else {
            return null;
        }
    }

    public final void fillTexts(Vector ids) {
        if (ids != null && this.texts != null && ids.size() != 0) {
            // Each row holds an original position and a text id. Sorting by id lets a single pass
            // over the file serve every request.
            int[][] order = new int[ids.size()][2];

            for (int i = 0; i < ids.size(); ++i) {
                order[i][0] = i;
                // Elements must be Short, and found ones are replaced by their String in place.
                // Ids not present in the file remain Short.
                order[i][1] = (Short)ids.elementAt(i);
            }

            GameUtil.insertionSortRows(order, 1);
            int next = 0;
            String path = "/res/ks" + this.owner.baseName + "_texts.bin";
            DataInputStream in = GameUtil.openStream(path);
            if (in != null) {
                try {
                    short count = GameUtil.readShort(in);

                    for (int i = 0; i < count; ++i) {
                        if (order[next][1] == i) {
                            String text = GameUtil.readString(in);
                            GameUtil.log("load text:" + text);

                            // Duplicate ids all receive the same string.
                            do {
                                ids.setElementAt(text, order[next][0]);
                                ++next;
                            } while(next < order.length && order[next][1] == i);

                            if (next >= order.length) {
                                break;
                            }
                        } else {
                            in.skip(GameUtil.readShort(in));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {}

                }

            }
        }
    }

    /**
     * After clear, texts is null and getText always returns null.
     */
    public final void clear() {
        if (this.texts != null) {
            for (int i = 0; i < this.texts.length; ++i) {
                this.texts[i] = null;
            }

            this.texts = null;
        }

    }
}
