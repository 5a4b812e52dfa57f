package valmeMex.valmeMex.ImageEdit;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public abstract class MarkupElement
{
    /**
     * The paint attributes of the markup element.
     */
    Paint paint;

    /**
     * When this flag is true. then the element is changed to a "final" state,
     * meaning it cannot be changed anymore.
     */
    boolean isFinal;

    public MarkupElement(Paint paint) {
        this.paint = paint;
        isFinal = false;
    }

    public MarkupElement(MarkupElement baseMarkupElement) {
        // The Paint is copied, so a stroke change on the copy leaves the source alone.
        paint = new Paint(baseMarkupElement.paint);
        isFinal = baseMarkupElement.isFinal;
    }

    /**
     * Update the position of the second (head / bottom right) point of this
     * element's shape.
     *
     * @param x2 the value of the head (right side) x coordinate.
     * @param y2 the value of the bottom (head) y coordinate.
     */
    public abstract void update(float x2, float y2);

    public abstract boolean isEmpty();
    public abstract void drawOnCanvas(Canvas canvas);
    public abstract MarkupElement cloneAndTransform(Matrix[] transformationMatrices);

    /**
     * Transforms the markup element's scaling properties to the one defined
     * by a specified Matrix. The base implementation scales the stroke width.
     *
     * @param transformationMatrix The matrix to use for calculating the
     *                             current element's correctly transformed
     *                             state.
     */
    public void transform(Matrix transformationMatrix) {
        MatrixValues matrixValues = new MatrixValues(transformationMatrix);

        float scaleDifferential = matrixValues.scale();

        // Only the x scale is used. A pure translation, with scale 1, leaves the stroke width
        // alone.
        if (scaleDifferential != 1f) {
            // Example: a stroke of 10 under scale 0.5 becomes 5.
            float newPaintWidth = paint.getStrokeWidth() * scaleDifferential;
            paint.setStrokeWidth(newPaintWidth);
        }
    }

    /**
     * Method that should be used to check whether a point is inside this
     * element.
     *
     * @param x The x position of the point to check against the element.
     * @param y The y position of the point to check against the element.
     * @return true if the point is inside the element's boundaries.
     */
    public abstract boolean isPointInsideElement(float x, float y);
}
