/*
 * Tests RingList and NodeList against java.util.ArrayList, and ArrayMap's entries and text.
 * matchesArrayList applies the same random operations to a list and to an ArrayList model, then
 * compares contents and ends after every step. emptyAndFailFast covers empty-list errors, removal
 * through an iterator, and iterators that fail after the list changes under them. The ArrayMap
 * test covers insertion order, null keys, copying and iterator removal.
 */
package prirono.collections.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.function.Supplier;

import prirono.util.Buffer;

import static org.junit.Assert.*;

/** RingList and NodeList against java.util.ArrayList; ArrayMap's entries and text. */
public class CollectionsTest {

    /** Random adds and removes at both ends and inside, from a small start so the ring wraps and grows. */
    private static void matchesArrayList(MList list) {
        List<Object> model = new ArrayList<>();
        // Fixed seed, so any failing step number is reproducible.
        Random random = new Random(7);
        for (int step = 0; step < 3000; step++) {
            // Below 41 elements only ops 0–3 (adds) are drawn, so the list first grows. For
            // example, at size 10 nextInt(4) never removes; past 40, removals 4–6 join in.
            int op = random.nextInt(model.size() > 40 ? 7 : 4);
            Integer value = random.nextInt(50);
            switch (op) {
                // add and append are both checked against adding at the model's end.
                case 0: case 1: list.add(value); model.add(value); break;
                case 2: list.addFirst(value); model.add(0, value); break;
                case 3: list.append(value); model.add(value); break;
                case 4: if (!model.isEmpty()) assertEquals(model.remove(0), list.removeFirst()); break;
                case 5: if (!model.isEmpty()) { int i = random.nextInt(model.size()); assertEquals(model.remove(i), list.removeAt(i)); } break;
                // value is an Integer, so this calls List.remove(Object), which returns a boolean,
                // and list.remove must give the same true or false.
                default: assertEquals(model.remove(value), list.remove(value)); break;
            }
            assertEquals(model.size(), list.size());
            // The step number in the message pinpoints the first divergence.
            assertArrayEquals("step " + step, model.toArray(), list.keys());
            if (!model.isEmpty()) {
                assertEquals(model.get(0), list.getFirstKey());
                assertEquals(model.get(model.size() - 1), list.getLastKey());
                assertEquals(model.contains(value), list.containsKey(value));
            }
        }
    }

    /**
     * A Supplier gives each list type its own fresh instance.
     */
    private static void emptyAndFailFast(Supplier<MList> make) {
        MList list = make.get();
        assertTrue(list.isEmpty());
        assertFalse(list.iterator().hasNext());
        assertThrows(NoSuchElementException.class, list::getFirstKey);
        assertThrows(NoSuchElementException.class, list::removeFirst);
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(0));

        for (int i = 0; i < 6; i++) list.add(i);
        MListIterator it = list.listIterator();
        List<Object> seen = new ArrayList<>();
        while (it.hasNext()) {
            Object value = it.nextKey();
            seen.add(value);
            // Removing every even value while iterating must still visit all six values in order,
            // and remove returns the removed value.
            if ((Integer) value % 2 == 0) assertEquals(value, it.remove());
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), seen);
        assertArrayEquals(new Object[]{1, 3, 5}, list.keys());
        assertThrows(IllegalStateException.class, () -> {
            MListIterator fresh = list.listIterator();
            fresh.nextKey();
            fresh.remove();
            // A second remove without an advance in between is refused.
            fresh.remove();
        });

        MListIterator stale = list.listIterator();
        stale.nextKey();
        // Adding after the iterator was made makes its next advance throw.
        list.add(9);
        assertThrows(ConcurrentModificationException.class, stale::nextKey);
        MListIterator removed = list.listIterator();
        // Here the iterator has not advanced yet, and removeFirst still makes its next advance
        // throw.
        list.removeFirst();
        assertThrows(ConcurrentModificationException.class, removed::nextKey);
    }

    @Test
    public void ringListWrapsGrowsAndRemovesLikeAList() {
        matchesArrayList(new RingList(0));
        // Capacities 0 and 3 are so small that the ring must wrap and grow during the run.
        matchesArrayList(new RingList(3));
        RingList full = new RingList(new Object[]{1, 2, 3}, true);
        // Removing one element and adding two forces wrapping and growth on the list built from an
        // array; equality is then by contents.
        full.removeFirst();
        full.add(4);
        full.add(5);
        assertArrayEquals(new Object[]{2, 3, 4, 5}, full.keys());
        assertEquals(new RingList(new Object[]{2, 3, 4, 5}, true), full);
    }

    @Test
    public void nodeListLinksAndRemovesLikeAList() {
        matchesArrayList(new NodeList());
        NodeList list = new NodeList();
        assertEquals("{}", list.toString());
        list.add("a");
        list.addFirst(null);
        list.add("b");
        assertEquals("{null,a,b}", list.toString());
        assertTrue(list.containsKey(null));
        assertTrue(list.remove(null));
        assertFalse(list.remove("z"));
        // Adding the list to itself ends after one pass, doubling it to {a,b,a,b}.
        assertTrue(list.addAll(list));
        assertEquals("{a,b,a,b}", list.toString());
    }

    @Test
    public void emptyListsAndIteratorsFailFast() {
        emptyAndFailFast(RingList::new);
        emptyAndFailFast(NodeList::new);
    }

    @Test
    public void arrayMapKeepsInsertionOrderAndWritesItself() {
        // Initial size 1, so the later puts must grow the map.
        ArrayMap map = new ArrayMap(1);
        assertEquals("{}", map.toString());
        assertNull(map.get("a"));
        map.put("a", 1);
        map.put("b", 2);
        // Putting an existing key replaces its value and moves it to the end: order becomes b, a,
        // then the null key.
        map.put("a", 3);
        map.put(null, "n");
        assertEquals(3, map.size());
        assertEquals(3, map.get("a"));
        assertEquals("n", map.get(null));
        assertEquals("{b=2,a=3,null=n}", map.writeTo(new Buffer()).toString());
        assertNull(map.remove("x"));

        ArrayMap copy = new ArrayMap();
        copy.putAll(map);
        assertEquals(map.toString(), copy.toString());
        MMapIterator it = copy.mapIterator();
        List<Object> visited = new ArrayList<>();
        while (it.hasNext()) {
            visited.add(it.nextKey());
            // Removing through the iterator returns the value 3.
            if ("a".equals(visited.get(visited.size() - 1))) assertEquals(3, it.remove());
        }
        assertEquals(Arrays.asList("b", "a", null), visited);
        assertEquals("{b=2,null=n}", copy.toString());
        assertFalse(copy.containsKey("a"));
        // putAll copied the entries, so removing from the copy leaves the original untouched.
        assertEquals("{b=2,a=3,null=n}", map.toString());
        assertEquals(3, map.remove("a"));
        assertNull(map.get("a"));
    }
}
