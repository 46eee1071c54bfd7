/*
 * Stand-in for the terminal's EMV data service "android.binder.emvedl". The real service belongs to
 * the payment terminal (a device) and can't be had here; this one answers the same request frames
 * that CtEMVEDL sends, from its own state: a WDB directory on this machine and the PAN of the card in
 * the reader. It keeps the white list as a file, matches BINs from it and encrypts with AES. It has
 * no secure key storage, no real card reader and no DUKPT: the KSN is the key slot and a counter.
 */
package emvedl;

import android.binder.aidl.IEMVEDLAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EMVEDLService extends IEMVEDLAPI.Stub {
	// Return codes of the stand-in: 0 is success.
	public static final int d_EDL_OK						= 0;
	public static final int d_EDL_ERR_UNKNOWN_COMMAND		= 0x0000A001;
	public static final int d_EDL_ERR_WDB_PATH				= 0x0000A002;
	public static final int d_EDL_ERR_PACKET_ORDER			= 0x0000A003;
	public static final int d_EDL_ERR_HASH_MISMATCH			= 0x0000A004;
	public static final int d_EDL_ERR_NO_WHITE_LIST			= 0x0000A005;
	public static final int d_EDL_ERR_ENCRYPTION			= 0x0000A006;
	public static final int d_EDL_ERR_IO					= 0x0000A007;
	public static final int d_EDL_ERR_FRAME					= 0x0000A008;

	static final String WHITE_LIST_FILE_NAME = "whitelist.bin";

	private final File defaultWdb;
	private final String pan;
	private File wdb;
	private ByteArrayOutputStream whiteList = null;
	private long ksnCounter = 0;

	public EMVEDLService(File defaultWdb, String pan) {
		this.defaultWdb = defaultWdb;
		this.wdb = defaultWdb;
		this.pan = pan;
	}

	// Reads the request frame and writes the answer frame over it, in place.
	@Override
	public int serviceDispatch(byte[] frame) {
		ByteBuffer request = ByteBuffer.wrap(frame);
		int commandId = request.getInt(4);
		ByteBuffer data = ByteBuffer.wrap(Arrays.copyOfRange(frame, 12, 12 + request.getInt(8)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int rtn = d_EDL_ERR_FRAME;
		try {
			if (request.getInt(0) == 8 + data.capacity())
				rtn = handle(commandId, data, out);
		} catch (IOException e) {
			rtn = d_EDL_ERR_IO;
		}
		if (rtn != d_EDL_OK)
			out.reset();

		byte[] output = out.toByteArray();
		int innerLen = 2 + 1 + 4 + output.length;
		ByteBuffer answer = ByteBuffer.wrap(frame);
		answer.putInt(4 + innerLen).putInt(innerLen).putShort((short) commandId).put((byte) 4).putInt(rtn).put(output);
		return 0;
	}

	private int handle(int commandId, ByteBuffer data, ByteArrayOutputStream out) throws IOException {
		switch (commandId) {
			case 0x2801:	// initialize
				return (wdb.isDirectory() || wdb.mkdirs()) ? d_EDL_OK : d_EDL_ERR_WDB_PATH;
			case 0x2802:	// white list set
				return setWhiteList(data);
			case 0x2803:	// white list delete
				return whiteListFile().delete() ? d_EDL_OK : d_EDL_ERR_NO_WHITE_LIST;
			case 0x2804:	// matched BIN info get
				return matchBin(out);
			case 0x2805: {	// change WDB path
				byte[] path = new byte[data.getInt()];
				data.get(path);
				if (path.length == 0)
					return d_EDL_ERR_WDB_PATH;
				wdb = new File(new String(path, StandardCharsets.UTF_8));
				return d_EDL_OK;
			}
			case 0x2806: {	// get WDB path
				byte[] path = wdb.getPath().getBytes(StandardCharsets.UTF_8);
				out.write(ByteBuffer.allocate(4).putInt(path.length).array());
				out.write(path);
				return d_EDL_OK;
			}
			case 0x2807:	// reset WDB path
				wdb = defaultWdb;
				return d_EDL_OK;
			case 0x2880:	// P2PE encryption
				return encrypt(data, out);
			default:
				return d_EDL_ERR_UNKNOWN_COMMAND;
		}
	}

	private File whiteListFile() {
		return new File(wdb, WHITE_LIST_FILE_NAME);
	}

	// Packet: type (0 first, 1 middle, 2 last), 4-byte length, bytes. The last one holds the SHA-1.
	private int setWhiteList(ByteBuffer data) throws IOException {
		byte type = data.get();
		byte[] bytes = new byte[data.getInt()];
		data.get(bytes);
		if (type == 0) {
			whiteList = new ByteArrayOutputStream();
		} else if (whiteList == null) {
			return d_EDL_ERR_PACKET_ORDER;
		}
		if (type != 2) {
			whiteList.write(bytes);
			return d_EDL_OK;
		}
		byte[] file = whiteList.toByteArray();
		whiteList = null;
		try {
			if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(file), bytes))
				return d_EDL_ERR_HASH_MISMATCH;
		} catch (GeneralSecurityException e) {
			return d_EDL_ERR_HASH_MISMATCH;
		}
		Files.write(whiteListFile().toPath(), file);
		return d_EDL_OK;
	}

	// The file is a list of entries, each a 2-byte length and the entry as the client parses it
	// after the match byte; only the BIN range at its start is read here.
	private int matchBin(ByteArrayOutputStream out) throws IOException {
		byte[] entry = null;
		if (whiteListFile().isFile()) {
			ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(whiteListFile().toPath()));
			while (entry == null && file.remaining() >= 2) {
				byte[] candidate = new byte[file.getShort() & 0xFFFF];
				file.get(candidate);
				ByteBuffer fields = ByteBuffer.wrap(candidate);
				int binLen = fields.getShort() & 0xFFFF;
				byte[] binStart = new byte[binLen];
				byte[] binEnd = new byte[binLen];
				fields.get(binStart).get(binEnd);
				if (pan.length() >= binLen) {
					String bin = pan.substring(0, binLen);
					if (bin.compareTo(new String(binStart, StandardCharsets.US_ASCII)) >= 0
							&& bin.compareTo(new String(binEnd, StandardCharsets.US_ASCII)) <= 0)
						entry = candidate;
				}
			}
		}
		int len = 1 + (entry == null ? 0 : entry.length);
		out.write(ByteBuffer.allocate(9).putInt(0).putInt(len).put((byte) (entry == null ? 0 : 1)).array());
		if (entry != null)
			out.write(entry);
		return d_EDL_OK;
	}

	// Encrypts the PAN digits, each requested tag's 4 bytes and each token byte, zero-padded to
	// whole blocks, with AES-CBC under the session key and the ICV.
	private int encrypt(ByteBuffer data, ByteArrayOutputStream out) throws IOException {
		data.position(2);
		short keyset = data.getShort();
		short keyIndex = data.getShort();
		data.get();				// cipher method: AES-CBC is the only one here
		byte[] icv = lengthPrefixed(data);
		byte[] sessionKey = lengthPrefixed(data);
		lengthPrefixed(data);	// transport key: the session key is used as it comes

		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(pan.getBytes(StandardCharsets.US_ASCII));
		data.getShort();	// token block length
		byte[] tokens = new byte[data.getShort()];
		data.get(tokens);
		data.getShort();	// tag block length
		int numOfTags = data.getShort();
		for (int x = 0; x < numOfTags; x++)
			plain.write(ByteBuffer.allocate(4).putInt(data.getInt()).array());
		plain.write(tokens);

		byte[] cipherText;
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"),
					new IvParameterSpec(icv.length == 0 ? new byte[16] : icv));
			cipherText = aes.doFinal(Arrays.copyOf(plain.toByteArray(), (plain.size() + 15) / 16 * 16));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return d_EDL_ERR_ENCRYPTION;
		}
		ksnCounter++;
		ByteBuffer answer = ByteBuffer.allocate(4 + 2 + cipherText.length + 2 + 10);
		answer.putInt(0).putShort((short) cipherText.length).put(cipherText).putShort((short) 10);
		answer.putShort(keyset).putShort(keyIndex).putShort((short) (ksnCounter >> 32)).putInt((int) ksnCounter);
		out.write(answer.array());
		return d_EDL_OK;
	}

	private static byte[] lengthPrefixed(ByteBuffer data) {
		byte[] bytes = new byte[data.getShort() & 0xFFFF];
		data.get(bytes);
		return bytes;
	}
}
