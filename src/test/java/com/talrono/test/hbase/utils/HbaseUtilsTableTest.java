/*
 * Tests the table and family jobs of HbaseUtils against a live HBase, on a table T that is dropped
 * after every test, so each test builds what it needs. The descriptor helper reads the live table
 * descriptor through HbaseHelper.doAdminAction. The families helper turns that descriptor into a
 * list of family names, which the assertions compare after each create, modify, add or delete.
 */
package com.talrono.test.hbase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.junit.After;
import org.junit.Test;

/**
 * Table and family jobs of HbaseUtils against the local HBase.
 */
public class HbaseUtilsTableTest {

	private static final String T = "table_test";

	/**
	 * Runs after each test. Dropping a missing table is expected to pass quietly, as
	 * createsRecreatesAndDrops shows by dropping twice.
	 */
	@After
	public void dropTable() {
		HbaseUtils.drop(T);
	}

	private static HTableDescriptor descriptor() {
		// The callback can't throw checked exceptions, so an IOException is wrapped in
		// IllegalArgumentException.
		return (HTableDescriptor) HbaseHelper.doAdminAction(new HbaseHelper.AdminAction() {
			public Object doAction(Admin admin) {
				try {
					return admin.getTableDescriptor(TableName.valueOf(T));
				} catch (IOException e) {
					throw new IllegalArgumentException(e);
				}
			}
		});
	}

	private static List<String> families() {
		List<String> names = new ArrayList<String>();
		for (HColumnDescriptor column : descriptor().getColumnFamilies()) {
			names.add(column.getNameAsString());
		}
		return names;
	}

	/** A table with families f1 and f2, one cell in each. */
	private static void tableWithData() {
		HbaseUtils.create(T, "f1");
		HbaseUtils.modFamily(T, "f2");
		HbaseUtils.insert(T, "r", "f1", "q", "one", null);
		HbaseUtils.insert(T, "r", "f2", "q", "two", null);
	}

	@Test
	public void createsRecreatesAndDrops() {
		HbaseUtils.drop(T);
		assertFalse(HbaseUtils.existsTable(T));
		// Called with no family names, create is expected to make the single family c.
		HbaseUtils.create(T);
		assertTrue(HbaseUtils.existsTable(T));
		assertEquals(Arrays.asList("c"), families());
		HbaseUtils.insert(T, "r", "c", "q", "v", null);

		// Creating over an existing table replaces it: only f remains, and the row written into c
		// is gone.
		HbaseUtils.create(T, "f");
		assertEquals(Arrays.asList("f"), families());
		assertTrue(HbaseUtils.scan(T, "r").isEmpty());

		HbaseUtils.drop(T);
		assertFalse(HbaseUtils.existsTable(T));
		HbaseUtils.drop(T);
	}

	@Test
	public void modFamilyCreatesAddsAndModifies() {
		HbaseUtils.drop(T);
		// On a missing table modFamily creates it with that family; on an existing one it adds the
		// family beside the others.
		HbaseUtils.modFamily(T, "f1");
		assertEquals(Arrays.asList("f1"), families());
		HbaseUtils.insert(T, "r", "f1", "q", "one", null);

		HbaseUtils.modFamily(T, "f2");
		assertEquals(Arrays.asList("f1", "f2"), families());

		HColumnDescriptor f1 = new HColumnDescriptor("f1");
		f1.setMaxVersions(5);
		// The table descriptor passed in holds only the name; the test expects f1's max versions
		// to become 5 while the cell already in f1 survives.
		HbaseUtils.modifyColumn(new HTableDescriptor(TableName.valueOf(T)), f1);
		assertEquals(5, descriptor().getFamily("f1".getBytes()).getMaxVersions());
		assertEquals("one", HbaseUtils.query(T, "r", "f1", "q").get());
	}

	@Test
	public void modifyTableSendsTheWholeDescriptor() {
		HbaseUtils.create(T, "f1");
		HTableDescriptor table = descriptor();
		// The whole descriptor read back is sent, so only the max file size changes to 64 MiB,
		// 67108864 bytes.
		table.setMaxFileSize(64L * 1024 * 1024);
		HbaseUtils.modifyTable(table);
		assertEquals(64L * 1024 * 1024, descriptor().getMaxFileSize());
		try {
			// A table that does not exist must end in IllegalArgumentException; reaching the
			// AssertionError means the call went through.
			HbaseUtils.modifyTable(new HTableDescriptor(TableName.valueOf("table_test_missing")));
			throw new AssertionError("a missing table must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void addFamilyKeepsOtherFamilies() {
		HbaseUtils.create(T, "f1");
		HbaseUtils.insert(T, "r", "f1", "q", "one", null);
		HbaseUtils.addFamily(T, "f2");
		assertEquals(Arrays.asList("f1", "f2"), families());
		HbaseUtils.insert(T, "r", "f2", "q", "two", null);
		assertEquals("one", HbaseUtils.query(T, "r", "f1", "q").get());
		assertEquals("two", HbaseUtils.query(T, "r", "f2", "q").get());
	}

	@Test
	public void delFamilyAndDropColumnKeepOtherFamilies() {
		// delFamily removes f2 and its cell but keeps f1's data; drop with a family name is then
		// expected to do the same for f3.
		tableWithData();
		HbaseUtils.delFamily(T, "f2");
		assertEquals(Arrays.asList("f1"), families());
		assertEquals("one", HbaseUtils.query(T, "r", "f1", "q").get());

		HbaseUtils.addFamily(T, "f3");
		HbaseUtils.drop(T, "f3");
		assertEquals(Arrays.asList("f1"), families());
		assertEquals("one", HbaseUtils.query(T, "r", "f1", "q").get());
	}
}
