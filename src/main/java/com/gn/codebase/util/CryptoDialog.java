/*
 * Offers a static helper that AES-decrypts a string with a key built by concatenating three byte
 * arrays held as static fields of other classes. The input's bytes pass through
 * CipherHelper.prepare before decryption. The plaintext bytes become a String in the platform
 * default charset.
 */
package com.gn.codebase.util;

import android.app.Dialog;

import com.gn.codebase.adapter.PromotionAdapter;
import com.gn.codebase.fragment.PromotionFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoDialog extends Dialog {
	protected CryptoDialog() {
		super(null);
	}

	public static String decrypt(final String cipherText) throws CodebaseException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The key is assembled from three parts stored in different classes
		final SecretKeySpec secretKeySpec = new SecretKeySpec((concat(PromotionAdapter.keyBytes, PromotionFragment.keyBytes, CipherHelper.iv)), "AES");
		// The bare algorithm name leaves mode and padding to the provider's default for AES.
		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		final byte[] plainTextBytes = cipher.doFinal(CipherHelper.prepare(cipherText.getBytes()));

		return new String(plainTextBytes);
	}

	/**
	 * Joins the arrays in argument order, so the key length is the sum of the three lengths; AES
	 * accepts only 16, 24 or 32 bytes, and any other length makes init throw InvalidKeyException.
	 */
	private static byte[] concat(final byte[] bytes1, final byte[] bytes2, final byte[] bytes3) {
		final ByteArrayOutputStream bao = new ByteArrayOutputStream();

		try {
			bao.write(bytes1);
			bao.write(bytes2);
			bao.write(bytes3);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bao.toByteArray();
	}
}
