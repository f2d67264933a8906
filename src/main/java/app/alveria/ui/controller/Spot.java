/*
 * Immutable 2D point with value semantics, usable as a map key or in sets.
 */
package app.alveria.ui.controller;

public final class Spot {
    public final float x;
    public final float y;
    public Spot(float x, float y) {
        this.x = x;
        this.y = y;
    }
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Spot)) return false;
        Spot other = (Spot) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode, so equal Spots always hash alike.
        if (Float.compare(x, other.x) != 0) return false;
        if (Float.compare(y, other.y) != 0) return false;
        return true;
    }
    @Override public int hashCode() {
        int result = Float.hashCode(x);
        result = 31 * result + Float.hashCode(y);
        return result;
    }
    @Override public String toString() { return "Spot(x=" + x + ", y=" + y + ")"; }
}
