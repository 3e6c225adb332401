/*
 * Parcelable creator for UserDataType. The static writer passes f, e and g to b under field
 * numbers 1, 1000 and 2. createFromParcel reads headed fields until the declared end and routes
 * each one by number back into the constructor.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;

public final class p implements Parcelable.Creator
{

    public p()
    {
    }

    static void a(UserDataType userdatatype, Parcel parcel)
    {
        int i = b.a(parcel, 20293);
        b.a(parcel, 1, userdatatype.f, false);
        b.b(parcel, 1000, userdatatype.e);
        b.b(parcel, 2, userdatatype.g);
        b.b(parcel, i);
    }

    public final Object[] newArray(int i)
    {
        return new UserDataType[i];
    }

    public final Object createFromParcel(Parcel parcel)
    {
        int i = a.a(parcel);
        String s = null;
        int j = 0;
        int k = 0;
        while (parcel.dataPosition() < i) 
        {
            int l = parcel.readInt();
            // Only the low 16 bits of each header select the field; numbers other than 1, 2 and
            // 1000 are handed to a.b.
            switch (65535 & l)
            {
            default:
                a.b(parcel, l);
                break;

            case 1:
                s = a.n(parcel, l);
                break;

            case 2:
                j = a.f(parcel, l);
                break;

            case 1000: 
                k = a.f(parcel, l);
                break;
            }
        }
        // Stopping anywhere but exactly at the end position throws.
        if (parcel.dataPosition() != i)
        {
            throw new a.a_2((new StringBuilder("Overread allowed size end=")).append(i).toString(), parcel);
        } else
        {
            // Argument order is the value for 1000, then 1, then 2, matching e, f and g as
            // written.
            return new UserDataType(k, s, j);
        }
    }
}
