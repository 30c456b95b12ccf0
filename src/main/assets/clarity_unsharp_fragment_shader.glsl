// Unsharp mask, second pass: passTexture (the first pass's blur) blurred along blurStep; the
// image's difference from that blur is added back times intensity, then saturation is scaled.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D passTexture;
uniform vec2 blurStep;
uniform float intensity;
uniform float saturation;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 blur = texture2D(passTexture, textureCoordinate).rgb * 0.18;
    blur += (texture2D(passTexture, textureCoordinate - blurStep).rgb
           + texture2D(passTexture, textureCoordinate + blurStep).rgb) * 0.15;
    blur += (texture2D(passTexture, textureCoordinate - 2.0 * blurStep).rgb
           + texture2D(passTexture, textureCoordinate + 2.0 * blurStep).rgb) * 0.12;
    blur += (texture2D(passTexture, textureCoordinate - 3.0 * blurStep).rgb
           + texture2D(passTexture, textureCoordinate + 3.0 * blurStep).rgb) * 0.09;
    blur += (texture2D(passTexture, textureCoordinate - 4.0 * blurStep).rgb
           + texture2D(passTexture, textureCoordinate + 4.0 * blurStep).rgb) * 0.05;
    vec3 sharp = clamp(color.rgb + (color.rgb - blur) * intensity, 0.0, 1.0);
    float luminance = dot(sharp, vec3(0.2125, 0.7154, 0.0721));
    gl_FragColor = vec4(clamp(mix(vec3(luminance), sharp, saturation), 0.0, 1.0), color.a);
}
