// Alpha blend: the overlay (second texture, premultiplied as uploaded) laid over the image by its
// alpha; mixturePercent scales its colour, alpha its share of the result's alpha.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float mixturePercent;
uniform float alpha;

void main() {
    vec4 base = texture2D(inputImageTexture, textureCoordinate);
    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate);
    gl_FragColor = vec4(base.rgb * (1.0 - overlay.a * mixturePercent) + overlay.rgb * mixturePercent,
                        base.a + (1.0 - base.a) * overlay.a * alpha);
}
