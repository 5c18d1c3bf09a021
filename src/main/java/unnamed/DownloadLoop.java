/*
 * Downloads each pack that GameCanvas has not yet loaded, in index order, one at a time through a
 * single DataFetcher. Each URL is baseUrl + pack prefix + index + suffix, and each result must
 * pass checkPack. The first failure sets load step 2 and returns with the fetcher still set. After
 * every pack succeeds the fetcher is released, the loaded flags are reset and load step 1 is set.
 */
package unnamed;

final class DownloadLoop implements Runnable {
    private final GameCanvas owner;

    DownloadLoop(GameCanvas screenCanvas) {
        this.owner = screenCanvas;
    }

    public final void run() {
        GameCanvas.setFetcher(owner, new DataFetcher());

        String baseUrl = GameCanvas.getBaseUrl(owner);

        GameCanvas.resetCount(owner, 0);
        // The loaded counter is the loop index, so packs are visited in order; already loaded
        // packs are passed over.
        while (GameCanvas.getLoadedCount(owner) < GameCanvas.getLoaded(owner).length) {
            if (!GameCanvas.getLoaded(owner)[GameCanvas.getLoadedCount(owner)]) {
                GameCanvas.getFetcher(owner).reset();
                // For pack 3 the URL is baseUrl + prefix + "3" + suffix; start blocks until the
                // download leaves its running state.
                GameCanvas.getFetcher(owner)
                        .start(baseUrl + GameCanvas.getPackPrefix(owner) + GameCanvas.getLoadedCount(owner)
                                + GameCanvas.getFileSuffix(owner));
                // Success needs state 1, non-null data and a passing checkPack for this index.
                if (GameCanvas.getFetcher(owner).getState() != 1 || GameCanvas.getFetcher(owner).getData() == null
                        || !GameCanvas.checkPack(owner, GameCanvas.getLoadedCount(owner),
                                GameCanvas.getFetcher(owner).getData())) {
                    GameCanvas.setLoadStep((byte) 2);
                    return;
                }
            }
            GameCanvas.incrementCount(owner);
        }
        GameCanvas.getFetcher(owner).reset();
        GameCanvas.setFetcher(owner, null);

        GameCanvas.resetLoaded(owner);
        GameCanvas.setLoadStep((byte) 1);
    }
}
