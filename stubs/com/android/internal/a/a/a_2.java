/*
 * Stand-in for the platform's battery-info service interface under its shrunk name, which
 * android-all does not carry. Only what BatteryHistoryReader calls: a(binder) gives the service
 * over a binder, and a() its marshalled statistics.
 */
package com.android.internal.a.a;

import android.os.IBinder;
import android.os.RemoteException;

public abstract class a_2 {
    public abstract byte[] a() throws RemoteException;

    public static a_2 a(IBinder binder) {
        return binder == null ? null : (a_2) binder.queryLocalInterface("com.android.internal.app.IBatteryStats");
    }
}
