/*
 * Abstract value type for one plmn_profile row, as built by PilotPlmnManager.readPlmns. Callers
 * depend only on the getters. create is the factory shown here, and it returns a PlmnProfileValue.
 */
package com.torleren.virtual.softsim.client.pilot;

import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class PlmnProfile {

  /** Creates a profile holding immutable copies of the given lists. */
  public static PlmnProfile create(
      int id,
      String mcc,
      int rat,
      String hplmn,
      List<String> ehplmns,
      String rplmn,
      List<String> oplmns,
      List<String> fplmns) {
    // ImmutableList.copyOf throws NullPointerException on a null list or a null element, so a bad
    // list fails here, before the constructor's own null checks run.
    return new PlmnProfileValue(id, mcc, rat, hplmn, ImmutableList.copyOf(ehplmns),
                                rplmn, ImmutableList.copyOf(oplmns), ImmutableList.copyOf(fplmns));
  }

  public abstract int getId();

  public abstract String getMcc();

  public abstract int getRat();

  public abstract String getHplmn();

  public abstract ImmutableList<String> getEhplmns();

  public abstract String getRplmn();

  public abstract ImmutableList<String> getOplmns();

  public abstract ImmutableList<String> getFplmns();
}
