// Colour balance: a shift toward red, green or blue (negative: cyan, magenta or yellow).
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec3 shift;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    gl_FragColor = vec4(clamp(color.rgb + shift, 0.0, 1.0), color.a);
}
