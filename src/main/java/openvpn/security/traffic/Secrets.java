/*
 * Holds a fixed key text behind each getter. The getters keep no state and change nothing, so any
 * instance gives the same results, including the one AppPrefs creates as crypto.
 */
package openvpn.security.traffic;

/**
 * This build's own key texts for the app's protocol data and request signature. Each getter takes
 * the package name it is asked for and returns one key text.
 */
public class Secrets {

    public String get6bc7738a0c8132416105ddef25ae2a62(String packageName) {
        return "AbxYWntR0nRaP9iUrFmMJICQ";
    }

    public String get16498eb79686a2dc2c552b15c2c1f7a0(String packageName) {
        return "yYBj6D3q5QT2FtgAa9RUEJx1";
    }

    public String get4c0a51c7cda8932593d21e274efd1dff(String packageName) {
        return "PluatjnLt10tL-1byh0vMmRe";
    }

    public String get0cd0ec5955f325c7587f7bda4554bcd6(String packageName) {
        return "82zzGLFzk9Qutes3Mg-7wtUb";
    }

    public String get5c61c34891ec5879f6d658a16cf14e99(String packageName) {
        return "Z58m7gskUoK7UmQ0ja88LAiz";
    }

    public String get92a03cf1fe62000e7ec664610003135c(String packageName) {
        return "jbXdRc4FFdrVX5QgefVo2Rp8";
    }

    public String getfe85113606297a309881305f512359e7(String packageName) {
        return "-CKIggHk4d4zioBniHYYZlbd";
    }

    public String getc5c3b6f1606c45e7462a4fb4babec5f1(String packageName) {
        return "enIHMF-mabr8jP7L7kUyN2lF";
    }

    public String get4b01a51dee9e3a205824aea188bb4a02(String packageName) {
        return "VpHJRQMm9ZQ8LmIPuNqG4YH6";
    }

    public String get6cf9409a3d91e55057d28a9114b6747a(String packageName) {
        return "yWbVAJCbR_cCLfk9JFPd98Ln";
    }

    public String getb65b9f0ca59ce4652474c1aa7e0f15ba(String packageName) {
        return "9K9d6oNNfcOdunMxpJS8hXSN";
    }

    public String getfc96fdf7c6c6fa130dfdbc406b26e68a(String packageName) {
        return "nDit7YbebA-vVjueI73VUUcD";
    }

    public String get294ef20e05970de0c3cecab7e7456f65(String packageName) {
        return "b1Xdd0UG5aIc585BwQEhGPdq";
    }

    public String getfb39e04e45558c0481b428be4277f04c(String packageName) {
        return "2FuFaBxICXrqELLCi3_vKAJN";
    }

    public String getf592b0b72720d22def62f7f174831e74(String packageName) {
        return "MHC6Sh35sm2xFXDpVuLJhTB_";
    }

    public String get0907a9e8d3d05cafbb0ed6e92b26a932(String packageName) {
        return "dHL2AG_sV_gSBHluLP-DDGD4";
    }
}
