/*
 * Manages soft SIM profiles kept in an IMSI database and moves them into and out of slots through
 * a bridge service that setService must supply before most calls can work. Enabling builds a
 * CardApplet from the stored profile and sends a slot event to the bridge. Under the CardRegistry
 * lock it then records the card, starts per-app directed networking from the profile's permit
 * list, mirrors the slot into SoftSimProvider and schedules configuration retries. Disabling
 * undoes these steps. Pilot IMSIs are temporary. Most methods return 0 on success, 1 on failure
 * and -1 without a bridge.
 */
package com.torleren.virtual.softsim.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.vendors.bridge.softsim.ISoftSimService;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torleren.virtual.softsim.apdu.CardApplet;
import com.torleren.virtual.softsim.apdu.CardProfile;
import com.torleren.virtual.softsim.codec.HexString;
import com.torleren.virtual.softsim.client.crypto.SecureKeyManager;
import com.torleren.virtual.softsim.client.core.CardRegistry;
import com.torleren.virtual.softsim.client.core.SimStateReceiver;
import com.torleren.virtual.softsim.client.core.SimWatcher;
import com.torleren.virtual.softsim.client.core.SoftSimPrefs;
import com.torleren.virtual.softsim.client.core.TrafficUsageTracker;
import com.torleren.virtual.softsim.client.imsi.ImsiDatabase;
import com.torleren.virtual.softsim.client.imsi.ImsiProfile;
import com.torleren.virtual.softsim.client.imsi.ImsiTrafficStats;
import com.torleren.virtual.softsim.client.pilot.PilotImsiManager;
import com.torleren.virtual.softsim.client.pilot.PilotPlmnManager;
import com.torleren.virtual.softsim.client.pilot.PlmnProfile;
import com.torleren.virtual.softsim.client.policy.UsageLimiter;
import com.torleren.virtual.softsim.client.util.ApnConfigurator;
import com.torleren.virtual.softsim.client.util.ImsiGenerator;
import com.torleren.virtual.softsim.client.util.MccCountryCodes;
import com.torleren.virtual.softsim.client.util.MediaTekUtil;
import com.torleren.virtual.softsim.client.util.PackageInfoHelper;
import com.torleren.virtual.softsim.client.util.RetryHandler;
import com.torleren.virtual.softsim.client.util.RunningServiceChecker;
import com.torleren.virtual.softsim.client.util.SubscriptionHelper;
import com.torleren.virtual.softsim.client.util.TeeSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SoftSimService extends Binder {
  final CardRegistry slotRegistry;
  final ApnConfigurator provisioningHelper;

  /**
   * Applied to the EHPLMN, RPLMN, FPLMN and HPLMN strings in addImsi2 before they are stored or
   * used for ICCID generation.
   */
  private static final Function<String, String> colonSplitter = new ColonSplitFunction();
  static final String TAG = SoftSimService.class.getSimpleName();

  /**
   * Guards against a second registerReceiver call and against unregistering a receiver that was
   * never registered, which Android rejects with IllegalArgumentException.
   */
  private boolean receiverRegistered = false;
  private Context context;
  /**
   * Only interrupted here, after a profile is added or its expiration changes, so that a sleeping
   * or waiting thread wakes up at once.
   */
  private final Thread pollThread;
  private BroadcastReceiver packageReceiver = new PackageAddedReceiver(this);
  private final ImsiDatabase imsiRepository;
  private final PilotImsiManager pilotImsiProvider;
  private final PilotPlmnManager pilotPlmnProvider;
  @android.support.annotation.Nullable
  private ISoftSimService simService;
  private final SimStateReceiver cardListener;
  /**
   * Carries state between calls: getRsaPublicKey2 stores the wrapped private key and environment
   * id, which addImsi2 with encryption mode 2 then uses.
   */
  private final SecureKeyManager keyPairManager;
  private final SoftSimPrefs cardSettings;
  private final PackageInfoHelper packageUidResolver;
  private final SubscriptionHelper slotInfoProvider;
  private final TrafficUsageTracker trafficStore;
  private final SimWatcher lifecycleListener;
  private final UsageLimiter banController;
  private final PilotSettings pilotSettings;

  SoftSimService(Context context, ImsiDatabase imsiRepository, Thread pollThread,
                 SoftSimPrefs cardSettings, PilotSettings pilotSettings, CardRegistry slotRegistry, SimStateReceiver cardListener,
                 TrafficUsageTracker trafficStore, SimWatcher lifecycleListener) {
    this.context = context;
    this.packageUidResolver = new PackageInfoHelper(context);
    this.imsiRepository = imsiRepository;
    this.pollThread = pollThread;
    this.cardSettings = cardSettings;
    this.pilotSettings = pilotSettings;
    this.slotRegistry = slotRegistry;
    this.cardListener = cardListener;
    this.trafficStore = trafficStore;
    this.lifecycleListener = lifecycleListener;
    this.keyPairManager = new SecureKeyManager();
    this.pilotImsiProvider = new PilotImsiManager(context);
    this.pilotPlmnProvider = new PilotPlmnManager(context);
    this.banController = new UsageLimiter(pilotSettings);
    this.provisioningHelper = new ApnConfigurator(context);
    this.slotInfoProvider = new SubscriptionHelper(context);
  }

  /**
   * The ICCID is 20 characters long and should be padded with F.
   *
   * @param iccid the ICCID to be padded
   * @return the padded ICCID
   */
  private String padIccid(String iccid) {
    // checkArgument throws IllegalArgumentException for more than 20 characters. For example, an
    // 18-character ICCID gives padLength 2 and gains "FF".
    Preconditions.checkArgument(iccid.length() <= 20);
    int iccidLength = iccid.length();
    // pad F
    int padLength = 20 - iccidLength;
    for (int i = 0; i < padLength; i++) {
      iccid = iccid + "F";
    }
    return iccid;
  }

  private void syncProviderState(int slotNo, String key, CardApplet card, boolean pilot) {
    // When the IMSI has no traffic stats, both package lists reach the provider as empty strings.
    Optional<ImsiTrafficStats> optional = imsiRepository.findTrafficStats2(key);
    String permitPkg = "";
    String forbidPkg = "";
    if (optional.isPresent()) {
      ImsiTrafficStats stats = optional.get();
      permitPkg = stats.getPermitPackage();
      forbidPkg = stats.getForbidPackage();
    }
    SoftSimProvider.saveProfile(slotNo, card.getProfile().getIccid(), key, permitPkg,
        forbidPkg, pilot);
  }

  private void clearProviderState(int slotNo) {
    SoftSimProvider.clearProfile(slotNo);
  }

  /**
   * Returns the permit list of the IMSI's traffic stats split on ';', so "a.b;c.d" gives [a.b,
   * c.d]. A missing record or an empty permit string gives an empty list, which callers read as
   * "no directed networking".
   */
  final List<String> getNetworkPackages(String key) {
    List<String> packageNames = new ArrayList<>();
    Optional<ImsiTrafficStats> optional = imsiRepository.findTrafficStats2(key);
    if (!optional.isPresent()) {
      return packageNames;
    }
    ImsiTrafficStats stats = optional.get();
    String permitsPkg = stats.getPermitPackage();
    if (TextUtils.isEmpty(permitsPkg)) {
      return packageNames;
    }
    // Splitter keeps empty pieces, so a trailing ';' adds an empty string to the list.
    List<String> pkgList = Splitter.on(';').splitToList(permitsPkg);
    if (!pkgList.isEmpty()) {
      packageNames.addAll(pkgList);
    }
    return packageNames;
  }

  /**
   * Restricts bridge networking to the UIDs of the given packages. Any session already running is
   * reset first, so only one package set is active at a time.
   */
  final boolean startPackagesToNetwork(List<String> packageNames) {
    if (cardSettings.isDirectedStarted()) {
      stopPackagesToNetwork();
    }

    List<String> uids = packageUidResolver.getUidsForPackages(packageNames);
    // Returns before the started flag is touched, so a later stop does nothing for this attempt.
    if (uids.isEmpty()) {
      Log.w(TAG, "startSpecificPackageNamesToNetwork: uids empty");
      return false;
    }
    Log.d(TAG, String.format("startSpecificPackageNamesToNetwork: packageNames %s uids %s",
        packageNames.toString(), uids.toString()));
    boolean success = false;
    try {
      success = simService.setAllowedNames(uids) == 0;
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to startSpecificPackageNamesToNetwork", e);
    }
    // Set even when setAllowedNames fails, because stopPackagesToNetwork acts only while the flag
    // is true and must be able to reset the bridge just below.
    cardSettings.setDirectedStarted(true);
    Log.d(TAG, String.format("startSpecificPackageNamesToNetwork: %b", success));
    if (!success) {
      stopPackagesToNetwork();
    }
    return success;
  }

  /**
   * Clears the started flag only after a successful bridge reset. A failed reset leaves the flag
   * set, so the next start or stop tries the reset again.
   */
  private boolean stopPackagesToNetwork() {
    if (cardSettings.isDirectedStarted()) {
      boolean success = false;
      try {
        success = simService.reset() == 0;
      } catch (RemoteException e) {
        Log.e(TAG, "Unable to stopSpecificPackageNamesToNetwork", e);
      }
      if (success) {
        cardSettings.setDirectedStarted(false);
      }
      Log.d(TAG, String.format("stopSpecificPackageNamesToNetwork: %b", success));
      return success;
    }
    return false;
  }

  /**
   * Watches ACTION_PACKAGE_ADDED for the "package" scheme, so that apps installed while directed
   * networking is active reach packageReceiver.
   */
  private void registerPackageReceiver() {
    if (!receiverRegistered) {
      IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
      filter.addDataScheme("package");
      context.registerReceiver(packageReceiver, filter);
      receiverRegistered = true;
    }
  }

  private void unregisterPackageReceiver() {
    if (receiverRegistered) {
      context.unregisterReceiver(packageReceiver);
      receiverRegistered = false;
    }
  }

  /**
   * Sends event 2 with the card's ATR bytes. enableCardInternal uses it only after event 3, when
   * the slot already held a card.
   */
  private void sendInsertEvent(int slotNo) {
    try {
      int event = 2;
      Log.i(TAG, String.format("sendEvent(slot: %d, event: %d, ATR, errCode: 0)", slotNo, event));
      simService.transmitApdu(slotNo, event, CardApplet.ATR, 0);
      SoftSimServiceCallback.setLastSoftSimEvent(event);
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to send event for inserting card", e);
    }
  }

  /**
   * Decodes the supported-slot bitmask one bit at a time: 5 (binary 101) gives slots {0, 2}. The
   * unsigned shift makes the loop end even when the top bit is set.
   */
  final Set<Integer> getAllSlots2() {
    Log.i(TAG, "getAllSlots()");
    Set<Integer> slotNos = new HashSet<>();
    int slotIds = getSupportedSlots2();
    for (int i = 0; slotIds != 0; i++) {
      if ((slotIds & 0x1) != 0) {
        slotNos.add(i);
      }
      slotIds >>>= 1;
    }
    return slotNos;
  }

  /**
   * Forgets the saved IMSI and the provider row of every supported slot without sending any
   * disable event to the bridge.
   */
  private void clearDataStore2() {
    Log.i(TAG, "clearDataStore()");
    for (int slotNo : getAllSlots2()) {
      cardSettings.removeImsi(slotNo);
      // clear slot info in provider
      SoftSimProvider.clearProfile(slotNo);
    }
  }

  /**
   * Returns -1 with no bridge and 1 for a ban, an exhausted pilot, an unbuildable profile or a
   * refused event. Only a successful event runs the registry, networking, provider and pilot
   * bookkeeping.
   */
  private int enableCardInternal(int slotNo, String key, boolean profileCheck, int event, boolean reboot) {
    if (simService == null) {
      Log.w(TAG, "No service connection established yet");
      return -1;
    }

    if (!banController.isUsedOnceOrLess()) {
      Log.w(TAG, "Unable to enableCard, because the user is banned");
      return 1;
    }

    // profile check
    boolean pilot = imsiRepository.isPilotImsi(key);
    // Only user-initiated enables check the pilot counter. Restores pass false and so neither
    // check it nor use it up.
    if (profileCheck) {
      if (pilot) {
        // A pilot IMSI with no uses left is deleted instead of being enabled.
        if (pilotSettings.getPilotUseRemainTimes() == 0) {
          removeImsi2(key);
          Log.w(TAG, "No pilot use remain times");
          return 1;
        }
      }
    }
    Optional<CardApplet> opCard = imsiRepository.buildSoftSimProfile(key);
    if (!opCard.isPresent()) {
      Log.e(TAG, "Unable to make card out of the IMSI profile");
      return 1;
    }
    CardApplet card = opCard.get();
    boolean enabled = false;
    synchronized (slotRegistry) {
      try {
        // The pause is 5000 ms on MediaTek devices and 0 elsewhere. An interrupt only prints the
        // stack trace and carries on to send the event.
        if (reboot) {
          long millis = 0;
          if (MediaTekUtil.isMediaTek()) {
            millis = 5000;
          }
          try {
            Thread.sleep(millis);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        Log.i(TAG, String.format("sendEvent(slot: %d, event: %d, errCode: 0)", slotNo, event));
        enabled = simService.transmitApdu(slotNo, event, new byte[] {}, 0) == 0;
      } catch (RemoteException e) {
        Log.e(TAG, "Unable to send event for enabling card", e);
      }
      if (enabled) {
        pollCardReady(slotNo, key, card);

        SoftSimServiceCallback.setLastSoftSimEvent(event);

        // insertCard2 yields the IMSI that the slot held before, which is used below to drop a
        // replaced pilot.
        Optional<String> existing = slotRegistry.insertCard2(slotNo, card);
        if (event == 3) {
          sendInsertEvent(slotNo);
        }

        List<String> packageNames = getNetworkPackages(key);
        if (!packageNames.isEmpty()) {
          startPackagesToNetwork(packageNames);
          // listen for newly installed packages
          registerPackageReceiver();
        }

        syncProviderState(slotNo, key, card, pilot);

        int rat = card.getProfile().getRat();
        if (rat != 0) {
          try {
            simService.setMode(rat);
          } catch (RemoteException e) {
            Log.e(TAG, "Unable to configure RAT for the card", e);
          }
        }

        // success, update remainTimes
        if (profileCheck && pilot) {
          // A stored value of -1 is never decremented, so it stays -1 however many enables
          // succeed. Otherwise 3 becomes 2, and so on.
          if (pilotSettings.getPilotUseRemainTimes() != -1) {
            pilotSettings.setPilotUseRemainTimes(pilotSettings.getPilotUseRemainTimes() - 1);
          }
        }
        // remove the pilot IMSI that was replaced in this slot, unless it was enabled again
        if (existing.isPresent() && !existing.get().equals(key) && imsiRepository.isPilotImsi(existing.get())) {
          removeImsi2(existing.get());
        }
      }
    }
    if (enabled) {
      // notify only when enabling card is successful
      cardListener.prepare2(slotNo);
    }
    return enabled ? 0 : 1;
  }

  /**
   * Runs only when the profile has a non-empty HPLMN. A ConfigApplyTask gets the APN, the first
   * EHPLMN ("" if there is none), the slot's subscription id and the IMSI, and is handed to a
   * RetryHandler on the main looper.
   */
  private void pollCardReady(int slotNo, String key, CardApplet card) {
      CardProfile profile = card.getProfile();
      // get subId by slotNo
      int subId = slotInfoProvider.getSubId(slotNo);
      String plmn = profile.getHplmn();
      if (!plmn.isEmpty()) {
          Iterable<String> plmns = profile.getEhplmns();
          String ehplmn = Iterables.getFirst(plmns, "");
          ConfigApplyTask process = new ConfigApplyTask(this, profile.getApn(), ehplmn, subId, key);
          // poll and retry if necessary
          new RetryHandler(Looper.getMainLooper(), process,
                  20, 3000L)
                  .start(true);
      }
  }

  /**
   * Re-enables each slot that has a saved IMSI, using event 1 after a reboot and 4 otherwise, with
   * the profile check off. One failed slot does not stop the others, but it makes the result
   * false.
   */
  private boolean restoreCards2(Set<Integer> slotNos, boolean reboot) {
    Log.i(TAG, "restoreCards()");
    boolean success = true;
    for (int slotNo : slotNos) {
      Optional<String> opKey = cardSettings.getImsi(slotNo);
      if (!opKey.isPresent()) {
        continue;
      }
      int event = reboot ? 1 : 4;
      if (enableCardInternal(slotNo, opKey.get(), false, event, reboot) != 0) {
        success = false;
      }
    }
    return success;
  }

  /**
   * A null service only drops the reference. With a service, cards are restored when
   * RunningServiceChecker reports the app service not running; otherwise the saved slot state is
   * cleared.
   */
  void setService(@android.support.annotation.Nullable ISoftSimService service) {
    simService = service;
    if (service != null) {
        if (!new RunningServiceChecker(context).isAppServiceRunning()) {
            restoreCards2(getAllSlots2(), true);
        } else {
            clearDataStore2();
        }
    }
  }

  public int getPilotRemainTimes() {
    // Reports 0 instead of the stored count when banController.isUnused is false.
    if (banController.isUnused()) {
      return pilotSettings.getPilotUseRemainTimes();
    } else {
      Log.w(TAG, "Unable to get remain times of pilot, because the user is banned");
      return 0;
    }
  }

  public int resetPilotUseTimes() {
    // Writes 3, the same value getPilotUseRemainTimes returns when no value is stored.
    return pilotSettings.setPilotUseRemainTimes(3) ? 0 : 1;
  }

  /**
   * Each limit is handled on its own: a value of 0 or less removes it and a positive value saves
   * it. For example, e=0, q=500 removes the time limit and saves a quota of 500.
   */
  public int setImsiExpiry(String imsi, long e, long q) {
    if (TextUtils.isEmpty(imsi)) {
      return 1;
    }
    boolean et = e > 0;
    if (!et) {
      cardSettings.removeLimitTime(imsi);
    } else {
      cardSettings.saveLimitTime(imsi, e);
    }
    boolean qt = q > 0;
    if (!qt) {
      cardSettings.removeLimitQuota(imsi);
    } else {
      cardSettings.saveLimitQuota(imsi, q);
    }
    return 0;
  }

  public int selectPilotImsiByMcc2(String[] results, String mcc) {
    Log.i(TAG, "selectPilotImsiByMcc()");
    if (!banController.isUnused()) {
      Log.w(TAG, "Unable to get profile, because the user is banned");
      return 1;
    }

    Optional<ImsiProfile> optional = pilotImsiProvider.selectPilotProfile2();
    if (!optional.isPresent()) {
      return 1;
    }

    // the directed network handling
    if (packageUidResolver.getBridgeVersionCode() < 24) {
      Log.e(TAG, "No directed supported bridge");
      return 1;
    }

    ImsiProfile profile = optional.get();
    // apply plmn by mcc support
    if (!TextUtils.isEmpty(mcc)) {
      Optional<PlmnProfile> plmnOp = pilotPlmnProvider.getPlmnByMcc2(mcc);
      if (plmnOp.isPresent()) {
        PlmnProfile plmnp = plmnOp.get();
        profile = ImsiProfile.create(profile.getImsi(), profile.getKi(), profile.getOpc(),
            profile.getIccid(), profile.getAcc(), profile.getSpn(), profile.getApn(),
            plmnp.getRat(), plmnp.getHplmn(), plmnp.getEhplmns(), plmnp.getRplmn(),
            plmnp.getOplmns(), plmnp.getFplmns(), profile.getSimType(),
            profile.getSecureEnvironment(), profile.isPilot(), profile.getExpirationTime());
        Log.i(TAG, "selectPilotImsiByMcc() Apply plmn success");
      }
    }
    imsiRepository.upsertProfile(profile);
    // The IMSI is written back only when the caller passes a non-empty array.
    if (results.length > 0) {
      results[0] = profile.getImsi();
    }
    return 0;
  }

  public int getSupportedSlots2() {
    Log.i(TAG, "getSupportedSlots()");
    if (simService == null) {
      Log.w(TAG, "No service connection established yet");
      return -1;
    }
    int slots = 0;
    try {
      // The bridge's disconnect call returns the slot bitmask. A RemoteException leaves 0, which
      // getAllSlots2 decodes to no slots.
      slots = simService.disconnect();
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to get supported slots", e);
    }
    return slots;
  }

  public int getSecureEnvironments() {
    Log.i(TAG, "getAvailableSecureEnvironments()");
    if (simService == null) {
      Log.w(TAG, "No service connection established yet");
      return -1;
    }
    // Returns 3 when TeeSupport reports TEE support and 1 otherwise, once a bridge is connected.
    if (TeeSupport.isTeeSupported()) {
      return 3;
    }
    return 1;
  }

  /**
   * Returns the number of public-key bytes copied into the caller's buffer, or 0 when key
   * generation fails or the buffer is too small.
   */
  public int getRsaPublicKey2(int environmentId, byte[] publicKey) {
    Log.i(TAG, "getRsaPublicKey()");
    Pair<byte[], byte[]> publicKeyWithWrappedPrivateKey;
    try {
      publicKeyWithWrappedPrivateKey = keyPairManager.generateKeyPair(environmentId);
    } catch (Exception e) {
      Log.e(TAG, "Unable to generate key pair", e);
      return 0;
    }
    byte[] publicKeyBytes = publicKeyWithWrappedPrivateKey.first;
    byte[] wrappedPrivateKeyBytes = publicKeyWithWrappedPrivateKey.second;
    if (publicKeyBytes.length > publicKey.length) {
      Log.e(TAG, "The passed byte array is not allocated enough to hold the public key");
      return 0;
    }
    // Stored only after the size check, so a failed call keeps the previous environment id and
    // wrapped key for addImsi2.
    keyPairManager.setEnvironmentId(environmentId);
    keyPairManager.setExportedKey(wrappedPrivateKeyBytes);
    System.arraycopy(publicKeyBytes, 0, publicKey, 0, publicKeyBytes.length);
    return publicKeyBytes.length;
  }

  public int findImsi2(String key) {
    Log.i(TAG, "findImsi()");
    if (!imsiRepository.findProfile(key).isPresent()) {
      return 1;
    }
    return 0;
  }

  public int addImsi2(String key, String ki, String opc, String iccid, String acc, String spn,
      String apn, int rat, String hplmn, List<String> ehplmns, String rplmn, List<String> oplmns,
      List<String> fplmns, int simType, int encryptionMode, boolean isPilot, long expirationTime) {
    Log.i(TAG, "addImsi()");
    int secureEnvironment;
    // Modes 0 and 1 become the secure environment as they are. Mode 2 hex-decodes the Ki, unwraps
    // it through keyPairManager and takes the environment id from the last successful
    // getRsaPublicKey2.
    switch (encryptionMode) {
      case 0:
      case 1:
        secureEnvironment = encryptionMode;
        break;
      case 2:
        try {
          byte[] wrappedKiBytes = HexString.parse(ki).toByteArray();
          byte[] kiBytes = keyPairManager.unwrapAndExport2(wrappedKiBytes);
          ki = HexString.ofBytes(kiBytes).toString();
        } catch (Exception e) {
          Log.e(TAG, "Unable to unwrap and export Ki", e);
          return 1;
        }
        secureEnvironment = keyPairManager.getEnvironmentId();
        break;
      default:
        Log.e(TAG, "Unrecognized encryption mode");
        return 1;
    }
    String kiSanitized = ki.replaceAll("\\s", "");
    // An empty HPLMN defaults to the first five IMSI digits, so an IMSI starting "310260" gives
    // "31026".
    if (hplmn.isEmpty()) {
      hplmn = key.substring(0, 5);
    }
    List<String> ehplmnsCorrected = Lists.transform(ehplmns, colonSplitter);
    String rplmnCorrected = colonSplitter.apply(rplmn);
    List<String> fplmnsCorrected = Lists.transform(fplmns, colonSplitter);
    if (iccid.isEmpty()) {
      String mcc_mnc = colonSplitter.apply(hplmn);
      mcc_mnc = Preconditions.checkNotNull(mcc_mnc);
      try {
        // The first three digits of the HPLMN are looked up as an MCC for a country code, with
        // "852" when none is found. The remaining digits are passed as the MNC.
        iccid = ImsiGenerator.generateIccid(MccCountryCodes
            .getCountryCode(mcc_mnc.substring(0, 3)).or("852"), mcc_mnc.substring(3));
      } catch ( IllegalArgumentException e) {
        Log.e(TAG, "Unable to generate random ICCID", e);
        return 1;
      }
    } else {
      // Longer ICCIDs are stored as given, because padding is applied only below 20 characters.
      if (iccid.length() < 20) {
        iccid = padIccid(iccid);
      }
    }
    if (acc.isEmpty()) {
      // The access class is the hex of 1 shifted by the IMSI's last digit. A last digit of 7 gives
      // 128, stored as "80".
      int mnoBit;
      try {
        mnoBit = Integer.parseInt(key.substring(key.length() - 1));
      } catch (NumberFormatException e) {
        Log.e(TAG, "IMSI must consist of all numbers", e);
        return 1;
      }
      acc = Integer.toHexString(1 << mnoBit);
    }
    ImsiProfile profile = ImsiProfile
        .create(key, kiSanitized, opc, iccid, acc, spn, apn, rat, hplmn,
            ehplmnsCorrected, rplmnCorrected, oplmns, fplmnsCorrected, simType, secureEnvironment,
            isPilot, expirationTime);
    boolean inserted = imsiRepository.upsertProfile(profile);
    if (!inserted) {
      return 1;
    }
    // Every added profile also gets a fresh traffic-stats record, replacing any earlier one for
    // the same IMSI through the upsert.
    ImsiTrafficStats trafficStats = new ImsiTrafficStats(key);
    imsiRepository.upsertTrafficStats2(trafficStats);
    pollThread.interrupt();
    return 0;
  }

  public int updatePilotImsi2(String imsi) {
    Log.i(TAG, "updatePilotImsi()");
    // clear all the old pilot imsi
    if (!pilotImsiProvider.clearImsi2()) {
      Log.e(TAG, "Unable to clearPilotImsi");
      return 1;
    }
    return pilotImsiProvider.addPilotImsi2(imsi) ? 0 : 1;
  }

  public int updateImsiExpirationTime2(String imsi, long expirationTime) {
    Log.i(TAG, "updateImsiExpirationTime()");
    if (!imsiRepository.updateExpirationTime(imsi, expirationTime)) {
      return 1;
    }
    pollThread.interrupt();
    return 0;
  }

  public int removeImsi2(String key) {
    Log.i(TAG, "removeImsi()");
    // An unknown IMSI returns 1 and leaves its traffic stats and limits untouched.
    boolean deleted = imsiRepository.deleteProfile(key);
    if (!deleted) {
      return 1;
    }
    imsiRepository.deleteTrafficStats2(key);
    cardSettings.removeLimitQuota(key);
    cardSettings.removeLimitTime(key);
    return 0;
  }

  public int selectPilotImsi2(String[] results) {
    Log.i(TAG, "selectPilotImsi()");
    Optional<ImsiProfile> optional = pilotImsiProvider.selectPilotProfile2();
    if (optional.isPresent()) {
      // the directed network handling
      if (packageUidResolver.getBridgeVersionCode() >= 24) {
        imsiRepository.upsertProfile(optional.get());
        if (results.length > 0) {
          results[0] = optional.get().getImsi();
        }
        return 0;
      } else {
        Log.e(TAG, "No directed supported bridge");
        return 1;
      }
    }
    return 1;
  }

  public int clearPilotImsi2() {
    Log.i(TAG, "clearPilotImsi()");
    if (!pilotImsiProvider.clearImsi2()) {
      return 1;
    }
    return 0;
  }

  public int lookupCard2(int slotNo, String[] results) {
    Log.i(TAG, "lookupCard()");
    Optional<CardApplet> cardOptional = slotRegistry.getCard2(slotNo);
    if (!cardOptional.isPresent()) {
      return 1;
    }
    if (results.length > 0) {
      results[0] = cardOptional.get().getProfile().getImsi();
    }
    return 0;
  }

  public int enableCard2(int slotNo, String key) {
    Log.i(TAG, "enableCard()");
    // Event 3 when the slot already holds a card, which also makes enableCardInternal send the ATR
    // insert event, and event 1 otherwise.
    return enableCardInternal(slotNo, key, true, slotRegistry.hasCard2(slotNo) ?
            3 : 1, false);
  }

  public int disableCard2(int slotNo) {
    Log.i(TAG, "disableCard()");
    return disableCardInternal(slotNo, true);
  }

  /**
   * Sends event 0 under the registry lock. On success it stops directed networking if the card had
   * permit packages, deletes a pilot IMSI, and drops the slot from the registry and the provider.
   */
  public int disableCardInternal(int slotNo, boolean hasCallback) {
    if (simService == null) {
      Log.w(TAG, "No service connection established yet");
      return -1;
    }
    boolean disabled = false;
    synchronized (slotRegistry) {
      try {
        int event = 0;
        Log.i(TAG, String.format("sendEvent(slot: %d, event: %d, errCode: 0)", slotNo, event));
        disabled = simService.transmitApdu(slotNo, event, new byte[] {}, 0) == 0;
      } catch (RemoteException e) {
        Log.e(TAG, "Unable to send event for disabling card", e);
      }
      if (disabled) {
        SoftSimServiceCallback.setLastSoftSimEvent(0);

        Optional<CardApplet> cardOp = slotRegistry.getCard2(slotNo);
        if (cardOp.isPresent()) {
          CardApplet card = cardOp.get();
          String key = card.getProfile().getImsi();
          List<String> packages = getNetworkPackages(key);
          if (!packages.isEmpty()) {
            stopPackagesToNetwork();
            unregisterPackageReceiver();
          }
          // clear the temp pilot imsi after removed card
          if (imsiRepository.isPilotImsi(key)) {
            removeImsi2(key);
          }
        }
        // Runs even when the registry had no card for the slot, so registry and provider state are
        // cleared whenever the bridge accepts the event.
        slotRegistry.removeCard2(slotNo);
        clearProviderState(slotNo);
      }
    }
    // The slot listener and the broadcast with card_action 102 are sent outside the lock, and only
    // after a successful disable.
    if (disabled) {
      cardListener.finishSlot(slotNo);
      Intent intent = new Intent("redtea.operator_plan");
      intent.putExtra("card_action", 102);
      context.sendBroadcast(intent);
    }
    return disabled ? 0 : 1;
  }

  public int upsertImsiTrafficStats2(ImsiTrafficStats imsiTrafficStats) {
    Log.i(TAG, "upsertImsiTrafficStats()");
    return !imsiRepository.upsertTrafficStats2(imsiTrafficStats) ? 1 : 0;
  }

  public int removeImsiTrafficStats2(String key) {
    Log.i(TAG, "removeImsiTrafficStats()");
    return !imsiRepository.deleteTrafficStats2(key) ? 1 : 0;
  }

  public int findImsiTrafficStats2(String key, ImsiTrafficStats[] result) {
    Log.i(TAG, "findImsiTrafficStats()");
    Optional<ImsiTrafficStats> optional = imsiRepository.findTrafficStats2(key);
    if (!optional.isPresent()) {
      return 1;
    }
    // The caller's array must have at least one element. The stored usage value is replaced by the
    // live figure from trafficStore before it is returned.
    result[0] = optional.get();
    result[0].setUsage(trafficStore.getUsage(key));
    return 0;
  }

  public boolean hasCards2() {
    Log.i(TAG, "hasCards()");
    return !slotRegistry.getSlots().isEmpty();
  }

  /**
   * Every slot holding the key is tried even after one fails. The result is false when any disable
   * did not return 0 (1 refused, -1 no bridge connection).
   */
  public boolean removeCards2(String key) {
    Log.i(TAG, "removeCards()");

    boolean success = true;
    for (int slotNo : slotRegistry.findSlotsByImsi(key)) {
      if (disableCard2(slotNo) != 0) {
        success = false;
      }
    }

    return success;
  }

  public int setBannedLevel2(int level) {
    Log.i(TAG, String.format("setBannedLevel(): %s", level));
    // Only reports whether banController.isAllowed accepts the level: 0 if it does, 1 if not.
    return banController.isAllowed(level) ? 0 : 1;
  }

}
