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

  private static final Runnable RESUME = () -> {};

  private final Handler mainHandler = new Handler( Looper.getMainLooper() );
  private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
  private volatile boolean connected;

  public void connected( boolean connected ) {
    this.connected = connected;
    if( connected ) {
      tasks.removeIf( task -> task == RESUME );
    } else {
      resume();
    }
  }

  public void pause() {
    try {
      for( Runnable task = connected ? tasks.take() : RESUME; task != RESUME; task = tasks.take() ) {
        task.run();
      }
    } catch( InterruptedException e ) {
      Thread.currentThread().interrupt();
    }
  }

  // A resume that comes before the UI thread is held releases the next pause.
  public void resume() {
    tasks.add( RESUME );
  }

  public <T> T execute( Callable<T> callable ) {
    try {
      if( Looper.myLooper() == Looper.getMainLooper() ) {
        return callable.call();
      }
      FutureTask<T> task = new FutureTask<>( callable );
      // Whichever comes first runs it: the held UI thread or the main looper.
      tasks.add( task );
      mainHandler.post( task );
      try {
        return task.get();
      } finally {
        tasks.remove( task );
      }
    } catch( Exception e ) {
      throw new IllegalStateException( e );
    }
  }
}
