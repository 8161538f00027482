/*
 * Decides whether two quadrilaterals, each eight ints of interleaved x,y corners, overlap closely
 * enough to count as the same region. check builds the overlap polygon with getIntersectionPoints,
 * which gathers edge crossings from calc_intersection and each polygon's corners that isInPolygon
 * finds inside the other. It then sorts them around their mean with VectorComparator so
 * calcPolygonArea can measure them. The overlap must exceed 85% of both input areas.
 */
package com.rallelix.selvyimageprocessing.idcard;

import android.graphics.Point;

import com.rallelix.selvyimageprocessing.idcard.util.RalleLixLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AreaCheck {

    /**
     * Shoelace sum with o trailing i by one vertex, starting at the last so the closing edge
     * counts; the sum is twice the signed area, halved by integer division before taking the
     * absolute value. For the square (0,0),(10,0),(10,10),(0,10) only edge (10,0)-(10,10) adds
     * 20*(0-10)=-200, giving 100.
     */
    static int calcPolygonArea(int[] point){
        int sum = 0;
        for(int i = 0, o = point.length / 2 - 1 ; i < point.length / 2 ; o = i++){
            sum += (point[o * 2] + point[i * 2]) * (point[o * 2 + 1] - point[i * 2 + 1]);
        }
        return Math.abs(sum / 2);
    }

    /**
     * Needs the points in order around the polygon, which the angular sort in
     * getIntersectionPoints supplies.
     */
    static int calcPolygonArea(ArrayList<Point> point){
        int sum = 0;
        for(int i = 0, o = point.size() - 1 ; i < point.size() ; o = i++){
            sum += (point.get(o).x + point.get(i).x) * (point.get(o).y - point.get(i).y);
        }
        return Math.abs(sum / 2);
    }

    // true if (x, y) lies inside the bounding box of the segment (sx, sy)-(ex, ey)
    static boolean checkInLine(int x, int y, int sx, int sy, int ex, int ey){
        int smallx = Math.min(sx, ex);
        int bigx = Math.max(sx, ex);
        int smally = Math.min(sy, ey);
        int bigy = Math.max(sy, ey);

        if((smallx <= x && x <= bigx) && (smally <= y && y <= bigy)){
            return true;
        } else {
            return false;
        }
    }
    /**
     * Compared against an int, so only an exact zero denominator counts as parallel.
     */
    static final double intersection_epsilon = 1.0e-30;
    /**
     * Returns {x, y} where the two segments meet, else null. A zero cross product of the
     * directions means parallel or collinear; s is the position along the first segment. The
     * second segment's parameter is never computed, so the truncated point is checked against both
     * bounding boxes instead. Example: (0,0)-(10,10) with (0,10)-(10,0) gives -100/-200, s=0.5,
     * point (5,5).
     */
    static int[] calc_intersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4){
        int[] result = null;
        final int a_dx = x2 - x1;
        final int b_dx = x4 - x3;
        final int a_dy = y2 - y1;
        final int b_dy = y4 - y3;
        final int s_dx = x1 - x3;
        final int s_dy = y1 - y3;

        int numerator = (s_dy * b_dx - s_dx * b_dy);
        int denominator = (b_dy * a_dx - b_dx * a_dy);

        if(Math.abs(denominator) < intersection_epsilon){
            return result;
        }

        result = new int[2];
        float s = (float)numerator / denominator;

        int x = (int)(x1 + s * (a_dx));
        int y = (int)(y1 + s * (a_dy));

        if(checkInLine(x, y, x1, y1, x2, y2) && checkInLine(x, y, x3, y3, x4, y4)){
            result[0] = x;
            result[1] = y;
        } else {
            result = null;
        }


        return result;
    }

    /**
     * Descending atan2 order around center puts vertices in one winding, so the shoelace sum sees
     * a simple polygon rather than a zigzag.
     */
    public static class VectorComparator implements Comparator<Point>{
        private Point center;

        public VectorComparator(Point center) { this.center = center; }

        @Override
        public int compare(Point o1, Point o2) {
            double a1 = Math.atan2(o1.y - center.y, o1.x - center.x);
            double a2 = Math.atan2(o2.y - center.y, o2.x - center.x);

            if(a1 < a2) return 1;
            else if(a2 < a1) return -1;
            return 0;
        }
    }


    /**
     * Ray casting: a horizontal segment from x=-1000 to the point is intersected with each edge,
     * corner i to i+1 with the modulo closing the loop; an odd number of distinct crossings means
     * inside.
     */
    static boolean isInPolygon(int x, int y, int[] poly){
        Point start = new Point(-1000, y);
        Point end = new Point(x, y);

        ArrayList<Point> intersection = new ArrayList<Point>();
        for(int i = 0 ; i < poly.length / 2 ; ++i){
            int[] inter;

            if(x == poly[i * 2] && y == poly[i * 2 + 1] || poly[((i + 1) * 2) % poly.length] == x && poly[((i + 1) * 2) % poly.length + 1] == y){
                inter = new int[2];
                inter[0] = x;
                inter[1] = y;
            } else {
                inter = calc_intersection(start.x, start.y, end.x, end.y, poly[i * 2], poly[i * 2 + 1], poly[((i + 1) * 2) % poly.length], poly[((i + 1) * 2) % poly.length + 1]);

                // A mid-edge crossing exactly at the query point is dropped.
                if (inter != null && inter[0] == x && inter[1] == y)
                    inter = null;
            }

            if(inter != null){
                Point point = new Point(inter[0], inter[1]);

                // Duplicate points count once, so a ray through a corner shared by two edges adds
                // one crossing.
                boolean find = false;
                for(Point temp : intersection){
                    if(point.equals(temp))
                    {
                        find = true;
                        break;
                    }
                }

                if(!find){
                    intersection.add(point);
                }
            }
        }

        return intersection.size() % 2 == 0 ? false : true;
    }

    /**
     * Gathers the corners of the overlap region: edge-edge crossings, then the corners of each
     * polygon inside the other; points may repeat.
     */
    static ArrayList<Point> getIntersectionPoints(int[] poly1, int[] poly2){
        ArrayList<Point> intersection = new ArrayList<>();
        Point sum = new Point(0, 0);

        for(int i = 0 ; i < poly1.length / 2 ; ++i){
            for(int k = 0 ; k < poly2.length / 2 ; ++k){
                int[] inter = calc_intersection(poly1[i * 2], poly1[i * 2 + 1], poly1[((i + 1) * 2) % poly1.length], poly1[((i + 1) * 2) % poly1.length + 1], poly2[k * 2], poly2[k * 2 + 1], poly2[((k + 1) * 2) % poly2.length], poly2[((k + 1) * 2) % poly2.length + 1]);
                if(inter != null){

                    Point point = new Point(inter[0], inter[1]);
                    intersection.add(point);

                    sum.x += point.x;
                    sum.y += point.y;
                }
            }
        }

        for(int i = 0 ; i < poly1.length / 2 ; ++i) {
            Point point = new Point(poly1[i * 2], poly1[i * 2 + 1]);
            if(isInPolygon(point.x, point.y, poly2))
            {
                intersection.add(point);

                sum.x += point.x;
                sum.y += point.y;
            }
        }

        for(int i = 0 ; i < poly2.length / 2 ; ++i) {
            Point point = new Point(poly2[i * 2], poly2[i * 2 + 1]);
            if(isInPolygon(point.x, point.y, poly1))
            {
                intersection.add(point);

                sum.x += point.x;
                sum.y += point.y;
            }
        }

        if(intersection.size() > 0) {
            sum.x /= intersection.size();
            sum.y /= intersection.size();

            VectorComparator comp = new VectorComparator(sum);
            Collections.sort(intersection, comp);
        }

        return intersection;
    }


    public static boolean check(int[] point1, int[] point2){
        if(point1 == null || point2 == null){
            RalleLixLog.e("SELVAS AI", "Point info is null");
            return false;
        }

        ArrayList<Point> intersection = getIntersectionPoints(point1, point2);

        // Fewer than four overlap points mean no usable overlap.
        if(intersection == null || intersection.size() <= 3){
            return false;
        }

        int interSize = calcPolygonArea(intersection);

        RalleLixLog.d("Preview", String.format("IntersectionSize : %d", interSize));

        int area1 = calcPolygonArea(point1);
        int area2 = calcPolygonArea(point2);

        RalleLixLog.d("SELVAS AI", "Intersection 1 : " + ((float)interSize / area1) + ", 2 : " + ((float)interSize / area2));

        // Strict test: overlap 90 against areas 100 and 95 passes at 0.9 and 0.947, while 85 of
        // 100 fails.
        boolean ret = ((float)interSize / area1) > 0.85f && ((float)interSize / area2) > 0.85f;

        if(ret == false){
            StringBuilder old = new StringBuilder("Old : ");
            StringBuilder cur = new StringBuilder(" Cur : ");
            // Reads eight values from each array, so both must be at least that long.
            for(int i = 0; i < ImageController.SIZE_DOC_AREA_ARRAY ; i++){
                old.append(point1[i]);
                old.append(", ");
                cur.append(point2[i]);
                cur.append(", ");
            }
            RalleLixLog.d("SELVAS AI", old.toString() + cur.toString());
        }

        return ret;
    }
}
