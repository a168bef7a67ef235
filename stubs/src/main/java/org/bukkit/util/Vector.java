package org.bukkit.util;

/** Stand-in for the host API: a mutable 3D vector; the arithmetic methods change it and return it. */
public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {
    }

    public Vector(int x, int y, int z) {
        this((double) x, y, z);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector add(Vector vec) {
        x += vec.x;
        y += vec.y;
        z += vec.z;
        return this;
    }

    public Vector subtract(Vector vec) {
        x -= vec.x;
        y -= vec.y;
        z -= vec.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    /** Scales to length 1; the zero vector becomes NaNs, as in Bukkit. */
    public Vector normalize() {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Of the setters, only setY exists here; Bukkit also has setX and setZ.
     */
    public Vector setY(double y) {
        this.y = y;
        return this;
    }


    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Bukkit compares with an epsilon of 1e-6. */
    @Override
    public boolean equals(Object obj) {
        // Bukkit also requires both objects to be of the same class; here any subclass instance
        // can equal a plain Vector.
        if (!(obj instanceof Vector other)) return false;
        return Math.abs(x - other.x) < 1e-6 && Math.abs(y - other.y) < 1e-6 && Math.abs(z - other.z) < 1e-6;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Double.hashCode(x);
        hash = 79 * hash + Double.hashCode(y);
        hash = 79 * hash + Double.hashCode(z);
        return hash;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
