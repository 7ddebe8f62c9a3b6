/*
 * A plain stand-in of the terminal's contact smart-card service (android.binder.sc), not the
 * device: the tests and the example run the real CtSC against it. insert stands for the person
 * with the card; every answer comes from the inserted cards and what the calls set.
 */
package terminal;

import android.binder.aidl.ISCAPI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Simulates the contact card service's calls from cards placed in numbered slots with insert,
 * which must come before any card call. Slot calls look the card up by ID: resets copy its ATR and
 * card type out and set the powered status bit, and APDU calls echo the command followed by 90 00.
 * Memory calls ignore slots and act on the memory card inserted last, sharing one verified flag
 * and one array of marked bytes across the card families. On a card with a code, a write is
 * refused until a verify with that code succeeds, and a marked byte keeps its value through later
 * writes.
 */
public class SCService extends ISCAPI.Stub {
    /** Returned by a card call on an empty slot, or a memory call with no memory card inserted. */
    public static final int ERR_NO_CARD = 0x0B01;
    /** Returned by a write to a memory card whose code has not been verified. */
    public static final int ERR_NOT_VERIFIED = 0x0B02;
    /** Returned by a verify call with a code that is not the card's. */
    public static final int ERR_WRONG_CODE = 0x0B03;
    /** Returned by SLE44x4EnterTestMode once the fuse is blown. */
    public static final int ERR_FUSED = 0x0B04;

    /** Bits of the status byte. */
    public static final byte STATUS_CARD = 0x01;
    public static final byte STATUS_POWERED = 0x02;
    public static final byte STATUS_TIBC = 0x04;

    private static class Card {
        byte[] atr;
        int type;
        byte[] memory;
        boolean[] marked;
        byte[] code;
        boolean verified;
        byte status = STATUS_CARD;
    }

    private final Map<Integer, Card> slots = new HashMap<>();
    /** The memory card that the slot-less memory calls work on: the last one inserted. */
    private Card memoryCard;

    public boolean pboc;
    public int reloadCounter;
    public int reloadBitNum;
    private boolean fused;
    public boolean testMode;

    /**
     * A card goes into slot ID: its ATR and card type, and for a memory card its memory and its
     * code (null where it has none); memory null for a processor card.
     */
    public void insert(int ID, byte[] atr, int cardType, byte[] memory, byte[] code) {
        Card card = new Card();
        card.atr = atr.clone();
        card.type = cardType;
        card.code = code;
        if (memory != null) {
            card.memory = memory.clone();
            card.marked = new boolean[memory.length];
            memoryCard = card;
        }
        slots.put(ID, card);
    }

    private static int put(byte[] src, byte[] dst) {
        int n = Math.min(src.length, dst.length);
        System.arraycopy(src, 0, dst, 0, n);
        return n;
    }

    private int reset(int ID, byte[] ATR, byte[] lenType) {
        Card card = slots.get(ID);
        if (card == null) return ERR_NO_CARD;
        lenType[0] = (byte) put(card.atr, ATR);
        lenType[1] = (byte) card.type;
        card.status |= STATUS_POWERED;
        return 0;
    }

    /** The command echoed and 90 00 after it, as far as RBuf goes; gives the length. */
    private static int answer(byte[] SBuf, byte[] RBuf) {
        byte[] r = Arrays.copyOf(SBuf, SBuf.length + 2);
        r[SBuf.length] = (byte) 0x90;
        return put(r, RBuf);
    }

    private int read(int Addr, int BufLen, byte[] Buf, byte[] PBit, int[] Len) {
        if (memoryCard == null) return ERR_NO_CARD;
        int n = Math.max(0, Math.min(BufLen, memoryCard.memory.length - Addr));
        System.arraycopy(memoryCard.memory, Addr, Buf, 0, n);
        for (int i = 0; PBit != null && i < n; i++) PBit[i] = (byte) (memoryCard.marked[Addr + i] ? 1 : 0);
        Len[0] = n;
        return 0;
    }

    /** Where the card has a code, a write needs it verified first. */
    private int writable() {
        if (memoryCard == null) return ERR_NO_CARD;
        return memoryCard.code != null && !memoryCard.verified ? ERR_NOT_VERIFIED : 0;
    }

    /** Stores Buf at Addr, and marks what it stores where mark is set; a marked byte keeps its value. */
    private int write(int Addr, byte[] Buf, boolean mark) {
        int ret = writable();
        for (int i = 0; ret == 0 && i < Buf.length; i++) {
            if (!memoryCard.marked[Addr + i]) memoryCard.memory[Addr + i] = Buf[i];
            memoryCard.marked[Addr + i] |= mark;
        }
        return ret;
    }

    private int verify(byte[] Buf) {
        if (memoryCard == null) return ERR_NO_CARD;
        memoryCard.verified = Arrays.equals(Buf, memoryCard.code);
        return memoryCard.verified ? 0 : ERR_WRONG_CODE;
    }

    private int memoryATR(byte[] Buf, int[] Len) {
        if (memoryCard == null) return ERR_NO_CARD;
        Len[0] = put(memoryCard.atr, Buf);
        return 0;
    }

    @Override
    public int status(int ID, byte[] Status) {
        Card card = slots.get(ID);
        Status[0] = card == null ? 0 : card.status;
        return 0;
    }

    @Override
    public int powerOff(int ID) {
        Card card = slots.get(ID);
        if (card == null) return ERR_NO_CARD;
        card.status &= ~STATUS_POWERED;
        return 0;
    }

    @Override
    public int enterTIBC(int ID) {
        Card card = slots.get(ID);
        if (card == null) return ERR_NO_CARD;
        card.status |= STATUS_TIBC;
        return 0;
    }

    @Override
    public int resetEMV(int ID, int Volt, byte[] ATR, byte[] ATRLenCardType) {
        return reset(ID, ATR, ATRLenCardType);
    }

    @Override
    public int resetISO(int ID, int Volt, byte[] ATR, byte[] ATRLenCardType) {
        return reset(ID, ATR, ATRLenCardType);
    }

    @Override
    public int warmResetEMV(int ID, int Volt, byte[] ATR, byte[] ATRLenCardType) {
        return reset(ID, ATR, ATRLenCardType);
    }

    @Override
    public int warmResetISO(int ID, int Volt, byte[] ATR, byte[] ATRLenCardType) {
        return reset(ID, ATR, ATRLenCardType);
    }

    @Override
    public int commonReset(int ID, int TA1, int ColdReset, int EMV, int PTS, int IFSD, int Volt, byte[] ATR, byte[] ATRLenCardType) {
        return reset(ID, ATR, ATRLenCardType);
    }

    @Override
    public int sendAPDUEx(int ID, byte[] SBuf, byte[] RBuf, int[] RLen) {
        if (!slots.containsKey(ID)) return ERR_NO_CARD;
        RLen[0] = answer(SBuf, RBuf);
        return 0;
    }

    @Override
    public int sendAPDU(int ID, byte[] SBuf, byte[] RBuf, byte[] RLen) {
        if (!slots.containsKey(ID)) return ERR_NO_CARD;
        RLen[0] = (byte) answer(SBuf, RBuf);
        return 0;
    }

    @Override
    public int setPBOC(int Enable) {
        pboc = Enable != 0;
        return 0;
    }

    @Override
    public int I2CCReset(int BufLen, byte[] Buf, int[] Len) {
        return memoryATR(Buf, Len);
    }

    @Override
    public int I2CReadMemoryEx(int Cmd, int NumAddr, int Addr, int DummyRead, int BufLen, byte[] Buf, int[] Len) {
        return read(Addr, BufLen, Buf, null, Len);
    }

    @Override
    public int I2CWriteMemoryEx(int Cmd, int NumAddr, int Addr, byte[] Buf) {
        return write(Addr, Buf, false);
    }

    @Override
    public int SyncICCReset(int BufLen, byte[] Buf, int[] Len) {
        return memoryATR(Buf, Len);
    }

    @Override
    public int sc44x2ReadMainMemory(int Addr, int BufLen, byte[] Buf, int[] Len) {
        return read(Addr, BufLen, Buf, null, Len);
    }

    @Override
    public int sc44x2WriteMainMemory(int Addr, byte[] Buf) {
        return write(Addr, Buf, false);
    }

    /** One byte a memory byte, from the first: 1 where it is marked. */
    @Override
    public int sc44x2ReadProtectionMemory(byte[] Buf) {
        return read(0, Buf.length, new byte[Buf.length], Buf, new int[1]);
    }

    @Override
    public int sc44x2SetProtectionBit(int Addr) {
        int ret = writable();
        if (ret == 0) memoryCard.marked[Addr] = true;
        return ret;
    }

    /** The card's code once it is verified, zeros before. */
    @Override
    public int sc44x2ReadSecurityMemory(byte[] Buf) {
        if (memoryCard == null) return ERR_NO_CARD;
        Arrays.fill(Buf, (byte) 0);
        if (memoryCard.verified) put(memoryCard.code, Buf);
        return 0;
    }

    @Override
    public int sc44x2ChangePSC(byte[] Buf) {
        int ret = writable();
        if (ret == 0) memoryCard.code = Buf.clone();
        return ret;
    }

    @Override
    public int sc44x2VerifyPSC(byte[] Buf) {
        return verify(Buf);
    }

    @Override
    public int sc44x8WriteMemoryWithoutPBit(int Addr, byte[] Buf) {
        return write(Addr, Buf, false);
    }

    @Override
    public int sc44x8WriteMemoryWithPBit(int Addr, byte[] Buf) {
        return write(Addr, Buf, true);
    }

    @Override
    public int sc44x8WritePBitWithDataCompare(int Addr, byte[] Buf) {
        int ret = writable();
        for (int i = 0; ret == 0 && i < Buf.length; i++) {
            memoryCard.marked[Addr + i] |= memoryCard.memory[Addr + i] == Buf[i];
        }
        return ret;
    }

    @Override
    public int sc44x8ReadMemoryWithoutPBit(int Addr, int BufLen, byte[] Buf, int[] Len) {
        return read(Addr, BufLen, Buf, null, Len);
    }

    @Override
    public int sc44x8ReadMemoryWithPBit(int Addr, int BufLen, byte[] Buf, byte[] PBit, int[] Len) {
        return read(Addr, BufLen, Buf, PBit, Len);
    }

    @Override
    public int sc44x8VerifyPSC(byte[] Buf) {
        return verify(Buf);
    }

    @Override
    public int sc44x6ReadData(int Addr, int BufLen, byte[] Buf, int[] Len) {
        return read(Addr, BufLen, Buf, null, Len);
    }

    @Override
    public int sc44x6WriteData(int Addr, byte[] Buf) {
        return write(Addr, Buf, false);
    }

    @Override
    public int sc44x6Reload(int CounterBak, int BitNum) {
        reloadCounter = CounterBak;
        reloadBitNum = BitNum;
        return 0;
    }

    @Override
    public int sc44x6VerifyTSC(byte[] Buf) {
        return verify(Buf);
    }

    /** RepBits: each Challenge byte, over again as far as RepBits goes, xor Key xor the reloaded counter. */
    @Override
    public int sc44x6Auth(int ExtAuth, int Key, int NumClk, byte[] Challenge, byte[] RepBits) {
        if (memoryCard == null) return ERR_NO_CARD;
        for (int i = 0; i < RepBits.length; i++) RepBits[i] = (byte) (Challenge[i % Challenge.length] ^ Key ^ reloadCounter);
        return 0;
    }

    @Override
    public int SLE44x4ReadMemoryEx(int Addr, int BufLen, byte[] Buf, int[] Len) {
        return read(Addr, BufLen, Buf, null, Len);
    }

    @Override
    public int SLE44x4VerifyUserCode(byte[] Buf) {
        return verify(Buf);
    }

    @Override
    public int SLE44x4VerifyMemoryCode(byte[] Buf) {
        return verify(Buf);
    }

    @Override
    public int SLE44x4WriteMemory(int Addr, byte[] Buf) {
        return write(Addr, Buf, false);
    }

    @Override
    public int SLE44x4EraseMemory(int Addr, int Len) {
        byte[] erased = new byte[Len];
        Arrays.fill(erased, (byte) 0xFF);
        return write(Addr, erased, false);
    }

    @Override
    public int SLE44x4BlowFuse() {
        fused = true;
        testMode = false;
        return 0;
    }

    @Override
    public int SLE44x4EnterTestMode() {
        if (fused) return ERR_FUSED;
        testMode = true;
        return 0;
    }

    @Override
    public int SLE44x4ExitTestMode() {
        testMode = false;
        return 0;
    }
}
