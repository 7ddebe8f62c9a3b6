/*
 * Wraps the MSR binder service in a Java API. The constructor finds the service by name through
 * android.os.ServiceManager and keeps the proxy in a static field that every instance shares. Each
 * public operation forwards to that proxy and returns its status code. The track lengths or error
 * bytes that come back in scratch arrays are copied into per-instance fields, which the getters
 * expose. If a call throws RemoteException, the wrapper makes one fresh lookup and returns
 * ERR_DISCONNECT instead of repeating the operation, so callers must issue the call again
 * themselves.
 */
package CTOS;

import android.binder.aidl.IMSRAPI;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;

public class CtMSR {
    private static final String TAG = "MSR Class";
    private static final String _VERSION = "0.0.6";
    private static final String SERVICE_NAME = "android.binder.msr";
    private static final int ERR_SUCCESS = 0x00;

    /**
     * Produced locally by every public wrapper when the binder call throws RemoteException, so a
     * service status that also equals 0x201 (513) would look the same to a caller.
     */
    private static final int ERR_DISCONNECT = 0x201;

    /**
     * Static, so all instances share one proxy, and a reconnect triggered by any instance replaces
     * it for all of them; the track fields below stay per instance.
     */
    private static IMSRAPI mService = null;

    /**
     * Lengths copied from the service's in/out array: read() refreshes tracks 1-3 and dualRead()
     * all six. Each is zeroed before the call, so after ERR_DISCONNECT it reads 0 rather than an
     * older value.
     */
    private int Tk1Len = 0;
    private int Tk2Len = 0;
    private int Tk3Len = 0;
    private int Tk4Len = 0;
    private int Tk5Len = 0;
    private int Tk6Len = 0;
    /**
     * Error bytes from getLastErr (tracks 1-3) or dualGetLastErr (all six); getLastErr leaves 4-6
     * holding whatever the last dualGetLastErr stored.
     */
    private byte Tk1Err = 0;
    private byte Tk2Err = 0;
    private byte Tk3Err = 0;
    private byte Tk4Err = 0;
    private byte Tk5Err = 0;
    private byte Tk6Err = 0;

    /**
     * Blocks the calling thread while it searches: init(20) allows 40 failed lookups with a 500 ms
     * sleep after each, about 20 s in total if the service never appears.
     */
    public CtMSR() {
        Log.d(TAG, "version : " + _VERSION);
        init(20);
    }

    /**
     * Retries the lookup timeout*2 times, 500 ms apart. On timeout it logs and mService keeps its
     * previous value; if no lookup ever succeeded, that is a proxy on a DeadBinder. With 0, as
     * passed after a RemoteException, it makes exactly one lookup and never sleeps.
     */
    private void init(int timeout) {
        int con = 0;
        timeout *= 2;

        while (ERR_SUCCESS != getAPIService()) {
            if (con >= timeout) {
                Log.d(TAG, "init timeout");
                if (mService == null) mService = IMSRAPI.Stub.asInterface(new DeadBinder());
                break;
            }
            con++;
            SystemClock.sleep(500);
        }
    }

    /**
     * None of the getters makes a remote call; they return what the most recent read, dualRead,
     * getLastErr or dualGetLastErr on this instance stored.
     */
    public int getTk1Len() {
        return Tk1Len;
    }

    public int getTk2Len() {
        return Tk2Len;
    }

    public int getTk3Len() {
        return Tk3Len;
    }

    public int getTk4Len() {
        return Tk4Len;
    }

    public int getTk5Len() {
        return Tk5Len;
    }

    public int getTk6Len() {
        return Tk6Len;
    }

    public byte getTk1Err() {
        return Tk1Err;
    }

    public byte getTk2Err() {
        return Tk2Err;
    }

    public byte getTk3Err() {
        return Tk3Err;
    }

    public byte getTk4Err() {
        return Tk4Err;
    }

    public byte getTk5Err() {
        return Tk5Err;
    }

    public byte getTk6Err() {
        return Tk6Err;
    }



    /**
     * Every slot of pusTkLen is sent holding 0x100 (256) next to the buffers, and whatever the
     * service leaves in slots 0-2 becomes Tk1Len..Tk3Len; the lengths of tracks 4-6 are not
     * touched here.
     */
    public int read(byte[] Tk1Buf, byte[] Tk2Buf, byte[] Tk3Buf)
    {
        int ret = ERR_SUCCESS;
        int[] pusTkLen = new int[3];

        Tk1Len = 0;
        Tk2Len = 0;
        Tk3Len = 0;

        try {

            pusTkLen[0] = 0x100;
            pusTkLen[1] = 0x100;
            pusTkLen[2] = 0x100;

            ret = mService.read(Tk1Buf, Tk2Buf, Tk3Buf, pusTkLen);

            Tk1Len = pusTkLen[0];
            Tk2Len = pusTkLen[1];
            Tk3Len = pusTkLen[2];
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            // One lookup with no sleep, then the read is abandoned rather than repeated on the new
            // proxy, so the caller sees ERR_DISCONNECT with all three lengths at 0.
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;

    }

    /**
     * Asks for three error bytes, mapped in order to Tk1Err..Tk3Err; these are cleared first, so
     * after a disconnect the getters report 0.
     */
    public int getLastErr()
    {
        int ret = ERR_SUCCESS;
        byte[] baTkErr = new byte[3];

        Tk1Err = 0;
        Tk2Err = 0;
        Tk3Err = 0;


        try {
            ret = mService.getLastErr(baTkErr);

            Tk1Err = baTkErr[0];
            Tk2Err = baTkErr[1];
            Tk3Err = baTkErr[2];
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;

    }

    /**
     * Six-track form of read: all six length fields are zeroed, every slot starts at 0x100, and
     * slots 0-5 are copied back in order after a successful call.
     */
    public int dualRead(byte[] Tk1Buf, byte[] Tk2Buf, byte[] Tk3Buf, byte[] Tk4Buf, byte[] Tk5Buf, byte[] Tk6Buf)
    {
        int ret = ERR_SUCCESS;
        int[] pusTkLen = new int[6];

        Tk1Len = 0;
        Tk2Len = 0;
        Tk3Len = 0;

        Tk4Len = 0;
        Tk5Len = 0;
        Tk6Len = 0;

        try {
            pusTkLen[0] = 0x100;
            pusTkLen[1] = 0x100;
            pusTkLen[2] = 0x100;

            pusTkLen[3] = 0x100;
            pusTkLen[4] = 0x100;
            pusTkLen[5] = 0x100;

            ret = mService.dualRead(Tk1Buf, Tk2Buf, Tk3Buf, Tk4Buf, Tk5Buf, Tk6Buf, pusTkLen);

            Tk1Len = pusTkLen[0];
            Tk2Len = pusTkLen[1];
            Tk3Len = pusTkLen[2];
            Tk4Len = pusTkLen[3];
            Tk5Len = pusTkLen[4];
            Tk6Len = pusTkLen[5];
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;

    }

    /**
     * Calls the service's dualGetLastErrEx with a six-byte array whose entries map in order to
     * Tk1Err..Tk6Err.
     */
    public int dualGetLastErr()
    {
        int ret = ERR_SUCCESS;
        byte[] baTkErr = new byte[6];

        Tk1Err = 0;
        Tk2Err = 0;
        Tk3Err = 0;

        Tk4Err = 0;
        Tk5Err = 0;
        Tk6Err = 0;

        try {
            ret = mService.dualGetLastErrEx(baTkErr);

            Tk1Err = baTkErr[0];
            Tk2Err = baTkErr[1];
            Tk3Err = baTkErr[2];

            Tk4Err = baTkErr[3];
            Tk5Err = baTkErr[4];
            Tk6Err = baTkErr[5];
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;

    }


    /**
     * Public and separate from the private init(int): it sends the service's own init command and
     * looks the service up again only if that call throws RemoteException.
     */
    public int init()
    {
        int ret = ERR_SUCCESS;

        try
        {
            ret = mService.init();
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;

    }

    /**
     * enable and disable only forward to the service and return its status; they change no field
     * of this class.
     */
    public int enable() {
        int ret = ERR_SUCCESS;

        try
        {
            ret = mService.enable();
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;

    }

    public int disable() {
        int ret = ERR_SUCCESS;

        try
        {
            ret = mService.disable();
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;

    }

    /**
     * Finds the binder through reflection on android.os.ServiceManager.getService. Any exception
     * is logged and treated as not found, including a missing class or a refused hidden API.
     * Returns ERR_SUCCESS on success and -1 otherwise; a failed lookup does not clear mService.
     */
    private int getAPIService() {
        IBinder binder = null;
        java.lang.Class<?> serviceManagerClass;

        Log.d(TAG, "getMSRAPIService");
        try {
            serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);

            // getService is static, so invoke takes no receiver.
            binder = (IBinder)getServiceMethod.invoke(null, SERVICE_NAME);

        }
        catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        if(binder != null) {
            mService = IMSRAPI.Stub.asInterface(binder);
            Log.d(TAG, "Find MSR binder");
        } else {
            Log.d(TAG, "Service is null.");
            return -1;
        }
        return ERR_SUCCESS;
    }
}
