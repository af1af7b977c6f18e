/*
 * Tests the row jobs of HbaseUtils against a live HBase, on one table T that each test gets fresh.
 * Before each test freshTable creates T with f1 and adds f2 through modFamily. The assertions that
 * count every row rely on create replacing the table left by the previous test. The put helper
 * writes one cell with an hour TTL. The rows helper lists every row key of T in key order, so
 * results can be compared against ordered lists.
 */
package com.talrono.test.hbase.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrono.test.hbase.criteria.CommonCriteria;
import com.talrono.test.hbase.form.GetResult;
import com.talrono.test.hbase.form.InsertForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Row jobs of HbaseUtils against the local HBase, on a table with families f1 and f2.
 */
public class HbaseUtilsRowTest {

	private static final String T = "row_test";

	/**
	 * Runs before each test, so rows written by one test never reach the next;
	 * insertsFormsMapsListsAndLongTtl asserts the exact full row list and would fail on leftovers.
	 */
	@Before
	public void freshTable() {
		HbaseUtils.create(T, "f1");
		HbaseUtils.modFamily(T, "f2");
	}

	/**
	 * Runs once after all tests; between tests T is kept and replaced by freshTable.
	 */
	@AfterClass
	public static void dropTable() {
		HbaseUtils.drop(T);
	}

	private static void put(String row, String family, String qualifier, String value) {
		HbaseUtils.insert(T, row, family, qualifier, value, InsertForm.TTL_HOUR);
	}

	/**
	 * A criteria with only the table name has no start, stop or column, so it is expected to list
	 * every row of T.
	 */
	private static List<String> rows() {
		return HbaseUtils.queryRowKey(new CommonCriteria(T));
	}

	@Test
	public void queryReadsRowFamilyAndQualifier() {
		put("r1", "f1", "b", "2");
		put("r1", "f1", "a", "1");
		put("r1", "f2", "c", "3");

		// With only a row key, query reads every family. gets(family) maps qualifier to value
		// sorted by qualifier, so b, written before a, still prints as {a=1, b=2}.
		GetResult all = HbaseUtils.query(T, "r1");
		assertEquals("r1", all.getRowKey());
		assertEquals("{a=1, b=2}", all.gets("f1").toString());
		assertEquals("{c=3}", all.gets("f2").toString());
		GetResult f1 = HbaseUtils.query(T, "r1", "f1");
		assertEquals(Arrays.asList("a", "b"), f1.getKeys());
		assertEquals(Arrays.asList("1", "2"), f1.getValues());
		assertEquals("2", HbaseUtils.query(T, "r1", "f1", "b").get());
		// An absent qualifier gives null rather than an exception.
		assertNull(HbaseUtils.query(T, "r1", "f1", "zz").get());
		// Three entries are expected, matching the three cells written to r1 across f1 and f2.
		assertEquals(3, HbaseUtils.scan(T, "r1").size());
	}

	@Test
	public void insertsFormsMapsListsAndLongTtl() {
		// A separate table checks that a form marked with create() makes its own table on insert;
		// it is dropped first so a leftover table cannot hide a failure.
		String created = "row_test_created";
		HbaseUtils.drop(created);
		InsertForm form = new InsertForm(created);
		form.rowKey("r").family("f").qualifier("q");
		form.value("v").create();
		HbaseUtils.insert(form);
		assertEquals("v", HbaseUtils.query(created, "r", "f", "q").get());
		HbaseUtils.drop(created);

		// LinkedHashMap keeps x before y, and the Integer 1 is expected back as the text 1.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("x", 1);
		map.put("y", "two");
		HbaseUtils.insert(T, "r1", "f1", map);
		assertEquals("{x=1, y=two}", HbaseUtils.query(T, "r1", "f1").gets().toString());

		// Each form carries its own row key, so inserting the list writes both r2 and r3.
		List<InsertForm> forms = new ArrayList<InsertForm>();
		for (String row : new String[] { "r2", "r3" }) {
			InsertForm f = new InsertForm(T);
			f.rowKey(row).family("f2").qualifier("q");
			forms.add(f.value(row + "v"));
		}
		HbaseUtils.insert(forms);
		assertEquals("r3v", HbaseUtils.query(T, "r3", "f2", "q").get());

		HbaseUtils.insert(T, "r4", "f1", "q", "month", InsertForm.TTL_MONTH);
		assertEquals("month", HbaseUtils.query(T, "r4", "f1", "q").get());
		// Only r1 to r4 are present, so the form insert into the other table wrote nothing into T.
		assertEquals(Arrays.asList("r1", "r2", "r3", "r4"), rows());
	}

	@Test
	public void getListGivesOneResultPerGetInOrder() {
		put("r1", "f1", "q", "1");
		put("r2", "f1", "q", "2");
		Result one = HbaseUtils.get(T, new Get(Bytes.toBytes("r1")));
		assertEquals("1", Bytes.toString(one.getValue(Bytes.toBytes("f1"), Bytes.toBytes("q"))));

		// Results line up with the Gets by position, not by key order: r2 comes first, the missing
		// row gives an empty Result in its own slot, then r1.
		Result[] rs = HbaseUtils.get(T, Arrays.asList(new Get(Bytes.toBytes("r2")),
				new Get(Bytes.toBytes("none")), new Get(Bytes.toBytes("r1"))));
		assertEquals(3, rs.length);
		assertEquals("r2", Bytes.toString(rs[0].getRow()));
		assertTrue(rs[1].isEmpty());
		assertEquals("r1", Bytes.toString(rs[2].getRow()));
	}

	@Test
	public void queriesByCriteria() {
		put("a1", "f1", "q", "1");
		put("a2", "f1", "q", "2");
		put("b1", "f1", "q", "3");
		put("b1", "f2", "q", "other");

		// Family and qualifier limit the scan to f1:q, so all three rows match, but b1's f2 cell
		// is left out and get("f2", "q") on the third result is null.
		CommonCriteria criteria = new CommonCriteria(T);
		criteria.family("f1").qualifier("q");
		List<GetResult> all = HbaseUtils.query(criteria);
		assertEquals(3, all.size());
		assertEquals("3", all.get(2).get());
		assertNull(all.get(2).get("f2", "q"));

		// With scanOnce set, only the first row, a1, is expected.
		criteria.setScanOnce(true);
		assertEquals(Arrays.asList("a1"), HbaseUtils.queryRowKey(criteria));

		// A criteria rowKey acts as an inclusive start row: a2 and every later key, but not a1.
		CommonCriteria from = new CommonCriteria(T);
		from.rowKey("a2");
		assertEquals(Arrays.asList("a2", "b1"), HbaseUtils.queryRowKey(from));

		// Overriding build sets the Scan directly; the stop row "b" is exclusive and b1 sorts
		// after it, so only a1 and a2 remain.
		CommonCriteria until = new CommonCriteria(T) {
			@Override
			public void build(Scan scan) {
				scan.setStopRow(Bytes.toBytes("b"));
			}
		};
		assertEquals(Arrays.asList("a1", "a2"), HbaseUtils.queryRowKey(until));
	}

	@Test
	public void scanCellsKeepsFilteredRowsOfOneColumn() {
		put("a1", "f1", "q", "1");
		put("a1", "f1", "other", "x");
		put("a2", "f1", "q", "2");
		put("b1", "f1", "q", "3");
		// Only f1:q is scanned, so a1's other column is dropped, and the prefix filter on "a"
		// drops b1. That leaves the cells of a1 and a2 in key order, so the second value is 2.
		List<Cell> cells = HbaseUtils.scanCells(T, "f1", "q", new PrefixFilter(Bytes.toBytes("a")));
		assertEquals(2, cells.size());
		assertEquals("2", Bytes.toString(CellUtil.cloneValue(cells.get(1))));
	}

	@Test
	public void deletesRowsFamiliesAndColumns() {
		for (String row : new String[] { "a1", "a2", "b1", "b2", "c1" }) {
			put(row, "f1", "q1", "1");
			put(row, "f1", "q2", "2");
			put(row, "f2", "q", "3");
		}
		// The three calls narrow step by step: the whole row c1, then family f2 of a1, then the
		// single column f1:q1 of a1, leaving {q2=2}.
		HbaseUtils.del(T, "c1");
		HbaseUtils.del(T, "a1", "f2");
		HbaseUtils.del(T, "a1", "f1", "q1");
		assertEquals("{q2=2}", HbaseUtils.query(T, "a1", "f1").gets().toString());
		assertTrue(HbaseUtils.query(T, "a1").gets("f2").isEmpty());

		// Deleting both families empties a2, so it leaves the row list. Only the listed qualifiers
		// of b1's f1 go, and its f2 cell keeps b1 alive.
		HbaseUtils.dels(T, "a2", Arrays.asList("f1", "f2"));
		HbaseUtils.dels(T, "b1", "f1", Arrays.asList("q1", "q2"));
		assertEquals("{q=3}", HbaseUtils.query(T, "b1").gets("f2").toString());
		assertEquals(Arrays.asList("a1", "b1", "b2"), rows());

		// Deletes the two rows a1 and b2, leaving only b1.
		HbaseUtils.dels(T, Arrays.asList("a1", "b2"));
		assertEquals(Arrays.asList("b1"), rows());
		// rowKey "b" acts as a start row, so dels removes every row from b onward, here b1, and
		// the table ends empty.
		CommonCriteria criteria = new CommonCriteria(T);
		criteria.rowKey("b");
		HbaseUtils.dels(criteria);
		assertEquals(0, rows().size());
	}

	@Test
	public void batchRunsEachActionInOrder() {
		put("r2", "f1", "q", "2");
		put("r3", "f1", "q", "3");
		// One batch mixes a Put, a Delete and a Get. The results array has one slot per action,
		// and slot 2 receives the Result of the Get on r3.
		Put p = new Put(Bytes.toBytes("r1"));
		p.addColumn(Bytes.toBytes("f1"), Bytes.toBytes("q"), Bytes.toBytes("1"));
		List<Row> actions = Arrays.<Row> asList(p, new Delete(Bytes.toBytes("r2")),
				new Get(Bytes.toBytes("r3")));
		Object[] results = new Object[3];
		HbaseUtils.batch(T, actions, results);
		assertEquals(Arrays.asList("r1", "r3"), rows());
		assertArrayEquals(Bytes.toBytes("3"),
				((Result) results[2]).getValue(Bytes.toBytes("f1"), Bytes.toBytes("q")));
	}
}
