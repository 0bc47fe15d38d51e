package com.google.gson.t.n;

import com.google.gson.o;
import com.google.gson.q;
import com.google.gson.r;

import java.io.IOException;

/**
 * Adapts a serializer and deserializer pair to a streaming adapter. Where either side is
 * missing, the delegate adapter found by skipping past the given factory is used instead.
 */
public final class l<T> extends q<T> {
  private final o<T> a;
  private final com.google.gson.i<T> b;
  final com.google.gson.e_2 c;
  private final com.google.gson.u.a_2<T> d;
  private final r e;
  /**
   * A single object serves as the context for both serializer a and deserializer b.
   */
  private final b_2 f = new b_2();

  /** The delegate is created lazily. */
  private q<T> g;

  public l(o<T> serializer, com.google.gson.i<T> deserializer, com.google.gson.e_2 gson,
      com.google.gson.u.a_2<T> typeToken, r skipPast) {
    this.a = serializer;
    this.b = deserializer;
    this.c = gson;
    this.d = typeToken;
    this.e = skipPast;
  }

  @Override public T a(com.google.gson.stream.a_2 in) {
    // Without a deserializer, reading goes straight to the delegate.
    if (b == null) {
      return b().a(in);
    }

    com.google.gson.j value = com.google.gson.t.l.a(in);
    // When value.e() holds, the deserializer is not called and null is returned.
    if (value.e()) {
      return null;
    }
    return b.a(value, d.b(), f);
  }

  @Override public void a(com.google.gson.stream.c_2 out, T value)
      throws IOException {
    if (a == null) {
      b().a(out, value);
      return;
    }

    if (value == null) {
      out.h();
      return;
    }
    com.google.gson.t.l.a(a.a(value, d.b(), f), out);
  }

  /**
   * Looked up on first use and kept in g; later calls reuse it.
   */
  private q<T> b() {
    q<T> delegate = g;
    return delegate != null
        ? delegate
        : (g = c.a(e, d));
  }

  private final class b_2 implements com.google.gson.n, com.google.gson.h {}
}
