/*
 * Application subclass that runs NotificationBootstrap.init once, when the framework creates the
 * process.
 */
package com.torleren.virtual.softsim.notification;

import android.app.Application;

public class App extends Application {

  @Override
  public void onCreate() {
    super.onCreate();

    NotificationBootstrap.init(this);
  }
}
