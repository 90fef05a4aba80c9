package app.errorreport;

import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

import java.util.List;

/**
 * Point-in-polygon test for geofences.
 */
public final class GeoUtils {
    private GeoUtils() {
    }

    /**
     * True when the point lies inside the Polygon, or inside any polygon of the MultiPolygon. Any
     * other shape contains nothing.
     */
    public static boolean containsPoint(Point point, GeoJSONObject shape) {
        if (shape instanceof Polygon) {
            return containsPoint(point, (Polygon) shape);
        }
        if (shape instanceof MultiPolygon) {
            for (Polygon polygon : ((MultiPolygon) shape).getPolygons()) {
                if (containsPoint(point, polygon)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the point lies inside the polygon's outer ring and inside none of its holes. A
     * point without a position, or a polygon without rings, is never contained.
     */
    public static boolean containsPoint(Point point, Polygon polygon) {
        if (point == null || polygon == null || point.getPosition() == null) {
            return false;
        }
        List<Ring> rings = polygon.getRings();
        if (rings == null || rings.isEmpty()) {
            return false;
        }
        Position position = point.getPosition();
        if (!inRing(position, rings.get(0))) {
            return false;
        }
        for (int i = 1; i < rings.size(); i++) {
            if (inRing(position, rings.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Ray casting along the longitude axis; x is the longitude, y the latitude. */
    private static boolean inRing(Position position, Ring ring) {
        List<Position> vertices = ring.getPositions();
        double x = position.getLongitude();
        double y = position.getLatitude();
        boolean inside = false;
        int count = vertices.size();
        for (int i = 0, j = count - 1; i < count; j = i++) {
            double xi = vertices.get(i).getLongitude();
            double yi = vertices.get(i).getLatitude();
            double xj = vertices.get(j).getLongitude();
            double yj = vertices.get(j).getLatitude();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
