package org.eclipse.alf.util;

/**
 * Helpers for the fixed-size arrays the editors keep their entries in.
 */
public class ArrayManager {

	/**
	 * Returns a copy of the array without the element at the given index; the elements after it
	 * move up one place, so their order is kept.
	 * @param array
	 * @param index
	 * @return Object[] one element shorter than array
	 */
	public static Object[] deleteAndAdjust(Object[] array, int index) {
		Object[] adjusted = new Object[array.length - 1];
		System.arraycopy(array, 0, adjusted, 0, index);
		System.arraycopy(array, index + 1, adjusted, index, array.length - index - 1);
		return adjusted;
	}
}
