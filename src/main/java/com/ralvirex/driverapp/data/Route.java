package com.ralvirex.driverapp.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A driving route from a directions lookup: its path, total distance (metres) and duration
 * (seconds), and per-leg figures where the lookup gives them (null otherwise).
 */
public class Route {
    private final List<LatLng> points;
    private final long distance;
    private final long duration;
    private final List<Leg> legs;

    public Route(List<LatLng> points, long distance, long duration, List<Leg> legs) {
        this.points = points == null ? new ArrayList<>() : new ArrayList<>(points);
        this.distance = distance;
        this.duration = duration;
        this.legs = legs;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public long getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public List<Leg> getLegs() {
        return legs;
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public LatLng remove(int index) {
        return points.remove(index);
    }

    /**
     * A copy with its own point list, so cropping the copy leaves this route whole.
     */
    public Route copy() {
        return new Route(points, distance, duration, legs);
    }

    /**
     * Drops the part of the path already driven: the path then starts at the given position and
     * goes on from the end of the segment nearest to it. A null position leaves the path as it is.
     */
    public void cropPath(LatLng position) {
        if (position == null || points.size() < 2) {
            return;
        }

        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < points.size() - 1; i++) {
            double distanceToSegment = PolyUtil.distanceToLine(position, points.get(i), points.get(i + 1));
            if (distanceToSegment < best) {
                best = distanceToSegment;
                nearest = i;
            }
        }
        points.subList(0, nearest + 1).clear();
        points.add(0, position);
    }

    /**
     * One leg between two consecutive stops: distance in metres, duration in seconds.
     */
    public static class Leg {
        private final double distance;
        private final double duration;

        public Leg(double distance, double duration) {
            this.distance = distance;
            this.duration = duration;
        }

        public double getDistance() {
            return distance;
        }

        public double getDuration() {
            return duration;
        }
    }
}
