package com.valdedex.effects_sdk;

/**
 * Listener slot of a DragImage for rotation changes; the image stores it but calls no member.
 */
interface RotateImageListener {
}
