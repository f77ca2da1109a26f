/*
 * Describes one REST request as a fluent builder. A static `to` factory sets either a RestResource
 * or an absolute URL, and each `with...` method updates one setting and returns the same object
 * for chaining. RestClient reads the values back through the getters to resolve the URL and pass
 * them to its HTTP client. Order matters: withMethod(PUT or POST) must come before withBody or
 * withInputStream, and withAlternativeServerPath works only on a call built from a RestResource.
 */
package com.obsatro.navcloud.client;

import com.google.common.collect.Maps;
import com.obsatro.navcloud.client.http.HttpClient;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public final class RestCall {
    private URL      url;
    private RestResource resource;
    private Object body;
    private InputStream input;
    private RestClient.HttpMethod  method;
    private long     readTimeout;
    private String   alternativeServerPath;
    /**
     * Header names map to values; a repeated name replaces the earlier value, and getHeaders
     * returns this same map, so changes made through it affect the call.
     */
    private Map<String,String> headers;
    
    /**
     * A call that sets nothing else is a GET with the HttpClient default read timeout and no
     * headers.
     */
    private RestCall() {
    	readTimeout = HttpClient.DEFAULT_READ_TIMEOUT_MILLIS;
    	headers = Maps.newHashMap();
    	method = RestClient.HttpMethod.GET;
    }
    

    public static RestCall to(RestResource resource) {
        RestCall call = new RestCall();
    	call.resource = resource;
    	return call;
    }
    
    /**
     * Only one of url and resource is set; RestClient uses url whenever it is non-null.
     */
    public static RestCall to(URL url) {
    	RestCall call = new RestCall();
    	call.url = url;
    	return call;
    }
    
    public RestCall withReadTimeout(long readTimeout) {
    	this.readTimeout = readTimeout;
    	return this;
    }
    
    public RestCall withHeaders(Map<String,String> headers) {
    	this.headers.putAll(headers);
    	return this;
    }
    
    public RestCall withHeader(String header, String value) {
    	this.headers.put(header, value);
    	return this;
    }
    
    public RestCall withMethod(RestClient.HttpMethod method) {
    	this.method = method;
    	return this;
    }
    
    public RestCall withBody(Object body) {
    	// Body and input stream are exclusive, so a second payload of the other kind throws.
    	if (input != null) {
    		throw new IllegalStateException("Either body or input should be set, not both");
    	}
    	// For example RestCall.to(r).withBody(x) throws because the method is still the default
    	// GET; call withMethod(POST) first.
    	if (method != RestClient.HttpMethod.PUT && method != RestClient.HttpMethod.POST) {
    		throw new IllegalStateException("You can only set a body if the request method is PUT or POST");
    	}
		this.body = body;
    	return this;
    }
    
    public RestCall withInputStream(InputStream input) {
    	if (body != null) {
    		throw new IllegalStateException("Either body or input should be set, not both");
    	}
    	if (method != RestClient.HttpMethod.PUT && method != RestClient.HttpMethod.POST) {
    		throw new IllegalStateException("You can only set an input stream if the request method is PUT or POST");
    	}
		this.input = input;
    	return this;
    }

    public RestCall withAlternativeServerPath(String alternativeServerPath) {
    	// A call built from a URL has no resource to prefix, so this throws.
    	if (resource == null) {
    		throw new IllegalStateException("Alternative server path can only be used in conjunction with a RestResource");
    	}
    	this.alternativeServerPath = alternativeServerPath;
    	return this;
    }
    
	public URL getUrl() {
		return url;
	}


	public RestResource getResource() {
		return resource;
	}


	public long getReadTimeout() {
		return readTimeout;
	}


	public Map<String, String> getHeaders() {
		return headers;
	}


	public RestClient.HttpMethod getMethod() {
		return method;
	}


	public Object getBody() {
		return body;
	}
	

	public String getAlternativeServerPath() {
		return alternativeServerPath;
	}



	public InputStream getInput() {
		return input;
	}

}
