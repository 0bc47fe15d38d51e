package com.google.gson.t.n;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter for {@link java.sql.Time}. Although this class appears stateless, it is not.
 * DateFormat captures its time zone and locale when it is created, which gives this class
 * state. DateFormat isn't thread safe either, so this class has to synchronize its read and write
 * methods.
 */
public final class k extends TypeAdapter<Time> {
  public static final TypeAdapterFactory b = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(com.google.gson.Gson context, com.google.gson.reflect.TypeToken<T> typeToken) {
      // Matches Time exactly; subclasses get no adapter from this factory.
      return typeToken.getRawType() == Time.class ? (TypeAdapter<T>) new k() : null;
    }
  };

  /**
   * Twelve-hour clock with an AM/PM marker. No date part is written or read.
   */
  private final DateFormat a = new SimpleDateFormat("hh:mm:ss a");

  @Override public synchronized Time read(com.google.gson.stream.JsonReader in) throws IOException {
    if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try {
      Date date = a.parse(in.nextString());
      // Only time fields are parsed, so the date part of the millis comes from the format's
      // defaults.
      return new Time(date.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override public synchronized void write(com.google.gson.stream.JsonWriter out, Time value) throws IOException {
    out.value(value == null ? null : a.format(value));
  }
}
