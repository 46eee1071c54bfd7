/*
 * Drives CtEMVEDL through EMVEDLService, registered with a fresh WDB directory under a temporary
 * folder and a fixed PAN, and checks what each call returns and fills. The static helpers build
 * white list files byte by byte in the layout the service stores and matches, so each test
 * controls its entries and prompts. The encryption test decrypts the result itself with AES-CBC to
 * check the plaintext and the KSN the service builds.
 */
package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.binder.aidl.IEMVEDLAPI;
import emvedl.EMVEDLService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Each public call of CtEMVEDL, as an app makes it, against the stand-in service from stubs/.
@RunWith(RobolectricTestRunner.class)
public class CtEMVEDLTest {
	/**
	 * Its first four digits, 4761, fall in the 4700 to 4799 ranges used below and outside 1000 to
	 * 1999. The service compares the PAN prefix to the range ends as strings.
	 */
	static final String PAN = "4761739001010119";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File wdb;
	private CtEMVEDL edl;

	@Before
	public void connect() {
		wdb = new File(folder.getRoot(), "wdb");
		ShadowServiceManager.addBinderService("android.binder.emvedl", IEMVEDLAPI.class, new EMVEDLService(wdb, PAN));
		edl = new CtEMVEDL();
		// The service creates the WDB directory on initialize; the temporary folder is new for
		// each test, so the directory does not exist before this call.
		assertEquals(0, edl.initialize());
	}

	@Test
	public void initializeReachesTheService() {
		assertTrue(wdb.isDirectory());
	}

	@Test
	public void whiteListOfSeveralPacketsLoadsAndMatchesTheBin() {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Each filler entry is 47 bytes: 2 length bytes, 2 + 4 + 4 for the BIN range, 13 for the
		// brand, 8 for the type, 12 fixed bytes and a 2-byte prompt count. Forty-five of them plus
		// the 40-byte VISA entry make 2155 bytes, so the matching entry sits at the end of a file
		// that the size check requires to exceed 2000 bytes.
		for (int x = 0; x < 45; x++)
			file.writeBytes(entry("1000", "1999", "OTHER BRAND"));
		file.writeBytes(entry("4700", "4799", "VISA"));
		assertTrue(file.size() > 2000);

		assertEquals(0, edl.setWhiteListFile(new ByteArrayInputStream(file.toByteArray())));
		EMVEDLBinInfo binInfo = new EMVEDLBinInfo();
		assertEquals(0, edl.getWhiteListMatchedBinInfo(binInfo));
		assertTrue(binInfo.isMatch);
		assertEquals("VISA", text(binInfo.brand));
	}

	@Test
	public void deletedWhiteListNoLongerMatches() {
		assertEquals(0, edl.setWhiteListFile(new ByteArrayInputStream(entry("4000", "4999", "VISA"))));
		EMVEDLBinInfo binInfo = new EMVEDLBinInfo();
		assertEquals(0, edl.getWhiteListMatchedBinInfo(binInfo));
		assertTrue(binInfo.isMatch);

		assertEquals(0, edl.deleteWhiteListFile());
		// After the delete, the service answers with match byte 0 and no entry, so isMatch turns
		// false and every length is zero.
		assertEquals(0, edl.getWhiteListMatchedBinInfo(binInfo));
		assertFalse(binInfo.isMatch);
		assertEquals(0, binInfo.binLen + binInfo.brandLen + binInfo.typeLen);
		// The service's own code for a missing file comes back unchanged from the second delete.
		assertEquals(EMVEDLService.d_EDL_ERR_NO_WHITE_LIST, edl.deleteWhiteListFile());
	}

	@Test
	public void binInfoFillsEveryFieldAndSkipsUnknownPrompts() {
		// The prompt of type 9 fills no field, yet the postcode and address prompts after it still
		// parse, so its bytes are skipped by their lengths. The CVV flag 0 gives gotCVV true with
		// cvvPrompt false.
		byte[] file = entry("4700", "4799", "VISA", prompt(1, 1, 4, 4, "MMYY", "Expiry"), prompt(2, 0, 3, 4, "N", "CVV2"),
				prompt(9, 1, 1, 2, "X", "Unknown"), prompt(3, 1, 5, 10, "ANS", "Postcode"), prompt(4, 1, 1, 40, "AN", "Address"));
		assertEquals(0, edl.setWhiteListFile(new ByteArrayInputStream(file)));
		EMVEDLBinInfo i = new EMVEDLBinInfo();
		assertEquals(0, edl.getWhiteListMatchedBinInfo(i));

		assertEquals("4700 4799 VISA CREDIT", text(i.binStart) + " " + text(i.binEnd) + " " + text(i.brand) + " " + text(i.type));
		assertArrayEquals(new boolean[] { true, true, false, true, false, true },
				new boolean[] { i.isMatch, i.gotCipher, i.isCipher, i.gotPanLen, i.invalidPanLen, i.gotMaskDigit });
		// These values come from the fixed bytes in entry(): 1 gotCipher, 0 isCipher, 1 gotPanLen,
		// 13 and 19 as 2-byte minimum and maximum, 0 invalidPanLen, 1 gotMaskDigit, then 6, 4 and
		// 2 for the mask digits.
		assertArrayEquals(new int[] { 4, 4, 6, 13, 19, 6, 4, 2 }, new int[] { i.binLen, i.brandLen, i.typeLen,
				i.panLenMin, i.panLenMax, i.maskDigit1_BeginOfPan, i.maskDigit2_EndOfPan, i.maskDigit2_AfterDelimiter });
		assertArrayEquals(new boolean[] { true, true, true, false, true, true, true, true },
				new boolean[] { i.gotExpdate, i.expdatePrompt, i.gotCVV, i.cvvPrompt, i.gotPostcode, i.postcodePrompt, i.gotAddr, i.addrPrompt });
		assertArrayEquals(new int[] { 4, 4, 4, 6, 3, 4, 1, 4, 5, 10, 3, 8, 1, 40, 2, 7 }, new int[] {
				i.expdateLenMin, i.expdateLenMax, i.expdateFormatLen, i.expdateLabelLen,
				i.cvvLenMin, i.cvvLenMax, i.cvvFormatLen, i.cvvLabelLen,
				i.postcodeLenMin, i.postcodeLenMax, i.postcodeFormatLen, i.postcodeLabelLen,
				i.addrLenMin, i.addrLenMax, i.addrFormatLen, i.addrLabelLen });
		assertEquals("MMYY Expiry N CVV2 ANS Postcode AN Address", text(i.expdateFormat) + " " + text(i.expdateLabel) + " "
				+ text(i.cvvFormat) + " " + text(i.cvvLabel) + " " + text(i.postcodeFormat) + " " + text(i.postcodeLabel) + " "
				+ text(i.addrFormat) + " " + text(i.addrLabel));
	}

	@Test
	public void encryptionDecryptsToThePanTagsAndTokens() throws Exception {
		byte[] key = new byte[16];
		byte[] icv = new byte[16];
		for (int x = 0; x < 16; x++) {
			key[x] = (byte) (0x11 * x);
			icv[x] = (byte) x;
		}
		assertEquals(0, edl.setEncMode(1));
		assertEquals(0, edl.setEncKey(3, 5));
		assertEquals(0, edl.setCipherMethod((byte) 1));
		assertEquals(0, edl.setICV(icv, 16));
		assertEquals(0, edl.setSessionKey(key, 16));
		// The service ignores the transport key, so two bytes are enough.
		assertEquals(0, edl.setTransportKey(new byte[] { 1, 2 }, 2));
		assertEquals(0, edl.requestSensitiveEmvData(2, new int[] { 0x5A, 0x9F02 }));
		assertEquals(0, edl.requestToken(1, new int[] { 0x57 }));
		EMVEDLEncryptedData encrypted = new EMVEDLEncryptedData();
		assertEquals(0, edl.getEncryption(encrypted));

		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(icv));
		// The plaintext is the 16 PAN digits, then each tag as 4 big-endian bytes (0x5A as 00 00
		// 00 5A, 0x9F02 as 00 00 9F 02), then the token byte 57. That is 25 bytes, zero-padded to
		// two AES blocks.
		byte[] plain = Arrays.copyOf(concat(PAN.getBytes(StandardCharsets.US_ASCII), new byte[] { 0, 0, 0, 0x5A, 0, 0, (byte) 0x9F, 2, 0x57 }), 32);
		assertEquals(32, encrypted.encryptedDataLen);
		assertArrayEquals(plain, aes.doFinal(encrypted.encryptedData));
		assertEquals(10, encrypted.KSNLen);
		// The KSN is keyset 3 and key index 5 from setEncKey as 2-byte values, then a 6-byte
		// counter that is 1 after this first encryption.
		assertArrayEquals(new byte[] { 0, 3, 0, 5, 0, 0, 0, 0, 0, 1 }, encrypted.KSN);
	}

	@Test
	public void wdbPathChangesAndResets() {
		String other = new File(folder.getRoot(), "other").getPath();
		assertEquals(0, edl.getWDBPath());
		assertEquals(wdb.getPath(), edl.getRtnString());
		// The service only records the new path and does not create the directory; getRtnString
		// then reports it.
		assertEquals(0, edl.changeWDBPath(other));
		assertEquals(0, edl.getWDBPath());
		assertEquals(other, edl.getRtnString());
		assertEquals(0, edl.resetWDBPath());
		assertEquals(0, edl.getWDBPath());
		assertEquals(wdb.getPath(), edl.getRtnString());
	}

	// One white list entry with its 2-byte length, laid out as getWhiteListMatchedBinInfo parses it.
	static byte[] entry(String binStart, String binEnd, String brand, byte[]... prompts) {
		// The fields are the BIN length, both BIN ends, brand and type each with a 2-byte length,
		// 12 fixed bytes, the prompt count and the prompts. The service reads only the BIN range;
		// the rest reaches binInfo.
		byte[] fields = concat(short2(binStart.length()), binStart.getBytes(StandardCharsets.US_ASCII), binEnd.getBytes(StandardCharsets.US_ASCII),
				field(brand), field("CREDIT"), new byte[] { 1, 0, 1, 0, 13, 0, 19, 0, 1, 6, 4, 2 }, short2(prompts.length), concat(prompts));
		return concat(short2(fields.length), fields);
	}

	static byte[] prompt(int type, int flag, int lenMin, int lenMax, String format, String label) {
		// A prompt is a 2-byte type, one flag byte, 2-byte minimum and maximum lengths, then
		// format and label with their lengths.
		return concat(short2(type), new byte[] { (byte) flag }, short2(lenMin), short2(lenMax), field(format), field(label));
	}

	static byte[] field(String text) {
		return concat(short2(text.length()), text.getBytes(StandardCharsets.US_ASCII));
	}

	static byte[] short2(int value) {
		// Writes the high byte first, so 300 gives {1, 44}; values above 65535 lose their upper
		// bits.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.US_ASCII);
	}
}
