/*
 * Opens JDBC connections to a front system's database and helps run statements on them. A
 * connection can be opened from explicit driver and login values, from a front-system
 * configuration object, or from a system code that is first resolved to that configuration through
 * BillCenterOrgMappingService. The caller owns each returned connection. fillStatement binds an
 * array of values to a prepared statement in order, and close releases a result set, statement and
 * connection while logging any failure instead of throwing it.
 */
package kd.imc.sim.billcenter.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.ParameterSetter;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;

public class JdbcUtil {
    private static final Log logger = LogFactory.getLog(JdbcUtil.class);

    /**
     * 创建数据库连接
     */
    public static Connection getConnection(String driverName, String dbAddress, String dbUserName,
                                           String dbPassword) throws Exception {
        // Loading the driver class registers it with DriverManager; a class name that cannot be
        // found throws ClassNotFoundException to the caller.
        Class.forName(driverName);
        Connection connection = DriverManager.getConnection(dbAddress, dbUserName, dbPassword);
        // The caller must release this connection, for example through close below.
        return connection;
    }

    /**
     * 创建数据库连接
     * @param frontSystemObject 前置系统参数配置对象
     */
    public static Connection getConnection(DynamicObject frontSystemObject) throws Exception {
        // The configuration object must carry the fields driver_name, db_address, db_username and
        // db_password; their values go to DriverManager unchanged.
        String driverName = frontSystemObject.getString("driver_name");
        Class.forName(driverName);
        String dbAddress = frontSystemObject.getString("db_address");
        String dbUserName = frontSystemObject.getString("db_username");
        String dbPassword = frontSystemObject.getString("db_password");
        Connection connection = DriverManager.getConnection(dbAddress, dbUserName, dbPassword);

        return connection;
    }

    public static Connection getConnection(String systemCode) throws Exception {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        // The configuration record is matched on its number field against systemCode.
        QFilter qFilter = new QFilter("number", "=", systemCode);
        DynamicObject frontSystemObject = orgMappingService.loadSingle(qFilter);
        // No matching record stops the call with a KDBizException that names the system code, so
        // no driver is loaded and no connection is tried.
        if (frontSystemObject == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("当前系统编码：%1$s，无法获取到对应的系统参数配置！", "JdbcUtil_0", "imc-sim-service", new Object[0]), systemCode));
        }
        String driverName = frontSystemObject.getString("driver_name");
        Class.forName(driverName);
        String dbAddress = frontSystemObject.getString("db_address");
        String dbUserName = frontSystemObject.getString("db_username");
        String dbPassword = frontSystemObject.getString("db_password");
        Connection connection = DriverManager.getConnection(dbAddress, dbUserName, dbPassword);

        return connection;
    }

    /**
     * 填充预编译处理sql脚本的参数
     */
    public static void fillStatement(PreparedStatement stmt, Object[] params) throws SQLException {
        // A null array leaves the statement untouched. JDBC placeholders count from 1, so
        // params[0] binds to the first "?", params[1] to the second, and so on.
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ParameterSetter.set(stmt, params[i], i + 1);
            }
        }
    }

    /**
     * 关闭jdbc流
     */
    public static void close(ResultSet resultSet, Statement statement, Connection connection) {
        // Each resource is closed in its own try block, so a failure on the result set still lets
        // the statement and the connection close. The order is the reverse of creation, and null
        // arguments are skipped.
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception e) {
                logger.error("关闭结果集流出现异常:{}", e.getMessage());
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) {
                logger.error("关闭预编码处理的流出现异常:{}", e.getMessage());
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                logger.error("关闭连接处理流出现异常:{}", e.getMessage());
            }
        }
    }
}
