/*
 * Runs each reader wrapper once from start to finish and prints each result. It registers a
 * contactless service, a magnetic-stripe service and a smart-card service, each with a card ready.
 * It then drives CtCL activation, RATS and an APDU, a three-track CtMSR read, and a CtSC reset and
 * APDU. Every call writes into the shared buf, and the wrapper's length getter, read right after
 * that call, says how many of its bytes are valid.
 */
import CTOS.CtCL;
import CTOS.CtMSR;
import CTOS.CtSC;
import android.binder.aidl.ICLAPI;
import android.binder.aidl.IMSRAPI;
import android.binder.aidl.ISCAPI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import terminal.CLService;
import terminal.MSRService;
import terminal.SCService;

/**
 * The library at work against the stand-ins of the terminal's services: run it with
 * mvn -B -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    /**
     * Writes two uppercase hex digits for each of the first len bytes. A len above buf.length
     * throws, so it must come from the getter matching the call that filled buf.
     */
    private static String hex(byte[] buf, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < len; i++) s.append(String.format("%02X", buf[i]));
        return s.toString();
    }

    @Test
    public void run() {
        // Sends Robolectric's log output to standard output, so any logging from the wrappers
        // prints alongside the results.
        ShadowLog.stream = System.out;

        // The system's part: the services, and a card in front of each reader.
        CLService clService = new CLService();
        // A type A card with a seven-byte UID, so getCSNLen reports 7 after activation below.
        CLService.Card card = new CLService.Card(CLService.TECH_A, new byte[] {0x04, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F});
        card.atqa = new byte[] {0x44, 0x00};
        card.sak = 0x20;
        card.ats = new byte[] {0x05, 0x78, (byte) 0x80, 0x70, 0x02};
        clService.field(card);
        // Services are registered before any wrapper is built. The MSR and SC tests show that a
        // wrapper built while its service is missing answers its first call with 0x201.
        ShadowServiceManager.addBinderService("android.binder.cl", ICLAPI.class, clService);

        MSRService msrService = new MSRService();
        // Track 3 is swiped empty, so its length prints as 0 and new String gives an empty line.
        msrService.swipe("B4111111111111111^CARD/TEST^2912".getBytes(), "4111111111111111=2912".getBytes(), new byte[0]);
        ShadowServiceManager.addBinderService("android.binder.msr", IMSRAPI.class, msrService);

        SCService scService = new SCService();
        // The card goes into slot 0, the slot that resetEMV and sendAPDU name below.
        scService.insert(0, new byte[] {0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x11, 0x01}, 1, null, null);
        ShadowServiceManager.addBinderService("android.binder.sc", ISCAPI.class, scService);

        // The app's part.
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
        byte[] atqa = new byte[2];
        byte[] sak = new byte[1];
        // One 256-byte buffer is reused by every call, so each result is printed before the next
        // call overwrites it.
        byte[] buf = new byte[256];

        CtCL cl = new CtCL();
        int ret = cl.typeAActiveFromIdle(0, atqa, sak, buf);
        System.out.println("CL typeAActiveFromIdle: " + ret + ", CSN " + hex(buf, cl.getCSNLen()) + ", CSN length " + cl.getCSNLen());
        ret = cl.RATS(0, buf);
        System.out.println("CL RATS: " + ret + ", ATS " + hex(buf, cl.getATSLen()));
        ret = cl.APDU(select, buf);
        System.out.println("CL APDU: " + ret + ", answer " + hex(buf, cl.getRLen()));

        CtMSR msr = new CtMSR();
        // Three 256-byte buffers; read copies each track into its own buffer.
        byte[][] tracks = new byte[3][256];
        ret = msr.read(tracks[0], tracks[1], tracks[2]);
        int[] lens = {msr.getTk1Len(), msr.getTk2Len(), msr.getTk3Len()};
        System.out.println("MSR read: " + ret);
        for (int i = 0; i < 3; i++) System.out.println("  track " + (i + 1) + " (" + lens[i] + "): " + new String(tracks[i], 0, lens[i]));

        CtSC sc = new CtSC();
        // The reset fills buf with the ATR, and getATRLen and getCardType report on that same
        // reset.
        ret = sc.resetEMV(0, 0, buf);
        System.out.println("SC resetEMV: " + ret + ", ATR " + hex(buf, sc.getATRLen()) + ", ATR length " + sc.getATRLen() + ", card type " + sc.getCardType());
        ret = sc.sendAPDU(0, select, buf);
        System.out.println("SC sendAPDU: " + ret + ", answer " + hex(buf, sc.getRLen()));
    }
}
