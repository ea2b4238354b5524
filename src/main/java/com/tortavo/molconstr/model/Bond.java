package com.tortavo.molconstr.model;

/**
 * Bond between two atoms with an order of 1 to 3. Two bonds are equal when they join the same two
 * atoms, whatever their order, so a set holds at most one bond per atom pair.
 */
public class Bond extends UnorderedPair<Atom> {

  /**
   * The order is not part of equality, so setOrder keeps the bond's place in a set.
   */
  private int order;

  /** Constructor for a single bond */
  Bond(Atom a, Atom b) {
    this(a, b, 1);
  }

  Bond(Atom a, Atom b, int order) {
    super(a, b);
    this.order = order;
  }

  public int getOrder() {
    return order;
  }

  void setOrder(int order) {
    this.order = order;
  }
}
