/*
 * Provides the db script module: db.get returns a Database from the engine's Databases, and the
 * database type gives it name, type, query and execute. Both methods convert their params on the
 * calling thread, then do the JDBC work inside f.await, binding each value as a positional
 * parameter. query returns the rows as maps keyed by column label.
 */
package dev.flint.lib;

import dev.flint.db.Database;
import dev.flint.engine.Flint;
import dev.flint.engine.FlintModule;
import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Map;

/**
 * {@code db} — the databases of config.properties. Queries run off the main thread, and every
 * value is bound as a parameter of the SQL.
 */
final class DbModule extends FlintModule {

	DbModule(Flint e) {
		super("db");
		fn("get", "(name)", "The database with this name from config.properties (db.<name>.type and the rest).",
			(f, a) -> e.databases.get(Values.text(a[0])));
		// The type holds no module state, so the first instance registers it for all later ones.
		synchronized (e.types) {
			// The check and the registration share the lock on e.types, so two modules built at
			// the same time cannot both register the type.
			if (!e.types.has("database")) e.types.register("database", Database.class,
				"A database from config.properties, from db.get(name).",
				b -> b
					.prop("name", "text", "Its name in config.properties.", d -> d.name)
					.prop("type", "text", "mysql, mariadb, postgresql or sqlite.", d -> d.type)
					.method("query", "(sql, ...params)",
						"Runs a query and returns its rows as maps of column to value. "
							+ "Each ? in the SQL takes the next param.",
						(d, f, a) -> {
							String sql = Values.text(a[0]);
							// params is built before await, so a bad param fails in the script's
							// call instead of inside the query task.
							Object[] params = params(a);
							return f.await(() -> query(d, sql, params));
						})
					.method("execute", "(sql, ...params)",
						"Runs an INSERT, UPDATE, DELETE or other statement and returns how many rows it "
							+ "changed. Each ? in the SQL takes the next param.",
						(d, f, a) -> {
							String sql = Values.text(a[0]);
							Object[] params = params(a);
							return f.await(() -> {
								try (Connection c = d.connection(); PreparedStatement ps = c.prepareStatement(sql)) {
									bind(ps, params);
									// executeUpdate's int count becomes a double, the number type
									// the params conversion also reads.
									return (double) ps.executeUpdate();
								}
							});
						}));
		}
	}

	private static List<Object> query(Database d, String sql, Object[] params) throws Exception {
		try (Connection c = d.connection(); PreparedStatement ps = c.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				List<Object> rows = Values.list();
				while (rs.next()) {
					Map<String, Object> row = Values.map();
					// JDBC columns count from 1; getColumnLabel gives the AS alias when there is
					// one, and a later column with the same label overwrites an earlier one in the
					// row map.
					for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), Values.wrap(rs.getObject(i)));
					rows.add(row);
				}
				return rows;
			}
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws Exception {
		// The parameter index is i + 1 because JDBC counts from 1.
		for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
	}

	/**
	 * The arguments after the SQL as JDBC values, converted on the calling thread: a whole number
	 * as a Long, other numbers as Double, text, bool, none as SQL NULL.
	 */
	private static Object[] params(Object[] a) {
		Object[] out = new Object[a.length - 1];
		for (int i = 1; i < a.length; i++) {
			Object v = a[i];
			// 5.0 is bound as the Long 5 and 2.5 stays a Double, so whole numbers suit integer
			// columns.
			if (v instanceof Double d) out[i - 1] = Values.whole(d) ? (Object) d.longValue() : d;
			else if (v == null || v instanceof String || v instanceof Boolean) out[i - 1] = v;
			else {
				String t = Values.typeName(v);
				throw new FlintError("a database param must be a number, text, bool or none, not "
					+ (t == null ? "an object" : "a " + t));
			}
		}
		return out;
	}
}
