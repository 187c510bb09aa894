/*
 * Downloads this instance's license from a remote manager over HTTP, using the `licenseKey` and
 * `saasManagerURL` properties and the main node id. A single pooled HTTP client is created in the
 * constructor and reused for every call. A 200 response body is parsed into a `License`. Any other
 * status becomes an `IOException` carrying the `APIError` message when the body parses as one, and
 * otherwise the raw body.
 */
package com.daltetra.gh.server.services.licensing;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.daltetra.gh.ApplicationConfigurator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class RemoteLicenseService {
	private static Logger logger = Logger.getLogger("dss.ssaas");


	private HttpClient client;

	public RemoteLicenseService() {
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		client = new DefaultHttpClient(manager);
	}


	public License getLicense() throws Exception {
		// Properties are read on each call, so configuration changes apply to the next request.
		String licenseKey = ApplicationConfigurator.getMandatoryProperty("licenseKey");
		String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL");
		String nodeId = LicenseUtils.getMainNodeId();
		HttpGet get = new HttpGet(managerURL + "/api/onpremise/instance/get-license?instanceLicenseKey=" + licenseKey + "&nodeId=" + nodeId);
		HttpResponse resp = client.execute(get);

		if (resp.getStatusLine().getStatusCode() != 200) {
			String ret = new String(IOUtils.toByteArray(resp.getEntity().getContent()), StandardCharsets.UTF_8);
			// If the error body is not an `APIError` JSON, the parse failure is ignored and the
			// raw body text is reported instead.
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
