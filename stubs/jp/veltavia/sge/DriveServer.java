package jp.veltavia.sge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive's server, which can't be had here: a small replacement on 127.0.0.1
 * (the JDK's HTTP server) that keeps files in memory and serves only the requests the Drive v3
 * client sends for GoogleDriveTask: list, create a folder, resumable create and update, and media
 * download, each only with an OAuth bearer token. GoogleDriveTask is pointed at it by the system
 * property drive.rootUrl.
 */
public class DriveServer
{
	public static class DriveFile
	{
		public final String id;
		public String name;
		public String mimeType;
		public List<String> parents = new ArrayList<String>();
		public byte[] content = new byte[0];

		DriveFile( String id ) { this.id = id; }
	}

	private final HttpServer server;
	private final Map<String, DriveFile> files = new LinkedHashMap<String, DriveFile>();
	/** 再開可能アップロード: セッションID → 作成 (未登録のファイル) または更新するファイル */
	private final Map<String, DriveFile> uploads = new HashMap<String, DriveFile>();
	private int next;

	public DriveServer() throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/", this::handle );
		server.start();
	}

	public String rootUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

	public void stop() { server.stop( 0 ); }

	public synchronized List<DriveFile> files() { return new ArrayList<DriveFile>( files.values() ); }

	private void handle( HttpExchange ex ) throws IOException
	{
		try
		{
			synchronized( this ) { route( ex ); }
		}
		catch( RuntimeException e )
		{
			reply( ex, 400, error( e.toString() ) );
		}
		finally
		{
			ex.close();
		}
	}

	private void route( HttpExchange ex ) throws IOException
	{
		String auth = ex.getRequestHeaders().getFirst( "Authorization" );
		// Any token after "Bearer " is accepted, whereas Drive checks the token and answers 401
		// for one it does not know.
		if( auth == null || !auth.startsWith( "Bearer " ) )
		{
			reply( ex, 401, error( "Invalid Credentials" ) );
			return;
		}
		String method = ex.getRequestMethod();
		String override = ex.getRequestHeaders().getFirst( "X-HTTP-Method-Override" );
		if( override != null ) method = override;
		String path = ex.getRequestURI().getPath();
		String query = "&" + ex.getRequestURI().getQuery() + "&";
		byte[] body = read( ex );

		if( path.equals( "/drive/v3/files" ) && method.equals( "GET" ) )
		{
			// pageSize 件ずつ (既定 100)。続きがあれば nextPageToken に次の開始位置を返す
			int size = param( query, "pageSize", 100 ), start = param( query, "pageToken", 0 );
			// The q, fields and orderBy parameters are ignored, so every stored file is listed in
			// insertion order, whereas Drive filters by q. The page token is the plain start
			// index: with 250 files and pageSize 100, the tokens are 100 and then 200.
			List<DriveFile> all = new ArrayList<DriveFile>( files.values() );
			JsonArray list = new JsonArray();
			for( int i = start; i < all.size() && i < start + size; i++ ) list.add( json( all.get( i ) ) );
			JsonObject out = new JsonObject();
			if( start + size < all.size() ) out.addProperty( "nextPageToken", String.valueOf( start + size ) );
			out.add( "files", list );
			reply( ex, 200, out );
		}
		else if( path.equals( "/drive/v3/files" ) && method.equals( "POST" ) )
		{
			DriveFile f = describe( new DriveFile( "f" + ++next ), body );
			files.put( f.id, f );
			reply( ex, 200, json( f ) );
		}
		else if( path.startsWith( "/drive/v3/files/" ) && method.equals( "GET" ) && query.contains( "&alt=media&" ) )
		{
			DriveFile f = files.get( path.substring( "/drive/v3/files/".length() ) );
			if( f == null ) { reply( ex, 404, error( "not found" ) ); return; }
			ex.sendResponseHeaders( 200, f.content.length );
			ex.getResponseBody().write( f.content );
		}
		else if( path.startsWith( "/upload/drive/v3/files" ) && query.contains( "&uploadType=resumable&" ) )
		{
			DriveFile f;
			if( method.equals( "POST" ) && path.equals( "/upload/drive/v3/files" ) )
			{
				f = describe( new DriveFile( "f" + ++next ), body );
			}
			else if( method.equals( "PATCH" ) && files.containsKey( path.substring( "/upload/drive/v3/files/".length() ) ) )
			{
				// Metadata sent with an update is not applied, unlike Drive's files.update; only
				// the later PUT changes the file, and only its content.
				f = files.get( path.substring( "/upload/drive/v3/files/".length() ) );
			}
			else
			{
				reply( ex, 404, error( "not found" ) );
				return;
			}
			String session = "u" + ++next;
			uploads.put( session, f );
			ex.getResponseHeaders().add( "Location", rootUrl() + "upload/session/" + session );
			ex.sendResponseHeaders( 200, -1 );
		}
		else if( path.startsWith( "/upload/session/" ) && method.equals( "PUT" ) && uploads.containsKey( path.substring( "/upload/session/".length() ) ) )
		{
			// The whole body is taken in one PUT and answered with 200, whereas Drive accepts
			// Content-Range chunks and replies 308 to a partial upload.
			DriveFile f = uploads.remove( path.substring( "/upload/session/".length() ) );
			f.content = body;
			files.put( f.id, f );
			reply( ex, 200, json( f ) );
		}
		else
		{
			reply( ex, 404, error( "unknown request: " + method + " " + ex.getRequestURI() ) );
		}
	}

	/** メタデータ (JSON) の name, mimeType, parents を写す */
	private static DriveFile describe( DriveFile f, byte[] body )
	{
		JsonObject meta = JsonParser.parseString( new String( body, StandardCharsets.UTF_8 ) ).getAsJsonObject();
		if( meta.has( "name" ) ) f.name = meta.get( "name" ).getAsString();
		if( meta.has( "mimeType" ) ) f.mimeType = meta.get( "mimeType" ).getAsString();
		if( meta.has( "parents" ) )
		{
			for( JsonElement parent : meta.getAsJsonArray( "parents" ) ) f.parents.add( parent.getAsString() );
		}
		return f;
	}

	private static JsonObject json( DriveFile f )
	{
		JsonObject o = new JsonObject();
		o.addProperty( "id", f.id );
		o.addProperty( "name", f.name );
		if( f.mimeType != null ) o.addProperty( "mimeType", f.mimeType );
		JsonArray parents = new JsonArray();
		for( String p : f.parents ) parents.add( p );
		o.add( "parents", parents );
		return o;
	}

	/** クエリ ("&a=1&b=2&") の整数値。無ければ def */
	private static int param( String query, String name, int def )
	{
		int from = query.indexOf( "&" + name + "=" );
		if( from < 0 ) return def;
		from += name.length() + 2;
		return Integer.parseInt( query.substring( from, query.indexOf( '&', from ) ) );
	}

	private static JsonObject error( String message )
	{
		JsonObject e = new JsonObject();
		e.addProperty( "message", message );
		JsonObject o = new JsonObject();
		o.add( "error", e );
		return o;
	}

	private static byte[] read( HttpExchange ex ) throws IOException
	{
		byte[] raw = ex.getRequestBody().readAllBytes();
		if( !"gzip".equalsIgnoreCase( ex.getRequestHeaders().getFirst( "Content-Encoding" ) ) ) return raw;
		try( InputStream in = new GZIPInputStream( new ByteArrayInputStream( raw ) ) ) { return in.readAllBytes(); }
	}

	private static void reply( HttpExchange ex, int status, JsonObject out ) throws IOException
	{
		byte[] b = out.toString().getBytes( StandardCharsets.UTF_8 );
		ex.getResponseHeaders().add( "Content-Type", "application/json; charset=UTF-8" );
		ex.sendResponseHeaders( status, b.length );
		ex.getResponseBody().write( b );
	}
}
