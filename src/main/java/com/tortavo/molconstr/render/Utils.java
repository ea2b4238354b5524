/*
 * Shared GL helpers for the renderers: compiling and linking shader programs, creating textures,
 * and byte sizes for buffer math. Program creation reports failure by returning 0 after logging,
 * except that a GL error after attaching a shader throws. Texture helpers leave the new texture
 * bound to GL_TEXTURE_2D.
 */
package com.tortavo.molconstr.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import static android.opengl.GLES20.*;

final class Utils {
    private static final String TAG = "Utils";
    static final int FLOAT_SIZE = 4;
    static final int SHORT_SIZE = 2;

    private Utils() {
    }

    /**
     * Returns 0 when either shader fails to compile or the link fails; a compiled vertex shader is
     * deleted if the fragment shader fails.
     */
    static int createProgram(String vertexShaderCode, String fragmentShaderCode) {
        int vertexShader = loadShader(GL_VERTEX_SHADER, vertexShaderCode);
        if (vertexShader == 0) {
            return 0;
        }
        int pixelShader = loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode);
        if (pixelShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            checkGlError();
            GLES20.glAttachShader(program, pixelShader);
            checkGlError();
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
            // A failed link logs the info log, then deletes the program so callers get 0 rather
            // than an unusable handle.
            if (linkStatus[0] != GL_TRUE) {
                Log.e(TAG, "Could not link program: ");
                Log.e(TAG, GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }

        return program;
    }

    /**
     * Returns 0 if the shader cannot be created, and also after logging and deleting a shader that
     * fails to compile.
     */
    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader " + shaderType + ":");
                Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Uploads the asset selected.bmp as mip level 0; linear min and mag filters let it be used
     * without mipmaps.
     */
    static int createTexture2D(Context context) {
        int[] textures = new int[1];
        String filename = "selected.bmp";
        InputStream is = null;
        try {
            is = context.getAssets().open(filename);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GL_TEXTURE_2D, textures[0]);
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bmp, 0);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked exception, so renderer init fails
            // instead of going on without a texture.
            throw new IllegalStateException("Couldn't load texture '" + filename + "'", e);
        } finally {
            // The stream is closed on both the success and the failure path, and a failed close is
            // only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close file");
                }
            }
        }
        return textures[0];
    }

    static int createBlankTexture2D() {
        int[] textures = new int[1];
        // A single opaque white pixel, letting a textured shader draw untextured geometry at plain
        // vertex colour; as it has no mipmaps, only a min filter that uses none makes it complete.
        ByteBuffer pixels = ByteBuffer.wrap(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GL_TEXTURE_2D, textures[0]);
        GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 1, 1, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        return textures[0];
    }

    /**
     * The message names glAttachShader because the only calls are right after the attach steps in
     * createProgram.
     */
    private static void checkGlError() {
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            String msg = "glAttachShader: glError " + error;
            Log.e(TAG, msg);
            throw new IllegalStateException(msg);
        }
    }
}
