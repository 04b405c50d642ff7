/*
 * Captures the PilotImsiProfile[] array type as a Guava TypeToken and keeps a reference to its
 * owning PilotImsiManager.
 */
package com.torleren.virtual.softsim.client.pilot;

class PilotImsiProfilesType
    extends com.google.common.reflect.TypeToken<PilotImsiProfile[]> {

  final PilotImsiManager owner;

  PilotImsiProfilesType(PilotImsiManager owner) {
    this.owner = owner;
  }

}
