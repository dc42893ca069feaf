/*
 * Tests ConfigParsers, which turns attribute text into values. The bare parse methods throw
 * ConfigException on bad text. The attribute getters either fall back to a default with a logged
 * warning, or throw, depending on the getter.
 */
package prirono.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import prirono.Value;
import prirono.util.xml.XmlNode;

import static org.junit.Assert.*;

/** Attribute text to values: good text, bad text that falls back with a warning, bad text that throws. */
@RunWith(RobolectricTestRunner.class)
public class ConfigParsersTest {

    @Test
    public void textParsesOrIsRefused() throws Exception {
        assertTrue(ConfigParsers.parseBool("true"));
        assertFalse(ConfigParsers.parseBool("false"));
        // Only lower-case "true" and "false" are accepted, and null is refused.
        assertThrows(ConfigException.class, () -> ConfigParsers.parseBool("True"));
        assertThrows(ConfigException.class, () -> ConfigParsers.parseBool(null));
        assertEquals(-7, ConfigParsers.parseInt("-7"));
        assertEquals(3, ConfigParsers.parseInt("+3"));
        assertEquals("Bad integer '4x': not a decimal number", assertThrows(ConfigException.class, () -> ConfigParsers.parseInt("4x")).getMessage());
        // The value exceeds int range, so it is refused rather than wrapped.
        assertThrows(ConfigException.class, () -> ConfigParsers.parseInt("3000000000"));
        assertEquals(5, ConfigParsers.parseIntOr(null, 5));
        // A leading space makes the text bad, so parseIntOr returns the default.
        assertEquals(5, ConfigParsers.parseIntOr(" 1", 5));
        assertEquals(3000000000L, ConfigParsers.parseLong("3000000000"));
        // The results fit base-36 digits after a 0Z/0z prefix: z is 35, and in "0z-10" the sign
        // follows the prefix, so -(1·36+0) = -36.
        assertEquals(35, ConfigParsers.parseLong("0Zz"));
        assertEquals(-36, ConfigParsers.parseLong("0z-10"));
        assertTrue(assertThrows(ConfigException.class, () -> ConfigParsers.parseLong("0Z!")).getMessage().startsWith("Bad long '0Z!'"));
        // A number beyond long range falls back to the default.
        assertEquals(-1, ConfigParsers.parseLongOr("99999999999999999999", -1));
        assertEquals(-1, ConfigParsers.parseLongOr(null, -1));
    }

    @Test
    public void attributesFallBackOrThrowAsEachGetterSays() throws Exception {
        XmlNode node = new XmlNode("player").setAttribute("port", "8080").setAttribute("bad", "eight").setAttribute("on", "true")
                .setAttribute("size", "0Z10").setAttribute("name", "TTL");
        assertEquals(8080, ConfigParsers.getInt(node, "port", 1));
        assertEquals(1, ConfigParsers.getInt(node, "missing", 1));
        assertEquals(1, ConfigParsers.getInt(null, "port", 1));
        // Clearing the log makes get(0) the warning from the next call.
        ShadowLog.clear();
        assertEquals(1, ConfigParsers.getInt(node, "bad", 1));
        assertTrue(ShadowLog.getLogsForTag("ParseMisc").get(0).msg.startsWith("attribute bad: prirono.util.ConfigException@ Bad integer 'eight'"));
        assertTrue(ConfigParsers.getBoolOr(node, "on", false));
        // getBoolOr falls back on bad text, whereas getBool two lines below throws on it and only
        // defaults when the attribute is missing.
        assertTrue(ConfigParsers.getBoolOr(node, "bad", true));
        assertFalse(ConfigParsers.getBoolOr(null, "on", false));
        assertThrows(ConfigException.class, () -> ConfigParsers.getBool(node, "bad", true));
        assertTrue(ConfigParsers.getBool(node, "missing", true));
        assertEquals(36, ConfigParsers.getLong(node, "size", 0));
        assertEquals(9, ConfigParsers.getLong(node, "bad", 9));
        assertEquals(7, ConfigParsers.getIntIfPresent(node, "missing", 7));
        // getIntIfPresent defaults only when the attribute is absent; bad text throws, unlike
        // getInt.
        assertThrows(ConfigException.class, () -> ConfigParsers.getIntIfPresent(node, "bad", 7));
        assertEquals(8080, ConfigParsers.requireInt(node, "port"));
        assertEquals("Missing attribute 'none' in <player>", assertThrows(ConfigException.class, () -> ConfigParsers.requireInt(node, "none")).getMessage());
        assertEquals("dflt", ConfigParsers.getString(node, "none", "dflt"));
        assertEquals("8080", ConfigParsers.getString(node, "port", "dflt"));
        Value fallback = new Value("x");
        // The same fallback object is returned, not a copy.
        assertSame(fallback, ConfigParsers.getValue(node, "none", fallback));
        assertEquals("TTL", ConfigParsers.getValue(node, "name", fallback).toString());
        assertEquals("TTL", ConfigParsers.requireValue(node, "name").toString());
        // setAttribute changes node in place; a value containing a space is refused by getValue.
        assertThrows(ConfigException.class, () -> ConfigParsers.getValue(node.setAttribute("name", "two words"), "name", fallback));
    }
}
