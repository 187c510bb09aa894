// Stand-in for the platform's users activity store: run/users-activity.json under the data dir, outside git.
package com.daltetra.dip.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.NativeCache;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UsersActivityDAO {
    /** Session activity is written to disk at most this often per user. */
    private static final long SESSION_ACTIVITY_WRITE_INTERVAL_MS = 60_000;

    public static class UsersActivityFile {
        public Map<String, UserLastActivity> users = new HashMap<>();
    }

    private static final RelFile dataFile = new RelFile("run", "users-activity.json");
    private NativeCache.CachedReadWriteFS cache;
    private final Map<String, Long> lastWrittenSessionActivity = new HashMap<>();

    private synchronized NativeCache.CachedReadWriteFS cache() {
        if (cache == null) {
            cache = NativeCache.build(DKUApp.getBaseFolderF());
        }
        return cache;
    }

    private UsersActivityFile read(boolean recreateOnError) throws IOException {
        if (!cache().isFile(dataFile)) {
            return new UsersActivityFile();
        }
        try {
            UsersActivityFile f = cache().readObject(dataFile, UsersActivityFile.class);
            if (f == null) f = new UsersActivityFile();
            if (f.users == null) f.users = new HashMap<>();
            return f;
        } catch (IOException | RuntimeException e) {
            if (!recreateOnError) throw new IOException("Cannot read users activity file " + dataFile, e);
            logger.warn("Users activity file is unreadable, recreating it", e);
            UsersActivityFile f = new UsersActivityFile();
            cache().writeObject(dataFile, f);
            return f;
        }
    }

    private UserLastActivity entry(UsersActivityFile f, String login) {
        return f.users.computeIfAbsent(login, UserLastActivity::new);
    }

    public synchronized void updateUserLastLogin(String login, boolean success) {
        try {
            UsersActivityFile f = read(true);
            UserLastActivity a = entry(f, login);
            long now = System.currentTimeMillis();
            if (success) {
                a.lastSuccessfulLogin = now;
                a.lastSessionActivity = now;
                lastWrittenSessionActivity.put(login, now);
            } else {
                a.lastFailedLogin = now;
            }
            cache().writeObject(dataFile, f);
        } catch (IOException e) {
            logger.warn("Failed to record login of " + login, e);
        }
    }

    public synchronized void updateUserLastSessionActivity(String login) {
        long now = System.currentTimeMillis();
        Long last = lastWrittenSessionActivity.get(login);
        if (last != null && now - last < SESSION_ACTIVITY_WRITE_INTERVAL_MS) {
            return;
        }
        try {
            UsersActivityFile f = read(true);
            entry(f, login).lastSessionActivity = now;
            cache().writeObject(dataFile, f);
            lastWrittenSessionActivity.put(login, now);
        } catch (IOException e) {
            logger.warn("Failed to record session activity of " + login, e);
        }
    }

    public synchronized UserLastActivity getUserLastActivity(String login) throws IOException {
        UserLastActivity a = read(false).users.get(login);
        return a != null ? a : new UserLastActivity(login);
    }

    public synchronized Map<String, UserLastActivity> getAllUsersActivity(boolean recreateOnError) throws IOException {
        return new HashMap<>(read(recreateOnError).users);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.users.activity");
}
