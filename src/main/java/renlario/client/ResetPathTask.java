/*
 * Runnable that empties the PaintView's path and invalidates the view so it redraws.
 */
package renlario.client;

class ResetPathTask implements Runnable {
    final PaintView paintView;

    ResetPathTask(PaintView paintView) {
        this.paintView = paintView;
    }

    @Override
    public void run() {
        paintView.path.reset();
        paintView.invalidate();
    }
}
