/*
 * Derives byte arrays from three ints by mixing them with multiplication, OR and bit shifts; the
 * same inputs always give the same bytes. makeKey fills 32 bytes and makeIV fills 16, each in
 * groups of four, where every byte is the low byte of a value shifted once more than for the byte
 * before. byteArrayToHex renders any byte array as upper-case hex.
 */
package kr.pelvomex.k_messenger.util;

/**
 * 암호 사용 Util 클래스
 * <p/>
 * MakeKey(), MakeIV()
 * 세 int 값을 MakeKey에 넘기면, 32 byte의 key값이 나옴.
 * 세 int 값을 MakeIV에 넘기면, 16 byte의 iv 값이 나옴
 * <p/>
 * byteArrayToHex()
 * byte[]를 hex string으로 변환하는 함수
 */
public class CryptoUtils {
    private final static String TAG = "CryptoUtils";

    /**
     * make key
     */
    public static byte[] makeKey(int e, int d, int f) {

        // All arithmetic is on int and wraps on overflow without error.
        int k = d * d + (f + e);
        int j = f * f + k | 0x1234;
        int l = e * e + j;

        byte[] key = new byte[32];

        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            // The first group shifts left; the other groups use >>> so zeros, not sign bits, fill
            // from the left.
            k = (k | 0x1111) << 1;
            key[idx] = (byte) (k & 0xff);
        }
        for (; idx < 8; idx++) {
            j >>>= 1;
            key[idx] = (byte) (j & 0xff);
        }
        for (; idx < 12; idx++) {
            l >>>= 1;
            key[idx] = (byte) (l & 0xff);
        }
        int x = (k & l) * d;
        for (; idx < 16; idx++) {
            x >>>= 1;
            // The two masks together equal 0xF2, so bits 0, 2 and 3 are always zero in key bytes
            // 12–15.
            key[idx] = (byte) (x & 0x3f2 & 0xff);
        }
        x = (j & l) * d;
        for (; idx < 20; idx++) {
            x >>>= 1;
            key[idx] = (byte) (x & 0xff);
        }
        int y = l | j;
        x = (y & k) * d;
        for (; idx < 24; idx++) {
            x >>>= 1;
            key[idx] = (byte) (x & 0xff);
        }
        x = y * d;
        for (; idx < 28; idx++) {
            x >>>= 1;
            key[idx] = (byte) (x & 0xff);
        }
        x = (k & j) * d;
        for (; idx < 32; idx++) {
            x >>>= 1;
            key[idx] = (byte) (x & 0xff);
        }

        return key;
    }

    /**
     * make iv
     */
    public static byte[] makeIV(int e, int d, int f) {

        int j = f * d;
        int k = d + e + j;
        int l = j + k | 0x1234;
        int y = e * d + l;

        byte iv[] = new byte[16];

        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            k = (k | 0x1111) << 1;
            iv[idx] = (byte) (k & 0xff);
        }
        for (; idx < 8; idx++) {
            l >>>= 1;
            iv[idx] = (byte) (l & 0xff);
        }
        for (; idx < 12; idx++) {
            y >>>= 1;
            iv[idx] = (byte) (y & 0xff);
        }
        int x = (y & k) * d;
        for (; idx < 16; idx++) {
            x >>>= 1;
            // The same 0xF2 mask clears bits 0, 2 and 3 in iv bytes 12–15.
            iv[idx] = (byte) (x & 0x3f2 & 0xff);
        }
        return iv;
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first, so −1 gives "FF" and an empty array
     * gives "".
     */
    public static String byteArrayToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0–255, so both table indexes stay
            // within 0–15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
