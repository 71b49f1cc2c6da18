#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform samplerExternalOES u_Texture;
uniform vec4 u_LightingParameters;
uniform vec4 u_MaterialParameters;

varying vec3 v_ViewNormal;
varying vec2 v_TexCoord;

void main() {
    vec4 videoColor = texture2D(u_Texture, v_TexCoord);
    // ambient plus the diffuse share of the light on the side facing it; the selection highlight
    // raises the intensity
    float facing = 0.5 * (dot(normalize(v_ViewNormal), u_LightingParameters.xyz) + 1.0);
    float light = clamp(u_MaterialParameters.x + u_MaterialParameters.y * u_LightingParameters.w * facing, 0.0, 1.0);
    gl_FragColor = vec4(videoColor.rgb * light, videoColor.a);
}
