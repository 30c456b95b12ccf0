// A nine-sample Gaussian blur along blurStep: the first pass of the blur-based filters.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 blurStep;

void main() {
    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.18;
    sum += (texture2D(inputImageTexture, textureCoordinate - blurStep)
          + texture2D(inputImageTexture, textureCoordinate + blurStep)) * 0.15;
    sum += (texture2D(inputImageTexture, textureCoordinate - 2.0 * blurStep)
          + texture2D(inputImageTexture, textureCoordinate + 2.0 * blurStep)) * 0.12;
    sum += (texture2D(inputImageTexture, textureCoordinate - 3.0 * blurStep)
          + texture2D(inputImageTexture, textureCoordinate + 3.0 * blurStep)) * 0.09;
    sum += (texture2D(inputImageTexture, textureCoordinate - 4.0 * blurStep)
          + texture2D(inputImageTexture, textureCoordinate + 4.0 * blurStep)) * 0.05;
    gl_FragColor = sum;
}
