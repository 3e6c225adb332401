/*
 * Stand-in for the platform's hidden battery statistics, com.android.internal.os.BatteryStatsImpl
 * under the shrunk member names that BatteryHistoryReader uses, which android-all 15 does not
 * carry. Only those members; the reader reaches them on API levels 9 to 18 alone.
 */
package com.android.internal.os;

import android.os.BatteryStats;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class BatteryStatsImpl {
    public static final Parcelable.Creator<BatteryStatsImpl> CREATOR = new Parcelable.Creator<BatteryStatsImpl>() {
        @Override
        public BatteryStatsImpl createFromParcel(Parcel in) {
            BatteryStatsImpl stats = new BatteryStatsImpl();
            stats.B = in.readLong();
            return stats;
        }

        @Override
        public BatteryStatsImpl[] newArray(int size) {
            return new BatteryStatsImpl[size];
        }
    };

    /** Per-uid statistics, keyed by uid. */
    public final SparseArray<h> e = new SparseArray<h>();
    /** Phone-on time so far. */
    public long B;
    /** Phone-on timer. */
    public final Timer Z = new Timer();
    /** Pool that new counters join. */
    public final ArrayList<d> o = new ArrayList<d>();
    /** First history node, and the walking cursor. */
    public BatteryStats.HistoryItem t;
    public BatteryStats.HistoryItem au;

    /** Time the phone timer has run since realtime. */
    public long a(long realtime) {
        return Z.b(realtime);
    }

    public static final class Timer {
        public long total;

        public long b(long realtime) {
            return total;
        }
    }

    public static final class d {
        public final AtomicInteger a = new AtomicInteger();

        public d(ArrayList<d> pool) {
            pool.add(this);
        }
    }

    public static final class h {
        public int b;
        public Timer l;
        public final HashMap<String, b> z = new HashMap<String, b>();

        public final class b {
            public long a;
            public long b;
            public long d;
            public final d[] q = new d[0];
        }
    }
}
