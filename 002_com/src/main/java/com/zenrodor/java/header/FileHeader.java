package com.zenrodor.java.header;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.encryption.EncryptionService;
import com.zenrodor.java.keyholder.TypedKeyHolder;
import com.zenrodor.java.keyholder.TypedKeyHolderApi;
import com.zenrodor.java.core.usermanagement.exception.GroupHashException;
import com.zenrodor.java.keyserver.membership.Identity;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.crypto.AesCipher;
import com.zenrodor.java.crypto.KeyCipher;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.options.MacAlgorithm;
import com.zenrodor.java.crypto.algorithms.PaddingMode;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.exceptions.DecryptionException;
import com.zenrodor.java.crypto.exceptions.KeyException;
import com.zenrodor.java.crypto.keys.AesKey;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileHeader implements FileHeaderView {

	@JsonIgnore
	public static int minHeaderLength = 4 * 1024;

	@JsonIgnore
	public static int maxHeaderLength = 128 * 1024;

	@JsonIgnore
	public static int lowerHeaderLengthBarrier = 512 * 1024;

	@JsonIgnore
	public static int upperHeaderLengthBarrier = 10 * 1024 * 1024;

	@JsonIgnore
	public static double headerLengthRatio = 0.01;

	@JsonIgnore
	public static int maxCipherPaddingLength = 16;

	@JsonProperty("artifact")
	private String artifact = "header";

	@JsonProperty("version")
	private long version = 1;

	@JsonIgnore
	private RawHeaderPart rawPart;

	@JsonIgnore
	private SymmetricKey fileKey;

	@JsonProperty("cipher")
	private CipherParameters cipherParameters;

	@JsonProperty("metadata")
	private MetadataParameters metadataParameters;

	@JsonProperty("encryptedFileKeys")
	private List<TypedKeyHolderApi> encryptedFileKeys;

	public FileHeader() {
		this.encryptedFileKeys = new ArrayList<>();
	}

	/**
	 * Creates a new file header
	 *
	 * @param user         the user used to encrypt the file key
	 * @return the created file header
	 * @throws ParserException an error occurred during serialization
	 * @throws KeyException    an error occurred during key generation
	 * @throws CryptoException an error occurred during key encryption
	 */
	public static FileHeader create(User user) throws ParserException, KeyException, CryptoException {
		final FileHeader result = new FileHeader();

		// setup cipher parameters
		result.cipherParameters = new CipherParameters("AES", 256, 16 * 256, CipherMode.CBC, PaddingMode.PKCS7, new MacParameters(false));

		// generate file key
		result.fileKey = AesKey.createWithSize(result.cipherParameters.keySize);

		// encrypt key with user parameters
		result.encryptedFileKeys.add(new TypedKeyHolder(user, "data", result.fileKey));
		result.rawPart = new RawHeader(HeaderSerializer.getByteLength(result), result.getPaddedHeaderLength(), 0);

		return result;
	}

	/**
	 * Builds a file header from a file header view
	 *
	 * @param fileHeaderView   the file header view to build this header from
	 * @param createNew        determines whether this method should create a new
	 *                         file key or copy the one of the existing header
	 * @param user             the user used to resolve the key holder
	 * @param encryptionHelper the service which helps to resolve the key used to
	 *                         encrypt the file key
	 * @return the built file header
	 * @throws KeyException              an error occurred during key generation
	 * @throws CryptoException           an error occurred during key encryption
	 * @throws ParserException           an error occurred during serialization
	 * @throws HeaderException           an error occurred because there could be
	 *                                   found no matching key to encrypt the file
	 *                                   key or an existing key holder is not of
	 *                                   the data type
	 * @throws GroupHashException        an error occurred while resolving the
	 *                                   key holder
	 */
	public static FileHeader build(FileHeaderView fileHeaderView, boolean createNew, User user, EncryptionService encryptionHelper) throws
			KeyException, CryptoException, ParserException, HeaderException, GroupHashException {
		final FileHeader result = new FileHeader();

		// setup cipher parameters
		result.cipherParameters = new CipherParameters("AES", 256, 16 * 256, CipherMode.CBC, PaddingMode.PKCS7, new MacParameters(false));

		if (createNew) {
			// generate file key
			result.fileKey = AesKey.createWithSize(result.cipherParameters.keySize);

			// encrypt key with user parameters
			Identity keyHolder = encryptionHelper.resolveNodeFromItems(user, fileHeaderView.getEncryptedFileKeys());

			if (keyHolder == null) {
				throw new HeaderException();
			}

			for (TypedKeyHolderApi typedKeyHolder : fileHeaderView.getEncryptedFileKeys()) {
				if (!typedKeyHolder.getType().equals("data")) {
					Logger.getCore().error("header create", "no-data-type");
					throw new HeaderException();
				}
			}

			result.encryptedFileKeys.add(new TypedKeyHolder(keyHolder, "data", result.fileKey));
		} else {
			// use file key and iv from existing header
			result.fileKey = fileHeaderView.getFileKey();
			result.cipherParameters.setIvBytes(fileHeaderView.getIvBytes());

			for (TypedKeyHolderApi typedKeyHolder : fileHeaderView.getEncryptedFileKeys()) {
				result.encryptedFileKeys.add(new TypedKeyHolder(typedKeyHolder.getKeyHolderId(), typedKeyHolder.getType(), typedKeyHolder.getValue()));
			}
		}

		result.rawPart = new RawHeader(HeaderSerializer.getByteLength(result), result.getPaddedHeaderLength(), 0);

		return result;
	}

	/**
	 * Reads an existing file header from an encrypted container
	 *
	 * @param user   the user used to decrypt the file key
	 * @param source the source stream providing the file header
	 * @param parts  the maximum allowed total length of the header
	 * @return the loaded and decrypted file header
	 * @throws IOException         an error occurred during source reading
	 * @throws HeaderException     an error occurred during header processing
	 * @throws ParserException     an error occurred during serialization
	 * @throws DecryptionException an error occurred during header decryption
	 * @throws CryptoException     an error occurred during decryption
	 * @throws KeyException        an error occurred during key decryption
	 */
	public static FileHeader read(User user, InputStream source, long parts) throws IOException, HeaderException, ParserException, DecryptionException, CryptoException, KeyException {
		// read raw header
		RawHeader rawHeader = new RawHeader(source);

		// make sure the header lengths are valid and do not exceed the allowed length
		if (rawHeader.jsonLength < 0 || rawHeader.dataLength < 0 || rawHeader.paddingLength < 0) {
			throw new HeaderException();
		}

		// the padding is no header byte: an empty file holds the header alone
		long totalLength = (long) RawHeader.getPrefixLength() + rawHeader.jsonLength + rawHeader.dataLength;
		if (totalLength > parts) {
			throw new HeaderException();
		}

		// read json bytes
		final byte[] jsonBytes = new byte[rawHeader.jsonLength];
		new DataInputStream(source).readFully(jsonBytes, 0, jsonBytes.length);

		// parse header from json bytes
		FileHeader result = HeaderSerializer.parse(jsonBytes);
		result.rawPart = rawHeader;

		if (result.fileKey == null) {
			// decrypt file key with user if it was not already done
			for (TypedKeyHolderApi keyHolder : result.encryptedFileKeys) {
				for (Identity identity : user.getIdentities()) {
					if (identity.getId().equals(keyHolder.getKeyHolderId())) {
						// decrypt file key
						KeyCipher keyCipher = new KeyCipher(identity.getEncryptedKey());
						byte[] fileKeyBytes = keyCipher.decrypt(Base64.decode(keyHolder.getValue(), Base64.DEFAULT));
						result.fileKey = new AesKey(fileKeyBytes);

						// validate json bytes integrity with mac check
						boolean macValid = new AesCipher(result.fileKey).verifyMac(rawHeader.mac, jsonBytes, MacAlgorithm.MAC256);
						if (!macValid) {
							Logger.getCore().error("header read | wrong header mac");
							throw new HeaderException();
						}

						break;
					}
				}
			}
		}

		return result;
	}

	@JsonIgnore
	public static int computeHeaderLength(RawHeaderPart rawPart) {
		return RawHeader.getPrefixLength() + rawPart.getJsonLength() + rawPart.getDataLength();
	}

	@JsonIgnore
	public static int computeTotalLength(RawHeaderPart rawPart) {
		return computeHeaderLength(rawPart) + rawPart.getPaddingLength();
	}

	@Override
	public SymmetricKey getFileKey() {
		return fileKey;
	}

	@Override
	public List<TypedKeyHolderApi> getEncryptedFileKeys() {
		return encryptedFileKeys;
	}

	@Override
	public void setEncryptedFileKeys(List<TypedKeyHolderApi> encryptedFileKeys) {
		this.encryptedFileKeys = encryptedFileKeys;
	}

	@Override
	@JsonIgnore
	public byte[] getIvBytes() {
		return this.cipherParameters.ivBytes;
	}

	@Override
	public RawHeaderPart getRawPart() {
		return this.rawPart;
	}

	@Override
	public void write(OutputStream destination) throws ParserException, CryptoException, IOException {
		byte[] headerBytes = HeaderSerializer.toBytes(this);
		byte[] mac = new AesCipher(this.fileKey).computeMac(headerBytes);

		this.rawPart.writeTo(destination, mac, false);
		destination.write(headerBytes, 0, headerBytes.length);
		destination.write(new byte[this.rawPart.getDataLength()]);
	}

	@Override
	public void addPadding(long length) throws ParserException {
		if (this.cipherParameters.padding != PaddingMode.NONE) {
			this.rawPart.setPaddingLength((int) (maxCipherPaddingLength - (length % maxCipherPaddingLength)));

			if (this.rawPart.getPaddingLength() == 0) {
				this.rawPart.setPaddingLength(maxCipherPaddingLength);
			}

			this.rawPart.setDataLength(getPaddingFor(computeTargetLength(length)));
		}
	}

	@JsonIgnore
	@Override
	public boolean isNameEncrypted() {
		return (this.metadataParameters != null) && (this.metadataParameters.name != null) && (this.metadataParameters.name.encrypted);
	}

	@Override
	public void setName(boolean encrypted, String value) throws ParserException {
		this.metadataParameters = new MetadataParameters();
		this.metadataParameters.name = new NameParameters(encrypted, value);

		this.rawPart.setDataLength(getPaddedHeaderLength());
		this.rawPart.setJsonLength(HeaderSerializer.getByteLength(this));
	}

	@Override
	@JsonIgnore
	public int getLength() {
		return computeHeaderLength(rawPart);
	}

	@Override
	@JsonIgnore
	public int getTotalLength() {
		return computeTotalLength(rawPart);
	}

	@Override
	@JsonIgnore
	public Identity getKeyInfo(){
		throw new RuntimeException("Not implemented");
	}

	@JsonIgnore
	@Override
	public int getBlockSize() {
		return this.cipherParameters.blockSize;
	}

	@JsonIgnore
	@Override
	public int getKeySize() {
		return this.cipherParameters.keySize;
	}

	@JsonIgnore
	@Override
	public CipherMode getCipherMode() {
		return this.cipherParameters.mode;
	}

	@JsonIgnore
	@Override
	public PaddingMode getPaddingMode() {
		return this.cipherParameters.padding;
	}

	@JsonIgnore
	public int getHeaderSize() throws ParserException {
		return RawHeader.getPrefixLength() + HeaderSerializer.getByteLength(this);
	}

	public double computeTargetLength(long length) {
		double targetLength = minHeaderLength;
		if (length >= lowerHeaderLengthBarrier) {
			if (length >= upperHeaderLengthBarrier) {
				targetLength = maxHeaderLength;
			} else {
				targetLength = Math.ceil((length * headerLengthRatio) / minHeaderLength) * minHeaderLength;
			}
		}
		return targetLength;
	}

	@JsonIgnore
	public int getPaddedHeaderLength() throws ParserException {
		if (this.rawPart == null) {
			return this.getPaddingFor(minHeaderLength);
		}

		return this.getPaddingFor(FileHeader.computeHeaderLength(this.rawPart));
	}

	@JsonIgnore
	public int getPaddingFor(double alignedLength) throws ParserException {
		return this.computePadding(this.getHeaderSize(), alignedLength);
	}

	@JsonIgnore
	public int computePadding(int length, double paddingModuloBase) {
		return (int) ((paddingModuloBase * (int) (Math.ceil(length / paddingModuloBase))) - length);
	}

	@Override
	public boolean canDecrypt(User user) {
		if (fileKey != null) {
			return true;
		}

		for (TypedKeyHolderApi keyHolder : encryptedFileKeys) {
			for (Identity identity : user.getIdentities()) {
				if (identity.getId().equals(keyHolder.getKeyHolderId())) {
					return true;
				}
			}
		}

		return false;
	}
}
