/*
 * Dumps the database into plain-text files in a target folder, inside a read-only transaction. It
 * first writes the server's version string, then walks the table list in Constants. For each table
 * it selects only the JSON and revision-JSON columns and streams every row into a file named after
 * that table. Each row becomes one tab-separated UTF-8 line.
 */
package com.daltetra.gh.core.storage.sql.admin;

import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.storage.admin.IDBDumpDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.Constants;
import com.daltetra.gh.core.storage.sql.model.Q_historyRevisions;
import com.google.common.base.Joiner;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Path;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLQuery;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DBDumpDAO extends AbstractPostgreSQLClient implements IDBDumpDAO {
    @Override
    @GHReadonlyTransaction
    public void dumpDB(File targetFolder, boolean includeHistoryTables) throws IOException {
        // postgres version
        try(OutputStream os = Files.newOutputStream(new File(targetFolder, "postgres-version.txt").toPath(), StandardOpenOption.CREATE_NEW)) {
            String version = querydslJdbcTemplate.queryForObject("SELECT version();", String.class);
            // A null or blank version leaves the file empty rather than failing.
            if (StringUtils.isNotBlank(version)) {
                try {
                    os.write(version.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        for (Constants.DBTableWithColumnInfo tableInfo : Constants.ALL_DB_TABLES) {
            // The history-revisions table is skipped even when includeHistoryTables is true.
            if (Objects.equals(tableInfo.table, Q_historyRevisions.HistoryRevisions)) {
                continue;
            }
            if (!includeHistoryTables && tableInfo.isHistoryTable()) {
                continue;
            }
            // The order of selectPaths fixes both the SELECT list and the field order on each
            // output line: JSON column first, then revision JSON.
            List<Path<?>> selectPaths = new ArrayList<>();
            if (tableInfo.jsonColumn != null) {
                selectPaths.add(tableInfo.jsonColumn);
            }
            if (tableInfo.revisionJsonColumn != null) {
                selectPaths.add(tableInfo.revisionJsonColumn);
            }
            SQLQuery<Tuple> sqlQuery = (SQLQuery)(SQLQuery)sqlQueryFactory.select(selectPaths.toArray(new Path[] {}))
                    .from(tableInfo.table);
            // Each table file is also opened with CREATE_NEW, so a duplicate table name in the
            // list would throw here.
            try(OutputStream os = Files.newOutputStream(new File(targetFolder, tableInfo.table.getTableName() + ".txt").toPath(), StandardOpenOption.CREATE_NEW)) {
                querydslJdbcTemplate.queryForStream(sqlQuery, ((rs, rowNum) -> {
                    List<String> ret = new ArrayList<>();
                    for (Path<?> path : selectPaths) {
                        ret.add(rs.getString(ColumnMetadata.getName(path)));
                    }
                    return ret;
                })).forEach((items) -> {
                    try {
                        // A row with JSON {"a":1} and a null revision column is written as
                        // {"a":1}, a tab, then the text null.
                        os.write((Joiner.on("\t").useForNull("null").join(items) + "\n").getBytes(StandardCharsets.UTF_8));
                        os.flush();
                    } catch (IOException e) {
                        // The lambda cannot throw checked exceptions, so the write failure is
                        // wrapped and escapes forEach, ending the dump.
                        throw new RuntimeException(e);
                    }
                });
            }
        }
    }
}
