package renlario.client;

class NetworkErrorTask implements Runnable {
    final MFAPlayer player;

    NetworkErrorTask(MFAPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // reports a network error and stops playback
        player.stateMachine.onNetworkError();
        player.stopPlayback();
    }
}
