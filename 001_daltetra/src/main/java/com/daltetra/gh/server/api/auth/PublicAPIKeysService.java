/*
 * Keeps the server's public API keys and resolves presented secrets or ids to them. Global and
 * personal keys live in two JSON files that are read and written through the current transaction
 * context, with stored secrets first passed through hashIfNecessary. Each public write rereads a
 * file, edits the list, writes it back and then rebuilds an in-process cache. Changes to global
 * keys are also reported to the users mappings service, but only in the Govern process. Temporary
 * in-memory keys live only in a map, and getKey checks them before the file-backed cache. Both
 * maps are guarded by the instance lock through synchronized methods, and the cache is rebuilt
 * whenever either file's last-modified time moves.
 */
package com.daltetra.gh.server.api.auth;

import static com.daltetra.dip.util.ApiKeyUtils.compareKeySecret;
import static com.daltetra.dip.util.ApiKeyUtils.generateApiKeySecret;
import static com.daltetra.dip.util.ApiKeyUtils.generateInMemoryApiKeyId;
import static com.daltetra.dip.util.ApiKeyUtils.generateInMemoryApiKeySecret;
import static com.daltetra.dip.util.ApiKeyUtils.hashIfNecessary;
import static com.daltetra.dip.util.ApiKeyUtils.isInMemoryKeyExpired;
import static com.daltetra.dip.util.ApiKeyUtils.useHashedApiKeys;
import static com.daltetra.dip.utils.ErrorContext.iae;

import com.codahale.metrics.Gauge;
import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey.KeyList;
import com.daltetra.gh.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.PersonalPublicAPIKey;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton, so its state is shared by every caller: the two key maps and the recorded file
 * times. That shared state is why the methods that touch it synchronize on the instance.
 */
@Service
public class PublicAPIKeysService {
    /**
     * Equals 86,400,000 ms. The long suffix keeps later products in long arithmetic, so an expiry
     * of 30 days times this value gives 2,592,000,000 without int overflow.
     */
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000l;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private TransactionService transactionService;

    /**
     * Map key with exactly one field set: id entries use (null, id) and secret entries use
     * (secret, null), which keeps the two kinds apart in one map. Lookups build new instances, so
     * hits rely on the value equality inherited from ImmutableValueObject.
     */
    private static class LookupKey extends ImmutableValueObject {
        final String key;
        final String id;
        LookupKey(String key, String id) {
            this.key = key;
            this.id = id;
        }
    }

    /**
     * Used for keys that are not persisted in DIP
     */
    private final Map<LookupKey, LegacyGlobalScopePublicAPIKey> inMemoryKeys = new HashMap<>();

        /**
         * Null, rather than an empty map, is what fillCacheIfNeeded rebuilds from the files. It is
         * also what getKey and getKeyById treat as having no keys when the rebuild fails.
         */
        private synchronized void dropCache() {
        cachedKeys = null;
    }

    /**
     * File keys are indexed by id only. Secret entries are added later, either at creation or by
     * getKeyFromCache once a presented secret has matched.
     */
    private synchronized void putInCache(PublicAPIKey key) {
        cachedKeys.put(new LookupKey(null, key.id), key);
    }

    // Keys read from the global and personal key files
    // Map of (key => PublicKey)
    private Map<LookupKey, PublicAPIKey> cachedKeys;

    public static final String GLOBAL_FILENAME = "public-apikeys.json";
    public static final String PERSONAL_FILENAME = "personal-apikeys.json";
    /**
     * Last-modified times seen at the last rebuild. They stay 0 until a file has been seen, so the
     * first call after a file appears counts it as modified.
     */
    private long globalFileTs, personalFileTs;

    /**
     * Rebuilds the cache from both files when it is null or either file's time has changed. In
     * standalone mode it returns at once, leaving the cache as it was (null unless it was filled
     * earlier).
     */
    private synchronized void fillCacheIfNeeded() throws IOException {
        if (standalone) return;
		// Example: globalFileTs is 0 and the file reports T, so the cache is dropped and
		// globalFileTs becomes T. A later call that sees the same T keeps the cache.
		if (haveFilesBeenModified()) {
	        logger.warn("Invalidating API keys cache");
	        cachedKeys = null;
			resetRefTs();
		}

        if (cachedKeys != null) {
            return;
        }
        // The read transaction comes from TransactionContext, so one must be available to whatever
        // thread reaches here.
        TransactionRef tr = TransactionContext.retrieveRead();
        // A fresh map is installed before reading, and a failure on either file sets it back to
        // null. After a global-file failure the personal pass also ends with null, so a partly
        // read cache is never kept.
        cachedKeys = new HashMap<>();
        try {
            RelFile rf = RelFile.global(GLOBAL_FILENAME);
            if (tr.exists(rf)) {
                KeyList list = tr.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
                for (AbstractGlobalScopePublicAPIKey key : list) {
                   putInCache(key);
                }

            }
        } catch (Exception e) {
            logger.warn("Failed to read global keys", e);
            dropCache();
        }

        try {
            RelFile rf = RelFile.global(PERSONAL_FILENAME);
            if (tr.exists(rf)) {
                PersonalPublicAPIKey.ListFile list = tr.readObject(rf, PersonalPublicAPIKey.ListFile.class);
                for (PersonalPublicAPIKey key : list.keys) {
                   putInCache(key);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to read global keys", e);
            dropCache();
        }
        if (cachedKeys != null) {
            logger.info("Put in cache " + cachedKeys.size() + " entries");
        }
    }

    /**
     * True only when a file exists and its time differs from the recorded one. A file that has
     * vanished does not count as a change.
     */
    private boolean haveFilesBeenModified() throws IOException {
		TransactionRef tr = TransactionContext.retrieveRead();
		RelFile globalrf = RelFile.global(GLOBAL_FILENAME);
		if (tr.isFile(globalrf) && tr.getLastModified(globalrf) != globalFileTs)
			return true;
		RelFile personalrf = RelFile.global(PERSONAL_FILENAME);
		return tr.isFile(personalrf) && tr.getLastModified(personalrf) != personalFileTs;
	}

	/**
	 * Only existing files update their recorded time, so a deleted file keeps its old value.
	 */
	private void resetRefTs() throws IOException {
		TransactionRef tr = TransactionContext.retrieveRead();
		RelFile globalrf = RelFile.global(GLOBAL_FILENAME);
		if (tr.isFile(globalrf)) {
			globalFileTs = tr.getLastModified(globalrf);
		}
		RelFile personalrf = RelFile.global(PERSONAL_FILENAME);
		if (tr.isFile(personalrf)) {
			personalFileTs = tr.getLastModified(personalrf);
		}
	}

    /**
     * Registers a gauge counting in-memory keys. The gauge takes the instance lock because the map
     * is only changed under it, and it halves the size because each key sits under two entries.
     */
    @PostConstruct
    public void init() {
        logger.debug("Init API keys service");
        DSSMetrics.registry().register("dku.apikeys.inMemoryKeys.total", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                synchronized (PublicAPIKeysService.this) {
                    return inMemoryKeys.size()/2;
                }
            }
        });
        logger.debug("Done init API keys service");
    }

    /**
     * Reads the global file directly rather than the cache. Managed keys are left out of the
     * result, and secrets are redacted when useHashedApiKeys is true.
     */
    public synchronized List<AbstractGlobalScopePublicAPIKey> listGlobalAPIKeys() throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        TransactionRef tr = TransactionContext.retrieveRead();
        KeyList  keys = tr.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        if (useHashedApiKeys()) {
            keys.forEach(APIKeyBase::redactKeySecret);
        }
        return keys.stream()
                .filter(it -> !it.isManagedKey())
                .collect(Collectors.toList());
    }

    /**
     * The caller's object gets a new id, a generated secret if none was given, a creation time and
     * managedKey false, and it is returned holding the plain secret. The file receives a deep copy
     * whose secret went through hashIfNecessary and whose expiresOn is derived from expiry in
     * days.
     */
    public synchronized AbstractGlobalScopePublicAPIKey createGlobalAPIKey(AbstractGlobalScopePublicAPIKey newKey) throws IOException {
        newKey.id = SecretKeyGenerator.generate(16);
        if (StringUtils.isBlank(newKey.key)) {
            newKey.key = generateApiKeySecret();
        }
        newKey.createdOn = new Date().getTime();
        newKey.managedKey = false;

        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();

        AbstractGlobalScopePublicAPIKey keyCopy = newKey.deepCopy();
        keyCopy.key = hashIfNecessary(keyCopy.key);
        // Example: expiry 30 with createdOn C gives expiresOn C + 2,592,000,000. An expiry of 0 or
        // below gives 0, which isApiKeyValid treats as never expiring.
        keyCopy.expiresOn = keyCopy.expiry > 0 ? keyCopy.createdOn + keyCopy.expiry * DAY_IN_MILLIS : 0;

        KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        list.add(keyCopy);
        t.writeObject(rf, list);

        // The write changed the file, so the cache is rebuilt from it before the secret entry
        // below is added.
        dropCache();
        fillCacheIfNeeded();

        // Maps the plain secret to the stored copy, so the first getKey with that secret skips the
        // compareKeySecret scan. In standalone mode the cache may be null, so this step is
        // skipped.
        if (!standalone) {
            cachedKeys.put(new LookupKey(newKey.key, null), keyCopy);
        }

        // Runs after both the write and the cache refresh.
        onGlobalAPIKeyCreate(keyCopy);

        return newKey;
    }

    /**
     * Keeps the secret only when useHashedApiKeys is false. The WithSecret variant always returns
     * the stored value as read.
     */
    public AbstractGlobalScopePublicAPIKey getGlobalAPIKeyById(String keyId) throws IOException {
        return this.getGlobalAPIKeyByIdInternal(keyId, !useHashedApiKeys());
    }

    public AbstractGlobalScopePublicAPIKey getGlobalAPIKeyByIdWithSecret(String keyId) throws IOException {
        return this.getGlobalAPIKeyByIdInternal(keyId, true);
    }

    /**
     * Linear scan of the file by id, where the first match wins. A missing id throws the error
     * built by iae.
     */
    private synchronized AbstractGlobalScopePublicAPIKey getGlobalAPIKeyByIdInternal(String keyId, boolean withSecret) throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        TransactionRef t = TransactionContext.retrieveRead();
        KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        for (AbstractGlobalScopePublicAPIKey key : list) {
            if (key.id.equals(keyId)) {
                if (!withSecret) {
                    key.redactKeySecret();
                }
                return key;
            }
        }
        throw iae("Key not found");
    }

    /**
     * compareKeySecret lets the presented secret match the stored value whether or not it was
     * processed by hashIfNecessary. The match is redacted when hashing is on.
     */
    public synchronized AbstractGlobalScopePublicAPIKey getGlobalAPIKeyFromKey(String keyKey) throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        TransactionRef t = TransactionContext.retrieveRead();
        KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        for (AbstractGlobalScopePublicAPIKey key : list) {
            if (compareKeySecret(keyKey, key.getKey())) {
                if (useHashedApiKeys()) {
                    key.redactKeySecret();
                }
                return key;
            }
        }
        throw iae("Key not found");
    }

    /**
     * Matches the entry to update by its presented secret instead of its id.
     */
    public void updateGlobalAPIKeyByKey(String keyToFind, AbstractGlobalScopePublicAPIKey updatedKey) throws IOException {
        this.updateGlobalAPIKey(updatedKey, key -> compareKeySecret(keyToFind, key.getKey()));
    }

    public void updateGlobalAPIKeyById(AbstractGlobalScopePublicAPIKey updatedKey) throws IOException {
        this.updateGlobalAPIKey(updatedKey, key -> key.id.equals(updatedKey.id));
    }

    /**
     * Replaces the first stored key accepted by keyFilter with updatedKey. Replacing a with-groups
     * key by a legacy key is refused.
     */
    private synchronized void updateGlobalAPIKey(AbstractGlobalScopePublicAPIKey updatedKey, Predicate<AbstractGlobalScopePublicAPIKey> keyFilter) throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        int foundIdx = -1;
        for (int i = 0 ; i < list.size(); i++ ) {
            final AbstractGlobalScopePublicAPIKey existingKey = list.get(i);
            if (!keyFilter.test(existingKey)) { continue; }

            if ((updatedKey instanceof LegacyGlobalScopePublicAPIKey) &&
                    (existingKey instanceof GlobalScopePublicAPIKeyWithGroups)) {
                throw iae("Converting a global API key with groups into a global API key without groups is not allowed");
            }

            foundIdx = i;
            // Copying the stored secret and managed flag means neither can be changed through an
            // update. The caller's key field, whether redacted or plain, is never written.
            updatedKey.key = existingKey.key;
            updatedKey.managedKey = existingKey.managedKey;
            break;
        }

        if (foundIdx == -1) {
            throw iae("Key to update not found");
        }

        // Recomputed from updatedKey.createdOn and expiry, so the caller must send the original
        // createdOn. Example: createdOn C and expiry 7 give C + 604,800,000.
        updatedKey.expiresOn = updatedKey.expiry > 0 ? updatedKey.createdOn + updatedKey.expiry * DAY_IN_MILLIS : 0;
        list.set(foundIdx, updatedKey);
        t.writeObject(rf, list);

        // The cache is rebuilt before the Govern notification, in the same order as creation.
        dropCache();
        fillCacheIfNeeded();

        onGlobalAPIKeySave(updatedKey);
    }

    public AbstractGlobalScopePublicAPIKey deleteGlobalAPIKeyByKey(String keyKey) throws IOException {
        return this.deleteGlobalAPIKey(key -> compareKeySecret(keyKey, key.getKey()));
    }

    public AbstractGlobalScopePublicAPIKey deleteGlobalAPIKeyById(String keyId) throws IOException {
        return this.deleteGlobalAPIKey(key -> key.id.equals(keyId));
    }

    /**
     * Removes the first non-managed key accepted by keyFilter. Managed keys are never deleted
     * here, so a request that matches only them fails as not found.
     */
    private synchronized AbstractGlobalScopePublicAPIKey deleteGlobalAPIKey(Predicate<AbstractGlobalScopePublicAPIKey> keyFilter) throws IOException {
        RelFile rf = RelFile.global(GLOBAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        KeyList list = t.readObject(rf, AbstractGlobalScopePublicAPIKey.KeyList.class);
        int foundIdx = -1;
        AbstractGlobalScopePublicAPIKey foundKey = null;
        for (int i = 0 ; i < list.size(); i++ ) {
            foundKey = list.get(i);
            // Because of the break, foundKey holds the matched key whenever foundIdx is set.
            // Otherwise the method throws before using it.
            if (!foundKey.isManagedKey() && keyFilter.test(foundKey)) {
                foundIdx = i;
                break;
            }
        }
        if (foundIdx == -1) {
            throw iae("Key to delete not found");
        }
        list.remove(foundIdx);
        t.writeObject(rf, list);

        dropCache();
        fillCacheIfNeeded();
        
        // Notified by id after the file and cache are updated. The removed key is returned with
        // its stored secret field.
        onGlobalAPIKeyDelete(foundKey.id);
        
        return foundKey;
    }

    /**
     * Lists the non-expired in-memory keys, as copies with their secret redacted
     */
    public synchronized List<LegacyGlobalScopePublicAPIKey> listInMemoryAPIKeys() {
        // distinct() collapses the two entries per key. Each deep copy is redacted, so the map
        // keeps its secrets for getKey.
        return inMemoryKeys.values().stream()
                .distinct()
                .filter(key -> !isInMemoryKeyExpired(key))
                .map(LegacyGlobalScopePublicAPIKey::deepCopy)
                .peek(LegacyGlobalScopePublicAPIKey::redactKeySecret)
                .collect(Collectors.toList());
    }

    public synchronized void invalidateInMemoryAPIKeys() {
        inMemoryKeys.clear();
    }

    /**
     * First purges expired keys, then returns an existing valid key with the same creator,
     * impersonated user, resolved permissions and (when forced) secret. Only when none matches does
     * it mint a new key, whose secret is the forced one if not blank.
     * distinct() is needed because every key appears twice in the map values.
     */
    public synchronized LegacyGlobalScopePublicAPIKey getInMemoryAPIKey(String requestedBy, String label, String forcedSecret, String dssUserForImpersonation, UsersDAO.GroupPermissions permissions) {
        // Expired keys are collected first and removed afterwards, so the map is not changed while
        // its values are streamed.
        List<LegacyGlobalScopePublicAPIKey> expiredKeys = inMemoryKeys.values().stream()
                .distinct()
                .parallel()
                .filter(ApiKeyUtils::isInMemoryKeyExpired)
                .collect(Collectors.toList());

        // Both entries of each key are removed, by secret and by id. This keeps the
        // two-entries-per-key rule that the gauge and distinct() rely on.
        expiredKeys.forEach(key -> {
            inMemoryKeys.remove(new LookupKey(key.key, null));
            inMemoryKeys.remove(new LookupKey(null, key.id));
        });

        // A forced secret is compared as plain text because in-memory secrets are stored as given
        // here. When several keys match, the one returned follows the map's iteration order.
        Optional<LegacyGlobalScopePublicAPIKey> optionalPublicAPIKey = inMemoryKeys.values().stream()
                .distinct()
                .parallel()
                .filter(ApiKeyUtils::isInMemoryKeyValid)
                .filter(k -> k.createdBy.equals(requestedBy) &&
                        StringUtils.equals(k.dssUserForImpersonation, dssUserForImpersonation) &&
                        (StringUtils.isBlank(forcedSecret) || forcedSecret.equals(k.key)) &&
                        k.getGlobalPermissions().hasSameResolvedPermissionsAs(permissions))
                .findFirst();

        if (optionalPublicAPIKey.isPresent()) {
            return optionalPublicAPIKey.get();
        }

        // No expiresOn is set on new in-memory keys; their expiry is judged by the ApiKeyUtils
        // in-memory checks.
        LegacyGlobalScopePublicAPIKey newKey = new LegacyGlobalScopePublicAPIKey();
        newKey.label = label;
        // An empty requester is recorded as "pintercom". The reuse filter compares createdBy with
        // the raw requestedBy, so a later empty requester does not reuse such a key.
        newKey.createdBy = requestedBy.isEmpty() ? "pintercom" : requestedBy;
        newKey.createdOn = new Date().getTime();
        newKey.setGlobalPermissions(permissions);
        newKey.dssUserForImpersonation = dssUserForImpersonation;
        newKey.id = generateInMemoryApiKeyId();
        // A non-blank forced secret becomes the key's secret as given.
        newKey.key = StringUtils.isBlank(forcedSecret) ? generateInMemoryApiKeySecret() : forcedSecret;

        // Stored under both id and secret, so getKeyById and getKey each find the key with one map
        // lookup.
        inMemoryKeys.put(new LookupKey(null, newKey.id), newKey);
        inMemoryKeys.put(new LookupKey(newKey.key, null), newKey);

        logger.info("Created new in-memory public API key: " + newKey.id + " (for " + newKey.createdBy + ")");
        DSSMetrics.registry().meter("dku.apikeys.inMemoryKeys.created").mark();

        return newKey;
    }

    /**
     * Defaults the permissions to admin, so reuse only matches keys whose resolved permissions
     * equal the admin ones.
     */
    public synchronized LegacyGlobalScopePublicAPIKey getInMemoryAPIKey(String requestedBy, String label, String forcedSecret, String dssUserForImpersonation) {
        return this.getInMemoryAPIKey(requestedBy, label, forcedSecret, dssUserForImpersonation, new UsersDAO.GroupPermissions().withAdmin(true));
    }

    /**
     * Moves the key's creation time back by 86,400,000 ms, so anything computed from createdOn
     * sees it as a day older. The id must name a stored in-memory key.
     */
    public void putInMemoryAPIKeyInThePast(String keyId) {
        LegacyGlobalScopePublicAPIKey imk = inMemoryKeys.get(new LookupKey(null, keyId));
        imk.createdOn -= DAY_IN_MILLIS;
    }

    /**
     * Reads the personal file directly and keeps only the caller's own keys. Callers whose auth
     * source is not a UI user get a SecurityException.
     */
    public synchronized List<PersonalPublicAPIKey> listMyPersonalAPIKeys(AuthCtx ctx) throws IOException {
        if (ctx.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI)
            throw new SecurityException("Only users may do this");
        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        TransactionRef tr = TransactionContext.retrieveRead();

        List<PersonalPublicAPIKey> list = new ArrayList<>();
        for (PersonalPublicAPIKey pu : tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class).keys) {
            if (pu.user.equals(ctx.getAssociatedDSSUser())) {
                if (useHashedApiKeys()) {
                    pu.redactKeySecret();
                }
                list.add(pu);
            }
        }
        return list;
    }

    public synchronized PersonalPublicAPIKey createPersonalAPIKey(AuthCtx ctx, String label,
                                                                  String description) throws IOException {
        // Only UI-authenticated users pass, and the key is created for their own associated user.
        switch (ctx.getAuthSource()) {
            case USER_FROM_UI:
                return createPersonalAPIKeyInternal(ctx, ctx.getAssociatedDSSUser(), label, description);
            default:
                throw new SecurityException("Only users may do this");
        }
    }

    /**
     * Changes only the label and description of the key with this id. Secret, owner and expiry
     * stay as stored.
     */
    public synchronized void updatePersonalAPIKey(String keyId, String label,
                                                                  String description) throws IOException {
        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        PersonalPublicAPIKey.ListFile list = tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        int foundIdx = -1;
        PersonalPublicAPIKey foundKey = null;
        for (int i = 0; i < list.keys.size(); i++) {
            PersonalPublicAPIKey apiKey = list.keys.get(i);
            if (apiKey.id.equals(keyId)) {
                foundIdx = i;
                foundKey = apiKey;
                break;
            }
        }
        if (foundIdx == -1 || foundKey == null) {
            throw iae("Key to update not found");
        }
        foundKey.label = label;
        foundKey.description = description;
        list.keys.set(foundIdx, foundKey);

        tr.writeObject(rf, list);

        // Rebuilds the cache so cached entries carry the new label and description.
        dropCache();
        fillCacheIfNeeded();
    }


    /**
     * Rewrites every personal key's expiresOn from the current lifetime setting; the value named
     * expiryInDays holds milliseconds. Example: a 90-day lifetime gives createdOn + 7,776,000,000,
     * and a lifetime of 0 sets 0 (never expires). Global keys keep their own per-key expiry, and
     * refreshing the cache is left to the caller.
     */
    private synchronized void updatePersonalAPIKeysExpiry() throws IOException {
        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        PersonalPublicAPIKey.ListFile list = tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        int foundIdx = -1;
        PersonalPublicAPIKey foundKey = null;

        long expiryInDays = getApiKeysExpiryInMillis();
        for (int i = 0; i < list.keys.size(); i++) {
            PersonalPublicAPIKey apiKey = list.keys.get(i);
            apiKey.expiresOn = expiryInDays > 0 ? apiKey.createdOn + expiryInDays : 0;
            list.keys.set(i, apiKey);
        }

        tr.writeObject(rf, list);
    }

    /**
     * Passes a null secret, so a new secret is generated.
     */
    public synchronized PersonalPublicAPIKey createPersonalAPIKeyInternal(AuthCtx ctx, String user, String label,
                                                                  String description) throws IOException {
        return this.createPersonalAPIKeyInternal(ctx, user, label, description, null);
    }

    /**
     * ctx supplies the creator while user names the owner, so the two may differ. A non-blank
     * secret is used as given.
     */
    public synchronized PersonalPublicAPIKey createPersonalAPIKeyInternal(AuthCtx ctx, String user, String label,
                                                                  String description, @Nullable String secret) throws IOException {
        PersonalPublicAPIKey pu = new PersonalPublicAPIKey();
        pu.label = label;
        pu.id = SecretKeyGenerator.generate(16);
        if (StringUtils.isNotBlank(secret)) {
            pu.key = secret;
        } else {
            pu.key = generateApiKeySecret();
        }
        pu.description = description;
        pu.createdOn = new Date().getTime();
        pu.createdBy = ctx.getAssociatedDSSUser();
        pu.user = user;
        
        // A lifetime of 0 or less leaves expiresOn at its default. Example: a 30-day lifetime sets
        // createdOn + 2,592,000,000.
        long apiKeyExpiryInMillis = getApiKeysExpiryInMillis();
        if (apiKeyExpiryInMillis > 0) {
        	pu.expiresOn = pu.createdOn + apiKeyExpiryInMillis;
        }
        
        // As with global keys, only the copy with the processed secret is written, while the
        // returned object keeps the plain secret.
        PersonalPublicAPIKey keyCopy = pu.deepCopy();
        keyCopy.key = hashIfNecessary(keyCopy.key);

        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        PersonalPublicAPIKey.ListFile list = tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        list.keys.add(keyCopy);
        tr.writeObject(rf, list);

        dropCache();
        fillCacheIfNeeded();
        // Lets getKey find the new key by its plain secret without scanning.
        if (!standalone) {
            cachedKeys.put(new LookupKey(pu.key, null), keyCopy);
        }

        return pu;
    }

    /**
     * Deletes the first key with this id and returns it as read from the file. An unknown id
     * throws.
     */
    public synchronized PersonalPublicAPIKey deletePersonalAPIKeyById(String id) throws IOException {
        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        PersonalPublicAPIKey.ListFile list = t.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class);
        int foundIdx = -1;
        PersonalPublicAPIKey foundKey = null;
        for (int i = 0 ; i < list.keys.size(); i++ ) {
            foundKey = list.keys.get(i);
            if (foundKey.id.equals(id)) {
                foundIdx = i;
                break;
            }
        }
        if (foundIdx == -1) {
            throw iae("Key to delete not found");
        }
        list.keys.remove(foundIdx);
        t.writeObject(rf, list);

        dropCache();
        fillCacheIfNeeded();
        return foundKey;
    }

    /**
     * Resolves a presented secret. An unexpired in-memory key wins; an expired one falls through
     * to the file-backed cache instead of failing. Returns null when nothing matches or the cache
     * could not be built, for example in standalone mode before any fill.
     */
    public synchronized PublicAPIKey getKey(String key) throws IOException {
        LegacyGlobalScopePublicAPIKey globalScopePublicAPIKey = inMemoryKeys.get(new LookupKey(key, null));
        if (globalScopePublicAPIKey != null && !isInMemoryKeyExpired(globalScopePublicAPIKey)) {
            return globalScopePublicAPIKey;
        }

        fillCacheIfNeeded();
        if (cachedKeys == null) {
            logger.warn("No cached keys !");
            return null;
        }

        return this.getKeyFromCache(key);
    }

    /**
     * Not synchronized itself because it writes cachedKeys; the caller must hold the instance
     * lock, as getKey does.
     */
    private PublicAPIKey getKeyFromCache(String key) {
        // Fast path for secrets already matched or registered at creation. Expired keys fail it.
        PublicAPIKey foundKey = cachedKeys.get(new LookupKey(key, null));
        if (foundKey != null && isApiKeyValid(foundKey)) {
            return foundKey;
        }

        // Slow path: runs compareKeySecret against every unexpired entry with a non-blank secret,
        // skipping redacted ones. A hit is memoized under the presented secret, so a matching
        // secret is scanned for at most once per cache build.
        for (PublicAPIKey cachedKey : cachedKeys.values()) {
            if (StringUtils.isNotBlank(cachedKey.key) && isApiKeyValid(cachedKey) && compareKeySecret(key, cachedKey.key)) {
                cachedKeys.put(new LookupKey(key, null), cachedKey);

                return cachedKey;
            }
        }

        return null;
    }

    /**
     * Ids starting with dkuimk- are looked up only in the in-memory map; all other ids are looked
     * up only in the file cache. A missing or expired key gives null.
     */
    public synchronized PublicAPIKey getKeyById(String id) throws IOException {
        if (id.startsWith("dkuimk-")) {
            LegacyGlobalScopePublicAPIKey globalScopePublicAPIKey = inMemoryKeys.get(new LookupKey(null, id));
            if (globalScopePublicAPIKey != null && !isInMemoryKeyExpired(globalScopePublicAPIKey)) {
                return globalScopePublicAPIKey;
            }
            return null;
        }
        fillCacheIfNeeded();
        if (cachedKeys == null) {
            logger.warn("No cached keys !");
            return null;
        }

        PublicAPIKey key = cachedKeys.get(new LookupKey(null, id));
        return isApiKeyValid(key) ? key : null;
    }

    /**
     * Returns the personal keys of all users, redacted when hashing is on.
     */
    public synchronized List<PersonalPublicAPIKey> getPersonalKeys() throws IOException {
        RelFile rf = RelFile.global(PERSONAL_FILENAME);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<PersonalPublicAPIKey> keys = tr.readObjectDefault(rf, PersonalPublicAPIKey.ListFile.class).keys;

        if (useHashedApiKeys()) {
            keys.forEach(APIKeyBase::redactKeySecret);
        }

        return keys;
    }

    /**
     * Filters after getPersonalKeys, so the result is already redacted under hashing.
     */
    public Optional<PersonalPublicAPIKey> getPersonalKeyById(String id) throws IOException {
        return this.getPersonalKeys()
                .stream()
                .filter(key -> key.id.equals(id))
                .findAny();
    }

    /**
     * expiresOn 0 means no expiry; otherwise the key is valid strictly before that instant.
     * Example: expiresOn 5000 is valid at 4999 and invalid at 5000.
     */
    private boolean isApiKeyValid(@Nullable PublicAPIKey key) {
        if(key == null) return false;

        return key.expiresOn == 0 || key.expiresOn > System.currentTimeMillis();
    }

    /**
     * Lifetime setting in days times 86,400,000. Callers treat 0 or less as no expiry.
     */
    private long getApiKeysExpiryInMillis() {
        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().security.apiKeysLifetimeDays * DAY_IN_MILLIS;
    }

    /**
     * When true, fillCacheIfNeeded never reads the files and creation skips the cache entry.
     * getKey then resolves only in-memory keys, unless the cache was filled before this was set.
     */
    public boolean standalone;
    
    /**
     * Applies the current lifetime to stored personal keys, then rebuilds the cache so lookups see
     * the new expiries.
     */
    public synchronized void updateApiKeysLifetime() throws Exception {
        updatePersonalAPIKeysExpiry();

        dropCache();
        fillCacheIfNeeded();
    }

    static Logger logger = Logger.getLogger("dip.services.apikeys");

    /**
     * In the Govern process, notify the users mappings service of global API key changes
     */
    private void onGlobalAPIKeyCreate(AbstractGlobalScopePublicAPIKey apiKey) throws IOException {
        // The users mappings bean is fetched from Spring on each call, so it is only looked up in
        // the Govern process.
        if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
            SpringUtils.getBean(IUsersMappingsService.class).onGlobalAPIKeyCreate(apiKey);
        }
    }

    private void onGlobalAPIKeySave(AbstractGlobalScopePublicAPIKey apiKey) throws IOException {
        if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
            SpringUtils.getBean(IUsersMappingsService.class).onGlobalAPIKeySave(apiKey);
        }
    }

    private void onGlobalAPIKeyDelete(String apiKeyId) throws IOException {
        if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.GOVERN) {
            SpringUtils.getBean(IUsersMappingsService.class).onGlobalAPIKeyDelete(apiKeyId);
        }
    }

}
