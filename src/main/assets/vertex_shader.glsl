// Shared vertex shader: a full-screen quad whose texture coordinates follow its corners.
attribute vec4 position;
varying vec2 textureCoordinate;

void main() {
    gl_Position = position;
    textureCoordinate = position.xy * 0.5 + 0.5;
}
