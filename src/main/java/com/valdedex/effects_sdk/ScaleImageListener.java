package com.valdedex.effects_sdk;

/**
 * Listener slot of a DragImage for scale changes; the image stores it but calls no member.
 */
interface ScaleImageListener {
}
