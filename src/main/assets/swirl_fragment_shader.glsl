// Swirl: within radius (a share of the width) of center, samples are rotated by up to
// 8 * angle radians, most at the centre.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 texelSize;
uniform vec2 center;
uniform float radius;
uniform float angle;

void main() {
    vec2 aspect = vec2(1.0, texelSize.x / texelSize.y);
    vec2 offset = (textureCoordinate - center) * aspect;
    float dist = length(offset);
    vec2 coordinate = textureCoordinate;
    if (dist < radius) {
        float percent = (radius - dist) / radius;
        float theta = percent * percent * angle * 8.0;
        float s = sin(theta);
        float c = cos(theta);
        coordinate = center + vec2(dot(offset, vec2(c, -s)), dot(offset, vec2(s, c))) / aspect;
    }
    gl_FragColor = texture2D(inputImageTexture, coordinate);
}
