/*
 * Part of the stand-in services: the log entries of MinLog 1 and MinLog 2 in table logentry of the
 * db.url database, created when it is missing.
 */
package dk.dortaren.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

class LogStore {

    /** One log entry: the citizen's CPR, the person it was made on behalf of (or null), and so on. */
    record LogEntry(String cpr, String onBehalfOf, String correlationID, String systemName, Instant time, String reason) {
    }

    private final String url;

    LogStore(String url) throws SQLException {
        this.url = url;
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().executeUpdate("create table if not exists logentry ("
                    + "id bigint auto_increment primary key, cpr varchar(10) not null, onbehalfof varchar(10), "
                    + "correlationid varchar(100) not null, systemname varchar(100), logtime datetime(3) not null, "
                    + "reason varchar(1000))");
        }
    }

    void add(List<LogEntry> entries) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url);
                PreparedStatement statement = connection.prepareStatement("insert into logentry "
                        + "(cpr, onbehalfof, correlationid, systemname, logtime, reason) values (?, ?, ?, ?, ?, ?)")) {
            for (LogEntry entry : entries) {
                statement.setString(1, entry.cpr());
                statement.setString(2, entry.onBehalfOf());
                statement.setString(3, entry.correlationID());
                statement.setString(4, entry.systemName());
                statement.setTimestamp(5, Timestamp.from(entry.time()));
                statement.setString(6, entry.reason());
                statement.executeUpdate();
            }
        }
    }

    /** The entries whose column (cpr or onbehalfof) holds the CPR, within from and to where given. */
    List<LogEntry> find(String column, String cpr, Instant from, Instant to) throws SQLException {
        List<LogEntry> entries = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url);
                PreparedStatement statement = connection.prepareStatement("select cpr, onbehalfof, correlationid, "
                        + "systemname, logtime, reason from logentry where " + column + " = ? "
                        + "and logtime between coalesce(?, logtime) and coalesce(?, logtime) order by logtime")) {
            statement.setString(1, cpr);
            statement.setTimestamp(2, from == null ? null : Timestamp.from(from));
            statement.setTimestamp(3, to == null ? null : Timestamp.from(to));
            ResultSet rows = statement.executeQuery();
            while (rows.next()) {
                entries.add(new LogEntry(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                        rows.getTimestamp(5).toInstant(), rows.getString(6)));
            }
        }
        return entries;
    }
}
