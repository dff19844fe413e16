/*
 * Signs HTTP requests to Hotbox's S3-style storage with AWS Signature Version 4, and runs the
 * interactive choice of credentials and bucket. authorizeRequest hashes the body and stamps the
 * x-amz-date and x-amz-content-sha256 headers. It then builds the Authorization header in order:
 * canonical request, string to sign, date-scoped signing key, HMAC signature. logout, which login
 * also calls, asks for a key pair through an item event, lists the buckets and lets the user pick
 * one, reporting the result on authCompletionListener. Every signature and getHost read the shared
 * access key, secret and bucket, which Jackson persists.
 */
package com.zenrodor.java.hotbox;

import com.zenrodor.java.auth.callback.ResultListener;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.request.UploadRequest;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.storage.s3.xml.Bucket;
import com.zenrodor.java.storage.s3.xml.ListBucketsResult;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** 
 * Mail.ru Hotbox authenticator for AWS S3 credentials
 * This is based on the AWS API Signature Version 4 signing process.
 */
public class HotboxAuthenticator extends Authenticator {

	/**
	 * Leaves the credentials and bucket null; logout's pair callback and the bucket selection set
	 * them later.
	 */
	public HotboxAuthenticator() {}
	
	
	/**
	 * Construct the authenticator with the specified credentials.
	 * @param bucket AWS S3 bucket
	 */
	@JsonCreator
	public HotboxAuthenticator(@JsonProperty("accessKeyId") final String accessKeyId, 
							   @JsonProperty("secretAccessKey") final String secretAccessKey,
							   @JsonProperty("bucket") final String bucket) {
		// Jackson builds the instance through this constructor from the three persisted
		// properties; any may be null, and a null bucket makes getHost return the bare service
		// host.
		super();
		this.accessKeyId = accessKeyId;
		this.secretAccessKey = secretAccessKey;
		this.bucket = bucket;
	}


	@Override
	public CloudOperator getCloudService() {
		// Created on the first call and reused afterwards; the field is excluded from JSON, so it
		// is rebuilt after deserialization.
		if (operator == null) {
			operator = new HotboxStorageOperator(this);
		}
		
		return operator;
	}

	@Override
	public void authorizeRequest(final HttpRequest request) {
			
		// Both formatters are shared statics; setting UTC here, before any formatting, puts the
		// header timestamp, the scope day and the key-derivation day all in UTC.
		synchronized (DATE_FORMAT) {
		DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	
		try {
			// The hash is computed first because it is sent as a header and also ends the
			// canonical request.
			String hashedRequestPayload = this.payloadHash(request);
			// One Date feeds the x-amz-date header, the credential scope and the signing key, so
			// all three carry the same instant and day.
			Date requestDateZulu = new Date();
			
			// Both x-amz headers are added before signing so they are part of the canonical and
			// signed headers; Authorization is added last and so is not part of what it signs.
			request.addHeader("x-amz-date", DATE_TIME_FORMAT.format(requestDateZulu));
			request.addHeader("x-amz-content-sha256", hashedRequestPayload);
			String authorizationHeader = this.buildAuthorization(request, hashedRequestPayload, requestDateZulu);
			request.addHeader("Authorization", authorizationHeader);
		} catch (Exception e) {
			// Any failure is logged and rethrown unchecked, leaving whatever headers were
			// already added.
			Logger.getStorages().errorWithException("mailru-hotbox-storage-authenticator add-authorization", e);
			throw new IllegalStateException("request authorization failed", e);
		}
		}
	}

	@Override
	public void login(CancelToken cancelToken) {
		// Login and logout take the same path: both restart the credential prompt and bucket
		// selection.
		this.logout(cancelToken);
	}

	@Override
	public void logout(CancelToken cancelToken) {
		// When the pair arrives, the first value becomes the access key id and the second the
		// secret, each trimmed, and bucket listing is started through runAsync.
		publishItemEvent(StorageType.HOTBOX, new ResultListener() {
			@Override
			public void onPairReceived(String idOnA, String idOnB) {
				accessKeyId = idOnA.trim();
				secretAccessKey = idOnB.trim();
				
				// List buckets
				runAsync(() -> listBuckets());
			}
		});
	}
	
	String getBucket() {
		return bucket;
	}

	// the operator's name for the bucket
	String getBucketName() {
		return getBucket();
	}
	
	String getHost() {
		// Without a bucket the bare service host is used, which is what listBuckets needs; with
		// one, the bucket name becomes a subdomain prefix of that host.
		if (bucket == null) {
			return "hb.cldmail.ru";
		} else {
			return bucket + ".hb.cldmail.ru";
		}
	}
	
	/**
	 * Lists the buckets with a signed GET and lets the user pick one. Every outcome goes to
	 * authCompletionListener: failure when there are no buckets or on error, cancellation on
	 * CancelledException, success after a choice.
	 */
	final void listBuckets() {
		try {
			HttpUrl2 url = HttpUrl2.create("https", this.getHost());
			HttpRequest req = new HttpRequest(HttpMethod.GET, url);
			// Host is set before signing so that it appears in the canonical and signed headers.
			req.addHeader("Host", this.getHost());
			this.authorizeRequest(req);
			ResponseBody body = (ResponseBody) getClient().execute(req, new CancelToken()).getBody();
			ListBucketsResult result = JsonMapper.reader.read(body.getContentString(), ListBucketsResult.class);
			// A null result, a null list or an empty list all end as a failure, and no selection
			// is offered.
			if (result == null || result.getBuckets() == null || result.getBuckets().isEmpty()) {
				this.authCompletionListener.onAuthenticationFailure(new InvalidInputException("no buckets found"));
				return;
			}
			
			List<String> bucketList = new ArrayList<>();
			for (Bucket bucket: result.getBuckets()) {
				bucketList.add(bucket.getName());
			}
			
			// idx indexes bucketList, which keeps the server's order; the chosen name becomes the
			// bucket that getHost uses for later requests.
			publishListEvent(StorageType.HOTBOX, bucketList, idx -> {
				bucket = bucketList.get(idx);
				this.authCompletionListener.onAuthenticationSuccess();
			});
		} catch (CancelledException e) {
			this.authCompletionListener.onAuthenticationCancelled();
		} catch (Exception e) {
			this.authCompletionListener.onAuthenticationFailure(e);
		}
	}

	/**
	 * Calculates the hashed request payload.
	 * @param request The request to be authenticated.
	 * @return The hash SHA-256 of the request payload.
	 */
	private String payloadHash(final HttpRequest request) throws Exception {
		// A ResponseBody is hashed from its content string, and a FileContent upload by streaming
		// the file; anything else, including no body, is hashed as an empty string.
		if (request.getBody() != null && request.getBody() instanceof ResponseBody) {
			return toHex(sha256(((ResponseBody) request.getBody()).getContentString()));
		} else if (request instanceof UploadRequest && request.getBody() != null && request.getBody() instanceof FileContent) {
			InputStream inputStream = null;
			try{
				// The stream is opened here and closed in finally, because sha256Stream reads it
				// to the end but never closes it.
				inputStream = new FileInputStream(((FileContent) request.getBody()).getFilePath());
				return toHex(sha256Stream(inputStream));
			} finally {
				// A close failure is only logged, so it cannot replace the returned hash or an
				// exception already thrown.
				try {
					if(inputStream != null) {
						inputStream.close();
					}			
				} catch (IOException e) {
					// cleanup, only log on warn level
					Logger.getStorages().warnWithException("mailru-hotbox-storage-authenticator calculate-content-hash", e);
				}
			}
		} else {			
			return toHex(sha256(""));
		}
	}
	
	/** 
	 * Builds the authorization header.
	 */
	private String buildAuthorization(final HttpRequest request, final String hashedRequestPayload, 
			                          final Date requestDateZulu) throws Exception {
		
		// The scope is key id/day/region/service/terminator; its day must match buildStringToSign
		// and deriveSigningKey, which is why they all take the same Date.
		final String scope = this.accessKeyId + "/" + DATE_FORMAT.format(requestDateZulu) + "/" + DEFAULT_REGION + "/" + SERVICE_NAME + "/" + TERMINATOR;
		final String signature = calculateSignature(request, hashedRequestPayload, requestDateZulu);
		
		// The result has the form AWS4-HMAC-SHA256 Credential=<scope>, SignedHeaders=<names>,
		// Signature=<64 hex chars from the 32-byte HMAC>.
		StringBuilder builder = new StringBuilder();
		builder.append(ALGORITHM);
		builder.append(" ");
		builder.append("Credential=" + scope);
		builder.append(", ");
		builder.append("SignedHeaders=" + this.signedHeaders(request));
		builder.append(", ");
		builder.append("Signature=" + signature);

		return builder.toString();
	}
	
	/**
	 * Calculates the Signature Version 4 signature of the request.
	 * @return the signature
	 * @throws Exception on calculation issues
	 */
	private String calculateSignature(final HttpRequest request, final String hashedRequestPayload, final Date requestDate) throws Exception {
		
		// V4 order: the canonical request, its hash inside the string to sign, a date-scoped key,
		// then the HMAC of the string to sign written as hex.
		String canonicalRequest = this.buildCanonicalRequest(request, hashedRequestPayload);
		String stringToSign = this.buildStringToSign(canonicalRequest, requestDate);
		byte[] signingKey = this.deriveSigningKey(requestDate);
		return this.toHex(this.hmacSha256(signingKey, stringToSign));
	}

	/**
	 * Builds the canonical request.
	 * @param request The request to be authenticated.
	 * @param hashedRequestPayload The hashed request payload
	 * @return The canonical request
	 */
	private String buildCanonicalRequest(final HttpRequest request, final String hashedRequestPayload) throws Exception {
		
		// Create canonical URI--the part of the URI from domain to query  string (use '/' if no path)
		String canonicalURI = NetworkUtil.urlEncode(request.getUrl().getPath());
		// An empty path becomes a single slash so that the canonical request always has a URI
		// line.
		if (canonicalURI == null || canonicalURI.equals("")) {
			canonicalURI = "/";
		}
		
		// Six parts joined by newlines with none trailing: method, URI, query, headers, signed
		// header names, payload hash. The header block ends with its own newline, so an empty line
		// comes before the signed names.
		StringBuilder builder = new StringBuilder(request.getMethod().toString()); 
		builder.append(LINE_SEPARATOR);
		builder.append(canonicalURI);
		builder.append(LINE_SEPARATOR);
		builder.append(this.canonicalQueryString(request.getUrl().getQueryParameters()));
		builder.append(LINE_SEPARATOR);
		builder.append(this.canonicalHeaders(request));
		builder.append(LINE_SEPARATOR);
		builder.append(this.signedHeaders(request));
		builder.append(LINE_SEPARATOR);
		builder.append(hashedRequestPayload);

		return builder.toString();
	}
	
	/**
	 * Builds the string to sign.
	 * @param canonicalRequest The canonical request
	 * @param requestDate The current date
	 * @return The string to sign for the request
	 */
	private String buildStringToSign(final String canonicalRequest, final Date requestDate) throws Exception {
	
		// Same scope as in buildAuthorization, but without the access key id in front.
		final String scope = DATE_FORMAT.format(requestDate) + "/" + DEFAULT_REGION + "/" + SERVICE_NAME + "/" + TERMINATOR;
		StringBuilder builder = new StringBuilder(ALGORITHM);
		builder.append(LINE_SEPARATOR);
		builder.append(DATE_TIME_FORMAT.format(requestDate));
		builder.append(LINE_SEPARATOR);
		builder.append(scope);
		builder.append(LINE_SEPARATOR);
		builder.append(this.toHex(this.sha256(canonicalRequest)));

		return builder.toString();
	}

	/**
	 * Builds the canonical query string.
	 * @param parameters The request parameters.
	 * @return The canonical query string
	 */
	private String canonicalQueryString(final Map<String, String> parameters) throws Exception {
		
		// Null parameters give an empty query line; the line itself is still written.
		if (parameters == null)
		{
			return "";
		}
		else
		{
			// TreeMap sorts by encoded name in natural string order; if two names encode alike,
			// only the last value put is kept.
			SortedMap<String, String> sorted = new TreeMap<String, String>();

			for (Map.Entry<String, String> pair : parameters.entrySet()) {
				final String encodedParameterName = NetworkUtil.urlEncode(pair.getKey());
				// Any slash that urlEncode left in a value is forced to %2F, so a value like a/b
				// is signed with its slash escaped.
				final String encodedParameterValue = NetworkUtil.urlEncode(pair.getValue()).replace("/", "%2F");
				
				sorted.put(encodedParameterName, encodedParameterValue);
			}
			
			StringBuilder builder = new StringBuilder();
			
			Iterator<Map.Entry<String, String>> pairs = sorted.entrySet().iterator();
			
			while (pairs.hasNext()) {
				Map.Entry<String,String> pair = pairs.next();
				builder.append(pair.getKey());
				builder.append("=");
				// A null value, or one that reads as the text null, is written as name= with
				// nothing after it. Pairs are joined by & with none trailing, so b=2 and a=1 give
				// a=1&b=2.
				if (pair.getValue() != null && !"null".equals(pair.getValue())) {
					builder.append(pair.getValue());
				}

				if (pairs.hasNext()) {
					builder.append("&");
				}
			}

			return builder.toString();
		}
	}

	/**
	 * Builds the canonical headers for a given request.
	 * @param request The request to be authenticated.
	 * @return The canonical header
	 */
	private String canonicalHeaders(final HttpRequest request) {

		// Names are sorted case-insensitively before lowercasing, the same order as signedHeaders,
		// so the two lists line up.
		List<String> headerNames = new ArrayList<String>(request.getHeaders().keySet());
		
		Collections.sort(headerNames, String.CASE_INSENSITIVE_ORDER);

		Map<String, String> headers = request.getHeaders();
		StringBuilder builder = new StringBuilder();

		for (String headerName : headerNames)
		{
			// Header name should be lower cased, with spaces collapsed
			final String collapsedHeaderName = headerName.toLowerCase().replaceAll("\\s+", " ");

			final String headerValue = headers.get(headerName);
			builder.append(collapsedHeaderName);			
			builder.append(":");
			
			// A null value yields name: alone; other values have runs of whitespace collapsed but
			// are not trimmed. Every entry, including the last, ends with a newline.
			if (headerValue != null)
			{
				final String collapsedHeaderValue = headerValue.replaceAll("\\s+", " ");
				builder.append(collapsedHeaderValue);
			}
			
			builder.append(LINE_SEPARATOR);
		}

		return builder.toString();
	}

	/**
	 * Builds a list of the signed headers.
	 * 
	 * @param request The request to be authenticated
	 * @return The list of sorted headers
	 */
	private String signedHeaders(final HttpRequest request) {

		// Must list exactly the headers that canonicalHeaders writes, in the same order; Host,
		// x-amz-date and x-amz-content-sha256 give host;x-amz-content-sha256;x-amz-date.
		List<String> headerNames = new ArrayList<String>(request.getHeaders().keySet());
		Collections.sort(headerNames, String.CASE_INSENSITIVE_ORDER);
		StringBuilder builder = new StringBuilder();

		for (String headerName : headerNames)
		{
			// The separator goes only before the second and later names, so there is no leading or
			// trailing semicolon.
			if (builder.length() > 0)
			{				
				builder.append(";");
			}

			builder.append(headerName.toLowerCase());
		}

		return builder.toString();
	}

	/**
	 * Create the HmacSHA256 signing key.
	 * @return The signing key
	 */
	private byte[] deriveSigningKey(final Date requestDate) throws Exception {

		// Chained HMACs narrow the prefixed secret to this day, region, service and terminator;
		// each result keys the next step, and the last one signs the string to sign.
		byte[] kSecret = (SIGNATURE_PREFIX + this.secretAccessKey).getBytes("UTF-8");
		byte[] kDate= this.hmacSha256(kSecret, DATE_FORMAT.format(requestDate));
		byte[] kRegion = this.hmacSha256(kDate, DEFAULT_REGION);
		byte[] kService = this.hmacSha256(kRegion, SERVICE_NAME);
		byte[] kSigning = this.hmacSha256(kService, TERMINATOR);

		return kSigning;
	}

	/**
	 * Convert bytes to hexadecimal string.
	 */
	private String toHex(final byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length << 1);
		for ( byte bite : bytes) {
			
			// Convert to unsigned byte int
			String unsignedString = Integer.toHexString(bite);
			// Integer.toHexString sign-extends a byte: 0x0A gives a, padded to 0a, and -1 gives
			// ffffffff, cut to its last two chars ff. Each byte always yields two chars.
			if (unsignedString.length() == 1) {
				builder.append("0");
			} else if (unsignedString.length() == 8) {
				unsignedString = unsignedString.substring(6);
			}
			
		    builder.append(unsignedString);
		}

		return builder.toString().toLowerCase(Locale.getDefault());
	}

	/**
	 * Compute bytes SHA-256 hash of the given input string.
	 */
	private byte[] sha256(final String input) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(input.getBytes("UTF-8"));

		return md.digest();
	}
	
	/**
	 * Compute bytes SHA-256 hash of the given input stream.
	 */
	private byte[] sha256Stream(final InputStream input) throws Exception {
		// DigestInputStream updates md with every byte read, so draining the stream to its end
		// leaves md holding the whole file's hash; the buffer contents are thrown away.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		DigestInputStream stream = new DigestSkippingInputStream(input, md);
		byte[] buffer = new byte[1024];
		 while (stream.read(buffer) >= 0) {
		 }
	       return stream.getMessageDigest().digest();
	}

	/**
	 * Calculate HMAC SHA 256 hash.
	 */
	private byte[] hmacSha256(final byte[] key, final String data) throws Exception {
		
		// A new Mac is created and keyed on each call, so each step of the key chain starts from
		// its own key; data is encoded as UTF-8.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes("UTF-8"));
	}

	@Override
	public String toString() {
		try {
			// Writes the storage type, the credentials passed through a Logger helper, the region
			// and the bucket as JSON; on JsonException it falls back to Object's toString.
			Map<String, String> map = new HashMap<>();
			map.put("storageType", StorageType.HOTBOX.toString());
			map.put("accessKeyId", Logger.obfuscate(accessKeyId));
			map.put("secretAccessKey", Logger.obfuscate(secretAccessKey));
			map.put("awsRegion", DEFAULT_REGION);
			map.put("bucket", bucket);
			return JsonMapper.writer.serialize(map);
		}
		catch(JsonException e) {
			// do nothing
		}
        return super.toString();
	}
	
	private static final String LINE_SEPARATOR = "\n";
	
	// Constants specific to signing V4
	private static final String SERVICE_NAME = "s3";
	/**
	 * AWS4 is put in front of the secret before key derivation and also starts the algorithm name.
	 */
	private static final String SIGNATURE_PREFIX = "AWS4";
	private static final String ALGORITHM = SIGNATURE_PREFIX + "-HMAC-SHA256";
	private static final String TERMINATOR = "aws4_request";
	
	/**
	 * The only region used; it appears in every scope, in the key derivation and in toString.
	 */
	static final String DEFAULT_REGION = "us-east-1";
	/**
	 * The day stamp serves the scope and key, the full timestamp serves x-amz-date and the string
	 * to sign; Locale.US keeps the digits fixed, and authorizeRequest sets UTC.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

	/** The AWS access key used for authenticating requests. */
	@JsonProperty("accessKeyId")
	String accessKeyId;
	
	/** The AWS secret key used for authenticating requests. */
	@JsonProperty("secretAccessKey")
	String secretAccessKey;
	
	/** The bucket used within -- needed to determine host.  */
	@JsonProperty("bucket")
	String bucket;	

	@JsonIgnore
	private CloudOperator operator;
}
