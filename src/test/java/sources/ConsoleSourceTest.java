/*
 * Checks that the console source, taken from the factory by name and initialised with a null
 * config, sends all three logging calls to log4j under the class passed in. Events are captured by
 * an in-memory appender added to that class's logger before the calls. An info becomes an INFO
 * event. An error with only an exception becomes an ERROR whose message is the stack trace text.
 * An error with a message keeps that message and carries the same exception object.
 */
package sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class ConsoleSourceTest {
    @Test
    public void writesInfoAndBothErrorFormsThroughLog4j() {
        List<LoggingEvent> events = new ArrayList<>();
        // The appender goes on the logger named after the test class, because the source is
        // expected to log through the logger of the class it is given.
        Logger.getLogger(ConsoleSourceTest.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        ISources source = SourceFactory.getSource("console");
        source.init(null);
        Exception failure = new IllegalStateException("boom");

        source.info(ConsoleSourceTest.class, "hello");
        source.error(ConsoleSourceTest.class, failure);
        source.error(ConsoleSourceTest.class, "could not finish", failure);

        assertEquals(3, events.size());
        assertEquals(Level.INFO, events.get(0).getLevel());
        assertEquals("hello", events.get(0).getMessage());
        assertEquals(Level.ERROR, events.get(1).getLevel());
        String trace = (String) events.get(1).getMessage();
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(trace.contains("at sources.ConsoleSourceTest."));
        // The exception-only form folds the trace into the message text, so the event carries no
        // throwable of its own.
        assertNull(events.get(1).getThrowableInformation());
        assertEquals(Level.ERROR, events.get(2).getLevel());
        assertEquals("could not finish", events.get(2).getMessage());
        assertSame(failure, events.get(2).getThrowableInformation().getThrowable());
    }
}
