/*
 * A Binder whose transactions always fail, so any proxy built on it fails at its first call.
 */
package CTOS;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;

/**
 * Stands for a service that no lookup has found. Every call through a proxy on it throws
 * DeadObjectException, so a wrapper returns ERR_DISCONNECT and looks the service up again.
 */
class DeadBinder extends Binder {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
        // Throws before data is read, so the reply parcel is never written.
        throw new DeadObjectException();
    }
}
