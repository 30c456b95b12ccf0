// Tone curve: each channel looked up in its own channel of the 256x1 curve texture.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D toneCurveTexture;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    // Level n sits at the centre of texel n.
    vec3 lookup = color.rgb * (255.0 / 256.0) + 0.5 / 256.0;
    gl_FragColor = vec4(texture2D(toneCurveTexture, vec2(lookup.r, 0.5)).r,
                        texture2D(toneCurveTexture, vec2(lookup.g, 0.5)).g,
                        texture2D(toneCurveTexture, vec2(lookup.b, 0.5)).b,
                        color.a);
}
