package com.sellerex.titan;

public abstract class SentryTitan$EventBytesAttachment$$ExternalSyntheticRecord1 {
    /**
     * fieldNames is split on ';' and paired by index with values, so "path" with {"a.log"} gives
     * "X[path=a.log]" for a class named X.
     */
    public static String recordToString(Object[] values, Class recordClass, String fieldNames) {
        String[] names = fieldNames.length() == 0 ? new String[0] : fieldNames.split(";");
        StringBuilder builder = new StringBuilder().append(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
