package com.tortavo.molconstr.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tortavo.molconstr.model.Atom;
import com.tortavo.molconstr.model.Bond;
import com.tortavo.molconstr.model.Model;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

class BondsRenderer implements Renderer {

  // Parameters of a cylinder.
  // The cylinder has radius 1 around the z axis and spans z from 0 to 1
  // Its side consists of NUM_SLICES quads, two triangles each
  private static final int NUM_SLICES = 32;
  // each vertex has 6 floats
  private static final int NUM_FLOATS_VERTEX = 3 + 3;
  // for each vertex we  have 3 position floats and 3 normal floats
  private static final int VERTEX_STRIDE = NUM_FLOATS_VERTEX * Utils.FLOAT_SIZE;
  // a vertex consists of 24 bytes

  // Handles to OpenGL resources
  private int program;
  private int fullMatrixHandle;
  private int normalMatrixHandle;
  private int positionHandle;
  private int normalHandle;
  private int lightDirHandle;
  private int colorHandle;
  private int numIndices;
  private int vertices;
  private int indices;

  // Buffers
  private final float[] fullMatrix = new float[16];
  private final float[] normalMatrix = new float[16];

  // Molecule model
  private final Model model;

  private final MainRenderer mainRenderer;

  BondsRenderer(MainRenderer mainRenderer, Model model) {
    this.model = model;
    this.mainRenderer = mainRenderer;
    vertices = 0;
    indices = 0;
  }

  @Override
  public void init() {
    program = Utils.createProgram(getVertexShader(), getFragmentShader());
    fullMatrixHandle = GLES20.glGetUniformLocation(program, "uFMatrix");
    normalMatrixHandle = GLES20.glGetUniformLocation(program, "uNMatrix");
    lightDirHandle = GLES20.glGetUniformLocation(program, "uLightDir");
    colorHandle = GLES20.glGetUniformLocation(program, "uColor");

    positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
    normalHandle = GLES20.glGetAttribLocation(program, "vNormal");
    generateCylinder();
  }

  private void generateCylinder() {
    // The cylinder has two rings of 33 vertices, at z = 0 and z = 1, where the last vertex repeats
    // the first to close the seam. That is 66 vertices times 24 bytes.
    FloatBuffer vb = ByteBuffer.allocateDirect(2 * (NUM_SLICES + 1) * VERTEX_STRIDE)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    // Only the side is built, with no end caps. That gives 32 quads with 6 indices each, which is
    // 192 indices.
    numIndices = NUM_SLICES * 3 * 2;
    ShortBuffer ib = ByteBuffer.allocateDirect(numIndices * Short.SIZE / 8)
        .order(ByteOrder.nativeOrder()).asShortBuffer();

    // Generate vertices
    float[] p = new float[2 * (NUM_SLICES + 1) * NUM_FLOATS_VERTEX];
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < NUM_SLICES + 1; j++) {
        int off = (i * (NUM_SLICES + 1) + j) * NUM_FLOATS_VERTEX;
        float phi = j * (float) (2 * Math.PI / NUM_SLICES);
        float su = (float) Math.sin(phi);
        float cu = (float) Math.cos(phi);
        // Vertex coordinates
        p[off] = cu;
        p[off + 1] = su;
        p[off + 2] = i;
        // Normal coordinates
        p[off + 3] = p[off];
        p[off + 4] = p[off + 1];
        p[off + 5] = 0;
      }
    }
    vb.put(p, 0, p.length);
    ((Buffer) vb).position(0);

    // Generate indices
    short[] indexArray = new short[numIndices];
    int k = 0;
    for (int j = 0; j < NUM_SLICES; j++) {
      int v1 = j;
      // Index j is on the bottom ring, and NUM_SLICES + 1 + j is the matching vertex on the top
      // ring.
      int v2 = NUM_SLICES + 1 + j;
      int v3 = NUM_SLICES + 1 + j + 1;
      int v4 = j + 1;
      indexArray[k++] = (short) v1;
      indexArray[k++] = (short) v2;
      indexArray[k++] = (short) v3;
      indexArray[k++] = (short) v1;
      indexArray[k++] = (short) v3;
      indexArray[k++] = (short) v4;
    }
    ib.put(indexArray, 0, numIndices);
    ((Buffer) ib).position(0);

    // Setup vertex buffer
    int[] bufs = new int[1];
    GLES20.glGenBuffers(1, bufs, 0);
    vertices = bufs[0];
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertices);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vb.limit() * Utils.FLOAT_SIZE, vb, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    // Setup index buffer
    GLES20.glGenBuffers(1, bufs, 0);
    indices = bufs[0];
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices);
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, ib.limit() * Utils.SHORT_SIZE, ib, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
  }


  @Override
  public void render() {

    Float cylinderRadius = model.getCylinderRadius();
    // When there is no cylinder radius, no bonds are drawn for this frame.
    if (cylinderRadius == null) {
      return;
    }

    GLES20.glUseProgram(program);
    GLES20.glUniform3fv(lightDirHandle, 1, mainRenderer.getLightDir(), 0);
    GLES20.glEnableVertexAttribArray(positionHandle);
    GLES20.glEnableVertexAttribArray(normalHandle);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertices);
    GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 0);
    GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 12);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices);

    Vector3f lp = new Vector3f();
    Vector3f norm = new Vector3f();
    Vector3f added = new Vector3f();
    Vector3f diff = new Vector3f();

    Color3f defaultBondColor = model.getDefaultBondColor();

    for (Bond bond : model.getBonds()) {
      Atom a1 = bond.getA(), a2 = bond.getB();
      Vector3f pos1 = a1.getPosition();
      Vector3f pos2 = a2.getPosition();

      diff.sub(pos2, pos1);
      float length = diff.length();
      // diff is normalized after the length is read, because renderCylinder takes the unit
      // direction and the length separately.
      diff.normalize();

      if (model.getMolModel() == Model.MolModel.BALL_AND_STICK) {
        int order = bond.getOrder();
        // The center line is drawn for orders 1 and 3. Orders 2 and 3 also get two offset
        // cylinders at plus and minus radius times order, so a double bond sits 2r to each side
        // and a triple bond 3r to each side.
        if (order != 2) { // central cylinder for order = 1 or 3
          renderCylinder(pos1, diff, length, cylinderRadius, defaultBondColor);
        }
        if (order == 1) {
          continue;
        }
        // we need additional cylinders!
        // find a bond connected to this one to define the plane of the side cylinders
        Bond linearCombinationBond = model.findConjugatedBond(bond);
        if (linearCombinationBond == null) {
          // Without a neighbouring bond the z axis sets the plane.
          norm.set(0, 0, 1);
        } else {
          norm.sub(linearCombinationBond.getA().getPosition(),
              linearCombinationBond.getB().getPosition());
          norm.normalize();
        }
        // get vector orthogonal to that bond and to normal vector - it will be our coordinate
        added.cross(diff, norm);
        // A reference along the bond spans no plane: the z axis then sets it, or for a bond along
        // z the x axis.
        if (added.lengthSquared() == 0) added.set(-diff.y, diff.x, 0);
        if (added.lengthSquared() == 0) added.set(1, 0, 0);
        // get vector for which we have an orthogonal base with previously calculated added vector
        norm.cross(diff, added);
        norm.normalize();
        // then we can add some scaling propriety to fixed vector
        norm.scale(cylinderRadius * order);
        // we have our vector, now we have to add cylinders
        // associate it with vector from point A to point B
        added.add(pos1, norm);
        renderCylinder(added, diff, length, cylinderRadius, defaultBondColor);
        added.sub(pos1, norm);
        renderCylinder(added, diff, length, cylinderRadius, defaultBondColor);
      } else {
        Color3f c1 = a1.getElement().getColor();
        Color3f c2 = a2.getElement().getColor();
        // In the other model the bond is split at its midpoint, and each half takes the color of
        // the atom it touches.
        lp.interpolate(pos1, pos2, 0.5f);
        renderCylinder(pos1, diff, length / 2, cylinderRadius, c1);
        renderCylinder(lp, diff, length / 2, cylinderRadius, c2);
      }
    }
  }

  private void renderCylinder(Vector3f po, Vector3f norm, float length, float cylinderRadius,
                              Color3f col) {

    Vector3f z = new Vector3f(0, 0, 1);
    // The angle from z to the bond direction is converted from radians to degrees, because
    // Matrix.rotateM expects degrees.
    double angle = z.angle(norm) * 180.0f; // in degrees
    angle /= Math.PI;
    Vector3f temp = new Vector3f();
    // The rotation axis is z cross norm. When the bond is parallel to z this axis is zero, and
    // the x axis serves instead.
    temp.cross(z, norm);
    if (temp.lengthSquared() == 0) temp.set(1, 0, 0);

    Matrix.multiplyMM(normalMatrix, 0, mainRenderer.getVMatrix(), 0, mainRenderer.getMMatrix(), 0);
    Matrix.translateM(normalMatrix, 0, po.x, po.y, po.z);
    Matrix.rotateM(normalMatrix, 0, (float) angle, temp.x, temp.y, temp.z);
    Matrix.multiplyMM(fullMatrix, 0, mainRenderer.getPMatrix(), 0, normalMatrix, 0);
    // rotuje i przesuwajmy tego walca
    // teraz troche przeskaluje
    Matrix.scaleM(fullMatrix, 0, cylinderRadius, cylinderRadius, length);

    GLES20.glUniformMatrix4fv(normalMatrixHandle, 1, false, normalMatrix, 0);
    GLES20.glUniformMatrix4fv(fullMatrixHandle, 1, false, fullMatrix, 0);
    GLES20.glUniform4f(colorHandle, col.x, col.y, col.z, 1.0f);
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_SHORT, 0);
  }

  private String getFragmentShader() {

    return "precision mediump float;           \n" +
        "uniform vec4 uColor;               \n" +
        "varying float diffuse;             \n" +
        "void main()                        \n" +
        "{                                  \n" +
        "  gl_FragColor = uColor * diffuse; \n" +
        "  gl_FragColor[3] = uColor[3];     \n" +
        "}                                  \n";
  }

  private String getVertexShader() {

    return "uniform mat4 uFMatrix;    \n" +
        "uniform mat4 uNMatrix;    \n" +
        "uniform vec3 uLightDir;   \n" +
        "attribute vec3 vPosition; \n" +
        "attribute vec3 vNormal;   \n" +
        "varying float diffuse;    \n" +
        "void main()               \n" +
        "{                         \n" +
        "   vec3 pNormal = vec3(uNMatrix * vec4(vNormal, 0.0)); \n" +
        "   diffuse = max(dot(pNormal, uLightDir), 0.4);        \n" +
        "   gl_Position = uFMatrix * vec4(vPosition, 1);        \n" +
        "}                                                      \n";
  }
}
