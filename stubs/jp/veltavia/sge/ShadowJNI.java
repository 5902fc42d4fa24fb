package jp.veltavia.sge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native game and engine (libjniproxy / libapp.so), which is not built here: a
 * Robolectric shadow of JNI (named in robolectric.properties) that replaces its static initializer
 * and its five natives. It keeps every call in order for the tests to read, prints one line per
 * call, and is cleared between tests by its Reset provider (META-INF/services).
 */
@Implements(JNI.class)
public class ShadowJNI
{
	/** onCreate の戻り値: L = 2, H = 1 */
	public static final long HANDLE = 0x0000000100000002L;

	public static class Call
	{
		public final String name;
		public final int[] ints;
		public final byte[] bytes;
		public final String[] strings;
		public final Object sge;

		Call( String name, int[] ints, byte[] bytes, String[] strings, Object sge )
		{
			this.name = name;
			this.ints = ints == null ? null : ints.clone();
			this.bytes = bytes == null ? null : bytes.clone();
			this.strings = strings == null ? null : strings.clone();
			this.sge = sge;
		}

		@Override
		public String toString()
		{
			return name + ( ints != null ? " " + Arrays.toString( ints ) : "" )
					+ ( strings != null ? " " + Arrays.toString( strings ) : "" )
					+ ( bytes != null ? " (" + bytes.length + " bytes)" : "" );
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	/** ネイティブ側の応答 (テストが設定): 記録した呼び出しごとに呼ばれる */
	public static volatile java.util.function.Consumer<Call> onCall;

	/** これまでの呼び出しの写し */
	public static List<Call> calls()
	{
		synchronized( calls ) { return new ArrayList<Call>( calls ); }
	}

	private static int record( String name, int[] ints, byte[] bytes, String[] strings, Object sge )
	{
		Call c = new Call( name, ints, bytes, strings, sge );
		synchronized( calls ) { calls.add( c ); }
		System.out.println( "JNI." + c );
		java.util.function.Consumer<Call> game = onCall;
		if( game != null ) game.accept( c );
		return 0;
	}

	/**
	 * An empty body, so whatever JNI's own static initializer does is not run under this shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {}

	@Implementation
	protected static long onCreate( String filePath )
	{
		record( "onCreate", null, null, new String[]{ filePath }, null );
		return HANDLE;
	}

	@Implementation
	protected static void onStart( Object sge ) { record( "onStart", null, null, null, sge ); }

	@Implementation
	protected static void onDestroy() { record( "onDestroy", null, null, null, null ); }

	@Implementation
	protected static int onListenerResultIABA( int[] iArray, byte[] bytes ) { return record( "onListenerResult", iArray, bytes, null, null ); }

	@Implementation
	protected static int onListenerResultIASA( int[] iArray, String[] strArray ) { return record( "onListenerResult", iArray, null, strArray, null ); }

	/** テストごとに記録を消す (robolectric.properties の shadow には @Resetter が呼ばれない) */
	public static class Reset implements ShadowProvider
	{
		@Override
		public void reset( ClassTracker tracker ) { synchronized( calls ) { calls.clear(); } onCall = null; }

		@Override
		public String[] getProvidedPackageNames() { return new String[0]; }

		@Override
		public Collection<Map.Entry<String, String>> getShadows() { return Collections.emptyList(); }
	}
}
