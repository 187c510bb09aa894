/*
 * Keeps user sessions in one JSON file under the global run folder, and reads and writes it
 * through a native cache. Every public method is synchronized and performs a whole
 * read-modify-write of the file, so concurrent calls on one instance cannot interleave. Lookups
 * first drop sessions whose forced expiry has passed and save that removal. They then return the
 * first session whose token matches.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.NativeCache;
import com.daltetra.gh.ApplicationConfigurator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class FileBasedSessionsDAO implements SessionsDAO {
    private static Logger logger = Logger.getLogger("dku.sessions.files");

    /**
     * JSON shape of the sessions file: a single list of sessions, empty in a fresh instance.
     */
    public static class SessionsFile {
        public List<UserSession> tokens = new ArrayList<>();
    }

    /**
     * Static, so every instance of this DAO reads and writes the same file.
     */
    private static final RelFile dataFile = new RelFile(RelFile.global("run"), "user-sessions.json");
    private final NativeCache.CachedReadWriteFS cache;

    /**
     * Builds the cache over the application base folder and registers its metrics under the same
     * prefix as the logger name. The constructor can therefore throw IOException.
     */
    public FileBasedSessionsDAO() throws IOException{
        this.cache = NativeCache.build(ApplicationConfigurator.getBaseFolderF());
        cache.registerMetrics("dku.sessions.files.cache", DSSMetrics.registry());
    }

    @Override
    public synchronized void addSession(String userLogin, UserSession ut) throws IOException {
        SessionsFile f = readSessionsFile();
        ut.user = userLogin;
        f.tokens.add(ut);
        cache.writeObject(dataFile, f);
    }

    @Override
    public synchronized void removeExistingSessionsForUser(String user) throws IOException {
        if (cache.isFile(dataFile)) {
            // Reads directly rather than through readSessionsFile, so the fallbacks for an empty
            // or unreadable file do not apply on this path.
            SessionsFile f = cache.readObjectUnsafe(dataFile, SessionsFile.class);
            ListIterator<UserSession> utit = f.tokens.listIterator();
            while (utit.hasNext()) {
                UserSession userSession = utit.next();
                if(user != null && user.equals(userSession.user)) {
                    utit.remove();
                }
            }
            cache.writeObject(dataFile, f);
        }
    }

    @Override
    public synchronized void removeSession(String accessToken) throws IOException {
        if (cache.isFile(dataFile)) {
            SessionsFile f = cache.readObjectUnsafe(dataFile, SessionsFile.class);
            ListIterator<UserSession> utit = f.tokens.listIterator();
            while (utit.hasNext()) {
                if (utit.next().accessToken.equals(accessToken)) {
                    utit.remove();
                }
            }
            cache.writeObject(dataFile, f);
        }
    }

    @Override
    public synchronized UserSession getUserLoginWithSession(String accessToken) throws IOException {
        if (cache.isFile(dataFile)) {
            SessionsFile f = readSessionsFile();
            cleanupExpired(f);
            for (UserSession ut : f.tokens) {
                if (ut.accessToken.equals(accessToken)) {
                    return ut;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized UserSession getUserLoginWithIdentity(String identityToken) throws IOException {
        if (cache.isFile(dataFile)) {
            SessionsFile f = readSessionsFile();
            cleanupExpired(f);
            for (UserSession ut : f.tokens) {
                if (ut.identityToken.equals(identityToken)) {
                    return ut;
                }
            }
        }
        return null;
    }

    /**
     * Returns the parsed file, or a new empty SessionsFile when the file is missing, parses to
     * null, or throws while being read. Failures are logged as warnings, not rethrown. The empty
     * result is not written here, so the file is only recreated when a caller saves it.
     */
    private SessionsFile readSessionsFile() throws IOException {
        if (cache.isFile(dataFile)) {
            try {
                SessionsFile f = cache.readObjectUnsafe(dataFile, SessionsFile.class);
                if (f != null) {
                    return f;
                } else {
                    logger.warn("Found empty user-sessions.json file, will recreate");
                }
            } catch (Exception e) {
                logger.warn("Failed to read user-sessions.json file, will recreate", e);
            }
        }
        return new SessionsFile();
    }


    /**
     * Removes sessions whose forcedExpire is positive and earlier than now; zero or negative
     * values are never expired here. For example, forcedExpire 1000 with now 2000 removes the
     * entry, while forcedExpire 0 keeps it. The file is rewritten only when the count dropped, so
     * a lookup with nothing expired writes nothing. Being synchronized, it re-enters the instance
     * lock its callers already hold.
     */
    private synchronized void cleanupExpired(SessionsFile f) throws IOException {
        int nbBefore = f.tokens.size();
        long now = System.currentTimeMillis();
        ListIterator<UserSession> utit = f.tokens.listIterator();
        while (utit.hasNext()) {
            UserSession ut = utit.next();
            if (ut.forcedExpire > 0 && ut.forcedExpire < now) {
                logger.info("Expiring user session for " + ut.user + " (forced by token)");
                utit.remove();
            }
        }
        int nbAfter = f.tokens.size();
        if (nbAfter < nbBefore) {
            cache.writeObject(dataFile, f);
        }
    }



}
