/*
 * One card's IDm, PMm, request-data flag and two ReqData bytes, each sized for a single card.
 */
package CTOS;

/**
 * One FeliCa card's answer to felicaPollingCards, read through CtCL.getFelicaPollResp.
 */
public class FelicaPollResp {
    public byte[] IDm = new byte[8];
    public byte[] PMm = new byte[8];
    public byte ReqDataEn = 0;
    public byte[] ReqData = new byte[2];
}
