/*
 * prepare never returns: for any input it throws CodebaseException, so every caller ends up in its
 * failure path.
 */
package com.gn.codebase.util;

/**
 * Stand-in for the cipher helper of CryptoDialog. It holds no key part and decodes nothing:
 * prepare always throws, so callers of CryptoDialog.decrypt take their fallback.
 */
final class CipherHelper {
    static final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0};

    static byte[] prepare(byte[] cipherText) throws CodebaseException {
        throw new CodebaseException("decoding is not available");
    }
}
