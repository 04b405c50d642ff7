package com.torleren.virtual.softsim.client;

/**
 * A false result from configureApn2 is raised as a RuntimeException with no message, so failure
 * shows only as an exception from run().
 */
class ConfigApplyTask implements Runnable {
  final SoftSimService owner;
  final String name;
  final String value;
  final int code;
  final String detail;

  ConfigApplyTask(SoftSimService owner, String name, String value, int code, String detail) {
    this.owner = owner;
    this.name = name;
    this.value = value;
    this.code = code;
    this.detail = detail;
  }

  @Override
  public void run() {
    boolean updated =
        owner.provisioningHelper.configureApn2(name, value, code, detail);
    if (!updated) {
      throw new RuntimeException();
    }
  }
}
