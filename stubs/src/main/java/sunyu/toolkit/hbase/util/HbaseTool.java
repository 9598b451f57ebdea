package sunyu.toolkit.hbase.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the HBase toolkit. It takes the toolkit's query form
 * {@code select <* | col,col> from <table#family> where startRowKey='a' and stopRowKey='b' [and col op value]...}
 * and hands the storage on to MariaDB: one table per HBase table (stubs/hbase.sql), a rowKey
 * column and one column per qualifier. As a scan, it returns the rows from the start key up to,
 * not including, the stop key in key order, each with its non-null columns only; a row holding
 * none of the selected columns is not returned.
 */
public class HbaseTool {
    private static final Pattern QUERY = Pattern.compile("(?is)select\\s+(.+?)\\s+from\\s+([\\w#]+)\\s+where\\s+(.+)");
    private static final Pattern CONDITION = Pattern.compile("([\\w#]+)\\s*(!=|>=|<=|=|>|<)\\s*('[^']*'|-?[\\d.]+)");
    private static final Pattern NAME = Pattern.compile("[\\w#]+");

    private final String jdbcUrl;

    public HbaseTool(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public List<Map<String, String>> select(String sql) {
        return select(sql, null);
    }

    /**
     * @param options the toolkit's query options; every caller passes null, so none is read
     */
    public List<Map<String, String>> select(String sql, Object options) {
        Matcher query = QUERY.matcher(sql.trim());
        if (!query.matches()) {
            throw new IllegalArgumentException("unsupported query: " + sql);
        }
        StringBuilder columns = new StringBuilder();
        for (String column : query.group(1).split(",")) {
            column = column.trim();
            columns.append(columns.length() > 0 ? "," : "").append("*".equals(column) ? column : quote(column));
        }
        StringBuilder jdbcSql = new StringBuilder("select ").append(columns).append(" from ").append(quote(query.group(2))).append(" where true");
        List<Object> params = new ArrayList<>();
        for (String condition : query.group(3).trim().split("(?i)\\s+and\\s+")) {
            Matcher c = CONDITION.matcher(condition.trim());
            if (!c.matches()) {
                throw new IllegalArgumentException("unsupported condition: " + condition);
            }
            String column = c.group(1);
            String value = c.group(3);
            params.add(value.startsWith("'") ? value.substring(1, value.length() - 1) : new BigDecimal(value));
            if (column.equalsIgnoreCase("startRowKey")) {
                jdbcSql.append(" and rowKey >= ?");
            } else if (column.equalsIgnoreCase("stopRowKey")) {
                jdbcSql.append(" and rowKey < ?");
            } else {
                jdbcSql.append(" and ").append(quote(column)).append(' ').append(c.group(2)).append(" ?");
            }
        }
        jdbcSql.append(" order by rowKey");
        List<Map<String, String>> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(jdbcSql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String value = rs.getString(i);
                        if (value != null && !"rowKey".equalsIgnoreCase(meta.getColumnLabel(i))) {
                            row.put(meta.getColumnLabel(i), value);
                        }
                    }
                    if (!row.isEmpty()) {
                        rows.add(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static String quote(String name) {
        if (!NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("unsupported name: " + name);
        }
        return "`" + name + "`";
    }
}
