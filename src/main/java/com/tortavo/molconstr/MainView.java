/*
 * OpenGL ES 2.0 surface that draws the activity's model through its renderer and draws a new frame
 * only when a render is requested.
 */
package com.tortavo.molconstr;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.tortavo.molconstr.render.MainRenderer;

/**
 * The main area to display the molecule model
 */
public class MainView extends GLSurfaceView {
	private MainRenderer renderer;

	public MainView(Context context) {
		super(context);
		// Layout editor previews have no MainActivity or GL context, so setup is skipped.
		if (isInEditMode()) return;

		init(context);
	}

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) return;

		init(context);
	}

	private void init(Context context) {
		setEGLContextClientVersion(2);
		// Requires the view to be created inside MainActivity, or the cast fails.
		renderer = new MainRenderer(context, ((MainActivity) context).getModel());
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public MainRenderer getRenderer() {
		return renderer;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}
}
