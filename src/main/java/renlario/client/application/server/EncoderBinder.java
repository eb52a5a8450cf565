package renlario.client.application.server;

import android.os.Binder;

public class EncoderBinder extends Binder {
    final Phase2Encoder encoder;

    public EncoderBinder(Phase2Encoder encoder) {
        this.encoder = encoder;
    }

}
