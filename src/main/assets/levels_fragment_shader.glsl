// Levels: black..white stretched to 0..1 with a gamma curve, on the channels selected.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float black;
uniform float white;
uniform float gamma;
uniform vec3 channels;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 leveled = pow(clamp((color.rgb - black) / (white - black), 0.0, 1.0), vec3(gamma));
    gl_FragColor = vec4(mix(color.rgb, leveled, channels), color.a);
}
