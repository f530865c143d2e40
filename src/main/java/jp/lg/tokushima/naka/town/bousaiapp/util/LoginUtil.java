/*
 * Answers login and role questions from two stored preference strings, reading them again on every
 * call so nothing is cached here. A login needs both app_pref_display_number and
 * app_pref_user_type to be non-empty. Each role check compares app_pref_user_type with one
 * C.UserTypes constant.
 */
package jp.lg.tokushima.naka.town.bousaiapp.util;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.ne.gallenor.lib.G;

public class LoginUtil {
    public static boolean isLogin() {
        String display_number = G.appPrefs.getString( "app_pref_display_number", null );
        String user_type      = G.appPrefs.getString( "app_pref_user_type", null );
        return  ( display_number != null && !display_number.isEmpty() ) &&
                ( user_type != null && !user_type.isEmpty() );
    }

    /**
     * Calling equals on the constant means a missing key, read as null, gives false instead of
     * throwing.
     */
    public static boolean isResident() {
        return C.UserTypes.RESIDENT.equals( G.appPrefs.getString( "app_pref_user_type", null ) );
    }

    public static boolean isFireBrigade() {
        return C.UserTypes.FIRE_BRIGADE.equals( G.appPrefs.getString( "app_pref_user_type", null ) );
    }

    public static boolean isOfficerGeneral() {
        return C.UserTypes.OFFICER_GENERAL.equals( G.appPrefs.getString( "app_pref_user_type", null ) );
    }

    public static boolean isOfficerMaster() {
        return C.UserTypes.OFFICER_MASTER.equals( G.appPrefs.getString( "app_pref_user_type", null ) );
    }
}
