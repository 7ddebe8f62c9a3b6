/*
 * Checks CtMSR against an MSRService registered under android.binder.msr. Swiped tracks come back
 * in the caller's buffers with a length and an error code for each track. Reads obey disable,
 * enable and init. A failed or missing service gives 0x201 once, after which the wrapper reaches
 * the service again. Each test swipes first, reads next, and then takes lengths and errors from
 * the getters for that read.
 */
package CTOS;

import static org.junit.Assert.*;

import android.binder.aidl.IMSRAPI;
import android.os.RemoteException;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import terminal.MSRService;

@RunWith(RobolectricTestRunner.class)
public class CtMSRTest {
    private final MSRService service = new MSRService();
    private final byte[] tk1 = "B4111111111111111^CARD/TEST^2912".getBytes();
    private final byte[] tk2 = "4111111111111111=2912".getBytes();
    private CtMSR msr;
    /**
     * Six 256-byte buffers, one for each track that dualRead can fill.
     */
    private final byte[][] bufs = new byte[6][0x100];

    @Before
    public void setUp() {
        ShadowServiceManager.addBinderService("android.binder.msr", IMSRAPI.class, service);
        msr = new CtMSR();
    }

    private static byte[] head(byte[] buf, int len) {
        return Arrays.copyOf(buf, len);
    }

    @Test
    public void readGivesThreeTracksAndTheirErrors() {
        service.swipe(tk1, tk2, new byte[0]);
        assertEquals(0, msr.read(bufs[0], bufs[1], bufs[2]));
        assertArrayEquals(tk1, head(bufs[0], msr.getTk1Len()));
        assertArrayEquals(tk2, head(bufs[1], msr.getTk2Len()));
        assertEquals(0, msr.getTk3Len());
        assertEquals(0, msr.getLastErr());
        assertEquals(0, msr.getTk1Err());
        assertEquals(0, msr.getTk2Err());
        // An empty track gets length 0 and TRACK_EMPTY as its own error, while the read as a whole
        // still returns 0 with getLastErr 0.
        assertEquals(MSRService.TRACK_EMPTY, msr.getTk3Err());
    }

    @Test
    public void aTrackIsCutToItsBuffer() {
        service.swipe(tk1);
        byte[] small = new byte[5];
        // The 32-byte track 1 is cut to the five-byte buffer instead of failing, and getTk1Len
        // reports 5.
        assertEquals(0, msr.read(small, bufs[1], bufs[2]));
        assertEquals(5, msr.getTk1Len());
        assertArrayEquals(head(tk1, 5), small);
    }

    @Test
    public void dualReadGivesSixTracksAndTheirErrors() {
        byte[][] tracks = new byte[6][];
        // Track lengths are 10, 11, 12, 13, 0 and 15, so only track 5 is empty.
        for (int i = 0; i < 6; i++) tracks[i] = Arrays.copyOf(tk2, i == 4 ? 0 : 10 + i);
        service.swipe(tracks);
        assertEquals(0, msr.dualRead(bufs[0], bufs[1], bufs[2], bufs[3], bufs[4], bufs[5]));
        int[] lens = {msr.getTk1Len(), msr.getTk2Len(), msr.getTk3Len(), msr.getTk4Len(), msr.getTk5Len(), msr.getTk6Len()};
        for (int i = 0; i < 6; i++) assertArrayEquals(tracks[i], head(bufs[i], lens[i]));
        assertEquals(0, msr.dualGetLastErr());
        byte[] errs = {msr.getTk1Err(), msr.getTk2Err(), msr.getTk3Err(), msr.getTk4Err(), msr.getTk5Err(), msr.getTk6Err()};
        // Only the empty track 5 reports TRACK_EMPTY.
        assertArrayEquals(new byte[] {0, 0, 0, 0, MSRService.TRACK_EMPTY, 0}, errs);
    }

    @Test
    public void disableStopsReadsUntilEnableAndInitForgetsTheCard() {
        // tk1 is swiped as track 3 as well, so track 3's length can be checked against it later.
        service.swipe(tk1, tk2, tk1);
        assertEquals(0, msr.disable());
        // While the reader is disabled, read fails with ERR_DISABLED and the lengths stay 0. The
        // swipe is kept, so after enable the same read succeeds.
        assertEquals(MSRService.ERR_DISABLED, msr.read(bufs[0], bufs[1], bufs[2]));
        assertEquals(0, msr.getTk1Len());
        assertEquals(0, msr.enable());
        assertEquals(0, msr.read(bufs[0], bufs[1], bufs[2]));
        assertEquals(tk1.length, msr.getTk3Len());
        assertEquals(0, msr.init());
        // init drops the pending swipe, so the next read finds no card.
        assertEquals(MSRService.ERR_NO_CARD, msr.read(bufs[0], bufs[1], bufs[2]));
    }

    @Test
    public void aRemoteExceptionGivesDisconnectAndTheNextCallReachesTheNewService() {
        ShadowServiceManager.addBinderService("android.binder.msr", IMSRAPI.class, new IMSRAPI.Default() {
            @Override
            public int read(byte[] a, byte[] b, byte[] c, int[] lens) throws RemoteException {
                // The length is set before the throw, yet getTk1Len stays 0, so nothing from a
                // failed call reaches the getters.
                lens[0] = 7;
                throw new RemoteException("gone");
            }
        });
        CtMSR stale = new CtMSR();
        ShadowServiceManager.addBinderService("android.binder.msr", IMSRAPI.class, service);
        service.swipe(tk1);
        assertEquals(0x201, stale.read(bufs[0], bufs[1], bufs[2]));
        assertEquals(0, stale.getTk1Len());
        assertEquals(0, stale.read(bufs[0], bufs[1], bufs[2]));
        assertEquals(tk1.length, stale.getTk1Len());
    }

    @Test
    public void withNoServiceFoundACallGivesDisconnectAndTheNextCallReachesTheService() throws Exception {
        // The shared proxy as in a process whose constructor never found the service.
        Field proxy = CtMSR.class.getDeclaredField("mService");
        proxy.setAccessible(true);
        // A null target works because mService is static. Clearing it removes any proxy that an
        // earlier CtMSR stored.
        proxy.set(null, null);
        ShadowServiceManager.setServiceAvailability("android.binder.msr", false);
        CtMSR early = new CtMSR();
        ShadowServiceManager.setServiceAvailability("android.binder.msr", true);
        service.swipe(tk1);
        // The first read returns 0x201; the second reaches the service, which is now available.
        assertEquals(0x201, early.read(bufs[0], bufs[1], bufs[2]));
        assertEquals(0, early.read(bufs[0], bufs[1], bufs[2]));
        assertEquals(tk1.length, early.getTk1Len());
    }
}
