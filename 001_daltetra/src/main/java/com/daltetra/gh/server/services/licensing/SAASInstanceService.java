/*
 * Connects this instance to a SaaS manager, authenticating every request with the `saasInstanceId`
 * and `saasSharedSecret` properties against `saasManagerURL`. It fetches the license, resolves a
 * user access token into a `UserAccessSummary`, and mirrors the manager's user list into the local
 * users DAO. The pooled HTTP client is built once in the constructor and shared by all three
 * calls. Any non-200 response becomes an `IOException` that carries the response body.
 */
package com.daltetra.gh.server.services.licensing;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.license.License;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.UsersDAO;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SAASInstanceService {
	private static Logger logger = Logger.getLogger("dss.ssaas");


	@Autowired private UsersDAO usersDAO;


	HttpClient client;

	/**
	 * JSON shapes for the manager's responses; fields are filled by `JSON.parse` from the response
	 * body.
	 */
	public static class UserAccessDetailsList {
		public List<UserAccessDetails> items;
	}

	public static class UserAccessDetails {
		public String login;
		public String displayName;
	}

	/**
	 * All booleans default to false and strings to null when absent from the JSON or when no token
	 * was given.
	 */
	public static class UserAccessSummary {
		public boolean loggedIn;
		public boolean hasAccess;
		public String login;
		public boolean instanceOwner;
		public String accessToken;
		public String xsrfTokenSalt;
	}

	public SAASInstanceService() {
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		client = new DefaultHttpClient(manager);
	}


	public License getLicense() throws ClientProtocolException, IOException {
		String instanceId = ApplicationConfigurator.getMandatoryProperty("saasInstanceId");
		String instanceSharedSecret = ApplicationConfigurator.getMandatoryProperty("saasSharedSecret");
		String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL");
		HttpGet get = new HttpGet(managerURL + "/api/comm/saas/instance/get-license?instanceId=" + instanceId + "&sharedSecret=" + instanceSharedSecret);
		HttpResponse resp = client.execute(get);

		if (resp.getStatusLine().getStatusCode() != 200) {
			throw new IOException("Getting license failed: " + new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8"));
		}
		return JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), License.class);
	}

	public UserAccessSummary getAccess(String accessToken) throws ClientProtocolException, IOException {
		// Without a token, no request is made and an empty summary (not logged in, no access) is
		// returned.
		if (accessToken == null) {
			return new UserAccessSummary();
		}
		String instanceId = ApplicationConfigurator.getMandatoryProperty("saasInstanceId");
		String instanceSharedSecret = ApplicationConfigurator.getMandatoryProperty("saasSharedSecret");
		String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL");
		// The access token is URL-encoded; instance id and shared secret are appended as read.
		HttpGet get = new HttpGet(managerURL + "/api/saas/instance/get-access?instanceId=" + instanceId + "&sharedSecret=" + instanceSharedSecret + "&userAccessToken=" + URLEncoder.encode(accessToken, "UTF-8"));
		HttpResponse resp = client.execute(get);

		if (resp.getStatusLine().getStatusCode() != 200) {
			throw new IOException("Getting auth failed: " + new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8"));
		}
		return JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), UserAccessSummary.class);
	}

	public void syncUsersList() throws IOException, CodedException {
		String instanceId = ApplicationConfigurator.getMandatoryProperty("saasInstanceId");
		String instanceSharedSecret = ApplicationConfigurator.getMandatoryProperty("saasSharedSecret");
		String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL");
		HttpGet get = new HttpGet(managerURL + "/api/saas/instance/get-all-users?instanceId=" + instanceId + "&sharedSecret=" + instanceSharedSecret);
		HttpResponse resp = client.execute(get);

		if (resp.getStatusLine().getStatusCode() != 200) {
			throw new IOException("Getting auth failed: " + new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8"));
		}

		UserAccessDetailsList list = JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), UserAccessDetailsList.class);
		// Delegates to the private overload, which reconciles local users against the fetched
		// items.
		syncUsersList(list.items);
	}

	private void syncUsersList(List<UserAccessDetails> newUsers) throws IOException, CodedException {
		// Indexes every local user by login, whatever its source, so all of them take part in the
		// reconciliation below.
		Map<String, UsersDAO.User> existingUsers = new HashMap<>();
		for (UsersDAO.User u : usersDAO.listUsers()) {
			existingUsers.put(u.login, u);
		}

		Set<String> newUsersLogins = new HashSet<>();
		for (UserAccessDetails pu : newUsers) {
			newUsersLogins.add(pu.login);
			UsersDAO.User existingUser = existingUsers.get(pu.login);
			if (existingUser != null) {
				// For a user already present, only the display name is overwritten and saved;
				// profile and groups are kept.
				existingUser.displayName = pu.displayName;
				usersDAO.saveUser(existingUser);
			} else {
				logger.info("Sync adding user " + pu.login);
				// Missing users are created as SAAS-sourced with no groups and the fixed
				// `DATA_SCIENTIST` profile.
				UsersDAO.User u = new UsersDAO.User(pu.login, UserSourceType.SAAS);
				u.displayName = pu.displayName;
				u.groups = null;
				u.userProfile = "DATA_SCIENTIST";
				usersDAO.addForeignUser(u);
			}
		}

		// Removes every local login absent from the manager's list. Example: local {a, b, c},
		// remote {b, d} gives b updated, d added, and a and c deleted.
		for (String deletedUser: Sets.difference(existingUsers.keySet(), newUsersLogins)) {
			logger.info("Sync deleting user " + deletedUser);
			usersDAO.deleteUser(deletedUser);
		}
	}



}
