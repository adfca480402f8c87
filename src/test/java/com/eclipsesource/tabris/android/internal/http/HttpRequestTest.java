/*
 * Each send builds a script that creates an App and an HttpRequest, logs the response status and
 * body or the word error, and starts a new TestApp with the strictSSL extra. It then waits for one
 * new console line. A MockWebServer answers over HTTP or over HTTPS with its own localhost
 * certificate. The tests cover cookies, certificate trust, pinning and the app's own certificate
 * check.
 */
package com.eclipsesource.tabris.android.internal.http;

import android.content.Intent;
import android.os.Looper;

import com.eclipsesource.tabris.android.TestApp;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class HttpRequestTest {

  private final MockWebServer server = new MockWebServer();
  /**
   * The certificate is self-made for localhost, so a strict request reaches the server only after
   * the app lists it as trusted, as the pinning test expects.
   */
  private final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName( "localhost" ).build();

  @Before
  public void setUp() throws Exception {
    server.start();
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  private String send( String url, String appScript, boolean strictSSL ) throws InterruptedException {
    // Logs of earlier activities in the same test remain, so the answer is taken as the first
    // console line after this count.
    int logged = TestApp.logs( "console" ).size();
    TestApp.script = "var app = bridge.create( 'App', {} );\n" + appScript
      + "var request = bridge.create( 'HttpRequest', {} );\n"
      + "bridge.listen( request, 'response', function( e ) { console.log( e.status + ' ' + e.body ); } );\n"
      + "bridge.listen( request, 'error', function( e ) { console.log( 'error' ); } );\n"
      + "bridge.call( request, 'send', { url: '" + url + "', method: 'GET' } );\n";
    Robolectric.buildActivity( TestApp.class, new Intent().putExtra( "strictSSL", strictSSL ) ).setup();
    // This waits up to 200 rounds of 50 ms, 10 seconds in all. The sleep gives the network call
    // time to finish, and idle runs the callbacks it posted to the main thread. If nothing is
    // logged, the get below throws IndexOutOfBoundsException.
    for( int i = 0; i < 200 && TestApp.logs( "console" ).size() == logged; i++ ) {
      Thread.sleep( 50 );
      shadowOf( Looper.getMainLooper() ).idle();
    }
    return TestApp.logs( "console" ).get( logged );
  }

  private String sendHttps( String appScript, boolean strictSSL ) throws InterruptedException {
    // The second argument false means the server acts as a direct HTTPS server, not behind a
    // tunnelling proxy.
    server.useHttps( new HandshakeCertificates.Builder().heldCertificate( certificate ).build().sslSocketFactory(), false );
    server.enqueue( new MockResponse().setBody( "secret" ) );
    return send( server.url( "/" ).toString(), appScript, strictSSL );
  }

  private String trusted() throws Exception {
    // Arrays.toString writes the DER bytes as a list of signed numbers, such as [48, -126, ...].
    // This is a valid JavaScript array literal that Int8Array accepts.
    String bytes = Arrays.toString( certificate.certificate().getEncoded() );
    return "bridge.set( app, { trustedCertificates: [ new Int8Array( " + bytes + " ).buffer ] } );\n";
  }

  @Test
  public void answersAndSendsBackCookiesThatHaveNotExpired() throws Exception {
    server.enqueue( new MockResponse().setBody( "hello" )
      .addHeader( "Set-Cookie", "kept=1; Max-Age=60" ).addHeader( "Set-Cookie", "expired=1; Max-Age=1" ) );
    server.enqueue( new MockResponse().setResponseCode( 404 ) );

    assertEquals( "200 hello", send( server.url( "/" ).toString(), "", true ) );
    // Waiting 1.1 seconds lets the Max-Age=1 cookie expire, so the second request may carry only
    // kept=1.
    Thread.sleep( 1100 );
    assertEquals( "404 ", send( server.url( "/" ).toString(), "", true ) );
    // The first recorded request is skipped; only the second one shows which cookies were sent
    // back.
    server.takeRequest();
    assertEquals( "kept=1", server.takeRequest().getHeader( "Cookie" ) );
  }

  @Test
  public void reachesAServerOnlyThroughItsCertificateAndPin() throws Exception {
    assertEquals( "200 secret", sendHttps( "", false ) );
    assertEquals( "error", sendHttps( "", true ) );
    assertEquals( "200 secret", sendHttps( trusted(), true ) );
    // Adding the pin for localhost is expected to turn the trusted request of the line above into
    // an error.
    assertEquals( "error", sendHttps( trusted()
      + "bridge.set( app, { pinnedCertificates: [ { host: 'localhost', hash: 'sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=' } ] } );\n", true ) );
  }

  @Test
  public void letsTheAppCheckTheCertificates() throws Exception {
    // The listener's return value decides the check: with one hash for localhost it returns
    // reject, so true must end in error and false must let the response through.
    String check = "bridge.listen( app, 'certificatesReceived', function( e ) {\n"
      + "  return e.host === 'localhost' && e.hashes.length === 1 && reject; } );\n";
    assertEquals( "error", sendHttps( trusted() + "var reject = true;\n" + check, true ) );
    assertEquals( "200 secret", sendHttps( trusted() + "var reject = false;\n" + check, true ) );
  }

  @Test
  public void endsInErrorWhenTheServerCannotBeReached() throws Exception {
    // The server is shut down before the send, so the request finds nothing listening and must end
    // in error.
    server.shutdown();
    assertEquals( "error", send( server.url( "/" ).toString(), "", true ) );
  }
}
