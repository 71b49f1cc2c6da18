uniform mat4 u_Model;
uniform mat4 u_ModelViewProjection;
// world units per grid texture repeat
uniform float u_GridScale;

// x and z of a polygon point in the plane's local frame
attribute vec2 a_XZPosition;

varying vec2 v_TexCoord;

void main() {
    vec4 localPosition = vec4(a_XZPosition.x, 0.0, a_XZPosition.y, 1.0);
    vec4 worldPosition = u_Model * localPosition;
    // grid follows world x/z so neighbouring planes line up
    v_TexCoord = worldPosition.xz / u_GridScale;
    gl_Position = u_ModelViewProjection * localPosition;
}
