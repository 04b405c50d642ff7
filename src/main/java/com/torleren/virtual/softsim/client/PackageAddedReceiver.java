/*
 * When a package is installed, checks each slot that holds a card. If the new package is in the
 * network package list for that card's IMSI, the whole list goes to startPackagesToNetwork. The
 * same list can be started more than once when several cards' lists contain the package.
 */
package com.torleren.virtual.softsim.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.base.Optional;
import com.torleren.virtual.softsim.apdu.CardApplet;

import java.util.List;

class PackageAddedReceiver extends BroadcastReceiver {
  final SoftSimService owner;

  PackageAddedReceiver(SoftSimService owner) {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
      // For package broadcasts the data URI's scheme-specific part is the package name.
      String addedPackageName = intent.getData().getSchemeSpecificPart();
      Log.d(SoftSimService.TAG, String.format("onReceive: Added package %s", addedPackageName));

      for (Integer slot : owner.getAllSlots2()) {
        Optional<CardApplet> slotCard = owner.slotRegistry.getCard2(slot);
        if (slotCard.isPresent()) {
          String imsi = slotCard.get().getProfile().getImsi();

          List<String> packages = owner.getNetworkPackages(imsi);
          if ((!packages.isEmpty()) && packages.contains(addedPackageName)) {
            owner.startPackagesToNetwork(packages);
          }
        }
      }
    }
  }
}
