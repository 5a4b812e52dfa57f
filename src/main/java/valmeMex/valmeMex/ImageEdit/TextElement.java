/*
 * Renders a string as a glyph outline Path, built from the paint and an anchor point, so Matrix
 * transforms reshape the drawn text directly. The anchor is mapped alongside the path so
 * updateText can rebuild it. A lazily computed bounding box serves hit tests until a transform or
 * text change clears it.
 */
package valmeMex.valmeMex.ImageEdit;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class TextElement extends MarkupElement {
    private String text;
    private float[] location;
    private Path textPath;
    private RectF bounds;

    public TextElement(String text, float x, float y, Paint paint, float textSize){
        super(paint);
        // setFlags replaces every existing flag with anti-aliasing alone. CENTER alignment makes x
        // the horizontal middle of the text and y its baseline, both for this path and for later
        // rebuilds.
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(textSize);
        this.paint.setStyle(Paint.Style.FILL);
        this.text = text;
        this.location = new float[]{x, y};
        this.textPath = new Path();
        calculatePath();
    }

    public TextElement(TextElement origin){
        super(origin);
        this.text = origin.text;
        // A fresh array keeps mapPoints on the clone from moving this element's anchor, and bounds
        // start null so the clone computes its own.
        this.location = new float[]{origin.location[0], origin.location[1]};
        this.textPath = new Path(origin.textPath);
        this.bounds = null;
    }

    private void calculatePath() {
        this.paint.getTextPath(this.text, 0, this.text.length(), this.location[0], this.location[1], this.textPath);
    }

    public String getText() {
        return this.text;
    }

    public void updateText(String newText, int newColor, float newTextSize){
        this.text = newText;
        this.paint.setColor(newColor);
        this.paint.setTextSize(newTextSize);
        // The path is rebuilt at the current anchor using the new text size.
        calculatePath();
        this.bounds = null;
    }

    @Override
    public MarkupElement cloneAndTransform(Matrix[] matrices) {
        TextElement res = new TextElement(this);
        for (Matrix m : matrices){
            res.transform(m);
        }
        return res;
    }

    @Override
    public boolean isEmpty() {
        return this.text.isEmpty();
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        canvas.drawPath(this.textPath, this.paint);
    }

    /**
     * Bounds are cached on first hit test and cleared by transform and updateText, which keeps them
     * in step with the path.
     */
    @Override
    public boolean isPointInsideElement(float x, float y){
        if (this.bounds == null) {
            this.bounds = new RectF();
            this.textPath.computeBounds(this.bounds, false);
        }
        return this.bounds.contains(x, y);
    }

    /**
     * Dragging does not reshape text, so the point is ignored.
     */
    @Override
    public void update(float x, float y) {
    }


    @Override
    public void transform(Matrix matrix) {
        super.transform(matrix);
        this.textPath.transform(matrix);
        //transform the location
        matrix.mapPoints(this.location);
        // invalidate rect
        this.bounds = null;
    }
}
