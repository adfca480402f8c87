// Stand-in for the JavaScript engine's ArrayBuffer handle: the bytes of a JavaScript ArrayBuffer.
package com.eclipsesource.v8;

import java.nio.ByteBuffer;

public class V8ArrayBuffer {

  private final ByteBuffer byteBuffer;

  V8ArrayBuffer( ByteBuffer byteBuffer ) {
    this.byteBuffer = byteBuffer;
  }

  public ByteBuffer getByteBuffer() {
    return byteBuffer;
  }
}
