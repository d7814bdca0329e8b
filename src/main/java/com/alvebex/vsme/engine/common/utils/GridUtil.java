/*
 * Maps long coordinates to square grid cells of side len, counted from the origin (startx,
 * starty). Cell x grows as lon rises and cell y grows as lat falls. queryKeyByRect lists every
 * cell covering a rectangle by parsing its two corner keys back into indexes.
 */
package com.alvebex.vsme.engine.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 划分网格处理工具类
 */
public class GridUtil {

	private long len;
	private long startx;
	private long starty;
	private long endx;
	private long endy;
	
	public GridUtil(long len, long startx, long starty){
		this.len = len;
		this.startx = startx;
		this.starty = starty;
	}
	
	public GridUtil(Properties config){
		// The Properties values must already be Integer and Long objects, not strings, or the
		// casts throw.
		this.len = ((Integer) config.get("detance")).intValue();
		this.startx = ((Long) config.get("00x")).longValue();
		this.starty = ((Long) config.get("00y")).longValue();
	}
	
	/**
	 * 查询网格的key
	 * @param lon
	 * @param lat
	 * @return 网格key，格式为 x_y
	 */
	public String queryKey(long lon, long lat){
		// Java division truncates toward zero. For example, with len=100, startx=1000 and
		// starty=5000, the point (1250, 4830) gives x=250/100=2 and y=170/100=1, so the key is
		// "2_1".
		long x = (lon - startx)/this.len;
		long y = (starty-lat)/this.len;
		return x + "_" +y;
	}
	
	/**
	 * 通过矩形范围查询网格的key
	 * 
	 * @param llon 左上角经度
	 * @param llat 左上角纬度
	 * @param rlon 右下角经度
	 * @param rlat 右下角纬度
	 * @return 矩形范围内所有网格的key
	 */
	public List<String> queryKeyByRect(long llon, long llat, long rlon, long rlat){
		List<String> l = new ArrayList<String>();
		String start = queryKey(llon, llat);
		String end = queryKey(rlon, rlat);
		String[] st = start.split("_");
		String[] en = end.split("_");
		// The loops run over both ranges inclusively. For example, corner keys "2_1" and "3_2"
		// give 2_1, 2_2, 3_1 and 3_2. If the second corner's index is smaller than the first's,
		// that range is empty and no keys are added.
		for(int i=0;i<=Integer.parseInt(en[0])-Integer.parseInt(st[0]);i++){
			for(int j=0;j<=Integer.parseInt(en[1])-Integer.parseInt(st[1]);j++){
				String ekey = Integer.parseInt(st[0])+i+"_" +(Integer.parseInt(st[1])+j);
				l.add(ekey) ;
			}
		}
		return l;
	}
	
	/**
	 * 判断某一坐标点是否在某一块矩形范围内，包括矩形四条边
	 * @param lon 某一坐标经度
	 * @param lat 某一坐标纬度
	 * @param rect 矩形范围
	 * @return true在
	 */
	public boolean isInRect(long lon, long lat, Rect rect){
		boolean b = false;
		// The left corner is the top one, so llat is the upper latitude bound and rlat the lower.
		if (lon >=rect.getLlon() &&
				lon <=rect.getRlon() &&
				lat >=rect.getRlat() &&
				lat <=rect.getLlat()){
			b =true;
		}
		return b;
	}

	public long getLen() {
		return len;
	}

	public void setLen(long len) {
		this.len = len;
	}

	public long getStartx() {
		return startx;
	}

	public void setStartx(long startx) {
		this.startx = startx;
	}

	public long getStarty() {
		return starty;
	}

	public void setStarty(long starty) {
		this.starty = starty;
	}

	public long getEndx() {
		return endx;
	}

	public void setEndx(long endx) {
		this.endx = endx;
	}

	public long getEndy() {
		return endy;
	}

	public void setEndy(long endy) {
		this.endy = endy;
	}
	
	static class Rect{
		private long llon;
		private long llat;
		private long rlon;
		private long rlat;
		
		public Rect(long llon, long llat, long rlon, long rlat){
			this.llon = llon;
			this.llat = llat;
			this.rlon = rlon;
			this.rlat = rlat;
		}

		public long getLlon() {
			return llon;
		}

		public long getLlat() {
			return llat;
		}

		public long getRlon() {
			return rlon;
		}

		public long getRlat() {
			return rlat;
		}

		public void setLlon(long llon) {
			this.llon = llon;
		}

		public void setLlat(long llat) {
			this.llat = llat;
		}

		public void setRlon(long rlon) {
			this.rlon = rlon;
		}

		public void setRlat(long rlat) {
			this.rlat = rlat;
		}
	}
}
