#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform samplerExternalOES u_Texture;
uniform vec4 u_LightingParameters;
uniform vec4 u_MaterialParameters;

// colour keyed out (RGB 0..1), threshold of its chroma distance and the soft edge width
uniform vec3 c_colorToReplace;
uniform float c_thresholdSensitivity;
uniform float c_smoothing;

varying vec3 v_ViewNormal;
varying vec2 v_TexCoord;

void main() {
    vec4 videoColor = texture2D(u_Texture, v_TexCoord);

    // compare the colours in the CbCr plane, so brightness does not matter
    float maskY = 0.2989 * c_colorToReplace.r + 0.5866 * c_colorToReplace.g + 0.1145 * c_colorToReplace.b;
    float maskCr = 0.7132 * (c_colorToReplace.r - maskY);
    float maskCb = 0.5647 * (c_colorToReplace.b - maskY);

    float y = 0.2989 * videoColor.r + 0.5866 * videoColor.g + 0.1145 * videoColor.b;
    float cr = 0.7132 * (videoColor.r - y);
    float cb = 0.5647 * (videoColor.b - y);

    float blendValue = smoothstep(c_thresholdSensitivity, c_thresholdSensitivity + c_smoothing,
            distance(vec2(cr, cb), vec2(maskCr, maskCb)));

    // ambient plus the diffuse share of the light on the side facing it; the selection highlight
    // raises the intensity
    float facing = 0.5 * (dot(normalize(v_ViewNormal), u_LightingParameters.xyz) + 1.0);
    float light = clamp(u_MaterialParameters.x + u_MaterialParameters.y * u_LightingParameters.w * facing, 0.0, 1.0);
    gl_FragColor = vec4(videoColor.rgb * light, videoColor.a * blendValue);
}
