/*
 * Fetches this on-premise instance's license from a remote manager over HTTP GET. The request
 * carries the configured license key, the manager URL and the local main node id. A 200 response
 * body is parsed as a License. Any other status becomes an IOException carrying the server's error
 * message. A single pooled HttpClient, built once in the constructor, serves every call.
 */
package com.daltetra.gh.server.services.licensing;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.daltetra.gh.ApplicationConfigurator;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class RemoteLicenseService {
	private static Logger logger = Logger.getLogger("dss.ssaas");

	private HttpClient client;
	public RemoteLicenseService() {
		// A pooling connection manager lets this one client be reused across calls to getLicense
		// instead of opening a new client each time.
		DefaultHttpClient defaultClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		defaultClient.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
		client = defaultClient;
	}

	public License getLicense() throws Exception {
		String licenseKey = ApplicationConfigurator.getMandatoryProperty("licenseKey") ;
		String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL") ;
		String nodeId = LicenseUtils.getMainNodeId();
		HttpGet get = new HttpGet(managerURL + "/api/onpremise/instance/get-license?instanceLicenseKey=" + licenseKey + "&nodeId=" + nodeId);
		HttpResponse resp = client.execute(get);
		if (resp.getStatusLine().getStatusCode() != 200) {
			// The error body is read as UTF-8 so it can be offered to the APIError parser below.
			String ret = new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8");
			// If the body is not an APIError JSON document, the parse exception is swallowed and
			// the raw body text stays as the exception message.
			try {
				APIError apiErr = JSON.parse(ret, APIError.class);
				ret = apiErr.message;
			} catch (Exception e) {
			}
			throw new IOException("Getting license failed: " + ret);
		}
		return JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), License.class);
	}
}
