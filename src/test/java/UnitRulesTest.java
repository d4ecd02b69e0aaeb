/*
 * Checks Unit's rules directly, without the emulator: healing is capped at the maximum, damage
 * stops at zero, and experience reaching its threshold raises the level and resets experience.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the battles rest on: healing, damage and levelling of a hero. */
public class UnitRulesTest {
    /**
     * Unit needs a state array before initAttributes.
     */
    static Unit hero(int level) {
        Unit unit = new Unit();
        unit.state = new int[8];
        unit.initAttributes(level, 0);
        return unit;
    }

    @Test
    public void healingStopsAtTheMaximumAndDamageAtZero() {
        Unit unit = hero(10);
        int max = unit.attributes[1];
        // Healing at full health returns false: only a change that takes effect returns true.
        assertFalse(unit.adjustAttribute(0, 1, 5));
        unit.adjustAttribute(0, 0, 10);
        assertTrue(unit.adjustAttribute(0, 1, 50));
        assertEquals(max, unit.attributes[0]);
        unit.adjustAttribute(0, 0, max + 50);
        assertEquals(0, unit.attributes[0]);
        assertFalse(unit.adjustAttribute(0, 0, 1));
    }

    @Test
    public void experienceAtTheThresholdRaisesTheLevel() {
        Unit unit = hero(10);
        // One point under the threshold keeps level 1; the next point raises it to 2, with
        // experience back at 0 and a higher maximum.
        unit.attributes[9] = unit.attributes[10] - 1;
        unit.levelUpIfReady();
        assertEquals(1, unit.attributes[11]);
        unit.attributes[9]++;
        unit.levelUpIfReady();
        assertEquals(2, unit.attributes[11]);
        assertEquals(0, unit.attributes[9]);
        assertTrue(unit.attributes[1] > hero(10).attributes[1]);
    }
}
