class GameThread extends Thread {
    private final Townsmen3 game;

    GameThread(Townsmen3 game) {
        this.game = game;
    }

    @Override
    public void run() {
        // The pending value is read here and again for gotoScreen, and is cleared to -1 only after
        // the screen switch. Case 11 starts a game, case 30 reloads images, and any other value
        // only switches screens. The loading flag is cleared first, so that an alert shown while
        // the game starts (an empty save) does not start the loading screen again.
        Townsmen3.setLoadingScreenPending(this.game, false);
        switch (Townsmen3.getPendingScreen(this.game)) {
            case 11: {
                this.game.startGame();
                break;
            }
            case 30: {
                this.game.markAllImages();
                this.game.loadImages();
                break;
            }
            default: {
                break;
            }
        }
        this.game.pausesToIgnore = 1;
        this.game.gotoScreen(Townsmen3.getPendingScreen(this.game));
        Townsmen3.setPendingScreen(this.game, -1);
    }
}
