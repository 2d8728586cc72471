package android.hook;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the converter of a declared type: the first in this list that accepts it. Specific types
 * come before the general types that also accept them, and Object comes last.
 */
public class ConverterRegistry {

    private static final List<ParcelConverter<?>> CONVERTERS = Arrays.asList(
            new VoidConverter(),
            new IntegerConverter(),
            new LongConverter(),
            new FloatConverter(),
            new DoubleConverter(),
            new BooleanConverter(),
            new ByteConverter(),
            new CharConverter(),
            new ShortConverter(),
            new StringConverter(),
            new CharSequenceConverter(),
            new IntArrayConverter(),
            new LongArrayConverter(),
            new FloatArrayConverter(),
            new DoubleArrayConverter(),
            new BooleanArrayConverter(),
            new ByteArrayConverter(),
            new CharArrayConverter(),
            new StringArrayConverter(),
            new CrashInfoConverter(),
            new IntentConverter(),
            new IntentArrayConverter(),
            new PersistableBundleConverter(),
            new ParcelFileDescriptorConverter(),
            new ParcelFileDescriptorArrayConverter(),
            new FileDescriptorConverter(),
            new FileDescriptorArrayConverter(),
            new ParcelableConverter(),
            new ParcelableArrayConverter(),
            // On recent releases the reflected type is Parcelable with a CREATOR, and the marked
            // form that ParcelableConverter above writes is the one its AIDL stub reads.
            new ReflectedParcelableConverter(),
            new InterfaceConverter(),
            new BinderConverter(),
            new BinderArrayConverter(),
            new ListConverter(),
            new MapConverter(),
            new ObjectConverter());

    public static ParcelConverter getConverter(Class<?> cls) {
        for (ParcelConverter<?> converter : CONVERTERS) {
            if (converter.accepts(cls)) {
                return converter;
            }
        }
        return null;
    }
}
