package com.google.gson.internal.bind;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Type adapter factory that binds the fields of a class to JSON properties. */
public final class i implements TypeAdapterFactory {
  private final com.google.gson.internal.ConstructorConstructor b;
  private final com.google.gson.FieldNamingStrategy c;
  private final com.google.gson.internal.Excluder d;
  private final JsonAdapterAnnotationTypeAdapterFactory e;
  private final com.google.gson.internal.reflect.ReflectionAccessor f = com.google.gson.internal.reflect.ReflectionAccessor.getInstance();

  public i(
      com.google.gson.internal.ConstructorConstructor constructorConstructor,
      com.google.gson.FieldNamingStrategy fieldNamingPolicy,
      com.google.gson.internal.Excluder excluder,
      JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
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
  static boolean a(Field field, boolean serialize, com.google.gson.internal.Excluder excluder) {
    return !excluder.excludeClass(field.getType(), serialize) && !excluder.excludeField(field, serialize);
  }

  /**
   * The first entry is the name used for writing; the rest only match when reading. With value
   * "id" and alternates {"ID", "key"} the list is [id, ID, key].
   */
  private List<String> a(Field field) {
    com.google.gson.annotations.SerializedName annotation = field.getAnnotation(com.google.gson.annotations.SerializedName.class);
    // Without the annotation, the naming policy derives exactly one name.
    if (annotation == null) {
      return Collections.singletonList(c.translateName(field));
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
  public <T> TypeAdapter<T> create(com.google.gson.Gson context, com.google.gson.reflect.TypeToken<T> type) {
    Class<? super T> raw = type.getRawType();

    // Null tells the caller that this factory does not handle the type.
    if (!Object.class.isAssignableFrom(raw)) {
      return null; // it's a primitive!
    }

    com.google.gson.internal.ObjectConstructor<T> constructor = b.get(type);
    return new b_2<T>(constructor, a(context, type, raw));
  }

  private c_2 a(
      final com.google.gson.Gson context, final Field field, final String name,
      final com.google.gson.reflect.TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
    // Kept so that a JSON null is never stored into a primitive field.
    final boolean isPrimitive = com.google.gson.internal.Primitives.isPrimitive(fieldType.getRawType());

    com.google.gson.annotations.JsonAdapter annotation = field.getAnnotation(com.google.gson.annotations.JsonAdapter.class);
    // When present, an annotation adapter replaces the context lookup for both reading and
    // writing.
    TypeAdapter annotationSerializer =
        annotation != null ? this.e.getTypeAdapter(b, context, fieldType, annotation) : null;
    final boolean hasAdapter = annotationSerializer != null;
    final TypeAdapter adapter =
        hasAdapter ? annotationSerializer : context.getAdapter(fieldType);

    return new c_2(name, serialize, deserialize) {
      @Override void a(com.google.gson.stream.JsonWriter writer, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = field.get(value);
        // Without an annotation adapter, each write builds a new TypeAdapterRuntimeTypeWrapper around the context adapter and
        // the field's declared type.
        TypeAdapter t = hasAdapter
            ? adapter
            : new TypeAdapterRuntimeTypeWrapper(context, adapter, fieldType.getType());
        t.write(writer, fieldValue);
      }

      @Override void a(com.google.gson.stream.JsonReader reader, Object value)
          throws IOException, IllegalAccessException {
        Object fieldValue = adapter.read(reader);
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
  private Map<String, c_2> a(com.google.gson.Gson context, com.google.gson.reflect.TypeToken<?> type, Class<?> raw) {
    Map<String, c_2> result = new LinkedHashMap<String, c_2>();
    // Interfaces declare no instance fields to bind, so the map stays empty.
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.getType();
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
        f.makeAccessible(field);
        Type fieldType = com.google.gson.internal.$Gson$Types.resolve(type.getType(), raw, field.getGenericType());
        List<String> fieldNames = a(field);
        c_2 previous = null;
        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
          String name = fieldNames.get(i);
          // Alternates only match when reading; writing uses the first name alone.
          if (i != 0) serialize = false; // only serialize the default name
          c_2 boundField = a(context, field, name,
              com.google.gson.reflect.TypeToken.get(fieldType), serialize, deserialize);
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
      type = com.google.gson.reflect.TypeToken.get(com.google.gson.internal.$Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
      raw = type.getRawType();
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
    abstract void a(com.google.gson.stream.JsonReader reader, Object value) throws IOException, IllegalAccessException;
    abstract void a(com.google.gson.stream.JsonWriter writer, Object value) throws IOException, IllegalAccessException;
  }

  public static final class b_2<T> extends TypeAdapter<T> {
    private final com.google.gson.internal.ObjectConstructor<T> a;
    private final Map<String, c_2> b;

    b_2(com.google.gson.internal.ObjectConstructor<T> constructor, Map<String, c_2> boundFields) {
      this.a = constructor;
      this.b = boundFields;
    }

    @Override public T read(com.google.gson.stream.JsonReader in) throws IOException {
      // A JSON null yields null without creating an instance.
      if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      // Created before any property is read, so properties absent from the JSON keep their
      // constructor values.
      T instance = a.construct();

      try {
        in.beginObject();
        while (in.hasNext()) {
          String name = in.nextName();
          c_2 field = b.get(name);
          // Unknown names and fields not marked for reading set nothing; their value goes to
          // in.skipValue().
          if (field == null || !field.c) {
            in.skipValue();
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
      in.endObject();
      return instance;
    }

    @Override public void write(com.google.gson.stream.JsonWriter out, T value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }

      out.beginObject();
      try {
        // Follows the map order: the class's own fields come before those of its superclasses.
        for (c_2 boundField : b.values()) {
          if (boundField.a(value)) {
            out.name(boundField.a);
            boundField.a(out, value);
          }
        }
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
      out.endObject();
    }
  }
}
