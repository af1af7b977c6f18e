/*
 * Maps each pipe-separated text line to one HBase Put. Lines with fewer than four fields are
 * dropped. The row key is the reversed fourth field, then the current time in milliseconds, then
 * the builder's hash code. The whole line is stored as the value in family "cf" under an empty
 * qualifier.
 */
package com.talrono.test.hbase.map;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class ImportMap extends Mapper<Object, Text, ImmutableBytesWritable, Put> {

	public static final String CF_DEFAULT = "cf";

	@Override
	public void map(Object key, Text val, Context context) throws IOException,
			InterruptedException {
		String[] rs = ("" + val).split("\\|");
		if (rs.length <= 3) {
			return;
		}
		StringBuilder sb = new StringBuilder(rs[3]).reverse();

		long curr = System.currentTimeMillis();
		// For example, fourth field "abc" gives "cba", then the millis, then the hash.
		// StringBuilder keeps Object's identity hashCode, so the suffix varies per builder.
		String nkey = sb.toString() + curr + sb.hashCode();

		ImmutableBytesWritable rowKey = new ImmutableBytesWritable(
				Bytes.toBytes(nkey));
		Put p = new Put(rowKey.copyBytes());
		// Text reuses its buffer, so only the valid part is copied
		p.add(Bytes.toBytes(CF_DEFAULT), Bytes.toBytes(""),
				Arrays.copyOf(val.getBytes(), val.getLength()));
		context.write(rowKey, p);
	}
}
