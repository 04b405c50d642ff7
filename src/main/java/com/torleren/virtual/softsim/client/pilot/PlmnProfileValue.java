/*
 * Concrete immutable PlmnProfile holding the eight row fields. It rejects null for each reference
 * field and gives value-based equals, hashCode and toString. Two profiles are equal exactly when
 * all eight fields match. That lets instances serve as map keys or set members and be compared
 * against any other PlmnProfile implementation.
 */
package com.torleren.virtual.softsim.client.pilot;

import com.google.common.collect.ImmutableList;

final class PlmnProfileValue extends PlmnProfile {

  private final int id;

  private final String mcc;

  private final int rat;

  private final String hplmn;

  private final ImmutableList<String> ehplmns;

  private final String rplmn;

  private final ImmutableList<String> oplmns;

  private final ImmutableList<String> fplmns;

  /**
   * id and rat are primitives and accept any int. Each of the six reference fields throws
   * NullPointerException naming the field when it is null. Because of these checks, the methods
   * below can call equals and hashCode on the fields without guarding against null.
   */
  PlmnProfileValue(
      int id,
      String mcc,
      int rat,
      String hplmn,
      ImmutableList<String> ehplmns,
      String rplmn,
      ImmutableList<String> oplmns,
      ImmutableList<String> fplmns) {
    this.id = id;
    if (mcc == null) {
      throw new NullPointerException("Null mcc");
    }
    this.mcc = mcc;
    this.rat = rat;
    if (hplmn == null) {
      throw new NullPointerException("Null hplmn");
    }
    this.hplmn = hplmn;
    if (ehplmns == null) {
      throw new NullPointerException("Null ehplmns");
    }
    this.ehplmns = ehplmns;
    if (rplmn == null) {
      throw new NullPointerException("Null rplmn");
    }
    this.rplmn = rplmn;
    if (oplmns == null) {
      throw new NullPointerException("Null oplmns");
    }
    this.oplmns = oplmns;
    if (fplmns == null) {
      throw new NullPointerException("Null fplmns");
    }
    this.fplmns = fplmns;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String getMcc() {
    return mcc;
  }

  @Override
  public int getRat() {
    return rat;
  }

  @Override
  public String getHplmn() {
    return hplmn;
  }

  @Override
  public ImmutableList<String> getEhplmns() {
    return ehplmns;
  }

  @Override
  public String getRplmn() {
    return rplmn;
  }

  @Override
  public ImmutableList<String> getOplmns() {
    return oplmns;
  }

  @Override
  public ImmutableList<String> getFplmns() {
    return fplmns;
  }

  /**
   * Prints every field in declaration order, with the lists in ImmutableList's bracketed form, for
   * example ehplmns=[a, b].
   */
  @Override
  public String toString() {
    return "PlmnProfile{"
        + "id=" + id + ", "
        + "mcc=" + mcc + ", "
        + "rat=" + rat + ", "
        + "hplmn=" + hplmn + ", "
        + "ehplmns=" + ehplmns + ", "
        + "rplmn=" + rplmn + ", "
        + "oplmns=" + oplmns + ", "
        + "fplmns=" + fplmns
        + "}";
  }

  /**
   * Compares through the other object's getters, not its fields, so any PlmnProfile subclass
   * holding the same eight values counts as equal. The lists compare element by element, in order.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PlmnProfile) {
      PlmnProfile that = (PlmnProfile) o;
      return (this.id == that.getId())
          && (this.mcc.equals(that.getMcc()))
          && (this.rat == that.getRat())
          && (this.hplmn.equals(that.getHplmn()))
          && (this.ehplmns.equals(that.getEhplmns()))
          && (this.rplmn.equals(that.getRplmn()))
          && (this.oplmns.equals(that.getOplmns()))
          && (this.fplmns.equals(that.getFplmns()));
    }
    return false;
  }

  /**
   * Starts at 1. For each field in declaration order, it multiplies by 1000003 and then XORs in
   * the field's hash, with int overflow wrapping. For example, the first step with id 5 gives
   * 1000003 ^ 5 = 1000006. It uses the same fields as equals, so equal profiles hash alike.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id;
    h$ *= 1000003;
    h$ ^= mcc.hashCode();
    h$ *= 1000003;
    h$ ^= rat;
    h$ *= 1000003;
    h$ ^= hplmn.hashCode();
    h$ *= 1000003;
    h$ ^= ehplmns.hashCode();
    h$ *= 1000003;
    h$ ^= rplmn.hashCode();
    h$ *= 1000003;
    h$ ^= oplmns.hashCode();
    h$ *= 1000003;
    h$ ^= fplmns.hashCode();
    return h$;
  }

}
