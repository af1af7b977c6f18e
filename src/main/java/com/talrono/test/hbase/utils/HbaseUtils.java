/*
 * Static helpers that turn table names, row keys, families and qualifiers into HBase Get, Put,
 * Delete and Scan objects and run them through HbaseHelper. Data operations pass a TableAction
 * callback to HbaseHelper.doTableAction, or a ScanAction to doScanAction, and schema operations
 * pass an AdminAction to doAdminAction; no state is kept between calls. The many overloads of
 * query, insert and del funnel into a few core methods: query(BaseForm) and query(CommonCriteria)
 * for reads, insert(List or InsertForm) for writes, and del with a qualifier or dels with a key
 * list for deletes. IOExceptions raised inside callbacks are rethrown as IllegalArgumentException
 * with the cause attached.
 */
package com.talrono.test.hbase.utils;

import com.talrono.test.hbase.criteria.CommonCriteria;
import com.talrono.test.hbase.form.BaseForm;
import com.talrono.test.hbase.form.GetResult;
import com.talrono.test.hbase.form.InsertForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * hbase公共方法
 *
 */
public class HbaseUtils {
	/**
	 * Reads one whole row with a single Get and returns the raw Result rather than a GetResult
	 * wrapper.
	 */
	public static Result scan(String tableName, String rowKey) {
		Get g = new Get(Bytes.toBytes(rowKey));
		return get(tableName,g);
	}
	
	public static GetResult query(String tableName, String rowKey) {
		return query(new BaseForm(tableName).rowKey(rowKey));
	}

	public static GetResult query(String tableName, String rowKey, String family) {
		return query(new BaseForm(tableName).rowKey(rowKey).family(family));
	}

	public static GetResult query(String tableName, String rowKey, String family, String qualifier) {
		return query(new BaseForm(tableName).rowKey(rowKey).family(family).qualifier(qualifier));
	}

	/**
	 * The form builds its own Get; family and qualifier are read from the form only to be handed
	 * to the GetResult wrapper together with the raw Result.
	 */
	public static GetResult query(BaseForm form) {
		String tableName = form.getTableName();
		String family = form.getFamily();
		String qualifier = form.getQualifier();
		Result r = get(tableName,form.getGet());
		return new GetResult(r).family(family).qualifier(qualifier);
	}
	
	/**
	 * Runs the criteria query and keeps only each row's key, in the order the results come back;
	 * dels(CommonCriteria) relies on this to find the rows to delete.
	 */
	public static List<String> queryRowKey(CommonCriteria criteria){
		List<GetResult> grs = query(criteria);
		List<String> rowKeys = new ArrayList<String>();
		for (GetResult gr : grs) {
			rowKeys.add(gr.getRowKey());
		}
		return rowKeys;
	}
	
	/**
	 * isScanOnce selects scanOnce, whose callback returns false, instead of scan, whose callback
	 * returns true; both run the Scan object the criteria supplies.
	 */
	public static List<GetResult> query(CommonCriteria criteria){
		String tableName = criteria.getTableName();
		String family = criteria.getFamily();
		String qualifier = criteria.getQualifier();
		Scan scan = criteria.getScan();
		if(criteria.isScanOnce()) {
			return HbaseUtils.scanOnce(tableName, family, qualifier, scan);
		}else {
			return HbaseUtils.scan(tableName, family, qualifier, scan);
		}
	}
	
	public static void insert(String tableName,String rowKey,String family,Map<String,?> beanMap){
		insert(tableName, rowKey, family, beanMap, null);
	}

	/**
	 * Turns each map entry into one InsertForm for the same row and family, the key becoming the
	 * qualifier, and writes them all in one batched put. For example, {name=Tom, age=30} with row
	 * r1 and family c gives cells c:name=Tom and c:age=30 on r1. The ttl goes to every form; the
	 * four-argument overload passes null.
	 */
	public static void insert(String tableName,String rowKey,String family,Map<String,?> beanMap,Long ttl){
		List<InsertForm> forms = new ArrayList<InsertForm>();
		for(Map.Entry<String, ?> entry:beanMap.entrySet()) {
			String qualifier = entry.getKey();
			// Concatenating with an empty string turns any value into text, so an Integer 30 is
			// stored as "30" and a null value as the text "null".
			String value = entry.getValue() + "";
			InsertForm form = new InsertForm(tableName);
			form.rowKey(rowKey).family(family).qualifier(qualifier);
			form.value(value).ttl(ttl);
			forms.add(form);
		}
		HbaseUtils.insert(forms);
	}
	
	public static void insert(String tableName,String rowKey,String family,String qualifier,String value,Long ttl){
		InsertForm form = new InsertForm(tableName);
		form.rowKey(rowKey).family(family).qualifier(qualifier);
		form.value(value).ttl(ttl);
		HbaseUtils.insert(form);
	}

	/**
	 * The table name is taken from the first form only, so every Put goes to that table whatever
	 * later forms name; an empty list leaves the name null when put is called.
	 */
	public static void insert(List<InsertForm> inserts) {
		String tableName = null;
		List<Put> puts = new ArrayList<Put>();
		for(InsertForm form : inserts) {
			if(tableName == null) {
				tableName = form.getTableName();
			}
			puts.add(form.getPut());
		}
		HbaseUtils.put(tableName, puts);
	}

	public static void insert(InsertForm insert) {
		String tableName = insert.getTableName();
		HbaseUtils.put(tableName, insert.getPut());
	}
	
	public static void del(String tableName,String rowKey) {
		HbaseUtils.del(tableName, rowKey,  null , null);
	}

	public static void del(String tableName,String rowKey,String family) {
		HbaseUtils.del(tableName, rowKey,  family , null);
	}	
	
	/**
	 * Builds one Delete whose scope narrows with the arguments: no family removes the whole row, a
	 * family without a qualifier removes that family on the row, and both together remove just
	 * that column. A qualifier given with a null family is ignored, so the whole row is removed.
	 */
	public static void del(String tableName,String rowKey,String family,String qualifier) {
		Delete del = new Delete(Bytes.toBytes(rowKey));
		if(family!=null) {
			if(qualifier==null) {
				del.addFamily(Bytes.toBytes(family));
			}else {
				del.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));
			}
		}
		HbaseUtils.delete(tableName, del);
	}
	
	/**
	 * Deletes whole rows: the criteria are first run as a query to collect row keys, then one
	 * Delete per key is sent in a single batch; when nothing matches, an empty list of Deletes is
	 * sent.
	 */
	public static void dels(CommonCriteria criteria) {
		String tableName = criteria.getTableName();
		List<String> rowKeys = queryRowKey(criteria);
		HbaseUtils.dels(tableName, rowKeys);
	}
	
	public static void dels(String tableName,List<String> rowKeys) {
		List<Delete> dels = new ArrayList<Delete>();
		for(String rowKey : rowKeys) {
			Delete del = new Delete(Bytes.toBytes(rowKey));
			dels.add(del);
		}
		HbaseUtils.delete(tableName, dels);
	}
	
	/**
	 * Builds one Delete for the row that covers every listed family; with an empty list the Delete
	 * names no family and removes the whole row.
	 */
	public static void dels(String tableName,String rowKey,List<String> familys) {
		Delete del = new Delete(Bytes.toBytes(rowKey));
		for(String family : familys) {
			del.addFamily(Bytes.toBytes(family));
		}
		HbaseUtils.delete(tableName, del);
	}

	/**
	 * Every listed qualifier is taken from the single given family, each adding one column to the
	 * same row Delete.
	 */
	public static void dels(String tableName,String rowKey,String family,List<String> qualifiers) {
		Delete del = new Delete(Bytes.toBytes(rowKey));
		for(String qualifier : qualifiers) {
			del.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));
		}
		HbaseUtils.delete(tableName, del);
	}
	
	/**
	 * 关联到指定表后执行put
	 * 
	 * @param tableName
	 *            要put的表的表名
	 * @param put
	 */
	public static void put(final String tableName,final Put put) {
		// The Put runs inside a TableAction callback; doTableAction supplies the Table, and an
		// IOException becomes an IllegalArgumentException naming the table.
		HbaseHelper.doTableAction(tableName, new HbaseHelper.TableAction() {
			public Object doAction(Table table) {
				try {
					table.put(put);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("表[" + tableName + "]put操作失败,原因:" + e.getMessage(), e);
				}
				return null;
			}
		});
	}
	
	/**
	 * Sends the whole list through one Table.put call, which is how insert(List) batches its
	 * writes.
	 */
	public static void put(final String tableName,final List<Put> puts) {
		HbaseHelper.doTableAction(tableName, new HbaseHelper.TableAction() {
			public Object doAction(Table table) {
				try {
					table.put(puts);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("表[" + tableName + "]put操作失败,原因:" + e.getMessage(), e);
				}
				return null;
			}
		});
	}

	/**
	 * results must be an array the same size as actions; Table.batch fills each slot with the
	 * outcome of the action at the same index. InterruptedException is converted to
	 * IllegalArgumentException just like IOException.
	 */
	public static void batch(final String tableName, final List<? extends Row> actions, final Object[] results) {
		HbaseHelper.doTableAction(tableName, new HbaseHelper.TableAction() {
			public Object doAction(Table table) {
				try {
					table.batch(actions, results);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("表[" + tableName + "]batch操作失败,原因:" + e.getMessage(), e);
				}
				catch (InterruptedException e) {
					throw new IllegalArgumentException("表[" + tableName + "]batch操作失败,原因:" + e.getMessage(), e);
				}
				return null;
			}
		});
	}

	public static void delete(final String tableName,final Delete del) {
		HbaseHelper.doTableAction(tableName, new HbaseHelper.TableAction() {
			public Object doAction(Table table) {
				try {
					table.delete(del);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("表[" + tableName + "]put操作失败,原因:" + e.getMessage(), e);
				}
				return null;
			}
		});
	}
	
	/**
	 * All Deletes travel in one Table.delete call; dels(String, List) depends on this for its
	 * batch.
	 */
	public static void delete(final String tableName,final List<Delete> dels) {
		HbaseHelper.doTableAction(tableName, new HbaseHelper.TableAction() {
			public Object doAction(Table table) {
				try {
					table.delete(dels);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("表[" + tableName + "]put操作失败,原因:" + e.getMessage(), e);
				}
				return null;
			}
		});
	}

	/**
	 * Casts whatever doTableAction hands back to the Result produced in the callback; a row that
	 * does not exist gives an empty Result rather than null.
	 */
	public static Result get(final String tableName,final Get get) {
		return (Result)HbaseHelper.doTableAction(tableName, new HbaseHelper.TableAction() {
			public Object doAction(Table table) {
				try {
					return table.get(get);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("表[" + tableName + "]put操作失败,原因:" + e.getMessage(), e);
				}
			}
		});
	}
	/**
	 * 
	 * @param tableName
	 * @param family
	 * @param qualifier
	 * @param scan
	 * @return 可以响应stopRow
	 */
	public static List<GetResult> scan(final String tableName,final String family,final String qualifier,Scan scan) {
		// The list is filled from inside the callback, which is why it is final; each row is
		// wrapped in a GetResult carrying the requested family and qualifier.
		final List<GetResult> ress = new ArrayList<GetResult>();
		HbaseHelper.doScanAction(tableName, scan, new HbaseHelper.ScanAction() {
			public boolean doAction(Result result) {
				ress.add(new GetResult(result).family(family).qualifier(qualifier));
				return true;
			}
		});
		return ress;
	}
	
	/**
	 * 
	 * @param tableName
	 * @param family
	 * @param qualifier
	 * @param scan
	 * @return 可以响应stopRow
	 */
	public static List<GetResult> scanOnce(final String tableName,final String family,final String qualifier,Scan scan) {
		final List<GetResult> ress = new ArrayList<GetResult>();
		HbaseHelper.doScanAction(tableName, scan, new HbaseHelper.ScanAction() {
			public boolean doAction(Result result) {
				ress.add(new GetResult(result).family(family).qualifier(qualifier));
				// This false return is the only difference from scan; doScanAction receives it
				// after the first row, so how it treats false decides how many rows end up in the
				// list.
				return false;
			}
		});
		return ress;
	}
	
	/**
	 * Scans the whole table, narrowed only by the filter, and gathers the cells of one
	 * family:qualifier column across all rows. A row lacking that column gives an empty list, so
	 * nothing is added for it.
	 */
	public static List<Cell> scanCells(final String tableName,final String family,final String qualifier,Filter filter) {
		Scan scan = new Scan();
		scan.setFilter(filter);
		final List<Cell> cells = new ArrayList<Cell>();
		HbaseHelper.doScanAction(tableName, scan, new HbaseHelper.ScanAction() {
			public boolean doAction(Result result) {
				List<Cell> cs = result.getColumnCells(Bytes.toBytes(family), Bytes.toBytes(qualifier));
				cells.addAll(cs);
				return true;
			}
		});
		return cells;
	}
	
	/**
	 * Multi-row get: the returned array holds one Result per Get, in the same order as the list.
	 */
	public static Result[] get(final String tableName,final List<Get> gets) {
		return (Result[])HbaseHelper.doTableAction(tableName, new HbaseHelper.TableAction() {
			public Object doAction(Table table) {
				try {
					return table.get(gets);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("表[" + tableName + "]put操作失败,原因:" + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Create a new table and default column family name
	 * 
	 * @param tableName
	 *            表名
	 */
	public static void create(final String tableName) {
		HbaseUtils.create(tableName, null);
	}

	/**
	 * Create a new table by family name
	 * 
	 * @param tableName
	 *            表名
	 * @param family
	 *            列族名
	 */
	public static void create(final String tableName, String family) {
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(tableName));
		// A null family falls back to the family named c, so create(tableName) makes a one-family
		// table; createTable then replaces any existing table of that name.
		if (family == null) {
			family = "c";
		}
		table.addFamily(new HColumnDescriptor(family));
		HbaseUtils.createTable(table);
	}

	/**
	 * Create a new table
	 * 
	 * @param table
	 *            表描述信息
	 */
	public static Object createTable(final HTableDescriptor table) {
		// Because of the existence check, creating a table that already exists discards all its
		// rows and its schema.
		return HbaseHelper.doAdminAction(new HbaseHelper.AdminAction() {
			public Object doAction(Admin admin) {
				try {
					// An existing table is disabled and deleted before being created again
					if (admin.tableExists(table.getTableName())) {
						admin.disableTable(table.getTableName());
						admin.deleteTable(table.getTableName());
					}
					admin.createTable(table);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("", e);
				}
				return null;
			}
		});
	}

	/**
	 * Delete table
	 * 
	 * @param tableName
	 *            表名
	 */
	public static void drop(final String tableName) {
		// The bare descriptor only carries the table name; dropTable does nothing when the table
		// does not exist.
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(tableName));
		HbaseUtils.dropTable(table);
	}
	
	public static Object dropTable(final HTableDescriptor table) {
		return HbaseHelper.doAdminAction(new HbaseHelper.AdminAction() {
			public Object doAction(Admin admin) {
				try {
					// The table has to be disabled before it can be deleted
					if (admin.tableExists(table.getTableName())) {
						admin.disableTable(table.getTableName());
						admin.deleteTable(table.getTableName());
					}
				}
				catch (IOException e) {
					throw new IllegalArgumentException("", e);
				}
				return null;
			}
		});
	}

	/**
	 * Removes the column family named columnName, the same operation delFamily performs.
	 */
	public static void drop(final String tableName,final String columnName) {
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(tableName));
		HbaseUtils.dropColumn(table, Bytes.toBytes(columnName));
	}
	
	/**
	 * Calls the deprecated Admin.deleteColumn; any IOException from it is rethrown as
	 * IllegalArgumentException with an empty message.
	 */
	@SuppressWarnings("deprecation")
	public static Object dropColumn(final HTableDescriptor table, final byte[] columnName) {
		return HbaseHelper.doAdminAction(new HbaseHelper.AdminAction() {
			public Object doAction(Admin admin) {
				try {
					TableName tableName = table.getTableName();
					admin.deleteColumn(tableName, columnName);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("", e);
				}
				return null;
			}
		});
	}

	/**
	 * Judge a table whether exists
	 * 
	 * @param tableName
	 *            表名
	 */
	public static boolean existsTable(final String tableName) {
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(tableName));
		return HbaseUtils.existsTable(table);
	}
	
	@SuppressWarnings("deprecation")
	public static boolean existsTable(final HTableDescriptor table) {
		// Unboxes the Boolean returned from the callback; the descriptor is used only for its
		// name.
		return (Boolean)HbaseHelper.doAdminAction(new HbaseHelper.AdminAction() {
			public Object doAction(Admin admin) {
				try {
					return admin.tableExists(table.getTableName());
				}
				catch (IOException e) {
					throw new IllegalArgumentException("", e);
				}
			}
		});
	}

	/**
	 * Increase a new family
	 * 
	 * @param tableName
	 *            表名
	 * @param family
	 *            列族名
	 */
	public static void addFamily(final String tableName,String family) {
		// modifyColumn adds the family and keeps the table's other families.
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(tableName));
		// A null family defaults to c, the same default create uses.
		if (family == null) {
			family = "c";
		}
		HbaseUtils.modifyColumn(table, new HColumnDescriptor(family));
	}

	/**
	 * Delete a family
	 * 
	 * @param tableName
	 *            表名
	 * @param family
	 *            列族名
	 */
	public static void delFamily(final String tableName,final String family) {
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(tableName));
		HbaseUtils.dropColumn(table, Bytes.toBytes(family));
	}

	/**
	 * Modify the family to see whether the family is exist,if not, add
	 * 
	 * @param tableName
	 *            表名
	 * @param family
	 *            列族名
	 */
	public static void modFamily(final String tableName,final String family) {
		// The new HColumnDescriptor holds default settings, so on an existing family the family's
		// descriptor is replaced by one with those defaults.
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(tableName));
		HColumnDescriptor column = new HColumnDescriptor(family);
		HbaseUtils.modifyColumn(table, column);
	}
	
	/**
	 * Replaces the table's schema with the given descriptor. The missing-table
	 * IllegalArgumentException is thrown inside the try but is not an IOException, so it escapes
	 * the catch with its own message.
	 */
	@SuppressWarnings("deprecation")
	public static Object modifyTable(final HTableDescriptor table) {
		return HbaseHelper.doAdminAction(new HbaseHelper.AdminAction() {
			public Object doAction(Admin admin) {
				try {
					TableName tableName = table.getTableName();
					if (!admin.tableExists(tableName)) {
						throw new IllegalArgumentException("表[" + tableName + "]不存在.");
					}
					admin.modifyTable(tableName, table);
				}
				catch (IOException e) {
					throw new IllegalArgumentException("", e);
				}
				return null;
			}
		});
	}
	
	/**
	 * Three cases: a missing table is created holding only this family; a table that already has
	 * the family gets that family's descriptor replaced; otherwise the family is added next to the
	 * existing ones. For example, modFamily("t", "d") on a table with only c leaves families c and
	 * d.
	 */
	public static Object modifyColumn(final HTableDescriptor table, final HColumnDescriptor column) {
		return HbaseHelper.doAdminAction(new HbaseHelper.AdminAction() {
			public Object doAction(Admin admin) {
				try {
					TableName tableName = table.getTableName();
					if (!admin.tableExists(tableName)) {
						table.addFamily(column);
						admin.createTable(table);
					}
					else if (admin.getTableDescriptor(tableName).getFamily(column.getName()) != null) {
						admin.modifyColumn(tableName, column);
					}
					else {
						admin.addColumn(tableName, column);
					}
				}
				catch (IOException e) {
					throw new IllegalArgumentException("", e);
				}
				return null;
			}
		});
	}
}
