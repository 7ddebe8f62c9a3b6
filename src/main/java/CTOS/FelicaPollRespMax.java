/*
 * Card i sits at offset 8*i in IDm and PMm, at i in ReqDataEn and at 2*i in ReqData; for example,
 * card 3's IDm is bytes 24 to 31.
 */
package CTOS;

/**
 * The answers of felicaPollingCards for the most cards that one poll can return (16), packed card
 * after card: IDm and PMm 8 bytes a card, ReqDataEn one byte a card, ReqData 2 bytes a card.
 */
public class FelicaPollRespMax {
    public byte[] IDm = new byte[8 * 16];
    public byte[] PMm = new byte[8 * 16];
    public byte[] ReqDataEn = new byte[16];
    public byte[] ReqData = new byte[2 * 16];
}
