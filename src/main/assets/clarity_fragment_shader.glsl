// Sharpen against the four neighbours, then scale the saturation.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 texelSize;
uniform float sharpness;
uniform float saturation;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 neighbours = texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb
                    + texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb
                    + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb
                    + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb;
    vec3 sharp = clamp(color.rgb * (1.0 + 4.0 * sharpness) - neighbours * sharpness, 0.0, 1.0);
    float luminance = dot(sharp, vec3(0.2125, 0.7154, 0.0721));
    gl_FragColor = vec4(clamp(mix(vec3(luminance), sharp, saturation), 0.0, 1.0), color.a);
}
