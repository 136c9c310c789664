// Stand-in for the Kingdee Cosmic platform (kd.bos): sets a JDBC statement parameter by its Java type, members this app calls only.
package kd.bos.xdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class ParameterSetter {
    public static void set(PreparedStatement stmt, Object value, int index) throws SQLException {
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            stmt.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        } else {
            stmt.setObject(index, value);
        }
    }
}
