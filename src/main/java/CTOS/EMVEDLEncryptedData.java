package CTOS;

// Result of CtEMVEDL.getEncryption(): the encrypted EMV data and its KSN.
public class EMVEDLEncryptedData {
	public int encryptedDataLen;
	public byte[] encryptedData;

	public int KSNLen;
	public byte[] KSN;
}
