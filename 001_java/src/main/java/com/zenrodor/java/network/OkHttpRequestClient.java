/*
 * Sends the program's HTTP requests through OkHttp and turns the replies into HttpResponse values:
 * response text, a file on disk, or a body taken from the response cache. The constructor fixes
 * TLS suites, timeouts, pins and custom certificates on one base builder. Each execute call adds
 * the proxy, the authenticator and a certificate-capturing network interceptor, then retries with
 * backoff on 403, 429 and 5xx. When the TLS handshake fails, a probe call reads the server
 * certificate and raises CertificateException2 with its details. Every instance shares the static
 * connection pool, dispatcher and authentication cache.
 */
package com.zenrodor.java.network;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.body.ProgressRequestBody;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.ByteContent;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.MultipartContent;
import com.zenrodor.java.network.content.RequestContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.cache.CacheEntry;
import com.zenrodor.java.network.cache.ResponseCache;
import com.zenrodor.java.network.exception.CertificateException2;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.exception.UnverifiedPeerException;
import com.zenrodor.java.network.exception.TimeoutException;
import com.zenrodor.java.network.exception.UnknownHostException2;
import com.zenrodor.java.network.request.AuthConfig;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.request.DownloadRequest;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpConstants;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.UploadRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.certificate.CertificateInfo;
import com.zenrodor.java.network.certificate.CertificateVerifier;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.network.proxy.ProxySettings;
import com.zenrodor.java.network.proxy.ProxyAutoConfigHelper;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.CipherSuite;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * HttpClient built on OkHttp. Instances differ only in their base builder and response cache;
 * sockets, dispatcher threads and cached authentication are shared through static fields.
 */
public class OkHttpRequestClient implements HttpClient {
    /**
     * Zero-length body with no media type, used when a method that carries a body has no content,
     * so POST, PUT, PATCH, PROPFIND and MKCOL still send a valid empty entity.
     */
    private static final RequestBody EMPTY_BODY = RequestBody.create(null, new byte[0]);
    /**
     * Static, so every client built by every instance reuses the same idle connections.
     */
    private static final ConnectionPool connectionPool = new ConnectionPool();
    /**
     * Static, so the dispatcher's concurrency limits apply across all instances.
     */
    private static final Dispatcher dispatcher = new Dispatcher();
    /**
     * Authentication state kept by the okhttp-digest decorator and interceptor. It is static and
     * concurrent, so a challenge answered on one request lets later requests from any instance
     * authenticate up front.
     */
    private static final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

    /**
     * Byte count asked for on each read of a response or download body; cancellation is checked
     * between reads.
     */
    public static final int CHUNK_SIZE = 4096;
    /**
     * Base configuration that each execute call copies from. applyProxy changes it in place on
     * every call, so it is not fixed after construction.
     */
    private OkHttpClient.Builder clientBuilder;
    /**
     * May be null; then cachedResponse returns null and readResponse neither reads nor writes
     * cache entries.
     */
    private ResponseCache responseCache;

    /**
     * Package-private; the caller supplies pins, custom host and certificate lists, and an
     * optional cache. The apply steps run in order on one builder, and applyCustomCertificates
     * runs last, installing its hostname verifier and socket factory only when both arrays are
     * non-empty.
     */
    OkHttpRequestClient(List<Map<String, String[]>> pinnedCertificates, String[] customHosts, String[] customCertificates, ResponseCache responseCache) {
        this.responseCache = responseCache;

        clientBuilder = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .dispatcher(dispatcher);

        clientBuilder = applyTlsSpec(clientBuilder);
        clientBuilder = applyTimeouts(clientBuilder);
        clientBuilder = applyCertificatePins(clientBuilder, pinnedCertificates);
        clientBuilder = applyCustomCertificates(clientBuilder, customHosts, customCertificates);
    }

    @Override
    public HttpResponse execute(HttpRequest request, CancelToken cancelToken) throws NetworkException, CancelledException {
        // One-element array so the network interceptor can record the server certificate and the
        // handshake-failure branch can set it; finally reads it for the log.
        X509Certificate[] serverCertificate = {null};
        Response response = null;
        HttpResponse result = null;

        try {
            // The proxy is resolved for this request's URL (PAC scripts can pick per URL), so it
            // has to be applied on every call, not in the constructor.
            clientBuilder = applyProxy(clientBuilder, request);
            // newBuilder gives a copy of the built client's settings, so the authenticator and
            // interceptor added here stay off the shared base builder and do not pile up across
            // calls.
            OkHttpClient.Builder requestBuilder = applyAuthenticator(clientBuilder.build().newBuilder(), request.getAuthConfig());
            requestBuilder.addNetworkInterceptor(CertificatePinInterceptor.create(serverCertificate));
            OkHttpClient client = requestBuilder.build();

            // Five attempts in all; after the fifth the last response is read whatever its status.
            int maxRetries = 5;

            for (int i = 0; i < maxRetries; i++) {
                // Frees the connection held by the previous attempt's unread body before a new
                // call starts.
                if (response != null && response.body() != null) {
                    response.body().close();
                }

                // A fresh Call and Request for each attempt, since an OkHttp Call runs only once;
                // buildRequest also opens file streams again for upload bodies.
                Call call = client.newCall(buildRequest(request));
                // Checked before arming the cancel action so an earlier cancel stops the attempt.
                // While the call runs, cancelling the token cancels the call; the second check
                // after execute turns a cancel that came late into CancelledException.
                cancelToken.throwIfCancelled();
                cancelToken.setCancelAction(CallReleaseTask.create(call));
                response = call.execute();
                cancelToken.clearCancelAction();
                cancelToken.throwIfCancelled();

                // retry with exponential backoff because of rate limiting or server error
                if (response.code() == 403 || response.code() == 429
                        || response.code() >= 500)
                {
                    // Delay grows as 2^i seconds plus up to one second of jitter: attempt i=0
                    // sleeps 1000–1999 ms, i=2 sleeps 4000–4999 ms. Four failed attempts in a row
                    // wait at least 1+2+4+8 = 15 seconds.
                    int sleepDuration = (int) (Math.pow(2, i) * 1000 + (Math.random() * 1000));
                    Thread.sleep(sleepDuration);

                    Logger.getInstance().debug("okclient execute", "------- EXPONENTIAL BACKOFF -------\nRequest execution count: " + (i + 1) + "\nThread slept: " + sleepDuration + "\n------- REQUEST -------\n" + request + "\n------- RESPONSE -------\n" + response, new Object[0]);
                } else {
                    break;
                }
            }

            // Reads the body here, inside the try, so the finally block can close the response
            // afterwards.
            result = readResponse(request, response, cancelToken);
            return result;
        } catch (UnknownHostException e) {
            throw new UnknownHostException2();
        } catch (SocketTimeoutException e) {
            throw new TimeoutException();
        } catch (SSLPeerUnverifiedException e) {
            throw new UnverifiedPeerException();
        } catch (SSLHandshakeException e) {
            // The failed handshake gives no certificate, so a second call with a trust manager
            // that captures the certificate fetches it. The result also goes into the log in
            // finally.
            serverCertificate[0] = fetchServerCertificate(request, cancelToken);
            // Throws CertificateException2 when a certificate was captured; otherwise execution
            // falls through to NetworkException.
            checkCustomCertificate(serverCertificate[0]);

            throw new NetworkException();
        } catch (Exception e) {
            // A cancel that made the call fail with an IOException is reported as
            // CancelledException instead of NetworkException.
            cancelToken.throwIfCancelled();
            Logger.getInstance().error("okclient execute", e);

            throw new NetworkException();
        } finally {
            // Runs on success and on every exception, so the last response's connection is
            // released either way.
            if (response != null && response.body() != null) {
                response.body().close();
            }

            // Clears the action again because the paths that throw skip the clear after
            // call.execute.
            cancelToken.clearCancelAction();

            if (!cancelToken.isCancelled()) {
                // result stays null when an exception was thrown, so such calls are logged at warn
                // level.
                logCertificateResult(request, result, serverCertificate[0]);
            }
        }
    }

    @Override
    public HttpResponse execute(HttpRequest request) {
        return cachedResponse(request);
    }

    @Override
    public HttpResponse cachedResponse(HttpRequest request) {
        // Only GET responses come from the cache.
        if (responseCache == null || request.getMethod() != HttpMethod.GET) {
            return null;
        }

        String cacheKey = NetworkUtil.cacheKey(request.getUrl());
        CacheEntry cacheEntry;
        if ((cacheEntry = responseCache.get(cacheKey)) != null) {
            // Partial entries are treated as misses.
            if (cacheEntry.getBody() == null || cacheEntry.getHeaders() == null) {
                return null;
            }

            // Cached hits are reported as NotModified with the cached flag set. The content type
            // is fixed to JSON because the entry stores no content type.
            return new HttpResponse(HttpStatus.NotModified, new ResponseBody("application/json; charset=UTF-8", cacheEntry.getBody()), cacheEntry.getHeaders(), true);
        }

        return null;
    }

    /**
     * Order matters: applyBasicAuth runs after addHeaders, and header() replaces, so its
     * Authorization value wins over one passed in the request headers.
     */
    private Request buildRequest(HttpRequest request) throws URISyntaxException, IOException {
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder = setUrl(requestBuilder, request.getUrl());
        requestBuilder = addHeaders(requestBuilder, request.getHeaders());
        requestBuilder = applyBasicAuth(requestBuilder, request.getAuthConfig());
        return applyMethod(requestBuilder, request).build();
    }

    private static Request.Builder setUrl(Request.Builder builder, HttpUrl2 url) throws URISyntaxException {
        // Goes through java.net.URI, so a malformed URL fails here with URISyntaxException, which
        // execute reports as NetworkException.
        return builder.url(HttpUrl.get(url.toURI()));
    }

    private static Request.Builder addHeaders(Request.Builder builder, Map<String, String> headers) throws URISyntaxException {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header() replaces any earlier value with the same name, so each name carries one
            // value.
            builder = builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }

    private static Request.Builder applyBasicAuth(Request.Builder builder, AuthConfig authConfig) throws URISyntaxException {
        // Sends a preemptive Basic header for BASIC, UNDEFINED and any other type except NONE and
        // DIGEST. Digest credentials go only through the authenticator, in answer to a server
        // challenge.
        if (authConfig != null && authConfig.getType() != AuthType.NONE
                && authConfig.getType() != AuthType.DIGEST) {
            return builder.header("Authorization", Credentials.basic(authConfig.getUsername(), authConfig.getPassword()));
        }
        return builder;
    }

    private static Request.Builder applyMethod(Request.Builder builder, HttpRequest request) throws IOException {
        // Only upload requests report progress; other requests pass null.
        ProgressListener<Long> progressListener = request instanceof UploadRequest
                ? ((UploadRequest) request).getProgressListener() : null;
        switch (request.getMethod()) {
            case GET:
                return builder.get();
            case POST:
                return builder.post(createBody(request.getContent(), progressListener));
            case PUT:
                return builder.put(createBody(request.getContent(), progressListener));
            case DELETE:
                // DELETE carries a body only when content is set; otherwise OkHttp's bodiless
                // delete is used.
                if (request.getContent() != null) {
                    return builder.delete(createBody(request.getContent(), progressListener));
                }
                return builder.delete();
            case HEAD:
                return builder.head();
            case PATCH:
                return builder.patch(createBody(request.getContent(), progressListener));
            case COPY:
            case MOVE:
                // COPY and MOVE are sent without a body.
                return builder.method(request.getMethod().toString(), null);
            case PROPFIND:
            case MKCOL:
                // PROPFIND and MKCOL always get a body, the empty one when there is no content.
                return builder.method(request.getMethod().toString(), createBody(request.getContent(), progressListener));
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Maps each content type to an OkHttp body and calls itself for multipart parts. Null content
     * gives the shared empty body; a type not listed leaves body null and ends in IOException.
     */
    private static RequestBody createBody(RequestContent content, ProgressListener<Long> progressListener) throws IOException {
        RequestBody body = null;
        if (content == null) {
            body = EMPTY_BODY;
        } else if (content instanceof FileContent) {
            // The file's stream is opened now, and its length is the declared content length.
            LocalFile file = LocalFile.fromPath(((FileContent) content).getPath());
            body = new ProgressRequestBody(file.length(), content.getContentType(), file.openInputStream(), progressListener);
        } else if (content instanceof ByteContent) {
            byte[] bytes = ((ByteContent) content).getBytes();
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            body = new ProgressRequestBody(bytes.length, content.getContentType(), stream, progressListener);
        } else if (content instanceof FormContent) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            // Each form field becomes one form entry through addFormField.
            Stream.of(((FormContent) content).getFields()).forEach(FormEntryConsumer.create(formBuilder));
            body = formBuilder.build();
        } else if (content instanceof ResponseBody) {
            // A ResponseBody given as request content is sent as its text under its own content
            // type.
            body = RequestBody.create(MediaType.parse(content.getContentType()), ((ResponseBody) content).getText());
        } else if (content instanceof MultipartContent) {
            // the content types name the boundary HttpConstants.BOUNDARY: the body uses it, and the
            // type goes without it, since OkHttp appends its boundary parameter itself
            MediaType multipartType = MediaType.parse(content.getContentType());
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder(HttpConstants.BOUNDARY);
            multipartBuilder.setType(MediaType.parse(multipartType.type() + "/" + multipartType.subtype()));
            for (Map.Entry part : ((MultipartContent) content).getTextParts().entrySet()) {
                // A null key marks a part sent as its own RequestContent without form-data naming.
                if (part.getKey() == null) {
                    multipartBuilder.addPart(createBody((RequestContent) part.getValue(), progressListener));
                    continue;
                }
                // Named text parts must hold ResponseBody values, whose text becomes the field
                // value.
                multipartBuilder.addFormDataPart((String) part.getKey(), ((ResponseBody) part.getValue()).getText());
            }
            for (Map.Entry part : ((MultipartContent) content).getFileParts().entrySet()) {
                if (part.getKey() == null) {
                    multipartBuilder.addPart(createBody((RequestContent) part.getValue(), progressListener));
                    continue;
                }
                // Named file parts must hold FileContent; its file name goes into the part's
                // Content-Disposition.
                multipartBuilder.addFormDataPart((String) part.getKey(),
                        ((FileContent) part.getValue()).getFileName(),
                        createBody((RequestContent) part.getValue(), progressListener));
            }
            body = multipartBuilder.build();
        }
        // Reached only for a content type that none of the branches handle.
        if (body == null) {
            throw new IOException("Could not create RequestBody");
        }
        return body;
    }

    private HttpResponse readResponse(HttpRequest request, Response response, CancelToken cancelToken) throws IOException,
            CancelledException {
        // Reached if no attempt produced a response.
        if (response == null) {
            throw new IOException("Could not build Response");
        }
        HttpStatus status = HttpStatus.fromInt(response.code());
        // The header map is keyed by name; how values are picked is left to HeaderLookup.
        Stream headerNames = Stream.of(response.headers().names());
        // header names are case-insensitive (HTTP/2 sends them in lower case): so is the lookup
        Map headers = (Map) headerNames.collect(Collectors.toMap(HeaderKeyMapper.create(), HeaderLookup.create(response),
                () -> new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)));
        // Only successful downloads are streamed to disk; a failed download is read as text below,
        // so the error body is available.
        if (request instanceof DownloadRequest && response.isSuccessful()) {
            return saveToFile((DownloadRequest) request, status, headers, response, cancelToken);
        }
        // The same key as cachedResponse, derived from the URL alone.
        String cacheKey = NetworkUtil.cacheKey(request.getUrl());
        boolean notModified = false;
        String body = null;
        if (responseCache != null) {
            CacheEntry cacheEntry;
            if ((cacheEntry = responseCache.get(cacheKey)) != null) {
                body = cacheEntry.getBody();
            }
            // Example: a GET whose URL has a cached body gets 304 from the server, so notModified
            // is set and the cached body is returned without reading the network body. With 200,
            // the body taken from the cache here is replaced by the fresh one below.
            if (body != null && request.getMethod() == HttpMethod.GET && response.code() == 304) {
                notModified = true;
            }
        }
        if (!notModified) {
            if (response.body() == null) {
                body = "";
            } else {
                BufferedSource source = null;
                Buffer buffer = null;
                StringBuilder builder = new StringBuilder();
                try {
                    source = response.body().source();
                    buffer = new Buffer();
                    long read;
                    // Each read moves up to CHUNK_SIZE bytes into one buffer, so the whole body is
                    // held in memory before decoding.
                    while ((read = source.read(buffer, CHUNK_SIZE)) != -1L) {
                        cancelToken.throwIfCancelled();
                    }
                    // decode once so multi-byte characters are not split at chunk borders
                    builder.append(buffer.readUtf8());
                } finally {
                    Util.closeQuietly(source);
                    Util.closeQuietly(buffer);
                }
                body = builder.toString();
                if (responseCache != null) {
                    // Bodies are cached only when the server sent a non-empty ETag; put runs once
                    // for each such header.
                    for (String eTag : response.headers("ETag")) {
                        if (NetworkUtil.isNotEmpty(eTag)) {
                            responseCache.put(cacheKey, eTag, body, headers);
                        }
                    }
                }
            }
        }
        // Used when the response declares no content type.
        String contentType = "text/plain; charset=UTF-8";
        if (response.body().contentType() != null) {
            contentType = response.body().contentType().toString();
        }
        ResponseBody responseBody = new ResponseBody(contentType, body);
        // The cached flag is true only for a 304 answered from the cache.
        return new HttpResponse(status, responseBody, headers, notModified && responseCache != null);
    }

    /**
     * Preconditions: the target must not be a folder, and an existing file must be deletable.
     * Missing parent folders are created.
     */
    private static HttpResponse saveToFile(DownloadRequest request, HttpStatus status, Map<String, String> headers,
            Response response, CancelToken cancelToken) throws IOException, CancelledException {
        BufferedSource source = null;
        BufferedSink sink = null;
        LocalFile target = LocalFile.fromPath(request.getTargetPath());
        try {
            if (target.isDirectory()) {
                throw new IOException("target is a folder");
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("target already exists and could not be deleted");
            }
            LocalFile parent = LocalFile.fromPath(target.getParent());
            parent.mkdirs();
            if (!parent.exists()) {
                throw new IOException("target has no parent");
            }
            // The existence check below also catches a createNewFile that did not create the file.
            target.createNewFile();
            if (!target.exists()) {
                throw new IOException("target could not be created");
            }
            source = response.body().source();
            sink = Okio.buffer(Okio.sink(target.openOutputStream()));
            long written = 0L;
            long read;
            // Reads into the sink's buffer and flushes after each chunk, so at most one chunk is
            // held in memory. Progress is cumulative: reads of 4096, 4096 and 1808 bytes report
            // 4096, 8192 and 10000.
            while ((read = source.read(sink.buffer(), CHUNK_SIZE)) != -1L) {
                cancelToken.throwIfCancelled();
                sink.flush();
                written += read;
                if (request.getProgressListener() != null) {
                    request.getProgressListener().onProgress(written);
                }
            }
            long remaining;
            // The loop normally drains the source; anything writeAll still copies is only logged.
            if ((remaining = sink.writeAll(source)) > 0L) {
                Logger.getInstance().info("okclient save-content-to-file | target " + target.getName()
                        + " write-all " + remaining);
            }
            sink.flush();
        } finally {
            Util.closeQuietly(source);
            Util.closeQuietly(sink);
            // A cancelled download leaves no partial file behind.
            if (cancelToken.isCancelled()) {
                Logger.getInstance().info("okclient save-content-to-file | cancelled");
                if (target.exists()) {
                    target.delete();
                }
            }
        }
        // Default when the response names no content type.
        String contentType = "application/octet-stream";
        if (response.body().contentType() != null) {
            contentType = response.body().contentType().toString();
        }
        FileContent fileContent = new FileContent(contentType, request.getTargetPath());
        // The response refers to the file by its path rather than holding the bytes, and is never
        // marked as cached.
        return new HttpResponse(status, fileContent, headers, false);
    }

    // Repeats the request with a capturing trust manager to read the server certificate
    private X509Certificate fetchServerCertificate(HttpRequest request, CancelToken cancelToken) throws CertificateException2 {
        // Filled by the capturing trust manager during the probe handshake.
        X509Certificate[] certificates = new X509Certificate[1];
        CertificateCapturingTrustManager trustManager = new CertificateCapturingTrustManager(this, certificates);
        Response response = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            // Built from the base builder, so proxy, pins, timeouts and TLS spec match the failed
            // call; only the trust manager differs.
            OkHttpClient.Builder probeBuilder = clientBuilder.build().newBuilder().sslSocketFactory(socketFactory, trustManager);
            Call call = probeBuilder.build().newCall(buildRequest(request));
            // Lets the caller's cancel token stop the probe as well.
            cancelToken.setCancelAction(CallCancelTask.create(call));
            response = call.execute();
            cancelToken.clearCancelAction();
        } catch (Exception e) {
        } finally {
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        // Clears the action again because an exception during the probe skips the clear above.
        cancelToken.clearCancelAction();
        return certificates[0];
    }

    /**
     * Either throws CertificateException2 with the certificate's details or returns normally: when
     * there is no certificate, or when building the details throws CertificateEncodingException.
     */
    private static void checkCustomCertificate(X509Certificate certificate) throws CertificateException2 {
        if (certificate == null) {
            Logger.getInstance().info("okclient check-custom-certificate-and-throw | not found");
            return;
        }
        Logger.getInstance().debug("okclient check-custom-certificate-and-throw | found custom certificate", certificate.toString(),
                new Object[0]);
        try {
            throw new CertificateException2(toCertificateInfo(certificate));
        } catch (CertificateEncodingException e) {
            Logger.getInstance().error("okclient check-custom-certificate-and-throw | error reading custom certificate", e);
        }
    }

    private static OkHttpClient.Builder applyTlsSpec(OkHttpClient.Builder builder) {
        // Starts from OkHttp's MODERN_TLS, limits it to TLS 1.0–1.2 and lists the allowed suites.
        // Suites with no OkHttp constant are named through forJavaName.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0})
                .cipherSuites(new CipherSuite[]{CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA256,
                CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA256, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
                CipherSuite.forJavaName("TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA"),
                CipherSuite.forJavaName("TLS_SRP_SHA_WITH_AES_256_CBC_SHA"),
                CipherSuite.forJavaName("TLS_DH_RSA_WITH_AES_256_GCM_SHA384"),
                CipherSuite.forJavaName("TLS_DH_RSA_WITH_AES_256_CBC_SHA256"),
                CipherSuite.forJavaName("TLS_DH_RSA_WITH_AES_256_CBC_SHA"),
                CipherSuite.forJavaName("TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA"),
                CipherSuite.forJavaName("TLS_SRP_SHA_WITH_AES_128_CBC_SHA"),
                CipherSuite.forJavaName("TLS_DH_RSA_WITH_AES_128_GCM_SHA256"),
                CipherSuite.forJavaName("TLS_DH_RSA_WITH_AES_128_CBC_SHA256"),
                CipherSuite.forJavaName("TLS_DH_RSA_WITH_AES_128_CBC_SHA"), CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA,
                CipherSuite.forJavaName("TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA"),
                CipherSuite.forJavaName("TLS_RSA_WITH_CAMELLIA_256_CBC_SHA"),
                CipherSuite.forJavaName("TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA"),
                CipherSuite.forJavaName("TLS_RSA_WITH_CAMELLIA_128_CBC_SHA")}).build();
        // CLEARTEXT is listed as well so plain http URLs still connect.
        return builder.connectionSpecs(Arrays.asList(new ConnectionSpec[]{ConnectionSpec.CLEARTEXT, spec}));
    }

    private static OkHttpClient.Builder applyTimeouts(OkHttpClient.Builder builder) {
        // Connect, write and read each time out after 60 seconds; a timeout reaches callers as
        // TimeoutException.
        return builder.connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS);
    }

    /**
     * Each map links a host pattern to its pin strings; all maps are flattened into one pinner.
     * Null or empty input adds no pinning.
     */
    private static OkHttpClient.Builder applyCertificatePins(OkHttpClient.Builder builder, List<Map<String, String[]>> pinnedCertificates) {
        if (pinnedCertificates != null && !pinnedCertificates.isEmpty()) {
            CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
            Stream.of(pinnedCertificates).flatMap(MapToStreamFunction.create()).forEach(CertificatePinEntryConsumer.create(pinnerBuilder));
            return builder.certificatePinner(pinnerBuilder.build());
        }
        return builder;
    }

    private static OkHttpClient.Builder applyCustomCertificates(OkHttpClient.Builder builder, String[] customHosts, String[] customCertificates) {
        // Both arrays must be non-null and non-empty; otherwise the default hostname and
        // certificate checks stay in place.
        if (customHosts != null && customCertificates != null && customHosts.length != 0 && customCertificates.length != 0) {
            CertificateVerifier verifier = new CertificateVerifier(customHosts, customCertificates);
            // One verifier decides both which hostnames are accepted and which server certificates
            // are trusted.
            builder.hostnameVerifier(SslHostnameVerifier.create(verifier));
            ThumbprintTrustManager trustManager = new ThumbprintTrustManager(verifier);
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                return builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            } catch (NoSuchAlgorithmException e) {
                Logger.getInstance().error("okclient custom-certificates | ssl-context algorithm", e);
                // An SSL setup failure is turned into an unchecked exception, so construction
                // fails at once and not on the first request.
                throw new IllegalStateException(e);
            } catch (KeyManagementException e) {
                Logger.getInstance().error("okclient custom-certificates | ssl-context init", e);
                throw new IllegalStateException(e);
            }
        }
        return builder;
    }

    private static OkHttpClient.Builder applyAuthenticator(OkHttpClient.Builder builder, AuthConfig authConfig) {
        if (authConfig != null && authConfig.getType() != AuthType.NONE) {
            com.burgstaller.okhttp.digest.Credentials credentials = new com.burgstaller.okhttp.digest.Credentials(authConfig.getUsername(),
                    authConfig.getPassword());
            DispatchingAuthenticator.Builder authenticatorBuilder = new DispatchingAuthenticator.Builder();
            // UNDEFINED registers both schemes, and the dispatching authenticator picks one from
            // the server's challenge. BASIC and DIGEST register only their own scheme.
            if (authConfig.getType() == AuthType.BASIC || authConfig.getType() == AuthType.UNDEFINED) {
                authenticatorBuilder.with("basic", new BasicAuthenticator(credentials));
            }
            if (authConfig.getType() == AuthType.DIGEST
                    || authConfig.getType() == AuthType.UNDEFINED) {
                authenticatorBuilder.with("digest", new DigestAuthenticator(credentials));
            }
            // The decorator stores the accepted authentication in the static cache, and the
            // interceptor reuses it on later requests before any challenge.
            return builder.authenticator(new CachingAuthenticatorDecorator(authenticatorBuilder.build(), authCache))
                    .addInterceptor(new AuthenticationCacheInterceptor(authCache));
        }
        return builder;
    }

    private static OkHttpClient.Builder applyProxy(OkHttpClient.Builder builder, HttpRequest request) throws URISyntaxException {
        ProxySettings proxySettings;
        // the builder is kept from request to request: the proxy of an earlier setting goes first
        builder.proxy(null).proxyAuthenticator(okhttp3.Authenticator.NONE);
        if ((proxySettings = CertificatePinning.getInstance().getConfiguration().getProxySettings()) == null) {
            return builder;
        }
        // Precedence: a PAC URL wins, then host and port, then the alternate host and port; a port
        // must be positive to count. Example: no PAC URL, host set with port 0, alternate port
        // 8080 gives the alternate proxy.
        if (proxySettings.getPacUrl() != null) {
            builder.proxy(ProxyAutoConfigHelper.getProxy(proxySettings.getPacUrl(), request.getUrl().toURI()));
        } else if (proxySettings.getHost() != null && proxySettings.getPort() > 0) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getHost(), proxySettings.getPort())));
        } else if (proxySettings.getAlternateHost() != null && proxySettings.getAlternatePort() > 0) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getAlternateHost(), proxySettings.getAlternatePort())));
        }
        // The primary username wins over the alternate one; with neither set, proxy authentication
        // stays NONE.
        if (proxySettings.getUsername() != null) {
            builder.proxyAuthenticator(ProxyAuthenticator.create(proxySettings));
        } else if (proxySettings.getAlternateUsername() != null) {
            builder.proxyAuthenticator(SecondaryProxyAuthenticator.create(proxySettings));
        }
        return builder;
    }

    private static CertificateInfo toCertificateInfo(X509Certificate certificate) throws CertificateEncodingException {
        if (certificate == null) {
            throw new CertificateEncodingException("No certificate found");
        }
        // Fields of the details that the CertificateException2 thrown by checkCustomCertificate
        // carries and that the log prints.
        String fingerprint = NetworkUtil.fingerprint(certificate);
        String issuer = certificate.getIssuerX500Principal().getName("RFC2253");
        // Trims the RFC 2253 name so it starts at the first CN attribute, for example
        // "OU=Unit,CN=host,O=Org" becomes "CN=host,O=Org". Names without CN stay whole.
        if (issuer.contains("CN=")) {
            issuer = issuer.substring(issuer.indexOf("CN="));
        }
        String subject = certificate.getSubjectX500Principal().getName("RFC2253");
        if (subject.contains("CN=")) {
            subject = subject.substring(subject.indexOf("CN="));
        }
        return new CertificateInfo(issuer, certificate.getNotBefore(), certificate.getNotAfter(), subject,
                fingerprint);
    }

    /**
     * Logs the certificate details with the request and result: debug level for successful
     * responses, warn level for failed or missing ones. A certificate whose details cannot be
     * built is logged as "None".
     */
    private static void logCertificateResult(HttpRequest request, HttpResponse result, X509Certificate certificate) {
        String certificateInfo = "None";
        if (certificate != null) {
            try {
                certificateInfo = toCertificateInfo(certificate).toString();
            } catch (CertificateEncodingException e) {
            }
        }
        if (result != null && result.getStatusCode().isSuccessful()) {
            Logger.getInstance().debug("okclient execute",
                    "------- CERTIFICATE INFO -------\n" + certificateInfo
                    + "\n------- REQUEST -------\n" + request + "\n------- RESPONSE -------\n" + result, new Object[0]);
            return;
        }
        Logger.getInstance().warn("okclient execute",
                "------- CERTIFICATE INFO -------\n" + certificateInfo + "\n------- REQUEST -------\n"
                + request + "\n------- RESPONSE -------\n" + result);
    }

    /**
     * Answers a proxy challenge by repeating the challenged request with Basic credentials for the
     * alternate proxy account.
     */
    static Request authenticateAlternateProxy(ProxySettings proxySettings, Route route, Response response) throws IOException {
        return response.request().newBuilder().header("Proxy-Authorization", Credentials.basic(proxySettings.getAlternateUsername(), proxySettings.getAlternatePassword()))
                .build();
    }

    /**
     * Same as the alternate version, using the primary proxy account.
     */
    static Request authenticateProxy(ProxySettings proxySettings, Route route, Response response) throws IOException {
        return response.request().newBuilder()
                .header("Proxy-Authorization", Credentials.basic(proxySettings.getUsername(), proxySettings.getPassword())).build();
    }

    /**
     * The hostname alone decides, through the verifier built from the custom host list.
     */
    static boolean verifyHostname(CertificateVerifier verifier, String hostname, SSLSession session) {
        return verifier.isHostAllowed(hostname);
    }

    /**
     * The key is a host pattern and the value its pin strings, as laid out in the maps passed to
     * the constructor.
     */
    static void addCertificatePin(CertificatePinner.Builder builder, Map.Entry entry) {
        builder.add((String) entry.getKey(), (String[]) entry.getValue());
    }

    /**
     * Null-tolerant cancel of an execute call.
     */
    static void cancelRequestCall(Call call) {
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Keeps the name as sent; case-insensitive lookup comes from the TreeMap comparator in
     * readResponse.
     */
    static String headerKey(String name) {
        return name;
    }

    /**
     * Form field names and values must both be strings.
     */
    static void addFormField(FormBody.Builder builder, Map.Entry entry) {
        builder.add((String) entry.getKey(), (String) entry.getValue());
    }

    /**
     * Null-tolerant cancel of the certificate probe call.
     */
    static void cancelCertificateProbeCall(Call call) {
        if (call != null) {
            call.cancel();
        }
    }

    static Response captureServerCertificate(X509Certificate[] certificates, Interceptor.Chain chain) throws IOException {
        // Proceeds first, since the connection's handshake is only known once the request has been
        // sent.
        Response response = chain.proceed(chain.request());
        // A plain http connection has no handshake, so nothing is captured.
        if (chain.connection().handshake() == null) {
            return response;
        }
        List peerCertificates = chain.connection().handshake().peerCertificates();
        if (peerCertificates != null && !peerCertificates.isEmpty()
                && peerCertificates.get(0) instanceof X509Certificate) {
            // Keeps the first peer certificate, the server's own certificate in TLS chain order,
            // in slot 0 of the caller's array.
            certificates[0] = (X509Certificate) peerCertificates.get(0);
        }
        return response;
    }
}
