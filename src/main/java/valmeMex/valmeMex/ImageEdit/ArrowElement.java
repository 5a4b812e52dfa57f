/*
 * Builds an arrow as one Android Path: a shaft from the start point to the end point, plus two
 * head strokes at the end. calculatePath rebuilds the path whenever the end point moves. The four
 * coordinates drive hit testing and updates, and transform maps both them and the path with the
 * same matrix so the two stay in step. An arrow shorter than a scaled minimum gets an empty path,
 * which isEmpty then reports.
 */
package valmeMex.valmeMex.ImageEdit;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class ArrowElement extends MarkupElement {
    private final static float ARROW_HEAD_LENGTH = 40f;
    private final static int ARROW_HEAD_ANGLE = 25;
    private final static float MIN_ARROW_LENGTH = 30f;

    Path path;
    /**
     * Holds start x, start y, end x and end y in that order, which is the two-point layout that
     * Matrix.mapPoints expects.
     */
    private final float[] arrowCoordinates;
    /**
     * Multiplies both the head length and the minimum length, so a scale of 2 gives 80-unit heads
     * and a 60-unit minimum.
     */
    private float transientScale;

    public ArrowElement(float xStart, float yStart, float xEnd, float yEnd,
                        float transientScale, Paint paint) {
        super(paint);
        arrowCoordinates = new float[]{xStart, yStart, xEnd, yEnd};
        this.transientScale = transientScale;
        calculatePath();
    }

    public ArrowElement(ArrowElement elementToCopy) {
        super(elementToCopy);
        this.path = new Path(elementToCopy.path);
        // Cloned so that transforming the copy leaves this element's coordinates alone.
        arrowCoordinates = elementToCopy.arrowCoordinates.clone();
        transientScale = elementToCopy.transientScale;
    }


    private void calculatePath() {
        this.path = new Path();

        // This early return also keeps length above zero before it is used as a divisor below.
        if (isTooShort()) {
            return;
        }

        path.moveTo(arrowCoordinates[0], arrowCoordinates[1]);
        path.lineTo(arrowCoordinates[2], arrowCoordinates[3]);

        float dx = arrowCoordinates[2] - arrowCoordinates[0];
        float dy = arrowCoordinates[3] - arrowCoordinates[1];
        float length = (float) Math.hypot(dx, dy);
        float scaledArrowHeadLength = ARROW_HEAD_LENGTH * transientScale;

        // each head stroke is the shaft direction rotated by +/-(180 - angle), normalized and scaled
        double theta1 = Math.toRadians(180 - ARROW_HEAD_ANGLE);
        // Dividing by length turns the rotated shaft into a unit vector; for dx 100, dy 0 and
        // scale 1 the stroke is about (-36.3, 16.9).
        float arrowR1x = (float) (dx * Math.cos(theta1) - dy * Math.sin(theta1))/length * scaledArrowHeadLength;
        float arrowR1y = (float) (dx * Math.sin(theta1) + dy * Math.cos(theta1))/length * scaledArrowHeadLength;
        path.moveTo(arrowCoordinates[2], arrowCoordinates[3]);
        path.rLineTo(arrowR1x, arrowR1y);

        // The same rotation in the other direction mirrors the first stroke about the shaft.
        theta1 = Math.toRadians(-180 + ARROW_HEAD_ANGLE);
        float arrowR2x = (float) (dx * Math.cos(theta1) - dy * Math.sin(theta1))/length * scaledArrowHeadLength;
        float arrowR2y = (float) (dx * Math.sin(theta1) + dy * Math.cos(theta1))/length * scaledArrowHeadLength;
        path.moveTo(arrowCoordinates[2], arrowCoordinates[3]);
        path.rLineTo(arrowR2x, arrowR2y);
    }

    private boolean isTooShort() {
        float length = (float) Math.hypot(arrowCoordinates[2] - arrowCoordinates[0],
                arrowCoordinates[3] - arrowCoordinates[1]);
        return length < MIN_ARROW_LENGTH * transientScale;
    }

    @Override
    public MarkupElement cloneAndTransform(Matrix[] transformations) {
        ArrowElement newElement = new ArrowElement(this);
        for (Matrix transformation : transformations) {
            newElement.transform(transformation);
        }
        return newElement;
    }

    @Override
    public boolean isEmpty() {
        return path.isEmpty();
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean isPointInsideElement(float x, float y) {
        float arrowLength = (float) Math.hypot(arrowCoordinates[2] - arrowCoordinates[0],
                arrowCoordinates[3] - arrowCoordinates[1]);

        // point lies in a thin ellipse whose foci are the arrow's end points
        float l1 = (float) Math.hypot(x - arrowCoordinates[0], y - arrowCoordinates[1]);
        float l2 = (float) Math.hypot(x - arrowCoordinates[2], y - arrowCoordinates[3]);

        // The 1.1 factor sets the ellipse's width; a point on the shaft gives exactly arrowLength,
        // so only points close to the line pass.
        return (l1 + l2) < arrowLength * 1.1;
    }

    @Override
    public void update(float x, float y) {
        // Only the end point follows the touch; the start point stays fixed.
        arrowCoordinates[2] = x;
        arrowCoordinates[3] = y;
        calculatePath();
    }

    @Override
    public void transform(Matrix m) {
        super.transform(m);
        // The path and the coordinates are mapped by the same matrix, so later updates and hit
        // tests match what is drawn.
        path.transform(m);
        m.mapPoints(arrowCoordinates);
    }
}
