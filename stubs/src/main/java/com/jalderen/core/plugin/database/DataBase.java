// Stand-in for the maker's framework (com.jalderen): the default database over JDBC (db.url, db.user, db.password).
package com.jalderen.core.plugin.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.jalderen.core.Settings;
import com.jalderen.core.entity.ITArray;
import com.jalderen.core.entity.ITObject;
import com.jalderen.core.entity.TArray;

public class DataBase {
	private static final DataBase instance = new DataBase();

	public static DataBase use() {
		return instance;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(Settings.get("db.url", "jdbc:mariadb://127.0.0.1:3306/game"),
				Settings.get("db.user", "root"), Settings.get("db.password", ""));
	}

	/** every row as an object of column name to value */
	public ITArray executeQueryByTArray(String sql) throws SQLException {
		try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			List<Object> rows = new ArrayList<>();
			while (rs.next()) {
				java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return TArray.newFromJsonData(JSON.toJSONString(rows));
		}
	}

	/** inserts the object's entries as columns; answers the new key (or 1), -1 on failure */
	public int insert(String table, ITObject data) {
		java.util.Map<String, Object> row = JSON.parseObject(data.toJson());
		String cols = String.join(",", row.keySet());
		String marks = String.join(",", java.util.Collections.nCopies(row.size(), "?"));
		try (Connection conn = connect();
				PreparedStatement ps = conn.prepareStatement("insert into " + table + "(" + cols + ") values(" + marks + ")", Statement.RETURN_GENERATED_KEYS)) {
			int i = 1;
			for (Object v : row.values()) ps.setObject(i++, v);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getInt(1) : 1;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
