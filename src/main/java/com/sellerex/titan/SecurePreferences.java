/*
 * Stores string values in a private SharedPreferences file, encrypted with AES under a key derived
 * from a password, and can encrypt the preference names too. The constructor builds four ciphers
 * and initialises them once. Values go through CBC with a fixed IV and names through ECB, each
 * result stored as Base64 without line wraps. Reads return an empty string for a missing or
 * undecodable entry, and writes of empty values remove the entry. getString, put and removeValue
 * lock the instance, because the shared Cipher objects are reused across calls.
 */
package com.sellerex.titan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences
{
	public static class SecurePreferencesException extends RuntimeException
	{
		public SecurePreferencesException(Throwable e)
		{
			super(e);
		}
	}

	public final SharedPreferences preferences;
	public final Cipher writer;
	public final Cipher reader;
	public final Cipher keyWriter;
	public final Cipher keyReader;
	public final boolean encryptKeys;

	/**
	 * Any crypto setup failure is reported and rethrown as the unchecked
	 * SecurePreferencesException.
	 */
	public SecurePreferences(Context context, String filename, String password, boolean encryptKeys)
			throws SecurePreferencesException
	{
		try
		{
			this.writer = Cipher.getInstance("AES/CBC/PKCS5Padding");
			this.reader = Cipher.getInstance("AES/CBC/PKCS5Padding");
			this.keyWriter = Cipher.getInstance("AES/ECB/PKCS5Padding");
			this.keyReader = Cipher.getInstance("AES/ECB/PKCS5Padding");

			// Must follow the four getInstance calls, because getIv reads the writer's block size.
			initCiphers(password);

			preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

			this.encryptKeys = encryptKeys;

		}
		catch (GeneralSecurityException e)
		{
			GameApp.debuggerException(e);
			throw new SecurePreferencesException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			GameApp.debuggerException(e);
			throw new SecurePreferencesException(e);
		}
	}

	public String getString(String key)
	{
		synchronized (this)
		{
			// With encryptKeys, the name is encrypted first. Lookups work only because the same
			// name always encrypts to the same stored name.
			key = toKey(key);

			if(preferences.contains(key))
			{
				final String encrypted = preferences.getString(key, "");

				final String value = decryptValue(encrypted);

				// An empty result means either an empty stored value or a failed decode. The entry
				// is removed in both cases, so later contains() checks no longer find it.
				if(value.isEmpty())
				{
					preferences.edit().remove(key).apply();
				}
				return value;
			}
			return "";
		}
	}

	public void put(String key, String value)
	{
		synchronized (this)
		{
			key = toKey(key);

			// Null or empty values are never stored; they delete the entry instead, which matches
			// getString returning "" for a missing key.
			if(value == null || value.isEmpty())
			{
				if(preferences.contains(key))
				{
					preferences.edit().remove(key).apply();
				}
			}
			else
			{
				putValue(key, value);
			}
		}
	}

	public void removeValue(String key)
	{
		synchronized (this)
		{
			// Both the plain name and its toKey form are removed, so an entry written under either
			// naming is cleared.
			if (preferences.contains(key))
			{
				preferences.edit().remove(key).apply();
			}

			key = toKey(key);

			if (preferences.contains(key))
			{
				preferences.edit().remove(key).apply();
			}
		}
	}

	public final String toKey(String key)
	{
		if(encryptKeys)
		{
			return encrypt(key, keyWriter);
		}
		return key;
	}

	// Expects a key already passed through toKey
	public final void putValue(String key, String value)
	{
		final String secureValueEncoded = encrypt(value, writer);
		preferences.edit().putString(key, secureValueEncoded).apply();
	}

	public final String decryptValue(String secureValueEncoded)
	{
		return decrypt(secureValueEncoded, reader);
	}

	/**
	 * Each failing step logs and returns "" instead of throwing, unlike encrypt, which throws
	 * SecurePreferencesException.
	 */
	public final String decrypt(String secureValueEncoded, final Cipher reader)
	{
		byte[] secureValue;
		try
		{
			secureValue = Base64.decode(secureValueEncoded, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			Log.e("SecurePreferences", "SecurePreferences.decrypt Base64.decode fail");
			return "";
		}

		byte[] value;
		try
		{
			value = convert(reader, secureValue);
		}
		catch (Exception e)
		{
			Log.e("SecurePreferences", "SecurePreferences.decrypt Unable to decrypt value", e);
			return "";
		}
		try
		{
			return new String(value, "UTF-8");
		}
		catch (Exception e)
		{
			Log.e("SecurePreferences", "Unable to create String from decrypted value", e);
			return "";
		}
	}

	public final void initCiphers(String secureKey) throws UnsupportedEncodingException,
			InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException
	{
		IvParameterSpec ivSpec = getIv();
		SecretKeySpec secretKey = getSecretKey(secureKey);

		// Encryption and decryption share one key and IV. doFinal leaves each cipher ready for
		// reuse with that setup, so the ciphers are initialised only here.
		writer.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		reader.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
		// The name ciphers use ECB, which takes no IV.
		keyWriter.init(Cipher.ENCRYPT_MODE, secretKey);
		keyReader.init(Cipher.DECRYPT_MODE, secretKey);
	}

	public final IvParameterSpec getIv()
	{
		// AES has a block size of 16, so the IV is the first 16 bytes of the constant string, the
		// same for every value and every run. Data written under a different IV would not decrypt.
		final byte[] IV = new byte[writer.getBlockSize()];
		System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, IV, 0, writer.getBlockSize());
		return new IvParameterSpec(IV);
	}

	public final SecretKeySpec getSecretKey(final String key) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		// SHA-256 yields 32 bytes, so a password of any length becomes a 256-bit AES key.
		byte[] keyBytes = createKeyBytes(key);
		return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
	}

	public final byte[] createKeyBytes(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.reset();

		byte[] keyBytes = md.digest(key.getBytes("UTF-8"));
		return keyBytes;
	}

	public final String encrypt(String value, Cipher writer) throws SecurePreferencesException
	{
		byte[] secureValue;
		try
		{
			// The whole value is encrypted in one doFinal. For example, a 5-byte UTF-8 value pads
			// to one 16-byte block and encodes to 24 Base64 characters.
			secureValue = convert(writer, value.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			GameApp.debuggerException(e);
			throw new SecurePreferencesException(e);
		}

		String secureValueEncoded = Base64.encodeToString(secureValue, Base64.NO_WRAP);
		return secureValueEncoded;
	}

	/**
	 * Wraps any cipher failure, such as bad padding on decrypt, in the unchecked exception.
	 * decrypt catches it, while encrypt wraps it again and rethrows.
	 */
	public static byte[] convert(final Cipher cipher, byte[] bs) throws SecurePreferencesException
	{
		try
		{
			return cipher.doFinal(bs);
		} catch (Exception e)
		{
			throw new SecurePreferencesException(e);
		}
	}
}
