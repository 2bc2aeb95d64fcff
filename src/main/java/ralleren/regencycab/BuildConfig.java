package ralleren.regencycab;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String APPLICATION_ID = "ralleren.tcs";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "tcs";
    public final static int VERSION_CODE = 134;
    public final static String VERSION_NAME = "6.71";
    public final static Boolean ALLOW_TAXIRIDE_BACKSEAT = false;
    public final static Boolean IS_SIP_SUPPORTED = false;
    public final static String SERVER_URL = "dispatch.example";
    public final static Integer SERVER_PORT = 2015;
    public final static Boolean Allow_USB_Support = false;
}
