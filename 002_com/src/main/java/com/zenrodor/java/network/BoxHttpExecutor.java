/*
 * Sends Request objects over the Android port of Apache HttpClient and turns each reply into an
 * HttpExchange. executeWithBody is the main path. It builds a request base from the Request and a
 * fresh client for every attempt, then adds preemptive Basic auth. It backs off and retries on
 * 403, 429 and 5xx, answers a Digest challenge once, and hands the final response to
 * createResponse, which returns text or calls saveContentToFile for downloads. The cache, proxy
 * settings and pinning verifier set in the constructor are shared by all calls. Cached ETags feed
 * If-None-Match headers, and 304 replies reuse the cached body. execute never touches the network.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.AuthType;


import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.exception.AuthenticationException2;
import com.zenrodor.java.network.exception.ConnectionException;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.exception.RequestException;
import com.zenrodor.java.network.exception.ServerException;
import com.zenrodor.java.network.request.CopyRequest;
import com.zenrodor.java.network.request.CountingInputStreamBody;
import com.zenrodor.java.network.request.CountingInputStreamEntity;
import com.zenrodor.java.network.request.MkcolRequest;
import com.zenrodor.java.network.request.MoveRequest;
import com.zenrodor.java.network.request.PropfindRequest;
import com.zenrodor.java.network.content.ByteArrayContent;
import com.zenrodor.java.network.content.Content;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.MultipartContent;
import com.zenrodor.java.network.content.MultipartMode;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.serialization.Parsers;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.AuthenticationException;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.auth.MalformedChallengeException;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.client.methods.HttpPatch;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.socket.PlainConnectionSocketFactory;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.auth.BasicScheme;
import cz.msebera.android.httpclient.impl.auth.DigestScheme;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.conn.BasicHttpClientConnectionManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Every executeWithBody call creates and closes its own clients, so no connection outlives a call.
 * Only the three constructor fields persist between calls.
 */
public class BoxHttpExecutor implements RequestExecutor {
    /**
     * Charset name used for Basic auth encoding, content types, form and string entities,
     * multipart parts and decoding response text.
     */
    private static final String CharacterEncoding = "UTF-8";
    /**
     * May be null. Every use checks for null first, so without a cache no If-None-Match header is
     * sent, nothing is stored and getCachedResponse returns null.
     */
    private CacheStore cache;
    private ProxyConfig proxySettings;
    /**
     * Shared verifier handed to the https socket factory of every normal client. When it is null,
     * createClient skips the listener binding.
     */
    private ThumbprintVerifier pinning;

    /**
     * Stores the collaborators as given. The cache and the proxy may be null because their uses
     * are guarded.
     */
    protected BoxHttpExecutor(ProxyConfig proxySettings, ThumbprintVerifier pinning, CacheStore cache) {
        this.proxySettings = proxySettings;
        this.pinning = pinning;
        this.cache = cache;
    }

    /**
     * Builds a single-connection client: plain sockets for http, PinnedSslSocketFactory for https
     * with the given verifier and optional certificate callback, a retry handler, a proxy-aware
     * route planner, and proxy credentials when any were complete.
     */
    private CloseableHttpClient createClient(ThumbprintVerifier pinning, TrustSettings trustSettings, ProxyConfig proxySettings, CertificateCallback certCallback) {
        // Sets commons-logging's Log implementation to NoOpLog under both property names. System
        // properties are process-wide and are rewritten on every client build.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
        System.setProperty("org.secapache.commons.logging.Log", "org.secapache.commons.logging.impl.NoOpLog");

        if (pinning != null) {
            // The shared verifier's listener is rebound to the TrustSettings of the client being
            // built, which is the object createResponse later writes to the log.
            pinning.setListener(trustSettings);
        }

        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", PinnedSslSocketFactory.create(pinning, certCallback)).build();

        // The basic manager holds one connection at a time, so a response must be drained or
        // closed before the same client can send again.
        BasicHttpClientConnectionManager connManager = new BasicHttpClientConnectionManager(registry);

        ExecutorRetryHandler retryHandler = new ExecutorRetryHandler(this);

        // Stays null unless a proxy supplies complete credentials, in which case the builder gets
        // a null default provider.
        CredentialsProvider credentialsProvider = null;
        if (proxySettings != null) {
            // The plain and secure proxies are registered separately. The second call reuses the
            // provider the first one created, or creates it if the first had incomplete data.
            credentialsProvider = addCredentials(credentialsProvider, proxySettings.getProxyHost(), proxySettings.getProxyPort(), proxySettings.getUsername(), proxySettings.getPassword());
            credentialsProvider = addCredentials(credentialsProvider, proxySettings.getSecureProxyHost(), proxySettings.getSecureProxyPort(), proxySettings.getSecureUsername(), proxySettings.getSecurePassword());
        }

        HttpClientBuilder clientBuilder = HttpClients.custom().setConnectionManager(connManager).setRetryHandler(retryHandler).setRoutePlanner(new ProxyAwareRoutePlanner(proxySettings)).setDefaultCredentialsProvider(credentialsProvider);

        return clientBuilder.build();
    }

    private CredentialsProvider addCredentials(CredentialsProvider credentialsProvider, String host, int port, String username, String password) {
        if (host != null && port > 0 && username != null && username.length() > 0 && password != null && password.length() > 0) {
            // A bare host with no prefix is treated as an http proxy.
            String scheme = "http";
            if (host.startsWith("http://")) {
                host = host.substring("http://".length());
            } else if (host.startsWith("https://")) {
                scheme = "https";
                host = host.substring("https://".length());
            }

            if (credentialsProvider == null) {
                credentialsProvider = new BasicCredentialsProvider();
            }
            // the scheme is the proxy's (http/https), not an authentication scheme: any of those fits
            AuthScope authScope = new AuthScope(new HttpHost(host, port, scheme), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
            Credentials credentials = new UsernamePasswordCredentials(username, password);
            credentialsProvider.setCredentials(authScope, credentials);
        }

        return credentialsProvider;
    }

    @Override
    public HttpExchange executeWithBody(Request request, CancellationToken cancellationToken) throws NetworkException, CancelledException {
        HttpRequestBase requestBase = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        TrustSettings trustSettings = null;

        try {
            // Counts attempts. Only the backoff branch increments it, so a non-retried status
            // leaves the loop through the break.
            int executionCount = 0;
            while (executionCount < 5) {
                // Rebuilt on each attempt so every send gets new entity streams and the
                // If-None-Match value as currently cached.
                requestBase = createRequestBase(request, cancellationToken);
                HttpClientContext context = new HttpClientContext();

                // For BASIC and UNDEFINED, any Authorization header copied from the request is
                // replaced with a computed Basic header before the first send. UNDEFINED also gets
                // the Digest handling below on a non-2xx reply.
                if (request.getCredentials().getAuthType() == AuthType.BASIC || request.getCredentials().getAuthType() == AuthType.UNDEFINED) {
                    requestBase.removeHeaders("Authorization");
                    // With UTF-8 passed in, non-ASCII usernames and passwords are encoded as UTF-8
                    // bytes before Base64.
                    BasicScheme basicScheme = new BasicScheme(Charset.forName(CharacterEncoding));
                    Credentials credentials = new UsernamePasswordCredentials(request.getCredentials().getUsername(), request.getCredentials().getPassword());
                    Header authHeader = basicScheme.authenticate(credentials, requestBase, new BasicHttpContext());
                    requestBase.addHeader(authHeader.getName(), authHeader.getValue());
                }

                // A new TrustSettings for each attempt. The one from the last attempt is what
                // createResponse logs.
                trustSettings = new TrustSettings();

                // The previous attempt's response and client are closed before the new ones are
                // made. The finally block only sees the last pair, so earlier ones would otherwise
                // stay open.
                if (response != null) {
                    response.close();
                }
                if (client != null) {
                    client.close();
                }

                // A null certificate callback means normal sends do not capture server
                // certificates.
                client = createClient(pinning, trustSettings, proxySettings, null);
                response = client.execute(requestBase, context);

                // retry with exponential backoff on 403, 429 and server errors
                if (response.getStatusLine().getStatusCode() == 403 || response.getStatusLine().getStatusCode() == 429 || response.getStatusLine().getStatusCode() >= 500) {
                    // The delay doubles per attempt plus up to 999 ms of jitter (Math.random is
                    // below 1 and the cast truncates). Attempt 0 sleeps 1000 to 1999 ms, attempt 1
                    // sleeps 2000 to 2999, and attempt 4 sleeps 16000 to 16999. An
                    // InterruptedException from the sleep reaches the generic handler and becomes
                    // NetworkException.
                    int sleep = (int)(Math.pow(2, executionCount) * 1000 + (Math.random() * 1000));
                    Thread.sleep(sleep);
                    Logger.getNetwork().infoWithData("default-http-client execute", "------- EXPONENTIAL BACKOFF -------\nRequest execution count: " + (executionCount + 1) + "\nThread slept: " + sleep + "\n------- REQUEST -------\n" + request.toString() + "\n------- RESPONSE -------\n" + response, new Object[0]);
                    executionCount++;
                    continue;
                } else {
                    // Any status outside 200 to 299 that is not retried reaches here, including
                    // 3xx such as 304 and 4xx such as 401 or 404. For DIGEST or UNDEFINED,
                    // handleDigestAuthentication either returns the same response when no
                    // challenge header exists or replaces it with the retried one.
                    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() > 299) {
                        if (request.getCredentials().getAuthType() == AuthType.DIGEST || request.getCredentials().getAuthType() == AuthType.UNDEFINED) {
                            response = handleDigestAuthentication(client, requestBase, response, request, cancellationToken);
                        }
                    }
                    break;
                }
            }

            // Uses the final response and the TrustSettings of the last attempt.
            return createResponse(response, request, trustSettings, cancellationToken);
        } catch (SSLPeerUnverifiedException e) {
            Logger.getNetwork().errorWithThrowable("default-http-client execute", e);
            throw new AuthenticationException2();
        } catch (UnknownHostException e) {
            Logger.getNetwork().errorWithThrowable("default-http-client execute", e);
            throw new ConnectionException();
        } catch (ConnectTimeoutException e) {
            Logger.getNetwork().errorWithThrowable("default-http-client execute", e);
            throw new ServerException();
        } catch (ClientProtocolException e) {
            Logger.getNetwork().errorWithThrowable("default-http-client execute", e);
            throw new NetworkException();
        } catch (IOException e) {
            // A handshake failure triggers one more send of the same request base on a client
            // whose verifier has empty lists and whose callback can store the server certificate.
            // Any failure of that extra send is ignored, since only the captured certificate
            // matters.
            if (e instanceof SSLHandshakeException && requestBase != null) {
                Logger.getNetwork().info("default-http-client execute | custom-certificate start");
                // repeat the request to capture the server certificate that failed the handshake
                X509Certificate[] out = new X509Certificate[1];
                TrustSettings settings = new TrustSettings();
                CloseableHttpClient certClient = createClient(new ThumbprintVerifier(new String[0], new String[0]), settings, proxySettings, new ExecutorCertificateCallback(this, out));
                try {
                    Logger.getNetwork().infoWithData("default-http-client execute | custom-certificate execute", "------- SSLPINNING -------\n" + settings.toString() + "\n------- REQUEST -------\n" + requestBase.toString(), new Object[0]);
                    certClient.execute(requestBase);
                } catch (Exception ex) {
                    // ignore
                } finally {
                    try {
                        certClient.close();
                    } catch (IOException ex) {
                        Logger.getNetwork().errorWithThrowable("default-http-client execute | custom-certificate", ex);
                    }
                }
                // With a certificate in hand, the thumbprint comes from CertificateUtils, and the
                // issuer and subject keep everything from the first "CN=" onward. For example,
                // "OU=Unit,CN=host,O=Org" becomes "CN=host,O=Org", and a name without CN stays
                // whole.
                if (out[0] != null) {
                    Logger.getNetwork().infoWithData("default-http-client execute | custom-certificate | found certificate", out[0].toString(), new Object[0]);
                    try {
                        String thumbprint = CertificateUtils.encodeCertificate(out[0]);
                        String issuer = out[0].getIssuerX500Principal().getName("RFC2253");
                        if (issuer.contains("CN=")) {
                            issuer = issuer.substring(issuer.indexOf("CN="));
                        }
                        String subject = out[0].getSubjectX500Principal().getName("RFC2253");
                        if (subject.contains("CN=")) {
                            subject = subject.substring(subject.indexOf("CN="));
                        }

                        // An exception thrown inside a catch clause is not caught by the sibling
                        // catches of the same try, so this RequestException leaves the method; the
                        // finally block still runs.
                        throw new RequestException(issuer, out[0].getNotBefore(), out[0].getNotAfter(), subject, thumbprint);
                    } catch (CertificateEncodingException ex) {
                        Logger.getNetwork().errorWithThrowable("default-http-client execute | custom-certificate", ex);
                    }
                }
            } else {
                Logger.getNetwork().errorWithThrowable("default-http-client execute", e);
            }
            // Reached by every IOException not converted above, including handshake failures where
            // no certificate was captured.
            throw new NetworkException();
        } catch (IllegalStateException e) {
            Logger.getNetwork().errorWithThrowable("default-http-client execute", e);
            throw new NetworkException();
        } catch (Exception e) {
            // Everything else, such as the IllegalArgumentException from an unknown method or
            // unsupported content, becomes NetworkException after logging.
            Logger.getNetwork().errorWithThrowable("default-http-client execute", e);
            throw new NetworkException();
        } finally {
            // Drains the remaining body before closing so the connection is released cleanly. This
            // matters when createResponse used the cached body and left the entity unread.
            // Failures here are only logged.
            if (response != null) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        EntityUtils.consume(entity);
                    } catch (IOException e) {
                        Logger.getNetwork().info("default-http-client execute", e);
                    }
                }

                try {
                    response.close();
                } catch (IOException e) {
                    Logger.getNetwork().info("default-http-client execute", e);
                }
            }

            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    Logger.getNetwork().info("default-http-client execute", e);
                }
            }
        }
    }

    /**
     * Answers one Digest challenge. It takes the first WWW-Authenticate header, computes the
     * answer with DigestScheme and adds it to the Request itself, so the rebuilt base copies it
     * like any other header. It then drains and closes the challenge response and sends once more
     * on the same client. A null response or one without a challenge comes back unchanged.
     * Parsing, auth or URI errors become AuthenticationException2.
     */
    private CloseableHttpResponse handleDigestAuthentication(CloseableHttpClient client, HttpRequestBase base, CloseableHttpResponse response, Request request, CancellationToken cancellationToken) throws IOException, AuthenticationException2, CancelledException {
        if (response == null) {
            return response;
        }

        String challenge = null;
        String solution = null;

        try {
            if (response.containsHeader("WWW-Authenticate")) {
                // Only the first WWW-Authenticate header is read, even if the server sends
                // several.
                Header authHeader = response.getHeaders("WWW-Authenticate")[0];
                challenge = authHeader.getValue();

                // Cancellation is checked between the costly steps, so a cancelled call stops
                // before the second send.
                cancellationToken.throwIfCancelled();

                DigestScheme digestScheme = new DigestScheme();
                digestScheme.processChallenge(authHeader);
                Credentials credentials = new UsernamePasswordCredentials(request.getCredentials().getUsername(), request.getCredentials().getPassword());
                // The answer is computed against the old base's method and URI. The rebuilt base
                // has the same method and URI because both come from the same Request.
                Header solutionHeader = digestScheme.authenticate(credentials, base, new BasicHttpContext());

                solution = solutionHeader.getValue();
                request.addHeader(solutionHeader.getName(), solution);

                cancellationToken.throwIfCancelled();

                base = createRequestBase(request, cancellationToken);

                cancellationToken.throwIfCancelled();

                // The challenge response must be released first, because the client's single
                // connection is needed for the retry sent below.
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    EntityUtils.consume(entity);
                }

                response.close();

                return client.execute(base);
            } else {
                return response;
            }
        } catch (MalformedChallengeException e) {
            Logger.getNetwork().errorWithThrowable("default-http-client handle-digest-authentication", e);
            throw new AuthenticationException2();
        } catch (AuthenticationException e) {
            Logger.getNetwork().errorWithThrowable("default-http-client handle-digest-authentication", e);
            throw new AuthenticationException2();
        } catch (URISyntaxException e) {
            Logger.getNetwork().errorWithThrowable("default-http-client handle-digest-authentication", e);
            throw new AuthenticationException2();
        } finally {
            // Runs on every exit path and logs the challenge, the passed-through solution and the
            // response's status and headers. Any failure while logging is swallowed so it cannot
            // replace the method's result or exception.
            try {
                Map<String, Object> challengeData = new HashMap<>();
                challengeData.put("challenge", challenge);
                challengeData.put("solution", Logger.obfuscate(solution));
                challengeData.put("responseStatusLine", response.getStatusLine());
                challengeData.put("responseHeader", response.getAllHeaders());
                Logger.getNetwork().infoWithData("default-http-client handle-digest-authentication", Parsers.json.serialize(challengeData), new Object[0]);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public HttpExchange execute(Request request) {
        return getCachedResponse(request);
    }

    @Override
    public HttpExchange getCachedResponse(Request request) {
        if (cache != null && request.getMethod() == HttpMethod.GET) {
            String resourceName = CertificateUtils.toCacheKey(request.getResource());
            ApiResponse cachedResponse = cache.findResponse(resourceName);
            if (cachedResponse != null && cachedResponse.getContentString() != null && cachedResponse.getHeaders() != null) {
                return new HttpExchange(HttpStatus.NotModified, new StringContent(cachedResponse.getContentString()), cachedResponse.getHeaders());
            }
        }
        return null;
    }

    /**
     * Steps run in order: choose the request class by method and URI, copy the request headers,
     * attach a body when content is present, then add If-None-Match from a cached ETag. The cache
     * lookup happens for every method, not just GET.
     */
    private HttpRequestBase createRequestBase(Request request, CancellationToken cancellationToken) throws IOException, URISyntaxException {
        HttpRequestBase requestBase = newRequestForMethod(request.getResource().toUri(), request.getMethod());

        for (Entry<String, String> header : request.getHeaders().entrySet()) {
            requestBase.addHeader(header.getKey(), header.getValue());
        }

        if (request.getContent() != null) {
            HttpEntity requestEntity = createRequestEntity(request, cancellationToken);
            setRequestEntity(requestBase, requestEntity);
        }

        if (cache != null) {
            String resourceName = CertificateUtils.toCacheKey(request.getResource());
            ApiResponse cachedResponse = cache.findResponse(resourceName);
            if (cachedResponse != null && cachedResponse.getEtag() != null) {
                requestBase.addHeader("If-None-Match", cachedResponse.getEtag());
            }
        }

        return requestBase;
    }

    /**
     * Maps each handled HttpMethod to its request class, including the WebDAV ones. Any value not
     * listed falls out of the switch and throws IllegalArgumentException.
     */
    private HttpRequestBase newRequestForMethod(URI uri, HttpMethod method) {
        switch (method) {
            case DELETE:
                return new HttpDelete(uri);
            case GET:
                return new HttpGet(uri);
            case HEAD:
                return new HttpHead(uri);
            case PATCH:
                return new HttpPatch(uri);
            case POST:
                return new HttpPost(uri);
            case PUT:
                return new HttpPut(uri);
            //WebDAV methods
            case MOVE:
                return new MoveRequest(uri);
            case COPY:
                return new CopyRequest(uri);
            case PROPFIND:
                return new PropfindRequest(uri);
            case MKCOL:
                return new MkcolRequest(uri);
        }

        throw new IllegalArgumentException("Method " + method + " not found");
    }

    /**
     * Only POST, PUT, PATCH, COPY, MOVE and PROPFIND take a body. Content on GET, DELETE, HEAD or
     * MKCOL throws here, and executeWithBody reports it as NetworkException.
     */
    private void setRequestEntity(HttpRequestBase requestBase, HttpEntity requestEntity) {
        if (requestBase instanceof HttpPost) {
            HttpPost requestMessage = (HttpPost)requestBase;
            requestMessage.setEntity(requestEntity);
        } else if (requestBase instanceof HttpPut) {
            HttpPut requestMessage = (HttpPut)requestBase;
            requestMessage.setEntity(requestEntity);
        } else if (requestBase instanceof HttpPatch) {
            HttpPatch requestMessage = (HttpPatch)requestBase;
            requestMessage.setEntity(requestEntity);
        } else if (requestBase instanceof CopyRequest) {
            CopyRequest requestMessage = (CopyRequest)requestBase;
            requestMessage.setEntity(requestEntity);
        } else if (requestBase instanceof MoveRequest) {
            MoveRequest requestMessage = (MoveRequest)requestBase;
            requestMessage.setEntity(requestEntity);
        } else if (requestBase instanceof PropfindRequest) {
            PropfindRequest requestMessage = (PropfindRequest)requestBase;
            requestMessage.setEntity(requestEntity);
        } else {
            throw new IllegalArgumentException("Method " + requestBase.getMethod() + " not found");
        }
    }


    /**
     * Two families of content. A ProgressRequest gets counting entities that report to its
     * callback and honour the token, and accepts only file, byte array and multipart content.
     * Other requests also accept form and string content. Any other content type throws
     * IllegalArgumentException.
     */
    private HttpEntity createRequestEntity(Request request, CancellationToken cancellationToken) throws IOException {
        if (request instanceof ProgressRequest) {
            Callback2<Long> callback = ((ProgressRequest)request).getCallback();

            if (request.getContent() instanceof FileContent) {
                File requestFile = new File(((FileContent)request.getContent()).getFilePath());
                // Falls back to application/octet-stream when the content has no Content-Type
                // header.
                String contentType = "application/octet-stream";

                if (request.getContent().getHeaders().containsKey("Content-Type")) {
                    contentType = request.getContent().getHeaders().get("Content-Type");
                }

                // The stream is opened before the length is read. A missing file therefore raises
                // FileNotFoundException here, which executeWithBody turns into NetworkException.
                return new CountingInputStreamEntity(new FileInputStream(requestFile), requestFile.length(), contentType, callback, cancellationToken);
            } else if (request.getContent() instanceof ByteArrayContent) {
                String contentType = "application/octet-stream";

                if (request.getContent().getHeaders().containsKey("Content-Type")) {
                    contentType = request.getContent().getHeaders().get("Content-Type");
                }

                byte[] byteArray = ((ByteArrayContent)request.getContent()).getBytes();

                return new CountingInputStreamEntity(new ByteArrayInputStream(byteArray), byteArray.length, contentType, callback, cancellationToken);
            } else if (request.getContent() instanceof MultipartContent) {
                return createMultipartEntity((MultipartContent)request.getContent(), callback, cancellationToken);
            } else {
                throw new IllegalArgumentException("Illegal content");
            }
        } else {
            if (request.getContent() instanceof FileContent) {
                File requestFile = new File(((FileContent)request.getContent()).getFilePath());

                if (request.getContent().getHeaders().containsKey("Content-Type")) {
                    // ContentType.create attaches UTF-8 to the header value, so the header must
                    // hold a bare MIME type: reserved characters such as ';' make it throw
                    // IllegalArgumentException.
                    return new InputStreamEntity(new FileInputStream(requestFile), requestFile.length(), ContentType.create(request.getContent().getHeaders().get("Content-Type"), Charset.forName(CharacterEncoding)));
                } else {
                    // Without a Content-Type header the entity carries no content type at all.
                    return new InputStreamEntity(new FileInputStream(requestFile), requestFile.length());
                }
            } else if (request.getContent() instanceof FormContent) {
                List<NameValuePair> formParameters = new ArrayList<>();
                for (Entry<String, String> parameter : ((FormContent)request.getContent()).getParameters().entrySet()) {
                    formParameters.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
                }

                // Here the Content-Encoding header is read as the charset name for URL encoding,
                // for example "ISO-8859-1". An unknown name raises UnsupportedEncodingException,
                // an IOException.
                if (request.getContent().getHeaders().containsKey("Content-Encoding")) {
                    return new UrlEncodedFormEntity(formParameters, request.getContent().getHeaders().get("Content-Encoding"));
                } else {
                    return new UrlEncodedFormEntity(formParameters, Charset.forName(CharacterEncoding));
                }
            } else if (request.getContent() instanceof StringContent) {
                String contentString = ((StringContent)request.getContent()).getContentString();

                if (request.getContent().getHeaders().containsKey("Content-Type")) {
                    return new StringEntity(contentString, ContentType.create(request.getContent().getHeaders().get("Content-Type"), Charset.forName(CharacterEncoding)));
                } else {
                    // With only a charset, the entity is sent as text/plain with UTF-8.
                    return new StringEntity(contentString, Charset.forName(CharacterEncoding));
                }
            } else if (request.getContent() instanceof ByteArrayContent) {
                String contentType = "application/octet-stream";

                if (request.getContent().getHeaders().containsKey("Content-Type")) {
                    contentType = request.getContent().getHeaders().get("Content-Type");
                }

                byte[] byteArray = ((ByteArrayContent)request.getContent()).getBytes();

                return new InputStreamEntity(new ByteArrayInputStream(byteArray), byteArray.length, ContentType.create(contentType, Charset.forName(CharacterEncoding)));
            } else if (request.getContent() instanceof MultipartContent) {
                // No callback is passed, so file parts are added as plain binary bodies without
                // progress counting.
                return createMultipartEntity((MultipartContent)request.getContent(), null, cancellationToken);
            } else {
                throw new IllegalArgumentException("Illegal content");
            }
        }
    }

    /**
     * Any mode other than STRICT or RFC6532 maps to BROWSER_COMPATIBLE. File parts default to name
     * "data", to the file's own name as filename, and to application/octet-stream. String parts
     * default to name "text" and text/plain. Parts without names therefore share the default name.
     * Any other part type throws.
     */
    private HttpEntity createMultipartEntity(MultipartContent multipartContent, Callback2<Long> callback, CancellationToken cancellationToken) throws IOException {
        HttpMultipartMode mode = HttpMultipartMode.BROWSER_COMPATIBLE;

        if (multipartContent.getMode() == MultipartMode.STRICT) {
            mode = HttpMultipartMode.STRICT;
        } else if (multipartContent.getMode() == MultipartMode.RFC6532) {
            mode = HttpMultipartMode.RFC6532;
        }

        // The boundary is a fixed string, so every multipart request carries the same boundary
        // value.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(mode).setBoundary("bc_boundary").setCharset(Charset.forName(CharacterEncoding));

        for (Content content : multipartContent.getContents()) {
            if (content instanceof FileContent) {
                File requestFile = new File(((FileContent)content).getFilePath());
                String contentType = "application/octet-stream";

                if (content.getHeaders().containsKey("Content-Type")) {
                    contentType = content.getHeaders().get("Content-Type");
                }

                String name = content.getName() != null ? content.getName() : "data";
                String filename = ((FileContent)content).getFileName() == null ? requestFile.getName() : ((FileContent)content).getFileName();

                // With a callback, the file part is wrapped so bytes read during sending are
                // reported along with cancellation checks; otherwise a plain binary body is used.
                if (callback != null) {
                    builder.addPart(name, new CountingInputStreamBody(new FileInputStream(requestFile), filename, requestFile.length(), ContentType.create(contentType, Charset.forName(CharacterEncoding)), callback, cancellationToken));
                } else {
                    builder.addBinaryBody(name, new FileInputStream(requestFile), ContentType.create(contentType, Charset.forName(CharacterEncoding)), filename);
                }
            } else if (content instanceof StringContent) {
                String contentString = ((StringContent)content).getContentString();
                String contentType = "text/plain";

                if (content.getHeaders().containsKey("Content-Type")) {
                    contentType = content.getHeaders().get("Content-Type");
                }

                String name = content.getName() != null ? content.getName() : "text";

                builder.addTextBody(name, contentString, ContentType.create(contentType, Charset.forName(CharacterEncoding)));
            } else {
                throw new IllegalArgumentException("Illegal multipart content");
            }
        }

        return builder.build();
    }

    /**
     * Converts the final response. A DownloadRequest writes its body to disk and gets status and
     * headers only. Any other request gets its body as text, or the cached body for a GET answered
     * with 304 when cached content exists. A new body is stored in the cache for each valid ETag
     * header.
     */
    private HttpExchange createResponse(HttpResponse response, Request request, TrustSettings trustSettings, CancellationToken cancellationToken) throws IOException, CancelledException {
        Map<String, String> headers = new HashMap<>();
        // HashMap keys are header names, so a repeated header keeps only its last value. Two
        // Set-Cookie headers, for example, leave just the second.
        for (Header h : response.getAllHeaders()) {
            headers.put(h.getName(), h.getValue());
        }

        if (request instanceof DownloadRequest) {
            saveContentToFile(response, (DownloadRequest)request, cancellationToken);
            // The exchange returned by saveContentToFile is not used. This one carries status and
            // headers without content.
            HttpExchange result = new HttpExchange(HttpStatus.fromInt(response.getStatusLine().getStatusCode()), headers);
            Logger.getNetwork().infoWithData("default-http-client execute", "------- SSLPINNING -------\n" + trustSettings.toString() + "\n------- REQUEST -------\n" + request.toString() + "\n------- RESPONSE -------\n" + result.toString(), new Object[0]);
            return result;
        } else {
            StringContent result = new StringContent();

            String resourceName = CertificateUtils.toCacheKey(request.getResource());
            boolean cached = false;

            String responseContent = null;
            if (cache != null) {
                ApiResponse cachedResponse = cache.findResponse(resourceName);
                if (cachedResponse != null) {
                    responseContent = cachedResponse.getContentString();
                }
                // The cached body is used only when all three conditions hold: content exists, the
                // method is GET, and the status is 304. Otherwise responseContent is overwritten
                // below by the body read from the response or by an empty string.
                if (responseContent != null && request.getMethod() == HttpMethod.GET && response.getStatusLine().getStatusCode() == 304) {
                    cached = true;
                }
            }

            if (!cached) {
                if (response.getEntity() != null && response.getEntity().getContent() != null) {
                    // Decodes the whole body as UTF-8 in 4096-char chunks, whatever charset the
                    // response declares.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), CharacterEncoding));
                    StringBuilder sb = new StringBuilder();

                    char[] chars = new char[4096];
                    int count;

                    while ((count = reader.read(chars)) != -1) {
                        sb.append(chars, 0, count);
                    }

                    responseContent = sb.toString();

                    if (cache != null) {
                        // configure is called once for every ETag header that passes
                        // CertificateUtils.isValidEtag, using the same key, body and header
                        // string.
                        for (Header header : response.getHeaders("ETag")) {
                            if (CertificateUtils.isValidEtag(header.getValue())) {
                                cache.configure(CertificateUtils.toCacheKey(request.getResource()), header.getValue(), responseContent, CertificateUtils.toHeaderString(response.getAllHeaders()));
                            }
                        }
                    }
                } else {
                    // A response without an entity, such as HEAD, yields an empty string rather
                    // than null.
                    responseContent = "";
                }
            }

            result.setContentString(responseContent);

            // On the cached path the status stays 304 while the content is the cached body.
            HttpExchange resultFinal = new HttpExchange(HttpStatus.fromInt(response.getStatusLine().getStatusCode()), result, headers);
            Logger.getNetwork().infoWithData("default-http-client execute", "------- SSLPINNING -------\n" + trustSettings.toString() + "\n------- REQUEST -------\n" + request.toString() + "\n------- RESPONSE -------\n" + (cached ? "(used ETag cache)\n" : "") + resultFinal.toString(), new Object[0]);
            return resultFinal;
        }
    }

    /**
     * Prepares the target before reading. A directory is rejected, an existing file is deleted (or
     * an IOException is raised if that fails), parent folders are created, and the empty file is
     * created. It then copies the body in 4096-byte chunks. Both streams are closed before any
     * cancellation is reported, and bytes already written stay in the file.
     */
    private HttpExchange saveContentToFile(HttpResponse response, DownloadRequest downloadRequest, CancellationToken cancellationToken) throws IOException, CancelledException {
        InputStream responseInput = null;
        OutputStream output = null;

        try {
            File file = new File(downloadRequest.getTarget());

            if (file.isDirectory()) {
                throw new IOException("target is a folder");
            }

            if (file.exists() && !file.delete()) {
                throw new IOException("target already exists and could not be deleted");
            }

            file.getParentFile().mkdirs();
            if (!file.getParentFile().exists()) {
                throw new IOException("target has no parent");
            }

            // The boolean result of createNewFile is ignored. The existence check below decides
            // whether to continue.
            file.createNewFile();
            if (!file.exists()) {
                throw new IOException("target could not be created");
            }

            responseInput = response.getEntity().getContent();
            output = new FileOutputStream(downloadRequest.getTarget());

            byte[] buffer = new byte[4096];

            long processedSize = 0;

            int read;

            // The callback gets the running total after each chunk. If reads fill the buffer, a
            // 10000-byte body reports 4096, then 8192, then 10000.
            while ((read = responseInput.read(buffer)) != -1) {
                // Checked after a chunk is read but before it is written, so that chunk is dropped
                // and the loop ends.
                if (cancellationToken.isCancelled()) {
                    Logger.getNetwork().info("default-http-client save-content-to-file | cancelled");
                    break;
                }

                output.write(buffer, 0, read);

                processedSize += read;

                if (downloadRequest.getCallback() != null) {
                    downloadRequest.getCallback().onCompleted(processedSize);
                }
            }
        } finally {
            // Both streams are closed independently, and close failures are only logged, so one
            // failing close does not skip the other.
            if (responseInput != null) {
                try {
                    responseInput.close();
                } catch (IOException e) {
                    Logger.getNetwork().errorWithThrowable("default-http-client save-content-to-file", e);
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.getNetwork().errorWithThrowable("default-http-client save-content-to-file", e);
                }
            }
        }

        // Raises CancelledException only after the streams are closed, so a cancelled download
        // leaves no open handles.
        cancellationToken.throwIfCancelled();

        Map<String, String> headers = new HashMap<>();
        for (Header h : response.getAllHeaders()) {
            headers.put(h.getName(), h.getValue());
        }

        // The returned content refers to the target path rather than holding the bytes.
        FileContent content = new FileContent(downloadRequest.getTarget());

        return new HttpExchange(HttpStatus.fromInt(response.getStatusLine().getStatusCode()), content, headers);
    }
}
