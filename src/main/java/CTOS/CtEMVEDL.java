/*
 * Gives Android apps a Java front end to an EMV data service reached over Binder: each public
 * CtEMVEDL method forwards to the private EMVEDLClass, which either stores an encryption setting
 * locally or builds a request, wraps it with SrvcDispatchPacker, sends it through
 * IEMVEDLAPI.serviceDispatch and parses the reply. Every service call allocates a fresh 2048-byte
 * array that carries the request out and is then read back as the reply, so the packer's offsets
 * decide where each reply field is found. The encryption settings (mode, key slot, cipher method,
 * ICV, keys, tag and token lists) live in EMVEDLClass fields and are sent only when getEncryption
 * runs with mode 1, so they must be set before it. getRtnString returns the string stored by the
 * last getWDBPath, so getWDBPath must run first. A result is the service's own return code, a
 * d_JAR_ERR_ code from this file, or a nonzero value passed back by serviceDispatch.
 */
package CTOS;

import android.binder.aidl.IEMVEDLAPI;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.security.MessageDigest;

public class CtEMVEDL {
	/**
	 * Created together with each CtEMVEDL object; its constructor looks up the Binder service and
	 * can block for about two minutes when the service is absent, so constructing CtEMVEDL is not
	 * instant.
	 */
	private EMVEDLClass edl = new EMVEDLClass();
	
	// Fail return codes reported by EMVEDLClass.
	// Fail return code : Function not perform
	public final static int d_JAR_ERR_FUN_NOT_PERFORM						= 0x0E010001;
	// Fail return code : package command or input data error
	public final static int d_JAR_ERR_PACK_DATA_ERROR						= 0x0E010002;
	// Fail return code : unpackage return code or output data error
	public final static int d_JAR_ERR_UNPACK_DATA_ERROR						= 0x0E010003;
	// Fail return code : RSP data missing
	public final static int d_JAR_ERR_RSP_DATA_MISSING						= 0x0E010004;
	// Fail return code : RSP data length error
	public final static int d_JAR_ERR_RSP_DATA_LEN_ERROR					= 0x0E010005;
	// Fail return code : RSP data format incorrect
	public final static int d_JAR_ERR_RSP_DATA_FORMAT_INCORRECT				= 0x0E010006;
	// Fail return code : package command or input data error for service
	public final static int d_JAR_ERR_SRVC_PACK_DATA_ERROR					= 0x0E010007;
	// Fail return code : unpackage return code or output data error for service
	public final static int d_JAR_ERR_SRVC_UNPACK_DATA_ERROR				= 0x0E010008;
	// Fail return code : no unpackage return code and output data for service
	public final static int d_JAR_ERR_SRVC_NO_UNPACK_DATA					= 0x0E010009;
	// Fail return code : Service error
	public final static int d_JAR_ERR_SERVICE_ERROR							= 0x0E01000A;
	
	// Layout of the serial buffer exchanged with the service
	final static int d_SERIAL_BUF_START_INDEX_FOR_CMD_ID					= 4;
	/**
	 * Request layout written by SrvcDispatchPacker.pack: bytes 0-3 hold the count of all bytes
	 * after them, 4-7 the command id, 8-11 the payload length, and the payload starts at 12; every
	 * multi-byte field is big-endian.
	 */
	final static int d_SERIAL_BUF_START_INDEX_FOR_INPUT_DATA_LEN			= 8;
	final static int d_SERIAL_BUF_START_INDEX_FOR_INPUT_DATA				= 12;
	/**
	 * In a reply, the data length follows the 4-byte total, at offset 4.
	 */
	final static int d_SERIAL_BUF_START_INDEX_FOR_OUTPUT_DATA_LEN			= 4;
	/**
	 * Size of every request and reply array; with the 12-byte header a payload may be at most 2036
	 * bytes, and a larger one makes pack's arraycopy throw so pack returns
	 * d_JAR_ERR_SRVC_PACK_DATA_ERROR.
	 */
	private final static int d_SERIAL_DATA_BUF_MAX_SIZE						= 2048;
	
	static {
		// Runs once when the class is loaded, before any CtEMVEDL instance exists.
		CTOS_CtEMVEDL_VERSION.showVersion();
		System.out.println("Enter CtEMVEDL");
	}
	
	// initialize the EDL library.
	//return EMVEDLClass return code
	public final int initialize() {
		// Unlike the other service calls, this one first retries the service lookup when the
		// constructor did not obtain the binder.
		return edl.initializeINTERNAL();
	}
	
	// Set White List file to SmartEDL module.
	// The stream is sent in chunks followed by its SHA-1 hash, and is closed afterwards.
	//param inputStream: A inputStream of the White List file to set.
	//return EMVEDLClass return code
	public final int setWhiteListFile(InputStream inputStream) {
		// A null stream returns d_JAR_ERR_PACK_DATA_ERROR at once; an empty stream sends nothing
		// and returns d_JAR_ERR_FUN_NOT_PERFORM.
		return edl.setWhiteListFileINTERNAL(inputStream);
	}

	// Delete the White List file from SmartEDL module.
	//return EMVEDLClass return code
	public final int deleteWhiteListFile() {
		// Sends the delete command without retrying the service lookup, so a missing binder yields
		// d_JAR_ERR_PACK_DATA_ERROR.
		return edl.deleteWhiteListFileINTERNAL();
	}

	// Get information in White List for matching BIN.
	//param binInfo: The object of EMVEDLBinInfo which is used to passout information in White List.
	//return EMVEDLClass return code
	public final int getWhiteListMatchedBinInfo(EMVEDLBinInfo binInfo) {
		// binInfo is filled in place rather than replaced, so the caller keeps the same object
		// across calls.
		return edl.getWhiteListMatchedBinInfoINTERNAL(binInfo);
	}

	// Select the EMV data encryption mode.
	// getEncryption() only performs the P2PE encryption when mode 1 is set.
	//param encryptMode: encryption mode.
	//return EMVEDLClass return code
	public final int setEncMode(int encryptMode) {
		// Only stores the value and always returns 0; nothing reaches the service until
		// getEncryption.
		return edl.setEncModeINTERNAL(encryptMode);
	}
	
	// Set the encryption key slot to be used by getEncryption().
	// The encryption key set by this function replaces the one set before.
	//param keyset: Keyset of payment device's encryption key slot.
	//param keyIndex: Key index of payment device's encryption key slot.
	//return EMVEDLClass return code
	public final int setEncKey(int keyset, int keyIndex) {
		// Stored only; getEncryption sends the low 16 bits of each value, so a keyset or keyIndex
		// above 0xFFFF is cut.
		return edl.setEncKeyINTERNAL(keyset, keyIndex);
	}

	// Set cipher method to be used by getEncryption().
	//param cipherMethod: Cipher method to be used by request encryption function.
	//return EMVEDLClass return code
	public final int setCipherMethod(byte cipherMethod) {
		// Stored only, and sent as a single byte in the encryption request.
		return edl.setCipherMethodINTERNAL(cipherMethod);
	}

	// Set ICV (initialization vector) to be used by getEncryption().
	//param iCV: Initial vector.
	//param iCVLen: Initial vector length.
	//return EMVEDLClass return code
	public final int setICV(byte[] iCV, int iCVLen) {
		// The first iCVLen bytes are copied into a new array, so later changes to the caller's
		// array do not alter the request; a length beyond the array throws from this call, and a
		// length of 0 clears the ICV.
		return edl.setICVINTERNAL(iCV, iCVLen);
	}
	
	// Set session key to be used by getEncryption().
	//param sessionKey: Session key.
	//param sessionKeyLen: Session key length.
	//return EMVEDLClass return code
	public final int setSessionKey(byte[] sessionKey, int sessionKeyLen) {
		// Copied with the same rule as the ICV; its length is sent as 2 bytes, so only the low 16
		// bits of sessionKeyLen go out.
		return edl.setSessionKeyINTERNAL(sessionKey, sessionKeyLen);
	}

	// Set transport key to be used by getEncryption().
	//param transportKey: Transport key.
	//param transportKeyLen: Transport key length.
	//return EMVEDLClass return code
	public final int setTransportKey(byte[] transportKey, int transportKeyLen) {
		// Copied with the same rule as the ICV and kept in this object until another call replaces
		// it.
		return edl.setTransportKeyINTERNAL(transportKey, transportKeyLen);
	}

	// Set the EMV tags whose data is requested in encrypted form by getEncryption().
	//param numberOfTags: Number of EMV tags to request encryption.
	//param tagArray: EMV tags to request encryption.
	//return EMVEDLClass return code
	public final int requestSensitiveEmvData(int numberOfTags, int[] tagArray) {
		// Copies numberOfTags entries from tagArray; each tag is later sent as 4 big-endian bytes.
		return edl.requestSensitiveEmvDataINTERNAL(numberOfTags, tagArray);
	}
	
	// Set the EMV tags for which getEncryption() requests Tokens.
	//param numberOfTokens: Number of EMV tag to request Token.
	//param tokenArray: EMV tag to request Token.
	//return EMVEDLClass return code
	public final int requestToken(int numberOfTokens, int[] tokenArray) {
		// Copies numberOfTokens entries, but getEncryption sends only the low byte of each, so a
		// token value above 0xFF is cut.
		return edl.requestTokenINTERNAL(numberOfTokens, tokenArray);
	}

	// Get the result of EMV data encryption with the settings made before.
	//param encryptedData: Object of encryption passout result.
	//return EMVEDLClass return code
	public final int getEncryption(EMVEDLEncryptedData encryptedData) {
		// With a mode other than 1 this returns 0x00FFFFFF and leaves encryptedData untouched,
		// without contacting the service.
		return edl.getEncryptionINTERNAL(encryptedData);
	}
	
	// Change WDB path for saving White List file and etc.
	public final int changeWDBPath(String wdbPath) {
		// Sends the path as its platform-default-charset bytes; a null path is sent with length 0.
		return edl.changeWDBPathINTERNAL(wdbPath);
	}

	// Get current WDB path.
	public final int getWDBPath() {
		// Returns the result code only; the path itself is read afterwards with getRtnString.
		return edl.getWDBPathINTERNAL();
	}

	// Get the WDB path read by the last getWDBPath().
	public final String getRtnString() {
		// Null when the last getWDBPath failed or the service returned an empty path.
		return edl.getRtnStringINTERNAL();
	}
	
	
	/**
	 * Asks the service to reset the WDB path; no payload is sent and any output data in the reply
	 * is ignored.
	 */
	public final int resetWDBPath() {
		return edl.resetWDBPathINTERNAL();
	}


	/* ************************************************
	 *
	 *            INTERNAL API
	 *
	 ************************************************** */
	private class SrvcDispatchPacker {
		/**
		 * SrvcDispatchPacker is created once per service call: pack builds the request header
		 * around a payload, then unpack parses the reply found in the array; until the matching
		 * step has succeeded, the getters return 0 or d_JAR_ERR_SRVC_NO_UNPACK_DATA.
		 */
		static final String TAG = "EMV_EDLClass";
		static final int version = 1;
		
		// Input/Output buffer
		private byte[] inPackBuf = new byte[CtEMVEDL.d_SERIAL_DATA_BUF_MAX_SIZE];
		/**
		 * inPackBufLength counts every byte of the packed request, header included, so it is 12
		 * for an empty payload.
		 */
		private int inPackBufLength;
		/**
		 * The fields below are set by unpack; outDataIndex is the offset in the reply array where
		 * output data begins, just after the return code.
		 */
		private int outReturnCode;
		private int outRtnLength;
		private int outDataLength;
		private int outDataIndex;
		
		/**
		 * These flags gate the getters, so reading after a failed pack or unpack gives empty
		 * values instead of stale numbers.
		 */
		private boolean isPack = false;
		private boolean isUnpack = false;
		
		/**
		 * Returns the internal buffer itself; callers copy only getPackLen() bytes out of it.
		 */
		public byte[] getPackBuf() { return inPackBuf; }
		
		public int getPackLen() {
			if (isPack == true) return inPackBufLength;
			else return 0;
		}
		
		/**
		 * Writes the command id at 4, copies the payload to 12, and only then fills both length
		 * fields, because they depend on where the payload ends. Example: command 0x2801 with no
		 * payload gives length 12, bytes 0-3 = 8 (12 less the leading 4), bytes 4-7 = 0x00002801
		 * and bytes 8-11 = 0.
		 */
		public int pack(int commandId, byte[] data, int dataLen) {
			int intRtn = CtEMVEDL.d_JAR_ERR_SRVC_PACK_DATA_ERROR;

			int bufIndex = 0;
			
			try {
				bufIndex = CtEMVEDL.d_SERIAL_BUF_START_INDEX_FOR_CMD_ID;
				inPackBuf[bufIndex++] = (byte)(commandId >> 24);
				inPackBuf[bufIndex++] = (byte)(commandId >> 16);
				inPackBuf[bufIndex++] = (byte)(commandId >> 8);
				inPackBuf[bufIndex++] = (byte)(commandId >> 0);

				bufIndex = CtEMVEDL.d_SERIAL_BUF_START_INDEX_FOR_INPUT_DATA;
				// A null array or a non-positive dataLen sends an empty payload rather than
				// failing.
				if (dataLen > 0 && data != null) {
					System.arraycopy(data, 0, inPackBuf, bufIndex, dataLen);
					bufIndex += dataLen;
				}

				inPackBufLength = bufIndex;
				int inputDataLen = inPackBufLength - CtEMVEDL.d_SERIAL_BUF_START_INDEX_FOR_INPUT_DATA;

				// Counts the command id and payload-length fields plus the payload, so a 10-byte
				// payload gives 22 - 4 = 18.
				int temp1 = inPackBufLength - 4;		// first 4 bytes is data length 
				inPackBuf[0] = (byte)(temp1 >> 24);
				inPackBuf[1] = (byte)(temp1 >> 16);
				inPackBuf[2] = (byte)(temp1 >> 8);
				inPackBuf[3] = (byte)(temp1);
				bufIndex = CtEMVEDL.d_SERIAL_BUF_START_INDEX_FOR_INPUT_DATA_LEN;
				inPackBuf[bufIndex++] = (byte)(inputDataLen >> 24);
				inPackBuf[bufIndex++] = (byte)(inputDataLen >> 16);
				inPackBuf[bufIndex++] = (byte)(inputDataLen >> 8);
				inPackBuf[bufIndex++] = (byte)(inputDataLen >> 0);

				intRtn = 0;
				isPack = true;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
				intRtn = CtEMVEDL.d_JAR_ERR_SRVC_PACK_DATA_ERROR;
			}
			
			// only the header is dumped, the payload may carry key material
			EMVEDLTool.Debugger.addHex(TAG, "  svrdisp pack, data", inPackBuf, 0, Math.min(inPackBufLength, CtEMVEDL.d_SERIAL_BUF_START_INDEX_FOR_INPUT_DATA));
			if(intRtn != 0)
				EMVEDLTool.Debugger.addInt(TAG, "  svrdisp pack fail, rtn", intRtn);
			
			return intRtn;
		} 

		/**
		 * The code the service placed in its reply; the calling method returns it to the app as
		 * the result of the operation.
		 */
		public int getReturnCode() {
			if(isUnpack == true) return outReturnCode;
			else return CtEMVEDL.d_JAR_ERR_SRVC_NO_UNPACK_DATA;
		}

		/**
		 * Number of return-code bytes the reply used, 0 to 4 after a successful unpack.
		 */
		public int getReturnCodeLen() {
			if(isUnpack == true) return outRtnLength;
			else return 0;
		}

		
		public int getDataIndex() { 
			if(isUnpack == true) return outDataIndex;
			else return 0;
		}

		public int getDataLen() { 
			if(isUnpack == true) return outDataLength;
			else return 0;
		}
		
		/**
		 * Reply layout: 4-byte total length, 4-byte data length that must equal the total less 4,
		 * then 2 bytes of command id, 1 byte giving the return-code size (0 to 4), the return code
		 * big-endian, and output data filling the rest. Example: data length 9 with a return-code
		 * size of 2 leaves 9 - (3 + 2) = 4 output bytes starting at offset 13.
		 */
		public int unpack(byte[] data) {
			int intRtn = CtEMVEDL.d_JAR_ERR_SRVC_UNPACK_DATA_ERROR;
			
			int bufIndex = 0;
			
			int temp1;
			byte rtnLen;
			int returnCode;
			
			// Cleared first so that bufIndex + outDataLength in the dump below covers only bytes
			// that were read when parsing stops early.
			outDataLength = 0;
			
			// The label lets an unsupported return-code size leave the try at once with
			// d_JAR_ERR_RSP_DATA_FORMAT_INCORRECT.
			parse:
			try {
				temp1 = 0;
				temp1 += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 24);
				temp1 += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 16);
				temp1 += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 8);
				temp1 += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 0);
				int totalDataLen = temp1;		// first 4 bytes is data length
				
				// A zero total is reported as missing reply data, before any further field is
				// read.
				if(totalDataLen == 0) {
					intRtn = CtEMVEDL.d_JAR_ERR_RSP_DATA_MISSING;
				} else {

					int inputDataLen;
					temp1 = 0;
					temp1 += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 24);
					temp1 += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 16);
					temp1 += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 8);
					temp1 += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 0);
					inputDataLen = temp1;
					
					// The data length must be exactly the total less its own 4-byte field; any
					// mismatch is rejected before the command id or return code is touched.
					if((totalDataLen - 4) != inputDataLen) {
						intRtn = CtEMVEDL.d_JAR_ERR_RSP_DATA_LEN_ERROR;
					} else {
						// the data calculated after length and command id, is return code and output data
						if(inputDataLen < 3) {
							// Fewer than 3 bytes cannot hold the 2-byte command id and the size
							// byte.
							intRtn = CtEMVEDL.d_JAR_ERR_RSP_DATA_FORMAT_INCORRECT;
						} else {
							// skip command id
							bufIndex += 2;
							// rtnLen is a signed byte, so a size byte of 0x80 or above is negative
							// and falls to the final else.
							rtnLen = data[bufIndex++];
							returnCode = 0;

							if(rtnLen == 0) {
								// no return code bytes
							} else if(rtnLen == 1) {
								// A single return-code byte is added as a signed byte, so 0xFF
								// gives -1, while the longer forms are read unsigned.
								returnCode += data[bufIndex++];
							} else if(rtnLen == 2) {
								returnCode += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 8);
								returnCode += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 0);
							} else if(rtnLen == 3) {
								returnCode += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 16);
								returnCode += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 8);
								returnCode += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 0);
							} else if(rtnLen == 4) {
								returnCode += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 24);
								returnCode += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 16);
								returnCode += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 8);
								returnCode += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[bufIndex++]) << 0);
							} else {
								bufIndex += rtnLen;
								intRtn = CtEMVEDL.d_JAR_ERR_RSP_DATA_FORMAT_INCORRECT;
								break parse;
							}
							
							// The 3 covers the 2-byte command id and the size byte; a data length
							// not above 3 + rtnLen leaves no output.
							if(inputDataLen > 3 + rtnLen)
								outDataLength = inputDataLen - (3 + rtnLen);
							else
								outDataLength = 0;
							outDataIndex = bufIndex;
							
							// assign outputs
							outReturnCode = returnCode;
							outRtnLength = rtnLen;
							// Set last, so the getters report values only after a fully successful
							// parse.
							isUnpack = true;
							
							intRtn = 0;
						}
					}
				}
			} catch (Exception e) {
				// A reply shorter than its fields claim ends here through an index exception.
				intRtn = CtEMVEDL.d_JAR_ERR_SRVC_UNPACK_DATA_ERROR;
			}

			EMVEDLTool.Debugger.addHex(TAG, "  svrdisp unpack, data", data, 0, bufIndex + outDataLength);
			if(intRtn != 0)
				EMVEDLTool.Debugger.addInt(TAG, "  svrdisp comm fail, rtn", intRtn);
			
			return intRtn;
		}
	}
	
	/**
	 * EMVEDLClass holds the Binder proxy, the encryption settings and the last WDB path string;
	 * each service method follows the same sequence of pack, copy the packed bytes back into its
	 * data array, serviceDispatch, unpack, and then takes the service's return code as its result.
	 */
	private class EMVEDLClass {
		/**
		 * Stays null when the lookup gives up; a later service call then throws on it inside its
		 * try and returns an error code instead.
		 */
		private IEMVEDLAPI mService = null;

		static final String TAG = "EMV_EDL";
		/**
		 * Name passed to android.os.ServiceManager.getService in getAPIService.
		 */
		static final String SERVICE_EMVEDL_NAME = "android.binder.emvedl";
		
		// Encryption settings
		private int encEncryptMode = 0;

		/**
		 * The settings below persist across calls until a setter replaces them;
		 * getEncryptionP2PEINTERNAL reads all of them when it builds its request.
		 */
		private int encKeyset = 0;
		private int encKeyindex = 0;

		private byte encCipherMethod = 0;

		/**
		 * Each length equals the size of its array, because the setters allocate the array with
		 * exactly that length.
		 */
		private int encICVLen = 0;
		private byte[] encICV;

		private int encSKLen = 0;
		private byte[] encSK;

		private byte[] encTransportKey;
		private int encTransportKeyLen = 0;
		
		/**
		 * Counts of 0 with null arrays are valid defaults: the request then carries empty token
		 * and tag lists.
		 */
		private int encNumOfTags = 0;
		private int[] encTagArray;

		private int encNumOfTokens = 0;
		private int[] encTokenArray;

		// Command ids
		final static int d_CMD_EDL_INITIALIZE							= 0x00002801;
		/**
		 * Each service method writes one of these ids into bytes 4-7 of its request.
		 */
		final static int d_CMD_EDL_WHITE_LIST_FILE_SET					= 0x00002802;
		final static int d_CMD_EDL_WHITE_LIST_FILE_DELETE				= 0x00002803;
		final static int d_CMD_EDL_WHITE_LIST_MATCHED_BIN_INFO_GET		= 0x00002804;
		final static int d_CMD_EDL_CHANGE_WDB_PATH						= 0x00002805;
		final static int d_CMD_EDL_GET_WDB_PATH							= 0x00002806;
		final static int d_CMD_EDL_RESET_WDB_PATH						= 0x00002807;

		/**
		 * Used only by the P2PE encryption request.
		 */
		final static int d_CMD_SDP_TXN_DATA_PACK_AND_ENC				= 0x00002880;

	/**
	 * Looks up the service through reflection, since android.os.ServiceManager is not part of the
	 * public SDK, pausing 3000 ms after each failed try. With attempt 0 it makes up to 41 tries,
	 * about 123 seconds of waiting at worst; with any other value up to 11 tries, about 33
	 * seconds. On success mService is set and the method returns; otherwise mService is left as it
	 * was.
	 */
	private void getAPIService(int attempt) {
		int retry = 0;
		int delayms = 3000;
		int maxRetry = 40;
		int i = 0;
		
		if(attempt != 0) maxRetry = 10;
		
		for(i = retry; i <= maxRetry; i++) {
			IBinder service = null;
			if( i == 0 )
				Log.d(TAG, "Find EMVEDL Service");
			else
				Log.d(TAG, "Find EMVEDL Service, Retry : " + String.valueOf(i));

			try {
				Class localClass = Class.forName("android.os.ServiceManager");
				service = (IBinder)localClass.getMethod("getService", new Class[] { String.class } ).invoke(null, new Object[] { SERVICE_EMVEDL_NAME } );

			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
			if(service != null) {
				// Wraps the raw binder in the AIDL proxy whose serviceDispatch carries every
				// request.
				mService = IEMVEDLAPI.Stub.asInterface(service);
				Log.d(TAG, "Got EMVEDL binder");
				return;
			}
			Log.d(TAG, "EMVEDL service is null.");
			
			if(service != null)
				continue;
			
			try {
				// The pause also follows the final failed try, so the whole wait is spent before
				// the failure is logged.
				Thread.sleep(delayms);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Log.d(TAG, "Find EMVEDL Service Fail");
	}
	
	/**
	 * Blocks the constructing thread until the lookup succeeds or its tries run out.
	 */
	public EMVEDLClass() {
		getAPIService(0);
	}

	/**
	 * Written only by getWDBPathINTERNAL, which clears it before each request.
	 */
	private String mRtnString = null;

	/**
	 * Sends the initialize command with an empty payload and returns the service's return code; if
	 * the binder is still missing it first retries the lookup, for up to about 33 seconds.
	 */
	private final int initializeINTERNAL() {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.initialize");
		int intRtn = -1;
		int cmd_id = 0;
		int step = 0;

		byte[] data = null;
		data = new byte[CtEMVEDL.d_SERIAL_DATA_BUF_MAX_SIZE];

		boolean hasRspData = false;

		// assign inputs
		SrvcDispatchPacker srvcDispatchPacker = new SrvcDispatchPacker();

		if(mService == null) {
			Log.d(TAG, "EMVEDL mService is null");
			getAPIService(1);
		}
		

		try {
			intRtn = d_JAR_ERR_PACK_DATA_ERROR;
			cmd_id = d_CMD_EDL_INITIALIZE;
			
			step = 1;
			// A payload length of 0 sends only the 12-byte header; data is passed but none of it
			// is copied.
			intRtn = srvcDispatchPacker.pack(cmd_id, data, 0);
			if(intRtn == 0 && srvcDispatchPacker.getPackLen() > 0) {
				// request data packing end...
				System.arraycopy(srvcDispatchPacker.getPackBuf(), 0, data, 0, srvcDispatchPacker.getPackLen());
				// data now holds the packed request, and the reply is parsed from this same array
				// afterwards, so it serves as the buffer for both directions.
				intRtn = mService.serviceDispatch(data);
				if(intRtn != 0)
					EMVEDLTool.Debugger.addInt(TAG, "  svrdisp comm fail, rtn", intRtn);
			}
			if(intRtn == 0) {
				step = 2;
				
				// response data retrive start...
				intRtn = d_JAR_ERR_UNPACK_DATA_ERROR;
				// When unpack fails, its own error code becomes the result.
				intRtn = srvcDispatchPacker.unpack(data);
				if(intRtn == 0) {

					// From here the result is the service's code rather than a d_JAR_ERR_ value.
					intRtn = srvcDispatchPacker.getReturnCode();
					
					// Check data length
					if(srvcDispatchPacker.getDataLen() > 0) {
						hasRspData = true;
					}
				} 
				
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			// step tells which phase threw: 1 while building or sending the request, 2 while
			// reading the reply.
			if(step == 1)
				intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			else if(step == 2)
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
		} 
		
		EMVEDLTool.Debugger.addInt(TAG, "edl.initialize OUT, Rtn", intRtn);
		return intRtn;
	}
	
	
	/**
	 * Streams the file in packets of up to 1000 file bytes per read; each payload is a 1-byte kind
	 * (0 first, 1 middle, 2 last), a 4-byte length and the bytes, and the last packet holds the
	 * 20-byte SHA-1 of all file bytes sent. Example: a 1500-byte file read as 1000 and 500 bytes
	 * goes out as kind 0, then kind 1, then the hash as kind 2, three packets in all.
	 */
	public final int setWhiteListFileINTERNAL(InputStream whiteListFile) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.setWhiteListFile");
		// Stays d_JAR_ERR_FUN_NOT_PERFORM for an empty stream, because no packet is sent.
		int intRtn = CtEMVEDL.d_JAR_ERR_FUN_NOT_PERFORM;

		byte[] data = null;
		data = new byte[CtEMVEDL.d_SERIAL_DATA_BUF_MAX_SIZE];

		boolean hasRspData = false;

		int step = 0;

		// assign inputs
		SrvcDispatchPacker srvcDispatchPacker = new SrvcDispatchPacker();

		try {
			step = 1;

			// The digest covers only file bytes; the hash packet itself is never added to it.
			MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
			sha1Digest.reset();
			int sendcounter = 0;
			int totalNumRead = 0;
			int numRead;
			int index = 0;
			// Chunk buffer; 1 kind byte, 4 length bytes and 1000 data bytes fit well inside the
			// 2036-byte payload limit.
			byte[] byteBuffer = new byte[1000];
			byte[] hashbuf = null;
			boolean doneReadrecv;

        
			if(whiteListFile == null) {
				// Returns before the OUT debug line is written.
				return CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			} else {
				// Each pass sends one packet; the loop ends after the hash packet, because
				// doneReadrecv is true only when file bytes were read.
				do {
				
					boolean lastPacket = false;
					doneReadrecv = false;
	
					numRead = whiteListFile.read(byteBuffer);
					if (numRead > -1) {				
             			doneReadrecv = true;
             		}
             		else {
        				// End of stream on the very first read means an empty file, which leaves
        				// the loop without sending anything.
        				if (numRead == -1 && sendcounter > 0){	
        					// end of stream: the SHA-1 hash is sent as the last packet
        				    lastPacket = true;
        				}
        				else
        				{
        					break;
        				}		
	        		}

					int temp;
					index=0;
					Log.d(TAG, "sendcounter : "+ String.format("%d",sendcounter));
					Log.d(TAG, "White list Input Data(Buff) "+ EMVEDLTool.Converter.byteArray2HexString(byteBuffer, numRead));

					// The kind depends on position only: a file read in one chunk is sent as kind
					// 0 and then the hash as kind 2, never kind 1.
					if(sendcounter == 0){
						data[index++] = (byte)0;		//  first packet
					}
					else if(lastPacket==true){
						data[index++] = (byte)2;		//  last packet
					}
					else {	
						data[index++] = (byte)1;		//  middle packet
					}

					//  bufferAppendWhiteListData
					if(lastPacket==false){
						Log.d(TAG, "numRead : "+ String.format("%d",numRead));
						sha1Digest.update(byteBuffer, 0, numRead);

					}	
					else{
						hashbuf = sha1Digest.digest();
						// A SHA-1 digest is always 20 bytes; it is placed in byteBuffer so the
						// same length and copy code below sends it.
						numRead = 20;
						System.arraycopy(hashbuf, 0, byteBuffer, 0, numRead);
						Log.d(TAG, "Hash(sha1) "+ EMVEDLTool.Converter.byteArray2HexString(hashbuf, numRead));

					}

					// inputBuf
					temp = numRead;
					data[index++] = (byte)(temp>>24);
					data[index++] = (byte)(temp>>16);
					data[index++] = (byte)(temp>>8);
					data[index++] = (byte)(temp>>0);

					System.arraycopy(byteBuffer, 0, data, index, numRead);
					index = index + numRead;
					Log.d(TAG, "White list Input Data(Out) "+ EMVEDLTool.Converter.byteArray2HexString(data, index));

					Log.d(TAG, "index : "+ String.format("%d",index));

					intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
					// The whole packet, 5 header bytes plus the chunk, becomes the pack payload.
					intRtn = srvcDispatchPacker.pack(d_CMD_EDL_WHITE_LIST_FILE_SET, data, index);
					if(intRtn == 0 && srvcDispatchPacker.getPackLen() > 0) {
						// request data packing end...
						System.arraycopy(srvcDispatchPacker.getPackBuf(), 0, data, 0, srvcDispatchPacker.getPackLen());
						 Log.d(TAG, "srvcDispatchPacker serialDataBuf (Send) "+ EMVEDLTool.Converter.byteArray2HexString(data, srvcDispatchPacker.getPackLen()));
						intRtn = mService.serviceDispatch(data);
					}
					// A failed packet does not end the loop; later packets still go out, and the
					// value returned is that of the last packet sent.
					if(intRtn == 0) {
						// step keeps the value 2 after the first answered packet, so a read or
						// send that throws later is reported as d_JAR_ERR_UNPACK_DATA_ERROR.
						step = 2;
						
						// response data retrive start...
						intRtn = d_JAR_ERR_UNPACK_DATA_ERROR;
						intRtn = srvcDispatchPacker.unpack(data);
						if(intRtn == 0) {

							intRtn = srvcDispatchPacker.getReturnCode();
							
							// Check data length
							if(srvcDispatchPacker.getDataLen() > 0) {
								hasRspData = true;
							}
						} 
						
					}

					// On the hash packet numRead is 20, so totalNumRead includes the hash; the
					// total is only logged.
					totalNumRead = totalNumRead + numRead;
 					sendcounter +=1;

					Log.d(TAG, "totalNumRead : "+ String.format("%d",totalNumRead));
					Log.d(TAG, "intRtn : "+ String.format("%04X",intRtn));
				
				}
				while (doneReadrecv);

				 // The stream is closed here when the loop ends, and in the catch when a read or
				 // the service call throws. A null stream has nothing to close.
				 whiteListFile.close();

			}
        } catch (Exception e) {
			Log.d(TAG, e.toString());
			try {
				whiteListFile.close();
			} catch (Exception closeError) {
				Log.d(TAG, closeError.toString());
			}
			if(step == 1) {
				intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			} else if(step == 2) {
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
			}
		} 

		EMVEDLTool.Debugger.addInt(TAG, "edl.setWhiteListFile OUT, Rtn", intRtn);
		return intRtn;
	}
	

	/**
	 * Same exchange as initialize with the delete command and no payload, but without retrying the
	 * service lookup.
	 */
	public final int deleteWhiteListFileINTERNAL() {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.deleteWhiteListFile");
		int intRtn = -1;
		int step = 0;

		byte[] data = null;
		data = new byte[CtEMVEDL.d_SERIAL_DATA_BUF_MAX_SIZE];

		boolean hasRspData = false;


		// assign inputs
		SrvcDispatchPacker srvcDispatchPacker = new SrvcDispatchPacker();
		
		try {
			
			intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			step = 1;
			intRtn = srvcDispatchPacker.pack(d_CMD_EDL_WHITE_LIST_FILE_DELETE, data, 0);
			if(intRtn == 0 && srvcDispatchPacker.getPackLen() > 0) {
				// request data packing end...
				System.arraycopy(srvcDispatchPacker.getPackBuf(), 0, data, 0, srvcDispatchPacker.getPackLen());
				intRtn = mService.serviceDispatch(data);
			}
			if(intRtn == 0) {
				step = 2;
				
				// response data retrive start...
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
				intRtn = srvcDispatchPacker.unpack(data);
				if(intRtn == 0) {

					intRtn = srvcDispatchPacker.getReturnCode();
					
					// Check data length
					if(srvcDispatchPacker.getDataLen() > 0) {
						hasRspData = true;
					}
				} 
				
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			if(step == 1) {
				intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			} else if(step == 2) {
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
			}
		} 

		EMVEDLTool.Debugger.addInt(TAG, "edl.deleteWhiteListFile OUT, Rtn", intRtn);
		return intRtn;
	}
	

	/**
	 * Fills binInfo from the service's answer. Length and flag fields are reset first, so a failed
	 * answer or a non-matching BIN leaves isMatch false, all lengths 0 and isCipher true. A missing
	 * service or a binder call that throws leaves binInfo as it was and returns
	 * d_JAR_ERR_SERVICE_ERROR. Byte arrays from an earlier call are not cleared. A response
	 * shorter than its fields claim throws during the parse, which leaves binInfo partly filled
	 * and returns d_JAR_ERR_UNPACK_DATA_ERROR.
	 */
	public int getWhiteListMatchedBinInfoINTERNAL(EMVEDLBinInfo whiteListMatchedBinInfo) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.getWhiteListMatchedBinInfo");
		int intRtn = -1;
		int step = 0;

		byte[] data = null;
		data = new byte[CtEMVEDL.d_SERIAL_DATA_BUF_MAX_SIZE];

		boolean hasRspData = false;
		
		int index = 0;
		int temp;

		// assign inputs
		SrvcDispatchPacker srvcDispatchPacker = new SrvcDispatchPacker();

		try {
			
			intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			step = 1;
			// index is still 0 here, so the request carries no payload.
			intRtn = srvcDispatchPacker.pack(d_CMD_EDL_WHITE_LIST_MATCHED_BIN_INFO_GET, data, index);
			if(intRtn == 0 && srvcDispatchPacker.getPackLen() > 0) {
				// request data packing end...
				System.arraycopy(srvcDispatchPacker.getPackBuf(), 0, data, 0, srvcDispatchPacker.getPackLen());
				// While step is 3, an exception is reported as d_JAR_ERR_SERVICE_ERROR.
				step = 3;
				intRtn = mService.serviceDispatch(data);
			}
			if(intRtn == 0) {
				step = 2;
				
				// response data retrive start...
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
				intRtn = srvcDispatchPacker.unpack(data);
				if(intRtn == 0) {

					intRtn = srvcDispatchPacker.getReturnCode();
					
					// Check data length
					if(srvcDispatchPacker.getDataLen() > 0) {
						// index now points at the first output byte of the reply.
						index = srvcDispatchPacker.getDataIndex();
						hasRspData = true;
					}
				} 
				
			}

			whiteListMatchedBinInfo.isMatch = false;
			whiteListMatchedBinInfo.binLen = 0;
			whiteListMatchedBinInfo.brandLen = 0;
			whiteListMatchedBinInfo.typeLen = 0;

			whiteListMatchedBinInfo.gotCipher = false;
			whiteListMatchedBinInfo.isCipher = true;

			whiteListMatchedBinInfo.gotPanLen = false;
			whiteListMatchedBinInfo.panLenMin = 0;
			whiteListMatchedBinInfo.panLenMax = 0;
			whiteListMatchedBinInfo.invalidPanLen = false;

			whiteListMatchedBinInfo.gotMaskDigit = false;

			whiteListMatchedBinInfo.gotExpdate = false;
			whiteListMatchedBinInfo.expdatePrompt = false;
			whiteListMatchedBinInfo.expdateLenMin = 0;
			whiteListMatchedBinInfo.expdateLenMax = 0;
			whiteListMatchedBinInfo.expdateFormatLen = 0;
			whiteListMatchedBinInfo.expdateLabelLen = 0;

			whiteListMatchedBinInfo.gotCVV = false;
			whiteListMatchedBinInfo.cvvPrompt = false;
			whiteListMatchedBinInfo.cvvLenMin = 0;
			whiteListMatchedBinInfo.cvvLenMax = 0;
			whiteListMatchedBinInfo.cvvFormatLen = 0;
			whiteListMatchedBinInfo.cvvLabelLen = 0;

			whiteListMatchedBinInfo.gotPostcode = false;
			whiteListMatchedBinInfo.postcodePrompt = false;
			whiteListMatchedBinInfo.postcodeLenMin = 0;
			whiteListMatchedBinInfo.postcodeLenMax = 0;
			whiteListMatchedBinInfo.postcodeFormatLen = 0;
			whiteListMatchedBinInfo.postcodeLabelLen = 0;

			whiteListMatchedBinInfo.gotAddr = false;
			whiteListMatchedBinInfo.addrPrompt = false;
			whiteListMatchedBinInfo.addrLenMin = 0;
			whiteListMatchedBinInfo.addrLenMax = 0;
			whiteListMatchedBinInfo.addrFormatLen = 0;
			whiteListMatchedBinInfo.addrLabelLen = 0;

			// Fields are parsed whenever the reply carried output data; the service's return code
			// does not gate the parse.
			if(hasRspData == false) {
				
			} else {
				// Output begins with 4 skipped bytes, then a 4-byte length kept in data_len and a
				// 1-byte match flag.
				index+=4;
				temp = 0;
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 24);		// first 4 bytes is data length
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 16);		// first 4 bytes is data length
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);		// first 4 bytes is data length
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);		// first 4 bytes is data length
				int data_len = temp;
				// Any byte other than 1 counts as no match, and nothing after it is read.
				boolean isMatch = (data[index++] == (byte)1) ? true : false;

				if(isMatch) {
					whiteListMatchedBinInfo.isMatch = isMatch;

					// Match record: 2-byte BIN length, then the start and the end of the BIN
					// range, each that many bytes. Example: binLen 6 takes 2 + 6 + 6 = 14 bytes.
					whiteListMatchedBinInfo.binLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
					whiteListMatchedBinInfo.binLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
					if(whiteListMatchedBinInfo.binLen > 0) {
						whiteListMatchedBinInfo.binStart = new byte[whiteListMatchedBinInfo.binLen];
						System.arraycopy(data, index, whiteListMatchedBinInfo.binStart, 0, whiteListMatchedBinInfo.binLen);
						index += whiteListMatchedBinInfo.binLen;
						
						whiteListMatchedBinInfo.binEnd = new byte[whiteListMatchedBinInfo.binLen];
						System.arraycopy(data, index, whiteListMatchedBinInfo.binEnd, 0, whiteListMatchedBinInfo.binLen);
						index += whiteListMatchedBinInfo.binLen;
					}

					// Brand and type follow, each a 2-byte length and then its bytes.
					whiteListMatchedBinInfo.brandLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
					whiteListMatchedBinInfo.brandLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
					if(whiteListMatchedBinInfo.brandLen > 0) {
						whiteListMatchedBinInfo.brand = new byte[whiteListMatchedBinInfo.brandLen];
						System.arraycopy(data, index, whiteListMatchedBinInfo.brand, 0, whiteListMatchedBinInfo.brandLen);
						index += whiteListMatchedBinInfo.brandLen;
					}

					whiteListMatchedBinInfo.typeLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
					whiteListMatchedBinInfo.typeLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
					if(whiteListMatchedBinInfo.typeLen > 0) {
						whiteListMatchedBinInfo.type = new byte[whiteListMatchedBinInfo.typeLen];
						System.arraycopy(data, index, whiteListMatchedBinInfo.type, 0, whiteListMatchedBinInfo.typeLen);
						index += whiteListMatchedBinInfo.typeLen;
					}

					// The next 12 bytes are fixed-size: single-byte flags read by byte2Boolean,
					// 2-byte minimum and maximum PAN lengths, and three one-byte mask digits.
					whiteListMatchedBinInfo.gotCipher = EMVEDLTool.Converter.byte2Boolean(data[index++]);
					whiteListMatchedBinInfo.isCipher = EMVEDLTool.Converter.byte2Boolean(data[index++]);

					whiteListMatchedBinInfo.gotPanLen = EMVEDLTool.Converter.byte2Boolean(data[index++]);
					whiteListMatchedBinInfo.panLenMin = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
					whiteListMatchedBinInfo.panLenMin += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
					whiteListMatchedBinInfo.panLenMax = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
					whiteListMatchedBinInfo.panLenMax += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);

					whiteListMatchedBinInfo.invalidPanLen = EMVEDLTool.Converter.byte2Boolean(data[index++]);

					whiteListMatchedBinInfo.gotMaskDigit = EMVEDLTool.Converter.byte2Boolean(data[index++]);
					// Each mask digit is one unsigned byte, so its value is 0 to 255.
					whiteListMatchedBinInfo.maskDigit1_BeginOfPan = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
					whiteListMatchedBinInfo.maskDigit2_EndOfPan = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
					whiteListMatchedBinInfo.maskDigit2_AfterDelimiter = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);

					temp = 0;
					temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
					temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
					// prompt_len is the number of prompt entries that follow, not a byte count.
					int prompt_len = temp;

					// Each entry: 2-byte type, 1-byte prompt flag, 2-byte minimum and maximum
					// lengths, 2-byte format length and format, 2-byte label length and label.
					// Example: a 3-byte format and a 5-byte label make 2 + 1 + 4 + 2 + 3 + 2 + 5 =
					// 19 bytes.
					for(int x=0;x<prompt_len;x++) {
						temp = 0;
						temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
						temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
						int prompt_type = temp;

						// prompt types: 1 expiry date, 2 CVV, 3 postcode, 4 address
						if(prompt_type == 1) {
							whiteListMatchedBinInfo.gotExpdate = true;

							// Only a byte equal to 1 sets the prompt flag.
							whiteListMatchedBinInfo.expdatePrompt = data[index] == (byte)1;
							index++;

							whiteListMatchedBinInfo.expdateLenMin = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.expdateLenMin += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							whiteListMatchedBinInfo.expdateLenMax = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.expdateLenMax += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);

							whiteListMatchedBinInfo.expdateFormatLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.expdateFormatLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(whiteListMatchedBinInfo.expdateFormatLen > 0) {
								whiteListMatchedBinInfo.expdateFormat = new byte[whiteListMatchedBinInfo.expdateFormatLen];
								System.arraycopy(data, index, whiteListMatchedBinInfo.expdateFormat, 0, whiteListMatchedBinInfo.expdateFormatLen);
								index += whiteListMatchedBinInfo.expdateFormatLen;
							}

							whiteListMatchedBinInfo.expdateLabelLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.expdateLabelLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(whiteListMatchedBinInfo.expdateLabelLen > 0) {
								whiteListMatchedBinInfo.expdateLabel = new byte[whiteListMatchedBinInfo.expdateLabelLen];
								System.arraycopy(data, index, whiteListMatchedBinInfo.expdateLabel, 0, whiteListMatchedBinInfo.expdateLabelLen);
								index += whiteListMatchedBinInfo.expdateLabelLen;
							}
						} else if(prompt_type == 2) {
							whiteListMatchedBinInfo.gotCVV = true;

							whiteListMatchedBinInfo.cvvPrompt = data[index] == (byte)1;
							index++;

							whiteListMatchedBinInfo.cvvLenMin = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.cvvLenMin += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							whiteListMatchedBinInfo.cvvLenMax = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.cvvLenMax += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);

							whiteListMatchedBinInfo.cvvFormatLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.cvvFormatLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(whiteListMatchedBinInfo.cvvFormatLen > 0) {
								whiteListMatchedBinInfo.cvvFormat = new byte[whiteListMatchedBinInfo.cvvFormatLen];
								System.arraycopy(data, index, whiteListMatchedBinInfo.cvvFormat, 0, whiteListMatchedBinInfo.cvvFormatLen);
								index += whiteListMatchedBinInfo.cvvFormatLen;
							}

							whiteListMatchedBinInfo.cvvLabelLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.cvvLabelLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(whiteListMatchedBinInfo.cvvLabelLen > 0) {
								whiteListMatchedBinInfo.cvvLabel = new byte[whiteListMatchedBinInfo.cvvLabelLen];
								System.arraycopy(data, index, whiteListMatchedBinInfo.cvvLabel, 0, whiteListMatchedBinInfo.cvvLabelLen);
								index += whiteListMatchedBinInfo.cvvLabelLen;
							}
						} else if(prompt_type == 3) {
							whiteListMatchedBinInfo.gotPostcode = true;

							whiteListMatchedBinInfo.postcodePrompt = data[index] == (byte)1;
							index++;

							whiteListMatchedBinInfo.postcodeLenMin = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.postcodeLenMin += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							whiteListMatchedBinInfo.postcodeLenMax = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.postcodeLenMax += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);

							whiteListMatchedBinInfo.postcodeFormatLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.postcodeFormatLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(whiteListMatchedBinInfo.postcodeFormatLen > 0) {
								whiteListMatchedBinInfo.postcodeFormat = new byte[whiteListMatchedBinInfo.postcodeFormatLen];
								System.arraycopy(data, index, whiteListMatchedBinInfo.postcodeFormat, 0, whiteListMatchedBinInfo.postcodeFormatLen);
								index += whiteListMatchedBinInfo.postcodeFormatLen;
							}

							whiteListMatchedBinInfo.postcodeLabelLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.postcodeLabelLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(whiteListMatchedBinInfo.postcodeLabelLen > 0) {
								whiteListMatchedBinInfo.postcodeLabel = new byte[whiteListMatchedBinInfo.postcodeLabelLen];
								System.arraycopy(data, index, whiteListMatchedBinInfo.postcodeLabel, 0, whiteListMatchedBinInfo.postcodeLabelLen);
								index += whiteListMatchedBinInfo.postcodeLabelLen;
							}
						} else if(prompt_type == 4) {
							whiteListMatchedBinInfo.gotAddr = true;

							whiteListMatchedBinInfo.addrPrompt = data[index] == (byte)1;
							index++;

							whiteListMatchedBinInfo.addrLenMin = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.addrLenMin += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							whiteListMatchedBinInfo.addrLenMax = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.addrLenMax += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);

							whiteListMatchedBinInfo.addrFormatLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.addrFormatLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(whiteListMatchedBinInfo.addrFormatLen > 0) {
								whiteListMatchedBinInfo.addrFormat = new byte[whiteListMatchedBinInfo.addrFormatLen];
								System.arraycopy(data, index, whiteListMatchedBinInfo.addrFormat, 0, whiteListMatchedBinInfo.addrFormatLen);
								index += whiteListMatchedBinInfo.addrFormatLen;
							}							

							whiteListMatchedBinInfo.addrLabelLen = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							whiteListMatchedBinInfo.addrLabelLen += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(whiteListMatchedBinInfo.addrLabelLen > 0) {
								whiteListMatchedBinInfo.addrLabel = new byte[whiteListMatchedBinInfo.addrLabelLen];
								System.arraycopy(data, index, whiteListMatchedBinInfo.addrLabel, 0, whiteListMatchedBinInfo.addrLabelLen);
								index += whiteListMatchedBinInfo.addrLabelLen;
							}
						} else {
							// Unknown types are skipped by the same layout, 5 bytes for the flag
							// and both lengths, then the format and label by their own lengths, so
							// later entries stay aligned.
							index += 5;
							int len = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							len += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(len > 0) {
								index += len;
							}
							int len2 = (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
							len2 += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
							if(len2 > 0) {
								index += len2;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			if(step == 1) {
				intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			} else if(step == 2) {
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
			} else if(step == 3) {
				intRtn = CtEMVEDL.d_JAR_ERR_SERVICE_ERROR;
			}
		} 

		EMVEDLTool.Debugger.addInt(TAG, "edl.getWhiteListMatchedBinInfo OUT, Rtn", intRtn);
		return intRtn;
	}
	

	/**
	 * Stored only; getEncryptionINTERNAL compares it with 1.
	 */
	private final int setEncModeINTERNAL(int encryptMode) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.setEncMode");
		encEncryptMode = encryptMode;
		
		return 0;
	}
	

	private final int setEncKeyINTERNAL(int encKeyset, int encKeyindex) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.setEncKey");
		this.encKeyset = encKeyset;
		this.encKeyindex = encKeyindex;
		
		return 0;
	}
	

	private final int setCipherMethodINTERNAL(byte encCipherMethod) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.setCipherMethod");
		this.encCipherMethod = encCipherMethod;
		
		return 0;
	}

	/**
	 * Allocates a new array of iCVLen bytes, so a negative length throws
	 * NegativeArraySizeException to the caller, and 0 stores an empty ICV even when iCV is null.
	 */
	private final int setICVINTERNAL(byte[] iCV, int iCVLen) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.setICV");
		encICVLen = iCVLen;
		
		encICV = new byte[encICVLen];
		if(encICVLen > 0) {
			System.arraycopy(iCV, 0, encICV, 0, encICVLen);
		}
		
		return 0;
	}
	

	/**
	 * Same copy rule as setICVINTERNAL; the key stays in this object until it is replaced.
	 */
	private final int setSessionKeyINTERNAL(byte[] sessionKey, int sessionKeyLen) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.setSessionKey");
		encSKLen = sessionKeyLen;
		
		encSK = new byte[encSKLen];
		if(encSKLen > 0) {
			System.arraycopy(sessionKey, 0, encSK, 0, encSKLen);
		}
		
		return 0;
	}


	/**
	 * Same copy rule as setICVINTERNAL.
	 */
	private final int setTransportKeyINTERNAL(byte[] transportKey, int transportKeyLen) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.setTransportKey");
		encTransportKeyLen = transportKeyLen;
		
		encTransportKey = new byte[encTransportKeyLen];
		if(encTransportKeyLen > 0) {
			System.arraycopy(transportKey, 0, encTransportKey, 0, encTransportKeyLen);
		}
		
		return 0;
	}

	/**
	 * numberOfTags sets the copy length; a count above tagArray.length throws from arraycopy.
	 */
	private final int requestSensitiveEmvDataINTERNAL(int numberOfTags, int[] tagArray) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.requestSensitiveEmvData");
		encNumOfTags = numberOfTags;
		
		encTagArray = new int[encNumOfTags];
		if(encNumOfTags > 0) {
			System.arraycopy(tagArray, 0, encTagArray, 0, encNumOfTags);
		}
		
		return 0;
	}
	

	/**
	 * Same copy rule as for tags, applied to the token list.
	 */
	private final int requestTokenINTERNAL(int numberOfTokens, int[] tokenArray) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.requestToken");
		encNumOfTokens = numberOfTokens;
		
		encTokenArray = new int[encNumOfTokens];
		if(encNumOfTokens > 0) {
			System.arraycopy(tokenArray, 0, encTokenArray, 0, encNumOfTokens);
		}
		
		return 0;
	}


	/**
	 * Builds one request from every stored setting: two leading bytes 0x01 0x00, keyset and key
	 * index as 2 bytes each, the cipher method byte, then the ICV, session key and transport key,
	 * each as a 2-byte length and its bytes, then a token block and a tag block, each led by a
	 * 2-byte block length. With no keys and empty lists the payload is 7 + 6 + 8 = 21 bytes.
	 */
	private final int getEncryptionP2PEINTERNAL(EMVEDLEncryptedData encryptedData) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.getEncryptionP2PE");
		int intRtn = CtEMVEDL.d_JAR_ERR_FUN_NOT_PERFORM;
		int step = 0;

		byte[] data = null;
		data = new byte[CtEMVEDL.d_SERIAL_DATA_BUF_MAX_SIZE];

		boolean hasRspData = false;
		
		int index = 0;
		int temp;

		// assign inputs
		SrvcDispatchPacker srvcDispatchPacker = new SrvcDispatchPacker();

		try {
			step = 1;

			index = 0;
			data[index++] = (byte)0x01;
			data[index++] = (byte)0x00;
			temp = encKeyset;
			// Only the low 16 bits of keyset and key index are written.
			data[index++] = (byte)(temp >> 8);
			data[index++] = (byte)(temp);
			temp = encKeyindex;
			data[index++] = (byte)(temp >> 8);
			data[index++] = (byte)(temp);

			data[index++] = encCipherMethod;
			temp = encICVLen;
			data[index++] = (byte)(temp >> 8);
			data[index++] = (byte)(temp);
			if(temp > 0) {
				System.arraycopy(encICV, 0, data, index, temp);
				index += temp;
			}

			temp = encSKLen;
			data[index++] = (byte)(temp >> 8);
			data[index++] = (byte)(temp);
			if(temp > 0) {
				System.arraycopy(encSK, 0, data, index, temp);
				index += temp;
			}

			temp = encTransportKeyLen;
			data[index++] = (byte)(temp >> 8);
			data[index++] = (byte)(temp);
			if(temp > 0) {
				System.arraycopy(encTransportKey, 0, data, index, temp);
				index += temp;
			}

			// The block length is known only after its entries are written, so two bytes are
			// reserved at lenIdx and filled in afterwards.
			int lenIdx = index;			
			temp = 0;
			index += 2;

			// The block length counts the 2-byte count field plus one byte per token, so 3 tokens
			// give 5.
			temp += 2;
			int num_of_tokens = encNumOfTokens;
			data[index++] = (byte)(num_of_tokens >> 8);
			data[index++] = (byte)(num_of_tokens);
			for(int x=0;x<num_of_tokens;x++) {
				// Only the low byte of each token value is sent.
				data[index++] = (byte)(encTokenArray[x]);
				temp++;
			}

			// Patch back the message length
			data[lenIdx] = (byte)(temp >> 8);
			data[lenIdx+1] = (byte)(temp);

			
			lenIdx = index;			
			temp = 0;
			index += 2;

			// Here each tag adds 4, so 2 tags give a block length of 2 + 8 = 10.
			temp += 2;
			int num_of_tags = encNumOfTags;
			data[index++] = (byte)(num_of_tags >> 8);
			data[index++] = (byte)(num_of_tags);
			for(int x=0;x<num_of_tags;x++) {
				data[index++] = (byte)(encTagArray[x] >> 24);
				data[index++] = (byte)(encTagArray[x] >> 16);
				data[index++] = (byte)(encTagArray[x] >> 8);
				data[index++] = (byte)(encTagArray[x] >> 0);
				temp += 4;
			}
			// Patch back the message length
			data[lenIdx] = (byte)(temp >> 8);
			data[lenIdx+1] = (byte)(temp);
			
			
			// index is now the payload length; a payload over 2036 bytes does not fit behind the
			// 12-byte header, and the call fails with a pack error.
			intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			intRtn = srvcDispatchPacker.pack(d_CMD_SDP_TXN_DATA_PACK_AND_ENC, data, index);
			if(intRtn == 0 && srvcDispatchPacker.getPackLen() > 0) {
				// request data packing end...
				System.arraycopy(srvcDispatchPacker.getPackBuf(), 0, data, 0, srvcDispatchPacker.getPackLen());
				// While step is 3, an exception is reported as d_JAR_ERR_SERVICE_ERROR.
				step = 3;
				intRtn = mService.serviceDispatch(data);
			}
			if(intRtn == 0) {
				step = 2;
				
				// response data retrive start...
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
				intRtn = srvcDispatchPacker.unpack(data);
				if(intRtn == 0) {

					intRtn = srvcDispatchPacker.getReturnCode();
					
					// Check data length
					if(srvcDispatchPacker.getDataLen() > 0) {
						index = srvcDispatchPacker.getDataIndex();
						hasRspData = true;
					}
				} 
				
			}

			// encryptedData is changed only when the reply carried output data.
			if(hasRspData == false) {
				
			} else {
				// Output: 4 skipped bytes, then the encrypted data and the KSN, each a 2-byte
				// length and its bytes; a length of 0 gives an empty array.
				index+=4;
				temp = 0;
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
				encryptedData.encryptedDataLen = temp;
				
				encryptedData.encryptedData = new byte[encryptedData.encryptedDataLen];
				if(encryptedData.encryptedDataLen > 0) {
					System.arraycopy(data, index, encryptedData.encryptedData, 0, encryptedData.encryptedDataLen);
					index += encryptedData.encryptedDataLen;
				}
				
				temp = 0;
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);
				encryptedData.KSNLen = temp;
				
				encryptedData.KSN = new byte[encryptedData.KSNLen];
				if(encryptedData.KSNLen > 0) {
					System.arraycopy(data, index, encryptedData.KSN, 0, encryptedData.KSNLen);
					index += encryptedData.KSNLen;
				}

			}

		} catch (Exception e) {
			Log.d(TAG, e.toString());
			if(step == 1) {
				intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			} else if(step == 2) {
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
			} else if(step == 3) {
				intRtn = CtEMVEDL.d_JAR_ERR_SERVICE_ERROR;
			}
		}

		EMVEDLTool.Debugger.addInt(TAG, "edl.getEncryptionP2PE OUT, Rtn", intRtn);
		return intRtn;
	}

	private final int getEncryptionINTERNAL(EMVEDLEncryptedData encryptedData) {
		// Returned as it stands when the mode is not 1, with no request made.
		int intRtn = 0x00FFFFFF;
		// mode 1: P2PE encryption
		if(encEncryptMode == 1) {
			intRtn = getEncryptionP2PEINTERNAL(encryptedData);
		}
		return intRtn;
	}

	/**
	 * Same exchange with the reset command and an empty payload; the reply's output data, if any,
	 * is not read.
	 */
	public final int resetWDBPathINTERNAL() {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.resetWDBPath");
		int intRtn = -1;
		int step = 0;

		intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
		byte[] data = null;
		data = new byte[CtEMVEDL.d_SERIAL_DATA_BUF_MAX_SIZE];

		boolean hasRspData = false;
		
		int index = 0;

		// assign inputs
		SrvcDispatchPacker srvcDispatchPacker = new SrvcDispatchPacker();
		
		try {
			
			intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			step = 1;
			
			intRtn = srvcDispatchPacker.pack(d_CMD_EDL_RESET_WDB_PATH, data, index);
			if(intRtn == 0 && srvcDispatchPacker.getPackLen() > 0) {
				// request data packing end...
				System.arraycopy(srvcDispatchPacker.getPackBuf(), 0, data, 0, srvcDispatchPacker.getPackLen());
				intRtn = mService.serviceDispatch(data);
			}
			if(intRtn == 0) {
				step = 2;
				
				// response data retrive start...
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
				intRtn = srvcDispatchPacker.unpack(data);
				if(intRtn == 0) {

					intRtn = srvcDispatchPacker.getReturnCode();
					
					// Check data length
					if(srvcDispatchPacker.getDataLen() > 0) {
						index = srvcDispatchPacker.getDataIndex();
						hasRspData = true;
					}
				} 
				
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			if(step == 1) {
				intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			} else if(step == 2) {
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
			}
		} 
		
		return intRtn;
	}

	/**
	 * Payload is a 4-byte path length followed by the path bytes, so a 12-byte path makes a
	 * 16-byte payload.
	 */
	public final int changeWDBPathINTERNAL(String wdbPath) {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.changeWDBPath");
		int intRtn = -1;
		int step = 0;

		intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;

		byte[] data = null;
		data = new byte[CtEMVEDL.d_SERIAL_DATA_BUF_MAX_SIZE];

		boolean hasRspData = false;
		

		// assign inputs
		SrvcDispatchPacker srvcDispatchPacker = new SrvcDispatchPacker();
		

		try {
			
			intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			step = 1;
			int index = 0;
			int temp = 0;
			// The length sent is the byte count of getBytes(), and those bytes are copied. A null
			// path sends a length of 0.
			if(wdbPath != null)
				temp = wdbPath.getBytes().length;
			data[index++] = (byte)(temp >> 24);
			data[index++] = (byte)(temp >> 16);
			data[index++] = (byte)(temp >> 8);
			data[index++] = (byte)(temp >> 0);
			if(temp > 0) {
				// getBytes() is called a second time here; both calls use the platform default
				// charset, so the copied bytes match the length sent.
				System.arraycopy(wdbPath.getBytes(), 0, data, index, temp);
				index += temp;
			}
			intRtn = srvcDispatchPacker.pack(d_CMD_EDL_CHANGE_WDB_PATH, data, index);
			if(intRtn == 0 && srvcDispatchPacker.getPackLen() > 0) {
				// request data packing end...
				System.arraycopy(srvcDispatchPacker.getPackBuf(), 0, data, 0, srvcDispatchPacker.getPackLen());

				intRtn = mService.serviceDispatch(data);
			}
			if(intRtn == 0) {
				step = 2;
				
				// response data retrive start...
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
				intRtn = srvcDispatchPacker.unpack(data);
				if(intRtn == 0) {

					intRtn = srvcDispatchPacker.getReturnCode();
					
					// Check data length
					if(srvcDispatchPacker.getDataLen() > 0) {
						index = srvcDispatchPacker.getDataIndex();
						hasRspData = true;
					}
				} 
				
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			if(step == 1) {
				intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			} else if(step == 2) {
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
			}
		} 

		return intRtn;
	}

	/**
	 * Sends a 4-byte field holding 1024, then reads a 4-byte string length followed by that many
	 * bytes, which become mRtnString in the platform default charset.
	 */
	public final int getWDBPathINTERNAL() {
		EMVEDLTool.Debugger.c_addStr(TAG, "edl.getWDBPath");
		int intRtn = -1;
		int step = 0;

		byte[] data = null;
		data = new byte[CtEMVEDL.d_SERIAL_DATA_BUF_MAX_SIZE];

		boolean hasRspData = false;
		
		int index = 0;
		int temp;

		// assign inputs
		SrvcDispatchPacker srvcDispatchPacker = new SrvcDispatchPacker();
		
		try {
			
			intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			step = 1;
			// Cleared first, so getRtnString returns null after any call that fails or gets an
			// empty path.
			mRtnString = null;
			
			temp = 1024;
			data[index++] = (byte)(temp >> 24);
			data[index++] = (byte)(temp >> 16);
			data[index++] = (byte)(temp >> 8);
			data[index++] = (byte)(temp >> 0);
			
			intRtn = srvcDispatchPacker.pack(d_CMD_EDL_GET_WDB_PATH, data, index);
			if(intRtn == 0 && srvcDispatchPacker.getPackLen() > 0) {
				// request data packing end...
				System.arraycopy(srvcDispatchPacker.getPackBuf(), 0, data, 0, srvcDispatchPacker.getPackLen());
				intRtn = mService.serviceDispatch(data);
			}
			if(intRtn == 0) {
				step = 2;
				
				// response data retrive start...
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
				intRtn = srvcDispatchPacker.unpack(data);
				if(intRtn == 0) {

					intRtn = srvcDispatchPacker.getReturnCode();
					
					// Check data length
					if(srvcDispatchPacker.getDataLen() > 0) {
						index = srvcDispatchPacker.getDataIndex();
						hasRspData = true;
					}
				} 
				
			}

			if(hasRspData == false) {
				
			} else {
				temp = 0;
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 24);		// first 4 bytes is data length
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 16);		// first 4 bytes is data length
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 8);		// first 4 bytes is data length
				temp += (EMVEDLTool.UnsignedConverter.unsignedByteToInt(data[index++]) << 0);		// first 4 bytes is data length
				int str_len = temp;

				// A length of 0 leaves mRtnString null.
				if(str_len > 0) {
					byte[] strBytes = new byte[str_len];
					System.arraycopy(data, index, strBytes, 0, str_len);
					index += str_len;
					mRtnString = new String(strBytes);
					EMVEDLTool.Debugger.addStr(TAG, "WDB Path : " + mRtnString);
				}

			}
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			if(step == 1) {
				intRtn = CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR;
			} else if(step == 2) {
				intRtn = CtEMVEDL.d_JAR_ERR_UNPACK_DATA_ERROR;
			}
		}
		
		return intRtn;
	}

	/**
	 * Returns what the last getWDBPathINTERNAL stored, without a request of its own.
	 */
	public final String getRtnStringINTERNAL() {
		return mRtnString;
	}
	} // end of EMVEDLClass
}
