/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package lordeRio.application;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="lordeRio.application.permission.C2D_MESSAGE";
    }
}
