/*
 * Runs the whole CtEMVEDL call sequence once against EMVEDLService and prints each return code as
 * eight hex digits, along with the data that some calls fill in. Inputs come from system
 * properties: the WDB directory, the card PAN, a white list file, an AES key and ICV, tag numbers
 * and a second WDB directory. The calls go in the order an app makes them: initialize, load and
 * match the white list, set up and run one encryption, move the WDB path and back, then delete the
 * white list.
 */
import CTOS.CtEMVEDL;
import CTOS.EMVEDLBinInfo;
import CTOS.EMVEDLEncryptedData;
import android.binder.aidl.IEMVEDLAPI;
import emvedl.EMVEDLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

// The library's example: plays the app on the terminal, with the stand-in service from stubs/.
// mvn -q test -Dtest=EMVEDLExample -Dwdb=DIR -Dpan=DIGITS -Dwhitelist=FILE -Dkey=HEX -Dicv=HEX -Dtags=HEX,HEX -Dnewwdb=DIR
@RunWith(RobolectricTestRunner.class)
public class EMVEDLExample {

	@Test
	public void run() throws Exception {
		// The WDB directory and PAN given to EMVEDLService decide where the white list is stored
		// and which BIN it matches. The service is registered under the binder name before
		// CtEMVEDL is created, in the same order the tests use.
		ShadowServiceManager.addBinderService("android.binder.emvedl", IEMVEDLAPI.class,
				new EMVEDLService(new File(System.getProperty("wdb")), System.getProperty("pan")));
		CtEMVEDL edl = new CtEMVEDL();

		System.out.println("initialize: " + hex(edl.initialize()));
		System.out.println("setWhiteListFile: " + hex(edl.setWhiteListFile(new FileInputStream(System.getProperty("whitelist")))));

		EMVEDLBinInfo binInfo = new EMVEDLBinInfo();
		System.out.println("getWhiteListMatchedBinInfo: " + hex(edl.getWhiteListMatchedBinInfo(binInfo)));
		// Prints every public field by reflection. Byte arrays print as text, and arrays left null
		// print as null, because null is not an instance of byte[].
		for (Field field : EMVEDLBinInfo.class.getFields()) {
			Object value = field.get(binInfo);
			System.out.println("  " + field.getName() + " = " + (value instanceof byte[] ? new String((byte[]) value) : value));
		}

		byte[] key = hexBytes(System.getProperty("key"));
		byte[] icv = hexBytes(System.getProperty("icv"));
		// For example, -Dtags=5A,9F02 gives {0x5A, 0x9F02}, and the service encrypts each tag as 4
		// bytes.
		String[] tagNames = System.getProperty("tags").split(",");
		int[] tags = new int[tagNames.length];
		for (int i = 0; i < tags.length; i++)
			tags[i] = Integer.parseInt(tagNames[i].trim(), 16);
		// Mode 1 is needed: with any other mode, getEncryption returns 0x00FFFFFF without calling
		// the service. setEncKey(1, 2) puts keyset 1 and key index 2 at the start of the KSN.
		System.out.println("setEncMode: " + hex(edl.setEncMode(1)));
		System.out.println("setEncKey: " + hex(edl.setEncKey(1, 2)));
		System.out.println("setCipherMethod: " + hex(edl.setCipherMethod((byte) 1)));
		System.out.println("setICV: " + hex(edl.setICV(icv, icv.length)));
		System.out.println("setSessionKey: " + hex(edl.setSessionKey(key, key.length)));
		// The same bytes serve as both session and transport key; EMVEDLService encrypts with the
		// session key and ignores the transport key.
		System.out.println("setTransportKey: " + hex(edl.setTransportKey(key, key.length)));
		System.out.println("requestSensitiveEmvData: " + hex(edl.requestSensitiveEmvData(tags.length, tags)));
		System.out.println("requestToken: " + hex(edl.requestToken(1, new int[] { 0x5A })));
		EMVEDLEncryptedData encrypted = new EMVEDLEncryptedData();
		System.out.println("getEncryption: " + hex(edl.getEncryption(encrypted)));
		System.out.println("  encryptedData = " + hexString(encrypted.encryptedData));
		System.out.println("  KSN = " + hexString(encrypted.KSN));

		System.out.println("getWDBPath: " + hex(edl.getWDBPath()) + " " + edl.getRtnString());
		System.out.println("changeWDBPath: " + hex(edl.changeWDBPath(System.getProperty("newwdb"))));
		System.out.println("getWDBPath: " + hex(edl.getWDBPath()) + " " + edl.getRtnString());
		System.out.println("resetWDBPath: " + hex(edl.resetWDBPath()));
		System.out.println("getWDBPath: " + hex(edl.getWDBPath()) + " " + edl.getRtnString());
		// Deletes the white list from the WDB directory in effect, which is the default one again
		// after the reset.
		System.out.println("deleteWhiteListFile: " + hex(edl.deleteWhiteListFile()));
	}

	/**
	 * -1 prints as 0xFFFFFFFF, and a service code such as 0x0000A005 keeps its leading zeros.
	 */
	private static String hex(int rtn) {
		return String.format("0x%08X", rtn);
	}

	/**
	 * Reads two hex digits per byte, so "0AFF" gives {0x0A, (byte) 0xFF}; with an odd length, the
	 * last digit is dropped.
	 */
	private static byte[] hexBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	private static String hexString(byte[] bytes) {
		if (bytes == null)
			return null;
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02X", b));
		return hex.toString();
	}
}
