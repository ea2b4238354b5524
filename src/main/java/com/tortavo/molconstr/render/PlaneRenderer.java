/*
 * Draws a translucent square at the world origin and thin red and green bars along +X and +Y,
 * reusing one unit square in GPU buffers for all three draws. init builds the shader program,
 * looks up its handles and uploads the square; it must run with a GL context before the first
 * render. Each render binds program and buffers once, then renderSquare sets a projection × view ×
 * translate × scale matrix and colour per draw. No model matrix is applied, so the plane and axes
 * stay fixed in the world while the model turns.
 */
package com.tortavo.molconstr.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tortavo.molconstr.model.Model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.vecmath.Color4f;

import static android.opengl.GLES20.*;

class PlaneRenderer implements Renderer {
    /**
     * Three floats of four bytes each per vertex, with no other attributes.
     */
    private static final int VERTEX_STRIDE = 12;
    private final Model model;
    private final MainRenderer mainRenderer;

    private int program;

    private int vertices;
    private int indices;
    private int numIndices;
    private int fullMatrixHandle;
    private int colorHandle;
    private int positionHandle;
    private final float[] fullMatrix = new float[16];
    /**
     * The alpha values take effect through the blending that MainRenderer enables.
     */
    private final Color4f planeColor = new Color4f(1f, 1f, 1f, 0.5f);
    private final Color4f xColor = new Color4f(1f, 0f, 0f, 0.3f);
    private final Color4f yColor = new Color4f(0f, 1f, 0f, 0.3f);

    PlaneRenderer(MainRenderer mainRenderer, Model model) {
        this.mainRenderer = mainRenderer;
        this.model = model;
        vertices = 0;
        indices = 0;
    }

    @Override
    public void init() {
        program = Utils.createProgram(getVertexShader(), getFragmentShader());
        fullMatrixHandle = glGetUniformLocation(program, "uFMatrix");
        colorHandle = glGetUniformLocation(program, "uColor");
        positionHandle = glGetAttribLocation(program, "vPosition");
        generateSquare();
    }

    /**
     * The square spans -1..1 in X and Y at z = 0, so scale factors in renderSquare are
     * half-widths.
     */
    private void generateSquare() {
        int numVertices = 4;
        FloatBuffer verticesBuffer = ByteBuffer.allocateDirect(numVertices * VERTEX_STRIDE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        numIndices = 6;
        ShortBuffer indicesBuffer = ByteBuffer.allocateDirect(numIndices * Utils.SHORT_SIZE).order(ByteOrder.nativeOrder()).asShortBuffer();
        verticesBuffer.put(new float[] {
                -1, -1, 0,
                -1,  1, 0,
                 1,  1, 0,
                 1, -1, 0});
        verticesBuffer.position(0);
        // Both triangles wind counter-clockwise as seen from +Z, where the camera is, so back-face
        // culling keeps them.
        indicesBuffer.put(new short[] {0, 2, 1, 0, 3, 2}, 0, numIndices);
        indicesBuffer.position(0);

        // One id array is reused for both buffers; its value is copied out before the second
        // glGenBuffers call.
        int[] vbo = new int[1];
        GLES20.glGenBuffers(1, vbo, 0);
        vertices = vbo[0];
        GLES20.glBindBuffer(GL_ARRAY_BUFFER, vertices);
        // 12 floats give 48 bytes.
        GLES20.glBufferData(GL_ARRAY_BUFFER, verticesBuffer.limit() * Utils.FLOAT_SIZE, verticesBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GL_ARRAY_BUFFER, 0);

        GLES20.glGenBuffers(1, vbo, 0);
        indices = vbo[0];
        GLES20.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indices);
        GLES20.glBufferData(GL_ELEMENT_ARRAY_BUFFER, indicesBuffer.limit() * Utils.SHORT_SIZE, indicesBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    @Override
    public void render() {
        glUseProgram(program);
        glEnableVertexAttribArray(positionHandle);
        glBindBuffer(GL_ARRAY_BUFFER, vertices);
        glVertexAttribPointer(positionHandle, 3, GL_FLOAT, false, VERTEX_STRIDE, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indices);
        float arrowLength = 25;
        // Tied to volumeSize so the bars keep the same on-screen width when zooming; at volume 5
        // the half-width is 0.025.
        float arrowThickness = mainRenderer.getVolumeSize() / 200;
        if (model.isPlaneVisible()) {
            renderSquare(50, 50, 0, 0, 0, planeColor);
        }
        if (model.isAxesVisible()) {
            // Scale 25 at offset 25 runs the bar from 0 to 50 along X; z = 0.001 keeps it above
            // the plane so the depth test does not hide it.
            renderSquare(arrowLength, arrowThickness, arrowLength, 0, 0.001f, xColor);
            renderSquare(arrowThickness, arrowLength, 0, arrowLength, 0.001f, yColor);
        }
    }

    private void renderSquare(float scaleX, float scaleY, float offsetX, float offsetY, float offsetZ, Color4f color) {
        // Translate then scale multiply on the right, so vertices are scaled first, then moved.
        Matrix.multiplyMM(fullMatrix, 0, mainRenderer.getPMatrix(), 0, mainRenderer.getVMatrix(), 0);
        Matrix.translateM(fullMatrix, 0, offsetX, offsetY, offsetZ);
        Matrix.scaleM(fullMatrix, 0, scaleX, scaleY, 1);
        glUniformMatrix4fv(fullMatrixHandle, 1, false, fullMatrix, 0);
        glUniform4f(colorHandle, color.x, color.y, color.z, color.w);
        glDrawElements(GL_TRIANGLES, numIndices, GL_UNSIGNED_SHORT, 0);
    }

    private String getFragmentShader() {
        return "precision mediump float;  \n"
                + "uniform vec4 uColor;      \n"
                + "void main()               \n"
                + "{                         \n"
                + "  gl_FragColor = uColor;  \n"
                + "}                         \n";
    }

    private String getVertexShader() {
        return "uniform mat4 uFMatrix;     \n"
                + "attribute vec3 vPosition;  \n"
                + "void main()                \n"
                + "{                          \n"
                + "   gl_Position = uFMatrix * vec4(vPosition,1); \n"
                + "}                                              \n";
    }
}
