/*
 * Connects an S3 storage account. It collects an access key and secret, lists the account's
 * buckets, lets the user pick one, finds the bucket's region, and then signs each outgoing request
 * with AWS Signature Version 4. initialize asks for credentials, and the answer runs listBuckets
 * asynchronously. The chosen bucket then triggers verifyRegion, which reports success or failure
 * to the listener. authenticate hashes the body, adds the date and hash headers, and builds the
 * Authorization header from a canonical request, a string to sign and a derived signing key. The
 * credential, region and bucket fields are shared state read by getHostName, getClient and the
 * signing helpers, so they must be set before a request is built.
 */
package com.zenrodor.java.amazons3;

import com.zenrodor.java.callbacks.ListSelectionCallback;
import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.s3.model.Bucket;
import com.zenrodor.java.s3.model.ErrorResponse;
import com.zenrodor.java.s3.model.ListBucketsResult;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.ProgressRequest;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.RequestExecutor;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.UrlUtils;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.StringContent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import cz.msebera.android.httpclient.client.utils.URIBuilder;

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
 * This handles the authentication and the context of amazon-s3-storage
 */
public class AmazonS3Storage extends AbstractProvider {

    // region private fields

    private static final String NEWLINE = "\n";
    /**
     * The service name, the AWS4 prefix and the terminator are the fixed parts of the credential
     * scope and of the signing-key chain in deriveSigningKey.
     */
    private static final String SERVICE_NAME = "s3";
    private static final String AWS4_PREFIX = "AWS4";
    private static final String SIGNING_ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String TERMINATOR = "aws4_request";
    /**
     * verifyRegion treats a 400 response whose message starts with this text as a region mismatch,
     * and reads the correct region from the same error body.
     */
    private static final String REGION_ERROR_PREFIX = "The authorization header is malformed; the region 'us-east-1' is wrong; expecting";

    /**
     * Shared formatters for the credential-scope date and the x-amz-date timestamp.
     * SimpleDateFormat is not thread-safe, so every use goes through formatDate, which locks on
     * the formatter.
     */
    private static final SimpleDateFormat dateFormatter;
    private static final SimpleDateFormat timestampFormatter;

    static {
        dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        timestampFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        // Both formatters use UTC, so the scope date and the timestamp agree with each other
        // whatever the device's time zone.
        timestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Created lazily by getProvider and kept out of JSON, so it is not written with the credential
     * fields below.
     */
    @JsonIgnore
    private CloudProvider operator;

    @JsonProperty("accessKeyId")
    String accessKeyId;

    @JsonProperty("secretAccessKey")
    String secretAccessKey;

    @JsonProperty("awsRegion")
    String awsRegion;

    @JsonProperty("bucket")
    String bucket;

    // endregion

    public AmazonS3Storage() {
    }

    /**
     * Used by Jackson to rebuild a saved account. The operator is not restored and is recreated on
     * the first getProvider call.
     */
    @JsonCreator
    public AmazonS3Storage(@JsonProperty("accessKeyId") String accessKeyId, @JsonProperty("secretAccessKey") String secretAccessKey, @JsonProperty("awsRegion") String awsRegion, @JsonProperty("bucket") String bucket) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.awsRegion = awsRegion;
        this.bucket = bucket;
    }

    @Override
    public CloudProvider getProvider() {
        // Creates the S3StorageOperator once and returns the same instance on every later call.
        if (this.operator == null) {
            this.operator = new S3StorageOperator(this);
        }

        return this.operator;
    }

    /**
     * Authenticates the HTTP request with the key ID and secret key
     */
    @Override
    public void authenticate(Request request) {
        // The body hash is computed first because it is both a header and the last line of the
        // canonical request. A single Date instance feeds both the header and the signature, so
        // their timestamps match.
        try {
            String contentHash = this.computeContentHash(request);
            // Both x-amz headers are added before buildAuthorization runs, so they end up in the
            // signed header list. The Authorization header is added last and is therefore not
            // itself signed.
            Date date = new Date();

            // set date header
            request.addHeader("x-amz-date", formatDate(timestampFormatter, date));

            // set content hash field
            request.addHeader("x-amz-content-sha256", contentHash);

            // add authorization header
            request.addHeader("Authorization", this.buildAuthorization(request, contentHash, date));
        } catch (Exception exception) {
            // Any failure, such as an unknown digest algorithm or a file that cannot be opened, is
            // logged and rethrown unchecked, so the caller gets an IllegalStateException instead
            // of a request without a signature.
            Logger.getStorages().errorWithThrowable("amazon-s3-storage-authenticator add-authorization", exception);
            throw new IllegalStateException("amazon-s3-storage-authenticator add-authorization", exception);
        }
    }

    /**
     * Renews authentication for storage
     */
    @Override
    public void refreshAuth(CancellationToken cancellationToken) {
        // A refresh restarts the whole flow: credential prompt, bucket selection and region check.
        this.initialize(cancellationToken);
    }

    /**
     * Initializes the operator by setting up the callback chain for the authentication
     */
    @Override
    public void initialize(CancellationToken cancellationToken) {
        // show invite to add key ID and secret key
        this.requestCredentials(StorageType.AMAZONS3, new UserPasswordCallback() {
            /**
             * Sets the credentials and makes a test request
             */
            @Override
            public void onCredentials(final String user, final String password) {
                // set credentials
                accessKeyId = user.trim();
                secretAccessKey = password.trim();
                // The region is reset to us-east-1 and the bucket is cleared. This makes
                // getHostName yield the plain s3.amazonaws.com host and makes listBuckets sign for
                // us-east-1; the real region is found later by verifyRegion.
                awsRegion = "us-east-1";
                bucket = null;

                // list the buckets of the account
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        // The network call runs off the callback via runAsync, and listBuckets
                        // reports its own outcome to the listener.
                        listBuckets();
                    }
                });
            }
        });
    }

    @Override
    protected RequestExecutor getClient() {
        // With a bucket chosen, each fixed host gets the bucket as a subdomain: bucket photos
        // gives photos.s3.amazonaws.com. Without a bucket the bare hosts are used.
        String subdomain = "";

        if (this.bucket != null) {
            subdomain = this.bucket + ".";
        }

        // getHostName comes first so that a region host built from the region read in verifyRegion
        // is accepted even when it is not in the fixed list.
        String[] validHosts = {
                this.getHostName(),
                subdomain + "s3.amazonaws.com",
                subdomain + "s3-external-1.amazonaws.com",
                subdomain + "s3-us-west-2.amazonaws.com",
                subdomain + "s3-us-west-1.amazonaws.com",
                subdomain + "s3-eu-west-1.amazonaws.com",
                subdomain + "s3.eu-central-1.amazonaws.com",
                subdomain + "s3-eu-central-1.amazonaws.com",
                subdomain + "s3-ap-southeast-1.amazonaws.com",
                subdomain + "s3-ap-southeast-2.amazonaws.com",
                subdomain + "s3-ap-northeast-1.amazonaws.com",
                subdomain + "s3-sa-east-1.amazonaws.com"
        };

        // The single entry here is handed to createClient together with the host list.
        String[] validCertificates = {
                "5DEB8F339E264C19F6686F5F8F32B54A4C46B476"
        };

        return NetworkManager.getInstance().createClient(validHosts, validCertificates);
    }

    protected String getAwsRegion() {
        return this.awsRegion;
    }

    protected String getBucket() {
        return this.bucket;
    }

    /**
     * Gets the region hostname of the name of standard hostname
     *
     * @return The region hostname
     */
    protected String getHostName() {
        // Examples: no bucket and no region gives s3.amazonaws.com. Region eu-west-1 without a
        // bucket gives s3-eu-west-1.amazonaws.com. Bucket photos in us-east-1 builds
        // photos.s3-us-east-1.amazonaws.com, which the replace turns into photos.s3.amazonaws.com.
        String hostname = "s3.amazonaws.com";

        if (this.bucket == null && this.awsRegion == null) {
            return hostname;
        }

        if (this.bucket == null) {
            hostname = "s3-" + this.awsRegion + ".amazonaws.com";

            // us-east-1 carries no region suffix, so s3-us-east-1.amazonaws.com collapses to
            // s3.amazonaws.com.
            return hostname.replace("-us-east-1", "");
        }

        hostname = ".s3-" + this.awsRegion + ".amazonaws.com";

        return this.bucket + hostname.replace("-us-east-1", "");
    }

    /**
     * Runs while bucket is null and the region is us-east-1, so the request targets the service
     * root and its body is parsed as a ListBucketsResult.
     */
    final void listBuckets() {
        try {
            UrlBuilder builder = UrlBuilder.create("https", this.getHostName());
            Request request = new Request(HttpMethod.GET, builder);
            // Host is added before authenticate so that it is part of the signed headers.
            request.addHeader("Host", this.getHostName());

            // authenticate with region or an API error occurs
            this.authenticate(request);

            // execute request
            RequestExecutor client = this.getClient();
            // A fresh CancellationToken is passed, so this call is not tied to the token given to
            // initialize.
            HttpExchange exchange = client.executeWithBody(request, new CancellationToken());
            // The body is cast to StringContent. Any other type throws ClassCastException, which
            // the generic catch reports as an authentication failure.
            StringContent exchangeResponse = ((StringContent) exchange.getContent());
            ListBucketsResult listBucketsResult = Parsers.xml.read(exchangeResponse.getContentString(), ListBucketsResult.class);
            // A null result, a null list and an empty list all count as failure, because a bucket
            // must be chosen before the account is usable.
            if (listBucketsResult == null || listBucketsResult.getBuckets() == null || listBucketsResult.getBuckets().isEmpty()) {
                this.listener.onAuthenticationFailed(new InvalidInputException("no buckets found"));
            } else {
                // Names keep the response order, so the index returned by the selection dialog
                // maps straight back into bucketNames.
                final List<String> bucketNames = new ArrayList<String>();

                for (Bucket bucket : listBucketsResult.getBuckets()) {
                    bucketNames.add(bucket.getName());
                }

                requestSelection(StorageType.AMAZONS3, bucketNames, new ListSelectionCallback() {
                    @Override
                    public void onSelected(int selection) {
                        // Setting bucket switches getHostName and getClient to the bucket's host
                        // for the region check that follows.
                        bucket = bucketNames.get(selection);

                        runAsync(new Runnable() {
                            @Override
                            public void run() {
                                verifyRegion();
                            }
                        });
                    }
                });
            }
        } catch (CancelledException exception) {
            // Cancellation is reported separately from failure, so the listener can tell a
            // dismissed prompt from an error.
            this.listener.onAuthenticationCancelled();
        } catch (Exception exception) {
            this.listener.onAuthenticationFailed(exception);
        }
    }

    /**
     * Gets the AWS region
     */
    final void verifyRegion() {
        // The first request goes to the bucket host, signed for the current region, which is
        // us-east-1 after initialize.
        try {
            UrlBuilder builder = UrlBuilder.create("https", this.getHostName());
            Request request = new Request(HttpMethod.GET, builder);
            request.addHeader("Host", this.getHostName());

            // authenticate with region or an API error occurs
            this.authenticate(request);

            // execute request
            RequestExecutor client = this.getClient();
            HttpExchange exchange = client.executeWithBody(request, new CancellationToken());

            // If the returned status code is a bad request, we parse the response and take the region.
            if (exchange.getStatusCode() == HttpStatus.BadRequest) {
                // A 400 body is read as an ErrorResponse. A message starting with
                // REGION_ERROR_PREFIX means the signing region was wrong, and getRegion holds the
                // right one.
                StringContent exchangeResponse = ((StringContent) exchange.getContent());
                ErrorResponse response = Parsers.xml.read(exchangeResponse.getContentString(), ErrorResponse.class);


                // Check if message starts with the region error prefix
                if (response.getMessage() != null && response.getMessage().startsWith(REGION_ERROR_PREFIX)) {
                    // The new region replaces the field at once, so the host, client and signature
                    // all switch to it for the retry. For example, eu-west-1 with bucket photos
                    // gives photos.s3-eu-west-1.amazonaws.com.
                    this.awsRegion = response.getRegion();

                    // A null or empty region fails immediately instead of retrying with a broken
                    // host and scope.
                    if (this.awsRegion != null && !this.awsRegion.equals("")) {
                        // Build url and create the hostname or an API error occurs
                        builder = UrlBuilder.create("https", this.getHostName());

                        // Build new request for region check
                        request = new Request(HttpMethod.GET, builder);
                        request.addHeader("Host", this.getHostName());

                        // Authenticate with region or an API error occurs
                        this.authenticate(request);

                        // execute request
                        client = this.getClient();
                        // The retry's exchange replaces the first one, so the OK check below
                        // judges the region-specific request.
                        exchange = client.executeWithBody(request, new CancellationToken());
                    } else {
                        this.listener.onAuthenticationFailed(new InvalidInputException("no aws region found"));
                        return;
                    }

                }
            }

            // OK authentication Good
            if (exchange.getStatusCode() == HttpStatus.OK) {
                // Success needs a 200 from either the first request or the retry. Any other status
                // fails below, including a 400 whose message lacks the prefix.
                this.listener.onAuthenticationSuccess();
                return;
            }

            this.listener.onAuthenticationFailed(new InvalidInputException("aws region check failed"));
        } catch (CancelledException ce) {
            this.listener.onAuthenticationCancelled();
        } catch (Exception e) {
            this.listener.onAuthenticationFailed(e);
        }
    }

    /**
     * Computes the S3 content hash. The hash is computed from the string content, from the file
     * of a {@link ProgressRequest}, or otherwise from an empty string
     *
     * @param request - The {@link Request} which stores the content
     * @return The hash as a {@link String}
     * @throws Exception e
     */
    private String computeContentHash(Request request) throws Exception {
        // hash the string content
        if (request.getContent() != null && request.getContent() instanceof StringContent) {
            // StringContent is checked first, so a ProgressRequest carrying string content is
            // hashed from its string.
            return this.toHex(this.sha256(((StringContent) request.getContent()).getContentString()));
        }

        // get hash from file
        if (request instanceof ProgressRequest) {
            // Only a ProgressRequest with FileContent has its file read. FileContent on a plain
            // Request falls through to the empty-string hash.
            if (request.getContent() != null && request.getContent() instanceof FileContent) {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(((FileContent) request.getContent()).getFilePath());

                    // The whole file is read just to hash it, so signing an upload costs a full
                    // pass over the file before it is sent.
                    return toHex(computeStreamHash(inputStream));
                } finally {
                    if (inputStream != null) {
                        try {
                            // A failed close is only logged, and the hash already computed in the
                            // try block is still returned.
                            inputStream.close();
                        } catch (IOException ioException) {
                            Logger.getStorages().warnWithThrowable("amazon-s3-storage-authenticator calculate-content-hash", ioException);
                        }
                    }
                }
            }
        }

        // default -> hash of an empty string
        return this.toHex(this.sha256(""));
    }

    /**
     * The Credential value is the access key followed by the credential scope. That scope must
     * match the scope line written by buildStringToSign, or the signature will not verify.
     */
    private String buildAuthorization(Request request, String contentHash, Date date) throws Exception {
        String credentials = this.accessKeyId + "/" + formatDate(dateFormatter, date) + "/" + this.awsRegion + "/" + SERVICE_NAME + "/" + TERMINATOR;
        String signature = this.calculateSignature(request, contentHash, date);

        // signature V4
        return SIGNING_ALGORITHM + " Credential=" + credentials + ", SignedHeaders=" + this.buildSignedHeaders(request) + ", Signature=" + signature;
    }

    private String calculateSignature(Request request, String contentHash, Date date) throws Exception {
        // The chain runs canonical request, then string to sign, then an HMAC keyed by the
        // date-region-service key. All three steps use the same date.
        String canonicalRequest = this.buildCanonicalRequest(request, contentHash);
        String stringToSign = this.buildStringToSign(canonicalRequest, date);

        // hash
        byte[] signingKey = deriveSigningKey(date);
        byte[] signature = hmacSha256(signingKey, stringToSign);

        // The 32-byte HMAC becomes a 64-character lower-case hex string.
        return toHex(signature);
    }

    private String buildCanonicalRequest(Request request, String contentHash) throws Exception {
        // get resource/path of request
        String resourcePath = request.getResource().buildString();
        // Only the path is kept here, because query parameters are signed separately through
        // buildCanonicalQuery.
        resourcePath = new URIBuilder(resourcePath).getPath();
        resourcePath = UrlUtils.encode(resourcePath);

        // A null or empty path, as with the bucket-list request on the host root, is signed as /.
        if (resourcePath == null || resourcePath.equals("")) {
            resourcePath = "/";
        }

        // build canonical request
        StringBuilder builder = new StringBuilder(request.getMethod().toString());

        builder.append(NEWLINE);
        builder.append(resourcePath);
        builder.append(NEWLINE);
        builder.append(this.buildCanonicalQuery(request.getResource().getQueryParameters()));
        builder.append(NEWLINE);
        builder.append(this.buildCanonicalHeaders(request));
        // buildCanonicalHeaders ends every entry with a newline, so this separator leaves a blank
        // line between the header block and the signed-header list.
        builder.append(NEWLINE);
        builder.append(this.buildSignedHeaders(request));
        builder.append(NEWLINE);
        builder.append(contentHash);

        return builder.toString();
    }

    private String buildStringToSign(String canonicalRequest, Date date) throws Exception {
        // Four lines in order: algorithm, timestamp, credential scope and the hex SHA-256 of the
        // canonical request.
        StringBuilder builder = new StringBuilder(SIGNING_ALGORITHM);

        builder.append(NEWLINE);
        builder.append(formatDate(timestampFormatter, date));
        builder.append(NEWLINE);
        builder.append(formatDate(dateFormatter, date) + "/" + this.awsRegion + "/" + SERVICE_NAME + "/" + TERMINATOR);
        builder.append(NEWLINE);
        builder.append(toHex(this.sha256(canonicalRequest)));

        return builder.toString();
    }

    /**
     * Null parameters give an empty string, which leaves an empty query line in the canonical
     * request.
     */
    private String buildCanonicalQuery(Map<String, String> parameters) throws Exception {
        if (parameters == null) {
            return "";
        }

        // .. to be URL encoded and sort query string parameters by their URL encoded parameter names
        SortedMap<String, String> sortedParameters = new TreeMap<String, String>();

        // iterate through all query parameters
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Keys and values are encoded before they enter the TreeMap, so pairs sort by encoded
            // name. Any / that UrlUtils.encode leaves in a value becomes %2F.
            sortedParameters.put(UrlUtils.encode(key), UrlUtils.encode(value).replace("/", "%2F"));
        }

        // we build the canonical string, iterate through the map in order -> ascending (natural) order
        StringBuilder queryString = new StringBuilder();

        // Example: {b=2, a=x} gives a=x&b=2. A value stored as the text null is written as key=
        // with nothing after the equals sign.
        for (Iterator<Map.Entry<String, String>> pair = sortedParameters.entrySet().iterator(); pair.hasNext(); ) {
            Map.Entry<String, String> entry = pair.next();

            queryString.append(entry.getKey());
            queryString.append("=");
            if (entry.getValue() != null && !"null".equals(entry.getValue())) {
                queryString.append(entry.getValue());
            }

            // The & goes only between pairs, never after the last one.
            if (pair.hasNext()) {
                queryString.append("&");
            }
        }

        return queryString.toString();
    }

    private String buildCanonicalHeaders(Request request) {
        List<String> headersToSign = new ArrayList<String>(request.getHeaders().keySet());
        // Names are sorted with the same case-insensitive comparator as in buildSignedHeaders, so
        // the two lists line up entry for entry.
        Collections.sort(headersToSign, String.CASE_INSENSITIVE_ORDER);

        Map<String, String> headers = request.getHeaders();
        StringBuilder builder = new StringBuilder();

        for (String key : headersToSign) {
            // Names are lower-cased, and runs of whitespace in names and values collapse to one
            // space; a value of "a  b" is written as "a b".
            String name = key.toLowerCase().replaceAll("\\s+", " ");
            String value = headers.get(key);

            builder.append(name).append(":");
            // A null value still produces the name, the colon and the newline.
            if (value != null) {
                builder.append(value.replaceAll("\\s+", " "));
            }

            builder.append("\n");
        }

        return builder.toString();
    }

    private String buildSignedHeaders(Request request) {
        // Example: Host, x-amz-content-sha256 and x-amz-date give
        // host;x-amz-content-sha256;x-amz-date.
        List<String> headersToSign = new ArrayList<String>(request.getHeaders().keySet());
        Collections.sort(headersToSign, String.CASE_INSENSITIVE_ORDER);

        StringBuilder builder = new StringBuilder();
        for (String key : headersToSign) {
            if (builder.length() > 0) {
                builder.append(";");
            }

            builder.append(key.toLowerCase());
        }

        return builder.toString();
    }

    private byte[] deriveSigningKey(Date date) throws Exception {
        // Each step keys an HMAC with the previous result: first AWS4 plus the secret, then the
        // scope date, the region, s3 and aws4_request in turn. The result is a 32-byte key.
        byte[] kSecret = (AWS4_PREFIX + this.secretAccessKey).getBytes("UTF-8");
        byte[] kDate = hmacSha256(kSecret, formatDate(dateFormatter, date));
        byte[] kRegion = hmacSha256(kDate, this.awsRegion);
        byte[] kService = hmacSha256(kRegion, SERVICE_NAME);
        byte[] kSigning = hmacSha256(kService, TERMINATOR);

        return kSigning;
    }

    /**
     * Converts binary data to a hex string
     *
     * @param source - The bytes to convert
     * @return The hex string as a {@link String}
     */
    private String toHex(byte[] source) {
        // The buffer is sized at two characters per byte.
        StringBuilder builder = new StringBuilder(source.length << 1);

        for (byte b : source) {
            // Integer.toHexString sign-extends the byte. 0x0a gives a, which is padded to 0a; -1
            // gives ffffffff, of which only the last two characters, ff, are kept.
            String hex = Integer.toHexString(b);
            if (hex.length() == 1) {
                builder.append("0");
            } else if (hex.length() == 8) {
                hex = hex.substring(6);
            }

            builder.append(hex);
        }

        return builder.toString().toLowerCase(Locale.getDefault());
    }

    /**
     * Hashes a string with SHA-256
     *
     * @param source - The string to calculate a hash for
     * @return The raw hash
     * @throws Exception e
     */
    private byte[] sha256(String source) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The string is hashed as UTF-8 bytes, matching the encoding used by hmacSha256.
        md.update(source.getBytes("UTF-8"));
        return md.digest();
    }

    /**
     * Computes the SHA-256 hash of an input stream
     *
     * @param inputStream - The input stream to compute a hash for
     * @return The raw SHA-256 hash of the InputStream
     * @throws Exception - if any error occurs
     */
    private byte[] computeStreamHash(InputStream inputStream) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // Each read through the wrapper feeds messageDigest, so the buffer contents themselves are
        // discarded.
        DigestInputStream digestInputStream = new HashingInputStream(inputStream, messageDigest);

        // read entire input stream, updating the message digest as we go
        byte[] buffer = new byte[1024];
        // The loop stops when read returns -1 at end of stream.
        while (digestInputStream.read(buffer) >= 0) {
            // we do not need the data of buffer, just updating the digestStream
        }

        return digestInputStream.getMessageDigest().digest();
    }

    /**
     * Hashes a string with its key with HMAC-SHA256
     *
     * @param key  - The key to use for hashing
     * @param data - The string to be hashed
     * @return The raw HMAC-SHA256 signature
     * @throws Exception e
     */
    private byte[] hmacSha256(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // A new Mac is created on every call, so no Mac state is shared between calls or threads.
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes("UTF-8"));
    }

    private static String formatDate(SimpleDateFormat formatter, Date date) {
        // The lock is on the formatter passed in, so the date and timestamp formatters are guarded
        // separately.
        synchronized (formatter) {
            return formatter.format(date);
        }
    }

    @Override
    public String toString() {
        try {
            // The two key fields pass through a Logger helper before being written, while region
            // and bucket are written as they are. If JSON writing fails, super.toString() is
            // returned instead.
            Map<String, String> map = new HashMap<String, String>();
            map.put("storageType", StorageType.AMAZONS3.toString());
            map.put("accessKeyId", Logger.obfuscate(this.accessKeyId));
            map.put("secretAccessKey", Logger.obfuscate(this.secretAccessKey));
            map.put("awsRegion", this.awsRegion);
            map.put("bucket", this.bucket);

            return Parsers.json.write(map);
        } catch (ParserException exception) {
            return super.toString();
        }
    }
}
