package com.dalsatec.XDayAccountLookUp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.json.JSONObject;

/** Puts in and reads back rows through the data source that the backend calls look up. */
final class Tables {
	static final String KEY = "XDAY-GENSQL-DEV";

	static void insert(String sql, Object... values) throws Exception {
		try (Connection connection = dataSource().getConnection(); PreparedStatement statement = prepare(connection, sql, values)) {
			statement.executeUpdate();
		}
	}

	/** The first row that the query finds, by column name, or null when it finds none. */
	static Map<String, Object> row(String sql, Object... values) throws Exception {
		try (Connection connection = dataSource().getConnection(); ResultSet rows = prepare(connection, sql, values).executeQuery()) {
			if (!rows.next()) return null;
			Map<String, Object> row = new HashMap<>();
			for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) row.put(rows.getMetaData().getColumnLabel(i), rows.getObject(i));
			return row;
		}
	}

	/** The JSON text that a backend call's output holds under name, parsed. */
	static JSONObject parsed(JSONObject output, String name) {
		return new JSONObject(output.getString(name));
	}

	private static DataSource dataSource() throws Exception {
		return (DataSource) new InitialContext().lookup("java:comp/env/" + KEY);
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws Exception {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
		return statement;
	}
}
