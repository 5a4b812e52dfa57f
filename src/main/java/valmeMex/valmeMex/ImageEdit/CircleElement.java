/*
 * Represents a circle as a center point and a radius, drawn with the shared paint, resized by
 * dragging and mapped through matrices.
 */
package valmeMex.valmeMex.ImageEdit;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class CircleElement extends MarkupElement {
    float[] center;
    float radius;

    public CircleElement(float cx, float cy, float radius, Paint paint) {
        super(paint);
        this.center = new float[] {cx,cy};
        this.radius = radius;
    }

    public CircleElement(CircleElement elementToCopy) {
        super(elementToCopy);
        this.center = elementToCopy.center.clone();
        this.radius = elementToCopy.radius;
    }

    @Override
    public void update(float x, float y) {
        // The new radius is the distance from the center to the touch; a touch exactly on the
        // center gives 0, which is ignored so the old radius is kept.
        float r = (float) Math.hypot(center[0]-x, center[1]-y);
        if (r > 0) { radius = r;}
    }

    @Override
    public MarkupElement cloneAndTransform(Matrix[] transformations) {
        CircleElement newElement = new CircleElement(this);
        for (Matrix transformation : transformations) {
            newElement.transform(transformation);
        }
        return newElement;
    }

    @Override
    public boolean isEmpty() {
        return radius <= 0;
    }

    @Override
    public void drawOnCanvas(Canvas canvas) { canvas.drawCircle(center[0], center[1], radius, paint);
    }

    @Override
    public boolean isPointInsideElement(float x, float y) {
        float distance = (float) Math.sqrt(Math.pow(center[0]-x,2)+Math.pow(center[1]-y,2));
        // Uses <= so that points on the edge count as inside.
        return distance <= radius;
    }

    @Override
    public void transform(Matrix m) {
        super.transform(m);
        m.mapPoints(center);
        // Android's mapRadius returns the mean radius after mapping, so a non-uniform scale still
        // yields a circle rather than an ellipse.
        radius = m.mapRadius(radius);
    }
}
