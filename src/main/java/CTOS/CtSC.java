/*
 * Wraps the smart-card binder service. The constructor finds the service by name through
 * android.os.ServiceManager, with retries, and keeps the proxy in a static field that every
 * instance shares. Public methods turn boolean flags into 1/0 ints and pass the card ID, buffers
 * (with Buf.length as a capacity where the service asks for one) and caller-owned Len arrays to
 * the matching service call, then return its status. Status, reset and APDU calls also copy small
 * scratch results into per-instance fields that the getters read. A RemoteException triggers one
 * fresh lookup and an ERR_DISCONNECT return, never a repeat of the command.
 */
package CTOS;

import android.binder.aidl.ISCAPI;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;

public class CtSC {
    private static final String TAG = "SC Class";
    private static final String _VERSION = "0.0.6";
    private static final String SERVICE_NAME = "android.binder.sc";
    private static final int ERR_SUCCESS = 0x00;

    /**
     * Produced locally whenever a binder call throws RemoteException, so callers cannot tell it
     * apart from a service status that happens to equal 0x201 (513).
     */
    private static final int ERR_DISCONNECT = 0x201;

    /**
     * Static, so a reconnect triggered by any instance replaces the proxy that every other
     * instance uses too.
     */
    private static ISCAPI mService = null;

    /**
     * Results of the last status, reset and sendAPDU calls on this instance. Each of those methods
     * zeroes its own fields first, so after ERR_DISCONNECT they read 0. The memory-card methods
     * never set these fields and report lengths through the caller's Len array instead.
     */
    private int bStatus = 0;
    private int bATRLen = 0;
    private int bCardType = 0;
    private int usRLen = 0;

    /**
     * Blocks for up to about 20 s: init(20) allows 40 failed lookups with a 500 ms sleep after
     * each before giving up.
     */
    public CtSC(){
        Log.d(TAG, "version : " + _VERSION);
        init(20);
    }

    /**
     * Retries the lookup timeout*2 times, 500 ms apart, and on timeout logs, leaving mService as it
     * was, or a proxy on a DeadBinder if no lookup ever succeeded. With 0, as used after a
     * RemoteException, it makes exactly one lookup and never sleeps.
     */
    private void init(int timeout) {
        int con = 0;
        timeout *= 2;



        while (ERR_SUCCESS != getAPIService()) {
            if (con >= timeout) {
                Log.d(TAG, "init timeout");
                if (mService == null) mService = ISCAPI.Stub.asInterface(new DeadBinder());
                break;
            }
            con++;
            SystemClock.sleep(500);
        }
    }

    /**
     * Plain field reads with no remote call; each reflects only the most recent method on this
     * instance that sets it.
     */
    public int getStatus() { return bStatus; }
    public int getATRLen() { return bATRLen; }
    public int getCardType() { return bCardType; }
    public int getRLen() { return usRLen; }

    /**
     * The service writes one status byte into tmp, which is copied into bStatus only after the
     * call returns; bStatus was cleared beforehand, so a disconnect leaves 0.
     */
    public int status(int ID)
    {
        int ret = ERR_SUCCESS;
        byte[] tmp = new byte[1];

        bStatus = 0;

        try {
            ret = mService.status(ID, tmp);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            // A single lookup without sleeping replaces the static proxy if the service is back,
            // but the status query is not sent again.
            init(0);
            return ERR_DISCONNECT;
        }
        bStatus = tmp[0];
        return ret;

    }

    /**
     * powerOff and enterTIBC pass only the card ID and return the service status, with no output
     * arrays.
     */
    public int powerOff(int ID)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.powerOff(ID);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int enterTIBC(int ID)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.enterTIBC(ID);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * tmp[0] goes to bATRLen and tmp[1] to bCardType, each masked with 0xFF so a byte of 0xFF
     * gives 255 instead of -1. The ATR array is handed over without any length argument.
     */
    public int resetEMV(int ID, int Volt, byte[] ATR)
    {
        int ret = ERR_SUCCESS;
        byte[] tmp = new byte[2];

        bATRLen = 0;
        bCardType = 0;

        try {
            ret = mService.resetEMV(ID, Volt, ATR, tmp);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        bATRLen = tmp[0] & 0xFF;
        bCardType = tmp[1] & 0xFF;

        return ret;

    }

    /**
     * Same two-byte result handling as resetEMV; only the service method called differs.
     */
    public int resetISO(int ID, int Volt, byte[] ATR)
    {
        int ret = ERR_SUCCESS;
        byte[] tmp = new byte[2];

        bATRLen = 0;
        bCardType = 0;

        try {
            ret = mService.resetISO(ID, Volt, ATR, tmp);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        bATRLen = tmp[0] & 0xFF;
        bCardType = tmp[1] & 0xFF;

        return ret;

    }

    /**
     * Warm resets share the resetEMV pattern: both fields are cleared, then refreshed from tmp
     * only when no RemoteException occurs.
     */
    public int warmResetEMV(int ID, int Volt, byte[] ATR)
    {
        int ret = ERR_SUCCESS;
        byte[] tmp = new byte[2];

        bATRLen = 0;
        bCardType = 0;

        try {
            ret = mService.warmResetEMV(ID, Volt, ATR, tmp);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        bATRLen = tmp[0] & 0xFF;
        bCardType = tmp[1] & 0xFF;

        return ret;

    }

    public int warmResetISO(int ID, int Volt, byte[] ATR)
    {
        int ret = ERR_SUCCESS;
        byte[] tmp = new byte[2];

        bATRLen = 0;
        bCardType = 0;

        try {
            ret = mService.warmResetISO(ID, Volt, ATR, tmp);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        bATRLen = tmp[0] & 0xFF;
        bCardType = tmp[1] & 0xFF;

        return ret;

    }

    /**
     * The four flags cross the binder as ints, 1 for true and 0 for false, so ColdReset=true and
     * EMV=false send iColdReset=1 and iEMV=0; TA1 and Volt pass through unchanged.
     */
    public int commonReset(int ID, int TA1, boolean ColdReset, boolean EMV, boolean PTS, boolean IFSD, int Volt, byte[] ATR)
    {
        int ret = ERR_SUCCESS;
        byte[] tmp = new byte[2];
        int iColdReset=0, iEMV=0, iPTS=0, iIFSD=0;

        bATRLen = 0;
        bCardType = 0;

        if(ColdReset) iColdReset = 1;
        if(EMV) iEMV = 1;
        if(PTS) iPTS = 1;
        if(IFSD) iIFSD = 1;

        try {
            ret = mService.commonReset(ID, TA1, iColdReset, iEMV, iPTS, iIFSD, Volt, ATR, tmp);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        bATRLen = tmp[0] & 0xFF;
        bCardType = tmp[1] & 0xFF;

        return ret;

    }

    /**
     * The fallback choice is not remembered, so every call tries sendAPDUEx first. usRLen ends as
     * 0 after a disconnect, as the full int from sendAPDUEx, or as 0-255 from the older call (a
     * byte of 0x80 gives 128).
     */
    public int sendAPDU(int ID, byte[] SBuf, byte[] RBuf)
    {
        int ret = ERR_SUCCESS;

        usRLen = 0;

        try {
            int[] tmp = new int[1];
            // The int-length call is tried first. A RuntimeException from it, not a
            // RemoteException, switches to the byte-length call. usRLen is still 0 at that point
            // because the assignment below did not run.
            ret = mService.sendAPDUEx(ID, SBuf, RBuf, tmp);
            usRLen = tmp[0];
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        catch(java.lang.RuntimeException err) {
            // Fall back to the older single-byte length call
            try {
                byte[] tmp = new byte[1];
                ret = mService.sendAPDU(ID, SBuf, RBuf, tmp);
                usRLen = tmp[0] & 0xFF;
            }
            catch (android.os.RemoteException e) {
                Log.d(TAG, e.toString());
                init(0);
                return ERR_DISCONNECT;
            }
        }
        return ret;

    }

    /**
     * The flag crosses the binder as 1 or 0.
     */
    public int setPBOC(boolean Enable)
    {
        int ret = ERR_SUCCESS;
        int iEnable = 0;

        if(Enable) iEnable = 1;

        try {
            ret = mService.setPBOC(iEnable);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Buf.length is sent as the capacity and Len is passed through for the service to fill.
     * Reading Buf.length means a null Buf throws NullPointerException here, before any remote call
     * and outside the catch.
     */
    public int I2CCReset(byte[] Buf, int[] Len)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.I2CCReset(Buf.length, Buf, Len);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Calls the service's I2CReadMemoryEx. DummyRead becomes 1 or 0, and Buf.length goes just
     * before Buf as its capacity.
     */
    public int I2CReadMemory(int Cmd, int NumAddr, int Addr, boolean DummyRead, byte[] Buf, int[] Len)
    {
        int ret = ERR_SUCCESS;
        int iDummyRead = 0;

        if(DummyRead) iDummyRead = 1;

        try {
            ret = mService.I2CReadMemoryEx(Cmd, NumAddr, Addr, iDummyRead, Buf.length, Buf, Len);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Writes send Buf with no separate length argument and return only the status; nothing is
     * copied back to the caller or into fields.
     */
    public int I2CWriteMemory(int Cmd, int NumAddr, int Addr, byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.I2CWriteMemoryEx(Cmd, NumAddr, Addr, Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Same capacity-plus-Len pattern as I2CCReset, so a null Buf fails the same way before the
     * service is reached.
     */
    public int SyncICCReset(byte[] Buf, int[] Len)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.SyncICCReset(Buf.length, Buf, Len);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Addr, then Buf.length as capacity; any returned length arrives only through the caller's Len
     * array, and no field of this class changes.
     */
    public int sc44x2ReadMainMemory(int Addr, byte[] Buf, int[] Len)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x2ReadMainMemory(Addr, Buf.length, Buf, Len);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x2WriteMainMemory(int Addr, byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x2WriteMainMemory(Addr, Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * No capacity or length array here: the service receives Buf as it is, and the status code is
     * the only value returned besides whatever lands in Buf.
     */
    public int sc44x2ReadProtectionMemory(byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x2ReadProtectionMemory(Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x2SetProtectionBit(int Addr)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x2SetProtectionBit(Addr);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x2ReadSecurityMemory(byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x2ReadSecurityMemory(Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x2ChangePSC(byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x2ChangePSC(Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Forwards the code bytes in Buf unchanged; any verification outcome is carried only by the
     * returned status.
     */
    public int sc44x2VerifyPSC(byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x2VerifyPSC(Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x8WriteMemoryWithoutPBit(int Addr, byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x8WriteMemoryWithoutPBit(Addr, Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x8WriteMemoryWithPBit(int Addr, byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x8WriteMemoryWithPBit(Addr, Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x8WritePBitWithDataCompare(int Addr, byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x8WritePBitWithDataCompare(Addr, Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x8ReadMemoryWithoutPBit(int Addr, byte[] Buf, int[] Len)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x8ReadMemoryWithoutPBit(Addr, Buf.length, Buf, Len);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Two output arrays, Buf and PBit, but only Buf.length is sent as a capacity; PBit goes over
     * with its own size and no length argument.
     */
    public int sc44x8ReadMemoryWithPBit(int Addr, byte[] Buf, byte[] PBit, int[] Len)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x8ReadMemoryWithPBit(Addr, Buf.length, Buf, PBit, Len);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x8VerifyPSC(byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x8VerifyPSC(Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x6ReadData(int Addr, byte[] Buf, int[] Len)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x6ReadData(Addr, Buf.length, Buf, Len);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x6WriteData(int Addr, byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x6WriteData(Addr, Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Both values are plain ints handed straight to the service; no arrays are involved and
     * nothing is stored.
     */
    public int sc44x6Reload(int CounterBak, int BitNum)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x6Reload(CounterBak, BitNum);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int sc44x6VerifyTSC(byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.sc44x6VerifyTSC(Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * ExtAuth becomes 1 or 0; Challenge and RepBits are passed as arrays without explicit lengths.
     */
    public int sc44x6Auth(boolean ExtAuth, int Key, int NumClk, byte[] Challenge, byte[] RepBits)
    {
        int ret = ERR_SUCCESS;
        int iExtAuth = 0;

        if(ExtAuth) iExtAuth = 1;

        try {
            ret = mService.sc44x6Auth(iExtAuth, Key, NumClk, Challenge, RepBits);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Calls the service's SLE44x4ReadMemoryEx with Buf.length as capacity and the caller's Len for
     * the result length.
     */
    public int SLE44x4ReadMemory(int Addr, byte[] Buf, int[] Len)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.SLE44x4ReadMemoryEx(Addr, Buf.length, Buf, Len);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int SLE44x4VerifyUserCode(byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.SLE44x4VerifyUserCode(Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int SLE44x4VerifyMemoryCode(byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.SLE44x4VerifyMemoryCode(Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int SLE44x4WriteMemory(int Addr, byte[] Buf)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.SLE44x4WriteMemory(Addr, Buf);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Len here is a plain int sent to the service, not an out-array like the one the read methods
     * take.
     */
    public int SLE44x4EraseMemory(int Addr, int Len)
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.SLE44x4EraseMemory(Addr, Len);
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Takes no arguments. As with every wrapper, a disconnect returns ERR_DISCONNECT without
     * re-sending the command, so the caller decides whether to issue it again.
     */
    public int SLE44x4BlowFuse()
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.SLE44x4BlowFuse();
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int SLE44x4EnterTestMode()
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.SLE44x4EnterTestMode();
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    public int SLE44x4ExitTestMode()
    {
        int ret = ERR_SUCCESS;

        try {
            ret = mService.SLE44x4ExitTestMode();
        }
        catch (android.os.RemoteException e) {
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
        return ret;

    }

    /**
     * Looks up the SC service name reflectively through ServiceManager.getService. Any exception
     * counts as not found. It returns ERR_SUCCESS and replaces the static proxy only when a
     * non-null binder comes back; otherwise it returns -1 and leaves mService unchanged.
     */
    private int getAPIService() {
        IBinder binder = null;
        java.lang.Class<?> serviceManagerClass;

        Log.d(TAG, "getSCAPIService");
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
            mService = ISCAPI.Stub.asInterface(binder);
            Log.d(TAG, "Find SC binder");
        } else {
            Log.d(TAG, "Service is null.");
            return -1;
        }
        return ERR_SUCCESS;
    }
}
