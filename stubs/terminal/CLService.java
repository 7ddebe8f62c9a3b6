/*
 * A plain stand-in of the terminal's contactless reader service (android.binder.cl), not the
 * device: the tests and the example run the real CtCL against it. field stands for the person
 * with the cards, readerSend and readerTake for an outside reader talking to the card emulation;
 * every answer comes from the cards in the field and what the calls set.
 */
package terminal;

import CTOS.CtCL;
import android.binder.aidl.ICLAPI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Keeps all contactless state in memory, so a card must be activated or authenticated before the
 * calls that act on it. Polls, selects and activations pick cards from the field list and set
 * active and detected, and exchanges, block calls and information calls then act on those cards.
 * Baud rates, antenna values, power mode, timeouts and configuration are only stored and read back
 * and never change an answer, whereas on real hardware they shape the radio link. No answer is
 * worked out by a card's application; every exchange answer comes from echo.
 */
public class CLService extends ICLAPI.Stub {
    /** Returned by a card call when no card in the field answers it. */
    public static final int ERR_NO_CARD = 0x0C01;
    /** Returned by a MIFARE authentication with the wrong key or CSN, and by block calls before one. */
    public static final int ERR_AUTH = 0x0C02;
    /** Returned by ppRemoval while a card is still in the field. */
    public static final int ERR_CARD_PRESENT = 0x0C03;
    /** Returned by cmReadApduCommand when no command from an outside reader is waiting. */
    public static final int ERR_NO_DATA = 0x0C04;

    /** Technologies, as the bits of ecpPollingV2Ex's PollTechn. */
    public static final int TECH_A = 0x01;
    public static final int TECH_B = 0x02;
    public static final int TECH_V = 0x04;
    public static final int TECH_FELICA = 0x08;

    /** What getModuleInformation gives and getPcdFwChecksum sums. */
    public static final byte[] MODULE_INFO = "CL stand-in 1.0".getBytes(StandardCharsets.US_ASCII);

    /** A card in the field; the fields that its technology does not use may stay unset. */
    public static class Card {
        public final int tech;
        /** UID of a type A card, IDm of a FeliCa card, serial number of an I-Code or iClass card. */
        public final byte[] uid;
        public byte[] atqa = new byte[2];
        /** SAK of a type A card, ATTRIB answer of a type B card. */
        public byte sak;
        public byte[] ats = new byte[0];
        /** PUPI in bytes 1 to 4. */
        public byte[] atqb = new byte[12];
        public byte[] key = new byte[6];
        /** MIFARE blocks of 16 bytes, I-Code blocks of 4. */
        public byte[][] blocks = new byte[0][];
        public byte[] pmm = new byte[8];
        public int systemCode;
        private boolean halted;

        public Card(int tech, byte[] uid) {
            this.tech = tech;
            this.uid = uid;
        }

        private byte[] csn() {
            return tech == TECH_B ? Arrays.copyOfRange(atqb, 1, 5) : uid;
        }
    }

    private final List<Card> field = new ArrayList<>();
    /** The card that exchanges go to: the last one activated, selected or polled, until it ends. */
    private Card active;
    /** The last activated card, whose values the information calls give. */
    private Card detected;
    private Card authenticated;

    public int commBaudRate;
    public int[] baudrate = new int[3];
    public boolean powered;
    private final int[] powerMode = new int[3];
    /** The red, green and blue LEDs: 1 lit. */
    public int[] leds = new int[3];
    private byte[] antenna = new byte[0];
    private final byte[] eeprom = new byte[0x10000];
    private byte[] loadedKey = new byte[6];
    private int value;
    public int tclTimeout;
    private final Map<Integer, Integer> configuration = new HashMap<>();

    private boolean emulating;
    private boolean readerPresent;
    private byte[] readerCommand;
    private boolean answerOwed;
    private byte[] emulationAnswer;

    /** These cards are in the field now, in this order; none empties it. */
    public void field(Card... cards) {
        field.clear();
        field.addAll(Arrays.asList(cards));
        for (Card card : cards) card.halted = false;
        active = null;
        authenticated = null;
    }

    /** An outside reader sends a command to the emulated card. */
    public void readerSend(byte[] command) {
        readerPresent = true;
        readerCommand = command.clone();
    }

    /** The outside reader takes the answer that cmWriteApduCommand wrote, null while none is. */
    public byte[] readerTake() {
        byte[] answer = emulationAnswer;
        emulationAnswer = null;
        return answer;
    }

    private static int put(byte[] src, byte[] dst) {
        int n = Math.min(src.length, dst.length);
        System.arraycopy(src, 0, dst, 0, n);
        return n;
    }

    /** The command echoed and 90 00 after it, cut to max and to RBuf; gives the length. */
    private int echo(byte[] SBuf, byte[] RBuf, int max) {
        // Unlike a real card, whose answer depends on its application, every exchange of any
        // technology gives back the command itself followed by 90 00. For example, a 5-byte
        // command with max 64 yields 7 bytes, while with max 6 only the first 6 bytes come back,
        // so the status word is cut.
        byte[] r = Arrays.copyOf(SBuf, SBuf.length + 2);
        r[SBuf.length] = (byte) 0x90;
        return put(Arrays.copyOf(r, Math.min(r.length, max)), RBuf);
    }

    /** The first card in the field of one of these technologies, halted ones too where asked. */
    private Card find(int tech, boolean halted) {
        for (Card card : field) {
            if ((card.tech & tech) != 0 && (halted || !card.halted)) return card;
        }
        return null;
    }

    /** The card in the field whose serial number the given bytes begin with. */
    private Card byId(byte[] id) {
        for (Card card : field) {
            byte[] csn = card.csn();
            if (id.length >= csn.length && Arrays.equals(Arrays.copyOf(id, csn.length), csn)) return card;
        }
        return null;
    }

    private Card activate(Card card) {
        if (card != null) {
            card.halted = false;
            active = detected = card;
        }
        return card;
    }

    private boolean inField(Card card) {
        return card != null && field.contains(card);
    }

    /** The card goes to the halt state, and is active no more. */
    private int halt(Card card) {
        if (!inField(card)) return ERR_NO_CARD;
        card.halted = true;
        if (card == active) active = null;
        return 0;
    }

    private static int littleEndian(byte[] b) {
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    private static int address(byte msb, byte lsb) {
        return (msb & 0xFF) << 8 | (lsb & 0xFF);
    }

    // System

    @Override
    public int initComm(int BaudRate) {
        commBaudRate = BaudRate;
        return 0;
    }

    @Override
    public int closeComm() {
        commBaudRate = 0;
        return 0;
    }

    @Override
    public int init() {
        return 0;
    }

    @Override
    public int powerOn() {
        powered = true;
        return 0;
    }

    @Override
    public int powerOff() {
        powered = false;
        return 0;
    }

    /** Turns the module off at once, and with it the card's activation. */
    @Override
    public int reset() {
        powered = false;
        active = null;
        return 0;
    }

    @Override
    public int setBaudrate(int IsTypeA, int TxBR, int RxBR) {
        baudrate = new int[] {IsTypeA, TxBR, RxBR};
        return 0;
    }

    @Override
    public int powerStatus(int[] Status) {
        Status[0] = powered ? 1 : 0;
        return 0;
    }

    @Override
    public int setPowerModeParm(int Auto, int AutoOffTime, int LEDOn) {
        powerMode[0] = Auto;
        powerMode[1] = AutoOffTime;
        powerMode[2] = LEDOn;
        return 0;
    }

    @Override
    public int getPowerModeParm(int[] Auto, int[] AutoOffTime, int[] LEDOn) {
        Auto[0] = powerMode[0];
        AutoOffTime[0] = powerMode[1];
        LEDOn[0] = powerMode[2];
        return 0;
    }

    @Override
    public int LEDSet(int mIndex, int OnOff) {
        if (mIndex == 0xFF) Arrays.fill(leds, OnOff);
        else leds[mIndex] = OnOff;
        return 0;
    }

    // Antenna: its parameters are the type and rate last set or tuned.

    @Override
    public int getAntennaParam(int Type, int Rate, byte[] Buf, int[] Len) {
        Len[0] = put(antenna, Buf);
        return 0;
    }

    @Override
    public int setAntennaParam(int Type, int Rate) {
        antenna = new byte[] {(byte) Type, (byte) Rate};
        return 0;
    }

    @Override
    public int tuneAntennaParam(int Type, int Rate, byte[] Buf) {
        setAntennaParam(Type, Rate);
        put(antenna, Buf);
        return 0;
    }

    // MIFARE

    @Override
    public int mifareREADE2(byte AddrMSB, byte AddrLSB, byte NumByte, byte[] Buf) {
        int addr = address(AddrMSB, AddrLSB);
        put(Arrays.copyOfRange(eeprom, addr, addr + NumByte), Buf);
        return 0;
    }

    @Override
    public int mifareWRITEE2(byte AddrMSB, byte AddrLSB, byte NumByte, byte[] Buf) {
        System.arraycopy(Buf, 0, eeprom, address(AddrMSB, AddrLSB), NumByte);
        return 0;
    }

    @Override
    public int mifareLOADKEY(byte[] Key) {
        loadedKey = Arrays.copyOf(Key, 6);
        return 0;
    }

    @Override
    public int mifareLOADKEYE2(byte AddrMSB, byte AddrLSB) {
        int addr = address(AddrMSB, AddrLSB);
        loadedKey = Arrays.copyOfRange(eeprom, addr, addr + 6);
        return 0;
    }

    @Override
    public int mifareAUTHEx(int KeyType, int BlockNr, byte[] CardSN) {
        // Authentication here only compares the loaded key with the card's key and ignores KeyType
        // and BlockNr. One success therefore opens every block of that card. On MIFARE Classic, by
        // contrast, an authentication covers only the sector of the block and uses key A or B as
        // asked.
        Card card = byId(CardSN);
        authenticated = card != null && Arrays.equals(card.key, loadedKey) ? card : null;
        return authenticated != null ? 0 : ERR_AUTH;
    }

    @Override
    public int mifareAUTH2Ex(int KeyType, int BlockNr, byte[] Key, byte[] CardSN, int CardSNLen) {
        mifareLOADKEY(Key);
        return mifareAUTHEx(KeyType, BlockNr, Arrays.copyOf(CardSN, CardSNLen));
    }

    @Override
    public int mifareREADBLOCK(int BlockNr, byte[] Buf) {
        if (!inField(authenticated)) return ERR_AUTH;
        put(authenticated.blocks[BlockNr], Buf);
        return 0;
    }

    @Override
    public int mifareWRITEBLOCK(int BlockNr, byte[] Buf) {
        if (!inField(authenticated)) return ERR_AUTH;
        authenticated.blocks[BlockNr] = Arrays.copyOf(Buf, 16);
        return 0;
    }

    @Override
    public int mifareINCREASE(int BlockNr, byte[] Value) {
        int ret = mifareRESTORE(BlockNr);
        value += ret == 0 ? littleEndian(Value) : 0;
        return ret;
    }

    @Override
    public int mifareDECREASE(int BlockNr, byte[] Value) {
        int ret = mifareRESTORE(BlockNr);
        value -= ret == 0 ? littleEndian(Value) : 0;
        return ret;
    }

    @Override
    public int mifareRESTORE(int BlockNr) {
        if (!inField(authenticated)) return ERR_AUTH;
        // Any block is taken as a value here by reading its first four bytes. A MIFARE Classic
        // card rejects value operations on a block that is not in value-block format.
        value = littleEndian(authenticated.blocks[BlockNr]);
        return 0;
    }

    /** The value register into the block's first four bytes, little-endian. */
    @Override
    public int mifareTRANSFER(int BlockNr) {
        if (!inField(authenticated)) return ERR_AUTH;
        // Only the first four bytes change. A MIFARE Classic value block also holds the inverted
        // value, a second copy and the address bytes, which keep their old contents here.
        for (int i = 0; i < 4; i++) authenticated.blocks[BlockNr][i] = (byte) (value >> 8 * i);
        return 0;
    }

    // ISO 14443-3 type A

    private int request(byte[] ATQA, boolean halted) {
        Card card = find(TECH_A, halted);
        if (card == null) return ERR_NO_CARD;
        card.halted = false;
        put(card.atqa, ATQA);
        return 0;
    }

    @Override
    public int REQA(byte[] ATQA) {
        return request(ATQA, false);
    }

    @Override
    public int WUPA(byte[] ATQA) {
        return request(ATQA, true);
    }

    @Override
    public int antia(int SelCode, byte[] SNR, int Cnt) {
        Card card = find(TECH_A, false);
        if (card == null) return ERR_NO_CARD;
        put(card.uid, SNR);
        return 0;
    }

    @Override
    public int selecta(int SelCode, byte[] SNR, byte[] SAK) {
        Card card = activate(byId(SNR));
        if (card == null) return ERR_NO_CARD;
        SAK[0] = card.sak;
        return 0;
    }

    @Override
    public int typeAHalt() {
        return halt(active);
    }

    private int activeA(boolean halted, byte[] ATQA, byte[] SAK, byte[] CSN, byte[] CSNLen) {
        Card card = activate(find(TECH_A, halted));
        if (card == null) return ERR_NO_CARD;
        put(card.atqa, ATQA);
        SAK[0] = card.sak;
        CSNLen[0] = (byte) put(card.uid, CSN);
        return 0;
    }

    @Override
    public int typeAActiveFromIdle(int BaudRate, byte[] ATQA, byte[] SAK, byte[] CSN, byte[] CSNLen) {
        return activeA(false, ATQA, SAK, CSN, CSNLen);
    }

    @Override
    public int typeAActiveFromHalt(int BaudRate, byte[] ATQA, byte[] SAK, byte[] CSN) {
        return activeA(true, ATQA, SAK, CSN, new byte[1]);
    }

    // ISO 14443-3 type B

    private int requestB(byte[] ATQB, byte[] ATQBLen, boolean halted) {
        Card card = find(TECH_B, halted);
        if (card == null) return ERR_NO_CARD;
        card.halted = false;
        ATQBLen[0] = (byte) put(card.atqb, ATQB);
        return 0;
    }

    @Override
    public int REQB(int AFI, byte[] ATQB, byte[] ATQBLen) {
        return requestB(ATQB, ATQBLen, false);
    }

    @Override
    public int WUPB(int AFI, byte[] ATQB, byte[] ATQBLen) {
        return requestB(ATQB, ATQBLen, true);
    }

    @Override
    public int attrib(byte[] PUPI, byte[] Rep) {
        Card card = byId(PUPI);
        if (card == null || card.halted) return ERR_NO_CARD;
        Rep[0] = activate(card).sak;
        return 0;
    }

    @Override
    public int haltb(byte[] PUPI) {
        return halt(byId(PUPI));
    }

    @Override
    public int typeBActive(byte[] PUPI) {
        return typeBActiveEx(PUPI, 0, 0, 0, 0, 0);
    }

    @Override
    public int typeBActiveEx(byte[] PUPI, int AFI, int WUPB, int FSDI, int NumAntiColSlot, int MaxRate) {
        Card card = activate(find(TECH_B, WUPB != 0));
        if (card == null) return ERR_NO_CARD;
        put(card.csn(), PUPI);
        return 0;
    }

    // ISO 14443-4

    @Override
    public int RATS(int AutoBR, byte[] ATS, int[] ATSLen) {
        if (!inField(active)) return ERR_NO_CARD;
        ATSLen[0] = put(active.ats, ATS);
        return 0;
    }

    @Override
    public int RATSEx(int AutoBR, byte[] ATS, int MaxRate, int FSDI, int[] ATSLen) {
        return RATS(AutoBR, ATS, ATSLen);
    }

    /** The echo rule with the active card, cut to max; gives the status and the length in RLen. */
    private int exchange(byte[] SBuf, byte[] RBuf, int max, int[] RLen) {
        if (!inField(active)) return ERR_NO_CARD;
        RLen[0] = echo(SBuf, RBuf, max);
        return 0;
    }

    @Override
    public int APDU(byte[] SBuf, byte[] RBuf, int[] RLen) {
        return exchange(SBuf, RBuf, RBuf.length, RLen);
    }

    /** The card leaves its activation for the halt state. */
    @Override
    public int deselect() {
        return typeAHalt();
    }

    /** The carrier goes off and on: every card in the field is idle again, none active. */
    @Override
    public int nakPoll() {
        field(field.toArray(new Card[0]));
        return 0;
    }

    // Transparent

    @Override
    public int tclTransparent(byte[] SBuf, byte[] RBuf, int[] RLen) {
        return exchange(SBuf, RBuf, RBuf.length, RLen);
    }

    @Override
    public int tclTransparentEx(byte[] SBuf, byte[] RBuf, int TxCrcEnable, int RxCrcEnable, int[] RLen) {
        return exchange(SBuf, RBuf, RBuf.length, RLen);
    }

    @Override
    public int tclTransparentRaw(byte[] SBuf, int TxLastBits, byte[] RBuf, int[] RLen, int[] RxLastBits, int TxCrcEnable, int RxCrcEnable, int ParityEnable) {
        int ret = exchange(SBuf, RBuf, RBuf.length, RLen);
        RxLastBits[0] = ret == 0 ? TxLastBits : 0;
        return ret;
    }

    @Override
    public int tclSetTimeout(int Timeout) {
        tclTimeout = Timeout;
        return 0;
    }

    // FeliCa

    @Override
    public int felicaPolling(byte[] IDm, byte[] PMm) {
        Card card = activate(find(TECH_FELICA, true));
        if (card == null) return ERR_NO_CARD;
        put(card.uid, IDm);
        put(card.pmm, PMm);
        return 0;
    }

    @Override
    public int felicaPollingEx(byte[] Payload, byte[] IDm, byte[] PMm) {
        return felicaPolling(IDm, PMm);
    }

    @Override
    public int felicaReadWrite(byte[] TxBuf, byte[] RxBuf, int Timeout, int[] RxLen) {
        return exchange(TxBuf, RxBuf, RxBuf.length, RxLen);
    }

    @Override
    public int felicaReadWriteRaw(byte[] TxBuf, byte[] RxBuf, int Timeout, int[] RxLen) {
        return exchange(TxBuf, RxBuf, RxBuf.length, RxLen);
    }

    /** Packs the FeliCa cards of the system code (0xFFFF: any), with it as ReqData for request code 1. */
    @Override
    public int felicaPollingCards(int usSystemCode, byte ucRequestCode, int ucNumOfCards, byte[] IDm, byte[] PMm, byte[] ReqDataEn, byte[] ReqData, int[] RespNum) {
        int n = 0;
        for (Card card : field) {
            if (n == ucNumOfCards || card.tech != TECH_FELICA || usSystemCode != 0xFFFF && card.systemCode != usSystemCode) continue;
            System.arraycopy(card.uid, 0, IDm, 8 * n, 8);
            System.arraycopy(card.pmm, 0, PMm, 8 * n, 8);
            ReqDataEn[n] = (byte) (ucRequestCode == 1 ? 1 : 0);
            ReqData[2 * n] = (byte) (ucRequestCode == 1 ? card.systemCode >> 8 : 0);
            ReqData[2 * n + 1] = (byte) (ucRequestCode == 1 ? card.systemCode : 0);
            n++;
        }
        RespNum[0] = n;
        return n == 0 ? ERR_NO_CARD : 0;
    }

    @Override
    public int felicaCommunicateThru(byte[] TxBuf, byte[] RxBuf, int Timeout, int[] RxLen) {
        return exchange(TxBuf, RxBuf, RxBuf.length, RxLen);
    }

    // PayPass

    @Override
    public int ppPolling(byte[] CSN, int Timeout, int[] CSNLen) {
        Card card = activate(find(TECH_A | TECH_B, true));
        if (card == null) return ERR_NO_CARD;
        CSNLen[0] = put(card.csn(), CSN);
        return 0;
    }

    @Override
    public int ppActivation(byte[] CSN) {
        return activate(byId(CSN)) == null ? ERR_NO_CARD : 0;
    }

    @Override
    public int ppAPDU(byte[] TxBuf, byte[] RxBuf, int RxSize, int[] RxLen) {
        return exchange(TxBuf, RxBuf, RxSize, RxLen);
    }

    @Override
    public int ppRemoval(int Timeout) {
        return field.isEmpty() ? 0 : ERR_CARD_PRESENT;
    }

    // ECP

    @Override
    public int ecpPollingV2(byte[] TypeVCmd, int[] Techn, byte[] CSN, byte[] CSNLen) {
        Card card = activate(find(TECH_A | TECH_B | TECH_V | TECH_FELICA, true));
        if (card == null) return ERR_NO_CARD;
        Techn[0] = card.tech;
        CSNLen[0] = (byte) put(card.csn(), CSN);
        return 0;
    }

    @Override
    public int ecpPollingV2Ex(int PollTechn, byte[] TypeVCmd, int[] DetectedTechn, byte[] CardInfo, int[] CardInfoLen) {
        Card card = activate(find(PollTechn, true));
        if (card == null) return ERR_NO_CARD;
        DetectedTechn[0] = card.tech;
        CardInfoLen[0] = put(card.csn(), CardInfo);
        return 0;
    }

    // Information on the last activated card

    @Override
    public int getTypeAAtqa(byte[] ATQA) {
        if (detected == null || detected.tech != TECH_A) return ERR_NO_CARD;
        put(detected.atqa, ATQA);
        return 0;
    }

    @Override
    public int getTypeASak(byte[] SAK) {
        if (detected == null || detected.tech != TECH_A) return ERR_NO_CARD;
        SAK[0] = detected.sak;
        return 0;
    }

    @Override
    public int getTypeBAtqb(byte[] ATQB, byte[] ATQBLen) {
        if (detected == null || detected.tech != TECH_B) return ERR_NO_CARD;
        ATQBLen[0] = (byte) put(detected.atqb, ATQB);
        return 0;
    }

    @Override
    public int getDetectedTech(int[] Tech) {
        if (detected == null) return ERR_NO_CARD;
        Tech[0] = detected.tech;
        return 0;
    }

    @Override
    public int getI14443p3aAtqa(byte[] ATQA) {
        return getTypeAAtqa(ATQA);
    }

    @Override
    public int getI14443p3aSak(byte[] SAK) {
        return getTypeASak(SAK);
    }

    @Override
    public int getI14443p3bAtqb(byte[] ATQB, byte[] ATQBLen) {
        return getTypeBAtqb(ATQB, ATQBLen);
    }

    /** The CRC-32 of MODULE_INFO, big-endian. */
    @Override
    public int getPcdFwChecksum(byte[] Checksum, int[] ChecksumLen) {
        CRC32 crc = new CRC32();
        crc.update(MODULE_INFO);
        long sum = crc.getValue();
        ChecksumLen[0] = put(new byte[] {(byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum}, Checksum);
        return 0;
    }

    // Configuration

    @Override
    public int setConfiguration(int Config, int Value) {
        configuration.put(Config, Value);
        return 0;
    }

    @Override
    public int getConfiguration(int Config, int[] Value) {
        Value[0] = configuration.getOrDefault(Config, 0);
        return 0;
    }

    @Override
    public int remoteProcedureCall(byte[] Send, byte[] Recv, int[] RLen) {
        RLen[0] = echo(Send, Recv, Recv.length);
        return 0;
    }

    @Override
    public int getModuleInformation(byte[] Information) {
        put(MODULE_INFO, Information);
        return 0;
    }

    // I-Code (CTS512B)

    /** data[0]: how many type V cards answer. */
    @Override
    public int cts512bReqt(byte[] data) {
        int n = 0;
        for (Card card : field) n += card.tech == TECH_V && !card.halted ? 1 : 0;
        data[0] = (byte) n;
        return n == 0 ? ERR_NO_CARD : 0;
    }

    @Override
    public int cts512bIdentify(byte[] NB, byte[] SN) {
        Card card = find(TECH_V, false);
        if (card == null) return ERR_NO_CARD;
        put(card.uid, SN);
        return 0;
    }

    @Override
    public int cts512bSelect(byte[] NB, byte[] SN) {
        Card card = byId(SN);
        if (card == null || card.halted) return ERR_NO_CARD;
        activate(card);
        return 0;
    }

    @Override
    public int cts512bRead(int Address, byte[] Data) {
        if (!inField(active)) return ERR_NO_CARD;
        put(active.blocks[Address], Data);
        return 0;
    }

    @Override
    public int cts512bWrite(int Address, byte[] Data, byte[] WrittenData) {
        int ret = cts512bUpdate(Address, Data);
        return ret == 0 ? cts512bRead(Address, WrittenData) : ret;
    }

    @Override
    public int cts512bUpdate(int Address, byte[] Data) {
        if (!inField(active)) return ERR_NO_CARD;
        active.blocks[Address] = Arrays.copyOf(Data, active.blocks[Address].length);
        return 0;
    }

    @Override
    public int cts512bDesactivate(byte[] SN) {
        return halt(byId(SN));
    }

    /** The blocks from Address on, one after another, as far as Data goes. */
    @Override
    public int cts512bMultiRead(int Address, byte[] Data) {
        if (!inField(active)) return ERR_NO_CARD;
        for (int at = 0, b = Address; at < Data.length && b < active.blocks.length; at += active.blocks[b++].length) {
            System.arraycopy(active.blocks[b], 0, Data, at, Math.min(active.blocks[b].length, Data.length - at));
        }
        return 0;
    }

    // Card emulation

    @Override
    public int cmStartEmulation() {
        emulating = true;
        return 0;
    }

    @Override
    public int cmStopEmulation() {
        emulating = readerPresent = answerOwed = false;
        readerCommand = null;
        return 0;
    }

    @Override
    public int cmReadApduCommand(int usOption, byte[] baRxBuf, int[] usRxLen) {
        if (!emulating || readerCommand == null) return ERR_NO_DATA;
        usRxLen[0] = put(readerCommand, baRxBuf);
        readerCommand = null;
        answerOwed = true;
        return 0;
    }

    @Override
    public int cmWriteApduCommand(int usOption, byte[] baTxBuf, int[] usWrittenLen) {
        emulationAnswer = baTxBuf.clone();
        answerOwed = false;
        usWrittenLen[0] = baTxBuf.length;
        return 0;
    }

    @Override
    public int cmGetStatus(int[] ulStatus) {
        ulStatus[0] = !emulating ? CtCL.CM_STATUS_NONE
                : readerCommand != null ? CtCL.CM_STATUS_READ_DATA
                : answerOwed ? CtCL.CM_STATUS_WRITE_DATA
                : readerPresent ? CtCL.CM_STATUS_ACTIVE : CtCL.CM_STATUS_NO_RF;
        return 0;
    }

    // iClass

    @Override
    public int iclassGetCSN(byte[] CSN, byte[] CSNLen) {
        Card card = activate(find(TECH_V, true));
        if (card == null) return ERR_NO_CARD;
        CSNLen[0] = (byte) put(card.uid, CSN);
        return 0;
    }
}
