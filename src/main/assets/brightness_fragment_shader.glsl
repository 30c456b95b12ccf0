// Brightness added to each colour.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float brightness;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    gl_FragColor = vec4(clamp(color.rgb + brightness, 0.0, 1.0), color.a);
}
