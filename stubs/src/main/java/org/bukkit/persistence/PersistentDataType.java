package org.bukkit.persistence;

/** Stand-in for the host API: the type of a stored value (only the primitive types are modelled). */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    /**
     * Bukkit's interface also declares toPrimitive and fromPrimitive; this stub only names classes
     * and converts nothing.
     */
    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /** A type stored as itself. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> primitiveType;

        PrimitivePersistentDataType(Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public Class<P> getComplexType() {
            return primitiveType;
        }
    }
}
