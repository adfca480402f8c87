package com.eclipsesource.tabris.js.debug.chrome.debugevents;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs engine calls on the UI thread. While a break holds the UI thread in pause, the calls queued
 * here run in that loop until DevTools resumes or disconnects.
 */
public class UIHandler {

  private final Handler mainHandler = new Handler( Looper.getMainLooper() );
  private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
  private volatile boolean connected;
  private volatile boolean paused;

  public void connected( boolean connected ) {
    this.connected = connected;
    if( !connected ) {
      resume();
    }
  }

  public void pause() {
    paused = connected;
    try {
      while( paused ) {
        tasks.take().run();
      }
    } catch( InterruptedException e ) {
      Thread.currentThread().interrupt();
    }
  }

  public void resume() {
    paused = false;
    tasks.add( () -> {} );
  }

  public <T> T execute( Callable<T> callable ) {
    try {
      if( Looper.myLooper() == Looper.getMainLooper() ) {
        return callable.call();
      }
      FutureTask<T> task = new FutureTask<>( callable );
      // Whichever comes first runs it: the paused loop or the main looper.
      tasks.add( task );
      mainHandler.post( task );
      return task.get();
    } catch( Exception e ) {
      throw new IllegalStateException( e );
    }
  }
}
