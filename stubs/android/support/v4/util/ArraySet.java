// Stand-in for the support library's android.support.v4.util.ArraySet: a Set backed by the
// framework's android.util.ArraySet (final, so it is wrapped rather than extended).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
	private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

	@Override
	public boolean add(E e) {
		return set.add(e);
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		return set.remove(o);
	}

	@Override
	public boolean isEmpty() {
		return set.isEmpty();
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}
}
