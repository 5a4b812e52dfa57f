package valmeMex.valmeMex.ImageEdit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import valmeMex.valmeMex.R;

/**
 * A single button of the ink selection bar that cannot be used itself, but
 * rather within a InkColorButtonBar context.
 */
public class InkColorSelectionButton extends View {

    /** Default radius of a non pressed ink selection button in pixels */
    private static final int BUTTON_RADIUS = 25;

    /**
     * The button radius increase multiplier used to show that a button is
     * selected.
     */
    private static final float SELECTED_SIZE_MULTIPLIER = 1.6f;

    /**
     * Drawing Paint used to draw the enclosing circle of an ink color button.
     */
    private final Paint inkPaint;

    /**
     * Read only color variable used to determine with what color to decorate
     * this button.
     */
    private final int color;

    /**
     * State variable to define if this button is currently selected (and thus
     * the color is the one used by the InkView)..
     */
    private boolean isSelected = false;

    public InkColorSelectionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray styles = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.InkColorSelectionButton, 0, 0);

        // Black is the default when the ink colour is missing.
        color = styles.getColor(R.styleable.InkColorSelectionButton_inkColor, Color.BLACK);
        styles.recycle();

        inkPaint = new Paint();

        // A black button is drawn as a grey outline instead of a filled
        // circle.
        if (color == Color.BLACK) {
            inkPaint.setColor(Color.parseColor("#BDC1C6"));
            inkPaint.setStyle(Paint.Style.STROKE);
            inkPaint.setStrokeWidth(3);
        } else {
            inkPaint.setColor(color);
            inkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            inkPaint.setStrokeWidth(1);
        }

        // A click notifies the parent InkColorButtonBar of the new color and
        // marks this button as selected.
        setOnClickListener(interaction -> {
            ((InkColorButtonBar) getParent()).notifyColorChange(color);
            setIsSelected(true);
        });
    }

    /**
     * Not used constructor (no XML parameters).
     *
     * @param context unused.
     */
    public InkColorSelectionButton(Context context) {
        this(context, null, 0);
    }

    /**
     * Default constructor.
     *
     * @param context file context used to fetch drawables and resources.
     * @param attributeSet attributes inflated from the XML layout.
     */
    public InkColorSelectionButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Set the selected state of this button.
     *
     * @param newValue The new selected state of the button.
     */
    public void setIsSelected(boolean newValue) {
        if (isSelected == newValue)  // No need for invalidation
            return;

        isSelected = newValue;
        invalidate();
    }

    /**
     * Determine whether this button's state is selected or not-selected.
     *
     * @return true if this button is currently selected.
     */
    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Get the ARGB color as an integer corresponding to this button's color.
     *
     * @return the ARGB color of this button.
     */
    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a selected button is drawn with radius 25 * 1.6 = 40 px, an unselected one with
        // 25 px.
        float renderRadius = BUTTON_RADIUS * (isSelected ? SELECTED_SIZE_MULTIPLIER : 1);

        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, renderRadius, inkPaint);
    }

}
