/*
 * Implements the GLSurfaceView.Renderer that draws a molecule model and turns screen gestures into
 * changes of that model or of the view. onSurfaceCreated sets GL state and the fixed view matrix,
 * then initialises the atom, bond and plane renderers. onSurfaceChanged and later zoom calls
 * rebuild an orthographic projection from volumeSize and the screen aspect ratio. Gesture methods
 * convert pixel taps and drags into camera units with the current projection extents, then into
 * object space through the inverted view-model matrix. Model-matrix and projection updates are
 * made under a lock on this object, and atoms and bonds are drawn under the same lock.
 */
package com.tortavo.molconstr.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.tortavo.molconstr.model.Atom;
import com.tortavo.molconstr.model.Model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import static android.opengl.GLES20.*;

public class MainRenderer implements GLSurfaceView.Renderer {
	/**
	 * Half-extent, in scene units, that the shorter screen side shows; zoom clamps it to the MIN
	 * and MAX bounds.
	 */
	private static final float DEFAULT_VOLUME_SIZE = 5f;
	private static final float MIN_VOLUME_SIZE = 0.5f;
	/**
	 * Also used by getPositionFromTap as the camera-space depth at which tapped points are placed.
	 */
	static final float MAX_VOLUME_SIZE = 50f;

	private final Context context;
	private final Model model;
	private final Renderer atomsRenderer;
	private final Renderer bondsRenderer;
	private final Renderer planeRenderer;

	/**
	 * Model rotation and translation; rotate and rotateInScreen replace the whole array under the
	 * lock, and move edits it in place under the lock.
	 */
	private float[] MMatrix = new float [16];
	private final float[] VMatrix = new float [16];
	private final float[] PMatrix = new float [16];
	private final float[] lightDir = new float[4];
	private int width;
	private int height;
	private float volumeSize;
	private float volumeX;
	private float volumeY;
	private boolean takeScreenshot;

	/**
	 * The sub-renderers get this renderer and the model here, but make no GL calls until init,
	 * because a GL context only exists from onSurfaceCreated.
	 */
	public MainRenderer(Context context, Model model) {
		atomsRenderer = new AtomsRenderer(this, model, context);
		bondsRenderer = new BondsRenderer(this, model);
		planeRenderer = new PlaneRenderer(this, model);
		this.context = context;
		this.model = model;
		Matrix.setIdentityM(MMatrix, 0);
		volumeSize = DEFAULT_VOLUME_SIZE;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		glEnable(GL_CULL_FACE);
		glFrontFace(GL_CCW);
		glEnable(GL_DEPTH_TEST);
		glEnable(GL_BLEND);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		// The eye sits at z = 50 looking at the origin with +Y up; with the 0..100 ortho depth
		// range, world z from 50 down to -50 is visible.
		Matrix.setLookAtM(VMatrix, 0, 0.0f, 0.0f, 50.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		// Unit light direction (1,1,1)/√3; w = 0 makes the view transform treat it as a direction,
		// so translation has no effect on it.
		lightDir[0] = (float) (1 / Math.sqrt(3));
		lightDir[1] = lightDir[0];
		lightDir[2] = lightDir[0];
		lightDir[3] = 0;
		Matrix.multiplyMV(lightDir, 0, VMatrix, 0, lightDir, 0);
		atomsRenderer.init();
		bondsRenderer.init();
		planeRenderer.init();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		glViewport(0, 0, width, height);
		onVolumeSizeChanged();
	}
	
	private void onVolumeSizeChanged() {
		// The shorter screen side gets volumeSize; for example, 2000x1000 gives aspect 2, so
		// volumeX = 5 and volumeY = 2.5 when volumeSize is 5.
		volumeX = volumeY = volumeSize;
		float planeAspectRatio = width / (float)height;
		if (width > height) {
			volumeY /= planeAspectRatio;
		} else {
			volumeX *= planeAspectRatio;
		}
		synchronized(this) {
			Matrix.orthoM(PMatrix, 0, -volumeX, volumeX, -volumeY, volumeY, 0, 100);
		}
	}
	
	public void resetView() {
		Matrix.setIdentityM(MMatrix, 0);
		volumeSize = DEFAULT_VOLUME_SIZE;
		onVolumeSizeChanged();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		int bgColor = model.getBackgroundColor();
		// The background is a packed 0xRRGGBB int; each byte is scaled to 0..1 and alpha is forced
		// to 1.
		glClearColor((bgColor >> 16 & 0xff) / 255f, (bgColor >>  8 & 0xff) / 255f, (bgColor      & 0xff) / 255f, 1f);
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
		synchronized(this) {
			atomsRenderer.render();
			bondsRenderer.render();
		}
		// The pixels are read after atoms and bonds but before the plane, so screenshots leave the
		// plane and axes out.
		if (takeScreenshot) {
			int size = width * height;
			ByteBuffer buf = ByteBuffer.allocateDirect(size * 4);
			buf.order(ByteOrder.nativeOrder());
			glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buf);
			int array[] = new int[size];
			buf.asIntBuffer().get(array);
			for (int i = 0; i < size; i++) {
				// converting from GLES color hec to Bitmap one
				array[i] = (array[i] & 0xff00ff00) | ((array[i] & 0x000000ff) << 16) | ((array[i] & 0x00ff0000) >> 16);
			}
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// GL rows go bottom-up, so the pixels are written from the last row with a negative stride
			bmp.setPixels(array, size - width, -width, 0, 0, width, height);
			com.tortavo.molconstr.Utils.saveBitmapToGallery(context, bmp);
			takeScreenshot = false;
		}
		planeRenderer.render();
	}
	
	/**
	 * A scale above 1 zooms in by shrinking the volume, so 5 with scale 2 becomes 2.5.
	 */
	public void zoom(float scale) {
		volumeSize /= scale;
		if (volumeSize > MAX_VOLUME_SIZE) volumeSize = MAX_VOLUME_SIZE;
		if (volumeSize < MIN_VOLUME_SIZE) volumeSize = MIN_VOLUME_SIZE;
		onVolumeSizeChanged();
	}

	public float[] getPositionFromTap(float[] tap) {
		float[] posInCamera = getTapInCameraPlane(tap);
		// Depth -50 in camera space is the depth of the world origin, because the eye is 50 units
		// in front of it.
		posInCamera = new float[] {posInCamera[0], posInCamera[1], -MAX_VOLUME_SIZE, 1};
		float[] posInObject = cameraToObject(posInCamera);
		return new float[] {posInObject[0], posInObject[1], posInObject[2]};
	}
	
	public Atom getAtomFromTap(float[] tap) {
		Vector2f tapInCameraPlane = new Vector2f(getTapInCameraPlane(tap));
		Atom bestAtom = null;
		// -100 is the far end of the ortho depth range; larger z is nearer the camera.
		float nearestZ = -100f;
		for (Atom atom : model.getAtoms()) {
			float[] atomPosInCamera = getAtomPositionInCameraSpace(atom);
			float atomZ = atomPosInCamera[2];
			Vector2f atomPosInCameraPlane = new Vector2f(atomPosInCamera);
			atomPosInCameraPlane.sub(tapInCameraPlane);
			float dist = atomPosInCameraPlane.length();
			float sphereRadius = model.getSphereRadius(atom.getElement());
			if (dist < sphereRadius) {
				// z is the front surface of the sphere under the tap, so with radius 1, offset 0.6
				// and centre z -50, z is -49.2, and the nearest surface wins among overlapping
				// atoms.
				float z = atomZ + (float)Math.sqrt(sphereRadius * sphereRadius - dist * dist);
				if (z > nearestZ) {
					nearestZ = z;
					bestAtom = atom;
				}
			}
		}
		return bestAtom;
	}
	
	public void move(Atom atom, float[] displacement) {
		float[] displ = getDisplacementInCameraPlane(displacement);
		// w = 0 makes the inverse transform give a direction, so the drag moves by the same amount
		// at any position.
		float[] global_displ = new float[] {displ[0], displ[1], 0, 0};
		Vector3f objectDisplacement = new Vector3f(cameraToObject(global_displ));
		// A null atom pans the whole scene through the model matrix; otherwise only that atom
		// moves in the model.
		if (atom == null) {
			synchronized(this) {
				Matrix.translateM(MMatrix, 0, objectDisplacement.x, objectDisplacement.y, objectDisplacement.z);
			}
		} else {
			model.moveAtom(atom, objectDisplacement);
		}
	}
	
	public void rotate(float[] displacement) {
		// A drag across the shorter screen side turns the model 360°, so 540 pixels on a
		// 1080-pixel side is 180°.
		float scale = 360f / Math.min(width, height);
		float dx = displacement[0] * scale;
		float dy = displacement[1] * scale;
		float[] m = new float[16];
		float[] r = new float[16];
		Matrix.setIdentityM(r, 0);
		Matrix.rotateM(r, 0, dx, 0f, 1f, 0f);
		Matrix.rotateM(r, 0, dy, 1f, 0f, 0f);
		// r multiplies on the left, so the turn is about the screen axes rather than the model's
		// own axes.
		Matrix.multiplyMM(m, 0, r, 0, MMatrix, 0);
		synchronized(this) {
			MMatrix = m;
		}
	}
	
	public void rotateInScreen(float deg, float X, float Y) {
		float[] m = new float[16];
		float[] r = new float[16];
		// Pans the pivot (X, Y) to the screen centre, spins about the view axis, then pans back,
		// so the model turns about the touch point.
		float[] to0 = new float[] {width / 2f - X, height / 2f - Y};
		float[] from0 = new float[] {X - width / 2f, Y - height / 2f};
		move(null, to0);
		Matrix.setIdentityM(r, 0);
		Matrix.rotateM(r, 0, -deg, 0f, 0f, 1f);
		Matrix.multiplyMM(m, 0, r, 0, MMatrix, 0);
		synchronized(this) {
			MMatrix = m;
		}
		move(null, from0);
	}

	private float[] getTapInCameraPlane(float[] tap) {
		// Maps pixels to camera units with y flipped, so x = 810 on a 1080-wide screen gives 0.5 *
		// volumeX.
		float x = (tap[0] * 2f / width - 1f) * volumeX;
		float y = ((1f - tap[1] / height) * 2f - 1f) * volumeY;
		return new float [] {x, y};
	}
	
	private float[] getDisplacementInCameraPlane(float[] displacement) {
		float dx = displacement[0] / width * 2f * volumeX;
		float dy = -displacement[1] / height * 2f * volumeY;
		return new float [] {dx, dy};
	}
	
	private float[] getAtomPositionInCameraSpace(Atom a) {
		Vector3f v = a.getPosition();
		float[] vec = new float[] {v.x, v.y, v.z, 1};
		float MVMatrix[] = new float [16];
		Matrix.multiplyMM(MVMatrix, 0, VMatrix, 0, MMatrix, 0);
		float vecInCamera[] = new float [4];
		Matrix.multiplyMV(vecInCamera, 0, MVMatrix, 0, vec, 0);
		return new float[]{vecInCamera[0], vecInCamera[1], vecInCamera[2]};
	}
	
	/**
	 * Inverts view × model, so the result is a point when w = 1 and a direction when w = 0.
	 */
	private float[] cameraToObject(float[] vec) {
		float MVMatrix[] = new float [16];
		float MVmInv[] = new float [16];
		Matrix.multiplyMM(MVMatrix, 0, VMatrix, 0, MMatrix, 0);
		Matrix.invertM(MVmInv, 0, MVMatrix, 0);
		float[] vecInObjectSpace = new float[4];
		Matrix.multiplyMV(vecInObjectSpace, 0, MVmInv, 0, vec, 0);
		return vecInObjectSpace;
	}
	
	/**
	 * Returns the live array, not a copy.
	 */
	public float[] getMMatrix() {
		return MMatrix;
	}
	
	public void setMMatrix(float[] mMatrix) {
		MMatrix = mMatrix;
	}
	
	float[] getVMatrix() {
		return VMatrix;
	}
	
	float[] getPMatrix() {
		return PMatrix;
	}
	
	float[] getLightDir() {
		return lightDir;
	}
	
	public float getVolumeSize() {
		return volumeSize;
	}

	/**
	 * Only stores the value; the projection changes the next time onVolumeSizeChanged runs, on a
	 * surface change, zoom or reset.
	 */
	public void setVolumeSize(float volumeSize) {
		this.volumeSize = volumeSize;
	}

	public void setTakeScreenshot(boolean takeScreenshot) {
		this.takeScreenshot = takeScreenshot;
	}

}
