/*
 * Runs a step-by-step build tutorial. Each advance call checks the model's atoms, bonds and
 * selection against the current level's goal, moves up at most one level, and shows that level's
 * text from a string array. Turning the tutor off resets it to level 0. At level 6 every advance
 * reports completion to the activity.
 */
package com.tortavo.molconstr;

import android.widget.TextView;

import com.tortavo.molconstr.model.Atom;
import com.tortavo.molconstr.model.Bond;
import com.tortavo.molconstr.model.Element;
import com.tortavo.molconstr.model.Model;

import java.util.List;
import java.util.Set;

/**
 * Simple tutor that displays task description on build levels
 */
class Tutor {
	private final MainActivity activity;
	private final Model model;
	private final String[] statuses;

	private boolean active;
	private int level;

	Tutor(MainActivity a) {
		activity = a;
		model = activity.getModel();
		// Indexed by level, so it needs at least seven entries, for levels 0 to 6.
		statuses = activity.getResources().getStringArray(R.array.tutorial);

		reset();
	}

	private void reset() {
		level = 0;
		updateStatus();
	}

	void advance() {
		// While inactive nothing is checked and the level stays as it is.
		if (!active) return;

		Element carbon = model.findElementByName("C");
		Element hydrogen = model.findElementByName("H");

		List<Atom> atoms = model.getAtoms();
		Set<Bond> bonds = model.getBonds();

		switch (level) {
			case 0:	// Create a carbon atom
				for (Atom atom : atoms) {
					if (atom.getElement().equals(carbon)) {
						level = 1;
					}
				}
				break;
			case 1:	// Create two carbon atoms
				// Counting stops at the second carbon; with only one carbon the level stays at 1.
				int count = 0;
				for (Atom atom : atoms) {
					if (atom.getElement().equals(carbon)) {
						count++;
						if (count == 2) {
							level = 2;
							break;
						}
					}
				}
				break;
			case 2:	// Select a carbon atom
				Atom selectedAtom = model.getSelectedAtom();
				if (selectedAtom != null && selectedAtom.getElement().equals(carbon)) {
					level = 3;
				}
				break;
			case 3:	// Create a bond between carbon atoms
				// Any carbon–carbon bond counts here, whatever its order.
				for (Bond bond : bonds) {
					boolean isCarbonA = bond.getA().getElement().equals(carbon);
					boolean isCarbonB = bond.getB().getElement().equals(carbon);
					if (isCarbonA && isCarbonB) {
						level = 4;
						break;
					}
				}
				break;
			case 4:	// Create a double bond between carbon atoms
				for (Bond bond : bonds) {
					boolean isCarbonA = bond.getA().getElement().equals(carbon);
					boolean isCarbonB = bond.getB().getElement().equals(carbon);
					boolean isDouble = bond.getOrder() == 2;
					if (isCarbonA && isCarbonB && isDouble) {
						level = 5;
						break;
					}
				}
				break;
			case 5:	// Attach hydrogens to carbon atoms
				// Only double bonds between two carbons are checked; for each one, all bonds are
				// scanned to count hydrogen partners of each carbon.
				for (Bond doubleBond : bonds) {
					Atom a1 = doubleBond.getA();
					Atom a2 = doubleBond.getB();
					boolean isCarbonA1 = a1.getElement().equals(carbon);
					boolean isCarbonA2 = a2.getElement().equals(carbon);
					boolean isDouble = doubleBond.getOrder() == 2;
					if (!isCarbonA1 || !isCarbonA2 || !isDouble) {
						continue;
					}
					int h1Count = 0;
					int h2Count = 0;
					for (Bond bond : bonds) {
						Atom h1 = bond.getPartner(a1);
						Atom h2 = bond.getPartner(a2);
						if (h1 != null && h1.getElement().equals(hydrogen)) {
							h1Count++;
						}
						if (h2 != null && h2.getElement().equals(hydrogen)) {
							h2Count++;
						}
						// Checked after every bond, so both counts must equal 2 at the same
						// moment. For example, C=C with two hydrogens on each carbon reaches level
						// 6.
						if (h1Count == 2 && h2Count == 2) {
							level = 6;
							break;
						}
					}
				}
				break;
			case 6:
				// Runs on each advance made while at level 6, not only the first.
				activity.onTutorFinished();
				break;
		}

		updateStatus();
	}

	void updateStatus() {
		((TextView) activity.findViewById(R.id.status_tutor)).setText(statuses[level]);
	}

	int getLevel() {
		return level;
	}

	/**
	 * Does not refresh the shown text; updateStatus must be called for that.
	 */
	void setLevel(int level) {
		this.level = level;
	}

	boolean isActive() {
		return active;
	}

	void setActive(boolean active) {
		this.active = active;
		if (!active) {
			reset();
		}
	}
}
