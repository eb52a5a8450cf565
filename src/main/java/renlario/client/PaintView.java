/*
 * Lets the user draw strokes over the video preview and streams the stroke points out as
 * time-stamped samples. Touch events build a Path that onDraw shows live. Each sampled point is
 * scaled from view pixels to video coordinates, packed with the current clip's elapsed time into a
 * long, buffered in pendingPoints and sent to the outgoing queue in batches. Ending a stroke, or
 * leaving the preview area, queues a (-1,-1) break marker and flushes. Brush settings are static
 * fields shared across instances, and lineEndMode decides whether a finished stroke is baked into
 * the backing bitmap or removed by a delayed task.
 */
package renlario.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import renlario.client.application.AppSettings;
import renlario.client.application.MediaClipManager;
import renlario.client.application.OutgoingQueue;
import renlario.client.application.Utils;

import java.io.IOException;
import java.util.Vector;

public class PaintView extends View implements ColorListener {
  /**
   * 1 draws a finished stroke permanently into the bitmap; 0 leaves it on the path and schedules a
   * reset two seconds later.
   */
  public static byte  lineEndMode    = 1;
  public static byte  brushShape     = 0;
  public static byte  brushStyle     = 1;
  /**
   * Opaque red by default; colorChanged overwrites it for every instance.
   */
  public static int color      = 0xffff0000;
  public static byte  fillMode       = 0;
  public static byte  brushSize      = 8;
  public static short touchFlags     = 0;
  public static short pendingCount   = 0;
  public static byte  eraseFlag      = 0;
  public static short lineWidthMode  = 0;

  /**
   * Sized to the preview in pixels (preview size times display density); completed strokes build
   * up here until clear().
   */
  private Bitmap      bitmap;

  Path path;
  public Paint    paint;
  private Paint       bitmapPaint;
  private Canvas      bitmapCanvas;
  
  private float lastX;
  private float lastY;

  public boolean enabled;
  /**
   * Replaced rather than emptied on flush, so the list handed to the outgoing queue is not touched
   * again by this view.
   */
  private Vector<Long> pendingPoints = new Vector<Long>();
  /**
   * Elapsed time of the first point in the current batch, or -1 after a flush or clear; queuePoint
   * measures batch length against it.
   */
  private int         lastSampleTime = -1;
  
  private Handler mainHandler = null;
  private Runnable resetTask;
  
  /**
   * Set when a move leaves the preview area, so the next in-area move starts a new subpath instead
   * of drawing across the gap.
   */
  private boolean needsMoveTo = false;

  
  public PaintView(Context context) {
    super(context);
    mainHandler = new Handler(Looper.getMainLooper());
    
    bitmap = Bitmap.createBitmap((int) (Preview.previewWidth * AppSettings.getInstance().displayMetrics.density), (int) (Preview.previewHeight * AppSettings.getInstance().displayMetrics.density), Bitmap.Config.ARGB_8888);
    bitmapCanvas = new Canvas(bitmap);
    
    path = new Path();
    bitmapPaint = new Paint(Paint.DITHER_FLAG);

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setDither(true);

    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(brushSize);
    paint.setAlpha(255);
    enabled = true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Committed strokes first, then the stroke in progress on top.
    canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    canvas.drawPath(path, paint);
  }

  public void setBrushSize(int size) {
    brushSize = (byte) size;
    paint.setStrokeWidth(size);
  }

  public int getBrushSize() {
    return brushSize;
  }

  public void showColorPicker() {
    ColorPickerDialog cpd = new ColorPickerDialog(this.getContext(), this, paint.getColor());
    cpd.show();
  }

  @Override
  public void colorChanged(int color) {
    PaintView.color = color;
    paint.setColor(color);
    // Alpha is forced back to 255 after setColor, so a translucent pick still draws opaque.
    paint.setAlpha(255);
  }

  private void touchStart(float x, float y) {
    // Cancels a pending reset from the previous stroke so it cannot wipe the stroke now starting.
    mainHandler.removeCallbacks(resetTask);
    path.reset();
    path.moveTo(x, y);
    lastX = x;
    lastY = y;
    // Pixels divided by density give dp, and multiplying by the video ratio gives video
    // coordinates; e.g. x=300 px, density 2, ratio 1.5 gives 225.
    recordPoint((int) (lastX * (Preview.getVideoRatioX() / AppSettings.getInstance().displayMetrics.density)), (int) (lastY * (Preview.getVideoRatioY() / AppSettings.getInstance().displayMetrics.density)));
  }

  private void touchMove(float x, float y) {
    float dx = Math.abs(x - lastX);
    float dy = Math.abs(y - lastY);
    // Moves under 4 pixels on both axes are ignored, which thins the samples.
    if (dx >= 4 || dy >= 4) {
      // x or y of exactly 0 counts as outside, as does anything beyond the pixel size of the
      // preview.
      if(x > 0 && x <= Preview.previewWidth * AppSettings.getInstance().displayMetrics.density && y > 0 && y <= Preview.previewHeight * AppSettings.getInstance().displayMetrics.density) {
        if(needsMoveTo) {
          needsMoveTo = false;
          lastX = x;
          lastY = y;
          path.moveTo(lastX, lastY);
          recordPoint((int) (lastX * (Preview.getVideoRatioX() / AppSettings.getInstance().displayMetrics.density)), (int) (lastY * (Preview.getVideoRatioY() / AppSettings.getInstance().displayMetrics.density)));
        }
        // The previous point is used as the control and the midpoint as the end, which smooths the
        // curve.
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
        int dataTime = MediaClipManager.getInstance().currentClip.getElapsed();
        queuePoint((int) (lastX * (Preview.getVideoRatioX() / AppSettings.getInstance().displayMetrics.density)), (int) (lastY * (Preview.getVideoRatioY() / AppSettings.getInstance().displayMetrics.density)), dataTime);
      }
      else if(!needsMoveTo) {
        needsMoveTo = true;
        // the touch left the preview area: send a break marker
        addPointAndFlush(-1, -1, MediaClipManager.getInstance().currentClip.getElapsed());
      }
    }
  }

  /**
   * Starts a new batch: flushes any pending points, then queues this point with lastSampleTime set
   * to now.
   */
  private void recordPoint(int x, int y) {
    lastSampleTime = MediaClipManager.getInstance().currentClip.getElapsed();
    if (pendingPoints.size() == 0) {
      queuePoint(x, y, lastSampleTime);
    }
    else {
      try {
        flushPoints();
        queuePoint(x, y, lastSampleTime);
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Packs the low 16 bits of x into the high half and the low 16 bits of y into the low half;
   * x=225, y=100 gives 0x00E10064, and -1,-1 gives 0xFFFFFFFF.
   */
  private void queuePoint(int x, int y, int t) {
    // x and y are packed into one int and combined with the time
    long cp = Utils.combineInts(((0x0000FFFF & x) << 16) | (0x0000FFFF & y), t);
    pendingPoints.add(cp);
    // Once a batch spans more than 50 ms, it is sent and this point starts the next one.
    // recordPoint sets lastSampleTime to t, so the nested call sees a gap of 0 and does not
    // recurse.
    if ((t - lastSampleTime) > 50) {
      try {
        flushPoints();
        recordPoint(x, y);
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void endStroke() {
    path.lineTo(lastX, lastY);
    int dataTime = MediaClipManager.getInstance().currentClip.getElapsed();
    queuePoint((int) (lastX * (Preview.getVideoRatioX() / AppSettings.getInstance().displayMetrics.density)), (int) (lastY * (Preview.getVideoRatioY() / AppSettings.getInstance().displayMetrics.density)), dataTime);
    
    // end-of-line marker
    addPointAndFlush(-1, -1, dataTime);
    // The marker is flushed before the path is committed or scheduled for reset.
    if (lineEndMode == 1) {
      bitmapCanvas.drawPath(path, paint);
      path.reset();
    }
    else if (lineEndMode == 0) {
      mainHandler.removeCallbacks(resetTask);
      resetTask = new ResetPathTask(this);
      mainHandler.postDelayed(resetTask, 2000);
    }
  }
  
  /**
   * Used for break markers so the receiver gets the marker in the same batch as the points before
   * it.
   */
  private void addPointAndFlush(int x, int y, int dataTime) {
    queuePoint(x, y, dataTime);
    try {
      flushPoints();
    }
    catch (IOException e) {
      e.printStackTrace();
    } 
  }

  private void flushPoints() throws IOException {
    if (pendingPoints.size() > 0) {
      Vector<Long> oldList = pendingPoints;
      pendingPoints = new Vector<Long>();
      // Resetting to -1 makes the next queuePoint compare against -1, so a point with time 50 or
      // more starts a fresh batch at once.
      lastSampleTime = -1;
      OutgoingQueue.getInstance().sendPaintPoints(oldList);
    }
  }

  /**
   * Asks the queue to drop sent paint data, discards unsent points without sending them, and wipes
   * the bitmap and current path.
   */
  public void clear() {
    try {
      OutgoingQueue.getInstance().resetPaintData();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    pendingPoints = new Vector<Long>();
    lastSampleTime = -1;    
    bitmap.eraseColor(Color.TRANSPARENT);
    path.reset();
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false when disabled lets the touch pass to views underneath.
    if (!enabled)
      return false;
    float x = event.getX();
    float y = event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchStart(x, y);
        invalidate();
        break;
      case MotionEvent.ACTION_MOVE:
        touchMove(x, y);
        invalidate();
        break;
      case MotionEvent.ACTION_UP:
        endStroke();
        invalidate();
        break;
    }
    // Other actions are consumed too, so the view keeps receiving the rest of the gesture.
    return true;
  }
}
