/*
 * Holds the shared state of one background download run by an HttpFetcher worker: the URL,
 * received bytes, byte progress and a state byte. start launches the worker at most once per reset
 * and then blocks until the worker moves state off 0. The worker writes results back through the
 * static accessors. The fields are volatile because they are written on the worker thread and
 * polled on the caller's thread.
 */
package unnamed;

public final class DataFetcher {
    private String name = null;
    private volatile byte[] data = null;
    private Thread thread = null;
    /**
     * -1 before a download, 0 while one runs; any other value is set by the worker.
     */
    private volatile byte state = -1;
    private volatile int progress = 0;

    /**
     * Refuses to clear anything while the worker thread is still running; otherwise returns to the
     * idle state so start can launch a new download.
     */
    public final void reset() {
        if (thread != null && thread.isAlive()) {
            GameUtil.log("error,thread is alive!");
            return;
        }
        thread = null;
        data = null;
        state = -1;
    }

    public final byte[] getData() {
        return data;
    }

    /**
     * Without a reset in between, a second call starts no new thread and only waits on the
     * existing state.
     */
    public final void start(String url) {
        if (thread == null) {
            state = 0;
            name = url;
            progress = 0;
            thread = new Thread(new HttpFetcher(this));
            thread.start();
        }

        // Polls every 10 ms, so the call returns only after the worker leaves state 0.
        while (state == 0) {
            try {
                Thread.sleep(0xAL);
            } catch (Exception ex) {
            }
        }
    }

    public final int getProgress() {
        return progress;
    }

    public final byte getState() {
        return state;
    }

    static String nameOf(DataFetcher fetcher) {
        return fetcher.name;
    }

    static byte[] setData(DataFetcher fetcher, byte[] data) {
        return fetcher.data = data;
    }

    static byte[] dataOf(DataFetcher fetcher) {
        return fetcher.data;
    }

    static int setProgress(DataFetcher fetcher, int progress) {
        return fetcher.progress = progress;
    }

    static int addProgress(DataFetcher fetcher, int count) {
        return fetcher.progress += count;
    }

    static byte setState(DataFetcher fetcher, byte state) {
        return fetcher.state = state;
    }

    static Thread setThread(DataFetcher fetcher, Thread thread) {
        return fetcher.thread = thread;
    }
}
