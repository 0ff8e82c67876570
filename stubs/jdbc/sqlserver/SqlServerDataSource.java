// Stand-in for the SQL Server data source that the hosting backend binds in JNDI. It hands on to an
// in-memory H2 database in SQL Server mode. On its first connection it creates schema dbo, runs
// src/main/sql/schema.sql and stubs/sample-rows.sql. Text like "12/17/2026 11:59:59 PM" set with
// setString is bound as the date and time it names, as SQL Server reads it; H2 would refuse it.
package sqlserver;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public class SqlServerDataSource implements DataSource {
	private static final DateTimeFormatter SQL_SERVER_TEXT = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US);
	private final JdbcDataSource h2 = new JdbcDataSource();
	private boolean created;

	public void setUrl(String url) {
		h2.setURL(url);
	}

	@Override
	public synchronized Connection getConnection() throws SQLException {
		Connection connection = h2.getConnection();
		if (!created) {
			try (Statement statement = connection.createStatement()) {
				statement.execute("CREATE SCHEMA dbo");
				statement.execute("RUNSCRIPT FROM 'src/main/sql/schema.sql'");
				statement.execute("RUNSCRIPT FROM 'stubs/sample-rows.sql'");
			}
			created = true;
		}
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
			Object result = invoke(connection, method, args);
			return result instanceof PreparedStatement ? bindDates((PreparedStatement) result) : result;
		});
	}

	private static PreparedStatement bindDates(PreparedStatement statement) {
		return (PreparedStatement) Proxy.newProxyInstance(SqlServerDataSource.class.getClassLoader(), new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
			// Only text in the form MM/dd/yyyy hh:mm:ss with AM or PM becomes a timestamp; null
			// and any other text go to H2's setString unchanged.
			if (method.getName().equals("setString") && args[1] != null) {
				try {
					statement.setTimestamp((Integer) args[0], Timestamp.valueOf(LocalDateTime.parse((String) args[1], SQL_SERVER_TEXT)));
					return null;
				} catch (DateTimeParseException notADate) {
				}
			}
			return invoke(statement, method, args);
		});
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// Username and password are ignored and the same connection as the no-argument call is
		// returned, unlike the SQL Server driver's data source, which logs in with them.
		return getConnection();
	}

	@Override
	public PrintWriter getLogWriter() {
		return h2.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) {
		h2.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) {
		h2.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() {
		return h2.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return h2.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return h2.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return h2.isWrapperFor(iface);
	}
}
