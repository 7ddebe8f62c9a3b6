package android.binder.aidl;

/** The terminal's magnetic stripe reader service, registered as android.binder.msr. */
interface IMSRAPI {
    int read(out byte[] Tk1Buf, out byte[] Tk2Buf, out byte[] Tk3Buf, inout int[] pusTkLen);
    int getLastErr(out byte[] baTkErr);
    int dualRead(out byte[] Tk1Buf, out byte[] Tk2Buf, out byte[] Tk3Buf, out byte[] Tk4Buf, out byte[] Tk5Buf, out byte[] Tk6Buf, inout int[] pusTkLen);
    int dualGetLastErrEx(out byte[] baTkErr);
    int init();
    int enable();
    int disable();
}
