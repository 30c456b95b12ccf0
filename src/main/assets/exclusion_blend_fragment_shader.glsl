// Exclusion blend of the overlay (second texture) onto the image: b + s - 2bs,
// mixed in by the overlay's alpha times mixturePercent.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float mixturePercent;

void main() {
    vec4 base = texture2D(inputImageTexture, textureCoordinate);
    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate);
    vec3 b = base.rgb;
    // The overlay's colour without its premultiplied alpha.
    vec3 s = overlay.rgb / max(overlay.a, 0.0001);
    vec3 blended = b + s - 2.0 * b * s;
    gl_FragColor = vec4(mix(b, blended, overlay.a * mixturePercent), base.a);
}
