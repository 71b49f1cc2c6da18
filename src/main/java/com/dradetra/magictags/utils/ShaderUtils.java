package com.dradetra.magictags.utils;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import timber.log.Timber;

/**
 * Loads GLSL shaders from res/raw and checks the GL error state.
 */
public class ShaderUtils {

    /**
     * Reads the raw resource, compiles it as a shader of the given type and returns its id.
     * A shader that fails to compile is deleted and 0 is returned.
     */
    public static int loadGLShader(String tag, Context context, int type, int resId) {
        String code = readRawTextFile(context, resId);
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        // Get the compilation status.
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (shader != 0 && compileStatus[0] == 0) {
            Timber.tag(tag).e("Error compiling shader: %s", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    /**
     * Logs and throws if any GL error is pending.
     */
    public static void checkGLError(String tag, String label) {
        // glGetError returns one flag per call, so it is looped until GL_NO_ERROR to clear them
        // all; every error is logged, and only the last is thrown.
        int lastError = GLES20.GL_NO_ERROR;
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Timber.tag(tag).e(label + ": glError " + error);
            lastError = error;
        }
        if (lastError != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(label + ": glError " + lastError);
        }
    }

    private static String readRawTextFile(Context context, int resId) {
        StringBuilder sb = new StringBuilder();
        try (InputStream inputStream = context.getResources().openRawResource(resId);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line ends, so each line gets \n back; otherwise the GLSL would
                // run together and preprocessor directives would lose their lines.
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            throw new RuntimeException("Error reading shader resource " + resId, e);
        }
        return sb.toString();
    }
}
