/*
 * Talks to a SaaS manager on behalf of one instance, identified by the configured instance id and
 * shared secret. It fetches the instance license, checks a user's access by token, and mirrors the
 * manager's user list into the local user store. Each remote call builds a GET URL from
 * configuration and runs it on one pooled HttpClient. A non-200 status is turned into an
 * IOException carrying the body. Otherwise the body is parsed into a response object. The public
 * syncUsersList fetches the list and then passes it to the private overload, which reconciles it
 * against UsersDAO.
 */
package com.daltetra.gh.server.services.licensing;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.license.License;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.UsersDAO.User;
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

	@Autowired
	private UsersDAO usersDAO;
	
	private static Logger logger = Logger.getLogger("dss.ssaas");
	/**
	 * Shared by all three remote calls; the pooling connection manager set up in the constructor
	 * lets them reuse connections.
	 */
	HttpClient client;
	
	public SAASInstanceService() {
		DefaultHttpClient defaultClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		defaultClient.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
		client = defaultClient;
	}

	public License getLicense() throws ClientProtocolException, IOException {

		String instanceId = ApplicationConfigurator.getMandatoryProperty("saasInstanceId");
		String instanceSharedSecret = ApplicationConfigurator.getMandatoryProperty("saasSharedSecret");
		String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL") ;
		HttpGet get = new HttpGet(managerURL + "/api/comm/saas/instance/get-license?instanceId=" + instanceId + "&sharedSecret=" + instanceSharedSecret);
		HttpResponse resp = client.execute(get);
		if (resp.getStatusLine().getStatusCode() != 200) {
			throw new IOException("Getting license failed: " + new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8"));
		}
		return JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), License.class);
	}

	/**
	 * These classes are the shapes the manager's JSON responses are parsed into. The access
	 * summary is also what getAccess returns to its callers.
	 */
	public static class UserAccessDetailsList {
		public List<UserAccessDetails> items;
	}
	
	public static class UserAccessDetails {
		public String login;
		public String displayName;
	}

	public static class UserAccessSummary {
		public boolean loggedIn;
		public boolean hasAccess;
		public String login;
		public boolean instanceOwner;
		public String accessToken;
		public String xsrfTokenSalt;
		
	}

	public UserAccessSummary getAccess(String accessToken) throws ClientProtocolException, IOException {
		// With no token there is no remote call: the returned summary has loggedIn, hasAccess and
		// instanceOwner false and every string null.
		if (accessToken == null) {
			return new UserAccessSummary();
		}
		String instanceId = ApplicationConfigurator.getMandatoryProperty("saasInstanceId");
		String instanceSharedSecret = ApplicationConfigurator.getMandatoryProperty("saasSharedSecret");
		String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL") ;
		// Only the user token is URL-encoded; the instance id and shared secret are concatenated
		// into the query as they are configured.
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
		String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL") ;
		HttpGet get = new HttpGet(managerURL + "/api/saas/instance/get-all-users?instanceId=" + instanceId + "&sharedSecret=" + instanceSharedSecret);
		HttpResponse resp = client.execute(get);
		if (resp.getStatusLine().getStatusCode() != 200) {
			throw new IOException("Getting auth failed: " + new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8"));
		}
		UserAccessDetailsList list = JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), UserAccessDetailsList.class);
		// The parsed items go to the private overload. An empty items list leaves no login to
		// keep, so every stored user would be deleted there.
		syncUsersList(list.items);
	}

	private void syncUsersList(List<UserAccessDetails> newUsers) throws IOException, CodedException {
		// Add or update the users from the new list, then delete the
		// existing users that are no longer in it
		
		Map<String, User> existingUsers = new HashMap<>();
		// Stored users are indexed by login. This map is a snapshot taken before any change, so
		// later lookups never see users added during this loop.
		for (User u : usersDAO.listUsers()) {
			existingUsers.put(u.login, u);
		}
		
		Set<String> newUsersLogins = new HashSet<>();
		
		// Because lookups use the pre-loop snapshot, a login listed twice by the manager and not
		// yet stored reaches addForeignUser twice.
		for (UserAccessDetails pu : newUsers) {
			newUsersLogins.add(pu.login);
			User existingUser = existingUsers.get(pu.login);
			if (existingUser == null) {
				logger.info("Sync adding user " + pu.login);
				// A user seen for the first time is created as a SAAS-sourced user with no groups
				// and the DATA_SCIENTIST profile.
				User u = new User(pu.login, UserSourceType.SAAS);
				u.displayName = pu.displayName;
				u.groups = null;
				u.userProfile = "DATA_SCIENTIST";
				usersDAO.addForeignUser(u);
			} else {
				// For a user who already exists, only the display name is refreshed; the profile
				// and groups kept locally are left as they were.
				existingUser.displayName = pu.displayName;
				usersDAO.saveUser(existingUser);
			}
		}

		// No source-type filter is applied to the stored users here. Example: stored {a, b, c},
		// fetched {b, d}; d is added, b is updated, and a and c are deleted.
		for (String deletedUser : Sets.difference(existingUsers.keySet(), newUsersLogins)) {
			logger.info("Sync deleting user " + deletedUser);
			usersDAO.deleteUser(deletedUser);
		}

	}

}
