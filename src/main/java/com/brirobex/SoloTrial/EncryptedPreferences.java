/*
 * Wraps a private SharedPreferences file so that non-null values are stored AES-encrypted and
 * Base64-encoded, with keys encrypted too when encryptKeys is set. The constructor derives a
 * 32-byte key from the secret with SHA-256 and initializes three ciphers with it: CBC for values
 * in each direction and ECB for keys. putValue and getValue then send every key through encodeKey
 * and every value through encrypt or decrypt. The same Cipher objects are reused for every call,
 * and all crypto and encoding failures surface as the unchecked CryptoException.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPreferences {
	@SuppressWarnings("serial")
	public static class CryptoException extends RuntimeException {
		public CryptoException(Throwable cause)
		{
			super(cause);
		}
	}
	
	private final SharedPreferences preferences;
	private final Cipher encryptCipher;
	private final Cipher decryptCipher;
	private final Cipher keyCipher;
	private final boolean encryptKeys;
	
	public EncryptedPreferences(Context cxt, String prefsFile, String secretKey, boolean encryptKeys)
	{
		try
		{
			this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			this.keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// Must follow the three getInstance calls, because it initializes those instances and
			// createIvSpec reads encryptCipher's block size.
			setupCiphers(secretKey);
		    this.preferences = cxt.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
		    this.encryptKeys = encryptKeys;
		}
		catch (GeneralSecurityException gse)
		{
			throw new CryptoException(gse);
		}
	    catch (UnsupportedEncodingException usee)
	    {
	    	throw new CryptoException(usee);
	    }		
	}
	
	/**
	 * Encryption and decryption share one key and IV, so a value written through encryptCipher
	 * decrypts through decryptCipher. The ECB key cipher takes no IV and gives the same output for
	 * the same key name every time. That repeatability is what lets encodeKey find an entry again.
	 */
	protected void setupCiphers( String secKey )
		throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
	{
		// generate the IV spec
		IvParameterSpec ivSpec = createIvSpec();
		
		// build the key spec.
		SecretKeySpec keySpec = createKeySpec( secKey );		
		
	    this.encryptCipher.init( Cipher.ENCRYPT_MODE, keySpec, ivSpec );
	    this.decryptCipher.init( Cipher.DECRYPT_MODE, keySpec, ivSpec );
	    this.keyCipher.init( Cipher.ENCRYPT_MODE, keySpec );
	}
	
	protected IvParameterSpec createIvSpec()
	{
		// AES blocks are 16 bytes, so the IV is the first 16 bytes of the fixed string's
		// default-charset encoding. The string is longer than 16 characters, so arraycopy has
		// enough source bytes.
		int ivBlockSize = this.encryptCipher.getBlockSize();
		byte[] ivBytes = new byte[ ivBlockSize ];
		System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, ivBytes, 0, ivBlockSize );
		return new IvParameterSpec( ivBytes );
	}
	
	protected SecretKeySpec createKeySpec( String secKey )
		throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		// hash the secret key to get us a valid sized key.
	    byte[] keyBytes = sha256( secKey );
	    return new SecretKeySpec( keyBytes, "AES/CBC/PKCS5Padding" );
	}
	
	protected byte[] sha256( String value )
		throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		MessageDigest digester = MessageDigest.getInstance("SHA-256");
	    digester.reset();
	    return digester.digest( value.getBytes( "UTF-8" ) );
	}
	
	/**
	 * A null value deletes the entry instead of storing it, so getValue returns null for that key
	 * afterwards. commit writes synchronously.
	 */
	public void putValue( String key, String value )
	{
		if (value == null)
			this.preferences.edit().remove( encodeKey( key ) ).commit();
		else
		{
			putEncrypted( encodeKey( key ), value );
		}
	}
	
	public String getValue( String key )
	{
		// Returns null only when the encoded key is absent. A stored value that cannot be
		// decrypted throws CryptoException instead.
		return this.preferences.contains( encodeKey( key ) ) ? decrypt( this.preferences.getString( encodeKey( key ), "" ) ) : null;
	}
	
	private String encodeKey( String key )
	{
		// With encryptKeys off, keys are stored as given. Entries written with the other setting
		// are not found, because lookups use the other form of the key.
		return this.encryptKeys ? encrypt( key, this.keyCipher ) : key;
	}
	
	private void putEncrypted( String key, String value )
	{
		// encrypt data and write to prefs
		value = encrypt( value, this.encryptCipher );
		this.preferences.edit().putString( key, value ).commit();
	}
	
	protected String encrypt( String value, Cipher cipher )
	{
		byte[] encrypted;
		try {
			encrypted = doCipher(cipher, value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException( e );
		}
	    // NO_WRAP keeps the Base64 text on one line, and decrypt decodes it with the same flag.
	    return Base64.encodeToString( encrypted, Base64.NO_WRAP );
	}
	
	protected String decrypt( String value )
	{
	    byte[] bytes = Base64.decode( value, Base64.NO_WRAP );
	    byte[] decrypted = doCipher( this.decryptCipher, bytes );
	    try {
			return new String( decrypted, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException( e );
		}
	}
	
	/**
	 * doFinal resets the cipher to its initialized state after each call, which is why the shared
	 * Cipher objects can serve every value. Any failure, such as bad padding on decrypt, becomes
	 * CryptoException.
	 */
	private static byte[] doCipher( Cipher cipher, byte[] bytes )
	{		
		try {
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
}
