// Emboss: the 3x3 kernel (-2i -i 0 / -i 1 i / 0 i 2i) for intensity i.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 texelSize;
uniform float intensity;

vec3 at(float dx, float dy) {
    return texture2D(inputImageTexture, textureCoordinate + vec2(dx, dy) * texelSize).rgb;
}

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 relief = intensity * (2.0 * (at(1.0, 1.0) - at(-1.0, -1.0))
                               + at(1.0, 0.0) + at(0.0, 1.0) - at(-1.0, 0.0) - at(0.0, -1.0));
    gl_FragColor = vec4(clamp(color.rgb + relief, 0.0, 1.0), color.a);
}
