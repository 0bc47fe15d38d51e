package com.google.gson.t.n;

import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;

/**
 * Adapts a serializer and deserializer pair to a streaming adapter. Where either side is
 * missing, the delegate adapter found by skipping past the given factory is used instead.
 */
public final class l<T> extends TypeAdapter<T> {
  private final JsonSerializer<T> a;
  private final com.google.gson.JsonDeserializer<T> b;
  final com.google.gson.Gson c;
  private final com.google.gson.reflect.TypeToken<T> d;
  private final TypeAdapterFactory e;
  /**
   * A single object serves as the context for both serializer a and deserializer b.
   */
  private final b_2 f = new b_2();

  /** The delegate is created lazily. */
  private TypeAdapter<T> g;

  public l(JsonSerializer<T> serializer, com.google.gson.JsonDeserializer<T> deserializer, com.google.gson.Gson gson,
      com.google.gson.reflect.TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
    this.a = serializer;
    this.b = deserializer;
    this.c = gson;
    this.d = typeToken;
    this.e = skipPast;
  }

  @Override public T read(com.google.gson.stream.JsonReader in) throws IOException {
    // Without a deserializer, reading goes straight to the delegate.
    if (b == null) {
      return b().read(in);
    }

    com.google.gson.JsonElement value = com.google.gson.internal.Streams.parse(in);
    // When value.isJsonNull() holds, the deserializer is not called and null is returned.
    if (value.isJsonNull()) {
      return null;
    }
    return b.deserialize(value, d.getType(), f);
  }

  @Override public void write(com.google.gson.stream.JsonWriter out, T value)
      throws IOException {
    if (a == null) {
      b().write(out, value);
      return;
    }

    if (value == null) {
      out.nullValue();
      return;
    }
    com.google.gson.internal.Streams.write(a.serialize(value, d.getType(), f), out);
  }

  /**
   * Looked up on first use and kept in g; later calls reuse it.
   */
  private TypeAdapter<T> b() {
    TypeAdapter<T> delegate = g;
    return delegate != null
        ? delegate
        : (g = c.getDelegateAdapter(e, d));
  }

  private final class b_2 implements com.google.gson.JsonSerializationContext, com.google.gson.JsonDeserializationContext {
    @Override public com.google.gson.JsonElement serialize(Object src) { return c.toJsonTree(src); }
    @Override public com.google.gson.JsonElement serialize(Object src, java.lang.reflect.Type typeOfSrc) { return c.toJsonTree(src, typeOfSrc); }
    @Override public <R> R deserialize(com.google.gson.JsonElement json, java.lang.reflect.Type typeOfT) { return c.fromJson(json, typeOfT); }
  }
}
