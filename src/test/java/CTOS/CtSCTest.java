/*
 * Checks CtSC against an SCService registered under android.binder.sc, with cards inserted into
 * numbered slots. Each insert gives a slot, an ATR, a card type, and for memory cards their memory
 * and code. The tests cover status bits, every reset and the ATR length and card type it reports,
 * APDU echoes, and the memory-card families, including what verification and protection bits
 * allow. The last tests check that a failed or missing service gives 0x201 once, after which the
 * wrapper reaches the service again.
 */
package CTOS;

import static org.junit.Assert.*;

import android.binder.aidl.ISCAPI;
import android.os.RemoteException;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import terminal.SCService;

@RunWith(RobolectricTestRunner.class)
public class CtSCTest {
    private final SCService service = new SCService();
    /**
     * A six-byte ATR for slot 0.
     */
    private final byte[] atr0 = {0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x11};
    /**
     * A 0x90-byte ATR, filled with 0x3B in setUp, which checks that a long ATR comes back at full
     * length.
     */
    private final byte[] atr1 = new byte[0x90];
    /**
     * Eight bytes of card memory; offset n starts as 0x10 + n, which the memory assertions below
     * trace.
     */
    private final byte[] memory = {0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17};
    /**
     * A three-byte code, used as the PSC, TSC or user and memory code depending on the card.
     */
    private final byte[] code = {0x12, 0x34, 0x56};
    private CtSC sc;
    private final byte[] buf = new byte[0x100];
    /**
     * A one-element out-array that memory reads and resets fill with a length.
     */
    private final int[] len = new int[1];

    @Before
    public void setUp() {
        ShadowServiceManager.addBinderService("android.binder.sc", ISCAPI.class, service);
        sc = new CtSC();
        Arrays.fill(atr1, (byte) 0x3B);
    }

    private byte[] read(int n) {
        return Arrays.copyOf(buf, n);
    }

    @Test
    public void statusTellsACardFromNoneAndFollowsPowerOffAndTIBC() {
        // Cards of type 1 and 2 go into slots 0 and 1; slot 2 stays empty.
        service.insert(0, atr0, 1, null, null);
        service.insert(1, atr1, 2, null, null);
        assertEquals(0, sc.status(0));
        assertEquals(SCService.STATUS_CARD, sc.getStatus());
        // status on an empty slot still returns 0, but with status bits 0.
        assertEquals(0, sc.status(2));
        assertEquals(0, sc.getStatus());
        // After a reset, the card reports both CARD and POWERED.
        sc.resetEMV(1, 0, buf);
        sc.status(1);
        assertEquals(SCService.STATUS_CARD | SCService.STATUS_POWERED, sc.getStatus());
        // After powerOff and then enterTIBC, POWERED is gone and TIBC is set.
        assertEquals(0, sc.powerOff(1));
        assertEquals(0, sc.enterTIBC(1));
        sc.status(1);
        assertEquals(SCService.STATUS_CARD | SCService.STATUS_TIBC, sc.getStatus());
        // Unlike status, powerOff on an empty slot returns ERR_NO_CARD.
        assertEquals(SCService.ERR_NO_CARD, sc.powerOff(2));
    }

    @Test
    public void everyResetGivesTheATRTheLengthAndTheCardType() {
        service.insert(0, atr0, 1, null, null);
        // Slot 1 holds a card of type 0x82 with the 0x90-byte ATR.
        service.insert(1, atr1, 0x82, null, null);
        assertEquals(0, sc.resetEMV(0, 0, buf));
        assertArrayEquals(atr0, read(sc.getATRLen()));
        assertEquals(1, sc.getCardType());
        // All four reset kinds succeed on slot 1 and report the same ATR length and card type.
        int[] rets = {sc.resetISO(1, 0, buf), sc.warmResetEMV(1, 0, buf), sc.warmResetISO(1, 0, buf),
            sc.commonReset(1, 0x11, true, false, true, false, 0, buf)};
        assertArrayEquals(new int[4], rets);
        assertEquals(0x90, sc.getATRLen());
        assertEquals(0x82, sc.getCardType());
        // A failed reset sets the ATR length back to 0.
        assertEquals(SCService.ERR_NO_CARD, sc.resetEMV(2, 0, buf));
        assertEquals(0, sc.getATRLen());
    }

    @Test
    public void sendAPDUEchoesTheCommandAndFallsBackToTheByteLengthCall() {
        service.insert(0, atr0, 1, null, null);
        byte[] cmd = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        byte[] want = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, (byte) 0x90, 0x00};
        // The answer is the seven-byte command followed by 0x90 0x00, nine bytes in all.
        assertEquals(0, sc.sendAPDU(0, cmd, buf));
        assertArrayEquals(want, read(sc.getRLen()));
        // An empty slot gives ERR_NO_CARD and a received length of 0.
        assertEquals(SCService.ERR_NO_CARD, sc.sendAPDU(1, cmd, buf));
        assertEquals(0, sc.getRLen());
        assertEquals(0, sc.setPBOC(true));
        assertTrue(service.pboc);

        // This service refuses sendAPDUEx. Registering it and building sc2 shows that sendAPDU
        // still answers through the service's other APDU call.
        SCService old = new SCService() {
            @Override
            public int sendAPDUEx(int ID, byte[] SBuf, byte[] RBuf, int[] RLen) {
                throw new UnsupportedOperationException();
            }
        };
        old.insert(0, atr0, 1, null, null);
        ShadowServiceManager.addBinderService("android.binder.sc", ISCAPI.class, old);
        CtSC sc2 = new CtSC();
        byte[] longCmd = new byte[0x80];
        // A command of 0x80 bytes comes back with two more bytes, 0x82.
        assertEquals(0, sc2.sendAPDU(0, longCmd, buf));
        assertEquals(0x82, sc2.getRLen());
    }

    @Test
    public void i2cCardsResetReadAndWrite() {
        // Card type 3 with memory: the I2C calls.
        service.insert(0, atr0, 3, memory, null);
        assertEquals(0, sc.I2CCReset(buf, len));
        assertArrayEquals(atr0, read(len[0]));
        // Reading from 1 into a four-byte buffer gives 0x11 0x55 0x66 0x14, so the two bytes were
        // written at offsets 2 and 3.
        assertEquals(0, sc.I2CWriteMemory(0xA0, 1, 2, new byte[] {0x55, 0x66}));
        byte[] four = new byte[4];
        assertEquals(0, sc.I2CReadMemory(0xA0, 1, 1, true, four, len));
        assertEquals(4, len[0]);
        assertArrayEquals(new byte[] {0x11, 0x55, 0x66, 0x14}, four);
        byte[] tail = new byte[16];
        sc.I2CReadMemory(0xA0, 1, 6, false, tail, len);
        // Reading from 6 in the eight-byte memory yields only the 2 bytes that remain.
        assertEquals(2, len[0]);
    }

    @Test
    public void sle4442WritesNeedThePSCAndProtectedBytesKeepTheirValue() {
        // Card type 4, with both memory and code: the sc44x2 calls.
        service.insert(0, atr0, 4, memory, code);
        assertEquals(0, sc.SyncICCReset(buf, len));
        assertEquals(atr0.length, len[0]);
        // Writes need a verified PSC, and a wrong PSC gives ERR_WRONG_CODE.
        assertEquals(SCService.ERR_NOT_VERIFIED, sc.sc44x2WriteMainMemory(0, new byte[] {0x01}));
        assertEquals(SCService.ERR_WRONG_CODE, sc.sc44x2VerifyPSC(new byte[] {1, 2, 3}));
        byte[] sec = new byte[3];
        // Before verification, the security memory reads as three zero bytes; after it, it shows
        // the code.
        sc.sc44x2ReadSecurityMemory(sec);
        assertArrayEquals(new byte[3], sec);
        assertEquals(0, sc.sc44x2VerifyPSC(code));
        assertEquals(0, sc.sc44x2ReadSecurityMemory(sec));
        assertArrayEquals(code, sec);
        // With protection bit 1 set, writing 01 02 03 at 0 leaves byte 1 at 0x11, giving {01, 11,
        // 03}. The protection memory then reads {0, 1, 0}.
        assertEquals(0, sc.sc44x2SetProtectionBit(1));
        assertEquals(0, sc.sc44x2WriteMainMemory(0, new byte[] {0x01, 0x02, 0x03}));
        byte[] three = new byte[3];
        assertEquals(0, sc.sc44x2ReadMainMemory(0, three, len));
        assertArrayEquals(new byte[] {0x01, 0x11, 0x03}, three);
        assertEquals(0, sc.sc44x2ReadProtectionMemory(three));
        assertArrayEquals(new byte[] {0, 1, 0}, three);
        byte[] newCode = {0x65, 0x43, 0x21};
        // After ChangePSC, the old code fails and the new one verifies.
        assertEquals(0, sc.sc44x2ChangePSC(newCode));
        assertEquals(SCService.ERR_WRONG_CODE, sc.sc44x2VerifyPSC(code));
        assertEquals(0, sc.sc44x2VerifyPSC(newCode));
    }

    @Test
    public void sle4428WritesAndReadsProtectionBits() {
        // Card type 5: the sc44x8 calls.
        service.insert(0, atr0, 5, memory, code);
        assertEquals(0, sc.sc44x8VerifyPSC(code));
        // Writes 0x21 0x22 at offsets 0 and 1 and sets their protection bits.
        assertEquals(0, sc.sc44x8WriteMemoryWithPBit(0, new byte[] {0x21, 0x22}));
        // Offset 1 is protected and keeps 0x22, while offset 2 becomes 0x32.
        assertEquals(0, sc.sc44x8WriteMemoryWithoutPBit(1, new byte[] {0x31, 0x32}));
        // The protection bit is set only where the data matches: offset 2 holds 0x32 and is
        // protected, while offset 3 holds 0x13, not 0x00, so it stays unprotected.
        assertEquals(0, sc.sc44x8WritePBitWithDataCompare(2, new byte[] {0x32, 0x00}));
        byte[] data = new byte[4];
        byte[] pbits = new byte[4];
        assertEquals(0, sc.sc44x8ReadMemoryWithPBit(0, data, pbits, len));
        assertArrayEquals(new byte[] {0x21, 0x22, 0x32, 0x13}, data);
        assertArrayEquals(new byte[] {1, 1, 1, 0}, pbits);
        // Reading four bytes from 2 gives 0x32 followed by the untouched bytes 0x13 to 0x15.
        assertEquals(0, sc.sc44x8ReadMemoryWithoutPBit(2, data, len));
        assertEquals(4, len[0]);
        assertArrayEquals(new byte[] {0x32, 0x13, 0x14, 0x15}, data);
    }

    @Test
    public void sle4436ReadsWritesVerifiesAndAuthenticates() {
        // Card type 6: writes fail until the TSC is verified.
        service.insert(0, atr0, 6, memory, code);
        assertEquals(SCService.ERR_NOT_VERIFIED, sc.sc44x6WriteData(0, new byte[] {0x7F}));
        assertEquals(0, sc.sc44x6VerifyTSC(code));
        // Writes 0x7F 0x7E at offsets 3 and 4, so a read of three bytes from 2 gives 0x12 0x7F
        // 0x7E.
        assertEquals(0, sc.sc44x6WriteData(3, new byte[] {0x7F, 0x7E}));
        byte[] data = new byte[3];
        assertEquals(0, sc.sc44x6ReadData(2, data, len));
        assertArrayEquals(new byte[] {0x12, 0x7F, 0x7E}, data);
        assertEquals(0, sc.sc44x6Reload(0x0F, 3));
        byte[] rep = new byte[3];
        // The three authentication bytes are compared exactly as the service returns them.
        assertEquals(0, sc.sc44x6Auth(true, 0x30, 16, new byte[] {0x01, 0x02}, rep));
        assertArrayEquals(new byte[] {0x3E, 0x3D, 0x3E}, rep);
    }

    @Test
    public void sle4404VerifiesCodesWritesErasesAndBlowsTheFuse() {
        // Card type 7: writes need a verified code, and a wrong code gives ERR_WRONG_CODE.
        service.insert(0, atr0, 7, memory, code);
        assertEquals(SCService.ERR_NOT_VERIFIED, sc.SLE44x4WriteMemory(0, new byte[] {0x01}));
        assertEquals(SCService.ERR_WRONG_CODE, sc.SLE44x4VerifyUserCode(new byte[] {0}));
        assertEquals(0, sc.SLE44x4VerifyUserCode(code));
        assertEquals(0, sc.SLE44x4VerifyMemoryCode(code));
        assertEquals(0, sc.SLE44x4WriteMemory(0, new byte[] {0x01, 0x02}));
        // Erasing 2 bytes from offset 1 sets offsets 1 and 2 to 0xFF, overwriting the 0x02 just
        // written; offset 0 keeps 0x01 and offset 3 keeps 0x13.
        assertEquals(0, sc.SLE44x4EraseMemory(1, 2));
        byte[] data = new byte[4];
        assertEquals(0, sc.SLE44x4ReadMemory(0, data, len));
        assertArrayEquals(new byte[] {0x01, (byte) 0xFF, (byte) 0xFF, 0x13}, data);
        assertEquals(0, sc.SLE44x4EnterTestMode());
        assertTrue(service.testMode);
        assertEquals(0, sc.SLE44x4ExitTestMode());
        assertFalse(service.testMode);
        // Once the fuse is blown, entering test mode returns ERR_FUSED.
        assertEquals(0, sc.SLE44x4BlowFuse());
        assertEquals(SCService.ERR_FUSED, sc.SLE44x4EnterTestMode());
    }

    @Test
    public void aRemoteExceptionGivesDisconnectAndTheNextCallReachesTheNewService() {
        // The throwing service is registered first so that stale is built against it. The working
        // service replaces it before stale makes any call.
        ShadowServiceManager.addBinderService("android.binder.sc", ISCAPI.class, new ISCAPI.Default() {
            @Override
            public int resetEMV(int ID, int Volt, byte[] ATR, byte[] lenType) throws RemoteException {
                throw new RemoteException("gone");
            }
        });
        CtSC stale = new CtSC();
        ShadowServiceManager.addBinderService("android.binder.sc", ISCAPI.class, service);
        service.insert(0, atr0, 1, null, null);
        // The RemoteException gives 0x201 with an ATR length of 0; the next reset reaches the
        // working service.
        assertEquals(0x201, stale.resetEMV(0, 0, buf));
        assertEquals(0, stale.getATRLen());
        assertEquals(0, stale.resetEMV(0, 0, buf));
        assertEquals(atr0.length, stale.getATRLen());
    }

    @Test
    public void withNoServiceFoundACallGivesDisconnectAndTheNextCallReachesTheService() throws Exception {
        // The shared proxy as in a process whose constructor never found the service.
        Field proxy = CtSC.class.getDeclaredField("mService");
        proxy.setAccessible(true);
        // A null target works because mService is static. Clearing it removes any proxy that an
        // earlier CtSC stored.
        proxy.set(null, null);
        ShadowServiceManager.setServiceAvailability("android.binder.sc", false);
        CtSC early = new CtSC();
        ShadowServiceManager.setServiceAvailability("android.binder.sc", true);
        service.insert(0, atr0, 1, null, null);
        // The first call, an APDU, returns 0x201. The following resetEMV, a different method,
        // reaches the service and reports the full ATR length.
        assertEquals(0x201, early.sendAPDU(0, new byte[] {0x00, (byte) 0xA4}, buf));
        assertEquals(0, early.resetEMV(0, 0, buf));
        assertEquals(atr0.length, early.getATRLen());
    }
}
