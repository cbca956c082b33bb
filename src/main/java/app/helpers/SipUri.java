/*
 * Static string helpers for SIP addresses: they add or switch the sip:/sips: scheme, build
 * user@domain strings, and pull the display name or address out of strings like "Alice"
 * <sip:alice@host>, trying the named pattern before the plain one.
 */
package app.helpers;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipUri {
    /**
     * Named form: group 1 is the quoted name, and group 2 is what follows sip: up to a closing
     * angle bracket that must end the string.
     */
    private static Pattern namedPattern = Pattern.compile("^\"([^\"]+).*?sip:(.*?)>$");
    /**
     * Plain form: group 1 is the user part between sip: and @.
     */
    private static Pattern plainPattern = Pattern.compile("^.*?sip:(.*?)@(.*?)>?$");

    /**
     * Every occurrence is replaced, not just a leading one; "sips:" does not contain "sip:", so
     * the two branches never overlap. Example: "alice@host" with forced true becomes
     * "sips:alice@host".
     */
    public static String applyScheme( String uri, boolean forced ) {
        if ( uri == null || uri.isEmpty() )
            return  "";

        if ( uri.contains( "sip:" ) ) {
            if ( forced )
                uri = uri.replace( "sip:", "sips:" );
        } else if ( uri.contains( "sips:" ) ) {
            if ( !forced )
                uri = uri.replace( "sips:", "sip:" );
        } else
            uri = ( forced ? "sips:" : "sip:" ) + uri;

        return uri;
    }

    public static String buildUri( String username, String domain, boolean addScheme, boolean forced) {
        if (username == null || username.isEmpty())
            return "";

        if (!username.contains("@"))
            username = String.format("%s@%s", username, domain);

        if (!addScheme)
            return username;

        if (username.contains("sip:")) {
            if (forced)
                username = username.replace("sip:", "sips:");
        } else if (username.contains("sips:")) {
            if (!forced)
                username = username.replace("sips:", "sip:");
        } else
            username = (forced ? "sips:" : "sip:") + username;

        return username;
    }


    public static String getDisplayName( String uri ) {
        if ( uri == null || uri.isEmpty() )
            return  "";

        Matcher matcher = namedPattern.matcher( uri );
        if ( matcher.matches() ) {
            return matcher.group( 1 );
        } else {
            matcher = plainPattern.matcher( uri );
            if ( matcher.matches() ) {
                return matcher.group( 1 );
            }
        }
        return "";
    }

    /**
     * For a named URI this returns user@host, but for a plain one it returns only the user part,
     * because plainPattern's group 1 stops at @.
     */
    public static String getAddressPart( String uri ) {
        if ( uri == null || uri.isEmpty() )
            return  "";

        Matcher matcher = namedPattern.matcher( uri );
        if ( matcher.matches() ) {
            return matcher.group(2);
        }else {
            matcher = plainPattern.matcher( uri );
            if ( matcher.matches() ) {
                return matcher.group(1);
            }
        }
        return "";
    }

    /**
     * Example with both flags set: "A" <sip:a@h> first loses everything before sip: and then the
     * scheme, giving a@h>; cutting at @ then leaves a.
     */
    public static String normalizeUser( String user, boolean ignoreSchema, boolean getName ) {
        String result = user;
        if (TextUtils.isEmpty( result ))
            return  result;

        if ( ignoreSchema ) {
            int pos = result.indexOf( "sip:" );
            if ( pos > 0 ) {
                result = result.substring( pos );
            }
            result = result.replace( "sip:", "" );
            result = result.replace( "sips:", "" );
        }

        if ( getName ) {
            int pos = result.indexOf( "@" );
            if ( pos > 0 ) {
                result = result.substring( 0, pos );
            }
        }

        return result;
    }

}
