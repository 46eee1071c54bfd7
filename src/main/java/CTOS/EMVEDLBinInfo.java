package CTOS;

// Information in the White List for the matched BIN, filled by CtEMVEDL.getWhiteListMatchedBinInfo().
public class EMVEDLBinInfo {
	public boolean isMatch;

	// BIN range: binStart and binEnd are both binLen bytes long.
	public int binLen;
	public byte[] binStart;
	public byte[] binEnd;

	public int brandLen;
	public byte[] brand;

	public int typeLen;
	public byte[] type;

	public boolean gotCipher;
	public boolean isCipher;

	public boolean gotPanLen;
	public int panLenMin;
	public int panLenMax;
	public boolean invalidPanLen;

	public boolean gotMaskDigit;
	public int maskDigit1_BeginOfPan;
	public int maskDigit2_EndOfPan;
	public int maskDigit2_AfterDelimiter;

	// prompt type 1: expiry date
	public boolean gotExpdate;
	public boolean expdatePrompt;
	public int expdateLenMin;
	public int expdateLenMax;
	public int expdateFormatLen;
	public byte[] expdateFormat;
	public int expdateLabelLen;
	public byte[] expdateLabel;

	// prompt type 2: CVV
	public boolean gotCVV;
	public boolean cvvPrompt;
	public int cvvLenMin;
	public int cvvLenMax;
	public int cvvFormatLen;
	public byte[] cvvFormat;
	public int cvvLabelLen;
	public byte[] cvvLabel;

	// prompt type 3: postcode
	public boolean gotPostcode;
	public boolean postcodePrompt;
	public int postcodeLenMin;
	public int postcodeLenMax;
	public int postcodeFormatLen;
	public byte[] postcodeFormat;
	public int postcodeLabelLen;
	public byte[] postcodeLabel;

	// prompt type 4: address
	public boolean gotAddr;
	public boolean addrPrompt;
	public int addrLenMin;
	public int addrLenMax;
	public int addrFormatLen;
	public byte[] addrFormat;
	public int addrLabelLen;
	public byte[] addrLabel;
}
