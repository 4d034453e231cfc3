/*
 * Lets the user fix the document's outline by hand and then re-runs recognition on the
 * straightened image. The image comes from the last graphic field of the latest results. The
 * corners start from the last document position and fall back, corner by corner, to the image's
 * own corners. Touches are scaled into image pixels to move the nearest corner, and each move
 * redraws the outline on a fresh copy. crop warps the quadrilateral onto a rectangle with a
 * perspective matrix before sending it to recognition.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicResult;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.ElementPosition;

/**
 * Manual crop. It shows the document image of the latest results with the corners of its
 * document position; dragging moves the nearest corner. Done straightens the image within the
 * corners and recognizes it, finishing with the new results; back gives action 2.
 */
public class CropImageActivity extends Activity {

    /**
     * The bitmap of the last graphic field. Corners, touches and the crop all use its pixel
     * coordinates.
     */
    private Bitmap image;

    /**
     * Left top, right top, right bottom, left bottom, in image pixels.
     */
    private final PointF[] corners = new PointF[4];

    /**
     * The index of the corner being dragged, or -1 when none is.
     */
    private int selectedCorner = -1;

    private ImageView cropIv;

    private final FinishActivityReceiver finishReceiver = new FinishActivityReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_activity_crop);
        // The receiver is registered before any early return, because onDestroy unregisters it on
        // every path.
        finishReceiver.register();

        DocumentReaderResults results = DocumentReader.Instance().documentReaderResults;
        DocumentReaderGraphicResult graphicResult = results == null ? null : results.graphicResult;
        if (graphicResult != null && !graphicResult.fields.isEmpty()) {
            // The last graphic field's image is used.
            image = graphicResult.fields.get(graphicResult.fields.size() - 1).getBitmap();
        }
        if (image == null) {
            DocumentReader.Instance().notifyClientAndFinishActivity(this, 3, new DocumentReaderException(1, "Latest document reader results hold no image"));
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        // results is not null here, since image could only be set from it. The last document
        // position is used, or null when there is none.
        ElementPosition position = results.documentPosition.isEmpty() ? null : results.documentPosition.get(results.documentPosition.size() - 1);
        Point[] given = position == null ? new Point[4]
                : new Point[]{position.leftTop, position.rightTop, position.rightBottom, position.leftBottom};
        Point[] whole = {new Point(0, 0), new Point(width, 0), new Point(width, height), new Point(0, height)};
        // A missing corner falls back to that corner of the whole image. For an 800x600 image with
        // no position, the corners are (0,0), (800,0), (800,600) and (0,600).
        for (int i = 0; i < 4; i++) {
            Point point = given[i] != null ? given[i] : whole[i];
            corners[i] = new PointF(point.x, point.y);
        }

        cropIv = findViewById(R.id.cropIv);
        cropIv.setOnTouchListener(this::onImageTouch);
        findViewById(R.id.doneBtn).setOnClickListener(v -> crop());
        showCorners();
    }

    /**
     * The image is stretched over the view, so view coordinates scale straight to image pixels.
     */
    private boolean onImageTouch(View view, MotionEvent event) {
        // The view has zero size before layout, and scaling would then divide by zero.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        // For example, an image 800 wide in a 400-wide view maps a touch at x=100 to 200. The
        // result is clamped to the range 0 to 800.
        float x = Math.max(0, Math.min(image.getWidth(), event.getX() * image.getWidth() / view.getWidth()));
        float y = Math.max(0, Math.min(image.getHeight(), event.getY() * image.getHeight() / view.getHeight()));
        switch (event.getActionMasked()) {
            // Picks the corner nearest the touch. Only a strictly nearer corner replaces the
            // current choice, so a tie keeps the lower index.
            case MotionEvent.ACTION_DOWN:
                selectedCorner = 0;
                for (int i = 1; i < 4; i++) {
                    if (distance(corners[i], x, y) < distance(corners[selectedCorner], x, y)) {
                        selectedCorner = i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move counts only after a down has chosen a corner.
                if (selectedCorner >= 0) {
                    corners[selectedCorner].set(x, y);
                    showCorners();
                }
                break;
            default:
                // An up, a cancel or any other action ends the drag.
                selectedCorner = -1;
        }
        return true;
    }

    private static float distance(PointF point, float x, float y) {
        return (float) Math.hypot(point.x - x, point.y - y);
    }

    private void showCorners() {
        // Draws on a copy, so the original image stays unmarked for the crop and each redraw
        // starts clean.
        Bitmap shown = image.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 1% of the image width, but never under 2 px; a 1000-px-wide image gets a
        // 10-px line.
        paint.setStrokeWidth(Math.max(2, image.getWidth() / 100f));
        Path path = new Path();
        // Starting at the last corner makes the loop close the outline back to it.
        path.moveTo(corners[3].x, corners[3].y);
        for (PointF corner : corners) {
            path.lineTo(corner.x, corner.y);
        }
        new Canvas(shown).drawPath(path, paint);
        cropIv.setImageBitmap(shown);
    }

    /**
     * Maps the four corners onto an upright rectangle as wide and high as the mean of the
     * opposite edges, and recognizes that image.
     */
    private void crop() {
        // With corners (0,0), (100,0), (100,50) and (0,50), the width is (100+100)/2 = 100 and the
        // height is (50+50)/2 = 50. The minimum of 1 covers corners that coincide.
        int width = Math.max(1, Math.round((distance(corners[0], corners[1].x, corners[1].y) + distance(corners[3], corners[2].x, corners[2].y)) / 2));
        int height = Math.max(1, Math.round((distance(corners[0], corners[3].x, corners[3].y) + distance(corners[1], corners[2].x, corners[2].y)) / 2));
        float[] source = {corners[0].x, corners[0].y, corners[1].x, corners[1].y, corners[2].x, corners[2].y, corners[3].x, corners[3].y};
        float[] target = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        // Four point pairs give a perspective mapping, so a skewed outline becomes an upright
        // rectangle.
        matrix.setPolyToPoly(source, 0, target, 0, 4);
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filtering smooths the resampled pixels.
        new Canvas(cropped).drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        DocumentReader.Instance().recognizeImage(cropped, new ImageInputParam(width, height, 254),
                (action, results, error) -> DocumentReader.Instance().notifyClientAndFinishActivity(this, action, results, error));
    }

    @Override
    public void onBackPressed() {
        DocumentReader.Instance().notifyClientAndFinishActivity(this, 2, null);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration made in onCreate.
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }
}
