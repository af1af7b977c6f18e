/*
 * Runs each mapper through a real ImportTsv job in Hadoop's local runner and reads the imported
 * rows back from T. importLines writes the lines to a temporary file and sets the mapper, the
 * column spec HBASE_ROW_KEY,cf:x, the | separator and any extra settings, then waits for the job
 * to succeed. T is recreated with family cf before each test and dropped after all of them.
 */
package org.apache.hadoop.hbase.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrono.test.hbase.form.GetResult;
import com.talrono.test.hbase.map.ImportMap;
import com.talrono.test.hbase.utils.HbaseUtils;
import com.talrono.test.hbase.utils.MD5DigestDemo;
import com.talrono.test.passwd.utils.CryptHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.mapreduce.Job;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each mapper run by a real ImportTsv job in Hadoop's local runner into the local HBase.
 */
public class ImportTsvMappersTest {

	private static final String T = "import_test";
	private static final String LINE = "13800000000|2014-04-17|hello";
	private static final String LINE2 = "13900000000|2014-04-18|你好";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void freshTable() {
		HbaseUtils.create(T, "cf");
	}

	@AfterClass
	public static void dropTable() {
		HbaseUtils.drop(T);
	}

	/**
	 * Settings are read in pairs, key then value, so an odd count would run past the array.
	 */
	private Job importLines(Class<?> mapper, String lines, String... settings) throws Exception {
		File input = tmp.newFolder();
		Files.write(new File(input, "data.txt").toPath(), lines.getBytes(StandardCharsets.UTF_8));
		Configuration conf = HBaseConfiguration.create();
		conf.set(ImportTsv.MAPPER_CONF_KEY, mapper.getName());
		conf.set(ImportTsv.COLUMNS_CONF_KEY, "HBASE_ROW_KEY,cf:x");
		conf.set(ImportTsv.SEPARATOR_CONF_KEY, "|");
		for (int i = 0; i < settings.length; i += 2) {
			conf.set(settings[i], settings[i + 1]);
		}
		// ImportTsv takes the table name and then the input directory, given here as a file URI.
		Job job = ImportTsv.createSubmittableJob(conf, new String[] { T, input.toURI().toString() });
		assertTrue(job.waitForCompletion(false));
		return job;
	}

	private static List<GetResult> rows() {
		return HbaseUtils.scan(T, "cf", "", new Scan());
	}

	@Test
	public void importMapKeysByReversedFourthField() throws Exception {
		// The second line has only three fields, so it makes no row. The first line's fourth
		// field, 13800000000, is reversed into 00000000831 at the start of the key, and the whole
		// line is stored as the value.
		importLines(ImportMap.class, "a|b|c|13800000000|x\nshort|line|only\n");
		List<GetResult> rows = rows();
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).getRowKey().startsWith("00000000831"));
		assertEquals("a|b|c|13800000000|x", rows.get(0).get());
	}

	@Test
	public void noEncryptKeysByReversedFieldMillisAndMd5() throws Exception {
		long from = System.currentTimeMillis();
		// "1,ts" builds the key from field 1 reversed, then the import millis, then the MD5 of the
		// line, joined by |. The one-field line bad is counted once under Bad Lines.
		Job job = importLines(TsvImporterPutMapperNoEncrypt.class, LINE + "\n" + LINE2 + "\nbad\n",
				"importtsv.rowkey.indexs", "1,ts");
		assertEquals(1, job.getCounters().findCounter("ImportTsv", "Bad Lines").getValue());
		List<GetResult> rows = rows();
		assertEquals(2, rows.size());
		String[] key = rows.get(0).getRowKey().split("\\|");
		// Field 1 of LINE, 2014-04-17, is reversed character by character into 71-40-4102. LINE2
		// gives 81-40-4102, which sorts after it, so rows come back in line order.
		assertEquals("71-40-4102", key[0]);
		long ms = Long.parseLong(key[1]);
		// The exact millis are unknown, so they are only bounded between the test start and now.
		assertTrue(ms >= from && ms <= System.currentTimeMillis());
		assertEquals(MD5DigestDemo.md5Digest(LINE), key[2]);
		assertEquals(LINE, rows.get(0).get());
		assertEquals(LINE2, rows.get(1).get());
	}

	@Test
	public void putMapperEncryptsKeyAndValueByDefault() throws Exception {
		long from = System.currentTimeMillis();
		// With no settings, the key holds the encrypted reversed phone number, the gbk-encrypted
		// millis and the MD5 of the line, and the value is the line encrypted with gbk.
		importLines(TsvImporterPutMapper.class, LINE + "\n");
		GetResult row = rows().get(0);
		String[] key = row.getRowKey().split("\\|");
		assertEquals(CryptHelper.encryptKeyNums("00000000831"), key[0]);
		boolean found = false;
		// Every millisecond from the test start to now is tried until its gbk encryption equals
		// key part 1.
		for (long ms = from; ms <= System.currentTimeMillis() && !found; ms++) {
			found = CryptHelper.encryptChars(ms + "", "gbk").equals(key[1]);
		}
		assertTrue("key part 1 is the encrypted import millis", found);
		assertEquals(MD5DigestDemo.md5Digest(LINE), key[2]);
		assertEquals(CryptHelper.encryptChars(LINE, "gbk"), row.get());
	}

	@Test
	public void putMapperReformatsDateWithoutEncrypting() throws Exception {
		// These settings turn field 1, 2014-04-17, into 20140417 and leave both key and value
		// unencrypted, so the key is that date plus the MD5 of the line.
		importLines(TsvImporterPutMapper.class, LINE + "\n", "importtsv.rowkey.indexs", "1",
				"importtsv.rowkey.strategies", "ss|yyyy-MM-dd|yyyyMMdd", "importtsv.rowkey.encrypts", "o",
				"importtsv.value.encrypts", "none");
		GetResult row = rows().get(0);
		assertEquals("20140417|" + MD5DigestDemo.md5Digest(LINE), row.getRowKey());
		assertEquals(LINE, row.get());
	}
}
