/*
 * Binder interface for fetching a map tile by x, y and zoom across processes. Stub.asInterface
 * returns the local object when the binder lives in this process and otherwise wraps it in Proxy.
 * Proxy writes the descriptor token and the three ints and sends transaction 1. Stub.onTransact
 * checks the token, calls getTile, and replies with a presence flag followed by the tile. The
 * descriptor string must be identical on both sides.
 */
package com.google.android.gms.maps.model.tileprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.p;

public interface ITileProviderDelegate
    extends IInterface
{

    public abstract Tile getTile(int x, int y, int zoom)
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements ITileProviderDelegate
    {

        public static ITileProviderDelegate asInterface(IBinder ibinder)
        {
            // A null binder yields null rather than a Proxy.
            if (ibinder == null)
            {
                return null;
            }
            // queryLocalInterface returns non-null only for a binder in the same process, which
            // lets calls skip parceling.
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
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch (code)
            {
            default:
                return super.onTransact(code, data, reply, flags);

            case INTERFACE_TRANSACTION:
                reply.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                return true;

            // Code 1 leaves the switch and falls through to the getTile handling below; other
            // codes go to Binder's default handling.
            case 1:
                break;
            }
            // Throws SecurityException when the caller's token differs from this descriptor.
            data.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            // Java evaluates arguments left to right, so the ints arrive in the order the Proxy
            // wrote them (x, y, zoom). Reordering either side silently swaps coordinates.
            Tile tile = getTile(data.readInt(), data.readInt(), data.readInt());
            reply.writeNoException();
            // The 1 or 0 flag tells the Proxy whether a tile follows; a null tile is sent as 0
            // alone.
            if (tile != null)
            {
                reply.writeInt(1);
                tile.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else
            {
                reply.writeInt(0);
            }
            return true;
        }


        static final class Proxy
            implements ITileProviderDelegate
        {

            @Override
            public final Tile getTile(int x, int y, int zoom)
                throws RemoteException
            {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Tile tile;
                try
                {
                    data.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeInt(zoom);
                    // Flags of 0 make a blocking call that waits for the reply.
                    mRemote.transact(1, data, reply, 0);
                    // Rethrows any exception written by the remote side before a result is read.
                    reply.readException();
                    // Reads the flag written by onTransact; 0 yields null.
                    if (reply.readInt() != 0)
                    {
                        tile = p.a(reply);
                    } else
                    {
                        tile = null;
                    }
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return tile;
            }

            @Override
            public final IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * The binder given to the constructor; every call transacts on it, and asBinder
             * returns it.
             */
            private IBinder mRemote;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }

}
