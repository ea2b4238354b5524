/*
 * Records, in static fields, what the renderers pass to GLES20 during a Robolectric test, so a
 * test can rebuild each draw. Buffer data is filed under the id bound to its target when
 * glBufferData runs. An offset-0 glVertexAttribPointer takes the array buffer bound at that moment
 * as the vertex source. Each glDrawElements then copies the last matrix uniform, those vertices,
 * the bound element buffer and the bound 2D texture into a Draw. Calls must therefore come in GL
 * order: bind, upload, point, set the matrix, draw. Robolectric calls reset between tests to clear
 * the lists and maps.
 */
package com.tortavo.molconstr;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the renderers hand to GLES20, which Robolectric otherwise drops, so that a test can
 * tell what a frame would show.
 */
@Implements(GLES20.class)
public class RecordingGles20 extends ShadowGLES20 {

    /** One glDrawElements call and the state that it draws from. */
    static class Draw {
        /**
         * Number of indices handed to glDrawElements; the test reads them three at a time as
         * triangles.
         */
        int count;
        /** The matrix uniform set last, the full matrix of every renderer. */
        float[] matrix;
        /** The positions of the attribute pointer set last with offset 0, in floats. */
        FloatBuffer vertices;
        /**
         * Stride in floats, not bytes.
         */
        int stride;
        ShortBuffer indices;
        /**
         * Texture id bound to GL_TEXTURE_2D at draw time, or 0 when none was bound.
         */
        int texture;
    }

    /**
     * Each matrix uniform in call order, as its own 16-float copy.
     */
    static final List<float[]> matrices = new ArrayList<>();
    static final List<Draw> draws = new ArrayList<>();
    /**
     * Last GL_TEXTURE_MIN_FILTER value set for each texture id.
     */
    static final Map<Integer, Integer> minFilters = new HashMap<>();
    private static final Map<Integer, Buffer> buffers = new HashMap<>();
    /**
     * Last id bound for each target; buffer and texture targets can share one map because their GL
     * constants differ.
     */
    private static final Map<Integer, Integer> bound = new HashMap<>();
    private static int bufferCount;
    private static FloatBuffer vertices;
    private static int stride;

    @Resetter
    public static void reset() {
        matrices.clear();
        draws.clear();
        minFilters.clear();
        buffers.clear();
        bound.clear();
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        // Ids keep counting up across calls, so once two ids have been given out, n = 2 yields 3
        // and 4; 0 is never handed out.
        for (int i = 0; i < n; i++) ids[offset + i] = ++bufferCount;
    }

    @Implementation
    protected static void glBindBuffer(int target, int buffer) {
        bound.put(target, buffer);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        bound.put(target, texture);
    }

    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        buffers.put(bound.get(target), data);
    }

    @Implementation
    protected static void glTexParameteri(int target, int pname, int param) {
        if (pname == GLES20.GL_TEXTURE_MIN_FILTER) minFilters.put(bound.get(target), param);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized,
                                                int stride, int offset) {
        // Only a pointer at offset 0 is taken as the positions; pointers for other attributes
        // leave the recorded vertices as they are.
        if (offset != 0) return;
        vertices = (FloatBuffer) buffers.get(bound.get(GLES20.GL_ARRAY_BUFFER));
        // Converts bytes to floats: a 24-byte stride becomes 6.
        RecordingGles20.stride = stride / 4;
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose,
                                             float[] value, int offset) {
        matrices.add(Arrays.copyOfRange(value, offset, offset + 16));
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        Draw draw = new Draw();
        draw.count = count;
        // Uses the matrix uploaded last, so at least one glUniformMatrix4fv must come before any
        // draw.
        draw.matrix = matrices.get(matrices.size() - 1);
        draw.vertices = vertices;
        draw.stride = stride;
        // The byte offset argument is not used; indices are read from the start of the bound
        // buffer.
        draw.indices = (ShortBuffer) buffers.get(bound.get(GLES20.GL_ELEMENT_ARRAY_BUFFER));
        draw.texture = bound.getOrDefault(GLES20.GL_TEXTURE_2D, 0);
        draws.add(draw);
    }
}
