package com.valdedex.effects_sdk;

import java.util.EnumSet;

/**
 * Selects which transform steps go into a view matrix (see DragImage.updateMatrix).
 */
class MatrixSettings {
    /**
     * The order of the constants does not matter to the sets below, as EnumSet membership does not
     * depend on it.
     */
    enum MatrixType { SCALE, IMAGE_SCALE, CHILD_SCALE, TRANSLATE, ROTATE }

    public static final EnumSet<MatrixType> ALL_SETTINGS = EnumSet.allOf(MatrixType.class);
    /**
     * Each NO_ set is every step but the one it names; it stays complete if a step is added to
     * MatrixType.
     */
    public static final EnumSet<MatrixType> NO_IMAGE_SCALE = EnumSet.complementOf(EnumSet.of(MatrixType.IMAGE_SCALE));
    public static final EnumSet<MatrixType> NO_CHILD_SCALE = EnumSet.complementOf(EnumSet.of(MatrixType.CHILD_SCALE));
    public static final EnumSet<MatrixType> NO_TRANSLATE = EnumSet.complementOf(EnumSet.of(MatrixType.TRANSLATE));

    /** The pure child scale: SCALE must be present for any scale to apply; no translation. */
    public static final EnumSet<MatrixType> CHILD_SCALE = EnumSet.of(MatrixType.SCALE, MatrixType.CHILD_SCALE);
}
