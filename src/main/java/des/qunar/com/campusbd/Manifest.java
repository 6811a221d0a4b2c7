/*
 * Declares the custom permission name as a compile-time string constant.
 */
package des.qunar.com.campusbd;

public final class Manifest {
    public static final class permission {
        public static final String campusbd="getui.permission.GetuiService.des.qunar.com.campusbd";
    }
}
