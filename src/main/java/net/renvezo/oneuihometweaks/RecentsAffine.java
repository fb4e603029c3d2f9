package net.renvezo.oneuihometweaks;

/** Plane affine transforms for the live Recents card. */
public final class RecentsAffine {
    private RecentsAffine() {}

    /**
     * The matrix [a c tx; b d ty; 0 0 1]: a point (x, y) maps to (a*x + c*y + tx, b*x + d*y + ty).
     * The argument order follows java.awt.geom.AffineTransform(m00, m10, m01, m11, m02, m12).
     */
    public record Transform(double a, double b, double c, double d, double tx, double ty) {
        /** This transform followed by next, i.e. the matrix next * this. */
        public Transform then(Transform next) {
            return new Transform(
                next.a * a + next.c * b,
                next.b * a + next.d * b,
                next.a * c + next.c * d,
                next.b * c + next.d * d,
                next.a * tx + next.c * ty + next.tx,
                next.b * tx + next.d * ty + next.ty);
        }
    }
}
