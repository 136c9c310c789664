// Stand-in for the bill centre's external databases (the Opera hotel views, the JieShun parking table, the HR view of departed employees; outside systems, not kd.bos): an in-memory H2 database in Oracle mode.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * start() gives the JDBC URL that {@code ${stub}} becomes (the scenario's sim_front_system_cfg.db_address);
 * serverData {@code {"script": "<sql file>", "tables": ["SCHEMA.TABLE", ...]}}: the script creates and fills the
 * tables and views, and the listed tables' rows after the run are printed under "servers".
 */
public class ExternalDatabaseServer implements StubServer {

    private static int databases;

    private String url;

    private Connection keepAlive;

    private JSONArray tables = new JSONArray();

    @Override
    public String start() {
        synchronized (ExternalDatabaseServer.class) {
            url = "jdbc:h2:mem:external" + (++databases) + ";MODE=Oracle";
        }
        try {
            keepAlive = DriverManager.getConnection(url, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return url;
    }

    @Override
    public void load(JSONObject data) {
        try (Statement statement = keepAlive.createStatement()) {
            statement.execute("RUNSCRIPT FROM '" + data.getString("script") + "' CHARSET 'UTF-8'");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (data.containsKey("tables")) {
            tables = data.getJSONArray("tables");
        }
    }

    @Override
    public Object received() {
        JSONObject rows = new JSONObject(true);
        for (Object table : tables) {
            JSONArray list = new JSONArray();
            try (PreparedStatement statement = keepAlive.prepareStatement("select * from " + table);
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    JSONObject row = new JSONObject(true);
                    for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                        row.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getObject(i));
                    }
                    list.add(row);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            rows.put(String.valueOf(table), list);
        }
        return rows;
    }

    @Override
    public void stop() {
        try {
            keepAlive.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
