/* The native library "app" behind vpn.master.Native.App: each method returns a setting that it
 * reads from the environment at run time, or "" when it is not set. */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name)
{
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

#define SETTING(method, name) \
    JNIEXPORT jstring JNICALL Java_vpn_master_Native_App_##method(JNIEnv *env, jclass cls) \
    { return setting(env, name); }

SETTING(ServerLink, "VPN_SERVER_LINK")
SETTING(getBannerUnit, "VPN_BANNER_UNIT")
SETTING(getInterstitialUnit, "VPN_INTERSTITIAL_UNIT")
SETTING(getServerListBannerUnit, "VPN_SERVER_LIST_BANNER_UNIT")
SETTING(getSpeedtestBannerUnit, "VPN_SPEEDTEST_BANNER_UNIT")
SETTING(getSpeedtestInterstitialUnit, "VPN_SPEEDTEST_INTERSTITIAL_UNIT")
