// Hue blend of the overlay (second texture) onto the image: the overlay's hue with the image's saturation and luminosity (W3C),
// mixed in by the overlay's alpha times mixturePercent.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float mixturePercent;

float lum(vec3 c) {
    return dot(c, vec3(0.3, 0.59, 0.11));
}

vec3 clipColor(vec3 c) {
    float l = lum(c);
    float n = min(min(c.r, c.g), c.b);
    float x = max(max(c.r, c.g), c.b);
    if (n < 0.0) c = l + (c - l) * l / (l - n);
    if (x > 1.0) c = l + (c - l) * (1.0 - l) / (x - l);
    return c;
}

vec3 setLum(vec3 c, float l) {
    return clipColor(c + (l - lum(c)));
}

float sat(vec3 c) {
    return max(max(c.r, c.g), c.b) - min(min(c.r, c.g), c.b);
}

vec3 setSat(vec3 c, float s) {
    float n = min(min(c.r, c.g), c.b);
    float range = max(max(c.r, c.g), c.b) - n;
    return range > 0.0 ? (c - n) * s / range : vec3(0.0);
}

void main() {
    vec4 base = texture2D(inputImageTexture, textureCoordinate);
    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate);
    vec3 b = base.rgb;
    // The overlay's colour without its premultiplied alpha.
    vec3 s = overlay.rgb / max(overlay.a, 0.0001);
    vec3 blended = setLum(setSat(s, sat(b)), lum(b));
    gl_FragColor = vec4(mix(b, blended, overlay.a * mixturePercent), base.a);
}
