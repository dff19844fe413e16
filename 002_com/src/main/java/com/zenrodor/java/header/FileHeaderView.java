package com.zenrodor.java.header;

import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.keyholder.TypedKeyHolderApi;
import com.zenrodor.java.keyserver.membership.Identity;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.algorithms.PaddingMode;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.keys.SymmetricKey;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface FileHeaderView extends com.zenrodor.java.core.crypto.header.KeyHeader {

	SymmetricKey getFileKey();

	List<TypedKeyHolderApi> getEncryptedFileKeys();

	void setEncryptedFileKeys(List<TypedKeyHolderApi> keyHolders);

	byte[] getIvBytes();

	RawHeaderPart getRawPart();

	/**
	 * Writes this file header to a file container
	 *
	 * @param destination the destination stream used to write the file header
	 *                    to
	 * @throws ParserException an error occurred during serialization
	 * @throws CryptoException an error occurred during header mac computation
	 * @throws IOException     an error occurred during destination stream
	 *                         writing
	 */
	void write(OutputStream destination) throws ParserException, CryptoException, IOException;

	void addPadding(long length) throws ParserException;

	/**
	 * Gets the length of this file header
	 *
	 * @return the length of this file header
	 */
	int getLength();

	/**
	 * Gets the total length of this file header. This includes padding length
	 *
	 * @return the total length of this file header
	 */
	int getTotalLength();

	Identity getKeyInfo();

	/**
	 * Gets the block size used to encrypt the file
	 *
	 * @return the block size used to encrypt the file
	 */
	int getBlockSize();

	/**
	 * Gets the key size used to encrypt the file
	 *
	 * @return the key size used to encrypt the file
	 */
	int getKeySize();

	boolean canDecrypt(User user);

	/**
	 * Gets the cipher mode used to encrypt the file
	 *
	 * @return the cipher mode used to encrypt the file
	 */
	CipherMode getCipherMode();

	/**
	 * Gets the padding mode used to encrypt the file
	 *
	 * @return the padding mode used to encrypt the file
	 */
	PaddingMode getPaddingMode();

	/**
	 * Checks whether the name of the file is encrypted or not
	 *
	 * @return <code>true</code> if the name of the file is encrypted,
	 * <code>false</code> otherwise
	 */
	boolean isNameEncrypted();

	void setName(boolean encrypted, String name) throws ParserException;
}
