// Toon: colours posterized to quantizationLevels, black where the Sobel edge passes threshold.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 texelSize;
uniform float threshold;
uniform float quantizationLevels;

float lum(float dx, float dy) {
    return dot(texture2D(inputImageTexture, textureCoordinate + vec2(dx, dy) * texelSize).rgb,
               vec3(0.2125, 0.7154, 0.0721));
}

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float tl = lum(-1.0, -1.0), t = lum(0.0, -1.0), tr = lum(1.0, -1.0);
    float l = lum(-1.0, 0.0), r = lum(1.0, 0.0);
    float bl = lum(-1.0, 1.0), b = lum(0.0, 1.0), br = lum(1.0, 1.0);
    float h = -tl - 2.0 * t - tr + bl + 2.0 * b + br;
    float v = -bl - 2.0 * l - tl + br + 2.0 * r + tr;
    vec3 posterized = floor(color.rgb * quantizationLevels + 0.5) / quantizationLevels;
    gl_FragColor = vec4(posterized * (1.0 - step(threshold, length(vec2(h, v)))), color.a);
}
