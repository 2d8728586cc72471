package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Converter for Map. When the key and value types resolve, entries are written in a count-prefixed
 * form through per-type converters. Otherwise Parcel's generic map encoding is used.
 */
class MapConverter implements ParcelConverter {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class declType, boolean objectWrite) {
        return readTyped(p, wf, genericType, declType, objectWrite);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (Map) value, objectWrite);
    }

    /**
     * @param p            parcel
     * @param wf           flag
     * @param genericType  通用类型，可能未定义，需要{@code declType}定义。
     * @param declType     字段类型。
     * @param value        要写入的值
     */
    public void writeTyped(Parcel p, int wf, Type genericType, Class<?> declType,
        Map value, boolean objectWrite) {
        Class<?>[] genericTypes = AidlUtils.resolveTypeArgumentsOf(genericType, declType);
        if (genericTypes == null || genericTypes.length == 0) {
            // The generic encoding tags every key and value with its type, so no type arguments
            // are needed.
            p.writeMap(value);
        } else {
            if (value == null) {
                // -1 marks a null map, and readTyped returns null for any negative count.
                p.writeInt(-1);
            } else {
                // The count comes first, then key and value for each entry. For example, {a=1,
                // b=2} becomes 2, a, 1, b, 2.
                p.writeInt(value.size());
                Set<Map.Entry> entries = value.entrySet();
                Iterator<Map.Entry> iterator = entries.iterator();
                // Two resolved type arguments are required: index 0 is the key and index 1 is the
                // value.
                ParcelConverter keyConverter = ConverterRegistry.getConverter(genericTypes[0]);
                ParcelConverter valConverter = ConverterRegistry.getConverter(genericTypes[1]);
                while (iterator.hasNext()) {
                    Map.Entry item = iterator.next();
                    // Entries are written with objectWrite false and no generic type, so nested
                    // converters use their typed form and fall back to declType alone.
                    keyConverter.write(p, wf, null, genericTypes[0], item.getKey(), false);
                    valConverter.write(p, wf, null, genericTypes[1], item.getValue(), false);
                }
            }
        }
    }

    @Override
    public boolean accepts(Class cls) {
        return Map.class.isAssignableFrom(cls);
    }

    public Map readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        Class<?>[] genericTypes = AidlUtils.resolveTypeArgumentsOf(genericType, declType);
        if (genericTypes == null || genericTypes.length == 0) {
            return p.readHashMap(HostEnvironment.get().getClassLoader());
        } else {
            int nullFlag = p.readInt();
            if (nullFlag < 0) {
                return null;
            } else {
                // The result is always a HashMap, whatever Map class was written, so entry order
                // is not kept.
                Map m = new HashMap();
                ParcelConverter keyConverter = ConverterRegistry.getConverter(genericTypes[0]);
                ParcelConverter valConverter = ConverterRegistry.getConverter(genericTypes[1]);
                // nullFlag is also the entry count once it is known to be non-negative.
                for (int i = 0; i < nullFlag; i++) {
                    m.put(keyConverter.read(p, wf, null, genericTypes[0], false),
                            valConverter.read(p, wf, null, genericTypes[1], false));
                }
                return m;
            }
        }
    }

}
