/*
 * Feeds orientation-sensor azimuth readings into a CompassView and turns accuracy changes into a
 * reliable or unreliable flag for a listener. Each reading updates the view under a lock on this
 * object and asks it to redraw; stop unregisters this listener.
 */
package com.cmcm.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cmcm.flashlight.CompassView;

/**
 * A compass.
 */
public final class CompassSensor implements SensorEventListener {
  public Sensor sensor;
  public SensorManager sensorManager;
  public AccuracyListener listener;
  private float[] gravity = new float[3];
  private float[] geomagnetic = new float[3];
  private float azimuth = 0;
  public boolean hasReading = false;
  public CompassView compassView = null;

  public CompassSensor(Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
  }

  public final void stop() {
    sensorManager.unregisterListener(this);
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    synchronized (this) {
      if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
        hasReading = true;
        // values[0] is the heading in degrees; it is negated for the view, so a heading of 90
        // turns the dial to -90.
        azimuth = event.values[0];
        if (compassView != null) {
          compassView.azimuth = -azimuth;
          compassView.invalidate();
        }
      }
    }
  }

  @Override
  public final void onAccuracyChanged(Sensor s, int accuracy) {
    // Only SENSOR_STATUS_ACCURACY_HIGH counts as reliable; medium, low and unreliable all report
    // false.
    boolean reliable = accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    if (listener != null) {
      listener.onReliabilityChanged(reliable);
    }
  }

  public static interface AccuracyListener {
    void onReliabilityChanged(boolean reliable);
  }
}
