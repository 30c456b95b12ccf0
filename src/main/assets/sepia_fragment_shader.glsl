// The sepia colour matrix.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 sepia = vec3(dot(color.rgb, vec3(0.3588, 0.7044, 0.1368)),
                      dot(color.rgb, vec3(0.2990, 0.5870, 0.1140)),
                      dot(color.rgb, vec3(0.2392, 0.4696, 0.0912)));
    gl_FragColor = vec4(min(sepia, 1.0), color.a);
}
