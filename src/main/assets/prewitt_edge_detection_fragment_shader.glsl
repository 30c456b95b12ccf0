// Prewitt edge detection: the edge strength of the luminance, white edges on black.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 texelSize;

float lum(float dx, float dy) {
    return dot(texture2D(inputImageTexture, textureCoordinate + vec2(dx, dy) * texelSize).rgb,
               vec3(0.2125, 0.7154, 0.0721));
}

void main() {
    float tl = lum(-1.0, -1.0), t = lum(0.0, -1.0), tr = lum(1.0, -1.0);
    float l = lum(-1.0, 0.0), r = lum(1.0, 0.0);
    float bl = lum(-1.0, 1.0), b = lum(0.0, 1.0), br = lum(1.0, 1.0);
    float h = -tl - t - tr + bl + b + br;
    float v = -bl - l - tl + br + r + tr;
    gl_FragColor = vec4(vec3(length(vec2(h, v))), 1.0);
}
