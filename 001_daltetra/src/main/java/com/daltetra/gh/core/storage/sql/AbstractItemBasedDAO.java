/*
 * Generic PostgreSQL storage for items whose writes are tracked in history. Subclasses supply the
 * raw SQL steps, the id extraction and the entity type. The public methods wrap those steps, log
 * any Spring DataAccessException and rethrow it as DataStoreIOException. Each create, save and
 * delete must affect exactly one row and also stores one revision, obtained from the history
 * service and inserted through sqlCreateRevision; create and save write the revision after the
 * row, delete writes it before. Reads, exists and lock write no revision.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

/**
 * Base implementation that handle items in a db table.
 * CREATE/SAVE/DELETE operations are put in Revision History.
 */
public abstract class AbstractItemBasedDAO<ID, TYPE, ENRICHEDTYPE> extends AbstractPostgreSQLClient implements IItemBasedDAO<ID, TYPE, ENRICHEDTYPE> {
	/**
	 * Static, so every subclass logs under this single logger name.
	 */
	private static final DKULogger logger = DKULogger
			.getLogger("gh.storage.item-based-postgresql-client");
	
	/**
	 * Supplies the HistoryRevision that createRevision links to the item on each write.
	 */
	@Autowired
	private IHistoryDataService historyDataService;

	/**
	 * Entity name.
	 * Used in errors messages.
	 */
	protected final String getItemName() {
		return getEntityType().entityName;
	}
	
	/**
	 * Its entityName feeds every error message, and it tags each revision requested from the
	 * history service.
	 */
	protected abstract EntityType getEntityType();
	
	protected abstract boolean sqlExists(ID id);

	protected abstract void sqlLock(ID id);

	/**
	 * Create, save, delete and the revision insert return affected row counts; the callers here
	 * treat any count but 1 as failure.
	 */
	protected abstract int sqlCreate(TYPE item);

	protected abstract int sqlSave(TYPE item);

	protected abstract int sqlDelete(ID id);
	
	protected abstract int sqlCreateRevision(ID id,
			HistoryRevision revision);

	/**
	 * getOrNull turns an IncorrectResultSizeDataAccessException from this call, which Spring
	 * raises for zero or several rows, into null.
	 */
	protected abstract ENRICHEDTYPE sqlGet(ID id);

	/**
	 * listStream hands this stream to its caller; list() closes it with try-with-resources.
	 */
	protected abstract Stream<ENRICHEDTYPE> sqlListStream();

	/**
	 * Supplies the id recorded in the revision and shown in the error after create or save.
	 */
	protected abstract ID getId(TYPE item);

	/**
	 * Check if an item exists.
	 * No RevisionHistory.
	 */
	@Override
	public boolean exists(ID id) throws IOException {
		// A null id returns false without a query, so delete(null) ends in NotFoundException.
		if (id == null) {
			return false;
		}

		try {
			return sqlExists(id);
		} catch (DataAccessException e) {
			logger.error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}

	/**
	 * Lock an item.
	 * No RevisionHistory.
	 */
	@Override
	public void lock(ID id) throws IOException {
		try {
			sqlLock(id);
		} catch (DataAccessException e) {
			logger.error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}

	/**
	 * Create an item.
	 * ADD RevisionHistory.
	 */
	@Override
	public void create(TYPE item) throws IOException {
		try {
			// A count other than 1 fails before createRevision, so a failed insert leaves no ADD
			// revision.
			if (sqlCreate(item) != 1) {
				throw new DataStoreIOException(
						"Cannot create " + getItemName() + ": " + getId(item));
			}
			
			// Runs after the insert; if the revision insert does not affect one row, the exception
			// comes after the item row was written.
			createRevision(getId(item), RevisionType.ADD);
		} catch (DataAccessException e) {
			logger.error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}

	/**
	 * Update an item.
	 * UPDATE RevisionHistory.
	 */
	@Override
	public void save(TYPE item) throws IOException {
		try {
			// A count other than 1, for example 0 when no row has that id, fails before any UPDATE
			// revision is stored.
			if (sqlSave(item) != 1) {
				throw new DataStoreIOException(
						"Cannot save " + getItemName() + ": " + getId(item));
			}
			
			createRevision(getId(item), RevisionType.UPDATE);
		} catch (DataAccessException e) {
			logger.error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}

	/**
	 * Delete an item.
	 * DELETE RevisionHistory.
	 */
	@Override
	public void delete(ID id) throws IOException {
		try {
			// exists() wraps its own DataAccessException, so a lookup failure surfaces as
			// DataStoreIOException and a missing item as NotFoundException, both before anything
			// is written.
			if (!exists(id)) {
				throw new NotFoundException(getItemName() + " does not exist: " + id);
			}
			
			// The DELETE revision is stored while the item row still exists; if sqlDelete then
			// affects other than one row, that revision is already stored when the exception is
			// thrown.
			createRevision(id, RevisionType.DELETE);

			if (sqlDelete(id) != 1) {
				throw new DataStoreIOException("Cannot delete " + getItemName() + ": " + id);
			}
		} catch (DataAccessException e) {
			logger.error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}

	/**
	 * Get item.
	 * No RevisionHistory.
	 */
	@Override
	public ENRICHEDTYPE getOrNull(ID id) throws IOException {
		try {
			return sqlGet(id);
		} catch (IncorrectResultSizeDataAccessException e) {
			return null;
		} catch (DataAccessException e) {
			logger.error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}

	/**
	 * Get item.
	 * No RevisionHistory.
	 */
	@Override
	public ENRICHEDTYPE getMandatory(ID id) throws IOException {
		// A null from getOrNull, whether from a missing row or from several matches, becomes
		// NotFoundException naming the entity and id.
		ENRICHEDTYPE obj = getOrNull(id);
		if (obj == null) {
			throw new NotFoundException(getItemName() + " does not exist: " + id);
		}

		return obj;
	}

	/**
	 * List items.
	 * No RevisionHistory.
	 */
	@Override
	public Stream<ENRICHEDTYPE> listStream() throws IOException {
		try {
			// Only failures while obtaining the stream fall inside this try; anything raised
			// later, while the caller consumes the stream, is outside it.
			return sqlListStream();
		} catch (DataAccessException e) {
			logger.error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}
	
	/**
	 * List items.
	 * No RevisionHistory.
	 */
	@Override
	public List<ENRICHEDTYPE> list() throws IOException {
		// The stream is closed once fully collected into a new list, so nothing stays open after
		// the call returns.
		try (Stream<ENRICHEDTYPE> stream = listStream()) {
			return stream.collect(Collectors.toList());
		}
	}
	
	/**
	 * Create a revision from modification on an item.
	 */
	protected void createRevision(ID id, RevisionType revisionType) throws IOException {
		// Each call asks the history service for a fresh revision of this entity type, then links
		// it to the id through the subclass insert, which must affect one row.
		HistoryRevision revision = historyDataService.createRevision(revisionType, getEntityType());
		if (sqlCreateRevision(id, revision) != 1) {
			throw new DataStoreIOException("Cannot create revision for " + getItemName() + ": " + id);
		}
	}
}
