/*
 * Dumps every table listed in Constants.ALL_DB_TABLES to one text file per table, and loads such a
 * folder back into PostgreSQL. dumpDB writes a server version file, then writes each table's
 * selected columns per row, joined by tabs and ended by a newline, into "<table>.txt". reloadDB
 * truncates all listed tables, bulk loads the same files through COPY with a tab delimiter, moves
 * each sequence past the highest loaded id, and finishes with ANALYZE. The history revisions table
 * is skipped in both directions, and getDumpVersion reads the schema version back from a dump
 * folder.
 */
package com.daltetra.gh.core.storage.sql.admin;

import com.daltetra.dip.utils.DKULogger;
import org.apache.commons.lang3.StringUtils;
import com.daltetra.gh.core.models.configuration.DkuInternalSettingsGovernConfiguration;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.admin.IDBDumpDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.Constants;
import com.daltetra.gh.core.storage.sql.model.QGovernConfiguration;
import com.daltetra.gh.core.storage.sql.model.QGovernSchemaVersion;
import com.daltetra.gh.core.storage.sql.model.Q_historyRevisions;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.google.common.base.Joiner;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.NumberTemplate;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * DAO to dump and reload all tables in the DB
 */

public class DBDumpDAO extends AbstractPostgreSQLClient implements IDBDumpDAO {

    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-reload-db");

    /**
     * Each output file is opened with CREATE_NEW, so dumping into a folder that already holds any
     * of these files fails with an IOException instead of overwriting it. The column order used
     * here (json, revision json, data) must match the order loadTable gives to COPY.
     */
    @Override
    @GHReadonlyTransaction
    public void dumpDB(File targetFolder, boolean includeHistoryTables) throws IOException {
        // version file
        try (OutputStream os = Files.newOutputStream(getTableFile(targetFolder, "postgres-version").toPath(), StandardOpenOption.CREATE_NEW)) {
            // The version is written as plain text with no trailing newline; when the result is
            // blank nothing is written and the file stays empty.
            String version = querydslJdbcTemplate.queryForObject("SELECT version();", String.class);
            if(StringUtils.isNotBlank(version)) {
                try {
                    os.write(version.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        for (Constants.DBTableWithColumnInfo tableInfo : Constants.ALL_DB_TABLES) {
            // history revisions are neither dumped nor reloaded
            if (Objects.equals(tableInfo.table, Q_historyRevisions.HistoryRevisions)) continue;
            // History tables are written only when includeHistoryTables is true.
            if (includeHistoryTables || !tableInfo.isHistoryTable()) {
                // Only the non-null columns among json, revision json and data are kept, so a
                // table with a json column and a data column but no revision column gives two
                // tab-separated fields per line.
                List<Path<?>> selectPaths = new ArrayList<>();
                if (tableInfo.jsonColumn != null) {
                    selectPaths.add(tableInfo.jsonColumn);
                }

                if (tableInfo.revisionJsonColumn != null) {
                    selectPaths.add(tableInfo.revisionJsonColumn);
                }
                if (tableInfo.dataColumn != null) selectPaths.add(tableInfo.dataColumn);

                SQLQuery<Tuple> sqlQuery = sqlQueryFactory.select(selectPaths.toArray(new Path[0])).from(tableInfo.table);
                try (OutputStream os = Files.newOutputStream(getTableFile(targetFolder, tableInfo.table.getTableName()).toPath(), StandardOpenOption.CREATE_NEW)) {
                    // Rows are streamed rather than collected into a list, and each value is read
                    // as a string by its column name.
                    querydslJdbcTemplate.queryForStream(sqlQuery, (rs, rowNum) -> {
                        List<String> ret = new ArrayList<>();
                        for (Path<?> path : selectPaths) {
                            ret.add(rs.getString(ColumnMetadata.getName(path)));
                        }
                        return ret;
                    }).forEach(items -> {
                        try {
                            // A checked IOException cannot leave the lambda, so it is wrapped in a
                            // RuntimeException, which still aborts the dump.
                            os.write((Joiner.on("\t").join(items) + "\n").getBytes(StandardCharsets.UTF_8));
                            os.flush();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
        }
    }

    @Override
    @GHWriteTransaction
    public void reloadDB(File sourceFolder, boolean excludeHistoryTables, boolean noDiagDb) throws IOException, SQLException {

        // Every listed table, history revisions included, is truncated in one statement; CASCADE
        // also empties any table whose foreign keys reference one of them.
        String allTables = Arrays.stream(Constants.ALL_DB_TABLES)
                .map((table) -> table.table.getTableName())
                .collect(Collectors.joining(", "));
        
        querydslJdbcTemplate.update("TRUNCATE TABLE " + allTables + " CASCADE;");
        // Deferrable constraints are checked only when the IMMEDIATE statement below runs, so
        // tables can be loaded in array order even when a row references a table loaded later.
        querydslJdbcTemplate.execute("SET CONSTRAINTS ALL DEFERRED;");

        for (Constants.DBTableWithColumnInfo tableInfo : Constants.ALL_DB_TABLES) {
            loadTable(sourceFolder, excludeHistoryTables, tableInfo);
        }

        // This runs after all rows are in, because each sequence's new value comes from the loaded
        // ids.
        for (Constants.DBSequenceWithTableInfo seq : Constants.ALL_DB_SEQUENCES) {
            updateSequence(seq);
        }

        querydslJdbcTemplate.execute("SET CONSTRAINTS ALL IMMEDIATE;");

        // When noDiagDb is false, one configuration row built by
        // DkuInternalSettingsGovernConfiguration.build(true) is added after the reload.
        if (!noDiagDb) {
            SQLInsertClause insertClause = sqlQueryFactory
                    .insert(QGovernConfiguration.governConfiguration)
                    .columns(QGovernConfiguration.governConfiguration.configurationItemJson)
                    .values(QueryBuilderUtils.toJsonbAsExpression(
                            DkuInternalSettingsGovernConfiguration.build(true)
                            ));
            querydslJdbcTemplate.update(insertClause);
        }

        // Refreshes PostgreSQL planner statistics after the bulk load.
        querydslJdbcTemplate.execute("ANALYZE;");
    }

    /**
     * Loads one dump file. Missing or zero-byte files are logged and skipped, so a dump taken
     * without history tables reloads with those tables left empty.
     */
    private void loadTable(File sourceFolder, boolean excludeHistoryTables, Constants.DBTableWithColumnInfo tableInfo) throws IOException, SQLException {
        // history revisions are not reloaded
        if (Objects.equals(tableInfo.table, Q_historyRevisions.HistoryRevisions)) return;

        if (excludeHistoryTables && tableInfo.isHistoryTable()) return;

        File tableFile = getTableFile(sourceFolder, tableInfo.table.getTableName());

        if (!Files.exists(tableFile.toPath()) || Files.size(tableFile.toPath()) == 0) {
            logger.info("Skipping empty or missing file: " + tableFile.getName());
            return;
        }

        // Builds the same column list as dumpDB, so each tab-separated field lands in the column
        // it was read from.
        List<Path<?>> selectPaths = new ArrayList<>();
        if (tableInfo.jsonColumn != null) {
            selectPaths.add(tableInfo.jsonColumn);
        }
        if (tableInfo.revisionJsonColumn != null) {
            selectPaths.add(tableInfo.revisionJsonColumn);
        }
        if (tableInfo.dataColumn != null) selectPaths.add(tableInfo.dataColumn);

        // Bulk load through the PostgreSQL COPY API on the underlying connection
        BaseConnection pgConn = DataSourceUtils.getConnection(
                Objects.requireNonNull(querydslJdbcTemplate.getDataSource())
        ).unwrap(BaseConnection.class);
        // DataSourceUtils returns the connection bound to the current Spring transaction if there
        // is one, so this COPY runs on the same connection as the truncate above.
        CopyManager copyManager = new CopyManager(pgConn);

        List<String> colsNames = new ArrayList<>();
        for (Path<?> path : selectPaths) {
            colsNames.add(Objects.requireNonNull(tableInfo.table.getMetadata(path)).getName());
        }
        String columns = String.join(", ", colsNames);

        // CSV format with a tab delimiter matches the dump layout. The quote character is the
        // backspace control character, so ordinary double quotes inside JSON are read literally,
        // and a backslash is the escape character.
        String sql = "COPY " + tableInfo.table + " (" + columns + ") FROM STDIN WITH (FORMAT csv, DELIMITER '\t', QUOTE '\b', ESCAPE '\\')";
        try (BufferedReader reader = new BufferedReader(new FileReader(tableFile, StandardCharsets.UTF_8))) {
            // copyIn returns the number of rows loaded, which is logged with a timestamp.
            long inserted = copyManager.copyIn(sql, reader);
            logger.info(LocalDateTime.now() + ": Inserted " + inserted + " rows into " + tableInfo.table);
        }
    }

    /**
     * Sets a sequence to the largest numeric suffix found in its table's id column, and also in
     * its history table when one is given.
     */
    private void updateSequence(Constants.DBSequenceWithTableInfo seqInfo) {
        NumberPath<Long> maxId = Expressions.numberPath(Long.class, "max_id");
        // Casts the id to text, keeps only its trailing digits, and casts those to bigint, so an
        // id "item.42" gives 42.
        NumberTemplate<Long> mainMax = Expressions.numberTemplate(Long.class,
                "regexp_replace({0}::text, '.*?(\\d+)$', '\\1')::bigint",
                seqInfo.idColumn()
        );

        SQLQuery<Long> mainQuery = sqlQueryFactory.select(mainMax.max().as(maxId)).from(seqInfo.table());

        SQLQuery<Long> query;
        if (seqInfo.historyTable() == null) {
            query = mainQuery;
        } else {
            NumberTemplate<Long> historyMax = Expressions.numberTemplate(Long.class,
                    "regexp_replace({0}::text, '.*?(\\d+)$', '\\1')::bigint",
                    seqInfo.historyIdColumn()
            );
            SQLQuery<Long> historyQuery = sqlQueryFactory.select(historyMax.max().as(maxId)).from(seqInfo.historyTable());
            // Takes the larger of the two maxima through a UNION ALL subquery aliased "u": with
            // ids up to 40 in the main table and 57 in the history table, the result is 57.
            query = sqlQueryFactory.select(maxId.max()).from(SQLExpressions.unionAll(mainQuery, historyQuery).as("u"));
        }

        List<Long> maxIdValue = querydslJdbcTemplate.queryForList(query, Long.class);
        if (maxIdValue.isEmpty()) {
            logger.info(
                    String.format("Skipping sequence %s with no id on table %s", seqInfo.name(), seqInfo.table().getTableName())
            );
            return;
        }

        // With is_called true, the next nextval returns the stored value plus one, which is 58
        // after the example above.
        String sql = "SELECT setval('" + seqInfo.name() + "', " + maxIdValue.get(0) + ", true)";
        querydslJdbcTemplate.execute(sql);
    }


    /**
     * Maps a table name to "<name>.txt" in the given folder; dumping and loading both use it, so
     * the file names match.
     */
    @NotNull
    private static File getTableFile(File sourceFolder, String table) {
        return new File(sourceFolder, table + ".txt");
    }

    /**
     * An empty file raises an IOException, and a last line that is not a whole number makes
     * Long.parseLong throw a NumberFormatException.
     */
    public static Long getDumpVersion(File sourceDirFile) throws IOException {
        String lastLine = null;
        // the last line of the schema version file holds the dump's version
        File tableFile = getTableFile(sourceDirFile, QGovernSchemaVersion.governSchemaVersion.getTableName());
        try (BufferedReader reader = new BufferedReader(new FileReader(tableFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lastLine = line;
            }
        }
        if (lastLine == null) {
            throw new IOException(String.format("Unable to extract db version from dump folder. " +
                    "Please ensure the file %s is correctly formatted", tableFile.getName()));
        }
        return Long.parseLong(lastLine);
    }
}
