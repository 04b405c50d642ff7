package com.torleren.virtual.softsim.client;

/**
 * A false result from configureApn2 is raised as a RuntimeException with no message, so failure
 * shows only as an exception from run().
 */
class ConfigApplyTask implements Runnable {
  final SoftSimService owner;
  final String apn;
  final String mccMnc;
  final int subId;
  final String imsi;

  ConfigApplyTask(SoftSimService owner, String apn, String mccMnc, int subId, String imsi) {
    this.owner = owner;
    this.apn = apn;
    this.mccMnc = mccMnc;
    this.subId = subId;
    this.imsi = imsi;
  }

  @Override
  public void run() {
    boolean updated =
        owner.provisioningHelper.configureApn2(apn, mccMnc, subId, imsi);
    if (!updated) {
      throw new RuntimeException();
    }
  }
}
