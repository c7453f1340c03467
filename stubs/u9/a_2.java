package u9;

/**
 * Stand-in for Play's in-app update info (a store service, not rebuilt here).
 */
public class a_2 {
    private final int versionCode;

    a_2(int versionCode) {
        this.versionCode = versionCode;
    }

    /** The available version code. */
    public int a() {
        return versionCode;
    }

    /** Availability: 1 none, 2 available. */
    public int d() {
        return versionCode > 0 ? 2 : 1;
    }

    /** Whether the update type is allowed. */
    public boolean b(int type) {
        return versionCode > 0;
    }
}
