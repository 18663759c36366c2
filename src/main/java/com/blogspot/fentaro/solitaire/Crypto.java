package com.blogspot.fentaro.solitaire;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under a key digested from the seed. The text is Base64 of a random 12-byte IV followed
 * by the cipher text; another seed fails the tag check and throws.
 */
public class Crypto {
	private static final int IV = 12;

	public static String encrypt(String seed, String clear) throws Exception {
		byte[] iv = new byte[IV];
		// A fresh IV per call: GCM must not reuse one under a key, and equal texts encrypt
		// differently.
		new SecureRandom().nextBytes(iv);
		// data is the UTF-8 length plus the 16-byte tag.
		byte[] data = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(clear.getBytes("UTF-8"));
		byte[] out = new byte[IV+data.length];
		System.arraycopy(iv, 0, out, 0, IV);
		System.arraycopy(data, 0, out, IV, data.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String data) throws Exception {
		byte[] in = Base64.decode(data, Base64.NO_WRAP);
		Cipher c = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(in, IV));
		return new String(c.doFinal(in, IV, in.length-IV), "UTF-8");
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		// SHA-256 gives 32 bytes, an AES-256 key; one seed always gives one key.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
