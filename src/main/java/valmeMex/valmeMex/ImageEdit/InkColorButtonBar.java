package valmeMex.valmeMex.ImageEdit;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * ViewGroup container derivative that works as a collection of ink selection
 * buttons grouped to be a single point of interaction to the user.
 */
public class InkColorButtonBar extends ConstraintLayout {

    /**
     * Interface for other objects to requests callbacks when the ink color
     * event is changed.
     */
    public interface ColorChangeListener {
        void onColorChange(int newColor);
    }

    /**
     * Currently registered callback to be called by the InkColorButtonBar whenever
     * an button is pressed and the color changes.
     */
    private ColorChangeListener listener;

    /**
     * Constructor inherited from parent, needed to inflate the layout.
     *
     * @param context unused
     */
    public InkColorButtonBar(Context context) {
        super(context);
    }

    /**
     * Constructor inherited from parent, needed to inflate the layout.
     *
     * @param context unused
     * @param attrs unused
     */
    public InkColorButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor inherited from parent, needed to inflate the layout.
     *
     * @param context unused
     * @param attrs unused
     */
    public InkColorButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Add a callback to be called whenever the user changes the selected ink
     * color.
     *
     * @param listener the new color change listener that will be called.
     */
    public void setOnColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Notify (to create an event) that an ink color has been selected on the
     * UI.
     *
     * @param selectedColor The color that has been selected.
     */
    public void notifyColorChange(int selectedColor) {
        // The listener is told first, then every button is cleared. The caller re-selects the
        // chosen button afterwards.
        if (listener != null) listener.onColorChange(selectedColor);
        // Every child is cast to InkColorSelectionButton. Any other child type in this layout
        // would throw ClassCastException.
        for (int i = 0; i < getChildCount(); i++)
            ((InkColorSelectionButton) getChildAt(i)).setIsSelected(false);
    }

    /**
     * Highlight a button (to be used for reselect) and call the listener with
     * the selected color.
     *
     * @param buttonIndex The index of the button to be selected. Values
     *                    outside of the children range are silently
     *                    replaced with 0.
     */
    public void selectButton(int buttonIndex) {
        // Example: with 5 buttons, index 7 or -1 selects button 0. Other buttons are not
        // deselected here.
        if (buttonIndex >= getChildCount() || buttonIndex < 0) buttonIndex = 0;
        InkColorSelectionButton selectedButton =
                (InkColorSelectionButton) getChildAt(buttonIndex);

        selectedButton.setIsSelected(true);
        if (listener != null) listener.onColorChange(selectedButton.getColor());
    }

    /**
     * Analogous to selectButton, but using colors instead of indices to
     * select.
     *
     * @param selectedColor The color ARGB value to be selected.
     */
    public void selectColor(int selectedColor) {
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            InkColorSelectionButton selectedButton =
                    (InkColorSelectionButton) getChildAt(childIndex);

            // Only an exact ARGB match counts. If no button matches, nothing changes and the
            // listener is not called.
            if (selectedButton.getColor() == selectedColor) {
                notifyColorChange(selectedColor);
                selectedButton.setIsSelected(true);
                return;
            }
        }
    }

    /**
     * Get the index of the currently selected color in this button ink button
     * bar.
     *
     * @return index of the child (button) that is currently highlighted, or 0
     * if none are.
     */
    public int getSelectedColorIndex() {
        for (int i = 0; i < getChildCount(); i++) {
            InkColorSelectionButton selectedButton =
                    (InkColorSelectionButton) getChildAt(i);
            if (selectedButton.isSelected()) return i;
        }
        // Returns 0 both when button 0 is selected and when none is.
        return 0;
    }
}
