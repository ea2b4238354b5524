package com.tortavo.molconstr.model;

import javax.vecmath.Vector3f;

/**
 * Class that represents atom
 */
public class Atom {

  private Element element;
  /**
   * The vector is created from a copy of the coordinates and is final, but getPosition hands out
   * this same mutable object.
   */
  private final Vector3f position;

/** Constructor for Atom. Creates an atom with the given element and position */
  Atom(Element element, float[] coord) {
    this.element = element;
    position = new Vector3f(coord);
  }
/** Get element*/
  public Element getElement() {
    return element;
  }
/** Set element*/
  void setElement(Element element) {
    this.element = element;
  }
/** Get position*/
  public Vector3f getPosition() {
    return position;
  }
}
