package com.tortavo.molconstr.model;

/**
 * Class that presents an unordered pair of objects
 */
public class UnorderedPair<T> {

  /**
   * It constructs a pair of objects. It is a pair unordered in a sense of
   * equivalence relation xy=yx
   */

  private final T a;

  private final T b;

  /** Constructor for pair
   * Takes two arguments as objects.
   * The order of the arguments does not matter for equality*/
  UnorderedPair(T a, T b) {
    this.a = a;
    this.b = b;
  }

  /** Checks if pair contains the given object */
  boolean contains(T t) {
    // This throws if either stored element is null. A null argument returns false.
    return a.equals(t) || b.equals(t);
  }


  /** Get the first element in a pair*/
  public T getA() {
    return a;
  }
  /** Get the second eleent in a pair*/
  public T getB() {
    return b;
  }

  /** Gets partner element*/
  public T getPartner(T t) {
    if (contains(t)) {
      // If both elements equal t, as in a pair like (x, x), this returns b, which is also t.
      return t.equals(a) ? b : a;
    } else {
      return null;
    }
  }



  /** Gets an shared element from two pairs */
  T getSharedElement(UnorderedPair<T> another) {
    // When the pairs share both elements, a is returned.
    if (another.contains(a)) {
      return a;
    } else if (another.contains(b)) {
      return b;
    } else return null;
  }

  /** Default equals method overrided */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if ((o == null) || (getClass() != o.getClass()))
      return false;
    @SuppressWarnings("unchecked")
    UnorderedPair<T> that = (UnorderedPair<T>) o;
    // Two pairs are equal in either order, so (x, y) equals (y, x).
    boolean equal = a.equals(that.a) && b.equals(that.b);
    boolean flipEqual = a.equals(that.b) && b.equals(that.a);
    return equal || flipEqual;
  }


  @Override
  public int hashCode() {
    // The sum does not depend on order, which keeps the hash consistent with the order-free
    // equals.
    return a.hashCode() + b.hashCode();
  }

}
