package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * A FrameLayout whose children are grouped into named layers and drawn by this view, layer by
 * layer in level order. It keeps the active layer (the one hit-tested), the current image and
 * text selection, and can render every visible layer into a bitmap.
 */
class LayerView extends FrameLayout implements Parent {

    /** A function applied to the draggable children of every layer. */
    interface ApplyFunction {
        /**
         * Called once for each draggable, using the overload that matches its type.
         */
        void apply(DragImage dragImage);

        void apply(DragText dragText);
    }

    /** The layers in ascending level order; layers of equal level keep their creation order. */
    protected final List<Layer> layers = new ArrayList<Layer>();

    /** The layer searched by the hit tests; the first layer created until one is set. */
    protected Layer activeLayer;

    protected DragImage currentImage;
    protected DragText currentText;

    public LayerView(Context context) {
        super(context);
    }

    public LayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Called by the subclass constructors. */
    protected void init() {
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
        // Makes the ViewGroup ask getChildDrawingOrder, which puts touch dispatch in layer order.
        setChildrenDrawingOrderEnabled(true);
    }

    public Layer createLayer(String name, int level) {
        Layer layer = new Layer(name, level);
        // Walks back from the end past layers with a higher level, so an equal level goes after
        // the existing ones. For example, with levels [0, 2, 2], a new level 1 lands at index 1
        // and a new level 2 at index 3.
        int index = layers.size();
        while (index > 0 && layers.get(index - 1).getLevel() > level) {
            index--;
        }
        layers.add(index, layer);
        // Only the very first layer becomes active automatically. Later layers never change the
        // active one, even at a lower level.
        if (layers.size() == 1) {
            activeLayer = layer;
        }
        return layer;
    }

    public void setActiveLayer(Layer layer) {
        activeLayer = layer;
    }

    public Layer getActiveLayer() {
        return activeLayer;
    }

    /**
     * Adds the child as a real child view (its LayoutParams are kept) on top of the layer.
     * Draggables learn their layer and their parent.
     */
    public void addView(View child, Layer layer) {
        if (child instanceof DragImage) {
            DragImage image = (DragImage) child;
            image.setLayer(layer);
            image.setParentView(this);
        } else if (child instanceof DragText) {
            DragText text = (DragText) child;
            text.setLayer(layer);
            text.setParentView(this);
        }
        // The view is added both as a ViewGroup child (for layout and touch) and to the layer list
        // (for drawing order).
        super.addView(child);
        layer.getChildren().add(child);
    }

    public void removeView(View child, Layer layer) {
        super.removeView(child);
        layer.getChildren().remove(child);
        // A removed view cannot stay selected here. Its own selected flag is left as it is.
        if (child == currentImage) {
            currentImage = null;
        }
        if (child == currentText) {
            currentText = null;
        }
    }

    public void removeAllViews(Layer layer) {
        List<View> children = layer.getChildren();
        // Removes from the end because removeView shrinks this same list.
        while (!children.isEmpty()) {
            removeView(children.get(children.size() - 1), layer);
        }
    }

    /** Moves the child to the top of its layer. */
    public void moveToTop(View child, Layer layer) {
        // A child not in this layer is left alone and nothing is redrawn. Only the layer list
        // changes; getChildDrawingOrder picks up the new order for touches.
        if (layer.getChildren().remove(child)) {
            layer.getChildren().add(child);
            invalidate();
        }
    }

    public DragImage getCurrentImage() {
        return currentImage;
    }

    public DragText getCurrentText() {
        return currentText;
    }

    /**
     * Makes the image (or null) the selected one. The LayerView that holds the image keeps the same
     * selection, so a sticker picked through the outer layout is its holder's current image too.
     */
    public void selectImage(DragImage dragImage) {
        if (currentImage != null) {
            currentImage.setSelected(false);
            LayerView holder = holder(currentImage);
            // The holder is cleared only if it still points at the old image, so a holder that has
            // since selected another image keeps it.
            if (holder != null && holder.currentImage == currentImage) {
                holder.currentImage = null;
            }
        }
        currentImage = dragImage;
        if (dragImage != null) {
            dragImage.setSelected(true);
            LayerView holder = holder(dragImage);
            if (holder != null) {
                holder.currentImage = dragImage;
            }
        }
    }

    /** Like selectImage, for texts. */
    public void selectText(DragText dragText) {
        if (currentText != null) {
            currentText.setSelected(false);
            LayerView holder = holder(currentText);
            if (holder != null && holder.currentText == currentText) {
                holder.currentText = null;
            }
        }
        currentText = dragText;
        if (dragText != null) {
            dragText.setSelected(true);
            LayerView holder = holder(dragText);
            if (holder != null) {
                holder.currentText = dragText;
            }
        }
    }

    /** @return the LayerView other than this one that holds the child, or null */
    private LayerView holder(View child) {
        ViewParent parent = child.getParent();
        // Null when this view is the parent, because this view's own field is then set directly.
        return parent instanceof LayerView && parent != this ? (LayerView) parent : null;
    }

    /** Sets the selected flag of every draggable in every layer, down through nested layer views. */
    public void setAllSelected(boolean selected) {
        for (Layer layer : layers) {
            for (View child : layer.getChildren()) {
                if (child instanceof DragImage || child instanceof DragText) {
                    child.setSelected(selected);
                }
                // Nested layer views are reached even when they are not draggables themselves.
                if (child instanceof LayerView) {
                    ((LayerView) child).setAllSelected(selected);
                }
            }
        }
    }

    /**
     * Finds the topmost draggable image of the active layer under the point; inside an image that
     * has an active layer of its own, its children are searched first. An image that can neither
     * move, scale nor rotate is never returned.
     */
    public DragImage getDragObject(int x, int y) {
        if (activeLayer == null) {
            return null;
        }
        List<View> children = activeLayer.getChildren();
        // Walks from the end, since the last child is drawn on top.
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!(children.get(i) instanceof DragImage)) {
                continue;
            }
            DragImage image = (DragImage) children.get(i);
            // The nested search comes first, so a sticker inside an image wins over the image
            // around it.
            DragImage inner = image.getDragObject(x, y);
            if (inner != null) {
                return inner;
            }
            // A fixed image is passed over, and the search goes on to the images below it.
            if ((image.isMovable() || image.isScalable() || image.isRotatable())
                    && image.containsPoint(x, y)) {
                return image;
            }
        }
        return null;
    }

    /** Finds the topmost text of the active layer under the point, also in nested active layers. */
    public DragText getDragText(int x, int y) {
        if (activeLayer == null) {
            return null;
        }
        List<View> children = activeLayer.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            View child = children.get(i);
            // Texts need no move, scale or rotate check. A nested layer view is searched after a
            // text at the same position.
            if (child instanceof DragText && ((DragText) child).containsPoint(x, y)) {
                return (DragText) child;
            }
            if (child instanceof LayerView) {
                DragText inner = ((LayerView) child).getDragText(x, y);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** @return the first current image of the layer views in the active layer, or null */
    public DragImage getActiveLayerCurrentImage() {
        if (activeLayer == null) {
            return null;
        }
        for (View child : activeLayer.getChildren()) {
            // This is the first match in list order, which is the lowest one drawn, not the
            // topmost.
            if (child instanceof LayerView && ((LayerView) child).currentImage != null) {
                return ((LayerView) child).currentImage;
            }
        }
        return null;
    }

    /** Applies the function to the draggables that are direct children of any layer. */
    public void applyFunctionToLayers(ApplyFunction function) {
        // Not recursive, unlike setAllSelected: draggables inside nested layer views are not
        // visited.
        for (Layer layer : layers) {
            for (View child : layer.getChildren()) {
                if (child instanceof DragImage) {
                    function.apply((DragImage) child);
                } else if (child instanceof DragText) {
                    function.apply((DragText) child);
                }
            }
        }
    }

    /**
     * Renders every visible layer into a new bitmap of the given size, whatever this view's own
     * visibility. Returns null when memory runs out.
     */
    public Bitmap createLayoutBitmap(int w, int h) {
        try {
            // ARGB_8888 takes four bytes per pixel, so 1080x1080 needs 4,665,600 bytes.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            dispatchDraw(new Canvas(bitmap));
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Draws through onDraw alone: a DragImage's onDraw draws its picture and then its layers
     * itself, so the ViewGroup pass would draw the children twice.
     */
    @Override
    public void draw(Canvas canvas) {
        onDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dispatchDraw(canvas);
    }

    /**
     * Draggable images are laid out at their own position and drag size (set off the UI thread
     * while saving, so it requests no layout), so a touch reaches them in the
     * coordinates they draw in (the main photo's strokes, for one).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // FrameLayout lays out every child first; draggables are then placed again at their own
        // position.
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DragImage) {
                DragImage image = (DragImage) child;
                // For example, position 40,30 with a drag size of 200x100 gives bounds 40,30 to
                // 240,130.
                image.layout(image.getLeftPosition(), image.getTopPosition(),
                        image.getLeftPosition() + image.getDragWidth(),
                        image.getTopPosition() + image.getDragHeight());
            }
        }
    }

    /**
     * Draws the visible children of the visible layers. Draggables place themselves with their
     * own matrices relative to this view's position (the same mapping the hit tests use through
     * setMatrix); other views are drawn at their layout position.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Layer layer : layers) {
            if (!layer.isVisible()) {
                continue;
            }
            for (View child : layer.getChildren()) {
                // INVISIBLE and GONE children are both skipped.
                if (child.getVisibility() != VISIBLE) {
                    continue;
                }
                // Save and restore keep one child's translation from carrying over to the next.
                canvas.save();
                if (child instanceof DragImage || child instanceof DragText) {
                    // In this class the offset is 0,0.
                    canvas.translate(getLeftPosition(), getTopPosition());
                } else {
                    canvas.translate(child.getLeft(), child.getTop());
                }
                child.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Touches reach the children in the order dispatchDraw draws them, the topmost first (children
     * in no layer take them last).
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        // Rebuilt and sorted on every call, and the ViewGroup calls this once per drawing
        // position.
        final List<View> drawn = new ArrayList<View>();
        for (Layer layer : layers) {
            drawn.addAll(layer.getChildren());
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < childCount; i++) {
            order.add(i);
        }
        // indexOf gives -1 for a child in no layer, so it sorts before every layered child. The
        // sort is stable, so ties keep ViewGroup order.
        Collections.sort(order, (a, b) -> drawn.indexOf(getChildAt(a)) - drawn.indexOf(getChildAt(b)));
        return order.get(drawingPosition);
    }

    /**
     * The drawing origin for draggables; a plain layout puts it at zero.
     */
    public int getLeftPosition() {
        return 0;
    }

    public int getTopPosition() {
        return 0;
    }

    /**
     * The image area is the whole view, starting at the origin.
     */
    public void getImageRect(RectF imageRect) {
        imageRect.set(0, 0, getWidth(), getHeight());
    }

    @Override
    public void getRect(RectF rect) {
        rect.set(0, 0, getWidth(), getHeight());
    }

    @Override
    public RectF calculateRegion() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /** A plain layout adds no transform. */
    @Override
    public void setMatrix(Matrix matrix, EnumSet<MatrixSettings.MatrixType> matrixSettings) {
    }

    /**
     * A plain layout has no offset to apply.
     */
    public void offsetRect(RectF rect) {
    }

    @Override
    public float getScale() {
        // A plain layout has no scaling.
        return 1f;
    }
}
