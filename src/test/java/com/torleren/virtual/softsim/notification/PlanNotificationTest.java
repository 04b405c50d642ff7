/*
 * Drives the plan notification the way its hosts do. plan() sends the caller's broadcast and then
 * runs the service start or stop that the receiver asks for; mcc() hands the MCC change straight
 * to its receiver; tick() advances the main looper so timed work runs. Time comes from NtpClock
 * based at T0 and the MCC from a system property, so every expected remaining time and
 * service-area suffix can be worked out from the order JSON. Each posted Notification is compared
 * by identity to tell a repost from no change.
 */
package com.torleren.virtual.softsim.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.torleren.virtual.softsim.client.util.NtpClock;
import com.torleren.virtual.softsim.notification.receiver.MccChangeReceiver;
import com.torleren.virtual.softsim.notification.util.DurationUtils;
import com.torleren.virtual.softsim.notification.util.MccPreferences;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;

/** The plan notification driven by the broadcasts the caller app and the system send. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlanNotificationTest {
  /**
   * Fixed NTP time for every test; orders are placed relative to it, so remaining times come out
   * exact.
   */
  private static final long T0 = 1_700_000_000_000L;
  private static final long MIN = 60_000L;
  private static final long HOUR = 60 * MIN;
  private static final long DAY = 24 * HOUR;

  private Application app;
  private ServiceController<NotificationTimerService> service;

  /** The MCC property is read when the Application starts, so it is set first. */
  private void start(String mcc) {
    ShadowSystemProperties.override("persist.radio.vivo.mcc", mcc);
    app = RuntimeEnvironment.getApplication();
    // With both bases set, the app reads T0 at this instant; moving the NTP base later, as
    // screenOnRefreshesAtOnce does, moves its clock by the same amount.
    NtpClock.setNtpBaseTime(T0);
    NtpClock.setElapsedBaseTime(SystemClock.elapsedRealtime());
  }

  @After
  public void tearDown() {
    if (service != null) service.destroy();
    // NtpClock's bases are static and outlive the test, so they are reset here.
    NtpClock.setNtpBaseTime(-1);
    NtpClock.setElapsedBaseTime(-1);
  }

  /**
   * An endDate of 0 leaves the end to startDate plus purchasedDays. For example, T0 - 90 min + 3
   * days leaves 2 days 22 hours 30 minutes, shown without the minutes.
   */
  private static String order(long start, int days, long end, String mcc) {
    return "{\"startDate\":" + start + ",\"purchasedDays\":" + days + ",\"endDate\":" + end
        + ",\"orderId\":7,\"dataPlan\":{\"locationName\":\"Japan\",\"mcc\":[\"" + mcc + "\"]}}";
  }

  /** The caller's broadcast; Robolectric only records startService/stopService, so run them. */
  private void plan(int action, String orderInfo) {
    app.sendBroadcast(new Intent("redtea.operator_plan")
        .putExtra("card_action", action).putExtra("orderInfo", orderInfo));
    // Lets the receiver run, so its startService or stopService request is recorded before it is
    // read.
    idle();
    Intent started = shadowOf(app).getNextStartedService();
    if (started != null) {
      // One service instance is kept across broadcasts; only a stop request destroys it, and the
      // next start then creates a fresh one.
      if (service == null) service = Robolectric.buildService(NotificationTimerService.class).create();
      service.withIntent(started).startCommand(0, 1);
    }
    if (shadowOf(app).getNextStoppedService() != null) {
      service.destroy();
      service = null;
    }
    idle();
  }

  /**
   * The vendor's MCC broadcast to the manifest receiver. Robolectric hands an explicit intent for
   * another package to any receiver whose filter has its action, so the receiver is taken off and
   * called as the system calls it; its relay to the caller app is then only recorded.
   */
  private void mcc(String mcc) {
    // The intent below carries no extras, so the receiver can learn the new MCC only from this
    // property.
    ShadowSystemProperties.override("persist.radio.vivo.mcc", mcc);
    for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
      BroadcastReceiver r = w.getBroadcastReceiver();
      if (r instanceof MccChangeReceiver) app.unregisterReceiver(r);
    }
    new MccChangeReceiver().onReceive(app, new Intent("vivo.intent.action.USER_COUNTRY_CHANGE"));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void tick(Duration d) {
    shadowOf(Looper.getMainLooper()).idleFor(d);
  }

  private Notification notice() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(1);
  }

  private String text() {
    return notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  /**
   * The expected text is the time-left prefix, then the first unit only when n is positive, then
   * always the second unit; left(0, 0, 2, minute) gives the prefix and 2 minutes.
   */
  private String left(int n, int plural, int n2, int plural2) {
    String s = app.getString(StringRes.time_left);
    if (n > 0) s += n + app.getResources().getQuantityString(plural, n);
    return s + n2 + app.getResources().getQuantityString(plural2, n2);
  }

  /**
   * Counts broadcasts with this action sent explicitly to the caller package since the test began;
   * the recorded list is never cleared, so counts are cumulative.
   */
  private int sent(String action) {
    int n = 0;
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(i.getAction()) && i.getComponent() != null
          && "com.mobile.iroaming".equals(i.getComponent().getPackageName())) n++;
    }
    return n;
  }

  @Test
  public void planNoticeShowsTimeLeftAndServiceArea() {
    start("440");
    plan(100, order(T0 - 90 * MIN, 3, 0, "440"));
    Notification n = notice();
    assertEquals(app.getString(StringRes.roaming_app_name) + app.getString(StringRes.semicolon)
        + "Japan" + app.getString(StringRes.plan_enabled_notify_title_suffix),
        n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(left(2, PluralRes.day, 22, PluralRes.hour), text());
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    // The end date wins over start + days; with 0 hours the minutes show.
    plan(100, order(T0 - 9 * DAY, 30, T0 + DAY + 15 * MIN + 30_000, "460"));
    // One day, 0 hours, 15 minutes and 30 seconds remain. The device MCC 440 is not the order's
    // 460, so the not-in-area suffix is added.
    assertEquals(left(1, PluralRes.day, 15, PluralRes.minute)
        + app.getString(StringRes.not_in_service_area), text());

    // Action 102 cancels the notice, and a later 100 with no order does not bring it back, even
    // after two seconds.
    plan(102, null);
    assertNull(notice());
    plan(100, null);
    tick(Duration.ofSeconds(2));
    assertNull(notice());
  }

  @Test
  public void mccChangeSavesRelaysAndRepostsNotice() {
    PackageInfo caller = new PackageInfo();
    caller.packageName = "com.mobile.iroaming";
    start("455");
    shadowOf(app.getPackageManager()).installPackage(caller);
    plan(100, order(T0 - 30 * MIN, 2, 0, "440"));
    // Device MCC 455 is not the order's 440, and T0 - 30 min + 2 days leaves 1 day 23 hours 30
    // minutes.
    String outside = left(1, PluralRes.day, 23, PluralRes.hour)
        + app.getString(StringRes.not_in_service_area);
    assertEquals(outside, text());

    mcc("440");
    assertEquals("440", MccPreferences.getLastMcc());
    assertEquals(1, sent("vivo.intent.action.USER_COUNTRY_CHANGE"));
    // Within a second the notice is reposted, now without the suffix.
    tick(Duration.ofSeconds(1));
    assertEquals(left(1, PluralRes.day, 23, PluralRes.hour), text());

    // Unreadable: relayed, but nothing saved and no repost.
    Notification before = notice();
    mcc("00");
    tick(Duration.ofSeconds(1));
    assertEquals("440", MccPreferences.getLastMcc());
    assertSame(before, notice());

    mcc("460");
    tick(Duration.ofSeconds(1));
    assertEquals(outside, text());
    // 179 s after the move from 440 to 460, no alarm has gone to the caller; one more second
    // brings exactly one.
    tick(Duration.ofSeconds(178));
    assertEquals(0, sent("com.mobile.iroaming.ALARM_RECEIVER"));
    tick(Duration.ofSeconds(1));
    assertEquals(1, sent("com.mobile.iroaming.ALARM_RECEIVER"));

    // 460 coming from 455: no alarm.
    mcc("455");
    mcc("460");
    tick(Duration.ofMinutes(4));
    assertEquals(1, sent("com.mobile.iroaming.ALARM_RECEIVER"));
  }

  @Test
  public void screenOnRefreshesAtOnce() {
    start("440");
    plan(100, order(T0 - 90 * MIN, 3, 0, "440"));
    NtpClock.setNtpBaseTime(T0 + 10 * HOUR);
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    idle();
    // 70.5 hours remained; 10 hours later, 60.5 hours show as 2 days 12 hours, with no tick
    // needed.
    assertEquals(left(2, PluralRes.day, 12, PluralRes.hour), text());
  }

  @Test
  public void noticeRepostsOnFirstTickAndChangedTextOnly() {
    start("440");
    plan(100, order(T0, 0, T0 + 2 * MIN + 30_000, "440"));
    Notification first = notice();
    assertEquals(left(0, 0, 2, PluralRes.minute), text());
    // At 20 s, 2 min 10 s remain: the text is unchanged and the same Notification object is still
    // posted.
    tick(Duration.ofSeconds(20));
    assertSame(first, notice());
    // At 40 s, 1 min 50 s remain, so the text drops to 1 minute and a new Notification is posted.
    tick(Duration.ofSeconds(20));
    assertNotSame(first, notice());
    assertEquals(left(0, 0, 1, PluralRes.minute), text());
  }

  @Test
  public void splitDurationDropsSecondsAndNonPositive() {
    // 90,119,000 ms is 1 day, 1 hour, 1 minute and 59 s; the seconds are dropped, not rounded up.
    assertArrayEquals(new int[]{1, 1, 1}, DurationUtils.splitDuration(90_061_000L + 58_000));
    assertArrayEquals(new int[]{0, 0, 0}, DurationUtils.splitDuration(0));
    // Zero and negative durations both give all zeros.
    assertArrayEquals(new int[]{0, 0, 0}, DurationUtils.splitDuration(-5 * DAY));
  }
}
