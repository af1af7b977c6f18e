package com.talrono.test.hbase.example;

import com.talrono.test.hbase.criteria.CommonCriteria;
import com.talrono.test.hbase.form.GetResult;
import com.talrono.test.hbase.utils.HbaseUtils;

/**
 * The README's example: creates a table, writes and reads a few cells, scans, deletes a row and
 * drops the table, against the HBase that HBaseConfiguration.create() finds.
 */
public class HbaseUtilsExample {

	public static void main(String[] args) {
		String table = "example_users";
		HbaseUtils.create(table, "info");
		HbaseUtils.insert(table, "u1", "info", "name", "Alice", null);
		HbaseUtils.insert(table, "u1", "info", "city", "Paris", null);
		HbaseUtils.insert(table, "u2", "info", "name", "Bob", null);

		GetResult u1 = HbaseUtils.query(table, "u1", "info");
		System.out.println("u1: " + u1.gets());
		System.out.println("u1 name: " + HbaseUtils.query(table, "u1", "info", "name").get());

		CommonCriteria criteria = new CommonCriteria(table);
		criteria.family("info").qualifier("name");
		for (GetResult r : HbaseUtils.query(criteria)) {
			System.out.println("scan " + r.getRowKey() + ": " + r.get());
		}

		HbaseUtils.del(table, "u1");
		System.out.println("after del u1, rows: " + HbaseUtils.queryRowKey(new CommonCriteria(table)));

		HbaseUtils.drop(table);
		System.out.println("table dropped, exists: " + HbaseUtils.existsTable(table));
	}
}
