/*
 * Installs Stetho's Chrome DevTools support for an Android application and connects it to the
 * app's JavaScript runtime. The constructor builds one console listener, REPL factory, Page and
 * Debugger and then starts Stetho, registering that same Page, Debugger and REPL factory as
 * inspector domains. Because DevTools keeps those instances, the later setters only have to update
 * them: the console gets the log listener, the evaluator goes to the REPL factory, and the bridge
 * supplies the debug handler. reset detaches all three and clears the page's scripts, and
 * resourceLoaded feeds each loaded file to both the page and the debugger.
 */
package com.eclipsesource.tabris.js.debug.chrome;

import android.app.Application;

import com.eclipsesource.tabris.android.debug.IDebugSupport;
import com.eclipsesource.tabris.android.debug.IJavaScriptEvaluator;
import com.eclipsesource.tabris.android.internal.javascript.Console;
import com.eclipsesource.tabris.android.internal.javascript.V8JavaScriptBridge;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.common.LogRedirector;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.facebook.stetho.inspector.elements.Document;
import com.facebook.stetho.inspector.elements.android.AndroidDocumentProviderFactory;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.module.CSS;
import com.facebook.stetho.inspector.protocol.module.DOM;
import com.facebook.stetho.inspector.protocol.module.DOMStorage;
import com.facebook.stetho.inspector.protocol.module.HeapProfiler;
import com.facebook.stetho.inspector.protocol.module.Inspector;
import com.facebook.stetho.inspector.protocol.module.Network;
import com.facebook.stetho.inspector.protocol.module.Profiler;
import com.facebook.stetho.inspector.protocol.module.Worker;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

public class ChromeDebugSupport implements IDebugSupport {

  private final CLogConsoleListener logger;
  private final J2V8RuntimeReplFactory replFactory;
  private final Page page;
  private final Debugger debugger;
  private Console console;

  /**
   * The fields are assigned before init runs, so the Stetho initializer, which reads debugger,
   * page and replFactory, finds them already set.
   */
  public ChromeDebugSupport( Application application ) {
    logger = new CLogConsoleListener();
    replFactory = new J2V8RuntimeReplFactory();
    page = new Page( application );
    debugger = new Debugger();
    init( application );
  }

  private void init( final Application application ) {
    // Stetho's internal logging is routed to standard output, and every tag and priority counts as
    // loggable.
    LogRedirector.setLogger( new LogRedirector.Logger() {
      @Override
      public boolean isLoggable( String tag, int priority ) {
        return true;
      }

      @Override
      public void log( int priority, String tag, String msg ) {
        System.out.println( msg );
      }
    } );
    Stetho.initialize( new Stetho.Initializer( application ) {
      @Override
      protected Iterable<DumperPlugin> getDumperPlugins() {
        return new Stetho.DefaultDumperPluginsBuilder( application ).finish();
      }

      @Override
      protected Iterable<ChromeDevtoolsDomain> getInspectorModules() {
        // The DOM and CSS domains share one Document built over the application's views; the
        // Console, Debugger, Page and Runtime domains together make up the JavaScript debugging
        // side.
        List<ChromeDevtoolsDomain> modules = new ArrayList<>();
        Document document = new Document( new AndroidDocumentProviderFactory( application,
                                                                              Collections.emptyList() ) );
        modules.add( new com.facebook.stetho.inspector.protocol.module.Console() );
        modules.add( debugger );
        modules.add( new DOM( document ) );
        modules.add( new CSS( document ) );
        modules.add( new DOMStorage( application ) );
        modules.add( new HeapProfiler() );
        modules.add( new Inspector() );
        modules.add( new Network( application ) );
        modules.add( page );
        modules.add( new Profiler() );
        modules.add( new Runtime( replFactory ) );
        modules.add( new Worker() );
        return modules;
      }
    } );
  }

  @Override
  public void setJavaScriptEvaluator( IJavaScriptEvaluator javaScriptEvaluator ) {
    replFactory.setJavaScriptEvaluator( javaScriptEvaluator );
  }

  /**
   * The listener is removed from the previous console before it is added to the new one, so at
   * most one console feeds DevTools at a time and messages are not reported twice; passing null
   * just detaches.
   */
  @Override
  public void setConsole( Console newConsole ) {
    if( console != null ) {
      console.removeConsoleListener( logger );
    }
    this.console = newConsole;
    if( console != null ) {
      console.addConsoleListener( logger );
    }
  }

  /**
   * A non-null bridge gets a fresh debug handler from its V8 runtime, so breakpoints work against
   * the current runtime; null tells the debugger to drop its handler.
   */
  @Override
  public void setJavaScriptBridge( V8JavaScriptBridge javaScriptBridge ) {
    if( javaScriptBridge != null ) {
      debugger.setDebugHandler( javaScriptBridge.getRuntime().createDebugHandler() );
    } else {
      debugger.setDebugHandler( null );
    }
  }

  @Override
  public void monitorOkHttpTraffic( OkHttpClient.Builder okHttpClientBuilder ) {
    okHttpClientBuilder.networkInterceptors().add( new StethoInterceptor() );
  }

  /**
   * The order matches the setters: each is given null, which detaches the console, evaluator and
   * debug handler, and then the page's script list is emptied.
   */
  @Override
  public void reset() {
    setConsole( null );
    setJavaScriptEvaluator( null );
    setJavaScriptBridge( null );
    page.clearScriptResources();
  }

  @Override
  public void resourceLoaded( String fileName, String fileContent ) {
    page.addScriptResource( fileName, fileContent );
    debugger.addScriptResource( fileName, fileContent );
  }

}
