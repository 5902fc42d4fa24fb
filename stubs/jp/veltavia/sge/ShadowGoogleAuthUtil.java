package jp.veltavia.sge;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services' token broker, which can't be had here: a Robolectric shadow
 * of GoogleAuthUtil (named in robolectric.properties) with the two calls GoogleAccountCredential
 * makes. It issues one OAuth token per account and scope, and forgets it on clearToken so that the
 * next getToken issues a new one.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil
{
	private static final Map<String, String> tokens = new HashMap<String, String>();

	@Implementation
	protected static synchronized String getToken( Context context, String accountName, String scope )
	{
		// Always issues a token and never throws, unlike GoogleAuthUtil, which can throw
		// GoogleAuthException or IOException.
		String key = accountName + " " + scope;
		if( !tokens.containsKey( key ) ) tokens.put( key, "token-" + UUID.randomUUID() );
		return tokens.get( key );
	}

	@Implementation
	protected static synchronized void clearToken( Context context, String token )
	{
		tokens.values().remove( token );
	}
}
