/*
 * Builds an HBase Scan from the row key, family and qualifier inherited from BaseForm, then passes
 * it to build, which a subclass may override to adjust the scan before getScan returns it.
 */
package com.talrono.test.hbase.criteria;

import com.talrono.test.hbase.form.BaseForm;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class CommonCriteria extends BaseForm {

	public CommonCriteria(String tableName) {
		super(tableName);
	}

	private boolean scanOnce;

	public Scan getScan() {
		Scan scan = null;
		if (rowKey != null) {
			// The row key becomes the start row, so the scan runs from that key onward rather than
			// fetching one row.
			scan = new Scan(Bytes.toBytes(rowKey));
		} else {
			scan = new Scan();
		}
		if (family != null) {
			// A qualifier is used only when a family is set; on its own it is ignored.
			if (qualifier != null) {
				scan.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));
			} else {
				scan.addFamily(Bytes.toBytes(family));
			}
		}
		build(scan);
		return scan;
	}

	public void build(Scan scan) {
	}

	public void setScanOnce(boolean scanOnce) {
		this.scanOnce = scanOnce;
	}

	public boolean isScanOnce() {
		return scanOnce;
	}

}
