package valmeMex.valmeMex.ImageEdit;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Class that holds data for ImageEditor that will survive orientation change
 * without destroying the current activity.
 */
public class ImageEditViewModel extends ViewModel
{
    /**
     * List of elements already existing on the screen to be preserved across
     * configuration changes, and tracked if needed to be deleted later.
     */
    private final ArrayList<MarkupElement> markupElements;

    /**
     * Create a new ImageEditViewModel to store and manipulate data relevant
     * to configuration changes and keep them correct across device
     * transformations.
     */
    public ImageEditViewModel() {
        // The list is held by the ViewModel so the markup outlives view recreation. The view
        // transforms these same objects in place.
        markupElements = new ArrayList<>();
    }

    /**
     * Add a new MarkupElement to the already existing ones currently tracked.
     *
     * @param markupElement The MarkupElement to be added to the other ones.
     */
    public void addMarkupElement(MarkupElement markupElement) {
        markupElements.add(markupElement);
    }

    /**
     * Get the list of stored MarkupElement items.
     *
     * @return currently stored MarkupElement items.
     */
    public ArrayList<MarkupElement> getMarkupElements() { return markupElements; }

    /**
     * Delete the last MarkupElement added to the elements ArrayList.
     *
     * @return true if an element has been successfully deleted, or false if
     * there are no elements tracked.
     */
    public boolean removeLastMarkupElement() {
        // An empty list returns false, so the caller does not redraw needlessly.
        if (markupElements.isEmpty()) return false;

        markupElements.remove(markupElements.size() - 1);
        Logger.logDebug("removed last element. Count: " + markupElements.size());
        return true;
    }
}
