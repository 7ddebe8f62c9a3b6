package android.binder.aidl;

/** The terminal's contact smart-card and memory-card service, registered as android.binder.sc. */
interface ISCAPI {
    int status(int ID, out byte[] Status);
    int powerOff(int ID);
    int enterTIBC(int ID);
    int resetEMV(int ID, int Volt, out byte[] ATR, out byte[] ATRLenCardType);
    int resetISO(int ID, int Volt, out byte[] ATR, out byte[] ATRLenCardType);
    int warmResetEMV(int ID, int Volt, out byte[] ATR, out byte[] ATRLenCardType);
    int warmResetISO(int ID, int Volt, out byte[] ATR, out byte[] ATRLenCardType);
    int commonReset(int ID, int TA1, int ColdReset, int EMV, int PTS, int IFSD, int Volt, out byte[] ATR, out byte[] ATRLenCardType);
    int sendAPDUEx(int ID, in byte[] SBuf, out byte[] RBuf, out int[] RLen);
    int sendAPDU(int ID, in byte[] SBuf, out byte[] RBuf, out byte[] RLen);
    int setPBOC(int Enable);
    int I2CCReset(int BufLen, out byte[] Buf, out int[] Len);
    int I2CReadMemoryEx(int Cmd, int NumAddr, int Addr, int DummyRead, int BufLen, out byte[] Buf, out int[] Len);
    int I2CWriteMemoryEx(int Cmd, int NumAddr, int Addr, in byte[] Buf);
    int SyncICCReset(int BufLen, out byte[] Buf, out int[] Len);
    int sc44x2ReadMainMemory(int Addr, int BufLen, out byte[] Buf, out int[] Len);
    int sc44x2WriteMainMemory(int Addr, in byte[] Buf);
    int sc44x2ReadProtectionMemory(out byte[] Buf);
    int sc44x2SetProtectionBit(int Addr);
    int sc44x2ReadSecurityMemory(out byte[] Buf);
    int sc44x2ChangePSC(in byte[] Buf);
    int sc44x2VerifyPSC(in byte[] Buf);
    int sc44x8WriteMemoryWithoutPBit(int Addr, in byte[] Buf);
    int sc44x8WriteMemoryWithPBit(int Addr, in byte[] Buf);
    int sc44x8WritePBitWithDataCompare(int Addr, in byte[] Buf);
    int sc44x8ReadMemoryWithoutPBit(int Addr, int BufLen, out byte[] Buf, out int[] Len);
    int sc44x8ReadMemoryWithPBit(int Addr, int BufLen, out byte[] Buf, out byte[] PBit, out int[] Len);
    int sc44x8VerifyPSC(in byte[] Buf);
    int sc44x6ReadData(int Addr, int BufLen, out byte[] Buf, out int[] Len);
    int sc44x6WriteData(int Addr, in byte[] Buf);
    int sc44x6Reload(int CounterBak, int BitNum);
    int sc44x6VerifyTSC(in byte[] Buf);
    int sc44x6Auth(int ExtAuth, int Key, int NumClk, in byte[] Challenge, out byte[] RepBits);
    int SLE44x4ReadMemoryEx(int Addr, int BufLen, out byte[] Buf, out int[] Len);
    int SLE44x4VerifyUserCode(in byte[] Buf);
    int SLE44x4VerifyMemoryCode(in byte[] Buf);
    int SLE44x4WriteMemory(int Addr, in byte[] Buf);
    int SLE44x4EraseMemory(int Addr, int Len);
    int SLE44x4BlowFuse();
    int SLE44x4EnterTestMode();
    int SLE44x4ExitTestMode();
}
