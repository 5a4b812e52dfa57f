/*
 * Draws an oval inside a stored bounding rectangle. Hit tests and emptiness use that rectangle,
 * update drags its edges, and transform maps it through a Matrix.
 */
package valmeMex.valmeMex.ImageEdit;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class OvalElement extends MarkupElement {
    RectF rect;
    public OvalElement(float x1, float y1, float x2, float y2, Paint paint){
        super(paint);
        this.rect = new RectF(x1, y1, x2, y2);
    }

    public OvalElement(OvalElement origin){
        super(origin);
        this.rect = new RectF(origin.rect);
    }

    @Override
    public MarkupElement cloneAndTransform(Matrix[] matrices) {
        // Matrices apply to the copy in array order, and this element stays unchanged.
        OvalElement res = new OvalElement(this);
        for (Matrix m : matrices){
            res.transform(m);
        }
        return res;
    }

    @Override
    public boolean isEmpty() {
        return this.rect.isEmpty();
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        canvas.drawOval(this.rect, this.paint);
    }

    @Override
    public boolean isPointInsideElement(float x, float y){
        return this.rect.contains(x, y);
    }

    @Override
    public void update(float x, float y) {
        // Each axis moves the edge on the point's side of the center: rect (0,0,10,10) with
        // update(8,2) becomes (0,2,8,10), and a point exactly on the center moves the left or top
        // edge.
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
        matrix.mapRect(this.rect);
    }
}
