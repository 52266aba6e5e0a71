/*
 * Static helpers that turn messages, exceptions and attachments into Sentry breadcrumbs and
 * events, plus small utilities for hash combining, record-style string building and random
 * sampling. Each report method builds a Breadcrumb or SentryEvent, maps the wrapper Level to a
 * SentryLevel and hands the result to the static Sentry API.
 */
package com.sellerex.titan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.sentry.Attachment;
import io.sentry.Breadcrumb;
import io.sentry.IScope;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class SentryTitan {

    /**
     * Shared by every sample call.
     */
    public static final Random random = new Random();

    /**
     * NONE maps to a null SentryLevel, so a breadcrumb or event built with it carries no level.
     */
    public enum Level {
        NONE(null),
        DEBUG(SentryLevel.DEBUG),
        INFO(SentryLevel.INFO),
        WARNING(SentryLevel.WARNING),
        ERROR(SentryLevel.ERROR),
        FATAL(SentryLevel.FATAL);

        public final SentryLevel value;

        Level(SentryLevel value) {
            this.value = value;
        }
    }

    public interface EventAttachment {
        Attachment toSentryAttachment();
    }

    public record EventBytesAttachment(String filename, byte[] bytes) implements EventAttachment {
        @Override
        public Attachment toSentryAttachment() {
            return new Attachment(bytes, filename);
        }
    }

    public record EventFileAttachment(String path) implements EventAttachment {
        @Override
        public Attachment toSentryAttachment() {
            return new Attachment(path);
        }
    }

    /**
     * Nulls hash to 0 through Objects.hashCode and the int arithmetic wraps on overflow; for
     * example hashes 2 and 3 give 2*31+3 = 65.
     */
    public static int hashCombine(Object first, Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    /**
     * Field names arrive as one semicolon-separated string and are paired by index with values, so
     * values needs at least as many entries as there are names; an empty string gives no names and
     * just Name[]. For example values {1, "a"}, names "x;y" and a class named Point yield
     * Point[x=1, y=a].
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

    public static void addBreadcrumb(String message, String category, Level level) {
        Breadcrumb breadcrumb = new Breadcrumb(message);
        breadcrumb.setCategory(category);
        breadcrumb.setLevel(level.value);
        Sentry.addBreadcrumb(breadcrumb);
    }

    /**
     * Because the full message text is the fingerprint, messages that differ only in embedded
     * values land in separate groups.
     */
    public static void addEvent(String message, Level level) {
        SentryEvent event = new SentryEvent();
        event.setMessage(createMessage(message));
        event.setLevel(level.value);

        // Add message as fingerprint so that the events are grouped based on message
        ArrayList<String> fingerprints = new ArrayList<>(1);
        fingerprints.add(message);
        event.setFingerprints(fingerprints);

        Sentry.captureEvent(event);
    }

    public static void addEvent(String message, Level level, @Nullable Exception exception, @Nullable EventAttachment[] attachments, @Nullable String fingerprint) {
        SentryEvent event;
        if (exception != null) {
            event = new SentryEvent(exception);
        } else {
            event = new SentryEvent();
        }
        // A null or empty message leaves the event without one, and a null or empty fingerprint
        // below leaves Sentry's default grouping in place.
        if (message != null && !message.isEmpty()) {
            Message sentryMessage = new Message();
            sentryMessage.setMessage(message);
            event.setMessage(sentryMessage);
        }

        event.setLevel(level.value);

        if (fingerprint != null && !fingerprint.isEmpty()) {
            event.setFingerprints(List.of(fingerprint));
        }

        // event is assigned in two branches, so it is not effectively final and the lambda could
        // not capture it directly.
        final SentryEvent final_event = event;

        // Attachments go on the temporary scope that withScope supplies, so they ride only on the
        // event captured inside this callback.
        Sentry.withScope((@NonNull IScope scope) -> {
            if (attachments != null) {
                for (EventAttachment eventAttachment : attachments) {
                    scope.addAttachment(eventAttachment.toSentryAttachment());
                }
            }
            Sentry.captureEvent(final_event);
        });
    }

    public static void addException(Exception e) {
        Sentry.captureException(e);
    }

    /**
     * The prefix becomes part of the fingerprint too, since addEvent fingerprints on the whole
     * message.
     */
    public static void addWarningEvent(String message) {
        addEvent("WARNING: " + message, Level.WARNING);
    }

    /**
     * Sets both the formatted and the raw text to the same string.
     */
    public static Message createMessage(String message) {
        Message m = new Message();
        m.setFormatted(message);
        m.setMessage(message);
        return m;
    }

    public interface SampleBlock {
        void run();
    }

    /**
     * Runs block with probability sampleSize/totalSize: nextInt yields 0..totalSize-1 and the test
     * passes for the first sampleSize of those, so sample(1, 100) runs only on 0, about once per
     * 100 calls. A sampleSize at or above totalSize always runs, and totalSize must be positive or
     * nextInt throws.
     */
    public static void sample(int sampleSize, int totalSize, SampleBlock block) {
        if (random.nextInt(totalSize) <= sampleSize - 1) {
            block.run();
        }
    }
}
