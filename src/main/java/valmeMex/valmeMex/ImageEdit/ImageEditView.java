package valmeMex.valmeMex.ImageEdit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * This is the view which shows the image being edited.
 */
public class ImageEditView extends View
{
    /**
     * State variable used by the free drawing function that keeps track of
     * whether the last points on the drawn path were inside or outside of the
     * image bitmap.
     */
    boolean isDrawingOutOfBounds = false;

    /**
     * Reference to the ViewModel that holds the markup elements shown by
     * this view.
     */
    private ImageEditViewModel viewModel;

    /**
     * Set the ViewModel that holds the markup elements of this view.
     *
     * @param viewModel the ViewModel to use.
     */
    public void setViewModel(ImageEditViewModel viewModel)
    {
        this.viewModel = viewModel;
    }

    /**
     * Maximum zoom level as a multiplier for the initial picture height and
     * width.
     */
    private static final int MAX_ZOOM_LEVEL = 8;

    /**
     * The matrix which contains the relative distance that the image must be
     * redrawn in relation to the currently made transformations (zoom/pan).
     */
    private Matrix backgroundMatrix;

    /**
     * The matrix which contains the relative distance that the image must be
     * redrawn in relation to the initial bitmap position on the ImageEditView.
     */
    private Matrix initialBackgroundMatrix;

    /**
     * This matrix is ONLY used as a way to multiply with input positions that
     * need to change based on the zoom level in order to have pixel perfect
     * ink that is always visible on the screen, no matter the zoom level.
     * <p>
     * It needs to do the following tasks:
     * 1. keep track of the zoom level
     * 2. be multipliable with a x,y pair
     * 3. provide a (separate) vector with the width and length of the image,
     *    adjusted to the zoom level, using the same transform matrix.
     */
    private Matrix transientEffectMatrix;

    /**
     * The paint that is used to draw the markup elements and to do free writing.
     */
    private Paint markupPaint;

    /**
     * Dithering Bitmap paint
     */
    public Paint bitmapPaint;

    /**
     * Bitmap shown as the background of this view.
     */
    public Bitmap backgroundBitmap;

    /**
     * Constructor used by android when instantiating this view.
     * <p>
     * The attributes from XML are not used.
     *
     * @param context unused.
     * @param attributeSet  unused.
     */
    public ImageEditView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    /**
     * Initialization routine.
     */
    private void init() {
        // Created here rather than with the other matrices because it starts as identity and
        // collects every zoom and pan from then on; it is never replaced.
        transientEffectMatrix = new Matrix();

        markupPaint = new Paint();
        markupPaint.setColor(Color.RED);
        markupPaint.setStyle(Paint.Style.STROKE);
        markupPaint.setStrokeCap(Paint.Cap.ROUND);
        markupPaint.setStrokeWidth(10);
        // this bitmapPaint is used to draw the background bitmap with
        // dithering enabled.
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fit the image into the view the first time it is laid out.
        if (initialBackgroundMatrix.isIdentity()) calculateBackgroundMatrix();
    }

    /**
     * Called when the current activity is being recreated (due to orientation
     * change, etc..) to allow for some of the stored values to be updated to
     * accommodate for the incoming change.
     */
    public void onViewBeingRecreated() {
        // Undoes the on-screen transforms in reverse order of how they were applied: first the
        // accumulated zoom/pan, then the initial fit. The elements end up in bitmap coordinates,
        // so the next calculateBackgroundMatrix can map them into the new view size.
        Matrix savedTransientEffectMatrixInverted = new Matrix();
        transientEffectMatrix.invert(savedTransientEffectMatrixInverted);
        Matrix initialBackgroundMatrixInverted = new Matrix();
        initialBackgroundMatrix.invert(initialBackgroundMatrixInverted);

        transformAllElements(savedTransientEffectMatrixInverted);
        transformAllElements(initialBackgroundMatrixInverted);
    }

    /**
     * Draw the markup and background image to the canvas.
     *
     * @param canvas The canvas that the image will be drawn on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(backgroundBitmap, backgroundMatrix, bitmapPaint);

        // Draw elements on canvas which are not empty.
        for (MarkupElement markupElement : viewModel.getMarkupElements())
            if (!markupElement.isEmpty())
                markupElement.drawOnCanvas(canvas);
    }

    /**
     * Change the ink color of all subsequently drawn elements.
     *
     * @param newColor The new color that will be used.
     */
    public void setPaintColor(int newColor) {
        markupPaint.setColor(newColor);
    }

    /**
     * Get a Paint which is used for drawing markup on the canvas. The color is
     * based on the current markup color.
     *
     * @return A Paint object which can be used to draw on the canvas.
     */
    private Paint getPaintForMarkup() {
        return new Paint(markupPaint);
    }

    /**
     * Make changes to the current free draw path.
     *
     * @param canvasX the X position to draw.
     * @param canvasY the Y position to draw.
     * @param state  the state of the path to update to.
     */
    public void onFreeDrawPathUpdate(float canvasX, float canvasY, PathUpdateState state) {
        // If there is a currently active free draw element, get it now:
        FreeDrawElement currentFreeDrawElement = getCurrentFreeDrawElement();

        boolean isDrawingAtCurrentLocationOutOfBounds = !isPointOnBackground(canvasX, canvasY);

        switch (state) {
            // Create a new empty path:
            case NEW:
                FreeDrawElement newFreeDrawElement = new FreeDrawElement(
                        new Path(), getPaintForMarkup());

                // Starts at the touch point even when it is off the image, because NEW does not
                // check the bounds.
                newFreeDrawElement.path.moveTo(canvasX, canvasY);
                viewModel.addMarkupElement(newFreeDrawElement);
                break;
            // Update the current path to a new destinations:
            case UPDATE:
                if (currentFreeDrawElement == null ||
                        isDrawingAtCurrentLocationOutOfBounds)
                    break;

                // Coming back onto the image after leaving it starts a new sub-path. This keeps a
                // straight line from being drawn across the area outside the image.
                if (isDrawingOutOfBounds)
                    currentFreeDrawElement.path.moveTo(
                            canvasX, canvasY);
                currentFreeDrawElement.path.lineTo(
                        canvasX,  canvasY);

                invalidate();
                break;
            // Finalize the path:
            case LAST:
                if (currentFreeDrawElement != null)
                    currentFreeDrawElement.isFinal = true;

                break;
        }

        // Updated after every state, so UPDATE always compares with the previous touch point.
        isDrawingOutOfBounds = isDrawingAtCurrentLocationOutOfBounds;
    }

    /**
     * Draw a rectangle on the background.
     *
     * @param canvasX the x position of the rect.
     * @param canvasY the y position of the rect.
     */
    public RectElement drawRect(float canvasX, float canvasY) {
        // The new rectangle is 20x20 canvas pixels from the tap. The caller grows it later through
        // update().
        RectElement rectElement = new RectElement(
                canvasX, canvasY, canvasX + 20, canvasY + 20, getPaintForMarkup());

        viewModel.addMarkupElement(rectElement);
        return rectElement;
    }

    /**
     * Draw an arrow on the background image.
     *
     * @param canvasX The x coordinate of where the arrow was tapped.
     * @param canvasY The y coordinate of where the arrow was tapped.
     */
    public ArrowElement drawArrow(float canvasX, float canvasY) {
        // Takes the current zoom from transientEffectMatrix, so the arrow can size itself for the
        // zoom level. At 2x zoom, tempScale is 2.
        MatrixValues matrixValues = new MatrixValues(transientEffectMatrix);
        float tempScale = matrixValues.scale();

        ArrowElement arrowElement = new ArrowElement(
                canvasX, canvasY, canvasX + 10, canvasY, tempScale, getPaintForMarkup());

        viewModel.addMarkupElement(arrowElement);
        return arrowElement;
    }

    /**
     * Draw an oval on the background image.
     *
     * @param canvasX the x position of the oval.
     * @param canvasY the y position of the oval.
     */
    public OvalElement drawOval(float canvasX, float canvasY) {
        // The new oval is 20 wide and 10 high from the tap, in canvas pixels.
        OvalElement ovalElement = new OvalElement(
                canvasX, canvasY, canvasX + 20, canvasY + 10, getPaintForMarkup());
        viewModel.addMarkupElement(ovalElement);

        return ovalElement;
    }

    /**
     * Draw a text on the background image.
     *
     * @param markupText Text to be drawn.
     * @param canvasX x position of the text.
     * @param canvasY y position of the text.
     * @param textSize text size to be displayed.
     */
    public TextElement drawText(String markupText, float canvasX, float canvasY, float textSize) {
        TextElement textElement = new TextElement(markupText,
                canvasX, canvasY, getPaintForMarkup(), textSize);

        viewModel.addMarkupElement(textElement);
        return textElement;
    }

    /**
     * Remove the last markup element from the stack.
     */
    public void removeLastElement() {
        if (viewModel.removeLastMarkupElement())
            invalidate();
    }

    /**
     * Get a "manipulate-able" MarkupElement that is at the specified
     * coordinates, if any, or null, if there is none.
     *
     * If more than one elements would be acceptable, it returns the most
     * recent one.
     *
     * @param canvasX x position on the displayed image where to search for
     *                markup elements.
     * @param canvasY y position on the displayed image where to search for
     *                markup elements.
     * @return The first MarkupElement that is manipulate-able at the tapped
     * point, or null if none is found.
     */
    public MarkupElement getElementInPoint(float canvasX, float canvasY) {
        ArrayList<MarkupElement> markupElements = viewModel.getMarkupElements();
        // Searches from newest to oldest, so the element drawn on top wins when elements overlap.
        for (int i = markupElements.size() - 1; i >= 0; i--) {
            MarkupElement markupElement = markupElements.get(i);
            if (markupElement.isPointInsideElement(canvasX, canvasY)) {
                return markupElement;
            }
        }

        return null;
    }

    /**
     * Get the current active free draw element, if any; if no such element
     * exists null is returned instead.
     *
     * @return An already existing free draw element that has isFinal==false.
     */
    private FreeDrawElement getCurrentFreeDrawElement() {
        ArrayList<MarkupElement> markupElements = viewModel.getMarkupElements();
        if (markupElements.isEmpty()) return null;

        MarkupElement lastElement = markupElements.get(markupElements.size() - 1);
        // Only the last element is checked for being an unfinished free draw
        // element.
        if (lastElement instanceof FreeDrawElement && !lastElement.isFinal)
            return (FreeDrawElement) lastElement;

        return null;
    }

    /**
     * Determine whether a point is between the bounds of the displayed
     * background image, or outside of them.
     *
     * @param canvasX x coordinate of the point to check.
     * @param canvasY y coordinate of the point to check.
     * @return true if the point is over the displayed image, and false
     * otherwise.
     */
    private boolean isPointOnBackground(float canvasX, float canvasY) {
        MatrixValues matrixValues = new MatrixValues(backgroundMatrix);

        float imageToCanvasScale = matrixValues.scale();
        float imageOnScreenWidth = backgroundBitmap.getWidth() * imageToCanvasScale;
        float imageOnScreenHeight = backgroundBitmap.getHeight() * imageToCanvasScale;
        float imageToCanvasTranslateX = matrixValues.xTranslate();
        float imageToCanvasTranslateY = matrixValues.yTranslate();

        return canvasX >= imageToCanvasTranslateX
                && canvasX <= imageOnScreenWidth + imageToCanvasTranslateX
                && canvasY >= imageToCanvasTranslateY
                && canvasY <= imageOnScreenHeight + imageToCanvasTranslateY;
    }

    /**
     * Scale the markups elements and the displayed image around the specified
     * point.
     *
     * @param scale By what factor the canvas and all markup elements should be
     *              scaled.
     * @param pivotX The x coordinate of the pivot point for scaling.
     * @param pivotY The y coordinate of the pivot point for scaling.
     * @return true if the image was scaled, or false if the scaling was
     * refused.
     */
    public boolean scale(float scale, float pivotX, float pivotY) {
        // When zooming out, the zoom is refused once the image would fit inside the view on both
        // axes. Otherwise the pivot is moved so the image does not pull away from an edge.
        if (scale < 1) {
            MatrixValues matrixValues = new MatrixValues(backgroundMatrix);
            float imageToCanvasScale = matrixValues.scale();
            float xTranslate         = matrixValues.xTranslate();
            float yTranslate         = matrixValues.yTranslate();

            float imageOnScreenWidth = backgroundBitmap.getWidth() * imageToCanvasScale;
            float imageOnScreenHeight = backgroundBitmap.getHeight() * imageToCanvasScale;

            float viewWidth = getMeasuredWidth();
            float viewHeight = getMeasuredHeight();

            // Example: a 2000px-wide image in a 1000px view with scale 0.4 gives 800 <= 1000. If
            // the height also fits, nothing is changed.
            if (imageOnScreenWidth * scale <= viewWidth && imageOnScreenHeight * scale <= viewHeight)
                return false;

            // If the right edge is already inside the view, pivot on the view centre when the
            // image is centred (left edge at or past 0), otherwise on the right edge. If only the
            // left edge is inside, pivot on 0.
            if (imageOnScreenWidth + xTranslate <= viewWidth)
                pivotX = xTranslate >= 0 ? viewWidth / 2f : viewWidth;
            else if (xTranslate >= 0)
                pivotX = 0;

            if (imageOnScreenHeight + yTranslate <= viewHeight)
                pivotY = yTranslate >= 0 ? viewHeight / 2f : viewHeight;
            else if (yTranslate >= 0)
                pivotY = 0;
        }
        else
        {
            MatrixValues tempMatrixValues = new MatrixValues(transientEffectMatrix);
            float tempScale = tempMatrixValues.scale();

            // Don't allow zooming in too much
            if (tempScale > MAX_ZOOM_LEVEL) return false;
        }

        Matrix scaleTransform = new Matrix();

        // All three matrices get the same postScale, so the image, the zoom tracker and the stored
        // elements stay in step.
        backgroundMatrix.postScale(scale, scale, pivotX, pivotY);
        transientEffectMatrix.postScale(scale, scale, pivotX, pivotY);
        scaleTransform.postScale(scale, scale, pivotX, pivotY);

        transformAllElements(scaleTransform);
        // New strokes are thickened with the zoom. They then shrink back correctly when the
        // elements are mapped to bitmap coordinates for saving.
        markupPaint.setStrokeWidth(markupPaint.getStrokeWidth() * scale);

        invalidate();
        return true;
    }

    /**
     * Drag the image displayed and all markup elements by the specified
     * distance on the x and y axis.
     *
     * Prevents dragging too far (over or undershooting the canvas size).
     *
     * @param dx The distance to move the image on the x axis.
     * @param dy The distance to move the image on the y axis.
     */
    public void drag(float dx, float dy) {
        MatrixValues matrixValues = new MatrixValues(backgroundMatrix);

        float imageToCanvasScale = matrixValues.scale();
        float imageOnScreenWidth = backgroundBitmap.getWidth() * imageToCanvasScale;
        float imageOnScreenHeight = backgroundBitmap.getHeight() * imageToCanvasScale;

        float viewWidth = getMeasuredWidth();
        float viewHeight = getMeasuredHeight();

        float imageToCanvasTranslateX = matrixValues.xTranslate();
        float xTranslateFinal = imageToCanvasTranslateX + imageOnScreenWidth;
        float imageToCanvasTranslateY = matrixValues.yTranslate();
        float yTranslateFinal = imageToCanvasTranslateY + imageOnScreenHeight;

        // An axis where the image fits on screen does not pan. Otherwise dx is clamped so that no
        // gap opens at the left or right edge. Example: translateX = -50 and dx = 80 gives dx =
        // 50.
        if (imageOnScreenWidth <= viewWidth)
            dx = 0;
        else if (imageToCanvasTranslateX + dx > 0)
            dx = -1 * imageToCanvasTranslateX;
        else if (xTranslateFinal + dx < viewWidth)
            dx = viewWidth - xTranslateFinal;

        if (imageOnScreenHeight <= viewHeight)
            dy = 0;
        else if (imageToCanvasTranslateY + dy > 0)
            dy = -1 * imageToCanvasTranslateY;
        else if (yTranslateFinal + dy < viewHeight)
            dy = viewHeight - yTranslateFinal;

        Matrix translateTransform = new Matrix();

        backgroundMatrix.postTranslate(dx, dy);
        transientEffectMatrix.postTranslate(dx, dy);
        translateTransform.postTranslate(dx, dy);

        transformAllElements(translateTransform);

        invalidate();
    }

    /**
     * Set the image that is displayed at the background of the edit view.
     *
     * @param backgroundImage A bitmap to display on the ImageEditView's
     *                        background.
     */
    public void setBackgroundBitmap(Bitmap backgroundImage) {
        initialBackgroundMatrix = new Matrix();
        backgroundBitmap = backgroundImage;
    }

    /**
     * Calculate how the backgroundBitmap should be scaled so that the entire
     * bitmap fits inside this view and is centered.
     */
    private void calculateBackgroundMatrix() {
        float bitmapWidth = backgroundBitmap.getWidth();
        float bitmapHeight = backgroundBitmap.getHeight();
        float backgroundWidth = getWidth();
        float backgroundHeight = getHeight();
        float applicationScale;
        float xOffset = 0;
        float yOffset = 0;

        // We check whether to match the widths or heights with the scaled
        // image, so that the whole image fits in the view. This is why we
        // compare the aspect ratios below.
        if ((backgroundWidth / backgroundHeight) > (bitmapWidth / bitmapHeight)) {
            // Case 1: The view has wider proportions. Fit the height and
            // center the image horizontally.
            applicationScale = (backgroundHeight / bitmapHeight);
            xOffset = (backgroundWidth - (bitmapWidth * applicationScale)) / 2;
        } else {
            // Case 2: The view has higher proportions. Fit the width and
            // center the image vertically.
            applicationScale = (backgroundWidth / bitmapWidth);
            yOffset = (backgroundHeight - (bitmapHeight * applicationScale)) / 2;
        }

        // TODO: set matrix properly (not post)
        initialBackgroundMatrix.postScale(applicationScale, applicationScale);
        initialBackgroundMatrix.postTranslate(xOffset, yOffset);
        // backgroundMatrix starts as a copy of initialBackgroundMatrix, so later zooms and pans
        // leave the initial fit untouched for the save and recreate inversions.
        backgroundMatrix = new Matrix(initialBackgroundMatrix);

        // Elements are stored in bitmap coordinates until this point, for example after
        // onViewBeingRecreated. Applying the fit here brings them onto the screen.
        transformAllElements(backgroundMatrix);
    }

    /**
     * Returns a copy of this view's MarkupElements, but adapted to have their
     * coordinates mapped at an untransformed image (without any scaling,
     * dragging, etc.)
     *
     * @return An ArrayList of markup items, whose coordinates are now relative
     * to the original background bitmap, with a 0-0 offset and at original
     * size.
     */
    public ArrayList<MarkupElement> getElementsForSaving() {
        Matrix savedTransientEffectMatrixInverted = new Matrix();
        transientEffectMatrix.invert(savedTransientEffectMatrixInverted);
        Matrix initialBackgroundMatrixInverted = new Matrix();
        initialBackgroundMatrix.invert(initialBackgroundMatrixInverted);

        // The order matters: the zoom/pan is undone first, then the initial fit, mirroring the
        // order in which they were applied. The stored elements stay unchanged because
        // cloneAndTransform works on copies.
        Matrix[] transformationMatrices = new Matrix[] {
                savedTransientEffectMatrixInverted, initialBackgroundMatrixInverted };

        ArrayList<MarkupElement> markupElements = viewModel.getMarkupElements();
        ArrayList<MarkupElement> returnList = new ArrayList<>(markupElements.size());
        for (MarkupElement markupElement : markupElements)
            returnList.add(markupElement.cloneAndTransform(transformationMatrices));

        return returnList;
    }

    /**
     * Get whether this view has markup elements.
     *
     * @return true if there is at least one markup element, or false if there
     * isn't.
     */
    public boolean hasMarkupElements() {
        return !viewModel.getMarkupElements().isEmpty();
    }

    /**
     * Transforms all elements by applying a specified transform matrix to it.
     *
     * @param transformationMatrix The matrix to apply to all stored markup
     *                             elements.
     */
    private void transformAllElements(Matrix transformationMatrix) {
        for (MarkupElement markupElement : viewModel.getMarkupElements())
            markupElement.transform(transformationMatrix);
    }
}
