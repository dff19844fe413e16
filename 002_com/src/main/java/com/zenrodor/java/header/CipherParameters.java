/*
 * Carries the cipher settings written into a file header's JSON. The IV byte array is ignored by
 * Jackson and instead travels as a Base64 string through getIv and setIv. The full constructor
 * draws a fresh random IV. The empty constructor, used when parsing, leaves the IV unset until
 * setIv or setIvBytes runs.
 */
package com.zenrodor.java.header;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.algorithms.PaddingMode;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.SecureRandom;

public class CipherParameters {

	@JsonProperty
	private String algorithm;

	@JsonProperty
	int keySize;

	@JsonProperty
	int blockSize;

	@JsonProperty
	CipherMode mode;

	@JsonProperty
	PaddingMode padding;

	@JsonProperty
	private MacParameters mac;

	@JsonIgnore
	byte[] ivBytes;

	public CipherParameters() {
	}

	public CipherParameters(String algorithm, int keySize, int blockSize, CipherMode mode, PaddingMode padding, MacParameters mac) {
		this.algorithm = algorithm;
		this.keySize = keySize;
		this.blockSize = blockSize;
		this.mode = mode;
		this.padding = padding;
		this.mac = mac;

		SecureRandom random = new SecureRandom();
		// The IV is always 16 bytes, whatever blockSize holds.
		this.ivBytes = new byte[16];
		random.nextBytes(this.ivBytes);
	}

	@JsonProperty
	public String getIv() {
		return Base64.encodeToString(this.ivBytes, Base64.NO_WRAP);
	}

	@JsonProperty
	public void setIv(String iv) {
		this.ivBytes = Base64.decode(iv, Base64.DEFAULT);
	}

	@JsonIgnore
	public byte[] getIvBytes() {
		return ivBytes;
	}

	@JsonIgnore
	public void setIvBytes(byte[] ivBytes) {
		this.ivBytes = ivBytes;
	}
}
