/*
 * A plain stand-in of the terminal's magnetic stripe reader service (android.binder.msr), not the
 * device: the tests and the example run the real CtMSR against it. swipe stands for the person
 * with the card; every answer comes from the swiped tracks and what the calls set.
 */
package terminal;

import android.binder.aidl.IMSRAPI;

/**
 * Keeps only the tracks of the last swipe and an enabled flag; reads copy them without using them
 * up, so the same card reads again until init clears it.
 */
public class MSRService extends IMSRAPI.Stub {
    /** Returned by a read while the reader is disabled. */
    public static final int ERR_DISABLED = 0x0A01;
    /** Returned by a read while no card has been swiped since start or init. */
    public static final int ERR_NO_CARD = 0x0A02;
    /** The error byte of a track that the card does not carry. */
    public static final byte TRACK_EMPTY = 0x21;

    private byte[][] tracks = null;
    private boolean enabled = true;

    /** A card is swiped: its tracks 1 to 6 in order, up to six; a missing or empty one is blank. */
    public void swipe(byte[]... tracks) {
        this.tracks = tracks.clone();
    }

    private byte[] track(int i) {
        return tracks != null && i < tracks.length && tracks[i] != null ? tracks[i] : new byte[0];
    }

    /** Each track into its buffer, cut to the length handed in and to the buffer; none on an error. */
    private int copyTracks(byte[][] bufs, int[] lens) {
        int ret = !enabled ? ERR_DISABLED : tracks == null ? ERR_NO_CARD : 0;
        for (int i = 0; i < bufs.length; i++) {
            byte[] t = ret == 0 ? track(i) : new byte[0];
            int n = Math.min(t.length, Math.min(lens[i], bufs[i].length));
            System.arraycopy(t, 0, bufs[i], 0, n);
            lens[i] = n;
        }
        return ret;
    }

    private int trackErrors(byte[] err) {
        for (int i = 0; i < err.length; i++) err[i] = track(i).length > 0 ? 0 : TRACK_EMPTY;
        return 0;
    }

    @Override
    public int read(byte[] Tk1Buf, byte[] Tk2Buf, byte[] Tk3Buf, int[] pusTkLen) {
        return copyTracks(new byte[][] {Tk1Buf, Tk2Buf, Tk3Buf}, pusTkLen);
    }

    @Override
    public int getLastErr(byte[] baTkErr) {
        return trackErrors(baTkErr);
    }

    @Override
    public int dualRead(byte[] Tk1Buf, byte[] Tk2Buf, byte[] Tk3Buf, byte[] Tk4Buf, byte[] Tk5Buf, byte[] Tk6Buf, int[] pusTkLen) {
        return copyTracks(new byte[][] {Tk1Buf, Tk2Buf, Tk3Buf, Tk4Buf, Tk5Buf, Tk6Buf}, pusTkLen);
    }

    @Override
    public int dualGetLastErrEx(byte[] baTkErr) {
        return trackErrors(baTkErr);
    }

    @Override
    public int init() {
        tracks = null;
        return 0;
    }

    @Override
    public int enable() {
        enabled = true;
        return 0;
    }

    @Override
    public int disable() {
        enabled = false;
        return 0;
    }
}
