// Tilt shift, second pass: passTexture (the first pass's blur) blurred along blurStep, mixed in
// above 0.4 and below 0.6 of the height, fading in over 0.2.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D passTexture;
uniform vec2 blurStep;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec4 blur = texture2D(passTexture, textureCoordinate) * 0.18;
    blur += (texture2D(passTexture, textureCoordinate - blurStep)
           + texture2D(passTexture, textureCoordinate + blurStep)) * 0.15;
    blur += (texture2D(passTexture, textureCoordinate - 2.0 * blurStep)
           + texture2D(passTexture, textureCoordinate + 2.0 * blurStep)) * 0.12;
    blur += (texture2D(passTexture, textureCoordinate - 3.0 * blurStep)
           + texture2D(passTexture, textureCoordinate + 3.0 * blurStep)) * 0.09;
    blur += (texture2D(passTexture, textureCoordinate - 4.0 * blurStep)
           + texture2D(passTexture, textureCoordinate + 4.0 * blurStep)) * 0.05;
    float y = textureCoordinate.y;
    float amount = 1.0 - smoothstep(0.2, 0.4, y) + smoothstep(0.6, 0.8, y);
    gl_FragColor = mix(color, blur, amount);
}
