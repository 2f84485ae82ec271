package com.lanvevel.ahmad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the network state that the system last broadcast; connected until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
  private static volatile boolean available = true;

  public static boolean isAvailable() {
    return available;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      // The extra is true only when no network is left, so a broadcast without it counts as
      // connected.
      available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
  }
}
