/*
 * Pairs a SecretKeySpec with its IvParameterSpec so that a key and an IV travel together. Both are
 * fixed at construction and exposed only through getters.
 */
package kr.pelvomex.k_messenger.data;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyData {
    private SecretKeySpec secretKey;
    private IvParameterSpec iv;

    public SecretKeyData(SecretKeySpec secretKey, IvParameterSpec iv) {
        this.secretKey = secretKey;
        this.iv = iv;
    }

    public SecretKeySpec getSecretKey() {
        return secretKey;
    }

    public IvParameterSpec getIv() {
        return iv;
    }
}
