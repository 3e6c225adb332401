package com.google.android.gms.maps.model.tileprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.p;

public interface ITileProviderDelegate
    extends IInterface
{

    public abstract Tile getTile(int i, int j, int k)
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements ITileProviderDelegate
    {

        /**
         * A null binder gives null. A binder in the same process returns its own implementation;
         * any other binder is wrapped in a Proxy.
         */
        public static ITileProviderDelegate asInterface(IBinder ibinder)
        {
            if (ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            if (iinterface != null && (iinterface instanceof ITileProviderDelegate))
            {
                return (ITileProviderDelegate)iinterface;
            } else
            {
                return new Proxy(ibinder);
            }
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            switch (i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            // This code only replies with the descriptor string and reads no arguments.
            case 1598968902: 
                parcel1.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                return true;

            case 1:
                break;
            }
            // The descriptor must match the token the Proxy writes before its arguments, or the
            // call is rejected.
            parcel.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            // Java evaluates arguments left to right, so the ints arrive in the order the Proxy
            // wrote them (i, j, k). Reordering either side silently swaps coordinates.
            Tile tile = getTile(parcel.readInt(), parcel.readInt(), parcel.readInt());
            parcel1.writeNoException();
            // A 1/0 presence flag comes before the tile, and the Proxy reads it back to tell a
            // tile from null.
            if (tile != null)
            {
                parcel1.writeInt(1);
                tile.writeToParcel(parcel1, 1);
            } else
            {
                parcel1.writeInt(0);
            }
            return true;
        }


        static final class Proxy
            implements ITileProviderDelegate
        {

            @Override
            public final Tile getTile(int i, int j, int k)
                throws RemoteException
            {
                // Both parcels are recycled in the finally block, even when transact or
                // readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                Tile tile;
                try
                {
                    parcel.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    parcel.writeInt(i);
                    parcel.writeInt(j);
                    parcel.writeInt(k);
                    mRemote.transact(1, parcel, parcel1, 0);
                    // Rethrows any exception the remote side reported, before any reply data is
                    // read.
                    parcel1.readException();
                    if (parcel1.readInt() != 0)
                    {
                        p creator = Tile.CREATOR;
                        tile = p.a(parcel1);
                    } else
                    {
                        tile = null;
                    }
                } finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return tile;
            }

            @Override
            public final IBinder asBinder()
            {
                return mRemote;
            }

            private IBinder mRemote;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }

}
