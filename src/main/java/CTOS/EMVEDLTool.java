/*
 * Static helpers that convert bytes to and from hex text, read a byte as unsigned, and write debug
 * log lines. Debugger's hex methods pass the bytes through Converter and then uppercase the text
 * before logging it.
 */
package CTOS;

import android.util.Log;

class EMVEDLTool{

    public static class Converter {

        /**
         * Each output byte comes from two characters. The length is halved and rounded down, so an
         * odd last character is dropped: "0A1" gives the single byte 0x0A. A non-hex pair throws
         * NumberFormatException.
         */
        public static byte[] hexString2ByteArray(String source) {
            byte[] ret = new byte[source.length() / 2];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = (byte) Integer.parseInt(source.substring(i * 2, i * 2 + 2), 16);
            }
            return ret;
        }

        public static String byteArray2HexString(byte[] buffer, int size) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < size; ++i) {
                // Masking with 255 turns a signed byte into 0..255, so -1 prints as "ff" and not
                // "ffffffff". The zero pad keeps two lowercase digits per byte, so 5 gives "05".
                int num = buffer[i] & 255;
                if (num < 16) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(Integer.toHexString(num));
            }
            return stringBuffer.toString();
        }

        /**
         * Reads buffer[offset] through buffer[offset+size-1]. A range past the end of the array
         * throws ArrayIndexOutOfBoundsException.
         */
        public static String byteArray2HexString(byte[] buffer, int offset, int size) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = offset; i < size + offset; ++i) {
                int num = buffer[i] & 255;
                if (num < 16) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(Integer.toHexString(num));
            }
            return stringBuffer.toString();
        }

        /**
         * Any nonzero byte, negative ones included, maps to true.
         */
        public static boolean byte2Boolean(byte bit){
            if(bit == 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static class UnsignedConverter {
        public static int unsignedByteToInt(byte b) {
            return b & 0xFF;
        }
    }

    public static class Debugger {
        public static void addStr(String tag, String data){
            Log.d(tag, data);
        }

        public static void c_addStr(String tag, String data){
            // The text is wrapped in ANSI escape sequences that set a color and then reset it, for
            // viewers that render them.
            Log.d(tag, "\033[093m " + data + " " + "\033[0m");
        }

        public static void addInt(String tag, String title, byte data) {
            // For a negative Byte, %X adds 2^8, so -1 logs as "-1 (0xFF b)". The short and int
            // overloads do the same with 4 and 8 hex digits.
            Log.d(tag, "[" + title + "] " + String.format("%d (0x%02X b)",data, data));
        }

        public static void addInt(String tag, String title, short data) {
            Log.d(tag, "[" + title + "] " + String.format("%d (0x%04X s)",data, data));
        }

        public static void addInt(String tag, String title, int data) {
            Log.d(tag, "[" + title + "] " + String.format("%d (0x%08X l)", data, data));
        }

        public static void addHex(String tag, String data_title, byte[] data_byte, int data_size) {
            Log.d(tag, data_title + " : " + Converter.byteArray2HexString(data_byte, data_size).toUpperCase());
        }

        public static void addHex(String tag, String data_title, byte[] data_byte, int data_offset, int data_size) {
            Log.d(tag, data_title + " : " + Converter.byteArray2HexString(data_byte, data_offset, data_size).toUpperCase());
        }
    }
}
