package com.calrobex.gcs.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PropertyUtilsTest {

    @Test
    void utf8TruncateCountsBytesAndKeepsSurrogatePairsWhole() {
        String text = "a\u00e9\u20ac\ud83d\ude00\uff21"; // 1, 2, 3, 4 and 3 bytes
        assertEquals(text, PropertyUtils.utf8Truncate(text, 13));
        assertEquals("a\u00e9\u20ac\ud83d\ude00", PropertyUtils.utf8Truncate(text, 12));
        assertEquals("a\u00e9\u20ac", PropertyUtils.utf8Truncate(text, 9));
        assertEquals("a\u00e9", PropertyUtils.utf8Truncate(text, 5));
        assertEquals("a", PropertyUtils.utf8Truncate(text, 2));
    }

    @Test
    void utf8TruncateOnWordBoundary() {
        assertEquals("short", PropertyUtils.utf8TruncateOnWordBoundary("short", 10, "..."));
        assertEquals("hello...", PropertyUtils.utf8TruncateOnWordBoundary("hello wonderful world", 12, "..."));
        assertEquals("hello world...", PropertyUtils.utf8TruncateOnWordBoundary("hello world again", 11, "..."));
        assertEquals("hello...", PropertyUtils.utf8TruncateOnWordBoundary("hello   world", 7, "..."));
        assertEquals("abcd...", PropertyUtils.utf8TruncateOnWordBoundary("abcdefgh", 4, "..."));
    }

    @Test
    void rtrimAndSafeNames() {
        assertEquals("  a b", PropertyUtils.rtrim("  a b \t\n"));
        assertEquals("myProp1", PropertyUtils.makeSafePropertyName("my-Prop_1 \u00e4"));
    }

    @Test
    void sortableDoubleFollowsAlphabeticalOrderOfFirstSevenCharacters() {
        assertEquals(65660000000000.0, PropertyUtils.stringToSortableDouble("ab"));
        assertTrue(PropertyUtils.stringToSortableDouble("a-b") < PropertyUtils.stringToSortableDouble("a1"));
        assertTrue(PropertyUtils.stringToSortableDouble("a1") < PropertyUtils.stringToSortableDouble("Apple"));
        assertTrue(PropertyUtils.stringToSortableDouble("apple") < PropertyUtils.stringToSortableDouble("banana"));
        assertEquals(PropertyUtils.stringToSortableDouble("abcdefgX"), PropertyUtils.stringToSortableDouble("ABCDEFGy"));
    }
}
