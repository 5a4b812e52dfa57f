/*
 * Wraps a finished freehand Path that is drawn and transformed but never hit-tested or resized.
 */
package valmeMex.valmeMex.ImageEdit;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class FreeDrawElement extends MarkupElement {

    Path path;

    public FreeDrawElement(Path path, Paint paint) {
        super(paint);
        // Stores the caller's Path object itself, so later changes to that object show up here.
        this.path = path;
    }

    public FreeDrawElement(FreeDrawElement otherElement) {
        super(otherElement);
        // Copies the path so that transforming a clone leaves the source drawing unchanged.
        this.path = new Path(otherElement.path);
    }

    @Override
    public boolean isPointInsideElement(float x, float y) {
        // free drawings will not be selectable
        return false;
    }

    @Override
    public void update(float x, float y) {
        // Callers must not route drag updates to this type; any call fails at once.
        throw new RuntimeException("free draw elements are not supposed to be updated");
    }

    @Override
    public MarkupElement cloneAndTransform(Matrix[] transformations) {
        FreeDrawElement newElement = new FreeDrawElement(this);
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
    public void transform(Matrix m) {
        super.transform(m);
        // Maps the stored path in place; cloneAndTransform applies its matrices to the copy in
        // array order.
        path.transform(m);
    }
}
