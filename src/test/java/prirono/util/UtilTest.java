/*
 * Tests four utilities. LocatorHeap is checked against a sorted list after key changes, removals
 * and re-adds. DurationFormat's full and trimmed texts are checked, and huge values become dates.
 * Header parsing and Codec's byte frames are checked. RootedLocation and ChainedLocation are
 * checked for how they describe a position and pick its file.
 */
package prirono.util;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import prirono.Pair;
import prirono.collections.util.IIterator;
import prirono.collections.util.KeyComparator;

import static org.junit.Assert.*;

/** The heap, duration text, header frames and locations. */
public class UtilTest {

    @Test
    public void locatorHeapGivesKeysInOrderAfterUpdatesAndRemovals() {
        KeyComparator byInt = (a, b) -> Integer.compare((Integer) a, (Integer) b);
        LocatorHeap heap = new LocatorHeap(byInt);
        // An empty heap returns null here rather than throwing.
        assertNull(heap.removeMin());
        assertNull(heap.peekKey());
        Random random = new Random(3);
        List<Locator> locators = new ArrayList<>();
        for (int i = 0; i < 40; i++)
            locators.add(heap.add(new LocatorImpl(random.nextInt(100), "v" + i)));
        Locator low = locators.get(30), high = locators.get(0), gone = locators.get(7);
        low.replaceKey(-1);
        // A changed key only takes effect after update; low now holds the minimum, -1.
        heap.update(low);
        high.replaceKey(1000);
        heap.update(high);
        heap.remove(gone);
        assertThrows(RuntimeException.class, () -> heap.remove(gone));
        // Updating a locator in a heap that does not hold it throws.
        assertThrows(RuntimeException.class, () -> new LocatorHeap(byInt).update(low));
        assertSame(low, heap.findMin());
        assertEquals(-1, heap.peekKey());
        assertTrue(heap.containsKey(1000));

        int visited = 0;
        for (IIterator it = heap.iterator(); it.hasNext(); visited++)
            assertTrue(((Locator) it.nextKey()).belongsTo(heap));
        // 40 added minus the one removed.
        assertEquals(39, visited);

        List<Object> expected = new ArrayList<>();
        for (Locator l : locators)
            if (l != gone) expected.add(l.getKey());
        // sort(null) uses natural order, matching the heap's comparator.
        expected.sort(null);
        List<Object> drained = new ArrayList<>();
        while (!heap.isEmpty())
            drained.add(heap.removeMin().getKey());
        assertEquals(expected, drained);

        // A removed locator can be added again, but adding it twice throws.
        heap.add(gone);
        assertThrows(RuntimeException.class, () -> heap.add(gone));
        assertSame(gone, heap.findMin());
    }

    @Test
    public void durationsAreWrittenFromTheirLargestUnit() {
        // The full form uses milliseconds below 10000, then seconds with three decimals, then m/s,
        // h:mm:ss.mmm and a day prefix. For example, 75500 ms is "1m 15.500s".
        String[][] full = {{"0", "0 s"}, {"5", "5 ms"}, {"1500", "1500 ms"}, {"9999", "9999 ms"}, {"10000", "10.000 s"}, {"12345", "12.345 s"}, {"75500", "1m 15.500s"},
                {"7384005", "2:03:04.005"}, {"93784005", "1d 02:03:04.005"}, {"-1500", "-1500 ms"}};
        for (String[] c : full)
            assertEquals(c[1], DurationFormat.toLongText(Long.parseLong(c[0])));
        // The trimmed form drops zero parts and uses whole units. A value that is not a whole
        // second stays in milliseconds: 3500 ms, but 3000 is "3 s".
        String[][] trimmed = {{"0", "0 s"}, {"250", "250 ms"}, {"3000", "3 s"}, {"3500", "3500 ms"}, {"60000", "1 m"},
                {"90000", "1m 30s"}, {"7200000", "2 h"}, {"9000000", "2:30"}, {"86400000", "1 d"}, {"104400000", "1d 5h"},
                {"86460000", "1d 00:01"}, {"86403000", "1d 00:00:03"}, {"-7200000", "-2 h"}};
        for (String[] c : trimmed)
            assertEquals(c[1], DurationFormat.toText(Long.parseLong(c[0])));
        String date = "\\d+-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC";
        // At and beyond this magnitude the value is written as a UTC date-time, and just below it
        // is not.
        assertFalse(DurationFormat.toText(9130600743261175807L).matches(date));
        assertTrue(DurationFormat.toText(9130600743261175808L).matches(date));
        // The negative counterpart keeps a leading minus.
        assertTrue(DurationFormat.toText(-9130600743261175808L).startsWith("-"));
        assertTrue(DurationFormat.toText(Long.MIN_VALUE).matches(date));
    }

    private static byte[] bytes(Frame frame) {
        // Reading the remaining bytes consumes the frame's buffer.
        ByteBuffer buffer = ((FrameWrapper) frame).buffer;
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    @Test
    public void headersParseAndFrameIntoBytes() throws Exception {
        // Spaces around the name and the value are trimmed.
        Pair header = ConfigParsers.parseFrame(" Content-Length : 42 ");
        assertEquals("Content-Length", header.value().toString());
        assertEquals("42", header.tail());
        byte[] full = Codec.encode(header);
        assertEquals(2, full[0]);
        // A header with a value encodes as 2, then the name's length (14 for "Content-Length"),
        // then the name's bytes; a bare name such as TTL starts with 1.
        assertEquals(14, full[1]);
        assertEquals("Content-Length", new String(full, 2, 14, "US-ASCII"));
        assertArrayEquals(new byte[]{1, 3, 'T', 'T', 'L'}, Codec.encode(ConfigParsers.parseFrame("TTL")));

        // A malformed header or null text returns the given fallback unchanged.
        assertSame(header, ConfigParsers.parseHeader("bad name: x", header));
        assertSame(header, ConfigParsers.parseHeader(null, header));
        assertThrows(ConfigException.class, () -> ConfigParsers.parseFrame(": no name"));

        // A frame is the byte 3, then the value's low five bytes least-significant first (05 04 03
        // 02 01), then the payload. Higher bits are dropped: 0x10000000001 keeps only 1, and -1
        // gives five 0xFF bytes.
        assertArrayEquals(new byte[]{3, 5, 4, 3, 2, 1, 9, 8}, bytes(Codec.frame(new byte[]{9, 8}, 0x0102030405L)));
        assertArrayEquals(new byte[]{3, 1, 0, 0, 0, 0}, bytes(Codec.frame(new byte[0], 0x10000000001L)));
        assertArrayEquals(new byte[]{3, -1, -1, -1, -1, -1}, bytes(Codec.frame(new byte[0], -1)));
    }

    @Test
    public void locationsDescribeTheirChainAndFile() {
        RootedLocation root = new RootedLocation("conf/setup.xml");
        assertEquals("conf/setup.xml:1", root.describe());
        assertEquals("conf/setup.xml:2", root.next().toString());
        assertSame(root, root.offset(0));
        // Offsets add to the line: 1 + 3 + 1 + 1 = 6.
        assertEquals("conf/setup.xml:6", root.offset(3).next().offset(1).describe());
        assertEquals(new File("conf/setup.xml"), root.atDepth(4).file());

        Location plain = new Location() {
            @Override
            public String describe() {
                return "reply";
            }
        };
        // concat with one side null returns the other side unchanged.
        assertNull(ChainedLocation.concat(null, null));
        assertSame(root, ChainedLocation.concat(root, null));
        assertSame(plain, ChainedLocation.concat(null, plain));
        Location chain = ChainedLocation.concat(ChainedLocation.concat(root, plain), new RootedLocation("b.xml").nextLevel());
        assertEquals("conf/setup.xml:1 -> reply -> b.xml:2", chain.describe());
        // The chain's file is b.xml when the chain ends with it, and conf/setup.xml when only
        // plain follows it.
        assertEquals(new File("b.xml"), chain.file());
        assertEquals(new File("conf/setup.xml"), ChainedLocation.concat(root, plain).file());
        assertSame(chain, chain.normalized());
        // withOriginOf puts the chain's description in front of the message.
        assertEquals("conf/setup.xml:1 -> reply -> b.xml:2: Bad", new ConfigException("Bad").withOriginOf(chain).getMessage());
    }
}
