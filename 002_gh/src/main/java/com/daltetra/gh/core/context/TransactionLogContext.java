/*
 * Logs the start and duration of database transactions at debug level. A per-thread stack of open
 * records ensures only the outermost transaction opened through newTransactionOrKeepExisting is
 * timed and logged. Callers obtain a container from newTransactionOrKeepExisting or newTransaction
 * and must close containers in reverse order, because close pops whichever record is on top.
 */
package com.daltetra.gh.core.context;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Stopwatch;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.sql.DataSource;

import org.postgresql.core.BaseConnection;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class TransactionLogContext {
    private static final DKULogger logger = DKULogger.getLogger("gh.context.db-transaction");
    /**
     * This is a per-thread stack whose top is the most recently pushed record. It is removed from
     * the thread once it empties, so the thread keeps no deque after its last transaction closes.
     */
    private static final ThreadLocal<Deque<NewTransactionLogContextContainer>> contextQueue = ThreadLocal.withInitial(ArrayDeque::new);
    public interface TransactionLogContextContainer extends AutoCloseable {

        @Override
        void close();
    }

    /**
     * This container is returned while a record is already open on the thread. It is never pushed,
     * and closing it does nothing, so the outer record keeps timing.
     */
    private static class NestedTransactionLogContextContainer implements TransactionLogContextContainer {

        @Override
        public void close() {
            // nothing to do
        }

    }

    private static class NewTransactionLogContextContainer implements TransactionLogContextContainer {
        public final boolean isReadOnly;
        private final String connectionId;

        private final Stopwatch stopwatch;

        public NewTransactionLogContextContainer(boolean isReadOnly) {
            this.isReadOnly = isReadOnly;
            final String transactionType= this.isReadOnly? "Read only": "Write";

            stopwatch = Stopwatch.createStarted();
            // The id is the connection text followed by a dash and a random suffix. It tags both
            // the start and the finish log line, so the two can be matched.
            this.connectionId = getConnectionId();
            logger.debug(() -> String.format("[%s] %s transaction started", connectionId, transactionType));
        }

        @Override
        public void close() {
            final String transactionType= isReadOnly? "Read only": "Write";

            logger.debug(() -> String.format("[%s] %s transaction finished and lasted %s ms", connectionId, transactionType, stopwatch.elapsed().toMillis()));
            final Deque<NewTransactionLogContextContainer> queue = contextQueue.get();
            // The empty check makes an extra close harmless, rather than letting pop throw
            // NoSuchElementException.
            if (!queue.isEmpty()) {
                queue.pop();
            }
            if (queue.isEmpty()) {
                contextQueue.remove();
            }

        }

    }

    /* Identifies the DB connection, suffixed with a random id for this transaction */
    private static String getConnectionId() {
        final String transactionId = SecretKeyGenerator.generateSmall();
        try {
            final DataSource dataSource = SpringUtils.getBean(DataSource.class);
            // Unwrapping to the PostgreSQL connection yields the driver's own connection text. If
            // the bean lookup or the unwrap fails, the id falls back to the unknown_connection
            // prefix with the same random suffix.
            final Connection connection = DataSourceUtils.getConnection(dataSource).unwrap(BaseConnection.class);
            return connection.toString() + "-" + transactionId;
        } catch (Exception e) {
            logger.error("Unable to get the connection id", e);
            return "unknown_connection-" + transactionId;
        }
    }

    public static TransactionLogContextContainer newTransactionOrKeepExisting(boolean isReadOnly) {
        NewTransactionLogContextContainer currentContext = contextQueue.get().peek();
        if (currentContext != null) {
            return new NestedTransactionLogContextContainer();
        }
        return newTransaction(isReadOnly);
    }

    /**
     * Unlike newTransactionOrKeepExisting, this always pushes and times a new record, even on top
     * of an open one.
     */
    public static TransactionLogContextContainer newTransaction(boolean isReadOnly) {
        final NewTransactionLogContextContainer context = new NewTransactionLogContextContainer(isReadOnly);
        contextQueue.get().push(context);
        return context;
    }
}
