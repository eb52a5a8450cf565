package renlario.client;

class PlayerTask implements Runnable {
    final MFAPlayer player;

    PlayerTask(MFAPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // reports a network error and stops playback
        player.stateMachine.onNetworkError();
        player.stopPlayback();
    }
}
