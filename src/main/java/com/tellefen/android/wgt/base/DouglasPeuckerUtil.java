/*
 * Thins a track of Position points. filter drops points that lie too far from the point before
 * them. DouglasPeucker recursively keeps only the points that stand farther than a threshold from
 * the chord between a segment's ends. Both measure with distance, a great-circle formula scaled by
 * EARTH_RADIUS. H gets a point's height above a chord from three such distances, using Heron's
 * formula in helen.
 */
package com.tellefen.android.wgt.base;

import com.tellefen.android.wgt.location.Position;

import java.util.ArrayList;
import java.util.List;

public class DouglasPeuckerUtil {
	private static final double EARTH_RADIUS = 6378.137;
	
    /**
     * Points whose distance from their predecessor exceeds distance are collected first and
     * removed only after the scan, so indices stay valid while scanning. The caller's own list is
     * changed and returned.
     */
    public static List<Position> filter(List<Position> points, double distance, int range) {
        int len = points.size();
        List<Position> delList = new ArrayList<>();

        for (int i = 0; i < len - 1; i++) {
            Position a = points.get(i);
            Position b = points.get(i + 1);

            double d = DouglasPeuckerUtil.distance(a, b);

            if (d > distance) {
                delList.add(b);
                for (int j = i + 2; j < i + 1 + range && j < len; j++) {
                    Position m = points.get(j);
                    DouglasPeuckerUtil.distance(a, m);

                    if (d > distance) {
                        delList.add(m);
                        i = j;
                        break;
                    }
                }
            }
        }

        for (Position v : delList) {
            points.remove(v);
        }

        return points;

    }
    
	/**
	 * Expects at least two points. It finds the interior point farthest from the chord joining the
	 * first and last points. If that distance exceeds sDistinct, it splits there and simplifies
	 * each half; otherwise it keeps only the two ends.
	 */
	public static List<Position> DouglasPeucker(List<Position> allPoints, double sDistinct) {
		int len = allPoints.size();
		// 记录最大距离
		double maxDistance = 0;
		// 记录最大点
		int maxPoint = 0;
		// 每次循环后生成的新数组
		List<Position> A = new ArrayList<Position>(); // 最大点及其之前的点
		List<Position> B = new ArrayList<Position>(); // 最大点及其之后的点
		
		for (int i = 1; i < len -1; i++) {
			double dist = H(allPoints.get(i), allPoints.get(0), allPoints.get(len - 1));
			if(dist > maxDistance) {
                maxPoint = i;
                maxDistance = dist;
			}
		}
		
		 List <Position> ret = new ArrayList <Position> ();
        // The split point goes into both halves: for five points with maxPoint 2, A holds points
        // 0..2 and B holds points 2..4. retB therefore starts with that same point, which is
        // removed before joining.
        if (maxDistance > sDistinct ){
        	for (int i1 = 0; i1 < len; i1++) {
        		if (i1 <= maxPoint) {
        			A.add(allPoints.get(i1));
        			if (i1 == maxPoint){
        				B.add(allPoints.get(i1));
        			}
        			
        		} else {
        			B.add(allPoints.get(i1));
        		}
        	}
        	
        	List <Position> retA = DouglasPeucker(A,sDistinct);
        	List <Position> retB = DouglasPeucker(B,sDistinct);
        	
        	 // 最大点在两段中都有，去掉后段的首点
        	 retB.remove(0);
        	 retA.addAll(retB);
        	
        	return retA;
        	
        }else {
        	ret.add(allPoints.get(0));
            ret.add(allPoints.get(len - 1));
            return ret;
		}
      
       
	}

	// 点c到线段ab的距离（三角形面积*2/底边）
	public static double H(Position c, Position a, Position b) {
		double ab = distance(a, b);
		double s = helen(distance(c, a), distance(c, b), ab);
		// Height is twice the triangle's area divided by the base; if a and b coincide, ab is 0
		// and the result is not a finite number.
		return s * 2 / ab;
	}

	public static double distance(Position position1, Position position2) {
		double lon1 = position1.getLat();
		double lon2 = position2.getLat();
		double lat1 = position1.getLon();
		double lat2 = position2.getLon();
		lon1 = Math.toRadians(lon1);
		lon2 = Math.toRadians(lon2);
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		double a = lon1 - lon2;
		double b = lat1 - lat2;
		// Haversine formula on latitudes and longitudes in radians; with this radius the result is
		// in kilometres.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(lon1) * Math.cos(lon2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}

	public static double helen(double a, double b, double c) {
		double s = (a + b + c) / 2;
		return Math.sqrt((s - a) * s * (s - b) * (s - c));
	}
}
