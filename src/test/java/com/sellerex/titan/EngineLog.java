package com.sellerex.titan;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Records what the native stand-ins print (one line a call, through System.out) while a test runs,
 * and still shows it.
 */
public class EngineLog extends ExternalResource {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                bytes.write(b);
                original.write(b);
            }
        }, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public List<String> lines() {
        return Arrays.asList(text().split("\n"));
    }

    public String text() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The engine calls of that name, e.g. "GameApp.nOnResume". */
    public long count(String call) {
        return lines().stream().filter(l -> l.startsWith(call + "(")).count();
    }
}
