package com.valdedex.effects_sdk;

/** Render settings passed along the filter pipeline; it carries none yet. */
class RendererOptions {
}
