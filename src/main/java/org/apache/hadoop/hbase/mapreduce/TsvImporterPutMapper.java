/*
 * Turns each delimited text line into one HBase Put whose row key is built from chosen fields and
 * whose single cell holds the whole line, transformed. doSetup reads the field separator, charset,
 * column family, key field list and the per-position key rules from the job configuration, and
 * must run before map. For each key position, buildRowkey takes a field or the current time,
 * applies that position's rewrite rule (reverse or date conversion) and then its encryption, joins
 * the parts with the key separator and ends with a digest of the raw line. buildVal then encrypts
 * the value. An IllegalArgumentException or a missing digest algorithm either counts the line as
 * bad or fails the task, depending on the skip flag.
 */
package org.apache.hadoop.hbase.mapreduce;

import com.talrono.test.hbase.utils.MD5DigestDemo;
import com.talrono.test.passwd.utils.CryptHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
 * columns and encrypting key parts and values.
 * 
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public class TsvImporterPutMapper extends
		Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {
	public static final String CF_DEFAULT = "cf";
	/**
	 * Default row key separator; the field separator defaults to a tab in doSetup instead.
	 */
	public static final String SEP_DEFAULT = "|";
	public static final boolean WRITE_TO_WAL_DEFAULT = false;

	private String columnFamily = CF_DEFAULT;
	/**
	 * Charset handed to encryptChars for both key parts and the value; set by doSetup, default
	 * gbk.
	 */
	private String charset;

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

	// rowkey encrypt
	// ',' separated, the element is
	// 'keynum':key as num encrypt
	// 'chars':chars encrypt
	// such as 'keynum,chars'
	private String keyEncrypts = "0";

	// value encrypt
	// ',' separated, the element is
	// 'chars':chars encrypt
	// such as 'chars'
	private String valueEncrypts = "0";

	private boolean isWriteToWAL = false;

	// value's separator
	private String separator = SEP_DEFAULT;

	// key's separator
	private String rowKeySeparator = SEP_DEFAULT;

	private boolean skipBadLines;

	private Counter badLineCount;

	/**
	 * One entry per row key position, taken from keyIndexs; position i also selects the i-th rule
	 * in keyStrategy and keyEncrypt.
	 */
	private String[] columnK;

	/**
	 * Rewrite rule per key position, applied before keyEncrypt.
	 */
	private AbtStrategy keyStrategy;

	private AbtStrategy keyEncrypt;

	public boolean getSkipBadLines() {
		return this.skipBadLines;
	}

	public Counter getBadLineCount() {
		return this.badLineCount;
	}

	/**
	 * badLineCount is only set in doSetup, so this needs setup to have run.
	 */
	public void incrementBadLineCount(int count) {
		this.badLineCount.increment(count);
	}

	@Override
	protected void setup(Context context) {
		doSetup(context);
	}

	protected void doSetup(Context context) {

		Configuration conf = context.getConfiguration();

		// The configured separator is Base64-decoded, and new String decodes those bytes with the
		// platform default charset.
		separator = conf.get("importtsv.separator");
		if (separator == null) {
			separator = "\t";
		} else {
			separator = new String(Base64.decode(separator));
		}

		charset = conf.get("importtsv.charset", "gbk");
		columnFamily = conf.get("importtsv.columnFamily", CF_DEFAULT);

		keyIndexs = conf.get("importtsv.rowkey.indexs", "0,ts");
		// With the default "r," split drops the trailing empty entry, so only position 0 (the
		// first field) is reversed and the ts part at position 1 gets no rule.
		keyStrategies = conf.get("importtsv.rowkey.strategies", "r,");
		// By default position 0 goes through encryptKeyNums and position 1 (the timestamp) through
		// encryptChars.
		keyEncrypts = conf.get("importtsv.rowkey.encrypts", "keynum,chars");
		// Only the exact value "chars" encrypts values; see buildVal.
		valueEncrypts = conf.get("importtsv.value.encrypts", "chars");
		rowKeySeparator = conf.get("importtsv.rowkey.separator", SEP_DEFAULT);

		isWriteToWAL = conf.getBoolean("importtsv.wal.writetowal",
				WRITE_TO_WAL_DEFAULT);

		skipBadLines = context.getConfiguration().getBoolean(
				"importtsv.skip.bad.lines", true);
		badLineCount = context.getCounter("ImportTsv", "Bad Lines");

		// Entries are not trimmed, so " ts" is not a timestamp; a non-number fails in
		// Integer.parseInt with NumberFormatException, which is an IllegalArgumentException and so
		// marks the line bad in map.
		columnK = keyIndexs.split(",");
		keyStrategy = new KeyStrategy(keyStrategies);
		keyEncrypt = new KeyEncrypt(keyEncrypts);
	}

	@Override
	public void map(LongWritable offset, Text value, Context context)
			throws IOException {
		ImmutableBytesWritable rowKey;
		Put p;
		try {
			// Concatenation calls Text.toString, which decodes the line as UTF-8.
			String val = "" + value;
			String row = buildRowkey(val);
			if (row == null) {
				throw new IllegalArgumentException("rowkey不能为空.");
			}
			String nval = buildVal(val);
			rowKey = new ImmutableBytesWritable(Bytes.toBytes(row));
			p = new Put(rowKey.copyBytes());
			p.setWriteToWAL(isWriteToWAL);
			// The value is the whole line after buildVal, in UTF-8 like the key.
			p.add(Bytes.toBytes(columnFamily), null, Bytes.toBytes(nval));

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
			// The interrupt flag is restored, but the line is neither written nor counted as bad.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Encrypts the whole line only when valueEncrypts equals "chars" ignoring case; a list such as
	 * "keynum,chars", any other word or a blank setting returns the line unchanged.
	 */
	private String buildVal(String val) {
		if (valueEncrypts != null && valueEncrypts.trim().length() != 0) {
			try {
				if (valueEncrypts.equalsIgnoreCase("chars")) {
					return CryptHelper.encryptChars(val, charset);
				}// 可以扩展
			} catch (UnsupportedEncodingException e) {
				// Rethrown as IllegalArgumentException so map counts or rethrows it like any other
				// bad line.
				throw new IllegalArgumentException("不支持字符集["
						+ e.getMessage() + "]." + e);
			}
		}

		return val;
	}

	/**
	 * Example with defaults and a tab separator: "13800001111\tx" gives part 0 "11110000831"
	 * (reversed, then encryptKeyNums) and part 1 the current millis (then encryptChars), joined as
	 * part0|part1| plus the digest of the line. A null return marks the line bad.
	 */
	private String buildRowkey(String val) throws NoSuchAlgorithmException {
		// split takes the separator quoted, as a literal, and drops trailing empty fields. An
		// empty line still yields one empty field, so this check only catches lines made only of
		// separators.
		String[] values = val.split(Pattern.quote(separator));
		if (values == null || values.length == 0) {
			return null;
		}
		// 分离组装主键
		int clen = columnK.length;
		StringBuilder row = new StringBuilder(200);
		for (int i = 0; i < clen; i++) {
			String part = columnK[i];

			// 时间戳(ts)
			if (part.equalsIgnoreCase("ts")) {
				// Each ts entry reads the clock separately, so two ts positions in one key can
				// differ.
				part = System.currentTimeMillis() + "";
			} else {
				int index = Integer.parseInt(part);
				// A line with fewer fields than an index, e.g. index 3 on a two-field line, is
				// rejected.
				if (index >= values.length) {
					throw new IllegalArgumentException("指定列数["
							+ keyIndexs + "]大于值[" + val + "]列数,在分隔符["
							+ separator + "]");
				}

				part = values[index];
			}

			if (part == null) {
				return null;
			}
			// 规则
			part = keyStrategy.change(part, i);
			// 加密
			part = keyEncrypt.change(part, i);

			// A null from the encryption step ends the key, and map treats the line as bad.
			if (part == null) {
				return null;
			}

			// Every part, the last included, is followed by rowKeySeparator, so the digest comes
			// after a separator.
			row.append(part).append(rowKeySeparator);
		}

		// The digest is computed over the raw line, not over the transformed parts.
		row.append(MD5DigestDemo.md5Digest(val));
		return row.toString();
	}

	/**
	 * Holds one IChange per comma-separated entry, indexed by key position; subclasses decide how
	 * an entry text becomes an IChange.
	 */
	private abstract class AbtStrategy {
		private IChange[] changes;

		public AbtStrategy(String keyStrategies) {
			// split drops trailing empty entries, so "r," has length 1; an empty entry in the
			// middle stays and maps to null.
			String[] ks = keyStrategies.split(",");
			int klen = ks.length;
			changes = new IChange[klen];
			for (int i = 0; i < klen; i++) {
				String st = ks[i];
				// buildIChange runs inside the base constructor, before subclass fields are set;
				// the overrides here use only their arguments.
				changes[i] = buildIChange(i, st);
			}
		}

		/**
		 * A position past the end of the array, or with a null entry, returns the part unchanged;
		 * calls are serialised on this strategy object.
		 */
		public synchronized String change(String part, int i) {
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

		protected abstract IChange buildIChange(int i, String part);

	}

	private class KeyStrategy extends AbtStrategy {
		public KeyStrategy(String keyStrategies) {
			super(keyStrategies);
		}

		/**
		 * Blank, "o" and unknown entries yield null, meaning no change at that position.
		 */
		@Override
		protected IChange buildIChange(int i, String part) {
			IChange ic = null;
			if (part.trim().length() == 0) {
			} else if (part.equalsIgnoreCase("r")) {
				ic = new RChange();
			} else if (part.equalsIgnoreCase("o")) {// not change
			} else if (part.startsWith("ls") || part.startsWith("sl")
					|| part.startsWith("ss")) {
				// startsWith is case-sensitive, so only lowercase prefixes get here, although
				// buildDateIChange then compares the type ignoring case.
				ic = buildDateIChange(part);
			}
			return ic;
		}

		private IChange buildDateIChange(String part) {
			// A date entry carries its formats after '|', e.g. "sl|yyyyMMdd" or
			// "ss|yyyyMMdd|yyyy-MM-dd". An entry with no '|', or "ss" with one format, is ignored.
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

	private class KeyEncrypt extends AbtStrategy {
		public KeyEncrypt(String keyStrategies) {
			super(keyStrategies);
		}

		/**
		 * Blank or unknown entries yield null, so that key position is left unencrypted.
		 */
		@Override
		protected IChange buildIChange(int i, String part) {
			IChange ic = null;
			if (part.trim().length() == 0) {
			} else if (part.equalsIgnoreCase("keynum")) {
				ic = new KeyNumEncrypt();
			} else if (part.equalsIgnoreCase("chars")) {
				ic = new CharsEncrypt();
			}
			return ic;
		}
	}

	private interface IChange {
		public String change(String part);
	}

	/**
	 * Reverses the part; a blank part throws, which map counts as a bad line.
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
	 * Reads the part as epoch millis and formats it with the given pattern; any exception, such as
	 * a non-numeric part, returns the part unchanged.
	 */
	private class LSDateChange implements IChange {
		private SimpleDateFormat sdf;

		public LSDateChange(String format) {
			sdf = new SimpleDateFormat(format);
		}

		public String change(String part) {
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
	 * Parses the part with the given pattern and returns the epoch millis as a decimal string; if
	 * parsing fails, the part is kept.
	 */
	private class SLDateChange implements IChange {
		private SimpleDateFormat sdf;

		public SLDateChange(String format) {
			sdf = new SimpleDateFormat(format);
		}

		public String change(String part) {
			try {
				Date date = sdf.parse(part);
				return date.getTime() + "";
			} catch (Exception e) {
				return part;
			}
		}
	}

	/**
	 * Reformats a date from one pattern to another; only ParseException falls back to the input,
	 * so other runtime errors propagate.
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

	private class KeyNumEncrypt implements IChange {
		public String change(String part) {
			return CryptHelper.encryptKeyNums(part);
		}
	}

	/**
	 * Reads the outer charset field, so doSetup must run first; an unsupported charset becomes an
	 * IllegalArgumentException.
	 */
	private class CharsEncrypt implements IChange {
		public String change(String part) {
			try {
				return CryptHelper.encryptChars(part, charset);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException("不支持字符集["
						+ charset + "],原因:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Same mapping from entries to rules as KeyStrategy, built without the AbtStrategy base and
	 * with an unsynchronised change.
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
}
