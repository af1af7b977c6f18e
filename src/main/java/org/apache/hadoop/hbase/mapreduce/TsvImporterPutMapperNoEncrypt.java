/*
 * Turns each delimited text line into one HBase Put whose row key is built from chosen fields and
 * whose cell holds the raw line. doSetup reads the Base64-encoded field separator, column family,
 * key field list and per-position key rules, and must run before map. For each position,
 * buildRowkey takes a field or the current time, passes it through that position's rule in
 * Strategy (reverse or date conversion), joins the parts with the key separator and appends a
 * digest of the whole line. Invalid input raises IllegalArgumentException, which map either counts
 * as a bad line or rethrows as IOException, depending on the skip flag.
 */
package org.apache.hadoop.hbase.mapreduce;

import com.talrono.test.hbase.utils.MD5DigestDemo;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Maps delimited text lines to Puts, building the row key from configured
 * columns; values are stored unencrypted.
 * 
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public class TsvImporterPutMapperNoEncrypt extends
		Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {
	public static final String CF_DEFAULT = "cf";
	/**
	 * Default row key separator; the field separator defaults to a tab in doSetup instead.
	 */
	public static final String SEP_DEFAULT = "|";
	public static final boolean WRITE_TO_WAL_DEFAULT = false;

	private String columnFamily = CF_DEFAULT;

	// key column indexs,
	// ',' separated, the element is int value(which indicate column
	// index) or 'ts'(which indicate the current timestamp in millis)
	// such as: 0,ts
	private String keyIndexs = "0";

	// key column strategies
	// ',' separated, the element is
	// 'r':reverse,
	// 'sl':string format date to linux long
	// 'ls':linux long to string format date
	// 'ss':string format date from one format to another
	private String keyStrategies = "0";

	private boolean isWriteToWAL = false;

	// value's separator
	private String separator = SEP_DEFAULT;

	// key's separator
	private String rowKeySeparator = SEP_DEFAULT;

	private boolean skipBadLines;

	private Counter badLineCount;

	/**
	 * One entry per row key position; position i also selects the i-th rule in strategy.
	 */
	private String[] columnK;

	/**
	 * Rewrite rule per key position; no encryption step follows it.
	 */
	private Strategy strategy;

	public boolean getSkipBadLines() {
		return this.skipBadLines;
	}

	public Counter getBadLineCount() {
		return this.badLineCount;
	}

	public void incrementBadLineCount(int count) {
		this.badLineCount.increment(count);
	}

	@Override
	protected void setup(Context context) {
		doSetup(context);
	}

	protected void doSetup(Context context) {

		Configuration conf = context.getConfiguration();

		separator = conf.get("importtsv.separator");
		if (separator == null) {
			separator = "\t";
		} else {
			// Base64-decoded, with the decoded bytes read in the platform default charset.
			separator = new String(Base64.decode(separator));
		}

		columnFamily = conf.get("importtsv.columnFamily", CF_DEFAULT);
		keyIndexs = conf.get("importtsv.rowkey.indexs", "0,ts");
		// With "r," split drops the empty trailing entry, so only position 0 is reversed and the
		// ts part is left as is.
		keyStrategies = conf.get("importtsv.rowkey.strategies", "r,");
		rowKeySeparator = conf.get("importtsv.rowkey.separator", SEP_DEFAULT);
		isWriteToWAL = conf.getBoolean("importtsv.wal.writetowal",
				WRITE_TO_WAL_DEFAULT);

		skipBadLines = context.getConfiguration().getBoolean(
				"importtsv.skip.bad.lines", true);
		badLineCount = context.getCounter("ImportTsv", "Bad Lines");

		// Entries are not trimmed; a non-number fails in parseInt with NumberFormatException, an
		// IllegalArgumentException, so the line is treated as bad.
		columnK = keyIndexs.split(",");
		strategy = new Strategy(keyStrategies);
	}

	@Override
	public void map(LongWritable offset, Text value, Context context)
			throws IOException {
		ImmutableBytesWritable rowKey;
		Put p;
		try {
			// Text.toString decodes the line as UTF-8.
			String val = "" + value;
			String row = buildRowkey(val);
			if (row == null) {
				throw new IllegalArgumentException("rowkey不能为空.");
			}
			rowKey = new ImmutableBytesWritable(Bytes.toBytes(row));
			p = new Put(rowKey.copyBytes());
			p.setWriteToWAL(isWriteToWAL);
			// The raw line is stored as the value, in UTF-8 like the key. Only the key is
			// transformed.
			p.add(Bytes.toBytes(columnFamily), null, Bytes.toBytes(val));

			context.write(rowKey, p);
		} catch (IllegalArgumentException e) {
			if (skipBadLines) {
				incrementBadLineCount(1);
				return;
			} else {
				throw new IOException(e);
			}
		} catch (NoSuchAlgorithmException e) {
			if (skipBadLines) {
				incrementBadLineCount(1);
				return;
			} else {
				throw new IOException(e);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored, but the line is neither written nor counted.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Example with defaults and a tab separator: "13800001111\tx" gives "11110000831|" then the
	 * current millis and "|", followed by the digest of the line.
	 */
	private String buildRowkey(String val) throws NoSuchAlgorithmException {
		// The separator is a literal. Trailing empty fields are dropped, so only a line made only
		// of separators yields zero fields.
		String[] values = val.split(Pattern.quote(separator));
		if (values == null || values.length == 0) {
			return null;
		}
		// 分离组装主键
		int clen = columnK.length;
		StringBuilder row = new StringBuilder(200);
		for (int i = 0; i < clen; i++) {
			String part = columnK[i];
			// A blank entry, such as the middle one in "0,,ts", ends the key as bad before
			// parseInt is reached.
			if (part.trim().length() == 0) {
				return null;
			}

			// 时间戳(ts)
			if (part.equalsIgnoreCase("ts")) {
				// Each ts entry reads the clock separately.
				part = System.currentTimeMillis() + "";
			} else {
				int index = Integer.parseInt(part);
				// Rejects lines with fewer fields than an index asks for, e.g. index 2 on a
				// two-field line.
				if (index >= values.length) {
					throw new IllegalArgumentException("指定列数["
							+ keyIndexs + "]大于值[" + val + "]列数,在分隔符["
							+ separator + "]");
				}

				part = values[index];
			}
			// 规则
			part = strategy.change(part, i);
			// Every part, the last included, is followed by rowKeySeparator.
			row.append(part).append(rowKeySeparator);
		}

		// The digest covers the raw line, not the transformed parts.
		row.append(MD5DigestDemo.md5Digest(val));
		return row.toString();
	}

	private interface IChange {
		public String change(String part);
	}

	/**
	 * One IChange per comma-separated entry, indexed by key position; a missing or null entry
	 * leaves the part unchanged.
	 */
	private class Strategy {
		private IChange[] changes;

		public Strategy(String keyStrategies) {
			String[] ks = keyStrategies.split(",");
			int klen = ks.length;
			changes = new IChange[klen];
			for (int i = 0; i < klen; i++) {
				String st = ks[i];
				changes[i] = buildIChange(i, st);
			}
		}

		public String change(String part, int i) {
			if (changes == null) {
				return part;
			}

			if (i > changes.length - 1) {
				return part;
			}

			IChange ic = changes[i];
			if (ic == null) {
				return part;
			} else {
				return ic.change(part);
			}
		}

		/**
		 * Blank, "o" and unknown entries yield null; startsWith is case-sensitive, so only
		 * lowercase date prefixes reach buildDateIChange.
		 */
		private IChange buildIChange(int i, String part) {
			IChange ic = null;
			if (part.trim().length() == 0) {
				return ic;
			} else if (part.equalsIgnoreCase("r")) {
				ic = new RChange();
			} else if (part.equalsIgnoreCase("o")) {// not change
			} else if (part.startsWith("ls") || part.startsWith("sl")
					|| part.startsWith("ss")) {
				ic = buildDateIChange(part);
			}
			return ic;
		}

		private IChange buildDateIChange(String part) {
			// Formats follow '|', e.g. "ss|yyyyMMdd|yyyy-MM-dd". An entry without '|', or "ss" with
			// one format, is ignored.
			String[] ss = part.split("\\|");
			if (ss.length < 2) {
				return null;
			}
			IChange ic = null;
			String type = ss[0];
			if (type.equalsIgnoreCase("ls")) {
				String format = ss[1];
				ic = new LSDateChange(format);
			} else if (type.equalsIgnoreCase("sl")) {
				String format = ss[1];
				ic = new SLDateChange(format);
			} else if (type.equalsIgnoreCase("ss") && ss.length > 2) {
				String from = ss[1];
				String to = ss[2];
				ic = new SSDateChange(from, to);
			}

			return ic;
		}
	}

	/**
	 * Reverses the part; a blank part throws, and map then counts the line as bad.
	 */
	private class RChange implements IChange {
		public synchronized String change(String part) {
			if (part == null || part.trim().length() == 0) {
				throw new IllegalArgumentException("phone number 不能为空.");
			}
			return new StringBuilder(part).reverse().toString();
		}
	}

	/**
	 * Formats epoch millis with the given pattern; any exception returns the input unchanged.
	 */
	private class LSDateChange implements IChange {

		private SimpleDateFormat sdf;

		public LSDateChange(String format) {
			sdf = new SimpleDateFormat(format);
		}

		/**
		 * synchronized because SimpleDateFormat keeps mutable state and is not thread-safe.
		 */
		public synchronized String change(String part) {
			try {
				long time = Long.parseLong(part);
				Date date = new Date(time);
				return sdf.format(date);
			} catch (Exception e) {
				return part;
			}
		}
	}

	/**
	 * Parses a date string and returns its epoch millis as text; any exception keeps the input.
	 */
	private class SLDateChange implements IChange {
		private SimpleDateFormat sdf;

		public SLDateChange(String format) {
			sdf = new SimpleDateFormat(format);
		}

		public synchronized String change(String part) {
			try {
				Date date = sdf.parse(part);
				return date.getTime() + "";
			} catch (Exception e) {
				return part;
			}
		}
	}

	/**
	 * Reformats a date between two patterns; unlike the other date rules, change is not
	 * synchronized, and only ParseException falls back to the input.
	 */
	private class SSDateChange implements IChange {
		private SimpleDateFormat fromSdf;
		private SimpleDateFormat toSdf;

		public SSDateChange(String from, String to) {
			this.fromSdf = new SimpleDateFormat(from);
			this.toSdf = new SimpleDateFormat(to);
		}

		public String change(String part) {
			try {
				Date date = fromSdf.parse(part);
				return toSdf.format(date);
			} catch (ParseException e) {
				return part;
			}

		}
	}
}
