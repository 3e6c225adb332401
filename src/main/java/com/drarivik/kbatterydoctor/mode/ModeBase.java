/*
 * Holds a selectable mode's display and sorting data, passes it between Android components as a
 * Parcelable, and orders modes by ascending sortOrder; toString returns the name so the object can
 * be shown directly in lists.
 */
package com.drarivik.kbatterydoctor.mode;

import android.os.Parcel;
import android.os.Parcelable;

public class ModeBase implements Parcelable, Comparable<ModeBase> {
    public static final Parcelable.Creator<ModeBase> CREATOR = new Parcelable.Creator<ModeBase>() {
        @Override
        public final ModeBase[] newArray(int size) {
            return new ModeBase[size];
        }

        @Override
        public final ModeBase createFromParcel(Parcel parcel) {
            return new ModeBase(parcel);
        }
    };
    public String name;
    private boolean enabled;
    private String description;
    private String summary;
    private int type;
    public int sortOrder;
    private int level;

    public ModeBase() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * misaligns every later field.
     */
    private ModeBase(Parcel parcel) {
        this.sortOrder = parcel.readInt();
        this.type = parcel.readInt();
        this.name = parcel.readString();
        // The flag travels as an int: 1 means true, any other value false.
        this.enabled = 1 == parcel.readInt();
        this.summary = parcel.readString();
        this.description = parcel.readString();
        this.level = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.sortOrder);
        parcel.writeInt(this.type);
        parcel.writeString(this.name);
        parcel.writeInt(this.enabled ? 1 : 0);
        parcel.writeString(this.summary);
        parcel.writeString(this.description);
        parcel.writeInt(this.level);
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int compareTo(ModeBase modeBase) {
        // A null argument yields -1, so non-null modes sort before null; otherwise, for example,
        // sortOrder 3 against 5 gives -1.
        if (modeBase != null) {
            return Integer.valueOf(this.sortOrder).compareTo(modeBase.sortOrder);
        }
        return -1;
    }
}
