/*
 * Static helpers that convert RSA public keys to and from X.509 SubjectPublicKeyInfo bytes, and
 * run AES in GCM mode, through the standard Java security providers.
 */
package com.ralvirex.driverservice;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RalvirexKeyUtils
{
	public static RSAPublicKey DecodeSubjectPublicKeyInfo(byte[] bytes)
	throws InvalidKeySpecException, NoSuchAlgorithmException
	{
		X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey key = keyFactory.generatePublic(spec);
		// Returns null rather than throwing if the factory yields a key that is not RSA.
		return key instanceof RSAPublicKey ? (RSAPublicKey)key : null;
	}

	public static byte[] EncodeSubjectPublicKeyInfo(RSAPublicKeySpec key_spec)
	throws InvalidKeySpecException, NoSuchAlgorithmException
	{
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey key = keyFactory.generatePublic(key_spec);
		// Builds the key from the given modulus and exponent, then asks the factory for its X.509
		// encoding.
		return key instanceof RSAPublicKey ? keyFactory.getKeySpec(key, X509EncodedKeySpec.class).getEncoded() : null;
	}

	public static byte[] AesGcmTransform(boolean encrypt, byte[] input, byte[] key, byte[] iv)
	{
		final int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		
		try
		{
			// Sets a 128-bit tag: encryption appends it to the output, and on decryption a tag
			// mismatch makes doFinal throw.
			AlgorithmParameterSpec param_spec = new GCMParameterSpec(128, iv);
			SecretKeySpec key_spec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NOPADDING");
			cipher.init(mode, key_spec, param_spec);
			return cipher.doFinal(input);
		}
		catch(GeneralSecurityException e)
		{
			// Wraps every checked crypto failure, such as a key that is not 16, 24 or 32 bytes or
			// a failed tag check, in an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
