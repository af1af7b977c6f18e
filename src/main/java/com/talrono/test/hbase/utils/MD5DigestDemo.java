/*
 * Demonstrates MD5 hashing of a long record string: main times ten thousand digests by printing
 * epoch milliseconds before and after, prints the uppercase hex digest, then decodes that hex back
 * to bytes with toBytes and checks it against a second string with isValidate. md5Digest and
 * isValidate compute the digest the same way, so the check succeeds only when both strings give
 * the same bytes under the default charset.
 */
package com.talrono.test.hbase.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class MD5DigestDemo {
	/**
   * 测试案例
   * @param args
   */
  @SuppressWarnings("deprecation")
	public static void main(String[] args) {
      try {
      	// 被加密字符串
      	String password = "201404170140#13800000000##460000000000000#10.245.213.84#http://r.inews.qq.com#203.0.113.10#2014-04-17 01:40:05#1652#4886#1#0#0131530001087313#5850#5BD9#2014-04-17 01:37:03#cmnet#2#203.0.113.20#4#78#######2014-04-17 13:14:00#127.0.0.1#01#BI_USER_URL-20140417094005-00113.csv";
          System.out.println(new Date().getTime());
          // The loop only measures time: its digests are discarded, and the gap between the two
          // printed timestamps is the cost of 10000 calls.
          for(int i = 0; i < 10000; i++) {
        	  md5Digest(password);
          }
          System.out.println(new Date().getTime());
          // MD5加密
          System.out.println("加密后字符串:" + md5Digest(password));
           // 以下是验证密码代码
          String validate = md5Digest(password);
          
          // 验证密码
          String passwordValidate = "201404170140#13800000000##460000000000000#10.245.213.84#http://r.inews.qq.com#203.0.113.10#2014-04-17 01:40:05#1652#4886#1#0#0131530001087313#5850#5BD9#2014-04-17 01:37:03#cmnet#2#203.0.113.20#4#78#######2014-04-17 13:14:00#127.0.0.1#01#BI_USER_URL-20140417094005-00113.csv";
          // The hex text is decoded back to the 16 raw digest bytes because isValidate compares
          // bytes, not hex strings.
          boolean isSuccess = isValidate(toBytes(validate), passwordValidate);
          if (isSuccess) {
              System.out.println("验证成功!");
          } else {
              System.out.println("验证失败!");
          }
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
      }
  }

  /**
   * MD5加密算法
   * @param str
   * @return
   * @throws NoSuchAlgorithmException
   */
  public static String md5Digest(String str) throws NoSuchAlgorithmException {
      // 创建一个提供信息摘要算法的对象，初始化为指定的算法 md5
      MessageDigest alg = MessageDigest.getInstance("MD5");
      // 输入的字符串转换成字节数组
      alg.update(str.getBytes());
      // 字节数组加密转换
      byte[] digest = alg.digest();
      // 将字节数组转换成 字符串16进制  
      // Returns 32 uppercase hex characters, two per digest byte. getBytes() uses the platform
      // default charset, so non-ASCII input can hash differently on other platforms.
      return byte2hex(digest);
  }

  /**
   * 验证加密后的数据是否正确
   *
   * @param digest
   * @param str
   * @return
   * @throws NoSuchAlgorithmException
   */
  public static boolean isValidate(byte[] digest, String str)
          throws NoSuchAlgorithmException {
      // Recomputes the digest of str and compares it with the supplied bytes; flag just mirrors
      // the result of that comparison.
      boolean flag = false;
      // 创建一个提供信息摘要算法的对象，初始化为指定的算法 md5
      MessageDigest alg = MessageDigest.getInstance("MD5");
      // 输入的字符串转换成字节数组
      alg.update(str.getBytes());
      // 字节数组加密转换
      byte[] digestb = alg.digest();
      // isEqual():比较两个数组，如果全相等返回true
      if (MessageDigest.isEqual(digest, digestb)) {
          flag = true;
      } else {
          flag = false;
      }
      return flag;
  }

  /**
   * byte数组转成 字符串16进制
   *
   * @param bytes
   * @return
   */
  public static String byte2hex(byte[] bytes) {
      String hs = "";
      String stmp = "";
      // Masking with 0xFF maps a signed byte into 0 to 255, so byte -1 becomes 255 and prints as
      // ff rather than ffffffff; a value such as 10 prints as "a" and is padded to "0a", keeping
      // two characters per byte.
      for (int i = 0; i < bytes.length; i++) {
          // 整数转成十六进制表示
          stmp = Integer.toHexString(bytes[i] & 0xFF);
          if (stmp.length() == 1) {
              hs = hs + "0" + stmp;
          } else {
              hs = hs + stmp;
          }
      }
      return hs.toUpperCase();
  }
  
  
  /**     
   *  MD5加密后的字符串转成字节数组
   */   
  private static byte [] toBytes(String hex) {
  	// The array is fixed at 16 bytes, the MD5 digest length, so hex must have an even length of at
  	// most 32; each pair such as "0A" is parsed in base 16 to one byte (10), and "FF" parses to
  	// 255, which byteValue wraps to -1.
  	byte[] bytes = new byte[16];
  	for(int i = 0, j = 0; i < hex.length(); i+=2, j++) {
  		bytes[j] = Integer.valueOf(hex.substring(i, i+2),16).byteValue();
  	}
  	return bytes;
  }
}
