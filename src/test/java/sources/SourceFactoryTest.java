/*
 * Checks that SourceFactory returns an ElasticSource for the elastic name, and a ConsoleSource
 * both for the console name and for any unknown name.
 */
package sources;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import utils.Config;

public class SourceFactoryTest {
    @Test
    public void picksTheSourceByName() {
        assertTrue(SourceFactory.getSource(Config.ELASTIC_SOURCE) instanceof ElasticSource);
        assertTrue(SourceFactory.getSource(Config.CONSOLE_SOURCE) instanceof ConsoleSource);
        assertTrue(SourceFactory.getSource("other") instanceof ConsoleSource);
    }
}
