/*
 * Exposes strings read from the native library "app", loaded once when the class initializes;
 * ApiClient uses ServerLink() as its Retrofit base URL.
 */
package vpn.master.Native;

public class App {
    public static native String ServerLink();

    public static native String getBannerUnit();

    public static native String getInterstitialUnit();

    public static native String getServerListBannerUnit();

    public static native String getSpeedtestBannerUnit();

    public static native String getSpeedtestInterstitialUnit();


    static {
        System.loadLibrary("app");
    }

}
