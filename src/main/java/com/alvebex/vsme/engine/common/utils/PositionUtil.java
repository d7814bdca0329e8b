/*
 * Converts GCJ-02 and BD-09 coordinates back to WGS-84 using the Krasovsky ellipsoid constants.
 * BD-09 input first has the Baidu rotation and scaling removed to give GCJ-02. GCJ-02 input is
 * inverted in one step: it runs the forward WGS-84-to-GCJ-02 offset at the given point and
 * subtracts that offset. No iteration is done, so the result is approximate. All methods are
 * static and stateless, and results come back as immutable Point values.
 */
package com.alvebex.vsme.engine.common.utils;

/**
 * 坐标转换工具类：GCJ-02(国测局坐标)、BD-09(百度坐标)转换为WGS-84坐标
 *
 */
public class PositionUtil {
	/**
	 * 克拉索夫斯基椭球长半轴
	 */
	private static final double A = 6378245.0;
	/**
	 * 克拉索夫斯基椭球第一偏心率平方
	 */
	private static final double EE = 0.00669342162296594323;
	/**
	 * BD-09转换系数
	 */
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	/**
	 * GCJ-02坐标转换为WGS-84坐标
	 * 
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 * @return
	 */
	public static Point gcj02ToWgs84(double lat, double lng) {
		// 以该点的偏移量近似WGS-84坐标处的偏移量，反向减去
		Point p = wgs84ToGcj02(lat, lng);
		// The offset at the GCJ point stands in for the offset at the unknown WGS point, so wgs =
		// gcj - (f(gcj) - gcj) = 2*gcj - f(gcj); for example, lat 39.91 with forward result
		// 39.9114 gives 79.82 - 39.9114 = 39.9086.
		return new Point(lat * 2 - p.getLat(), lng * 2 - p.getLng());
	}

	/**
	 * BD-09坐标转换为WGS-84坐标
	 * 
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 * @return
	 */
	public static Point bd09ToWgs84(double lat, double lng) {
		// The fixed shifts 0.0065 (longitude) and 0.006 (latitude) come off first; then the point
		// is taken in polar form, and its radius z and angle theta each get a small sine or cosine
		// correction scaled by X_PI.
		double x = lng - 0.0065;
		double y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		// y is the latitude offset, so z*sin(theta) gives GCJ latitude and z*cos(theta) gives
		// longitude, matching gcj02ToWgs84's (lat, lng) order.
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		// 先去掉百度的偏移得到GCJ-02坐标
		return gcj02ToWgs84(z * Math.sin(theta), z * Math.cos(theta));
	}

	/**
	 * WGS-84坐标加上GCJ-02偏移
	 */
	private static Point wgs84ToGcj02(double lat, double lng) {
		// Both polynomials take the point relative to longitude 105 and latitude 35: x is the
		// longitude offset and y the latitude offset, for both the latitude and the longitude
		// term.
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		// magic becomes 1 - EE*sin²(lat), the common factor in both radii of curvature used below.
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// The polynomial results are treated as distances and turned into degrees: latitude
		// divides by the meridian radius A(1-EE)/magic^1.5, longitude by the parallel radius
		// A/sqrt(magic)*cos(lat), each times π/180.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new Point(lat + dLat, lng + dLng);
	}

	/**
	 * Sums a quadratic in x and y, a sqrt(|x|) term, and three pairs of sine waves, each pair
	 * weighted by 2/3; abs keeps the square root defined for points west of longitude 105.
	 */
	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * Same shape as transformLat, but with its own coefficients; here every sine pair after the
	 * first depends only on x.
	 */
	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * 坐标点
	 */
	public static class Point {
		/**
		 * 纬度
		 */
		private double lat;
		/**
		 * 经度
		 */
		private double lng;

		/**
		 * The private constructor means Points are created only by PositionUtil's conversions.
		 */
		private Point(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}
	}
}
