package com.tortavo.molconstr.model;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/** Snapshot of the model state.
 * Every atom and bond stored in a state
 * is a copy of the original one*/
class State {


  List<Atom> atoms;
  Set<Bond> bonds;

  /** Factory method
   * Requires atoms and bonds as parameters */
  static State create(List<Atom> atoms, Set<Bond> bonds) {
    State s = new State();
    s.atoms = copyAtoms(atoms);
    // Bonds are matched to the new atoms by their index in the old list, so both lists must have
    // the same order.
    s.bonds = copyBonds(bonds, atoms, s.atoms);
    return s;
  }

  /** Copy for the state */
  State copy() {
    State s = new State();
    s.atoms = copyAtoms(this.atoms);
    // This passes the field atoms as the old list, so the index lookup maps each bond onto the
    // freshly copied atoms.
    s.bonds = copyBonds(this.bonds, atoms, s.atoms);
    return s;
  }

  /** Copy of the atoms */
  @NonNull
  private static List<Atom> copyAtoms(List<Atom> oldAtoms) {
    List<Atom> newAtoms = new CopyOnWriteArrayList<>();
    for (Atom a : oldAtoms) {
      Element oldElement = a.getElement();
      float[] oldCoord = new float[3];
      // The coordinates are read into a new array, so the copy does not share the source atom's
      // position vector.
      a.getPosition().get(oldCoord);
      Atom newAtom = new Atom(oldElement, oldCoord);
      newAtoms.add(newAtom);
    }
    return newAtoms;
  }

  /** Copy of the bonds */
  @NonNull
  private static Set<Bond> copyBonds(Set<Bond> oldBonds, List<Atom> oldAtoms, List<Atom> newAtoms) {
    Set<Bond> newBonds = new CopyOnWriteArraySet<>();
    for (Bond b : oldBonds) {
      // indexOf compares with equals, and Atom does not override it, so this matches by identity.
      // A bond atom that is not in oldAtoms gives -1, and get then throws.
      Atom a1 = newAtoms.get(oldAtoms.indexOf(b.getA()));
      Atom a2 = newAtoms.get(oldAtoms.indexOf(b.getB()));
      Bond newBond = new Bond(a1, a2);
      newBond.setOrder(b.getOrder());
      newBonds.add(newBond);
    }
    return newBonds;
  }
}
