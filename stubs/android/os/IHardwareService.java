/*
 * Stand-in for the platform's hidden android.os.IHardwareService binder interface, which
 * android-all does not carry. Only the members that led/HardwareFlashlight calls.
 */
package android.os;

public interface IHardwareService extends IInterface {
    void setFlashlightEnabled(boolean on) throws RemoteException;

    abstract class Stub extends Binder implements IHardwareService {
        public static IHardwareService asInterface(IBinder obj) {
            return obj == null ? null : (IHardwareService) obj.queryLocalInterface("android.os.IHardwareService");
        }
    }
}
