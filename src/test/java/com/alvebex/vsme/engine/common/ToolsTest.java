/*
 * Exercises Tools' static helpers. These cover elapsed-time text, date formatting and parsing
 * between "yyyy-MM-dd HH:mm:ss" and compact 14-digit strings, date-based paths and UUIDs. Also
 * covered are coordinate conversion to WGS-84, point-in-polygon tests and the JT809 serial
 * counter. The last test runs date round trips and serial numbers from four threads at once. It
 * checks that shared formatters give no wrong results and that no serial number repeats.
 */
package com.alvebex.vsme.engine.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.GeneralPath;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ToolsTest {

	@Test
	public void elapsedTimeInEachUnit() {
		// Each case is 1.5 of its unit: 1500 ms is 1.5 s, 90000 ms is 1.5 min and 5400000 ms is
		// 1.5 h, while 500 ms stays in milliseconds.
		assertEquals("500ms", Tools.getTime(0, 500));
		assertEquals("1.5s", Tools.getTime(0, 1500));
		assertEquals("1.5m", Tools.getTime(0, 90000));
		assertEquals("1.5h", Tools.getTime(0, 5400000));
	}

	@Test
	public void dateFormatsAndTheirAnswersToBadInput() {
		Date date = Tools.toDate("2024-03-05 10:17:30");
		assertEquals("2024-03-05 10:17:30", Tools.dateFormat(date));
		assertEquals("20240305101730", Tools.dateToTime(date));
		assertEquals("2024-03-05 10:17:30", Tools.dataFormatTrans("20240305101730"));
		// The compact string parses back to the same epoch milliseconds as the formatted date.
		assertEquals(date.getTime(), Tools.getTime("20240305101730"));

		// Null and empty input give null from toDate, an empty string from dataFormatTrans and 0
		// from getTime, rather than throwing.
		assertNull(Tools.toDate(null));
		assertNull(Tools.toDate(""));
		assertEquals("", Tools.dataFormatTrans(null));
		assertEquals("", Tools.dataFormatTrans(""));
		assertEquals(0, Tools.getTime((String) null));
		assertEquals(0, Tools.getTime(""));
	}

	@Test
	public void datePathsAndUuid() {
		Date date = Tools.toDate("2024-03-05 10:19:30");
		assertEquals("/2024/03/05/", Tools.getPathByDate(date));
		// The long overload takes seconds since the epoch, hence the division by 1000.
		assertEquals("/2024/03/05/", Tools.getPathByDate(date.getTime() / 1000));
		// At 10:19 the area path adds a time slot, written here as 1015, after the day folders.
		assertEquals("/2024/03/05/1015/", Tools.getAreaPathByDate(date));
		// The UUID is 32 upper-case hex digits with no dashes.
		assertTrue(Tools.getUUID().matches("[0-9A-F]{32}"));
	}

	/**
	 * 参考点由独立实现(npm包gcoord)从WGS-84点算出
	 */
	@Test
	public void coordinatesToWgs84() {
		Double[] wgs = { 121.5272106, 31.1774276 };
		// Arguments are longitude, then latitude, then type: 1 is GCJ-02 and 3 is BD-09; type 2
		// (WGS-84) must come back exactly unchanged.
		assertNear(wgs, Tools.coordTransWGS84(121.531541859215, 31.17530398364597, 1));
		assertNear(wgs, Tools.coordTransWGS84(121.53801568643858, 31.18132860687446, 3));
		assertArrayEquals(wgs, Tools.coordTransWGS84(wgs[0], wgs[1], 2));
	}

	private static void assertNear(Double[] expected, Double[] actual) {
		// 5e-5度约5米
		assertEquals(expected[0], actual[0], 5e-5);
		assertEquals(expected[1], actual[1], 5e-5);
	}

	@Test
	public void pointInPolygon() {
		GeneralPath area = new GeneralPath();
		area.moveTo(116.0, 39.0);
		area.lineTo(117.0, 39.0);
		area.lineTo(117.0, 40.0);
		area.lineTo(116.0, 40.0);
		area.closePath();
		assertTrue(Tools.isInArea(area, 116.5, 39.5));
		assertFalse(Tools.isInArea(area, 118.0, 39.5));
	}

	@Test
	public void jt809SerialNumberCountsUp() {
		int first = Tools.getJT809MsgSN();
		assertEquals(first + 1, Tools.getJT809MsgSN());
	}

	/**
	 * 多个线程同时格式化、解析日期并取顺序号
	 */
	@Test
	public void datesAndSerialNumbersFromSeveralThreads() throws Exception {
		final AtomicInteger wrongDates = new AtomicInteger();
		final Set<Integer> sns = ConcurrentHashMap.newKeySet();
		// Each thread starts 400 days after the previous one and covers 20000 steps of 61 s, about
		// 14 days, so the ranges never overlap. Every step moves the seconds field.
		final long first = Tools.toDate("2024-03-05 10:17:30").getTime();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final long start = first + t * 400 * 86400000L;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					sns.add(Tools.getJT809MsgSN());
				}
				for (int i = 0; i < 20000; i++) {
					Date date = new Date(start + i * 61000L);
					// Whole-second dates survive format-then-parse exactly, so any mismatch counts
					// as a wrong result from concurrent use.
					if (!date.equals(Tools.toDate(Tools.dateFormat(date)))) {
						wrongDates.incrementAndGet();
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(0, wrongDates.get());
		// 80000 distinct values show that no serial number was handed to two callers.
		assertEquals(threads.length * 20000, sns.size());
	}
}
