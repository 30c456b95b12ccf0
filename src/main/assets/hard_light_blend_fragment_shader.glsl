// Hard light blend of the overlay (second texture) onto the image: 2bs where s < 0.5, else 1 - 2(1-b)(1-s),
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
    vec3 blended = mix(2.0 * b * s, 1.0 - 2.0 * (1.0 - b) * (1.0 - s), step(0.5, s));
    gl_FragColor = vec4(mix(b, blended, overlay.a * mixturePercent), base.a);
}
