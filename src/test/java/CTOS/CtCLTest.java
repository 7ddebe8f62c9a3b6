/*
 * Drives every group of CtCL calls against a CLService registered under android.binder.cl. Each
 * test puts cards in the service's field, calls the wrapper, and compares the return code, the
 * filled buffers and the lengths the wrapper keeps with the card's own values. Some tests also
 * read the service's fields to see what a setter stored. JUnit builds a new test object for each
 * test, so every test gets a fresh service and a CtCL constructed after that service is
 * registered. The getters report only the latest call, so each length is read right after its
 * call.
 */
package CTOS;

import static org.junit.Assert.*;
import static terminal.CLService.*;

import android.binder.aidl.ICLAPI;
import android.os.RemoteException;
import java.util.Arrays;
import java.util.zip.CRC32;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import terminal.CLService;
import terminal.CLService.Card;

@RunWith(RobolectricTestRunner.class)
public class CtCLTest {
    /**
     * Every typeA card is given this key, and the mifare test shows that authentication with any
     * other key fails.
     */
    private static final byte[] KEY = b(0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5);
    /**
     * Equals bytes 1 to 4 of the typeB card's ATQB, which attrib and haltb need and which ECP
     * polling returns as the CSN.
     */
    private static final byte[] PUPI = b(0x11, 0x22, 0x33, 0x44);
    private static final byte[] CMD = b(0x00, 0xB0, 0x00, 0x00, 0x04);
    /**
     * CMD followed by 0x90 0x00. The service echoes a command and appends these two bytes, which
     * lets the exchange tests check a full round trip.
     */
    private static final byte[] ANSWER = b(0x00, 0xB0, 0x00, 0x00, 0x04, 0x90, 0x00);

    /**
     * Holds the card field and the settings that the assertions read back directly.
     */
    private final CLService service = new CLService();
    private CtCL cl;
    /**
     * Shared 64-byte output for most calls; results are compared through head, using the length
     * the wrapper reports.
     */
    private final byte[] buf = new byte[64];
    private final byte[] atqa = new byte[2];
    private final byte[] sak = new byte[1];

    @Before
    public void setUp() {
        // The wrapper finds the service by this name, so the service is registered before CtCL is
        // constructed.
        ShadowServiceManager.addBinderService("android.binder.cl", ICLAPI.class, service);
        cl = new CtCL();
    }

    /**
     * Truncates each int to its low eight bits, so values such as 0xB0 can be written without a
     * cast at every call site.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /**
     * Copies the first n bytes of buf; if n is above 64, the copy is padded with zeros.
     */
    private byte[] head(int n) {
        return Arrays.copyOf(buf, n);
    }

    /**
     * Gives a seven-byte UID, a SAK of 0x20, a five-byte ATS, the key KEY and eight zeroed 16-byte
     * blocks for the mifare value operations.
     */
    private static Card typeA() {
        Card card = new Card(TECH_A, b(0x04, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F));
        card.atqa = b(0x44, 0x00);
        card.sak = 0x20;
        card.ats = b(0x05, 0x78, 0x80, 0x70, 0x02);
        card.key = KEY;
        card.blocks = new byte[8][16];
        return card;
    }

    /**
     * The UID is null; the card's identity comes only from its 12-byte ATQB.
     */
    private static Card typeB() {
        Card card = new Card(TECH_B, null);
        card.atqb = b(0x50, 0x11, 0x22, 0x33, 0x44, 0, 0, 0, 0, 0x80, 0x81, 0x71);
        card.sak = 0x01;
        return card;
    }

    /**
     * Byte 2 of both IDm and PMm carries id, so cards in one field differ. The system code decides
     * only which polls a card answers, so felica(id, anything) rebuilds the expected IDm and PMm.
     */
    private static Card felica(int id, int systemCode) {
        Card card = new Card(TECH_FELICA, b(0x01, 0x2E, id, 0, 0, 0, 0, 0x10));
        card.pmm = b(0x03, 0x32, id, 0, 0, 0, 0, 0x20);
        card.systemCode = systemCode;
        return card;
    }

    /**
     * Puts a fresh typeA card alone in the field and activates it. The assertion stops a test here
     * if activation fails, rather than at a later, less clear check.
     */
    private void activateTypeA() {
        service.field(typeA());
        assertEquals(0, cl.typeAActiveFromIdle(0, atqa, sak, buf));
    }

    @Test
    public void systemCallsKeepWhatTheySet() {
        assertEquals(0, cl.initComm(115200));
        assertEquals(0, cl.setBaudrate(1, 2, 3));
        assertEquals(0, cl.init());
        assertEquals(115200, service.commBaudRate);
        assertArrayEquals(new int[] {1, 2, 3}, service.baudrate);
        // getStatus is checked only after powerStatus has filled it. It reads 1 while powered, 0
        // after powerOff, and 0 again after a reset that follows powerOn.
        assertEquals(0, cl.powerOn());
        assertEquals(0, cl.powerStatus());
        assertEquals(1, cl.getStatus());
        assertEquals(0, cl.powerOff());
        cl.powerStatus();
        assertEquals(0, cl.getStatus());
        cl.powerOn();
        assertEquals(0, cl.reset());
        cl.powerStatus();
        assertEquals(0, cl.getStatus());

        boolean[] auto = {false};
        int[] offTime = new int[1];
        boolean[] ledOn = {true};
        // Sets auto mode on, an off time of 3000 and the LED off, then reads back the same three
        // values.
        assertEquals(0, cl.setPowerModeParm(true, 3000, false));
        assertEquals(0, cl.getPowerModeParm(auto, offTime, ledOn));
        assertTrue(auto[0]);
        assertEquals(3000, offTime[0]);
        assertFalse(ledOn[0]);
        // The service keeps plain ints, so an LED value of 7 reads back as true and 0 as false.
        service.setPowerModeParm(0, 0, 7);
        cl.getPowerModeParm(auto, offTime, ledOn);
        assertFalse(auto[0]);
        assertTrue(ledOn[0]);

        // setLED(0xFF, 1) turns all three entries on; setLED(1, 0) then clears only the middle
        // one, leaving {1, 0, 1}.
        assertEquals(0, cl.setLED(0xFF, 1));
        assertEquals(0, cl.setLED(1, 0));
        assertArrayEquals(new int[] {1, 0, 1}, service.leds);
        assertEquals(0, cl.closeComm());
        // closeComm sets the stored baud rate back to 0.
        assertEquals(0, service.commBaudRate);
    }

    @Test
    public void antennaParametersComeBackWithTheirLength() {
        // Parameters are kept as the two-byte pair {0, 0xFF}, and getLen reports 2.
        assertEquals(0, cl.setAntennaParam(0, 0xFF));
        assertEquals(0, cl.getAntennaParam(0, 0, buf));
        assertEquals(2, cl.getLen());
        assertArrayEquals(b(0, 0xFF), head(2));
        byte[] tuned = new byte[2];
        assertEquals(0, cl.tuneAntennaParam(1, 0, tuned));
        assertArrayEquals(b(1, 0), tuned);
        // Tuning overwrites the stored pair, so the next read returns the tuned bytes {1, 0}.
        cl.getAntennaParam(0, 0, buf);
        assertArrayEquals(tuned, head(cl.getLen()));
    }

    @Test
    public void mifareNeedsTheCardsKeyThenMovesBlocksAndValues() {
        Card card = typeA();
        service.field(card);
        // This loaded key differs from KEY, so authentication returns ERR_AUTH. A block read,
        // which needs that authentication, also returns ERR_AUTH.
        assertEquals(0, cl.mifareLOADKEY(b(1, 2, 3, 4, 5, 6)));
        assertEquals(ERR_AUTH, cl.mifareAUTHEx(0, 4, card.uid));
        assertEquals(ERR_AUTH, cl.mifareREADBLOCK(4, buf));
        // The right key with a wrong seven-byte UID still fails, so AUTH2Ex needs both the key and
        // the UID to match.
        assertEquals(ERR_AUTH, cl.mifareAUTH2Ex(0, 4, KEY, b(9, 9, 9, 9, 9, 9, 9), 7));

        // KEY is written to E2 at 0x01/0x10 for six bytes, read back, and then loaded from there,
        // which is what lets AUTHEx pass.
        assertEquals(0, cl.mifareWRITEE2((byte) 0x01, (byte) 0x10, (byte) 6, KEY));
        byte[] e2 = new byte[6];
        assertEquals(0, cl.mifareREADE2((byte) 0x01, (byte) 0x10, (byte) 6, e2));
        assertArrayEquals(KEY, e2);
        assertEquals(0, cl.mifareLOADKEYE2((byte) 0x01, (byte) 0x10));
        assertEquals(0, cl.mifareAUTHEx(0, 4, card.uid));

        // The first four bytes hold 100, little-endian. INCREASE by 0x012C (300) and TRANSFER to
        // block 5 give 400 = 0x0190, stored as 0x90 0x01. DECREASE block 5 by 1 and TRANSFER to
        // block 6 give 399 = 0x018F. RESTORE block 4 and TRANSFER to block 7 copy 100 unchanged.
        byte[] block = b(100, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        assertEquals(0, cl.mifareWRITEBLOCK(4, block));
        byte[] read = new byte[16];
        assertEquals(0, cl.mifareREADBLOCK(4, read));
        assertArrayEquals(block, read);
        assertEquals(0, cl.mifareINCREASE(4, b(0x2C, 0x01, 0, 0)));
        assertEquals(0, cl.mifareTRANSFER(5));
        assertArrayEquals(b(0x90, 0x01, 0, 0), Arrays.copyOf(card.blocks[5], 4));
        assertEquals(0, cl.mifareDECREASE(5, b(1, 0, 0, 0)));
        assertEquals(0, cl.mifareTRANSFER(6));
        assertEquals(0, cl.mifareRESTORE(4));
        assertEquals(0, cl.mifareTRANSFER(7));
        assertArrayEquals(b(0x8F, 0x01, 0, 0), Arrays.copyOf(card.blocks[6], 4));
        assertArrayEquals(Arrays.copyOf(block, 4), Arrays.copyOf(card.blocks[7], 4));

        // With both the key and the seven-byte UID right, AUTH2Ex passes for another block and key
        // type.
        assertEquals(0, cl.mifareAUTH2Ex(1, 8, KEY, card.uid, 7));
    }

    @Test
    public void typeACardsAnswerRequestSelectHaltAndActivation() {
        Card card = typeA();
        service.field(card);
        assertEquals(0, cl.REQA(atqa));
        assertArrayEquals(card.atqa, atqa);
        // antia and selecta are checked here only for their return code and for the SAK that
        // selecta gives.
        assertEquals(0, cl.antia(0x93, buf, 0));
        assertEquals(0, cl.selecta(0x93, buf, sak));
        assertEquals(0x20, sak[0]);
        // A halted card ignores REQA. Activation from idle then fails too and leaves getCSNLen at
        // 0.
        assertEquals(0, cl.typeAHalt());
        assertEquals(ERR_NO_CARD, cl.REQA(atqa));
        assertEquals(ERR_NO_CARD, cl.typeAActiveFromIdle(0, atqa, sak, buf));
        assertEquals(0, cl.getCSNLen());
        // Activation from halt reaches the halted card.
        assertEquals(0, cl.typeAActiveFromHalt(0, atqa, sak, buf));
        assertEquals(0, cl.typeAHalt());
        // WUPA also wakes a halted card, after which activation from idle works again.
        assertEquals(0, cl.WUPA(atqa));
        // buf is cleared so that the UID comparison proves this call wrote the UID.
        Arrays.fill(buf, (byte) 0);
        assertEquals(0, cl.typeAActiveFromIdle(0, atqa, sak, buf));
        assertEquals(7, cl.getCSNLen());
        assertArrayEquals(card.uid, head(7));
    }

    @Test
    public void typeBCardsAnswerRequestAttribAndHalt() {
        Card card = typeB();
        service.field(card);
        assertEquals(0, cl.REQB(0, buf));
        assertEquals(12, cl.getATQBLen());
        assertArrayEquals(card.atqb, head(12));
        // attrib with a PUPI that is not the card's fails and leaves getRep at 0; the right PUPI
        // sets it to 1.
        assertEquals(ERR_NO_CARD, cl.attrib(b(9, 9, 9, 9)));
        assertEquals(0, cl.getRep());
        assertEquals(0, cl.attrib(PUPI));
        assertEquals(1, cl.getRep());
        assertEquals(0, cl.haltb(PUPI));
        // After haltb, REQB finds nothing and getATQBLen falls back to 0.
        assertEquals(ERR_NO_CARD, cl.REQB(0, buf));
        assertEquals(0, cl.getATQBLen());
        byte[] pupi = new byte[4];
        // typeBActive cannot reach the halted card, but typeBActiveEx with true as its third
        // argument does and fills in pupi.
        assertEquals(ERR_NO_CARD, cl.typeBActive(pupi));
        assertEquals(0, cl.typeBActiveEx(pupi, 0, true, 0, 0, 0));
        assertArrayEquals(PUPI, pupi);
        cl.haltb(PUPI);
        // WUPB wakes the halted card, so plain typeBActive succeeds again.
        assertEquals(0, cl.WUPB(0, buf));
        assertEquals(12, cl.getATQBLen());
        assertEquals(0, cl.typeBActive(pupi));
    }

    @Test
    public void iso14443_4ExchangesNeedAnActivatedCard() {
        service.field(typeA());
        // RATS on a card that is in the field but not yet activated returns ERR_NO_CARD with an
        // ATS length of 0.
        assertEquals(ERR_NO_CARD, cl.RATS(0, buf));
        assertEquals(0, cl.getATSLen());
        activateTypeA();
        assertEquals(0, cl.RATS(1, buf));
        assertEquals(5, cl.getATSLen());
        // RATSEx returns the same five ATS bytes as RATS.
        assertEquals(0, cl.RATSEx(0, buf, 0, 0));
        assertArrayEquals(b(0x05, 0x78, 0x80, 0x70, 0x02), head(cl.getATSLen()));
        assertEquals(0, cl.APDU(CMD, buf));
        assertArrayEquals(ANSWER, head(cl.getRLen()));
        // deselect ends the session, so the next APDU fails with a received length of 0.
        assertEquals(0, cl.deselect());
        assertEquals(ERR_NO_CARD, cl.APDU(CMD, buf));
        assertEquals(0, cl.getRLen());
        activateTypeA();
        // nakPoll also ends the session for APDU, yet the card still answers REQA.
        assertEquals(0, cl.nakPoll());
        assertEquals(ERR_NO_CARD, cl.APDU(CMD, buf));
        assertEquals(0, cl.REQA(atqa));
    }

    @Test
    public void transparentFramesEchoWithLengthAndLastBits() {
        activateTypeA();
        assertEquals(0, cl.tclTransparent(CMD, buf));
        assertArrayEquals(ANSWER, head(cl.getRLen()));
        // A one-byte frame comes back with the two status bytes, so its length is 3. The raw form
        // with 7 bits gives the same length and a getRLastBits of 7.
        assertEquals(0, cl.tclTransparentEx(b(0x26), buf, false, true));
        assertEquals(3, cl.getRLen());
        assertEquals(0, cl.tclTransparentRaw(b(0x26), 7, buf, false, false, true));
        assertEquals(3, cl.getRLen());
        assertEquals(7, cl.getRLastBits());
        // The timeout is stored as given, in service.tclTimeout.
        assertEquals(0, cl.tclSetTimeout(250));
        assertEquals(250, service.tclTimeout);
    }

    @Test
    public void informationCallsGiveTheLastActivatedCard() {
        // Before any activation no technology is known, so the call returns ERR_NO_CARD.
        assertEquals(ERR_NO_CARD, cl.getDetectedTech(new int[1]));
        activateTypeA();
        byte[] atqa2 = new byte[2];
        byte[] sak2 = new byte[1];
        // Both getter pairs, getTypeA* and getI14443p3a*, return the same ATQA and SAK.
        assertEquals(0, cl.getTypeAAtqa(atqa2));
        assertEquals(0, cl.getI14443p3aSak(sak2));
        assertArrayEquals(b(0x44, 0x00), atqa2);
        assertEquals(0x20, sak2[0]);
        assertEquals(0, cl.getI14443p3aAtqa(atqa2));
        assertEquals(0, cl.getTypeASak(sak2));
        int[] tech = new int[1];
        assertEquals(0, cl.getDetectedTech(tech));
        assertEquals(TECH_A, cl.getTechn());

        // Activating the typeB card replaces the last card, so the type A getters now fail while
        // the type B getters give the 12-byte ATQB.
        service.field(typeB());
        cl.typeBActive(new byte[4]);
        assertEquals(ERR_NO_CARD, cl.getTypeAAtqa(atqa2));
        assertEquals(0, cl.getTypeBAtqb(buf));
        assertEquals(12, cl.getATQBLen());
        assertEquals(0, cl.getI14443p3bAtqb(buf));
        assertEquals(0x50, buf[0]);
        cl.getDetectedTech(tech);
        assertEquals(TECH_B, tech[0]);

        // The checksum is four bytes of the CRC32 of MODULE_INFO, in big-endian order as
        // ByteBuffer reads by default. toUnsignedLong is needed because getInt is signed, while
        // getValue holds the unsigned 32-bit value in a long.
        assertEquals(0, cl.getPcdFwChecksum(buf));
        assertEquals(4, cl.getChecksumLen());
        CRC32 crc = new CRC32();
        crc.update(MODULE_INFO);
        assertEquals(crc.getValue(), Integer.toUnsignedLong(java.nio.ByteBuffer.wrap(buf).getInt()));
    }

    @Test
    public void felicaPollsCardsOfTheSystemCodeAndExchanges() {
        // Cards 1 and 3 use system code 0x0003, and card 2 uses 0x12FC.
        service.field(felica(1, 0x0003), felica(2, 0x12FC), felica(3, 0x0003));
        // A poll for 0x0003 with request code 1 and room for 4 answers returns cards 1 and 3, in
        // field order. Each answer has ReqDataEn 1 and ReqData 0x00 0x03.
        assertEquals(0, cl.felicaPollingCards(0x0003, (byte) 1, 4));
        assertEquals(2, cl.getRespNum());
        FelicaPollResp[] resp = cl.getFelicaPollResp();
        int[] ids = {1, 3};
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(felica(ids[i], 3).uid, resp[i].IDm);
            assertArrayEquals(felica(ids[i], 3).pmm, resp[i].PMm);
            assertEquals(1, resp[i].ReqDataEn);
            assertArrayEquals(b(0x00, 0x03), resp[i].ReqData);
        }
        // No card uses 0x8008, so the poll fails with a count of 0.
        assertEquals(ERR_NO_CARD, cl.felicaPollingCards(0x8008, (byte) 0, 4));
        assertEquals(0, cl.getRespNum());
        // 0xFFFF matches all three cards, but the limit of 2 keeps two answers, and the second is
        // card 2.
        assertEquals(0, cl.felicaPollingCards(0xFFFF, (byte) 0, 2));
        assertEquals(2, cl.getRespNum());
        assertArrayEquals(felica(2, 0).uid, cl.getFelicaPollResp()[1].IDm);

        byte[] idm = new byte[8];
        byte[] pmm = new byte[8];
        // felicaPolling takes the first card in the field, card 1.
        assertEquals(0, cl.felicaPolling(idm, pmm));
        assertArrayEquals(felica(1, 0).pmm, pmm);
        assertEquals(0, cl.felicaPollingEx(b(0x00, 0xFF, 0xFF, 0x00, 0x00), idm, pmm));
        assertArrayEquals(felica(1, 0).uid, idm);
        // The Raw form reports 7 received bytes: the five bytes of CMD plus two status bytes.
        assertEquals(0, cl.felicaReadWrite(CMD, buf, 100));
        assertEquals(0, cl.felicaReadWriteRaw(CMD, buf, 100));
        assertEquals(7, cl.getRxLen());
        assertEquals(0, cl.felicaCommunicateThru(CMD, buf, 100));
        assertArrayEquals(ANSWER, head(cl.getThruRxLen()));
    }

    @Test
    public void payPassPollsActivatesExchangesAndWaitsForRemoval() {
        Card card = typeA();
        service.field(card);
        // Polling finds the typeA card and reports its seven-byte CSN.
        assertEquals(0, cl.ppPolling(buf, 500));
        assertEquals(7, cl.getPPPollingCSNLen());
        assertEquals(0, cl.ppActivation(card.uid));
        assertEquals(ERR_NO_CARD, cl.ppActivation(b(1, 2, 3, 4, 5, 6, 7)));
        // With 4 as the last argument, the received length is 4, not the seven bytes of ANSWER.
        assertEquals(0, cl.ppAPDU(CMD, buf, 4));
        assertEquals(4, cl.getPPAPDURxLen());
        // Removal returns ERR_CARD_PRESENT while the card is in the field; field() with no cards
        // empties the field, after which removal succeeds.
        assertEquals(ERR_CARD_PRESENT, cl.ppRemoval(500));
        service.field();
        assertEquals(0, cl.ppRemoval(500));
        assertEquals(ERR_NO_CARD, cl.ppPolling(buf, 500));
        assertEquals(0, cl.getPPPollingCSNLen());
    }

    @Test
    public void ecpPollingGivesTheTechnologyAndCSNOfTheCardAsked() {
        service.field(typeB(), felica(1, 3));
        // The typeB card is found ahead of the FeliCa card, and its CSN is the four PUPI bytes.
        assertEquals(0, cl.ecpPollingV2(new byte[0], buf));
        assertEquals(TECH_B, cl.getTechn());
        assertEquals(4, cl.getCSNLen());
        assertArrayEquals(PUPI, head(4));
        // TECH values combine as bit flags. A mask of A|FELICA leaves B out, so the FeliCa card is
        // found, with 8 bytes of card information.
        assertEquals(0, cl.ecpPollingV2Ex(TECH_A | TECH_FELICA, new byte[0], buf));
        assertEquals(TECH_FELICA, cl.getTechn());
        assertEquals(8, cl.getCardInfoLen());
        // Neither card is TECH_V, so the poll fails and the card information length drops to 0.
        assertEquals(ERR_NO_CARD, cl.ecpPollingV2Ex(TECH_V, new byte[0], buf));
        assertEquals(0, cl.getCardInfoLen());
    }

    @Test
    public void configurationIsKeptPerItemAndModuleCallsAnswer() {
        // Each item number keeps its own value, so setting 0x11 leaves 0x10 at 7.
        assertEquals(0, cl.setConfiguration(0x10, 7));
        assertEquals(0, cl.setConfiguration(0x11, 9));
        int[] value = new int[1];
        assertEquals(0, cl.getConfiguration(0x10, value));
        assertEquals(7, value[0]);
        cl.getConfiguration(0x11, value);
        assertEquals(9, value[0]);
        // A remote call is echoed with the two status bytes, like an APDU.
        assertEquals(0, cl.remoteProcedureCall(CMD, buf));
        assertArrayEquals(ANSWER, head(cl.getRLen()));
        assertEquals(0, cl.getModuleInformation(buf));
        assertArrayEquals(MODULE_INFO, head(MODULE_INFO.length));
    }

    @Test
    public void iCodeCardsAreIdentifiedSelectedReadAndWritten() {
        // A TECH_V card with an eight-byte UID and four 4-byte blocks filled with their own index.
        Card card = new Card(TECH_V, b(0xE0, 0x04, 1, 2, 3, 4, 5, 6));
        card.blocks = new byte[][] {b(0, 0, 0, 0), b(1, 1, 1, 1), b(2, 2, 2, 2), b(3, 3, 3, 3)};
        service.field(card);
        assertEquals(0, cl.cts512bReqt(buf));
        assertEquals(1, buf[0]);
        byte[] sn = new byte[8];
        // Identify returns the card's serial, which Select needs below.
        assertEquals(0, cl.cts512bIdentify(new byte[] {64}, sn));
        assertArrayEquals(card.uid, sn);
        // Select with an all-zero serial fails, and a read before any successful select fails as
        // well.
        assertEquals(ERR_NO_CARD, cl.cts512bSelect(new byte[] {64}, new byte[8]));
        assertEquals(ERR_NO_CARD, cl.cts512bRead(1, buf));
        assertEquals(0, cl.cts512bSelect(new byte[] {64}, sn));
        byte[] block = new byte[4];
        assertEquals(0, cl.cts512bRead(1, block));
        assertArrayEquals(b(1, 1, 1, 1), block);
        // Write returns the written block in its third argument.
        assertEquals(0, cl.cts512bWrite(2, b(7, 7, 7, 7), block));
        assertArrayEquals(b(7, 7, 7, 7), block);
        assertEquals(0, cl.cts512bUpdate(3, b(8, 8, 8, 8)));
        byte[] three = new byte[12];
        // A multi-read from block 1 into 12 bytes returns blocks 1 to 3, showing that both the
        // write and the update landed.
        assertEquals(0, cl.cts512bMultiRead(1, three));
        assertArrayEquals(b(1, 1, 1, 1, 7, 7, 7, 7, 8, 8, 8, 8), three);
        // After deactivation, reads fail again until another select.
        assertEquals(0, cl.cts512bDesactivate(sn));
        assertEquals(ERR_NO_CARD, cl.cts512bRead(1, block));
    }

    @Test
    public void cardEmulationPassesAReadersCommandAndTheAnswer() {
        // The status moves from NONE to NO_RF after start, to READ_DATA once a reader sends a
        // command, to WRITE_DATA after the command is read, to ACTIVE after the answer is written,
        // and back to NONE on stop.
        int[] status = new int[1];
        int[] len = new int[1];
        assertEquals(0, cl.cmGetStatus(status));
        assertEquals(CtCL.CM_STATUS_NONE, status[0]);
        assertEquals(0, cl.cmStartEmulation());
        cl.cmGetStatus(status);
        assertEquals(CtCL.CM_STATUS_NO_RF, status[0]);
        // No reader command has arrived yet, so the read returns ERR_NO_DATA.
        assertEquals(ERR_NO_DATA, cl.cmReadApduCommand(CtCL.CM_OPTION_DEFAULT, buf, len));
        service.readerSend(CMD);
        cl.cmGetStatus(status);
        assertEquals(CtCL.CM_STATUS_READ_DATA, status[0]);
        assertEquals(0, cl.cmReadApduCommand(CtCL.CM_OPTION_DEFAULT, buf, len));
        assertArrayEquals(CMD, head(len[0]));
        cl.cmGetStatus(status);
        assertEquals(CtCL.CM_STATUS_WRITE_DATA, status[0]);
        // The length out-array reports the 2 bytes written, and readerTake shows that those bytes
        // reached the reader side.
        assertEquals(0, cl.cmWriteApduCommand(CtCL.CM_OPTION_DEFAULT, b(0x6A, 0x82), len));
        assertEquals(2, len[0]);
        cl.cmGetStatus(status);
        assertEquals(CtCL.CM_STATUS_ACTIVE, status[0]);
        assertArrayEquals(b(0x6A, 0x82), service.readerTake());
        assertEquals(0, cl.cmStopEmulation());
        cl.cmGetStatus(status);
        assertEquals(CtCL.CM_STATUS_NONE, status[0]);
    }

    @Test
    public void iClassGivesTheCSNAndItsLength() {
        assertEquals(ERR_NO_CARD, cl.iclassGetCSN(buf));
        assertEquals(0, cl.getCSNLen());
        // The CSN is this TECH_V card's eight-byte UID.
        service.field(new Card(TECH_V, b(0x1E, 0x2D, 0x3C, 0x4B, 0xF7, 0xFF, 0x12, 0xE0)));
        assertEquals(0, cl.iclassGetCSN(buf));
        assertEquals(8, cl.getCSNLen());
        assertArrayEquals(b(0x1E, 0x2D, 0x3C, 0x4B, 0xF7, 0xFF, 0x12, 0xE0), head(8));
    }

    @Test
    public void aRemoteExceptionGivesDisconnectAndTheNextCallReachesTheNewService() {
        // The throwing service is registered first so that stale is built against it. The working
        // service is registered before stale makes any call.
        ShadowServiceManager.addBinderService("android.binder.cl", ICLAPI.class, new ICLAPI.Default() {
            @Override
            public int RATS(int AutoBR, byte[] ATS, int[] ATSLen) throws RemoteException {
                throw new RemoteException("gone");
            }
        });
        CtCL stale = new CtCL();
        ShadowServiceManager.addBinderService("android.binder.cl", ICLAPI.class, service);
        service.field(typeA());
        // RATS meets the RemoteException and returns 0x201 with an ATS length of 0. The next call,
        // even to another method, reaches the working service.
        assertEquals(0x201, stale.RATS(0, buf));
        assertEquals(0, stale.getATSLen());
        assertEquals(0, stale.typeAActiveFromIdle(0, atqa, sak, buf));
        assertEquals(7, stale.getCSNLen());
    }
}
