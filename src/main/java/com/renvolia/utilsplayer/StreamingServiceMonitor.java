package com.renvolia.utilsplayer;

import android.content.Context;
import android.util.Log;

import com.renvolia.utils.Utils;
import com.renvolia.utilsplayer.StreamingApplication.PlayerState;

import java.util.Observable;

public class StreamingServiceMonitor extends Observable implements Runnable {
  private static final String TAG = StreamingServiceMonitor.class.getSimpleName();
  private static final int UPDATE_INTERVAL = 250;
  private static final int NETWORK_DOWN_TIMEOUT = 15000;

  private Context context;
  private StreamingApplication app;

  private volatile Thread updateThread;

  private int networkDownTime = 0;
  private String currentMetadata = null;
  private PlayerState currentPlayerState = PlayerState.IDLE;
  private boolean currentNetworkWifi = true;

  public StreamingServiceMonitor(StreamingApplication mainApp) {
    this.context = mainApp.getApplicationContext();
    this.app = mainApp;
  }

  public synchronized void startMonitor() {
    if (updateThread == null) {
      networkDownTime = 0;
      updateThread = new Thread(this);
      updateThread.setDaemon(true);
      updateThread.start();
    }
  }

  public synchronized void stopMonitor() {
    if (updateThread != null) {
      Thread old = updateThread;
      updateThread = null;
      old.interrupt();
    }
  }

  @Override
  public void run() {
    // The loop runs only while this thread is the one in updateThread, so stopMonitor or a newer
    // startMonitor ends it. When it ends this way, observers get STOPPED, unless a newer monitor
    // already runs.
    while (Thread.currentThread() == updateThread) {
      if (!Utils.isNetworkConnected(context)) {
        networkDownTime++;
        // 15000 / 250 gives 60 polls in a row without a network, about 15 s, before the monitor
        // gives up. Any connected poll, or a new start, resets the count to zero.
        if (networkDownTime * UPDATE_INTERVAL >= NETWORK_DOWN_TIMEOUT) {
          // Observers get the monitor itself here, and the return skips the STOPPED notice below.
          stopMonitor();
          setChanged();
          notifyObservers(this);
          return;
        }
      } else {
        networkDownTime = 0;

        boolean networkIsWifi = Utils.isNetworkWiFi(context);
        // Only a change from WiFi to another network notifies, with false. A change back to WiFi
        // updates the flag without notifying.
        if (currentNetworkWifi && !networkIsWifi) {
          setChanged();
          notifyObservers(new Boolean(networkIsWifi));
        }

        currentNetworkWifi = networkIsWifi;
      }

      String metadata = app.getMetadata();
      if (metadata != null) {
        // The comparison ignores case, so metadata that differs only in case is not sent again.
        // Null metadata keeps the last value.
        if (currentMetadata == null || !metadata.equalsIgnoreCase(currentMetadata)) {
          Log.d(TAG, "metadata: " + metadata);
          currentMetadata = metadata;
          setChanged();
          notifyObservers(metadata);
        }
      }

      PlayerState playerState = app.getPlayerState();
      if (playerState != currentPlayerState) {
        currentPlayerState = playerState;
        setChanged();
        notifyObservers(playerState);
      }

      try {
        Thread.sleep(UPDATE_INTERVAL);
      } catch (InterruptedException e){}
    }

    synchronized (this) {
      if (updateThread == null) {
        setChanged();
        notifyObservers(PlayerState.STOPPED);
      }
    }
  }

  /**
   * Makes the next non-null metadata be reported even if it equals the last one.
   */
  public void clearMetadata() {
    currentMetadata = null;
  }
}
