package unnamed;

final class DownloadLoop implements Runnable {
    private final GameCanvas owner;

    DownloadLoop(GameCanvas screenCanvas) {
        this.owner = screenCanvas;
    }

    public final void run() {
        GameCanvas.setProgress(owner, new DataFetcher());

        String baseUrl = GameCanvas.getBaseUrl(owner);

        GameCanvas.resetCount(owner, 0);
        while (GameCanvas.getLoadedCount(owner) < GameCanvas.getLoaded(owner).length) {
            if (!GameCanvas.getLoaded(owner)[GameCanvas.getLoadedCount(owner)]) {
                GameCanvas.getProgress(owner).reset();
                GameCanvas.getProgress(owner)
                        .start(baseUrl + GameCanvas.getPackPrefix(owner) + GameCanvas.getLoadedCount(owner)
                                + GameCanvas.getFileSuffix(owner));
                if (GameCanvas.getProgress(owner).getState() != 1 || GameCanvas.getProgress(owner).getData() == null
                        || !GameCanvas.checkPack(owner, GameCanvas.getLoadedCount(owner),
                                GameCanvas.getProgress(owner).getData())) {
                    GameCanvas.setLoadStep((byte) 2);
                    return;
                }
            }
            GameCanvas.incrementCount(owner);
        }
        GameCanvas.getProgress(owner).reset();
        GameCanvas.setProgress(owner, null);

        GameCanvas.resetLoaded(owner);
        GameCanvas.setLoadStep((byte) 1);
    }
}
