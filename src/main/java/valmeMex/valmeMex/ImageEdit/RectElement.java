/*
 * Draws an axis-aligned rectangle. Hit testing, emptiness, edge dragging in update and Matrix
 * transforms all work on one RectF, and cloneAndTransform maps a copy.
 */
package valmeMex.valmeMex.ImageEdit;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class RectElement extends MarkupElement {
    RectF rect;
    public RectElement(float x1, float y1, float x2, float y2, Paint paint){
        super(paint);
        this.rect = new RectF(x1, y1, x2, y2);
    }

    public RectElement(RectElement origin){
        super(origin);
        this.rect = new RectF(origin.rect);
    }

    @Override
    public MarkupElement cloneAndTransform(Matrix[] matrices) {
        // Matrices apply to the copy's own RectF in array order.
        RectElement res = new RectElement(this);
        for (Matrix m : matrices){
            res.transform(m);
        }
        return res;
    }

    @Override
    public boolean isEmpty() {
        // RectF.isEmpty is true when left >= right or top >= bottom, so coordinates given in
        // reverse order also count as empty.
        return this.rect.isEmpty();
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        canvas.drawRect(this.rect, this.paint);
    }

    @Override
    public boolean isPointInsideElement(float x, float y){
        return this.rect.contains(x, y);
    }

    @Override
    public void update(float x, float y) {
        if (x > this.rect.centerX()){
            this.rect.right = x;
        } else {
            this.rect.left = x;
        }
        if (y > this.rect.centerY()){
            this.rect.bottom = y;
        } else {
            this.rect.top = y;
        }
    }

    @Override
    public void transform(Matrix matrix) {
        super.transform(matrix);
        // mapRect maps the four corners and keeps their bounds, so a rotation turns the rectangle
        // into a larger axis-aligned box.
        matrix.mapRect(this.rect);
    }
}
