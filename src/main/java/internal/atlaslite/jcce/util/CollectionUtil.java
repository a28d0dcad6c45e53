package internal.atlaslite.jcce.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Collection helpers.
 */
public final class CollectionUtil {
	private CollectionUtil() {
	}

	/**
	 * Indicates if the collection is {@code null} or empty.
	 *
	 * @param values the collection
	 * @return {@code true} if empty
	 */
	public static boolean isEmpty(final Collection<?> values) {
		return values == null || values.isEmpty();
	}

	/**
	 * Gets the first item of the collection.
	 *
	 * @param values the collection
	 * @param <T> the item type
	 * @return the first item; {@code null} if none
	 */
	public static <T> T getFirst(final Collection<? extends T> values) {
		return isEmpty(values) ? null : values.iterator().next();
	}

	/**
	 * Gets a hash map capacity that holds the count of entries without rehashing.
	 *
	 * @param count the number of entries
	 * @return the initial capacity
	 */
	public static int getHashInitialCapacity(final int count) {
		return (int) (count / 0.75f) + 1;
	}

	/**
	 * Gets an unmodifiable collection of the items.
	 *
	 * @param items the items
	 * @param <T> the item type
	 * @return the unmodifiable collection
	 */
	public static <T> Collection<T> finalCollection(final T[] items) {
		return Collections.unmodifiableList(Arrays.asList(items.clone()));
	}
}
