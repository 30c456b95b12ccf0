// Soft light blend of the overlay (second texture) onto the image: the W3C soft light formula,
// mixed in by the overlay's alpha times mixturePercent.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float mixturePercent;

vec3 d(vec3 b) {
    return mix(((16.0 * b - 12.0) * b + 4.0) * b, sqrt(b), step(0.25, b));
}

void main() {
    vec4 base = texture2D(inputImageTexture, textureCoordinate);
    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate);
    vec3 b = base.rgb;
    // The overlay's colour without its premultiplied alpha.
    vec3 s = overlay.rgb / max(overlay.a, 0.0001);
    vec3 blended = mix(b - (1.0 - 2.0 * s) * b * (1.0 - b), b + (2.0 * s - 1.0) * (d(b) - b), step(0.5, s));
    gl_FragColor = vec4(mix(b, blended, overlay.a * mixturePercent), base.a);
}
