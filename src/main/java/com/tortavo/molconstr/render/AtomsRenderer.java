/*
 * Draws every atom of the model as a lit, coloured sphere with OpenGL ES 2.0. init must run first
 * with a current GL context: it builds the shader program, looks up its uniform and attribute
 * locations, uploads one unit-sphere mesh into vertex and index buffers, and creates two textures.
 * render then reuses that one mesh for each atom. It passes the element's radius as a scale, the
 * atom position as an offset and the element colour as uniforms, and it takes its matrices and
 * light direction from the shared MainRenderer on every frame.
 */
package com.tortavo.molconstr.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tortavo.molconstr.model.Atom;
import com.tortavo.molconstr.model.Element;
import com.tortavo.molconstr.model.Model;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

class AtomsRenderer implements Renderer {

  // Parameters of a sphere.
  // The sphere has radius 1 and is centered at the origin
  // It consists of NUM_SLICES * NUM_SLICES quads, two triangles each
  private static final int NUM_SLICES = 32;
  // each vertex has 8 floats
  private static final int NUM_FLOATS_VERTEX = 3 + 3 + 2;
  // for each vertex we  have 3 position floats, 3 normal floats and 2 texture coordinates floats
  private static final int VERTEX_STRIDE = NUM_FLOATS_VERTEX * Utils.FLOAT_SIZE;
  // a vertex consists of 32 bytes


  // Handles to OpenGL resources
  private int program;
  private int fullMatrixHandle;
  private int normalMatrixHandle;
  private int positionHandle;
  private int normalHandle;
  private int texCoord0Handle;
  private int lightDirHandle;
  private int textureHandle;
  private int scaleHandle;
  private int offsetHandle;
  private int colorHandle;
  /**
   * generateSphere sets this to 32*32*6 = 6144, and each atom's draw call uses it as the index
   * count.
   */
  private int numIndices;
  /**
   * GL buffer names for the sphere mesh; they stay 0 until generateSphere replaces them.
   */
  private int vertices;
  private int indices;
  /**
   * Only the selected atom samples textureSelected; every other atom samples textureBlank, and the
   * fragment shader multiplies either texture by the element colour.
   */
  private int textureSelected;
  private int textureBlank;

  private final MainRenderer mainRenderer;

  // Buffers
  private final float[] fullMatrix = new float[16];
  /**
   * Scratch matrices rewritten at the start of every render: normalMatrix holds view times model,
   * and fullMatrix holds projection times that.
   */
  private final float[] normalMatrix = new float[16];

  // Context
  private final Context context;

  // Molecule model
  private final Model model;

  // Constructor
  AtomsRenderer(MainRenderer mainRenderer, Model model, Context context) {
    this.context = context;
    this.model = model;
    this.mainRenderer = mainRenderer;
    vertices = 0;
    indices = 0;
  }

  // Initialize the class. It creates a program and all openGL needed objects.
  @Override
  public void init() {
    // The uniform and attribute names looked up below must match the identifiers in the shader
    // sources; if the program lacks a name, GL returns location -1.
    program = Utils.createProgram(getVertexShader(), getFragmentShader());
    fullMatrixHandle = GLES20.glGetUniformLocation(program, "uFMatrix");
    normalMatrixHandle = GLES20.glGetUniformLocation(program, "uNMatrix");
    lightDirHandle = GLES20.glGetUniformLocation(program, "uLightDir");
    textureHandle = GLES20.glGetUniformLocation(program, "sTexture");
    scaleHandle = GLES20.glGetUniformLocation(program, "uScale");
    offsetHandle = GLES20.glGetUniformLocation(program, "uOffset");
    colorHandle = GLES20.glGetUniformLocation(program, "uColor");
    positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
    normalHandle = GLES20.glGetAttribLocation(program, "vNormal");
    texCoord0Handle = GLES20.glGetAttribLocation(program, "vTexCoord0");
    generateSphere();
    textureSelected = Utils.createTexture2D(context);
    textureBlank = Utils.createBlankTexture2D();
  }

  /* Builds the sphere mesh and uploads it to the vertex and index buffers */
  private void generateSphere() {
    // The vertex grid is (32+1)*(32+1) = 1089 vertices of 32 bytes each, 34848 bytes in all; the
    // extra row and column repeat the seam so texture coordinates can reach 1.
    FloatBuffer vb = ByteBuffer.allocateDirect((NUM_SLICES + 1) * (NUM_SLICES + 1) * VERTEX_STRIDE)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    // Each of the 32*32 grid cells becomes two triangles of three indices, giving 6144 indices or
    // 12288 bytes as shorts.
    numIndices = NUM_SLICES * NUM_SLICES * 3 * 2;
    ShortBuffer ib = ByteBuffer.allocateDirect(numIndices * Short.SIZE / 8)
        .order(ByteOrder.nativeOrder()).asShortBuffer();

    // Generate vertices and texture coordinates
    float[] p = new float[(NUM_SLICES + 1) * NUM_FLOATS_VERTEX];
    // phi runs from 0 to pi in steps of pi/32; the longitude step is twice that, so 32 steps of u
    // cover 0 to 2pi.
    float dphi = (float) Math.PI / NUM_SLICES;
    float dlambda = 2 * dphi;
    for (int i = 0; i <= NUM_SLICES; ++i) {
      for (int j = 0; j <= NUM_SLICES; ++j) {
        float phi = i * dphi;
        float u = j * dlambda;

        float sp = (float) Math.sin(phi);
        float su = (float) Math.sin(u);
        float cp = (float) Math.cos(phi);
        float cu = (float) Math.cos(u);

        // p holds a single latitude row; each i refills it, and the row is appended to vb once it
        // is complete.
        int off = NUM_FLOATS_VERTEX * j;
        // Vertex coordinates
        p[off + 0] = sp * su;
        // The point is (sin phi sin u, sin phi cos u, cos phi), so row i=0 is the pole (0,0,1) and
        // row i=32 is the pole (0,0,-1).
        p[off + 1] = sp * cu;
        p[off + 2] = cp;
        // Normal coordinates
        p[off + 3] = p[off + 0];
        // For a unit sphere centred at the origin, the outward normal equals the position.
        p[off + 4] = p[off + 1];
        p[off + 5] = p[off + 2];

        // Texture coordinates
        p[off + 6] = j / (float) NUM_SLICES;
        // u grows from 0 to 1 with j, while v falls from 1 on row 0 to 0 on the last row.
        p[off + 7] = 1 - i / (float) NUM_SLICES;
      }

      // Rows are appended in order of i, so vertex (i, j) sits at index 33*i + j; the index loop
      // relies on this.
      vb.put(p, 0, p.length);
    }
    ((Buffer) vb).position(0);

    // Generate indices
    short[] indexArray = new short[numIndices];
    int k = 0;
    for (int i = 0; i < NUM_SLICES; ++i) {
      for (int j = 0; j < NUM_SLICES; ++j) {
        // v0 and v3 lie on row i, v1 and v2 on row i+1; for example cell (0,0) gives 0, 33, 34, 1,
        // split into triangles (0,33,34) and (0,34,1). The largest index, 1088, fits in a short.
        int v0 = (NUM_SLICES + 1) * i + j;
        int v1 = (NUM_SLICES + 1) * (i + 1) + j;
        int v2 = (NUM_SLICES + 1) * (i + 1) + j + 1;
        int v3 = (NUM_SLICES + 1) * i + j + 1;
        indexArray[k++] = (short) v0;
        indexArray[k++] = (short) v1;
        indexArray[k++] = (short) v2;
        indexArray[k++] = (short) v0;
        indexArray[k++] = (short) v2;
        indexArray[k++] = (short) v3;
      }
    }
    ib.put(indexArray, 0, numIndices);
    ((Buffer) ib).position(0);

    // Setup vertex and texture buffers
    int[] bufs = new int[1];
    GLES20.glGenBuffers(1, bufs, 0);
    vertices = bufs[0];
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertices);
    // The byte size is the float count times FLOAT_SIZE, and the position was reset to 0 so the
    // upload reads the buffer from its start.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vb.limit() * Utils.FLOAT_SIZE, vb, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    // Setup index buffer
    GLES20.glGenBuffers(1, bufs, 0);
    indices = bufs[0];
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices);
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, ib.limit() * Utils.SHORT_SIZE, ib, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
  }

  // Actual method for rendering one frame
  @Override
  public void render() {
    GLES20.glUseProgram(program);
    // These matrices are the same for every atom, so they are computed once per frame; each atom
    // is placed only by uScale and uOffset inside the shader.
    Matrix.multiplyMM(normalMatrix, 0, mainRenderer.getVMatrix(), 0, mainRenderer.getMMatrix(), 0);
    Matrix.multiplyMM(fullMatrix, 0, mainRenderer.getPMatrix(), 0, normalMatrix, 0);
    GLES20.glUniform3fv(lightDirHandle, 1, mainRenderer.getLightDir(), 0);
    GLES20.glUniformMatrix4fv(normalMatrixHandle, 1, false, normalMatrix, 0);
    GLES20.glUniformMatrix4fv(fullMatrixHandle, 1, false, fullMatrix, 0);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    // The sampler reads texture unit 0, so the per-atom glBindTexture calls below act on unit 0.
    GLES20.glUniform1i(textureHandle, 0);

    GLES20.glEnableVertexAttribArray(positionHandle);
    GLES20.glEnableVertexAttribArray(normalHandle);
    GLES20.glEnableVertexAttribArray(texCoord0Handle);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertices);
    // Offsets of 0, 12 and 24 bytes pick the position, normal and texture coordinate out of each
    // 32-byte vertex.
    GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 0);
    GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 12);
    GLES20.glVertexAttribPointer(texCoord0Handle, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 24);

    // The element buffer stays bound for the whole loop, so glDrawElements with offset 0 reads its
    // indices from that buffer.
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices);
    for (Atom atom : model.getAtoms()) {
      Element e = atom.getElement();
      // The shader multiplies the unit-sphere coordinates by uScale, so this value is the drawn
      // radius in model units.
      GLES20.glUniform1f(scaleHandle, model.getSphereRadius(e));
      Vector3f pos = atom.getPosition();
      GLES20.glUniform3f(offsetHandle, pos.x, pos.y, pos.z);
      Color3f col = e.getColor();
      // Alpha is fixed at 1, and the fragment shader copies it to the output unchanged.
      GLES20.glUniform4f(colorHandle, col.x, col.y, col.z, 1.0f);
      // This is a reference comparison: only the exact object returned as the selected atom gets
      // the selection texture.
      if (atom == model.getSelectedAtom()) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSelected);
      } else {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureBlank);
      }
      // Each atom draws the full 6144-index sphere once.
      GLES20.glDrawElements(GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_SHORT, 0);
    }
  }

  // This returns the fragment shader actual source code
  private String getFragmentShader() {

    // Each fragment is the texture colour times the element colour times the diffuse factor, and
    // alpha is taken from uColor so lighting never changes it.
    return "precision mediump float;                          \n" +
        "uniform vec4 uColor;                              \n" +
        "uniform sampler2D sTexture;                       \n" +
        "varying vec2 vTexCoord;                           \n" +
        "varying float diffuse;                            \n" +
        "void main()                                       \n" +
        "{                                                 \n" +
        "  gl_FragColor = texture2D( sTexture, vTexCoord );\n" +
        "  gl_FragColor = gl_FragColor * uColor;           \n" +
        "  gl_FragColor = gl_FragColor * diffuse;          \n" +
        "  gl_FragColor[3] = uColor[3];                    \n" +
        "}                                                 \n";
  }

  // This returns the vertex shader actual source code
  private String getVertexShader() {

    // diffuse is the dot product of the eye-space normal with uLightDir, floored at 0.4 so faces
    // turned away stay visible. The position is the unit sphere scaled by uScale, moved by uOffset
    // and then projected by uFMatrix.
    return "uniform mat4 uFMatrix;     \n" +
        "uniform mat4 uNMatrix;     \n" +
        "uniform float uScale;      \n" +
        "uniform vec3 uOffset;      \n" +
        "uniform vec3 uLightDir;    \n" +
        "attribute vec3 vPosition;  \n" +
        "attribute vec3 vNormal;    \n" +
        "attribute vec2 vTexCoord0; \n" +
        "varying vec2 vTexCoord;    \n" +
        "varying float diffuse;     \n" +
        "void main()                \n" +
        "{                          \n" +
        "   vec3 pNormal = vec3(uNMatrix * vec4(vNormal, 0.0));            \n" +
        "   diffuse = max(dot(pNormal, uLightDir), 0.4);                   \n" +
        "   vTexCoord = vTexCoord0;                                        \n" +
        "   gl_Position = uFMatrix * vec4(uScale * vPosition + uOffset,1); \n" +
        "}                                                                 \n";
  }
}
