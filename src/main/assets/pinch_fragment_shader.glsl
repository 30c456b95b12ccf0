// Pinch: within radius (a share of the width) of center, samples are drawn from farther out,
// squeezing the image toward the centre; a negative scale pushes it out.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 texelSize;
uniform vec2 center;
uniform float radius;
uniform float scale;

void main() {
    vec2 offset = textureCoordinate - center;
    float dist = length(offset * vec2(1.0, texelSize.x / texelSize.y));
    vec2 coordinate = textureCoordinate;
    if (dist < radius) {
        coordinate = center + offset * (1.0 + ((radius - dist) / radius) * scale);
    }
    gl_FragColor = texture2D(inputImageTexture, coordinate);
}
