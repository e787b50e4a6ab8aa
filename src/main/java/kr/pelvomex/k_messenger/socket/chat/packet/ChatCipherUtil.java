/*
 * Static helpers for the chat connection's cryptography and its first handshake packets.
 * makePacket_NET_AESKEY RSA-encrypts a body AES key and IV and wraps them in a _NET_AESKEY packet
 * whose body is AES-encrypted with a second, header key and IV; makePacket_NET_AUTH sends the auth
 * ticket encrypted with the body key. Keys come from three sources, each with a matching IV
 * builder: the fixed temp tables, random SHA-256 output, or a deterministic mix of date, member
 * key and portal key. All symmetric work uses AES/CBC/PKCS7Padding; encryption failures throw
 * RuntimeException, while decryption and RSA failures print the trace and return null.
 */
package kr.pelvomex.k_messenger.socket.chat.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChatCipherUtil {

    /**
     * Fixed 32-byte key table and 16-byte IV table read by makeTempKey and makeTempIV; their
     * lengths give an AES-256 key and a one-block CBC IV.
     */
    private static byte[] temp_key_bin = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static byte[] temp_iv_bin = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static ByteBuf makePacket_NET_AESKEY(PublicKey publicKey, SecretKeySpec bodyKey, IvParameterSpec bodyIV, SecretKeySpec headerKey, IvParameterSpec headerIV) {
        // The body key and IV travel only inside this RSA block, and the outer AES layer uses the
        // header pair, so the receiver needs the header key before it can reach the RSA data.
        byte[] crypto = ChatCipherUtil.encrypt_RSA(publicKey, bodyKey, bodyIV);
        ChatPacket packet = new ChatPacket.Builder()
                .putHeader(ChatPacket._NET_AESKEY)
                .putData(crypto)
                .encryptBodyData(headerKey, headerIV)
                .build();
        return packet.getPacketBuf();
    }

    public static ByteBuf wrapByAES256(SecretKeySpec secretKeySpec, IvParameterSpec IV, byte[] plainData) {
        byte[] encData = encrypt_AES256_CBC(secretKeySpec, IV, plainData);
        // Layout is a 4-byte big-endian ciphertext length followed by the ciphertext; for example
        // 10 plain bytes pad to one 16-byte block, giving a 20-byte buffer whose first int is 16.
        ByteBuf byteBuf = Unpooled.buffer(4 + encData.length);
        byteBuf.writeInt(encData.length);
        byteBuf.writeBytes(encData);
        return byteBuf;
    }

    public static ByteBuf makePacket_NET_AUTH(String authTicketId, SecretKeySpec body_keySpec, IvParameterSpec body_IV) {
        // authTicketId must be non-empty, because putData creates the body buffer only for data
        // longer than zero and putNull writes the trailing zero byte into that buffer; getBytes()
        // uses the platform default charset.
        ChatPacket packet = new ChatPacket.Builder()
                .putHeader(ChatPacket._NET_AUTH)
                .putData(authTicketId.getBytes())
                .putNull()
                .encryptBodyData(body_keySpec, body_IV)
                .build();
        return packet.getPacketBuf();
    }

    public static byte[] encrypt_RSA(PublicKey PUBLIC_KEY, SecretKey AES_KEY, IvParameterSpec AES_IV) {
        // Plaintext is the raw key bytes followed by the IV bytes; a 32-byte key and 16-byte IV
        // give 48 bytes, which must fit within the PKCS#1 limit of the RSA modulus size minus 11
        // bytes.
        ByteBuffer bb = ByteBuffer.allocate(AES_KEY.getEncoded().length + AES_IV.getIV().length);
        bb.put(AES_KEY.getEncoded());
        bb.put(AES_IV.getIV());

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, PUBLIC_KEY);
            return cipher.doFinal(bb.array());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions, so callers get null rather than an
        // exception.
        return null;
    }

    /**
     * 최초 연결 키
     */
    public static SecretKeySpec makeTempKey() {
        // Always built from temp_key_bin, so every call yields an equal key, unlike makeRandomKey.
        return new SecretKeySpec(temp_key_bin, "AES");
    }

    public static IvParameterSpec makeTempIV() {
        // Returns the same fixed IV on every call; pairs with makeTempKey.
        return new IvParameterSpec(temp_iv_bin);
    }

    public static SecretKeySpec makeRandomKey() {
        SecretKeySpec secretKeySpec = null;
        try {
            // Hashing 32 random bytes with SHA-256 yields exactly 32 bytes, the AES-256 key
            // length; if SHA-256 is unavailable the method returns null.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            byte[] keyBytes = messageDigest.digest(seed);
            secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return secretKeySpec;

    }

    public static IvParameterSpec makeRandomIV() {
        try {
            // The Cipher is used only to read the block size, 16 bytes for AES, which sets the IV
            // length; on either caught exception the method returns null.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            byte[] b = new byte[cipher.getBlockSize()];
            SecureRandom random = new SecureRandom();
            random.nextBytes(b);
            return new IvParameterSpec(b);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Derives a 256-bit AES key from the date, member key and portal key.
     */
    public static SecretKeySpec makeSecretKey(int iDate, long lMemberKey, int lPortalKey) {
        // The arithmetic order and the in-place updates below fix every key byte, so any change
        // yields a different key. lPortalKey * lPortalKey here and iDate * iDate below are int
        // products that wrap at 32 bits before being widened to long, while lMemberKey *
        // lMemberKey is a long product.
        long mask1 = lPortalKey + iDate + (lMemberKey * lMemberKey);
        long mask2 = mask1 + (lPortalKey * lPortalKey);
        long mask3 = mask2 | 0x1234;
        long mask4 = mask3 + (iDate * iDate);
        long cisco_luck_nbr = lMemberKey;

        byte[] bKey = new byte[32];
        int i = 0;
        // Bytes 0-3: each step ORs in 0x1111, shifts left and keeps the low byte, so bit 0 of each
        // is zero. Starting from mask1 = 0 the bytes are 0x22, 0x66, 0xEE, 0xFE and mask1 ends as
        // 0x1FFFE.
        for (i = 0; i < 4; i++) {
            mask1 = (mask1 | 0x1111);

            mask1 = (mask1 << 1);
            bKey[i] = (byte) (mask1 & 0x00ff);
        }

        // Bytes 4-11 take the low byte of mask3, then of mask4, after each one-bit unsigned right
        // shift; both masks keep the shifted value, and that value is what the products below use.
        for (; i < 8; i++) {
            mask3 = (mask3 >>> 1);
            bKey[i] = (byte) (mask3 & 0x00ff);
        }

        for (; i < 12; i++) {
            mask4 = (mask4 >>> 1);
            bKey[i] = (byte) (mask4 & 0x00ff);
        }

        // From here each group of four bytes comes from a product with lMemberKey, shifted right
        // one bit per byte, so a member key of zero makes bytes 12-31 all zero.
        long cpsitmp = ((mask1 & mask4) * cisco_luck_nbr);

        for (; i < 16; i++) {
            cpsitmp = cpsitmp >>> 1;
            // 0x3f2 & 0x00ff is 0xF2, so bytes 12-15 keep only bits 1 and 4-7.
            bKey[i] = (byte) (cpsitmp & 0x3f2 & 0x00ff);
        }

        cpsitmp = ((mask3 & mask4) * (cisco_luck_nbr));

        for (; i < 20; i++) {
            cpsitmp = cpsitmp >>> 1;
            bKey[i] = (byte) (cpsitmp & 0x00ff);
        }

        cpsitmp = (mask4 | mask3);

        cpsitmp = (cpsitmp & mask1);
        cpsitmp = (cpsitmp) * (cisco_luck_nbr);

        for (; i < 24; i++) {
            cpsitmp = cpsitmp >>> 1;
            bKey[i] = (byte) (cpsitmp & 0x00ff);
        }

        cpsitmp = (mask3 | mask4);

        cpsitmp = cpsitmp * cisco_luck_nbr;

        for (; i < 28; i++) {
            cpsitmp = cpsitmp >>> 1;
            bKey[i] = (byte) (cpsitmp & 0x00ff);
        }

        cpsitmp = (mask1 & mask3) * cisco_luck_nbr;

        for (; i < 32; i++) {
            cpsitmp = cpsitmp >>> 1;
            bKey[i] = (byte) (cpsitmp & 0x00ff);
        }

        return new SecretKeySpec(bKey, "AES");
    }

    /**
     * Derives a 128-bit IV from the date, member key and portal key.
     */
    public static IvParameterSpec makeSecretIV(int iDate, long lMemberKey, int lPortalKey) {
        // Every product in this method involves the long lMemberKey, so all of them are computed
        // in long arithmetic.
        long cipher_key = lMemberKey + iDate + (lPortalKey * lMemberKey);
        // + binds tighter than |, so this is ((lPortalKey * lMemberKey) + cipher_key) | 0x1234.
        long crypter_x = (lPortalKey * lMemberKey) + cipher_key | 0x1234;
        long crypter_y = (iDate * lMemberKey) + crypter_x;

        byte[] bIV_Vector = new byte[16];

        int i = 0;
        for (i = 0; i < 4; ++i) {
            cipher_key = (cipher_key | 0x1111);
            cipher_key = cipher_key << 1;
            bIV_Vector[i] = (byte) (cipher_key & 0x00ff);
        }
        for (; i < 8; ++i) {
            crypter_x = crypter_x >>> 1;
            bIV_Vector[i] = (byte) (crypter_x & 0x00ff);
        }
        for (; i < 12; ++i) {
            crypter_y = crypter_y >>> 1;
            bIV_Vector[i] = (byte) (crypter_y & 0x00ff);
        }
        // Uses cipher_key and crypter_y after their in-loop shifts; as in makeSecretKey, bytes
        // 12-15 keep only the 0xF2 bits, and a member key of zero makes them zero.
        long cpsitmp = ((crypter_y & cipher_key)) * lMemberKey;
        for (; i < 16; ++i) {
            cpsitmp = cpsitmp >>> 1;
            bIV_Vector[i] = (byte) (cpsitmp & 0x3f2 & 0x00ff);
        }

        return new IvParameterSpec(bIV_Vector);
    }

    public static byte[] encrypt_AES256_CBC(SecretKeySpec keySpec, IvParameterSpec IV, byte[] plainData) {

        try {
            // Unlike decrypt_AES256_CBC, any failure here is rethrown as RuntimeException.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, IV);
            return cipher.doFinal(plainData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * decryption
     */
    public static byte[] decrypt_AES256_CBC(Key keySpec, IvParameterSpec IV, byte[] encData) {

        try {
            // A wrong key or IV usually surfaces as BadPaddingException, which is caught below so
            // the caller gets null.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, IV);
            return cipher.doFinal(encData);

        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * string 타입 hex 문자열을 byte 배열 포맷으로 변환
     */
    public static byte[] hexToByteArray(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }
        // Two characters make one byte, so an odd length drops the last character: "0aF" gives the
        // single byte 0x0A; "ff" gives (byte) -1, and a non-hex pair throws NumberFormatException.
        byte[] ba = new byte[hex.length() / 2];
        for (int i = 0; i < ba.length; i++) {
            ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ba;
    }
}
