package CTOS;

import android.binder.aidl.ICLAPI;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * CTOS CL Class. use CTOS as defaul interface for communication.
 */
public class CtCL
{
	//system
    private static ICLAPI mService = null;
    private static final String TAG = "CL Class";
    private static final String _VERSION = "0.0.7";
    
    private static final String SERVICE_NAME = "android.binder.cl";
    private static final int ERR_SUCCESS = 0;
    /**
     * Every wrapper returns this when the binder call throws RemoteException. The command is not
     * resent; only the service lookup is repeated once.
     */
    private static final int ERR_DISCONNECT = 0x201;

    /**
     * Static scratch buffers filled by felicaPollingCards. They are shared by all CtCL instances
     * and overwritten by every poll.
     */
    private static FelicaPollRespMax pstRespMax = new FelicaPollRespMax();
    /**
     * Stays null until felicaPollingCards first gets a reply from the service, then is replaced by
     * each reply.
     */
    private static FelicaPollResp[] pstResp;

    /**
     * Per-instance out-values from the most recent call that sets them, read through the getters
     * below.
     */
    private int ulVer = 0;
    private int bValue = 0;
    private int usLen = 0;
    /**
     * Set by typeAActiveFromIdle, ecpPollingV2 and iclassGetCSN, so getCSNLen reports whichever of
     * them ran last.
     */
    private int bCSNLen = 0;
    /**
     * Set by REQB, WUPB, getTypeBAtqb and getI14443p3bAtqb.
     */
    private int bATQBLen = 0;
    private int bRep = 0;
    private int bATSLen = 0;
    /**
     * Set by APDU, tclTransparent, tclTransparentEx, tclTransparentRaw and remoteProcedureCall, so
     * getRLen reports whichever of them ran last.
     */
    private int usRLen = 0;
    private int bRLastBits = 0;
    /**
     * Shared by felicaReadWrite and felicaReadWriteRaw.
     */
    private int RxLen = 0;
    private int ThruRxLen = 0;
    private int bStatus = 0;
    private int RespNum = 0;
    private int ppPollingCSNLen = 0;
    private int ppAPDURxLen = 0;
    /**
     * Set by ecpPollingV2, ecpPollingV2Ex and getDetectedTech.
     */
    private int ulTechn = 0;
    private int ChecksumLen = 0;
    private int usCardInfoLen = 0;
	
	//public option
    public static final int CM_OPTION_DEFAULT = 0x00000000;
	public static final int CM_MAX_TX_DATA_SIZE   = 512;
    public static final int CM_MAX_RX_DATA_SIZE   = 512;

    //CM status
    public static final int CM_STATUS_NONE          = 0x00; //No activity.
    public static final int CM_STATUS_ACTIVE        = 0x01; //Target device is inside RF field.
    public static final int CM_STATUS_NO_RF         = 0x02; //No RF field was detected.
    public static final int CM_STATUS_DESELECT      = 0x03; //Target device is deselect.
    public static final int CM_STATUS_READ_DATA     = 0x04; //DataExist
    public static final int CM_STATUS_WRITE_DATA    = 0x05; //BufferEmpty

    /**
     * Creates CtCL instance.
     */
    public CtCL(){

    	Log.d(TAG, "version : " + _VERSION);
        // Binds the static service proxy shared by all instances, waiting up to about 20 s for it
        // to appear.
        init(20);
    }

    private void init(int timeout)
    {
        // Each failed attempt below waits 500 ms, so doubling turns the timeout from seconds into
        // sleeps. init(20) makes up to 41 lookups with 40 sleeps, about 20 s. init(0) makes
        // exactly one lookup and never sleeps.
        timeout = 2 * timeout;
        int con = 0;
        // Blocks the calling thread while retrying. The loop stops on the first successful lookup
        // or once con reaches the doubled timeout. On timeout mService keeps whatever proxy it
        // held before, or gets one on a DeadBinder if no lookup ever succeeded.
        while(ERR_SUCCESS != getAPIService()){
            if(con >= timeout){
                Log.d(TAG, "init timeout");
                if(mService == null) mService = ICLAPI.Stub.asInterface(new DeadBinder());
                break;
            }
            con++;
            SystemClock.sleep(500);
        }
    }

    /**
     * Gets Felica Polling response data
     * @return convert to FelicaPollResp class use.
     */
    public FelicaPollResp[] getFelicaPollResp(){
        // Returns the static array shared by all instances, not a copy. It is null until a poll
        // has reached the service.
        return pstResp;
    }
	
    /** RETURN VALUE GETTER */
	/**
     * Gets the version of the CTOS
     * @return version number(hex).
     */
    public int getVer(){
        return ulVer;
    }
	
	/** 
	 * Gets the value of PcdSetAnt
	 * @return current PcdSetAnt.
	 */
    public int getValue(){
        return bValue;
    }
	
	/** 
	 * Gets the size of returned data in binary format
	 * @return length of the antenna parameters.
	 */
    public int getLen(){
        return usLen;
    }
	
	/** 
	 * Gets the length of the last received CSN.
	 * @return length of the CSN.
	 */
    public int getCSNLen(){
        return bCSNLen;
    }
	
	/** 
	 * Gets the length of the last received ATQB.
	 * @return length of the ATQB.
	 */
    public int getATQBLen(){
        return bATQBLen;
    }
	
	/** 
	 * Gets the ATTRIB response value.
	 * @return ATTRIB response value.
	 */
    public int getRep(){
        return bRep;
    }
	
	/**
	 * Gets the length of the last received ATS.
	 * @return length of the ATS.
	 */
    public int getATSLen(){
        return bATSLen;
    }
	
	/**
	 * Gets the length of the last received response.
	 * @return length of the response.
	 */
    public int getRLen(){
        return usRLen;
    }
	
	/**
	 * Gets the number of valid bits in the last received byte.
	 * @return number of valid bits.
	 */    
    public int getRLastBits(){
        return bRLastBits;
    }
	
	/**
	 * Gets the length of the last FeliCa response.
	 * @return length of the response.
	 */
    public int getRxLen(){
        return RxLen;
    }

	/**
	 * Gets the actual CtCL communication status
	 * @return Currently system status.
	 */
    public int getStatus(){
        return bStatus;
    }

	/**
	 * Gets the number of card in the vicinity if succesful.
	 * @return number of cards.
	 */
    public int getRespNum(){
        return RespNum;
    }
	
	/**
	 * Gets the length of the last FeliCa pass-through response.
	 * @return length of the response.
	 */
    public int getThruRxLen(){
        return ThruRxLen;
    }
	
	/**
	 * Gets the length of the CSN received by ppPolling.
	 * @return length of the CSN.
	 */
    public int getPPPollingCSNLen(){
        return ppPollingCSNLen;
    }
	
	/**
	 * Gets the length of the response received by ppAPDU.
	 * @return length of the response.
	 */
    public int getPPAPDURxLen(){
        return ppAPDURxLen;
    }
	
	/**
	 * Gets the last detected technology.
	 * @return detected technology.
	 */
    public int getTechn(){
        return ulTechn;
    }

	/**
	 * Gets the length of the CtCL module firmware checksum.
	 * @return length of the firmware checksum.
	 */
    public int getChecksumLen(){
        return ChecksumLen;
    }
	
	/**
	 * Gets the length of the card information received by ecpPollingV2Ex.
	 * @return length of card information.
	 */
    public int getCardInfoLen(){
        return usCardInfoLen;
    }

    
	
    /** UART AND SYSTEM COMMAND */
	
	/**
	 * Initializes the connection with the CtCL module. Monitoring of PCD status can only be done if the communication is already initialized. After it is being powered up, it is assumed that communication with the CtCL is established automatically.
	 * @param BaudRate UART baudrate.
	 * @return Compatible with status code.
	 */
    public int initComm(int BaudRate){
        int ret = ERR_SUCCESS;
		
        // Only RemoteException is caught here and in every wrapper below; any other exception from
        // the proxy reaches the caller.
        try {
            ret = mService.initComm(BaudRate);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            // One lookup without waiting; if it fails, mService keeps the old proxy. The command
            // is not resent, so the caller has to repeat it after ERR_DISCONNECT.
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Closes connection to the CtCL module. Monitoring of PCD status is stopped. In normal conditions, this function is not needed and communication with CtCL is kept open until the system is shutdown.
	 * @return Compatible with status code.
	 */
    public int closeComm(){
		
        try {
            mService.closeComm();
            // Reports success whenever the binder call returns, because the service gives no
            // result here.
            return ERR_SUCCESS;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
    
	/**
	 * This API initialises the CtCL module after power-up. A call of this function is mandatory for the first communication after a power-on.
	 * @return Compatible with status code.
	 */
    public int init(){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.init();
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * This API powers on the CtCL module by setting StandBy (SBY) pin to HIGH.
	 * @return Compatible with status code.
	 */
    public int powerOn(){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.powerOn();
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * This API powers off the card reader, this function sets SBY pin to low, th CTEx powers off after a timeout defined by the function setPowerModeParm.
	 * @return Compatible with status code.
	 */
    public int powerOff(){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.powerOff();
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * This API reset the CtCL module by setting its SBY pin to low, which means the CtEx turns of immediately.
	 * @return Compatible with status code.
	 */
    public int reset(){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.reset();
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * This function configures the transmission bit rate of the host and the module UART.
	 * @param IsTypeA  
	 * @param TxBR 
	 * @param RxBR 
	 * @return Compatible with status code.
	 */
    public int setBaudrate(int IsTypeA, int TxBR, int RxBR){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.setBaudrate(IsTypeA, TxBR, RxBR);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * This API is used to retrieve the most recent tuned antenna parameter.
	 * @param Type Specifies the type of active or inactive antenna parameter are retrieved from Host. This function is reserved, always fill it with zero.
	 * @param Rate This parameter is reserved, always fill it with zero.
	 * @param Buf The pointer to the buffer that will receive the antenna parameters.
	 * @return Compatible with status code.
	 */
    public int getAntennaParam(int Type, int Rate, byte[] Buf){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        // Cleared first so that a disconnect leaves getLen at 0 instead of the previous call's
        // value.
        usLen = 0;

        try {
            ret = mService.getAntennaParam(Type, Rate, Buf, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        // Reached only when the binder call returned. The length is taken even when ret reports an
        // error.
        usLen = tmp[0];
        return ret;
    }
	
	/**
	 * This functions sets the module antenna parameters for the desired communication speed.
	 * @param Type Specifies the type of active or inactive antenna parameter are retrieved from Host. 0x00: active, 0x01: inactive.
	 * @param Rate Specifies the baud rate of the desired active or inactive antenna parameters. 0xFF: Sets antenna parameters which are the optimum for all baud rates.
	 * @return Compatible with status code.
	 */
    public int setAntennaParam(int Type, int Rate){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.setAntennaParam(Type, Rate);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Tunes the antenna signals to get the best RF parameters.
	 * @param Type Specifies the type of active or inactive antenna parameter are retrieved from Host. 0x00: active, 0x01: inactive.
	 * @param Rate This parameter is reserved, always fill it with zero.
	 * @param Buf The pointer to the buffer that will receive the antenna parameters.
	 * @return Compatible with status code.
	 */
    public int tuneAntennaParam(int Type, int Rate, byte[] Buf){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.tuneAntennaParam(Type, Rate, Buf);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Queries the current status of the CtCL module. The status is available through getStatus.
	 * @return Status code
	 */
    public int powerStatus(){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
		
        try {
            ret = mService.powerStatus(tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        // bStatus is not cleared first, so after a disconnect getStatus still shows the previous
        // status.
        bStatus = tmp[0];
        return ret;
    }
	
	/**
	 * Sets the power mode parameters of the CtCL module.
	 * @param Auto Enables or disables antenna switching. True: enable, False disable.
	 * @param AutoOffTime Sets the time in ms after which the antenna is shutdown. 0: Cancel.
	 * @param LEDOn Enables or disables the LED state in low POWER mode. True: enable, False disable.
	 * @return Compatible with status code.
	 */
    public int setPowerModeParm(boolean Auto, int AutoOffTime, boolean LEDOn){
        int ret = ERR_SUCCESS;

        try {
            // The service takes ints, so each boolean is sent as 1 or 0.
            ret = mService.setPowerModeParm(Auto == true ? 0x01:0x00, AutoOffTime, LEDOn == true? 0x01:0x00);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Retrieves the power mode configuration parameters of the CtCL module.
	 * @param Auto Enables or disables antenna switching of the current parameters. True: enable, False disable.
	 * @param AutoOffTime Shows the time in ms after which the antenna is shutdown. 0: Cancel.
	 * @param LEDOn Enables or disables the LED state in low POWER mode. True: enable, False disable.
	 * @return Compatible with status code.
	 */
    public int getPowerModeParm(boolean[] Auto, int[] AutoOffTime, boolean[] LEDOn){
        int ret = ERR_SUCCESS;
        int[] Autotemp = new int[1];
        int[] AutoOffTimetemp = new int[1];
        int[] LEDOntemp = new int[1];

        try {
            ret = mService.getPowerModeParm(Autotemp, AutoOffTimetemp, LEDOntemp);
            // Any nonzero value from the service reads as true. The caller's arrays are written
            // only after the service returns, so on disconnect they keep their old contents. Each
            // array needs at least one element.
            if(Autotemp[0] == 0x00){
                Auto[0] = false;
            }else{
                Auto[0] = true;
            }
            AutoOffTime[0] = AutoOffTimetemp[0];
            if(LEDOntemp[0] == 0x00){
                LEDOn[0] = false;
            }else{
                LEDOn[0] = true;
            }
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Switches on or off the LEDs of the CTEx module.
	 * @param mIndex Defines the LED to be switched. 0xFF: All, 0x00:Red, 0x01:Green, 0x02:Blue.
	 * @param OnOff Defines the state of the LED. TRUE: lit LED, FALSE: lit off LED.
	 * @return Compatible with status code.
	 */
    public int setLED(int mIndex, int OnOff){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.LEDSet(mIndex, OnOff);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * This API reads a byte from an EEPROM address
	 * @param AddrMSB MSB sixteen bit address 
	 * @param AddrLSB LSB sixteen bit address 
	 * @param NumByte Number of number to be read, Max: 16
	 * @param Buf Pointer of buffer for holding the bytes. Length of data to be read
	 * @return Status code
	 */
    public int mifareREADE2(byte AddrMSB, byte AddrLSB, byte NumByte, byte[] Buf){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.mifareREADE2(AddrMSB, AddrLSB, NumByte, Buf);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Write data to EEPROM block of the CTEx module.
	 * @param AddrMSB MSB sixteen bit address
	 * @param AddrLSB LSB sixteen bit address 
	 * @param NumByte Number of number to be read, Max: 16 
	 * @param Buf Data to write
	 * @return Status code
	 */
    public int mifareWRITEE2(byte AddrMSB, byte AddrLSB, byte NumByte, byte[] Buf){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareWRITEE2(AddrMSB, AddrLSB, NumByte, Buf);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Loads the six-byte key code for the Mifare authentication functions into CtCL module physical memory.
	 * @param Key Contains the six-byte key code.
	 * @return Status code
	 */
    public int mifareLOADKEY(byte[] Key){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareLOADKEY(Key);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Loads the six byte key code for the Mifare authentication functions into CtCL module from the EEPROM
	 * @param AddrMSB MSB sixteen bit address
	 * @param AddrLSB LSB sixteen bit address
	 * @return Status code
	 */
    public int mifareLOADKEYE2(byte AddrMSB, byte AddrLSB){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareLOADKEYE2(AddrMSB, AddrLSB);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Inhibits following communication if the passed parameters correspond to the loaded key. The Mifare will not be accessible unless the authentication is successful.
	 * @param KeyType Key selection: 0x00:MIFARE_AUTHENT1A, 0x01:MIFARE_AUTHENT1B.
	 * @param BlockNr Minary format block number.
	 * @param CardSN Pointer to a buffer which contains the serial number of the card, which has previously been activated by the CTEx.
	 * @return Status code
	 */
    public int mifareAUTHEx(int KeyType, int BlockNr, byte[] CardSN){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareAUTHEx(KeyType, BlockNr, CardSN);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Stores the given Key in the module, then starts authentication and inhibits following communication if the key and CSN match. The Mifare will not be accessible unless the authentication is successful.
	 * @param KeyType Key selection: 0x00:MIFARE_AUTHENT1A, 0x01:MIFARE_AUTHENT1B.
	 * @param BlockNr Minary format block number.
	 * @param Key Pointer to the sixbyte key to be used.
	 * @param CardSN Pointer to a buffer which contains the serial number of the card, which has previously been activated by the CTEx.
	 * @param CardSNLen The length of the passed card serial number.
	 * @return Status code
	 */
    public int mifareAUTH2Ex(int KeyType, int BlockNr, byte[] Key, byte[] CardSN, int CardSNLen){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareAUTH2Ex(KeyType, BlockNr, Key, CardSN, CardSNLen);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Reads a 16byte block from the Mifare card. This function works on the already selected sector; this means there was a successful authentication on the selected sector.
	 * @param BlockNr Minary format block number.
	 * @param Buf Pointer to a 16byte buffer that is to receive the data block read.
	 * @return Status code
	 */
    public int mifareREADBLOCK(int BlockNr, byte[] Buf){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareREADBLOCK(BlockNr, Buf);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Writes a 16-byte block to the Mifare card. This function works on the already selected sector; this means there was a successful authentication on the selected sector.
	 * @param BlockNr Minary format block number.
	 * @param Buf 16byte buffer that holds the data to be written.
	 * @return Status code
	 */
    public int mifareWRITEBLOCK(int BlockNr, byte[] Buf){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareWRITEBLOCK(BlockNr, Buf);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
    
	/**
	 * Increments a 32-big integer number by the given value.
	 * @param BlockNr Minary format block number.
	 * @param Value The increament number is passed through this parameter.
	 * @return Status code
	 */
    public int mifareINCREASE(int BlockNr, byte[] Value){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareINCREASE(BlockNr, Value);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Decrements a 32-big integer number by the given value.
	 * @param BlockNr Minary format block number.
	 * @param Value The decrement number is passed through this parameter.
	 * @return Status code
	 */
    public int mifareDECREASE(int BlockNr, byte[] Value){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareDECREASE(BlockNr, Value);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Restores the contents of a block into the internal data register.
	 * @param BlockNr Minary format block number.
	 * @return Status code
	 */
    public int mifareRESTORE(int BlockNr){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareRESTORE(BlockNr);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Writes the contents of the internal data register into a block.
	 * @param BlockNr Minary format block number.
	 * @return Status code
	 */
    public int mifareTRANSFER(int BlockNr){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.mifareTRANSFER(BlockNr);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
    /** TYPE A 14443-3 COMMANDS */
	
	/**
	 * Request type particularities for Type A cards.
	 * @param ATQA Array buffer to receive the ATQA sent by the card.
	 * @return Status code
	 */
    public int REQA(byte[] ATQA){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.REQA(ATQA);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Wakeup type particularities for Type A cards.
	 * @param ATQA Array buffer to receive the ATQA sent by the card.
	 * @return Status code
	 */
    public int WUPA(byte[] ATQA){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.WUPA(ATQA);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Anti-collision particularities for Type A cards.
	 * @param SelCode Select code of the cascade level to be used for the anti-collision loop. The value can be SEL_ALL, SEL_CAS_L1 or SEL_CAS_L2.
	 * @param SNR Array buffer that can hold a complete response.
	 * @param Cnt Number of valid bits in the array buffer SNR (4 bytes maximum).
	 * @return Status code
	 */
    public int antia(int SelCode, byte[] SNR, int Cnt){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.antia(SelCode, SNR, Cnt);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Selection particularities for Type A cards.
	 * @param SelCode Select code of the cascade level to be used for the anti-collision loop. The value can be SEL_ALL, SEL_CAS_L1 or SEL_CAS_L2.
	 * @param SNR Array buffer that can hold a complete response.
	 * @param SAK Array buffer to receive the return code SAK sent by the card.
	 * @return Status code
	 */
    public int selecta(int SelCode, byte[] SNR, byte[] SAK){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.selecta(SelCode, SNR, SAK);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Halts the currently selected card.
	 * @return Status code
	 */
    public int typeAHalt(){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.typeAHalt();
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Executes the REQA command, followed by anti-collision and Select.
	 * @param BaudRate Expected Baudrate of activation.
	 * @param ATQA Array buffer to receive the ATQA sent by the card.
	 * @param SAK Array buffer to receive the SAK sent by the card.
	 * @param CSN Array buffer to receive the UID sent by the card, this is the result after anti-collision and select.
	 * @return Status code
	 */
    public int typeAActiveFromIdle(int BaudRate, byte[] ATQA, byte[] SAK, byte[] CSN){
        int ret = ERR_SUCCESS;
        // The length comes back in a signed byte, so values from 0x80 up arrive negative in
        // bCSNLen, e.g. 0x90 gives -112.
        byte[] tmp = new byte[1];
        bCSNLen = 0;
		
        try {
            ret = mService.typeAActiveFromIdle(BaudRate, ATQA, SAK, CSN, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        bCSNLen = tmp[0];
        return ret;
    }
	
	/**
	 * Execute the WUPA command, followed by anti-collision and Select.
	 * @param BaudRate Expected Baudrate of activation.
	 * @param ATQA Array buffer to receive the ATQA sent by the card.
	 * @param SAK Array buffer to receive the SAK sent by the card.
	 * @param CSN Array buffer to receive the UID sent by the card, this is the result after anti-collision and select.
	 * @return Status code
	 */
    public int typeAActiveFromHalt(int BaudRate, byte[] ATQA, byte[] SAK, byte[] CSN){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.typeAActiveFromHalt(BaudRate, ATQA, SAK, CSN);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
    /** TYPE B 14443-3 COMMANDS */
	
	/**
	 * Send REQB command to all type B cards in the field and receives the ATQB response.
	 * @param AFI Application Family Identifier, defined on 1 byte in ISO/IEC 14443-3 standard.
	 * @param ATQB Buffer to receive the ATQB.
	 * @return Compatible with status code.
	 */
    public int REQB(int AFI, byte[] ATQB){
        int ret = ERR_SUCCESS;
        // The length comes back in a signed byte, as in typeAActiveFromIdle; values from 0x80 up
        // read as negative.
        byte[] tmp = new byte[1];
        bATQBLen = 0;
		
        try {
            ret = mService.REQB(AFI, ATQB, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        bATQBLen = tmp[0];
        return ret;
    }
	
	/**
	 * Send WUPB command to all type B cards in the field and receives the ATQB response.
	 * @param AFI Application Family Identifier, defined on 1 byte in ISO/IEC 14443-3 standard.
	 * @param ATQB Buffer to receive the ATQB.
	 * @return Compatible with status code.
	 */
    public int WUPB(int AFI, byte[] ATQB){
        int ret = ERR_SUCCESS;
        byte[] tmp = new byte[1];
        bATQBLen = 0;
		
        try {
            ret = mService.WUPB(AFI, ATQB, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        bATQBLen = tmp[0];
        return ret;
    }
	
	/**
	 * Send ATTRIB command to selected type B card and receive the response from it.
	 * @param PUPI 4-byte PUPI read from ATQB response.
	 * @return Status code
	 */
    public int attrib(byte[] PUPI){
        int ret = ERR_SUCCESS;
        byte[] tmp = new byte[1];
        bRep = 0;
		
        try {
            ret = mService.attrib(PUPI, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        bRep = tmp[0];
        return ret;
    }
	
	/**
	 * Halt the selected type B card.
	 * @param PUPI 4-byte PUPI read from ATQB response.
	 * @return Status code
	 */
    public int haltb(byte[] PUPI){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.haltb(PUPI);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Checks whether there are type B cards in the field, and if so enumerates them.
	 * @param PUPI 4-byte PUPI read from ATQB response.
	 * @return Status code
	 */
    public int typeBActive(byte[] PUPI){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.typeBActive(PUPI);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Checks whether there are type B cards in the field, and if so enumerates them.
	 * @param PUPI 4-byte PUPI read from ATQB response.
	 * @param AFI The AFI is set in the REQB command and initiates only cards supporting this AFICode to respond.
	 * @param WUPB Type of command ISO/IEC 14443 Type B standard. True: WUPB is issued in all polling cycle, False: REQB shall be issued in only first cycle, WUPB afterwards.
	 * @param FSDI Value of frame size that the host is able to receive. This parameter is reserved, always fill it with zero.
	 * @param NumAntiColSlot Maximum number of anti-collision slots supported by the PCD. This parameter is reserved, always fill it with zero.
	 * @param MaxRate Baud rate for PCD to PICC communication. This parameter is reserved, always fill it with zero.
	 * @return Status code
	 */
    public int typeBActiveEx(byte[] PUPI, int AFI, boolean WUPB, int FSDI, int NumAntiColSlot, int MaxRate){
        int ret = ERR_SUCCESS;

        try {
            // The WUPB flag is sent as 1 or 0.
            ret = mService.typeBActiveEx(PUPI, AFI, WUPB == true ? 0x01:0x00, FSDI, NumAntiColSlot, MaxRate);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
    /** TYPE A 14443-4 COMMANDS */
	
	/**
	 * Activates the type A card through RATS command.
	 * @param AutoBR Try to increase the baudrate. 0: AutoBR is disabled, otherwise autodetect card capabilities.
	 * @param ATS Buffer to receive the ATS when card activation success.
	 * @return Status code
	 */
    public int RATS(int AutoBR, byte[] ATS){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        // Cleared first so that a disconnect leaves getATSLen at 0.
        bATSLen = 0;
		
        try {
            ret = mService.RATS(AutoBR, ATS, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        bATSLen = tmp[0];
        return ret;
    }
	
	/**
	 * Activates the type A card through RATS command.
	 * @param AutoBR Try to increase the baudrate. 0: AutoBR is disabled, otherwise autodetect card capabilities.
	 * @param ATS Buffer to receive the ATS when card activation success.
	 * @param MaxRate Baud rate for PCD to PICC communication. This parameter is reserved, always fill it with zero.
	 * @param FSDI Value of frame size that the host is able to receive. This parameter is reserved, always fill it with zero.
	 * @return Status code
	 */
    public int RATSEx(int AutoBR, byte[] ATS, int MaxRate, int FSDI){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        bATSLen = 0;

        try {
            ret = mService.RATSEx(AutoBR, ATS, MaxRate, FSDI, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        bATSLen = tmp[0];
        return ret;
    }
	
	/**
	 * Exchanges a command with the activated card.
	 * @param SBuf Contains the command.
	 * @param RBuf Buffer to receive the response of the card.
	 * @return Status code
	 */
    public int APDU(byte[] SBuf, byte[] RBuf){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        // Cleared first; APDU shares usRLen with the transparent calls and remoteProcedureCall.
        usRLen = 0;

        try {
            ret = mService.APDU(SBuf, RBuf, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        usRLen = tmp[0];
        return ret;
    }
	
	/**
	 * Sends a DESELECT command to the currently selected card as described in ISO/IEC 14443 part 4.
	 * @return Status code
	 */
    public int deselect(){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.deselect();
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Carrier is switched off, later it will be switched on again and executes a minimal power-up sequence.
	 * @return Status code
	 */
    public int nakPoll(){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.nakPoll();
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
    /** TRANSPARENT COMMAND */
	
	/**
	 * Communicates with an active card, the protocol layer of the communication is left to module.
	 * @param SBuf Buffer that contains the data to transmit to card.
	 * @param RBuf Buffer to receive the data sent by the card.
	 * @return Status code
	 */
    public int tclTransparent(byte[] SBuf, byte[] RBuf){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        usRLen = 0;
		
        try {
            ret = mService.tclTransparent(SBuf, RBuf, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        usRLen = tmp[0];
        return ret;
    }
	
	/**
	 * Communicates with an active transparently.
	 * @param SBuf Buffer that contains the data to transmit to card.
	 * @param RBuf Buffer to receive the data sent by the card.
	 * @param TxCrcEnable Enable or disable the PCD to PICC cyclic redundancy check generation. True: enable, False disable.
	 * @param RxCrcEnable Enable or disable the PICC to PCD cyclic redundancy check generation. True: enable, False disable.
	 * @return Status code
	 */
    public int tclTransparentEx(byte[] SBuf, byte[] RBuf, boolean TxCrcEnable, boolean RxCrcEnable){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        usRLen = 0;
		
        try {
            ret = mService.tclTransparentEx(SBuf, RBuf, TxCrcEnable == true? 0x01:0x00, RxCrcEnable == true? 0x01:0x00, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        usRLen = tmp[0];
        return ret;
    }
	
	/**
	 * Communicates with an active card at very low level, without applying any of the most typical features of a transparent protocol.
	 * @param SBuf Buffer that contains the data to transmit to card.
	 * @param TxLastBits Number of valid bits in the last sent byte.
	 * @param RBuf Buffer to receive the data sent by the card.
	 * @param TxCrcEnable Enable or disable the PCD to PICC cyclic redundancy check generation. True: enable, False disable.
	 * @param RxCrcEnable Enable or disable the PICC to PCD cyclic redundancy check generation. True: enable, False disable.
	 * @param ParityEnable Enable or disable the parity checking. True: enable, False disable.
	 * @return Status code
	 */
    public int tclTransparentRaw(byte[] SBuf, int TxLastBits, byte[] RBuf, boolean TxCrcEnable, boolean RxCrcEnable, boolean ParityEnable){
        int ret = ERR_SUCCESS;
        // usRLen and bRLastBits are set only when the binder call returns; on disconnect they keep
        // their previous values.
        int[] RLenTemp = new int[1];
        int[] RxLastBitsTemp = new int[1];
		
        try {
            ret = mService.tclTransparentRaw(SBuf, TxLastBits, RBuf, RLenTemp, RxLastBitsTemp, TxCrcEnable == true? 0x01:0x00, RxCrcEnable == true? 0x01:0x00, ParityEnable == true? 0x01:0x00);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        usRLen = RLenTemp[0];
        bRLastBits = RxLastBitsTemp[0];
        return ret;
    }
	
	/**
	 * Defines a global timeout for receiving data through the transparent communication. 
	 * @param Timeout Timeout in milliseconds.
	 * @return Status code
	 */
    public int tclSetTimeout(int Timeout){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.tclSetTimeout(Timeout);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
    /** FELICA COMMANDS */
	
	/**
	 * Checks if FeliCa cards are present and if so enumerates them.
	 * @param IDm Contains the Manufacturer ID of the card.
	 * @param PMm Contains the Manufacturer Parameter of the card.
	 * @return Status code
	 */
    public int felicaPolling(byte[] IDm, byte[] PMm){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.felicaPolling(IDm, PMm);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Checks if FeliCa cards are present using the given poll command.
	 * @param Payload poll command to transmit
	 * @param IDm 8 byte buffer to receive the IDm
	 * @param PMm 8 byte buffer to receive the PMm
	 * @return Status code
	 */
    public int felicaPollingEx(byte[] Payload, byte[] IDm, byte[] PMm){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.felicaPollingEx(Payload, IDm, PMm);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Function to send a FeliCa command to the selected card.
	 * @param TxBuf Contains the length of the command, the command code and the command data sent to the card. The first byte must contain the length of the data sent to the card.
	 * @param RxBuf Buffer which receives the response from the card, the first byte contains the number of data bytes that follow including the responde code.
	 * @param Timeout Timeout in milliseconds.
	 * @return Status code
	 */
    public int felicaReadWrite(byte[] TxBuf, byte[] RxBuf, int Timeout){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        RxLen = 0;
		
        try {
            ret = mService.felicaReadWrite(TxBuf, RxBuf, Timeout, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        RxLen = tmp[0];
        return ret;
    }
	
	/**
	 * Function to send a FeliCa command to the selected card.
	 * @param TxBuf Contains the command sent to the card.
	 * @param RxBuf Buffer which receives the response from the card.
	 * @param Timeout Timout in miliseconds.
	 * @return Status code
	 */
    public int felicaReadWriteRaw(byte[] TxBuf, byte[] RxBuf, int Timeout){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        RxLen = 0;
		
        try {
            ret = mService.felicaReadWriteRaw(TxBuf, RxBuf, Timeout, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        RxLen = tmp[0];
        return ret;
    }
	
	/**
	 * Polls for FeliCa cards and stores the responses, available through getFelicaPollResp.
	 * @param usSystemCode The System Code of the card to be polled.
	 * @param ucRequestCode Decides whether system code data is supplied in the response.
	 * @param ucNumOfCards Number of cards to be polled for.
	 * @return status code; the number of responses is available through getRespNum
	 */
    public int felicaPollingCards(int usSystemCode, byte ucRequestCode, int ucNumOfCards){
        int ret = ERR_SUCCESS;
        int i=0, j=0, k=0;
        int[] tmp = new int[1];
		
        // Cleared first so that a disconnect reports no responses. pstResp then still holds the
        // previous poll.
        RespNum = 0;
        
        try {
            // The service fills the static pstRespMax arrays; the results are copied out of them
            // below.
            ret = mService.felicaPollingCards(usSystemCode, ucRequestCode, ucNumOfCards, pstRespMax.IDm, pstRespMax.PMm, pstRespMax.ReqDataEn, pstRespMax.ReqData, tmp);
            RespNum = tmp[0];
            // Sized from the count the service reports, whatever ret says. A count of 0 gives an
            // empty array.
            pstResp = new FelicaPollResp[RespNum];
            
            // IDm and PMm are packed as 8 bytes per card
            for(i = 0 ; i < RespNum; i++){
                pstResp[i] = new FelicaPollResp();
                // ReqDataEn holds one entry per card, at index i.
                pstResp[i].ReqDataEn = pstRespMax.ReqDataEn[i];
                
                // j runs across all cards, so card i takes bytes 8i to 8i+7. For example, card 2
                // reads IDm and PMm bytes 16 to 23.
                for(k = 0; k < 8; k++){
                    pstResp[i].IDm[k] = pstRespMax.IDm[j];
                    pstResp[i].PMm[k] = pstRespMax.PMm[j];
                    j++;
                }
            }
            
            // j has to restart because the first loop left it at 8 times RespNum. k stays 0 and
            // only offsets within each card's 2-byte ReqData.
            i = 0;
            j = 0;
            k = 0;
            
            // ReqData is packed as 2 bytes per card
            for(i = 0 ; i < RespNum; i++){
                // Card i takes ReqData bytes 2i and 2i+1, e.g. card 3 reads bytes 6 and 7.
                pstResp[i].ReqData[k] = pstRespMax.ReqData[j];
                pstResp[i].ReqData[k + 1] = pstRespMax.ReqData[j + 1];
                j+=2;
            }
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Unformatted communication with a FeliCa card.
	 * @param TxBuf Contains the length information, the command code and the command data of the command sent to the card.
	 * @param RxBuf The received response from the FeliCa card.
	 * @param Timeout Timeout value.
	 * @return Status code
	 */
    public int felicaCommunicateThru(byte[] TxBuf, byte[] RxBuf, int Timeout){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        // Cleared first so that a disconnect leaves getThruRxLen at 0.
        ThruRxLen = 0;
		
        try {
            ret = mService.felicaCommunicateThru(TxBuf, RxBuf, Timeout, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        ThruRxLen = tmp[0];
        return ret;
    }
	
    /** PAYPASS COMMANDS */
	
	/**
	 * Checks if a MasterCard PayPass card is present in field and if so, enumerates them.
	 * @param CSN Buffer to receive the UID sent by the card, this is the result after anti-collision and select.
	 * @param Timeout Timeout value.
	 * @return Status code
	 */
    public int ppPolling(byte[] CSN, int Timeout){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        // Cleared first so that a disconnect leaves getPPPollingCSNLen at 0.
        ppPollingCSNLen = 0;
		
        try {
            ret = mService.ppPolling(CSN, Timeout, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        ppPollingCSNLen = tmp[0];
        return ret;
    }
	
	/**
	 * Activates a MasterCard PayPass card. 
	 * @param CSN Buffer of the card.
	 * @return Status code
	 */
    public int ppActivation(byte[] CSN){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.ppActivation(CSN);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Exchanges a command with the activated card.
	 * @param TxBuf Buffer that contains the command.
	 * @param RxBuf Buffer to receive the response of the card.
	 * @param RxSize Maximum size of the expected response.
	 * @return Status code
	 */
    public int ppAPDU(byte[] TxBuf, byte[] RxBuf, int RxSize){
        int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
        ppAPDURxLen = 0;

        try {
            ret = mService.ppAPDU(TxBuf, RxBuf, RxSize, tmp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        ppAPDURxLen = tmp[0];
        return ret;
    }
	
	/**
	 * Waits for the card to be removed from the field or for the timeout.
	 * @param Timeout Timeout value.
	 * @return Status code
	 */
    public int ppRemoval(int Timeout){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.ppRemoval(Timeout);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
    /** ECP COMMANDS */
	
	/**
	 * Polls type V cards.
	 * @param TypeVCmd Type V command buffer.
	 * @param CSN Buffer to receive the UID sent by the card, this is the result after anti-collision and select.
	 * @return Status code; the detected technology is available through getTechn.
	 */
    public int ecpPollingV2(byte[] TypeVCmd, byte[] CSN){
        int ret = ERR_SUCCESS;
        int[] TechnTemp = new int[1];
        // The CSN length comes back in a signed byte. ulTechn and bCSNLen are updated only when
        // the binder call returns.
        byte[] CSNLenTemp = new byte[1];

        try {
            ret = mService.ecpPollingV2(TypeVCmd, TechnTemp, CSN, CSNLenTemp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        ulTechn = TechnTemp[0];
        bCSNLen = CSNLenTemp[0];
        return ret;
    }
	
	/**
	 * For pass-through mode only.
	 * @param PollTechn the technology for the polling, PCD will polling for this technology. Bit 0 for Type A, bit 1 for Type B, Bit 2 for Type V. Bit 3 for Felica.
	 * @param TypeVCmd Type V command buffer.
	 * @param CardInfo 
	 * @return Status code; the detected technology is available through getTechn.
	 */
    public int ecpPollingV2Ex(int PollTechn, byte[] TypeVCmd, byte[] CardInfo){
        int ret = ERR_SUCCESS;
        int[] DetectedTechnTemp = new int[1];
        int[] CardInfoLenTemp = new int[1];
		
        try {
            ret = mService.ecpPollingV2Ex(PollTechn, TypeVCmd, DetectedTechnTemp, CardInfo, CardInfoLenTemp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        // Set only when the binder call returns; on disconnect getTechn and getCardInfoLen keep
        // their previous values.
        ulTechn = DetectedTechnTemp[0];
        usCardInfoLen = CardInfoLenTemp[0];
        return ret;
    }
	
    /** GET CHARACTERSTIC INFORMATION */
	
	/**
	 * Gets the 2 bytes response of ATQA from a type A cards.
	 * @param ATQA Buffer to receive the ATQA sent by the card.
	 * @return Status code
	 */
    public int getTypeAAtqa(byte[] ATQA){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.getTypeAAtqa(ATQA);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Gets the 1 byte response of SAK from a type A cards.
	 * @param SAK Buffer to receive the SAK sent by the card.
	 * @return Status code
	 */
    public int getTypeASak(byte[] SAK){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.getTypeASak(SAK);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Gets the ATQB response from a type B cards.
	 * @param ATQB Buffer to receive the ATQB sent by the card.
	 * @return Status code
	 */
    public int getTypeBAtqb(byte[] ATQB){
        int ret = ERR_SUCCESS;
        // The length comes back in a signed byte; bATQBLen is shared with REQB and WUPB.
        byte[] ATQBLenTemp = new byte[1];

        try {
            ret = mService.getTypeBAtqb(ATQB, ATQBLenTemp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        bATQBLen = ATQBLenTemp[0];
        return ret;
    }
	
	/**
	 * Gets the technology used by the just detected card.
	 * @param Tech Buffer to receive the detected technology.
	 * @return Status code
	 */
    public int getDetectedTech(int[] Tech){
        int ret = ERR_SUCCESS;

        try {
            ret = mService.getDetectedTech(Tech);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        // Copies the first element the service wrote, so Tech needs at least one element. On
        // disconnect neither Tech nor ulTechn is written.
        ulTechn = Tech[0];
        return ret;
    }
	
	/**
	 * Gets the 2 bytes response of ATQA from a 14443 part 3 type A cards.
	 * @param ATQA Buffer to receive the ATQA sent by the card.
	 * @return Status code
	 */
    public int getI14443p3aAtqa(byte[] ATQA){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.getI14443p3aAtqa(ATQA);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Gets the 1 byte response of SAK from a 14443 part 3 type A cards.
	 * @param SAK Buffer to receive the SAK sent by the card.
	 * @return Status code
	 */
    public int getI14443p3aSak(byte[] SAK){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.getI14443p3aSak(SAK);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
	
	/**
	 * Gets the ATQB response from a 14443 part 3 type B cards.
	 * @param ATQB Buffer to receive the ATQB sent by the card.
	 * @return Status code
	 */
    public int getI14443p3bAtqb(byte[] ATQB){
        int ret = ERR_SUCCESS;
        byte[] ATQBLenTemp = new byte[1];

        try {
            ret = mService.getI14443p3bAtqb(ATQB, ATQBLenTemp);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        bATQBLen = ATQBLenTemp[0];
        return ret;
    }
	
	/**
	 * Gets the CtCL firmware checksum value.
	 * @param Checksum Checksum of firmware
	 * @return Status code; the checksum length is available through getChecksumLen.
	 */	
	public int getPcdFwChecksum(byte[] Checksum){
        int ret = ERR_SUCCESS;
        int[] ChecksumLenTemp = new int[1];
		
		try{
            ret = mService.getPcdFwChecksum(Checksum, ChecksumLenTemp);
        }catch(RemoteException e){
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        // Set only when the binder call returns; on disconnect getChecksumLen keeps its previous
        // value.
        ChecksumLen = ChecksumLenTemp[0];
        return ret;
	}
	
    /** CONFIGUARTION FUNCTION */
	
	/**
	 * Sets various configuration parameters.
	 * @param Config Hex value of the configuration items.
	 * @param Value Defines the value of the configuration item.
	 * @return Status code
	 */
    public int setConfiguration(int Config, int Value){
        int ret = ERR_SUCCESS;
		
        try {
            ret = mService.setConfiguration(Config, Value);
            return ret;
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
    }
    
	/**
	 * Retrieves configuration parameter.
	 * @param Config Configuration parameter stored in Value.
	 * @param Value Receives the value of the configuration item.
	 * @return Status code
	 */
    public int getConfiguration(int Config, int[] Value){
		int ret = ERR_SUCCESS;
		
        try{
			// Value is filled by the service and not kept in a field. It needs at least one
			// element.
			ret = mService.getConfiguration(Config, Value);
        }catch(RemoteException e){
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }
		return ret;
	}
    
	/**
	 * Sends various specific commands that are available for certain reader models.
	 * @param Send Buffer holding the command to send.
	 * @param Recv The pointer to the buffer holding the result of the command.
	 * @return Status code
	 */
    public int remoteProcedureCall(byte[] Send, byte[] Recv){
		int ret = ERR_SUCCESS;
        int[] tmp = new int[1];
		
        try{
			ret = mService.remoteProcedureCall(Send, Recv, tmp);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
        // Shares usRLen with APDU and the transparent calls, so getRLen reflects this call only
        // until one of those runs.
        usRLen = tmp[0];
        return ret;
	}
	
    /**
	 * Gets CTEx module information.
	 * @param Information Receives the module information.
	 * @return Status code
	 */
	public int getModuleInformation(byte[] Information){
		int ret = ERR_SUCCESS;

        try{
			ret = mService.getModuleInformation(Information);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
		return ret;
	}
	
	/**
	 * Send REQ command to all cards in the field and receive the response. If you want to get the unique identifier, use function cts512bIdentify after this function. If you select one of them, you have to use function cts512bSelect after that.
	 * @param data Buffer to receive the response.
	 * @return Status code
	 */
	public int cts512bReqt(byte[] data){
		int ret = ERR_SUCCESS;

        try{
			ret = mService.cts512bReqt(data);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
		return ret;
	}

	/**
	 * Send an identify command to all cards in the field. If you select one of them, you have to use function cts512bSelect after that.
	 * @param NB
	 * @param SN Serial number of card.
	 * @return Status code
	 */
	public int cts512bIdentify(byte[] NB, byte[] SN){
		int ret = ERR_SUCCESS;

        try{
			ret = mService.cts512bIdentify(NB, SN);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
		return ret;
	}

	/**
	 * Send an select command to specified card in the field.
	 * @param NB
	 * @param SN Serial number of card.
	 * @return Status code
	 */
	public int cts512bSelect(byte[] NB, byte[] SN){
		int ret = ERR_SUCCESS;

        try{
			ret = mService.cts512bSelect(NB, SN);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
		return ret;
	}

	/**
	 * Read 1 block data of I-Code SLI.
	 * @param Address Which address would you want to read data of I-Code card.
	 * @param Data Data of read block data.
	 * @return Status code
	 */
	public int cts512bRead(int Address, byte[] Data){
		int ret = ERR_SUCCESS;

        try{
			ret = mService.cts512bRead(Address, Data);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
		return ret;
	}

	/**
	 * Write 1 block data of I-Code SLI.
	 * @param Address Which address would you want to write data of I-Code card.
	 * @param Data Data to write.
	 * @param WrittenData Data of writed block data.
	 * @return Status code
	 */
	public int cts512bWrite(int Address, byte[] Data, byte[] WrittenData){
		int ret = ERR_SUCCESS;

        try{
			ret = mService.cts512bWrite(Address, Data, WrittenData);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
		return ret;
	}

	/**
	 * Update 1 block data of I-Code SLI.
	 * @param Address Which address would you want to update data of I-Code card.
	 * @param Data Data to write.
	 * @return Status code
	 */
	public int cts512bUpdate(int Address, byte[] Data){
		int ret = ERR_SUCCESS;

        try{
			ret = mService.cts512bUpdate(Address, Data);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
		return ret;
	}

	/**
	 * Deactivate the specified I-Code SLI card.
	 * @param SN Serial number of card.
	 * @return Status code
	 */
	public int cts512bDesactivate(byte[] SN){
		int ret = ERR_SUCCESS;

        try{
			ret = mService.cts512bDesactivate(SN);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
		return ret;
	}

	/**
	 * Read more than 1 block data of I-Code SLI.
	 * @param Address Which address would you want to read data of I-Code card.
	 * @param Data Data of read block data.
	 * @return Status code
	 */
	public int cts512bMultiRead(int Address, byte[] Data){
		int ret = ERR_SUCCESS;

        try{
			ret = mService.cts512bMultiRead(Address, Data);
		}catch(RemoteException e){
			Log.d(TAG, e.toString());
			init(0);
			return ERR_DISCONNECT;
		}
		
		return ret;
	}

    /**
     * Passes through the service result; on disconnect it tries one rebind and returns
     * ERR_DISCONNECT.
     */
    public int cmStartEmulation(){
        int ret = ERR_SUCCESS;

        try{
            ret = mService.cmStartEmulation();
        }catch(RemoteException e){
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;
    }

    public int cmStopEmulation(){
        int ret = ERR_SUCCESS;

        try{
            ret = mService.cmStopEmulation();
        }catch(RemoteException e){
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;
    }

    /**
     * baRxBuf and usRxLen are filled by the service and not kept in fields, so no getter reports
     * this length.
     */
    public int cmReadApduCommand(int usOption, byte[] baRxBuf, int[] usRxLen){
        int ret = ERR_SUCCESS;

        try{
            ret = mService.cmReadApduCommand(usOption, baRxBuf, usRxLen);
        }catch(RemoteException e){
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;
    }

    /**
     * usWrittenLen is filled by the service and not kept in a field.
     */
    public int cmWriteApduCommand(int usOption, byte[] baTxBuf, int[] usWrittenLen){
        int ret = ERR_SUCCESS;

        try{
            ret = mService.cmWriteApduCommand(usOption, baTxBuf, usWrittenLen);
        }catch(RemoteException e){
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;
    }

    /**
     * ulStatus is filled by the service and not copied to bStatus, so getStatus does not reflect
     * it.
     */
    public int cmGetStatus(int[] ulStatus){
        int ret = ERR_SUCCESS;

        try{
            ret = mService.cmGetStatus(ulStatus);
        }catch(RemoteException e){
            Log.d(TAG, e.toString());
            init(0);
            return ERR_DISCONNECT;
        }

        return ret;
    }
	
	/**
	 * Read the iclass csn from the card in the fields
	 * @param CSN The serial number from your cards
	 * @return Status code
	 */
    public int iclassGetCSN(byte[] CSN){
        int ret = ERR_SUCCESS;
        // The length comes back in a signed byte, as in typeAActiveFromIdle; bCSNLen is cleared
        // first so a disconnect leaves it at 0.
        byte[] CSNLen = new byte[1];
        bCSNLen = 0;
		
        try {
            ret = mService.iclassGetCSN(CSN, CSNLen);
        }catch(RemoteException e) {
            Log.d(TAG, e.toString());
            init(0); 
            return ERR_DISCONNECT;
        }
        bCSNLen = CSNLen[0];
        return ret;
    }


    /**
     * Looks the binder up by name. Returns ERR_SUCCESS when found and -1 otherwise.
     */
    private int getAPIService(){
        IBinder binder = null;
		
        Log.d(TAG, "getCLAPIService");
        try
        {
            /* ServiceManager is a hidden API, so getService is looked up by reflection. */
            Method   getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            // ServiceManager.getService is static, so invoke takes no receiver.
            binder = (IBinder)getService.invoke(null, SERVICE_NAME);

        }
        catch(Exception e)
        {
            // Any failure of the reflective lookup is logged and then handled like a missing
            // service.
            Log.d(TAG, e.toString()); 
        }

        if(binder != null){
            // Replaces the static proxy for every instance. A failed lookup leaves the earlier proxy
            // in place.
            mService = ICLAPI.Stub.asInterface(binder);
            Log.d(TAG, "Find CL binder");
            return ERR_SUCCESS;
        }
        Log.d(TAG, "Service is null."); 
        return -1;
    }
}
