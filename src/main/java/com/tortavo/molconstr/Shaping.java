/*
 * Background loop that steps the model with a shrinking fluctuation, posts energy and fluctuation
 * to a status view and asks the activity to redraw after each step. It runs until stop clears the
 * flag, then clears the status.
 */
package com.tortavo.molconstr;

import android.widget.TextView;

import com.tortavo.molconstr.model.Model;

/**
 * Thread to automatically shape atom model
 */
class Shaping implements Runnable {
	// References
	private final MainActivity activity;
	private final Model model;

	// Shaping
	private volatile boolean shaping;
	private Thread thread;
	private float fluctuation;

	Shaping(MainActivity a) {
		activity = a;
		model = activity.getModel();
	}

	void start(float fluctuation) {
		this.fluctuation = fluctuation;
		shaping = true;
		thread = new Thread(this);
		thread.start();
	}

	void stop() {
		// The flag is volatile so the worker sees this write; the loop ends only after its current
		// step and sleep.
		shaping = false;
	}

	@Override
	public void run() {
		int i = 0;
		while (shaping) {
			model.nextStep(fluctuation);
			updateStatus("Energy: " + model.getEnergy() + "\nMax fluctuation: " + fluctuation + "\n");
			activity.redraw(false);

			// halve the fluctuation every 100 steps, restarting from 1 when it gets too small
			i++;
			if (i == 100) {
				fluctuation /= 2;
				// Example: from 0.16 the values go 0.08, 0.04, 0.02, 0.01, and the next halving to
				// 0.005 triggers the reset.
				if (fluctuation < 0.01) {
					fluctuation = Model.INITIAL_FLUCTUATION;
				}
				i = 0;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		updateStatus("");
	}
	
	private void updateStatus(final String status) {
		activity.runOnUiThread(() -> ((TextView) activity.findViewById(R.id.status_shaping)).setText(status));
	}

	boolean isRunning() {
		// Stays true after stop until the last step finishes.
		return thread != null && thread.isAlive();
	}

	float getFluctuation() {
		return fluctuation;
	}
}
