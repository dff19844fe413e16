/*
 * Signs Amazon S3 requests with AWS Signature Version 4 and runs an interactive setup that
 * collects a key pair, picks a bucket and settles its region. authorizeRequest hashes the body,
 * adds x-amz-date and x-amz-content-sha256, then builds the Authorization header from a canonical
 * request, a string to sign and a key derived from secret, date, region and service. Setup runs
 * logout (login delegates to it), then the key pair callback, loadBuckets, the bucket choice
 * callback and verifyRegion, each later step queued with runAsync and each outcome reported to
 * authCompletionListener. The bucket and awsRegion fields are shared state that the endpoint,
 * credential scope and signing key all read at signing time.
 */
package com.zenrodor.java.amazons3;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.network.HttpClient;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.request.UploadRequest;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ResultCodeCallback;
import com.zenrodor.java.auth.callback.ResultListener;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.storage.s3.xml.Bucket;
import com.zenrodor.java.amazons3.BucketListResponse;
import com.zenrodor.java.storage.s3.xml.ErrorResponse;
import com.zenrodor.java.storage.model.StorageType;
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

public class AmazonS3Authenticator extends Authenticator {

    /**
     * Joins the lines of the canonical request and the string to sign; the server rebuilds the
     * same text, so a different separator would change the signature.
     */
    private static final String LINE_SEPARATOR = "\n";
    private static final String SIGNING_PREFIX = "AWS4";
    private static final String SERVICE_NAME = "s3";
    private static final String SIGNING_ALGORITHM = SIGNING_PREFIX + "-HMAC-SHA256";
    private static final String REQUEST_TERMINATOR = "aws4_request";
    /**
     * Only this prefix is compared, so the region named after "expecting" can vary; verifyRegion
     * reads the region itself from ErrorResponse.getRegion.
     */
    private static final String REGION_ERROR_MESSAGE = "The authorization header is malformed; the region 'us-east-1' is wrong; expecting";

    /**
     * Shared static formatters; authorizeRequest sets both to UTC before each use so the timestamp
     * header, scope date and signing key date agree.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

    /**
     * Built lazily by getCloudService and not serialized, so a restored instance creates it on
     * first use.
     */
    @JsonIgnore
    private CloudOperator operator;

    @JsonProperty("accessKeyId")
    String accessKeyId;

    /**
     * Root of the HMAC chain in deriveSigningKey; it is trimmed when entered through logout's
     * callback but stored unchanged by the JSON constructor.
     */
    @JsonProperty("secretAccessKey")
    String secretAccessKey;

    /**
     * Read by the endpoint host, the credential scope and the signing key; setup starts it at
     * us-east-1 and verifyRegion may replace it with the region the server reports.
     */
    @JsonProperty("awsRegion")
    String awsRegion;

    /**
     * Null until a bucket is chosen; once set, every host name is built in virtual-host style with
     * the bucket as prefix.
     */
    @JsonProperty("bucket")
    String bucket;

    /**
     * Leaves every field null, so getEndpoint yields s3.amazonaws.com until logout's callback
     * fills in the key pair.
     */
    public AmazonS3Authenticator() {
        // nothing to do
    }

    /**
     * Restores a stored configuration exactly as given; nothing is trimmed or checked.
     */
    @JsonCreator
    public AmazonS3Authenticator(@JsonProperty("accessKeyId") String accessKeyId, @JsonProperty("secretAccessKey") String secretAccessKey, @JsonProperty("awsRegion") String awsRegion, @JsonProperty("bucket") String bucket) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.awsRegion = awsRegion;
        this.bucket = bucket;
    }

    /**
     * Later calls return the same operator, which is created with a reference to this
     * authenticator.
     */
    @Override
    public CloudOperator getCloudService() {
        if (operator == null) {
            operator = new AmazonS3StorageOperator(this);
        }

        return operator;
    }

    /**
     * The content hash is computed first because it feeds both the x-amz-content-sha256 header and
     * the canonical request. Both x-amz headers must be on the request before
     * buildAuthorizationHeader runs, since canonical and signed headers come from every header
     * present at that moment; a header added afterwards is left unsigned. Any exception is logged
     * and rethrown, so no request leaves without an Authorization header.
     */
    @Override
    public void authorizeRequest(HttpRequest request) {
        synchronized (TIMESTAMP_FORMAT) {

        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {

            String contentHash = calculateContentHash(request);
            // One Date serves the timestamp, the scope date and the signing key; two separate
            // readings could straddle midnight UTC and give a scope that disagrees with
            // x-amz-date.
            Date date = new Date();

            request.addHeader("x-amz-date", TIMESTAMP_FORMAT.format(date));
            request.addHeader("x-amz-content-sha256", contentHash);
            request.addHeader("Authorization", buildAuthorizationHeader(request, contentHash, date));
        }
        catch (Exception exception) {
            Logger.getStorages().errorWithException("amazon-s3-storage-authenticator add-authorization", exception);
            throw new IllegalStateException("amazon-s3-storage-authenticator add-authorization", exception);
        }
        }
    }

    /**
     * Starts the same credential prompt as logout.
     */
    @Override
    public void login(CancelToken cancelToken) {
        logout(cancelToken);
    }

    @Override
    public void logout(CancelToken cancelToken) {
        // The callback trims both keys, resets awsRegion to us-east-1 and clears the bucket so the
        // first listing is signed for that region on the service host, then moves loadBuckets off
        // the callback thread with runAsync.
        publishItemEvent(StorageType.AMAZONS3, new ResultListener() {
            @Override
            public void onPairReceived(String accessKeyId, String secretAccessKey) {

                AmazonS3Authenticator.this.accessKeyId = accessKeyId.trim();
                AmazonS3Authenticator.this.secretAccessKey = secretAccessKey.trim();
                AmazonS3Authenticator.this.awsRegion = "us-east-1";
                AmazonS3Authenticator.this.bucket = null;

                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        loadBuckets();
                    }
                });
            }
        });
    }

    /**
     * A new pinned client is built per call from the current bucket and region, so the allowed
     * host list follows the latest state: the computed endpoint first, then fixed regional hosts,
     * each prefixed with "bucket." when a bucket is set.
     */
    @Override
    protected HttpClient getClient() {

        String bucketPrefix = "";
        if (bucket != null) {
            bucketPrefix = bucket + ".";
        }

        String[] endpoints = new String[]{ getEndpoint(), bucketPrefix + "s3.amazonaws.com", bucketPrefix + "s3-external-1.amazonaws.com", bucketPrefix + "s3-us-west-2.amazonaws.com", bucketPrefix + "s3-us-west-1.amazonaws.com", bucketPrefix + "s3-eu-west-1.amazonaws.com", bucketPrefix + "s3.eu-central-1.amazonaws.com", bucketPrefix + "s3-eu-central-1.amazonaws.com", bucketPrefix + "s3-ap-southeast-1.amazonaws.com", bucketPrefix + "s3-ap-southeast-2.amazonaws.com", bucketPrefix + "s3-ap-northeast-1.amazonaws.com", bucketPrefix + "s3-sa-east-1.amazonaws.com" };
        String[] fingerprints = new String[]{ "A9D53002E97E00E043244F3D170D6F4C414104FD" };
        return CertificatePinning.getInstance().createClient(endpoints, fingerprints);
    }

    protected String getAwsRegion() {
        return awsRegion;
    }

    protected String getBucket() {
        return bucket;
    }

    // the operator's names for the endpoint host, the bucket and the account

    protected String getHost() {
        return getEndpoint();
    }

    protected String getBucketName() {
        return getBucket();
    }

    protected String getAccountId() {
        return accessKeyId;
    }

    /**
     * Examples: no bucket and no region gives s3.amazonaws.com; no bucket and eu-west-1 gives
     * s3-eu-west-1.amazonaws.com; bucket photos and us-east-1 gives "photos" +
     * ".s3-us-east-1.amazonaws.com" with "-us-east-1" removed, i.e. photos.s3.amazonaws.com. The
     * replace touches only the region part, so a bucket name containing "-us-east-1" stays intact.
     */
    protected String getEndpoint() {

        if (bucket == null && awsRegion == null) {
            return "s3.amazonaws.com";
        }

        if (bucket == null) {
            return new StringBuilder("s3-").append(awsRegion).append(".amazonaws.com").toString().replace("-us-east-1", "");
        }

        return bucket + new StringBuilder(".s3-").append(awsRegion).append(".amazonaws.com").toString().replace("-us-east-1", "");
    }

    /**
     * Sends a signed GET to the endpoint root and reads the reply through JsonMapper as a
     * BucketListResponse. A null or empty list is reported as an error; otherwise the names are
     * offered through publishListEvent and the choice leads to verifyRegion. Cancellation and
     * other failures go to the matching listener methods.
     */
    final void loadBuckets() {

        try {
            HttpUrl2 url = HttpUrl2.create("https", getEndpoint());

            HttpRequest request = new HttpRequest(HttpMethod.GET, url);
            // Host is set explicitly so it appears among the canonical and signed headers, which
            // are built only from the headers the request holds.
            request.addHeader("Host", getEndpoint());

            authorizeRequest(request);

            // A fresh CancelToken is used, so the token passed to login or logout does not reach
            // this request.
            HttpResponse httpResponse = getClient().execute(request, new CancelToken());
            ResponseBody body = (ResponseBody) httpResponse.getBody();

            BucketListResponse bucketListResponse = JsonMapper.reader.read(body.getContentString(), BucketListResponse.class);

            if (bucketListResponse == null || bucketListResponse.getBuckets() == null || bucketListResponse.getBuckets().isEmpty()) {
                authCompletionListener.onAuthenticationError(new InvalidInputException("no buckets found"));
                return;
            }

            final List<String> list = new ArrayList<String>();
            for (Bucket item : bucketListResponse.getBuckets()) {
                list.add(item.getName());
            }

            publishListEvent(StorageType.AMAZONS3, list, new ResultCodeCallback() {
                @Override
                public void onResultCode(int resultCode) {

                    // The result code is taken as an index into the offered names, e.g. 1 picks
                    // the second bucket; getEndpoint then includes it as host prefix.
                    AmazonS3Authenticator.this.bucket = list.get(resultCode);

                    runAsync(new Runnable() {
                        @Override
                        public void run() {
                            verifyRegion();
                        }
                    });
                }
            });
        }
        catch (CancelledException exception) {
            authCompletionListener.onAuthenticationCancelled();
        }
        catch (Exception exception) {
            authCompletionListener.onAuthenticationError(exception);
        }
    }

    /**
     * Sends a signed GET to the bucket host. A request signed for the wrong region draws a 400
     * whose message starts with REGION_ERROR_MESSAGE; the region is then taken from the reply, and
     * the request is rebuilt, re-signed and sent once more. Only a final 200 counts as success;
     * any other status, including a 400 with another message, is reported as a region check
     * failure.
     */
    final void verifyRegion() {

        try {
            HttpUrl2 url = HttpUrl2.create("https", getEndpoint());

            HttpRequest request = new HttpRequest(HttpMethod.GET, url);
            request.addHeader("Host", getEndpoint());

            authorizeRequest(request);

            HttpResponse response = getClient().execute(request, new CancelToken());

            if (response.getStatusCode() == HttpStatus.BadRequest) {

                ResponseBody body = (ResponseBody) response.getBody();
                ErrorResponse errorResponse = JsonMapper.reader.read(body.getContentString(), ErrorResponse.class);

                if (errorResponse.getMessage() != null && errorResponse.getMessage().startsWith(REGION_ERROR_MESSAGE)) {

                    awsRegion = errorResponse.getRegion();
                    if (awsRegion == null || awsRegion.equals("")) {
                        authCompletionListener.onAuthenticationError(new InvalidInputException("no aws region found"));
                        return;
                    }

                    // The request is rebuilt rather than resent because the host, credential scope
                    // and signing key all depended on the old region, and the old request already
                    // carries its authorization headers.
                    url = HttpUrl2.create("https", getEndpoint());

                    request = new HttpRequest(HttpMethod.GET, url);
                    request.addHeader("Host", getEndpoint());

                    authorizeRequest(request);

                    response = getClient().execute(request, new CancelToken());
                }
            }

            if (response.getStatusCode() == HttpStatus.OK) {
                authCompletionListener.onAuthenticationSuccess();
            } else {
                authCompletionListener.onAuthenticationError(new InvalidInputException("aws region check failed"));
            }
        }
        catch (CancelledException exception) {
            authCompletionListener.onAuthenticationCancelled();
        }
        catch (Exception exception) {
            authCompletionListener.onAuthenticationError(exception);
        }
    }

    /**
     * Three cases: a ResponseBody hashes its string as UTF-8; an UploadRequest with FileContent
     * streams the file through the digest; anything else, such as a GET without body, hashes the
     * empty string.
     */
    private String calculateContentHash(HttpRequest request) throws Exception {

        if (request.getBody() != null && request.getBody() instanceof ResponseBody) {

            ResponseBody body = (ResponseBody) request.getBody();
            return toHex(sha256(body.getContentString()));
        }

        if (request instanceof UploadRequest && request.getBody() != null && request.getBody() instanceof FileContent) {

            InputStream inputStream = null;
            try {

                FileContent body = (FileContent) request.getBody();
                inputStream = new FileInputStream(body.getFilePath());

                return toHex(sha256Stream(inputStream));
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException exception) {
                    Logger.getStorages().warnWithException("amazon-s3-storage-authenticator calculate-content-hash", exception);
                }
            }
        }

        return toHex(sha256(""));
    }

    /**
     * The result reads "AWS4-HMAC-SHA256 Credential=<id>/<yyyyMMdd>/<region>/s3/aws4_request,
     * SignedHeaders=host;x-amz-content-sha256;x-amz-date, Signature=<hex>". SignedHeaders must
     * list the same headers the canonical request used; both come from getSignedHeaders on the
     * same header set.
     */
    private String buildAuthorizationHeader(HttpRequest request, String contentHash, Date requestDate) throws Exception {
        String requestSignature = calculateSignature(request, contentHash, requestDate);
        String requestCredential = accessKeyId + "/"+ DATE_FORMAT.format(requestDate) + "/" + awsRegion +"/" + SERVICE_NAME + "/" + REQUEST_TERMINATOR;
        return SIGNING_ALGORITHM + " Credential=" + requestCredential + ", SignedHeaders=" + getSignedHeaders(request) + ", Signature=" + requestSignature;
    }

    private String calculateSignature(HttpRequest request, String contentHash, Date requestDate) throws Exception {
        String canonicalRequest = buildCanonicalRequest(request, contentHash);
        String stringToSign = buildStringToSign(canonicalRequest, requestDate);
        return toHex(hmacSha256(deriveSigningKey(requestDate), stringToSign));
    }

    /**
     * Lines are method, URL-encoded path ("/" when empty), canonical query, canonical headers,
     * signed headers and content hash. The canonical headers already end in a newline, so one
     * blank line precedes the signed header list.
     */
    private String buildCanonicalRequest(HttpRequest request, String contentHash) throws Exception {

        String path = NetworkUtil.urlEncode(request.getUrl().getPath());
        if (path == null || path.equals("")) {
            path = "/";
        }

        StringBuilder builder = new StringBuilder(request.getMethod().toString());
        builder.append(LINE_SEPARATOR)
                .append(path)
                .append(LINE_SEPARATOR)
                .append(buildCanonicalQueryString(request.getUrl().getQueryParameters()))
                .append(LINE_SEPARATOR)
                .append(buildCanonicalHeaders(request))
                .append(LINE_SEPARATOR)
                .append(getSignedHeaders(request))
                .append(LINE_SEPARATOR)
                .append(contentHash);

        return builder.toString();
    }

    /**
     * The scope line must equal the Credential part of the header after the key id, since both are
     * built from the same date, region and constants.
     */
    private String buildStringToSign(String canonicalRequest, Date requestDate) throws Exception {

        StringBuilder builder = new StringBuilder(SIGNING_ALGORITHM);
        builder.append(LINE_SEPARATOR)
                .append(TIMESTAMP_FORMAT.format(requestDate))
                .append(LINE_SEPARATOR)
                .append(DATE_FORMAT.format(requestDate) + "/" + awsRegion + "/" + SERVICE_NAME + "/" + REQUEST_TERMINATOR)
                .append(LINE_SEPARATOR)
                .append(toHex(sha256(canonicalRequest)));

        return builder.toString();
    }

    /**
     * Null parameters give an empty string. Keys and values are encoded, every "/" left in a value
     * becomes %2F, and the TreeMap sorts by encoded key, so two keys that encode alike keep only
     * the later value. Assuming urlEncode leaves plain letters unchanged, {prefix: "a/b",
     * delimiter: "/"} becomes "delimiter=%2F&prefix=a%2Fb". A value that encodes to null or to the
     * text "null" is written as "key=".
     */
    private String buildCanonicalQueryString(Map<String, String> parameters) throws Exception {

        if (parameters == null) {
            return "";
        }

        SortedMap<String, String> sorted = new TreeMap<String, String>();

        for (Map.Entry<String, String> pair : parameters.entrySet()) {
            String key = pair.getKey();
            String value = pair.getValue();
            sorted.put(NetworkUtil.urlEncode(key), NetworkUtil.urlEncode(value).replace("/", "%2F"));
        }

        StringBuilder builder = new StringBuilder();

        Iterator<Map.Entry<String, String>> pairs = sorted.entrySet().iterator();
        while (pairs.hasNext()) {
            Map.Entry<String, String> pair = pairs.next();
            builder.append(pair.getKey()).append("=");
            if (pair.getValue() != null && !"null".equals(pair.getValue())) {
                builder.append(pair.getValue());
            }
            if (pairs.hasNext()) {
                builder.append("&");
            }
        }

        return builder.toString();
    }

    /**
     * Header names are sorted case-insensitively and lowercased; runs of whitespace in names and
     * values collapse to one space, but values are not trimmed. Host "photos.s3.amazonaws.com"
     * becomes the line "host:photos.s3.amazonaws.com". The order must match getSignedHeaders,
     * which sorts the same way.
     */
    private String buildCanonicalHeaders(HttpRequest request) {

        List<String> sortedHeaders = new ArrayList<String>(request.getHeaders().keySet());
        Collections.sort(sortedHeaders, String.CASE_INSENSITIVE_ORDER);

        Map<String, String> headers = request.getHeaders();
        StringBuilder builder = new StringBuilder();

        for (String key : sortedHeaders) {

            String lowerKey = key.toLowerCase().replaceAll("\\s+", " ");
            String value = headers.get(key);

            builder.append(lowerKey).append(":");

            if (value != null) {
                builder.append(value.replaceAll("\\s+", " "));
            }

            builder.append(LINE_SEPARATOR);
        }

        return builder.toString();
    }

    /**
     * Example: Host, x-amz-content-sha256 and x-amz-date give
     * "host;x-amz-content-sha256;x-amz-date"; the case-insensitive sort puts "Host" first despite
     * its capital letter.
     */
    private String getSignedHeaders(HttpRequest request) {

        List<String> sorted = new ArrayList<String>(request.getHeaders().keySet());
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);

        StringBuilder buf = new StringBuilder();
        for (String header : sorted) {
            if (buf.length() > 0) {
                buf.append(";");
            }
            buf.append(header.toLowerCase());
        }

        return buf.toString();
    }

    /**
     * Each HMAC output keys the next step: "AWS4" plus the secret signs the date, that result
     * signs the region, then "s3", then "aws4_request". The date and region must match those in
     * the credential scope or the server derives a different key.
     */
    private byte[] deriveSigningKey(Date requestDate) throws Exception {

        byte[] kSecret = (SIGNING_PREFIX + secretAccessKey).getBytes("UTF-8");
        byte[] kDate = hmacSha256(kSecret, DATE_FORMAT.format(requestDate));
        byte[] kRegion = hmacSha256(kDate, awsRegion);
        byte[] kService = hmacSha256(kRegion, SERVICE_NAME);
        return hmacSha256(kService, REQUEST_TERMINATOR);
    }

    /**
     * Each byte gives two digits: 0x05 turns into "5" and is padded to "05", 0x7f stays "7f", so a
     * 32-byte SHA-256 result gives 64 characters.
     */
    private String toHex(byte[] data) {

        StringBuilder buf = new StringBuilder(data.length << 1);

        for (byte item : data) {

            // negative bytes are sign-extended to eight hex digits; keep only the last two
            String hex = Integer.toHexString(item);
            if (hex.length() == 1) {
                buf.append("0");
            } else if (hex.length() == 8) {
                hex = hex.substring(6);
            }
            buf.append(hex);
        }

        return buf.toString().toLowerCase(Locale.getDefault());
    }

    private byte[] sha256(String text) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes("UTF-8"));
        return md.digest();
    }

    /**
     * DigestInputStream updates the digest on every read, so the loop only drains the stream to
     * its end; the 1024-byte buffer just limits each read. The stream is not closed here.
     */
    private byte[] sha256Stream(InputStream inputStream) throws Exception {

        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        DigestInputStream digestInputStream = new SkippingDigestInputStream(inputStream, messageDigest);

        byte[] buffer = new byte[1024];
        while (digestInputStream.read(buffer) >= 0) {
        }

        return digestInputStream.getMessageDigest().digest();
    }

    /**
     * A new Mac is created per call, keyed with the raw bytes and fed the data as UTF-8.
     */
    private byte[] hmacSha256(byte[] key, String data) throws Exception {

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes("UTF-8"));
    }

    @Override
    public String toString() {

        // The key id and secret pass through Logger before going into the map, while region and
        // bucket appear as they are; a JsonException falls through to the inherited toString.
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("storageType", StorageType.AMAZONS3.toString());
            map.put("accessKeyId", Logger.obfuscate(accessKeyId));
            map.put("secretAccessKey", Logger.obfuscate(secretAccessKey));
            map.put("awsRegion", awsRegion);
            map.put("bucket", bucket);

            return JsonMapper.JsonSerializer.serialize(map);
        }
        catch (JsonException ignored) {
            // fall back to super
        }

        return super.toString();
    }
}
