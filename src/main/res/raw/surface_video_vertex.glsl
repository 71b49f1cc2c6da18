uniform mat4 u_ModelView;
uniform mat4 u_ModelViewProjection;
// transform of the SurfaceTexture holding the current video frame
uniform mat4 uSTMatrix;

attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec2 a_TexCoord;

varying vec3 v_ViewNormal;
varying vec2 v_TexCoord;

void main() {
    v_ViewNormal = normalize((u_ModelView * vec4(a_Normal, 0.0)).xyz);
    v_TexCoord = (uSTMatrix * vec4(a_TexCoord.x, 1.0 - a_TexCoord.y, 0.0, 1.0)).xy;
    gl_Position = u_ModelViewProjection * a_Position;
}
