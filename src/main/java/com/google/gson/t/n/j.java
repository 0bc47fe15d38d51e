package com.google.gson.t.n;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Adapter for {@link java.sql.Date}. Although this class appears stateless, it is not.
 * DateFormat captures its time zone and locale when it is created, which gives this class
 * state. DateFormat isn't thread safe either, so this class has to synchronize its read and write
 * methods.
 */
public final class j extends TypeAdapter<Date> {
  public static final TypeAdapterFactory b = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(com.google.gson.Gson context, com.google.gson.reflect.TypeToken<T> typeToken) {
      // Matches java.sql.Date exactly; subclasses get no adapter from this factory.
      return typeToken.getRawType() == java.sql.Date.class ? (TypeAdapter<T>) new j() : null;
    }
  };

  /**
   * Month name, day and four-digit year. Month names follow the default locale captured when the
   * format is created.
   */
  private final DateFormat a = new SimpleDateFormat("MMM d, yyyy");

  @Override public synchronized Date read(com.google.gson.stream.JsonReader in) throws IOException {
    if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try {
      // Text that does not match the pattern fails as JsonSyntaxException.
      long utilDate = a.parse(in.nextString()).getTime();
      return new Date(utilDate);
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override public synchronized void write(com.google.gson.stream.JsonWriter out, Date value) throws IOException {
    out.value(value == null ? null : a.format(value));
  }
}
