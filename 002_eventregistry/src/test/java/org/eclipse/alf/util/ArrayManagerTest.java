package org.eclipse.alf.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ArrayManagerTest {

	@Test
	public void deleteRemovesOneAndKeepsOrder() {
		Object[] array = {"a", "b", "c", "d"};
		assertArrayEquals(new Object[] {"a", "c", "d"}, ArrayManager.deleteAndAdjust(array, 1));
		assertArrayEquals(new Object[] {"a", "b", "c"}, ArrayManager.deleteAndAdjust(array, 3));
		assertArrayEquals(new Object[] {"a", "b", "c", "d"}, array);
	}
}
