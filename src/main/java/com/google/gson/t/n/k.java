package com.google.gson.t.n;

import com.google.gson.JsonSyntaxException;
import com.google.gson.q;
import com.google.gson.r;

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
public final class k extends q<Time> {
  public static final r b = new r() {
    @Override public <T> q<T> a(com.google.gson.e_2 context, com.google.gson.u.a_2<T> typeToken) {
      // Matches Time exactly; subclasses get no adapter from this factory.
      return typeToken.a() == Time.class ? (q<T>) new k() : null;
    }
  };

  /**
   * Twelve-hour clock with an AM/PM marker. No date part is written or read.
   */
  private final DateFormat a = new SimpleDateFormat("hh:mm:ss a");

  @Override public synchronized Time a(com.google.gson.stream.a_2 in) {
    if (in.p() == com.google.gson.stream.b_2.NULL) {
      in.n();
      return null;
    }
    try {
      Date date = a.parse(in.o());
      // Only time fields are parsed, so the date part of the millis comes from the format's
      // defaults.
      return new Time(date.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override public synchronized void a(com.google.gson.stream.c_2 out, Time value) throws IOException {
    out.d(value == null ? null : a.format(value));
  }
}
