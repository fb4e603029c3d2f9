package net.renvezo.oneuihometweaks;

/** Pixel frames of one display seen at its four rotations. */
public final class RecentsCardSpace {
    private RecentsCardSpace() {}

    /** A display frame at rotation 0..3; width and height are that rotation's sides. */
    public record Space(int width, int height, int rotation) {}

    /**
     * Maps pixel coordinates in frame a to frame b by rotation and translation, with no scale. A
     * quarter turn takes (x, y) to (y, width - x), as the platform maps physical to logical
     * coordinates at ROTATION_90. The frames must be the same display: sides equal after the
     * turn, e.g. 1080x2400 at rotation 0 and 2400x1080 at rotation 1.
     */
    public static RecentsAffine.Transform between(Space a, Space b) {
        int turns = Math.floorMod(b.rotation() - a.rotation(), 4);
        int w = a.width();
        int h = a.height();
        boolean same = turns % 2 == 0
            ? w == b.width() && h == b.height()
            : w == b.height() && h == b.width();
        if (!same) throw new IllegalArgumentException("Spaces of different displays: " + a + " " + b);
        switch (turns) {
            case 1: return new RecentsAffine.Transform(0, -1, 1, 0, 0, w);
            case 2: return new RecentsAffine.Transform(-1, 0, 0, -1, w, h);
            case 3: return new RecentsAffine.Transform(0, 1, -1, 0, h, 0);
            default: return new RecentsAffine.Transform(1, 0, 0, 1, 0, 0);
        }
    }
}
