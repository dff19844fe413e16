package com.zenrodor.java.network;

import com.zenrodor.java.logging.Logger;

import cz.msebera.android.httpclient.client.utils.URIBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * a builder to generate valid url strings
 */
public class UrlBuilder {
	private String scheme;
	private String host;
	private int port = -1;
	private String path;
	private List<String> pathSegments;
	private String query;
	private String url;
	
	private Map<String, String> queryParameters;
	private Map<String, String> fragmentParams;

	private URI uri;
	
	public Map<String, String> getHeaders() {
        return this.queryParameters;
	}
	
	/**
	 * @return a new UrlBuilder with {scheme} and {host} set
	 */
	public static UrlBuilder create(String scheme, String host) {
		if (HostMapping.isMapped(host)) {
			return parse(HostMapping.getBaseUrl(host));
		}
		UrlBuilder builder = new UrlBuilder();
		builder.scheme = scheme;
		builder.host = host;
		
		return builder;
	}

	/**
	 * @return a new UrlBuilder with {scheme}, {host}, {port} set
	 */
	public static UrlBuilder createWithPort(String scheme, String host, int port) {
		if (HostMapping.isMapped(host)) {
			return parse(HostMapping.getBaseUrl(host));
		}
		UrlBuilder builder = new UrlBuilder();
		builder.scheme = scheme;
		builder.host = host;
		builder.port = port;

		return builder;
	}

	/**
	 * @return a new UrlBuilder parsed from the passed {url} string
	 */
	public static UrlBuilder parse(String url) {
		UrlBuilder builder = new UrlBuilder();

		url = HostMapping.map(url);
		try {
		    url = CertificateUtils.prepareUrl(url);
			URI uri = new URI(url);
			builder.scheme = uri.getScheme();
			builder.host = uri.getHost();
			builder.port = uri.getPort();
			builder.path = uri.getPath();
			builder.query = uri.getQuery();
		} catch (URISyntaxException ex) {
			Logger.getNetwork().errorWithThrowable("http-url create", ex);
			builder.url = url;
		} catch (UnsupportedEncodingException ex) {
            Logger.getNetwork().errorWithThrowable("http-url create", ex);
            builder.url = url;
        }

		return builder;
	}

	private UrlBuilder() {

	}

	/**
	 * sets the port part of the url
	 */
	public UrlBuilder setPort(int port) {
		this.port = port;
		return this;
	}

	/**
	 * adds a path segment to the url string
	 */
	public UrlBuilder addPathSegment(String pathSegment) {
		if (this.pathSegments == null) {
			this.pathSegments = new ArrayList<String>();
		}
		this.pathSegments.add(pathSegment);
		return this;
	}

    /**
     * removes the last path segment from the url string
     */
    public UrlBuilder removeLastPathSegment() {
        if (this.pathSegments != null && !this.pathSegments.isEmpty()) {
            this.pathSegments.remove(pathSegments.size() - 1);
        } else if (this.path != null) {
            // be careful when updating the builder
            // the path itself needs to be changed if pathSegments are null
            // e.g. in case of updating parsed urls

            while (this.path.length() != 0 && this.path.endsWith("/")) {
                this.path = this.path.substring(0, this.path.length() - 1);
            }

            if (this.path.length() == 0) {
                this.path = "/";
            } else {
                this.path = this.path.substring(0, this.path.lastIndexOf("/") + 1);
            }
        }

        return this;
    }

    /**
     * adds a query parameter to the url string
     */
    public UrlBuilder addHeader(String key, String value) {
        if (this.queryParameters == null) {
            this.queryParameters = new HashMap<String, String>();
        }
        this.queryParameters.put(key, value);
        return this;
    }

    /**
     * adds a query parameter to the url string (the same as addHeader)
     */
    public UrlBuilder addQueryParameter(String key, String value) {
        return addHeader(key, value);
    }

    public Map<String, String> getQueryParameters() {
        return getHeaders();
    }

    /**
     * adds a fragment parameter to the url string
     */
    public UrlBuilder addFragmentParam(String key, String value) {
        if (this.fragmentParams == null) {
            this.fragmentParams = new HashMap<String, String>();
        }
        this.fragmentParams.put(key, value);
        return this;
    }

    /**
     * @return the built uri
     */
    public URI buildUri() throws URISyntaxException {
        URI uri;
		if(this.uri != null) {
			uri = this.uri;
		} else {
			URIBuilder uriBuilder;

			if (this.url != null) {
				if ((this.path != null || this.pathSegments != null) && this.url.endsWith("/")) {
					this.url = this.url.substring(0, this.url.length() - 1);
				}

				uriBuilder = new URIBuilder(this.url);
			} else {
				uriBuilder = new URIBuilder().setScheme(this.scheme).setHost(this.host);
			}

			if (this.port > 0) {
				uriBuilder.setPort(port);
			}

			if (this.pathSegments != null) {
				if (this.path != null) {
					if (this.path.endsWith("/")) {
						this.path = this.path.substring(0, this.path.length() - 1);
					}
				} else {
					this.path = "";
				}
				for (String path : this.pathSegments) {
					this.path += "/" + path;
				}
			}

			//path has to start with "/"
			if (this.path != null && !this.path.startsWith("/")) {
			    this.path = "/" + this.path;
			}
			// a path that starts with several slashes (a segment "/" or "/a" added to the root) keeps
			// one, as URIBuilder made it before httpclient 4.5.4
			if (this.path != null) {
			    this.path = this.path.replaceFirst("^/+", "/");
			}

			if (this.path != null) {
				uriBuilder.setPath(this.path);
			}

			if (this.query != null) {
			    this.query = query.replace("?", "");

			    String[] params = this.query.split("&");

			    for (String param : params) {
			        String[] splitedParam = param.split("=");

			        if (splitedParam.length == 1) {
			            uriBuilder.addParameter(splitedParam[0], null);
			        } else if (splitedParam.length == 2) {
			            uriBuilder.addParameter(splitedParam[0], splitedParam[1]);
			        }
			    }
			}

	        if(this.queryParameters != null) {
	            for(Map.Entry<String, String> queryParam : this.queryParameters.entrySet()) {
	                uriBuilder.addParameter(queryParam.getKey(), queryParam.getValue());
	            }
	        }

	        if (this.fragmentParams != null) {
	            String fragment = "";
	            for (Map.Entry<String, String> fragmentParam : this.fragmentParams.entrySet()) {
	                fragment += fragmentParam.getKey() + "=" + fragmentParam.getValue() + "&";
	            }

	            fragment = fragment.substring(0, fragment.length() - 1);

	            uriBuilder.setFragment(fragment);
	        }

			uri = uriBuilder.build();
			if (uri == null) {
				throw new URISyntaxException("null", "build failed");
			}

			this.uri = uri;
		}

		return uri;
    }

    public URI toUri() throws URISyntaxException {
        return buildUri();
    }

	/**
	 * @return the built url string
	 */
	public String buildString() throws URISyntaxException {
		URI uri = this.buildUri();
		return uri.toString();
	}

    /**
     * @return the built encoded url string
     */
    public String buildEncodedString() throws URISyntaxException, UnsupportedEncodingException {
        String url = this.buildString();
        return CertificateUtils.encodeUrl(url);
    }

	/**
	 * @return the built url string without query and fragment
	 */
	public String buildBaseUrl() throws URISyntaxException {
		String url = this.buildString();
		if(url.contains("#")) {
		    url = url.substring(0, url.indexOf("#"));
		}
        if(url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
		return url;
	}

    @Override
    public String toString() {
        try {
            return buildString();
        } catch (URISyntaxException ex) {
            if (this.uri != null) {
                return this.uri.toString();
            } else {
                return "null";
            }
        }
    }
}
