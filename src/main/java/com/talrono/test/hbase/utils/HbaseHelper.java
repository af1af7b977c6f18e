/*
 * Runs callbacks against HBase with resources opened and closed around them. Every call goes
 * through doConnAction, which builds a fresh configuration and connection each time. doTableAction
 * and doAdminAction nest a Table or Admin inside it, and doScanAction nests a scanner inside a
 * table action. Each layer closes what it opened in a finally block, innermost first, and
 * IOException is rethrown as IllegalArgumentException with an empty message.
 */
package com.talrono.test.hbase.utils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;

public class HbaseHelper {
	
	public static interface TableAction {
		public Object doAction(Table table);
	}

	/**
	 * Returning false stops the scan after the current row; returning true moves on to the next
	 * row.
	 */
	public static interface ScanAction {
		public boolean doAction(Result rr);
	}
	
	public static interface ConnAction {
		public Object doAction(Connection conn);
	}
	
	public static interface AdminAction {
		public Object doAction(Admin admin);
	}

	/**
	 * Nothing is returned to the caller. The scan ends when the scanner yields null or the
	 * callback returns false.
	 */
	public static void doScanAction(String tableName, final Scan scan,
			final ScanAction scanAction) {
		doTableAction(tableName, new TableAction() {
			@Override
			public Object doAction(Table table) {
				try {
					ResultScanner scanner = table.getScanner(scan);
					try {
						Result rr = scanner.next();
						while (rr != null) {
							if (!scanAction.doAction(rr))
								return null;
							rr = scanner.next();
						}
					} finally {
						// This also runs on the early return, so the scanner is released before
						// the table and the connection.
						scanner.close();
					}
				} catch (IOException e) {
					throw new IllegalArgumentException("", e);
				}
				return null;
			}
		});
	}
	
	public static Object doTableAction(final String tableName, final TableAction tableAction) {
		return HbaseHelper.doConnAction(new ConnAction() {
			@Override
			public Object doAction(Connection conn) {
				try {
					Table table = conn.getTable(TableName.valueOf(tableName));
					try {
						return tableAction.doAction(table);
					} finally {
						if (table != null) {
							table.close();
						}
					}
				} catch (IOException e) {
					throw new IllegalArgumentException("", e);
				}
			}
		});
	}
	
	public static Object doAdminAction(final AdminAction action) {
		return HbaseHelper.doConnAction(new ConnAction() {
			@Override
			public Object doAction(Connection conn) {
				try {
					// Admin starts as null so that the finally block skips close when getAdmin
					// throws.
					Admin admin = null;
					try {
						admin = conn.getAdmin();
						return action.doAction(admin);
					} finally {
						if (admin != null) {
							admin.close();
						}
					}
				} catch (IOException e) {
					throw new IllegalArgumentException("", e);
				}
			}
		});
	}
	
	/**
	 * Returns whatever the action returns. Each call opens its own connection, so nothing is
	 * shared between calls. Exceptions from the action other than IOException pass through
	 * unwrapped once the connection is closed.
	 */
	public static Object doConnAction(final ConnAction action) {
		Configuration config = HBaseConfiguration.create();
		try {
			final Connection connection = ConnectionFactory.createConnection(config);
			try {
				return action.doAction(connection);
			} finally {
				connection.close();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("", e);
		}
	}
}
