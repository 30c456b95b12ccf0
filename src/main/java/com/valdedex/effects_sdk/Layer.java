package com.valdedex.effects_sdk;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of child views inside a LayerView. Layers are drawn in ascending level order,
 * children in the order of this list, so the last child is the topmost.
 */
class Layer {
    private final String name;
    private final int level;
    /**
     * The views here are also real children of the LayerView. Change them only through LayerView
     * so both lists stay in step.
     */
    private final List<View> children = new ArrayList<View>();
    private boolean visible = true;

    /**
     * The level is fixed at creation. LayerView places the layer by it only when the layer is
     * created.
     */
    Layer(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    /** @return the live list of children; LayerView keeps it in step with its views */
    public List<View> getChildren() {
        return children;
    }

    public boolean isVisible() {
        return visible;
    }

    /** An invisible layer is skipped when drawing; its views stay where they are. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
