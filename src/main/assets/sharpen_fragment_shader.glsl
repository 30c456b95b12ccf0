// Each colour pushed away from the mean of its four neighbours by sharpness.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 texelSize;
uniform float sharpness;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 neighbours = texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb
                    + texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb
                    + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb
                    + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb;
    gl_FragColor = vec4(clamp(color.rgb * (1.0 + 4.0 * sharpness) - neighbours * sharpness, 0.0, 1.0), color.a);
}
