package com.valdedex.effects_sdk;

/**
 * Told by a DragImage after it has moved.
 */
interface MoveImageListener {
    /**
     * Called after the move has happened, with the offset of that move.
     */
    void onMove(int dx, int dy);
}
