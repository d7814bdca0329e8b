/*
 * Static helpers for date formatting and parsing, date-based directory paths, elapsed-time text,
 * coordinate conversion to WGS84, point-in-polygon tests and a wrapping message sequence number.
 * All methods that touch the shared SimpleDateFormat instances or the sequence counter are
 * synchronized on the Tools class, so they also block one another. Parse helpers swallow errors
 * and return null, "" or 0 instead of throwing.
 */
package com.alvebex.vsme.engine.common;

import com.alvebex.vsme.engine.common.utils.PositionUtil;

import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Tools {
	/**
	 * These shared formatters are not thread-safe; every method that uses them is synchronized.
	 */
	private static final SimpleDateFormat SDF_YYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss");// 日期格式化
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 日期格式化
	/**
	 * Builds a day directory such as /2020/05/17/ using the platform separator, with separators
	 * both before and after.
	 */
	private static final SimpleDateFormat SDF_PATH = new SimpleDateFormat(File.separatorChar + "yyyy"
			+ File.separatorChar + "MM" + File.separatorChar + "dd" + File.separatorChar);
	/**
	 * Like the day path, but with an extra hour-minute folder, for example /2020/05/17/1035/.
	 */
	private static final SimpleDateFormat SDF_AREA_PATH = new SimpleDateFormat(
			File.separatorChar + "yyyy" + File.separatorChar + "MM" + File.separatorChar + "dd" + File.separatorChar + "HHmm" + File.separatorChar);

	/**
	 * Shared counter for getJT809MsgSN, which is synchronized.
	 */
	private static long MSG_SN = 0;// GNSS中心消息顺序号

	private final static long UINT32_MAX_VALUE = 0xFFFFFFFFL;

	public static String getStackTrace(Exception e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

	/**
	 * 获取耗时
	 * 
	 * @param startutc
	 * @param endutc
	 * @return
	 */
	public static String getTime(long startutc, long endutc) {
		// Picks a unit by size and rounds to one decimal: 850 gives "850ms", 1500 gives "1.5s",
		// 90000 gives "1.5m" and 5400000 gives "1.5h".
		long x = endutc - startutc;
		String time = "";
		if (x < 1000) { // 毫秒
			time = x + "ms";
		} else if (x >= 1000 && x < 60000) {
			time = Math.round((x / 1000.0) * 10.0) / 10.0 + "s";
		} else if (x >= 60000 && x < 3600000) {
			time = Math.round((x / 1000.0 / 60) * 10.0) / 10.0 + "m";
		} else {
			time = Math.round((x / 1000.0 / 60 / 60) * 10.0) / 10.0 + "h";
		}
		return time;
	}

	public static synchronized long getCurrTimeToLong() {
		// The yyyyMMddHHmmss text is all digits, so it parses as a long such as 20200517103512.
		return Long.parseLong(SDF_YYYYMMDDHHMMSS.format(new Date()));
	}

	public static synchronized String dateToTime(Date date) {
		return SDF_YYYYMMDDHHMMSS.format(date);
	}

	public static synchronized String dateFormat(Date date) {
		return SDF.format(date);
	}

	/**
	 * Any text not matching yyyy-MM-dd HH:mm:ss makes this return null rather than throw.
	 */
	public static synchronized Date toDate(String dateStr) {
		try {
			return SDF.parse(dateStr);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取UUID,并把其中的"-"去掉,最后统一转换为大写
	 * 
	 * @return
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/**
	 * 产生日期路径
	 * 
	 * @param time
	 *            秒
	 * @return
	 */
	public static synchronized String getPathByDate(long time) {
		// The argument is in seconds, so it is multiplied by 1000 to get the milliseconds Date
		// expects.
		return SDF_PATH.format(new Date(time * 1000));
	}

	/**
	 * 产生日期路径
	 * 
	 * @param time
	 *            日期
	 * @return
	 */
	public static synchronized String getPathByDate(Date time) {
		return SDF_PATH.format(time);
	}

	/**
	 * 产生日期、时间路径
	 * 
	 * @param time
	 *            日期
	 * @return
	 */
	public static synchronized String getAreaPathByDate(Date time) {
		Calendar sc = Calendar.getInstance();
		sc.setTime(time);
		// 将分钟调整为5的倍数
		sc.add(Calendar.MINUTE, 0 - sc.get(Calendar.MINUTE) % 5);
		return SDF_AREA_PATH.format(sc.getTime());
	}

	/**
	 * 坐标转换， 将坐标转换为WGS84坐标
	 * 
	 * @param lng
	 * @param lat
	 * @param encrypt
	 * @return
	 */
	public static Double[] coordTransWGS84(Double lng, Double lat, Integer encrypt) {
		// Code 1 converts from GCJ-02 and code 3 from BD-09; code 2 and any other value return the
		// input unchanged. encrypt must be non-null because the comparisons unbox it.
		if (2 == encrypt) {
			return new Double[] { lng, lat };
		} else if (1 == encrypt) {
			// PositionUtil takes latitude first, while the result array is always ordered as
			// longitude, then latitude.
			PositionUtil.Point p = PositionUtil.gcj02ToWgs84(lat, lng);
			return new Double[] { p.getLng(), p.getLat() };
		} else if (3 == encrypt) {
			PositionUtil.Point p = PositionUtil.bd09ToWgs84(lat, lng);
			return new Double[] { p.getLng(), p.getLat() };
		} else {
			return new Double[] { lng, lat };
		}
	}

	/**
	 * 判断点是否在区域多边形内
	 * 
	 * @param areaPath
	 * @param lng
	 * @param lat
	 * @return
	 */
	public static boolean isInArea(GeneralPath areaPath, Double lng, Double lat) {
		// Longitude is passed as x and latitude as y, so the path must have been built with the
		// same axis order.
		return areaPath.contains(lng, lat);
	}

	/**
	 * 时间转换
	 * 
	 * @param date
	 * @return
	 */
	public static synchronized String dataFormatTrans(String date) {
		try {
			// Reformats yyyyMMddHHmmss text as yyyy-MM-dd HH:mm:ss, and gives "" if parsing fails.
			return SDF.format(SDF_YYYYMMDDHHMMSS.parse(date));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns epoch milliseconds for yyyyMMddHHmmss text, or 0 on parse failure, which callers
	 * cannot tell apart from the epoch itself.
	 */
	public static synchronized long getTime(String date) {
		try {
			return SDF_YYYYMMDDHHMMSS.parse(date).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 获取顺序号，取值范围是1~(2^32-1)赋 递增为1，达到最大值后重新赋值为1
	 * 
	 * @return
	 */
	public static synchronized int getJT809MsgSN() {
		long result = MSG_SN + 1;
		// Wraps back to 1 when it reaches 0xFFFFFFFF, so the sequence runs 1 to 4294967294.
		if (result >= UINT32_MAX_VALUE) {
			result = 1;
		}
		MSG_SN = result;
		// Values above Integer.MAX_VALUE come out negative after the cast; for example, 2147483648
		// becomes -2147483648, keeping the same 32 unsigned bits.
		return (int) result;
	}
}
