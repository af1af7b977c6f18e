/*
 * Holds a private list of HBase cells and defines no behaviour.
 */
package com.talrono.test.hbase.form;

import java.util.List;

import org.apache.hadoop.hbase.Cell;

public class GetResults {
	private List<Cell> cells;

}
