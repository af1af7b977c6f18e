/*
 * Describes one cell write: the table, row, family and qualifier inherited from BaseForm, plus a
 * value and a time-to-live. create makes the table when it is absent and then applies the family
 * through HbaseUtils.modFamily. getPut turns the fields into an HBase Put stamped with the current
 * time.
 */
package com.talrono.test.hbase.form;

import com.talrono.test.hbase.utils.HbaseUtils;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class InsertForm extends BaseForm {
	/**
	 * All TTLs are milliseconds; for example, TTL_DAY is 24*60*60*1000 = 86400000.
	 */
	public static long TTL_LONG = 315360000000L;  // 3650 days
	public static long TTL_MID = 2592000000L;  // 30 days
	public static long TTL_SHORT = 86400000L;  // 1 day 
	public static long TTL_FAST = 300000L;  // 5 min
	public static long TTL_5MIN = 300000L;  // 5 min
	public static long TTL_HOUR = 3600000L;  // 1 hour
	public static long TTL_DAY = 86400000L;  // 1 day
	public static long TTL_WEEK = 604800000L;  // 1 week
	public static long TTL_MONTH = 2678400000L;  // 31 days
	public static long TTL_YEAR = 31104000000L;  // 360 days

	public InsertForm(String tableName) {
		super(tableName);
	}

	public InsertForm value(String value) {
		this.value = value;
		return this;
	}

	public InsertForm ttl(Long ttl) {
		// A null ttl keeps the current value, which starts at TTL_FAST (five minutes).
		if (ttl != null) {
			this.ttl = ttl;
		}
		return this;
	}

	protected String value;
	protected long ttl = TTL_FAST;
	protected boolean force = true;

	public void create() {
		if (!HbaseUtils.existsTable(tableName)) {
			HbaseUtils.create(tableName);
		}
		HbaseUtils.modFamily(tableName, family);
	}

	public Put getPut() {
		Put put = new Put(Bytes.toBytes(rowKey));
		long ts = System.currentTimeMillis();
		put.addColumn(Bytes.toBytes(family),
				qualifier == null ? null : Bytes.toBytes(qualifier), ts,
				Bytes.toBytes(value));
		// The TTL applies to the cells of this Put, in milliseconds.
		put.setTTL(ttl);
		return put;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}
}
