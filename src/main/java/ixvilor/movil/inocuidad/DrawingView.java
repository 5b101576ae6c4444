/*
 * Freehand drawing surface. While the finger moves, each touch stroke is built as a smoothed path;
 * when the finger is lifted, the path is painted onto an offscreen bitmap that holds all finished
 * strokes. onSizeChanged creates that bitmap and its canvas, onTouchEvent edits the live path and
 * a circular cursor, and onDraw paints the bitmap, the live stroke and the cursor.
 */
package ixvilor.movil.inocuidad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {

    public Paint drawPaint, canvasPaint;
    public int width, height;
    public int strokeWidth = 7;
    public Canvas drawCanvas;
    public Bitmap canvasBitmap;
    public Paint cursorPaint;
    public Path cursorPath;
    public float lastX, lastY;
    public Path localPath;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        localPath = new Path();
        canvasPaint = new Paint(Paint.DITHER_FLAG);
        cursorPath = new Path();

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.BLACK);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeJoin(Paint.Join.MITER);
        cursorPaint.setStrokeWidth(4f);

        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setColor(Color.BLACK);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The order matters: finished strokes go first, the stroke in progress on top of them,
        // then the cursor ring.
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        canvas.drawPath(localPath, drawPaint);
        canvas.drawPath(cursorPath, cursorPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // A new blank bitmap is made on every size change, so strokes drawn before a resize are
        // dropped.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                localPath.reset();
                localPath.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);

                // Moves under 4 pixels on both axes are ignored, which thins out the points and
                // keeps lastX and lastY at the last accepted point.
                if (dx >= 4 || dy >= 4) {

                    // X and Y are the coordinates of the touch event
                    // lastX and lastY are the coordinates of the previous event
                    localPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

                    lastX = x;
                    lastY = y;

                    cursorPath.reset();
                    // The cursor is a ring with a 30-pixel radius around the latest accepted
                    // point, painted last by onDraw.
                    cursorPath.addCircle(lastX, lastY, 30, Path.Direction.CW);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The stroke ends at the last accepted point, not at the lift position; then the
                // cursor is cleared and the stroke is committed to the bitmap.
                localPath.lineTo(lastX, lastY);

                cursorPath.reset();

                drawCanvas.drawPath(localPath, drawPaint);
                // kill this so we don't double draw
                localPath.reset();

                break;
            default:
                // Other actions, such as cancel, change nothing and skip the redraw, but the event
                // is still consumed.
                return true;
        }

        invalidate();
        return true;
    }
}
