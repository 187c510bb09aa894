/*
 * Keeps users and groups in one JSON document read and written through the current transaction
 * context, and serves lookups, saves, deletes, login checks, profile pictures and a cache of
 * public user details. Every read goes through getData, which yields an empty document when the
 * file does not exist yet. Each mutation reads with the committed view, edits the in-memory lists,
 * writes the whole document back through saveData (which also rebuilds the public user cache),
 * then calls a mapping-service hook in the GOVERN process only. Methods without the Unsafe suffix
 * pass their result through JSON.deepCopy, while Unsafe ones return the objects of the read
 * document directly.
 */
package com.daltetra.gh.dao.impl;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.model.PublicUser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedUsersDAO implements UsersDAO {
	/**
	 * Single global file holding both the user list and the group list, so any change to either
	 * rewrites the whole file.
	 */
	private final static RelFile usersFile = RelFile.global("users.json");

	/**
	 * Base name of the default admin group; getDefaultAdminGroup appends _00 to _99 when a
	 * non-admin group already holds this name.
	 */
	private final String defaultAdminGroupPrefix = "administrators";

	/**
	 * Shape serialized to users.json; a fresh instance, as returned when the file is missing, has
	 * empty lists, so lookups find nothing instead of failing.
	 */
	private static class UsersFile {
		public List<User> users = new ArrayList<User>();
		public List<Group> groups = new ArrayList<Group>();
	}

	@Override
	public List<User> listUsers() throws IOException {
		// The TypeToken carries the generic list type, which is erased at runtime and would
		// otherwise be unknown to the copy.
		return JSON.deepCopy(listUsersUnsafe(), new TypeToken<List<User>>() {});
	}

	@Override
	public List<User> listUsersUnsafe() throws IOException {
		return getData(true).users;
	}

	@Override
	public List<Group> listGroups() throws IOException {
		return JSON.deepCopy(listGroupsUnsafe(), new TypeToken<List<Group>>() {});
	}

	@Override
	public List<Group> listGroupsUnsafe() throws IOException {
		return getData(true).groups;
	}

	@Override
	public User getOrNull(String user) throws IOException {
		return JSON.deepCopy(getOrNullUnsafe(user));
	}

	@Override
	public User getOrNullUnsafe(String user) throws IOException {
		return getOrNull(user, getData(true));
	}

	@Override
	public User getUserIgnoreCaseOrNull(String user) throws IOException {
		return JSON.deepCopy(getUserIgnoreCaseOrNull(user, getData(true)));
	}
	
	/**
	 * Linear scan in file order; if two logins differ only by case, the earlier one in the file is
	 * returned.
	 */
	private User getUserIgnoreCaseOrNull(String login, UsersFile uf) {
		for(User u : uf.users) {
			if(u.login.equalsIgnoreCase(login)) {
				return u;
			}
		}
		return null;
	}

	@Override
	public User getMandatory(String user) throws IOException {
		return JSON.deepCopy(getMandatoryUnsafe(user));
	}

	@Override
	public User getMandatoryUnsafe(String user) throws IOException {
		return getMandatory(user, getData(true));
	}

	@Override
	public Group getGroup(String name) throws IOException {
		return JSON.deepCopy(getGroupUnsafe(name));
	}

	@Override
	public Group getGroupUnsafe(String name) throws IOException {
		return getGroup(name, getData(true));
	}

	@Override
	public Group getGroupMandatory(String name) throws IOException {
		return JSON.deepCopy(getGroupMandatoryUnsafe(name));
	}

	@Override
	public Group getGroupMandatoryUnsafe(String name) throws IOException {
		return getGroupMandatory(name, getData(true));
	}

	private User getMandatory(String login, UsersFile uf) throws NotFoundException {
		User u = getOrNull(login, uf);
		if(u == null) {
			throw new NotFoundException("User '" + login + "' doesn't exist");
		} else return u;
	}

	/**
	 * Exact, case-sensitive match on login; the first match in file order wins.
	 */
	private User getOrNull(String login, UsersFile uf) {
		for(User u : uf.users) {
			if(u.login.equals(login)) {
				return u;
			}
		}
		return null;
	}

	private Group getGroupMandatory(String name, UsersFile uf) throws NotFoundException {
		Group g = getGroup(name, uf);
		if(g == null) {
			throw new NotFoundException("Group '" + name + "' doesn't exist");
		} else return g;
	}

	private Group getGroup(String name, UsersFile uf) {
		for(Group g : uf.groups) {
			if(g.name.equals(name)) {
				return g;
			}
		}
		return null;
	}


	/**
	 * With unsafe true the read may see data not yet committed, as the comment below says;
	 * mutators pass false. A missing file gives an empty document, so the first save creates it.
	 */
	private UsersFile getData(boolean unsafe) throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();		
		if(!t.isFile(usersFile)) {
			return new UsersFile();
		} else {
			// Unsafe version: we don't care if it read uncommitted data
			if(unsafe) {
				return t.readObjectUnsafe(usersFile, UsersFile.class);
			} else {
				return t.readObject(usersFile, UsersFile.class);
			}
		}
	}

	/**
	 * Replaces the group with the same name at its index, or appends it if none matches, then
	 * computes a diff between the previous and new serialized forms before writing.
	 */
	public GroupDiff saveGroup(Group group) throws IOException {
		UsersFile uf = getData(false);
		boolean updated = false;
		Group oldGroup = null;
		for(int i=0 ; i<uf.groups.size() ; ++i) {
			Group current = uf.groups.get(i);
			if(current.name.equals(group.name)) {
				oldGroup = current;
				uf.groups.set(i, group);
				updated = true;
				break;
			}
		}
		if(!updated) {
			uf.groups.add(group);
		}
		
		Gson gson = new Gson();

		// For a new group the old side is an empty JSON object, so the diff compares nothing
		// against the full new group.
		JsonObject oldJson = oldGroup == null ? new JsonObject() : gson.toJsonTree(oldGroup).getAsJsonObject();
		JsonObject newJson = gson.toJsonTree(group).getAsJsonObject();

		GroupDiff groupDiff = GroupDiff.calculateDiff(oldJson, newJson);

		// The hook runs only after the write, and which hook runs depends on whether an existing
		// group was replaced.
		saveData(uf);
		if(updated) {
			onGroupSave(group);
		} else {
			onGroupCreate(group);
		}
		return groupDiff;
	}

	/**
	 * The existence check uses the unsafe read path, while saveGroup then rereads with the
	 * committed view.
	 */
	public Group addGroup(String name, UserSourceType sourceType) throws IOException, CodedException {
		Group g = getGroup(name);
		
		if(g == null) {
			g = new Group();
			g.name = name;
			g.description = "";
			g.sourceType = sourceType;
			saveGroup(g);
			return g;
		} else {
			throw new CodedException(SecurityCodes.ERR_SECURITY_GROUP_EXISTS, "Group " + name + " already exists");
		}
	}

	public Group addGroup(Group group) throws IOException, CodedException {
		if(getGroup(group.name) == null) {
			saveGroup(group);
			return group;
		} else {
			throw new CodedException(SecurityCodes.ERR_SECURITY_GROUP_EXISTS, "Group " + group.name + " already exists");
		}
	}

	public void deleteGroup(String name) throws IOException {
		UsersFile uf = getData(false);

		Group g = getGroupMandatory(name, uf);
		uf.groups.remove(g);
		saveData(uf);
		onGroupDelete(name);
	}
	
	/**
	 * Example: if "administrators" exists but is not admin and "administrators_00" is admin, that
	 * group is returned; if "administrators_00" is absent and create is true, a new admin group
	 * with that name is added. If all 100 suffixed names exist and none is admin, g stays non-null
	 * and null is returned.
	 */
	public Group getDefaultAdminGroup(boolean create) throws IOException, CodedException {
		String name = defaultAdminGroupPrefix;
		Group g = getGroup(name);
		if (g != null && !g.isAdmin()) {
			// Pattern "_00" turns 0, 7 and 42 into "_00", "_07" and "_42"; keeping i below 100
			// keeps the suffix at two digits.
			DecimalFormat fmt = new DecimalFormat("_00");
			 for (int i = 0; i < 100; i++) {
				name = defaultAdminGroupPrefix + fmt.format(i);
				g = getGroup(name);
				if (g == null) break;
				if (g.isAdmin()) break;
			 }
		}
		if (g != null && g.isAdmin()) {
			return g;			
		} else if (g == null && create) {
			g = new Group();
			g.name = name;
			g.description = "Default group for Daltetra Govern administrators";
			g.withAdmin(true);
			return addGroup(g);			
		} else {
			return null;
		}
	}

	/**
	 * Only users whose source type is LOCAL can log in here; any other source returns false even
	 * with a matching password. An unknown login prints to stderr and returns false.
	 */
	public boolean checkLogin(String user, String password) throws IOException, CodedException {
		UsersFile uf = getData(true);
		User u = getOrNull(user, uf);
		if(u == null) {
			System.err.println("User not found");
			return false;
		} else {
			return u.sourceType == UserSourceType.LOCAL && u.checkPassword(password);
		}
	}
	
	/**
	 * Same rule as checkLogin, but the login is matched ignoring case against the first such user
	 * in file order.
	 */
	public boolean checkLoginIgnoreCase(String user, String password) throws IOException, CodedException {
		UsersFile uf = getData(true);
		User u = getUserIgnoreCaseOrNull(user, uf);
		if(u == null) {
			System.err.println("User not found");
			return false;
		} else {
			return u.sourceType == UserSourceType.LOCAL && u.checkPassword(password);
		}
	}

	/**
	 * Keyed by exact login: an existing entry is replaced in place, otherwise the user is
	 * appended, and the returned diff compares the old and new serialized forms.
	 */
	public UserDiff saveUser(User updatedUser) throws IOException {
		UsersFile uf = getData(false);
		/* Update vs. create */
		boolean updated = false;
		User oldUser = null;
		for(int i=0 ; i<uf.users.size() ; ++i) {
			User current = uf.users.get(i);
			if(current.login.equals(updatedUser.login)) {
				oldUser = current;
				uf.users.set(i, updatedUser);
				updated = true;
				break;
			}
		}
		if(!updated) {
			uf.users.add(updatedUser);
		}
		
		Gson gson = new Gson();

		JsonObject oldJson = oldUser == null ? new JsonObject() : gson.toJsonTree(oldUser).getAsJsonObject();
		JsonObject newJson = gson.toJsonTree(updatedUser).getAsJsonObject();

		UserDiff userDiff = UserDiff.calculateDiff(oldJson, newJson);

		saveData(uf);
		if(updated) {
			onUserSave(updatedUser);
		} else {
			onUserCreate(updatedUser);
		}
		
		return userDiff;
	}

	/**
	 * Throws NotFoundException when the login is absent, before anything is written or any hook
	 * runs.
	 */
	public void deleteUser(String login) throws IOException {
		UsersFile uf = getData(false);

		User u = getMandatory(login, uf);
		uf.users.remove(u);
		saveData(uf);
		onUserDelete(login);
	}

	/**
	 * Only a missing user is ignored; any other exception from deleteUser still propagates.
	 */
	public void forceDeleteUser(String login) throws IOException {
		try {
			deleteUser(login);
		} catch (NotFoundException e) {
		}
	}

	/**
	 * Returns null when no picture of that size exists; the wrapping stream closes the file once
	 * it has been read to the end.
	 */
	public InputStream getUserPicture(String login, String size) throws IOException {
		File pic = pictureFile(login, size);
		if (pic.exists()) {
			return new AutoCloseInputStream(FileUtils.openInputStream(pic));
		} else {
			return null;
		}
	}

	/**
	 * The old file is deleted first, so passing null image data simply removes the picture of that
	 * size. The new image is buffered fully in memory before being written.
	 */
	public void setUserPicture(String login, InputStream imgData, String size) throws IOException {
		if (!getPicsDir().exists()) {
			getPicsDir().mkdir();
		}
		
		File picFile = pictureFile(login, size);
		if(picFile.exists()) {
			DKUFileUtils.forceDelete(picFile);
		}
		if(imgData != null) {
			File writeTo = pictureFile(login, size);
			DKUFileUtils.mkdirsParent(writeTo);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IOUtils.copy(imgData, baos);
			FileUtils.writeByteArrayToFile(writeTo, baos.toByteArray());
		}
	}

	/**
	 * Removes the user's whole folder, so pictures of every size go at once.
	 */
	public void clearUserPictures(String login) throws IOException {
		File imgFolder = userPictureFolder(login);
		if(imgFolder.isDirectory()) {
			DKUFileUtils.deleteDirectory(imgFolder);
		}
	}

	/**
	 * Keyed by exact login; built lazily on first use and rebuilt after every saveData.
	 */
	private Map<String,PublicUser> publicUsersCache;

	/**
	 * Builds a new map and then swaps the reference, so readers never see a half-filled map; on
	 * failure the error is logged and the previous map is kept.
	 */
	private void reloadPublicUsersCache() {
		try {
			Map<String,PublicUser> newPublicUsersCache = new HashMap<String, PublicUser>();
			for(User u : getData(true).users) {
				PublicUser pu = new PublicUser();
				pu.login = u.login;
				pu.displayName = u.displayName;
				pu.email = u.email;
				pu.sourceType = u.sourceType;
				newPublicUsersCache.put(u.login, pu);
			}
			publicUsersCache = newPublicUsersCache;
		} catch(Exception e) {
			logger.error("Failed to read users file", e);
		}
	}

	/**
	 * A null login gives a placeholder with only a display name; a login missing from the cache
	 * gets "<login> (deleted)" as display name, e.g. "jo (deleted)".
	 */
	@Override
	public PublicUser getPublicUser(String login) throws IOException {
		if(login == null) {
			PublicUser pu = new PublicUser();
			pu.displayName="DaltetraGovern";
			return pu;
		}
		if(publicUsersCache == null) {
			reloadPublicUsersCache();			
		}

		if(publicUsersCache.get(login) != null) {
			return publicUsersCache.get(login);
		} else {
			// Existence in DB is not mandatory for users, so we default to a public user instance
			PublicUser pu = new PublicUser();
			pu.login = login;
			pu.displayName = login + " (deleted)";
			return pu;
		}
	}

	/**
	 * Output keeps the input order and holds one entry per input, duplicates included.
	 */
	@Override
	public List<PublicUser> getPublicUsers(Collection<String> logins) throws IOException {
		List<PublicUser> ret = new ArrayList<PublicUser>();
		for(String login : logins) {
			ret.add(getPublicUser(login));			
		}
		return ret;
	}

	/**
	 * Example: login "jo" and size "64" give <pics dir>/user-jo/profile-64.png.
	 */
	private java.io.File pictureFile(String login, String size) {
		return new java.io.File(userPictureFolder(login), "profile-" + size + ".png");
	}

	private java.io.File userPictureFolder(String login) {
		// The blank check only runs when assertions are enabled in the JVM.
		assert !StringUtils.isBlank(login);
		return new java.io.File(getPicsDir(), "user-"+login);
	}

	private java.io.File getPicsDir() {
		return new java.io.File(ApplicationConfigurator.getBaseFolderF(), "user_data/pics/");
	}
	
	/**
	 * The cache is rebuilt through the unsafe read, which can see the document just written in
	 * this transaction.
	 */
	private void saveData(UsersFile data) throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		t.writeObject(usersFile, data);
		reloadPublicUsersCache();
	}
	
	static DKULogger logger = DKULogger.getLogger("dku.users.dao");
	/**
	 * Each hook forwards the change to the mapping service only when the process type is GOVERN,
	 * looking the bean up on every call.
	 */
	private void onUserCreate(User user) throws IOException {
		if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
			SpringUtils.<IUsersMappingsService>getBean(IUsersMappingsService.class).onUserCreate(user);
		}
	}

	private void onUserSave(User user) throws IOException {
		if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
			SpringUtils.<IUsersMappingsService>getBean(IUsersMappingsService.class).onUserSave(user);
		}
	}

	private void onUserDelete(String login) throws IOException {
		if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
			SpringUtils.<IUsersMappingsService>getBean(IUsersMappingsService.class).onUserDelete(login);
		}
	}
	
	private void onGroupCreate(Group group) throws IOException {
		if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
			SpringUtils.<IUsersMappingsService>getBean(IUsersMappingsService.class).onGroupCreate(group);
		}
	}

	private void onGroupSave(Group group) throws IOException {
		if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
			SpringUtils.<IUsersMappingsService>getBean(IUsersMappingsService.class).onGroupSave(group);
		}
	}

	private void onGroupDelete(String groupName) throws IOException {
		if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
			SpringUtils.<IUsersMappingsService>getBean(IUsersMappingsService.class).onGroupDelete(groupName);
		}
	}
	
}
