/*
 * Keeps internal API keys from two sources: temporary keys held in memory for this process and
 * persisted keys read from internal-apikeys.json through the current read transaction. list merges
 * both on each call and get searches that merged list, so every lookup reads the file. Temporary
 * keys are created and removed in memory only.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class InternalAPIKeysService {

    static Logger logger = Logger.getLogger("dip.services.apikeys");
    private transient Collection<APIKey> tempInternalApiKeys = new HashSet<>();

    private RelFile dataFile = RelFile.global("internal-apikeys.json");

    public static class APIKeysFile {
        List<APIKey> keys = new ArrayList<APIKey>();
    }

    private APIKeysFile read() throws IOException {
        // A missing file yields an empty key list rather than null.
        APIKeysFile ret = TransactionContext.retrieveRead().readObjectUnsafe(dataFile, APIKeysFile.class);
        if (ret == null) {
            return new APIKeysFile();
        } else {
            return ret;
        }
    }

    /**
     * Linear search; temporary keys come first in list(), so they win over a persisted key with
     * the same value.
     */
    private APIKey getKey(String key) {
        for (APIKey apiKey : list()) {
            if (apiKey.key.equals(key))
                return apiKey;
        }
        return null;
    }

    public APIKey get(String key) {
        return getKey(key);
    }

    public static class APIKey
    {
        public String key;
        public String associatedUser;
        public long createdOn;

        /**
         * Equality covers all three fields, so deleteTmpKey removes only a key whose value, user
         * and creation time all match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof APIKey)) return false;
            APIKey apiKey = (APIKey) o;
            return createdOn == apiKey.createdOn &&
                    Objects.equals(key, apiKey.key) &&
                    Objects.equals(associatedUser, apiKey.associatedUser);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, associatedUser, createdOn);
        }
    }


    public synchronized APIKey createTmpKey(AuthCtx ctx) {
        APIKey internalKey = new APIKey();
        internalKey.createdOn = System.currentTimeMillis();
        internalKey.key = SecretKeyGenerator.generate(32);
        // Falls back to the impersonation user when the context has no associated user.
        internalKey.associatedUser = ctx.getAssociatedDSSUser() != null ? ctx.getAssociatedDSSUser() : ctx.getDSSUserForImpersonation();

        tempInternalApiKeys.add(internalKey);

        return internalKey;
    }


    public synchronized void deleteTmpKey(APIKey key) {
        tempInternalApiKeys.remove(key);
    }

    public synchronized List<APIKey> list() {

        List<APIKey> internalAPIKeyList = new ArrayList<>();
        internalAPIKeyList.addAll(tempInternalApiKeys);

        // A read failure is logged and only temporary keys are returned, so lookups of persisted
        // keys then give null.
        try {
            internalAPIKeyList.addAll(read().keys);
        } catch (IOException e) {
            logger.error("Error while reading internal-apikeys.json file: " + ExceptionUtils.getMessageWithCauses(e));
        }


        return internalAPIKeyList;

    }

}
