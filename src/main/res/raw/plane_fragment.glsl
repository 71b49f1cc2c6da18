precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_Color;

varying vec2 v_TexCoord;

void main() {
    vec4 grid = texture2D(u_Texture, v_TexCoord);
    gl_FragColor = vec4(u_Color.rgb * grid.rgb, u_Color.a * grid.a);
}
