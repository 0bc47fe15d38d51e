package com.google.gson.t.n;

import com.google.gson.JsonSyntaxException;
import com.google.gson.q;
import com.google.gson.r;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Type adapter factory that binds the fields of a class to JSON properties. */
public final class i implements r {
  private final com.google.gson.t.c_2 b;
  private final com.google.gson.d_2 c;
  private final com.google.gson.t.d_2 d;
  private final d_2 e;
  private final com.google.gson.t.o.b_2 f = com.google.gson.t.o.b_2.a();

  public i(
      com.google.gson.t.c_2 constructorConstructor,
      com.google.gson.d_2 fieldNamingPolicy,
      com.google.gson.t.d_2 excluder,
      d_2 jsonAdapterFactory) {
    this.b = constructorConstructor;
    this.c = fieldNamingPolicy;
    this.d = excluder;
    this.e = jsonAdapterFactory;
  }

  public boolean a(Field field, boolean serialize) {
    return a(field, serialize, d);
  }

  /**
   * A field is bound in a direction only if neither its declared type nor the field itself is
   * excluded for that direction.
   */
  static boolean a(Field field, boolean serialize, com.google.gson.t.d_2 excluder) {
    return !excluder.a(field.getType(), serialize) && !excluder.a(field, serialize);
  }

  /**
   * The first entry is the name used for writing; the rest only match when reading. With value
   * "id" and alternates {"ID", "key"} the list is [id, ID, key].
   */
  private List<String> a(Field field) {
    com.google.gson.s.c_2 annotation = field.getAnnotation(com.google.gson.s.c_2.class);
    // Without the annotation, the naming policy derives exactly one name.
    if (annotation == null) {
      return Collections.singletonList(c.a(field));
    }

    String serializedName = annotation.value();
    String[] alternates = annotation.alternate();
    if (alternates.length == 0) {
      return Collections.singletonList(serializedName);
    }

    List<String> fieldNames = new ArrayList<String>(alternates.length + 1);
    fieldNames.add(serializedName);
    for (String alternate : alternates) {
      fieldNames.add(alternate);
    }
    return fieldNames;
  }

  @Override
  public <T> q<T> a(com.google.gson.e_2 context, com.google.gson.u.a_2<T> type) {
    Class<? super T> raw = type.a();

    // Null tells the caller that this factory does not handle the type.
    if (!Object.class.isAssignableFrom(raw)) {
      return null; // it's a primitive!
    }

    com.google.gson.t.i<T> constructor = b.a(type);
    return new b_2<T>(constructor, a(context, type, raw));
  }

  private c_2 a(
      final com.google.gson.e_2 context, final Field field, final String name,
      final com.google.gson.u.a_2<?> fieldType, boolean serialize, boolean deserialize) {
    // Kept so that a JSON null is never stored into a primitive field.
    final boolean isPrimitive = com.google.gson.t.k.a(fieldType.a());

    com.google.gson.s.b_2 annotation = field.getAnnotation(com.google.gson.s.b_2.class);
    // When present, an annotation adapter replaces the context lookup for both reading and
    // writing.
    q annotationSerializer =
        annotation != null ? this.e.a(b, context, fieldType, annotation) : null;
    final boolean hasAdapter = annotationSerializer != null;
    final q adapter =
        hasAdapter ? annotationSerializer : context.a(fieldType);

    return new c_2(name, serialize, deserialize) {
      @Override void a(com.google.gson.stream.c_2 writer, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = field.get(value);
        // Without an annotation adapter, each write builds a new m around the context adapter and
        // the field's declared type.
        q t = hasAdapter
            ? adapter
            : new m(context, adapter, fieldType.b());
        t.a(writer, fieldValue);
      }

      @Override void a(com.google.gson.stream.a_2 reader, Object value)
          throws IllegalAccessException {
        Object fieldValue = adapter.a(reader);
        // A null read for a primitive field leaves the field at its current value, since a
        // primitive cannot hold null.
        if (fieldValue != null || !isPrimitive) {
          field.set(value, fieldValue);
        }
      }

      @Override public boolean a(Object value)
          throws IllegalAccessException {
        // Fields not marked for writing are never emitted.
        if (!b) return false;
        Object fieldValue = field.get(value);
        // A field whose value is its own owner is not written, which avoids endless recursion on
        // self-references.
        return fieldValue != value;
      }
    };
  }

  /**
   * Collects the bound fields of {@code raw} and its superclasses, keyed by JSON name.
   * Two fields with the same JSON name are rejected.
   *
   * @param context the context to use when looking up type adapters for fields.
   * @param type the type to iterate over.
   * @param raw the raw class of {@code type}.
   */
  private Map<String, c_2> a(com.google.gson.e_2 context, com.google.gson.u.a_2<?> type, Class<?> raw) {
    Map<String, c_2> result = new LinkedHashMap<String, c_2>();
    // Interfaces declare no instance fields to bind, so the map stays empty.
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.b();
    // Walks from the class up through its superclasses. One map spans them all, so a name reused
    // anywhere in the hierarchy also fails.
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        if (!serialize && !deserialize) {
          continue;
        }
        f.a(field);
        Type fieldType = com.google.gson.t.b_2.a(type.b(), raw, field.getGenericType());
        List<String> fieldNames = a(field);
        c_2 previous = null;
        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
          String name = fieldNames.get(i);
          // Alternates only match when reading; writing uses the first name alone.
          if (i != 0) serialize = false; // only serialize the default name
          c_2 boundField = a(context, field, name,
              com.google.gson.u.a_2.a(fieldType), serialize, deserialize);
          // previous keeps the first entry this field displaced. An alternate equal to the field's
          // own name displaces that field's own entry and also fails.
          c_2 replaced = result.put(name, boundField);
          if (previous == null) previous = replaced;
        }
        if (previous != null) {
          throw new IllegalArgumentException(declaredType
              + " declares multiple JSON fields named " + previous.a);
        }
      }
      type = com.google.gson.u.a_2.a(com.google.gson.t.b_2.a(type.b(), raw, raw.getGenericSuperclass()));
      raw = type.a();
    }
    return result;
  }

  /**
   * Binds one field to one JSON name. a is the name, b enables writing and c enables reading.
   */
  static abstract class c_2 {
    final String a;
    final boolean b;
    final boolean c;

    protected c_2(String name, boolean serialized, boolean deserialized) {
      this.a = name;
      this.b = serialized;
      this.c = deserialized;
    }
    abstract boolean a(Object value) throws IllegalAccessException;
    abstract void a(com.google.gson.stream.a_2 reader, Object value) throws IllegalAccessException;
    abstract void a(com.google.gson.stream.c_2 writer, Object value) throws IOException, IllegalAccessException;
  }

  public static final class b_2<T> extends q<T> {
    private final com.google.gson.t.i<T> a;
    private final Map<String, c_2> b;

    b_2(com.google.gson.t.i<T> constructor, Map<String, c_2> boundFields) {
      this.a = constructor;
      this.b = boundFields;
    }

    @Override public T a(com.google.gson.stream.a_2 in) {
      // A JSON null yields null without creating an instance.
      if (in.p() == com.google.gson.stream.b_2.NULL) {
        in.n();
        return null;
      }

      // Created before any property is read, so properties absent from the JSON keep their
      // constructor values.
      T instance = a.a();

      try {
        in.b();
        while (in.f()) {
          String name = in.m();
          c_2 field = b.get(name);
          // Unknown names and fields not marked for reading set nothing; their value goes to
          // in.q().
          if (field == null || !field.c) {
            in.q();
          } else {
            field.a(in, instance);
          }
        }
      } catch (IllegalStateException e) {
        // Malformed input surfaces as JsonSyntaxException.
        throw new JsonSyntaxException(e);
      } catch (IllegalAccessException e) {
        // Access failures are treated as impossible at this point and are rethrown as
        // AssertionError.
        throw new AssertionError(e);
      }
      in.e();
      return instance;
    }

    @Override public void a(com.google.gson.stream.c_2 out, T value) throws IOException {
      if (value == null) {
        out.h();
        return;
      }

      out.b();
      try {
        // Follows the map order: the class's own fields come before those of its superclasses.
        for (c_2 boundField : b.values()) {
          if (boundField.a(value)) {
            out.b(boundField.a);
            boundField.a(out, value);
          }
        }
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      out.d();
    }
  }
}
