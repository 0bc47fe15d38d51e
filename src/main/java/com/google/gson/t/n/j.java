package com.google.gson.t.n;

import com.google.gson.JsonSyntaxException;
import com.google.gson.q;
import com.google.gson.r;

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
public final class j extends q<Date> {
  public static final r b = new r() {
    @Override public <T> q<T> a(com.google.gson.e_2 context, com.google.gson.u.a_2<T> typeToken) {
      // Matches java.sql.Date exactly; subclasses get no adapter from this factory.
      return typeToken.a() == java.sql.Date.class ? (q<T>) new j() : null;
    }
  };

  /**
   * Month name, day and four-digit year. Month names follow the default locale captured when the
   * format is created.
   */
  private final DateFormat a = new SimpleDateFormat("MMM d, yyyy");

  @Override public synchronized Date a(com.google.gson.stream.a_2 in) {
    if (in.p() == com.google.gson.stream.b_2.NULL) {
      in.n();
      return null;
    }
    try {
      // Text that does not match the pattern fails as JsonSyntaxException.
      long utilDate = a.parse(in.o()).getTime();
      return new Date(utilDate);
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override public synchronized void a(com.google.gson.stream.c_2 out, Date value) throws IOException {
    out.d(value == null ? null : a.format(value));
  }
}
