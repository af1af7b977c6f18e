/*
 * Wraps one HBase read Result and turns its cells into strings. There are two ways to call it: set
 * a family and qualifier with the chained setters and then use the no-argument getters, or pass
 * the family and qualifier to the getters directly. The no-argument forms return null until the
 * fields they need are set. Each lookup fetches the family map from the Result again and decodes
 * bytes with the platform default charset.
 */
package com.talrono.test.hbase.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class GetResult {

	private Result result;
	private String family;
	private String qualifier;

	public GetResult(Result result) {
		this.result = result;
	}

	public GetResult family(String family) {
		this.family = family;
		return this;
	}

	public GetResult qualifier(String qualifier) {
		this.qualifier = qualifier;
		return this;
	}

	public String getRowKey() {
		return new String(result.getRow());
	}

	public Map<String, Object> gets() {
		if (family == null) {
			return null;
		}
		return this.gets(family);
	}

	public List<String> getValues() {
		if (family == null) {
			return null;
		}
		return this.getValues(family);
	}

	public List<String> getKeys() {
		if (family == null) {
			return null;
		}
		return this.getKeys(family);
	}

	public String get() {
		if (family == null || qualifier == null) {
			return null;
		}
		return this.get(family, qualifier);
	}

	public Map<String, Object> gets(String family) {
		NavigableMap<byte[], byte[]> map = result.getFamilyMap(Bytes
				.toBytes(family));
		// A null family map yields null rather than an empty collection, so callers must handle
		// both.
		if (map == null) {
			return null;
		}
		Map<String, Object> nmap = new HashMap<String, Object>();
		for (Map.Entry<byte[], byte[]> entry : map.entrySet()) {
			byte[] k = entry.getKey();
			byte[] v = entry.getValue();
			nmap.put(new String(k), new String(v));
		}
		return nmap;
	}

	public List<String> getValues(String family) {
		NavigableMap<byte[], byte[]> map = result.getFamilyMap(Bytes
				.toBytes(family));
		if (map == null) {
			return null;
		}
		// Values follow the qualifier order of the family map, the same order getKeys returns, so
		// the two lists line up by index.
		List<String> res = new ArrayList<>();
		for (byte[] val : map.values()) {
			res.add(new String(val));
		}
		return res;
	}

	public List<String> getKeys(String family) {
		NavigableMap<byte[], byte[]> map = result.getFamilyMap(Bytes
				.toBytes(family));
		if (map == null) {
			return null;
		}
		List<String> res = new ArrayList<>();
		for (byte[] key : map.keySet()) {
			res.add(new String(key));
		}
		return res;
	}

	public String get(String family, String qualifier) {
		NavigableMap<byte[], byte[]> map = result.getFamilyMap(Bytes
				.toBytes(family));
		if (map == null) {
			return null;
		}
		// the family map is keyed by byte arrays
		byte[] bs = map.get(Bytes.toBytes(qualifier));
		// A family that exists but lacks this qualifier also gives null, the same result as a
		// missing family.
		if (bs == null) {
			return null;
		}
		return new String(bs);
	}

}
