/*
 * Passes each camera preview frame to the preview's video recorder, when set, then hands the
 * buffer back to the camera.
 */
package renlario.client;

import android.hardware.Camera;
import android.os.Build;

@SuppressWarnings("deprecation")
class PreviewFrameCallback implements Camera.PreviewCallback {
    final Preview preview;

    PreviewFrameCallback(Preview preview) {
        this.preview = preview;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            if (preview.camera != null) {
                if (preview.videoRecorder != null) {
                    preview.videoRecorder.queueFrame(data);
                }
                // The buffer is requeued for reuse; callback buffers need API level above 7.
                if (Build.VERSION.SDK_INT > 7) {
                    preview.camera.addCallbackBuffer(data);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
