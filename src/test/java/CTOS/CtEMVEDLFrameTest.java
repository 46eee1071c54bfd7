/*
 * Tests how CtEMVEDL reads the answer frame and which failures it reports, using an inline service
 * whose answer is a hex string the test sets before each call. Each answer is the outer length,
 * the inner length, the 2-byte command, a byte giving how many return-code bytes follow, then
 * those bytes. The calls counter shows whether a request reached the service at all, and setting
 * answer to null makes the service throw.
 */
package CTOS;

import static org.junit.Assert.assertEquals;

import android.binder.aidl.IEMVEDLAPI;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;

// The framing rules and error paths, against a service that answers with a frame the test sets.
@RunWith(RobolectricTestRunner.class)
public class CtEMVEDLFrameTest {
	private int calls = 0;
	private String answer = "";
	private CtEMVEDL edl;

	@Before
	public void connect() {
		ShadowServiceManager.addBinderService("android.binder.emvedl", IEMVEDLAPI.class, new IEMVEDLAPI.Stub() {
			@Override
			public int serviceDispatch(byte[] frame) throws RemoteException {
				calls++;
				if (answer == null)
					throw new RemoteException("service died");
				// Prefixing 01 keeps leading zero bytes: for "00000000", BigInteger gives {1, 0,
				// 0, 0, 0}, and copying from index 1 writes the four zeros. Without the prefix,
				// toByteArray would drop them.
				byte[] bytes = new BigInteger("01" + answer, 16).toByteArray();
				System.arraycopy(bytes, 1, frame, 0, bytes.length - 1);
				return 0;
			}
		});
		edl = new CtEMVEDL();
	}

	private int deleteAnswered(String frame) {
		answer = frame;
		return edl.deleteWhiteListFile();
	}

	@Test
	public void answerFramesAreCheckedAndReturnCodesRead() {
		assertEquals(CtEMVEDL.d_JAR_ERR_RSP_DATA_MISSING, deleteAnswered("00000000"));
		// Outer length 9 against inner length 6 fails, since a well-formed outer length is the
		// inner length plus 4, here 10.
		assertEquals(CtEMVEDL.d_JAR_ERR_RSP_DATA_LEN_ERROR, deleteAnswered("00000009" + "00000006" + "2803" + "00"));
		// An inner length of 2 holds only the command, with no return-code length byte.
		assertEquals(CtEMVEDL.d_JAR_ERR_RSP_DATA_FORMAT_INCORRECT, deleteAnswered("00000006" + "00000002" + "2803"));
		assertEquals(CtEMVEDL.d_JAR_ERR_RSP_DATA_FORMAT_INCORRECT, deleteAnswered("0000000C" + "00000008" + "2803" + "05" + "0000000000"));
		// A one-byte return code FF comes back as -1, while two or three bytes come back as the
		// plain value, as the next two lines show.
		assertEquals(-1, deleteAnswered("00000008" + "00000004" + "2803" + "01" + "FF"));
		assertEquals(0x1234, deleteAnswered("00000009" + "00000005" + "2803" + "02" + "1234"));
		assertEquals(0x00123456, deleteAnswered("0000000A" + "00000006" + "2803" + "03" + "123456"));
	}

	@Test
	public void encryptionOutsideModeOneSendsNothing() {
		assertEquals(0, edl.setEncMode(0));
		assertEquals(0x00FFFFFF, edl.getEncryption(new EMVEDLEncryptedData()));
		assertEquals(0, calls);
	}

	@Test
	public void requestsThatCannotBeBuiltSendNothing() {
		edl.setEncMode(1);
		// fits the 2048-byte array, not the frame behind its 12-byte header
		edl.setSessionKey(new byte[2020], 2020);
		assertEquals(CtEMVEDL.d_JAR_ERR_SRVC_PACK_DATA_ERROR, edl.getEncryption(new EMVEDLEncryptedData()));
		edl.setSessionKey(new byte[2048], 2048);
		assertEquals(CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR, edl.getEncryption(new EMVEDLEncryptedData()));

		// A null stream and an empty stream fail with different codes, and neither sends anything.
		assertEquals(CtEMVEDL.d_JAR_ERR_PACK_DATA_ERROR, edl.setWhiteListFile(null));
		assertEquals(CtEMVEDL.d_JAR_ERR_FUN_NOT_PERFORM, edl.setWhiteListFile(new ByteArrayInputStream(new byte[0])));
		assertEquals(0, calls);
	}

	@Test
	public void aBinderCallThatFailsIsAServiceErrorNotSuccess() {
		// With answer null, the service throws RemoteException on every call.
		answer = null;
		assertEquals(CtEMVEDL.d_JAR_ERR_SERVICE_ERROR, edl.getWhiteListMatchedBinInfo(new EMVEDLBinInfo()));
		edl.setEncMode(1);
		assertEquals(CtEMVEDL.d_JAR_ERR_SERVICE_ERROR, edl.getEncryption(new EMVEDLEncryptedData()));
	}
}
