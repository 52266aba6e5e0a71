/*
 * Flutter embedding stand-in (Flutter is not served): method calls and their result envelopes in
 * Flutter's standard binary message format, so that both sides of a channel read each other.
 */
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    /**
     * Flutter's standard codec also has type 5 (BigInteger) and type 14 (float array). Neither has
     * a constant here, so Reader.value throws on them where Flutter reads them.
     */
    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            BYTES = 8, INTS = 9, LONGS = 10, DOUBLES = 11, LIST = 12, MAP = 13;

    /** Thrown to the caller of a method whose result was an error envelope. */
    public static final class FlutterException extends RuntimeException {
        public final String code;
        public final Object details;

        FlutterException(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        Writer w = new Writer();
        w.value(call.method);
        w.value(call.arguments);
        return w.buffer();
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        Reader r = new Reader(message);
        Object method = r.value();
        Object arguments = r.value();
        if (!(method instanceof String) || r.buffer.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        Writer w = new Writer();
        w.out.write(0);
        w.value(result);
        return w.buffer();
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        Writer w = new Writer();
        w.out.write(1);
        w.value(code);
        w.value(message);
        w.value(details);
        return w.buffer();
    }

    /** The result of a success envelope; an error envelope throws FlutterException. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        Reader r = new Reader(envelope);
        // Any first byte other than 0 is read as an error envelope, and leftover bytes are not
        // checked. Flutter's codec throws "Envelope corrupted" in three cases: a flag other than 0
        // or 1, trailing bytes, or a code or message that is not a string.
        if (r.buffer.get() == 0) {
            return r.value();
        }
        Object code = r.value();
        Object message = r.value();
        throw new FlutterException((String) code, (String) message, r.value());
    }

    private static final class Writer {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        ByteBuffer buffer() {
            byte[] bytes = out.toByteArray();
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
            buffer.put(bytes);
            buffer.flip();
            return buffer;
        }

        void bytes(ByteBuffer b) {
            out.write(b.array(), 0, b.position());
        }

        void size(int size) {
            if (size < 254) {
                out.write(size);
            } else if (size <= 0xffff) {
                out.write(254);
                bytes(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putChar((char) size));
            } else {
                out.write(255);
                bytes(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(size));
            }
        }

        void align(int alignment) {
            while (out.size() % alignment != 0) {
                out.write(0);
            }
        }

        void value(Object value) {
            if (value == null) {
                out.write(NULL);
            } else if (value instanceof Boolean) {
                out.write((Boolean) value ? TRUE : FALSE);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                out.write(INT);
                bytes(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(((Number) value).intValue()));
            } else if (value instanceof Long) {
                out.write(LONG);
                bytes(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong((Long) value));
            } else if (value instanceof Float || value instanceof Double) {
                out.write(DOUBLE);
                align(8);
                bytes(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble(((Number) value).doubleValue()));
            } else if (value instanceof CharSequence) {
                out.write(STRING);
                byte[] utf8 = value.toString().getBytes(StandardCharsets.UTF_8);
                size(utf8.length);
                out.write(utf8, 0, utf8.length);
            } else if (value instanceof byte[]) {
                out.write(BYTES);
                size(((byte[]) value).length);
                out.write((byte[]) value, 0, ((byte[]) value).length);
            } else if (value instanceof List) {
                out.write(LIST);
                size(((List<?>) value).size());
                for (Object item : (List<?>) value) {
                    value(item);
                }
            } else if (value instanceof Map) {
                out.write(MAP);
                size(((Map<?, ?>) value).size());
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    value(entry.getKey());
                    value(entry.getValue());
                }
            } else {
                // int[], long[], float[], double[] and BigInteger values all reach this throw.
                // Flutter's codec writes them, as typed arrays or as a hex string.
                throw new IllegalArgumentException("Unsupported value: " + value.getClass());
            }
        }
    }

    private static final class Reader {
        final ByteBuffer buffer;

        Reader(ByteBuffer message) {
            // The reader works on a duplicate rewound to position 0, so the caller's buffer keeps
            // its position. Flutter's codec reads from the buffer's current position and advances
            // it.
            buffer = message.duplicate().order(ByteOrder.nativeOrder());
            buffer.position(0);
        }

        int size() {
            int first = buffer.get() & 0xff;
            return first < 254 ? first : first == 254 ? buffer.getChar() : buffer.getInt();
        }

        void align(int alignment) {
            while (buffer.position() % alignment != 0) {
                buffer.get();
            }
        }

        byte[] bytes(int length) {
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            return bytes;
        }

        Object value() {
            byte type = buffer.get();
            switch (type) {
                case NULL: return null;
                case TRUE: return true;
                case FALSE: return false;
                case INT: return buffer.getInt();
                case LONG: return buffer.getLong();
                case DOUBLE: align(8); return buffer.getDouble();
                case STRING: return new String(bytes(size()), StandardCharsets.UTF_8);
                case BYTES: return bytes(size());
                case INTS: { int n = size(); align(4); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = buffer.getInt(); return a; }
                case LONGS: { int n = size(); align(8); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = buffer.getLong(); return a; }
                case DOUBLES: { int n = size(); align(8); double[] a = new double[n]; for (int i = 0; i < n; i++) a[i] = buffer.getDouble(); return a; }
                case LIST: { int n = size(); List<Object> list = new ArrayList<>(n); for (int i = 0; i < n; i++) list.add(value()); return list; }
                case MAP: { int n = size(); Map<Object, Object> map = new HashMap<>(); for (int i = 0; i < n; i++) map.put(value(), value()); return map; }
                default: throw new IllegalArgumentException("Message corrupted: type " + type);
            }
        }
    }
}
