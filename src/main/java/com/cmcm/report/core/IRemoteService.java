/*
 * Binder interface exposing a remote service's connection state and token.
 */
package com.cmcm.report.core;

import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {
    boolean isConnected() throws RemoteException;
    String getToken() throws RemoteException;
}
