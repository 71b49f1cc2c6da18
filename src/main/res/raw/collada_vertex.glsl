// Skinned variant of object_vertex: each vertex is moved by up to three joints.
const int MAX_JOINTS = 60;

uniform mat4 u_ModelView;
uniform mat4 u_ModelViewProjection;
uniform mat4 jointTransforms[MAX_JOINTS];

attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec2 a_TexCoord;
attribute vec3 in_weights;
// joint indices are sent as floats
attribute vec3 in_jointIndices;

varying vec3 v_ViewPosition;
varying vec3 v_ViewNormal;
varying vec2 v_TexCoord;

void main() {
    vec4 position = vec4(a_Position.xyz, 1.0);
    vec4 skinnedPosition = vec4(0.0);
    vec4 skinnedNormal = vec4(0.0);
    for (int i = 0; i < 3; i++) {
        mat4 jointTransform = jointTransforms[int(in_jointIndices[i])];
        skinnedPosition += jointTransform * position * in_weights[i];
        skinnedNormal += jointTransform * vec4(a_Normal, 0.0) * in_weights[i];
    }
    // vertices without weights keep their bind position
    float weightSum = in_weights.x + in_weights.y + in_weights.z;
    if (weightSum == 0.0) {
        skinnedPosition = position;
        skinnedNormal = vec4(a_Normal, 0.0);
    }
    skinnedPosition.w = 1.0;

    v_ViewPosition = (u_ModelView * skinnedPosition).xyz;
    v_ViewNormal = normalize((u_ModelView * vec4(skinnedNormal.xyz, 0.0)).xyz);
    v_TexCoord = a_TexCoord;
    gl_Position = u_ModelViewProjection * skinnedPosition;
}
