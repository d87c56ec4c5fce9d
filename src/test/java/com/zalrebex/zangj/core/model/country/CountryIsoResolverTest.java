/*
 * Checks that the shared resolver maps a lowercase country name to its two-letter ISO code and
 * returns null for a name it does not know.
 */
package com.zalrebex.zangj.core.model.country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CountryIsoResolverTest {

    @Test
    public void resolvesTheServersCountryNameToItsIsoCode() {
        assertEquals("FR", CountryIsoResolver.getInstance().resolve("france"));
        assertNull(CountryIsoResolver.getInstance().resolve("Atlantis"));
    }
}
