/*
 * Logs the library's version, date and build-number constants, joined, as one debug line.
 */
package CTOS;

import android.util.Log;

final class CTOS_CtEMVEDL_VERSION {

    private static final String CTOS_CtEMVEDL_JAR_VERSION_STR   = "v0.0.4";
    private static final String CTOS_CtEMVEDL_JAR_DATE_STR      = "-20210806";
    private static final String CTOS_CtEMVEDL_JAR_BUILD_NUMT_STR= "-00000001";

    protected static final void showVersion(){
        // There is no separator between the parts, so the leading dashes in the later constants
        // split them.
        Log.d("CTOS.CtEMVEDL_jar", CTOS_CtEMVEDL_JAR_VERSION_STR + CTOS_CtEMVEDL_JAR_DATE_STR + CTOS_CtEMVEDL_JAR_BUILD_NUMT_STR);
    }
}
