package com.talrono.test.hbase.form;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.util.Bytes;

public class BaseForm {

	public BaseForm(String tableName) {
		this.tableName = tableName;
	}

	public BaseForm rowKey(String rowKey) {
		this.rowKey = rowKey;
		return this;
	}

	public BaseForm family(String family) {
		this.family = family;
		return this;
	}

	public BaseForm qualifier(String qualifier) {
		this.qualifier = qualifier;
		return this;
	}

	protected String tableName;
	protected String rowKey;
	protected String family;
	protected String qualifier;

	/**
	 * Only the row key is fetched; family and qualifier are left to the reader of the Result.
	 */
	public Get getGet() {
		return new Get(Bytes.toBytes(rowKey));
	}

	public String getTableName() {
		return tableName;
	}

	public String getFamily() {
		return family;
	}

	public String getQualifier() {
		return qualifier;
	}
}
